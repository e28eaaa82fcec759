package net.rendavia.orpheodroid.ui.list;

import java.util.ArrayList;

import net.rendavia.orpheodroid.model.Poi;

/**
 * A header of the POI lists (the POIs' group name) with the POIs it holds.
 */
public class Group {
	private String mTitle;
	private ArrayList<Poi> mArrayChildren = new ArrayList<Poi>();

	public Group() {
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public ArrayList<Poi> getArrayChildren() {
		return mArrayChildren;
	}

	public void setArrayChildren(ArrayList<Poi> arrayChildren) {
		mArrayChildren = arrayChildren;
	}
}
