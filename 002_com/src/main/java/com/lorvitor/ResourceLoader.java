/*
 * Loads game objects on a low-priority background thread, hands them to listeners, and keeps a
 * reference-counted cache of what is loaded. Callers queue requests under a key with enqueueLoad,
 * requestLoad or release. The thread takes the keys in turn and runs each key's chain of requests
 * in order. A missing object is looked up in the jar, then the record store, and finally requested
 * from the server, with one such request outstanding at a time; the reply is stored and the
 * waiting request is tried again. start must run before any request or network data arrives, since
 * it creates the queue and cache these use.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The single instance is both the thread's Runnable and the lock guarding the queue and its
 * chains.
 */
public final class ResourceLoader implements Runnable
{
    private static ResourceLoader instance = new ResourceLoader();
    private static Thread loaderThread;

    /** Entries {key, {head, tail}}; each request is {next, {type, id, tag}, listener}. */
    private static Vector queue;
    /**
     * Maps type | id << 8 to {object, Integer reference count}; an entry leaves when its count
     * reaches zero.
     */
    private static Hashtable cache;
    /**
     * Type and id of the one object awaited from the server, or -1 for none.
     */
    private static int pendingType;
    private static int pendingId;
    /**
     * Cleared by stop; the thread ends after finishing its current pass.
     */
    private static boolean running;
    private static int queueIndex = 0;

    public static void start()
    {
        // Resetting the pending pair keeps a fetch left from before a stop from blocking the new
        // queue.
        pendingId = pendingType = -1;
        queue = new Vector();
        cache = new Hashtable();
        running = true;
        loaderThread = new Thread(instance);
        loaderThread.setPriority(Thread.MIN_PRIORITY);
        loaderThread.start();
    }

    public static void stop()
    {
        running = false;

        try
        {
            // join waits for run to notice running is false, which can take the 100 ms sleep plus
            // any load in progress; only then are cache and queue dropped, so the thread never
            // finds them null mid-pass.
            loaderThread.join();
        }
        catch (Exception e) {}

        cache = null;
        queue = null;
    }

    public final void run()
    {
        while (running)
        {
            try
            {
                // Drains until processQueue reports nothing to do now: an empty queue, or a head
                // request still awaiting the server.
                do {} while (processQueue());

                Thread.sleep(100L);
            }
            catch (OutOfMemoryError o)
            {
                // The request being loaded stays at its chain's head and is tried again on the
                // next pass.
                System.gc();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                Game.menuScreen.appendConsole("Loader error: " + t, 0);
            }
        }
    }

