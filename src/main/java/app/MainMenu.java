/*
 * Runs the main menu section: initSection restarts a wipe transition, paint draws the cover and
 * the current state (option list, records table or three-letter name entry), and keyPressed moves
 * between those states and acts on the highlighted option through elegir. The records table is
 * held in static parallel arrays sorted from highest to lowest. enterName switches to name entry,
 * and confirming the third letter inserts the score with addRecord and writes sound, volume and
 * table with saveStatus, which readStatus reads back in the same byte layout. loadLines, wrap,
 * getRandom and limit are static helpers.
 */
package app;

import com.privedor.game.GameSection;
import com.privedor.game.Kernel;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import movilib.BitmapFont;

/**
 * Main menu section: the options, the records table with name entry, and the saved status (sound
 * option, volume and records) in the RMS.
 */
public class MainMenu extends GameSection
{
    /**
     * True while the opening wipe runs; paint clears it once the last bar is fully open, and
     * keyPressed ignores every key until then.
     */
    public boolean transicion;

    // Estados del menú
    static final byte stMENU = 0, stRECORDS = 1, stNOMBRE = 2;
    /**
     * One of stMENU, stRECORDS or stNOMBRE; paintMenu and keyPressed both switch on it.
     */
    byte estado;
    /**
     * Highlighted option, kept within 0..App.opcionesMostrar - 1 by wrapping; elegir matches it
     * against the op constants.
     */
    int opcion;
    /**
     * Wipe frame counter, reset by initSection and advanced once per paint while transicion holds.
     */
    byte paso;

    // Opciones: nuevo juego, sonido, volumen, récords, salir
    static final byte opNUEVO = 0, opSONIDO = 1, opVOLUMEN = 2, opRECORDS = 3, opSALIR = 4;
    // Líneas de text.txt con las etiquetas del menú
    static final byte txNUEVO = 9, txVOLUMEN = 10, txRECORDS = 11, txSALIR = 12, txNOMBRE = 13;

    /**
     * Set in loadResources and dropped in freeResources; paintMenu dereferences both, so painting
     * only works between those two calls.
     */
    BitmapFont font;
    Image portada;

    // Tabla de récords, de mayor a menor
    static final byte numRecords = 5;
    /**
     * Static, so every MainMenu instance shares one table; a new instance's readStatus overwrites
     * these defaults when saved data exists.
     */
    static String[] nombres = { "JAN", "BOB", "ANA", "LUI", "EVA" };
    /**
     * Kept in descending order: isRecord compares only against the last entry and addRecord shifts
     * entries down from the end.
     */
    static int[] records = { 5000, 4000, 3000, 2000, 1000 };
    /**
     * Name of the record store that saveStatus writes and readStatus reads.
     */
    static final String RMS = "status";

    // Entrada del nombre
    char[] letras = new char[3];
    /**
     * Index 0..2 of the letter being edited; reaching 3 commits the name.
     */
    byte letra;
    /**
     * Score being named, copied from the game by enterName so later changes to the game's score do
     * not affect it.
     */
    int puntos;

    static Random random = new Random();

    /**
     * opcion is not reset here, so the highlight is kept when the menu is entered again.
     */
    public boolean initSection()
    {
        transicion = true;
        paso = 0;
        estado = stMENU;
        App.setCommands(App.SK_OK);
        App.playMusic(App.MUSIC_MAIN, Kernel.SND_LOOP);
        return true;
    }

    public void endSection()
    {
        // Stops the looping music that initSection started.
        App.stopMusic();
    }

    public void loadResources()
    {
        super.loadResources();
        font = App.loadFont();
        portada = Kernel.instance.loadImage("/interfase.png");
    }

    public void freeResources()
    {
        super.freeResources();
        font = null;
        portada = null;
    }

    public void show(boolean bShow)
    {
        // Drops keys held while switching, and pauses the kernel while hidden, resuming it when
        // shown.
        Kernel.instance.keyStatus = 0;
        Kernel.instance.pause(!bShow);
    }

    /**
     * All menu work happens in paint and keyPressed.
     */
    public void doFrame()
    {
    }

