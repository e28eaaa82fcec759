package net.rendavia.orpheodroid.ui.game;

import java.util.List;

import net.rendavia.orpheodroid.model.Question;
import net.rendavia.orpheodroid.model.site.SiteGame;

/**
 * The question on a photo : each question shows images/<image> with its checkbox answers, built
 * as FindDiffActivity builds its page. The intent must carry the "PoiCode" and "URL" extras.
 */
public class QuestionPhotoActivity extends FindDiffActivity {

	@Override
	protected String gameType() {
		return "questionPhoto";
	}

	@Override
	protected List<Question> questions(SiteGame game) {
		return game.questionPhoto == null ? null : game.questionPhoto.questions;
	}
}
