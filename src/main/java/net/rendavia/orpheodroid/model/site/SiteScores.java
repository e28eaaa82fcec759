/*
 * Keeps a per-language list of quiz scores for a site and stores it as an XML file under the site
 * directory. The constructor builds the file's relative path from the site language, then reads
 * the file through the SAX handler into the score list, or creates an empty file when none exists.
 * updateScore adds a score unless one with the same POI title, game and question id is already
 * held, then rewrites the whole file from the in-memory list. resetScores deletes the file but
 * leaves the list in memory.
 */
package net.rendavia.orpheodroid.model.site;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.Score;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class SiteScores {

	// The site manager
	private Site mSite;
	/**
	 * Relative path below the site directory, set once by the constructor, e.g. language "fr"
	 * gives "scores/fr/score.xml".
	 */
	private String SCORE_XML;
	private String XML_ELT_SCORES = "scores";
	private String XML_ELT_SCORE = "score";
	private String XML_ELT_POITITLE = "poiTitle";
	private String XML_ELT_GAME = "game";
	private String XML_ELT_IDQUESTION = "idQuestion";
	private String XML_ELT_VALUESCORE = "valueScore";
	
	// site scores
	private List<Score> scores=null;
	public List<Score> getScores() {
		return scores;
	}
	
	public void resetScores() {
		File scoresFile = new File(mSite.getConf().getSiteDirString(), SCORE_XML);
		scoresFile.delete();
	}

	/**
	 * Needs scores to be non-null; updateScore checks this before calling. A match needs all three
	 * keys equal, and the loop returns on the first one.
	 */
	public boolean isScoreExist(String typeGame, Poi mPoi,int idQuestion){
		boolean scoreExist=false;
		for(int i=0;i<scores.size(); i++){
			if(scores.get(i).poiTitle.equals(mPoi.getTitle()) && scores.get(i).game.equals(typeGame) && scores.get(i).idQuestion==idQuestion)
			{
					scoreExist=true;
					return scoreExist;
			}
		}
		return scoreExist;
	} 
	
	/**
	 * When a matching score exists, its stored value is kept and the file is still rewritten with
	 * the unchanged list.
	 */
	public void updateScore(String mValueScore, String typeGame, Poi mPoi, int mIdQuestion) {
		boolean isScore=false;
		if(scores!=null){
			isScore=isScoreExist( typeGame,  mPoi, mIdQuestion);
		}
		if(!isScore){
			Score mScore=new Score();		
			mScore.game=typeGame;
			mScore.poiTitle=mPoi.getTitle();
			mScore.valueScore=mValueScore;
			mScore.idQuestion=mIdQuestion;
		
			// Covers the case where no file was read or the file had no scores element.
			if(scores==null)
				scores=new ArrayList<Score>(); 
			scores.add(mScore);
		}
		
		try{
			// Create XML
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", false);
			// These line breaks only lay out the file; when it is read back they fall outside any
			// tracked element, so the handler ignores them.
			serializer.text("\r\n");
			serializer.startTag("", XML_ELT_SCORES);
			serializer.text("\r\n");
			for(int i=0; i<scores.size(); i++) {
				serializer.startTag("", XML_ELT_SCORE);	
				serializer.text("\r\n");		
					serializer.startTag("", XML_ELT_POITITLE);
					serializer.text(scores.get(i).poiTitle);
					serializer.endTag("", XML_ELT_POITITLE);
				 	serializer.text("\r\n");
				 	serializer.startTag("", XML_ELT_GAME);
					serializer.text(scores.get(i).game);
					serializer.endTag("", XML_ELT_GAME);
				 	serializer.text("\r\n");
				 	serializer.startTag("", XML_ELT_IDQUESTION);
					serializer.text(String.valueOf(scores.get(i).idQuestion));
					serializer.endTag("", XML_ELT_IDQUESTION);
				 	serializer.text("\r\n");
				 	serializer.startTag("", XML_ELT_VALUESCORE);
					serializer.text(scores.get(i).valueScore);
					serializer.endTag("", XML_ELT_VALUESCORE);
				 	serializer.text("\r\n");
				serializer.endTag("", XML_ELT_SCORE);	
				serializer.text("\r\n");
			}
			serializer.endTag("", XML_ELT_SCORES);
			serializer.text("\r\n");
			serializer.endDocument();

			// Write to file
			String scoreString = writer.toString();
			File dir = mSite.getConf().getSiteDir();
			File siteFile = new File(dir, SCORE_XML);
			// Overwrites the whole file each time; the serialized list is the only copy written.
			FileOutputStream outStream = new FileOutputStream(siteFile);
			outStream.write(scoreString.getBytes());
			outStream.close();
		} catch (Exception e) {
			// Any serializer or I/O failure reaches the caller unchecked, while the new score is
			// already in the in-memory list.
			throw new RuntimeException(e);
		}
	}
	
	
	public SiteScores(Site mSite) {
		this.mSite = mSite;
		this.SCORE_XML=  "scores/"+mSite.getConf().getLanguage()+"/score.xml";
		readScores();
	}
	
	/*
	 * Lecture du fichier de score
	 */
	private void readScores() {
		// Loading scores from XML file
		File dir = mSite.getConf().getSiteDir();
		File scoreFile = new File(dir, SCORE_XML);

		// Le fichier de score n'existe pas
		if(!scoreFile.exists()) {
			try{
				// The language subfolder may not exist yet, and createNewFile fails without its
				// parent directories.
				scoreFile.getParentFile().mkdirs();
				scoreFile.createNewFile();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		else{ //Le fichier existe on lit la liste de score
			try 
	        {
	        	SAXParserFactory fabrique = SAXParserFactory.newInstance();
	        	SAXParser parseur = fabrique.newSAXParser();
	        	ScoreXMLHandler gestionnaire = new ScoreXMLHandler();
		    
	        	InputStream scoreXMLStream = new FileInputStream(scoreFile);
				if(scoreXMLStream != null)
	        	{
					parseur.parse(scoreXMLStream, gestionnaire);
					// Replaces the list with whatever the handler built, which is null if no
					// scores element was seen.
					scores=gestionnaire.getScores();
	        	}
	        } catch (Exception e)
	        {
	        	// An empty file, as created above, or malformed XML ends up here; scores then
	        	// keeps its previous value.
	        	Log.w("Score","Failed to load Score");
	        }
		}
	}
	
	/*
	 * SAX du fichier XML des scores
	 */
	class ScoreXMLHandler extends DefaultHandler {
		
		private List<Score> scores=null;
		private Score score;
		private boolean isPoiTitle =false;
		private boolean isGame =false;
		private boolean isIdQuestion =false;
		private boolean isValueScore =false;
		private  String poiTitle;
		private String game;
		private String idQuestion;
		private String valueScore;
		
		@Override
		public void startDocument() {
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException {
			if(localName.equalsIgnoreCase(XML_ELT_SCORES)) { 
				// A fresh list is created only at the root, so score elements outside one would
				// fail at the add in endElement.
				scores = new ArrayList<Score>(); 
				
			} else if(localName.equalsIgnoreCase(XML_ELT_SCORE)) {
				score = new Score(); 	
			} else if(localName.equalsIgnoreCase(XML_ELT_IDQUESTION)) {
				isIdQuestion=true;	
				// Text is reset at the start tag because characters may deliver one element's text
				// in several chunks, which are appended.
				idQuestion = "";
			} else if(localName.equalsIgnoreCase(XML_ELT_GAME)) {
				isGame=true;	
				game = "";
			} else if(localName.equalsIgnoreCase(XML_ELT_POITITLE)) {
				isPoiTitle=true;
				poiTitle = "";
			} else if(localName.equalsIgnoreCase(XML_ELT_VALUESCORE)) {
				isValueScore=true;	
				valueScore = "";
			} 	
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if(localName.equalsIgnoreCase(XML_ELT_SCORES)){
				
			}
			else if(localName.equalsIgnoreCase(XML_ELT_SCORE))	
			  	scores.add(score);
			else if(localName.equalsIgnoreCase(XML_ELT_IDQUESTION)) {
			   	isIdQuestion = false;
			    // A non-numeric id throws NumberFormatException, which aborts the parse and is
			    // caught in readScores.
			    score.idQuestion=Integer.parseInt(idQuestion);
			  
			}else if(localName.equalsIgnoreCase(XML_ELT_GAME)) {
				isGame = false;
				score.game=game;

			}else if(localName.equalsIgnoreCase(XML_ELT_POITITLE)) {
				isPoiTitle = false;
				score.poiTitle=poiTitle;
			
			}else if(localName.equalsIgnoreCase(XML_ELT_VALUESCORE)) {
			    	isValueScore = false;
			    	score.valueScore=valueScore;
			}  
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Only one flag is set at a time because the field elements are not nested, so the
			// first match returns.
			if( isGame) {
			    String temp = "";
			    for (int i = start; i < start + length; i++) temp += ch[i];
			    game += temp;
			    return;
			}  
			if( isPoiTitle) {
			    String temp = "";
			    for (int i = start; i < start + length; i++) temp += ch[i];
			    poiTitle += temp;
			    return;
			} 
			if( isValueScore) {
			    String temp = "";
			    for (int i = start; i < start + length; i++) temp += ch[i];
			    valueScore += temp;
			    return;
			} 
			if( isIdQuestion) {
			    String temp = "";
			    for (int i = start; i < start + length; i++) temp += ch[i];
			    idQuestion += temp;
			    return;
			} 
		}

		/*
		 * Return the scores structure
		 */
		public List<Score> getScores() {
			return scores;
		}	
	}
}
