// Stand-in for the Bukkit API's chat colours: only the colours the plug-ins use, each printing as
// the colour-code character '§' and its code.
package org.bukkit;

public enum ChatColor {
	DARK_GREEN('2'), GREEN('a'), RED('c');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
