/*
 * Mutable record for one question: subject text, image and sound, a single answer number, a
 * solution image, and lists of suggestions, explanations, suggestion images and suggestion sounds.
 */
package net.rendavia.orpheodroid.model;

import java.util.ArrayList;
import java.util.List;

public class Question {
    public int id;
    public String subject;
    public String image;
    public String subjectSound;
    public int answer;
    public String imageSolution;
    public List<String> suggestions;
    public List<String> explanations;
    public List<String> suggestionImages;
    public List<String> suggestionSounds;
    
    /**
     * Unlike the four lists created in the constructor, answers and imageSolutions start null and
     * must be assigned before use.
     */
    public List<Integer> answers;
    public List<String> imageSolutions;
    
    public Question()
    {
        this.suggestions = new ArrayList<String>();
        this.explanations = new ArrayList<String>();
        this.suggestionImages = new ArrayList<String>();
        this.suggestionSounds = new ArrayList<String>();
    }
}