    public void paint(Graphics g)
    {
        if (transicion)
        {
            // Diez barras de 24 px que se abren hacia la izquierda, una tras otra, como en Intro
            paso++;
            int w = 0;
            for (int i = 0; i < 10; i++)
            {
                // Bar i is w = paso*4 - 12i pixels wide, clamped to 0..24, and opens leftward from
                // its right edge 24(i+1); the whole menu is repainted through each bar's clip.
                // Example: at paso 3 bar 0 is 12 wide and bar 1 is 0; bar 9 reaches 24 at paso 33,
                // when 132 - 108 = 24.
                w = limit((paso << 2) - i * 12, 0, 24);
                g.setClip(24 * (i + 1) - w, 0, w, App.hScreen);
                paintMenu(g);
            }
            // Restores the full clip so nothing drawn later is confined to the last bar.
            g.setClip(0, 0, App.wScreen, App.hScreen);
            // After the loop w holds bar 9's width, the last to open, so the wipe ends exactly
            // when it is full.
            transicion = w < 24;
        }
        else
        {
            paintMenu(g);
        }
    }

    protected void paintMenu(Graphics g)
    {
        // Clears the screen so text from the previous state does not remain under the new one.
        g.setColor(0x000000);
        g.fillRect(0, 0, App.wScreen, App.hScreen);
        g.drawImage(portada, App.wScreen >> 1, App.yPORTADA, Graphics.HCENTER | Graphics.TOP);
        int x = App.wScreen >> 1;
        int y = App.yMENU;
        switch (estado)
        {
            case stMENU:
                for (int i = 0; i < App.opcionesMostrar; i++, y += font.fontHeight)
                {
                    String s = textoOpcion(i);
                    font.drawString(g, s, x, y, Graphics.HCENTER);
                    if (i == opcion)
                    {
                        // Anchor 18 has bit 2 set, so the marker's right edge sits at the left
                        // edge of the centred option text.
                        font.drawString(g, ">  ", x - (font.stringWidth(s) >> 1), y, 18);
                    }
                }
                break;

            case stRECORDS:
                // Starts three rows above yMENU so the title and the five rows fit below the
                // cover.
                y -= font.fontHeight * 3;
                font.drawString(g, App.game.textos[txRECORDS], x, y, Graphics.HCENTER);
                for (int i = 0; i < numRecords; i++)
                {
                    y += font.fontHeight;
                    // Anchor 16 has neither HCENTER nor bit 2, so the name starts at x - 60, while
                    // anchor 18 puts the score's right edge at x + 60.
                    font.drawString(g, (i + 1) + ". " + nombres[i], x - 60, y, 16);
                    font.drawString(g, String.valueOf(records[i]), x + 60, y, 18);
                }
                break;

            case stNOMBRE:
                font.drawString(g, App.game.textos[txNOMBRE], x, y, Graphics.HCENTER);
                font.drawString(g, String.valueOf(puntos), x, y + font.fontHeight, Graphics.HCENTER);
                y += font.fontHeight * 3;
                // Three cells wSelector wide centred on x: the first starts one and a half cells
                // left of the centre.
                int xL = x - (App.wSelector * 3 >> 1);
                for (int i = 0; i < 3; i++, xL += App.wSelector)
                {
                    font.drawChar(g, letras[i], xL + (App.wSelector >> 1), y, Graphics.HCENTER);
                    if (i == letra)
                    {
                        g.setColor(0xFFFFFF);
                        // (fontHeight - hSelector) >> 1 centres the frame vertically on the letter
                        // row, because the shift binds after the subtraction.
                        g.drawRect(xL, y + (font.fontHeight - App.hSelector >> 1), App.wSelector - 1, App.hSelector);
                    }
                }
                break;
        }
        App.drawCommands(g);
    }

    protected String textoOpcion(int i)
    {
        String[] textos = App.game.textos;
        switch (i)
        {
            case opNUEVO:
                return textos[txNUEVO];
            case opSONIDO:
                return textos[4] + textos[6 + App.bSound];
            case opVOLUMEN:
                // The volume is shown counting from 1.
                return textos[txVOLUMEN] + (App.vol + 1);
            case opRECORDS:
                return textos[txRECORDS];
            // opSALIR and any higher index fall here.
            default:
                return textos[txSALIR];
        }
    }

