/*
 * Runs a low-priority background thread that turns queued load and release requests into decoded
 * images and sprites, with reference-counted caching. Callers append requests to a per-key chain
 * in queue. The thread visits the keys in turn, walks each chain in order and hands each result to
 * a LoadCallback. An object is read from a packaged resource, else from a stored record, else
 * requested over the network, and its chain waits until onNetworkData stores the reply. start must
 * run before any request, since it creates the queue and cache that every other method uses.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ObjectLoader implements Runnable
{
    /**
     * The single Runnable, also used as the lock for queue and queueIndex.
     */
    private static ObjectLoader instance = new ObjectLoader();
    private static Thread loaderThread;

    /**
     * Maps each key to {first unserved request, last request}. Each request is {next request,
     * {type, id, slot}, callback}, so a key's requests form a linked chain served in order.
     */
    private static ObjectMap queue;
    /**
     * Maps type | id << 8 to {decoded object, Integer reference count}.
     */
    private static Hashtable cache;
    /**
     * Type and id of the one object awaiting a network reply, or -1 when there is none; guarded by
     * the queue's monitor.
     */
    private static int pendingType;
    private static int pendingId;
    private static boolean running;
    /**
     * Grows on every pass, so the modulo in processQueue visits the keys round-robin.
     */
    private static int queueIndex = 0;

    public static void start()
    {
        pendingId = pendingType = -1;
        queue = new ObjectMap();
        cache = new Hashtable();
        running = true;
        loaderThread = new Thread(instance);
        loaderThread.setPriority(Thread.MIN_PRIORITY);
        loaderThread.start();
    }

    public static void stop()
    {
        // The thread checks this flag only at the top of its loop, so join waits for the current
        // drain and sleep to finish.
        running = false;

        try
        {
            loaderThread.join();
        }
        catch (Exception e) {}

        // Cleared only after join, so the thread never finds them null mid-pass.
        cache = null;
        queue = null;
    }

    public final void run()
    {
        while (running)
        {
            try
            {
                // Drains until a pass finds nothing to do or reaches the object awaiting the
                // network, then sleeps 100 ms before trying again.
                do {} while (processQueue());

                Thread.sleep(100L);
            }
            catch (OutOfMemoryError o)
            {
                // Only a collection is triggered, and the loop goes on; the failed request is
                // still at its chain's head and is retried.
                System.gc();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                GameCanvas.dialogs.appendConsole("Loader error: " + t, 0);
            }
        }
    }

    /**
     * Serves one key's chain from its current head. It returns false when there is nothing to do
     * or the head waits on the network, which lets run sleep. It returns true after a chain
     * finishes or parks on a new network request, so run passes again at once.
     */
    private static boolean processQueue()
    {
        Object queueKey;
        Object[] queueHead;
        synchronized (instance)
        {
            ObjectMap q = queue;
            int idx = queueIndex++;

            Object[] entry = null;

            // With no keys, usedSlots is 0, so the modulo is skipped and the pass ends. For
            // example, index 7 with 3 used slots picks entry 1.
            if (q.usedSlots != 0)
                entry = q.entries[idx % q.usedSlots];

            if (entry == null) return false;

            queueKey = entry[0];
            queueHead = (Object[]) entry[1];
        }

        // The work runs outside the lock so callers can keep appending; the chain's links are
        // re-read under the lock below.
        do
        {
            if (queueHead == null)
                System.err.println("Unexpected null in loader!!!");

            Object[] request = (Object[]) queueHead[0];
            int[] params = (int[]) request[1];
            System.out.println("\titem " + params[0] + " " + params[1] + " " + params[2] + " " + request[2]);

            // Type -1 loads nothing: the callback gets -1, the slot and null data.
            if (params[0] == -1)
            {
                try
                {
                    ((LoadCallback) request[2]).onObjectLoaded(-1, params[2], null);
                }
                catch (Exception e)
                {
                    GameCanvas.dialogs.appendConsole("onLoad error " + e.getMessage() + " in " + request[2], 0);
                }
            }
            else
            {
                // The head is the object awaiting a network reply, so this chain stays parked and
                // run goes to sleep.
                if (pendingType == params[0] && pendingId == params[1])
                {
                    System.out.println("\tbreak get");
                    return false;
                }

                // Type fills the low 8 bits and id the rest; type 2 with id 5 gives 2 | 1280 =
                // 1282.
                Integer cacheKey = new Integer(params[0] | params[1] << 8);

                Object decoded;
                Object cached = cache.get(cacheKey);

                // A request with a callback is a load; one without a callback releases an earlier
                // load.
                if (request[2] != null)
                {
                    if (cached == null)
                    {
                        decoded = fetchObject(params[0], params[1]);
                        // Null means the object could not be produced now: a network request was
                        // sent, another was already pending, or a read failed. The request stays
                        // at the head and is tried again on a later pass.
                        if (decoded == null)
                        {
                            System.out.println("\tbreak ref");
                            return true;
                        }
                        // Type 65535 is handed over but never cached, so each load of it reads the
                        // data again.
                        if (params[0] != 65535)
                            cache.put(cacheKey, new Object[] { decoded, new Integer(1) });
                    }
                    else
                    {
                        Object[] cacheEntry = (Object[]) cached;
                        // A cache hit counts one more holder; for example, a count of 2 becomes 3.
                        int refs = ((Integer) cacheEntry[1]).intValue() + 1;
                        cacheEntry[1] = new Integer(refs);
                        decoded = cacheEntry[0];
                    }

                    try
                    {
                        ((LoadCallback) request[2]).onObjectLoaded(params[0], params[2], decoded);
                    }
                    catch (Exception e)
                    {
                        GameCanvas.dialogs.appendConsole("onLoad error " + e.getMessage() + " in " + request[2], 0);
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

                    // Each release undoes one load. At zero the entry is dropped, so the next load
                    // decodes afresh; for example, a count of 1 becomes 0 and the entry is
                    // removed.
                    if (refs < 0)
                        System.out.println("Loader. Error: type " + params[0] + " and id " + params[1] + " has negative ref!!!");

                    if (refs == 0)
                        cache.remove(cacheKey);
                    else
                        cacheEntry[1] = new Integer(refs);
                }
            }

            synchronized (instance)
            {
                // Advancing under the lock means a request appended meanwhile by enqueueLoad is
                // seen here rather than lost.
                if (request[0] != null)
                {
                    System.out.println("Loader.Next one " + request[0]);
                    queueHead[0] = request[0];
                }
                else
                {
                    System.out.println("Loader.Last one " + queue.count + " " + queueKey);
                    // Removing the key after its last request means a later enqueue with the same
                    // key starts a new chain.
                    queue.remove(queueKey);
                    System.out.println("Loader.Last one now " + queue.count + " " + queue.toString());
                    return true;
                }
            }
        } while (true);
    }

    /**
     * Finds the bytes for one object in three steps: packaged resource, then stored record, then a
     * network request. It returns the decoded object, or null when a network request was sent,
     * another was already pending, or the record path failed.
     */
    private static Object fetchObject(int objType, int objId)
    {
        String resourcePath;
        
        // Type 2 is mapped only for ids below 64 and type 3 only for 64 and up, so type 2 with id
        // 70 falls to the last branch.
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

        InputStream is = null;
        try
        {
            is = Main.gameEngine.getClass().getResourceAsStream(resourcePath);

            // A missing resource gives a null stream, and decoding or closing it throws, which
            // sends control to the record and network fallback.
            Object result = decodeObject(objType, objId, is);

            is.close();

            return result;
        }
        catch (Exception e)
        {
            System.out.println("Loader.readObject not found " + resourcePath);

            try
            {
                if (is != null)
                    is.close();
                InputStream recordData = GameCanvas.loadRecord(objType, objId);

                if (recordData != null)
                {
                    Object result = decodeObject(objType, objId, recordData);

                    recordData.close();

                    return result;
                }
                else
                {
                    // Only one network request can be in flight, so a second object returns null
                    // here and is retried on a later pass.
                    synchronized (queue)
                    {
                        if (pendingType != -1)
                            return null;

                        pendingType = objType;
                        pendingId = objId;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // The request body is byte 16, the object type as one byte, the id, a zero int
                    // and 32767; it is sent as message 30.
                    DataIo.writeByte(baos, 16);
                    DataIo.writeByte(baos, pendingType);
                    DataIo.writeInt(baos, pendingId);
                    DataIo.writeInt(baos, 0);
                    DataIo.writeShort(baos, 32767);

                    GameCanvas.manager.send((byte) 30, baos.toByteArray());
                    baos.close();

                    return null;
                }
            }
            catch (Exception ioe)
            {
                ioe.printStackTrace();
                GameCanvas.dialogs.appendConsole("Loader.readObject: " + ioe.getMessage(), 0);
            }
        }

        return null;
    }

    /**
     * Type 16 yields {string, Image}, and types 0, 1, 24 and 31 a plain Image. Every other type
     * becomes a Sprite, read in format 1 for type 4 and for type 128 with id 257 or more, else in
     * format 2.
     */
    private static Object decodeObject(int objType, int objId, InputStream is) throws IOException
    {
        if (objType == 16)
        {
            String text = DataIo.readShortString(is);
            Image img = Image.createImage(is);
            return new Object[] { text, img };
        }
        if (objType == 0 || objType == 1 || objType == 24 || objType == 31)
            return Image.createImage(is);

        int format = 2;

        if (objType == 4 || (objType == 128 && objId >= 257))
            format = 1;

        return new Sprite(is, format);
    }

    /**
     * Stores the reply as a record and clears the pending pair, so the parked chain finds the
     * object in the record store on its next pass. Empty data returns early and leaves the pending
     * pair set.
     */
    public static void onNetworkData(byte[] data)
    {
        System.err.println("Data " + data.length);

        synchronized (queue)
        {
            if (data.length == 0)
            {
                System.out.println("Loader.networkData: cannot load type " + pendingType + ", id = " + pendingId);
                return;
            }

            GameCanvas.saveRecord(pendingType, pendingId, data);

            pendingId = pendingType = -1;
        }
    }

    public static void requestLoad(int typeId, int objId, int slotIndex, LoadCallback callback)
    {
        // A fresh key gives each call its own chain, so it never waits behind another request.
        enqueueLoad(typeId, objId, slotIndex, new Object(), callback);
    }

    /**
     * Appends a request to the chain for key, or starts a chain if key has none; requests under
     * one key are served strictly in order.
     */
    public static void enqueueLoad(int typeId, int objId, int slotIndex, Object key, LoadCallback callback)
    {
        System.out.println("Loader.loadObject: " + typeId + " " + objId + " " + slotIndex + " " + key + " " + callback);

        Object[] request = new Object[] { null, new int[] { typeId, objId, slotIndex }, callback };

        synchronized (instance)
        {
            Object[] existing = (Object[]) queue.get(key);

            if (existing == null)
            {
                queue.put(key, new Object[] { request, request });
                System.out.println("\tput new " + request);
            }
            else
            {
                // Links the old tail to the new request and makes that request the tail; for
                // example, a chain of A and B becomes A, B, then C.
                Object[] tail = (Object[]) existing[1];
                tail[0] = request;
                existing[1] = request;
                System.out.println("\tappend " + request + ", last is " + tail);
            }
        }
    }

    public static void requestLoadWithKey(int typeId, int objId, Object key)
    {
        // With no callback this is a release, which drops one reference to the cached object;
        // under a shared key it is served only after the earlier requests there.
        enqueueLoad(typeId, objId, -1, key, null);
    }
}
