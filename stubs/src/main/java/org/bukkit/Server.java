// Stand-in for the Minecraft server, which no registry serves. It does the host's part for the
// plug-ins and no more: it holds Vault with an economy, loads each plug-in jar given on the command
// line, runs 20 ticks a second and turns console lines into kills, deaths, quits and commands:
//   kill <killer> <victim> | death <player> | quit <player> | stop | [/]<command> [args...]
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final Logger logger = Logger.getLogger("Server");
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Map<String, Player> players = new HashMap<>();
	private final CommandSender console = message -> System.out.println(message);
	private boolean running = true;

	public Server() {
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		server.addVault();
		for (String jar : args) {
			URL url = new File(jar).toURI().toURL();
			server.load(new URLClassLoader(new URL[] { url }, Server.class.getClassLoader()), new File("plugins"));
		}
		// The reader thread only queues the lines; they are carried out between ticks.
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) {
				lines.add(in.nextLine());
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		while (server.running) {
			for (String line; server.running && (line = lines.poll()) != null;) {
				server.dispatch(line);
			}
			server.tick();
			Thread.sleep(50);
		}
	}

	/** Adds a plug-in named Vault and registers the economy service. */
	public void addVault() {
		JavaPlugin vault = new JavaPlugin();
		vault.init(this, new PluginDescriptionFile(Map.of("name", "Vault")), null, null);
		pluginManager.enablePlugin(vault);
		servicesManager.register(Economy.class, new Balances());
	}

	/** Loads the plug-in whose plugin.yml and classes the loader holds, with its data folder under pluginsDir. */
	public JavaPlugin load(ClassLoader loader, File pluginsDir) throws Exception {
		PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(loader.getResourceAsStream("plugin.yml")));
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(pluginsDir, description.getName()), loader.getResource("config.yml"));
		pluginManager.enablePlugin(plugin);
		return plugin;
	}

	public void tick() {
		scheduler.tick();
	}

	public void dispatch(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("kill") && words.length == 3) {
			die(join(words[2]), join(words[1]));
		} else if (words[0].equals("death") && words.length == 2) {
			die(join(words[1]), null);
		} else if (words[0].equals("quit") && words.length == 2) {
			if (players.containsKey(words[1])) {
				pluginManager.callEvent(new PlayerQuitEvent(players.get(words[1])));
			}
			players.remove(words[1]);
		} else if (words[0].equals("stop")) {
			running = false;
		} else if (!words[0].isEmpty()) {
			command(words[0].replaceFirst("^/", ""), Arrays.copyOfRange(words, 1, words.length));
		}
	}

	private Player join(String name) {
		return players.computeIfAbsent(name, Player::new);
	}

	private void die(Player victim, Player killer) {
		victim.setKiller(killer);
		pluginManager.callEvent(new PlayerDeathEvent(victim));
	}

	/** Runs the command through the enabled plug-in whose plugin.yml declares it. */
	private void command(String label, String[] args) {
		for (JavaPlugin plugin : pluginManager.getPlugins()) {
			for (String name : plugin.getDescription().getCommands().keySet()) {
				if (plugin.isEnabled() && name.equalsIgnoreCase(label)) {
					plugin.onCommand(console, new Command(name), label, args);
					return;
				}
			}
		}
		console.sendMessage("Unknown command");
	}

	public Player getPlayer(String name) {
		return players.get(name);
	}

	public void broadcastMessage(String message) {
		System.out.println("[broadcast] " + message);
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}
}
