/*
 * Stand-in for the Umeng update SDK (outside code): the answer handed to the listener, the newer
 * version the update server holds.
 */
package com.umeng.update;

public class UpdateResponse {
	public final String versionName;
	public final String notes;
	/** Where the new version is downloaded from. */
	public final String path;

	UpdateResponse(String versionName, String notes, String path) {
		this.versionName = versionName;
		this.notes = notes;
		this.path = path;
	}
}
