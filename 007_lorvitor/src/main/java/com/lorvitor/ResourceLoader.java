package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Background loader. Requests are queued per target, and each target holds a chain of items
 * handled in call order. A low-priority thread does the loading, and loaded resources are cached
 * with reference counts.
 */
public final class ResourceLoader implements Runnable {
    private static LoadQueue queue = null;
    private static Hashtable cache = null;
    private static boolean running;
    private static ResourceLoader instance = new ResourceLoader();
    private static Thread thread;
    private static int pendingType;
    private static int pendingId;
    private static int counter = 0;

    public static void start() {
        pendingType = -1;
        pendingId = -1;
        queue = new LoadQueue();
        cache = new Hashtable ();
        running = true;
        thread = new Thread ( instance );
        thread.setPriority ( Thread.MIN_PRIORITY );
        thread.start ();
    }

    public static void stop() {
        running = false;
        try { thread.join (); } catch ( Exception e ) {}
        cache = null;
        queue = null;
    }

    public final void run() {
        while ( running ) {
            try {
                while ( loadNext() ) {}
                Thread.sleep ( 100 );
            } catch ( OutOfMemoryError e ) {
                // Out of memory only triggers a collection; the loop then carries on.
                System.gc ();
            } catch ( Throwable e ) {
                e.printStackTrace ();
                GameCanvas.dialogs.appendConsole ( "Loader error: " + e, 0 );
            }
        }
    }

    private static boolean loadNext() {
        Object key;
        // chain is { first item, last item }, each item is { next item, { type, id, tag }, listener }
        Object[] chain;

        synchronized ( instance ) {
            // Round-robin over targets. The counter advances on every call, so successive calls
            // visit different targets. An empty queue returns false and ends the inner loop in
            // run.
            Object[] entry = queue.size == 0 ? null : queue.entries[ counter % queue.size ];
            counter++;
            if ( entry == null ) {
                return false;
            }
            key = entry[ 0 ];
            chain = (Object[]) entry[ 1 ];
        }

        while ( true ) {
            if ( chain == null ) {
                System.err.println( "Unexpected null in loader!!!" );
            }
            Object[] item = (Object[]) chain[ 0 ];
            int[] args = (int[]) item[ 1 ];
            LoadListener listener = (LoadListener) item[ 2 ];
            System.out.println( "\titem " + args[ 0 ] + " " + args[ 1 ] + " " + args[ 2 ] + " " + item[ 2 ] );

            // Type -1 is a marker item: the listener gets only the tag and nothing is loaded.
            if ( args[ 0 ] == -1 ) {
                try {
                    listener.onLoad( -1, args[ 2 ], null );
                } catch ( Exception e ) {
                    GameCanvas.dialogs.appendConsole( "onLoad error " + e.getMessage() + " in " + item[ 2 ], 0 );
                }
            } else {
                // This type/id is still awaited from the network. Stop and leave the chain as it
                // is, so the item is retried on a later pass.
                if ( pendingType == args[ 0 ] && pendingId == args[ 1 ] ) {
                    System.out.println( "\tbreak get" );
                    return false;
                }

                // Type goes in the low 8 bits and id above it; e.g. type 2, id 5 gives 2 | 1280 =
                // 1282.
                Integer cacheKey = new Integer ( args[ 0 ] | (args[ 1 ] << 8) );
                Object cached = cache.get ( cacheKey );

                if ( listener != null ) {
                    Object resource;
                    if ( cached == null ) {
                        resource = loadResource ( args[ 0 ], args[ 1 ] );
                        // Null means the resource is not available yet. Returning true leaves the
                        // item at the head of its chain.
                        if ( resource == null ) {
                            System.out.println( "\tbreak ref" );
                            return true;
                        }
                        // Type 65535 goes to the listener but is never cached, so each request
                        // loads it afresh.
                        if ( args[ 0 ] != 65535 ) {
                            // cache entry is { resource, reference count }
                            cache.put( cacheKey, new Object[]{ resource, new Integer ( 1 ) } );
                        }
                    } else {
                        Object[] ref = (Object[]) cached;
                        int refs = ((Integer) ref[ 1 ]).intValue() + 1;
                        ref[ 1 ] = new Integer( refs );
                        resource = ref[ 0 ];
                    }
                    try {
                        listener.onLoad( args[ 0 ], args[ 2 ], resource );
                    } catch ( Exception e ) {
                        GameCanvas.dialogs.appendConsole( "onLoad error " + e.getMessage() + " in " + item[ 2 ], 0 );
                    }
                } else if ( cached == null ) {
                    // A listener-less item is a release request, as queued by loadOnce. Releasing
                    // something not in the cache only logs.
                    System.out.println( "Loader. Error: type " + args[ 0 ] + " and id " + args[ 1 ] + " not found for removal!!!" );
                } else {
                    // no listener: release one reference
                    Object[] ref = (Object[]) cached;
                    int refs = ((Integer) ref[ 1 ]).intValue() - 1;
                    if ( refs < 0 ) {
                        System.out.println( "Loader. Error: type " + args[ 0 ] + " and id " + args[ 1 ] + " has negative ref!!!" );
                    }
                    // The entry is dropped when its last reference is released.
                    if ( refs == 0 ) {
                        cache.remove( cacheKey );
                    } else {
                        ref[ 1 ] = new Integer( refs );
                    }
                }
            }

            synchronized ( instance ) {
                // The head advances under the lock because loadWithTarget may append to this chain
                // at the same time. Only when no item follows is the whole target removed.
                if ( item[ 0 ] != null ) {
                    System.out.println( "Loader.Next one " + item[ 0 ] );
                    chain[ 0 ] = item[ 0 ];
                    continue;
                }
                System.out.println( "Loader.Last one " + queue.count + " " + key );
                queue.remove( key );
                System.out.println( "Loader.Last one now " + queue.count + " " + queue.toString() );
            }
            return true;
        }
    }

