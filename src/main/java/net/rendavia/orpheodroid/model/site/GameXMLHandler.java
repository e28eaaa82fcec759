/*
 * Builds game objects (Quizz, QuizzImage, FindDiff, QuestionPhoto) from a SAX stream, keeping all
 * parse state in fields. startElement creates the game object and a fresh question list for a
 * container element, creates an empty list for each plural element, and opens a text buffer for
 * each leaf element. characters fills that buffer. endElement turns the buffer into a field value
 * or a list entry, and at question it copies the current field values into a new Question. After
 * parsing, the getters return the objects built, or null for any kind absent from the input.
 */
package net.rendavia.orpheodroid.model.site;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.model.FindDiff;
import net.rendavia.orpheodroid.model.Question;
import net.rendavia.orpheodroid.model.QuestionPhoto;
import net.rendavia.orpheodroid.model.Quizz;
import net.rendavia.orpheodroid.model.QuizzImage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse game XML file (quizz, quizzImage, findDiff, questionPhoto)
 */
class GameXMLHandler extends DefaultHandler {

	/*
	 * Déclaration des variables
	 */
	private StringBuffer buffer;
	/**
	 * Values of the question being read, set when each leaf element ends and read when question
	 * ends. Only answers and imageSolutions are reset per question, so any other element that a
	 * question lacks keeps the previous question's value.
	 */
	private String id;
	private String subject;
	private String subjectSound;
	private String image;
	private String imageSolution;
	private List<String> imageSolutions;
	private String suggestion;
	private String suggestionSound;
	private List<String> suggestionSounds;
	private String suggestionImage;
	private List<String> suggestionImages;
	private String explanation;
	private List<String> explanations;
	/**
	 * Set only by an answer outside an answers list and never cleared, so it carries over into
	 * later questions.
	 */
	private Integer answer;
	/* Variables de type List */
	private List<Integer> answers;
	private List<String> suggestions;
	private List<Question> questions; // quizz
	/* Variables de type metier */
	private Quizz quizz;
	private QuizzImage quizzImage;
	private QuestionPhoto questionPhoto;
	private FindDiff findDiff;

	public GameXMLHandler() {

	}

	@Override
	public void startDocument() {

	}

