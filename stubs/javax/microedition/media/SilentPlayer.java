/*
 * STAND-IN for the phone's sound device: a silent Player that is its own VolumeControl. It keeps
 * the state, loop count, level and mute a player would, and plays nothing.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

class SilentPlayer implements Player, VolumeControl
{
    private final String type;
    private int state = UNREALIZED;
    private int loopCount = 1;
    private int level = 100;
    private boolean muted;

    SilentPlayer(String type)
    {
        this.type = type;
    }

    private void open()
    {
        if (state == CLOSED)
        {
            throw new IllegalStateException("closed");
        }
    }

    public void realize() throws MediaException
    {
        open();
        if (state == UNREALIZED)
        {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException
    {
        realize();
        if (state == REALIZED)
        {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException
    {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException
    {
        open();
        if (state == STARTED)
        {
            state = PREFETCHED;
        }
    }

    public void deallocate()
    {
        open();
        if (state == PREFETCHED || state == STARTED)
        {
            state = REALIZED;
        }
    }

    public void close()
    {
        state = CLOSED;
    }

    public long setMediaTime(long now) throws MediaException
    {
        open();
        return 0;
    }

    public long getMediaTime()
    {
        return 0;
    }

    public int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return 0;
    }

    public String getContentType()
    {
        return type;
    }

    public void setLoopCount(int count)
    {
        open();
        if (count == 0)
        {
            throw new IllegalArgumentException("count");
        }
        if (state == STARTED)
        {
            throw new IllegalStateException("started");
        }
        loopCount = count;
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
        open();
        if ("javax.microedition.media.control.VolumeControl".equals(name) || "VolumeControl".equals(name))
        {
            return this;
        }
        return null;
    }

    public void setMute(boolean mute)
    {
        muted = mute;
    }

    public boolean isMuted()
    {
        return muted;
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
