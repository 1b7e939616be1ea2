/*
 * Picks a bundled stylesheet URL from the os.name property. Names starting with "win" or "mac",
 * ignoring case, map to their CSS, and any other system, such as Linux, gets null.
 */
package com.braretec.javafx.skins;

public class Skins {
	public static String getPreferredCSS() {
		String os = System.getProperty("os.name").toLowerCase().trim();
		if (os.startsWith("win"))
			return Skins.class.getResource("win/Windows-7.css").toExternalForm();
		else if (os.startsWith("mac"))
			return Skins.class.getResource("mac/Mac-OSX-108.css").toExternalForm();

		return null;
	}
}
