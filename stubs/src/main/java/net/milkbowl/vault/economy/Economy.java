// Stand-in for Vault's economy service: money moved to and from a player's account by name.
package net.milkbowl.vault.economy;

public interface Economy {
	void depositPlayer(String playerName, double amount);

	void withdrawPlayer(String playerName, double amount);
}
