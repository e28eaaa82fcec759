/*
 * Shows a site's POIs in a cover-flow carousel: either the top-level list, or the visible children
 * of the one POI passed in the "RootPoi" intent extra. onCreate builds mPois once, and the inner
 * adapter and all three listeners index it by the same position. Selecting an item puts its title
 * in the title view, tapping opens whatever player intent the application's factory builds, and a
 * long press toasts the title. Thumbnails come from embedded resources or site files, with a
 * drawable for the POI type as a fallback, and leaving landscape closes the screen.
 */
package net.rendavia.orpheodroid.ui.coverflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class PoiCoverFlowActivity extends Activity {

	/**
	 * Any value other than -1 is a POI id passed to getPoi, whose children fill the carousel.
	 */
	private int mRootPoi = -1; // -1 means the root POIs are shown
	/**
	 * Carousel positions map one-to-one onto this list, so it must not change after the adapter is
	 * set.
	 */
	private List<Poi> mPois;
	private Site mSite;
	private Context mContext;

	private TextView titlePoi;

	@Override
	protected void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		try {
			// getExtras() may be null; the empty catch then keeps the default -1, so the root POIs
			// are shown.
			mRootPoi = getIntent().getExtras().getInt("RootPoi", -1);
		} catch (final Exception e) {
		}

		final OrpheoApplication lOrpheoApplication = (OrpheoApplication) getApplicationContext();
		mSite = lOrpheoApplication.getSite();

		// Android only accepts requestWindowFeature before setContentView, so this check has to
		// stay above the layout call.
		if (!mSite.getConf().isSiteDisplayTitleCoverflow()) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE); // Disable
																// window's
																// title
		}

		mContext = this;

		setContentView(R.layout.coverflow);

		if (mRootPoi == -1) {
			// The root list is used as returned, with no hidden filtering here.
			mPois = mSite.getData().getRootPois();
		} else {
			mPois = new ArrayList<Poi>();
			List<Poi> poisTemp = new ArrayList<Poi>();
			poisTemp = mSite.getData().getPoi(mRootPoi).getChildren();
			// Only non-hidden children are copied, so a hidden child takes no carousel slot and
			// positions stay dense.
			for (int poiIndex = 0; poiIndex < poisTemp.size(); poiIndex++) {
				if (!poisTemp.get(poiIndex).isHidden()) {
					mPois.add(poisTemp.get(poiIndex));
				}
			}
		}

		titlePoi = (TextView) findViewById(R.id.titleText);

		// With an empty list the title view keeps its layout text.
		if ((mPois != null) && (mPois.size() > 0)) {

			final Poi firstPoi = mPois.get(0);

			titlePoi.setText(firstPoi.getTitle());
		}

		final CoverFlow coverFlow = (CoverFlow) findViewById(R.id.coverflow);

		final BaseAdapter coverImageAdapter = new ReflectingImageAdapter(
				new ResourceImageAdapter());

		coverFlow.setAdapter(coverImageAdapter);
		// Starts on the first item, matching the title set just above.
		coverFlow.setSelection(0, true);

		coverFlow
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int position, final long id) {

						final Poi poi = mPois.get(position);
						final Intent lPlayerIntent = ((OrpheoApplication) getApplicationContext())
								.getPlayerIntentFactory().createPlayerIntent(
										poi);
						// A null intent from the factory makes the tap do nothing.
						if (lPlayerIntent != null) {
							startActivity(lPlayerIntent);
							overridePendingTransition(R.anim.zoom_enter,
									R.anim.zoom_exit);

						}

					}
				});

		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent,
					final View view, final int position, final long id) {

				final Poi poi = mPois.get(position);

				titlePoi.setText(poi.getTitle());
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
				// This clears the window title, not titlePoi, so the last POI title stays on
				// screen.
				setTitle("");
			}
		});

		coverFlow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {

				final Poi poi = mPois.get(position);

				Toast.makeText(mContext, poi.getTitle(), Toast.LENGTH_SHORT)
						.show();

				// Returning false reports the long press as not consumed.
				return false;
			}
		});

	}

	/**
	 * 
	 * Cover Flow Adapter.
	 * 
	 */
	public class ResourceImageAdapter extends AbstractCoverFlowImageAdapter {

		/**
		 * Weak references let the collector reclaim thumbnails; each createBitmap call overwrites
		 * the entry for its position.
		 */
		private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();

		public ResourceImageAdapter() {

			notifyDataSetChanged();
		}

		@Override
		public synchronized int getCount() {

			return mPois.size();
		}

		@Override
		protected Bitmap createBitmap(final int position) {

			// Tries up to three sources in turn, embedded resource or cover-flow file, then the
			// thumbnail file, then a type drawable, stopping at the first non-null bitmap.
			final Poi poi = mPois.get(position);
			final SiteConf conf = mSite.getConf();
			Bitmap bitmap = null;
			if (conf.hasEmbeddedData()) {
				// Dots in the file name become underscores, so "intro.mp3" looks up
				// "intro_mp3_coverflowthumbnail.png" under the POI's relative path.
				bitmap = conf.resourceBitmap(poi.getFilename().replace(
						'.', '_')
						+ "_coverflowthumbnail.png", poi.getRelativePath());
			} else {
				String bitmapPath = mSite.getConf().getSiteDirString()
						+ poi.getCoverflowImage();
				File bitmapFile = new File(bitmapPath);
				if (bitmapFile.exists()) {
					boolean retry = true;
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2; // Shrink bitmap from default so it takes less memory
						// The loop ends on the first decode that does not throw; decodeFile
						// returning null for an unreadable file also ends it.
						while (retry) {
							try {
								bitmap = BitmapFactory.decodeFile(bitmapPath,
										options);
								retry = false;
							} catch (OutOfMemoryError e) {
								// Each memory failure doubles the sample size, 2 to 4 to 8, and
								// each step cuts the decoded pixel count to a quarter.
								options.inSampleSize *= 2;
								Log.w("PoiCoverFlow", "Failed to load image, "
										+ "try with sample size = "
										+ options.inSampleSize);
							}
						}
				}


			}

			if (bitmap == null) {
				// Here the name keeps its dots and uses a different case, so "intro.mp3" gives
				// "intro.mp3_coverFlowThumbnail.png". This step also runs when the embedded lookup
				// returned null.
				String bitmapPath = mSite.getConf().getSiteDirString()
						+ poi.getRelativePath() + poi.getFilename()
						+ "_coverFlowThumbnail.png";
				boolean retry = true;
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2; // Shrink bitmap from default so it takes less memory
					while (retry) {
						try {
							bitmap = BitmapFactory.decodeFile(bitmapPath,
									options);
							retry = false;
						} catch (OutOfMemoryError e) {
							options.inSampleSize *= 2;
							Log.w("PoiCoverFlow", "Failed to load image, "
									+ "try with sample size = "
									+ options.inSampleSize);
						}
					}
			}
			// Fall back to a default thumbnail matching the POI type
			if (bitmap == null) {
				// Types with no case below keep the id 0.
				int defaultPoiImageId = 0;

				switch (poi.getType()) {
				case EMPTY:
					defaultPoiImageId = R.drawable.thumbnail_list;
					break;
				case AUDIO:
					defaultPoiImageId = R.drawable.thumbnail_audio;
					break;
				case VIDEO:
					defaultPoiImageId = R.drawable.thumbnail_video;
					break;
				case HTML:
					defaultPoiImageId = R.drawable.thumbnail_html;
					break;
				case TEXT:
					defaultPoiImageId = R.drawable.thumbnail_text;
					break;
				case GAME:
					defaultPoiImageId = R.drawable.thumbnail_game;
					break;
				case KRPANO:
					defaultPoiImageId = R.drawable.thumbnail_360;
					break;
				}
				Log.v("CoverFlowActivity", "Create bitmap "
						+ defaultPoiImageId);
				bitmap = BitmapFactory.decodeResource(getResources(),
						defaultPoiImageId);
				Log.v("CoverFlowActivity", "Bitmap " + bitmap);
			}

			bitmapMap.put(position, new WeakReference<Bitmap>(bitmap));

			return bitmap;
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		  // This callback runs only if the activity declares that it handles orientation changes
		  // itself. Any orientation other than landscape ends the screen with RESULT_OK.
		  if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE ) {
              setResult(Activity.RESULT_OK);
              finish();
		  }
	}
}
