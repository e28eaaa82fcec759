/*
 * Scans codes through the camera in a portrait screen and acts on the first code it recognises.
 * onResume calls startScan, which drops any camera it holds, opens a new one, builds a ZBar
 * scanner and a CameraPreview in the cameraPreview frame, and starts the preview; onStop releases
 * it all. previewCb decodes each frame, stops the preview on a hit, then for each symbol opens the
 * player for a known point, lists a group's children in a dialog, or shows a message. autoFocusCB
 * and doAutoFocus refocus once a second while previewing stays true.
 */
package net.rendavia.orpheodroid.ui.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRCodeActivity extends Activity{
	private Camera mCamera;
	ImageScanner scanner;
	private Handler autoFocusHandler;

	TextView scanText;
	Button scanButton;

	@SuppressWarnings("unused")
	private boolean barcodeScanned = false;
	/**
	 * Gates the autofocus loop in doAutoFocus: releaseCamera and a hit clear it, and startScan
	 * sets it again.
	 */
	private boolean previewing = true;
	private CameraPreview mPreview;
	private Site mSite;
	private Context mContext;
    private AlertDialog alert;
    private Tracker tracker;
	private TextView titleWindow, backButton,doneButton;
	/**
	 * Loads the native library named iconv once, when the class is first initialised, before any
	 * scanner exists.
	 */
	static 
	{
		System.loadLibrary("iconv");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		Log.e("", "onCreate QRCodeActivity");
		// Get tracker.
		tracker = GoogleAnalytics.getInstance(this).getTracker(getResources().getString(R.string.ga_trackingId));

		// Site used by previewCb to look up a point from the code read.
		mSite = ((OrpheoApplication) getApplicationContext()).getSite();
		mContext = this;
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A custom title must be requested before setContentView, while setFeatureInt must come
		// after it to fill that title with window_title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.start_qrcode);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		backButton = (TextView) findViewById(R.id.title_button_back);
		titleWindow = (TextView) findViewById(R.id.title_window);
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
	public void onStop() {
		super.onStop();

		Log.e("", "onStop");
		// Frees the camera whenever the screen is hidden; onResume opens it again.
		releaseCamera();
	}
	@Override
	public void onResume() {

		super.onResume();

		Log.e("", "onResume");
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		startScan();
	}

	private void startScan() {
		// Releasing first keeps one camera and one preview view attached, even when startScan is
		// called twice in a row.
		releaseCamera();

		// Instantiate barcode scanner
		mCamera = getCameraInstance();
		// With no camera, no scanner or preview is built, and nothing happens until the next
		// onResume.
		if (mCamera == null) {
			// Camera is not available, nothing to scan with
			return;
		}
		mCamera.cancelAutoFocus();

		autoFocusHandler = new Handler();
		scanner = new ImageScanner();
		// Channel 0 applies the setting to every symbology; a density of 3 makes the scanner read
		// every third row and column.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		mPreview = new CameraPreview(this, mCamera,previewCb, autoFocusCB);
		FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
		preview.addView(mPreview);

		barcodeScanned = false;
		mCamera.setPreviewCallback(previewCb);
		mCamera.startPreview();
		previewing = true;
	}

	/**
	 * Camera.open() opens the first back-facing camera; any exception, such as the camera being in
	 * use, is swallowed, so callers must check for null.
	 */
	public static Camera getCameraInstance(){
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance

		}
		catch (Exception e){
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// previewing is cleared before the camera goes away, so a doAutoFocus already posted
			// does nothing.
			previewing = false;
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
            // Detaches the preview from surface events and from the layout before release, so the
            // next startScan can add a fresh one.
            mPreview.getHolder().removeCallback(mPreview);
			((FrameLayout) findViewById(R.id.cameraPreview)).removeView(mPreview);
			mCamera.release();
			mCamera = null;
		}
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// Each autoFocus completion calls autoFocusCB, which posts this runnable again,
			// forming the refocus loop; the checks end it.
			if (previewing && mCamera != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
				mCamera.cancelAutoFocus();
				mCamera.autoFocus(autoFocusCB);
			}
		}
	};
	
	PreviewCallback previewCb = new PreviewCallback() {

		public void onPreviewFrame(byte[] data, Camera camera) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();

				// Y800 makes the scanner read the frame as 8-bit grey, which matches the leading
				// luminance plane of the default NV21 preview format: for 640x480 that is the
				// first 307200 bytes.
				Image barcode = new Image(size.width, size.height, "Y800");
				barcode.setData(data);

				// scanImage returns the number of symbols found, so 0 means no code in this frame.
				int result = scanner.scanImage(barcode);

				// Stopping the preview and its callback here means no later frame is read until
				// startScan runs again.
				if (result != 0) {
					previewing = false;
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();


					SymbolSet syms = scanner.getResults();
					// Each symbol in the frame is handled in turn, so two codes in one frame can
					// each open an activity or a dialog.
					for (Symbol sym : syms) {
						String contents = sym.getData();


						// Only contents holding this host and path are treated as the guide's
						// codes; any other code gets the not-a-guide-code dialog.
						if(contents.contains("qr.audioguide.example/i.php?")) {
							Uri uri = Uri.parse(contents);
							if(uri.getQueryParameter("p") != null) {
								// A p that is no number is an unknown point
								final int poiCode = uri.getQueryParameter("p").matches("\\d+") ? Integer.parseInt(uri.getQueryParameter("p")) : -1;

								// A code of -1 or one the site does not know yields a null poi, so
								// children is null too and only the unknown-point dialog can
								// follow.
								final Poi poi = mSite.getData().getPoi(poiCode);
								final List<Poi> children = poi == null ? null : poi.getChildren();

								// Try to start the player intent
								Intent intentPOI = ((OrpheoApplication)getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
								// A null intent sends the code to the group or the unknown-point
								// branch.
								if (intentPOI != null){
									// Set a custom dimension
									tracker.set("&cd",
											"QR Code | " + poi.getTitle());

									// Build and send an Event.
									tracker.send(MapBuilder.createEvent("Guide Event", "QR Code", poi.getTitle(), null).build()); //$NON-NLS-1$ //$NON-NLS-2$

									startActivity(intentPOI);
									overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

								}
								// Try to open group selection dialog if available
								else if(children != null && children.size() > 0 && poi.getType() == Poi.PoiType.EMPTY) {

									// Titles keep the children's order, so the index i passed to
									// the click listener picks children.get(i).
									final CharSequence[] items = new String[children.size()];
									for (int i=0; i < children.size(); i++){
										items[i] = children.get(i).getTitle();
									}

									AlertDialog.Builder build=new AlertDialog.Builder(mContext);
									build.setTitle(poi.getGroup()).setItems(items, new DialogInterface.OnClickListener()
									{ public void onClick(DialogInterface dialoginterface, int i)
									{
										Intent intent = ((OrpheoApplication)getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(children.get(i));
										if (intent != null){
											startActivity(intent);

											// The field alert holds the dialog shown last; it is
											// closed only when the chosen child has a player
											// intent, and otherwise stays open.
											alert.dismiss();
										}           } });
									alert=build.create();
									alert.show();
									alert.setCanceledOnTouchOutside(true);
									// The camera is restarted behind the dialog, so scanning
									// resumes while the list is shown.
									releaseCamera();
									startScan();

								}
								else {

									AlertDialog alertDialog;
									alertDialog = new AlertDialog.Builder(mContext).create();
									alertDialog.setTitle(getResources().getString(R.string.TabHost_QRCodeTitle));
									alertDialog.setMessage(getResources().getString(R.string.QRCode_UnknownPOI) + ": " + poiCode);	
									alertDialog.setCancelable(true);
									alertDialog.setCanceledOnTouchOutside(true);
									alertDialog.show();
									// Unlike the other message branches, scanning is not restarted
									// here; it comes back only on the next onResume.
									releaseCamera();

								}
							}
							else{// Mini appli ?
								if(uri.getQueryParameter("a") != null){
									if(uri.getQueryParameter("a").equals("quit")){
										// a=quit ends the whole process; any other value of a does
										// nothing, leaving the preview stopped.
										android.os.Process.killProcess(android.os.Process.myPid());
									}
								}
								else{
									AlertDialog alertDialog;
									alertDialog = new AlertDialog.Builder(mContext).create();
									alertDialog.setTitle(getResources().getString(R.string.TabHost_QRCodeTitle));
									alertDialog.setMessage(getResources().getString(R.string.QRCode_NotOrpheoCode));	
									alertDialog.setCancelable(true);
									alertDialog.setCanceledOnTouchOutside(true);
									alertDialog.show();
									releaseCamera();
									startScan();
								}
							}
						}
						else{

							AlertDialog alertDialog;
							alertDialog = new AlertDialog.Builder(mContext).create();
							alertDialog.setTitle(getResources().getString(R.string.TabHost_QRCodeTitle));
							alertDialog.setMessage(getResources().getString(R.string.QRCode_NotOrpheoCode));	
							alertDialog.setCancelable(true);
							alertDialog.setCanceledOnTouchOutside(true);
							alertDialog.show();
							releaseCamera();
							startScan();
						}
						barcodeScanned = true;
					}
				}
		}
	};

	// Mimic continuous auto-focusing
	AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Waiting 1000 ms after every focus result, successful or not, keeps the camera
			// refocusing about once a second.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
}
