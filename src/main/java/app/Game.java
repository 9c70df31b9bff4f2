/*
 * Runs the playing screen of a scrolling fighting game: the heroine's level with waves of enemies,
 * knife throwers and an end-of-level boss, plus the score, the countdown clock and a pause menu.
 * Only maquinaEstados assigns estado, and it does the set-up for each transition; doFrame, paint
 * and keyPressed then branch on estado, and doFrame and paint are synchronized so a tick and a
 * redraw never interleave. Score and time live as decimal digit arrays, least significant digit
 * first: doFrame carries aumentaPuntos into cifrasScore, and restaReloj counts cifrasTime down.
 * initLevel sets the per-level values that loadResources and loadMalos read, so it has to run
 * before them for the same nivel.
 */
package app;

import com.privedor.game.GameSection;
import com.privedor.game.Kernel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import movilib.ANIManager;
import movilib.BitmapFont;
import movilib.SPRManager;
import movilib.SpriteLayer;

/**
 * Game screen section.
 * Contains the game loop and the level state machine.
 */

public class Game extends GameSection
{	

	boolean bExitTemp;
	byte [] keyMap;

	/**
	 * Estado actual del juego (constantes st*)
	 */
	byte estado;

	/**
	 * Holds the score as a plain int; calculaPuntos rebuilds it from cifrasScore on death and
	 * before the credits.
	 */
	int puntos;

	// Actor Models

	public static final byte spIMPACTO = 0;
	public  static final byte spCHICA = 0;
	public static final byte spCUCHILLERO1 = 1;
	public static final byte spCUCHILLERO2 = 2;
	public static final byte spMALOTE = 3;
	public static final byte spMALILLO = 4;

	public static final byte aniIMPACTO = 15;

	/**
	 * State codes for estado; maquinaEstados is the only method that writes estado.
	 */
	public static final byte stNIVEL = 2;
	public static final byte stNEW_GAME = 3;
	public static final byte stPLAY = 0;
	public static final byte stMUERTA = 1;
	public static final byte stGAME_OVER = 4;
	public static final byte stFIN_NIVEL = 5;
	public static final byte stPUNTOS = 6;
	public static final byte stPAUSA = 7;
	public static final byte stCONTINUAR = 8;
	public static final byte stINTRO = 9;
	public static final byte stCREDITS = 10;

	/**
	 * Sprite indices into graficos for the status bar, score and time labels.
	 */
	public final byte spENERGIA = 0;
	public final byte spBARRA = 1;
	public final byte spLIVES = 3;
	public final byte spTIME = 4;
	public final byte spSCORE = 5;
	public final byte spNUMERO = 8;
	public final byte spCARACHICA = 6;
	public final byte spCARAMALO = 7;
	public final byte spVIDAS = 8;
	
	/**
	 * Current level, 0 to 4. Even levels run left to right and odd levels right to left, and
	 * keyPressed sends the game to the credits once it passes 4.
	 */
	byte nivel;

	/**
	 * Row index into frecuenciaMalos; with the default 1, level 0 spawns every 31 frames.
	 */
	byte dificultad = 1;

	String [] options;

	short finYSuelo;
	boolean repaint;

	short mapaX;

	// Capas de animacion

	SpriteLayer capa1;
	SpriteLayer capa2;

	Object punetazo;
	Object patada;

	/**
	 * Número máximo de malos visibles.
	 */
	final byte maxEnemigos = 3;

	// Actores

	Enemigo [] malillos;
	Enemigo [] cuchilleros;


	Malote malote;
	Enemigo enemigoCurrent;
	Proyectil [] proyectiles;

	//SPRs

	SPRManager [] sprMalos;
	ANIManager [] aniMalos;
	
	SPRManager sprCuchillero;
	ANIManager aniCuchillero;
	SPRManager sprCuchillo;
	ANIManager aniCuchillo;

	/**
	 * Indexed by nivel: the enemy graphic numbers (file "/m<n>.s") used on that level. Its row
	 * length becomes maxTipoMalos.
	 */
	byte [][] tipoMalos = { {0}, {0,1}, {0,1,2}, {0,1,3}, {0,1,2,3} };
	byte nMalote;
	byte maxTipoMalos,  maloteEscena,  contadorMalos, contadorCuchilleros;
	/**
	 * Frames between spawn attempts, indexed [dificultad][nivel]; lower numbers mean more frequent
	 * attacks.
	 */
	byte [][] frecuenciaMalos = { {40,35,30,27,23}, {31,27,25,21,19}, {24,20,18,16,14} };
	byte [] pseudoAleatorio;
	
	byte indiceAleatorioCuchilleros, indiceAleatorio;
	/**
	 * 64-bit random words that doFramePlay reads a few bits at a time, at the positions given by
	 * the two indexes above.
	 */
	long seudoAleatorio, seudoAleatorioCuchilleros;

	byte indiceMalillo;
	/**
	 * Bit width of a long; once an index reaches it, a fresh random word is fetched.
	 */
	final byte maxPseudos = 64;
	/**
	 * Map tile column (mapaX >> 5) at which the boss enters; reaching it is tested with >= on even
	 * levels and <= on odd ones.
	 */
	int tileAparicionMalote;

	TileMap mapa;


	byte colaDerecha,  colaIzquierda;



	Chica chica ;

	SPRManager graficos;
	BitmapFont font;
	BitmapFont numeros;
	Image gameover;

	/**
	 * yScore is the screen row for the score and time labels, set in loadResources.
	 */
	short yScore;
	// Cifras del Score (7) y el Time (3)
	byte [] cifrasScore;
	/**
	 * Seven score digits and three time digits, index 0 being the units digit, which paintScore
	 * draws furthest right.
	 */
	byte [] cifrasTime;

