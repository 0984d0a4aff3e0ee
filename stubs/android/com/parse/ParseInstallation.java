/*
 * Stand-in for Parse's ParseInstallation: one installation per process, saved nowhere.
 */
package com.parse;

public class ParseInstallation {

	private static final ParseInstallation current = new ParseInstallation();

	public static ParseInstallation getCurrentInstallation() {
		return current;
	}

	public void saveInBackground() {
	}
}
