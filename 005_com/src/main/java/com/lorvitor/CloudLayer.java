/*
 * Loads the cloud sprite from a packaged resource and allocates eighteen offsets in groups of
 * three, setting each group's first value to -1; any failure is swallowed and leaves the fields
 * null.
 */
package com.lorvitor;

import java.io.InputStream;

public final class CloudLayer
{
    private Sprite cloudImages;
    private int[] cloudOffsets;

    CloudLayer()
    {
        try
        {
            InputStream is = Main.gameEngine.getClass().getResourceAsStream("/img/clouds.img");

            cloudImages = new Sprite(is, 2);

            is.close();

            cloudOffsets = new int[18];

            for (int n = 0; n < cloudOffsets.length; n += 3)
            cloudOffsets[n] = -1;
        }
        catch (Exception e)
        {
        }
    }
}
