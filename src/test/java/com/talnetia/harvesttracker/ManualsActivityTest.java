/*
 * The manuals: the page's DHTApp opens ManualsActivity, which lists the bundled PDF and hands a tapped
 * one to a PDF viewer, or to the send chooser when the phone has none.
 */
package com.talnetia.harvesttracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ManualsActivityTest {
	private static final String GUIDE = "Deer_Harvest_Tracker_1.2_Field_Guide.pdf";

	/** Opens the list and taps its first manual, the field guide. */
	private ManualsActivity tapGuide() {
		MainActivityTest.forgetFileProviderRoots();
		ManualsActivity activity = Robolectric.setupActivity(ManualsActivity.class);
		ListView list = (ListView) activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
		assertEquals(1, list.getCount());
		assertEquals("Field Guide", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		return activity;
	}

	@Test
	public void dhtAppOpensManuals() {
		MainActivity main = MainActivityTest.start();
		((DhtAppBridge) shadowOf(MainActivityTest.webView(main)).getJavascriptInterface("DHTApp")).openManuals();
		assertEquals(new ComponentName(main, ManualsActivity.class),
				shadowOf(main).getNextStartedActivity().getComponent());
	}

	@Test
	public void tapCopiesGuideToCacheAndViewsItAsPdf() {
		ManualsActivity activity = tapGuide();
		File copy = new File(activity.getCacheDir(), "manuals/" + GUIDE);
		assertTrue(copy.length() > 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.parse("content://com.talnetia.harvesttracker.fileprovider/manuals/" + GUIDE),
				view.getData());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void withNoPdfViewerTapOffersSendChooser() {
		// Only the system chooser resolves, so the PDF view intent finds no app.
		Application app = RuntimeEnvironment.getApplication();
		ComponentName chooser = new ComponentName("android", "ChooserActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
		shadowOf(app).checkActivities(true);
		try {
			Intent started = shadowOf(tapGuide()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, started.getAction());
			Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("application/pdf", send.getType());
		} finally {
			// The check outlives the test, so later tests would find no activity at all.
			shadowOf(app).checkActivities(false);
		}
	}
}
