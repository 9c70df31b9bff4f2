package movilib;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font. Format (.fnt), big-endian as DataInputStream reads it:
 * <pre>
 * int ARGB colour, int ARGB background (0: transparent), short height, short glyphs, and per glyph: char, byte width (advance included),
 * then one int per row whose bit i is the pixel at column i
 * </pre>
 * y is the top of the text. Anchor HCENTER centres the text on x, bit 2 puts its right edge at x,
 * otherwise it starts at x.
 */
public class BitmapFont
{
    public int fontHeight;
    private String chars = "";
    private byte[] widths;
    private Image[] glyphs;

    public BitmapFont(String fnt)
    {
        try
        {
            DataInputStream in = SPRManager.open(fnt);
            int colour = in.readInt();
            int background = in.readInt();
            fontHeight = in.readShort();
            int n = in.readShort();
            StringBuffer sb = new StringBuffer();
            widths = new byte[n];
            glyphs = new Image[n];
            for (int i = 0; i < n; i++)
            {
                sb.append(in.readChar());
                int w = widths[i] = in.readByte();
                int[] rgb = new int[Math.max(w, 1) * fontHeight];
                for (int row = 0; row < fontHeight; row++)
                {
                    int bits = in.readInt();
                    for (int col = 0; col < w; col++)
                    {
                        rgb[row * w + col] = (bits & (1 << col)) != 0 ? colour : background;
                    }
                }
                glyphs[i] = Image.createRGBImage(rgb, Math.max(w, 1), fontHeight, true);
            }
            in.close();
            chars = sb.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public int getHeight()
    {
        return fontHeight;
    }

    public int stringWidth(String s)
    {
        int w = 0;
        for (int i = 0; i < s.length(); i++)
        {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    private int charWidth(char c)
    {
        int i = chars.indexOf(c);
        return i < 0 ? fontHeight >> 1 : widths[i];
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        x = left(x, stringWidth(s), anchor);
        for (int i = 0; i < s.length(); i++)
        {
            drawChar(g, s.charAt(i), x, y, 0);
            x += charWidth(s.charAt(i));
        }
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor)
    {
        x = left(x, charWidth(c), anchor);
        int i = chars.indexOf(c);
        if (i >= 0)
        {
            g.drawImage(glyphs[i], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Borde izquierdo de un texto de ancho w según el anclaje
    private static int left(int x, int w, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            return x - (w >> 1);
        }
        return (anchor & 2) != 0 ? x - w : x;
    }

    public void unload()
    {
        glyphs = null;
        chars = "";
    }
}
