package net.rendavia.orpheodroid.model.site;

import android.location.Location;

import net.rendavia.orpheodroid.model.Waypoint;

/**
 * Callbacks receiving a new Location, and a Waypoint on entry and on exit.
 */
public interface ISiteWaypointsListener {
	
	void    onLocationChanged(Location location);
	
	void	onWaypointEntered (Waypoint waypoint);
	
	void	onWaypointExited  (Waypoint waypoint);

}
