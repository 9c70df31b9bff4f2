/*
 * Checks game rules mostly on fresh Game objects built by game(), calling doFrame, restaReloj,
 * maquinaEstados, Chica's jump and grab code, Enemigo, Malote, TileMap and MainMenu's static
 * helpers directly. One test instead drives the emulated game through Phone and JobsTest and
 * watches what happens on screen. Sprite code that reads App.game is run through on(), which
 * points App.game at the test's Game only while Phone.hold keeps the game loop stopped. phone()
 * must run before any test, because hold and the key helpers use Kernel.instance.
 */
package app;

import static org.junit.Assert.*;

import com.privedor.game.Kernel;
import com.privedor.game.Phone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import movilib.BitmapFont;
import movilib.Sprite;
import movilib.SpriteLayer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game rules on instances of the tests' own (new Game(), its Chica), apart from the running game:
 * score, clock and bonus, the jump and the grab, the spider, the boss and the library's candles
 * (with App.game pointing at such a Game between frames), the menu's texts, limit and records; and
 * a death during a jump kick in the running game.
 */
public class RulesTest
{
    @BeforeClass
    public static void phone()
    {
        // Starts the emulated phone once for the class and keeps its running Game in
        // JobsTest.game.
        Phone.kernel();
        JobsTest.game = App.game;
    }

    /** A Game with layers and score, its Chica pointed at it with her boxes, and nothing loaded. */
    static Game game()
    {
        Game g = new Game();
        // capa1 has seven slots: the bonus test checks slot 3, and the grab test puts its enemies
        // in slots 4 to 6.
        g.capa1 = new SpriteLayer(7);
        g.capa2 = new SpriteLayer(4);
        // Both digit arrays hold the least significant digit first, so {8, 9, 9, 0, 0, 0, 0} is
        // 998 and the clock's three digits {3, 2, 1} are 123.
        g.cifrasScore = new byte[7];
        g.cifrasTime = new byte[3];
        // Points Chica back at this Game so her own code changes this score and these layers, not
        // the running game's.
        g.chica.game = g;
        g.chica.colision = new short[4];
        g.chica.hit = new short[4];
        return g;
    }

    /**
     * Reads a private int field of Sprite by reflection, such as anim or flags, which the tests
     * check but cannot reach otherwise.
     */
    static int field(Sprite s, String name) throws Exception
    {
        java.lang.reflect.Field f = Sprite.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(s);
    }

    @Test
    public void doFrameAddsPendingPointsIntoSevenDigitsWithCarry()
    {
        Game g = game();
        g.estado = Game.stNIVEL;
        g.cifrasScore = new byte[] { 8, 9, 9, 0, 0, 0, 0 };
        // In stNIVEL one frame adds all pending points at once: 998 + 25 = 1023, stored as {3, 2,
        // 0, 1}, and aumentaPuntos drops to 0.
        g.aumentaPuntos = 25;
        g.doFrame();
        assertArrayEquals("998 + 25", new byte[] { 3, 2, 0, 1, 0, 0, 0 }, g.cifrasScore);
        assertEquals(0, g.aumentaPuntos);
        // 9999999 + 1 carries out of the seventh digit and is lost, so the score wraps to all
        // zeros.
        g.cifrasScore = new byte[] { 9, 9, 9, 9, 9, 9, 9 };
        g.aumentaPuntos = 1;
        g.doFrame();
        assertArrayEquals("no eighth digit", new byte[7], g.cifrasScore);
    }

    @Test
    public void clockBorrowsAcrossDigitsAndStopsAtZeroOutsidePlay()
    {
        Game g = game();
        g.estado = Game.stPLAY;
        g.cifrasTime = new byte[] { 0, 0, 1 };
        // {0, 0, 1} is 100; taking one leaves 099, stored as {9, 9, 0}, with 2 returned.
        assertEquals(2, g.restaReloj());
        assertArrayEquals("100 - 1", new byte[] { 9, 9, 0 }, g.cifrasTime);
        g.cifrasTime = new byte[3];
        // At 000 outside stPUNTOS's play the clock neither wraps nor drains Chica's energia.
        g.estado = Game.stPUNTOS;
        assertEquals(0, g.restaReloj());
        assertArrayEquals(new byte[3], g.cifrasTime);
        assertEquals("no drain outside play", 0, g.chica.energia);
    }

