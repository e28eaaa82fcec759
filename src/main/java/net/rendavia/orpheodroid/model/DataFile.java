/*
 * Describes a data file by name, optional relative path and SHA string; the full constructor
 * normalizes the path to forward slashes with spaces written as %20.
 */
package net.rendavia.orpheodroid.model;

public class DataFile
{
    /** Name of the file */
    private String mName;
    /** Relative path of the file. May be null */
    private String mRelativePath;
    private String mSha;
    
    public DataFile(String name, String relativePath, String sha)
    {
        this.mName = name;
        // Throws NullPointerException when relativePath is null; for example a path a\b c becomes
        // a/b%20c.
        this.mRelativePath = relativePath.replace("\\", "/").replace(" ", "%20");
        this.mSha = sha;
    }
    
    public DataFile(String name)
    {
        this.mName = name;
        // With this constructor the SHA also stays null.
        this.mRelativePath = null;
    }
    
    public String getName()
    {
        return this.mName;
    }

    public String getRelativePath()
    {
        return this.mRelativePath;
    }

    public String getSha()
    {
        return this.mSha;
    }
}
