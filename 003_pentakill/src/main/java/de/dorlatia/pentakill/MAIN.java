/*
 * Tracks player-vs-player kills on two counters: a short multikill window per killer, held in
 * queue (seconds left) and kills (kills inside the window), and a life-long streak in godlike that
 * ends when the player dies or quits. onEnable links to a Vault economy provider, registers the
 * listeners and starts a once-per-second task that counts queue entries down and drops an expired
 * window together with its boss bar. Each player kill resets the killer's window to the configured
 * time-limit, raises both counters, moves money from victim to killer and sends bar, chat and
 * broadcast messages at set thresholds. The bpvp command rereads the config.
 */
package de.dorlatia.pentakill;

import java.util.ArrayList;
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

public class MAIN extends JavaPlugin implements Listener{
  /**
   * Seconds left in each killer's multikill window, keyed by player name; onDeathEvent refills an
   * entry and the repeating task counts it down and removes it.
   */
  HashMap<String, Integer> queue = new HashMap<String, Integer>();
  /**
   * Kills inside the current window, keyed by name; entries are added and removed together with
   * queue, so a name found in queue also has a count here.
   */
  HashMap<String, Integer> kills = new HashMap<String, Integer>();
  /**
   * Kills since the player's last death or quit; only onDeathEvent adds to it, and it is cleared
   * on death or quit.
   */
  HashMap<String, Integer> godlike = new HashMap<String, Integer>();
  /**
   * Filled by setupEconomy and used directly for every deposit and withdrawal in onDeathEvent.
   */
  public static Economy econ = null;


