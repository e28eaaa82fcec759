/*
 * Receives SiteBookmarks notifications after a bookmark code is added or removed.
 */
package net.rendavia.orpheodroid.model.site;

public interface ISiteBookmarksListener {
	void bookmarkAdded(Integer bookmark);
	void bookmarkRemoved(Integer bookmark);
}
