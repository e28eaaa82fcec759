/*
 * Downloads one site's data files from its server into the site directory and records which
 * versions are on disk. load reads the saved map of file URL to SHA, downloads the config XML
 * files, parses them with the two SAX handlers into a list of data files for the chosen route, and
 * downloads each file whose SHA differs from the map, unzipping archives. It then writes the map
 * back. isNewDataAvailable follows the same path with TEMP copies of the config files, but only
 * compares SHAs. The shaFile field is the shared state: readShaFile must fill it before
 * downloadFiles, which both reads and updates it.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.DataFile;
import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.ui.download.NotificationHelper;
import net.rendavia.orpheodroid.utils.xml.XMLUtils;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds one site's config, context and options. A single instance carries shaFile and textPages
 * across calls, so the order in which its public methods are called matters.
 */
public class SiteDownloadData extends Model {
	
	static final String TAG = "SiteDownloadData";
	private SiteConf mConf;
	private Context mContext;
	/**
	 * When true, OrpheoXMLHandler skips Video elements and their HTML companion pages.
	 */
	private boolean mPartialDownload;
	/**
	 * Receives a 0 to 100 percentage from downloadFiles, but only when that call asks for
	 * progress.
	 */
	private NotificationHelper notification;
	
	//use to know if tour selection need to be done or not
	//if true, there no check on tour label
	private boolean mAutoUpdate;
	
	//the text pages asked for beside the audios and videos: the site may have none
	private Set<DataFile> textPages = new HashSet<DataFile>();
	
