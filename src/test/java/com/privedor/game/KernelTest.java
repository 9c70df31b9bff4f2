/*
 * Tests the emulated Kernel from Phone.kernel(): raw key codes become bits of keyStatus through
 * keyMap, and a key from another thread waits until the section's frame ends. It also checks
 * readStreamData at the end of a stream and that saveRMS and loadRMS close their record store.
 * hold() runs before each test and hides the kernel, waits for any running frame, then clears the
 * keys; release() puts back keyMap, keyStatus and visibility.
 */
package com.privedor.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Kernel's key map: codes of keymap.bin become bits of keyStatus. Keys are sent with the kernel
 * marked invisible so the current section does not act on them. A section's keys and its frames
 * never overlap. Stream reads and record stores.
 */
public class KernelTest
{
    Kernel k;
    /**
     * The kernel's own key map, put back after tests that install a changed copy.
     */
    byte[] map;

    @Before
    public void hold() throws InterruptedException
    {
        k = Phone.kernel();
        map = k.keyMap;
        k.bVisible = false;
        // lets a frame in progress finish before keyStatus is used
        Thread.sleep(2 * k.frameTicks);
        // Cleared after the wait so that a key left by an earlier frame does not count.
        k.keyStatus = 0;
    }

    @After
    public void release()
    {
        k.keyMap = map;
        k.keyStatus = 0;
        k.bVisible = true;
    }

    @Test
    public void eachMappedCodeSetsAndClearsItsOwnBit()
    {
        // Each id from K_UP to K_SK_RIGHT maps to the single bit 1 << id, and releasing it clears
        // only that bit.
        for (int id = Kernel.K_UP; id <= Kernel.K_SK_RIGHT; id++)
        {
            k.keyPressed(map[id]);
            assertEquals("key " + id, 1 << id, k.keyStatus);
            k.keyReleased(map[id]);
            assertEquals(0, k.keyStatus);
        }
        k.keyPressed(map[Kernel.K_UP]);
        k.keyPressed(map[Kernel.K_A]);
        k.keyReleased(map[Kernel.K_UP]);
        assertEquals("other held key kept", 1 << Kernel.K_A, k.keyStatus);
        k.keyReleased(map[Kernel.K_A]);
        // Code 100 is not in the map, so it sets no bit.
        k.keyPressed(100);
        assertEquals("unmapped code", 0, k.keyStatus);
    }

    @Test
    public void diagonalsSetTwoDirectionBitsAndReleaseBoth()
    {
        int[][] pairs = { { Kernel.K_UP_LEFT, Kernel.K_UP, Kernel.K_LEFT }, { Kernel.K_UP_RIGHT, Kernel.K_UP, Kernel.K_RIGHT },
                { Kernel.K_DOWN_LEFT, Kernel.K_DOWN, Kernel.K_LEFT }, { Kernel.K_DOWN_RIGHT, Kernel.K_DOWN, Kernel.K_RIGHT } };
        for (int[] p : pairs)
        {
            k.keyPressed(map[p[0]]);
            assertEquals("diagonal " + p[0], (1 << p[1]) | (1 << p[2]), k.keyStatus);
            k.keyReleased(map[p[0]]);
            assertEquals(0, k.keyStatus);
        }
        // Up is pressed on its own, yet releasing up-left still clears the up bit too.
        k.keyPressed(map[Kernel.K_UP]);
        k.keyPressed(map[Kernel.K_UP_LEFT]);
        k.keyReleased(map[Kernel.K_UP_LEFT]);
        assertEquals("releasing a diagonal clears a held direction too", 0, k.keyStatus);
    }

    @Test
    public void aCodeMappedTwiceCountsAsTheHigherSingleKey()
    {
        byte[] m = map.clone();
        // Gives K_CUP the code of K_UP, and K_UP_RIGHT the code of K_A.
        m[Kernel.K_CUP] = m[Kernel.K_UP];
        m[Kernel.K_UP_RIGHT] = m[Kernel.K_A];
        k.keyMap = m;
        k.keyPressed(m[Kernel.K_UP]);
        assertEquals(1 << Kernel.K_CUP, k.keyStatus);
        k.keyReleased(m[Kernel.K_UP]);
        k.keyPressed(m[Kernel.K_A]);
        assertEquals("single key before diagonal", 1 << Kernel.K_A, k.keyStatus);
        k.keyReleased(m[Kernel.K_A]);
        assertEquals(0, k.keyStatus);
    }

    /** A section whose frames take 50 ms; it notes whether a key reached it during one. */
    static class SlowSection extends GameSection
    {
        /**
         * volatile because the game thread writes these flags in doFrame while the test thread
         * reads them and writes them from keyPressed.
         */
        volatile boolean inFrame, keyed, keyInFrame;

        public boolean initSection()
        {
            return true;
        }

        public void doFrame()
        {
            inFrame = true;
            Phone.sleep(50);
            inFrame = false;
        }

        public void paint(Graphics g)
        {
        }

        public void keyPressed(int keyCode)
        {
            keyInFrame = inFrame;
            keyed = true;
        }
    }

    @Test
    public void aKeyFromAnotherThreadReachesTheSectionAfterItsFrame()
    {
        final SlowSection s = new SlowSection();
        k.setGameSection(s);
        k.bVisible = true;
        // Waits until a 50 ms frame is running so the key below arrives in the middle of it.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return s.inFrame; } });
        k.keyPressed(map[Kernel.K_A]);
        // keyPressed returns only once the key has reached the section, and that happens after the
        // frame, not during it.
        assertTrue(s.keyed);
        assertFalse("key handled while doFrame ran", s.keyInFrame);
    }

    @Test
    public void readingMoreThanAStreamHoldsEndsWithEOF() throws IOException
    {
        try
        {
            // The stream holds 4 bytes but 10 are asked for, so the read must end with
            // EOFException.
            Kernel.readStreamData(new ByteArrayInputStream(new byte[4]), new byte[10], 0, 10);
            fail();
        }
        catch (EOFException e)
        {
        }
    }

    @Test
    public void recordStoresAreClosedAfterSavingAndLoading() throws Exception
    {
        byte[][] data = { { 1 }, { 2, 3 } };
        Kernel.saveRMS("t", data, 0);
        // an open store can't be deleted
        RecordStore.deleteRecordStore("t");
        // Saving again recreates the store after the delete, and the load reads back record 1 as
        // saved; the last delete leaves no store behind.
        Kernel.saveRMS("t", data, 0);
        assertArrayEquals(data[1], Kernel.loadRMS("t", 0)[1]);
        RecordStore.deleteRecordStore("t");
    }
}
