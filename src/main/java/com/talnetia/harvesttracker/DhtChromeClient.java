/*
 * Gives the WebView's file inputs and fullscreen requests native handling on top of Capacitor's
 * bridge chrome client. onShowFileChooser sorts each request by its accept types: JSON goes to a
 * system chooser, images go to a camera-or-gallery dialog, and anything else goes to the base
 * client. Every native launch uses the one ActivityResultLauncher registered in the constructor.
 * pendingCallback and cameraUri therefore hold the state of the single request in flight, and the
 * result handler clears both before it answers the page. onShowCustomView and onHideCustomView add
 * and remove a view on the decor view while hiding and restoring the system bars, and
 * exitFullscreenIfShowing lets outside code end fullscreen.
 */
package com.talnetia.harvesttracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;

/**
 * File inputs and fullscreen views inside the Capacitor WebView.
 *
 * Two file flows:
 *  - JSON backups: the system file picker.
 *  - Images (accept="image/*"): a two-option dialog:
 *      1. Take a photo with the camera.
 *      2. Choose a photo already on the phone.
 *
 * Only one file chooser callback is pending at a time; a new request
 * answers the previous one with null, the same as a cancelled input.
 */
public class DhtChromeClient extends BridgeWebChromeClient {
    /**
     * Callback of the request now waiting on pickLauncher, or null when none is pending; it is set
     * just before each launch and taken and cleared by the result handler.
     */
    private ValueCallback<Uri[]> pendingCallback;
    private final AppCompatActivity activity;
    private final ActivityResultLauncher<Intent> pickLauncher;
    /**
     * Content URI handed to the camera through EXTRA_OUTPUT; it is non-null only while a capture
     * is in flight, which lets the result handler tell a capture apart from a pick that returned
     * no data.
     */
    private Uri cameraUri;
	/**
	 * Fullscreen view currently attached to the decor view, or null; while it is set, a second
	 * onShowCustomView is refused.
	 */
	private View customView;
	private CustomViewCallback customViewCallback;

