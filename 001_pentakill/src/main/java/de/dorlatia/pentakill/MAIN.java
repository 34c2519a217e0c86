/*
 * Rewards player kills with a short multikill window and a longer kill streak. Each kill by a
 * player restarts the killer's window (the config time-limit) and raises two counters: kills
 * counts kills inside the window and godlike counts kills since the killer last died or quit. By
 * those counts, each death event shows a boss bar through BarAPI, broadcasts chat messages and
 * moves Vault economy money from the victim to the killer. A repeating task counts the windows
 * down once a second and clears an expired window's kill count and bar. The economy must be found
 * in onEnable before the listener and the task are set up, since the handlers use econ unchecked.
 */
package de.dorlatia.pentakill;

import java.util.ArrayList;
import java.util.HashMap;

import me.confuser.barapi.BarAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class MAIN extends JavaPlugin implements Listener {
	/**
	 * Seconds left in each killer's multikill window, keyed by player name; an entry exists only
	 * while a window is open.
	 */
	HashMap<String, Integer> queue = new HashMap<>();
	/**
	 * Kills made inside the current window, keyed like queue; the death handler and the timer add
	 * and remove the two entries together.
	 */
	HashMap<String, Integer> kills = new HashMap<>();
	/**
	 * Current kill streak per player name; cleared when that player is killed or quits, and not
	 * touched by the timer.
	 */
	HashMap<String, Integer> godlike = new HashMap<>();
	/**
	 * Static so every handler reads the provider that setupEconomy stored; it stays null if setup
	 * fails, and the plugin is then disabled.
	 */
	public static net.milkbowl.vault.economy.Economy econ = null;

	public void onEnable() {
		// Copies default values into the loaded config, and saveConfig writes them to disk, so
		// later getString calls find every message key.
		this.getConfig().options().copyDefaults(true);
		this.saveConfig();
		if (!setupEconomy()) {
			getServer()
					.getLogger()
					.severe(String
							.format("[%s] - One of the required plugins is missing. The Plugin will shutdown!",
									getDescription().getName()));
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		// Registered only after the economy check passes, so no kill is handled while econ is
		// null.
		getServer().getPluginManager().registerEvents(this, this);
		// Every second, count down each killer's multikill window and reset it when it runs out
		getServer().getScheduler().scheduleSyncRepeatingTask(this,
				new Runnable() {
					@Override
					public void run() {
						// Loops over a copy of the key set because the body removes and re-inserts
						// entries, which would break a live iteration of the map.
						for (String name : new ArrayList<>(queue.keySet())) {
							System.out.println(name + ": " + queue.get(name));
							int queuetime = queue.get(name);
							int newqueuetime = queue.get(name) - 1;
							// Reading 1 means the window has run out. With time-limit 10, a kill
							// stores 10, and the entry is removed on the tenth tick that finds it,
							// about ten seconds later if no further kill restarts it.
							if (queuetime == 1) {
								queue.remove(name);
								kills.remove(name);
								// Bukkit.getPlayer returns null once the player has quit.
								if (Bukkit.getPlayer(name) != null)
									BarAPI.removeBar(Bukkit.getPlayer(name));
							} else {
								// Puts the counted-down value back under the same name.
								queue.remove(name);
								queue.put(name, newqueuetime);
							}
						}
					}
				}, 0, 20);
	}

	/**
	 * Returns false when the Vault plugin is not loaded or no Economy service is registered.
	 * Otherwise it stores the provider in econ and returns whether it is non-null.
	 */
	private boolean setupEconomy() {
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> rsp = getServer()
				.getServicesManager().getRegistration(
						net.milkbowl.vault.economy.Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		return econ != null;
	}

	@EventHandler
	private void onDeathEvent(PlayerDeathEvent event) {
		// The event entity is always a Player. getKiller is null when the death had no player
		// killer.
		Player victim = event.getEntity();
		Player killer = victim.getKiller();
		// instanceof is false for null, so deaths without a killing player skip all bookkeeping
		// and payments.
		if (victim instanceof Player && killer instanceof Player) {
			// Dying ends the victim's streak, whatever it had reached.
			if (godlike.containsKey(victim.getName())) {
				godlike.remove(victim.getName());
			}
			// A killer with no open window starts one with zero kills, so the increment below
			// makes this kill number 1.
			if (!queue.containsKey(killer.getName())) {
				queue.put(killer.getName(), this.getConfig().getInt("time-limit"));
				kills.put(killer.getName(), 0);
			}
			if (!godlike.containsKey(killer.getName())) {
				godlike.put(killer.getName(), 0);
			}
			int godlikecount = godlike.get(killer.getName());
			godlikecount++;
			godlike.remove(killer.getName());
			godlike.put(killer.getName(), godlikecount);
			int killcount = kills.get(killer.getName());
			killcount++;
			// Every kill restarts the window at the full time-limit, so kills spaced closer than
			// that keep one chain going indefinitely.
			queue.remove(killer.getName());
			kills.remove(killer.getName());
			kills.put(killer.getName(), killcount);
			queue.put(killer.getName(), this.getConfig().getInt("time-limit"));
			// Config texts use & for colour codes. Swapping it for the section sign turns them
			// into Minecraft formatting codes.
			String onekill = this.getConfig().getString("inbar.1K")
					.replaceAll("&", "§");
			String doublekill = this.getConfig().getString("inbar.2K")
					.replaceAll("&", "§");
			String tripplekill = this.getConfig().getString("inbar.3K")
					.replaceAll("&", "§");
			String quadrakill = this.getConfig().getString("inbar.4K")
					.replaceAll("&", "§");
			String pentakill = this.getConfig().getString("inbar.5K")
					.replaceAll("&", "§");
			String multikill = this.getConfig().getString("inbar.MK")
					.replaceAll("&", "§");
			String chatdoublekill = this.getConfig().getString("inchat.2K")
					.replaceAll("&", "§");
			String chattripplekill = this.getConfig().getString("inchat.3K")
					.replaceAll("&", "§");
			String chatquadrakill = this.getConfig().getString("inchat.4K")
					.replaceAll("&", "§");
			String chatpentakill = this.getConfig().getString("inchat.5K")
					.replaceAll("&", "§");
			String chatmultikill = this.getConfig().getString("inchat.MK")
					.replaceAll("&", "§");
			String gotmoney = this.getConfig().getString("gotmoney").replaceAll("&",
					"§");
			String lostmoney = this.getConfig().getString("lostmoney").replaceAll(
					"&", "§");
			// Streak milestones at 4, 8, 12, 18 and 24 each broadcast their own killstreaks
			// message. The killer gains twice rewardforeverystatsup and the victim loses it once.
			// Streak counts between milestones pay nothing in this part.
			if (godlike.get(killer.getName()) == 4) {
				getServer().broadcastMessage(
						killer.getName() + " "
								+ this.getConfig().getString("killstreaks.4")
										.replaceAll("&", "§"));
				econ.depositPlayer(killer.getName(),
						(this.getConfig().getDouble("rewardforeverystatsup") * 2.0));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardforeverystatsup"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardforeverystatsup"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ (this.getConfig().getDouble(
										"rewardforeverystatsup") * 2.0));
			}
			if (godlike.get(killer.getName()) == 8) {
				getServer().broadcastMessage(
						killer.getName() + " "
								+ this.getConfig().getString("killstreaks.8")
										.replaceAll("&", "§"));
				econ.depositPlayer(killer.getName(),
						(this.getConfig().getDouble("rewardforeverystatsup") * 2.0));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardforeverystatsup"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardforeverystatsup"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ (this.getConfig().getDouble(
										"rewardforeverystatsup") * 2.0));
			}
			if (godlike.get(killer.getName()) == 12) {
				getServer().broadcastMessage(
						killer.getName() + " "
								+ this.getConfig().getString("killstreaks.12")
										.replaceAll("&", "§"));
				econ.depositPlayer(killer.getName(),
						(this.getConfig().getDouble("rewardforeverystatsup") * 2.0));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardforeverystatsup"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardforeverystatsup"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ (this.getConfig().getDouble(
										"rewardforeverystatsup") * 2.0));
			}
			if (godlike.get(killer.getName()) == 18) {
				getServer().broadcastMessage(
						killer.getName() + " "
								+ this.getConfig().getString("killstreaks.18")
										.replaceAll("&", "§"));
				econ.depositPlayer(killer.getName(),
						(this.getConfig().getDouble("rewardforeverystatsup") * 2.0));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardforeverystatsup"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardforeverystatsup"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ (this.getConfig().getDouble(
										"rewardforeverystatsup") * 2.0));
			}
			// Same payout as the other milestones, but the money moves before the broadcast.
			if (godlike.get(killer.getName()) == 24) {
				econ.depositPlayer(killer.getName(),
						(this.getConfig().getDouble("rewardforeverystatsup") * 2.0));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardforeverystatsup"));
				getServer().broadcastMessage(
						killer.getName() + " "
								+ this.getConfig().getString("killstreaks.24")
										.replaceAll("&", "§"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardforeverystatsup"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ (this.getConfig().getDouble(
										"rewardforeverystatsup") * 2.0));
			}
			// From the 25th streak kill on, every kill moves rewardforeverystatsup once each way,
			// with no broadcast.
			if (godlike.get(killer.getName()) > 24) {
				econ.depositPlayer(killer.getName(),
						this.getConfig().getDouble("rewardforeverystatsup"));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardforeverystatsup"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardforeverystatsup"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardforeverystatsup"));
			}
			// Drops any bar still shown from an earlier kill before the new count's bar is set.
			if (BarAPI.hasBar(killer.getPlayer())) {
				BarAPI.removeBar(killer.getPlayer());
			}
			// kills is at least 1 here, so exactly one of the following six blocks runs. Each
			// moves rewardformultikills from victim to killer on top of any streak payment. With
			// rewardforeverystatsup 10 and rewardformultikills 5, a fourth streak kill that is
			// also the fourth in the window gives the killer 25 and takes 15 from the victim.
			if (kills.get(killer.getName()) == 1) {
				// The bar is shown for the same time-limit value that sets the window length. A
				// single kill shows a bar but, unlike the higher counts, broadcasts nothing.
				BarAPI.setMessage(killer.getPlayer(), onekill,
						this.getConfig().getInt("time-limit"));
				econ.depositPlayer(killer.getName(),
						this.getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
			}
			if (kills.get(killer.getName()) == 2) {
				BarAPI.setMessage(killer.getPlayer(), doublekill,
						this.getConfig().getInt("time-limit"));
				getServer().broadcastMessage(
						killer.getName() + " " + chatdoublekill);
				econ.depositPlayer(killer.getName(),
						this.getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
			}
			if (kills.get(killer.getName()) == 3) {
				BarAPI.setMessage(killer.getPlayer(), tripplekill,
						this.getConfig().getInt("time-limit"));
				getServer().broadcastMessage(
						killer.getName() + " " + chattripplekill);
				econ.depositPlayer(killer.getName(),
						this.getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
			}
			if (kills.get(killer.getName()) == 4) {
				BarAPI.setMessage(killer.getPlayer(), quadrakill,
						this.getConfig().getInt("time-limit"));
				getServer().broadcastMessage(
						killer.getName() + " " + chatquadrakill);
				econ.depositPlayer(killer.getName(),
						this.getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
			}
			if (kills.get(killer.getName()) == 5) {
				BarAPI.setMessage(killer.getPlayer(), pentakill,
						this.getConfig().getInt("time-limit"));
				getServer().broadcastMessage(
						killer.getName() + " " + chatpentakill);
				econ.depositPlayer(killer.getName(),
						this.getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
			}
			// Beyond five kills in one window, every further kill reuses the MK bar and chat
			// texts.
			if (kills.get(killer.getName()) > 5) {
				BarAPI.setMessage(killer.getPlayer(), multikill, this
						.getConfig().getInt("time-limit"));
				getServer().broadcastMessage(
						killer.getName() + " " + chatmultikill);
				econ.depositPlayer(killer.getName(),
						this.getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), this.getConfig()
						.getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(
						killer.getName()
								+ " "
								+ lostmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
				killer.getPlayer().sendMessage(
						victim.getName()
								+ " "
								+ gotmoney
								+ " "
								+ this.getConfig().getDouble(
										"rewardformultikills"));
			}
		}
	}

	/**
	 * Quitting ends the player's streak. Any open multikill window is left for the timer to
	 * expire.
	 */
	@EventHandler
	public void onQuitEvent(PlayerQuitEvent event) {
		if (godlike.containsKey(event.getPlayer().getName())) {
			godlike.remove(event.getPlayer().getName());
		}
	}

	/**
	 * Handles the two plugin commands; false for any other name lets Bukkit show that command's
	 * usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {
		if (cmd.getName().equalsIgnoreCase("mk")) {
			sender.sendMessage(ChatColor.DARK_GREEN + "============"
					+ ChatColor.RED + "MultiKill" + ChatColor.DARK_GREEN
					+ "=============");
			sender.sendMessage(ChatColor.GREEN + "by DevAlpha and DevBeta");
			sender.sendMessage(ChatColor.GREEN + "Commands:");
			sender.sendMessage(ChatColor.GREEN + "- /mkreload");
			sender.sendMessage(ChatColor.DARK_GREEN + "================================");
			return true;
		} else if (cmd.getName().equalsIgnoreCase("mkreload")) {
			// Messages and amounts are read from getConfig on each death, so values reloaded here
			// apply from the next kill.
			sender.sendMessage("Plugin successful Reloaded!");
			this.reloadConfig();
			return true;
		}
		return false;
	}
}