	/**
	 * Only stores its arguments. Nothing is read or fetched until load or isNewDataAvailable runs.
	 */
	public SiteDownloadData(Context context,SiteConf conf,boolean partialDownload,NotificationHelper notification,boolean autoUpdate){
		mContext = context;
		mConf = conf;
		mPartialDownload = partialDownload;
		this.notification = notification;
		mAutoUpdate = autoUpdate;
		Log.e("DEBUG", "SiteDownloadData");
	}
	
	
	/**
	 * Runs the whole download in a fixed order. The SHA map is read before any download because
	 * downloadFiles skips files whose SHA matches it. The config files must be on disk before
	 * getAllfilesToDownload parses them. The map is written only after every data file succeeded,
	 * so SHAs recorded in memory during a failed run are lost. The next load reads the old map
	 * again and fetches those files anew.
	 */
	@Override
	public void load() throws Exception{
		
		Log.e("DEBUG", "load ");
		Thread.sleep(1000);
		setLoading(true);
		setLoadingProgress(0);
		//set the progress message (download from server or from local network)
		String urlDataFrom;
		// The progress message depends only on whether the data URL contains one of the two host
		// strings. Any other URL is reported as a local network source.
		if(mConf.getDataURL().contains("audioguide.example") || mConf.getDataURL().contains("guidecloud.example")){
			urlDataFrom = mContext.getResources().getString(R.string.Downloading_from_myorpheo);
		}
		else {
			urlDataFrom = mContext.getResources().getString(R.string.Downloading_from_local);
		}
		final String urlDataFromFinal = urlDataFrom;
		setProgressMessage(urlDataFromFinal);
		try{
			//read sha file
			Log.e("DEBUG", "readShaFile ");
			// Replaces any map left in the field by an earlier call with the one stored on disk.
			shaFile = readShaFile();
			//download ORPHEO , MAPS and CAMIANO files
			Log.e("DEBUG", "downloadConfigFiles ");
			// The config files download without progress updates. The bar's maximum is set only
			// after parsing, once the number of data files is known.
			downloadConfigFiles(false);
			//parse ORPHEO and MAPS files in order to get the data file list
			List<DataFile> filesToDL = getAllfilesToDownload(false);
			//set the number of files to be downloaded in order to display the progress bar
			setMaxLoadingProgress(filesToDL.size());
			//init the progress bar
			setLoadingProgress(0);
			try{
					//download all the files ORPHEO and MAPS files need
					downloadFiles(filesToDL,true,false,false);
					// Reached only if downloadFiles did not throw, that is, only when no file was
					// counted as failed.
					mConf.setDownloadStatus(SiteConf.DownloadStatus.UP_TO_DATE);
					mConf.writeStatus(mAutoUpdate);
				}
				catch(IOException e){
					Log.e(TAG, "Download files failed : " + e.getMessage());
					throw e;
				}
				//write the new Sha file 
				writeShaFile(shaFile);
		}
		catch(Exception e){
			
			// Any failure, from the SHA read to the data download, resets the loading flags and
			// rethrows, so the caller sees the original exception.
			e.printStackTrace();
			setLoaded(false);
			setLoading(false);
			throw e;
		}
		
	}

	
	/**
	 * For each file, builds the URL as data URL + relative path (if not null) + name. It skips the
	 * file when the map already holds the same SHA for that URL. Otherwise it fetches the file,
	 * stores its body, and records the SHA only after the file (or its unzipping) succeeded.
	 * Failures are counted rather than thrown at once, so one bad file does not stop the others.
	 */
	public void downloadFiles(List<DataFile> files,boolean progress,boolean isConfigFile,boolean temp) throws IOException{
		File siteDir = mConf.getSiteDir();
		
		int index = 0;
		
	
		HttpParams httpParameters = new BasicHttpParams();
		// Sets a 7 second connection timeout for every request made through this client.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
        // Instantiate an HttpClient
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpResponse response = null;
		HttpEntity entity = null;
		int failed = 0;
		 
		for (DataFile file : files){
			
			StringBuilder builder = new StringBuilder();
			builder.append(mConf.getDataURL());
			if (file.getRelativePath() != null)
				builder.append(file.getRelativePath());
			builder.append(file.getName());
			
			// A malformed URL raises MalformedURLException, which is an IOException, and ends the
			// whole call at that file.
			URL fileURL = new URL(builder.toString());
			String url = fileURL.toString();
			if (shaFile.containsKey(url) && shaFile.get(url) != null && shaFile.get(url).equals(file.getSha()))
			{
				Log.e("DEBUG", url + " is up to date");
			}
			else{
					File dstFile;
					
					// In temp mode "TEMP" is appended to the name, so the live config files stay
					// untouched while the parsers' temp mode reads the new copies.
					if(temp){
						dstFile = new File(siteDir, XMLUtils.getFilename(file.getRelativePath(), file.getName()+"TEMP"));
					}
					else {
						dstFile = new File(siteDir, XMLUtils.getFilename(file.getRelativePath(), file.getName()));
					}
					
					// Creates the folders of the relative path before the body is written into
					// them.
					dstFile.getParentFile().mkdirs();
					
					
				
					Log.e(TAG, "Trying to download " + file.getName() + " : " + url);
					Log.e(TAG, "Destination = " + dstFile.getAbsolutePath());
					
					long downloadStart = System.currentTimeMillis() / 1000;
					HttpGet get = new HttpGet(url);
					// A failed request leaves no earlier file's response behind
					response = null;
					entity = null;
			
					// A request that throws is only logged. entity stays null, so the file falls
					// into the "Entity is null" branch and is counted as failed.
					try {
						response =  httpclient.execute(get);
						Log.v(TAG,response.getStatusLine().toString());
						entity = response.getEntity();
						
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					// Only status 200 writes the file. The whole body goes to disk before any
					// unzipping.
					if (entity != null && response.getStatusLine().getStatusCode() == 200) {
						FileOutputStream fileStream = new FileOutputStream(dstFile);
						entity.writeTo(fileStream);
					    fileStream.close();
					  
					   // The test looks for ".zip" anywhere in the absolute path, directory names
					   // included, not only at the end of the file name.
					   if(dstFile.getAbsolutePath().contains(".zip") ){
					    	Log.e("DEBUG", "zip file , try to unzip");
					    	
						    
				    		try {
				    			ZipFile zipfile = new ZipFile(dstFile);
							    Enumeration e = zipfile.entries();

							    while (e.hasMoreElements()) {
							      ZipEntry entry = (ZipEntry) e.nextElement();
							      // Entries go under siteDir/relativePath/name-without-.zip/.
							      // Example: relative "media/" and name "tour.zip" give siteDir +
							      // "/media//tour/", which canonicalization in resolveEntryFile
							      // collapses to .../media/tour.
							      unzipEntry(zipfile, entry, siteDir.getAbsolutePath() + "/"+file.getRelativePath()+ "/"+file.getName().replace(".zip", "")+"/");
							     
							    }
							    // The SHA is stored only after every entry has been extracted. If
							    // extraction throws, the exception is logged and the SHA stays
							    // unrecorded, so the zip is fetched again next run. failed is not
							    // incremented.
							    shaFile.put(url, file.getSha());
				    		}
				    		catch(Exception ex){
				    			Log.e(TAG, "Error while extracting file " + dstFile, ex);
				    		}
						    
							    
					    }else{
					    	 shaFile.put(url, file.getSha());
					    }
					   
					    
					  
	
					} else if(entity != null && response.getStatusLine().getStatusCode() != 200){
						
						// Reads and discards the error body so the client's connection is released
						// before the next request.
						entity.consumeContent();
						Log.e("SiteDownloadData", "status code != 200");
						//a text page the site lacks is no failure: the players look whether it came
						if (response.getStatusLine().getStatusCode() != 404 || !textPages.contains(file))
							failed++;
						
					} else{
						// No response or no body counts as a failure whatever the file type.
						Log.e("SiteDownloadData", "Entity is null");
						failed++;
					}
					
					Log.e(TAG, "Download file took " + (System.currentTimeMillis() / 1000 - downloadStart) + " s");
		
			
					System.gc();
			
			}
		
			// Counts skipped, up-to-date files too, so the bar reaches its maximum even when
			// nothing is fetched.
			index++;
			
			if(progress){
				setLoadingProgress(index);
				// Integer division truncates: file 3 of 8 gives 300/8 = 37 percent.
				int pourcent = index*100/ files.size();
				notification.progressUpdate(pourcent);
			}
			
		}
		// Releases the client's connections once the loop is done, before the failure count is
		// checked.
		httpclient.getConnectionManager().shutdown();
		// The files that could not be fetched are missing: the download has failed
		if (failed > 0)
			throw new IOException(failed + " of " + files.size() + " files could not be downloaded");
		
	}
	
	/**
	 * Marks a generated HTML companion page so downloadFiles treats a 404 for it as absent, not
	 * failed. The lookup relies on DataFile's equals and hashCode. The set is never cleared during
	 * the instance's life.
	 */
	private DataFile textPage(DataFile page) {
		textPages.add(page);
		return page;
	}
	
	/**
	 * Writes one zip entry under outputDir. Directory entries only create the folder. File entries
	 * get their parent folders created first, then their bytes are copied.
	 */
	private void unzipEntry(ZipFile zipfile, ZipEntry entry,
			String outputDir) throws IOException {

	  // Every entry name passes through the containment check before anything is created or
	  // written.
	  File outputFile = resolveEntryFile(outputDir, entry.getName());

	  if (entry.isDirectory()) {
		  createDir(outputFile);
	    return;
	  }
	  if (!outputFile.getParentFile().exists()) {
		  createDir(outputFile.getParentFile());
	  }

	  Log.v(TAG, "Extracting: " + entry);

	  BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
	  BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(
			  outputFile));

	  // The finally closes both streams even when the copy fails. The exception still reaches
	  // downloadFiles' catch.
	  try {
	    IOUtils.copy(inputStream, outputStream);
	  } finally {
	    outputStream.close();
	    inputStream.close();
	  }
	}