    @Test
    public void levelEndBonusIsTenTimesTheTimeThenTheClockDrainsSevenAFrame()
    {
        Game g = game();
        // Puts an animation in capa1 that is expected to be gone from slot 3 after the state
        // change.
        g.capa1.addAnimation(null, 3, 0, 0, 0, 0, 0, 1);
        g.cifrasTime = new byte[] { 3, 2, 1 };
        // Entering stPUNTOS turns the remaining time into pending points, ten per unit: 123 gives
        // 1230.
        g.maquinaEstados(Game.stPUNTOS);
        assertEquals(Game.stPUNTOS, g.estado);
        assertEquals(1230, g.aumentaPuntos);
        assertNull(g.capa1.sprites[3]);
        // The first frame drains 7 from the clock (123 to 116) and scores 2 per unit drained, plus
        // all pending points: 1230 + 14 = 1244.
        g.doFrame();
        assertArrayEquals("123 - 7", new byte[] { 6, 1, 1 }, g.cifrasTime);
        assertArrayEquals("1230 + 14", new byte[] { 4, 4, 2, 1, 0, 0, 0 }, g.cifrasScore);
        // 116 needs 17 more frames at 7 a frame, the last one taking only 4, so twenty frames
        // leave the clock at 000 and the score at 1230 + 246 = 1476.
        for (int i = 0; i < 20; i++)
        {
            g.doFrame();
        }
        assertArrayEquals(new byte[3], g.cifrasTime);
        assertArrayEquals("1230 + 123 * 2", new byte[] { 6, 7, 4, 1, 0, 0, 0 }, g.cifrasScore);
    }

    @Test
    public void jumpFollowsTheParabolaAndLandsAfterSixteenFrames()
    {
        Kernel k = Kernel.instance;
        try
        {
            // {keys held, incX, grabbed} and the landing status each gives
            int[][] landings = { { 0, 0, 0, Chica.aniAMORTIGUA }, { 1 << Kernel.K_CRIGHT, 4, 0, Chica.aniANDAR },
                    { 1 << Kernel.K_CRIGHT, 0, 0, Chica.aniAMORTIGUA }, { 0, 4, 1, Chica.aniCOGIDA } };
            for (int[] l : landings)
            {
                Chica c = game().chica;
                c.status = Chica.aniIMPULSO;
                c.incX = (byte) l[1];
                c.cogida = l[2] == 1;
                // From aniIMPULSO, changeAnimation starts the jump in aniSALTO.
                c.changeAnimation();
                assertEquals(Chica.aniSALTO, c.status);
                // Fifteen calls trace y = -(64 - t * t) for t = -8 to 6, with up negative: 0 at t
                // = -8, the top at -64 when t = 0, and -28 when t = 6. The status changes to
                // aniRECOGESALTO at t = -2 and to aniCAIDA at t = 5.
                for (int t = -8; t < 7; t++)
                {
                    c.salto();
                    assertEquals("t " + t, -(64 - t * t), c.y);
                    assertEquals(t < -2 ? Chica.aniSALTO : t < 5 ? Chica.aniRECOGESALTO : Chica.aniCAIDA, c.status);
                    assertTrue(c.salto > 0);
                }
                // The keys count only on the sixteenth call, the landing, which puts y and the
                // salto counter back to 0.
                k.keyStatus = (short) l[0];
                c.salto();
                k.keyStatus = 0;
                assertEquals(0, c.y);
                assertEquals(0, c.salto);
                assertEquals(l[3], c.status);
            }
        }
        finally
        {
            // Clears the held key even when an assertion fails, so no later test starts with it
            // held.
            k.keyStatus = 0;
        }
    }

    @Test
    public void deathDuringAJumpKickGoesOnToTheLevelScreen()
    {
        JobsTest.play();
        final Chica c = App.game.chica;
        // Holding up and A makes her jump-kick; each pass checks between frames for the kick frame
        // where codigo is 32.
        Phone.down(Kernel.K_UP);
        Phone.down(Kernel.K_A);
        // The loop ends after 400 tries or once energia, which counts damage upward, reaches
        // topeEnergia.
        for (int i = 0; i < 400 && c.energia < Chica.topeEnergia; i++)
        {
            JobsTest.hold(new Runnable() { public void run() {
                if (c.status == Chica.aniPATADA_SALTO && c.codigo == 32)
                {
                    // Releases every key before the fatal hit, so she does not kick again while
                    // dying.
                    Kernel.instance.keyStatus = 0;
                    c.golpeada(Chica.topeEnergia, c.x, c.y, (byte) 0);
                }
            } });
            JobsTest.sleep(20);
        }
        JobsTest.until(JobsTest.levelScreen());
        // After the death the game must reach the level screen with Chica left with 2 lives.
        assertEquals(2, c.vidas);
    }

