/*
 * Entry point of the MIDlet, which also holds the state that the screens share. On first start it
 * creates the Kernel singleton, builds the game, main menu and intro objects, loads the softkey
 * icons, and makes the main menu the active section. The rest is static and used from anywhere: a
 * cached bitmap font, a bitmask of which softkey icons to draw, the sound mode with its music
 * player and effect players, and the layout and gameplay constants. Anything that loads through
 * Kernel.instance must run after Kernel.createInstance.
 */
package app;

import com.privedor.game.Kernel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import movilib.BitmapFont;

public class App extends MIDlet {

    // L√≥gica de la aplicaci√≥n, instancias, recursos
    static App midlet;
    public static Game game;
    public static MainMenu mainMenu;
    public static Intro intro;
    public static boolean demo = false;

    // Fuente de texto
    public static BitmapFont font;

    // Comandos posibles
    public static final byte SK_OK = 1;
    /**
     * Each SK_ flag is a distinct bit, so several can be ORed into the one int given to
     * setCommands. For example, SK_OK | SK_BACK = 3 draws both icons.
     */
    public static final byte SK_BACK = 1 << 1;
    public static final byte SK_SKIP = 1 << 2;
    public static final byte SK_MENU = 1 << 3;

    // Im√°genes de los comandos
    public static Image[] commands;
    /**
     * Bitmask of SK_ flags that drawCommands reads each time it paints.
     */
    public static int comandos;
    private static final byte desp = 1;

    // Control del sonido
    public static byte bSound;
    /**
     * vol cycles 0..2 through changeVolume. Music uses level 30 + vol * 35 and effects use 10 +
     * vol * 45.
     */
    public static byte vol;
    /**
     * bSound cycles SOUND_OFF, SOUND_MUSICA, SOUND_FX and back to SOUND_OFF in changeSoundOption.
     */
    public static final byte SOUND_OFF = 0;
    public static final byte SOUND_MUSICA = 1;
    public static final byte SOUND_FX = 2;
    /**
     * Music ids are resource paths passed to openMusic. playMusic also compares them with idMusic
     * to avoid restarting the same track.
     */
    public static final String MUSIC_MAIN = "/main";
    public static final String MUSIC_INGAME = "/accion";

