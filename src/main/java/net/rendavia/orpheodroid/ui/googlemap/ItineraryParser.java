/*
 * Turns a directions source into a route; Itinerary builds a URL-based parser and calls parse.
 */
package net.rendavia.orpheodroid.ui.googlemap;

public interface ItineraryParser {

		public ItineraryRoute parse();
		
}
