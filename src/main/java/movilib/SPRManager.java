package movilib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet of indexed-colour frames. Formats, big-endian as DataInputStream reads them:
 * <pre>
 * .s    short colours, int ARGB[colours] (alpha 0 is transparent), short frames, and per frame
 *       short w, short h, short anchorX, short anchorY, byte index[w * h] row by row
 * .pal  short colours, int ARGB[colours]: replaces the sheet's palette
 * .dat  short w, short h, byte index[w * h]: an indexed image, coloured by a .pal
 * </pre>
 */
public class SPRManager
{
    Image[] frames;
    short[] anchorX, anchorY;

    public SPRManager load(String s) throws IOException
    {
        return load(s, null, -1, -1);
    }

    public SPRManager load(String s, int first, int last) throws IOException
    {
        return load(s, null, first, last);
    }

    /**
     * Builds frames first..last of the sheet (all with -1, -1), coloured with pal when given.
     */
    public SPRManager load(String s, String pal, int first, int last) throws IOException
    {
        DataInputStream in = open(s);
        int[] palette = readPalette(in);
        if (pal != null)
        {
            DataInputStream p = open(pal);
            palette = readPalette(p);
            p.close();
        }
        int n = in.readShort();
        if (first < 0)
        {
            first = 0;
            last = n - 1;
        }
        frames = new Image[n];
        anchorX = new short[n];
        anchorY = new short[n];
        for (int i = 0; i < n; i++)
        {
            int w = in.readShort();
            int h = in.readShort();
            anchorX[i] = in.readShort();
            anchorY[i] = in.readShort();
            byte[] index = new byte[w * h];
            in.readFully(index);
            if (i >= first && i <= last)
            {
                frames[i] = image(index, w, h, palette);
            }
        }
        in.close();
        return this;
    }

    /**
     * Draws the frame with its anchor at x, y, mirrored when bit 0 of flags is set.
     */
    public void drawSprite(Graphics g, int frame, int x, int y, int flags)
    {
        if (frames == null || frames[frame] == null)
        {
            return;
        }
        Image img = frames[frame];
        if ((flags & 1) == 0)
        {
            g.drawImage(img, x - anchorX[frame], y - anchorY[frame], Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    x - img.getWidth() + anchorX[frame], y - anchorY[frame], Graphics.TOP | Graphics.LEFT);
        }
    }

    public Image loadIndexedImage(String data, String pal) throws IOException
    {
        DataInputStream p = open(pal);
        int[] palette = readPalette(p);
        p.close();
        DataInputStream in = open(data);
        int w = in.readShort();
        int h = in.readShort();
        byte[] index = new byte[w * h];
        in.readFully(index);
        in.close();
        return image(index, w, h, palette);
    }

    public void unload()
    {
        frames = null;
    }

    static DataInputStream open(String name) throws IOException
    {
        InputStream is = SPRManager.class.getResourceAsStream(name);
        if (is == null)
        {
            throw new IOException(name);
        }
        return new DataInputStream(is);
    }

    private static int[] readPalette(DataInputStream in) throws IOException
    {
        int[] palette = new int[in.readShort()];
        for (int i = 0; i < palette.length; i++)
        {
            palette[i] = in.readInt();
        }
        return palette;
    }

    private static Image image(byte[] index, int w, int h, int[] palette)
    {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
        {
            rgb[i] = palette[index[i] & 0xff];
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}
