/*
 * Robolectric tests of the menu's QR tab. openScanner starts the menu, selects the QR tab, finds
 * its fragment and gives the camera preview a real Surface by swapping in a fake holder, then
 * keeps the fragment's camera. frame draws text as a 240×240 QR code into a luminance buffer of
 * the preview size and feeds it through the camera shadow's preview callback, and show dismisses
 * any open dialog first. The tests check which screen, dialog or message each scanned code leads
 * to.
 */
package net.rendavia.orpheodroid.ui.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.Sample;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;
import net.rendavia.orpheodroid.ui.player.AudioPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

	/**
	 * Set by openScanner and read by show, frame and the tests, so each test must call openScanner
	 * first.
	 */
	private Camera mCamera;
	private MenuActivity mMenu;
	private QRCodeFragment mScanner;

	/** The menu's QR tab shown, its preview surface made by the system */
	private void openScanner() throws Exception {
		Sample.site("en", "Free tour");
		mMenu = Sample.start(MenuActivity.class, new Intent());
		((TabHost) mMenu.findViewById(R.id.tabhost)).setCurrentTabByTag(mMenu.getString(R.string.TabHost_QRCodeTitle));
		Sample.settle();
		QRCodeFragment scanner = null;
		// Keeps the last QRCodeFragment among the menu's fragments. If none is found, scanner
		// stays null and the field read below fails.
		for (Object fragment : mMenu.getSupportFragmentManager().getFragments())
			if (fragment instanceof QRCodeFragment)
				scanner = (QRCodeFragment) fragment;
		mScanner = scanner;
		// The system gives the preview its surface (Robolectric's holder has none)
		CameraPreview preview = ReflectionHelpers.getField(scanner, "mPreview");
		// The replacement holder returns a new Surface over a SurfaceTexture, which Robolectric's
		// own holder does not provide.
		ReflectionHelpers.setField(preview, "mHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return new Surface(new SurfaceTexture(false));
			}
		});
		// A 640×480 surface change starts the preview, after which the fragment's camera can be
		// read.
		preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
		mCamera = ReflectionHelpers.getField(scanner, "mCamera");
	}

	/** The user closes what is shown, then holds the camera on the QR code of text */
	private void show(String text) throws Exception {
		// Dismissing first makes the next dialog the latest one, so message reads the reply to
		// this frame and not to the one before.
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();
		Sample.settle();
		frame(text);
	}

	/** A preview frame (Y800 luminance) showing the QR code of text */
	private void frame(String text) throws Exception {
		// One byte per pixel, so a 640×480 preview gives 307200 bytes.
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		byte[] frame = new byte[size.width * size.height];
		// Dark modules of the code become 0 and every other pixel 255, with the code in the
		// top-left 240×240 corner.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = x < 240 && y < 240 && code.get(x, y) ? 0 : (byte) 255;
		shadowOf(mCamera).invokePreviewCallback(frame);
		Sample.settle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void poiCodeOpensItsPlayerOrTheListOfItsChildren() throws Exception {
		openScanner();
		assertTrue(shadowOf(mCamera).isPreviewing());
		assertTrue(shadowOf(mCamera).hasRequestedAutoFocus());
		// POI 10's code offers a choice dialog of its two children instead of opening a screen.
		show("http://qr.audioguide.example/i.php?p=10");
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		// POI 1's code starts its audio player straight away.
		show("http://qr.audioguide.example/i.php?p=1");
		Intent player = Sample.next();
		assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(1, player.getIntExtra("PoiCode", 0));
	}

	@Test
	public void unknownAndForeignCodesSaySo() throws Exception {
		openScanner();
		show("http://qr.audioguide.example/i.php?p=99");
		// An unknown code is reported with the code appended after ": ".
		assertEquals(mMenu.getString(R.string.QRCode_UnknownPOI) + ": 99", message());
		show("http://example.org/ticket");
		assertEquals(mMenu.getString(R.string.QRCode_NotOrpheoCode), message());
		// Held on the code, the next frames open no more dialogs
		int shown = ShadowDialog.getShownDialogs().size();
		frame("http://example.org/ticket");
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// The scan started again (the menu resumed) keeps one preview on screen
		mScanner.refresh();
		assertEquals(1, ((FrameLayout) mMenu.findViewById(R.id.cameraPreview)).getChildCount());
	}
}
