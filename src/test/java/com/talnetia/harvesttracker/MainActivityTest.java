/*
 * The start: MainActivity under Robolectric, the phone's stand-in, with the page loaded, DhtSetupPlugin
 * loaded and DhtChromeClient on the WebView; then the fullscreen view and the back press.
 */
package com.talnetia.harvesttracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** Starts the app as a launcher would, with a current WebView so Capacitor loads the page. */
	static MainActivity start() {
		forgetFileProviderRoots();
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "130.0.6723.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * FileProvider keeps each authority's roots in a static map, and each Robolectric test has its own
	 * cache folder, so the roots an earlier test read would refuse this test's files.
	 */
	static void forgetFileProviderRoots() {
		try {
			java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static WebView webView(MainActivity activity) {
		return activity.getBridge().getWebView();
	}

	@Test
	public void startsWithPageLoadedAndPluginAndChromeClientJoined() {
		MainActivity activity = start();
		assertEquals("https://localhost", shadowOf(webView(activity)).getLastLoadedUrl());
		assertNotNull(activity.getBridge().getPlugin("DhtSetup"));
		assertTrue(shadowOf(webView(activity)).getWebChromeClient() instanceof DhtChromeClient);
		assertTrue(shadowOf(webView(activity)).getJavascriptInterface("DHTNative") instanceof DownloadSaver);
		assertTrue(shadowOf(webView(activity)).getJavascriptInterface("DHTApp") instanceof DhtAppBridge);
	}

	@Test
	public void backPressLeavesFullscreenOnceThenFinishesAsBefore() {
		MainActivity activity = start();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View video = new View(activity);
		int[] hidden = { 0 };
		WebChromeClient client = shadowOf(webView(activity)).getWebChromeClient();
		client.onShowCustomView(video, () -> hidden[0]++);
		assertSame(decor, video.getParent());

		activity.onBackPressed();
		assertNull(video.getParent());
		assertEquals(1, hidden[0]);
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertEquals(1, hidden[0]);
		assertTrue(activity.isFinishing());
	}
}
