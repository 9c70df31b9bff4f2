/*
 * Tests the game end to end through the Phone helper on the running MIDlet. boot starts the kernel
 * once, and each test then reaches a known point: the main menu with toMenu, or play on the first
 * level with play and levelToPlay. Tests change game fields inside hold and wait on polled
 * conditions with until, whose timeout failure dumps section, game, intro, menu and chica state.
 * All tests share one game, static records and the saved store, so each leaves state that toMenu
 * must recover from. Name ordering puts j14_exit last.
 */
package app;

import static org.junit.Assert.*;

import com.privedor.game.Kernel;
import com.privedor.game.Phone;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One short test for each job of the game (shared/JOBS.md), run through the MIDlet started in
 * MicroEmulator, with keys sent as the phone sends them. Exit runs last: it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    /**
     * Taken from App.game once boot has started the kernel; every test works on this same
     * instance.
     */
    static Game game;

    @BeforeClass
    public static void boot()
    {
        Phone.kernel();
        game = App.game;
    }

    static void until(Phone.Check check)
    {
        try
        {
            Phone.waitFor(check);
        }
        catch (AssertionError e)
        {
            // Lists where each state machine stood when the wait gave up, so a timeout shows which
            // step never arrived.
            throw new AssertionError("timed out: section " + Kernel.instance.gameSection + " game " + game.estado + " intro " + App.intro.tipo + "/" + App.intro.estado + "/" + App.intro.transicion
                    + " menu " + App.mainMenu.estado + " chica " + game.chica.x + "," + game.chica.status + "," + game.chica.energia + "," + game.chica.cogida + " keys " + Kernel.instance.keyStatus + " scroll " + game.scrollX + " vidas " + game.chica.vidas + " mal " + (game.malillos == null ? "null" : "" + game.malillos[0]) + " paused " + Kernel.instance.bPause + " alive " + Kernel.instance.thread.isAlive());
        }
    }

    static Phone.Check section(final Object s)
    {
        // Compares by identity with the section objects held by App and Kernel.
        return new Phone.Check() { public boolean ok() { return Kernel.instance.gameSection == s; } };
    }

    static Phone.Check estado(final int e)
    {
        return new Phone.Check() { public boolean ok() { return game.estado == e; } };
    }

    static Phone.Check levelScreen()
    {
        // The level screen is the intro section showing tipoLEVEL.
        return new Phone.Check() { public boolean ok() { return Kernel.instance.gameSection == App.intro && App.intro.tipo == Intro.tipoLEVEL; } };
    }

    static void hold(Runnable r)
    {
        Phone.hold(r);
    }

    static int score()
    {
        // cifrasScore holds digits with the least significant first, so reading from the top index
        // down rebuilds the number: digits {5, 2, 0, ...} give 25.
        int p = 0;
        for (int i = game.cifrasScore.length - 1; i >= 0; i--)
        {
            p = p * 10 + game.cifrasScore[i];
        }
        return p;
    }

    /** Back to the main menu through the game's own keys. */
    static void toMenu()
    {
        // Retries up to 200 times, 20 ms apart, until the menu section is current. In the game it
        // forces the pause state and confirms pause option 2. On an intro screen that is not
        // wiping, it turns the screen into the story, whose right soft key leads to the menu as
        // j03_intro checks.
        for (int i = 0; i < 200 && Kernel.instance.gameSection != App.mainMenu; i++)
        {
            hold(new Runnable() { public void run() {
                if (Kernel.instance.gameSection == game)
                {
                    game.maquinaEstados(Game.stPAUSA);
                    // cronoPausa is zeroed before the key, as j12_pause also does before its pause
                    // keys.
                    game.cronoPausa = 0;
                    game.opPausa = 2;
                    Phone.press(Kernel.K_CFIRE);
                }
                else if (Kernel.instance.gameSection == App.intro && !App.intro.transicion)
                {
                    App.intro.tipo = Intro.tipoINTRO;
                    Phone.press(Kernel.K_SK_RIGHT);
                }
            } });
            sleep(20);
        }
        until(section(App.mainMenu));
        // The menu ignores keys while its wipe runs, so the test waits for the wipe before
        // touching it.
        until(new Phone.Check() { public boolean ok() { return !App.mainMenu.transicion; } });
        // Resets state and highlight so every test starts on the first option of the list.
        App.mainMenu.estado = MainMenu.stMENU;
        App.mainMenu.opcion = 0;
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

    /** A new game from the menu, the intro skipped, on the first level's play; no waves. */
    static void play()
    {
        toMenu();
        // Fire on the first option starts a new game; the second fire, after the intro's wipe,
        // moves on to the level screen as j04_levelScreen checks.
        Phone.press(Kernel.K_CFIRE);
        until(new Phone.Check() { public boolean ok() { return Kernel.instance.gameSection == App.intro && !App.intro.transicion; } });
        Phone.press(Kernel.K_CFIRE);
        levelToPlay();
    }

    static void levelToPlay()
    {
        until(levelScreen());
        // Presses fire on the level screen, outside its wipe, until the game section takes over.
        for (int i = 0; i < 200 && Kernel.instance.gameSection != game; i++)
        {
            hold(new Runnable() { public void run() {
                if (levelScreen().ok() && !App.intro.transicion)
                {
                    Phone.press(Kernel.K_CFIRE);
                }
            } });
            sleep(20);
        }
        until(estado(Game.stPLAY));
        // j06_enemies and j07_boss set maloteEscena back to 0 when they want enemies to arrive.
        hold(new Runnable() { public void run() { game.maloteEscena = 1; } });
    }

    // Pulsa la tecla hasta que se cumple la condición
    static void pressUntil(int key, Phone.Check check)
    {
        // Up to 400 presses 40 ms apart; a condition that never holds fails the assertion here
        // rather than timing out in until.
        for (int i = 0; i < 400 && !check.ok(); i++)
        {
            Phone.press(key);
            sleep(40);
        }
        assertTrue(check.ok());
    }

    @Test
    public void j01_start()
    {
        until(section(App.mainMenu));
        int[] s = Phone.screen();
        int lit = 0;
        // Counts non-black pixels from row yMENU down, taking the screen as 240 pixels wide; more
        // than 200 means the option text was drawn.
        for (int i = App.yMENU * 240; i < s.length; i++)
        {
            if ((s[i] & 0xFFFFFF) != 0)
            {
                lit++;
            }
        }
        assertTrue("menu text drawn", lit > 200);
    }

    @Test
    public void j02_mainMenu()
    {
        toMenu();
        // One down from the first option highlights sound.
        Phone.press(Kernel.K_DOWN);
        assertEquals(MainMenu.opSONIDO, App.mainMenu.opcion);
        int sound = App.bSound;
        Phone.press(Kernel.K_CFIRE);
        // Fire cycles bSound through three values; landing on SOUND_OFF takes one more press so
        // music is on for the volume check below.
        assertEquals((sound + 1) % 3, App.bSound);
        if (App.bSound == App.SOUND_OFF)
        {
            Phone.press(Kernel.K_CFIRE);
        }
        Phone.press(Kernel.K_DOWN);
        int vol = App.vol;
        Phone.press(Kernel.K_CFIRE);
        assertEquals((vol + 1) % 3, App.vol);
        VolumeControl vc = (VolumeControl) ((Player) App.music).getControl("javax.microedition.media.control.VolumeControl");
        // The player's level must be 30, 65 or 100 for volume 0, 1 or 2.
        assertEquals(30 + App.vol * 35, vc.getLevel());

        Phone.press(Kernel.K_DOWN);
        Phone.press(Kernel.K_CFIRE);
        assertEquals(MainMenu.stRECORDS, App.mainMenu.estado);
        // Any key leaves the records table; B is used here.
        Phone.press(Kernel.K_B);
        assertEquals(MainMenu.stMENU, App.mainMenu.estado);
        // opcion is still 3 (records); three ups reach 0 and the fourth wraps to the last option.
        Phone.press(Kernel.K_UP);
        Phone.press(Kernel.K_UP);
        Phone.press(Kernel.K_UP);
        Phone.press(Kernel.K_UP);
        assertEquals(MainMenu.opSALIR, App.mainMenu.opcion);
    }

    @Test
    public void j03_intro()
    {
        toMenu();
        Phone.press(Kernel.K_CFIRE);
        until(new Phone.Check() { public boolean ok() { return Kernel.instance.gameSection == App.intro && App.intro.tipo == Intro.tipoINTRO; } });
        // Bob's position is sampled before the story advances, so the next assertion proves he
        // walked right.
        final int bob = App.intro.sprites[Intro.spBOB].x;
        until(new Phone.Check() { public boolean ok() { return App.intro.estado >= Intro.stRODEAR; } });
        assertTrue(App.intro.sprites[Intro.spBOB].x > bob);
        assertTrue(App.intro.cadenasMostrar.length >= 3);
        // The right soft key skips the rest of the story.
        Phone.press(Kernel.K_SK_RIGHT);
        until(section(App.mainMenu));

        // Played to its end, the story starts the game on the first level's screen
        until(new Phone.Check() { public boolean ok() { return !App.mainMenu.transicion; } });
        Phone.press(Kernel.K_CFIRE);
        until(levelScreen());
        // A new game starts at level index 0 with three lives.
        assertEquals(0, game.nivel);
        assertEquals(3, game.chica.vidas);
    }

    @Test
    public void j04_levelScreen()
    {
        toMenu();
        Phone.press(Kernel.K_CFIRE);
        until(new Phone.Check() { public boolean ok() { return Kernel.instance.gameSection == App.intro && !App.intro.transicion; } });
        Phone.press(Kernel.K_CFIRE);
        until(new Phone.Check() { public boolean ok() { return App.intro.tipo == Intro.tipoLEVEL && !App.intro.transicion; } });
        assertEquals(game.textos[0] + " 1", App.intro.cadenasMostrar[0]);
        Phone.press(Kernel.K_CFIRE);
        until(section(game));
        until(estado(Game.stPLAY));
    }

    @Test
    public void j05_play()
    {
        play();
        final Chica chica = game.chica;
        Phone.down(Kernel.K_RIGHT);
        // Holding right moves chica until the view scrolls.
        until(new Phone.Check() { public boolean ok() { return game.scrollX > 0; } });
        Phone.up(Kernel.K_RIGHT);
        assertTrue(chica.x > 0);

        Phone.press(Kernel.K_UP);
        // Up starts a jump: y goes negative while in the air and returns to 0 with salto 0 on
        // landing.
        until(new Phone.Check() { public boolean ok() { return chica.y < 0; } });
        until(new Phone.Check() { public boolean ok() { return chica.salto == 0 && chica.y == 0; } });

        // A knife thrower in front of her, knocked down by a kick worth 25
        hold(new Runnable() { public void run() {
            // The thrower is placed 26 pixels ahead of chica, within reach of a kick.
            game.cuchilleros[0].init(game.sprCuchillero, game.aniCuchillero, chica.x + 26, 1, game.capa1, 1, (byte) 0); } });
        final int before = score();
        pressUntil(Kernel.K_A, new Phone.Check() { public boolean ok() { return score() > before; } });
        // The score rises by exactly 25 for the kick, and the thrower then returns to estado 0.
        assertEquals(25, score() - before);
        until(new Phone.Check() { public boolean ok() { return game.cuchilleros[0].estado == 0; } });
    }

    @Test
    public void j06_enemies()
    {
        play();
        final Chica chica = game.chica;
        // A grabber holds her and drains energy until she shakes free
        hold(new Runnable() { public void run() { game.malillos[0].init((byte) 0, chica.x + 60, 1, game.capa1, 4, (byte) 1); } });
        until(new Phone.Check() { public boolean ok() { return chica.cogida && game.malillos[0].estado == Enemigo.aniCOGER; } });
        final int energia = chica.energia;
        // While she is held energia rises, since here energy counts damage up toward
        // Chica.topeEnergia.
        until(new Phone.Check() { public boolean ok() { return chica.energia > energia; } });
        // Fire presses free her; the grabber is then falling or already idle.
        pressUntil(Kernel.K_CFIRE, new Phone.Check() { public boolean ok() { return !chica.cogida; } });
        assertTrue(game.malillos[0].estado == Enemigo.aniCAER || game.malillos[0].estado == 0);

        // A knife thrower's knife hurts her
        hold(new Runnable() { public void run() {
            game.cuchilleros[1].init(game.sprCuchillero, game.aniCuchillero, chica.x + 70, 1, game.capa1, 2, (byte) 0); } });
        final int hurt = chica.energia;
        // The knife adds at least decrementoEnergiaCuchillo to energia.
        until(new Phone.Check() { public boolean ok() { return chica.energia >= hurt + Chica.decrementoEnergiaCuchillo; } });

        // Waves come by themselves
        until(new Phone.Check() { public boolean ok() { return game.malillos != null && game.malillos[0] != null && game.malillos[0].estado == 0; } });
        // Re-enables waves, moves chica to x 600 and clears her energy so she survives the wait;
        // any nonzero enemy estado then shows a wave arrived.
        hold(new Runnable() { public void run() { game.maloteEscena = 0; game.contadorMalos = 1; chica.x = 600; chica.energia = 0; } });
        until(new Phone.Check() { public boolean ok() {
            return game.malillos[0].estado + game.malillos[1].estado + game.malillos[2].estado + game.cuchilleros[0].estado != 0; } });
    }

    @Test
    public void j07_boss()
    {
        play();
        final Chica chica = game.chica;
        // With a large contadorMalos and chica near topeX, the scene advances to maloteEscena 2,
        // the boss.
        hold(new Runnable() { public void run() { game.maloteEscena = 0; game.contadorMalos = 100; chica.x = game.topeX - 40; } });
        until(new Phone.Check() { public boolean ok() { return game.maloteEscena == 2; } });
        // Boss energy is set to 100 below Malote.topeEnergia so that a few kicks kill it.
        hold(new Runnable() { public void run() { game.malote.init = false; game.malote.energia = Malote.topeEnergia - 100; } });
        pressUntil(Kernel.K_A, new Phone.Check() { public boolean ok() { return game.malote.estado == Malote.spMUERTO; } });
        until(estado(Game.stFIN_NIVEL));
    }

    @Test
    public void j08_levelEnd()
    {
        play();
        hold(new Runnable() { public void run() {
            // Skips the fight: chica near the end, boss scene set and the boss killed directly.
            game.chica.x = game.topeX - 100; game.maloteEscena = 2; game.malote.muerto(); } });
        until(estado(Game.stFIN_NIVEL));
        final int before = score();
        until(estado(Game.stPUNTOS));
        // The tally is over when the clock digits are all 0 and aumentaPuntos is 0; the remaining
        // time must have added more than 4000 points.
        until(new Phone.Check() { public boolean ok() { return game.cifrasTime[0] + game.cifrasTime[1] + game.cifrasTime[2] == 0 && game.aumentaPuntos == 0; } });
        assertTrue(score() > before + 4000);
        Phone.press(Kernel.K_CFIRE);
        until(levelScreen());
        // Fire after the tally opens level index 1.
        assertEquals(1, game.nivel);
        levelToPlay();
        assertEquals(1, game.chica.sentido);
    }

    @Test
    public void j09_timeOut()
    {
        play();
        // Leaves only the clock digit cifrasTime[0] nonzero, at 2, so the clock runs out quickly.
        hold(new Runnable() { public void run() { game.cifrasTime[0] = 2; game.cifrasTime[1] = game.cifrasTime[2] = 0; } });
        until(new Phone.Check() { public boolean ok() { return game.cifrasTime[0] == 0 && game.chica.energia > 0; } });
        until(new Phone.Check() { public boolean ok() { return game.estado != Game.stPLAY; } });
        // Running out of time fills energia to Chica.topeEnergia, which ends play.
        assertTrue(game.chica.energia >= Chica.topeEnergia);
    }

    @Test
    public void j10_deathAndGameOver()
    {
        play();
        final Chica chica = game.chica;
        // Energy full: she falls, loses a life and the level restarts
        hold(new Runnable() { public void run() { chica.energia = Chica.topeEnergia - 40; game.malillos[0].init((byte) 0, chica.x + 60, 1, game.capa1, 4, (byte) 1); } });
        until(estado(Game.stMUERTA));
        until(levelScreen());
        assertEquals(2, chica.vidas);
        levelToPlay();
        assertEquals(0, chica.energia);

        // With no lives left, the game-over screen, then the menu asks a qualifying score's name
        hold(new Runnable() { public void run() {
            // With one life left, digit 9 at index 5 of the least-significant-first score
            // guarantees at least 900000, enough to qualify for the table.
            chica.vidas = 1; game.cifrasScore[5] = 9; chica.energia = Chica.topeEnergia - 40;
            game.malillos[0].init((byte) 0, chica.x + 60, 1, game.capa1, 4, (byte) 1); } });
        // Fire is only sent once the game-over screen has scrolled past 160.
        until(new Phone.Check() { public boolean ok() { return App.intro.tipo == Intro.tipoGAMEOVER && App.intro.scrollX > 160; } });
        assertEquals(0, chica.vidas);
        Phone.press(Kernel.K_CFIRE);
        until(section(App.mainMenu));
        assertEquals(MainMenu.stNOMBRE, App.mainMenu.estado);
        assertEquals(game.puntos, App.mainMenu.puntos);
        assertTrue(game.puntos >= 900000);
    }

    @Test
    public void j11_records()
    {
        toMenu();
        // 4500 sits between existing defaults, so it qualifies and lands mid-table.
        game.puntos = 4500;
        hold(new Runnable() { public void run() { App.mainMenu.enterName(); } });
        // Up turns the first letter to 'B', two fires keep the second at 'A', and down wraps the
        // third to 'Z' before the last fire commits "BAZ".
        Phone.press(Kernel.K_UP);
        Phone.press(Kernel.K_CFIRE);
        Phone.press(Kernel.K_CFIRE);
        Phone.press(Kernel.K_DOWN);
        Phone.press(Kernel.K_CFIRE);
        assertEquals(MainMenu.stRECORDS, App.mainMenu.estado);
        int i = 0;
        while (MainMenu.records[i] > 4500)
        {
            i++;
        }
        assertEquals("BAZ", MainMenu.nombres[i]);
        assertEquals(4500, MainMenu.records[i]);

        // The table survives a restart
        MainMenu.nombres[i] = "---";
        new MainMenu().readStatus();
        assertEquals("BAZ", MainMenu.nombres[i]);
    }

    @Test
    public void j12_pause()
    {
        play();
        // The right soft key pauses play.
        Phone.press(Kernel.K_SK_RIGHT);
        assertEquals(Game.stPAUSA, game.estado);
        int vidas = game.chica.vidas;
        int[] code = { 53, 53, 53, 52, 52, 52, 56, 56, 56, 51, 51 };
        for (int i = 0; i < code.length; i++)
        {
            // Sent as raw key codes while paused, this sequence must grant one extra life.
            Phone.code(code[i]);
        }
        assertEquals(vidas + 1, game.chica.vidas);

        game.cronoPausa = 0;
        game.opPausa = 0;
        Phone.press(Kernel.K_DOWN);
        int sound = App.bSound;
        Phone.press(Kernel.K_CFIRE);
        assertEquals((sound + 1) % 3, App.bSound);
        // The pause option label uses the same text lines as the main menu's sound option.
        assertEquals(game.textos[4] + game.textos[6 + App.bSound], game.options[1]);
        Phone.press(Kernel.K_UP);
        Phone.press(Kernel.K_CFIRE);
        assertEquals(Game.stPLAY, game.estado);

        // An incoming call hides the game: it pauses by itself
        Phone.hide(true);
        assertEquals(Game.stPAUSA, game.estado);
        Phone.hide(false);
        assertEquals(Game.stPAUSA, game.estado);
        game.cronoPausa = 0;
        Phone.press(Kernel.K_DOWN);
        Phone.press(Kernel.K_DOWN);
        // Two downs from the top of the pause options, then fire, return to the main menu.
        Phone.press(Kernel.K_CFIRE);
        until(section(App.mainMenu));
    }

    @Test
    public void j13_ending()
    {
        play();
        // A score just above the table's last entry
        final int score = MainMenu.records[MainMenu.records.length - 1] + 1;
        hold(new Runnable() { public void run() {
            // With nivel 4 and a finished tally, fire leads to the ending instead of a level
            // screen; the score digits are written least significant first.
            game.nivel = 4; game.maquinaEstados(Game.stPUNTOS); game.cifrasTime[0] = game.cifrasTime[1] = game.cifrasTime[2] = 0;
            game.aumentaPuntos = 0;
            for (int i = 0, p = score; i < game.cifrasScore.length; i++, p /= 10)
            {
                game.cifrasScore[i] = (byte) (p % 10);
            }
        } });
        Phone.press(Kernel.K_CFIRE);
        until(new Phone.Check() { public boolean ok() { return Kernel.instance.gameSection == App.intro && App.intro.tipo == Intro.tipoEND; } });
        until(new Phone.Check() { public boolean ok() { return App.intro.estado == Intro.stBRONCA; } });
        // The ending plays on through its scene and the credits before reaching game over.
        until(new Phone.Check() { public boolean ok() { return App.intro.tipo == Intro.tipoCREDITS; } });
        until(new Phone.Check() { public boolean ok() { return App.intro.tipo == Intro.tipoGAMEOVER && App.intro.scrollX > 160; } });
        Phone.press(Kernel.K_CFIRE);
        until(section(App.mainMenu));
        assertEquals(MainMenu.stNOMBRE, App.mainMenu.estado);
        assertEquals(score, App.mainMenu.puntos);
    }

    @Test
    public void j14_exit()
    {
        toMenu();
        final Thread loop = Kernel.instance.thread;
        // Up from the first option wraps to exit; fire is sent as the mapped raw key code.
        Phone.press(Kernel.K_UP);
        Phone.code(Kernel.instance.keyMap[Kernel.K_CFIRE]);
        until(new Phone.Check() { public boolean ok() { return !loop.isAlive(); } });
        // Exiting stops the kernel's loop thread and clears Kernel.instance, so no later test can
        // run.
        assertNull(Kernel.instance);
    }
}
