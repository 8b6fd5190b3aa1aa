/*
 * Tracks one resource's loading state and reference count for Loader. The data field is null, then
 * a chain of received chunks while downloading, then the parsed object. waiting holds requests
 * that arrived before the object was ready. When the last chunk arrives, onData stores the bytes,
 * parses them through readObject and delivers the result to every waiting task.
 */
package com.lorvitor;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Resource
{
	private Object data;
	int refCount;
	private LoadTask waiting;

    final boolean addRequest(LoadTask task) 
    {
    	// First request is pushed to front to load.
    	// Others stay in queue waiting for loading.  
    	
        ++this.refCount;

        // Local storage is tried only for the first request; while a download is pending, data is
        // a chunk chain or waiting is set, so storage is not read again.
        if (data == null && waiting == null)
        {
          data = readObject(task.type, task.id);
        }

        boolean isLoaded = (data != null && !(data instanceof LoadTask));
        
        if (isLoaded)
        {
            task.deliver(this, this.data);
        } 
        else 
        {
            // Add into waiting queue.
            
            task.next = this.waiting;
            this.waiting = task;
            
            // New tasks are pushed on the front; a null next means this is the only waiter, and
            // false tells Loader to request the data from the server.
            if (task.next == null)
            {
                return false;
            }
        }

        return true;
    }

    public final void onData(byte[] data, boolean isLast) 
    {
        LoadTask loadTask = new LoadTask(-1, -1, -1, data);

        if (this.data != null) 
        {
            LoadTask task = (LoadTask) this.data;
            loadTask.next = task;
        }

        this.data = loadTask;

        // Chunks are pushed on the front, so the chain runs newest to oldest and is copied from
        // the back; for chunks of 4096, 4096 and 1808 bytes the last lands at 8192, the middle at
        // 4096 and the first at 0.
        if (isLast) 
        {
            int length = 0;

            byte[] buffer;
            loadTask = (LoadTask) this.data;
            
            if (loadTask.next == null) 
            {
                buffer = (byte[]) loadTask.payload;
            } 
            else 
            {
                while (loadTask != null) 
                {
                	byte[] bytePayload = (byte[]) loadTask.payload;
                	length += bytePayload.length;
                    loadTask = loadTask.next;
                }

                buffer = new byte[length];

                int offset = length;

                loadTask = (LoadTask)this.data;
                
                while (loadTask != null) 
                {
                    byte[] bytePayload = (byte[]) loadTask.payload;
                    int dataLength = bytePayload.length;
                    offset -= dataLength;

                    System.arraycopy(loadTask.payload, 0, buffer, offset, dataLength);
                    loadTask = loadTask.next;
                }
            }

            LoadTask task = this.waiting;
            
            // Needs at least one waiting task, whose type and id name the stored data; the object
            // is then parsed back from storage, and a failed parse hands null to every waiter.
            GameCanvas.store(this.waiting.type, this.waiting.id, buffer);

            this.data = readObject(this.waiting.type, this.waiting.id);
            
            task = this.waiting;

            while (task != null) 
            {
                task.deliver(this, this.data);
                task = task.next;
            }

            this.waiting = null;
        }
    }

    private static Object readObject(int type, int id)
    {
        InputStream is = null;
        try 
        {
            is = GameCanvas.openStream(type, id);
            
            if (is == null) return null;

            Object resource;
            
            
            if (is == null)
            {
            	resource = null;
            } 
            else if (type >= 17 && type < 21 ||
            			type >= 24 && type < 28)
			{
				resource = Image.createImage(is);
			}
            else if (type == 5)
            {
            	// Sound is handed to the shared sound manager, and a plain Object is returned so
            	// data is non-null and addRequest counts the resource as loaded.
            	GameCanvas.soundManager.stop();
            	GameCanvas.soundManager.load(is);
            	
            	resource = new Object();
            }
            else if (type >= 32 && type < 36)
    		{
    			resource = new BitmapFont(is);
    		}
            
            else
			{
            	resource = new Animation(is);
			}

            is.close();
	        
            return resource;
        }
		catch(Throwable th)
		{
			th.printStackTrace();
			try { if (is != null) is.close(); } catch (Exception e) { }
			
			// Failures are logged to the screen and over the network and yield null, which leaves
			// the resource unloaded.
			Main.canvas.log(16, "Loader.readObject: " + type + " " + id + ", " + th);

			GameCanvas.network.log("Loader.readObject: " + type + " " + id + ", " + th + ", " + DataIO.readRedirectText());
			
			return null;
		}
    }
}
