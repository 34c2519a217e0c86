/*
 * Tracks player kills to announce multi-kills and kill streaks, moving economy money from victim
 * to killer. A death event updates three name-keyed maps: a countdown per killer, a kill count
 * inside that countdown, and a streak count that lasts until the player dies or quits. A repeating
 * task lowers each countdown once per second and, when it runs out, drops the countdown, the kill
 * count and the player's boss bar. Messages, amounts and the countdown length come from the
 * config, and the handlers are only registered once an economy provider has been found.
 */
package de.dorlatia.pentakill;

import java.util.HashMap;

import me.confuser.barapi.BarAPI;

import net.milkbowl.vault.economy.Economy;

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
	 * Seconds left in each killer's multi-kill window; an entry exists only while the window is
	 * open.
	 */
	HashMap<String, Integer> queue = new HashMap<String, Integer>();
	/**
	 * Kills made inside the current window, keyed like queue and removed together with it when the
	 * window ends.
	 */
	HashMap<String, Integer> kills = new HashMap<String, Integer>();
	/**
	 * Kills since the player's last death or quit; unlike kills, the timer never resets it.
	 */
	HashMap<String, Integer> godlike = new HashMap<String, Integer>();

	/**
	 * Set by setupEconomy before the listener is registered, so the death handler can use it
	 * without a null check.
	 */
	public static Economy econ = null;

	@Override
	public void onEnable() {
		// Copies missing keys from the bundled default config into the loaded one, and saveConfig
		// writes them to disk so every key read later has a value.
		getConfig().options().copyDefaults(true);
		saveConfig();

		// Registration is skipped on this early return, so no death event can reach the handler
		// while econ is unset.
		if (!setupEconomy()) {
			getServer().getLogger().severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		getServer().getPluginManager().registerEvents(this, this);

		// Runs on the main thread with no delay, then every 20 ticks (about one second), so it
		// shares the maps with the event handlers without locking.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {

				// Iterate over a copy, the map is modified inside the loop
				for (String name : new HashMap<String, Integer>(queue).keySet()) {
					// Prints every open window to standard output on each tick.
					System.out.println(name + ": " + queue.get(name));
					int queuetime = queue.get(name);
					int newqueuetime = queue.get(name) - 1;
					// With a time-limit of 10, the value goes 10, 9, ..., 1 over nine ticks, and
					// the tenth tick removes it, giving roughly ten seconds for the next kill.
					if (queuetime == 1) {
						queue.remove(name);
						kills.remove(name);

						// Bukkit.getPlayer returns null once the player has quit.
						if (Bukkit.getPlayer(name) != null)
							BarAPI.removeBar(Bukkit.getPlayer(name));
					} else {
						// Removing and then putting the same key amounts to replacing the value
						// with one less.
						queue.remove(name);
						queue.put(name, newqueuetime);
					}
				}
			}
		}, 0L, 20L);
	}

	/**
	 * Returns false if the Vault plugin is absent or no Economy service is registered; true only
	 * when a provider object was obtained.
	 */
	private boolean setupEconomy() {
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		return econ != null;
	}

	@EventHandler
	private void onDeathEvent(PlayerDeathEvent event) {
		Player victim = event.getEntity();
		Player killer = victim.getKiller();
		// The victim is always a Player here, so this only passes when getKiller returned a player
		// rather than null.
		if (victim instanceof Player && killer instanceof Player) {

			// Dying ends the victim's streak, so their next kill starts counting again from one.
			if (godlike.containsKey(victim.getName()))
				godlike.remove(victim.getName());

			// A killer without an open window starts one at zero kills; the increment below turns
			// it into the first kill.
			if (!queue.containsKey(killer.getName())) {
				queue.put(killer.getName(), getConfig().getInt("time-limit"));
				kills.put(killer.getName(), 0);
			}
			if (!godlike.containsKey(killer.getName()))
				godlike.put(killer.getName(), 0);

			int godlikecount = godlike.get(killer.getName());
			godlikecount++;
			godlike.remove(killer.getName());
			godlike.put(killer.getName(), godlikecount);

			int killcount = kills.get(killer.getName());
			killcount++;
			// The countdown is put back at the full time-limit on every kill, so each kill extends
			// the window instead of keeping the first deadline.
			queue.remove(killer.getName());
			kills.remove(killer.getName());
			kills.put(killer.getName(), killcount);
			// Reset Counter
			queue.put(killer.getName(), getConfig().getInt("time-limit"));

			// The & codes in config texts are turned into § so Minecraft renders them as colours
			// and formats.
			String onekill = getConfig().getString("inbar.1K").replaceAll("&", "§");
			String doublekill = getConfig().getString("inbar.2K").replaceAll("&", "§");
			String tripplekill = getConfig().getString("inbar.3K").replaceAll("&", "§");
			String quadrakill = getConfig().getString("inbar.4K").replaceAll("&", "§");
			String pentakill = getConfig().getString("inbar.5K").replaceAll("&", "§");

			String chatdoublekill = getConfig().getString("inchat.2K").replaceAll("&", "§");
			String chattripplekill = getConfig().getString("inchat.3K").replaceAll("&", "§");
			String chatquadrakill = getConfig().getString("inchat.4K").replaceAll("&", "§");
			String chatpentakill = getConfig().getString("inchat.5K").replaceAll("&", "§");

			String gotmoney = getConfig().getString("gotmoney").replaceAll("&", "§");
			String lostmoney = getConfig().getString("lostmoney").replaceAll("&", "§");

			// The streak is checked for the exact counts 4, 8, 12 and 18; each pays the killer
			// twice rewardforeverystatsup and takes it once from the victim, e.g. a value of 5
			// gives the killer 10 and takes 5.
			if (godlike.get(killer.getName()) == 4) {
				getServer().broadcastMessage(killer.getName() + " " + getConfig().getString("killstreaks.4").replaceAll("&", "§"));
				econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardforeverystatsup") * 2);
				econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardforeverystatsup"));
				victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardforeverystatsup"));
				killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardforeverystatsup") * 2);
			}
			if (godlike.get(killer.getName()) == 8) {
				getServer().broadcastMessage(killer.getName() + " " + getConfig().getString("killstreaks.8").replaceAll("&", "§"));
				econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardforeverystatsup") * 2);
				econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardforeverystatsup"));
				victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardforeverystatsup"));
				killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardforeverystatsup") * 2);
			}
			if (godlike.get(killer.getName()) == 12) {
				getServer().broadcastMessage(killer.getName() + " " + getConfig().getString("killstreaks.12").replaceAll("&", "§"));
				econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardforeverystatsup") * 2);
				econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardforeverystatsup"));
				victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardforeverystatsup"));
				killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardforeverystatsup") * 2);
			}
			if (godlike.get(killer.getName()) == 18) {
				getServer().broadcastMessage(killer.getName() + " " + getConfig().getString("killstreaks.18").replaceAll("&", "§"));
				econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardforeverystatsup") * 2);
				econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardforeverystatsup"));
				victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardforeverystatsup"));
				killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardforeverystatsup") * 2);
			}
			// From the nineteenth kill onward every kill is paid and broadcast, not just the set
			// thresholds.
			if (godlike.get(killer.getName()) > 18) {
				econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardforeverystatsup") * 2);
				econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardforeverystatsup"));
				getServer().broadcastMessage(killer.getName() + " " + getConfig().getString("killstreaks.morethan18").replaceAll("&", "§"));
				victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardforeverystatsup"));
				killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardforeverystatsup") * 2);
			}
			// Any previous bar is cleared first so the message below replaces it; from a sixth
			// kill in the same window no branch matches, so the bar stays cleared.
			if (BarAPI.hasBar(killer.getPlayer())) {
				BarAPI.removeBar(killer.getPlayer());
			}

			// Each kill count from 1 to 5 moves rewardformultikills from victim to killer and
			// shows its bar text for time-limit; only counts 2 to 5 are also broadcast in chat.
			if (kills.get(killer.getName()) == 1) {
				BarAPI.setMessage(killer.getPlayer(), onekill, getConfig().getInt("time-limit"));
				econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardformultikills"));
				killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardformultikills"));
			}
			if (kills.get(killer.getName()) == 2) {
				BarAPI.setMessage(killer.getPlayer(), doublekill, getConfig().getInt("time-limit"));
				getServer().broadcastMessage(killer.getName() + " " + chatdoublekill);
				econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardformultikills"));
				killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardformultikills"));
			}
			if (kills.get(killer.getName()) == 3) {
				BarAPI.setMessage(killer.getPlayer(), tripplekill, getConfig().getInt("time-limit"));
				getServer().broadcastMessage(killer.getName() + " " + chattripplekill);
				econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardformultikills"));
				killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardformultikills"));
			}
			if (kills.get(killer.getName()) == 4) {
				BarAPI.setMessage(killer.getPlayer(), quadrakill, getConfig().getInt("time-limit"));
				getServer().broadcastMessage(killer.getName() + " " + chatquadrakill);
				econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardformultikills"));
				killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardformultikills"));
			}
			if (kills.get(killer.getName()) == 5) {
				BarAPI.setMessage(killer.getPlayer(), pentakill, getConfig().getInt("time-limit"));
				getServer().broadcastMessage(killer.getName() + " " + chatpentakill);
				econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardformultikills"));
				econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardformultikills"));
				victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardformultikills"));
				killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardformultikills"));
			}
		}
	}

	/**
	 * Only the streak is cleared on quit; the window and kill count stay until the timer expires,
	 * and the timer checks for an offline player before touching the bar.
	 */
	@EventHandler
	public void onQuitEvent(PlayerQuitEvent event) {
		if (godlike.containsKey(event.getPlayer().getName())) {
			godlike.remove(event.getPlayer().getName());
		}
	}

	/**
	 * Returning false for any other command makes Bukkit show that command's usage text.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (cmd.getName().equalsIgnoreCase("mk")) {
			sender.sendMessage(ChatColor.DARK_GREEN + "============" + ChatColor.RED + "MultiKill" + ChatColor.DARK_GREEN + "=============");
			sender.sendMessage(ChatColor.GREEN + "by DevOne and DevTwo");
			sender.sendMessage(ChatColor.GREEN + "Commands:");
			sender.sendMessage(ChatColor.GREEN + "- /mkreload");
			sender.sendMessage(ChatColor.DARK_GREEN + "================================");
			return true;
		} else if (cmd.getName().equalsIgnoreCase("mkreload")) {
			sender.sendMessage("Plugin successful Reloaded!");
			// Rereads the config file, so changes to messages, rewards and time-limit apply to
			// later kills; windows already open keep their current countdown.
			reloadConfig();
			return true;
		}
		return false;
	}
}