	/**
	 * mkdirs returns false for a folder that already exists, so the isDirectory check tells that
	 * case apart from a real failure, which throws an unchecked exception.
	 */
	private void createDir(File dir) {
	  if(!dir.mkdirs() && !dir.isDirectory()) throw new RuntimeException("Can not create dir " + dir);
	}

	/**
	 * Canonicalizes both paths, resolving ".." and symbolic links, and accepts only the base
	 * itself or a path below it. Example: base /site/a, entry "../x" resolves to /site/x and
	 * throws. The appended separator also rejects a sibling such as /site/ab.
	 */
	private File resolveEntryFile(String outputDir, String entryName) throws IOException {
	  File baseDir = new File(outputDir).getCanonicalFile();
	  File target = new File(baseDir, entryName).getCanonicalFile();
	  if (!target.equals(baseDir) && !target.getPath().startsWith(baseDir.getPath() + File.separator)) {
	    throw new IOException("Zip entry is outside of the output directory: " + entryName);
	  }
	  return target;
	}

	/**
	 * Maps a file's full URL string to the SHA of the version last stored on disk. Filled by
	 * readShaFile and updated by downloadFiles.
	 */
	private HashMap<String, String> shaFile = new HashMap<String, String>();

	/**
	 * Parse the MAPS file
	 * @return the list of files to download
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	public List<DataFile> getMapsFiles(boolean temp) throws Exception{
		// Returns an empty list when the MAPS file is absent, so a site without it does not fail
		// here.
		List<DataFile> files = new ArrayList<DataFile>();
		
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		// do not resolve external entities
		fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parseur = fabrique.newSAXParser();
		InputStream in = null;
		File f = null;
		File siteDir = mConf.getSiteDir();
		
		if(temp){
			f = new File(siteDir, XMLUtils.getFilename("./", mConf.getMapsFilename())+"TEMP");
		}
		else {
			f = new File(siteDir, XMLUtils.getFilename("./", mConf.getMapsFilename()));
		}
		 
	
		if(f.exists()){
			in = new FileInputStream(f);
		}
		
		if(in != null){
			Log.v("SiteDownloadData","parsing map xml file");
			MapsXMLHandler gestionnaire = new MapsXMLHandler();
			parseur.parse(in, gestionnaire);
			files = gestionnaire.getFiles();
			in.close();
			
			Log.v("SiteDownloadData","parsing map xml file OK , files found = " + files.size());
		}
		
		return files;
	}
	
	/**
	 * Collects Image and TouchDownImage files of the selected route. A Label inside a Route sets
	 * goodRoute. After that, the Name, Relative and SHA children of each file element are
	 * buffered, and one DataFile is emitted when the file element closes.
	 */
	private class MapsXMLHandler extends DefaultHandler{
		
