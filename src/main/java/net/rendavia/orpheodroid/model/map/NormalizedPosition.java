/*
 * Tag position made of two float values, u and v, stored as given without any range check.
 */
package net.rendavia.orpheodroid.model.map;

public class NormalizedPosition extends TagPosition {
	private float mU;
	private float mV;
	
	public NormalizedPosition(float u, float v) {
		mU = u;
		mV = v;
	}
	
	public float getU() {
		return mU;
	}
	
	public float getV() {
		return mV;
	}
}
