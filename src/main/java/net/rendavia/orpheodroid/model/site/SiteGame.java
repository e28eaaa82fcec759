/*
 * Reads one game definition from an XML file path with GameXMLHandler and exposes the Quizz,
 * QuizzImage, QuestionPhoto and FindDiff objects the handler built as public fields. gamePoiTitle
 * is not read from the file; callers set it through setGamePoiTitle.
 */
package net.rendavia.orpheodroid.model.site;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.rendavia.orpheodroid.model.FindDiff;
import net.rendavia.orpheodroid.model.QuestionPhoto;
import net.rendavia.orpheodroid.model.Quizz;
import net.rendavia.orpheodroid.model.QuizzImage;

public class SiteGame {
	public Quizz quizz;
	public QuizzImage quizzImage;
	public QuestionPhoto questionPhoto;
	public FindDiff findDiff;
	public String gamePoiTitle;
	
	/**
	 * Any failure, such as a missing file, a parser setup error or malformed XML, is logged and
	 * swallowed; the four game fields then stay null, so callers need to check them.
	 */
	public SiteGame(String path) {
		try{
			SAXParserFactory fabrique = SAXParserFactory.newInstance();
			SAXParser parseur = fabrique.newSAXParser();
			GameXMLHandler gestionnaire = new GameXMLHandler();
			File gamefile = new File(path);
			InputStream gameStream = new FileInputStream(gamefile);
			if(gameStream != null)
			{
				parseur.parse(gameStream, gestionnaire);
				quizz = gestionnaire.getQuizz();
				quizzImage = gestionnaire.getQuizzImage();
				findDiff = gestionnaire.getFindDiff();
				questionPhoto = gestionnaire.getQuestionphoto();
			}

		} 
		catch (Exception e) {
			Log.e("Game","Failed to load Game");
			e.printStackTrace();
		}
	}
	
	public void setGamePoiTitle(String title){
		this.gamePoiTitle = title;
	}
}
