/*
 * Shows the site's bookmarked POIs as a list and lets the user open one, add or remove bookmarks,
 * and email the list. The list adapter keeps no copy: it reads the site's bookmark list of POI
 * codes on every call. `mPoisToBookmark` holds the visible POIs that are not bookmarked yet,
 * sorted by title then code, and feeds the add dialog. Adds and removes go through the site's
 * bookmarks object, whose listener callbacks `bookmarkAdded` and `bookmarkRemoved` update that set
 * and refresh the adapter. The activity registers as that listener in `onCreate`, unregisters in
 * `onDestroy`, and saves the bookmarks on every pause.
 */
package net.rendavia.orpheodroid.ui.bookmarks;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.ISiteBookmarksListener;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.OrpheoApplication;

public class BookmarksActivity extends ListActivity implements ISiteBookmarksListener {
	
    /**
     * `MENU_ADD` and `MENU_SEND` are item ids for the options menu and `MENU_REMOVE` for the
     * context menu; `onOptionsItemSelected` and `onContextItemSelected` switch on them.
     */
    private final int MENU_ADD		= 0;
    private final int MENU_SEND 	= 1;
	private final int MENU_REMOVE = 2;
	
	// POIs that are not bookmarked yet
	private Set<BookmarkItem> mPoisToBookmark 	= new TreeSet<BookmarkItem>();
	/**
	 * Shared application site; it is the source of the configuration, the POI data and the
	 * bookmarks used throughout.
	 */
	private Site mSite;
	private TextView backButton;
	private TextView doneButton;
	private TextView titleWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The site must be fetched first, because every later step reads its config, data or
        // bookmarks.
        mSite       = ((OrpheoApplication)getApplicationContext()).getSite();
        
    	// Update localization
    	mSite.getConf().updateLanguageDisplayed();
    	