    /**
     * startApp can run again after a pause, so the Kernel.instance null check keeps setup to the
     * first call. Any exception here is swallowed, which leaves no active section.
     */
    public void startApp() throws MIDletStateChangeException {
        midlet = this;
        try {
            if (Kernel.instance == null) {
                Kernel.createInstance(this);

                Kernel.instance.frameTicks = 61;
                game = new Game();
                mainMenu = new MainMenu();
                mainMenu.readStatus();
                intro = new Intro();
                // initCommands loads its images through Kernel.instance, so it must come after
                // createInstance.
                initCommands();
                Kernel.instance.setGameSection(mainMenu);
                mainMenu.transicion = false;
            }
        } catch (Exception e) {
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // Stops the kernel and then joins its thread, so destruction waits for the loop to finish.
        // It needs startApp to have created Kernel.instance.
        Kernel.instance.stop(false);
        try {
            if (Kernel.instance.thread.isAlive()) {
                Kernel.instance.thread.join();
            }
        } catch (Exception e) {
        }
    }

    /* *************************************************************** */
    /*                   GESTION DE LOS COMANDOS                       */
    /* *************************************************************** */
    public static BitmapFont loadFont() {
        // Loaded lazily once; every later call returns the same cached font.
        if (font == null) {
            font = new BitmapFont("/font.fnt");
        }
        return font;
    }

    public static void initCommands() {
        // Slot 0 holds the confirm icon and slot 1 the cancel icon; drawCommands uses these two
        // indices.
        commands = new Image[2];
        commands[0] = Kernel.instance.loadImage("/ok.png");
        commands[1] = Kernel.instance.loadImage("/cancel.png");
    }

    public static void setCommands(int comand) {
        comandos = comand;
    }

    /**
     * SK_OK and SK_SKIP both draw icon 0 at the bottom left, and SK_BACK and SK_MENU both draw
     * icon 1 with its right edge 10 px from the right border. Anchor 0 means TOP|LEFT in MIDP.
     * Both sit at height - 7; on a 320 px screen that is y = 313.
     */
    public static void drawCommands(Graphics g) {
        if ((comandos & SK_OK) != 0) {
            g.drawImage(commands[0], 1, Kernel.instance.getHeight() - 7, 0);
        }
        if ((comandos & SK_BACK) != 0) {
            g.drawImage(commands[1], Kernel.instance.getWidth() - 10,
                    Kernel.instance.getHeight() - 7,
                    Graphics.RIGHT | Graphics.TOP);
        }
        if ((comandos & SK_SKIP) != 0) {
            g.drawImage(commands[0], 1, Kernel.instance.getHeight() - 7, 0);
        }
        if ((comandos & SK_MENU) != 0) {
            g.drawImage(commands[1], Kernel.instance.getWidth() - 10,
                    Kernel.instance.getHeight() - 7,
                    Graphics.RIGHT | Graphics.TOP);
        }

    }

    /* *************************************************************** */
    /*                          GESTION DEL SONIDO                     */
    /* *************************************************************** */
    public static Object music = null;
    /**
     * Id of the track now open. It is null after stopMusic, so the next playMusic call always
     * starts its track.
     */
    private static String idMusic = null;
    public static Object[] efectos;
    public static byte prevFxId;
    public static final byte FX_PUNETAZO = 0;
    public static final byte FX_PATADA = 1;
    public static final byte FX_QUEJIDO = 2;

    /**
     * Does nothing when sound is off or the same id is already playing. Otherwise it stops the old
     * player, opens the id as MIDI, starts it with the given loop value and sets the volume. The
     * result of openMusic is cast to Player.
     */
    public static final void playMusic(String id, int loop) {
        if (bSound > 0 && !id.equals(idMusic)) {

            stopMusic();
            idMusic = id;

            music = Kernel.instance.openMusic(id, "audio/midi");
            Kernel.instance.playMusic(music, loop);
            System.gc();
            VolumeControl vc = (VolumeControl) ((Player) music).getControl("javax.microedition.media.control.VolumeControl");
            // vol 0, 1, 2 give levels 30, 65, 100.
            vc.setLevel(30 + vol * 35);
        }
    }

    /**
     * Does nothing when no music is open. Stop and close each have their own try, so a failed stop
     * still closes the player and clears the fields.
     */
    public static final void stopMusic() {
        if (music != null) {
            idMusic = null;
            try {
                Kernel.instance.stopMusic(music);
            } catch (Exception e) {
            }
            try {
                Kernel.instance.closeMusic(music);
            } catch (Exception e) {
            }
            music = null;
            System.gc();
        }
    }

    /**
     * Goes 0 to 1 to 2 and wraps back to 0. Only the music player is updated. If music is null,
     * the cast throws, the trace is printed, and vol stays changed. Loaded effects keep their
     * level until loadFX runs again.
     */
    public static final void changeVolume() {
        vol++;
        if (vol >= 3) {
            vol = 0;
        }
        try {
            VolumeControl vc = (VolumeControl) ((Player) music).getControl("javax.microedition.media.control.VolumeControl");
            vc.setLevel(30 + vol * 35);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * musictemp is the track for the current screen. In SOUND_FX mode on the main menu, music
     * keeps playing and no effects are loaded. On other screens music stops and the effects load.
     * Example: bSound 2 becomes 3, wraps to SOUND_OFF, then stops music and unloads effects.
     */
    public static final void changeSoundOption(String musictemp) {
        bSound++;
        if (bSound >= 3) {
            bSound = SOUND_OFF;
        }

        switch (bSound) {
            case SOUND_OFF:
                //si no tengo sonido elimino de memoria el buffer de la m√∫sica
                stopMusic();
                unloadFX();
                break;
            case SOUND_MUSICA:
                //si pido solo m√∫sica la playeo...
                playMusic(musictemp, Kernel.SND_LOOP);
                break;
            case SOUND_FX:
                //si pido efectos los cargo en memoria...
                if (musictemp.equals(MUSIC_MAIN)) {
                    playMusic(musictemp, Kernel.SND_LOOP);
                    break;
                } else {
                    stopMusic();
                    loadFX();
                }
                break;
            default:
                //sin hacer nada :(
                break;
        }
    }

    /**
     * Carga en memoria los efectos. SOLO SI EST√ÅN APAGADOS
     */
    public static final void loadFX() {

        // Returns early when the effects are already open, so repeated calls never open duplicate
        // players.
        if (efectos != null) {
            return;
        }

        // Three slots, indexed by the FX_ constants.
        efectos = new Object[3];

        efectos[FX_PUNETAZO] = Kernel.instance.openSound("/punetazo", "audio/x-wav");
        efectos[FX_PATADA] = Kernel.instance.openSound("/patada", "audio/x-wav");
        efectos[FX_QUEJIDO] = Kernel.instance.openSound("/quejido", "audio/x-wav");

        VolumeControl vc = (VolumeControl) ((Player) efectos[FX_PUNETAZO]).getControl("javax.microedition.media.control.VolumeControl");
        // vol 0, 1, 2 give effect levels 10, 55, 100.
        vc.setLevel(10 + vol * 45);

        vc = (VolumeControl) ((Player) efectos[FX_PATADA]).getControl("javax.microedition.media.control.VolumeControl");
        vc.setLevel(10 + vol * 45);

        vc = (VolumeControl) ((Player) efectos[FX_QUEJIDO]).getControl("javax.microedition.media.control.VolumeControl");
        vc.setLevel(10 + vol * 45);

        return;
    }

    /**
     * Elimina de memoria los efectos. SOLO SI EST√ÅN ENCENDIDOS
     */
    public static final void unloadFX() {
        // Does nothing when the effects are not loaded.
        if (efectos == null) {
            return;
        }
        // Each stop and close has its own try, so one failing player does not keep the others
        // open.
        for (int i = 0; i < 3; i++) {
            try {
                Kernel.instance.stopSound(efectos[i]);
            } catch (Exception e) {
            }
            try {
                Kernel.instance.closeSound(efectos[i]);
            } catch (Exception e) {
            }
            efectos[i] = null;
        }
        efectos = null;
        System.gc();

    }

    /**
     * Plays only in SOUND_FX mode and expects loadFX to have filled efectos. prevFxId records the
     * last effect played.
     */
    public static final void playFX(int fx) {
        if (bSound != App.SOUND_FX) {
            return;
        }
        Kernel.instance.playSound(efectos[fx], 0);
        prevFxId = (byte) fx;
    }

    /* ------------------------------------------------------ */
    /*                        CONSTANTES                      */
    /* ------------------------------------------------------ */
    // Tama√±o de la pantalla
    public static final short wScreen = 240;
    public static final short hScreen = 320;
    /**
     * These are not final and can be changed at runtime. xEnergia below was computed once from the
     * initial mScreen of 120.
     */
    public static short yMENU = 200, mScreen = 120, yPORTADA = 0, opcionesMostrar = 5;
    // En el Score
    public static final short yScore1 = 25;
    public static final short yScore2 = 34;
    public static final byte wPuntoVidas = 8;
    public static final byte incCifras = 3;
    public static final short yScoreEnd = 190;
    // En la Energ√≠a
    public static final byte wENERGIA = 94;
    public static final byte yBarra = 20;
    /**
     * 120 - 94 = 26 and 120 + 94 + 1 = 215, so the two energy bars start at equal distances either
     * side of mScreen.
     */
    public static final byte xEnergia = (byte) (mScreen - wENERGIA);
    public static final short xEnergia2 = (short) (mScreen + wENERGIA + 1);
    public static final byte yEnergia = 34;
    public static final byte hEnergia = 6;
    // Incrementos de velocidad
    public static final byte charSpeed1 = 12;
    public static final byte charSpeed2 = 6;
    public static final short xLenta2 = 152;
    public static final byte xLenta1 = 88;
    // Letrero
    public static final byte yLetrero = 100;
    // Anclajes de la escena
    public static final short xAnclaIzquierda = wScreen / 2;
    public static final short xAnclaDerecha = wScreen / 2;
    public static final short AnclaIzquierda = -20;
    public static final short AnclaDerecha = 20;
    public static final short incAnclaje = 2;
    // Para construir el suelo
    public static final byte hTile = 32;
    public static final byte wTile = 5;
    public static final byte hSUELO = 39;
    public static final byte despSUELO = 5;
    // Incrementos
    public static final byte incChicaX = 4;
    public static final byte incChicaXGolpe = 1;
    public static final byte incMaloX = 5;
    public static final byte distanciaCoger = 20;
    public static final byte distanciaLanzar = 90;
    public static final byte distanciaRetroceder = 10;
    public static final byte yCuchilloAlto = 60;
    public static final byte yCuchilloBajo = 44;
    public static final byte yBoomerangAlto = -60;
    public static final byte yBoomerangBajo = -20;
    public static final byte amplitudBoomerang = 20;
    public static final byte vCuchillo = 6;
    public static final byte distanciaAccionMalote = 40;
    public static final byte distanciaRetorno = 80;
    // Rodillos
    public static final byte hRodillos = 12;
    public static final byte incRollo = 6;
    // Ara√±a
    public static final byte hSpider = 12;
    // Texto en el texto selector
    public static final byte wSelector = 11;
    public static final byte hSelector = 12;
    //llama
    public static final byte xLlama = 53;
    public static final byte yLlamaAlta = 53;
    public static final byte yLlamaBaja = 40;
    // Intro
    public static final short yTextIntro = hScreen - 135;
    public static final short yTextLevel = hScreen - 162;
    public static final short ySceneIntro = hScreen - 180;
    // Boss
    public static final short separacionRodear = 40;
// Final
    public static final short xBobSentado = 448;
    public static final short xPararJane = 408;
// Scroll
    public static final byte incScroll = 2;
// Rellenar el fondo
    public static final byte fondos[] = {0, 1, 2, 3, 1};
    public static final byte numeroSuelos = 5;
}
