/*
 * Lists the PDF assets under the manuals folder in name order and opens the one tapped. onCreate
 * fills two parallel lists, file names and display titles, so a tapped position indexes both. open
 * copies the asset to the cache and tries a viewer, then a send chooser, then an error dialog.
 */
package com.talnetia.harvesttracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain list of the user manuals bundled inside the app as
 * assets/manuals/*.pdf. Tapping one opens it in a PDF app.
 */
public class ManualsActivity extends Activity {
	/**
	 * Asset names kept in the same order as the shown titles, so a list position picks the right
	 * file.
	 */
	private final List<String> files = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Deer Harvest Tracker Manuals");
		List<String> titles = new ArrayList<>();
		try {
			// Sorting the raw names sets the list order; if listing fails, the list is simply
			// empty.
			String[] list = getAssets().list("manuals");
			if (list != null) {
				Arrays.sort(list);
				for (String f : list) {
					if (!f.toLowerCase().endsWith(".pdf")) continue;
					files.add(f);
					// File names look like Deer_Harvest_Tracker_1.2_<Name>.pdf;
					// show just the manual's name.
					String name = f.replaceAll("^Deer_Harvest_Tracker_[0-9.]+_", "")
					               .replace(".pdf", "")
					               .replace('_', ' ');
					// For example, Deer_Harvest_Tracker_1.2_Field_Guide.pdf shows as "Field
					// Guide", and a name without the prefix keeps its text minus .pdf.
					titles.add(name);
				}
			}
		} catch (Exception ignored) { }

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener((parent, view, position, id) ->
				open(files.get(position)));
		setContentView(list);
	}

	private void open(String fileName) {
		try {
			// Copy the asset to the cache so a PDF app has a real file it can
			// read through the FileProvider.
			File dir = new File(getCacheDir(), "manuals");
			dir.mkdirs();
			// The copy is rewritten on every tap, replacing any earlier copy of the same manual.
			File out = new File(dir, fileName);
			try (InputStream in = getAssets().open("manuals/" + fileName);
			     FileOutputStream fos = new FileOutputStream(out)) {
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
			}
			Uri uri = FileProvider.getUriForFile(this,
					getPackageName() + ".fileprovider", out);
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(uri, "application/pdf");
			// The read grant lets the chosen app open the FileProvider URI.
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(it);
			} catch (Exception e) {
				// No PDF viewer: offer to send the file instead.
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("application/pdf");
				send.putExtra(Intent.EXTRA_STREAM, uri);
				send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(send, "Open or send " + fileName));
			}
		} catch (Exception e) {
			new AlertDialog.Builder(this)
				.setMessage("Could not open this manual.")
				.setPositiveButton("OK", null).show();
		}
	}
}
