package com.lorvitor;

/**
 * Callback for finished loads. The param argument receives the value the requester passed, not
 * the resource id.
 */
public interface Entity {
	public void onLoaded(int type, int param, Object data);
}
