/*
 * Lists public String constants only, with no methods and no state. Most values repeat their field
 * names exactly, case included, while a few such as Version and ChainingCode hold different text.
 * Java copies such compile-time constants into each class that uses them, so changing a value also
 * needs every such class recompiled.
 */
package net.rendavia.orpheodroid.utils.xml;

public class OrpheoXMLElement {
	
	public final static String POI = "POI";
	public final static String Title = "Title";
	public final static String Name = "Name";
	/**
	 * The stored text is the short "VER", the same as Version in the Camino and Maps constant
	 * classes.
	 */
	public final static String Version = "VER";
	public final static String Locale = "Locale";
	
	public final static String Text = "Text";
	public final static String Info = "Info";
	public final static String Photo = "Photo";
	public final static String Video = "Video";
	public final static String Audio = "Audio";
	public final static String Game = "Game";
	public final static String AR = "AR";
	
	public final static String Type = "Type";
	public final static String MatrixID = "MatrixID";
	
	public final static String Scale = "Scale";
	public final static String Translation = "Translation";
	public final static String X = "X";
	public final static String Y = "Y";
	public final static String Z = "Z";
	public final static String Rotation = "Rotation";
	
	public final static String Image = "Image";
	public final static String Relative = "Relative";
	public final static String SHA = "SHA";
	
	public final static String Route = "Route";
	public final static String Marker = "Marker";
	public final static String Disabled = "Disabled";
	/**
	 * Field name and value differ: the text is "ChainingPOICode", with POI inside it.
	 */
	public final static String ChainingCode = "ChainingPOICode";

	public final static String Messages = "Messages";
	
	public final static String CoverflowImage = "CoverflowImage";
	/**
	 * The String "4", matching CaminoXMLElement's value, unlike the "1" in MapsXMLElement.
	 */
	public final static String CURRENT_VERSION_MAJOR = "4";
	
	/**
	 * Four numbered values, 0 through 3; each equals its field name, so the digit is part of the
	 * text.
	 */
	public final static String InfoPOI_0 = "InfoPOI_0";
	public final static String InfoPOI_1 = "InfoPOI_1";
	public final static String InfoPOI_2 = "InfoPOI_2";
	public final static String InfoPOI_3 = "InfoPOI_3";
	
	public final static String HiddenFromUser = "HiddenFromUser";
	public final static String Model = "Model";
	public final static String Enabled = "Enabled";
	public final static String Code = "Code";
	
	public final static String Map = "Map";
	
	public final static String Krpano = "Krpano";
	
	public final static String List = "List";
	public final static String Item = "Item";
	public final static String Label = "Label";
	public final static String Index = "Index";
	public final static String HTML = "HTML";
	
	public final static String ManualChaining = "ManualChaining";
	
	public final static String ThumbnailListImage = "ThumbnailListImage";

	public final static String Diaporama = "Diaporama";

	public final static String GroupTitle = "GroupTitle";

}
