/*
 * Plays an AR marker POI on top of ARViewActivity, which supplies the site, the POI code and the
 * SDK object used here. On loading contents, an asset tracking template is edited with the POI's
 * marker matrix ID and reference image, written into the site directory, and handed to the SDK by
 * that path. An image billboard is then loaded as the shown geometry and optionally scaled,
 * rotated and moved. Touching it plays the POI's audio, and the activity finishes when the audio
 * completes.
 */
package net.rendavia.orpheodroid.ui.player.ar;

import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.velrora.unifeye.UnifeyeDebug;
import com.velrora.unifeye.ndk.IUnifeyeMobileGeometry;
import com.velrora.unifeye.ndk.Vector3d;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.rendavia.orpheodroid.model.Poi;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Activity to play a AR Marker Poi
 *
 */
public class MarkerActivity extends ARViewActivity {
	
	/**
	 * Null until the first touch, created anew on each touch, and released in onDestroy.
	 */
	private MediaPlayer     player;

	private IUnifeyeMobileGeometry marker;
	
	@Override
	protected void loadUnifeyeContents()
	{
		try
		{
			Poi poi = mSite.getData().getPoi(poiCode);

			AssetManager assManager = getAssets();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// The template is picked by marker type; for example, type "A" reads asset
			// TrackingData_A.xml. The edited copy keeps the same name in the site directory.
			String trackingConf = "TrackingData_"+poi.getARextension().markerType+".xml";
			System.out.println("trackingConf "+trackingConf);

			Document doc = docBuilder.parse (assManager.open(trackingConf));
			// Only the first MatrixID and the first referenceImage element are changed, and a
			// template lacking either one keeps its other content unchanged.
			Node node = doc.getElementsByTagName("MatrixID").item(0);
			if (null != node) {
				node.setTextContent(poi.getARextension().markerMatrixID);
			}
			node = doc.getElementsByTagName("referenceImage").item(0);
			if (null != node) {
				node.setTextContent(poi.getARextension().markerPath+poi.getARextension().markerName);		
			}

			System.out.println("marker "+ poi.getARextension().markerPath+poi.getARextension().markerName);		

			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			// The file must be written before setTrackingData, because the SDK receives a path
			// rather than the document. Each load overwrites the previous copy.
			File fileSD = new File(mSite.getConf().getSiteDirString()+trackingConf);

			System.out.println("file SD"+mSite.getConf().getSiteDirString()+trackingConf);

			StreamResult result = new StreamResult(fileSD);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);

			mMobileSDK.setTrackingData(mSite.getConf().getSiteDirString()+trackingConf);
			// Load marker

			System.out.println("loadImageBillboard"+mSite.getConf().getSiteDirString()
					+poi.getARextension().modelRelativePath
					+poi.getARextension().modelName);

			marker = mMobileSDK.loadImageBillboard(
					mSite.getConf().getSiteDirString()
					+poi.getARextension().modelRelativePath
					+poi.getARextension().modelName);

			// Each transform array is read at indexes 0 to 2 as the three vector components, and a
			// null array leaves that transform unchanged.
			if (poi.getARextension().modelScale!=null){
				Vector3d vec = new Vector3d(poi.getARextension().modelScale[0],
						poi.getARextension().modelScale[1],
						poi.getARextension().modelScale[2]);
				marker.setMoveScale(vec);
				
			}
			
			if (poi.getARextension().modelRotation!=null){
				Vector3d vec = new Vector3d(poi.getARextension().modelRotation[0],
						poi.getARextension().modelRotation[1],
						poi.getARextension().modelRotation[2]);
				marker.setMoveRotation(vec);

			}
			
			if (poi.getARextension().modelTranslation!=null){
				Vector3d vec = new Vector3d(poi.getARextension().modelTranslation[0],
						poi.getARextension().modelTranslation[1],
						poi.getARextension().modelTranslation[2]);
				marker.setMoveTranslation(vec);

			}

		}
		catch(Exception e)
		{
			// Any failure, from a missing asset to a bad model path, is only logged, so the view
			// may run with marker still null.
			UnifeyeDebug.printStackTrace(Log.ERROR, e);
		}
	}
	
	@Override
	protected void onGeometryTouched(IUnifeyeMobileGeometry geometry)
	{
		loadAudio();
	}
	
	private void loadAudio(){
		try {
			// A touch again starts the audio again, in place of the one playing
			if (player != null)
				player.release();
			player = new MediaPlayer();
			Poi poi = mSite.getData().getPoi(poiCode);
			String mAudioFilename = mSite.getConf().resourceFilePath(poi);

			// The stream only supplies a descriptor to setDataSource. start is left to the
			// prepared listener, which runs once prepare has finished.
			FileInputStream fis = new FileInputStream(mAudioFilename);
			player.setDataSource(fis.getFD());
			fis.close();

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Finishing here makes the end of the audio also end this AR screen.
					finish();
				}
			});

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					player.start();
				}
			});
			player.prepare();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null)
			player.release();
	}
	
}
