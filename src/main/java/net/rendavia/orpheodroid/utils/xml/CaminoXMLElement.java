/*
 * Declares only public String constants, with no methods or state; each value is fixed text,
 * mostly equal to its own field name. Being compile-time constants, their values are copied into
 * every class that reads them, so a changed value needs those classes rebuilt.
 */
package net.rendavia.orpheodroid.utils.xml;

public class CaminoXMLElement {

	public final static String Title = "Title";
	/**
	 * The value differs from the field name in case and spelling, so search by the value, not the
	 * name.
	 */
	public final static String CaminoProject = "CAMINO_PROJECT";
	public final static String Waypoint = "Waypoint";
	public final static String AudioSignal = "AudioSignal";
	public final static String Label = "Label";
	public final static String Latitude = "Latitude";
	public final static String Longitude = "Longitude";
	/**
	 * The square brackets are part of the text.
	 */
	public final static String DefaultRouteLabel = "[Default]";
	public final static String Route = "Route";
	public final static String EnableBy = "EnableBy";
	
	public final static String DoNothing = "DoNothing";
	public final static String PromptUser = "PromptUser";
	public final static String PlayPOI = "PlayPOI";
	
	public final static String POI = "POI";
	public final static String AutoDisable = "AutoDisable";
	public final static String InitiallyEnabled = "InitiallyEnabled";	
	public final static String Version = "VER";
	public final static String Enabled = "Enabled";
	
	public final static String Behaviour = "Behaviour";
	public final static String InnerRadius = "InnerRadius";
	public final static String OuterRadius = "OuterRadius";
	
	/**
	 * Held as the String "4", not a number.
	 */
	public final static String CURRENT_VERSION_MAJOR = "4";
	
}
