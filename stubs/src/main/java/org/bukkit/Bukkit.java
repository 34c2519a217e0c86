// Stand-in for the Bukkit API's static access to the running server; it holds only what the
// plug-ins call.
package org.bukkit;

import org.bukkit.entity.Player;

public class Bukkit {
	static Server server;

	public static Player getPlayer(String name) {
		return server.getPlayer(name);
	}
}
