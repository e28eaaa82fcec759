package net.rendavia.orpheodroid.ui;

/**
 * Base for classes that handle the back key themselves
 *
 */
public abstract class OrpheoBase {
	
	/**
	 * Called when the back key is pressed
	 */
	abstract public void onBackPressed();

}
