/*
 * Keeps the site's bookmarked codes as an in-memory list of unique Integers, stored as an XML file
 * in the site directory. load parses that file with the inner SAX handler and passes each code
 * through addBookmark, so duplicates are dropped and listeners hear about each new entry. save
 * serializes the whole list back over the same file. addBookmark and removeBookmark notify
 * listeners synchronously, and only when the list actually changes; neither one writes to disk, so
 * callers must call save to keep the change.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.model.Model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fonctionnement:
 * - addBookmark et removeBookmark modifient la liste des favoris en mémoire.
 * - Ces actions envoient un évènement aux listeners (bookmarkAdded / bookmarkRemoved)
 * - save() sauvegarde la liste dans le fichier.
 * - Ajouter x fois le même Id ne l'ajoute qu'une seule fois.
 */
public class SiteBookmarks extends Model {
	
    /**
     * Written as the root element's version attribute on save; load does not check it.
     */
    static final String BOOKMARK_VERSION = "1";
    static final String XML_ATR_VERSION = "version";
	static final String XML_ELT_BOOKMARK_PROJECT = "bookmark_project";
	static final String XML_ELT_BOOKMARKS = "bookmarks";
	static final String XML_ELT_CODE = "code";
    public static final String BOOKMARKS_FILENAME = "bookmarks.xml";
    static final String TAG = "SiteBookmarks";

    SiteConf mConf;
    Context mContext;
    List<Integer> mBookmarks;
    /**
     * Called in registration order; a listener added twice is called twice, and changing this list
     * from inside a callback breaks the ongoing iteration.
     */
    List<ISiteBookmarksListener> mBookmarksListener;

    public SiteBookmarks(SiteConf conf, Context context) {
        mConf = conf;
        mContext = context;
        mBookmarks = new ArrayList<Integer>();
        mBookmarksListener = new ArrayList<ISiteBookmarksListener>();
    }

    public void addBookmarkListener(ISiteBookmarksListener listener) {
        mBookmarksListener.add(listener);
    }
    
    public void removeBookmarkListener(ISiteBookmarksListener listener) {
        mBookmarksListener.remove(listener);
    }

    /**
     * Returns the live list, so changes made through it skip the duplicate check and the
     * listeners.
     */
    public List<Integer> getBookmarks() {
        return mBookmarks;
    }

    @Override
    public void load() throws Exception {
        Log.v(TAG, "Load bookmarks");
        setLoading(true);
        // Failures inside this block, such as a missing file, a parse error or a non-numeric code,
        // are logged, empty the list and still mark the model loaded; they are not rethrown.
        try {
            SAXParserFactory fabrique = SAXParserFactory.newInstance();
            SAXParser parseur = fabrique.newSAXParser();
            DefaultHandler handler = new XMLHandler();
            File siteDir = mConf.getSiteDir();
            File bookmarksFile = new File(siteDir, BOOKMARKS_FILENAME);
            InputStream input = new FileInputStream(bookmarksFile);
            if (input != null) {
                try {
                    parseur.parse(input, handler);
                } finally {
                    input.close();
                }
                // Codes are added only after parsing finishes, on top of whatever the list already
                // holds; invalidate is what empties it.
                ArrayList<Integer> entries = ((XMLHandler) handler).getData();
                if (entries != null){
                    for (Integer code : entries) {
                        addBookmark(code);
                    }
                }
            }
        }
        catch(Exception e) {
        	Log.w(TAG, "Failed to load bookmarks");
            mBookmarks.clear();  
        }
        setLoading(false);
        setLoaded(true);
    }
    
    public void save() {
        Log.v(TAG, "Save bookmarks");
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // The whole document is built in memory before the file is opened, so a serializer error
        // leaves the old file untouched. A list holding 12 gives <bookmark_project
        // version="1"><bookmarks><code>12</code></bookmarks></bookmark_project>.
        try {           
	        serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", XML_ELT_BOOKMARK_PROJECT);
            serializer.attribute("", XML_ATR_VERSION, BOOKMARK_VERSION);
            serializer.startTag("", XML_ELT_BOOKMARKS);
            for (Integer code : mBookmarks) {
                serializer.startTag("", XML_ELT_CODE);
                serializer.text(code.toString());
                serializer.endTag("", XML_ELT_CODE);
            }
            serializer.endTag("", XML_ELT_BOOKMARKS);
            serializer.endTag("", XML_ELT_BOOKMARK_PROJECT);
            serializer.endDocument();
            String xml = writer.toString();
        
        	Log.v(TAG, "Bookmarks xml file : "+xml);

            File siteDir = mConf.getSiteDir();
            File bookmarksFile = new File(siteDir, BOOKMARKS_FILENAME);
            
	        // Opening the stream replaces the previous file contents; any error is only logged,
	        // and the in-memory list is kept.
	        FileOutputStream fos = new FileOutputStream(bookmarksFile);
	        fos.write(xml.getBytes());
	        fos.close();
        }
        catch(Exception e) {
        	Log.w(TAG, "Failed to save bookmarks");
            // On n'enregistre pas, tant pis, ca sera perdu :) 
        }
    }
	
	public void addBookmark(Integer code) {
		// contains compares with equals, so an equal value in another Integer instance still
		// counts as a duplicate.
		if (!mBookmarks.contains(code)) {
			mBookmarks.add(code);
			for (ISiteBookmarksListener listener : mBookmarksListener) {
				listener.bookmarkAdded(code);
			}
		}
	}
	
	public void removeBookmark(Integer code) {
		if (mBookmarks.contains(code)) {
			// code is an Integer, so this calls remove(Object) and deletes the matching value; an
			// int argument would select remove(int) and delete by index instead.
			mBookmarks.remove(code);
			for (ISiteBookmarksListener listener : mBookmarksListener) {
				listener.bookmarkRemoved(code);
			}
		}
	}
	
	public boolean isBookmarked(int code) {
		return mBookmarks.contains(code);
	}

    @Override
    public void invalidate() {
        // Empties the list without notifying listeners.
        setLoaded(false);       
        mBookmarks.clear();
    } 
	
	/**
	 * Collects the text of every code element as an Integer, wherever that element sits in the
	 * document.
	 */
	private class XMLHandler extends DefaultHandler{

	    private StringBuffer buffer;
	    private ArrayList<Integer> entries;
	     
	    @Override
	    public void processingInstruction(String target, String data) throws SAXException {
	        super.processingInstruction(target, data);
	    }
	 
	    @Override
	    public void startDocument() throws SAXException {
	        super.startDocument();
	        entries = new ArrayList<Integer>();
	    }
	 
	    @Override
	    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
	        // Every start tag opens a new buffer, so a code's text is exactly what follows its own
	        // start tag; whitespace around the number makes Integer.valueOf throw, and load
	        // catches that.
	        buffer = new StringBuffer();
	        if (localName.equalsIgnoreCase(XML_ELT_BOOKMARKS)) { }
	        else if (localName.equalsIgnoreCase(XML_ELT_CODE)) { }
	    }
	 
	    @Override
	    public void endElement(String uri, String localName, String name) throws SAXException {
	        if (localName.equalsIgnoreCase(XML_ELT_CODE)) {
	            entries.add(Integer.valueOf(buffer.toString()));
	            buffer = null;
	        }
	    }
	 
	    @Override
	    public void characters(char[] ch, int start, int length) throws SAXException {
	        String lecture = new String(ch, start, length);
	        if (buffer != null) buffer.append(lecture);
	    }
	    
	    public ArrayList<Integer> getData() {
	        return entries;
	    }

	}



}
