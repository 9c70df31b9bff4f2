/*
 * STAND-IN for the phone's sound device (MMAPI's Manager), not the real one: MicroEmulator's
 * players give no VolumeControl and these machines have no audio device. It comes before
 * MicroEmulator's own Manager on the classpath and hands out silent players (SilentPlayer).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        return new SilentPlayer();
    }

    public static void playTone(int note, int duration, int volume) throws MediaException
    {
    }
}
