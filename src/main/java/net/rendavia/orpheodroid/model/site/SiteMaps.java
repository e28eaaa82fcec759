/*
 * Builds the site's list of Map objects from its maps XML file with a DOM parser. load empties the
 * list and, when the site configuration marks maps as available, processMapsFile parses the file.
 * It selects the Route whose Label equals the configured label, or else the one labelled
 * [Default]. It turns each Map under that route's Maps element into a Map with its title, image,
 * corner GPS positions and Tag list. Each Tag carries images, a position, a POI or map link,
 * trigger radii and a Behaviour; callers read maps by index through getMap or as the whole list.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.model.map.GPSPosition;
import net.rendavia.orpheodroid.model.map.ImagePosition;
import net.rendavia.orpheodroid.model.map.Map;
import net.rendavia.orpheodroid.model.map.MapLink;
import net.rendavia.orpheodroid.model.map.NormalizedPosition;
import net.rendavia.orpheodroid.model.map.PoiLink;
import net.rendavia.orpheodroid.model.map.Tag;
import net.rendavia.orpheodroid.model.map.TagLink;
import net.rendavia.orpheodroid.model.map.TagPosition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps data model subclass: holds the model for loading the available maps
 */
public class SiteMaps extends Model {
	
	/**
	 * Debugging tag
	 */
	final static String TAG = "SiteMaps";

	/**
	 * The site configuration object mapped to the current model
	 */
	private SiteConf mConf;
	
	/**
	 * The list of available maps for the current site
	 */
	private List<Map> mMaps;


	
	/**
	 * The list starts empty; only load adds maps to it.
	 */
	public SiteMaps (SiteConf conf, Context ctx) {
		mConf = conf;
		mMaps = new ArrayList<Map>();
	}

	/**
	 * Returns a reference to a given map object
	 * @param id the id of the map in the maps list
	 * @return Map the requested map object
	 */
	public Map getMap(int id) {
		Map result = null;
		// Out-of-range ids, whether negative or at least the size, give null instead of throwing,
		// e.g. id 2 with two maps returns null.
		if (id >= 0 && id < mMaps.size())
			result = mMaps.get(id);
		return result;
	}
	
	/**
	 * Index of behaviour of tag on GPS localisation 
	 */
	public enum Behaviour {
		/**
		 * Set from a Tag's Behaviour text: "PromptUser", "PlayPOI" and "DoNothing" select these
		 * three values, matched case-sensitively; any other text, or no Behaviour element, leaves
		 * the tag's behaviour null.
		 */
		PROMPT_USER,
		PLAY_POI,
		DO_NOTHING,
	}	
	
	/**
	 * Returns a reference to all available maps as a list
	 * @return List<Map> the list of retrieved maps
	 */
	public List<Map> getAllMaps() {
		// The same list object that load and invalidate clear and refill, so a caller holding it
		// sees those changes.
		return mMaps;
	}

	/**
	 * Invalid and clean the model back to a base non loaded state
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		// Clean the current model from all its data
		mMaps.clear();
		// After this, getMap returns null for every id until load runs again.
		setLoaded(false);
	}

	/**
	 * Main method that loads all available maps
	 */
	@Override
	public void load() throws Exception{
		// Set the model as being in loading state
		setLoading(true);

		// Invalidate current model data
		mMaps.clear();

		// When the configuration reports no maps, the file is not read, and the model still ends
		// up loaded with an empty list.
		try {	
			// Process the maps xml file
			if (mConf.isMapsAvailable)
				processMapsFile();
		} catch (Exception e){
			// The loading state is reset before rethrowing so the model is not left marked as
			// loading; maps added before the failure remain in the list.
			setLoading(false);
			setLoaded(false);
			throw e;
		}
	
		// End of the loading process, set the model as being loaded
		setLoading(false);
		setLoaded(true);
	}