	boolean paintScore;
	/**
	 * reloj counts play frames so the clock ticks every 8th one; aumentaPuntos holds points still
	 * waiting to be added into cifrasScore.
	 */
	int reloj, aumentaPuntos;
	short yEnergia;

	//
	// Texto de pantallas, cargado de /text.txt
	//

	String [] textos;


	int opPausa;

	/**
	 * The heroine object and the screen texts are created once, here, and kept across levels;
	 * graphics are loaded later in loadResources.
	 */
	public Game()
	{
		chica = new Chica();
		textos = MainMenu.loadLines("/text.txt",null,0,null);
	}
	
	/**
	 * Takes the kernel key map, forces a full redraw on the next paint and starts the in-game
	 * music only when the music sound option is on.
	 */
	public boolean initSection()
	{
		keyMap = Kernel.instance.keyMap;
		repaint = true;
		
		if(App.bSound == App.SOUND_MUSICA)
			App.playMusic(App.MUSIC_INGAME,Kernel.SND_LOOP);

		App.setCommands(App.SK_MENU);
		return true;
	}
	
	public void endSection()
	{
		App.stopMusic();
	}
	
	int wScreen, hScreen, mScreen;
	int yMapa, ySuelo;

	/**
	 * Loads the level graphics and derives every screen layout value from the screen size. Any
	 * exception is caught and ignored, which leaves the later fields unset.
	 */
	public void loadResources()
	{
		super.loadResources();

		font = App.loadFont();
		System.gc();

		// Recogemos dimensiones

		wScreen = Kernel.instance.getWidth();
		hScreen = Kernel.instance.getHeight();

		mScreen = wScreen >> 1;

		try
		{
			capa1 = new SpriteLayer(7);
			capa2 = new SpriteLayer(4);


			chica.loadResources();
			chica.changeStatus(chica.status);

			graficos = new SPRManager().load("/pantalla.s");

			numeros = new BitmapFont("/numeros.fnt");

			mapa = new TileMap();
			mapa.load("/mapa"+nivel+".fix");
			mapa.loadResources();

			mapa.setBounds(wScreen,hTile<<2);
			// The shift applies to the whole difference, centring the four-tile-high map plus
			// floor vertically: a 320-pixel screen gives (320 - 128 - 31) / 2 = 80, so ySuelo =
			// 208 and yScore = 208 + 31 + 25 = 264.
			yMapa = hScreen - (hTile<<2) - hSuelo >> 1;

			ySuelo = yMapa + (hTile<<2);


			yScore = (short)(ySuelo + hSuelo + yScore1);

			yStatusBar = yMapa>>1;

			hZonaJuego = ySuelo + hSuelo - yMapa;

			topeMapa = mapa.mapPixelWidth - mapa.wWidth;

			/*
			 * El scroll es mas lento que el tope real del mapa y la vista.
			 * Asi se consigue ese efecto de 3D cutre.
			 */
			topeX = mapa.mapPixelWidth * 3 / 2 - mScreen ;

			// topeX is measured in the heroine's world coordinates, which are 3/2 of map pixels;
			// subtracting the view width gives the largest scrollX that scroll allows.
			topeScroll = topeX - mapa.wWidth;

			yEnergia = (short)(yStatusBar+yDespEnergia);

			finYSuelo = (short)(yMapa + hZonaJuego);

			// The sprite layers are anchored just below the top of the floor strip, with capa2 one
			// pixel lower than capa1.
			capa1.y0 = ySuelo + 8;
			capa2.y0 = capa1.y0 + 1;


			// Must run after mapa is loaded, because loadMalos places an even level's boss at the
			// map's far end.
			loadMalos();

			App.loadFX();

		}
		catch(Exception e)
		{
		}
	}

	public void freeResources()
	{
		super.freeResources();

		if( capa1 != null )
		{
			capa1.removeAllSprites();
			capa1.unload();
			capa1 = null;
		}

		if( capa2 != null )
		{
			capa2.removeAllSprites();
			capa2.unload();
			capa2 = null;
		}

		chica.freeResources();

		if(graficos != null)
			graficos.unload();

		font =null;

		if(mapa != null)
			mapa.unload();
		mapa = null;


		if(numeros!= null)
			numeros.unload();
		numeros = null;

		freeMalos(true);

		App.unloadFX();

		System.gc();

	}

