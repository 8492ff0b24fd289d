/*
 * DownloadSaver as DhtSetupPlugin adds it ("DHTNative"): the calls the download shim makes, and the
 * dialog each outcome shows.
 */
package com.talnetia.harvesttracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadSaverTest {
	/** The phone's Downloads store: one entry, kept in a file; with refuse set it allows no new entry. */
	public static class Downloads extends ContentProvider {
		/**
		 * With refuse set, insert returns null, so the saver gets no Downloads entry to write to.
		 */
		boolean refuse;
		/**
		 * Set only by openFile, so it stays null until the saver opens an entry and then names the
		 * file it wrote.
		 */
		File entry;

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			// Appending id 1 gives the saver a row Uri that it can then open for writing.
			return refuse ? null : ContentUris.withAppendedId(uri, 1);
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every open uses the same cache file, so entry always points at the last file handed
			// out.
			entry = new File(getContext().getCacheDir(), "downloads-entry");
			return ParcelFileDescriptor.open(entry, ParcelFileDescriptor.parseMode(mode));
		}
		/**
		 * Update and delete both report one row, so whichever of them the saver calls sees
		 * success.
		 */
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
		@Override public int delete(Uri uri, String where, String[] args) { return 1; }
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return null;
		}
		@Override public String getType(Uri uri) { return null; }
	}

	private MainActivity activity;
	private DownloadSaver saver;
	private Downloads downloads;

	@Before
	public void setUp() {
		activity = MainActivityTest.start();
		// This is the very instance the plugin registered on the WebView as DHTNative, the object
		// page script would call.
		saver = (DownloadSaver) shadowOf(MainActivityTest.webView(activity)).getJavascriptInterface("DHTNative");
		// Registering under MediaStore.AUTHORITY sends the saver's MediaStore calls to the
		// Downloads provider above.
		downloads = Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
	}

	/** Sends the backup text in two chunks, as the shim would, and finishes it. */
	private void saveBackup() {
		// The returned id is the key that append, finish and fail take.
		String id = saver.begin("deer-harvest-backup.json", "application/json");
		// Chunks are Base64 with no line breaks; the two decode to {"deer": and [1,2]}, which join
		// to the JSON checked later.
		assertTrue(saver.append(id, Base64.encodeToString("{\"deer\":".getBytes(), Base64.NO_WRAP)));
		assertTrue(saver.append(id, Base64.encodeToString("[1,2]}".getBytes(), Base64.NO_WRAP)));
		// The outcome dialog comes from finish's own thread, so tests read it through awaitDialog.
		saver.finish(id);
	}

	/** Waits for the dialog that finish's thread posts to the UI thread. */
	private ShadowAlertDialog awaitDialog() throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so the
		// posted dialog gets shown.
		for (int i = 0; i < 500; i++) {
			shadowOf(activity.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) return shadowOf(dialog);
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	@Test
	public void savesJoinedChunksToDownloads() throws Exception {
		saveBackup();
		assertEquals("Backup saved", awaitDialog().getTitle());
		assertEquals("{\"deer\":[1,2]}", new String(Files.readAllBytes(downloads.entry.toPath())));
	}

	@Test
	public void withoutDownloadsOffersSharingTheCacheCopy() throws Exception {
		// When insert is refused, the saver keeps a copy under the cache "shared" folder and
		// offers to share it instead.
		downloads.refuse = true;
		saveBackup();
		assertEquals("Send your backup", awaitDialog().getTitle());
		assertEquals("Share…", ShadowAlertDialog.getLatestAlertDialog()
				.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertTrue(new File(activity.getCacheDir(), "shared/deer-harvest-backup.json").exists());
	}

	@Test
	public void openWithoutViewerDoesNotClaimDownloadsForTheCacheCopy() throws Exception {
		downloads.refuse = true;
		// With activity checks on, starting an intent that nothing resolves fails, so the Open
		// button finds no viewer.
		shadowOf(activity.getApplication()).checkActivities(true);
		String id = saver.begin("field-notes.pdf", "application/pdf");
		// One chunk is enough here; only the dialogs are checked, not the content.
		saver.append(id, "JVBERg==");
		saver.finish(id);
		assertEquals("Send your file", awaitDialog().getTitle());
		// The neutral button tries to open the file; the message that follows must not send the
		// user to Downloads, because the file only exists in the cache.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(activity.getMainLooper()).idle();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("No app on this phone can open this file.") && !message.contains("Downloads"));
	}

	@Test
	public void unknownIdIsRefusedAndFailRemovesThePartialFile() throws Exception {
		// An id that begin never returned is refused with false.
		assertFalse(saver.append("d99", "AAAA"));
		String id = saver.begin("deer-harvest-backup.json", "application/json");
		saver.append(id, "AAAA");
		saver.fail(id, "read failed");
		assertEquals("Could not save the file", awaitDialog().getTitle());
		// The cache "downloads" folder is still there but empty, so list() returns an empty array
		// rather than null.
		assertArrayEquals(new String[0], new File(activity.getCacheDir(), "downloads").list());
	}
}
