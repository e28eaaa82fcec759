/*
 * Plain holder for the AR data attached to a Poi: marker type, id, name and path, plus model file
 * and its translation, scale and rotation; every field starts null.
 */
package net.rendavia.orpheodroid.model;

public class ARextension
{
    public String markerType = null;  
    public String markerMatrixID = null;
    public String markerName = null;
    public String markerPath = null;
    public String modelName = null;
    public String modelRelativePath = null;
    public Float[] modelTranslation = null;
    public Float[] modelScale = null;
    public Float[] modelRotation = null;
    
    public ARextension ()
    {
    }

}
