/*
 * JUnit tests for movilib's animation code, each built from small fixtures. ani() makes an
 * in-memory animation and play() installs a Counted sprite in a SpriteLayer slot and starts it.
 * The nextFrame() ticks then check frame stepping, the end flags, callbacks and the boxes the
 * layer writes into the sprite. Other tests load .ani and sprite-sheet resources, render through
 * draw() into a new off-screen Image, and compare the ARGB pixels read back. device() calls
 * Phone.kernel() once before any test runs.
 */
package movilib;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of movilib: the .ani loader, SpriteLayer's end flags, boxes and hits, SPRManager drawing. */
public class MovilibTest
{
    @BeforeClass
    public static void device()
    {
        com.privedor.game.Phone.kernel();
    }

    /** A sprite that counts the layer's end callbacks and may run an action in them. */
    static class Counted extends Sprite
    {
        /**
         * Counts every changeAnimation call the layer makes on this sprite, so tests can assert
         * exactly one callback or none.
         */
        int calls;
        Runnable onEnd;

        public void changeAnimation()
        {
            calls++;
            if (onEnd != null)
            {
                onEnd.run();
            }
        }
    }

    /** One animation of n frames, each with body box (-5,-20,10,20) and hit box (4,-12,8,4). */
    static ANIManager ani(boolean once, int n)
    {
        ANIManager a = new ANIManager();
        // Each frame takes 11 shorts, with all frames back to back in animation 0; the last eight
        // of each run are the body box and then the hit box.
        short[] d = new short[n * 11];
        for (int f = 0; f < n; f++)
        {
            short[] fr = { (short) f, 0, 0, -5, -20, 10, 20, 4, -12, 8, 4 };
            System.arraycopy(fr, 0, d, f * 11, 11);
        }
        a.data = new short[][] { d };
        a.once = new boolean[] { once };
        return a;
    }

    static Counted play(SpriteLayer layer, int slot, ANIManager a, int flags, int speed)
    {
        Counted s = new Counted();
        // The layer writes boxes into these arrays in place, as later asserts read s.colision and
        // s.hit directly, so they must exist before the first tick.
        s.colision = new short[4];
        s.hit = new short[4];
        layer.sprites[slot] = s;
        layer.changeAnimation(slot, a, 0, flags, 0, speed);
        return s;
    }

    @Test
    public void loadReadsOnceFlagsFramesAndOnlyThePresentBoxes() throws Exception
    {
        ANIManager a = new ANIManager().load("/movilib/t.ani", null);
        assertEquals(2, a.frames(0));
        assertEquals(1, a.frames(1));
        assertTrue(a.once(0));
        assertFalse(a.once(1));
        // Prefilled with 7s so that an unchanged array proves box() wrote nothing for a frame
        // without a hit box.
        short[] r = { 7, 7, 0, 7 };
        a.box(0, 0, 1, r, 100, 0, 0);
        assertArrayEquals("frame without hit box", new short[] { 7, 7, 0, 7 }, r);
        a.box(0, 0, 0, r, 100, 0, 0);
        // Boxes come back offset by the x passed in, 100: a left edge of 91 means the file stores
        // -9 for this body box.
        assertArrayEquals(new short[] { 91, -44, 18, 44 }, r);
        a.box(0, 1, 1, r, 100, 0, 0);
        assertArrayEquals(new short[] { 110, -35, 20, 12 }, r);
        a.box(1, 0, 1, r, 100, 0, 0);
        assertArrayEquals("hit box after a body box", new short[] { 105, 6, 7, 8 }, r);
    }

    @Test
    public void flag64HoldsLastFrameSetsStatusAndCallsBackOnce()
    {
        SpriteLayer layer = new SpriteLayer(1);
        // played-once in the .ani: the flag wins, the sprite is not hidden
        Counted s = play(layer, 0, ani(true, 3), 64, 1);
        layer.nextFrame();
        layer.nextFrame();
        assertEquals(2, s.currentFrame);
        assertEquals(0, s.status);
        assertEquals(0, s.calls);
        // The first of these ticks finds the end, sets status 1 and calls back; the next three
        // must neither move the frame nor call again.
        for (int i = 1; i <= 4; i++)
        {
            layer.nextFrame();
            assertEquals(2, s.currentFrame);
            assertEquals(1, s.status);
            assertEquals("one callback", 1, s.calls);
            assertEquals("still boxed", 10, s.colision[2]);
        }
    }