    public void keyPressed(int keyCode)
    {
        if (transicion)
        {
            return;
        }
        byte[] keyMap = Kernel.instance.keyMap;
        // Each direction accepts two mapped keys; confirming accepts centre fire, A or the left
        // soft key.
        boolean arriba = keyCode == keyMap[Kernel.K_UP] || keyCode == keyMap[Kernel.K_CUP];
        boolean abajo = keyCode == keyMap[Kernel.K_DOWN] || keyCode == keyMap[Kernel.K_CDOWN];
        boolean ok = keyCode == keyMap[Kernel.K_CFIRE] || keyCode == keyMap[Kernel.K_A] || keyCode == keyMap[Kernel.K_SK_LEFT];

        switch (estado)
        {
            case stMENU:
                if (arriba && --opcion < 0)
                {
                    // Both directions wrap: up from 0 goes to the last shown option, down from the
                    // last goes to 0.
                    opcion = App.opcionesMostrar - 1;
                }
                else if (abajo && ++opcion >= App.opcionesMostrar)
                {
                    opcion = 0;
                }
                else if (ok)
                {
                    elegir();
                }
                break;

            case stRECORDS:
                // Any key leaves the records table.
                estado = stMENU;
                App.setCommands(App.SK_OK);
                break;

            case stNOMBRE:
                if (arriba || abajo)
                {
                    // Las letras van de la A a la Z y dan la vuelta
                    letras[letra] = (char) ('A' + (letras[letra] - 'A' + (arriba ? 1 : 25)) % 26);
                }
                else if (ok && ++letra == 3)
                {
                    // The score is inserted and stored before the table is shown, so the saved
                    // table always matches what the player sees next.
                    addRecord(new String(letras), puntos);
                    saveStatus();
                    estado = stRECORDS;
                    App.setCommands(App.SK_BACK);
                }
                break;
        }
    }

    protected void elegir()
    {
        switch (opcion)
        {
            case opNUEVO:
                // Starting a game hands control to the game's state machine at its intro state.
                App.game.maquinaEstados(Game.stINTRO);
                break;
            case opSONIDO:
                App.changeSoundOption(App.MUSIC_MAIN);
                // Each option change is saved at once, so it is kept across restarts.
                saveStatus();
                break;
            case opVOLUMEN:
                App.changeVolume();
                saveStatus();
                break;
            case opRECORDS:
                estado = stRECORDS;
                App.setCommands(App.SK_BACK);
                break;
            case opSALIR:
                // Stops the kernel, which ends the program.
                Kernel.instance.stop();
                break;
        }
    }

    /**
     * Turns the menu into name entry for the game's score.
     */
    public void enterName()
    {
        // enterName does not test isRecord itself; confirming the name inserts puntos whatever its
        // value.
        puntos = App.game.puntos;
        letras[0] = letras[1] = letras[2] = 'A';
        letra = 0;
        estado = stNOMBRE;
        App.setCommands(App.SK_OK);
    }

    /**
     * Whether the score enters the records table.
     */
    public static boolean isRecord(int puntos)
    {
        // Strictly greater, so a tie with the last entry does not qualify: with a last entry of
        // 1000, 1000 gives false and 1001 gives true.
        return puntos > records[numRecords - 1];
    }

    // Inserta el récord en su sitio; los menores bajan y el último sale
    static void addRecord(String nombre, int puntos)
    {
        int i = numRecords - 1;
        // With 5000, 4000, 3000, 2000, 1000 and 4500, entries 2000, 3000 and 4000 move down and i
        // stops at 1 because 4500 is not above 5000. The result is 5000, 4500, 4000, 3000, 2000,
        // and 1000 is dropped. Equal scores stay above the new one, and a score not above the
        // fourth entry just replaces the last.
        for (; i > 0 && puntos > records[i - 1]; i--)
        {
            records[i] = records[i - 1];
            nombres[i] = nombres[i - 1];
        }
        records[i] = puntos;
        nombres[i] = nombre;
    }

