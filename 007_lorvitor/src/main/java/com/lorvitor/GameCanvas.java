package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and game-loop thread. It holds the current state and forwards painting and input to
 * the screen for that state. State changes requested elsewhere are applied on the loop thread
 * between frames.
 */
public final class GameCanvas extends Canvas implements Runnable {
    int state;
    private int pendingState;

    static Settings settings;
    static UiScreen dialogs;
    static Connection manager;

    static int screenWidth;
    static int screenHeight;

    public static Font[] fonts = {
            Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ),
            Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM )
    };

    public static int[] fontHeights = null;

    private IntroScreen introScreen;
    static LoadingScreen currentScreen;
    static GameCanvas2 gameScreen;
    private MapScreen mapScreen;

    private static boolean loaded = false;

    static String playerName = new String();
    static String playerEmail = new String();
    static String playerCode = new String();
    static String signature = new String();

    private static String errorText = null;

    static int leftSoftKey = 0;
    static int rightSoftKey = 0;

    static int level = 3;
    static int coins = 0;
    static boolean musicEnabled = true;

    /**
     * Loads saved settings from the "PlanetA" store, falls back to system properties for the
     * signature, then starts the loop thread.
     */
    GameCanvas() {
        state = -1;
        pendingState = -1;

        initSoftKeys();

		setFullScreenMode( true );

        fontHeights = new int[]{
                1 + fonts[ 0 ].getHeight(), 1 + fonts[ 1 ].getHeight()
        };

        settings = new Settings();
        manager = new Connection();
        dialogs = new UiScreen();

		RecordStore recordstore = null;

        try {
            RecordEnumeration recordenumeration;

            // The store is not created here. If it does not exist the open throws and the defaults
            // stay.
            recordstore = RecordStore.openRecordStore( "PlanetA", false );
            recordenumeration = recordstore.enumerateRecords( null, null, false );

            // only look for first one
            if ( recordenumeration.hasNextElement() ) {
                byte[] abyte0 = recordenumeration.nextRecord();
                ByteArrayInputStream in = new ByteArrayInputStream ( abyte0 );

                signature = Codec.readString ( in );
                playerName = Codec.readString ( in );
                playerEmail = Codec.readString ( in );
                int flags = Codec.readByte ( in );

                // Flag bits: 1 is the native editor, 2 means sound off (inverted), 4 means music
                // on. These must match saveProgress.
                UiScreen.useNativeEditor = (flags & 1) != 0;
                settings.sound = (flags & 2) == 0;
                musicEnabled = (flags & 4) != 0;

                // Read order must match saveProgress: signature, name, email, flags byte, level
                // byte, coins int.
                level = Codec.readByte ( in );
                coins = Codec.readInt ( in );

				in.close ();
            }
        } catch ( Exception e ) {
            e.printStackTrace ();
        }

        try {
            // recordstore is null if the open failed; the resulting exception is caught and only
            // printed.
            recordstore.closeRecordStore();
        } catch ( Exception e ) {
            e.printStackTrace ();
        }

        // Each lookup runs only while the signature is still empty, so the first property that
        // yields a value wins. Exceptions from property access are ignored.
        if ( signature.length() == 0 ) {
            try {
                signature = System.getProperty( "phone.imei" );
            } catch ( Exception e ) {
            }
            try {
                if ( signature == null || signature.length() == 0 )
                    signature = System.getProperty( "com.nokia.IMEI" );
            } catch ( Exception e ) {
            }
            try {
                if ( signature == null || signature.length() == 0 )
                    signature = System.getProperty( "com.sonyericsson.imei" );
            } catch ( Exception e ) {
            }
            try {
                if ( signature == null || signature.length() == 0 )
                    signature = System.getProperty( "com.sonyericsson.imei" );
            } catch ( Exception e ) {
            }
            try {
                if ( signature == null || signature.length() == 0 )
                    signature = System.getProperty( "IMEI" );
            } catch ( Exception e ) {
            }
            try {
                if ( signature == null || signature.length() == 0 )
                    signature = System.getProperty( "com.motorola.IMEI" );
            } catch ( Exception e ) {
            }
            try {
                if ( signature == null || signature.length() == 0 )
                    signature = System.getProperty( "com.samsung.imei" );
            } catch ( Exception e ) {
            }
            try {
                if ( signature == null || signature.length() == 0 )
                    signature = System.getProperty( "com.siemens.imei" );
            } catch ( Exception e ) {
            }
            // getProperty returns null for absent keys. Normalise to empty so later length checks
            // and concatenation still work.
            if ( signature == null ) {
                signature = new String();
            }
        }

        System.out.println ( "Signature is " + signature );
        new Thread( this ).start();
    }

    /**
     * Runs on the loop thread. Leaving intro or game releases their screens. Entering game or map
     * closes the loading screen, so currentScreen must already be set. Clearing busy last ends the
     * block that requestState began.
     */
    final void setState(int newState) {
            if ( newState == STATE_INTRO ) {
			introScreen = new IntroScreen();
            } else if ( newState == STATE_MENU ) {
			if ( state == STATE_INTRO ) {
				introScreen.background = null;
				introScreen = null;
				currentScreen = new LoadingScreen(true);
			} else if (state == STATE_GAME) {
				gameScreen.dispose();
				manager.disconnect();
				gameScreen = null;
				System.out.println("Game unloaded");
				currentScreen = new LoadingScreen(false);
			} else
			{
				mapScreen = null;
				currentScreen = new LoadingScreen(false);
			}	
            } else if ( newState == STATE_GAME ) {
			currentScreen.close();
			currentScreen = null;
			gameScreen = new GameCanvas2();
            } else if ( newState == STATE_MAP ) {
			currentScreen.close();
			currentScreen = null;
			mapScreen = new MapScreen();
            } else if ( newState == STATE_EXIT ) {
            Settings.save();
            Main.instance.exit();
		}
            state = newState;
            manager.busy = false;
    }

    /**
     * Only records the request; the loop applies it after the next frame's sleep. busy stays true
     * until setState finishes.
     */
    final void requestState(int newState) {
        manager.busy = true;
        pendingState = newState;
    }

    /**
     * Deletes and recreates the store so it holds a single record, which the constructor reads as
     * the first record.
     */
    public static void saveProgress() {
        RecordStore recordstore = null;

        try {
            RecordStore.deleteRecordStore( "PlanetA" );
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        try {
            recordstore = RecordStore.openRecordStore( "PlanetA", true );
            ByteArrayOutputStream out = new ByteArrayOutputStream ();

            Codec.writeString ( out, signature );
            Codec.writeString ( out, playerName );
            Codec.writeString ( out, playerEmail );
            int flags = (UiScreen.useNativeEditor ? 1 : 0) |
                    (settings.sound ? 0 : 2) | (musicEnabled ? 4 : 0);
            Codec.writeByte ( out, flags );

            Codec.writeByte ( out, level );
            Codec.writeInt ( out, coins );

            recordstore.addRecord( out.toByteArray(), 0, out.toByteArray().length );

			out.close ();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        try {
            recordstore.closeRecordStore();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    static final int STATE_INTRO = 0;
    static final int STATE_MENU = 1;
    static final int STATE_GAME = 3;
    static final int STATE_MAP = 4;
    static final int STATE_EXIT = 99;

    /**
     * For the first hundred frames, about a second, the screen size and dialog layout are
     * refreshed before intro starts. This way values read after full-screen mode settles are the
     * ones used.
     */
    public final void run () {
		for ( int k = 100; k > 0; k-- ) {
			screenWidth = getWidth();
			screenHeight = getHeight();
			dialogs.layoutWidth(-1);

			repaint ();
			serviceRepaints ();

			try {
				Thread.sleep ( 10 );
            } catch ( Exception e ) {
                e.printStackTrace();
			}
		}

        setState( STATE_INTRO );

		for ( ;; ) {
			try {
				long time = System.currentTimeMillis ();

                if ( state == STATE_INTRO ) {
                        introScreen.timer++;
                        // Intro lasts a little over 100 ticks, about five seconds at 50 ms each.
                        if ( introScreen.timer > 100 ) {
                        Main.canvas.requestState( 1 );
                        }
                } else if ( state == STATE_MENU ) {
                } else if ( state == STATE_GAME ) {
					gameScreen.tick ();
				}

				repaint ();
				serviceRepaints ();

				// The frame budget is 50 ms; e.g. a 30 ms frame sleeps 20 ms. A result of 50 or
				// more means the elapsed time was zero or negative, and the sleep is capped at 50
				// ms.
				long sleepTime = 50 - ( System.currentTimeMillis () - time );
				if ( sleepTime >= 50 ) {
                    if ( sleepTime >= 10000 ) {
                        System.out.println(
                                "VERY BIG WAIT++++++++++++++++++++++++ " + sleepTime + " " + System.currentTimeMillis () + " " + time
                        );
                    }

                    sleepTime = 50;
				}

				// Frames that overrun skip the sleep entirely.
				if ( sleepTime > 0 ) Thread.sleep ( sleepTime );

                if ( pendingState != -1 ) {
					System.out.println ( "stateQueue " + pendingState );
                    // state 2 means a connection failure: back to the menu with an error message
                    setState( (pendingState == 2) ? 1 : pendingState );
                    // pendingState is checked again after setState, so the message appears over
                    // the new menu screen.
                    if ( pendingState == 2 ) {
                        dialogs.showMessage(GameCanvas.currentScreen, "Ошибка", "Невозможно соединиться с сервером");
                        errorText = null;
                    }
                    pendingState = -1;
                }

            } catch ( Throwable e ) {
				// Any failure, out of memory included, is logged and the loop keeps running.
				System.gc ();
				e.printStackTrace ();
                dialogs.appendConsole ( e.getMessage(), 0 );
            }
    	}
    }

    public final void paint(Graphics g) {
            if ( state == STATE_INTRO ) {
                introScreen.paint( g );
            } else if ( state == STATE_MENU ) {
                currentScreen.paint( g );
            } else if ( state == STATE_GAME ) {
                gameScreen.paint( g );
            }
            else if ( state == STATE_MAP ) {
			MapScreen map = mapScreen;
			g.setColor ( 0, 0, 0 );
			g.fillRect ( 0, 0, screenWidth, screenHeight );

			// PROJECTION
			int size = map.tileImage.getWidth () / 16;
			int ofsX = screenWidth / 2 - map.offsetX; 
			int ofsY = screenHeight / 2 - map.offsetY; 

			// draw axis
			g.setColor ( 64, 64, 64 );
			g.drawLine ( ofsX, ofsY, ofsX + ( size << 5 ), ofsY + ( size << 4 ) );
			g.drawLine ( ofsX, ofsY, ofsX - ( size << 5 ), ofsY + ( size << 4 ) );
			g.drawLine ( ofsX, ofsY, ofsX, ofsY - ( size << 4 ) );

			g.setFont( fonts[ 0 ] );
			g.setColor( 255, 255, 255 );
			g.drawString( "" + MapScreen.majorVersion + "x" + MapScreen.minorVersion + "x" + MapScreen.patchVersion, 0, 0, Graphics.TOP | Graphics.LEFT );

			ofsX = screenWidth / 2 - size - map.offsetX; 
			ofsY = screenHeight / 2 - size - map.offsetY; 

			//draw layers
			for ( int layer = ( map.limitLayers ? map.maxLayer : 0 ); layer <= map.maxLayer; layer++ ) {
			for ( int y = 0; y < MapScreen.sizeY; y++ ) {
			for ( int x = 0; x < MapScreen.sizeX; x++ ) {
			// cells runs x fastest, then y, then layer; -1 marks an empty cell.
			int tile = MapScreen.cells[ x + MapScreen.sizeX * ( y + MapScreen.sizeY * layer ) ];
			if ( tile == -1 ) continue;
			// Isometric: x-y moves sideways, x+y moves down in half steps, and each layer lifts a
			// tile by one size. E.g. size 8, x=2, y=1, layer 0 gives tileX = ofsX+8, tileY =
			// ofsY+12.
			int tileX = ofsX + ( x - y ) * size;
			int tileY = ofsY + ( x + y - (layer << 1) ) * size / 2;
			// The clip limits drawing to one tile's square of the sheet.
			g.setClip ( tileX, tileY, size << 1, size << 1 );
			g.drawImage ( map.tileImage,
				tileX - ( (tile % 8) * size << 1 ),
				tileY - ( (tile / 8) * size << 1 ),
				Graphics.LEFT | Graphics.TOP );
			}
			}
			}

			int cursorX = ofsX + ( map.cursorX - map.cursorY ) * size;
			int cursorY = ofsY + ( map.cursorX + map.cursorY - (map.maxLayer << 1) ) * size / 2;

			// While the cursor is within 16 pixels of an edge, the view scrolls one pixel per
			// frame, in one direction at a time. Painting therefore also moves the view.
			if ( cursorX < 16 ) map.offsetX--;
			else if ( cursorX >= screenWidth - 16 ) map.offsetX++;
			else if ( cursorY < 16 ) map.offsetY--;
			else if ( cursorY >= screenHeight - 16 ) map.offsetY++;
		}

            if ( UiScreen.dirty ) {
				dialogs.paint ( g );
			}
    }

    public final void keyPressed ( int keyCode ) {
                // Any key during intro skips to the menu. Otherwise an open dialog takes keys
                // before the active screen does.
                if ( state == STATE_INTRO ) { Main.canvas.requestState( 1 ); return; }
                if ( UiScreen.active ) {
                        dialogs.handleKey( keyCode, false );
			return;
		}

            if ( state == STATE_GAME ) {
			gameScreen.keyPressed ( keyCode );
                return;
            }
            if ( state == STATE_MAP ) {
			mapScreen.onKey ( keyCode );
                return;
		}
	}

    public final void keyRepeated( int keyCode ) {
        System.out.println( "keyRepeated " + keyCode );
        if ( UiScreen.active ) {
            dialogs.handleKey( keyCode, true );
            return;
        }
    }

    public final void keyReleased(int keyCode) {
        try {
            if ( UiScreen.active ) {
            } else if ( state == STATE_GAME ) {
			gameScreen.keyReleased(keyCode);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public final void pointerPressed(int x, int y) {
            System.out.println( "pointerPressed " + x + " " + y );
            if ( state == STATE_INTRO ) { Main.canvas.requestState(1); return; }
            if ( UiScreen.active ) {
                dialogs.handlePointer(x, y);
            } else if ( state == STATE_GAME ) {
			gameScreen.pointerPressed(x, y);
            }
    }

    public final void pointerReleased(int x, int y) {
            System.out.println( "pointerReleased " + x + " " + y );
            if ( state == STATE_GAME ) {
			gameScreen.pointerReleased(x, y);
            }
    }

    public final void pointerDragged(int x, int y) {
            System.out.println( "pointerDragged " + x + " " + y );
            if ( state == STATE_GAME ) {
			gameScreen.pointerDragged(x, y);
            }
    }

    /**
     * Soft keys default to -6/-7. They are overridden when a vendor class is present or a vendor
     * property is set. Failing both, key codes whose names begin with SOFT1 or SOFT2 are used.
     */
    private void initSoftKeys() {
        leftSoftKey = -6;
        rightSoftKey = -7;

        try {
            Class.forName( "com.siemens.mp.lcdui.Image" );
            leftSoftKey = -1;
            rightSoftKey = -4;
        } catch ( ClassNotFoundException e ) {
            // not siemens
            try {
                String s = System.getProperty( "com.sonyericsson.imei" );
                if ( s != null ) {
                    leftSoftKey = -6;
                    rightSoftKey = -7;
					System.out.println( "SOFTKEYS " + leftSoftKey + " " + rightSoftKey );
                    return;
                }
            } catch ( Exception e2 ) {
            }

            // getKeyName throws for codes the device does not map; those codes are skipped.
            int[] i = { -22, -21, 21, 22 };

            for ( int j = 0; j < i.length; j++ ) {
                try {
					String key_name = getKeyName( i[ j ] );
					if ( key_name.toUpperCase().startsWith( "SOFT1" ) ) {
                        leftSoftKey = i[ j ];
                    } else if ( key_name.toUpperCase().startsWith( "SOFT2" ) ) {
                        rightSoftKey = i[ j ];
                    }
				} catch ( Exception e3 ) {
                }
            }
        }

        System.out.println( "SOFTKEYS " + leftSoftKey + " " + rightSoftKey );
    }

    /**
     * Each type/id has its own store named "type-id", e.g. "2-5", holding one record. Returns null
     * when it is absent or unreadable. The returned stream already holds the bytes, so closing the
     * store is fine.
     */
    static InputStream loadRecord(int type, int id) {
        System.out.println( "Load " + type + " " + id );
        RecordStore recordstore = null;

        try {
            RecordEnumeration recordenumeration;
            recordstore =
                    RecordStore.openRecordStore( "" + type + "-" + id, false );
            recordenumeration =
                    recordstore.enumerateRecords( null, null, false );

            if ( recordenumeration.hasNextElement() ) {
                byte[] abyte0 = recordenumeration.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream (abyte0);
                return bais;
            }

            return null;
        } catch ( Exception e ) {
            e.printStackTrace();

            return null;
        } finally {
            try {
                if ( recordstore != null )
                    recordstore.closeRecordStore();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the store so it holds only this payload. If the open fails, recordstore is null and
     * the close exception is caught.
     */
    static void saveRecord ( int type, int id, byte[] data ) {
        System.out.println( "Save " + type + " " + id + " " + data.length );
        RecordStore recordstore = null;

        try {
            RecordStore.deleteRecordStore( "" + type + "-" + id );
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        try {
            recordstore =
                    RecordStore.openRecordStore( "" + type + "-" + id, true );
            recordstore.addRecord( data, 0, data.length );
        } catch ( Exception e ) {
            Connection.log ( e.getMessage () );
            e.printStackTrace();
        }

        try {
            recordstore.closeRecordStore();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
