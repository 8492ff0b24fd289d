/*
 * Receives a file from page script in chunks and saves it where the user can reach it. The page
 * calls begin to get an id, append for each base64 chunk, and then finish or fail; between these
 * calls the pending map ties each id to a cache file and its open stream. finish copies the file
 * into Downloads on Android 10 and later, or falls back to a cache copy shared through
 * FileProvider, and then shows a result dialog. Map access is synchronized because JavaScript
 * interface methods run on a WebView background thread.
 */
package com.talnetia.harvesttracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DownloadSaver {
	private final Activity activity;
	/**
	 * Transfers between begin and finish or fail, keyed by the id that begin returned; access is
	 * guarded by this object's lock.
	 */
	private final Map<String, Pending> pending = new HashMap<>();
	/**
	 * The same number goes into the temp file name and the id, so successive begins give d1, d2,
	 * d3 and so on.
	 */
	private int counter = 0;

	public DownloadSaver(Activity activity) {
		this.activity = activity;
	}

	/**
	 * One transfer in progress: the cleaned name, the MIME type, the cache file, and the stream
	 * still writing to it.
	 */
	private static class Pending {
		String name;
		String mime;
		File file;
		FileOutputStream out;
	}

	/**
	 * Returns an id such as "d4", or an empty string if the cache file cannot be opened. A MIME
	 * type is cut to its base, so "text/csv; charset=utf-8" becomes "text/csv", and a null or
	 * blank type is guessed from the name.
	 */
	@JavascriptInterface
	public synchronized String begin(String name, String mime) {
		try {
			Pending p = new Pending();
			p.name = cleanName(name);
			p.mime = (mime == null || mime.trim().isEmpty())
					? guessMime(p.name)
					: mime.split(";")[0].trim();
			File dir = new File(activity.getCacheDir(), "downloads");
			dir.mkdirs();
			// counter is raised before the id is built, so the file suffix and the id share one
			// number.
			p.file = new File(dir, "part_" + System.currentTimeMillis() + "_" + (++counter));
			p.out = new FileOutputStream(p.file);
			String id = "d" + counter;
			pending.put(id, p);
			return id;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Decodes one base64 chunk and writes it to the stream, so chunks land in call order. It
	 * returns false for an unknown id, bad base64 or a write error, and the transfer stays open
	 * either way.
	 */
	@JavascriptInterface
	public synchronized boolean append(String id, String base64) {
		Pending p = pending.get(id);
		if (p == null) return false;
		try {
			byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
			p.out.write(bytes);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Removes the transfer, closes its stream and deletes the partial file, then shows the page's
	 * message; the dialog appears even for an unknown id. Only the map removal holds the lock.
	 */
	@JavascriptInterface
	public void fail(String id, String message) {
		Pending p;
		synchronized (this) {
			p = pending.remove(id);
		}
		if (p != null) {
			try { p.out.close(); } catch (Exception ignored) { }
			p.file.delete();
		}
		// Dialogs must be shown on the UI thread, and this method runs on the JavaScript bridge
		// thread.
		activity.runOnUiThread(() ->
			new AlertDialog.Builder(activity)
				.setTitle("Could not save the file")
				.setMessage("Something went wrong while saving. Please try again.\n\n"
					+ (message == null ? "" : message))
				.setPositiveButton("OK", null)
				.show());
	}

	/**
	 * Removing the entry under the lock means a repeated finish for the same id returns without a
	 * dialog. Closing the stream before the thread starts puts every appended byte in the file
	 * before it is read.
	 */
	@JavascriptInterface
	public void finish(String id) {
		Pending p;
		synchronized (this) {
			p = pending.remove(id);
		}
		if (p == null) return;
		try { p.out.close(); } catch (Exception ignored) { }

		// The copy and MediaStore calls run on a new thread, so the bridge call returns at once.
		new Thread(() -> {
			String savedName = p.name;
			Uri shared = null; // Uri the on-screen Share action will grant access to
			String failure = null;
			Uri mediaUri = null;

			// MediaStore.Downloads exists only from Android 10 (API 29).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				try {
					ContentResolver resolver = activity.getContentResolver();
					ContentValues values = new ContentValues();
					values.put(MediaStore.Downloads.DISPLAY_NAME, p.name);
					values.put(MediaStore.Downloads.MIME_TYPE, p.mime);
					values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
					// IS_PENDING 1 hides the entry from other apps while it is written; it is
					// reset to 0 once the copy is done.
					values.put(MediaStore.Downloads.IS_PENDING, 1);
					mediaUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
					if (mediaUri == null) throw new Exception("The phone did not allow a new file in Downloads.");
					try (java.io.OutputStream o = resolver.openOutputStream(mediaUri);
					     java.io.InputStream in = new java.io.FileInputStream(p.file)) {
						byte[] buf = new byte[65536];
						int n;
						while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
					}
					values = new ContentValues();
					values.put(MediaStore.Downloads.IS_PENDING, 0);
					resolver.update(mediaUri, values, null, null);
					// MediaStore may rename the entry to avoid a clash, for example by adding a
					// number, so the stored name is read back for the dialog.
					try (Cursor c = resolver.query(mediaUri,
							new String[]{ MediaStore.Downloads.DISPLAY_NAME }, null, null, null)) {
						if (c != null && c.moveToFirst()) savedName = c.getString(0);
					}
					shared = mediaUri;
					p.file.delete();
				} catch (Exception e) {
					// The half-made Downloads entry is deleted and mediaUri is cleared, which
					// sends control to the cache fallback below.
					failure = e.getMessage();
					if (mediaUri != null) {
						try { activity.getContentResolver().delete(mediaUri, null, null); }
						catch (Exception ignored) { }
					}
					mediaUri = null;
				}
			}

			// Share fallback for Android 9 and below, or if Downloads was
			// unavailable: keep a copy in the app cache, shared via the
			// FileProvider so other apps can read it.
			if (mediaUri == null) {
				try {
					File dir = new File(activity.getCacheDir(), "shared");
					dir.mkdirs();
					// The cleaned name is kept, so an earlier file of the same name in this folder
					// is replaced.
					File out = new File(dir, p.name);
					if (out.exists()) out.delete();
					// If the move fails, the catch sets shared to null and the dialog reports a
					// failure.
					if (!p.file.renameTo(out)) {
						throw new Exception("copy failed");
					}
					shared = FileProvider.getUriForFile(activity,
							activity.getPackageName() + ".fileprovider", out);
				} catch (Exception e) {
					shared = null;
				}
			}

			// Final copies let the UI-thread lambda capture the results.
			final Uri sharedUri = shared;
			final Uri mediaStoreUri = mediaUri;
			final String fName = savedName;
			final String fFailure = failure;
			activity.runOnUiThread(() -> showResult(p, mediaStoreUri, sharedUri, fName, fFailure));
		}).start();
	}

	/**
	 * Picks one of three dialogs: saved in Downloads when mediaUri is set, share-only when only
	 * sharedUri is set, otherwise failure. Backup wording depends on a .json ending, and Open
	 * appears only for PDFs.
	 */
	private void showResult(Pending p, Uri mediaUri, Uri sharedUri,
	                        String savedName, String failure) {
		// The dialog is skipped when the activity is closing, since it could not be shown there.
		if (activity.isFinishing()) return;
		boolean isJson = savedName.toLowerCase().endsWith(".json");
		boolean isPdf = "application/pdf".equals(p.mime)
				|| savedName.toLowerCase().endsWith(".pdf");

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		if (mediaUri != null) {
			b.setTitle(isJson ? "Backup saved" : "File saved");
			String msg = "Saved as \"" + savedName + "\" in your phone's Downloads folder.\n\n"
					+ "To find it later, open the Files app (it may be called \"My Files\") "
					+ "and tap Downloads.";
			if (isJson) {
				msg += "\n\nA backup kept only on this phone is lost if the phone is lost. "
					+ "Tap Share to also send a copy to Google Drive or email.";
			}
			b.setMessage(msg);
		} else if (sharedUri != null) {
			b.setTitle(isJson ? "Send your backup" : "Send your file");
			b.setMessage("This phone could not save \"" + savedName
					+ "\" straight to Downloads.\n\nTap Share and choose where to keep it, "
					+ "such as Google Drive, email, or Files.");
		} else {
			b.setTitle("Could not save the file");
			b.setMessage("The file could not be saved on this phone."
					+ (failure != null ? "\n\n" + failure : ""));
			b.setPositiveButton("OK", null).show();
			return;
		}
		b.setPositiveButton("OK", null);
		// In both success cases sharedUri is set: to the MediaStore URI after a Downloads save, or
		// to the FileProvider URI after the fallback.
		b.setNegativeButton("Share…", (d, w) -> share(sharedUri, p.mime, savedName));
		if (isPdf) {
			b.setNeutralButton("Open", (d, w) -> open(sharedUri, p.mime, mediaUri != null));
		}
		b.show();
	}

	/**
	 * Sends the file with ACTION_SEND through a chooser and grants read access to the receiving
	 * app; if nothing can start, a short message is shown instead.
	 */
	private void share(Uri uri, String mime, String savedName) {
		try {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType(mime);
			it.putExtra(Intent.EXTRA_STREAM, uri);
			it.putExtra(Intent.EXTRA_SUBJECT, savedName);
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(it, "Send " + savedName));
		} catch (Exception e) {
			new AlertDialog.Builder(activity)
				.setMessage("No app on this phone can share this file.")
				.setPositiveButton("OK", null).show();
		}
	}

	/**
	 * Views the file with whatever app handles its MIME type, granting read access to that app.
	 */
	private void open(Uri uri, String mime, boolean inDownloads) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(uri, mime);
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(it);
		} catch (Exception e) {
			new AlertDialog.Builder(activity)
				.setMessage("No app on this phone can open this file."
					+ (inDownloads ? " It is still saved in Downloads." : ""))
				.setPositiveButton("OK", null).show();
		}
	}

	/**
	 * Replaces path separators, reserved characters and control characters with underscores, then
	 * trims. An empty name or one starting with a dot gets "download" in front, so null becomes
	 * "download" and ".json" becomes "download.json". Long names keep their tail, which keeps the
	 * extension.
	 */
	private static String cleanName(String name) {
		String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		if (n.isEmpty() || n.startsWith(".")) n = "download" + n;
		// Keep at most the last 120 characters of the name.
		if (n.length() > 120) n = n.substring(n.length() - 120);
		return n;
	}

	/**
	 * Maps the lower-cased text after the last dot: json and csv directly, others through
	 * MimeTypeMap, and application/octet-stream when there is no dot or no match; for example,
	 * "report.PDF" looks up "pdf".
	 */
	private static String guessMime(String name) {
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			String ext = name.substring(dot + 1).toLowerCase();
			if (ext.equals("json")) return "application/json";
			if (ext.equals("csv")) return "text/csv";
			String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (m != null) return m;
		}
		return "application/octet-stream";
	}
}
