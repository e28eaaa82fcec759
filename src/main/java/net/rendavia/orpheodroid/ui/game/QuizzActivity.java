package net.rendavia.orpheodroid.ui.game;

import java.util.List;

import net.rendavia.orpheodroid.model.Question;
import net.rendavia.orpheodroid.model.site.SiteGame;

/**
 * The quiz game : questions and checkbox answers, built as FindDiffActivity builds its page,
 * without images. The intent must carry the "PoiCode" and "URL" extras.
 */
public class QuizzActivity extends FindDiffActivity {

	@Override
	protected String gameType() {
		return "quizz";
	}

	@Override
	protected List<Question> questions(SiteGame game) {
		return game.quizz == null ? null : game.quizz.questions;
	}

	@Override
	protected boolean showsImage() {
		return false;
	}
}
