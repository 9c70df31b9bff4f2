/*
 * STAND-IN for the phone's sound device: a silent Player that is its own VolumeControl. It keeps
 * the level it is given and plays nothing.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

class SilentPlayer implements Player, VolumeControl
{
    private int level = 100;

    public void realize() throws MediaException
    {
    }

    public void prefetch() throws MediaException
    {
    }

    public void start() throws MediaException
    {
    }

    public void stop() throws MediaException
    {
    }

    public void deallocate()
    {
    }

    public void close()
    {
    }

    public long setMediaTime(long now) throws MediaException
    {
        return 0;
    }

    public long getMediaTime()
    {
        return 0;
    }

    public int getState()
    {
        // Always 0, Player.CLOSED; a real player starts UNREALIZED and advances on realize,
        // prefetch and start.
        return 0;
    }

    public long getDuration()
    {
        return 0;
    }

    public String getContentType()
    {
        return null;
    }

    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
    }

    public void removePlayerListener(PlayerListener listener)
    {
    }

    public Control[] getControls()
    {
        return new Control[] { this };
    }

    public Control getControl(String name)
    {
        if ("javax.microedition.media.control.VolumeControl".equals(name))
        {
            return this;
        }
        return null;
    }

    public void setMute(boolean mute)
    {
    }

    /**
     * Always false: setMute is ignored, unlike a real VolumeControl.
     */
    public boolean isMuted()
    {
        return false;
    }

    public int setLevel(int level)
    {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel()
    {
        return level;
    }
}
