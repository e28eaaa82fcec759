/*
 * Displays a point of interest's photos as a swipeable slideshow with a caption strip. onCreate
 * reads the POI code and start index from the intent, finds the DiaporamaPoi in the application's
 * site data, decodes every photo into a Bitmap up front, and feeds them to a ViewFlow through
 * ImageAdapter. On each page switch, the caption WebView is replaced with one showing that photo's
 * title, and the new photo's zoom is reset. Tapping a photo hides the caption and indicator, and a
 * Handler brings them back after 3 seconds. onDestroy recycles the decoded bitmaps.
 */
package net.rendavia.orpheodroid.ui.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.DiaporamaPoi;
import net.rendavia.orpheodroid.model.Photo;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.utils.photoview.PhotoViewAttacher;
import net.rendavia.orpheodroid.utils.viewflow.CircleFlowIndicator;
import net.rendavia.orpheodroid.utils.viewflow.ViewFlow;

/**
 * Activity to display images in a ViewFlow. The image subtitle appears in a WebView. 
 * One can hide the subtitles with a tap on the screen.
 *
 */
public class DiaporamaActivity extends Activity
{
	/* ************************************************************
	 * FIELDS 
	 *************************************************************/
	private List<Photo> 					mImages;
	/**
	 * One entry per Photo in mImages, in the same order; an entry is null when decoding failed,
	 * and the adapter still shows a page for it.
	 */
	private List<Bitmap>			 		mImagesBitmap;
	private ViewFlow						mViewFlow;
	private CircleFlowIndicator 			mIndic;
	private WebView 						mViewFlowWebView;
	private RelativeLayout					mLayout;
	private Context							mContext;
	private TextView 						backButton;
	private TextView 						doneButton;
	private TextView 						titleWindow;
	private DiaporamaPoi 					mPoi;
	private Site 							mSite;
	private int 							mDiaporamaIndex;
	/**
	 * Starts true because the caption is visible after onCreate; the show and hide methods check
	 * it, so repeated calls do not replay animations.
	 */
	private boolean							isWebViewDisplayed							= true;
	Handler handler = new Handler();
	
