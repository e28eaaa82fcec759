/*
 * Abstract base for what a tag points to; MapLink and PoiLink extend it.
 */
package net.rendavia.orpheodroid.model.map;

public abstract class TagLink {
	public TagLink() {
	}
}