    /**
     * Reads the sound option, the volume and the records table saved in the RMS; the defaults stay
     * when nothing is saved. Layout: sound, volume, then per record 3 name bytes and an int.
     */
    public void readStatus()
    {
        // A null result means nothing has been saved yet, so the option defaults are set and the
        // table keeps its current values.
        byte[][] data = Kernel.loadRMS(RMS, 0);
        if (data == null)
        {
            App.bSound = App.SOUND_MUSICA;
            App.vol = 1;
            return;
        }
        // Offsets: sound at 0, volume at 1, then for record i the name at 2 + 7i (3 bytes) and the
        // score at 5 + 7i (4 bytes). For record 1 that is the name at 9..11 and the score at
        // 12..15.
        byte[] b = data[0];
        App.bSound = b[0];
        App.vol = b[1];
        for (int i = 0; i < numRecords; i++)
        {
            nombres[i] = new String(b, 2 + 7 * i, 3);
            records[i] = Kernel.readInt(b, 5 + 7 * i);
        }
    }

    static void saveStatus()
    {
        // 2 + 7 * 5 = 37 bytes, the same layout readStatus parses.
        byte[] b = new byte[2 + 7 * numRecords];
        b[0] = App.bSound;
        b[1] = App.vol;
        for (int i = 0; i < numRecords; i++)
        {
            byte[] n = nombres[i].getBytes();
            // Copies exactly 3 bytes, so each name must encode to at least 3 bytes; names from
            // entry are three letters A to Z.
            System.arraycopy(n, 0, b, 2 + 7 * i, 3);
            Kernel.writeInt(records[i], b, 5 + 7 * i);
        }
        // One record at index 0, the one readStatus loads.
        Kernel.saveRMS(RMS, new byte[][] { b }, 0);
    }

    /**
     * The lines of the resource (UTF-8), or of text when resource is null, split at '\n' with empty
     * lines kept. With a font, each line is also word-wrapped to width.
     */
    public static String[] loadLines(String resource, BitmapFont font, int width, String text)
    {
        if (resource != null)
        {
            try
            {
                text = new String(Kernel.instance.loadResource(resource), "UTF-8");
            }
            catch (Exception e)
            {
                // A resource that cannot be read gives empty text and so an empty array.
                text = "";
            }
        }
        Vector lines = new Vector();
        int start = 0;
        // Splits only at '\n', so "a\n\nb\n" gives "a", "", "b": the empty line is kept, and the
        // trailing newline adds no final empty line because the loop stops at the end of the text.
        // Empty text gives no lines.
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (font == null)
            {
                lines.addElement(line);
            }
            else
            {
                // With a font, one source line may become several output lines.
                wrap(line, font, width, lines);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Parte la línea entre palabras para que ninguna pase de width
    private static void wrap(String line, BitmapFont font, int width, Vector lines)
    {
        while (font.stringWidth(line) > width)
        {
            int cut = line.lastIndexOf(' ');
            // Scans back through the spaces until the text before one fits width.
            while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width)
            {
                cut = line.lastIndexOf(' ', cut - 1);
            }
            if (cut <= 0)
            {
                // Una primera palabra más ancha que width queda sola en su línea
                cut = line.indexOf(' ');
            }
            // A line with no usable space, or only a leading space, is added whole even though it
            // is too wide.
            if (cut <= 0)
            {
                break;
            }
            lines.addElement(line.substring(0, cut));
            // The space at the cut is dropped, so the next line starts with the following word.
            line = line.substring(cut + 1);
        }
        lines.addElement(line);
    }

    /**
     * A fresh 64-bit pseudo-random value.
     */
    public static long getRandom()
    {
        return random.nextLong();
    }

    /**
     * value clamped to min..max; min wins when max is below it.
     */
    public static int limit(int value, int min, int max)
    {
        // max is applied before min, so min wins when the range is inverted: limit(5, 10, 3)
        // becomes 3 and then 10. In paint, limit(-12, 0, 24) is 0 and limit(30, 0, 24) is 24.
        if (value > max)
        {
            value = max;
        }
        if (value < min)
        {
            value = min;
        }
        return value;
    }
}
