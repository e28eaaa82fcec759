/*
 * Builds a site's POI list from an XML site description, plus optional user positions from a
 * second XML resource. load() resets state and calls processOrpheoFile, which picks the Route
 * whose Label matches the configuration's label and turns each of its POI elements into one Poi
 * subclass, chosen by the content element it holds. Each POI is registered through addPoi, which
 * keeps mPois (load order) and mPoisMap (code to list index) in step. Once the route is read,
 * parent/child chaining and related-POI types are resolved against that map. The navigation
 * getters then step through mPois by position, using mPoisMap only to find where to start.
 */
package net.rendavia.orpheodroid.model.site;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.ARextension;
import net.rendavia.orpheodroid.model.AudioPoi;
import net.rendavia.orpheodroid.model.DiaporamaPoi;
import net.rendavia.orpheodroid.model.EmptyPoi;
import net.rendavia.orpheodroid.model.GamePoi;
import net.rendavia.orpheodroid.model.HtmlPoi;
import net.rendavia.orpheodroid.model.InfoPoi;
import net.rendavia.orpheodroid.model.KrpanoPoi;
import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.model.Photo;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.TextPoi;
import net.rendavia.orpheodroid.model.VideoPoi;
import net.rendavia.orpheodroid.utils.xml.XMLUtils;

