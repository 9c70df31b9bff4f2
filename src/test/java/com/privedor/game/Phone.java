package com.privedor.game;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts app.App once in MicroEmulator's headless host, presses keys through Kernel's
 * own key handlers and paints the current screen.
 */
public class Phone
{
    public static Kernel kernel()
    {
        if (Kernel.instance == null)
        {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "app.App" });
            waitFor(new Check() { public boolean ok() { return Kernel.instance != null && Kernel.instance.gameSection != null; } });
            // Frames run faster than on the phone, so scenes play out in seconds
            Kernel.instance.frameTicks = 8;
        }
        return Kernel.instance;
    }

    public interface Check
    {
        boolean ok();
    }

    /** Waits up to 20 s for the check; fails the test when it never holds. */
    public static void waitFor(Check check)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    /**
     * Runs the action between two frames of the game loop, as the phone's event thread would,
     * but never while a section's frame is running.
     */
    public static void hold(Runnable action)
    {
        Kernel k = Kernel.instance;
        boolean paused = k.bPause;
        stopFrames();
        try
        {
            action.run();
        }
        finally
        {
            k.pause(paused);
        }
    }

    private static void stopFrames()
    {
        final Kernel k = Kernel.instance;
        k.pause(true);
        waitFor(new Check() { public boolean ok() { return k.thread.getState() == Thread.State.TIMED_WAITING; } });
    }

    public static void down(final int keyId)
    {
        hold(new Runnable() { public void run() { Kernel.instance.keyPressed(Kernel.instance.keyMap[keyId]); } });
    }

    public static void up(final int keyId)
    {
        hold(new Runnable() { public void run() { Kernel.instance.keyReleased(Kernel.instance.keyMap[keyId]); } });
    }

    /** Holds the key for a few frames, as a finger does. */
    public static void press(int keyId)
    {
        down(keyId);
        sleep(40);
        up(keyId);
    }

    static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    /** Presses a raw key code, as the phone sends it. */
    public static void code(final int keyCode)
    {
        final Kernel k = Kernel.instance;
        hold(new Runnable() { public void run() { k.keyPressed(keyCode); k.keyReleased(keyCode); } });
    }

    public static void hide(final boolean hidden)
    {
        // The phone hides or shows the canvas; the notifications set the pause themselves
        stopFrames();
        if (hidden)
        {
            Kernel.instance.hideNotify();
        }
        else
        {
            Kernel.instance.showNotify();
        }
    }

    /** The screen as Kernel paints it, as ARGB pixels, 240 x 320. */
    public static int[] screen()
    {
        Image img = Image.createImage(240, 320);
        Kernel.instance.paint(img.getGraphics());
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }
}
