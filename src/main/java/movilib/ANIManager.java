package movilib;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animations over a sprite sheet. Format (.ani), big-endian as DataInputStream reads it:
 * <pre>
 * short animations (numbered from 0), and per animation: byte once (1 = played once, then hidden),
 * short frames, and per frame: short sheet frame, short dx, short dy, byte boxes (1 body, 2 hit),
 * then for each box present short x, y, w, h, relative to the anchor with the sprite facing right
 * </pre>
 */
public class ANIManager
{
    // Datos de los frames de cada animación: frame, dx, dy, caja del cuerpo, caja de golpe
    private static final int STEP = 11;
    short[][] data;
    boolean[] once;
    SPRManager spr;

    public ANIManager load(String ani, SPRManager spr) throws IOException
    {
        this.spr = spr;
        DataInputStream in = SPRManager.open(ani);
        int n = in.readShort();
        data = new short[n][];
        once = new boolean[n];
        for (int a = 0; a < n; a++)
        {
            once[a] = in.readByte() == 1;
            short[] d = data[a] = new short[in.readShort() * STEP];
            for (int f = 0; f < d.length; f += STEP)
            {
                d[f] = in.readShort();
                d[f + 1] = in.readShort();
                d[f + 2] = in.readShort();
                int boxes = in.readByte();
                for (int b = 0; b < 2; b++)
                {
                    if ((boxes & (1 << b)) != 0)
                    {
                        for (int k = 0; k < 4; k++)
                        {
                            d[f + 3 + b * 4 + k] = in.readShort();
                        }
                    }
                }
            }
        }
        in.close();
        return this;
    }

    int frames(int anim)
    {
        return data != null ? data[anim].length / STEP : 0;
    }

    boolean once(int anim)
    {
        return data != null && once[anim];
    }

    void draw(Graphics g, int anim, int frame, int x, int y, int mirror)
    {
        if (frame < frames(anim))
        {
            short[] d = data[anim];
            int f = frame * STEP;
            spr.drawSprite(g, d[f], mirror == 0 ? x + d[f + 1] : x - d[f + 1], y + d[f + 2], mirror);
        }
    }

    /**
     * Puts box (0 body, 1 hit) of the frame into r as {x, y, w, h} for a sprite at x, y; w stays
     * 0 where the frame has no such box.
     */
    void box(int anim, int frame, int which, short[] r, int x, int y, int mirror)
    {
        if (frame >= frames(anim))
        {
            return;
        }
        int f = frame * STEP + 3 + which * 4;
        short[] d = data[anim];
        if (d[f + 2] == 0)
        {
            return;
        }
        r[0] = (short) (mirror == 0 ? x + d[f] : x - d[f] - d[f + 2]);
        r[1] = (short) (y + d[f + 1]);
        r[2] = d[f + 2];
        r[3] = d[f + 3];
    }

    public void unload()
    {
        data = null;
        spr = null;
    }
}