	/* ************************************************************
	 * ACTIVITY LIFE CYCLE
	 *************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
    		// Hardware acceleration is only requested on API 11 and above, where the flag exists.
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
		
		Log.e("", "onCreate MilcendeauActivity");
		mSite = ((OrpheoApplication)getApplicationContext()).getSite();
		mSite.getConf().updateLanguageDisplayed();
		

		// getExtras() must be non-null; a missing key yields 0 from getInt.
		int poiCode = getIntent().getExtras().getInt("PoiCode");
		mDiaporamaIndex =  getIntent().getExtras().getInt("DiaporamaIndex");
		Log.e("DEBUG","mDiaporamaIndex "+mDiaporamaIndex);
		// The cast throws ClassCastException if the POI for this code is not a DiaporamaPoi.
		mPoi  = (DiaporamaPoi)mSite.getData().getPoi(poiCode);

		mContext = this;

		// The custom title feature must be requested before setContentView, and its layout set
		// with setFeatureInt afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.diaporama_photoview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		backButton = (TextView)findViewById(R.id.title_button_back);
		titleWindow = (TextView)findViewById(R.id.title_window);
    	backButton.setVisibility(View.VISIBLE);
	    backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	    
	    titleWindow.setText(mPoi.getTitle());
	    if (mPoi.getTitle() != null)
	    {
	    	titleWindow.setText(mPoi.getTitle());
	    }
	    
	    
	    // Rest of instanciate
		mLayout = (RelativeLayout) findViewById(R.id.milcendeauPhotoviewLayout);
		mViewFlow = (ViewFlow) findViewById(R.id.milcendeauViewflow);
		mIndic = (CircleFlowIndicator) findViewById(R.id.milcendeauViewflowindic);
		mViewFlowWebView = ((WebView) findViewById(R.id.milcendeauWebView));
		mImages = mPoi.photos;
		mImagesBitmap = new ArrayList<Bitmap>();

		
		// load the images into bitmaps
		Bitmap bitmap;
		Log.e("DEBUG","size images = "+mImages.size());
		// Every photo is decoded here before the adapter exists, so all bitmaps stay in memory for
		// the activity's lifetime; the path is the site directory plus relative path, a slash and
		// the file name.
		for(Photo image: mImages)
		{
			// Load the image to bitmap
			bitmap = createBitmap(mSite.getConf().getSiteDirString()+image.relativePath+"/"+image.fileName);
			mImagesBitmap.add(bitmap);
		} 
		
		
		// set viewflow up
		mViewFlow.setAdapter(new ImageAdapter(mContext),mDiaporamaIndex);
		
		// display the CircleFlowIndicator only if more than one images to display and in that case set the mViewFlow with this indicator 
		if (mImagesBitmap.size() > 1 && !getResources().getBoolean(R.bool.SiteDisableCircleFlowIndicator))
		{
			mIndic.setVisibility(View.VISIBLE);
			mViewFlow.setFlowIndicator(mIndic);
		}
		else
		{
			mIndic.setVisibility(View.INVISIBLE);
		}
		
		
		// Load first subtitle
		String html = "";
		String title = mImages.get(mDiaporamaIndex).title;
		// A missing title and the literal text null, in any case, both leave the caption empty.
		if(title!=null && !title.equalsIgnoreCase("null"))
		{
			html+=title;
		}
		Log.e("DEBUG", "HTML = "+html);
		// Newlines become line breaks; the page body is transparent with centred white text, so
		// the 0x66000000 WebView background shows through as a translucent black strip.
		mViewFlowWebView.loadDataWithBaseURL(null,"<html><head><meta charset=\"UTF-8\"><style type=\"text/css\">body{background-color:rgba(0, 0, 0, 0);text-align:center;color:#FFFFFF;}</style></head><body>"+html.replace("\n","<br />")+"</html></body>","text/html", "utf-8",null);
		mViewFlowWebView.setBackgroundColor(0x66000000);
		
		
		// Listener that listen to new image selected and reset position of the current image and adapt subtitle to displayed image
		mViewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener()
		{
			@Override
			public void onSwitched(View view, int position)
			{
				// A switch always shows the new caption, even if the previous one was hidden by a
				// tap.
				isWebViewDisplayed = true;
				String html = "";
				String title = mImages.get(position).title;
				if(title!=null && !title.equalsIgnoreCase("null"))
				{
					html+=title;
				}
				
				// Replace the WebView
				mLayout.removeView(mViewFlowWebView);
				mViewFlowWebView.destroy();
				mViewFlowWebView = new WebView(DiaporamaActivity.this);
				mViewFlowWebView.loadDataWithBaseURL(null,"<html><head><meta charset=\"UTF-8\"><style type=\"text/css\">body{background-color:rgba(0, 0, 0, 0);text-align:center;color:#FFFFFF;}</style></head><body>"+html.replace("\n","<br />")+"</html></body>","text/html", "utf-8",null);
				mViewFlowWebView.setBackgroundColor(0x66000000);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mLayout.addView(mViewFlowWebView,params);

				// The tag is the PhotoViewAttacher stored by ImageAdapter.getView; zooming to 1.0
				// resets any zoom left on the incoming photo.
				PhotoViewAttacher photoViewAttacher = (PhotoViewAttacher) view.getTag(); 
				photoViewAttacher.zoomTo(1.0f, 0, 0);

			}
			
		});
		
		// Shows the subtitle again after it has been hidden
		displayWebView = new Runnable() {
			public void run() {
				displayWebView();
			}
		};
	}
	
     private void toggleDisplayWebView() 
     {
         if (isWebViewDisplayed) 
         {
         	hideWebView();
         } 
         else 
         {
        	 displayWebView();
         }
     }
     
     Runnable displayWebView;
 	public void displayWebView(){

 		if(!isWebViewDisplayed){
 			isWebViewDisplayed = true;
         	mViewFlowWebView.setVisibility(View.VISIBLE);
         	Animation animation = AnimationUtils.loadAnimation(mContext, R.animator.slide_in_bottom);
         	mViewFlowWebView.startAnimation(animation);
         	
         	// The indicator comes back only where onCreate showed it
         	if (mImagesBitmap.size() > 1 && !getResources().getBoolean(R.bool.SiteDisableCircleFlowIndicator)) {
         	mIndic.setVisibility(View.VISIBLE);
         	Animation animation2 = AnimationUtils.loadAnimation(mContext, R.animator.slide_in_top);
         	mIndic.startAnimation(animation2);
         	}
 		}
 	}

     public void hideWebView() {
     	if(isWebViewDisplayed){
        	isWebViewDisplayed = false;
         	mViewFlowWebView.setVisibility(View.INVISIBLE);
         	Animation animation = AnimationUtils.loadAnimation(mContext, R.animator.slide_out_bottom);
         	mViewFlowWebView.startAnimation(animation);
         	
         	mIndic.setVisibility(View.INVISIBLE);
         	Animation animation2 = AnimationUtils.loadAnimation(mContext, R.animator.slide_out_top);
         	mIndic.startAnimation(animation2);
     	}
     	
     	// Removing a pending reshow before posting keeps at most one queued, so the caption
     	// returns 3 seconds after the latest hide.
     	if(handler!=null)	handler.removeCallbacks(displayWebView);
     	handler.postDelayed(displayWebView, 3000);
     }
     
	public class ImageAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public ImageAdapter(Context context)
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// The page count follows the bitmap list, which has one entry per photo, null or not.
			return mImagesBitmap.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PhotoViewAttacher mAttacher;
			
			if (convertView == null)
			{
				// Recycled views are reused, but a new PhotoViewAttacher is attached on every call
				// and stored as the view's tag for the switch listener.
				convertView = mInflater.inflate(R.layout.audioplayer_image_item, null);
			}
			
			ImageView img = (ImageView) convertView.findViewById(R.id.imgView);
			img.setImageBitmap(mImagesBitmap.get(position));
			mAttacher = new PhotoViewAttacher(img);
			mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener()
			{
				
				@Override
		        public void onViewTap(View view, float x, float y) 
				{
					toggleDisplayWebView();
		        }
			});
			
			convertView.setTag(mAttacher);
			return convertView;
		}

	}
	
    protected Bitmap createBitmap(String assetImagePath)
    {
    	Long startProcess = System.currentTimeMillis();

		Log.e("DEBUG", "create bitmap "+assetImagePath);
    	Bitmap bitmap = null;
    	int sampleSize =1;
    	int i = 0;
    	
    	if(assetImagePath != null)
    	{
            // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
            // returns no pixels, so bitmap stays null.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            opts.inPurgeable = true;
            opts.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(assetImagePath, opts);
    		int density = this.getResources().getDisplayMetrics().densityDpi;
    		// Only high-density screens downsample up front; for example, a 2400-pixel-wide image
    		// gives a sample size of 3, about 800 pixels wide, while a 1500-pixel one gives 2.
    		switch (density)
    		{
	            case DisplayMetrics.DENSITY_HIGH:
	            	if(opts.outWidth>2000)	 	sampleSize += 2;
	            	else                        sampleSize ++;
	                break;
    		}

            i = 0;
            // Up to four decodes are tried; each OutOfMemoryError raises the sample size by one,
            // so a start at 3 tries 3, 4, 5 and 6 before giving up.
            while (i<4)
            {
                opts.inSampleSize = sampleSize;
                opts.inPurgeable = true;
                opts.inJustDecodeBounds = false;
                i++;
                try 
                {
                    bitmap = BitmapFactory.decodeFile(assetImagePath, opts);
                    Log.e("DEBUG","PROCESS TIME createBitmapFromAssetPaht : "+(System.currentTimeMillis()-startProcess)+"ms");
                    return bitmap;
                }
                catch (OutOfMemoryError e) 
                {
                    if(bitmap!=null)
                    {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    Log.e("DEBUG","Failed to load image: " + assetImagePath + " (out of mem) with sample size = "+opts.inSampleSize);
                    sampleSize++;
                    Log.e("DEBUG","Try with sample size = "+sampleSize);
                }
                catch (Error e)     
                {
    				e.printStackTrace();
    			}
            }
    	}
    	else
    	{
			Log.e("DEBUG","assetImagePath is null !");
		}
    	
    	Log.e("DEBUG","PROCESS TIME createBitmapFromAssetPaht (returned null): "+(System.currentTimeMillis()-startProcess)+"ms");
    	// Reached when the path is null or every attempt failed; the caller adds the null to
    	// mImagesBitmap.
    	return null;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	if(mImagesBitmap != null)
    	{
    		for(Bitmap b: mImagesBitmap)
    		{
    			// Null entries from failed decodes are skipped.
    			if(b!=null)
    			{
        			b.recycle();
        		}
    		}
    	}
    }
}