    public DhtChromeClient(Bridge bridge, AppCompatActivity activity) {
        super(bridge);
        this.activity = activity;
        // registerForActivityResult must be called before the activity reaches STARTED, so this
        // client has to be built while the activity is being created.
        this.pickLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The callback is read and cleared first, so a late or repeated result cannot
                // answer the same input twice.
                ValueCallback<Uri[]> cb = pendingCallback;
                pendingCallback = null;
                if (cb == null) return;

                // Stays null when the picker is cancelled or returns nothing, which the WebView
                // treats as no file chosen.
                Uri[] uris = null;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    // Only one file is returned, in this order: the single data URI, then the
                    // first ClipData item, then the camera URI; a picker that fills both getData
                    // and ClipData yields only getData.
                    if (data != null && data.getData() != null) {
                        uris = new Uri[]{ data.getData() };
                    } else if (data != null && data.getClipData() != null
                               && data.getClipData().getItemCount() > 0) {
                        uris = new Uri[]{ data.getClipData().getItemAt(0).getUri() };
                    } else if (cameraUri != null) {
                        // Camera capture: no data Intent; the URI passed via EXTRA_OUTPUT holds the photo.
                        uris = new Uri[]{ cameraUri };
                    }
                }
                // Cleared on every result, success or not, so a stale camera URI cannot answer a
                // later gallery pick.
                cameraUri = null;
                cb.onReceiveValue(uris);
            });
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams params) {
        // Accept types are compared in lower case, so "Image/JPEG" sets isImage and ".json" or
        // "application/json" sets isJson; when both are set, the JSON branch is checked first and
        // wins.
        String[] accept = params.getAcceptTypes();
        boolean isImage = false;
        boolean isJson = false;
        for (String a : accept) {
            if (a == null) continue;
            String t = a.toLowerCase();
            if (t.startsWith("image/")) isImage = true;
            if (t.contains("json")) isJson = true;
        }

        // Only one request may be pending, so an earlier input that was never answered gets null
        // and does not hang.
        if (pendingCallback != null) {
            pendingCallback.onReceiveValue(null);
            pendingCallback = null;
        }

        if (isJson) {
            Intent opener = new Intent(Intent.ACTION_GET_CONTENT);
            opener.addCategory(Intent.CATEGORY_OPENABLE);
            // Any file type is offered rather than only JSON, and the page receives whatever file
            // is chosen.
            opener.setType("*/*");
            Intent chooser = Intent.createChooser(opener,
                    "Choose your Deer Harvest Tracker backup file");
            // launch always returns true, which tells the WebView that this client will answer the
            // callback.
            return launch(chooser, filePathCallback);
        }

        if (isImage) {
            // Dismissing the dialog (tapping outside) without choosing either
            // option would leave filePathCallback unfired, which hangs the
            // input. onDismiss fires after onClick too, so the handled flag
            // keeps the two from double-firing.
            final boolean[] handled = { false };
            // Until an option is chosen, the callback lives only in the dialog's listeners;
            // pendingCallback is set later, by takePhoto or launch.
            new AlertDialog.Builder(activity)
                    .setTitle("Deer photo")
                    .setItems(new CharSequence[]{
                            "Take a photo with the camera",
                            "Choose a photo already on this phone"
                    }, (dialog, which) -> {
                        handled[0] = true;
                        if (which == 0) {
                            // If the camera intent could not be set up or started, the gallery
                            // picker is used instead of failing the input.
                            if (!takePhoto(filePathCallback)) {
                                pickImage(filePathCallback);
                            }
                        } else {
                            pickImage(filePathCallback);
                        }
                    })
                    .setOnDismissListener(dialog -> {
                        if (!handled[0]) filePathCallback.onReceiveValue(null);
                    })
                    .show();
            // Returning true hands the job of answering filePathCallback to the dialog's
            // listeners.
            return true;
        }

        // Anything else: fall back to whatever Capacitor's base client does for it.
        return super.onShowFileChooser(webView, filePathCallback, params);
    }

    /**
     * Opens the system content picker limited to image types; its result and its failure handling
     * are those of launch.
     */
    private void pickImage(ValueCallback<Uri[]> filePathCallback) {
        Intent opener = new Intent(Intent.ACTION_GET_CONTENT);
        opener.addCategory(Intent.CATEGORY_OPENABLE);
        opener.setType("image/*");
        launch(opener, filePathCallback);
    }

    /**
     * Builds a FileProvider URI for a new cache file and starts the camera writing to it. On any
     * exception, such as a missing camera app or a FileProvider that does not cover the cache
     * path, it clears both pending fields and returns false without answering the callback, so the
     * caller can fall back.
     */
    private boolean takePhoto(ValueCallback<Uri[]> filePathCallback) {
        try {
            File dir = new File(activity.getCacheDir(), "camera");
            dir.mkdirs();
            File photo = new File(dir, "deer_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", photo);

            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                         | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Both fields are set before the launch, so the result handler finds them whenever the
            // result arrives.
            pendingCallback = filePathCallback;
            cameraUri = uri;
            pickLauncher.launch(cam);
            return true;
        } catch (Exception e) {
            pendingCallback = null;
            cameraUri = null;
            return false;
        }
    }

    /**
     * Stores the callback and clears any camera URI, so the result handler reads only the returned
     * Intent. If no activity handles the Intent, the callback gets null at once. Always returns
     * true.
     */
    private boolean launch(Intent intent, ValueCallback<Uri[]> filePathCallback) {
        pendingCallback = filePathCallback;
        cameraUri = null;
        try {
            pickLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            pendingCallback = null;
            filePathCallback.onReceiveValue(null);
        }
        return true;
    }

	/**
	 * Shows a fullscreen view from the page (such as a video) on top of the
	 * activity and hides the system bars.
	 */
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (customView != null) {
			// Already showing one: release the new view right away.
			callback.onCustomViewHidden();
			return;
		}
		customView = view;
		customViewCallback = callback;
		// The view goes on the window's decor view, above all other content and filling it; the
		// black background hides whatever lies underneath.
		android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
		view.setBackgroundColor(android.graphics.Color.BLACK);
		decor.addView(view, new android.widget.FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		WindowInsetsControllerCompat ctrl =
				WindowCompat.getInsetsController(activity.getWindow(), decor);
		// With the bars hidden, a swipe from the edge shows them briefly without leaving
		// fullscreen.
		ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		ctrl.hide(WindowInsetsCompat.Type.systemBars());
	}

	@Override
	public void onHideCustomView() {
		// Has no effect when no view is showing, so it can be called again without harm.
		if (customView != null) {
			android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
			decor.removeView(customView);
			customView = null;
			WindowCompat.getInsetsController(activity.getWindow(), decor)
					.show(WindowInsetsCompat.Type.systemBars());
			// The callback is cleared before it is called, so the WebView is told at most once
			// even if it re-enters this method.
			if (customViewCallback != null) {
				CustomViewCallback cb = customViewCallback;
				customViewCallback = null;
				cb.onCustomViewHidden();
			}
		}
	}

	/** Returns true if a custom (fullscreen) view was showing and was just hidden. */
	public boolean exitFullscreenIfShowing() {
		if (customView == null) return false;
		// Going through onHideCustomView means view removal, bar restore and the WebView notice
		// happen exactly as on a page-initiated exit.
		onHideCustomView();
		return true;
	}
}