    @Test
    public void flags16And32HoldLastFrameAndSetStatusWithoutCallback()
    {
        for (int flags : new int[] { 16, 32 })
        {
            SpriteLayer layer = new SpriteLayer(1);
            Counted s = play(layer, 0, ani(false, 2), flags, 1);
            // With 2 frames and speed 1, four ticks run past the end, which stops on frame 1.
            for (int i = 0; i < 4; i++)
            {
                layer.nextFrame();
            }
            assertEquals(1, s.currentFrame);
            assertEquals(1, s.status);
            assertEquals(0, s.calls);
        }
    }

    @Test
    public void withoutFlagsLoopsStepEverySpeedTicks()
    {
        SpriteLayer layer = new SpriteLayer(1);
        Counted s = play(layer, 0, ani(false, 3), 0, 2);
        // With speed 2 the first tick still shows frame 0, then the frame moves every second tick
        // and wraps from 2 back to 0 with no status or callback, since once is false.
        int[] expected = { 0, 1, 1, 2, 2, 0, 0, 1 };
        for (int i = 0; i < expected.length; i++)
        {
            layer.nextFrame();
            assertEquals("tick " + i, expected[i], s.currentFrame);
        }
        assertEquals(0, s.status);
        assertEquals(0, s.calls);
    }

    @Test
    public void playedOnceHidesTheSpriteAndEmptiesItsBoxes()
    {
        SpriteLayer layer = new SpriteLayer(1);
        Counted s = play(layer, 0, ani(true, 2), 0, 1);
        layer.nextFrame();
        assertEquals(10, s.colision[2]);
        assertEquals(8, s.hit[2]);
        layer.nextFrame();
        layer.nextFrame();
        // The third tick runs past the end of a played-once animation with no flags: boxes shrink
        // to width 0 instead of a callback.
        assertEquals(0, s.colision[2]);
        assertEquals(0, s.hit[2]);
        assertEquals(0, s.status);
        assertEquals(0, s.calls);
        Image img = Image.createImage(4, 4);
        int[] before = new int[16], after = new int[16];
        // The 4x4 image is read before and after the layer draws, so anything drawn over that area
        // would break the equality.
        img.getRGB(before, 0, 4, 0, 0, 4, 4);
        layer.draw(img.getGraphics());
        img.getRGB(after, 0, 4, 0, 0, 4, 4);
        assertArrayEquals("hidden sprite not drawn", before, after);
    }

    @Test
    public void callbackMayEmptyItsSlotOrUnloadTheLayer()
    {
        final SpriteLayer layer = new SpriteLayer(2);
        Counted a = play(layer, 0, ani(false, 1), 64, 1);
        Counted b = play(layer, 1, ani(false, 1), 64, 1);
        // Emptying a slot from inside the callback must not stop the pass: sprite b in slot 1
        // still gets its callback.
        a.onEnd = () -> layer.removeSprite(0);
        layer.nextFrame();
        assertNull(layer.sprites[0]);
        assertEquals(1, b.calls);

        final SpriteLayer other = new SpriteLayer(2);
        a = play(other, 0, ani(false, 1), 64, 1);
        b = play(other, 1, ani(false, 1), 64, 1);
        // After unload in a's callback, b gets no call in that pass, and the later nextFrame on
        // the unloaded layer must complete without throwing.
        a.onEnd = () -> other.unload();
        other.nextFrame();
        assertEquals(1, a.calls);
        assertEquals(0, b.calls);
        other.nextFrame();
    }

    @Test
    public void boxesFollowTheSpriteAndMirrorAroundItsX()
    {
        Sprite target = new Sprite();
        target.colision = new short[] { 106, -20, 4, 10 };
        Sprite left = new Sprite();
        left.colision = new short[] { 90, -20, 4, 10 };
        for (int mirror = 0; mirror < 2; mirror++)
        {
            SpriteLayer layer = new SpriteLayer(1);
            Counted s = play(layer, 0, ani(false, 1), mirror, 1);
            s.x = 100;
            s.y = -3;
            layer.nextFrame();
            // The body box (-5..5) is symmetric, so it is the same mirrored or not: x 100-5 = 95,
            // y -3-20 = -23.
            assertArrayEquals(new short[] { 95, -23, 10, 20 }, s.colision);
            // Unmirrored, the hit box starts at 100+4 = 104. Mirroring reflects it around x, so it
            // starts at 100-4-8 = 88 and spans 88..96.
            assertArrayEquals(new short[] { (short) (mirror == 0 ? 104 : 88), -15, 8, 4 }, s.hit);
            // target spans 106..110, inside the unmirrored hit box 104..112; left spans 90..94,
            // inside only the mirrored 88..96.
            assertEquals(mirror == 0, s.isHitting(target));
            assertEquals(mirror == 1, s.isHitting(left));
        }
    }

