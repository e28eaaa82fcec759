/*
 * Shows a site's bookmarked POIs as a list and lets the user open one in a player, add bookmarks
 * from a dialog, remove one by long press, and send the list by email. setData must supply the
 * site before onCreateView runs, because view creation and every callback read mSite. The site's
 * bookmark list is the single source for the rows; the fragment registers as its listener, and
 * bookmarkAdded/bookmarkRemoved keep mPoisToBookmark (visible POIs not yet bookmarked) in step and
 * refresh the adapter. Bookmarks are saved on every pause.
 */
package net.rendavia.orpheodroid.ui.bookmarks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class BookmarksFragment extends Fragment implements ISiteBookmarksListener {
	
	private ListView listView;
	private Context mContext;
	private Site mSite;
	/**
	 * Ordered by BookmarkItem.compareTo (title, then code), so the add dialog lists titles
	 * alphabetically, and remove() finds entries by compareTo rather than by object identity.
	 */
	private Set<BookmarkItem> mPoisToBookmark = new TreeSet<BookmarkItem>(); 

	/**
	 * MENU_ADD and MENU_SEND are options-menu ids; MENU_REMOVE is the only context-menu id, so
	 * reusing values across the two menus does not clash.
	 */
	private final int MENU_ADD = 0;
	private final int MENU_SEND = 1;
	private final int MENU_REMOVE = 2; 

	/**
	 * Must be called before onCreateView, which dereferences mSite without a null check.
	 */
	public void setData(Site site) {
		mSite = site;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mContext = inflater.getContext();
		View layout = inflater.inflate(R.layout.bookmarks, container, false);
		listView = (ListView) layout.findViewById(android.R.id.list);
		// The add and send entries live in the options menu
		setHasOptionsMenu(true);

		// Paired with removeBookmarkListener in onDestroy; the callbacks update the candidate set
		// and redraw the list.
		mSite.getBookmarks().addBookmarkListener(this);

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// Initialize the list of POIs to be bookmarked
		List<Integer> bookmarks = mSite.getBookmarks().getBookmarks();
		List<Poi> pois = mSite.getData().getPois();
		Iterator<Poi> ite = pois.iterator();
		while (ite.hasNext()) {
			Poi poi = ite.next();
			// Hidden POIs are never offered in the add dialog.
			if (poi.isHidden()) continue;
			// contains() compares with equals, so a POI with code 12 matches an Integer 12 already
			// stored in the bookmark list.
			if (!bookmarks.contains(new Integer(poi.getCode())))
				mPoisToBookmark.add(new BookmarkItem(poi.getTitle(), poi.getCode()));
		}

		listView.setAdapter(new BookmarkAdapter(inflater.getContext()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem reads the bookmark list at the same index the row was drawn from, giving
				// the POI code.
				Integer code = ((BookmarkAdapter)listView.getAdapter()).getItem(position);
				Poi poi = mSite.getData().getPoi(code);
				Intent intent = ((OrpheoApplication)mContext.getApplicationContext()).getPlayerIntentFactory().createPlayerIntent(poi);
				// A null intent means no player could be built for this POI, so the tap does
				// nothing.
				if (intent != null)
					startActivity(intent);
			}
		});
		return layout;
	}
	

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops callbacks from reaching a fragment whose list view is going
		// away.
		mSite.getBookmarks().removeBookmarkListener(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.v("BOOK", "onPause BookmarksActivity");
		// Persisting here saves changes made through the dialog and menus whenever the fragment
		// leaves the foreground.
		mSite.getBookmarks().save();
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Rebuilt from scratch each time, so entries track current state: after the last candidate
		// POI is bookmarked, the add entry disappears.
		menu.clear();

		if (mPoisToBookmark.size() > 0) // Don't show "add bookmark" if nothing left to bookmark 
			menu.add(0, MENU_ADD, 0, R.string.Bookmarks_AddBookmark).setIcon(android.R.drawable.ic_menu_add);
		if (mSite.getBookmarks().getBookmarks().size() > 0) // Don't show "send bookmarks" if empty
			menu.add(0, MENU_SEND, 1, R.string.Bookmarks_SendBookmarks).setIcon(android.R.drawable.ic_menu_send);
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The row position indexes the bookmark list directly, matching the adapter's row order.
		Integer code = mSite.getBookmarks().getBookmarks().get(info.position);
		Poi poi = mSite.getData().getPoi(code);
		menu.setHeaderTitle(poi.getTitle());
		menu.add(0, MENU_REMOVE, 0, R.string.Bookmarks_RemoveBookmark);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case MENU_ADD:
			showAddBookmarkDialog();
			break;
		case MENU_SEND:
			sendBookmarks();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch (item.getItemId()) {
		case MENU_REMOVE:
			// info.id equals the row position, because BookmarkAdapter.getItemId returns the
			// position.
			Integer code = mSite.getBookmarks().getBookmarks().get((int)info.id);
			removeBookmark(code);		
			break;
		default:
			res = super.onContextItemSelected(item);
			break;
		}
		return res;
	}

	private void showAddBookmarkDialog() {
		// Convert the POIs list into a CharSequence array
		String title = getResources().getString(R.string.Bookmarks_PickBookmarkTitle);
		// Array order follows the TreeSet's iteration order, so dialog index i corresponds to the
		// i-th element of mPoisToBookmark.
		CharSequence[] items = new CharSequence[mPoisToBookmark.size()];
		int index = 0;
		Iterator<BookmarkItem> ite = mPoisToBookmark.iterator();
		while (ite.hasNext()) {
			BookmarkItem item = ite.next();
			items[index] = item.getTitle();
			index++;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setCancelable(true);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Walks the set to the clicked index; with item 2 the third title is picked. Only
				// the bookmark is added here; the candidate set is updated in bookmarkAdded.
				int index = 0;
				boolean found = false;
				Iterator<BookmarkItem> ite = mPoisToBookmark.iterator();
				while (ite.hasNext() && !found) {
					BookmarkItem selectedBookmark = ite.next();
					if (index == item) {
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

		// Start bookmark list with default message
		StringBuilder msg = new StringBuilder(emailMsg);

		// Each bookmark adds a line such as "\n - 12 : Great Hall" after the default message.
		for (Integer code : mSite.getBookmarks().getBookmarks()) {
			Poi poi = mSite.getData().getPoi(code);
			msg.append("\n - ");
			msg.append(poi.getCode());
			msg.append(" : ");
			msg.append(poi.getTitle());
		}

		// With no recipient resource value, nothing is sent.
		if (emailTo != null) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] {emailTo});
			i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			i.putExtra(Intent.EXTRA_TEXT, msg.toString());
			// The chooser lets the user pick which mail app handles the message.
			startActivityForResult(Intent.createChooser(i, emailSubject), 1);
		}
	}

	private void removeBookmark(Integer code) {
		// The list and candidate set are updated in bookmarkRemoved.
		mSite.getBookmarks().removeBookmark(code);
	}


	@Override
	public void bookmarkAdded(Integer poiCode) {
		Poi poi = mSite.getData().getPoi(poiCode);
		// Codes with no matching POI are ignored without a toast.
		if (poi != null) {
			// A fresh item with the same title and code compares equal, so the TreeSet drops the
			// existing entry.
			mPoisToBookmark.remove(new BookmarkItem(poi.getTitle(), poi.getCode()));
			BookmarkAdapter adapter = (BookmarkAdapter)listView.getAdapter();
			adapter.notifyDataSetChanged();
			String text = getResources().getString(R.string.Bookmarks_BookmarkAdded);
			Toast.makeText(mContext.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void bookmarkRemoved(Integer poiCode) {
		Poi poi = mSite.getData().getPoi(poiCode);
		if (poi != null) {
			// Puts the POI back among the candidates so it can be bookmarked again from the
			// dialog.
			mPoisToBookmark.add(new BookmarkItem(poi.getTitle(), poi.getCode()));
			BookmarkAdapter adapter = (BookmarkAdapter)listView.getAdapter();
			adapter.notifyDataSetChanged();
			String text = getResources().getString(R.string.Bookmarks_BookmarkRemoved);
			Toast.makeText(mContext.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	}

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

		@Override
		public int compareTo(BookmarkItem another) { // Purpose is to sort items by POI title
			int res = mTitle.compareTo(another.mTitle);
			if (res == 0)
				res = mCode - another.mCode;
			return res;
		}
	}


	/**
	 * Holds no copy of the data; each call reads the site's bookmark list, so notifyDataSetChanged
	 * is enough after a change.
	 */
	private class BookmarkAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		@SuppressWarnings("unused")
		private boolean isColorChanged = false;
		private Context mContext;

		public BookmarkAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			mContext = context;
		}

		public int getCount() {
			return mSite.getBookmarks().getBookmarks().size();
		}

		public Integer getItem(int position) {
			return mSite.getBookmarks().getBookmarks().get(position);
		}

		public long getItemId(int position) {
			// The id is the position, which onContextItemSelected relies on to find the bookmark.
			return position;
		}

		/**
		 * If the data has no thumbnail, we should show the icon of the type of this POI.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows keep earlier image and background settings, so every branch below sets
			// or clears them.
			if (view == null) {
				view = inflater.inflate(R.layout.list_child, parent, false);
			}

			TextView title = (TextView) view.findViewById(R.id.listChildText);
			ImageView thumbnail = (ImageView) view.findViewById(R.id.listChildImage);

			Integer code = mSite.getBookmarks().getBookmarks().get(position);
			Poi poi = mSite.getData().getPoi(code);

			boolean foundImage = false;
			OrpheoApplication app = (OrpheoApplication)mContext.getApplicationContext();
			// Embedded data is checked on the application's site configuration, while the file
			// paths below use mSite's.
			SiteConf conf = app.getSite().getConf();

			if (conf.hasEmbeddedData()) {
				// The resource name replaces dots in the filename: "intro.mp3" becomes
				// "intro_mp3_listthumbnail.png".
				Bitmap bitmap = conf.resourceBitmap(poi.getFilename().replace('.', '_')+"_listthumbnail.png", poi.getRelativePath());
				if (bitmap != null) {
					if (bitmap != null)
						thumbnail.setImageBitmap(bitmap);
					foundImage = true;
				}
			}
			else {
				// First, try the thumbnail filename set for the POI
				String thumbnailFilename = mSite.getConf().getSiteDirString() + poi.getThumbnailImage();
				// Path of the POI's own thumbnail inside the site directory.
				File thumbnailFile = new File(thumbnailFilename);
				if (thumbnailFile.exists()) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = 1;
					Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFilename, opts);
					if (bitmap != null) {
						thumbnail.setImageBitmap(bitmap);
						foundImage = true;
						// The shadow is added only when the view has no background yet.
						if (thumbnail.getBackground() == null)
							thumbnail.setBackgroundResource(R.drawable.shadow);
					}
				}
			}


			// Reached when the embedded bitmap or the POI's own thumbnail was missing or failed to
			// decode; the fallback path is, for example, site dir + relative path +
			// "intro.mp3_listThumbnail.png".
			if (!foundImage) {
				// Second, try to see if a thumbnail exist at the standard place
				String thumbnailFilename = mSite.getConf().getSiteDirString() + poi.getRelativePath() + poi.getFilename() + "_listThumbnail.png";

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFilename, opts);

				if (bitmap != null) {
					thumbnail.setImageBitmap(bitmap);
					foundImage = true;
					if (thumbnail.getBackground() == null)
						thumbnail.setBackgroundResource(R.drawable.shadow);
				}
			}

			// We still haven't found an image. It's time to use a default thumbnail
			if (!foundImage) {
				Bitmap defaultThumbnail = null;
				// A type outside these five leaves defaultThumbnail null, which clears the image.
				switch (poi.getType()) {
				case AUDIO:
					defaultThumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_audio);
					break;
				case VIDEO:
					defaultThumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_video);
					break;
				case HTML:
					defaultThumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_html);
					break;
				case TEXT:
					defaultThumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_text);
					break;
				case GAME:
					defaultThumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_game);
					break;
				}
				thumbnail.setImageBitmap(defaultThumbnail);
				// Removes any shadow left on a recycled row, since default icons are drawn without
				// one.
				thumbnail.setBackgroundDrawable(null);
			}

			if (mSite.getConf().isSiteUseBigListThumbnail()) {
				// Fixes the thumbnail width at 150 pixels for sites that use big list thumbnails.
				thumbnail.setLayoutParams(new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			ImageView accessory = (ImageView) view.findViewById(R.id.listChildAccessory);
			// Bookmark rows show no accessory, so any image from the shared row layout is cleared.
			accessory.setImageDrawable(null);

			StringBuilder builder = new StringBuilder();
			// With codes enabled the row reads like "12 - Great Hall"; otherwise just the title.
			if (mSite.getConf().isSitePoiCodeAvailable()) {
				builder.append(poi.getCode());
				builder.append(" - ");
			}
			builder.append(poi.getTitle());
			title.setText(builder.toString());

			return view;
		}
	}
}