	/**
	 * Builds three walking enemies, two knife throwers and their two knives, all starting out of
	 * play, then loads the graphics for each enemy type of the current level and the boss.
	 */
	protected void loadMalos()
	{
		malillos = new Enemigo [maxEnemigos];

		for(int i = 0; i < maxEnemigos; i++)
		{
			malillos[i] = new Enemigo();
			malillos[i].estado = Enemigo.FUERA;
		}

		cuchilleros = new Enemigo[2];
		proyectiles = new Proyectil[2];

		proyectiles[0] = new Proyectil();
		proyectiles[1] = new Proyectil();
		proyectiles[0].status = 0;
		proyectiles[1].status = 0;

		cuchilleros[0] = new Enemigo();
		cuchilleros[1] = new Enemigo();
		cuchilleros[0].estado = Enemigo.FUERA;
		cuchilleros[1].estado = Enemigo.FUERA;

		try
		{
			// maxTipoMalos and nivel come from initLevel; for level 2 the row {0,1,2} loads files
			// m0, m1 and m2.
			sprMalos = new SPRManager[maxTipoMalos];
			aniMalos = new ANIManager[maxTipoMalos];

			for(int i = 0; i < maxTipoMalos; i++)
			{
				sprMalos[i] = new SPRManager().load("/m"+tipoMalos[nivel][i]+".s");
				aniMalos[i] = new ANIManager().load("/m"+tipoMalos[nivel][i]+".ani",sprMalos[i]);
				aniMalos[i].load("/m"+tipoMalos[nivel][i]+".ani",sprMalos[i]);
			}

			// Knife throwers reuse the m0 graphics with the m1 palette.
			sprCuchillero = new SPRManager().load("/m0.s","/m1.pal",-1,-1);
			aniCuchillero = new ANIManager().load("/m0.ani", sprCuchillero);


			sprCuchillo = new SPRManager().load("/cuchillo.s");
			aniCuchillo = new ANIManager().load("/cuchillo.ani", sprCuchillo);


			malote = new Malote();

			// Even levels put the boss at the right end of the world facing direction 1; odd
			// levels at x 0 with direction 0.
			if((nivel & 1) == 0)
				malote.init(mapa.mapPixelWidth*3/2,1,nMalote);
			else
				malote.init(0,0,nMalote);

			malote.loadResources();

		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Unloads all enemies and drops the thrower and knife references. The boss is kept when
	 * freeMalote is false. An exception part way through is swallowed, so later steps are then
	 * skipped.
	 */
	protected void freeMalos(boolean freeMalote)
	{
		try
		{
			if(malillos != null)
				for( int i = malillos.length-1; i >= 0; i--)
				{
					malillos[i].unload();
					malillos[i] = null;
				}

			cuchilleros[0].unload();
			cuchilleros[1].unload();

			cuchilleros[0] = cuchilleros[1] = null;
			proyectiles[0] = null;
			proyectiles[1] = null;

			freeSpritesMalos();

			if(malote != null && freeMalote)
			{
				malote.unload();
				malote = null;
			}

		}
		catch (Exception e)
		{
		}

		System.gc();

	}

	/**
	 * Unloads each loaded enemy type's sprites and animations, and, when the thrower sprites
	 * exist, the thrower and knife graphics too.
	 */
	protected void freeSpritesMalos()
	{
		if(sprMalos != null)
			for( int i = sprMalos.length-1; i >= 0; i--)
			{		
				if(sprMalos[i] != null)
					sprMalos[i].unload();
				sprMalos[i] = null;

				if(aniMalos[i] != null)
					aniMalos[i].unload();
				aniMalos[i] = null;
			}


		if(sprCuchillero != null)
		{
			sprCuchillero.unload();
			aniCuchillero.unload();

			sprCuchillo.unload();
			aniCuchillo.unload();
		}
	}

	byte indiceSuelo;

	/**
	 * Advances one tick for the current state, then carries pending points into the score digits.
	 */
	public synchronized void doFrame()
	{
		

		switch(estado)
		{
		case stPLAY:

			doFramePlay();

			break;

		// While the heroine is dying, enemies keep sliding by their own speed (huirMalos has set
		// them escaping) and only capa1 animates.
		case stMUERTA:

			for(int i = 0; i < 2; i++)
			{
				enemigoCurrent = cuchilleros[i];

				if(enemigoCurrent != null)
					enemigoCurrent.x += enemigoCurrent.incX;
			}

			for(int i = 0; i < maxEnemigos; i++)
			{
				enemigoCurrent = malillos[i];

				if(enemigoCurrent != null)
					enemigoCurrent.x += enemigoCurrent.incX;
			}

			capa1.nextFrame();

			break;

		// The heroine first finishes any jump and is then made to walk off screen; when she stops,
		// fuerzaSalirChica restarts her and moves topeX 60 pixels further on.
		case stFIN_NIVEL:

			capa1.nextFrame();

			if( chica.salto > 0)
				chica.salto();
			else
			{
				if(chica.incX == 0)
				{
					fuerzaSalirChica();
				}

				chica.x += chica.incX;
			}

			// Passing topeX or 60 pixels past the left edge ends the walk and starts the bonus
			// tally.
			if(chica.x >= topeX || chica.x < -60)
				maquinaEstados(stPUNTOS);

			break;

		// Drains the clock seven units per frame; each unit is worth PUNTOS_RELOJ, so 14 points
		// per frame until restaReloj returns 0.
		case stPUNTOS:

			for( int i = 0; i < 7; i++)
				aumentaPuntos += restaReloj();

			break;

		// contadorMalos here is a 20-frame delay set on game over, after which the level restarts.
		case stGAME_OVER:

			if ( --contadorMalos < 0 )
				maquinaEstados(stNIVEL);

			break;
		}

		int i = 0;

		/**
		 * Actualización de puntos
		 */

		while(aumentaPuntos>0)
		{

			// Adds aumentaPuntos one decimal digit at a time with carry. With units digit 8 and 25
			// pending: 8 + 5 = 13, the carry turns the remaining 2 into 3, the digit becomes 3,
			// then the tens digit gains 3, giving 33.
			cifrasScore[i] += aumentaPuntos % 10;
			aumentaPuntos = (short)(aumentaPuntos/10);

			if(cifrasScore[i] > 9)
			{
				cifrasScore[i] -= 10;
				aumentaPuntos++;
			}

			i++;

			// Stops at the seventh digit; anything still pending stays in aumentaPuntos and is
			// added from the units digit again next frame.
			if( i == cifrasScore.length)
				break;
		}

	}

	/**
	 * One play frame: enemies, knives, heroine, layers and map advance, then spawning or the boss
	 * runs, and the clock ticks every eighth frame.
	 */
	protected void doFramePlay()
	{

		//
		// Jugabilidad. Los malos se comportarán solos, según ataquen
		// o huyan (en este último caso desaparece sin más).
		//

		for(int i = 0; i < maxEnemigos; i++)
		{
			enemigoCurrent = malillos[i];

			// Out-of-play and falling enemies are neither updated nor tested for hits.
			if(enemigoCurrent.estado != Enemigo.FUERA && enemigoCurrent.estado != Enemigo.aniCAER)
			{
				enemigoCurrent.doFrame();
				golpeaMalo(enemigoCurrent,null,(byte)(spMALILLO+i));
			}
		}

		for(int i = 0; i < 2; i++)
		{
			enemigoCurrent = cuchilleros[i];

			if(enemigoCurrent.estado != Enemigo.FUERA && enemigoCurrent.estado != Enemigo.aniCAER)
			{
				enemigoCurrent.doFrame();
				golpeaMalo(enemigoCurrent,proyectiles[i],(byte)(spCUCHILLERO1+i));
			}

			if(proyectiles[i].estado != Proyectil.stFUERA)
				proyectiles[i].doFrame();
		}

		/*
		 * Animacion por capas
		 */

		chica.doFrame();


		capa1.nextFrame();
		capa2.nextFrame();

		mapa.doFrame();


		switch(maloteEscena)
		{
		case 0:

			// contadorMalos counts down to a spawn attempt and is then reloaded from
			// frecuenciaMalos.
			if(--contadorMalos <= 0)
			{
				contadorMalos = frecuenciaMalos[dificultad][nivel];

				// Four random bits choose the throwers: 0 left, 1 right, 2 both, and 3 to 15 none,
				// so 3 values in 16 spawn.
				byte num = (byte)( seudoAleatorioCuchilleros >> indiceAleatorioCuchilleros & 15);

				if(num == 0)
					cuchilleros[0].init(sprCuchillero, aniCuchillero, chica.x-wScreen, 0, capa1,spCUCHILLERO1,(byte)0);
				else if(num == 1)
					cuchilleros[1].init(sprCuchillero, aniCuchillero, chica.x+wScreen, 1, capa1,spCUCHILLERO2,(byte)0);
				else if( num == 2)
				{	
					cuchilleros[0].init(sprCuchillero, aniCuchillero, chica.x-wScreen, 0, capa1,spCUCHILLERO1,(byte)0);
					cuchilleros[1].init(sprCuchillero, aniCuchillero, chica.x+wScreen, 1, capa1,spCUCHILLERO2,(byte)0);
				}

				// Two random bits choose walkers: a clear bit 0 spawns one at the left and a clear
				// bit 1 one at the right, each only while that side's thrower is out of play and a
				// slot is free.
				num = (byte)( seudoAleatorio >> indiceAleatorio & 3);

				if((num & 1) == 0 && cuchilleros[0].estado == Enemigo.FUERA)
				{
					indiceMalillo = primerHueco();
					// Enemy type is the low clock bits modulo the number of types on this level.
					byte tipoEnemigo = (byte)((System.currentTimeMillis() & 15) % maxTipoMalos);

					if(indiceMalillo >= 0)
						malillos[indiceMalillo].init(tipoEnemigo,scrollX-distAparicionMalos,0,capa1,
								spMALILLO+indiceMalillo,(byte)(1+tipoMalos[nivel][tipoEnemigo]));
				}

				if((num & 2) == 0 && cuchilleros[1].estado == Enemigo.FUERA)
				{
					indiceMalillo = primerHueco();
					byte tipoEnemigo = (byte)((System.currentTimeMillis() & 15) % maxTipoMalos);



					if(indiceMalillo >= 0)
						malillos[indiceMalillo].init(tipoEnemigo,scrollX+wScreen+distAparicionMalos,1,capa1,
								spMALILLO+indiceMalillo,(byte)(1+tipoMalos[nivel][tipoEnemigo]));
				}

				// Walker bits use 2 per attempt (32 attempts per word) and thrower bits 4 (16
				// attempts) before a new random word is drawn.
				indiceAleatorio += 2;
				if( indiceAleatorio >= maxPseudos)
				{
					indiceAleatorio = 0;
					seudoAleatorio = MainMenu.getRandom();
				}

				indiceAleatorioCuchilleros += 4;
				if( indiceAleatorioCuchilleros >= maxPseudos)
				{
					indiceAleatorioCuchilleros = 0;
					seudoAleatorioCuchilleros = MainMenu.getRandom();
				}
			}

			// mapaX >> 5 is the map tile column under the left of the view; the boss walks in from
			// off screen on the side the heroine is heading toward.
			if((nivel & 1) == 0)
			{
				if(mapaX >> 5 >= tileAparicionMalote)
				{
					malote.init(chica.x+wScreen,1,nMalote);

					// On level 4 every new boss in the chain reloads its graphics, since
					// maquinaEstados replaces the object there.
					if( nivel == 4)
						malote.loadResources();

					malote.init = true;
					malote.andar();
					maloteEscena = 2;
				}
			}
			else
			{
				if(mapaX >> 5 <= tileAparicionMalote)
				{
					malote.init(chica.x-wScreen,0,nMalote);
					malote.init = true;
					malote.andar();
					maloteEscena = 2;
				}
			}

			break;

		case 2:

			malote.doFrame();

		}

		
		
		// With 8 frames per tick, 444 clock units last 3552 play frames.
		reloj++;

		if((reloj&7) == 0 )
		{
			restaReloj();
		}
	}

	/**
	 * Takes one unit off the clock and returns PUNTOS_RELOJ, or returns 0 when the clock is
	 * already at zero. A zero clock in play adds 2406 to the heroine's energia each call and kills
	 * her once it reaches Chica.topeEnergia.
	 */
	protected int restaReloj()
	{

		if( cifrasTime[0] == 0 && cifrasTime[1] == 0 && cifrasTime[2] == 0)
		{
			if(estado == stPLAY)
			{
				chica.energia+=2406;

				reloj = -1;

				if( chica.energia >= Chica.topeEnergia)
					App.game.maquinaEstados(stMUERTA);
			}

			return 0;
		}


		// Decrements with borrow from the units digit: 400 goes to 3,9,9 as the units and tens
		// wrap to 9 and the hundreds drops to 3. The top digit never wraps.
		for(int i = 0; i < cifrasReloj; i++)
		{
			cifrasTime[i]--;

			if( cifrasTime[i] < 0 && i != 2)
				cifrasTime[i]+=10;
			else
				break;
		}

		return PUNTOS_RELOJ;

	}

	/**
	 * Returns the first walker slot that is out of play or marked for deletion, or -1 when all
	 * three are busy.
	 */
	protected byte primerHueco()
	{
		for(byte i = 0; i < maxEnemigos; i++)
			if(malillos[i].estado == Enemigo.FUERA)
				return i;
			else
				/*
				 * Si un enemigo está cayendo se borra y sino desaparece sin motivo
				 */
				if(malillos[i].borrar == 1)
					return i;
		return -1;
	}


	/**
	 * Input only acts in play, in the score tally and in pause; other states ignore keys.
	 */
	public void keyPressed(int keyCode)
	{
		switch(estado)
		{
		case stPLAY:

			/*
			 * Si arrojas algo
			 */

			if(((keyCode == Kernel.instance.keyMap[Kernel.K_CFIRE]) || (keyCode == Kernel.instance.keyMap[Kernel.K_A]) ||
					(keyCode == Kernel.instance.keyMap[Kernel.K_B]))  && chica.cogida == true)
				chica.doFrameCogida();

			else if( keyCode == Kernel.instance.keyMap[Kernel.K_SK_RIGHT]  )
				maquinaEstados(stPAUSA);

			break;

		// Keys are ignored until the bonus count has emptied the clock; then the next level
		// starts, or the credits after level 4.
		case stPUNTOS:

			if( cifrasTime[0] != 0 || cifrasTime[1] != 0 || cifrasTime[2] != 0) return;

			if( ++this.nivel > 4)
				maquinaEstados(stCREDITS);
			else
				maquinaEstados(stNIVEL);

			break;

		case stPAUSA:

			// Each key must match the next code in cheatSeq; a wrong key restarts it. Completing
			// it gives one life and sets energia to zero.
			if( keyCode == cheatSeq[cheatIndex] )
			{
				cheatIndex++;

				if(cheatIndex >= cheatSeq.length)
				{
					chica.vidas++;
					chica.energia = 0;
					cheatIndex = 0;
				}
			}
			else
				cheatIndex = 0;

			

			// The cheat is tracked before this guard, but menu keys are ignored for one second
			// after pausing.
			if( System.currentTimeMillis() - cronoPausa < 1000 ) return;

			if( keyCode == Kernel.instance.keyMap[Kernel.K_CUP] || keyCode == Kernel.instance.keyMap[Kernel.K_UP] )
			{
				if(--opPausa < 0)
					opPausa = options.length - 1;
			}
			else if( keyCode == Kernel.instance.keyMap[Kernel.K_CDOWN] || keyCode == Kernel.instance.keyMap[Kernel.K_DOWN] )
			{
				if(++opPausa >= options.length)
					opPausa = 0;
			}

			// Menu items: 0 resumes, 1 steps the sound option and rebuilds its label from textos,
			// 2 leaves for the main menu.
			if( keyCode == Kernel.instance.keyMap[Kernel.K_CFIRE] || keyCode == Kernel.instance.keyMap[Kernel.K_A] || keyCode == Kernel.instance.keyMap[Kernel.K_SK_LEFT])
			{
				switch(opPausa)
				{
				case 0:
					maquinaEstados(stCONTINUAR);
					break;
				case 1:
					App.changeSoundOption(App.MUSIC_INGAME);
					options[1] = textos[4]+textos[6+App.bSound];
					break;
				case 2:
					bExitTemp = false;
					Kernel.instance.setGameSection(App.mainMenu);
					break;
				}
				
				
			}

			break;
		}
	}

	public void keyReleased(int keyCode)
	{
	}

	long cronoPausa;

	// Secuencia de teclas del truco de la pausa
	byte [] cheatSeq = { 53, 53, 53, 52, 52, 52, 56, 56, 56, 51, 51 };
	byte cheatIndex;
	byte nivelTruco;

	/**
	 * Performs the set-up for entering nEstado and then stores it in estado; stFIN_NIVEL (on a
	 * boss chain) and stCONTINUAR return before the store.
	 */
	protected void maquinaEstados(int nEstado)
	{
		switch(nEstado)
		{
		case stPLAY:

			Kernel.instance.keyStatus = 0;
			repaint = true;

			if(Kernel.instance.gameSection != App.game)
				Kernel.instance.setGameSection(App.game);

			// Even levels start the heroine at x 0 heading in direction 0; odd levels start her at
			// topeX heading in direction 1, with the view at the right end.
			if((nivel & 1) == 0)
				chica.reset(0,0);
			else
			{
				scrollX = topeX - wScreen;
				chica.reset(topeX,1);
			}

			anclaje = 0;
			chica.changeStatus(Chica.aniPARADA);

			// Espera a que el mapa esté cargado
			while(mapa == null) {}

			scroll();

			colaDerecha = 0;
			colaIzquierda = 0;

			System.gc();

			break;

		case stMUERTA:
		{
			huirMalos();
			chica.codigo = 64;
			chica.changeStatus(Chica.aniMUERTA);
			calculaPuntos();

			break;
		}

		// A new game falls through into stNIVEL; the starting level is taken from nivelTruco.
		case stNEW_GAME:

			bExitTemp = true;
			nivel = 0;
			nivel = nivelTruco;
			chica.vidas = 3;
			cifrasScore = new byte[cifras];
			cifrasTime = new byte[cifrasReloj];

		case stNIVEL:

			nEstado = stNIVEL;
			initLevel();

			for(int i = 0; i < cifrasReloj; i++)
				cifrasTime[i] = 4;

			System.gc();
			
			App.intro.tipo = 2;
			Kernel.instance.setGameSection(App.intro);
			
			break;

		case stPUNTOS:

			capa1.removeAllSprites();
			capa2.removeAllSprites();

			chica.freeResources();

			new StringBuffer().append(textos[1]).append("\n").append(textos[2]).toString();

			// Bonus of 10 points per remaining clock unit: digits 3,2,1 (time 123) give 30 + 200 +
			// 1000 = 1230.
			aumentaPuntos = cifrasTime[0] * 10 + cifrasTime[1] * 100 + cifrasTime[2]*1000;

			break;

		case stGAME_OVER:

			// Losing a life only counts down to a level restart; at zero lives the intro section
			// is shown with tipo 3 instead.
			chica.vidas--;
			contadorMalos = 20;

			if(chica.vidas == 0)
			{
				bExitTemp = false;
				
				App.intro.tipo = 3;
				Kernel.instance.setGameSection(App.intro);
			}

			break;

		case stFIN_NIVEL:

			capa1.removeSprite(spMALOTE);

			// On level 4 the boss is replaced up to five times (nMalote 0 to 4), each new one
			// entering 10 tiles past the current view, at most at tile 90; only the last one ends
			// the level.
			if(nivel == 4)
			{
				nMalote++;
				if( nMalote < 5)
				{
					malote.unload();
					malote = new Malote();

					maloteEscena = 0;
					tileAparicionMalote = (mapaX >> 5) + 10;

					if( tileAparicionMalote > 90)
						tileAparicionMalote = 90;

					return;
				}
				
			}

			fuerzaSalirChica();
			break;

		// Builds the three menu lines from textos, the sound line adding the label for the current
		// App.bSound.
		case stPAUSA:

			options = new String[3];
			options[0] = textos[3];
			App.stopMusic();
			options[1] = textos[4]+textos[6+App.bSound];
			options[2] = textos[5];

			App.setCommands(App.SK_OK);
			opPausa = 0;

			cronoPausa = System.currentTimeMillis();

			break;

		case stCONTINUAR:

			Kernel.instance.keyStatus = 0;

			repaint = true;

			estado = stPLAY;
			
			App.setCommands(App.SK_MENU);
			App.bSound--;
			App.changeSoundOption(App.MUSIC_INGAME);
			
			// Returning here keeps estado at stPLAY, as set above, instead of storing stCONTINUAR.
			return;
			
		case stINTRO:
			
			nivel = 0;
			App.intro.tipo = 0;
			Kernel.instance.setGameSection(App.intro);
			break;
			
		case stCREDITS:
			
			App.setCommands(0);
			calculaPuntos();
			App.intro.tipo = 1;
			Kernel.instance.setGameSection(App.intro);
			break;
		}

		estado = (byte)nEstado;

	}

	/**
	 * Rebuilds puntos from the digits: units digit times 1, tens digit times 10, and so on.
	 */
	protected void calculaPuntos()
	{
		int p = 1;
		puntos = 0;

		for(int i = 0; i < cifrasScore.length; i++)
		{
			puntos += p * cifrasScore[i];
			p *= 10;
		}
	}

	/**
	 * Sends every active enemy fleeing so the death scene runs without further attacks.
	 */
	protected void huirMalos()
	{
		for( int i=0; i < 2; i++)
		{
			enemigoCurrent = cuchilleros[i];

			if( enemigoCurrent.estado != Enemigo.FUERA && enemigoCurrent.estado != Enemigo.aniCAER)
			{
				enemigoCurrent.escapar();

				// Removes knives still in hand. Every thrower then loses its projectile link, even
				// an idle one.
				if(proyectiles[i].estado == Proyectil.stENMANO)
				{
					proyectiles[i].estado = Proyectil.stFUERA;
					capa2.removeSprite(spCUCHILLERO1+i);
				}
			}

			enemigoCurrent.proyectil = null;
		}

		for( int i=0; i < maxEnemigos; i++)
		{
			enemigoCurrent = malillos[i];
			if(enemigoCurrent != null)
			{
				if( enemigoCurrent.estado != Enemigo.FUERA && enemigoCurrent.estado != Enemigo.aniCAER)
					enemigoCurrent.escapar();
			}
		}
	}

	/**
	 * Draws by state; the world-space drawing sits between paintEscenario's translate(-scrollX)
	 * and the translate(scrollX) that undoes it.
	 */
	public synchronized void paint(Graphics g)
	{
		g.setClip(0,0,Kernel.instance.getWidth(),Kernel.instance.getHeight());


		switch(estado)
		{
		case stPLAY:
		case stMUERTA:
		case stFIN_NIVEL:

			paintEscenario(g);

			// Walkers still descending get a grey vertical line from the top of the play area down
			// to them.
			for( int i = 2; i >= 0; i--)
			{
				if(malillos[i].estado == Enemigo.aniDESCENDER)
				{
					g.setColor(0xC7C7C7);
					g.drawLine(malillos[i].x,yMapa,malillos[i].x,ySuelo+malillos[i].y-12);
				}
			}


			capa1.draw(g);

			capa2.draw(g);

			if( maloteEscena == 2 )
				if( malote.llevaMochila)
					malote.capaAuxiliar.draw(g);

			g.translate(scrollX,0);

			g.setClip(0,0,wScreen,hScreen);

			break;

		case stGAME_OVER:

			paintEscenario(g);
			capa1.draw(g);

			capa2.draw(g);

			g.translate(scrollX,0);

			if(gameover!=null)
				g.drawImage(gameover,App.wScreen-gameover.getWidth()>>1,App.hScreen-gameover.getHeight()>>1,20);

			break;

		case stPUNTOS:

			g.setColor(0x000000);
			g.fillRect(0,finYSuelo,Kernel.instance.getWidth(),hScreen-finYSuelo);

			graficos.drawSprite(g,spSCORE,20,yScore,0);
			graficos.drawSprite(g,spTIME,wScreen-20,yScore,0);

			paintScore(g,yScore+yScore2);

			break;

		case stPAUSA:

			paintEscenario(g);
			capa1.draw(g);

			capa2.draw(g);

			g.translate(scrollX,0);

			int yT = hScreen - font.fontHeight;

			g.setClip(0,0,wScreen,hScreen);

			g.setColor(0x000000);
			g.fillRect(0,finYSuelo,wScreen,hScreen-finYSuelo);

			int xT=mScreen - (font.stringWidth(options[0]) >> 1);

			for(int i=options.length-1; i >= 0; i--,yT-=font.fontHeight)
			{
				font.drawString(g, options[i],xT,yT, 16);
				if( i == opPausa)
					font.drawString(g, ">  ",xT,yT, 18);					
			}

			App.drawCommands(g);

			break;

		}

	}

	int hZonaJuego;

	/**
	 * Draws the status bar, score, energy bars and map, then leaves the clip on the play area and
	 * the origin shifted by -scrollX for the sprite layers.
	 */
	protected void paintEscenario(Graphics g)
	{
		//
		// Dibujamos la barra superior (Energía y Vidas)
		//

		g.setClip(0,0,App.wScreen,App.hScreen);

		g.setColor(0x000000);

		// The static frame and the lives icons are drawn only when repaint is set, after a resume,
		// a section show or the start of play.
		if(repaint)
		{
			g.fillRect(0,0,wScreen,hScreen);

			graficos.drawSprite(g,spENERGIA,mScreen,yStatusBar,0);

			graficos.drawSprite(g,spSCORE,20,yScore,0);
			graficos.drawSprite(g,spTIME,wScreen-20,yScore,0);
			graficos.drawSprite(g,spLIVES,mScreen,yStatusBar,0);
			graficos.drawSprite(g,spCARACHICA,mScreen,yStatusBar,0);
			graficos.drawSprite(g,spCARAMALO,mScreen,yStatusBar,0);

			for( int j = 0; j < chica.vidas; j++)
				graficos.drawSprite(g,spVIDAS,mScreen+(j<<3),yStatusBar,0);

			paintScore = true;
			repaint = false;
		}


		paintScore(g,yScore+yScore2);

		g.setColor(0x000000);
		g.setClip(0,0,App.wScreen,App.hScreen);

		// energia >> 8 pixels of the bar are blanked in black from its left end; 2406 blanks 9
		// pixels.
		g.fillRect(mScreen-App.wENERGIA,yEnergia,chica.energia>>8,hEnergia);

		if(maloteEscena == 2)
		{
			graficos.drawSprite(g,spENERGIA,mScreen+1,yStatusBar,1);
			// The boss bar is the same sprite drawn with flag 1 and is blanked from its right end.
			g.fillRect(mScreen+App.wENERGIA+1-(malote.energia>>8),yEnergia,malote.energia>>8,hEnergia);
		}

		g.setClip(0,0,App.wScreen,App.hScreen);
		graficos.drawSprite(g,spBARRA,mScreen,yStatusBar,0);


		// Scrolling is recomputed during painting, so scrollX and the map view follow the heroine
		// each redraw.
		scroll();

		mapa.paintSuelo(g,indiceSuelo,ySuelo);
		mapa.paint(g,0,yMapa);

		g.setClip(0,0,wScreen,hScreen);
		g.setClip(0,yMapa,wScreen,hZonaJuego);

		g.translate(-scrollX,0);
	}

	final byte separacionNumeros = 10;
	final short xTime = 230;
	final byte xScore = 20;
	final byte xScore2 = 88;
	final byte  yScore1 = 25;
	final byte  yScore2 = 16;

	final byte cifras = 7;

	final byte cifrasReloj = 3;

	/**
	 * Draws each digit as character '0' plus its value, from the units digit leftward in 10-pixel
	 * steps: score from x 88 down to 28, time from 20 pixels inside the right edge.
	 */
	protected void paintScore(Graphics g,int y)
	{
		int i = 0;

		for(int xN = xScore2; i < cifras;i++)
		{
			numeros.drawChar(g,(char)(cifrasScore[i] + 48),xN,y, 2);
			xN -= separacionNumeros;
		}

		i = 0;

		for(int xN = wScreen-xScore; i < cifrasReloj;i++)
		{
			numeros.drawChar(g,(char)(cifrasTime[i] + 48), xN,y,2);
			xN -= separacionNumeros;
		}

	}

	int anclaje,scrollX,topeX;
	int topeScroll,topeMapa;

	/**
	 * Eases an offset toward -20 while moving right, +20 while moving left and back to 0 when
	 * still, 2 pixels per call, so the view leads the heroine's direction.
	 */
	protected void scroll()
	{	

		if( chica.incX > 0)
		{
			if( anclaje > AnclaIzquierda )
				anclaje-=incAnclaje;
		}
		else if( chica.incX < 0)
		{
			if( anclaje < AnclaDerecha )
				anclaje+=incAnclaje;
		}
		else if(chica.incX == 0)
		{
			if(anclaje < 0)
				anclaje+=incAnclaje;
			if( anclaje > 0)
				anclaje-=incAnclaje;
		}

		// Centres the heroine shifted by the offset, clamped to 0..topeScroll.
		scrollX = chica.x - mScreen - anclaje;

		if(scrollX < 0)
			scrollX = 0;

		if(scrollX > topeScroll)
			scrollX = topeScroll;



		// The map moves at two thirds of the world scroll: scrollX 300 gives mapaX 200.
		mapaX = (short)((scrollX<<1)/3);

		mapa.setViewPoint(mapaX, 0, false);

	    // Offset of the floor strip inside its 32-pixel tile, 0 to -31.
	    indiceSuelo = (byte)-(mapa.x & 31);

	}

	/**
	 * Resets the random sources, boss entry tile, spawn counter, boss number and enemy type count
	 * for nivel. Level 4 is even but its boss enters at tile 10, soon after the start.
	 */
	protected void initLevel()
	{
		seudoAleatorio = MainMenu.getRandom();
		seudoAleatorioCuchilleros = MainMenu.getRandom();
		indiceAleatorio = 0;
		indiceAleatorioCuchilleros = 0;
		
		if((nivel & 1) == 0)
			tileAparicionMalote = 90;
		else
			tileAparicionMalote = 10;
		
		if(nivel == 4)
			tileAparicionMalote = 10;

		maloteEscena = 0;

		// A mayor valor, menos apariciones de malos por unidad de tiempo
		contadorMalos = frecuenciaMalos[dificultad][nivel];

		nMalote = nivel;
		if(nivel == 4)
			nMalote = 0;

		try
		{
			maxTipoMalos = (byte)tipoMalos[nivel].length;
		}
		catch(Exception e) {}
	}


	/**
	 * Scores and knocks down one enemy when the heroine's current attack reaches it: a punch
	 * (tipoGolpe 2) is 30, any other hit 25, plus 5 while jumping, so a jump kick earns 30.
	 */
	protected void golpeaMalo(Enemigo enemigoCurrent,Proyectil proyectil,byte ind)
	{

		if(chica.isHitting(enemigoCurrent))
		{
			if(chica.tipoGolpe == 2)
			{
				aumentaPuntos += PUNTOS_PUNCH;
				App.playFX(App.FX_PUNETAZO);
			}
			else
			{
				aumentaPuntos += PUNTOS_PATADA;
				App.playFX(App.FX_PATADA);
			}
			
			if(chica.salto > 0)
				aumentaPuntos += PUNTOS_SALTO;
			
			capa2.addAnimation(chica.animation,spIMPACTO,aniIMPACTO,chica.colisionX,chica.colisionY, 0,0,2);

			enemigoCurrent.estado = Enemigo.aniCAER;

			// A knife still in hand (stENMANO) is removed from capa2 under the same slot number.
			if(proyectil != null)
			{
				if(proyectil.estado == Proyectil.stENMANO)
				{
					proyectil.estado = Proyectil.stFUERA;
					capa2.removeSprite(ind);
				}	
			}

			chica.cogida = false;

			// The fall animation flag differs with the heroine's facing.
			if(chica.sentido == 0)
				capa1.changeAnimation(ind,enemigoCurrent.animation,Enemigo.aniCAER,65,0,2);
			else
				capa1.changeAnimation(ind,enemigoCurrent.animation,Enemigo.aniCAER,64,0,2);

		}
	}
	
	static final byte 
		PUNTOS_PATADA = 25,
		PUNTOS_PUNCH = 30,
		PUNTOS_SALTO = 5,
		PUNTOS_RELOJ = 2;



	/**
	 * Drops every walker that is grabbing the heroine and clears her grabbed flag.
	 */
	protected void liberaChica()
	{

		//
		// Los malillos dejan de agarrar a la chica si la ha soltado
		//

		for( int i=0; i < maxEnemigos; i++)
		{
			enemigoCurrent = malillos[i];

			if(enemigoCurrent != null)
			{
				if(enemigoCurrent.estado == Enemigo.aniCOGER)
				{
					enemigoCurrent.estado = Enemigo.aniCAER;

					if(enemigoCurrent.sentido != 0)
						capa1.changeAnimation(spMALILLO+i,enemigoCurrent.animation,Enemigo.aniCAER,65,0,2);
					else
						capa1.changeAnimation(spMALILLO+i,enemigoCurrent.animation,Enemigo.aniCAER,64,0,2);
				}
			}
		}

		colaDerecha = 0;
		colaIzquierda = 0;

		chica.cogida = false;
	}

	/**
	 * Points the heroine toward her level's exit and extends the exit mark 60 pixels that way.
	 */
	protected void fuerzaSalirChica()
	{
		if((nivel & 1)==0)
		{
			chica.sentido = 0;
			chica.incX = App.incChicaX;
			topeX+=60;
		}
		else
		{
			chica.sentido = 1;
			chica.incX = -App.incChicaX;
			topeX-=60;
		}

		chica.changeStatus(Chica.aniANDAR);
	}

    public static final byte
    
    	distAparicionMalos = 10;
    

	// Static variables
	
	public static byte hSuelo = 31; //Altura del suelo
	/**
	 * Limits and step in pixels for the scroll offset that scroll eases.
	 */
	public static final short AnclaIzquierda = -20;
	public static final short AnclaDerecha = 20;
	public static final short incAnclaje = 2;
	public static final byte hTile = 32;

	final byte hEnergia = 7;
	int yStatusBar;
	final byte yDespEnergia = -6;

	
    /**
     * @param bShow si la sección se muestra; si no, el juego queda en pausa
     */
    public void show(boolean bShow)
    {
    	// Hiding pauses the kernel, and every call also opens the pause menu, so a resumed game
    	// waits there.
    	Kernel.instance.keyStatus = 0;
    	Kernel.instance.pause(!bShow);
        repaint = true;
        
        maquinaEstados(stPAUSA);
        
    }

   

}
