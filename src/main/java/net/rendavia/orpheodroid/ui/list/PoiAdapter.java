/*
 * Adapts a list of Group objects for an ExpandableListView: each group becomes a header row and
 * each of its POIs a child row with thumbnail, title and an optional expand button. Child
 * thumbnails are tried in order: an embedded resource bitmap or the file the POI declares under
 * the site directory, then a file derived from the POI's path and filename, then a bundled
 * drawable chosen by POI type. The expand button calls back into the ListPoiFragment given to the
 * constructor to rebuild the list around that POI. Row views are recycled, so several branches
 * reset properties a previous POI may have set.
 */
package net.rendavia.orpheodroid.ui.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class PoiAdapter extends BaseExpandableListAdapter {

	/**
	 * Shared with the fragment that built it; the adapter only reads groups and children by
	 * position.
	 */
	private ArrayList<Group> mParent;
	private Context mContext;
	private Site mSite;
	private LayoutInflater inflater; 
	/**
	 * Set once any row receives a codeInfo color and never cleared; until then rows without
	 * codeInfo keep whatever background they have.
	 */
	private boolean isColorChanged = false;
	ListPoiFragment mListPoiFragment;

	public PoiAdapter(Context context, ArrayList<Group> parent, Site site, int rootPoi, ListPoiFragment listPoiFragment) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		mParent = parent;
		mSite = site;
		mListPoiFragment = listPoiFragment;
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mParent.get(groupPosition).getArrayChildren().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		// Reuses the recycled row when one is given, so the code below must overwrite or reset
		// what a previous POI set.
		if(view == null){
			view = inflater.inflate(R.layout.list_child, parent, false);
		}
		TextView title = (TextView)view.findViewById(R.id.listChildText);
		ImageView thumbnail = (ImageView)view.findViewById(R.id.listChildImage);
		
		final Poi poi = mParent.get(groupPosition).getArrayChildren().get(childPosition);
		
		// Get thumbnail			
		Bitmap bitmap;
		boolean foundImage = false;
			
		//Try to get the thumbnail declared for the POI
		OrpheoApplication application = (OrpheoApplication)this.mContext.getApplicationContext();
		SiteConf siteConf = application.getSite().getConf();
		// With embedded data the thumbnail is a named resource; for example filename intro.mp3
		// becomes intro_mp3_listthumbnail.png, looked up with the POI's relative path.
		if(siteConf.hasEmbeddedData()){//VROE-APK
			bitmap = siteConf.resourceBitmap(poi.getFilename().replace('.', '_') + "_listthumbnail.png", poi.getRelativePath());
			if(bitmap != null) {
				if (bitmap != null){
					thumbnail.setImageBitmap(bitmap);
				}
				foundImage = true;
			}
		}
		else {
			// Otherwise the POI's declared thumbnail path is resolved against the site directory
			// and decoded only if the file exists.
			String image_path = mSite.getConf().getSiteDirString() + poi.getThumbnailImage();
			File image = new File(image_path);
			if(image.exists()) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// A sample size of 1 decodes at full resolution; purgeable lets the system reclaim
				// the pixel memory.
				opt.inSampleSize = 1;
				opt.inPurgeable = true;
				try{
					bitmap = BitmapFactory.decodeFile(image_path, opt);
					if (bitmap != null){
						thumbnail.setImageBitmap(bitmap);
						foundImage = true;
						//Add shadow if needed
						if((thumbnail.getBackground() == null) && (mContext.getResources().getBoolean(R.bool.SiteUseShadowThumbnail)))
							thumbnail.setBackgroundResource(R.drawable.shadow);

					}
				}catch(Exception e){
					Log.e("PoiAdapter", "Thumbnail declared in orpheo file not found, try with mp3 tag thumbnail...");
				}
			}
		}
			
		
		/*
		 * try to get mp3 tag thumbnail
		 */
		if(!foundImage){
			// Second try: a PNG beside the media file, e.g. relative path audio/ and filename
			// intro.mp3 give site dir + audio/intro.mp3_listThumbnail.png; this runs for embedded
			// sites too.
			String image_path = mSite.getConf().getSiteDirString() + poi.getRelativePath() + poi.getFilename() + "_listThumbnail.png";
			final BitmapFactory.Options opt2 = new BitmapFactory.Options();
			opt2.inSampleSize = 1;
			opt2.inPurgeable = true;
			try{
				bitmap = BitmapFactory.decodeFile(image_path, opt2);
				if (bitmap != null){
					thumbnail.setImageBitmap(bitmap);
					foundImage = true;
					//Add shadow if needed
					if((thumbnail.getBackground() == null) && (mContext.getResources().getBoolean(R.bool.SiteUseShadowThumbnail)))
						thumbnail.setBackgroundResource(R.drawable.shadow);
				}
			}catch(Exception e){
				Log.e("PoiAdapter", "Thumbnail from mp3 tag not found, put default thumbnail");
			}
		}
		//if mp3 tag thumbnail not exists, put default thumbnail
		if(!foundImage){
			final BitmapFactory.Options opt2 = new BitmapFactory.Options();
			opt2.inSampleSize = 1;
			opt2.inPurgeable = true;
			
			Bitmap bm2 = null;
			// Types without a case, INFO among them, leave bm2 null, which clears the image.
			switch (poi.getType()){
				case VIDEO:
					bm2 = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.thumbnail_video, opt2);
					break;
				case AUDIO:
					bm2 = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.thumbnail_audio, opt2);
					break;
				case HTML:
					bm2 = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.thumbnail_html, opt2);
					break;
				case KRPANO:
					bm2 = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.thumbnail_360, opt2);
					break;
				case GAME:
					bm2 = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.thumbnail_game, opt2);
					break;
				case TEXT:
					bm2 = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.thumbnail_text, opt2);
					break;
				default:
					break;
			}
			thumbnail.setImageBitmap(bm2);
			//Remove possible a shadow
			thumbnail.setBackgroundDrawable(null);
		}
		//Change size
		if (mSite.getConf().isSiteUseBigListThumbnail()){
			// The width of 150 is in pixels, not density-independent units; the height follows the
			// image.
			thumbnail.setLayoutParams(new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		
		//Automatic POI expand on List, show only if POI has children, one thumbnail on the list, not for INFO POIS
		final ImageView accessory = (ImageView)view.findViewById(R.id.listChildAccessory);
		
		// Only visible children count, so a POI whose children are all hidden gets no expand
		// button.
		boolean hasChildrenNotHidden = false;
		for(int i=0; i<poi.getChildren().size(); i++){
			if (!poi.getChildren().get(i).isHidden())
				hasChildrenNotHidden = true;
		}
		// INFO POIs never get the button, so lists from ListPoiInfoFragment, which hold only INFO
		// POIs and pass a null fragment, never reach the listener below.
		if ((hasChildrenNotHidden) && (poi.getType() != Poi.PoiType.INFO)) { 
			accessory.setVisibility(View.VISIBLE);
			accessory.setClickable(true);
			// The POI code travels in the tag so the click handler reads it from the clicked view.
			accessory.setTag(poi.getCode());
			accessory.setOnClickListener(new View.OnClickListener() {  
				@Override
				public void onClick(View v) {
					poi.setViewed(true);
					int code = (Integer)v.getTag();
					// Expand POI
					mListPoiFragment.saveListPosition();
					mListPoiFragment.setPoiCode(code);
					mListPoiFragment.setRootPois(false);
					mListPoiFragment.fillList();		
					mListPoiFragment.refresh();	
					mListPoiFragment.updateButtons();
				}  
			});  
		} else
			accessory.setVisibility(View.GONE);

		StringBuilder textTitle = new StringBuilder();
		// With codes enabled, code 12 and title Entrance hall read as 12 Entrance hall.
		if(mSite.getConf().isSitePoiCodeAvailable()){
			textTitle.append(poi.getCode());
			textTitle.append(" ");
		}
		textTitle.append(poi.getTitle());
		title.setText(textTitle.toString()); 
		
		//if POI was viewed, grey the text
		if(poi.isViewed())
			title.setTextColor(Color.GRAY);
		else
			title.setTextColor(Color.BLACK);
		
		//Change POI background color with codeInfo
		if(poi.getCodeInfoType() != Poi.CodeInfoType.NO_CODEINFO){
			// Color stays 0, fully transparent, for any codeInfo value without a case.
			int color = 0;
			switch (poi.getCodeInfoType()) {
			case CODEINFO_0:
				color = mContext.getResources().getColor(R.color.poi_codeInfo0);
				break;
			case CODEINFO_1:
				color = mContext.getResources().getColor(R.color.poi_codeInfo1);
				break;
			case CODEINFO_2:
				color = mContext.getResources().getColor(R.color.poi_codeInfo2);
				break;
			default:
				break;
			}
			this.isColorChanged = true;
			view.setBackgroundColor(color);
		} else if(this.isColorChanged){ //Reset color if not codeInfo found if it was changed previously
			// Restores the default row background on recycled views that may still carry a
			// codeInfo color.
			view.setBackgroundResource(R.drawable.list_child);
		}
		
		return view;
	}
	

	@Override
	public int getChildrenCount(int groupPosition) {
		return mParent.get(groupPosition).getArrayChildren().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The group object is its title string, which getGroupView compares with default.
		return mParent.get(groupPosition).getTitle();
	}

	@Override
	public int getGroupCount() {
		return mParent.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View view, ViewGroup parent) {
		// A fresh header view is inflated on every call, ignoring the recycled one; a group titled
		// default uses the hidden header layout.
		if(!getGroup(groupPosition).toString().equals("default"))
			view = inflater.inflate(R.layout.list_group, parent, false);
		else
			view = inflater.inflate(R.layout.list_group_hidden, parent, false);
		
		TextView textView = (TextView)view.findViewById(R.id.listGroupText);
		textView.setText(getGroup(groupPosition).toString());
		
		if(getGroup(groupPosition).toString().equals("default")){
		}
		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
}
