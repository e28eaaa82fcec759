package net.rendavia.orpheodroid.model;

import android.location.Location;

/**
 * Every field is set only in the constructor and no setters exist. The Location is kept by
 * reference, though, so changes made to it elsewhere show through getPosition.
 */
public class Waypoint
{
    // Waypoint information
    private String mTitle;
    private int mPoiCode;
    private Location mPosition;
    private float mInnerRadius;
    private float mOuterRadius;
    private boolean mInitiallyEnabled;
    private boolean mAutoDisable;

    /**
     * Waypoint constructor
     * 
     * @param title
     *            The title of the Waypoint
     * @param poiCode
     *            The Poi code of the Waypoint
     * @param position
     *            The position of the Waypoint
     * @param innerRadius
     *            The inner radius of the Waypoint
     * @param outerRadius
     *            The outer radius of the Waypoint
     * @param isInitiallyEnabled
     *            TRUE if the Waypoint is enabled and detectable initially
     * @param isAutoDisable
     *            TRUE if the Waypoint is disabled when reached
     */
    public Waypoint(String title, int poiCode, Location position, float innerRadius, float outerRadius, boolean isInitiallyEnabled, boolean isAutoDisable)
    {
        this.mTitle = title;
        this.mPoiCode = poiCode;
        this.mPosition = position;
        // The radii are stored unchecked. Nothing here makes sure the inner radius is below the
        // outer one or that either is non-negative.
        this.mInnerRadius = innerRadius;
        this.mOuterRadius = outerRadius;
        // Both flags describe the starting and on-reach behaviour only. This class keeps no
        // current enabled state of its own.
        this.mInitiallyEnabled = isInitiallyEnabled;
        this.mAutoDisable = isAutoDisable;
    }

    /**
     * Returns the title of the Waypoint
     * 
     * @return Title of the Waypoint
     */
    public String getTitle()
    {
        return this.mTitle;
    }

    /**
     * Returns the poi code of the Waypoint
     * 
     * @return Poi code of the Waypoint
     */
    public int getPoiCode()
    {
        return this.mPoiCode;
    }

    /**
     * Returns the position of the Waypoint
     * 
     * @return Position of the Waypoint
     */
    public Location getPosition()
    {
        return this.mPosition;
    }

    /**
     * Returns the inner radius of the Waypoint
     * 
     * @return Inner radius of the Waypoint
     */
    public float getInnerRadius()
    {
        return this.mInnerRadius;
    }

    /**
     * Returns the outer radius of the Waypoint
     * 
     * @return Outer radius of the Waypoint
     */
    public float getOuterRadius()
    {
        return this.mOuterRadius;
    }

    /**
     * Returns if the Waypoint is initially enabled
     * 
     * @return TRUE if the Waypoint is enabled and detectable initially
     */
    public boolean isInitiallyEnabled()
    {
        return this.mInitiallyEnabled;
    }

    /**
     * Returns if the Waypoint is automatically disabled
     * 
     * @return TRUE if the Waypoint is automatically disabled when reached
     */
    public boolean isAutoDisable()
    {
        return this.mAutoDisable;
    }
}