    @Test
    public void grabIsShakenOffAfterCountPlusOneFlipsAndHoldersFall() throws Exception
    {
        Game g = game();
        Chica c = g.chica;
        g.malillos = new Enemigo[3];
        for (int i = 0; i < 3; i++)
        {
            Enemigo e = g.malillos[i] = new Enemigo();
            // The first two enemies hold her, facing 0 and 1; the third only walks and must be
            // left alone.
            e.estado = (byte) (i < 2 ? Enemigo.aniCOGER : Enemigo.aniANDAR);
            e.sentido = (byte) i;
            e.speed = 9;
            g.capa1.sprites[4 + i] = e;
        }
        g.colaDerecha = 2;
        g.colaIzquierda = 1;
        c.cogida = true;
        c.status = Chica.aniCOGIDA;
        // With contadorCogida 3, the first three frames only flip her facing (1, 0, 1), and the
        // fourth frame, count plus one, frees her.
        c.contadorCogida = 3;
        for (int i = 1; i <= 3; i++)
        {
            c.doFrameCogida();
            assertEquals("flip " + i, i & 1, c.sentido);
            assertTrue(c.cogida);
            assertEquals(Enemigo.aniCOGER, g.malillos[0].estado);
        }
        c.doFrameCogida();
        assertFalse(c.cogida);
        assertEquals(Chica.aniPARADA, c.status);
        // Freeing her empties both queues of holders.
        assertEquals(0, g.colaDerecha);
        assertEquals(0, g.colaIzquierda);
        for (int i = 0; i < 2; i++)
        {
            Enemigo e = g.malillos[i];
            assertEquals(Enemigo.aniCAER, e.estado);
            assertEquals(Enemigo.aniCAER, field(e, "anim"));
            // flags is 64 plus the facing the enemy had, so the fall keeps its direction.
            assertEquals("facing kept", 64 + i, field(e, "flags"));
            assertEquals(2, e.speed);
        }
        // A walking enemy keeps its state and speed 9; only holders fall.
        assertEquals(Enemigo.aniANDAR, g.malillos[2].estado);
        assertEquals(9, g.malillos[2].speed);
    }

    /** Runs the action between two frames with App.game pointing at g, which the game's sprites read. */
    static void on(final Game g, final Runnable action)
    {
        JobsTest.hold(new Runnable() { public void run() {
            // Restored in finally so a failing assertion never leaves the running game's sprites
            // reading the test's Game.
            Game running = App.game;
            App.game = g;
            try
            {
                action.run();
            }
            finally
            {
                App.game = running;
            }
        } });
    }

    @Test
    public void aClimbingSpiderPicksItsNextMoveEvenAfterTheClockGaveZero()
    {
        final Game g = game();
        on(g, new Runnable() { public void run() {
            Enemigo e = new Enemigo();
            e.tipo = Enemigo.enSPIDER;
            e.estado = Enemigo.aniDESCENDER;
            e.x = 200;
            e.y = -100;
            // With t at -1 and the countdown tt already at 0, one frame must restart tt somewhere
            // from 0 to 31.
            e.t = -1;
            e.tt = 0;
            e.doFrame();
            assertTrue("countdown restarted: " + e.tt, e.tt >= 0 && e.tt < 32);
        } });
    }

    @Test
    public void bossTurnsToWalkAtHerAndItsBoomerangHitsHerOncePerFrame()
    {
        final Game g = game();
        g.topeX = 1000;
        g.chica.x = 50;
        on(g, new Runnable() { public void run() {
            Malote m = new Malote();
            m.chica = g.chica;
            m.x = 100;
            m.estado = Malote.spPARADO;
            // With espera 1, the first frame turns the boss to face Chica at x 50 (sentido 1); the
            // second steps it 5 left, from 100 to 95.
            m.espera = 1;
            m.doFrame();
            assertEquals(1, m.sentido);
            m.doFrame();
            assertEquals("walks at her", 95, m.x);

            m.estado = Malote.spATAQUE;
            m.tipo = Malote.tipoBOOMERANG;
            m.tBoomerang = -10;
            // The boomerang's hit box and Chica's collision box overlap. energia starts at 0, so
            // exactly decrementoEnergia shows a single hit, and a second hit in the same frame
            // would double it.
            m.arma.hit = new short[] { 0, -100, 200, 200 };
            g.chica.colision = new short[] { 0, -100, 200, 200 };
            m.doFrame();
            assertEquals(Malote.decrementoEnergia, g.chica.energia);
        } });
    }

