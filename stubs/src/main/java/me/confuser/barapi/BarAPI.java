// Stand-in for BarAPI: one boss-bar text per player, printed when it is set or removed. The
// seconds are printed with the text but not counted down; the bar stays until it is removed.
package me.confuser.barapi;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public class BarAPI {
	private static final Map<Player, String> bars = new HashMap<>();

	public static void setMessage(Player player, String message, int seconds) {
		bars.put(player, message);
		System.out.println("[bar " + player.getName() + " " + seconds + "s] " + message);
	}

	public static boolean hasBar(Player player) {
		return bars.containsKey(player);
	}

	public static void removeBar(Player player) {
		String message = bars.remove(player);
		if (message != null) {
			System.out.println("[bar " + player.getName() + " removed] " + message);
		}
	}
}
