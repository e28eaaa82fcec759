/*
 * Holds one site's configuration, works out which data server to use, and reads and writes the
 * download status kept in status.xml in the site directory. A caller builds SiteConf with a
 * Context, then calls load() to fill every flag and file name from Android resources, and to
 * choose the site directory and data base URLs when the site has no embedded data. getDataURL()
 * probes those base URLs once over HTTP and caches the first that answers. resourceInputStream and
 * resourceFilePath then look for a resource first on local storage, next in the APK assets, and
 * last on that server. readStatus and writeStatus share mDownloadStatus and mLabel, so a status
 * written for one label is found again by reading with that label.
 */
package net.rendavia.orpheodroid.model.site;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;
import net.rendavia.orpheodroid.utils.xml.XMLUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * Site configuration model; the getters return the field defaults declared here until load() has
 * run, and invalidate() clears only the download status, language and flag.
 */
@SuppressLint("DefaultLocale")
public class SiteConf extends Model {
	static final String TAG = "SiteConf";

	/**
	 * readStatus and writeStatus accept a status.xml only when its root version attribute equals
	 * this string exactly; any other value, or a missing one, is treated as unreadable.
	 */
	static final String STATUS_VERSION = "1";
	public static final String STATUS_FILENAME = "status.xml";
	static final String XML_ELT_LANGUAGE = "language";


	/**
	 * NO_DATA is the fallback every failure path in readStatus and writeStatus sets; the names are
	 * also written as text into status.xml and read back through DownloadStatus.valueOf, so
	 * renaming a constant makes older files fail to parse.
	 */
	public enum DownloadStatus {NO_DATA, UP_TO_DATE, NEEDS_UPDATE, INVALID};
	
	/**
	 * Used for resources, assets, connectivity checks, storage paths and to start
	 * SiteConfLoadingActivity, so it must stay valid for the life of this object.
	 */
	protected Context mContext;
	protected DownloadStatus	mDownloadStatus;
	/**
	 * Display name of the chosen language as given by setLanguage; updateLanguageDisplayed maps it
	 * to the two-letter code held in mLanguageDevice.
	 */
	protected String 	mLanguage;
	protected String 	mLanguageDevice;

	protected String	mFlag;

	// Stored in the status.xml
	static final String XML_ELT_STATUS		 	= "status";
	static final String XML_ATR_VERSION		 	= "version";
	static final String XML_ELT_WAY			 	= "way";
	static final String XML_ELT_DOWNLOAD_STATUS = "download_status";
	static final String XML_ELT_TOTAL_SIZE_HEADER = "total_size_header";
	static final String XML_ELT_LABEL		   	= "label";
	static final String XML_ALL_LABELS		   	= "ALL_LABELS";
	/**
	 * Label of the current way; writeStatus stores it in status.xml unless all labels are marked
	 * up to date, and it starts as an empty string rather than null so it can always be
	 * serialized.
	 */
	protected	String 	mLabel = "";

	// Loaded from the site resources
	protected String id = null;
	protected String title = null;
	/**
	 * Candidate base URLs, tried in array order by getDataURL; each is joined directly to file
	 * names, so entries need a trailing slash. It stays null for sites with embedded data.
	 */
	protected String[] dataURL = null;
	/**
	 * Cache of the base URL picked by getDataURL; once set, no further network probing happens,
	 * and invalidate() does not clear it.
	 */
	protected String dataURLChecked = null;
	protected boolean hasEmbeddedData = false;
	protected String orpheoFilename = null;
	protected String caminoFilename = null;
	protected String mapsFilename = null;
	protected String eventsFilename = null;
	protected String newsURL = null;
	protected String newsSubscriptionEmail = null;
	protected String bookmarksEmail = null;
	protected String	mMessage;
	/**
	 * Root for downloaded files and status.xml; chosen in load() only when the site has no
	 * embedded data.
	 */
	protected java.io.File siteDir = null;
	protected int totalSizeSiteHeader = 0;
	protected boolean isMapsAvailable = false;
	protected boolean isListAvailable = false;
	protected boolean isListInfosAvailable = false;
	protected boolean isKeyboardAvailable = false;
	protected boolean isBookmarksAvailable = false;
	protected boolean isQRCodeAvailable = false;
	protected boolean isNewsAvailable = false;
	protected boolean isScoreAvailable = false;

	protected boolean isSiteFitMapToXY = false;
	protected boolean isSiteForceUseAutomaticPOI = false;
	protected boolean isSitePoiCodeAvailable = false;
	protected boolean isSiteUseGoogleMap = false;
	protected boolean isSiteFollowUserPosition = false;
	protected boolean isSiteUseOnlyFirstMapForGPS = false;
	protected boolean isSiteHideResetButton = false;
	protected boolean isSiteUseAnimationList = false;
	protected boolean isSiteBackButtonKillApp = false;
	protected boolean isSiteBackButtonAskConfirmation = false;
	protected boolean isSiteDisableRotationMenu = false;
	protected boolean isSiteUseDefaultAndroidPlayer = false;
	protected boolean isSiteUserPositionDisplayed = false;
	protected boolean isSiteUserPositionEnabled = false;
	/**
	 * Parsed with Double.parseDouble from string resources in load(), so a malformed resource
	 * makes load() throw NumberFormatException.
	 */
	protected double SiteUserPositionLatitude = 0;
	protected double SiteUserPositionLongitude = 0;
	protected boolean isSiteKeyboardDisplayYellowGreenRedButtons = false;
	protected boolean isSiteUseNewKeyboard = false;
	protected int SiteMapMinDistanceAnimePoi = 0;
	protected boolean isSiteZoomPoiLinkPoi = false;
	protected boolean isSiteZoomPoiLinkMap = false;
	protected boolean isSiteHomeVideo = false;
	protected boolean isSiteHomeAudio = false;
	protected boolean isSiteHomeAudioUseFirstPoiAsAudio = false;
	protected boolean isSiteUseLLATracking = false;
	protected String velroraKey = null;
	protected int SiteHomeAudioNbOfImages = 0;
	protected boolean isSiteCopyrightAvailable = false;
	protected boolean isSiteUseLoadingScreenAsBackgroundNews = false;
	protected boolean isSiteDirectlyAnswerGame = false;
	protected boolean isSiteCanReplay = false;
	protected boolean isSiteDisplayTitleCoverflow = false;
	protected boolean isSiteDisplaySubPoiAtEndAudio = false;
	protected boolean isSiteForceUpToDate = false;
	protected boolean isSiteForceGPSBackground = false;
	protected boolean isSiteRestartAppOnError = false;
	protected boolean isSiteForceUseSpeaker = false;
	protected boolean isSiteDisableCoverflow = false;
	protected boolean isSiteUseLargeTab = false;
	protected boolean isSiteUseBigListThumbnail = false;
	protected boolean isSiteDisableForwardBackwardButton = false;
	protected boolean isSiteUseShadeForPoiLinkMap = false;
	protected boolean isSiteUseViewChooseLanguage = false;
	protected boolean isSiteUseAssetBaseURL = false;
	protected boolean isSiteRemoveMapOnStop = false;
	protected boolean isSiteDisableAutoScrollingImage = false;
	protected boolean isSiteDisableDataUpdate = false;
	protected boolean isSiteUserSeveralPositionsEnabled = false;
	protected String SiteGPSBehaviour;
	protected boolean isSiteUseExternalSDCARD = false;
	protected int SiteOuterRadius = 0;
	protected int SiteInnerRadius = 0;
	

