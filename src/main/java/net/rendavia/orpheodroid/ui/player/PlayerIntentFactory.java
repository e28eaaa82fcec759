/*
 * Turns a POI into the Intent that opens the screen able to play it, choosing the target first
 * from the POI's AR flag and then from its type. Most branches pass the POI code under the
 * "PoiCode" extra, so the target activity can look the POI up again in the site data. The HTML,
 * KRPANO, INFO and GAME branches also get a "URL" extra built from the site directory, the POI's
 * relative path and its file name. Site settings come from the application object cast to
 * OrpheoApplication. A null POI, a type with no branch, or a missing INFO file all yield null,
 * which callers must check.
 */
package net.rendavia.orpheodroid.ui.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.game.GameActivity;
import net.rendavia.orpheodroid.ui.html.HTMLActivity;
import net.rendavia.orpheodroid.ui.player.ar.MarkerActivity;

public class PlayerIntentFactory {

	/**
	 * Used to build explicit intents and, through getApplicationContext, to reach the Site.
	 */
	private Context mContext; 

	/**
	 * Constructor of class
	 * @param context Platform context
	 */
	public PlayerIntentFactory(Context context) {
		this.mContext = context;
	}

	/**
	 * Return a Intent to play POI selected
	 * @param poi POI to play
	 * @return intent or null if poi not found
	 */
	public Intent createPlayerIntent(Poi poi){

		Intent playerIntent = null;
		
		if (poi == null){
			playerIntent = null;

		} else {
			// The AR flag is tested before the type, so an AR POI opens the marker view whatever
			// its type says.
			if (poi.isAR()){
				playerIntent	= new Intent(mContext, MarkerActivity.class);
				playerIntent.putExtra("PoiCode", poi.getCode());
				
			}else if (Poi.PoiType.VIDEO.compareTo(poi.getType())==0){

				Site site = ((OrpheoApplication) mContext.getApplicationContext()).getSite();	
								
				if (site.getConf().isSiteUseDefaultAndroidPlayer()){
					// The file the own player would open, handed to the system's video player
					String url = site.getConf().resourceFilePath(poi);
					playerIntent = new Intent();
					playerIntent.setAction(android.content.Intent.ACTION_VIEW);
					playerIntent.setDataAndType(url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url), "video/*");
					
				} else {

					Log.e("DEBUG","CREATE PLAYER VIDEO INTENT");

					playerIntent	= new Intent(mContext, MoviePlayerActivity.class);
					// CLEAR_TOP reuses a MoviePlayerActivity already in the task by closing the
					// activities above it, rather than stacking a second player.
					playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					playerIntent.putExtra("Title", poi.getTitle());
					playerIntent.putExtra("PoiCode", poi.getCode());
				}
			}else if (Poi.PoiType.AUDIO.compareTo(poi.getType())==0){
				Log.e("DEBUG","CREATE PLAYER AUDIO INTENT");

				playerIntent	= new Intent(mContext, AudioPlayerActivity.class);
				playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				playerIntent.putExtra("PoiCode", poi.getCode());

			}else if (Poi.PoiType.TEXT.compareTo(poi.getType())==0){

				playerIntent	= new Intent(mContext, TextPlayerActivity.class);
				playerIntent.putExtra("PoiCode", poi.getCode());
			}
			else if (Poi.PoiType.HTML.compareTo(poi.getType())==0){

				Site site = ((OrpheoApplication) mContext.getApplicationContext()).getSite();		

				playerIntent	= new Intent(mContext, HTMLActivity.class);
				playerIntent.putExtra("PoiCode", poi.getCode());

				playerIntent.putExtra("URL", 
						site.getConf().getSiteDirString()
						+poi.getRelativePath()+poi.getFilename());


			}else if (Poi.PoiType.KRPANO.compareTo(poi.getType())==0){

				Site site = ((OrpheoApplication) mContext.getApplicationContext()).getSite();		

				playerIntent	= new Intent(mContext, HTMLActivity.class);
				playerIntent.putExtra("PoiCode", poi.getCode());

				// The archive name without ".zip" names the unpacked folder. For example, path
				// "tours/" and file "hall.zip" give <site dir>tours/hall/virtualtour.html. replace
				// strips every ".zip" in the name, not only a trailing one.
				String url = site.getConf().getSiteDirString()
						+poi.getRelativePath()+poi.getFilename().replace(".zip", "")+"/virtualtour.html";


				Log.e("DEBUG","PLAYER INTENT KRPANO "+ site.getConf().getSiteDirString()
						+poi.getRelativePath()+poi.getFilename().replace(".zip", "")+"/virtualtour.html");

				playerIntent.putExtra("URL", url);


			}else if (Poi.PoiType.INFO.compareTo(poi.getType())==0){

				Site site = ((OrpheoApplication) mContext.getApplicationContext()).getSite();		

				playerIntent	= new Intent(mContext, HTMLActivity.class);
				playerIntent.putExtra("PoiCode", poi.getCode());

				playerIntent.putExtra("URL", 
						site.getConf().getSiteDirString()
						+poi.getRelativePath()+poi.getFilename());

				// The URL extra is already set, but the whole intent is dropped when the file is
				// absent on disk, so callers get null for a missing info page.
				File info = new File(site.getConf().getSiteDirString()
						+poi.getRelativePath()+poi.getFilename());
				if (!info.exists()){
					playerIntent = null;
				}
				else {
					Log.e("","URL info "+ site.getConf().getSiteDirString()
							+poi.getRelativePath()+poi.getFilename());
				}

			}
			else if (Poi.PoiType.GAME.compareTo(poi.getType())==0){
				Log.e("DEBUG","CREATE PLAYER GAME INTENT");

				Site site = ((OrpheoApplication) mContext.getApplicationContext()).getSite();		

				playerIntent	= new Intent(mContext, GameActivity.class);
				playerIntent.putExtra("PoiCode", poi.getCode());

				playerIntent.putExtra("TabIndex", 1);
				playerIntent.putExtra("URL", 
						site.getConf().getSiteDirString()
						+poi.getRelativePath()+poi.getFilename());



			}else if (Poi.PoiType.DIAPORAMA.compareTo(poi.getType())==0){
				Log.e("DEBUG","CREATE PLAYER DIAPORAMA INTENT");

				playerIntent = new Intent(mContext, DiaporamaActivity.class);
				playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				playerIntent.putExtra("PoiCode", poi.getCode());

			}
		}


		return playerIntent;
	}

}