    	// Hack to get custom window title view working
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.bookmarks);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
    	
        backButton = (TextView) findViewById(R.id.title_button_back);
        titleWindow = (TextView) findViewById(R.id.title_window);

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // Paired with the removal in `onDestroy`, so the bookmarks object stops calling back into
        // this activity once it is gone.
        mSite.getBookmarks().addBookmarkListener(this);
        
        // Register list for context menu
        registerForContextMenu(getListView());

        // Collects every POI that is not hidden and whose code is not already bookmarked. For
        // example, with POIs 3, 5 and 7, bookmarks [5] and 7 hidden, only 3 enters the set.
        // `contains` compares the Integers by value.
        List<Integer> bookmarks = mSite.getBookmarks().getBookmarks();
        List<Poi> pois = mSite.getData().getPois(); 
        Iterator<Poi> ite = pois.iterator();
        while(ite.hasNext()) {
        	Poi poi = ite.next();
	        if(!poi.isHidden() && !bookmarks.contains(new Integer(poi.getCode()))) {
	        	mPoisToBookmark.add(new BookmarkItem(poi.getTitle(), poi.getCode()));
	        }        	
        }
        
        // The adapter reads the live bookmark list, so a later `notifyDataSetChanged` is enough to
        // refresh the rows.
        setListAdapter(new BookmarkAdapter(this));
    }
    
    protected void onStart() {    	
    	super.onStart();
    }
    
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
		mSite.getBookmarks().removeBookmarkListener(this);
    	super.onDestroy();
    }
    
    protected void onResume() {
		Log.v("BOOK", "onResume BookmarksActivity");

    	// The orientation lock is released only when the site config does not disable rotation;
    	// otherwise the requested orientation is left as it is.
    	if (!mSite.getConf().isSiteDisableRotationMenu()) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
    	super.onResume();
	}
    
    protected void onPause() {
		Log.v("BOOK", "onPause BookmarksActivity");

		// Saving on each pause keeps adds and removes even if the activity never reaches
		// `onDestroy`.
		mSite.getBookmarks().save();
		super.onPause();
	}

    protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter item is the bookmarked POI code at that position; when the player intent
		// factory returns null, nothing is started.
		Integer code = (Integer)getListAdapter().getItem(position);
		Poi poi = mSite.getData().getPoi(code);
		Intent intent = ((OrpheoApplication)getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
		if(intent != null) {
			startActivity(intent);
	    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		}
    }
    
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is shown. Add appears only while some POI can still be
		// bookmarked, and Send only while at least one bookmark exists.
		menu.clear();
		if(mPoisToBookmark.size() > 0) {
			menu.add(0, MENU_ADD, 0, R.string.Bookmarks_AddBookmark).setIcon(android.R.drawable.ic_menu_add);
		}
		if(mSite.getBookmarks().getBookmarks().size() > 0) {
			menu.add(0, MENU_SEND, 1, R.string.Bookmarks_SendBookmarks).setIcon(android.R.drawable.ic_menu_send);
		}
		
		return true;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// A list position equals an index into the bookmark list, because the adapter maps
		// positions one to one.
		Integer code = mSite.getBookmarks().getBookmarks().get(info.position);
		Poi poi = mSite.getData().getPoi(code);
			
		menu.setHeaderTitle(poi.getTitle());

		menu.add(0, MENU_REMOVE, 0, R.string.Bookmarks_RemoveBookmark);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean res = true;
		
		switch(item.getItemId()) {
		case MENU_ADD:
			showAddBookmarkDialog();
			break;
		
		case MENU_SEND:
			sendBookmarks();
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		boolean res = true;
		switch(item.getItemId()) {
		
		case MENU_REMOVE:
			// `info.id` comes from `getItemId`, which returns the position, so it indexes the
			// bookmark list the same way `info.position` does.
			Integer code = mSite.getBookmarks().getBookmarks().get((int)info.id);
			removeBookmark(code);
			break;
		
		default:
			res = super.onContextItemSelected(item);
		}
		
		return res;
	}
	
	private void showAddBookmarkDialog() {
		String title = getResources().getString(R.string.Bookmarks_PickBookmarkTitle);
		
		// Setup the Dialog with a list of Poi Titles
		// create a charSequence[] object to store the poi names
		CharSequence[] items = new CharSequence[mPoisToBookmark.size()];
		// Loop the poi list and place them into an CharSequence to display
		int index = 0;
		Iterator<BookmarkItem> ite = mPoisToBookmark.iterator();
		while(ite.hasNext()) {
			BookmarkItem item = ite.next();
			items[index] = item.getTitle();
			index++;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
				// The clicked index is mapped back to a `BookmarkItem` by walking the set in the
				// same order used to build `items`. For example, with "Abbey"(4) and "Bridge"(2),
				// clicking index 1 bookmarks code 2. `found` ends the walk at the first match.
				int index = 0;
				boolean found = false;
				Iterator<BookmarkItem> ite = mPoisToBookmark.iterator();
				while(ite.hasNext() && !found) {
					BookmarkItem selectedBookmark = ite.next();
					if(index == item) {
						int code = selectedBookmark.getCode();
					    mSite.getBookmarks().addBookmark(new Integer(code));
					    found = true;
					}

					index++;
				}
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void sendBookmarks() {
		String emailTo = getResources().getString(R.string.SiteBookmarksEmail);
		String emailMsg = getResources().getString(R.string.Bookmarks_EmailMessage);
		String emailSubject = getResources().getString(R.string.Bookmarks_EmailSubject);
		// The body is the message text plus one line per bookmark. For example, "My list" with
		// bookmark 12 "Nave" becomes "My list\n - 12 : Nave".
		StringBuilder msg = new StringBuilder(emailMsg);
		for (Integer code : mSite.getBookmarks().getBookmarks()) {
			Poi poi = mSite.getData().getPoi(code);
			msg.append("\n - ");
			msg.append(poi.getCode());
			msg.append(" : ");
			msg.append(poi.getTitle());
		}
		if(emailTo != null) {
			final Intent i = new Intent(Intent.ACTION_SEND);
	        // The `message/rfc822` type limits the chooser to apps that handle email messages.
	        i.setType("message/rfc822");
	        i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
	        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
	        i.putExtra(Intent.EXTRA_TEXT, msg.toString());
	     
	        // The chooser is titled with the subject; request code 1 is not handled anywhere in
	        // this class.
	        startActivityForResult(Intent.createChooser(i, emailSubject), 1);
		}
	}
	
	private void removeBookmark(Integer code) {
		mSite.getBookmarks().removeBookmark(code);
	}
	
	// Message to warn the Activity that the Bookmarks list has been modified
	public void bookmarkAdded(Integer poiCode) {
		// Codes with no matching POI are ignored. The removal works with a new `BookmarkItem`
		// because a `TreeSet` finds elements through `compareTo`, which matches on title and code.
		Poi poi = mSite.getData().getPoi(poiCode);
		if(poi != null) {
			mPoisToBookmark.remove(new BookmarkItem(poi.getTitle(), Integer.valueOf(poi.getCode())));	
			
			BookmarkAdapter adapter = (BookmarkAdapter)getListAdapter();
			adapter.notifyDataSetChanged();
			
			String text = getResources().getString(R.string.Bookmarks_BookmarkAdded);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	}

	public void bookmarkRemoved(Integer poiCode) {
		Poi poi = mSite.getData().getPoi(poiCode);
		if(poi != null) {
			// The un-bookmarked POI goes back into the sorted set, so it is offered again by the
			// next add dialog.
			mPoisToBookmark.add(new BookmarkItem(poi.getTitle(), poi.getCode()));	
			
			BookmarkAdapter adapter = (BookmarkAdapter)getListAdapter();
			adapter.notifyDataSetChanged();
			
			String text = getResources().getString(R.string.Bookmarks_BookmarkRemoved);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	}
	
    private class BookmarkAdapter extends BaseAdapter {        
        private LayoutInflater inflater;
        private boolean isColorChanged = false;
        private Context mContext;
        
        public BookmarkAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            mContext = context;
        }

        public int getCount() {
            // Count and items are read from the bookmark list on each call, so they always reflect
            // its current size.
            return mSite.getBookmarks().getBookmarks().size();
        }

        public Object getItem(int position) {
            return mSite.getBookmarks().getBookmarks().get(position);
        }

        public long getItemId(int position) {
            // The id is the position; `onContextItemSelected` relies on this to index the bookmark
            // list.
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are recycled, so the code below resets state that an earlier POI may have left.
            // The fallback clears the background and the accessory image is cleared on every call.
            if (v == null) {
                v = inflater.inflate(R.layout.list_child, parent, false);
            }
            
	    	// Get the text to display : the item title
	        TextView title = (TextView)(v.findViewById(R.id.listChildText));
	        
	        // Get the thumbnail view
	        ImageView thumbnail = (ImageView)(v.findViewById(R.id.listChildImage));
	        
			Integer code = mSite.getBookmarks().getBookmarks().get(position);
			Poi poi = mSite.getData().getPoi(code);
			
			Bitmap list_thumbnail = null;
			boolean foundImage = false;
			
	    	OrpheoApplication app = (OrpheoApplication)mContext.getApplicationContext();
			SiteConf conf = app.getSite().getConf();

			// Thumbnails are tried in order: a packaged resource or a site-dir file, then
			// `<filename>_listThumbnail.png`, then a default for the POI type.
			if(conf.hasEmbeddedData()) {
				// Get image from package Resources
				String thumbnailImageName = poi.getFilename().replace('.', '_') + "_listthumbnail.png";
				list_thumbnail = conf.resourceBitmap(thumbnailImageName, poi.getRelativePath());
				if(list_thumbnail != null) {
					if(list_thumbnail != null) {
						thumbnail.setImageBitmap(list_thumbnail);
					}
					foundImage = true;
				}
			} else {
				// 1) Try to Get Image = %siteDir%%thumbnailImage% as a file
				String thumbnailFilename = mSite.getConf().getSiteDirString() + poi.getThumbnailImage();
				File thumbnailFile = new File(thumbnailFilename);	
				if(thumbnailFile.exists()) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// A sample size of 1 decodes at full resolution.
					opts.inSampleSize = 1;
					list_thumbnail = BitmapFactory.decodeFile(thumbnailFilename, opts);
					if(list_thumbnail != null) {
						thumbnail.setImageBitmap(list_thumbnail);
						foundImage = true;
						if(thumbnail.getBackground() == null) {
							thumbnail.setBackgroundResource(R.drawable.shadow);
						}
					}
				}
			}
			
			if(!foundImage) {
				// 2) Try to get Image = %siteDir%%relativePath%%filename%_listThumbnail.png
				String thumbnailFilename = mSite.getConf().getSiteDirString() + poi.getRelativePath() + poi.getFilename() + "_listThumbnail.png";
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				// `decodeFile` returns null for a missing or undecodable file, so no existence
				// check is needed here.
				list_thumbnail = BitmapFactory.decodeFile(thumbnailFilename, opts);
				if(list_thumbnail != null) {
					thumbnail.setImageBitmap(list_thumbnail);
					foundImage = true;
					if(thumbnail.getBackground() == null) {
						thumbnail.setBackgroundResource(R.drawable.shadow);
					}
				}
			}

			if(!foundImage) {
				// 3) Use default thumbnail drawable for the poi type
				switch(poi.getType()) {
					case AUDIO:
						list_thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_audio);
						break;
					case VIDEO:
						list_thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_video);
						break;
					case HTML:
						list_thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_html);
						break;
					case TEXT:
						list_thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_text);
						break;
					case GAME:
						list_thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_game);
						break;
				}
				thumbnail.setImageBitmap(list_thumbnail);
				// Default drawables are shown without the shadow background, which also removes
				// one left over from a recycled row.
				thumbnail.setBackgroundDrawable(null);
			}

            // Enlarge thumbnail view when big list thumbnails are enabled
			if(mSite.getConf().isSiteUseBigListThumbnail()) {
				// Layout params take pixels, so the view is 150 px wide regardless of screen
				// density.
				thumbnail.setLayoutParams(new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			ImageView accessory = (ImageView)(v.findViewById(R.id.listChildAccessory));
			accessory.setImageDrawable(null);

			StringBuilder builder = new StringBuilder();
			// The label is "code - title", e.g. "12 - Nave", when the site shows POI codes, and
			// otherwise the title alone.
			if(mSite.getConf().isSitePoiCodeAvailable()) {
				builder.append(poi.getCode());
				builder.append(" - ");
			}
			builder.append(poi.getTitle());
	        
			title.setText(builder.toString());

            return v;
        }
    }
    
	/**
	 * Sorts by title and then code. A `TreeSet` treats `compareTo == 0` as equality, so two POIs
	 * with the same title but different codes are both kept.
	 */
	private class BookmarkItem implements Comparable<BookmarkItem> {
		private String mTitle;
		private int mCode;
		
		public BookmarkItem(String title, int code) {
	    	mTitle = title;
	    	mCode = code;
	    }
		
		public String getTitle() {
			return mTitle;
		}
		public int getCode() {
			return mCode;
		}
		
		public int compareTo(BookmarkItem another) {
			int res = mTitle.compareTo(another.mTitle);
			if(res == 0) {
				// Ties on title order by code difference; for example, ("Nave", 3) against
				// ("Nave", 7) gives -4.
				res = mCode - another.mCode;
			}
			
			return res;
		}
	}
	
}