	/**
	 * Name of the optional server-side file, fetched from each base URL, that can list other data
	 * server addresses.
	 */
	final String CONFIG_FILENAME = "config.xml";


	public String getSiteGPSBehaviour() {
		return SiteGPSBehaviour;
	}

	public int getSiteInnerRadius() {
		return SiteInnerRadius;
	}
	
	public int getSiteOuterRadius() {
		return SiteOuterRadius;
	}

	public boolean isSiteUserSeveralPositionsEnabled() {
		return isSiteUserSeveralPositionsEnabled;
	}

	/**
	 * Cached from the constructor's Context and read by load(); other methods call
	 * mContext.getResources() directly.
	 */
	protected Resources resources;

	/**
	 * Resets the download status to NO_DATA and drops language and flag, so readStatus and a new
	 * language choice must run again before they are relied on; the cached data URL and the loaded
	 * configuration fields are kept.
	 */
	public void invalidate() {
		super.invalidate();
		mDownloadStatus = DownloadStatus.NO_DATA;
		mLanguage = null;
		mFlag = null;

		setLoaded(false);
	}
	
	public boolean isSiteUseAssetBaseURL() {
		return isSiteUseAssetBaseURL;
	}

	/**
	 * Maps the free-form language name in mLanguage to a two-letter code by lowercase substring
	 * tests in a fixed order, the first match winning, then makes that code the default Locale and
	 * pushes it into the app resources' configuration. For example "Deutsch" contains "de" and not
	 * "nederl", giving de; "Nederlands" skips that branch because of "nederl", then matches "ne"
	 * and gives nl; "Italiano" skips the "al" test because it contains "ital" and reaches "it". A
	 * name matching no test leaves both mLanguageDevice and the locale unchanged.
	 */
	@SuppressLint("DefaultLocale")
	public void updateLanguageDisplayed() {
		Log.e("DEBUG","updateLanguageDisplayed "+mLanguage);
		boolean languageOK = true;
		// Without a language nothing can be chosen, so the loading screen is restarted on top of a
		// cleared task, which needs FLAG_ACTIVITY_NEW_TASK because mContext may not be an
		// Activity.
		if (mLanguage == null) {
			Log.e(TAG,"Error language is null");
			Intent intentStart = new Intent(mContext, SiteConfLoadingActivity.class);
			intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intentStart);
			return;
		}

	    // Order matters: each test only sees names that no earlier branch took, so moving a branch
	    // changes results for names that hold several of these substrings.
	    if (mLanguage.toLowerCase().contains("fr")) {
	        mLanguageDevice = new String("fr");
	    } else
	    if (mLanguage.toLowerCase().contains("cn") || 
	    	mLanguage.toLowerCase().contains("zh") ||
	    	mLanguage.toLowerCase().contains("chi") ||
	    	mLanguage.toLowerCase().contains("manda")) {
	        mLanguageDevice = new String("zh");
	    } else
	    if ((mLanguage.toLowerCase().contains("de") && !mLanguage.toLowerCase().contains("nederl")) ||
	    	(mLanguage.toLowerCase().contains("al") && !mLanguage.toLowerCase().contains("ital")) ||
	    	mLanguage.toLowerCase().contains("ge")) {
	        mLanguageDevice = new String("de");
	    } else
	    if (mLanguage.toLowerCase().contains("en") ||
	    	mLanguage.toLowerCase().contains("us")) {
	        mLanguageDevice = new String("en");
	    } else
	    if (mLanguage.toLowerCase().contains("ne") ||
	    	mLanguage.toLowerCase().contains("du") ||
	    	mLanguage.toLowerCase().contains("nl")) {
	        mLanguageDevice = new String("nl");
	    } else
	    if (mLanguage.toLowerCase().contains("sp")) {
	        mLanguageDevice = new String("es");
	    } else
	    if (mLanguage.toLowerCase().contains("it")) {
	        mLanguageDevice = new String("it");
	    } else
	    if (mLanguage.toLowerCase().contains("pl") ||
	    	mLanguage.toLowerCase().contains("pol")) {
	        mLanguageDevice = new String("pl");
	    } else
	    if (mLanguage.toLowerCase().contains("pt") ||
	    	mLanguage.toLowerCase().contains("po")) {
	        mLanguageDevice = new String("pt");
	    } else
	    if (mLanguage.toLowerCase().contains("ja") ||
	    	mLanguage.toLowerCase().contains("jp")) {
	        mLanguageDevice = new String("en");
	    } else
	    if (mLanguage.toLowerCase().contains("ko") ||
	    	mLanguage.toLowerCase().contains("kr")) {
	        mLanguageDevice = new String("en");
	    } else
	    if (mLanguage.toLowerCase().contains("el") ||
	    	mLanguage.toLowerCase().contains("gr")) {
	        mLanguageDevice = new String("el");
	    } else {
	    	languageOK = false;
	    }
	    
