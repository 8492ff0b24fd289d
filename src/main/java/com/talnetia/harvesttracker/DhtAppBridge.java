/*
 * Opens the app's native screens for page script, which reaches it as the JavaScript interface
 * "DHTApp".
 */
package com.talnetia.harvesttracker;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class DhtAppBridge {
	private final Activity activity;

	public DhtAppBridge(Activity activity) {
		this.activity = activity;
	}

	/** Starts ManualsActivity, the list of bundled PDF manuals. */
	@JavascriptInterface
	public void openManuals() {
		activity.startActivity(new Intent(activity, ManualsActivity.class));
	}
}
