package com.lorvitor;

public interface ImageListener
{
	/**
	 * ResourceLoader calls this with the loaded object and the tag given with the request; for a
	 * request of type -1, type is -1 and data is null.
	 */
	void onLoad(int type, int tag, Object data);
}