	@Override
	public void endDocument() {

	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// just about quizz
		if (localName.equalsIgnoreCase("quizz")) {
			// Each container start replaces the shared question list, so questions go to whichever
			// container opened most recently.
			quizz = new Quizz();
			questions = new ArrayList<Question>();
		}
		if (localName.equalsIgnoreCase("quizzImage")) {
			quizzImage = new QuizzImage();
			questions = new ArrayList<Question>();
		} else if (localName.equalsIgnoreCase("findDiff")) {
			questions = new ArrayList<Question>();
			findDiff = new FindDiff();
		} else if (localName.equalsIgnoreCase("questionPhoto")) {
			questionPhoto = new QuestionPhoto();
			questions = new ArrayList<Question>();
		}
		// just about quizz's questions
		else if (localName.equalsIgnoreCase("question")) {
		} else if (localName.equalsIgnoreCase("suggestions")) {
			// Plural elements open an empty list that their singular children append to on end; a
			// singular element therefore has to follow its plural parent, or the append hits a
			// null list.
			suggestions = new ArrayList<String>();
		} else if (localName.equalsIgnoreCase("explanations")) {
			explanations = new ArrayList<String>();
		} else if (localName.equalsIgnoreCase("id")) {
			buffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("subject")) {
			buffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("suggestion")) {
			buffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("explanation")) {
			buffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("answers")) {
			answers = new ArrayList<Integer>();
		} else if (localName.equalsIgnoreCase("answer")) {
			buffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("image")) {
			buffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("imageSolutions")) {
			imageSolutions = new ArrayList<String>();
		} else if (localName.equalsIgnoreCase("imageSolution")) {
			buffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("suggestionImages")) {
			suggestionImages = new ArrayList<String>();
		} else if (localName.equalsIgnoreCase("suggestionSounds")) {
			suggestionSounds = new ArrayList<String>();
		} else if (localName.equalsIgnoreCase("suggestionImage")) {
			buffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("suggestionSound")) {
			buffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("subjectSound")) {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (localName.equalsIgnoreCase("quizz")) {
			quizz.questions = questions;
		} else if (localName.equalsIgnoreCase("findDiff")) {
			findDiff.questions = questions;
		} else if (localName.equalsIgnoreCase("quizzImage")) {
			quizzImage.questions = questions;
		} else if (localName.equalsIgnoreCase("questionPhoto")) {
			questionPhoto.questions = questions;
		} else if (localName.equalsIgnoreCase("question")) {
			Question ques = new Question();
			if (answer != null) {
				ques.answer = answer;
			}
			if (answers != null) {
				ques.answers = answers;
			}
			// id must already have been read and be a decimal integer; otherwise parseInt throws
			// NumberFormatException and parsing stops.
			ques.id = Integer.parseInt(id);
			ques.subject = subject;
			// Lists are handed over by reference; suggestions and explanations are only replaced
			// when the next plural start tag arrives.
			ques.suggestions = suggestions;
			ques.explanations = explanations;
			ques.image = image;
			ques.imageSolution = imageSolution;
			ques.imageSolutions = imageSolutions;
			ques.suggestionSounds = suggestionSounds;
			ques.suggestionImages = suggestionImages;
			ques.subjectSound = subjectSound;
			questions.add(ques);
			// Reset so that the next question's answer and imageSolution elements are read as
			// single values unless a new list opens.
			answers = null;
			imageSolutions = null;
		} else if (localName.equalsIgnoreCase("id")) {
			id = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase("suggestions")) {
		} else if (localName.equalsIgnoreCase("explanations")) {
		} else if (localName.equalsIgnoreCase("subject")) {
			subject = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase("suggestion")) {
			suggestion = buffer.toString();
			buffer = null;
			this.suggestions.add(suggestion);
		} else if (localName.equalsIgnoreCase("explanation")) {
			explanation = buffer.toString();
			buffer = null;
			this.explanations.add(explanation);
		} else if (localName.equalsIgnoreCase("answers")) {
		} else if (localName.equalsIgnoreCase("answer")) {
			// Whether an answers list is open decides the shape:
			// <answers><answer>2</answer><answer>3</answer></answers> gives answers [2, 3], while
			// a bare <answer>1</answer> gives answer 1.
			if (answers == null) {
				answer = Integer.parseInt(buffer.toString());
				buffer = null;
			} else {
				answers.add(Integer.parseInt(buffer.toString()));
				buffer = null;
			}
		} else if (localName.equalsIgnoreCase("image")) {
			image = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase("imageSolutions")) {
		} else if (localName.equalsIgnoreCase("imageSolution")) {
			// Same rule as for answer: inside imageSolutions the text is appended; otherwise it
			// becomes the single imageSolution.
			if (imageSolutions == null) {
				imageSolution = buffer.toString();
				buffer = null;
			} else {
				imageSolutions.add(buffer.toString());
				buffer = null;
			}
		}

		else if (localName.equalsIgnoreCase("suggestionImages")) {
		} else if (localName.equalsIgnoreCase("suggestionSounds")) {
		} else if (localName.equalsIgnoreCase("suggestionImage")) {
			this.suggestionImage = buffer.toString();
			this.buffer = null;
			this.suggestionImages.add(suggestionImage);
		} else if (localName.equalsIgnoreCase("suggestionSound")) {
			this.suggestionSound = buffer.toString();
			buffer = null;
			this.suggestionSounds.add(suggestionSound);
		} else if (localName.equalsIgnoreCase("subjectSound")) {
			this.subjectSound = buffer.toString();
			buffer = null;
		}

	}

	@Override
	public void characters(char ch[], int start, int length) {
		// buffer is non-null only between a leaf element's start and end, so text elsewhere, such
		// as indentation, is dropped; a leaf's text may arrive over several calls and is appended.
		if (buffer != null) {
			this.buffer.append(ch, start, length);
		}

	}

	/**
	 * Each getter returns the last object of its kind that was parsed, or null if the input had
	 * none.
	 */
	public Quizz getQuizz() {
		return quizz;
	}

	public QuizzImage getQuizzImage() {
		return quizzImage;
	}

	public FindDiff getFindDiff() {
		return findDiff;
	}

	public QuestionPhoto getQuestionphoto() {
		return questionPhoto;
	}

}
