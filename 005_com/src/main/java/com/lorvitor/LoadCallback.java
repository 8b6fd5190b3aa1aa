/*
 * Called by the loader thread with a decoded object and its request slot.
 */
package com.lorvitor;

public interface LoadCallback
{
    void onObjectLoaded(int typeIndex, int objectId, Object data);
}