    /**
     * Maps type/id to a packaged path. Types 2 and 3 share the "i" prefix but split on id 64. If
     * the packaged resource cannot be read, the record store is tried next, then a network
     * request.
     */
    private static Object loadResource ( int type, int id ) {
        String s;

            if ( type == 0 ) {
    			s = "/img/f" + id + ".png";
    		} else if ( type == 1 ) {
    			s = "/img/w" + id + ".png";
    		} else if ( type == 2 && id < 64 ) {
    			s = "/img/i" + id + ".img";
    		} else if ( type == 3 && id >= 64 ) {
    			s = "/img/i" + id + ".img";
    		} else if ( type == 32 ) {
    			s = "/img/t" + id + ".img";
    		} else if ( type == 128 ) {
    			s = "/img/c" + id + ".img";
    		} else {
    			s = "/unknown";
    		}

    		try {
                InputStream in = Main.canvas.getClass().getResourceAsStream ( s );
    			Object o = readResource ( type, id, in );
    			in.close ();
    			return o;
    		} catch ( Exception e ) {
    		// Fallback order: first the record written by onNetworkData, then a network request.
    		System.out.println ( "Loader.readObject not found " + s );

    			try {
    				InputStream in = GameCanvas.loadRecord ( type, id );
    				if ( in != null ) {
    					Object o = readResource ( type, id, in );
    					in.close ();
    					return o;
    				} else {
    					// only one network request at a time
    					synchronized ( queue ) {
                            // pendingType doubles as the in-flight flag. While it is set, further
                            // misses return null without sending, and loadNext stops when it
                            // reaches the pending pair.
                            if ( ResourceLoader.pendingType != -1 ) return null;
                            ResourceLoader.pendingType = type;
                            ResourceLoader.pendingId = id;
    					}

                        ByteArrayOutputStream out = new ByteArrayOutputStream ();
                        // Request layout: byte 16, type byte, id int, int 0, short 32767, sent as
                        // message 30.
                        Codec.writeByte ( out, 16 );
    					Codec.writeByte ( out, pendingType );
    					Codec.writeInt ( out, pendingId );
                        Codec.writeInt ( out, 0 );
    					Codec.writeShort ( out, 32767 );

                        GameCanvas.manager.send ( (byte) 30, out.toByteArray () );
                        out.close ();
                        return null;
    				}
    			} catch ( Exception e2 ) {
    				e2.printStackTrace ();
    				GameCanvas.dialogs.appendConsole ( "Loader.readObject: " + e2.getMessage (), 0 );
    				return null;
    			}
    		}
    }

    /**
     * Type 16 is a string followed by an image. Types 0, 1, 24 and 31 are plain images, and every
     * other type is read as a Sprite.
     */
    private static Object readResource(int type, int id, InputStream in) throws IOException {
		if (type == 16) {
            return new Object[]{Codec.readString( in ), Image.createImage( in )};
		}
        if (type != 0 && type != 1 && type != 24 && type != 31) {
            return (new Sprite(in, type != 4 && (type != 128 || id < 257) ? 1 : 1));
        }
        
      return Image.createImage(in);
	}

    public static void onNetworkData(byte b[]) {
        System.err.println ( "Data " + b.length );
		synchronized (queue) {
		// An empty payload only logs; the pending pair stays set.
		if (b.length == 0) {
			System.out.println("Loader.networkData: cannot load type " +
			                        ResourceLoader.pendingType + ", id = " + ResourceLoader.pendingId);
			return;
		}

		// The payload is stored under the pending type/id, so the next loadResource finds it in
		// the record store. The in-flight flag is then cleared so another request can be sent.
		GameCanvas.saveRecord(ResourceLoader.pendingType, ResourceLoader.pendingId, b);
		ResourceLoader.pendingType = -1;
		ResourceLoader.pendingId = -1;
		return;
		}
    }

    /**
     * Each call gets its own fresh target, so the request forms a separate single-item chain.
     */
    public static void load(int type, int id, int tag, LoadListener listener) {
        loadWithTarget ( type, id, tag, new Object (), listener );
    }

    /**
     * Requests for the same target join that target's chain and run in call order. Different
     * targets are interleaved.
     */
    public static void loadWithTarget(int type, int id, int tag, Object target, LoadListener listener) {
		int ai[] = {
            type, id, tag
		};
		System.out.println( "Loader.loadObject: " + type + " " + id + " " + tag + " " + target + " " + listener );
        Object[] obj = { null, ai, listener };
        synchronized ( instance ) {
            Object obj1 = queue.find( target );

            if ( obj1 == null ) {
                queue.put( target, new Object[]{ obj, obj } );
                System.out.println( "\tput new " + obj );
            } else {
                // entry[1] is the last item: link it to the new one, then make the new one last.
                Object[] obj2 = (Object[]) ((Object[]) obj1)[ 1 ];
                obj2[ 0 ] = obj;
                ((Object[]) obj1)[ 1 ] = obj;
                System.out.println( "\tappend " + obj + ", last is " + obj2 );
            }
        }
    }

    public static void loadOnce(int type, int id, Object target) {
        // A null listener makes this a release of one cached reference for type/id.
        loadWithTarget ( type, id, -1, target, null );
    }
}
