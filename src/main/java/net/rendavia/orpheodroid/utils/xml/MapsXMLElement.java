/*
 * Groups public String constants and nothing else, with no methods or state. Most values equal
 * their field names, while a few, such as Version holding "VER", differ. As compile-time constants
 * they are copied into callers when those are compiled, so a changed value needs the callers
 * rebuilt as well.
 */
package net.rendavia.orpheodroid.utils.xml;

public class MapsXMLElement {

	/**
	 * Lowercase "title" is a separate value from Title further down; the two compare unequal as
	 * Strings, so the case must match exactly.
	 */
	public final static String title = "title";


	public final static String Maps = "Maps";
	public final static String Name = "Name";
	public final static String Version = "VER";
	public final static String Map = "Map";
	public final static String Image = "Image";
	public final static String GPSCoord = "GPSCoord";

	public final static String Position = "Position";
	public final static String Latitude = "Latitude";
	public final static String Longitude = "Longitude";
	public final static String TopLeft = "TopLeft";
	public final static String BottomRight = "BottomRight";
	public final static String BottomLeft = "BottomLeft";

	public final static String ImageCoord = "ImageCoord";
	public final static String NormalizedCoord = "NormalizedCoord";
	public final static String X = "X";
	public final static String Y = "Y";
	public final static String Relative = "Relative";

	public final static String Tags = "Tags";
	public final static String Tag = "Tag";
	public final static String Enabled = "Enabled";
	public final static String Behaviour = "Behaviour";
	public final static String InnerRadius = "InnerRadius";
	public final static String OuterRadius = "OuterRadius";
	public final static String TargetScale = "TargetScale";

	
	public final static String Label = "Label";
	public final static String Route = "Route";
	/**
	 * Same text as CaminoXMLElement.DefaultRouteLabel, brackets included.
	 */
	public final static String DefaultRouteLabel = "[Default]";
	public final static String SHA = "SHA";
	public final static String ShowUser = "ShowUser";
	public final static String ZoomMin = "ZoomMin";
	public final static String ZoomMax = "ZoomMax";

	public final static String Title = "Title";

	public final static String TagScaleMin = "TagScaleMin";
	public final static String TagScaleMax = "TagScaleMax";

	public final static String TouchDownImage = "TouchDownImage";

	public final static String Poi_link = "Poi_link";
	public final static String Map_link = "Map_link";

	/**
	 * Held as a String, not a number: "1" here, against "4" in the Camino and Orpheo constant
	 * classes.
	 */
	public final static String CURRENT_VERSION_MAJOR = "1";

}