import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SiteData extends Model {
	private static final String TAG = "SiteData";

	/**
	 * Supplies resource streams and file paths, the route label to match and the flag that enables
	 * reading user positions.
	 */
	private SiteConf mConf;
	/**
	 * POIs in the order they were added; list positions are the values stored in mPoisMap.
	 */
	private List<Poi> mPois;
	/**
	 * Maps a POI code to its index in mPois; addPoi writes both together, so an index is valid
	 * only while the two stay in step.
	 */
	private Map<Integer,Integer> mPoisMap;
	/**
	 * ID3 reader created on the first audio post-processing and reused for later audio POIs.
	 */
	private MyID3 mID3;
	private Context mContext;

	/**
	 * Filled by XMLHandler while processGPSFile runs, and emptied at the start of each load so
	 * positions are not appended twice.
	 */
	private  List<UserPosition> userPositions = new ArrayList<UserPosition>();

	/**
	 * The model starts empty; getters return null or empty results until load has run.
	 */
	@SuppressLint("UseSparseArrays")
	public SiteData(SiteConf conf, Context context) {
		mConf = conf;
		mPois = new ArrayList<Poi>();
		mPoisMap = new HashMap<Integer,Integer>();
		mID3 = null;
		mContext = context;
	}

	@Override
	public void invalidate() {
		super.invalidate();

		// Clear all data
		mPois.clear();
		mPoisMap.clear();
		// We're not loaded anymore
		setLoaded(false);
	}

	@Override
	public void load() throws Exception {
		setLoading(true);
		mPois = new ArrayList<Poi>();
		userPositions.clear();

		// On any failure the loading and loaded flags are both reset to false before the exception
		// is rethrown, so callers never see a half-loaded model marked as loaded.
		try {
			processOrpheoFile();
			// The positions resource is read only when the configuration enables several user
			// positions.
			if (mConf.isSiteUserSeveralPositionsEnabled() ){
				processGPSFile();
			}
		} catch (Exception exception) {
			setLoading(false);
			setLoaded(false);
			throw exception;
		}

		setLoading(false);
		setLoaded(true);
	}


	/**
	 * Parses the site description with DOM, builds POIs for the first Route whose Label matches
	 * mConf.getLabel(), then links chained and related POIs; parse and number errors propagate to
	 * load.
	 */
	private void processOrpheoFile() throws Exception {
		Log.e("DEBUG","processOrpheoFile");
		// When the stream is null the parse is skipped and only logged, but the related-POI
		// linking at the end still runs over whatever mPois holds.
		InputStream orpheoStream = mConf.resourceInputStream(mConf.getOrpheoFilename(), "./");
		// Parent/child code pairs are collected here and resolved only after all POIs are added,
		// so a child may appear before its parent in the file.
		List<Map<String,Integer>> chainingList = new ArrayList<Map<String,Integer>>();
		if (orpheoStream!=null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(orpheoStream);
				// Only the first Map element is used; its Item elements are looked up by each
				// POI's Index value.
				Element map = (Element) dom.getElementsByTagName("Map").item(0);
				NodeList items = map.getElementsByTagName("Item");

				// Routes are scanned in document order and the loop breaks after the first match,
				// so a later route with the same label is ignored.
				NodeList routeList = dom.getElementsByTagName("Route");
				for (int i = 0; i < routeList.getLength(); i++) {

					Element route = (Element)routeList.item(i);
					NodeList labelList = route.getElementsByTagName("Label");
					// A Route without a Label element can never match and is skipped.
					if (labelList.getLength() > 0) {
						Element label = (Element)labelList.item(0);
						Log.e("DEBUG","label value "+ label.getFirstChild().getNodeValue());
						Log.e("DEBUG","label value config"+ mConf.getLabel());
						// The match ignores case, so a label "Museum" matches a configured
						// "museum".
						if (label.getFirstChild().getNodeValue().equalsIgnoreCase(mConf.getLabel())) {
							// Process POIs
							NodeList poiList = route.getElementsByTagName("POI");
							for (int j=0; j < poiList.getLength(); j++) {
								// Process POI
								Element poi = (Element) poiList.item(j);
								Element index = (Element)poi.getElementsByTagName("Index").item(0);

								// Integer.decode also accepts hex ("0x1F" gives 31) and
								// leading-zero octal ("010" gives 8); Index 2 selects the third
								// Item, and that Item's Code becomes the POI code.
								int poiIndex = Integer.decode(index.getFirstChild().getNodeValue());
								Log.e("DEBUG", "...Processing poi with index = "+ poiIndex+"...");
								Element item = (Element) items.item(poiIndex);
								Element code = (Element) item.getElementsByTagName("Code").item(0);
								int poiCode = Integer.decode(code.getFirstChild().getNodeValue());

								Element title = (Element) poi.getElementsByTagName("Title").item(0);
								String poiTitle = XMLUtils.getNodeValue(title);

								Element group = (Element) poi.getElementsByTagName("GroupTitle").item(0);
								// The group stays "default" when GroupTitle is absent, empty or
								// the literal text "null".
								String poiGroup = "default"; // default group
								if (group!= null) {
									String gp = XMLUtils.getNodeValue(group);
									if (gp != null && !gp.equals("") && !gp.equals("null")) {
										poiGroup = gp;
									}
								}

								Element manualChaining = (Element) poi.getElementsByTagName("ManualChaining").item(0);
								// A POI is a root unless ManualChaining holds exactly "Enabled";
								// any other text, or no element, keeps it root.
								boolean poiIsRoot = true;
								if (manualChaining != null) {
									if (manualChaining.getFirstChild().getNodeValue().equals("Enabled")) {
										poiIsRoot = false;
									} else {
										poiIsRoot = true;
									}
								}

								Element hidden = (Element) poi.getElementsByTagName("HiddenFromUser").item(0);
								// Hidden only when HiddenFromUser holds exactly "Enabled".
								boolean poiHiddenFromUser = false;
								if (hidden != null) {
									poiHiddenFromUser = hidden.getFirstChild().getNodeValue().equals("Enabled");
								}
								
								// Process AR
								ARextension poiARextension = null;
								// An AR extension exists only when an AR element is present; a
								// Marker must then have Type and MatrixID children, and paths have
								// backslashes turned into forward slashes.
								Element ar = (Element) poi.getElementsByTagName("AR").item(0);
								if (ar != null) {
									poiARextension = new ARextension();
									Element marker 	= (Element) ar.getElementsByTagName("Marker").item(0);
									Element model 	= (Element) ar.getElementsByTagName("Model").item(0);
									
									// Process Marker
									if (marker != null) {
										Element type		= (Element) marker.getElementsByTagName("Type").item(0);
										Element matrixID 	= (Element) marker.getElementsByTagName("MatrixID").item(0);
										Element image		= (Element) marker.getElementsByTagName("Image").item(0);
										
										poiARextension.markerType 	 = type.getFirstChild().getNodeValue();
										poiARextension.markerMatrixID= matrixID.getFirstChild().getNodeValue();
										
										if (image != null) {
											Element name 	 = (Element) image.getElementsByTagName("Name").item(0);
											Element relative = (Element) image.getElementsByTagName("Relative").item(0);
											poiARextension.markerName 	 = name.getFirstChild().getNodeValue();
											poiARextension.markerPath 	 = relative.getFirstChild().getNodeValue().replace("\\", "/");
										}
									}
									
									// Process 3D model
 									if (model != null) {
 										Element name 	 	= (Element) model.getElementsByTagName("Name").item(0);
										Element relative 	= (Element) model.getElementsByTagName("Relative").item(0);
										Element translation	= (Element) model.getElementsByTagName("Translation").item(0);
										Element scale		= (Element) model.getElementsByTagName("Scale").item(0);
										Element rotation	= (Element) model.getElementsByTagName("Rotation").item(0);
										
										poiARextension.modelName 			= name.getFirstChild().getNodeValue();
										poiARextension.modelRelativePath 	= relative.getFirstChild().getNodeValue().replace("\\", "/");
										
										if (translation != null) {
											Element X = (Element) translation.getElementsByTagName("X").item(0);
											Element Y = (Element) translation.getElementsByTagName("Y").item(0);
											Element Z = (Element) translation.getElementsByTagName("Z").item(0);
											// Translation, scale and rotation are each read as X,
											// Y, Z floats in that order into a three-element
											// array.
											Float[] vector = {Float.valueOf(X.getFirstChild().getNodeValue()), Float.valueOf(Y.getFirstChild().getNodeValue()),Float.valueOf(Z.getFirstChild().getNodeValue())};
											poiARextension.modelTranslation = vector;
										}

										if (scale != null) {
											Element X = (Element) scale.getElementsByTagName("X").item(0);
											Element Y = (Element) scale.getElementsByTagName("Y").item(0);
											Element Z = (Element) scale.getElementsByTagName("Z").item(0);
											Float[] vector = {Float.valueOf(X.getFirstChild().getNodeValue()), Float.valueOf(Y.getFirstChild().getNodeValue()),Float.valueOf(Z.getFirstChild().getNodeValue())};
											poiARextension.modelScale = vector;
										}

										if (rotation != null) {
											Element X = (Element) rotation.getElementsByTagName("X").item(0);
											Element Y = (Element) rotation.getElementsByTagName("Y").item(0);
											Element Z = (Element) rotation.getElementsByTagName("Z").item(0);
											Float[] vector = {Float.valueOf(X.getFirstChild().getNodeValue()), Float.valueOf(Y.getFirstChild().getNodeValue()),Float.valueOf(Z.getFirstChild().getNodeValue())};
											poiARextension.modelRotation = vector;
										}
									}
								}

								// Related POIs
								int poiCodeInfo0 = Poi.INVALID_CODEINFO;
								// Each InfoPOI_n is optional; a missing one leaves
								// INVALID_CODEINFO, which the linking loop at the end treats as no
								// link.
								Element info0 = (Element) poi.getElementsByTagName("InfoPOI_0").item(0);
								if (info0 != null) {
									poiCodeInfo0 = Integer.decode(info0.getFirstChild().getNodeValue());
								}
								int poiCodeInfo1 = Poi.INVALID_CODEINFO;
								Element info1 = (Element) poi.getElementsByTagName("InfoPOI_1").item(0);
								if (info1 != null) {
									poiCodeInfo1 = Integer.decode(info1.getFirstChild().getNodeValue());
								}
								int poiCodeInfo2 = Poi.INVALID_CODEINFO;
								Element info2 = (Element) poi.getElementsByTagName("InfoPOI_2").item(0);
								if (info2 != null) {
									poiCodeInfo2 = Integer.decode(info2.getFirstChild().getNodeValue());
								}
								int poiCodeInfo3 = Poi.INVALID_CODEINFO;
								Element info3 = (Element) poi.getElementsByTagName("InfoPOI_3").item(0);
								if (info3 != null) {
									poiCodeInfo3 = Integer.decode(info3.getFirstChild().getNodeValue());
								}

								// Process Chaining
								if (poiIsRoot == false) {
									// Remember the parent/child link, resolved once all POIs are loaded
									Element chainingCode = (Element) poi.getElementsByTagName("ChainingPOICode").item(0);
									// A chaining pair is recorded only for a non-root POI that
									// names a ChainingPOICode; without it the POI has no parent.
									if (chainingCode != null) {
										Integer parentCode = Integer.decode(chainingCode.getFirstChild().getNodeValue());
										Map<String,Integer> chainingMap = new HashMap<String,Integer>();
										chainingMap.put("parentCode",parentCode);
										chainingMap.put("childCode",poiCode);
										chainingList.add(chainingMap);
									}
								}

								// Process POI contents
								Poi newPoi = null;
								
								// - Audio POI
								NodeList child = poi.getElementsByTagName("Audio");
								// Content elements are tested one after another and each match
								// overwrites newPoi, so when a POI holds several, the last tested
								// one (Diaporama after Game, after Info, and so on) decides the
								// type.
								if (child.getLength() > 0) {
									Element audio = (Element) child.item(0);
									Element name = (Element) audio.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) audio.getElementsByTagName("Relative").item(0);
									Element sha = (Element) audio.getElementsByTagName("SHA").item(0);
									String poiSha = XMLUtils.getNodeValue(sha);

									String poiAudioFilename = XMLUtils.getNodeValue(name);
									String poiAudioRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									AudioPoi audioPoi = new AudioPoi(poiCode, poiTitle, null, poiAudioFilename, poiAudioRelativePath,
											poiIsRoot, poiHiddenFromUser, poiCodeInfo0, poiCodeInfo1, poiCodeInfo2,
											poiCodeInfo3, poiARextension, poiGroup, poiSha);
									newPoi = audioPoi;
									// Thumbnail extraction runs inline during parsing, even if a
									// later content element replaces this AudioPoi, so it adds
									// file work to whichever thread calls load.
									postProcessAudioPoi(audioPoi);
								}
								
								// - Video POI
								child = poi.getElementsByTagName("Video");
								if ( child.getLength() > 0 ) {
									Element video		   = (Element) child.item(0);
									Element name 		   = (Element) video.getElementsByTagName("Name").item(0);
									Element relativePath   = (Element) video.getElementsByTagName("Relative").item(0);
									Element sha 		   = (Element) video.getElementsByTagName("SHA").item(0);
									String poiSha = XMLUtils.getNodeValue(sha);
									
									String poiVideoFilename 	 = XMLUtils.getNodeValue(name);
									String poiVideoRelativePath  = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									VideoPoi videoPoi = new VideoPoi(poiCode,
																	 poiTitle, 
																	 null, 
																	 poiVideoFilename, 
																	 poiVideoRelativePath,
																	 poiIsRoot, 
																	 poiHiddenFromUser, 
																	 poiCodeInfo0, 
																	 poiCodeInfo1, 
																	 poiCodeInfo2,
																	 poiCodeInfo3, 
																	 poiARextension, 
																	 poiGroup, 
																	 poiSha);
									newPoi = videoPoi;
								}
								
								// - Text POI
								child = poi.getElementsByTagName("Text");
								if ( child.getLength() > 0 ) {
									Element audio = (Element) child.item(0);
									Element name = (Element) audio.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) audio.getElementsByTagName("Relative").item(0);
									Element sha = (Element) audio.getElementsByTagName("SHA").item(0);
									String poiSha = XMLUtils.getNodeValue(sha);
									
									String poiTextFilename = XMLUtils.getNodeValue(name);
									String poiTextRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									newPoi = new TextPoi(poiCode, poiTitle, null, poiTextFilename, poiTextRelativePath,
											poiIsRoot, poiHiddenFromUser, poiCodeInfo0, poiCodeInfo1, poiCodeInfo2,
											poiCodeInfo3, poiARextension, poiGroup, poiSha);
								}
								
								// - HTML POI
								child = poi.getElementsByTagName("HTML");
								if ( child.getLength() > 0 ) {
									Element audio = (Element) child.item(0);
									Element name = (Element) audio.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) audio.getElementsByTagName("Relative").item(0);
									Element sha = (Element) audio.getElementsByTagName("SHA").item(0);
									String poiSha = XMLUtils.getNodeValue(sha);
									
									String poiHTMLFilename = XMLUtils.getNodeValue(name);
									String poiHTMLRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									newPoi = new HtmlPoi(poiCode, poiTitle, null, poiHTMLFilename, poiHTMLRelativePath,
											poiIsRoot, poiHiddenFromUser, poiCodeInfo0, poiCodeInfo1, poiCodeInfo2,
											poiCodeInfo3, poiARextension, poiGroup, poiSha);
								}

								// - Krpano POI
								child = poi.getElementsByTagName("Krpano");
								if ( child.getLength() > 0 ) {
									Element audio = (Element) child.item(0);
									Element name = (Element) audio.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) audio.getElementsByTagName("Relative").item(0);
									Element tmpSha = (Element) audio.getElementsByTagName("SHA").item(0);
									String poiSha =XMLUtils.getNodeValue(tmpSha);

									String poiHTMLFilename 	   = XMLUtils.getNodeValue(name);
									String poiHTMLRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									newPoi = new KrpanoPoi(poiCode,
														   poiTitle,
														   null,
														   poiHTMLFilename,
														   poiHTMLRelativePath,
														   poiIsRoot,
														   poiHiddenFromUser,
														   poiCodeInfo0,
														   poiCodeInfo1,
														   poiCodeInfo2,
														   poiCodeInfo3,
														   poiARextension,
														   poiGroup,
														   poiSha);
								}
					
								// - Info POI
								child = poi.getElementsByTagName("Info");
								if ( child.getLength() > 0 ) {
									Element audio = (Element) child.item(0);
									Element name = (Element) audio.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) audio.getElementsByTagName("Relative").item(0);
									Element tmpSha = (Element) audio.getElementsByTagName("SHA").item(0);
									String poiSha =XMLUtils.getNodeValue(tmpSha);

									String poiHTMLFilename 	   = XMLUtils.getNodeValue(name);
									String poiHTMLRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									newPoi = new InfoPoi(poiCode,
														   poiTitle,
														   null,
														   poiHTMLFilename,
														   poiHTMLRelativePath,
														   poiIsRoot,
														   poiHiddenFromUser,
														   poiCodeInfo0,
														   poiCodeInfo1,
														   poiCodeInfo2,
														   poiCodeInfo3,
														   poiARextension,
														   poiGroup,
														   poiSha);
								}

								// - Game POI
								child = poi.getElementsByTagName("Game");
								if ( child.getLength() > 0 ) {
									Element audio = (Element) child.item(0);
									Element name = (Element) audio.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) audio.getElementsByTagName("Relative").item(0);
									Element tmpSha = (Element) audio.getElementsByTagName("SHA").item(0);
									String poiSha =XMLUtils.getNodeValue(tmpSha);

									String poiGameFilename 	   = XMLUtils.getNodeValue(name);
									String poiGameRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									newPoi = new GamePoi(poiCode,
														   poiTitle,
														   null,
														   poiGameFilename,
														   poiGameRelativePath,
														   poiIsRoot,
														   poiHiddenFromUser,
														   poiCodeInfo0,
														   poiCodeInfo1,
														   poiCodeInfo2,
														   poiCodeInfo3,
														   poiARextension,
														   poiGroup,
														   poiSha);
								}
								
								// - Diaporama POI
								child = poi.getElementsByTagName("Diaporama");
								// Each Photo contributes its own title, file name and path; the
								// diaporama's own file name, path and SHA are passed as null.
								if ( child.getLength() > 0 ) {
									Element diapo 		 = (Element) child.item(0);
									NodeList photosNode	 = diapo.getElementsByTagName("Photo");
									
									List<Photo> photos = new ArrayList<Photo>();
									
									for (int c=0; c< photosNode.getLength(); c++) {
										Element photoElement = (Element) photosNode.item(c);
										
										Element Title 		   = (Element) photoElement.getElementsByTagName("Title").item(0);
										Element name 		   = (Element) photoElement.getElementsByTagName("Name").item(0);
										Element relativePath   = (Element) photoElement.getElementsByTagName("Relative").item(0);
										
										String titlePhoto 			= XMLUtils.getNodeValue(Title);
										String photoFilename 	 	= XMLUtils.getNodeValue(name);
										String photoRelativePath 	= XMLUtils.getNodeValue(relativePath).replace("\\", "/");
										
										Photo photo = new Photo(titlePhoto,
																photoFilename, 
																photoRelativePath);
										photos.add(photo);
									}

									newPoi = new DiaporamaPoi(poiCode, 
															  poiTitle, 
															  null, 
															  null, 
															  null,
															  poiIsRoot, 
															  poiHiddenFromUser, 
															  poiCodeInfo0, 
															  poiCodeInfo1, 
															  poiCodeInfo2,
															  poiCodeInfo3, 
															  poiARextension, 
															  poiGroup, 
															  null,
															  photos);
								}
								
								// Fall back to an "empty" POI when no content was found
								if (newPoi == null) {
									newPoi = new EmptyPoi(poiCode, poiTitle, poiIsRoot, poiHiddenFromUser, 
														  poiCodeInfo0, poiCodeInfo1, poiCodeInfo2, poiCodeInfo3, 
														  poiARextension, poiGroup, null);
								}
								
								// - Thumbnail list image
								child = poi.getElementsByTagName("ThumbnailListImage");
								if ( child.getLength() > 0 ) {

									Element thumbnailListImage 	 = (Element) child.item(0);
									Element name 		   	 	 = (Element) thumbnailListImage.getElementsByTagName("Name").item(0);
									Element relative 		 	 = (Element) thumbnailListImage.getElementsByTagName("Relative").item(0);
									Element tmpSha 		 	 	 = (Element) thumbnailListImage.getElementsByTagName("SHA").item(0);
									String poiSha =XMLUtils.getNodeValue(tmpSha);

									// Relative and Name are joined as they stand, e.g. "img/" +
									// "a.png" gives "img/a.png"; no separator is added.
									newPoi.setThumbnailImage(XMLUtils.getNodeValue(relative) + XMLUtils.getNodeValue(name));
									// This replaces the SHA set from the content element, and a
									// CoverflowImage below replaces it again, so with both present
									// the coverflow SHA is kept.
									newPoi.setSha(poiSha);

								}
								
								// - Coverflow image
								child = poi.getElementsByTagName("CoverflowImage");
								if ( child.getLength() > 0 ) {

									Element coverflowImage 	 	= (Element) child.item(0);
									Element name 		   	 	= (Element) coverflowImage.getElementsByTagName("Name").item(0);
									Element relative 		 	= (Element) coverflowImage.getElementsByTagName("Relative").item(0);
									Element tmpSha 		 	 	= (Element) coverflowImage.getElementsByTagName("SHA").item(0);
									String poiSha =XMLUtils.getNodeValue(tmpSha);

									newPoi.setCoverflowImage(XMLUtils.getNodeValue(relative) + XMLUtils.getNodeValue(name));
									newPoi.setSha(poiSha);
								}
								
								// Add POI to site data
								addPoi(newPoi);
							}

							// We got the site, so we break the root items scanning
							break;
						}
					}
				}
				// Process chaining
				for (Map<String,Integer> chaining : chainingList ) {
					Integer parentCode = chaining.get("parentCode");
					Integer childCode = chaining.get("childCode");
					Poi parentPoi = getPoi(parentCode);
					Poi childPoi = getPoi(childCode);
					if (parentPoi != null && childPoi != null) {
						parentPoi.addChild(childPoi);
					}
				}
			} catch (Exception exception) {
				throw exception;
			}
		} else {
			Log.e("DEBUG", "ERROR DURING OPENING ORPHEO FILE !");
		}
		// Link related POIs
		for (Poi poi : mPois) {
			if (poi.getCodeInfo0() != Poi.INVALID_CODEINFO) {
				Integer index = mPoisMap.get(poi.getCodeInfo0());
				if (index != null) {
					mPois.get(index).setCodeInfoType(Poi.CodeInfoType.CODEINFO_0);
				}
			}
			if (poi.getCodeInfo1() != Poi.INVALID_CODEINFO) {
				Integer index = mPoisMap.get(poi.getCodeInfo1());
				if (index != null) {
					mPois.get(index).setCodeInfoType(Poi.CodeInfoType.CODEINFO_1);
				}
			}
			if (poi.getCodeInfo2() != Poi.INVALID_CODEINFO) {
				Integer index = mPoisMap.get(poi.getCodeInfo2());
				if (index != null) {
					mPois.get(index).setCodeInfoType(Poi.CodeInfoType.CODEINFO_2);
				}
			}
		}
	}

	/**
	 * Writes list and coverflow PNGs next to the audio file, named by appending a suffix to its
	 * path; both are regenerated when either one is missing, and the poi object itself is not
	 * changed.
	 */
	private void postProcessAudioPoi(AudioPoi poi) {
		String audioFilename = mConf.resourceFilePath(poi);		
		File oSourceFile = new File(audioFilename);
		File listThumbnailFile = new File(audioFilename + "_listThumbnail.png");
		File coverFlowThumbnailFile = new File(audioFilename + "_coverFlowThumbnail.png");
		
		//TODO: Must check if audio file is modified comparing to thumbnails creation date
		if (listThumbnailFile.exists() == false || coverFlowThumbnailFile.exists() == false) {
		
			if (mID3 == null) {
				mID3 = new MyID3();
			}
			MusicMetadataSet src_set;
			try {
				// An unreadable file is logged and skipped, so the POI simply has no generated
				// thumbnails.
				src_set = mID3.read(oSourceFile);
			} catch (Exception e) {
				Log.e("DEBUG", "Cannot post-process file : " + audioFilename);
				e.printStackTrace();
				return;
			}
			
			if (src_set != null) {
				Vector pictures = null;
				// ID3v2 pictures are preferred; the ID3v1 list is consulted only when no v2 tag
				// was recovered.
				if (src_set.id3v2Clean == null) {
					Log.e("DEBUG", "Cannot recover id3v2 format: " + audioFilename);
					if (src_set.id3v1Clean != null) {
						pictures = src_set.id3v1Clean.getPictureList();
					} else {
						Log.e("DEBUG", "Cannot recover id3v1 format: " + audioFilename);
					}
				} else {
					pictures = src_set.id3v2Clean.getPictureList();
				}
				
				if (pictures != null) {
					
					if (!pictures.isEmpty()) {
						// Only the first embedded picture is used.
						ImageData imgData = (ImageData) pictures.get(0);
					    Bitmap bmp = BitmapFactory.decodeByteArray(imgData.imageData, 0, imgData.imageData.length);
					    // Image bytes that BitmapFactory cannot decode end the method without
					    // writing either file.
					    if (bmp == null) {
					    	Log.e("DEBUG", "Cannot decode the picture of : " + audioFilename);
					    	return;
					    }
					    
					    // Create a list thumbnail image
					    Bitmap listThumbnailBmp = Bitmap.createScaledBitmap(	bmp, 
					    														bmp.getWidth()/3, 
					    														bmp.getHeight()/3, 
  																				false);
						try {
							FileOutputStream outListThumbnail = new FileOutputStream(audioFilename + "_listThumbnail.png");
							// PNG is lossless, so Android ignores the quality value 85 for this
							// format.
							listThumbnailBmp.compress(Bitmap.CompressFormat.PNG, 
														85, 
														outListThumbnail);
							Log.e("DEBUG", "Created list thumbnail file : " + audioFilename + "_listThumbnail.png");
						} catch (FileNotFoundException e) {
							Log.e("DEBUG", "Cannot create list thumbnail file : " + audioFilename);
							e.printStackTrace();
						}
						// Recycled right after writing to free pixel memory; the bitmap cannot be
						// drawn after this.
						listThumbnailBmp.recycle();

						// Create a coverflow thumbnail image
						Bitmap coverFlowThumbnailBmp = Bitmap.createScaledBitmap(	bmp, 
																					bmp.getWidth(), 
																					bmp.getHeight(), 
																					true);
						try {
							FileOutputStream outCoverFlowThumbnail = new FileOutputStream(audioFilename + "_coverFlowThumbnail.png");
							coverFlowThumbnailBmp.compress(Bitmap.CompressFormat.PNG, 
															85, 
															outCoverFlowThumbnail);
						} catch (FileNotFoundException e) {
							Log.e("DEBUG", "Cannot create coverflow thumbnail file : " + audioFilename);
							e.printStackTrace();
						}
						coverFlowThumbnailBmp.recycle();
						
						bmp.recycle();
						
					} else {
						Log.e("DEBUG", "pictures is empty");
					}
				} else {
					Log.e("DEBUG", "pictures is null");
				}
			} else {
				Log.e("DEBUG", "source set is null");
			}
			
			// A collection is requested after the decoded bitmaps are released, since each audio
			// POI may decode a large picture.
			System.gc();
		}
	}

	/**
	 * Looks the code up in mPoisMap; an unknown code, or an index not inside the current list,
	 * gives null.
	 */
	public Poi getPoi(int code) {
		Poi poi = null;
		Integer codeInteger = code;
		Integer indexInteger = mPoisMap.get(codeInteger);
		if (indexInteger != null && indexInteger < mPois.size()) {
			poi = mPois.get(indexInteger);
		}
		return poi;
	}

	/**
	 * Returns the live list, so changes by the caller reach this model and bypass mPoisMap.
	 */
	public List<Poi> getPois() {
		return mPois;
	}
	
	/**
	 * Keeps load order and drops chained children and hidden POIs.
	 */
	public ArrayList<Poi> getRootPois() {
		ArrayList<Poi> res = new ArrayList<Poi>(mPois.size());
		for (Poi poi : mPois) {
			if (poi.isRoot() && !poi.isHidden())
				res.add(poi);
		}
		return res;
	}

	/**
	 * The index is the list size before the add, so the stored value equals the new element's
	 * position; e.g. the third POI added gets index 2.
	 */
	public void addPoi(Poi poi) {
		Integer codeInteger = poi.getCode();
		Integer indexInteger = mPois.size();
		if (!mPoisMap.containsKey(codeInteger)) {
			mPoisMap.put(codeInteger,indexInteger);
			mPois.add(poi);
		}
	}
	

    /**
     * Steps by list position, not by code value; with codes added as 10, 20, 30,
     * getPreviousPoi(30) gives POI 20 and getPreviousPoi(10) gives null.
     */
    public Poi getPreviousPoi(int code) {
        Poi poi = null;
        Integer codeInteger = code;
        Integer indexInteger = mPoisMap.get(codeInteger);
        if (indexInteger != null) {
            int index = indexInteger;
            if (--index >= 0 && mPois.size() > index) {
                poi = mPois.get(index);
            }
        }
        return poi;
    }

    /**
     * getNextPoi(20) gives POI 30 in the same example; the last POI, or an unknown code, gives
     * null.
     */
    public Poi getNextPoi(int code) {
        Poi poi = null;
        Integer codeInteger = code;
        Integer indexInteger = mPoisMap.get(codeInteger);
        if (indexInteger != null) {
            int index = indexInteger;
            if (++index >= 0 && mPois.size() > index) {
                poi = mPois.get(index);
            }
        }
        return poi;
    }
    
    /**
     * Walks backwards one POI at a time, restarting from each skipped POI's code, until an
     * AudioPoi or the start of the list is reached.
     */
    public Poi getPreviousAudioPoi(int code) {
        Poi res = null;
        do {
            res = getPreviousPoi(code);
            if (res instanceof AudioPoi)
                return res;
            else if (res != null)
                code = res.getCode();
        } while (res != null);
        return null;
    }

    /**
     * Same walk forwards; returns null when no AudioPoi follows the given code.
     */
    public Poi getNextAudioPoi(int code) {
        Poi res = null;
        do {
            res = getNextPoi(code);
            if (res instanceof AudioPoi)
                return res;
            else if (res != null)
                code = res.getCode();
        } while (res != null);
        return null;
    }


    public List<UserPosition> getUserPositions(){
        return this.userPositions;
    }

    /**
     * Reads the bundled raw resource R.raw.gps rather than a file from mConf; any error is printed
     * and swallowed, so load still succeeds with whatever positions were added before the failure.
     */
    public void processGPSFile(){
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parseur = null;
        try {
            parseur = factory.newSAXParser();

			InputStream inputStream =  mContext.getResources().openRawResource(R.raw.gps);
            DefaultHandler handler = new XMLHandler();
			if (inputStream!=null) {
				parseur.parse(inputStream, handler);
			}

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One entry from the positions resource: duration as an int, coordinates as floats.
     */
    public class UserPosition {
        public int duration;
        public float longitude, latitude;
    };
	
	/**
	 * SAX state machine: a key's text sets a flag, and the next integer or real value fills the
	 * matching field of the current position. A key SITE_USER_POSITIONS turns position mode on,
	 * each dict met in that mode creates a UserPosition and adds it at its end, and the end of an
	 * array turns the mode off.
	 */
	private class XMLHandler extends DefaultHandler {
        boolean isPosition = false;
        boolean isDuration = false;
        boolean isLongitude = false;
        boolean isLatitude = false;

        /**
         * Non-null only while a key or value text is being collected, which is how characters
         * knows whether to keep text.
         */
        private StringBuffer buffer;
        private UserPosition position;

        @Override public void processingInstruction(java.lang.String target, java.lang.String data)
        throws org.xml.sax.SAXException {
            super.processingInstruction(target, data);
        }

        @Override public void startDocument() throws org.xml.sax.SAXException {
            super.startDocument();
        }

        @Override public void startElement(java.lang.String uri, java.lang.String localName,
                                           java.lang.String name,
                                           Attributes attributes) throws org.xml.sax.SAXException {

            if (localName.equalsIgnoreCase("array")) {
            }

            // Outside position mode a dict creates nothing; its end only clears the buffer.
            if (localName.equalsIgnoreCase("dict")) {
                if (isPosition){
                    buffer = new StringBuffer();
                    position = new UserPosition();
                }
            }

            if (localName.equalsIgnoreCase("key")) {
                buffer = new StringBuffer();
            }

            // Integer and real elements both start a fresh buffer, so a coordinate may be written
            // with or without decimals.
            if (localName.equalsIgnoreCase("integer") || localName.equalsIgnoreCase("real") ) {
                buffer = new StringBuffer();
            }
        }

        @Override public void endElement(java.lang.String uri, java.lang.String localName,
                                         java.lang.String name) throws org.xml.sax.SAXException {
            if (localName.equalsIgnoreCase("array")) {
                isPosition = false;
            }

            if (localName.equalsIgnoreCase("dict")) {
                buffer = null;
                if (isPosition){
                    userPositions.add(position);
                    position = null;
                }
            }
            if (localName.equalsIgnoreCase("key")) {
                // Keys are compared ignoring case, and an unknown key sets no flag, so its value
                // is read and discarded.
                if (buffer.toString().equalsIgnoreCase("SITE_USER_POSITIONS"))
                    isPosition = true;
                if (buffer.toString().equalsIgnoreCase("duration"))
                    isDuration = true;
                if (buffer.toString().equalsIgnoreCase("latitude"))
                    isLatitude = true;
                if (buffer.toString().equalsIgnoreCase("longitude"))
                    isLongitude = true;

                buffer = null;
            }
            if (localName.equalsIgnoreCase("integer") || localName.equalsIgnoreCase("real") ) {

                if (isDuration){
                    // Integer.parseInt rejects a decimal duration such as "12.5"; the exception
                    // ends the parse and is caught in processGPSFile.
                    position.duration = Integer.parseInt(buffer.toString());
                    isDuration = false;
                }
                if (isLatitude){
                    position.latitude = Float.parseFloat(buffer.toString());
                    isLatitude = false;
                }
                if (isLongitude){
                    position.longitude = Float.parseFloat(buffer.toString());
                    isLongitude = false;
                }

                buffer = null;
            }
        }

        @Override public void characters(char ch[], int start, int length)
        throws org.xml.sax.SAXException {
            // The parser may deliver one text node in several chunks, so text is appended rather
            // than replaced.
            if (this.buffer != null) {
                this.buffer.append(ch, start, length);
            }
        }

	}
}
