/*
 * Base type for a tag's position; NormalizedPosition extends it with u and v.
 */
package net.rendavia.orpheodroid.model.map;

public class TagPosition {
	public TagPosition() {
	}

}
