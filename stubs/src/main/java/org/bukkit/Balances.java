// Stand-in for the economy plug-in that a server registers with Vault: a balance per player name,
// starting at 0 and allowed below 0, each new balance printed.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

public class Balances implements Economy {
	private final Map<String, Double> balances = new HashMap<>();

	@Override
	public void depositPlayer(String playerName, double amount) {
		change(playerName, amount);
	}

	@Override
	public void withdrawPlayer(String playerName, double amount) {
		change(playerName, -amount);
	}

	private void change(String playerName, double amount) {
		System.out.println("[balance " + playerName + "] " + balances.merge(playerName, amount, Double::sum));
	}
}
