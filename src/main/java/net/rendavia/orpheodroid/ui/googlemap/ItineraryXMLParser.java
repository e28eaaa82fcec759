package net.rendavia.orpheodroid.ui.googlemap;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ItineraryXMLParser
{
	// names of the XML tags
	protected static final String MARKERS = "markers";
	protected static final String MARKER = "marker";
	
	protected URL feedUrl;
	
	protected ItineraryXMLParser(String feedUrl) {
		try {
			// A malformed URL leaves feedUrl null.
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
		}
	}

	/**
	 * Gets an stream from a site providing the directions
	 */
	protected InputStream getInputStream() {
		// Returns null when the connection cannot be opened; otherwise the caller owns and must
		// close the stream.
		InputStream in = null;
		try {
			in = feedUrl.openConnection().getInputStream();			
		} catch (IOException e) {
		}
		return in;
	}
}
