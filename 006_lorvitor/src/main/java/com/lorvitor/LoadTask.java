/*
 * One queued load, release or data-chunk request, linked through next into the Loader queue or a
 * Resource's waiting list, plus the step that hands loaded data to the requesting Entity.
 */
package com.lorvitor;

public final class LoadTask {
    int type;
    int id;
    int flags;
    Object payload;
    LoadTask next;

    public LoadTask(int type, int id, int flags, Object payload) {
        this.type = type;
        this.id = id;
        this.flags = flags;
        this.payload = payload;
    }

    public final void deliver(Resource resource, Object data) {
        try {
            if (this.payload != null) 
            {
                ((Entity)this.payload).onLoaded(this.type, this.flags, data);
            }
            else
            {
	            // Release tasks also pass through Resource.addRequest, which adds 1, so
	            // subtracting 2 undoes both that and the matching load request; at 0 the resource
	            // leaves the table.
	            resource.refCount -= 2;
	
	            if (resource.refCount < 0) 
	            {
	            	System.out.println("Loader. Error: type " + this.type + " and id " + this.id + " has negative ref!!!");
				}
	            else if (resource.refCount == 0)
	            {
	                Loader.resources.remove(Loader.makeKey(this.type, this.id));
	            }
            }
        }
        catch (Exception e)
        {
        	Main.canvas.log(16, "onLoad error " + e.getMessage() + " in " + this.payload);
        	
        	e.printStackTrace();
        }
    }
}
