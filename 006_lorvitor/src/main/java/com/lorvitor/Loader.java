/*
 * Runs one background thread that loads resources by type and id, from local storage or from the
 * server. Callers queue tasks with loadObject, releaseObject and networkData. run drains the
 * shared queue, keeps one Resource per key in the static table, and asks the server through
 * sendGet only when a resource is first requested and not found locally. start must run before
 * tasks are processed; stop ends the thread and empties the queue and table.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Loader implements Entity, Runnable 
{
	/**
	 * Head and tail of a singly linked FIFO of tasks, touched only while holding the lock object.
	 */
	private static LoadTask head;
    private static LoadTask tail;

    static Hashtable resources;

    /**
     * Serves both as the monitor for the queue and as the Runnable the thread runs.
     */
    private static Loader lock = new Loader();
    private static boolean run;
    private static Thread thread; 

    public final void onLoaded(int type, int param, Object object) 
    {
    }

    public static void start()
    {
        Loader.resources = new Hashtable();
    	run = true;
        thread = new Thread(lock);
        // The lowest priority, so loading yields to the UI thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();    	
    }

    public static void stop()
    {
    	run = false;

    	try
    	{
    		thread.join();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    	Loader.resources = null;
    	Loader.head = null;
    	Loader.tail = null;
    }
    
    public final void run()
    {
        while (run) 
        {
            try 
            {
                while (true) 
                {
                	// Free loaded data.
                	// Load waiting objects.
                	
                    LoadTask task = pollRequest();
                    
                	// Drains every queued task before sleeping, so a burst is handled in one pass.
                	if (task == null) break;

                    Integer key = makeKey(task.type, task.id);
                    
                    Resource resource = (Resource) Loader.resources.get(key);

                    if (task.payload != null) 
                    {
                        // A byte[] payload is a chunk from the server; it is dropped when no
                        // Resource exists for that key, for example after a release removed it.
                        if (task.payload instanceof byte[])
                        {
                            if (resource != null) 
                            {
                                resource.onData((byte[]) task.payload, (task.flags != 0));
                            }
                        } 
                        else 
                        {
                            if (resource == null)
                            {
                                resource = new Resource();
                                Loader.resources.put(key, resource);
                            }

                            // addRequest returns false only for the first waiting request of a
                            // resource not found locally, so the server is asked once per resource
                            // however many entities wait.
                            if (!resource.addRequest(task))
                            {
                                sendGet(task.type, task.id);
                            }
                        }
                    } 
                    else if (resource == null)
                    {
                        System.out.println("Loader. Error: type " + task.type + " and id " + task.id + " not found for removal!!!");
                    } 
                    else
                    {
                    	// A release still goes through addRequest, so it queues behind a load in
                    	// flight and takes effect when the data arrives.
                    	resource.addRequest(task);
                    }
                }
                
                Thread.sleep(10);
            } 
            catch (OutOfMemoryError e) 
            {
                // Memory exhaustion only triggers a collection; the outer loop then keeps running.
                System.gc();
            } 
            catch (Throwable th) 
            {
            	th.printStackTrace();
            	Main.canvas.log(16, "Loader error: " + th);
			}
        }
    }

    private static void sendGet(int type, int id) 
    {
        try 
        {
            if (GameCanvas.network.closed)
            {
            	GameCanvas.network.reset();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // The request is one unsigned byte of type and a four-byte id, sent as message 30.
            DataIO.writeUnsignedByte(baos, type);
            DataIO.writeInt(baos, id);
            
            GameCanvas.network.send((byte) 30, baos.toByteArray());
            baos.close();

            System.out.println("\t\t\t\tsendGet " + type + " " + id);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
	
    public static void networkData(InputStream is, boolean last) throws IOException
    {
        // Each reply chunk starts with a signed byte type, a signed short id and a length; last
        // sets flags to 1 so the Resource knows to assemble its chunks.
        int type = DataIO.readSignedByte(is);
        int id = DataIO.readSignedShort(is);
        int length = DataIO.readInt(is);
        
        System.out.println("\t\t\t\tnetworkData " + type + " " + id + " " + length);


        if (length == 0)
        {
            System.out.println("Loader.networkData: cannot load type " + type + ", id = " + id);
        } 
        else if (length < 0)
        {
            throw new IOException("Loader.networkData: invalid length " + length + " for type " + type + ", id = " + id);
        }
        else
        {
            byte[] data = readData(is, length);
            
            enqueue(new LoadTask(type, id, (last ? 1 : 0), data));
        }
    }

    private static byte[] readData(InputStream is, int length) throws IOException
    {
        // Reads at most 4096 bytes at a time; a length of 10000 takes reads of 4096, 4096 and
        // 1808. A stream that ends early throws, so a short resource is never queued.
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;

        while (remaining > 0)
        {
            int count = is.read(chunk, 0, Math.min(remaining, chunk.length));

            if (count < 0) throw new IOException("Loader.networkData: " + remaining + " of " + length + " bytes missing");

            baos.write(chunk, 0, count);
            remaining -= count;
        }

        return baos.toByteArray();
    }

    public static void loadObject(int type, int id, int param, Entity target)
    {
    	queueLoad(type, id, param, target);
    }
    
	private static void queueLoad(int type, int id, int param, Entity target)
	{
        System.out.println("loadObject " + type + " " + id + " " + param + " " + target);
        enqueue(new LoadTask(type, id, param, target));		
	}

	public static void releaseObject(int type, int id, Object target)
    {
		// A task with a null payload is what run treats as a release.
		queueLoad(type, id, -1, null);
    }
     
    static Integer makeKey(int type, int id) 
    {
        // Packs the type into the low 8 bits and the id above them; type 17 with id 3 gives 17 |
        // 768 = 785.
        return new Integer(type | (id << 8));
    }

    private final static LoadTask pollRequest() 
    {
        synchronized (Loader.lock) 
        {
            LoadTask head = Loader.head;
        	
            if (head == null) return null;
        	
            Loader.head = Loader.head.next;
        	
            // Clearing tail when the queue empties lets enqueue detect the empty case through head
            // alone.
            if (Loader.head == null) Loader.tail = null;
        
            return head;
        }
    }

    private final static void enqueue(LoadTask task) 
    {
        synchronized (Loader.lock) 
        {
            if (Loader.head == null) 
            {
                Loader.head = task;
            } 
            else 
            {
                Loader.tail.next = task;
            }

            Loader.tail = task;
        }
    }
}
