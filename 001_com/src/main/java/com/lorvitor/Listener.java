/*
 * Callback through which Loader hands a finished resource to its requester.
 */
package com.lorvitor;

public interface Listener {
	public void onLoaded(int type, int id, Object data);
}