  public void onEnable() {
    // Keys missing from the loaded config are filled from the defaults bundled with the plugin.
    getConfig().options().copyDefaults(true);
    // Without an economy the plugin disables itself before registering events, so onDeathEvent
    // never runs with econ unset.
    if (!setupEconomy() ) {
      getServer().getLogger().severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
      getServer().getPluginManager().disablePlugin(this);
      return;
    }
    getServer().getPluginManager().registerEvents(this, this);
    // Counts every multikill window down once per second and ends it when it runs out.
    getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
      // Runs on the server thread, first with no delay and then every 20 ticks, one second at the
      // normal tick rate.
      public void run() {

        // Looping over a copy of the key set lets the body remove and re-insert entries without a
        // ConcurrentModificationException.
        for(String name : new ArrayList<String>(queue.keySet())) {
          System.out.println(name + ": " + queue.get(name));
          int queuetime = queue.get(name);
          int newqueuetime = queue.get(name) - 1;
          // An entry reading 1 is the last second: the window closes and its count is dropped.
          // With time-limit 10 the value goes 10, 9, … 2 on later ticks and is removed on the
          // tenth tick after the kill.
          if(queuetime == 1) {
            queue.remove(name);
            kills.remove(name);
            // Bukkit.getPlayer returns null once the player has quit.
            if(Bukkit.getPlayer(name) != null) {
              BarAPI.removeBar(Bukkit.getPlayer(name));
            }
          } else {
            queue.remove(name);
            queue.put(name, newqueuetime);
          }
        }
      }
    }, 0, 20);
  }
  /**
   * Returns true only when the Vault plugin is loaded and a provider for Economy is registered
   * with the services manager; that provider is kept in econ.
   */
  private boolean setupEconomy()
  {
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
  /**
   * Handles a death only when another player is the killer: it ends the victim's streak, refreshes
   * the killer's window, raises both counters, then pays streak rewards and multikill rewards.
   * Both can fire on the same kill.
   */
  @EventHandler
  private void onDeathEvent(PlayerDeathEvent event) {
    Player victim = event.getEntity();
    Player killer = victim.getKiller();
    // getKiller returns null when no player caused the death, and instanceof is false for null, so
    // such deaths are ignored.
    if(victim instanceof Player && killer instanceof Player) {
      if(godlike.containsKey(victim.getName())) {
        godlike.remove(victim.getName());
      }
      // A new window starts at count 0 so the increment below makes this kill number 1.
      if(!queue.containsKey(killer.getName())) {
        queue.put(killer.getName(), getConfig().getInt("time-limit"));
        kills.put(killer.getName(), 0);
      }
      if(!godlike.containsKey(killer.getName())) {
        godlike.put(killer.getName(), 0);
      }
      // Example: a killer whose streak was 3 is stored as 4 here, which triggers the first streak
      // block below.
      int godlikecount = godlike.get(killer.getName());
      godlikecount++;
      godlike.remove(killer.getName());
      godlike.put(killer.getName(), godlikecount);

      int killcount = kills.get(killer.getName());
      killcount++;
      // The window is refilled to the full time-limit on every kill, so a chain goes on as long as
      // each kill comes before the timer runs out.
      queue.remove(killer.getName());
      kills.remove(killer.getName());
      kills.put(killer.getName(), killcount);
      queue.put(killer.getName(), getConfig().getInt("time-limit"));

      // Ampersand colour codes in the config text are turned into the section-sign codes the
      // client renders.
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

      // Streak milestones at 4, 8, 12 and 18 broadcast their own message. The killer receives
      // twice rewardforeverystatsup and the victim loses it once. With 5.0 the killer gains 10.0
      // and the victim loses 5.0.
      if(godlike.get(killer.getName()) == 4) {
        getServer().broadcastMessage(killer.getName() + " " + getConfig().getString("killstreaks.4").replaceAll("&", "§"));
        econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardforeverystatsup") * 2);
        econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardforeverystatsup"));
        victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardforeverystatsup"));
        killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardforeverystatsup") * 2);
      }

      if(godlike.get(killer.getName()) == 8) {
        getServer().broadcastMessage(killer.getName() + " " + getConfig().getString("killstreaks.8").replaceAll("&", "§"));
        econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardforeverystatsup") * 2);
        econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardforeverystatsup"));
        victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardforeverystatsup"));
        killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardforeverystatsup") * 2);
      }

      if(godlike.get(killer.getName()) == 12) {
        getServer().broadcastMessage(killer.getName() + " " + getConfig().getString("killstreaks.12").replaceAll("&", "§"));
        econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardforeverystatsup") * 2);
        econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardforeverystatsup"));
        victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardforeverystatsup"));
        killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardforeverystatsup") * 2);
      }

      if(godlike.get(killer.getName()) == 18) {
        getServer().broadcastMessage(killer.getName() + " " + getConfig().getString("killstreaks.18").replaceAll("&", "§"));
        econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardforeverystatsup") * 2);
        econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardforeverystatsup"));
        victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardforeverystatsup"));
        killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardforeverystatsup") * 2);
      }

      // Past 18 the same payment and broadcast fire on every further kill, not just at a
      // milestone.
      if(godlike.get(killer.getName()) > 18) {
        econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardforeverystatsup") * 2);
        econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardforeverystatsup"));
        //This will send a message if the killer had more than 18 kills in one life.
        getServer().broadcastMessage(killer.getName() + " " + getConfig().getString("killstreaks.morethan18").replaceAll("&", "§"));
        victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardforeverystatsup"));
        killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardforeverystatsup") * 2);

      }

      // Any bar already shown is removed first, so the killer sees only the message for the
      // current count.
      if(BarAPI.hasBar(killer.getPlayer()))
        BarAPI.removeBar(killer.getPlayer());
      // Each of the first five kills in a window moves rewardformultikills from the victim to the
      // killer. Kill 1 only sets the bar, while kills 2 to 5 also broadcast. A sixth or later kill
      // in the same window matches no block and pays nothing here.
      if(kills.get(killer.getName()) == 1) {
        // The bar lasts time-limit seconds, the same length as the window the timer task counts
        // down.
        BarAPI.setMessage(killer.getPlayer(), onekill, getConfig().getInt("time-limit"));
        econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardformultikills"));
        econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardformultikills"));
        victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardformultikills"));
        killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardformultikills"));
      }
      if(kills.get(killer.getName()) == 2) {
        BarAPI.setMessage(killer.getPlayer(), doublekill, getConfig().getInt("time-limit"));
        getServer().broadcastMessage(killer.getName() + " " + chatdoublekill);
        econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardformultikills"));
        econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardformultikills"));
        victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardformultikills"));
        killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardformultikills"));
      }
      if(kills.get(killer.getName()) == 3) {
        BarAPI.setMessage(killer.getPlayer(), tripplekill, getConfig().getInt("time-limit"));
        getServer().broadcastMessage(killer.getName() + " " + chattripplekill);
        econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardformultikills"));
        econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardformultikills"));
        victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardformultikills"));
        killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardformultikills"));
      }
      if(kills.get(killer.getName()) == 4) {
        BarAPI.setMessage(killer.getPlayer(), quadrakill, getConfig().getInt("time-limit"));
        getServer().broadcastMessage(killer.getName() + " " + chatquadrakill);
        econ.depositPlayer(killer.getName(), getConfig().getDouble("rewardformultikills"));
        econ.withdrawPlayer(victim.getName(), getConfig().getDouble("rewardformultikills"));
        victim.getPlayer().sendMessage(killer.getName() + " " + lostmoney + " " + getConfig().getDouble("rewardformultikills"));
        killer.getPlayer().sendMessage(victim.getName() + " " + gotmoney + " " + getConfig().getDouble("rewardformultikills"));
      }
      if(kills.get(killer.getName()) == 5) {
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
   * Quitting ends the streak. Queue and kill entries stay until the timer task expires them, and
   * that task skips the bar removal when the player is gone.
   */
  @EventHandler
  public void onQuitEvent(PlayerQuitEvent event) {
    if(godlike.containsKey(event.getPlayer().getName())) {
      godlike.remove(event.getPlayer().getName());
    }
  }
  /**
   * Any use of bpvp, whatever the arguments, prints the help lines and reloads the config. Other
   * command names return false.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
    if(cmd.getName().equalsIgnoreCase("bpvp")) {
      sender.sendMessage(ChatColor.DARK_GREEN + "===========" + ChatColor.RED + "BetterPvP" + ChatColor.DARK_GREEN + "============");
      sender.sendMessage(ChatColor.GREEN+ "by Redfox and Stonecrow");
      sender.sendMessage(ChatColor.GREEN + "Commands:");
      sender.sendMessage(ChatColor.GREEN + "- /bpvp reload");
      sender.sendMessage(ChatColor.DARK_GREEN + "================================");
      sender.sendMessage("Plugin successful Reloaded!");
      reloadConfig();
      return true;
    }
    return false;
  }
}