		private List<DataFile> mFiles;
		private StringBuffer buffer;
		/**
		 * route is true only between Route's start and end tags. goodRoute keeps its value after
		 * the Route closes until another Route's Label replaces it.
		 */
		private boolean route;
		private boolean goodRoute;
		private boolean isFile;
		private String filename;
		private String relativePath;
		private String sha;
		
		@Override
		public void processingInstruction(String target, String data)
				throws SAXException {
			super.processingInstruction(target, data);
		}
		
		public List<DataFile> getFiles(){
			return mFiles;
		}
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// A fresh list per parse, so getFiles returns only this document's files.
			mFiles = new ArrayList<DataFile>();
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) {
			
			if(localName.equalsIgnoreCase("VER")){
				//do nothing
			}
			else if(localName.equalsIgnoreCase("Route")){
				route = true;
			}
			else if(localName.equalsIgnoreCase("Label")){
				// A Label outside a Route is ignored, and leaves no buffer to collect text.
				if(route){
					buffer = new StringBuffer();
				}
			}
			else if (localName.equalsIgnoreCase("Image")
						|| localName.equalsIgnoreCase("TouchDownImage")){
				isFile = true;
				// Resets the SHA per file so one image does not inherit the previous image's SHA.
				sha = null;
			}
			else if(localName.equalsIgnoreCase("Name")){
				if(goodRoute && isFile){
					buffer = new StringBuffer();
				}
			}
			else if(localName.equalsIgnoreCase("Relative")){
				if(goodRoute && isFile){
					buffer = new StringBuffer();
				}
			}
			else if(localName.equalsIgnoreCase("SHA")){
				if(goodRoute && isFile){
					buffer = new StringBuffer();
				}
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String name) {
			if ( localName.equalsIgnoreCase("VER")) {
					//do nothing
			}
			else if(localName.equalsIgnoreCase("Route")){
				route = false;
			}
			else if(localName.equalsIgnoreCase("Label")){
				if(route){
					// A route matches on the configured label, on the label "[Default]", or on any
					// label when auto-update is on. Example: with label "Tour A", both "Tour A"
					// and "[Default]" routes are kept.
					goodRoute = mConf.getLabel().equals(buffer.toString())
					|| buffer.toString().equals("[Default]")
					|| mAutoUpdate;
					buffer = null;
				}
			}else if(localName.equalsIgnoreCase("Image")
					|| localName.equalsIgnoreCase("TouchDownImage")){
				// Files with a missing name or relative path are dropped without error.
				if( goodRoute && filename != null && relativePath != null){
					mFiles.add(new DataFile(filename,relativePath,sha));
				}
				
				isFile = false;
			}
			else if(localName.equalsIgnoreCase("Name")){
				if(goodRoute && isFile){
					filename = buffer.toString();
					buffer = null;
				}
			}
			else if(localName.equalsIgnoreCase("Relative")){
				if(goodRoute && isFile){
					relativePath = buffer.toString();
					buffer = null;
				}
			}
			else if(localName.equalsIgnoreCase("SHA")){
				if(goodRoute && isFile){
					sha = buffer.toString();
					buffer = null;
				}
			}

			
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may deliver one text node in several chunks, so text is appended until the
			// matching end tag reads the buffer.
			if(buffer != null){
				buffer.append(ch, start, length);
			}
			
		}
		
	}
	
	
	/**
	 * Parse the ORPHEO file
	 * @return the list of files to download
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	public List<DataFile> getOrpheoFiles(boolean temp) throws Exception{
		// Follows the same steps as getMapsFiles, and likewise returns an empty list when the
		// ORPHEO file is missing.
		List<DataFile> files = new ArrayList<DataFile>();
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		// do not resolve external entities
		fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parseur = fabrique.newSAXParser();
		InputStream in = null;
		File f = null;
		File siteDir = mConf.getSiteDir();
		
		if(temp){
			f = new File(siteDir, XMLUtils.getFilename("./", mConf.getOrpheoFilename())+"TEMP");
		}
		else {
			f = new File(siteDir, XMLUtils.getFilename("./", mConf.getOrpheoFilename()));
		}
	
		if(f.exists()){
			in = new FileInputStream(f);
		}
		
		if(in != null && parseur != null){
			Log.v("SiteDownloadData","parsing orpheo xml file");
			OrpheoXMLHandler gestionnaire = new OrpheoXMLHandler();
			parseur.parse(in, gestionnaire);
			files = gestionnaire.getFiles();
			in.close();
			
			Log.v("SiteDownloadData","parsing orpheo xml file OK , files found = " + files.size());
		}
		
		return files;
	}
	
	/**
	 * Collects the files of the selected route from the ORPHEO XML. Unlike the MAPS handler, it
	 * does not match "[Default]". It tracks Photo separately from the other file elements, turns
	 * backslashes into slashes, and skips Video when the download is partial. It also adds an HTML
	 * companion page for each audio and video file, and image files listed in the server's images
	 * folder.
	 */
	private class OrpheoXMLHandler extends DefaultHandler{
		
