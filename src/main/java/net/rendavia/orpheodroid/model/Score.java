/*
 * Plain record of one score, stored as text, for one question.
 */
package net.rendavia.orpheodroid.model;

public class Score {

    public String poiTitle;
    public int idQuestion;
    public String game;
    public String valueScore;
}