    @Test
    public void libraryCandlesShowAllThreeTiles()
    {
        final Game g = game();
        g.nivel = 4;
        on(g, new Runnable() { public void run() {
            TileMap t = new TileMap();
            // Level 4's library scene, on a one-tile map, paints tiles that are solid red, green
            // and blue.
            t.tipoEscenario = TileMap.scBIBLIOTECA;
            t.mapWidth = t.mapHeight = 1;
            t.setBounds(32, 32);
            t.tiles = new Image[3];
            int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
            for (int i = 0; i < 3; i++)
            {
                t.tiles[i] = Image.createImage(32, 32);
                Graphics tg = t.tiles[i].getGraphics();
                tg.setColor(colours[i]);
                tg.fillRect(0, 0, 32, 32);
            }
            Image screen = Image.createImage(32, 32);
            int[] shown = new int[12];
            for (int i = 0; i < 12; i++)
            {
                t.paint(screen.getGraphics(), 0, 0);
                // Copies the pixel at (16, 16) after each paint into shown[i], a scan length of 1
                // for one pixel; the mask then drops alpha.
                screen.getRGB(shown, i, 1, 16, 16, 1, 1);
                shown[i] &= 0xFFFFFF;
            }
            int r = colours[0], gr = colours[1], b = colours[2];
            // Twelve paints show tile 0 three times, tile 1 four times and tile 2 five times.
            assertArrayEquals("tiles 0, 1 and 2 in turn", new int[] { r, r, r, gr, gr, gr, gr, b, b, b, b, b }, shown);
        } });
    }

    @Test
    public void loadLinesSplitsTextKeepingEmptyLines()
    {
        // With no font and width 0, text is only split at newlines: an empty middle line stays, a
        // trailing newline adds no line, and empty text gives no lines.
        assertArrayEquals(new String[] { "uno", "", "dos" }, MainMenu.loadLines(null, null, 0, "uno\n\ndos\n"));
        assertEquals(0, MainMenu.loadLines(null, null, 0, "").length);
    }

    @Test
    public void loadLinesReadsTheWholeResource()
    {
        // With a null text the lines come from the resource, and all 14 lines of text.txt are
        // read.
        assertEquals(14, MainMenu.loadLines("/text.txt", null, 0, null).length);
    }

    @Test
    public void loadLinesWrapsBetweenWordsToTheWidth()
    {
        BitmapFont font = new BitmapFont("/font.fnt");
        // The width is exactly that of "uno dos", so "tres cuatro" must break while "cuatro" alone
        // fits.
        int w = font.stringWidth("uno dos");
        assertTrue(font.stringWidth("tres cuatro") > w);
        assertTrue(font.stringWidth("cuatro") <= w);
        assertArrayEquals("a line as wide as width stays whole", new String[] { "uno dos", "tres", "cuatro", "", "uno dos" },
                MainMenu.loadLines(null, font, w, "uno dos tres cuatro\n\nuno dos"));
        assertArrayEquals("a first word wider than width stands alone", new String[] { "larguisimapalabra", "uno dos" },
                MainMenu.loadLines(null, font, w, "larguisimapalabra uno dos"));
    }

    @Test
    public void limitClampsAndMinWinsOverAMaxBelowIt()
    {
        assertEquals(5, MainMenu.limit(5, 0, 24));
        assertEquals(24, MainMenu.limit(30, 0, 24));
        assertEquals(0, MainMenu.limit(-3, 0, 24));
        // When max is below min the result is min, whatever the value.
        assertEquals(10, MainMenu.limit(5, 10, 0));
        assertEquals(10, MainMenu.limit(-5, 10, 0));
    }

    @Test
    public void recordsNeedMoreThanTheLast()
    {
        // records is static and shared, so it is copied first and put back in finally.
        int[] records = MainMenu.records.clone();
        try
        {
            System.arraycopy(new int[] { 5000, 4000, 3000, 2000, 1000 }, 0, MainMenu.records, 0, 5);
            // A score equal to the fifth record does not enter the table; it must be higher.
            assertFalse(MainMenu.isRecord(1000));
            assertTrue(MainMenu.isRecord(1001));
        }
        finally
        {
            System.arraycopy(records, 0, MainMenu.records, 0, 5);
        }
    }
}
