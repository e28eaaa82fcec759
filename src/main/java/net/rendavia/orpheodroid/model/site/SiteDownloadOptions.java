/*
 * Loads a site's download options from the site's orpheo XML file: the available languages,
 * messages, labels and flag images. load first downloads that file from the configured data URL
 * into the site directory if no copy is there yet. It then reads the file with a SAX parser, whose
 * inner handler appends text found inside Route elements to the four lists. For each flag image
 * named inside a Route, the handler calls downloadFlag during the parse when the file is not yet
 * on disk, so load also waits on those HTTP requests. The getters hand out the live lists.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Model;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SiteDownloadOptions extends Model{
	
	private String TAG = "SiteDownloadOptions";
	
	/**
	 * Supplies the site directory, the data URL and the orpheo file name used by load and
	 * downloadFlag.
	 */
	private SiteConf mConf;
	
	/**
	 * Filled by XMLHandler during load; only mLanguages is emptied when a parse starts, so a
	 * second load appends to the other three lists.
	 */
	private List<String> mMessages;
	private List<String> mFlags;
	private List<String> mLanguages;
	private List<String> mLabels;
	/**
	 * Used only to read the boolean resource that turns on the artificial delay in load.
	 */
	private Context mContext;
	
	public SiteDownloadOptions(SiteConf conf,Context context) {
		Log.e("DEBUG","new SiteDownloadOptions");
		mConf = conf;
		mLanguages = new ArrayList<String>();
		mMessages = new ArrayList<String>();
		mLabels = new ArrayList<String>();
		mFlags = new ArrayList<String>();
		mContext = context;
	}

	/**
	 * Get the list of available language translations
	 * (falls back to the messages list when no locale was found)
	 */
	public List<String> getAvailableLanguages() { 
		return (mLanguages.size() > 0)?mLanguages:mMessages;
	}
	
	public List<String> getAvailableMessages() {
		return mMessages;
	}
	
	public List<String> getAvailableLabels() {
		return mLabels;
	}
	
	public List<String> getAvailableFlags() {
		return mFlags;
	}
	
	/* (non-Javadoc)
	 * @see net.rendavia.orpheodroid.model.Model#load()
	 */
	@Override
	public void load() throws Exception {
		// Set the model as being in loading state
		setLoading(true);
	
		try {
			// When the SiteUseFakeLoading resource is true, load sleeps 4 seconds first; any
			// failure here, an interrupt included, is only printed and loading goes on.
			if (mContext.getResources().getBoolean(R.bool.SiteUseFakeLoading))
				Thread.sleep(4000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		try{
			SAXParser parseur = fabrique.newSAXParser();
			
			// Retrieve downstreamed orpheo file if it has not been downloaded yet
			InputStream is = null;
			// Whether the file exists alone decides whether to download, so an existing copy is
			// reused as it is.
			File dstFile = new File(mConf.getSiteDir(),mConf.getOrpheoFilename());
			if (!dstFile.exists()) {
				Log.e("DEBUG","orpheo file does not exist "+dstFile.getAbsolutePath());
				try {
					URL url = new URL(
							new URL(mConf.getDataURL()),
					        mConf.getOrpheoFilename());
					InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(dstFile.getAbsolutePath());
					// Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
					// stream.
					byte data[] = new byte[1024];
					while (true) {
						int count = input.read(data);
						if (count == -1)
							break;
						output.write(data, 0, count); 
					}
					output.flush();
					output.close();
					input.close();
					Log.e("DEBUG","orpheo file downloaded");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("DEBUG","error during downloading orpheo file");
					// A partly written file would be taken as the orpheo file by the next load
					dstFile.delete();
					setLoaded(false);
					setLoading(false);				
					// This throw is also caught by the outer catch below, which resets the same
					// state again before rethrowing.
					throw e;
				}
			}
			else
			{
				Log.e("DEBUG","orpheo file found");
			}
			
			is = new FileInputStream(dstFile);
			DefaultHandler gestionnaire = new XMLHandler();

			if (is != null) {
				Log.e("DEBUG","Parsing orpheo file...");
				try {
					// The parse drives XMLHandler's callbacks, which fill the lists; the finally
					// block closes the stream on success and on failure.
					parseur.parse(is, gestionnaire);
				} finally {
					is.close();
				}
			}
		} catch (Exception e){
			// Any failure, whether from parser setup, the download or the parse, resets the
			// loading state and propagates; entries added to the lists before the failure stay in
			// them.
			e.printStackTrace();
			Log.e("DEBUG","error during parsing orpheo file");
			setLoaded(false);
			setLoading(false);
			throw e;
		}
		// The model is marked loaded only after the whole file has been parsed.
		setLoaded(true);
		setLoading(false);
	} 
	
	/**
	 * Fetches one flag image, named by a path relative to the data URL, into the same relative
	 * path under the site directory. Errors are printed rather than thrown, so a failing flag does
	 * not stop the parse that called it.
	 */
	public void downloadFlag(String flag) {
		
		String url;
		
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpConnectionParams.setTcpNoDelay(httpclient.getParams(), true);

		HttpResponse response = null;
		
		HttpEntity entity = null;
		
		url = mConf.getDataURL()+flag;
		File dstFile = new File(mConf.getSiteDir(),flag);
		// Rejects names such as "../x.png" that resolve outside the site directory, before any
		// folder is created or any request is sent.
		if (!isInsideSiteDir(dstFile)) {
			Log.e(TAG, "Flag path outside of site directory: " + flag);
			return;
		}
		// Creates missing intermediate folders, e.g. "img" for "img/fr.png".
		dstFile.getParentFile().mkdirs();
		
		HttpGet httpget = new HttpGet(url);
		try {
			response = httpclient.execute(httpget);
			Log.v(TAG, response.getStatusLine().toString());
			entity = response.getEntity();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		try {
			// Only a 200 response is written to disk; for any other status the body is consumed so
			// the connection is released, and no file is created.
			if (entity != null && response.getStatusLine().getStatusCode() == 200){
				FileOutputStream outputStream = new FileOutputStream(dstFile);
				Log.v(TAG, "Start to write");
				entity.writeTo(outputStream);
				Log.v(TAG, "Writing " + dstFile.toString() + " ok (" 
						+ entity.getContentLength() + " bytes)");
				outputStream.close();
			} else if (entity != null && response.getStatusLine().getStatusCode() != 200) {
				entity.consumeContent();
			} else {
				Log.e(TAG, "Entity is null");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
			
	}

	private boolean isInsideSiteDir(File file) {
		try {
			String base = new File(mConf.getSiteDir(), "").getCanonicalPath();
			String target = file.getCanonicalPath();
			// The separator is added so that a sibling such as "/data/site2/x" does not match base
			// "/data/site"; "/data/site/img/fr.png" matches "/data/site/".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			// A path that cannot be resolved is treated as outside the site directory.
			return false;
		}
	}

	/**
	 * Tracks nesting with two flags: route is true between the start and end of a Route, and flag
	 * between the start and end of an Image. A buffer is opened at the start of a Label, Messages,
	 * Locale, Name or Relative inside a Route. It collects characters, and it is read and dropped
	 * at that element's end.
	 */
	private class XMLHandler extends DefaultHandler {
		private StringBuffer buffer;
		private boolean route = false;
		private boolean flag = false;
		private String nameFlag = null;
		private String pathFlag = null;		

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			super.processingInstruction(target, data);
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mLanguages.clear();
		}

		@Override
		public void startElement(String uri, String localName,String name,
		  Attributes attributes)
		throws SAXException {
					
			if (localName.equalsIgnoreCase("Route")) {
				route = true;
			}
			// Label
			if (localName.equalsIgnoreCase("Label") && route) {
				buffer = new StringBuffer();
			}
			
			// Messages
			if (localName.equalsIgnoreCase("Messages") && route) {
				buffer = new StringBuffer();
			}
			
			// Locale
			if (localName.equalsIgnoreCase("Locale") && route) {
				buffer = new StringBuffer();
			}
			
			// Image
			if (localName.equalsIgnoreCase("Image") && route) {
				flag = true;
			}
			
			// Name
			if (localName.equalsIgnoreCase("Name") && route) {
				buffer = new StringBuffer();
			}

			// Relative
			if (localName.equalsIgnoreCase("Relative") && route) {
				buffer = new StringBuffer();
			}
			
			
		}
		@Override
		public void endElement(String uri, String localName, String name)
		throws SAXException {
			if (localName.equalsIgnoreCase("Route")) {
				route = false;
				buffer=null;
			}
			// Locale
			if (localName.equalsIgnoreCase("Locale")) {
				// Text is kept only for elements inside a Route; outside one no buffer was opened,
				// and the end tag just clears it.
				if (route)
				{
					mLanguages.add(buffer.toString());
				}
				buffer = null;
			}
			
			// Messages
			if (localName.equalsIgnoreCase("Messages")) {
				if (route)
				{
					mMessages.add(buffer.toString());
				}
				buffer = null;
			}
			
			// Label
			if (localName.equalsIgnoreCase("Label")) {
				if (route)
				{
					mLabels.add(buffer.toString());
				}
				buffer = null;
			}
			
			// Image
			if (localName.equalsIgnoreCase("Image")) {
				flag = false;
				buffer=null;
			}
			
			// Name
			if (localName.equalsIgnoreCase("Name")) {
				// Name is stored only inside an Image of a Route, and it is held until a following
				// Relative pairs with it.
				if (route && flag) {
					nameFlag = buffer.toString();
				}
				buffer = null;
			}
			
			// Relative
			if (localName.equalsIgnoreCase("Relative")) {
				if (route && flag) {
					pathFlag = buffer.toString();
					if (nameFlag != null) {
						// Stores the relative path plus the name, e.g. "img/" + "fr.png" gives
						// "img/fr.png", so Relative must carry its trailing separator. A pair is
						// recorded only when Name ends before Relative.
						mFlags.add(pathFlag + nameFlag);
						
						File flag = new File(mConf.getSiteDirString()+pathFlag + nameFlag);

						if (!flag.exists()) {
							Log.v("", "Download flag " + mConf.getSiteDirString() + pathFlag + nameFlag);
							// The existence check and the download both run inside the parse, so
							// each missing flag adds one blocking HTTP request to load.
							downloadFlag(pathFlag + nameFlag);			

						} else {
							Log.v("", "Flag " + pathFlag + nameFlag + " already exists (no need to download)");
						}
						// Cleared so that the next Image needs its own Name before a Relative is
						// paired.
						nameFlag = null;
						pathFlag = null;
					}
				}
				buffer = null;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// A single element's text may arrive over several calls, and append joins the pieces;
			// text outside an open element is ignored.
			if (buffer != null) {
				buffer.append(ch, start, length);
			}
		}
	}
}
