/*
 * Declares GCMReceiver as an empty class with no fields or methods.
 */
package net.rendavia.orpheodroid.ui.services;

public class GCMReceiver {}
