package com.lorvitor;

import java.io.InputStream;

public final class CloudLayer {
    private Sprite clouds;
    private int[] cloudFrames;

    CloudLayer() {
        try {
            InputStream s = Main.canvas.getClass().getResourceAsStream ( "/img/clouds.img" );
    		clouds = new Sprite ( s, 1 );
            s.close ();

            cloudFrames = new int [ 6 * 3 ];
    
            // Each of the six three-int records starts with -1 in its first slot.
            for ( int i = 0; i < cloudFrames.length; i += 3 ) {
    			cloudFrames[i] = -1;
            }
        } catch ( Exception e ) {
        }
    }
}
