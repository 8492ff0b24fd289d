/*
 * The page's file inputs as MainActivity joins DhtChromeClient: the restore file (JSON) and the deer
 * photo (camera or gallery), each answered through the one result launcher.
 */
package com.talnetia.harvesttracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test gets a fresh instance, so the answers list starts empty, and a fresh MainActivity, so
 * the client's launcher has no request left over from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public class DhtChromeClientTest {
	private MainActivity activity;
	/** Every answer the page's callbacks got, in order; a null entry is "no file". */
	private final List<Uri[]> answers = new ArrayList<>();

	@Before
	public void setUp() {
		// The activity is built through setup, so onCreate has already registered the client's
		// result launcher before any file is asked for.
		activity = MainActivityTest.start();
	}

	/** Asks the client for a file as an input with these accept types would. */
	private boolean choose(String... accept) {
		WebView webView = MainActivityTest.webView(activity);
		// Each value the client hands back is appended to answers, including null, so the tests
		// can check both how many times the page was answered and with what.
		ValueCallback<Uri[]> callback = answers::add;
		// The client's return value is what WebView reads as whether the client took the request
		// and will answer the callback later.
		return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback,
				new WebChromeClient.FileChooserParams() {
					// Only the accept types vary between tests; the other answers describe a
					// single-file input with no capture hint.
					@Override public int getMode() { return MODE_OPEN; }
					@Override public String[] getAcceptTypes() { return accept; }
					@Override public boolean isCaptureEnabled() { return false; }
					@Override public CharSequence getTitle() { return null; }
					@Override public String getFilenameHint() { return null; }
					@Override public Intent createIntent() { return null; }
				});
	}

	private Intent started() {
		// Peeking leaves the request queued, so started() returns the same latest request however
		// often it is called, and answer replies to that request.
		return shadowOf(activity).peekNextStartedActivityForResult().intent;
	}

	private void answer(int resultCode, Intent data) {
		// The result goes to the launcher registered for that intent, which is how it reaches the
		// client and then the page's callback.
		shadowOf(activity).receiveResult(started(), resultCode, data);
	}

	@Test
	public void jsonInputOpensChooserAndAnswersPickedFileOrNullOnCancel() {
		assertTrue(choose(".json", "application/json"));
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());
		Intent opener = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, opener.getAction());
		assertEquals("*/*", opener.getType());
		Uri picked = Uri.parse("content://files/backup.json");
		answer(Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[]{ picked }, answers.get(0));

		// A second request after the first was answered: a cancel with no data adds one null, so
		// the list ends as [picked, null].
		choose(".json");
		answer(Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(answers.get(0), null), answers);
	}

	@Test
	public void takePhotoStartsCameraOnCacheFileAndAnswersItsUri() {
		// An image accept type opens the two-item dialog instead of starting an activity straight
		// away.
		choose("image/*");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Deer photo", shadowOf(dialog).getTitle());
		assertArrayEquals(new CharSequence[]{ "Take a photo with the camera",
				"Choose a photo already on this phone" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(0);
		// Idling runs the work the click posted, and only after that is the camera intent started.
		shadowOf(activity.getMainLooper()).idle();

		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started().getAction());
		// The camera gets a FileProvider content Uri under the camera path, and RESULT_OK with
		// null data is still answered with that same Uri.
		Uri photo = started().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", photo.getScheme());
		assertEquals("com.talnetia.harvesttracker.fileprovider", photo.getAuthority());
		assertTrue(photo.getPath().startsWith("/camera/deer_"));
		answer(Activity.RESULT_OK, null);
		assertEquals(1, answers.size());
		assertArrayEquals(new Uri[]{ photo }, answers.get(0));
	}

	@Test
	public void choosePhotoOpensGalleryAndDismissAnswersNull() {
		// Choosing the gallery starts the image picker and answers nothing yet, because the page's
		// callback waits for the picker's result.
		choose("image/*");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(Intent.ACTION_GET_CONTENT, started().getAction());
		assertEquals("image/*", started().getType());
		assertTrue(answers.isEmpty());

		// A new request while the picker is still open first answers the earlier callback with
		// null, so no callback is left waiting.
		choose("image/*");
		assertEquals(1, answers.size());
		assertNull(answers.get(0));
		// Dismissing the dialog without a choice answers the second callback with null as well,
		// giving [null, null].
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(Arrays.asList(null, null), answers);
	}
}
