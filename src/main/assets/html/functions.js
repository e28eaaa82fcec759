/*
 * Script of the pages the app builds: the games (quiz, find the difference, question on a photo,
 * built by FindDiffActivity and its subclasses) and the scores page (ScoreActivity). The app
 * gives the games the bridge "MyGame" and the scores page the bridge "MyScore".
 * A checkbox id is the question index followed by the suggestion index ("12" = question 1,
 * suggestion 2); a question's block has the question index as id and follows its image, if any.
 */

// Chosen suggestion of each question, by question index
var chosen = {};

/** Shows the game's title and score, and the previous/next bar once every question is answered */
function init(type) {
	var title = document.getElementById("title");
	if (title) title.innerHTML = MyGame.getTitlePage();
	showScore(type);
	if (answeredAll(type)) finish();
}

/** A checkbox ticked: the question's other checkboxes are unticked; answered at once if the site wants it */
function performCheckbox(other1, other2, type, question, suggestion) {
	var box = document.getElementById("" + question + suggestion);
	var boxes = document.getElementById("" + question).getElementsByTagName("input");
	for (var i = 0; i < boxes.length; i++) {
		if (boxes[i] != box) boxes[i].checked = false;
	}
	if (box.checked) chosen[question] = suggestion;
	else delete chosen[question];
	if (box.checked && MyGame.isSiteDirectlyAnswerGame()) {
		answer(type, question);
		showScore(type);
		if (answeredAll(type)) finish();
	}
}

/** The validate button: each answered question is scored and shows its explanation */
function validate(type) {
	var count = MyGame.getNumberQuestions(type);
	for (var i = 0; i < count; i++) {
		if (chosen[i] != undefined) answer(type, i);
	}
	showScore(type);
	if (answeredAll(type)) finish();
}

/** Scores a question (1 right, 0 wrong), shows its explanation in green or red and its solution image */
function answer(type, question) {
	var suggestion = chosen[question];
	var right = suggestion == MyGame.getAnswer(type, question);
	MyGame.updateScore(type, right ? "1" : "0", question);
	delete chosen[question];

	var block = document.getElementById("" + question);
	var boxes = block.getElementsByTagName("input");
	for (var i = 0; i < boxes.length; i++) boxes[i].disabled = true;
	block.className = "bloc_shade";

	var message = document.getElementById("answerMessage_" + question);
	if (!message) {
		message = document.createElement("div");
		message.className = "explanation";
		block.appendChild(message);
	}
	message.innerHTML = MyGame.getExplanation(type, question, suggestion);
	message.style.color = right ? "green" : "red";

	var solution = MyGame.getImageSolution(type, question);
	var container = block.previousSibling;
	if (solution && container && container.id == "image_container")
		container.getElementsByTagName("img")[0].src = "images/" + solution;
}

/** Whether every question of the game is answered (its block shaded) */
function answeredAll(type) {
	return document.getElementsByClassName("bloc_shade").length >= MyGame.getNumberQuestions(type);
}

function finish() {
	var validate = document.getElementById("validate");
	if (validate) validate.style.display = "none";
	var bar = document.getElementById("previous_next");
	if (bar) bar.style.display = "block";
	var message = document.getElementById("message");
	if (message && !MyGame.isSiteCanReplay()) message.innerHTML = MyGame.getStringGameFinished();
}

function showScore(type) {
	var score = document.getElementById("score");
	if (score) score.innerHTML = MyGame.getScore(type);
}

/** Leaves the game */
function previous() {
	MyGame.previous();
}

/** Opens the next game of the POI */
function next() {
	MyGame.next();
}

/** Scores page: the total of the games */
function setScore(total, totalQuestion) {
	document.getElementById("score").innerHTML = total + " / " + totalQuestion;
}

/** Scores page: empties the scores */
function resetScores() {
	MyScore.resetScores();
}
