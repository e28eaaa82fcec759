package net.rendavia.orpheodroid.ui.player.ar;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.velrora.unifeye.IUnifeyeMobileAndroid;
import com.velrora.unifeye.UnifeyeFactory;
import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;

import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * Base of the AR screens : creates the AR SDK with the site's licence key, lets the subclass load
 * its contents and reports the geometries touched. A refused key closes the screen.
 */
public abstract class ARViewActivity extends Activity {
	static final String TAG = "ARViewActivity";

	protected Site mSite;
	protected int poiCode;
	protected IUnifeyeMobileAndroid mMobileSDK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSite = ((OrpheoApplication) getApplicationContext()).getSite();
		poiCode = getIntent().getIntExtra("PoiCode", 0);

		mMobileSDK = UnifeyeFactory.create(this, mSite.getConf().getVelroraKey());
		if (!mMobileSDK.isLicensed()) {
			Log.e(TAG, "AR licence key refused");
			Toast.makeText(this, "AR licence key refused", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(new View(this));
		loadUnifeyeContents();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			IUnifeyeMobileGeometry geometry = mMobileSDK.getGeometryFromScreenCoordinates((int) event.getX(), (int) event.getY());
			if (geometry != null) {
				onGeometryTouched(geometry);
			}
		}
		return true;
	}

	/** Load the tracking data and the geometries */
	protected abstract void loadUnifeyeContents();

	/** A geometry was touched */
	protected abstract void onGeometryTouched(IUnifeyeMobileGeometry geometry);
}
