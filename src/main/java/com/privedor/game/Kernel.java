package com.privedor.game;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Kernel extends Canvas implements Runnable
{

//------------------------------------------------------------------------------
	//Referencia a la instancia actual
    public static Kernel instance;
    //Referencia al hilo principal de ejecución
    public Thread thread;
    private boolean bExitApp;
    //Objeto MIDlet principal
    private MIDlet midlet;
    private boolean bStop;
    // Indica si se encuentra en pausa
    public boolean bPause;
    public boolean bVisible;
    // Mapa de teclas del juego (se carga desde el recurso externo keymap.bin)
    public byte[] keyMap;
    // Status de las teclas
    public short keyStatus;
    /**
     * These ids index keyMap, so keymap.bin needs at least 19 bytes. Codes are bytes, so only key
     * codes -128 to 127 can match.
     */
    public static final byte K_UP = 0;
    public static final byte K_DOWN = 1;
    public static final byte K_LEFT = 2;
    public static final byte K_RIGHT = 3;
    public static final byte K_A = 4;
    public static final byte K_B = 5;
    public static final byte K_C = 6;
    public static final byte K_D = 7;    
    public static final byte K_CUP = 8;
    public static final byte K_CDOWN = 9;
    public static final byte K_CLEFT = 10;
    public static final byte K_CRIGHT = 11;
    public static final byte K_CFIRE = 12;
    public static final byte K_SK_LEFT = 13;
    public static final byte K_SK_RIGHT = 14;
    public static final byte K_OK = K_SK_LEFT;
    public static final byte K_CANCEL = K_SK_RIGHT;
    public static final byte K_UP_LEFT = 15;
    public static final byte K_UP_RIGHT = 16;
    public static final byte K_DOWN_LEFT = 17;
    public static final byte K_DOWN_RIGHT = 18;
    // flag para repetir sonido
    public static final byte SND_LOOP = 1;
    public long frameTicks;
    public GameSection gameSection;
    private boolean gsResourcesLoaded;
    // Imagen del backbuffer
    private Image backBuffer;
    private Graphics backBuffer_g;

    /**
     * Constructor de la clase Kernel
     * @param midlet
     */
    private Kernel(MIDlet midlet)
    {
        this.midlet = midlet;

        bExitApp = true;
        bStop = false;
        bPause = false;
        bVisible = true;

        keyStatus = 0;
        // 1000 / 15 = 66 ms per frame.
        frameTicks = 1000 / 15;


        setFullScreenMode(true);

        // Se carga el mapa de teclas: loadResource(...)
        keyMap = loadResource("/keymap.bin");
    }

    //------------------------------------------------------------------------------
    public static Kernel createInstance(MIDlet midlet)
    {
        // instance is set before the thread starts, so run() and sections can use it.
        instance = new Kernel(midlet);
        Display.getDisplay(midlet).setCurrent(instance);
        instance.thread = new Thread(instance);
        instance.thread.start();
        return instance;
    }

    //------------------------------------------------------------------------------
    protected void paint(Graphics g)
    {
        // Nothing is drawn while hidden or with no section.
        if (!bVisible || gameSection == null)
        {
            return;
        }

        // Without platform double buffering, frames go to a screen-sized back buffer built once
        // and then copied, so its size is fixed at first paint.
        if (isDoubleBuffered())
        {
            gameSection.paint(g);
        }
        else
        {
            if (backBuffer == null)
            {
                backBuffer = Image.createImage(getWidth(), getHeight());
                backBuffer_g = backBuffer.getGraphics();
            }

            gameSection.paint(backBuffer_g);
            g.drawImage(backBuffer, 0, 0, 0);
        }
    }

    //------------------------------------------------------------------------------
    public void run()
    {
        while (!bStop)
        {
            if (bVisible)
            {
                // serviceRepaints waits for paint, so the measured time covers update and drawing.
                // A 20 ms frame then sleeps 46 ms of the 66 ms target.
                long tmr = System.currentTimeMillis();
                synchronized (this)
                {
                    if (!bPause && gameSection != null)
                    {
                        gameSection.doFrame();
                    }
                }

                repaint();
                serviceRepaints();

                tmr = System.currentTimeMillis() - tmr;
                if (tmr < frameTicks)
                {
                    try
                    {
                        Thread.sleep(frameTicks - tmr);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            else
            {
                try
                {
                    // While hidden, polls every millisecond until shown or stopped.
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        // After stopping, the current section is ended and cleared; the MIDlet is destroyed only
        // when exitApp was true.
        bPause = bStop = false;
        setGameSection(null);
        instance = null;

        if (bExitApp)
        {
            midlet.notifyDestroyed();
        }
    }

    //------------------------------------------------------------------------------
    public final synchronized void stop(boolean exitApp)
    {
        // Only raises the flag; run() finishes its current frame before exiting.
        bExitApp = exitApp;
        bStop = true;
    }

    //------------------------------------------------------------------------------
    public final synchronized void stop()
    {
        stop(true);
    }

    //------------------------------------------------------------------------------
    public synchronized void setGameSection(GameSection gameSection)
    {
        // The old section is freed only if Kernel loaded it; sections handed in preloaded stay
        // owned by the caller.
        if (this.gameSection != null)
        {
            this.gameSection.endSection();
            if (!gsResourcesLoaded)
            {
                this.gameSection.freeResources();
            }
            this.gameSection = null;
        }

        if (gameSection != null)
        {
            gsResourcesLoaded = gameSection.resourcesLoaded;
            if (!gsResourcesLoaded)
            {
                gameSection.loadResources();
            }
            // If initSection fails, no section is current and the new one's resources stay loaded.
            if (gameSection.initSection())
            {
                // A section set while hidden is told so at once.
                if (!bVisible)
                {
                    gameSection.show(false);
                }
                this.gameSection = gameSection;
            }
        }
    }

    //------------------------------------------------------------------------------
    protected synchronized void keyPressed(int keyCode)
    {
        boolean kOk = false;

        //Setear el status de la tecla presionada
        for (int i = K_SK_RIGHT; i >= 0; --i)
        {
            // Indices 14 down to 0 are searched and the first match wins, so a duplicated code
            // counts as the higher index. Diagonals are checked only when no single key matched.
            if (keyCode == keyMap[i])
            {
                keyStatus |= 1 << i;
                kOk = true;
                break;
            }
        }

        if (!kOk)
        {
            if (keyCode == keyMap[K_UP_LEFT])
            {
                // A diagonal sets two direction bits; releasing it clears both even if another
                // held key set one.
                keyStatus |= (1 << K_UP) | (1 << K_LEFT);
            }
            else if (keyCode == keyMap[K_UP_RIGHT])
            {
                keyStatus |= (1 << K_UP) | (1 << K_RIGHT);
            }
            else if (keyCode == keyMap[K_DOWN_LEFT])
            {
                keyStatus |= (1 << K_DOWN) | (1 << K_LEFT);
            }
            else if (keyCode == keyMap[K_DOWN_RIGHT])
            {
                keyStatus |= (1 << K_DOWN) | (1 << K_RIGHT);
            }
        }

        if (bVisible && gameSection != null)
        {
            gameSection.keyPressed(keyCode);
        }
    }

    //------------------------------------------------------------------------------
    protected synchronized void keyReleased(int keyCode)
    {
        boolean kOk = false;

        //Limpiar el status de la tecla liberada
        for (int i = K_SK_RIGHT; i >= 0; --i)
        {
            if (keyCode == keyMap[i])
            {
                keyStatus &= ~(1 << i);
                kOk = true;
                break;
            }
        }

        if (!kOk)
        {
            if (keyCode == keyMap[K_UP_LEFT])
            {
                keyStatus &= ~((1 << K_UP) | (1 << K_LEFT));
            }
            else if (keyCode == keyMap[K_UP_RIGHT])
            {
                keyStatus &= ~((1 << K_UP) | (1 << K_RIGHT));
            }
            else if (keyCode == keyMap[K_DOWN_LEFT])
            {
                keyStatus &= ~((1 << K_DOWN) | (1 << K_LEFT));
            }
            else if (keyCode == keyMap[K_DOWN_RIGHT])
            {
                keyStatus &= ~((1 << K_DOWN) | (1 << K_RIGHT));
            }
        }

        if (bVisible && gameSection != null)
        {
            gameSection.keyReleased(keyCode);
        }
    }

    //------------------------------------------------------------------------------
    public final boolean getKeyPressedStatus(int keyID)
    {
        // keyStatus is a short, so ids above 15 have no bit.
        return (keyStatus & (1 << keyID)) != 0;
    }

    //------------------------------------------------------------------------------
    public final void setKeyPressedStatus(int keyID, boolean pressed)
    {
        if (pressed)
        {
            keyStatus |= (1 << keyID);
        }
        else
        {
            keyStatus &= ~(1 << keyID);
        }
    }

    //------------------------------------------------------------------------------
    public synchronized void pause(boolean bPause)
    {
        this.bPause = bPause;
    }

    //------------------------------------------------------------------------------
    protected void hideNotify()
    {
        bVisible = false;
        // Hiding always pauses. showNotify unpauses only when no section is set; otherwise the
        // section stays paused.
        bPause = true;
        if (gameSection != null)
        {
            gameSection.show(false);
        }
    }

    //------------------------------------------------------------------------------
    protected void showNotify()
    {
        bVisible = true;
        if (gameSection != null)
        {
            gameSection.show(true);
        }
        else
        {
            bPause = false;
        }
    }

    //------------------------------------------------------------------------------
    //
    //	Carga un sonido del tipo especificado
    //	@param soundName  nombre del recurso, con path absoluto ("/sound1.wav")
    //	@param type       tipo de contenido del recurso
    //
    //	@return  referencia al sonido cargado, o null si hubo error
    //
    public Object openSound(String soundName, String type)
    {
        Player sound = null;

        try
        {
            InputStream is = getClass().getResourceAsStream(soundName);
            // Returns null when the resource is missing or the player cannot be created.
            if (is != null)
            {
                sound = Manager.createPlayer(is, type);
            }
        }
        catch (Exception e)
        {
        }

        return sound;
    }

    //------------------------------------------------------------------------------
    //
    //	Libera un sonido previamente cargado
    //	@param sound  referencia al sonido
    //
    public void closeSound(Object sound)
    {
        if (sound != null)
        {
            ((Player) sound).close();
        }
    }

    //------------------------------------------------------------------------------
    //
    //	Reproduce un sonido
    //	@param sound  referencia al sonido
    //	@param flags  SND_LOOP, ...
    //
    public void playSound(Object sound, int flags)
    {
        if (sound == null)
        {
            return;
        }

        try
        {
            // A loop count of -1 repeats until stopped.
            if ((flags & SND_LOOP) != 0)
            {
                ((Player) sound).setLoopCount(-1);
            }

            ((Player) sound).prefetch();
            ((Player) sound).start();
        }
        catch (Exception e)
        {
        }
    }

    //------------------------------------------------------------------------------
    //
    //	Detiene un sonido previamente cargado
    //	@param sound  referencia al sonido
    //
    public void stopSound(Object sound)
    {
        if (sound != null)
        {
            // deallocate releases prefetched resources; playSound prefetches again before
            // starting.
            try
            {
                ((Player) sound).stop();
                ((Player) sound).deallocate();
            }
            catch (Exception e)
            {
            }
        }
    }

    //------------------------------------------------------------------------------
    //
    //	Carga una música del tipo especificado
    //	@param musicName  nombre del recurso, con path absoluto ("/sound1.wav")
    //	@param type       tipo de contenido del recurso
    //
    //	@return  referencia a la music cargada, o null si hubo error
    //
    public Object openMusic(String musicName, String type)
    {
        return openSound(musicName, type);
    }

    //------------------------------------------------------------------------------
    //
    //	Libera una musica previamente cargada
    //	@param music  referencia a la tune
    //
    public void closeMusic(Object music)
    {
        closeSound(music);
    }

    //------------------------------------------------------------------------------
    //
    //	Reproduce una música
    //	@param music  referencia a la music
    //	@param flags  SND_LOOP, ...
    //
    public void playMusic(Object music, int flags)
    {
        playSound(music, flags);
    }

    //------------------------------------------------------------------------------
    //
    //	Detiene una musica previamente cargada
    //	@param music  referencia a la music
    //
    public void stopMusic(Object music)
    {
        stopSound(music);
    }

    //------------------------------------------------------------------------------
    public void playTone(int note, int duration, int volume)
    {
        try
        {
            Manager.playTone(note, duration, volume);
        }
        catch (MediaException e)
        {
        }
    }

    //------------------------------------------------------------------------------
    //
    //	Hace vibrar el teléfono
    //	@param duration  duración en mS
    //
    public void vibrate(int duration)
    {
        Display.getDisplay(midlet).vibrate(duration);
    }

    //------------------------------------------------------------------------------
    //
    //	Transfiere un valor integer a un arreglo de bytes
    //	@param value   valor entero
    //	@param b       arreglo de bytes donde se transferirá el valor
    //	@param offset  ubicación donde se transferirá el valor
    //
    public static void writeInt(int value, byte[] b, int offset)
    {
        // Big-endian: 0x01020304 becomes 01 02 03 04.
        b[offset] = (byte) (value >>> 24);
        b[offset + 1] = (byte) (value >>> 16);
        b[offset + 2] = (byte) (value >>> 8);
        b[offset + 3] = (byte) value;
    }

    //------------------------------------------------------------------------------
    //
    //	Transfiere un valor integer de un arreglo de bytes
    //	@param b       arreglo de bytes donde viene el valor
    //	@param offset  ubicación donde se tomará el valor
    //
    //	@return el valor
    //
    public static int readInt(byte[] b, int offset)
    {
        // & 0xff keeps bytes from sign-extending.
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    //------------------------------------------------------------------------------
    //
    //	Carga datos del Record Management System
    //
    //	@param name    nombre del store
    //
    //	@return tabla que contiene los datos
    //
    public static byte[][] loadRMS(String name, int offset)
    {
        byte[][] data = null;
        RecordStore rs = null;

        try
        {
            // Record ids are read as 1..n. A missing store or any error gives null or an array
            // with null tail entries.
            rs = RecordStore.openRecordStore(name, false);
            int n = rs.getNumRecords();
            data = new byte[n][];

            for (int i = 0; i < n; i++)
            {
                data[i] = rs.getRecord(i + 1);
            }
        }
        catch (Exception e)
        {
        }
        closeRMS(rs);

        return data;
    }

    //------------------------------------------------------------------------------
    //
    //	Guarda datos en el Record Management System
    //
    //	@param name    nombre del store
    //	@param data    tabla que contiene los datos
    //
    public static void saveRMS(String name, byte[][] data, int offset)
    {
        RecordStore rs = null;

        try
        {
            // Entry i goes to record i + 1: existing records are overwritten, new ones appended,
            // and extra ones kept.
            rs = RecordStore.openRecordStore(name, true);

            for (int i = 0; i < data.length; i++)
            {
                if (rs.getNumRecords() < i + 1)
                {
                    rs.addRecord(data[i], 0, data[i].length);
                }
                else
                {
                    rs.setRecord(i + 1, data[i], 0, data[i].length);
                }
            }
        }
        catch (Exception e)
        {
        }
        closeRMS(rs);
    }

    //------------------------------------------------------------------------------
    //
    //	Cierra un store del Record Management System
    //	@param rs    el store, o null si no llegó a abrirse
    //
    private static void closeRMS(RecordStore rs)
    {
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    //------------------------------------------------------------------------------
    //
    //	Transfiere desde un InputStream  a un arreglo de bytes
    //	@param is              InputStream
    //	@param b               arreglo destino
    //	@param offset          ubicación inicial
    //	@param length          número de bytes a transferir
    //
    public static final void readStreamData(InputStream is, byte[] b, int offset, int length) throws IOException
    {
        int read;
        // Loops until length bytes have been read; a stream that ends first throws EOFException.
        while (length > 0)
        {
            read = is.read(b, offset, length);
            if (read < 0)
            {
                throw new EOFException();
            }
            length -= read;
            offset += read;
        }
    }
    
//------------------------------------------------------------------------------
    /**
     * Cargar un recurso genérico
     * @param resourceName  nombre completo del recurso ("/recurso1.bin")
     * @return  los bytes del recurso, o null si hubo error
     */
    public byte[] loadResource(String resourceName)
    {
        // Declarar e inicializar to null.
        byte[] b = null;

        int bytesRead;
        byte[] buf;
        InputStream is;

        is = getClass().getResourceAsStream(resourceName);
        if (is == null)
        {
            return b;
        }
        try
        {
            buf = new byte[1024];
            // Grows b chunk by chunk until the end of the stream. An empty resource returns null.
            while ((bytesRead = is.read(buf)) != -1)
            {
                int bl = b != null ? b.length : 0;
                byte[] aux = new byte[bl + bytesRead];
                if (b != null)
                {
                    System.arraycopy(b, 0, aux, 0, b.length);
                }
                System.arraycopy(buf, 0, aux, bl, bytesRead);
                b = aux;
            }
            buf = null;
            is.close();

            return b;
        }
        catch (IOException e)
        {
            // An IO error returns whatever was read so far.
            return b;
        }
    }

    //------------------------------------------------------------------------------
    //
    //	Cargar una imagen 
    //	@param imageName  nombre completo del imagen ("/images/imagen1.png")
    //
    //	@return  un objeto que representa la imagen, o null si hubo error
    //
    public Image loadImage(String imageName)
    {
        Image image = null;
        try
        {
            // IOException gives null; other exceptions propagate.
            image = Image.createImage(imageName);
        }
        catch (IOException e)
        {
        }
        return image;

    }
}
