package net.rendavia.orpheodroid.model.site;

import android.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.model.Waypoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SiteWaypoints extends Model {
	
	public enum Behaviour {
		PROMPT_USER,
		PLAY_POI,
		DO_NOTHING
	};

	// Site waypoints configuration
	private Behaviour mBehaviour;
	private boolean mAudioSignal;
	private List<Waypoint> mWaypoints;
	
	// The site configuration
	private SiteConf mConf;
	
	// Site Waypoints Listener
	private List<ISiteWaypointsListener> mListener;
	
	public SiteWaypoints(SiteConf conf) {
		this.mConf = conf;
		this.mWaypoints = new ArrayList<Waypoint>();
		this.mListener = new ArrayList<ISiteWaypointsListener>();
		this.mBehaviour = Behaviour.DO_NOTHING;
		this.mAudioSignal = false;
	}

	public Behaviour getBehaviour() {
		return mBehaviour;
	}
	
	public boolean isAudioSignal() {
		return mAudioSignal;
	}
	
	
	public List<Waypoint> getListWaypoints() {
		return mWaypoints;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		mWaypoints.clear();
		// Listeners are dropped along with the data, so none remain after invalidation.
		mListener.clear();
		mBehaviour = Behaviour.DO_NOTHING;
		mAudioSignal = false;
		setLoaded(false);
	}
	
	@Override
	public void load() {
		setLoading(true);
		mWaypoints.clear();
		
		// Process waypoints declaration file and fill waypoints list
		processCaminoFile();
		setLoading(false);
		setLoaded(true);
	}
	
	/**
	 * Perform load the camino route file from the site resources
	 */
	private void processCaminoFile() {
		// Open camino file and parse if any
		InputStream caminoFile =  mConf.resourceInputStream(mConf.getCaminoFilename(), "./");
		// Without a file nothing is parsed, and the list stays empty.
		if(caminoFile!=null) {
			// Init XML Parser
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;
			try {
				dBuilder = dbFactory.newDocumentBuilder();
				Document dom = dBuilder.parse(caminoFile);
				
				// Process general setting section: Behaviour
				Element behaviourElt = (Element) dom.getElementsByTagName("Behaviour").item(0);
				if(behaviourElt != null) {
					// An element with no text makes getFirstChild return null. The resulting
					// exception ends parsing and keeps any waypoints added so far.
					String behaviour = behaviourElt.getFirstChild().getNodeValue();
					// An unknown value leaves the behaviour unchanged.
					if (behaviour.equals("PromptUser"))
						mBehaviour = Behaviour.PROMPT_USER;
					else if (behaviour.equals("PlayPOI"))
						mBehaviour = Behaviour.PLAY_POI;
					else if (behaviour.equals("DoNothing"))
						mBehaviour = Behaviour.DO_NOTHING;
				}

				// Process general setting section: Audio Signal
				Element audioSignalElt = (Element) dom.getElementsByTagName("AudioSignal").item(0);
				if(audioSignalElt != null) {
					String audioSignal = audioSignalElt.getFirstChild().getNodeValue();
					// Only the exact text "Enabled" turns the signal on.
					mAudioSignal = audioSignal.equals("Enabled") ? true : false;
				}
				
				
				// Waypoints file contain several routes, find the one for current active language.
				// If not found, check for route labeled "[Default]" and fallback to it.
				// If neither are found, route is invalid (return)
				String activeRoute = mConf.getLanguage();
				Element activeRouteElt = null;
				NodeList routesListElt = dom.getElementsByTagName("Route");
				// The first route whose label equals the language exactly wins, and "[Default]" is
				// used only when none matches. getElementsByTagName searches all descendants, so a
				// Label nested deeper also counts.
				for(int i=0; i<routesListElt.getLength(); i++) {
					Element routeElt = (Element) routesListElt.item(i);

					// Get route label
					Element labelElt = (Element) routeElt.getElementsByTagName("Label").item(0);
					if(labelElt != null) {
						String label = labelElt.getFirstChild().getNodeValue();
						if(label.equals(activeRoute)) 
						{
							activeRouteElt = routeElt;
							break;
						}
					}
				}
				
				// Did not found matching active route so fallback to default route
				if(activeRouteElt == null) {
					for(int i=0; i<routesListElt.getLength(); i++) {
						Element routeElt = (Element) routesListElt.item(i);

						// Get route label
						Element labelElt = (Element) routeElt.getElementsByTagName("Label").item(0);
						if(labelElt != null) {
							String label = labelElt.getFirstChild().getNodeValue();
							if(label.equals("[Default]")) 
							{
								activeRouteElt = routeElt;
								break;
							}
						}
					}
				}

				// In case of no valid route
				if(activeRouteElt == null)
					return;
							
				// Build waypoints list
				NodeList waypointsListElt = activeRouteElt.getElementsByTagName("Waypoint");
				for(int i=0; i<waypointsListElt.getLength(); i++) {
					Element waypoint = (Element) waypointsListElt.item(i);
					
					// Waypoint data
					String title = null;
					int poiCode = 0;
					double longitude = 0.0;
					double latitude = 0.0;
					float innerRadius = 0.0f;
					float outerRadius = 0.0f;
					boolean initiallyEnabled = false;
					boolean autoDisable = false;
					
					// Readout title
					Element titleElt = (Element) waypoint.getElementsByTagName("Title").item(0);
					if(titleElt != null) {
						title = titleElt.getFirstChild().getNodeValue();
					}

					// Readout poi code number
					Element poiElt = (Element) waypoint.getElementsByTagName("POI").item(0);
					if(poiElt != null) {
						// Non-numeric text throws here and stops reading the remaining waypoints.
						poiCode = Integer.parseInt(poiElt.getFirstChild().getNodeValue());
					}
					
					// Readout longitude
					Element longitudeElt= (Element) waypoint.getElementsByTagName("Longitude").item(0);
					if(longitudeElt != null) {
						longitude = Double.parseDouble(longitudeElt.getFirstChild().getNodeValue());
					}
					
					// Readout latitude
					Element latitudeElt= (Element) waypoint.getElementsByTagName("Latitude").item(0);
					if(latitudeElt != null) {
						latitude = Double.parseDouble(latitudeElt.getFirstChild().getNodeValue());
					}
					
					// Readout inner radius
					Element innnerRadiusElt= (Element) waypoint.getElementsByTagName("InnerRadius").item(0);
					if(innnerRadiusElt != null) {
						innerRadius = Float.parseFloat(innnerRadiusElt.getFirstChild().getNodeValue());
					}
					
					// Readout outter radius
					Element outterRadiusElt= (Element) waypoint.getElementsByTagName("OuterRadius").item(0);
					if(outterRadiusElt != null) {
						outerRadius = Float.parseFloat(outterRadiusElt.getFirstChild().getNodeValue());
					}
					
					// Readout initially enabled
					Element initiallyEnabledElt= (Element) waypoint.getElementsByTagName("InitiallyEnabled").item(0);
					if(initiallyEnabledElt != null) {
						// parseBoolean gives true only for "true", ignoring case. Any other text
						// gives false.
						initiallyEnabled = Boolean.parseBoolean(initiallyEnabledElt.getFirstChild().getNodeValue());
					}

					// Readout auto disable
					Element autoDisableElt= (Element) waypoint.getElementsByTagName("AutoDisable").item(0);
					if(autoDisableElt != null) {
						autoDisable = Boolean.parseBoolean(autoDisableElt.getFirstChild().getNodeValue());
					}

					// Create a new waypoint with given values and add it
					// to waypoints list
					Location location = new Location("");
					location.setLongitude(longitude);
					location.setLatitude(latitude);
					Waypoint newWaypoint = new Waypoint(title, poiCode, location, innerRadius, outerRadius, initiallyEnabled, autoDisable);
					
					mWaypoints.add(newWaypoint);
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
