// Stand-in for the Parse backend SDK, which can't be had here: the installation is saved nowhere.
package com.parse;

public class ParseInstallation {
	private static final ParseInstallation CURRENT = new ParseInstallation();

	public static ParseInstallation getCurrentInstallation() {
		return CURRENT;
	}

	public void saveInBackground() {
	}
}
