/*
 * Runs the same code scanning as a support fragment whose host passes the site through setData and
 * says through setCurrentFragment whether the fragment is shown. onResume and refresh call
 * startScan, while onStop and clear release the camera. A hit does not stop the preview: frames
 * are read only while isCurrentFragment is true and barcodeScanned is false, and that flag is
 * cleared by startScan or by closing a dialog through rescan. Autofocus is requested again 333 ms
 * after each result while previewing is true.
 */
package net.rendavia.orpheodroid.ui.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.rendavia.orpheodroid.ui.menu.MenuActivity;
import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRCodeFragment extends Fragment {
	private Camera mCamera;
	ImageScanner scanner;
	private Handler autoFocusHandler;
	private FrameLayout preview;
	TextView scanText;
	Button scanButton;

	/**
	 * Set once a code is handled, which blocks further hits; startScan and rescan clear it.
	 */
	private boolean barcodeScanned = false;
	private boolean previewing = true;
	private CameraPreview mPreview;
	private Site mSite;
	private Context mContext;
	private AlertDialog alert;
	/**
	 * The host kept from onAttach; updateButtons casts it to MenuActivity, so only that host works
	 * there.
	 */
	private Activity menuActivity;
	private Tracker tracker;

	static 
	{
		System.loadLibrary("iconv");
	}
	/**
	 * Must be called before any frame is decoded, since previewCb reads mSite.getData().
	 */
	public void setData (Site site) {
		mSite = site;

	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		menuActivity = activity;

		// The fragment instance survives configuration changes, keeping mSite and the other
		// fields, while its views are created again.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get tracker.
		tracker = GoogleAnalytics.getInstance(getActivity()).getTracker(getResources().getString(R.string.ga_trackingId));
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// startScan uses mContext and preview from here, so it can run only once onCreateView has
		// run.
		mContext = inflater.getContext();

		View layout = inflater.inflate(R.layout.start_qrcode,
				container, false);
		preview = (FrameLayout)layout.findViewById(R.id.cameraPreview);

		return layout;
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.e("DEBUG", "onStop");
		releaseCamera();
	}
	@Override
	public void onResume() {

		super.onResume();

		Log.e("DEBUG", "onResume");
		startScan();
	}

	private void startScan() {
		releaseCamera();

		// Instantiate barcode scanner
		mCamera = getCameraInstance();
		// Without a camera the scan is only logged and waits for the next onResume or refresh.
		if(mCamera == null){
			Log.e("DEBUG", "camera is null reboot device");
		}
		else{
			mCamera.cancelAutoFocus();

			autoFocusHandler = new Handler();
			scanner = new ImageScanner();
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);

			mPreview = new CameraPreview(mContext, mCamera,previewCb, autoFocusCB);
			preview.addView(mPreview);

			// Reopening the gate means the first code after a restart is always read.
			barcodeScanned = false;
			mCamera.setPreviewCallback(previewCb);
			mCamera.startPreview();
			previewing = true;
		}
	}

	public static Camera getCameraInstance(){
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance

		} catch (Exception e ){
			e.printStackTrace();
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mPreview.getHolder().removeCallback(mPreview);
			// The frame comes from the field set in onCreateView, because a fragment has no
			// findViewById of its own.
			preview.removeView(mPreview);
			mCamera.release();
			mCamera = null;
		}
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing && mCamera != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
				mCamera.cancelAutoFocus();
				mCamera.autoFocus(autoFocusCB);
			}
		}
	};

	/**
	 * Starts false, so frames are ignored until the host calls setCurrentFragment(true).
	 */
	boolean isCurrentFragment = false;
	public void setCurrentFragment(boolean currentFrag){
		isCurrentFragment = currentFrag;
	}
	PreviewCallback previewCb = new PreviewCallback() {

		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			// On a hit, the autofocus loop stops. The preview and its frame callback keep running,
			// but later frames are ignored until the dialog shown is closed or the scan restarts.
			if (result != 0 && isCurrentFragment && !barcodeScanned) {
				previewing = false;

				SymbolSet syms = scanner.getResults();
				for (Symbol sym : syms) {
					String contents = sym.getData();
					if(contents.contains("qr.audioguide.example/i.php?")) {
						Uri uri = Uri.parse(contents);
						if(uri.getQueryParameter("p") != null) {

							// A p that is no number is an unknown point
							int poiCode = uri.getQueryParameter("p").matches("\\d+") ? Integer.parseInt(uri.getQueryParameter("p")) : -1;

							// A p of 42 looks up point 42; p=abc gives -1, finds no point, and the
							// dialog shows ": -1".
							final Poi poi = mSite.getData().getPoi(poiCode);
							final List<Poi> children = poi == null ? null : poi.getChildren();


							// Try to start the player intent
							Intent intentPOI = ((OrpheoApplication)mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
							if (intentPOI != null){
								// The camera is released before the player starts; barcodeScanned
								// stays true until onResume runs startScan.
								releaseCamera();

								// Set a custom dimension
								tracker.set("&cd",
										"QR Code | " + poi.getTitle());

								// Build and send an Event.
								tracker.send(MapBuilder.createEvent("Guide Event", "QR Code", poi.getTitle(), null).build()); //$NON-NLS-1$ //$NON-NLS-2$
								startActivity(intentPOI);
							}
							// Try to open group selection dialog if available
							else if(children != null && children.size() > 0 && poi.getType() == Poi.PoiType.EMPTY) {

								final CharSequence[] items = new String[children.size()];
								for (int i=0; i < children.size(); i++){
									items[i] = children.get(i).getTitle();
								}

								AlertDialog.Builder build=new AlertDialog.Builder(mContext);
								build.setTitle(poi.getGroup()).setItems(items, new DialogInterface.OnClickListener()
								{ public void onClick(DialogInterface dialoginterface, int i)
								{
									Intent intent = ((OrpheoApplication)mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(children.get(i));
									if (intent != null){
										startActivity(intent);

										alert.dismiss();
									}           } });
								alert=build.create();
								alert.show();
								alert.setCanceledOnTouchOutside(true);
								// Closing the list, including via alert.dismiss after a child is
								// picked, reopens scanning; if the picked child has no intent the
								// list stays open.
								alert.setOnDismissListener(rescan);

							}
							else {


								AlertDialog alertDialog;
								alertDialog = new AlertDialog.Builder(mContext).create();
								alertDialog.setTitle(getResources().getString(R.string.TabHost_QRCodeTitle));
								alertDialog.setMessage(getResources().getString(R.string.QRCode_UnknownPOI) + ": " + poiCode);	
								alertDialog.setCancelable(true);
								alertDialog.setCanceledOnTouchOutside(true);
								// The listener is set before show so that closing by back or an
								// outside touch also reopens scanning.
								alertDialog.setOnDismissListener(rescan);
								alertDialog.show();
							}
						} else{// Mini appli ?
							if(uri.getQueryParameter("a") != null){
								if(uri.getQueryParameter("a").equals("quit")){
									// a=quit ends the process; any other value of a shows nothing
									// and leaves barcodeScanned true, so no code is read until
									// startScan runs.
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
								alertDialog.setOnDismissListener(rescan);
								alertDialog.show();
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
						alertDialog.setOnDismissListener(rescan);
						alertDialog.show();
					}

					// Set after each symbol; with two symbols two dialogs can open, and closing
					// either one reopens the gate.
					barcodeScanned = true;
				}
			}
		}
	};

	// A closed dialog lets the next code be read
	DialogInterface.OnDismissListener rescan = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			barcodeScanned = false;
		}
	};

	// Mimic continuous auto-focusing
	AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Refocuses roughly three times a second, compared with once a second in
			// QRCodeActivity.
			autoFocusHandler.postDelayed(doAutoFocus, 333);
		}
	};

	/**
	 * Lets the host restart scanning; startScan releases any camera held first.
	 */
	public void refresh() {
		Log.e("DEBUG", "refresh");
		startScan();
	}


	/**
	 * Any exception from releasing the camera is printed rather than passed to the host.
	 */
	public void clear() {

		Log.e("DEBUG", "clear");
		try{
			releaseCamera();
		}catch (Exception E){E.printStackTrace();}
	}
	/**
	 * Sets the host's title to the QR code title; the fragment must be attached to a MenuActivity.
	 */
	public void updateButtons() {
		((MenuActivity) menuActivity).getTitleWindow().setText(getResources().getString(R.string.TabHost_QRCodeTitle));
	}
}