	    // Configuration is built empty with only the locale set before updateConfiguration, so
	    // strings looked up afterwards resolve in the new language.
	    if (languageOK) {
		    Locale locale = new Locale(mLanguageDevice);
		    Locale.setDefault(locale);
		    Configuration config = new Configuration();
		    config.locale = locale;
		    mContext.getResources().updateConfiguration(config, null);
	    }
	}



	/**
	 * Only captures the context and resets state; none of the site settings are available until
	 * load() is called.
	 */
	public SiteConf(Context context) {

		mContext = context;
		mDownloadStatus = DownloadStatus.NO_DATA;
		mLanguage = null;
		mFlag = null;
		this.resources = context.getResources();

	}

	public String getLanguageDevice() {
		return mLanguageDevice;
	}

	public Context getContext() {
		return mContext;
	}

	
	public String getID() {
		return id;
	}
	
	public boolean isSiteDisableDataUpdate() {
		return isSiteDisableDataUpdate;
	}
	
	public boolean isSiteRemoveMapOnStop() {
		return isSiteRemoveMapOnStop;
	}

	public boolean isSiteDisableAutoScrollingImage() {
		return isSiteDisableAutoScrollingImage;
	}
	
	public boolean isSiteUseViewChooseLanguage() {
		return isSiteUseViewChooseLanguage;
	}

	public boolean isSiteUseShadeForPoiLinkMap() {
		return isSiteUseShadeForPoiLinkMap;
	}
		
	public boolean isSiteDisableForwardBackwardButton() {
		return isSiteDisableForwardBackwardButton;
	}
	
	public boolean isSiteDisableCoverflow() {
		return isSiteDisableCoverflow;
	}
	
	public boolean isSiteUseLargeTab() {
		return isSiteUseLargeTab;
	}

	public boolean isSiteUseBigListThumbnail() {
		return isSiteUseBigListThumbnail;
	}
	
	public boolean isSiteForceGPSBackground() {
		return isSiteForceGPSBackground;
	}
	
	public boolean isSiteForceUseSpeaker() {
		return isSiteForceUseSpeaker;
	}

	public boolean isSiteRestartAppOnError() {
		return isSiteRestartAppOnError;
	}
	


	public String getTitle() {
		return title;
	}
	
	public String getNewsURL() {
		return newsURL;
	}
	
	public boolean isMapsAvailable() {
		return isMapsAvailable;
	}
	
	public boolean isListAvailable() {
		return isListAvailable;
	}
	

	public boolean isListInfosAvailable() {
		return isListInfosAvailable;
	}

	public boolean isKeyboardAvailable() {
		return isKeyboardAvailable;
	}
	
	public boolean isBookmarksAvailable() {
		return isBookmarksAvailable;
	}
	
	public boolean isQRCodeAvailable() {
		return isQRCodeAvailable;
	}


	public boolean isNewsAvailable() {
		return isNewsAvailable;
	}
	
	public boolean isScoreAvailable() {
		return isScoreAvailable;
	}
	
	public boolean isFitMapToXY() {
		return isSiteFitMapToXY;
	}
	
	public boolean isForceUseAutomaticPOI() {
		return isSiteForceUseAutomaticPOI;
	}
	
	public boolean isSitePoiCodeAvailable() {
		return isSitePoiCodeAvailable;
	}
	
	public boolean isSiteUseGoogleMap() {
		return isSiteUseGoogleMap;
	}
	
	public boolean isSiteFollowUserPosition() {
		return isSiteFollowUserPosition;
	}
	
	public boolean isSiteUseOnlyFirstMapForGPS() {
		return isSiteUseOnlyFirstMapForGPS;
	}

	public boolean isSiteHideResetButton() {
		return isSiteHideResetButton;
	}

	public boolean isSiteUseAnimationList() {
		return isSiteUseAnimationList;
	}
	
	public boolean isSiteBackButtonKillApp() {
		return isSiteBackButtonKillApp;
	}
	
	public boolean isSiteBackButtonAskConfirmation() {
		return isSiteBackButtonAskConfirmation;
	}
	
	public boolean isSiteDisableRotationMenu() {
		return isSiteDisableRotationMenu;
	}
	
	public boolean isSiteUseDefaultAndroidPlayer() {
		return isSiteUseDefaultAndroidPlayer;
	}
	
	public boolean isSiteDisplaySubPoiAtEndAudio() {
		return isSiteDisplaySubPoiAtEndAudio;
	}
	
	/**
	 * Honours the configured flag only in a debuggable build; in any other build it returns false
	 * whatever the resource says.
	 */
	public boolean isSiteUserPositionDisplayed() {
		if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			// We are in DEBUG mode
			return isSiteUserPositionDisplayed;
		} else {
			// We are not in DEBUG mode
			return false;
		}
	}
	
	/**
	 * Same debuggable-build gate as isSiteUserPositionDisplayed: a non-debuggable build always
	 * reports false.
	 */
	public boolean isSiteUserPositionEnabled() {
		if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			// We are in DEBUG mode
			return isSiteUserPositionEnabled;
		} else {
			// We are not in DEBUG mode
			return false;
		}
	}
	
	public double getSiteUserPositionLatitude() {
		return SiteUserPositionLatitude;
	}
	
	public double getSiteUserPositionLongitude() {
		return SiteUserPositionLongitude;
	}
	
	public boolean isSiteZoomPoiLinkPoi() {
		return isSiteZoomPoiLinkPoi;
	}
	
	public boolean isSiteZoomPoiLinkMap() {
		return isSiteZoomPoiLinkMap;
	}
	
	public boolean isSiteHomeVideo() {
		return isSiteHomeVideo;
	}
	
	public boolean isSiteHomeAudio() {
		return isSiteHomeAudio;
	}
	
	public boolean isSiteHomeAudioUseFirstPoiAsAudio() {
		return isSiteHomeAudioUseFirstPoiAsAudio;
	}
	
	
	
	public int getSiteMapMinDistanceAnimePoi() {
		return SiteMapMinDistanceAnimePoi;
	}
	
	public boolean isSiteUseLLATracking() {
		return isSiteUseLLATracking;
	}
	
	public String getVelroraKey() {
		return velroraKey;
	}
	
	public boolean isSiteUseNewKeyboard() {
		return isSiteUseNewKeyboard;
	}
	
	public boolean isSiteKeyboardDisplayYellowGreenRedButtons() {
		return isSiteKeyboardDisplayYellowGreenRedButtons;
	}
	
	public boolean hasEmbeddedData() {
		return hasEmbeddedData;
	}
	
	public int getSiteHomeAudioNbOfImages() {
		return SiteHomeAudioNbOfImages;
	}
	
	public boolean isSiteCopyrightAvailable() {
		return isSiteCopyrightAvailable;
	}
	
	public boolean isSiteUseLoadingScreenAsBackgroundNews() {
		return isSiteUseLoadingScreenAsBackgroundNews;
	}
	
	public boolean isSiteDirectlyAnswerGame() {
		return isSiteDirectlyAnswerGame;
	}
	
	public boolean isSiteCanReplay() {
		return isSiteCanReplay;
	}

	public boolean isSiteDisplayTitleCoverflow() {
		return isSiteDisplayTitleCoverflow;
	}
	
	/**
	 * Returns the working data base URL, probing the network only on the first successful call and
	 * caching the result in dataURLChecked. For each configured base in order it first fetches
	 * config.xml; if present, the first address listed there whose orpheo file answers HTTP 200
	 * wins. Then it tries the orpheo file on the base itself. Failures return a message text in
	 * place of a URL: "No url available" when no server answers, or the localized no-connection
	 * string when neither Wi-Fi nor mobile is connected; neither message is cached, so a later
	 * call probes again.
	 */
	public String getDataURL() {
		String res;
		mContext.getResources().getBoolean(R.bool.SiteUseUDPServerClient);
		if (dataURLChecked == null) {
			Log.e("DEBUG","data url not already checked");
			// Look for a working data url
			if (isWifiConnected(mContext) || is3GConnected(mContext)) {
				for (int i=0; i<dataURL.length; i++) {
					Log.e(TAG,"Try with url: "+dataURL[i]);
					String orpheoURL = dataURL[i] + getOrpheoFilename();
					String configURL = dataURL[i] + CONFIG_FILENAME;
					// First, try the config file listing other data servers
					if (checkFileExistsOnServer(configURL)) {
						Log.e(TAG,"Config file (server site) found with url: "+configURL);
						try {
						    URL url = new URL(configURL);
						    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
						    String inputLine;
						    String config = "";
						    // The lines are joined without separators, which is enough for XML
						    // whose line breaks carry no meaning.
						    while ((inputLine = in.readLine()) != null) {
			            		config += inputLine;
			            	}
						    in.close();

							try {
								  // External general and parameter entities are switched off
								  // before parsing the downloaded config; parsers that reject
								  // these features are used as they are.
								  SAXParserFactory fabrique = SAXParserFactory.newInstance();
								  try {
									  fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
									  fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								  } catch (Exception e) {
									  // Features not supported by this parser
								  }
								  SAXParser parseur = fabrique.newSAXParser();
								  ConfigXMLHandler handler = new ConfigXMLHandler();
								  InputStream is = new ByteArrayInputStream(config.getBytes( "UTF-8" ));
								  parseur.parse(is,handler);
								  // If the config never opened a dataServerAddresses element, this
								  // list is null and size() throws; the catch below then settles
								  // on dataURL[i] itself without checking its orpheo file.
								  List<String> addresses = handler.getAddresses();
								  for (int j=0; j<addresses.size(); j++) {
									  String orpheoURLOhterServer = addresses.get(j)+getOrpheoFilename();
									  if (checkFileExistsOnServer(orpheoURLOhterServer)) {
										  Log.e(TAG,"Orpheo file found with url: "+orpheoURLOhterServer);
										  dataURLChecked = addresses.get(j);
										  return addresses.get(j);
									  } else {
										  Log.e(TAG,"Orpheo file not found with url: "+orpheoURLOhterServer);
									  }
								  }
							} catch (Exception e) {
									Log.e(TAG,"Failed to parse config file (server side), take default url: "+dataURL[i]);
								dataURLChecked = dataURL[i];
								return dataURL[i];
								}
						} catch (MalformedURLException e) {
		                    Log.i(TAG, "URL "+configURL+" malformed");
		                    e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						Log.e(TAG,"Config file on server side not found with url: "+configURL);
					}

					// Then try the orpheo file on this url
					if (checkFileExistsOnServer(orpheoURL)) {
						Log.e(TAG,"Orpheo file found with url: "+orpheoURL);
						dataURLChecked = dataURL[i];
						return dataURL[i];
					} else {
						Log.e(TAG,"Orpheo file not found with url: "+orpheoURL);
					}
				}
				// Every base failed; the message text is returned and dataURLChecked stays null.
				Log.e(TAG,"no url available");
				res = "No url available";
			} else {
				res = mContext.getResources().getString(R.string.Downloading_noConnection);
			}
		} else {
			res = dataURLChecked;
		}
		
		return res;
		
	}
	
	/**
	 * Reports whether a GET on url answers exactly HTTP 200; any other code, a timeout, a
	 * malformed URL or an I/O error gives false.
	 */
	private boolean checkFileExistsOnServer(String url) {
		  HttpURLConnection con = null;
		  boolean exist;
		  
		  String URLName = url;
		  try
		  {
		    // setFollowRedirects is static, so this turns off redirect following for every
		    // HttpURLConnection created afterwards in the process; a 301 or 302 therefore counts
		    // as missing here.
		    HttpURLConnection.setFollowRedirects(false);
	        con = (HttpURLConnection) new URL(URLName).openConnection();
	        con.setConnectTimeout(3000);
	        con.setReadTimeout(3000);
	        con.setRequestMethod("GET");
	        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        	exist = true;
	        } else {
	        	exist = false;
	        }
	        con.disconnect();
		  }
		  catch (Exception e)
		  {
		    Log.e(TAG,"URL "+URLName+" NOK");
		    e.printStackTrace();
		    if (con != null) {
		    	con.disconnect();
		    }
		    exist = false;
		  }
		return exist;
	}
	
	public boolean getSiteForceUpToDate() {
		return isSiteForceUpToDate;
	}

	public String getOrpheoFilename() {
		return orpheoFilename;
	}
	
	public String getCaminoFilename() {
		return caminoFilename;
	}
	
	public String getMapsFilename() {
		return mapsFilename;
	}
	
	public String getEventsFilename() {
		return eventsFilename;
	}
	
	public String getNewsSubscriptionEmail() {
		return newsSubscriptionEmail;
	}
	
	public String getBookmarksEmail() {
		return bookmarksEmail;
	}
	
	
	public String getLabel() {
		return mLabel;
	}
	
	public void setLabel(String label) {
		mLabel = label;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}
	
	public String getLanguage() {
		return mLanguage;
	}
	
	public void setLanguage(String mLanguage) {
		this.mLanguage = mLanguage;
	}
	
	public String getFlag() {
		return mFlag;
	}
	
	public void setFlag(String mFlag) {
		this.mFlag = mFlag;
	}
	
	public DownloadStatus getDownloadStatus() {
		return mDownloadStatus;
	}
	
	public void setDownloadStatus(DownloadStatus mDownloadStatus) {
		this.mDownloadStatus = mDownloadStatus;
	}


	public void setSiteDir(File siteDir) {
		this.siteDir = siteDir;
	}
	
	/**
	 * Returns a base ending in a slash: the APK asset URL for this site's ID when data is
	 * embedded, otherwise the absolute path of siteDir, which is null until load() has set it.
	 */
	public String getSiteDirString() {
		return hasEmbeddedData() ? "file:///android_asset/" + getID() + "/" : this.siteDir.getAbsolutePath()+"/";
	}
	
	public File getSiteDir() {
		return this.siteDir;
	}
	
	/**
	 * Opens a resource by trying three sources in turn and returns the first stream obtained, or
	 * null if all fail; the caller must close it. The sources are the downloaded file under
	 * siteDir, then the APK assets under the site ID folder when data is embedded, then the data
	 * server.
	 */
	public InputStream resourceInputStream(String resourceName, String relativePath) {
		InputStream inputStream = null;
		
		File siteDir = getSiteDir();
		// XMLUtils.getFilename builds the path relative to siteDir from the relative path and
		// name.
		File resourceFile = new File(siteDir,XMLUtils.getFilename(relativePath, resourceName));
		if (resourceFile.exists()) {
			try {
				inputStream = new FileInputStream(resourceFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Asset paths may not start with "./", so it is stripped; for "./img/" and "a.png" the
		// asset opened is "<ID>/img/a.png".
		if (hasEmbeddedData && inputStream == null) {
			try {
				if (relativePath.startsWith("./")) {
					relativePath = relativePath.substring(2);
				}
				inputStream = mContext.getAssets().open(getID() + "/" + relativePath + resourceName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (inputStream == null) {
			try {
				  URL resourceURL = new URL(new URL(getDataURL()), relativePath + resourceName);
				  inputStream = resourceURL.openStream();
				} catch (MalformedURLException e) {
				  e.printStackTrace();
				} catch (IOException e) {
				  e.printStackTrace();
				}
		}
		return inputStream;
	}
	
	public String resourceFilePath(Poi poi) {

		String filePath = null;
		
		File siteDir = getSiteDir();
		File resourceFile = new File(siteDir,XMLUtils.getFilename(poi.getRelativePath(),poi.getFilename()));
		if (resourceFile.exists()) {
			filePath = resourceFile.getAbsolutePath();
		}
		if (hasEmbeddedData && filePath == null) {
			String relativePath = poi.getRelativePath();
			if (relativePath.startsWith("./")) {
				relativePath = relativePath.substring(2);
			}
			filePath = "file:///android_asset/" + getID() + "/"  + relativePath + poi.getFilename();
		}
		// Here the relative path is appended to the base unchanged, so a leading "./" stays in the
		// server URL.
		if (filePath == null) {
			filePath = getDataURL() + poi.getRelativePath() + poi.getFilename();
		}
		
		return filePath;
	}
	
	/**
	 * Decodes a bitmap only from the APK assets; for a site without embedded data it returns null
	 * without touching disk or network.
	 */
	public Bitmap resourceBitmap(String resourceName, String relativePath) {
		Bitmap res = null;
		if (hasEmbeddedData) {
			if (relativePath.startsWith("./")) {
				relativePath = relativePath.substring(2);
			}
			try {
				InputStream istr = mContext.getAssets().open(getID() + "/" + relativePath + resourceName);
				res = BitmapFactory.decodeStream(istr);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return res;
	}
	
	/**
	 * Sets mDownloadStatus for the given label from status.xml. Embedded sites are always
	 * UP_TO_DATE. A missing file, a version other than STATUS_VERSION, or a status name that is
	 * not a DownloadStatus constant all end in the catch and give NO_DATA.
	 */
	public void readStatus(String label) {
		if (hasEmbeddedData) {
			mDownloadStatus = DownloadStatus.UP_TO_DATE;
		} else {
			try {
			  SAXParserFactory fabrique = SAXParserFactory.newInstance();
			  SAXParser parseur = fabrique.newSAXParser();
			  DefaultHandler handler = new XMLHandler();
	
			  File siteDir = getSiteDir();
	
			  // Load 'status.xml'
			  File statusFile = new File(siteDir, STATUS_FILENAME);
			  InputStream input = new FileInputStream(statusFile);
			  if (input != null) {
			    parseur.parse(input,handler);
			    String version = ((XMLHandler)handler).getVersionCode();
			    // The thrown RuntimeException only serves to reach the catch below, which sets
			    // NO_DATA.
			    if (version == null || !version.equals(STATUS_VERSION)) {
			      Log.e(TAG, "Invalid Status file version : "+version+" != XML_ATR_VERSION");
			      throw new RuntimeException();
			    }
			    List<Way> status = ((XMLHandler)handler).getAllStatus();
					  // Starts from NO_DATA so a file with no way for this label reads as nothing
					  // downloaded.
					  mDownloadStatus = DownloadStatus.NO_DATA;
			    // The loop does not stop at a match, so the last matching way wins. With ways
			    // [UP_TO_DATE for "A", NEEDS_UPDATE for ALL_LABELS], reading label "A" gives
			    // NEEDS_UPDATE. This matters because writeStatus appends new entries at the end.
			    for (int i=0; i<status.size(); i++) {
					  if (status.get(i).label.equals(label) ||
							status.get(i).label.equals(XML_ALL_LABELS)) 
					  {
						  mDownloadStatus = DownloadStatus.valueOf(status.get(i).downloadStatus);
					  }
			    }
			  }
			} catch (Exception e) {
			  Log.e(TAG, "Failed to load site conf status, set default values");
			  mDownloadStatus = DownloadStatus.NO_DATA;
			}
		}
	}
	
	/**
	 * Records mDownloadStatus in status.xml under mLabel, or under ALL_LABELS when
	 * allLabelUpToDate is true. An existing file is re-read and rewritten with all its ways
	 * followed by one new way, so each call grows the file by one entry, and readStatus's
	 * last-match rule makes the newest entry count. Without a file, a new one holding only the new
	 * way is created.
	 */
	public void writeStatus(boolean allLabelUpToDate) {
		File siteDir = getSiteDir();
		File xmlFile = new File(siteDir,SiteConf.STATUS_FILENAME);
		// A readable file is parsed first because the whole document is regenerated; existing ways
		// survive only through this round trip.
		if (xmlFile.exists()) {
			try {
			  SAXParserFactory fabrique = SAXParserFactory.newInstance();
			  SAXParser parseur = fabrique.newSAXParser();
			  DefaultHandler handler = new XMLHandler();
	
			  // Load 'status.xml'
			  InputStream input = new FileInputStream(xmlFile);
			  if (input != null) {
			    parseur.parse(input,handler);
			    String version = ((XMLHandler)handler).getVersionCode();
			    if (version == null || !version.equals(STATUS_VERSION)) {
			      Log.e(TAG, "Invalid Status file version : "+version+" != XML_ATR_VERSION");
			      throw new RuntimeException();
			    }
			    // totalSizeHeader values parsed into these ways are not written back below, so
			    // they do not survive a rewrite.
			    List<Way> status = ((XMLHandler)handler).getAllStatus();
			    // Add the new site download status to file
			    try{
		            XmlSerializer serializer = Xml.newSerializer();
		            StringWriter writer = new StringWriter();
		            serializer.setOutput(writer);
			    	serializer.startDocument("UTF-8", false);
		            serializer.text("\r\n");
		            serializer.startTag("", XML_ELT_STATUS);
		            serializer.attribute("", XML_ATR_VERSION, STATUS_VERSION);
		            serializer.text("\r\n");
		            for (int i=0; i<status.size(); i++) {
			            serializer.startTag("", XML_ELT_WAY);
			            serializer.text("\r\n");
			            serializer.startTag("", XML_ELT_DOWNLOAD_STATUS);
			            serializer.text(status.get(i).downloadStatus);
			            serializer.endTag("", XML_ELT_DOWNLOAD_STATUS);
			            serializer.text("\r\n");
				        serializer.startTag("", XML_ELT_LABEL);
			            serializer.text(status.get(i).label);
			            serializer.endTag("", XML_ELT_LABEL);
			            serializer.text("\r\n");
			            serializer.endTag("", XML_ELT_WAY);
			            serializer.text("\r\n");
		            }
		            
		            // Write the current site label information
		            serializer.startTag("", XML_ELT_WAY);
		            serializer.text("\r\n");
		            serializer.startTag("", XML_ELT_DOWNLOAD_STATUS);
		            serializer.text(mDownloadStatus.toString());
		            serializer.endTag("", XML_ELT_DOWNLOAD_STATUS);
		            serializer.text("\r\n");
			        serializer.startTag("", XML_ELT_LABEL);
			        // ALL_LABELS matches every label in readStatus, so one entry written this way
			        // sets the status for all labels.
			        if (allLabelUpToDate) {
			        	serializer.text(XML_ALL_LABELS);
			        } else {
			        	serializer.text(mLabel);
			        }
			        serializer.endTag("", XML_ELT_LABEL);
		            serializer.text("\r\n");
		            serializer.endTag("", XML_ELT_WAY);
		            serializer.text("\r\n");
		            serializer.endTag("", XML_ELT_STATUS);
		            serializer.endDocument();
		            String xml = writer.toString();
		            // The file is overwritten in place only after the full XML has been built in
		            // memory, so a serializer failure leaves the old file untouched.
		            FileOutputStream fos = new FileOutputStream(xmlFile);
		            fos.write(xml.getBytes());
		            fos.close();
		        } catch(Exception e) {
		            throw new RuntimeException(e);
		        }
			  }
			} catch (Exception e) {
			  Log.e(TAG, "Failed to load site conf status, set default values");
			  mDownloadStatus = DownloadStatus.NO_DATA;
			}
		} else {
			// No stored status, use default
			XmlSerializer serializer = Xml.newSerializer();
            // In this branch a failure is rethrown as RuntimeException to the caller, unlike the
            // existing-file branch above.
            StringWriter writer = new StringWriter();
            try {
	            serializer.setOutput(writer);
	            serializer.startDocument("UTF-8", false);
	            serializer.text("\r\n");
	            serializer.startTag("", XML_ELT_STATUS);
	            serializer.attribute("", XML_ATR_VERSION, STATUS_VERSION);
	            serializer.text("\r\n");
	            serializer.startTag("", XML_ELT_WAY);
	            serializer.text("\r\n");
	            serializer.startTag("", XML_ELT_DOWNLOAD_STATUS);
	            serializer.text(mDownloadStatus.toString());
	            serializer.endTag("", XML_ELT_DOWNLOAD_STATUS);
	            serializer.text("\r\n");
		        serializer.startTag("", XML_ELT_LABEL);
		        if (allLabelUpToDate) {
		        	serializer.text(XML_ALL_LABELS);
		        } else {
		        	serializer.text(mLabel);
		        }
		        serializer.endTag("", XML_ELT_LABEL);
	            serializer.text("\r\n");
	            serializer.endTag("", XML_ELT_WAY);
	            serializer.text("\r\n");
	            serializer.endTag("", XML_ELT_STATUS);
	            serializer.endDocument();
	            String xml = writer.toString();
	            FileOutputStream fos = new FileOutputStream(xmlFile);
	            fos.write(xml.getBytes());
	            fos.close();
	        } catch(Exception e) {
	            throw new RuntimeException(e);
	        }
		}
	}
	
	/**
	 * Returns false when the connectivity service or the Wi-Fi network info is unavailable, so
	 * callers never see null.
	 */
	private static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = null;
		if (connectivityManager != null) {
			wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
		}
		return wifiNetworkInfo == null ? false : wifiNetworkInfo.isConnected();
	}
	
	/**
	 * Same null-safe pattern as isWifiConnected, for the mobile network type.
	 */
	private static boolean is3GConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileNetworkInfo = null;
		if (connectivityManager != null) {
			mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
		}
		return mobileNetworkInfo != null ? mobileNetworkInfo.isConnected() : false;
	}

	/**
	 * Fills every configuration field from the app's resources, then, for sites without embedded
	 * data, picks the site directory and the list of data base URLs. Loading is flagged while this
	 * runs and loaded is set only at the end. A missing resource or an unparsable latitude or
	 * longitude throws out of this method before loaded is set.
	 */
	@Override
	public void load() throws Exception {
		Log.e("DEBUG","load site conf model");
		setLoading(true);
		id							= resources.getString(R.string.SiteID);
		title							= resources.getString(R.string.SiteName);
		// Read early because it decides below whether storage and data URLs are set up at all.
		hasEmbeddedData				= resources.getBoolean(R.bool.SiteEmbeddedDataAvailable);
		orpheoFilename				= resources.getString(R.string.SiteOrpheoFilename);
		caminoFilename				= resources.getString(R.string.SiteCaminoFilename);
		mapsFilename				= resources.getString(R.string.SiteMapsFilename);
		eventsFilename				= resources.getString(R.string.SiteEventsFilename);
		newsURL = resources.getString(R.string.SiteNewsURL);
		newsSubscriptionEmail = resources.getString(R.string.SiteNewsSubscriptionEmail);
		bookmarksEmail = resources.getString(R.string.SiteBookmarksEmail);
		isMapsAvailable = resources.getBoolean(R.bool.SiteMapsAvailable);
		isListAvailable = resources.getBoolean(R.bool.SiteListAvailable);
		isListInfosAvailable = resources.getBoolean(R.bool.SiteListInfosAvailable);
		isKeyboardAvailable = resources.getBoolean(R.bool.SiteKeyboardAvailable);
		isBookmarksAvailable = resources.getBoolean(R.bool.SiteBookmarksAvailable);
		isNewsAvailable = resources.getBoolean(R.bool.SiteNewsAvailable);
		isQRCodeAvailable = resources.getBoolean(R.bool.SiteQRCodeAvailable);
		isScoreAvailable = resources.getBoolean(R.bool.SiteScoreAvailable);

		isSiteFitMapToXY 				= resources.getBoolean(R.bool.SiteFitMapToXY);
		isSiteForceUseAutomaticPOI 		= resources.getBoolean(R.bool.SiteForceUseAutomaticPOI);
		isSitePoiCodeAvailable 			= resources.getBoolean(R.bool.SitePoiCodeAvailable);
		isSiteUseGoogleMap				= resources.getBoolean(R.bool.SiteUseGoogleMap);
		isSiteFollowUserPosition		= resources.getBoolean(R.bool.SiteFollowUserPosition);
		isSiteUseAnimationList		= resources.getBoolean(R.bool.SiteUseAnimationList);
		isSiteBackButtonKillApp		= resources.getBoolean(R.bool.SiteBackButtonKillApp);
		isSiteBackButtonAskConfirmation		= resources.getBoolean(R.bool.SiteBackButtonAskConfirmation);
		isSiteDisableRotationMenu		= resources.getBoolean(R.bool.SiteDisableRotationMenu);
		isSiteUseDefaultAndroidPlayer		= resources.getBoolean(R.bool.SiteUseDefaultAndroidPlayer);
		isSiteUserPositionDisplayed		= resources.getBoolean(R.bool.SiteUserPositionDisplayed);
		isSiteUserPositionEnabled		= resources.getBoolean(R.bool.SiteUserPositionEnabled);
		SiteUserPositionLatitude 		= Double.parseDouble(resources.getString(R.string.SiteUserPositionLatitude));
		SiteUserPositionLongitude 		= Double.parseDouble(resources.getString(R.string.SiteUserPositionLongitude));
		isSiteUseNewKeyboard		= resources.getBoolean(R.bool.SiteUseNewKeyboard);
		isSiteKeyboardDisplayYellowGreenRedButtons		= resources.getBoolean(R.bool.SiteKeyboardDisplayYellowGreenRedButtons);
		SiteMapMinDistanceAnimePoi 		= resources.getInteger(R.integer.SiteMapMinDistanceAnimePoi);
		isSiteZoomPoiLinkPoi		= resources.getBoolean(R.bool.SiteZoomPoiLinkPoi);
		isSiteZoomPoiLinkMap		= resources.getBoolean(R.bool.SiteZoomPoiLinkMap);
		isSiteHomeVideo		= resources.getBoolean(R.bool.SiteHomeVideo);
		isSiteHomeAudio		= resources.getBoolean(R.bool.SiteHomeAudio);
		isSiteHomeAudioUseFirstPoiAsAudio		= resources.getBoolean(R.bool.SiteHomeAudioUseFirstPoiAsAudio);
		isSiteUseLLATracking 		= resources.getBoolean(R.bool.SiteUseLLATracking);
		velroraKey 		= resources.getString(R.string.velroraKey);
		SiteHomeAudioNbOfImages 		= resources.getInteger(R.integer.SiteHomeAudioNbOfImages);
		isSiteCopyrightAvailable		= resources.getBoolean(R.bool.SiteCopyrightAvailable);
		isSiteUseLoadingScreenAsBackgroundNews		= resources.getBoolean(R.bool.SiteUseLoadingScreenAsBackgroundNews);
		isSiteDirectlyAnswerGame		= resources.getBoolean(R.bool.SiteDirectlyAnswerGame);
		isSiteCanReplay		= resources.getBoolean(R.bool.SiteCanReplay);

		
		isSiteUseOnlyFirstMapForGPS		= resources.getBoolean(R.bool.SiteUseOnlyFirstMapForGPS);
		isSiteHideResetButton		= resources.getBoolean(R.bool.SiteHideResetButton);
		
		
		isSiteDisplayTitleCoverflow		= resources.getBoolean(R.bool.SiteDisplayTitleCoverflow);
		isSiteDisplaySubPoiAtEndAudio		= resources.getBoolean(R.bool.SiteDisplaySubPoiAtEndAudio);
		isSiteForceUpToDate = resources.getBoolean(R.bool.SiteForceUpToDate);

		isSiteForceGPSBackground = resources.getBoolean(R.bool.SiteForceGPSBackground);
		isSiteRestartAppOnError = resources.getBoolean(R.bool.SiteRestartAppOnError);
		isSiteForceUseSpeaker = resources.getBoolean(R.bool.SiteForceUseSpeaker);

		isSiteDisableCoverflow = resources.getBoolean(R.bool.SiteDisableCoverflow);
		isSiteUseLargeTab = resources.getBoolean(R.bool.SiteUseLargeTab);
		isSiteUseBigListThumbnail = resources.getBoolean(R.bool.SiteUseBigListThumbnail);
		isSiteDisableForwardBackwardButton = resources.getBoolean(R.bool.SiteDisableForwardBackwardButton);
		
		isSiteUseShadeForPoiLinkMap = resources.getBoolean(R.bool.SiteUseShadeForPoiLinkMap);
		isSiteUseViewChooseLanguage = resources.getBoolean(R.bool.SiteUseViewChooseLanguage);
		isSiteUseAssetBaseURL = resources.getBoolean(R.bool.SiteUseAssetBaseURL);
		isSiteRemoveMapOnStop = resources.getBoolean(R.bool.SiteRemoveMapOnStop);
		isSiteDisableAutoScrollingImage = resources.getBoolean(R.bool.SiteDisableAutoScrollingImage);
		isSiteDisableDataUpdate = resources.getBoolean(R.bool.SiteDisableDataUpdate);
		isSiteUserSeveralPositionsEnabled = resources.getBoolean(R.bool.SiteUserSeveralPositionsEnabled);
		
		SiteGPSBehaviour = resources.getString(R.string.SiteGPSBehaviour);
		SiteInnerRadius = resources.getInteger(R.integer.SiteInnerRadius);
		SiteOuterRadius = resources.getInteger(R.integer.SiteOuterRadius);
		isSiteUseExternalSDCARD				= resources.getBoolean(R.bool.SiteUseExternalSDCARD);

		
		// Without embedded data, locate the site dir and the data urls
		if (!hasEmbeddedData) {
			// Mounted external storage selects the app's external files directory; otherwise
			// internal storage is used.
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			File siteDir;
			if (isSDPresent) {
				// Ok, SDCARD is ready, we can locate the Site dir in it
				Log.e("DEBUG","SDCARD is present");
				siteDir = getContext().getExternalFilesDir(null);

				if (isSiteUseExternalSDCARD) {
					// Ok, ready to use "external" sdcard
					Log.e("DEBUG","isSiteUseExternalSDCARD = true");
					// With the external SD card option, a fixed mount path under the package name
					// replaces the default external directory.
					siteDir = new File("/mnt/sdcard/external_sd/Android/data/"
							+ getContext().getPackageName() + "/files");
					
					// But is sdcard really available with file access?
					// Retry until a test file can be created
					int tries = 100;
					// Up to 100 immediate, back-to-back attempts to create a "check" file prove
					// the card is writable; the first success breaks out. After 100 failures the
					// fixed path is still used.
					File check = null;
					do {
						try {
							siteDir.mkdirs();
							check = new File(siteDir, "check");
							if (check.exists()) {
								check.delete();
							}
							if (!check.createNewFile()) {
								Log.e("DEBUG","SDCARD not accessible, wait a moment and re check");
							} else {
								Log.e("DEBUG","SDCARD accessible OK");
								break;
							}
						} catch (Exception e) {
							Log.e("DEBUG","Exception!");
							e.printStackTrace();
						}
					} while (--tries>0);
					// The probe file is removed whether the loop succeeded or ran out of attempts.
					check.delete();
					
					Log.e("DEBUG","siteDir = "+siteDir.getAbsolutePath());
				} else {
					Log.e("DEBUG","isSiteUseExternalSDCARD = false");
				}
			} else {
				// SDCARD not present, use app local storage
				Log.e("DEBUG","SDCARD not present !!!!");
				// Internal app storage, used when external storage is not mounted.
				siteDir = getContext().getFilesDir();
			}
			setSiteDir(siteDir);
			

			// A non-empty array of base URLs takes precedence; otherwise the single
			// SiteDataBaseURL string becomes a one-element list, so getDataURL always has at least
			// one base to try.
			String[] dataURLs = resources.getStringArray(R.array.SiteDataBaseURLs);
			if (dataURLs != null && dataURLs.length > 0) {
				dataURL = dataURLs;
			} else {
				dataURL = new String[] {resources.getString(R.string.SiteDataBaseURL)};
			}
		}


		Log.e("DEBUG","site conf model loaded");
		// Loading is cleared before loaded is set, so observers never see both flags false after a
		// successful load.
		setLoading(false);
		setLoaded(true);

	}

	/**
	 * SAX handler for status.xml: keeps the root's version attribute and builds one Way per way
	 * element, in document order. A language element is treated the same as a label, so its text
	 * goes into Way.label.
	 */
	private class XMLHandler extends DefaultHandler {

		private List<Way> allStatus;
		private Way way;
		
	    private boolean label 		= false;
	    private boolean downloadStatus 		= false;
	    private boolean totalSizeHeader 		= false;

	    private String versionCode;
	    
		public XMLHandler() {
			allStatus = new ArrayList<Way>();
		}
		
		public void startDocument() {
		}

		public void endDocument() {
		}

		public void startElement(String uri, String localName, String name,
									Attributes attributes) throws SAXException {
			// Element names are compared ignoring case, so "Status" or "WAY" are accepted as well.
			if (localName.equalsIgnoreCase(XML_ELT_STATUS)) {
				versionCode = attributes.getValue("", XML_ATR_VERSION);
			} else
			if (localName.equalsIgnoreCase(XML_ELT_WAY)) {
				way = new Way();
			} else
			if (localName.equalsIgnoreCase(XML_ELT_DOWNLOAD_STATUS)) {
				downloadStatus = true;
			} else 
			if (localName.equalsIgnoreCase(XML_ELT_TOTAL_SIZE_HEADER)) {
				totalSizeHeader = true;
			} else 
			if (localName.equalsIgnoreCase(XML_ELT_LABEL)) {
				label = true;
			} else 
			if (localName.equalsIgnoreCase(XML_ELT_LANGUAGE)) {
				// A language element shares the label flag, so files that use language in place of
				// label load into the same field.
				label = true;
			}
		}

		public void endElement(String uri, String localName, String name)
			throws SAXException {
			// A Way is added only when its element closes; text outside any way element would
			// write to the previous Way, or throw if none was opened yet.
			if (localName.equalsIgnoreCase(XML_ELT_WAY)) {
				allStatus.add(way);
			} else
			if (localName.equalsIgnoreCase(XML_ELT_DOWNLOAD_STATUS)) {
				downloadStatus = false;
			} else
			if (localName.equalsIgnoreCase(XML_ELT_LABEL)) {
				label = false;
			} else
			if (localName.equalsIgnoreCase(XML_ELT_LANGUAGE)) {
				label = false;
			} else
			if (localName.equalsIgnoreCase(XML_ELT_TOTAL_SIZE_HEADER)) {
				totalSizeHeader = false;
			}
		}
		
		/**
		 * The label gathers its text across calls (a label with '&' comes in several pieces); the
		 * other fields take the last piece.
		 */
		public void characters(char ch[], int start, int length)
			throws SAXException {

			if (label) {
				String temp = "";
				for (int i=start; i<start + length; i++) {
					temp += ch[i];
				}
				way.label += temp;
			} else
			if (downloadStatus) {
				String temp = "";
				for (int i=start; i<start + length; i++) {
					temp += ch[i];
				}
				// Unlike the label, each chunk replaces the previous one, so a status split across
				// several characters calls keeps only its last piece.
				way.downloadStatus = temp;
			} else 
			if (totalSizeHeader) {
				String temp = "";
				for (int i=start; i<start + length; i++) {
					temp += ch[i];
				}
				way.totalSizeHeader = temp;
			}
		}
		
		public List<Way> getAllStatus() {
			return allStatus;
		}

		public String getVersionCode() {
			return versionCode;
		}
	}
	


	/**
	 * One parsed way entry. label starts as an empty string so characters() can append to it; the
	 * other fields stay null when their element is missing.
	 */
	class Way {
		public String label = "";
		public String downloadStatus;
		public String totalSizeHeader;
	}
	
	
	/**
	 * SAX handler for the server config.xml: gathers the text of each "addresse" element inside a
	 * "dataServerAddresses" element into a list of base URLs.
	 */
	class ConfigXMLHandler extends DefaultHandler {

		private List<String> addresses;
		private String address;
		private boolean isAddress = false;
		
		public ConfigXMLHandler() {
		}
		
		public void startDocument() {
		}

		public void endDocument() {
		}

		public void startElement(String uri, String localName, String name,
									Attributes attributes) throws SAXException {
			// The list exists only once this element opens, so an address met before it makes
			// endElement throw NullPointerException, which getDataURL catches.
			if (localName.equalsIgnoreCase("dataServerAddresses")) {
				addresses = new ArrayList<String>();
			} else
			if (localName.equalsIgnoreCase("addresse")) {
				isAddress = true;
			}
		}

		public void endElement(String uri, String localName, String name)
			throws SAXException {

			if (localName.equalsIgnoreCase("dataServerAddresses")) {
			} else
			if (localName.equalsIgnoreCase("addresse")) {
				// Adds whatever text was last seen; an empty addresse element adds the previous
				// address again, or null if none came before.
				isAddress = false;
				addresses.add(address);
			}
		}
		
		public void characters(char ch[], int start, int length)
			throws SAXException {

			if (isAddress) {
				String temp = "";
				for (int i=start; i<start + length; i++) {
					temp += ch[i];
				}
				// Each chunk replaces the previous one, so an address delivered in several
				// characters calls keeps only its final piece.
				address = temp;
			}
		}
		
		public List<String> getAddresses() {
			return addresses;
		}
	}

}