    /**
     * Runs one key's chain from its head, looping through every request in the same call. Returns
     * true when the chain is finished and its entry removed, or when an object is not available
     * yet and its request stays at the head. Returns false when the queue is empty or the head
     * awaits the server.
     */
    private static boolean processQueue()
    {
        Object[] entry;
        Object[] queueHead;
        synchronized (instance)
        {
            // queueIndex advances on every call, so successive calls pick successive keys.
            int idx = queueIndex++;

            if (queue.size() == 0) return false;

            // The ever-growing index modulo the current size picks keys round robin: with three
            // keys and queueIndex 7, entry 1 is taken.
            entry = (Object[]) queue.elementAt(idx % queue.size());
            queueHead = (Object[]) entry[1];
        }

        do
        {
            Object[] request = (Object[]) queueHead[0];
            int[] params = (int[]) request[1];
            System.out.println("\titem " + params[0] + " " + params[1] + " " + params[2] + " " + request[2]);

            // Type -1 carries no object; the listener gets only the tag.
            if (params[0] == -1)
            {
                try
                {
                    ((ImageListener) request[2]).onLoad(-1, params[2], null);
                }
                catch (Exception e)
                {
                    Game.menuScreen.appendConsole("onLoad error " + e.getMessage() + " in " + request[2], 0);
                }
            }
            else
            {
                // The head awaits the server's reply; ending the drain here lets the thread sleep
                // instead of spinning until onNetworkData clears the pair.
                if (pendingType == params[0] && pendingId == params[1])
                {
                    System.out.println("\tbreak get");
                    return false;
                }

                // Type sits in the low 8 bits and id above it, so type 32 and id 5 give 32 | 1280
                // = 1312.
                Integer cacheKey = new Integer(params[0] | params[1] << 8);

                Object decoded;
                Object cached = cache.get(cacheKey);

                // With a listener the request loads and adds a reference; without one it releases
                // a reference.
                if (request[2] != null)
                {
                    if (cached == null)
                    {
                        decoded = fetchObject(params[0], params[1]);
                        // Not found anywhere yet: the request stays at the head, and returning
                        // gives the other keys a turn.
                        if (decoded == null)
                        {
                            System.out.println("\tbreak ref");
                            return true;
                        }
                        cache.put(cacheKey, new Object[] { decoded, new Integer(1) });
                    }
                    else
                    {
                        Object[] cacheEntry = (Object[]) cached;
                        // A repeat load shares the cached object and adds one reference, which a
                        // later release must undo.
                        cacheEntry[1] = new Integer(((Integer) cacheEntry[1]).intValue() + 1);
                        decoded = cacheEntry[0];
                    }

                    try
                    {
                        ((ImageListener) request[2]).onLoad(params[0], params[2], decoded);
                    }
                    catch (Exception e)
                    {
                        Game.menuScreen.appendConsole("onLoad error " + e.getMessage() + " in " + request[2], 0);
                    }
                }
                else if (cached == null)
                {
                    System.out.println("Loader. Error: type " + params[0] + " and id " + params[1] + " not found for removal!!!");
                }
                else
                {
                    Object[] cacheEntry = (Object[]) cached;
                    int refs = ((Integer) cacheEntry[1]).intValue() - 1;

                    if (refs < 0)
                        System.out.println("Loader. Error: type " + params[0] + " and id " + params[1] + " has negative ref!!!");

                    // At zero the entry leaves the cache, so the next load decodes the object
                    // again.
                    if (refs == 0)
                        cache.remove(cacheKey);
                    else
                        cacheEntry[1] = new Integer(refs);
                }
            }

            synchronized (instance)
            {
                // The next link is read under the lock, so a request enqueued at the same moment
                // either joins this chain or, once the entry is removed, starts a new one.
                if (request[0] != null)
                {
                    // Advances the head past the handled request; the loop then runs the next one.
                    queueHead[0] = request[0];
                }
                else
                {
                    queue.removeElement(entry);
                    return true;
                }
            }
        } while (true);
    }