		private List<DataFile> mFiles;
		private StringBuffer buffer;
		private boolean route;
		private boolean goodRoute;
		private boolean isFile;
		private boolean isPhoto;
		private String filename;
		private String relativePath;
		private String sha;
		/**
		 * Per handler instance, so only the first HTML element in a document triggers the
		 * images-folder listing.
		 */
		private boolean imagesDirHTMLDownloaded = false;
		
		@Override
		public void processingInstruction(String target, String data)
				throws SAXException {
			super.processingInstruction(target, data);
		}
		
		public List<DataFile> getFiles(){
			return mFiles;
		}
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mFiles = new ArrayList<DataFile>();
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) {
			
			if(localName.equalsIgnoreCase("VER")){
				//do nothing
			}
			else if(localName.equalsIgnoreCase("Route")){
				route = true;
			}
			else if(localName.equalsIgnoreCase("Label")){
				if(route){
					buffer = new StringBuffer();
				}
			}
			else if(localName.equalsIgnoreCase("Audio")
						|| localName.equalsIgnoreCase("Video")
						|| localName.equalsIgnoreCase("Text")
						|| localName.equalsIgnoreCase("HTML")
						|| localName.equalsIgnoreCase("Krpano")
						|| localName.equalsIgnoreCase("Image")
						|| localName.equalsIgnoreCase("Info")
						|| localName.equalsIgnoreCase("Game")
						|| localName.equalsIgnoreCase("CoverflowImage")
						|| localName.equalsIgnoreCase("ThumbnailListImage")
						|| localName.equalsIgnoreCase("Marker")
						|| localName.equalsIgnoreCase("Model")){
				isFile = true;
				sha = null;
			}
			else if(localName.equalsIgnoreCase("Name")){
				if(goodRoute && isFile){
					buffer = new StringBuffer();
				}
				else if(goodRoute && isPhoto){
					buffer = new StringBuffer();
				}
			}
			else if(localName.equalsIgnoreCase("Relative")){
				if(goodRoute && isFile){
					buffer = new StringBuffer();
				}
				else if(goodRoute && isPhoto){
					buffer = new StringBuffer();
				}
			}
			else if(localName.equalsIgnoreCase("SHA")){
				if(goodRoute && (isFile || isPhoto)){
					buffer = new StringBuffer();
				}
			}
			else if(localName.equalsIgnoreCase("Photo")){
				// Photo uses its own flag, so its Name, Relative and SHA children are buffered
				// even outside the generic file elements.
				isPhoto = true;
				sha = null;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String name) {
			
			if ( localName.equalsIgnoreCase("VER")) {
					//do nothing
			}
			else if(localName.equalsIgnoreCase("Route")){
				route = false;
			}
			else if(localName.equalsIgnoreCase("Label")){
				if(route){
					// Only the exact configured label, or any label under auto-update, selects a
					// route.
					goodRoute = mConf.getLabel().equals(buffer.toString()) || mAutoUpdate;
					buffer = null;
				}
			}		
			else if(localName.equalsIgnoreCase("Audio")
					|| localName.equalsIgnoreCase("HTML") 
					|| localName.equalsIgnoreCase("Krpano")
					|| localName.equalsIgnoreCase("Info")
					|| localName.equalsIgnoreCase("Game")
					|| localName.equalsIgnoreCase("CoverflowImage")
					|| localName.equalsIgnoreCase("ThumbnailListImage")
					|| localName.equalsIgnoreCase("Marker")
					|| localName.equalsIgnoreCase("Model")
					|| localName.equalsIgnoreCase("Image")
					|| localName.equalsIgnoreCase("Text")){
				if( goodRoute && filename != null && relativePath != null){
					mFiles.add(new DataFile(filename,relativePath,sha));

					
					if(filename.contains(".mp3")){
						// Each audio file brings a text page with the same SHA. Example: "g1.mp3"
						// in "audio/fr/" adds "g1.html" in "html/fr/". replace changes every
						// "audio" in the path, not just the folder name.
						mFiles.add(textPage(new DataFile(filename.replace(".mp3", ".html"),relativePath.replace("audio", "html"),sha)));
						File listThumbFile = new File(filename+"_listThumbnail.png");
						File cfThumbFile = new File(filename+"_coverFlowThumbnail.png");
						if(listThumbFile.exists())
							listThumbFile.delete();
						if(cfThumbFile.exists())
							cfThumbFile.delete();
					}

					Log.e("DEBUG", "filename " + filename + " / imagesDirHTMLDownloaded " + imagesDirHTMLDownloaded + " / localName " + localName);
					// Only an HTML element whose file name contains ".html" triggers the listing,
					// and only once per document.
					if( filename.contains(".html") && !imagesDirHTMLDownloaded && localName.equalsIgnoreCase("HTML")){
						// list the images directory of the HTML content
						HttpClient httpclient = new DefaultHttpClient();
						// Lists the images folder beside the HTML content. A failed request leaves
						// html empty, so no images are added.
						String url = mConf.getDataURL()+ relativePath + "images/";
						HttpGet get = new HttpGet(url);
					    HttpResponse response = null;
					    HttpEntity entity = null;
						try {
							response =  httpclient.execute(get);
							Log.e("DEBUG",response.getStatusLine().toString());
							entity = response.getEntity();
							
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						String html = "";
						try {
							if (entity != null)
								html = EntityUtils.toString(entity);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						
						// The lazy group captures each quoted href value in turn. Example:
						// href="a.png" yields a.png.
						Pattern pattern = Pattern.compile("href=\"(.*?)\"");
						Matcher matcher = pattern.matcher(html);
						
						matcher.matches();
						while (matcher.find()) {
							String res = matcher.group(1);
							
							// Values with a slash, such as folder or parent links, are ignored.
							// Only names containing .png or .jpg are added, and they carry the
							// HTML file's SHA.
							if(!res.contains("/")){
								Log.e("DEBUG", "image = " + relativePath + "images/" + res);
								if(res.contains(".png") || res.contains(".jpg"))
									mFiles.add(new DataFile(res,relativePath+ "images/",sha));
							}
							
						}
						
						// Set even when the listing failed, so it is not retried for this
						// document.
						imagesDirHTMLDownloaded = true;
						
					}

				}	
				isFile = false;
			}
			else if(localName.equalsIgnoreCase("Video")){
				
				// Partial downloads drop videos and their companion pages entirely.
				if( !mPartialDownload && goodRoute && filename != null && relativePath != null){
					mFiles.add(new DataFile(filename,relativePath,sha));
					
					if(filename.contains(".mp4")){
						// Example: "v1.mp4" in "video/en/" adds text page "v1.html" in "html/en/"
						// with the video's SHA.
						mFiles.add(textPage(new DataFile(filename.replace(".mp4", ".html"),relativePath.replace("video", "html"),sha)));
					}
					if(filename.contains(".m4v")){
						mFiles.add(textPage(new DataFile(filename.replace(".m4v", ".html"),relativePath.replace("video", "html"),sha)));
					}
		
				}	
				isFile = false;
			}
			else if(localName.equalsIgnoreCase("Name")){
				if(goodRoute && isFile){
					filename = buffer.toString();
					buffer = null;
				}
				else if(goodRoute && isPhoto){
					filename = buffer.toString();
					buffer = null;
				}
			}
			else if(localName.equalsIgnoreCase("Relative")){
				if(goodRoute && isFile){
					// Backslashes become slashes, so a path like "audio\fr\" builds a valid URL
					// and file path.
					relativePath = buffer.toString().replace("\\", "/");
					buffer = null;
				}
				else if(goodRoute && isPhoto){
					relativePath = buffer.toString().replace("\\", "/");
					buffer = null;
				}
			}
			else if(localName.equalsIgnoreCase("SHA")){
				if(goodRoute && (isFile || isPhoto)){
					sha = buffer.toString();
					buffer = null;
				}
			}
			else if(localName.equalsIgnoreCase("Photo")){
				// Photo files are emitted like the others but close their own flag.
				if( goodRoute && filename != null && relativePath != null){
					mFiles.add(new DataFile(filename,relativePath,sha));
				}	
				isPhoto = false;
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			if(buffer != null){
				buffer.append(ch, start, length);
			}
			
		}
		
	}
	
	/**
	 * Read the sha file
	 * 
	 * @return a map of file url / sha
	 */
	public HashMap<String, String> readShaFile() {
		
		HashMap<String, String> map = null;
		// Named SHASH in the site directory, the same path writeShaFile writes.
		File mapFile = new File(mConf.getSiteDirString() +"/SHASH");
		if(mapFile.exists()){
			try {
				FileInputStream fileInput = new FileInputStream(mapFile);
				ObjectInputStream input = new ObjectInputStream (fileInput);
				map = (HashMap<String, String>) input.readObject();
				input.close();
				fileInput.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(map == null){
			map = new HashMap<String, String>();
		}
		return map;
	}
	
	/**
	 * Write the sha map file
	 * @param shaFile the map of file url / sha
	 */
	public void writeShaFile(HashMap<String, String> shaFile) {

		
		File mapFile = new File(mConf.getSiteDirString() +"/SHASH");
		try{
			FileOutputStream fileOut = new FileOutputStream(mapFile);
			ObjectOutputStream out = new ObjectOutputStream (fileOut);
			out.writeObject(shaFile);
			out.flush();
			out.close();
			fileOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Download the configuration files (ORPHEO, MAPS and CAMINO)
	 * @throws Exception
	 */
	public void downloadConfigFiles(boolean temp) throws Exception{
		List<DataFile> files= new ArrayList<DataFile>(3);
		files.add(new DataFile(mConf.getOrpheoFilename()));
		
		if(mConf.isMapsAvailable())
			files.add(new DataFile(mConf.getMapsFilename()));
		
		files.add(new DataFile(mConf.getCaminoFilename()));
		try{
			downloadFiles(files,false,true,temp);
		}
		catch(Exception e){
			Log.e(TAG, "Download XML config files failed : " + e.getMessage());
			throw e;
		}
		Log.v(TAG," Config files downloaded");	
	}
	
	/**
	 * Get all files ORPHEO and MAPS files are needed
	 * @return files to be downloaded
	 * @throws Exception
	 */
	public List<DataFile> getAllfilesToDownload(boolean temp) throws Exception{
		List<DataFile> filesToDL = new ArrayList<DataFile>();
		List<DataFile> files = new ArrayList<DataFile>();
		try{
			List<DataFile> orpheoFiles = getOrpheoFiles(temp);
			files.addAll(orpheoFiles);
			if(mConf.isMapsAvailable()){
				List<DataFile> mapsFiles = getMapsFiles(temp);
				files.addAll(mapsFiles);
			}
		}
		catch(Exception e){
			Log.e(TAG, "Reading XML config files failed : " + e.getMessage());
			throw e;
		}
		Log.v("","file size " + files.size());
		//check if ther are no duplicate name
		

		for(int i=0;i<files.size();i++){
			String filePath1 = files.get(i).getRelativePath()+files.get(i).getName();
			boolean hasTheSame = false;
			// Compares each file against every file kept so far, so the cost grows with the square
			// of the list size.
			for(int j=0;j<filesToDL.size();j++){
				String filePath2 = filesToDL.get(j).getRelativePath()+filesToDL.get(j).getName();
				if(filePath2.equals(filePath1)){
					hasTheSame = true;
				}
			}
			if(!hasTheSame){
				filesToDL.add(files.get(i));
			}
		}
		
		Log.v("","file size without duplicate name : " + filesToDL.size());
		
		return filesToDL;
	}
	
	/**
	 * Download the XML ORPHEO and MAPS files in a temporary file
	 * And check if one file has a sha != to old one
	 * @return true if there are new data available
	 * @throws Exception
	 */
	public boolean isNewDataAvailable() throws Exception{
		boolean isNew = false;
		shaFile = readShaFile();
		//download new ORPHEO and MAPS file in a temp file
		downloadConfigFiles(true);
		//parsing new XML files
		List<DataFile> files = getAllfilesToDownload(true);
		//for each file with a sha, check if the sha has changed
		for (DataFile file : files){
			
			
			StringBuilder builder = new StringBuilder();
			builder.append(mConf.getDataURL());
			if (file.getRelativePath() != null)
				builder.append(file.getRelativePath());
			builder.append(file.getName());
			
			URL fileURL = new URL(builder.toString());
			String url = fileURL.toString();
			// A file counts as new when its SHA is non-null and differs from, or is missing in,
			// the map. Example: stored "ab12" with listed "cd34" is new; a listed SHA of null
			// never is.
			if(!(shaFile.containsKey(url) && shaFile.get(url) != null && shaFile.get(url).equals(file.getSha())
					|| file.getSha() == null)){

				isNew = true;
				
			}
		}
		return isNew;
		
	}
	


}