    @Test
    public void isHittingSetsTheCentreOfTheOverlap()
    {
        Sprite a = new Sprite(), b = new Sprite();
        a.hit = new short[] { 0, 0, 10, 10 };
        b.colision = new short[] { 6, 4, 10, 10 };
        assertTrue(a.isHitting(b));
        // The overlap is x 6..10 and y 4..10, with centre (8, 7).
        assertEquals(8, a.colisionX);
        assertEquals(7, a.colisionY);
        b.colision = new short[] { 10, 0, 5, 5 };
        // Boxes that only share an edge at x=10 have no overlap and do not count as a hit.
        assertFalse("edges touching", a.isHitting(b));
        b.colision = new short[] { 2, 10, 5, 5 };
        assertFalse("below", a.isHitting(b));
    }

    static int[] draw(SPRManager spr, int frame, int w, int h, int x, int y, int flags)
    {
        Image img = Image.createImage(w, h);
        spr.drawSprite(img.getGraphics(), frame, x, y, flags);
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    @Test
    public void paletteSwapRecoloursTheSameSheet() throws Exception
    {
        int[] plain = draw(new SPRManager().load("/m0.s"), 0, 40, 70, 10, 63, 0);
        int[] swapped = draw(new SPRManager().load("/m0.s", "/m1.pal", -1, -1), 0, 40, 70, 10, 63, 0);
        int differing = 0;
        for (int i = 0; i < plain.length; i++)
        {
            // A new mutable image is white, so pixels with low 24 bits of 0xFFFFFF are treated as
            // background in both draws.
            boolean bg = (plain[i] & 0xFFFFFF) == 0xFFFFFF;
            assertEquals("same transparent pixels", bg, (swapped[i] & 0xFFFFFF) == 0xFFFFFF);
            assertNotEquals(0xFF3060D0, plain[i]);
            assertNotEquals(0xFF40A040, swapped[i]);
            if (plain[i] == 0xFF40A040)
            {
                assertEquals(0xFF3060D0, swapped[i]);
                differing++;
            }
        }
        // Makes sure at least one recoloured pixel was actually compared, not only background.
        assertTrue(differing > 0);
    }

    @Test
    public void drawSpritePutsTheAnchorAtXYMirroredOrNotAndSkipsUnbuiltFrames() throws Exception
    {
        SPRManager spr = new SPRManager().load("/m0.s", 0, 6);
        Image f = spr.frames[0];
        int w = f.getWidth(), h = f.getHeight(), ax = spr.anchorX[0], ay = spr.anchorY[0];
        int[] src = new int[w * h];
        f.getRGB(src, 0, w, 0, 0, w, h);
        int W = 120, H = 80, x = 50, y = 70;
        int[] plain = draw(spr, 0, W, H, x, y, 0);
        int[] mirrored = draw(spr, 0, W, H, x, y, 1);
        int opaque = 0;
        for (int r = 0; r < h; r++)
        {
            for (int c = 0; c < w; c++)
            {
                int p = src[r * w + c];
                // Only fully opaque pixels are compared, since partly transparent ones blend with
                // the white background.
                if ((p >>> 24) == 0xFF)
                {
                    opaque++;
                    // Unmirrored, source pixel (c, r) lands at (x-ax+c, y-ay+r), so the anchor
                    // point sits on (x, y).
                    assertEquals(p, plain[(y - ay + r) * W + x - ax + c]);
                    // Mirrored, the frame is flipped horizontally around x: source column c lands
                    // at x-w+ax+(w-1-c), so column 0 lands at x+ax-1.
                    assertEquals(p, mirrored[(y - ay + r) * W + x - w + ax + (w - 1 - c)]);
                }
            }
        }
        assertTrue(opaque > 0);
        // Loading with 0 and 6 left frame 7 unbuilt; drawing it must leave every pixel white and
        // throw nothing.
        assertNull("frame 7 not built", spr.frames[7]);
        for (int p : draw(spr, 7, W, H, x, y, 0))
        {
            assertEquals(0xFFFFFF, p & 0xFFFFFF);
        }
    }
}