	/**
	 * Process the maps XML file
	 * @throws Exception Raises any exception that could happen while processing
	 */
	private void processMapsFile() throws Exception {
		InputStream mapsStream = mConf.
				resourceInputStream(mConf.getMapsFilename(),"./");
		try {
			// A null stream counts as no maps file: nothing is parsed, and load still succeeds
			// with an empty list.
			if (mapsStream != null) {
				DocumentBuilder builder = null;
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				builder = factory.newDocumentBuilder();

				Document dom = builder.parse(mapsStream);

				String activeRouteLabel = mConf.getLabel();
				Element activeRouteTag = null;
				// Matches Route elements at any depth, in document order.
				NodeList routes = dom.getElementsByTagName("Route");

				for (int i = 0; i < routes.getLength(); i++) {
					Element route = (Element)routes.item(i);
					Element routeLabelTag = (Element)route.getElementsByTagName("Label").item(0);
					if (routeLabelTag != null) {
						// The Label needs a text child; the comparison uses that text node
						// exactly, surrounding spaces included.
						String routeLabel = routeLabelTag.getFirstChild().getNodeValue();
						// Matching is exact and case-sensitive, and the first matching route wins.
						if (routeLabel.equals(activeRouteLabel)) {
							activeRouteTag = route;
							break;
						}
					}
				}

				if (activeRouteTag == null) {
					// No route matches the active label: fall back to the [Default] route
					for (int i = 0; i < routes.getLength(); i++) {
						Element route = (Element)routes.item(i);
						Element routeLabelTag = (Element)route.getElementsByTagName("Label").item(0);
						if (routeLabelTag != null) {
							String routeLabel = routeLabelTag.getFirstChild().getNodeValue();
							if (routeLabel.equals("[Default]")) {
								activeRouteTag = route;
								break;
							}
						}
					}
				}

				// If neither the active label nor [Default] is found, no maps are added and no
				// error is raised.
				if (activeRouteTag != null) {
					// The chosen route must contain a Maps element; without one the null
					// dereference fails the load through the catch below.
					Element mapsTag = (Element)activeRouteTag.getElementsByTagName("Maps").item(0);
					// Map elements at any depth under Maps are taken in document order, and that
					// order becomes the index used by getMap.
					NodeList maps = mapsTag.getElementsByTagName("Map");
					
					// Iterate over all maps found
					for (int i = 0; i < maps.getLength(); i++) {
						Element map = (Element)maps.item(i);
						// Details of the map
						
						// Title
						Element mapTitleTag = (Element)map.getElementsByTagName("Title").item(0);
						// The search is recursive, so the first Title may belong to a Tag. It is
						// dropped unless it is a direct child of the Map. For example, with <Map
						// Title="Park"><Tags><Tag><Title>Fountain</Title>, the title becomes
						// "Park" from the attribute.
						if (mapTitleTag != null && mapTitleTag.getParentNode() != map)
							mapTitleTag = null;
						String mapTitle = net.rendavia.orpheodroid.utils.xml.XMLUtils.getNodeValue(mapTitleTag);
						if (mapTitle == null || mapTitle.trim().equals(""))
							mapTitle = map.getAttribute("Title");
						

						// Image refs
						Element mapImageTag = (Element)map.getElementsByTagName("Image").item(0);
						String mapImageName = null;
						String mapImageRelativePath = null;
                        if (mapImageTag != null) {
							Element mapImageNameTag = (Element)mapImageTag.getElementsByTagName("Name").item(0);
							mapImageName = net.rendavia.orpheodroid.utils.xml.XMLUtils.getNodeValue(mapImageNameTag);
							Element mapImageRelativePathTag = (Element)mapImageTag.getElementsByTagName("Relative").item(0);
							// When an Image is present it must hold a Relative element with text,
							// while Name goes through the null-tolerant helper.
							mapImageRelativePath = mapImageRelativePathTag.getFirstChild().getNodeValue();
                        }

                        // Show user
                        Element mapShowUserTag = (Element)map.getElementsByTagName("ShowUser").item(0);
						boolean mapShowUser = false;
						if (mapShowUserTag != null) {
							// Only the exact text "Enabled" gives true; other text or a missing
							// ShowUser gives false.
							mapShowUser = "Enabled".equals(mapShowUserTag.getFirstChild().getNodeValue());
                        }

                        // Bottom Left
                        Element mapBottomLeftTag = (Element)map.getElementsByTagName("BottomLeft").item(0);
                        // Only three corners are read. Each stays null when its element or its
                        // GPSCoord is absent, and GPSPosition takes longitude before latitude.
                        GPSPosition mapBottomLeft = null;
                        if (mapBottomLeftTag != null) {
							Element bottomLeftCoordTag = (Element)mapBottomLeftTag.getElementsByTagName("GPSCoord").item(0);
							if (bottomLeftCoordTag != null) {
								// A GPSCoord without Longitude or Latitude text, or with a
								// non-numeric value, fails the whole load.
								double longitude = Double.parseDouble(bottomLeftCoordTag.getElementsByTagName("Longitude").item(0).getFirstChild().getNodeValue());
								double latitude = Double.parseDouble(bottomLeftCoordTag.getElementsByTagName("Latitude").item(0).getFirstChild().getNodeValue());
								mapBottomLeft = new GPSPosition(longitude, latitude);
							}
                        }

                        // Bottom Right
                        Element mapBottomRightTag = (Element)map.getElementsByTagName("BottomRight").item(0);
                        GPSPosition mapBottomRight = null;
                        if (mapBottomRightTag != null) {
							Element bottomRightCoordTag = (Element)mapBottomRightTag.getElementsByTagName("GPSCoord").item(0);
							if (bottomRightCoordTag != null) {
								double longitude = Double.parseDouble(bottomRightCoordTag.getElementsByTagName("Longitude").item(0).getFirstChild().getNodeValue());
								double latitude = Double.parseDouble(bottomRightCoordTag.getElementsByTagName("Latitude").item(0).getFirstChild().getNodeValue());
								mapBottomRight = new GPSPosition(longitude, latitude);
							}
                        }

                        // Top Left
                        Element mapTopLeftTag = (Element)map.getElementsByTagName("TopLeft").item(0);
                        GPSPosition mapTopLeft = null;
                        if (mapTopLeftTag != null) {
							Element topLeftCoordTag = (Element)mapTopLeftTag.getElementsByTagName("GPSCoord").item(0);
							if (topLeftCoordTag != null) {
								double longitude = Double.parseDouble(topLeftCoordTag.getElementsByTagName("Longitude").item(0).getFirstChild().getNodeValue());
								double latitude = Double.parseDouble(topLeftCoordTag.getElementsByTagName("Latitude").item(0).getFirstChild().getNodeValue());
								mapTopLeft = new GPSPosition(longitude, latitude);
							}
                        }
                        
                        // Tags
                        List<Tag> tags = null;
                        // No Tags element leaves tags null, while a Tags element with no Tag
                        // children gives an empty list.
                        Element mapTagTags = (Element)map.getElementsByTagName("Tags").item(0);
                        if (mapTagTags != null) {
							NodeList tagList = mapTagTags.getElementsByTagName("Tag");
							tags = new ArrayList<Tag>(tagList.getLength());
							if (tagList != null) {
								for (int j = 0; j < tagList.getLength(); j++) {
									Element currentTagTag = (Element)tagList.item(j);
									
									// Image refs
									Element currentTagImageTag = (Element)currentTagTag.getElementsByTagName("Image").item(0);
									String tagImageName = null;
									String tagImageRelativePath = null;
									if (currentTagImageTag != null) {
										Element tagImageNameTag = (Element)currentTagImageTag.getElementsByTagName("Name").item(0);
										tagImageName = net.rendavia.orpheodroid.utils.xml.XMLUtils.getNodeValue(tagImageNameTag);
										Element tagImageRelativePathTag = (Element)currentTagImageTag.getElementsByTagName("Relative").item(0);
										tagImageRelativePath = tagImageRelativePathTag.getFirstChild().getNodeValue();
									}
								

                                    // TouchDownImage refs
                                    Element currentTagTouchdownImageTag = (Element)currentTagTag.getElementsByTagName("TouchDownImage").item(0);
									String tagTouchdownImageName = null;
									String tagTouchdownImageRelativePath = null;
									if (currentTagTouchdownImageTag != null) {
										Element tagTouchdownImageNameTag = (Element)currentTagTouchdownImageTag.getElementsByTagName("Name").item(0);
										tagTouchdownImageName = net.rendavia.orpheodroid.utils.xml.XMLUtils.getNodeValue(tagTouchdownImageNameTag);
										Element tagTouchdownImageRelativePathTag = (Element)currentTagTouchdownImageTag.getElementsByTagName("Relative").item(0);
										tagTouchdownImageRelativePath = tagTouchdownImageRelativePathTag.getFirstChild().getNodeValue();
									}
									
									// Position
									Element currentTagPositionTag = (Element)currentTagTag.getElementsByTagName("Position").item(0);
									TagPosition tagPosition = null;
									// NormalizedCoord, GPSCoord and ImageCoord are checked in that
									// order, and each found one replaces the previous; e.g. a
									// Position with both NormalizedCoord and ImageCoord yields an
									// ImagePosition.
									if (currentTagPositionTag != null) {
										// Normalized Coord
										Element currentTagNormCoordTag = (Element)currentTagPositionTag.getElementsByTagName("NormalizedCoord").item(0);
										if(currentTagNormCoordTag != null) {
											float normX = Float.parseFloat(currentTagNormCoordTag.getElementsByTagName("X").item(0).getFirstChild().getNodeValue());
											float normY = Float.parseFloat(currentTagNormCoordTag.getElementsByTagName("Y").item(0).getFirstChild().getNodeValue());
											tagPosition = new NormalizedPosition(normX, normY);
										}
										
										// GPS Coord
										Element currentTagGPSCoordTag = (Element)currentTagPositionTag.getElementsByTagName("GPSCoord").item(0);
										if(currentTagGPSCoordTag != null) {
											double longitude = Double.parseDouble(currentTagGPSCoordTag.getElementsByTagName("Longitude").item(0).getFirstChild().getNodeValue());
											double latitude = Double.parseDouble(currentTagGPSCoordTag.getElementsByTagName("Latitude").item(0).getFirstChild().getNodeValue());
											tagPosition = new GPSPosition(longitude, latitude);
										}
										
										// Image Coord
										Element currentTagImageCoordTag = (Element)currentTagPositionTag.getElementsByTagName("ImageCoord").item(0);
										if(currentTagImageCoordTag != null) {
											// Image coordinates are parsed as integers, so "12.5"
											// fails the load, whereas normalized ones are floats.
											int imageX = Integer.parseInt(currentTagImageCoordTag.getElementsByTagName("X").item(0).getFirstChild().getNodeValue());
											int imageY = Integer.parseInt(currentTagImageCoordTag.getElementsByTagName("Y").item(0).getFirstChild().getNodeValue());
											tagPosition = new ImagePosition(imageX, imageY);
										}
									}

									TagLink tagLink = null;
									// Poi link
                                    Element currentTagPoiLinkTag = (Element)currentTagTag.getElementsByTagName("Poi_link").item(0);
									if(currentTagPoiLinkTag != null) {
										int poiLink = Integer.parseInt(currentTagPoiLinkTag.getFirstChild().getNodeValue());
										tagLink = new PoiLink(poiLink);
									}
									
									// Poi title
									String tagTitle = null;
                                    Element currentTagTitleTag = (Element)currentTagTag.getElementsByTagName("Title").item(0);
									if(currentTagTitleTag != null) {
										tagTitle = currentTagTitleTag.getFirstChild().getNodeValue();
									}

									// Map link
                                    Element currentTagMapLinkTag = (Element)currentTagTag.getElementsByTagName("Map_link").item(0);
									// Checked after Poi_link, so a Tag that has both ends up with
									// a MapLink.
									if(currentTagMapLinkTag != null) {
										int mapLink = Integer.parseInt(currentTagMapLinkTag.getFirstChild().getNodeValue());
										tagLink = new MapLink(mapLink);
									}
									
									// inner radius
                                    int innerRadius = mConf.getSiteInnerRadius();
                                    Element currentTagInnerRadiusTag = (Element)currentTagTag.getElementsByTagName("InnerRadius").item(0);
									if(currentTagInnerRadiusTag != null) {
										innerRadius = Integer.parseInt(currentTagInnerRadiusTag.getFirstChild().getNodeValue());
									}
                                    
									// outer radius
                                    int outerRadius = mConf.getSiteOuterRadius();
                                    Element currentTagOuterRadiusTag = (Element)currentTagTag.getElementsByTagName("OuterRadius").item(0);
									if(currentTagOuterRadiusTag != null) {
										outerRadius = Integer.parseInt(currentTagOuterRadiusTag.getFirstChild().getNodeValue());
									}
                                    
									// Determine the tag behaviour on GPS location
									Behaviour behaviour = null;
                                    Element currentTagBehaviourTag = (Element)currentTagTag.getElementsByTagName("Behaviour").item(0);
									if(currentTagBehaviourTag != null) {
										String behaviourStr = currentTagBehaviourTag.getFirstChild().getNodeValue();
										if(behaviourStr.equals("PromptUser")) {
											behaviour = Behaviour.PROMPT_USER;
										} else if(behaviourStr.equals("PlayPOI")) {
											behaviour = Behaviour.PLAY_POI;
										} else if(behaviourStr.equals("DoNothing")) {
											behaviour = Behaviour.DO_NOTHING;
										}
									}
									
									// Create and add the Tag
									tags.add(new Tag(tagImageName, tagImageRelativePath,
											tagTouchdownImageName, tagTouchdownImageRelativePath,
											tagLink, tagPosition, tagTitle, innerRadius, outerRadius, behaviour));									
								}
							}
                        }
                        
                        // Create and add the map
						mMaps.add(new Map(
								mapTitle, 
								mapImageName, mapImageRelativePath, 
								tags, 
								mapShowUser, 
								mapBottomLeft, mapBottomRight, mapTopLeft));
					}
				}
			}
		} catch (Exception e) {
			// The failure is logged and rethrown to load, and the finally block closes the stream
			// on both paths.
			Log.w(TAG, "Failed to load map file");
			throw e;
		} finally {
			if (mapsStream != null)
				mapsStream.close();
		}
		
	}
}
