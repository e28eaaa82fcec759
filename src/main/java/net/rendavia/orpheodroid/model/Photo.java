/*
 * Plain record of one slideshow image: its title, file name and relative path, set by the
 * constructor and kept in public fields.
 */
package net.rendavia.orpheodroid.model;

public class Photo
{
    public String title;
    public String fileName;
    public String relativePath;
    
    public Photo (String title, String fileName, String relativePath)
    {
        this.title = title;
        this.fileName = fileName;
        this.relativePath = relativePath;
    }
}
