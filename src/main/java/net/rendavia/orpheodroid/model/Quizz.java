/*
 * Wraps a list of Question objects that starts empty and is filled through the public field.
 */
package net.rendavia.orpheodroid.model;

import java.util.ArrayList;
import java.util.List;

public class Quizz {

    public List<Question> questions;

    public Quizz()
    {
        this.questions = new ArrayList<Question>();
    }
}