    /**
     * Returns the decoded object, or null while it is not yet available from the jar, the record
     * store or the server.
     */
    private static Object fetchObject(int objType, int objId)
    {
        String resourcePath;

        // Types 2 and 3 share the i prefix but split ids at 64; any other pair maps to the path
        // /unknown.
        if (objType == 0)
            resourcePath = "/img/f" + objId + ".png";
        else if (objType == 1)
            resourcePath = "/img/w" + objId + ".png";
        else if (objType == 2 && objId < 64)
            resourcePath = "/img/i" + objId + ".img";
        else if (objType == 3 && objId >= 64)
            resourcePath = "/img/i" + objId + ".img";
        else if (objType == 32)
            resourcePath = "/img/t" + objId + ".img";
        else if (objType == 128)
            resourcePath = "/img/c" + objId + ".img";
        else
            resourcePath = "/unknown";

        try
        {
            InputStream is = Main.screen.getClass().getResourceAsStream(resourcePath);

            Object result = decodeObject(objType, objId, is);

            // With no resource, is is null and decodeObject returns null, so this close throws and
            // the catch below goes on to the record store.
            is.close();

            return result;
        }
        catch (Exception e)
        {
            System.out.println("Loader.readObject not found " + resourcePath);

            try
            {
                InputStream recordData = Game.loadRecord(objType, objId);

                if (recordData != null)
                {
                    Object result = decodeObject(objType, objId, recordData);

                    recordData.close();

                    return result;
                }

                // Only one network fetch is pending at a time, and other missing objects return
                // null until it clears.
                synchronized (queue)
                {
                    // Another object is already awaited, so this one returns null and is tried
                    // again on a later pass.
                    if (pendingType != -1)
                        return null;

                    pendingType = objType;
                    pendingId = objId;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                DataIO.writeUnsignedByte(baos, 32);
                DataIO.writeUnsignedByte(baos, pendingType);
                DataIO.writeInt(baos, pendingId);
                DataIO.writeInt(baos, 0);
                DataIO.writeUnsignedShort(baos, 32767);

                // The request goes out as message 30, the same code under which the data comes
                // back.
                Game.server.send((byte) 30, baos.toByteArray());
                baos.close();
            }
            catch (Exception ioe)
            {
                ioe.printStackTrace();
                Game.menuScreen.appendConsole("Loader.readObject: " + ioe.getMessage(), 0);
            }
        }

        return null;
    }

    /**
     * Type 16 is a string followed by an image, and types 0, 1, 24 and 31 are plain images. Type 5
     * is music, which starts playing as it is read; a placeholder object marks it loaded. Other
     * types are a SpriteSheet at modifier 2, or 1 for type 4 and for type 128 with id 257 or more.
     */
    private static Object decodeObject(int objType, int objId, InputStream is) throws IOException
    {
        // No resource: the caller goes on to the record store.
        if (is == null)
            return null;

        if (objType == 5)
        {
            MidiPlayer.stopPlayer();
            Game.sound.playStream(is);
            return new Object();
        }

        if (objType == 16)
            return new Object[] { DataIO.readString(is), Image.createImage(is) };

        if (objType == 0 || objType == 1 || objType == 24 || objType == 31)
            return Image.createImage(is);

        return new SpriteSheet(is, objType == 4 || (objType == 128 && objId >= 257) ? 1 : 2);
    }

    /**
     * Code 30 from the server: int length and the awaited object's bytes.
     */
    public static void receiveNetworkData(InputStream in) throws IOException
    {
        byte[] data = new byte[DataIO.readInt(in)];
        // Keeps reading until the array is full, since one read may return fewer bytes.
        for (int pos = 0; pos < data.length; pos += in.read(data, pos, data.length - pos)) {}
        onNetworkData(data);
    }

    public static void onNetworkData(byte[] data)
    {
        // Shares the queue's monitor with fetchObject, so the pending pair changes as one; the
        // queue must exist, so start must have run.
        synchronized (queue)
        {
            // An empty reply leaves the pending pair set, so processQueue keeps stopping at that
            // request.
            if (data.length == 0)
            {
                System.out.println("Loader.networkData: cannot load type " + pendingType + ", id = " + pendingId);
                return;
            }

            // The data is saved, not decoded; clearing the pair lets the waiting head request be
            // tried again.
            Game.saveRecord(pendingType, pendingId, data);

            pendingId = pendingType = -1;
        }
    }

    public static void requestLoad(int typeId, int objId, int tag, ImageListener listener)
    {
        // A fresh Object as key gives the request a chain of its own, so it waits behind no other
        // request, and no release can share its key.
        enqueueLoad(typeId, objId, tag, new Object(), listener);
    }

    /**
     * The listener is the key, so its requests run in the order they were made.
     */
    public static void enqueueLoad(int typeId, int objId, int tag, ImageListener listener)
    {
        enqueueLoad(typeId, objId, tag, listener, listener);
    }

    /**
     * With no listener, this releases one cache reference after the earlier requests on the same
     * key have run.
     */
    public static void release(int typeId, int objId, Object key)
    {
        // Tag -1 with a null listener takes processQueue's decrement branch. The key must be the
        // object used for the load so the release runs after it.
        enqueueLoad(typeId, objId, -1, key, null);
    }

    private static void enqueueLoad(int typeId, int objId, int tag, Object key, ImageListener listener)
    {
        System.out.println("Loader.loadObject: " + typeId + " " + objId + " " + tag + " " + key + " " + listener);

        // Layout {next, params, listener}; next stays null until a later request joins the chain.
        Object[] request = new Object[] { null, new int[] { typeId, objId, tag }, listener };

        synchronized (instance)
        {
            for (int i = 0; i < queue.size(); i++)
            {
                Object[] chain = (Object[]) ((Object[]) queue.elementAt(i))[1];

                // Keys are compared by identity, not equals.
                if (((Object[]) queue.elementAt(i))[0] == key)
                {
                    ((Object[]) chain[1])[0] = request;
                    // The old tail's next link and the tail pointer both move to the new request,
                    // keeping the chain in call order.
                    chain[1] = request;
                    return;
                }
            }

            // A new key starts a chain whose head and tail are this one request.
            queue.addElement(new Object[] { key, new Object[] { request, request } });
        }
    }
}
