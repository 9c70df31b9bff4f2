/*
 * Runs the non-gameplay screens selected by tipo: a scripted intro cutscene, the ending cutscene
 * followed by scrolling credits, a level title card and a game-over screen. loadResources builds
 * the sprite layer, tile map and text for the chosen tipo, and it must run before initSection,
 * whose maquinaEstados call positions those sprites. Each doFrame counts contador down to advance
 * captions through nuevaFrase, checks the current estado for its exit condition, and moves sprites
 * and the camera. While transicion is set, paint first runs a ten-bar wipe, then hands off to the
 * painter for tipo. Keys skip to the game or the menu, or start the next level.
 */
package app;

import com.privedor.game.GameSection;
import com.privedor.game.Kernel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import movilib.ANIManager;
import movilib.BitmapFont;
import movilib.SPRManager;
import movilib.Sprite;
import movilib.SpriteLayer;

public class Intro extends GameSection
{
   String cadena;
   /**
    * cadenas holds every line of the scene's text file; cadenasMostrar holds the current caption
    * or the credits, already wrapped to screen width and drawn one entry per row.
    */
   String[] cadenas, cadenasMostrar;
   BitmapFont font;
   
   /**
    * Current cutscene state, one of the st constants; it is written only at the end of
    * maquinaEstados.
    */
   byte estado;
   /**
    * Slot indices shared by sprites, sprman, animation and the layer in the intro; several slots
    * share the same loaded resources.
    */
   public final static byte spCHICA = 5, spBOB = 2, spHEAD_BOB = 3, spSHIRT_BOB = 4, spMALO1 = 0, spMALO2 = 6, spMALO3 = 1, spMALO4 = 7;
   public final static byte stBEGIN = 0, stEN_ESCENA = 1, stQUIETOS = 2, stRODEAR = 3, stSECUESTRO = 4, stLIBERAR = 5, stEND = 6, stRESCATAR = 7, stENCUENTRO = 8, stBRONCA = 9, stGAME_OVER = 10;
   public final static byte spSENTADO = 0, spCABEZA_BOB = 1, spPANUELO = 6, spJANE = 3, spCABEZA_JANE = 4, spAFIRMA_JANE = 7;
   public final static byte aniJANE = 1, aniCABEZA_JANE = 2, aniAFIRMA_JANE = 3, aniBRAZO = 4, aniSENTADO = 5, aniCABEZA_BOB = 6, aniAFIRMA_BOB = 7, aniPANUELO = 8;
   /**
    * Values of frase at which doFrame leaves a state; frase0 is the first body line shown.
    */
   public final static byte frase0 = 4, fraseAndar = 6, frasePararse = 9, fraseSecuestro = 14, fraseLiberar = 16, fraseBronca = 13;
   /**
    * Frames left before nuevaFrase shows the next caption; it is set from the caption's length.
    */
   short contador;
   /**
    * Index into cadenas of the next body line to show; it is incremented after each caption.
    */
   byte frase;
   /**
    * One row per tipo giving the header line placed above each body line, indexed by frase -
    * frase0; e.g. the intro at frase 6 reads row 0 entry 2, so cadenas[2] heads the caption.
    */
   final byte cabeceraFrases[][] = {
      { 0, 0, 2, 1, 2, 1, 2, 3, 1, 2, 1, 1 },
      { 2, 1, 1, 1, 2, 1, 2, 1, 1, 2, 1, 2, 1, 2, 0, 0, 0 }
   };
   SpriteLayer capa;
   SPRManager [] sprman;
   ANIManager []animation;
   Sprite []sprites;
   /**
    * Per-slot x step that doFrame adds every frame.
    */
   int incX[];
   /**
    * Per-slot facing value passed to the layer when animations are set; slots 1 and 7 start at 1.
    */
   int sentido[] = { 0, 1, 0, 0, 0, 0, 0, 1 };
   final byte numSprites = 8;
   TileMap background;
   /**
    * Background view x, two thirds of scrollX so that the map scrolls slower than the sprites.
    */
   int mapaX;
   /**
    * Camera offset subtracted from sprite x while drawing cutscenes; on the game-over screen it is
    * instead the height of the closing black bands, growing by 2 per paint.
    */
   int scrollX;
   /**
    * Floor offset derived from mapaX each frame, between 0 and -31.
    */
   byte indiceSuelo;
   /**
    * Header image on the level card, game-over image on the game-over and credits screens.
    */
   Image gameover;
   /**
    * y of the first credit line inside the credits band; it starts at the band's bottom and falls
    * by 2 per paint.
    */
   short textScroll;
   /**
    * Widths of the ten wipe bars, each growing by wIncBARRA per paint.
    */
   byte wBarras[];
   /**
    * While true, paint draws the wipe and both keyPressed and doFrame do nothing.
    */
   boolean transicion;
   /**
    * pBarra is the first bar still opening and uBarra the last one started; both are held at 9.
    */
   byte nBarra, pBarra, uBarra;
   /**
    * Bars are dBARRA apart; the next bar starts once one reaches wBARRA, and a bar is done once it
    * passes dBARRA.
    */
   final byte wBARRA = 12, dBARRA = 24, wIncBARRA = 4;
   public byte tipo;
   public final static byte tipoINTRO = 0, tipoEND = 1, tipoLEVEL = 2, tipoGAMEOVER = 3, tipoCREDITS = 4;
   boolean muestraGameover;
   /**
    * Screen size cached by initSection.
    */
   int wScreen;
   int hScreen;
   /**
    * Top of the area below which paintTexts centres text.
    */
   int yText;
   final int xBobSentado = 448;
   final int y0 = 142;
   final int increX = 4;
   /**
    * Top edge of the credits scroll band.
    */
   final int yLibre = 167;
   /**
    * In the ending, once the spCHICA sprite passes this x the stRESCATAR state starts.
    */
   final int xPararJane = 408;
   
   /**
    * Sets the first caption index and starts the state machine at stBEGIN or stEND; the other
    * tipos have no cutscene. It uses sprites and background, so loadResources must already have
    * run.
    */
   public boolean initSection()
   {
      frase = frase0;
      switch (tipo)
      {
         case (tipoINTRO): maquinaEstados(stBEGIN); break;
         case (tipoEND): maquinaEstados(stEND); break;
      }
      wScreen = Kernel.instance.getWidth();
      hScreen = Kernel.instance.getHeight();
      return true;
   }
   
   public void endSection()
   {
   }
   
   /**
    * Loads what the current tipo needs and, except for game over, which returns early, arms the
    * bar wipe. An exception inside the switch is printed and the wipe still starts.
    */
   public void loadResources()
   {
      super.loadResources();
      System.gc();
      font = App.loadFont();
      try
      {
         switch (tipo)
         {
            case (tipoINTRO):
               App.setCommands(App.SK_BACK | App.SK_SKIP);
         	   cadenas = MainMenu.loadLines("/intro.txt",null,0,null);
               background = new TileMap();
               background.load("/intro.fix");
               loadBack();
               
	   		   capa = new SpriteLayer(numSprites);
	   		   capa.y0 = y0;
	   		   byte idxAni=0;
	   		   sprman = new SPRManager[numSprites];
               animation = new ANIManager[numSprites];
	   		   sprites = new Sprite[numSprites];
               
               //CHICA
               sprman[spCHICA] = new SPRManager().load("/chica.s");
               animation[spCHICA] = new ANIManager().load("/chica.ani", sprman[spCHICA]);
               
               //BOB CON KARATE.PNG
               sprman[spBOB] = new SPRManager().load("/karate.s","/cacha0.pal", 0, 8);
               animation[spBOB] = new ANIManager().load("/karate.ani", sprman[spBOB]);

               //CAPAS EN INTRO.PNG
               sprman[spJANE] = new SPRManager().load("/intro.s");
               animation[spJANE] = new ANIManager().load("/intro.ani", sprman[spJANE]);
               
               // Slot spCABEZA_JANE (the same index as spSHIRT_BOB) reuses the spJANE sheet and
               // animations instead of loading them twice.
               sprman[spCABEZA_JANE] = sprman[spJANE];
               animation[spCABEZA_JANE] = animation[spJANE];
               
               //MALOS
               sprman[spMALO1] = new SPRManager().load("/m0.s",0,6);
               animation[spMALO1] = new ANIManager().load("/m0.ani", sprman[spMALO1]);
               
               // Slots 1, 6 and 7 share the m0 resources of spMALO1, so all eight slots end up
               // with a manager and an animation set.
               sprman[spAFIRMA_JANE] = sprman[spPANUELO] = sprman[spCABEZA_BOB] = sprman[spMALO1];
               animation[spAFIRMA_JANE] = animation[spPANUELO] = animation[spCABEZA_BOB] = animation[spMALO1];
               
               incX = new int[numSprites];
               
               // Creates every sprite, registers it in the layer slot of the same index and
               // attaches a starting animation, placed one tile width left of the sprite's current
               // x.
               for (byte i=0; i < numSprites; i++)
               {
                  sprites[i] = new Sprite();
                  capa.sprites[i] = sprites[i];
                  idxAni = 1;
                  switch (i)
                  {
                     case spBOB:
                        capa.addAnimation(animation[i], i, idxAni, sprites[i].x - background.tileW, sprites[i].y, 0, 0, 2);
                        break;
                        
                     case spJANE:
                        capa.addAnimation(animation[i], i, idxAni, sprites[i].x - background.tileW, sprites[i].y, 0, 0, 2);
                        break;
                        
                     case spSHIRT_BOB:
                        idxAni = 3;
                        // spSHIRT_BOB draws animation 3 from the spJANE set and takes its x from
                        // the spJANE sprite.
                        capa.addAnimation(animation[spJANE], i, idxAni, sprites[spJANE].x - background.tileW, sprites[i].y, sentido[i], 0, 2);
                        break;
                     case spCHICA:
                        idxAni = 1;
                        // spCHICA starts at a fixed x instead of one taken from its sprite.
                        capa.addAnimation(animation[i], i, idxAni, -background.tileW + 100, 0, 0, 0, 2);
                        break;
                     default:
                        capa.addAnimation(animation[i], i, idxAni, sprites[i].x - background.tileW, sprites[i].y, sentido[i], 0, 2);
                        break;
                  }
        		}
            break;
            case (tipoEND):
               // The ending uses nine slots but loads only slot 0 and spCHICA; slots 0, 1 and 6
               // show end.ani animations at xBobSentado, and the other slots get a sprite with no
               // animation.
               capa = new SpriteLayer(9);
               capa.y0 = y0 - 8;
               cadenas = MainMenu.loadLines("/end.txt",null,0,null);
               App.game.nivel = 1;
               background = new TileMap();
               background.load("/end.fix");
               loadBack();
               
	   		   sprman = new SPRManager[9];
               animation = new ANIManager[9];
               sprman[0] = new SPRManager().load("/end.s");
               animation[0] = new ANIManager().load("/end.ani", sprman[0]);
                  
               sprman[spCHICA] = new SPRManager().load("/chica.s");
               animation[spCHICA] = new ANIManager().load("/chica.ani", sprman[spCHICA]);
               
               sprites = new Sprite[9];
               
               incX = new int[9];
               for (byte i=0; i <= 8; i++)
               {
                  sprites[i] = new Sprite();
                  capa.sprites[i] = sprites[i];
                  idxAni = 1;
                  switch (i)
                  {
                     case 0:
                        idxAni = 5;
                        capa.addAnimation(animation[0], i, idxAni, xBobSentado, 0, 1, 0, 2);
                        break;
                     case 1:
                        idxAni = 6;
                        capa.addAnimation(animation[0], i, idxAni, xBobSentado, 0, 1, 0, 2);
                        break;
                     case 5:
                        idxAni = 1;
                        capa.addAnimation(animation[i], i, idxAni, -background.tileW + 100, 0, 0, 0, 2);
                        break;
                     case 6:
                        idxAni = 8;
                        capa.addAnimation(animation[0], i, idxAni, xBobSentado, 0, 1, 0, 2);
                        break;
                  }
        		}
            break;
            case (tipoLEVEL):
               gameover = Kernel.instance.loadImage("/interfase.png");
         	   String[] cadenasLeer = MainMenu.loadLines("/niveles.txt",null,0,null);
               // Replaces entry 0 with a title: App.game.textos[0], the 1-based level number, a
               // blank line and the entry whose index equals nivel; e.g. nivel 2 gives the number
               // 3 followed by entry 2.
               cadenasLeer[0] = App.game.textos[0] + " " + (App.game.nivel + 1)  + "\n\n" + cadenasLeer[App.game.nivel];
               cadenasMostrar = MainMenu.loadLines(null, font, App.wScreen, cadenasLeer[0]);
               // The title text is centred in the space below the header image.
               yText = gameover.getHeight();
               break;
            // Game over skips the wipe: transicion stays false and wBarras is not created.
            case (tipoGAMEOVER):
               transicion = false;
               gameover = Kernel.instance.loadImage("/gameover.png");
               scrollX = 0;
               return;
         }
        }catch(Exception err){err.printStackTrace();}
      // Every other tipo starts a fresh wipe from zero-width bars.
      wBarras = new byte[10];
      for (byte i=0; i < wBarras.length; wBarras[i++]=0);
      transicion = true;
      nBarra = pBarra = uBarra = 0;
   }
   
   /**
    * Prepares the tile map at 240 by 128, viewed from the origin, and sets yText to four tile
    * widths so that captions centre below that band.
    */
   protected void loadBack()
   {
      if (background != null)
      {
         background.loadResources();
         background.setBounds(240, 128);
         background.setViewPoint(0,0,true);
         yText = background.tileW << 2;
      }
   }
   
   /**
    * Drops everything this section loaded and nulls the references so the final gc can reclaim
    * them. Each part is null-checked first, so this also runs after a game-over load, which
    * creates no layer or map.
    */
   public void freeResources()
   {
      super.freeResources();
      try
      {
         font = null;
         if (capa != null)
         {
            capa.removeAllSprites();
      		capa.unload();
          	capa = null;
      	}
      	if (animation != null)
         {
      	   for (byte i=0; i < animation.length; i++)
         	{
         	   if (animation[i] != null)
               {
         		   animation[i].unload();
           		animation[i] = null;
               sprman[i].unload();
           		sprman[i] = null;
         	   }
         	}
      	animation = null;
         sprman = null;
         }
         if (background != null)
            background.unload();
         background = null;
         gameover = null;
         cadena = null;
         if (cadenas != null)
          for (byte i=(byte)(cadenas.length - 1); i >= 0; cadenas[i--] = null);
         cadenas = null;
         if (cadenasMostrar != null)
          for (byte i=(byte)(cadenasMostrar.length - 1); i >= 0; cadenasMostrar[i--] = null);
         cadenasMostrar = null;
      }catch(Exception err){err.printStackTrace();}
     	System.gc();
   }
   
   /**
    * While the wipe runs, repaints the whole screen once per active bar, each time clipped to that
    * bar, so the new screen is revealed in vertical strips that start from left to right.
    */
   public void paint(Graphics g)
   {
      try
      {
         if (transicion)
         {
            for (int i = pBarra; i <= uBarra; i++)
            {
               // Bar i covers the wBarras[i] pixels left of x = (i+1) * dBARRA; e.g. bar 0 at
               // width 8 clips x 16 to 24. The clip uses the width from before this paint's
               // growth.
               g.setClip(dBARRA + i * dBARRA - wBarras[i], 0, wBarras[i], App.hScreen);
               wBarras[i] += wIncBARRA;
               // When a bar reaches wBARRA, on its third paint, the next bar starts; uBarra is
               // held at the last of the ten bars.
               if (wBarras[i] == wBARRA)
               {
                  uBarra++;
                  if (uBarra == 10)
                     uBarra = 9;
               }
               // Past dBARRA a bar is fully open and leaves the range; once the tenth bar
               // finishes, the wipe ends.
               if (wBarras[i] > dBARRA)
               {
                  pBarra++;
                  if (pBarra > 9)
                  {
                     transicion = false;
                     pBarra = 9;
                  }
               }
               switch (tipo)
               {
                  case (tipoLEVEL):paintLevel(g); break;
                  case (tipoGAMEOVER): paintGameOver(g); break;
                  default: paintImage(g); break;
               }
            }
            // Restores the full clip that the bars narrowed.
            g.setClip(0, 0, App.wScreen, App.hScreen);
         }
         else
         {
      	   switch (tipo)
      	   {
      	      case (tipoLEVEL): paintLevel(g); break;
      	      case (tipoGAMEOVER): paintGameOver(g); break;
      	      case (tipoCREDITS): paintCredits(g); break;
      	      // The soft-key commands are drawn only after the wipe, and only on the cutscene
      	      // screens.
      	      default: paintImage(g); App.drawCommands(g); break;
      	         
      	   }
         }
      }catch(Exception err){err.toString();}
   }
   
   /**
    * Scrolls the wrapped credits up through the band from yLibre to the screen bottom, 2 pixels
    * per paint. Once textScroll is negative, lines already gone are skipped: with fontHeight 10
    * and textScroll -25, indice is 2 and the first drawn line sits at -5.
    */
   protected void paintCredits(Graphics g)
   {
      int yTope = hScreen - yLibre;
      g.setClip(0, yLibre, wScreen, yTope);
      g.setColor(0x0);
      g.fillRect(0, yLibre, wScreen, yTope);
      g.translate(0, yLibre);
      int yT = textScroll, indice = 0;
      if (textScroll < 0)
      {
         yT = textScroll % font.fontHeight;
         indice = -textScroll / font.fontHeight;
      }
      // After the last line has scrolled past, tipo changes so that the next paint draws the
      // game-over screen from scrollX 0.
      if (indice >= cadenasMostrar.length)
      {
         tipo = tipoGAMEOVER;
         scrollX = 0;
         return;
      }
      for (;yT < yTope && indice < cadenasMostrar.length; yT += font.fontHeight, indice++)
         font.drawString(g, cadenasMostrar[indice], wScreen >> 1, yT, Graphics.HCENTER);
      textScroll  -= 2;
      g.translate(0, -yLibre);
   }
   
   /**
    * Closes two black bands over the game-over image, one growing down from the top and one
    * growing up from yS (four tile widths plus 39), each scrollX tall and growing by 2 per paint.
    */
   protected void paintGameOver(Graphics g)
   {
      int xS = 0, yS = (background.tileW << 2) + 39;
      g.setColor(0x0);
      g.fillRect(0, 0, wScreen, scrollX);
      g.fillRect(xS, yS - scrollX, wScreen, scrollX);
      // The shift binds after the subtraction, so the image top is at (yS - height) / 2, which
      // centres it above yS.
      g.drawImage(gameover, wScreen >> 1, yS - gameover.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
      scrollX += 2;
   }
   
   /**
    * Fills the screen black, draws the header image at the top and centres the level title text
    * beneath it.
    */
   public void paintLevel(Graphics g)
   {
      g.setColor(0x0);
      g.fillRect(0, 0, Kernel.instance.getWidth(), Kernel.instance.getHeight());
      g.drawImage(gameover, App.mScreen, 0, Graphics.HCENTER | Graphics.TOP);
      g.setColor(0x0);
      g.fillRect(0, gameover.getHeight(), Kernel.instance.getWidth(), Kernel.instance.getHeight() - gameover.getHeight());
      paintTexts(g);
   }
   
   /**
    * Centres the block of lines between yText and hScreen; e.g. with hScreen 320, yText 64 and
    * three 16-pixel lines, the block starts at (384 - 48) / 2 = 168.
    */
   protected void paintTexts(Graphics g)
   {
      int yT = ((hScreen + yText) - cadenasMostrar.length * font.fontHeight) >> 1;
      for (int i=0; i < cadenasMostrar.length; i++)
      {
         font.drawString(g, cadenasMostrar[i], Kernel.instance.getWidth() >> 1, yT, Graphics.HCENTER);
         yT += font.getHeight();
      }
   }
   
   /**
    * Draws one cutscene frame: the map, the floor, then the sprite layer shifted left by scrollX,
    * then the caption on top.
    */
   public void paintImage(Graphics g)
   {
      try
      {
         g.setColor(0x0);
         g.fillRect(0, 0, wScreen, hScreen);
         
         int w = g.getClipWidth();
         int h = g.getClipHeight();
         int xc = g.getClipX();
         int yc = g.getClipY();
   
         background.paint(g,0,0);
         // Restores the clip saved above, either a wipe bar or the screen, so the floor and
         // sprites stay inside it even if the map painting changed the clip.
         g.setClip(xc, yc, w, h);
         background.paintSuelo(g, indiceSuelo, background.tileW << 2);
         g.translate(-scrollX, 0);
         capa.draw(g);
         g.translate(scrollX, 0);
         paintTexts(g);
         }catch(Exception err){err.printStackTrace();}
   }
   
   /**
    * Ignores input during the wipe. Fire, the left soft key or A skip the intro into a new game or
    * start the level; on game over they count only once the bands pass half the screen height,
    * then return to the menu and open name entry for a record score. The right soft key leaves
    * either cutscene for the menu.
    */
   public void keyPressed(int keyCode)
   {
      if (transicion)
         return;
      if (keyCode == Kernel.instance.keyMap[Kernel.K_CFIRE] 
      || keyCode == Kernel.instance.keyMap[Kernel.K_SK_LEFT]
      || keyCode == Kernel.instance.keyMap[Kernel.K_A])
         switch (tipo)
         {
            case (tipoINTRO): App.game.maquinaEstados(Game.stNEW_GAME); break;
            case (tipoGAMEOVER):
               if (scrollX > (hScreen >> 1))
               {
                  Kernel.instance.setGameSection(App.mainMenu);
                  if (MainMenu.isRecord(App.game.puntos))
                     App.mainMenu.enterName();
               }
            break;
            case (tipoLEVEL): App.game.maquinaEstados(Game.stPLAY); break;
         }
      else if (keyCode == Kernel.instance.keyMap[Kernel.K_SK_RIGHT])
         switch (tipo)
         {
            case (tipoINTRO):
            case (tipoEND):
               Kernel.instance.setGameSection(App.mainMenu);
            break;
         }
   }
   
   /**
    * Advances one cutscene frame. It does nothing during the wipe, on the level card, or once
    * estado is stGAME_OVER, because the credits scroll inside paint.
    */
   public void doFrame()
   {
      if (transicion || estado == stGAME_OVER)
         return;
      if (tipo == tipoLEVEL)
         return;
      // When the caption timer runs out the next line is shown; several states wait for the frase
      // value this produces.
      if (--contador <= 0)
         nuevaFrase();
   	switch (estado)
   	{
         case (stBEGIN):
   	     	// frase is the next line to show, so it equals fraseAndar once line fraseAndar - 1 has
   	     	// been shown.
   	     	if (frase == fraseAndar) //Ya está el sprite en su posición
      		  maquinaEstados(stEN_ESCENA);
         break;
   	   
         case (stEN_ESCENA): 
      		if (frase == frasePararse)
      		   maquinaEstados(stQUIETOS);
         break;
   	     
   		case (stQUIETOS): 
   		   // Waits until spMALO1 is within 40 pixels left of spBOB; resetting contador on every
   		   // frame holds the current caption until then.
   		   if (sprites[spMALO1].x > (sprites[spBOB].x - 40))
   		      maquinaEstados(stRODEAR);
   		   contador = 5;
         break;
   		
         case (stRODEAR): 
      		if (frase == fraseSecuestro)
      		   maquinaEstados(stSECUESTRO);
         break;
   		
   		case (stSECUESTRO):
            if (frase == fraseLiberar)
               maquinaEstados(stLIBERAR);
         break
         ;
   		
         case (stEND): 
            if (sprites[spCHICA].x > xPararJane)
               maquinaEstados(stRESCATAR);
         break;

   		case (stRESCATAR): 
            // Waits for the layer to report status 1 for the spCHICA sprite.
            if (sprites[spCHICA].status == 1)
               maquinaEstados(stENCUENTRO);
         break;
   
   		case (stENCUENTRO):
            if (frase == fraseBronca)
               maquinaEstados(stBRONCA);
         break;
      }
      
   	switch (tipo)
   	{
   	   case (tipoINTRO):
            capa.nextFrame();
      		for (byte i=0; i < numSprites; i++)
      			sprites[i].x += incX[i];
      		// The camera follows spBOB only while it moves right and before stSECUESTRO, keeping
      		// it at screen centre, and the map moves two thirds as far; e.g. width 240 and x 180
      		// give scrollX 60 and mapaX 40.
      		if (incX[spBOB] > 0 && estado < stSECUESTRO)
      		{
      		   if (sprites[spBOB].x > Kernel.instance.getWidth() >> 1)
   		      {
   		         scrollX = sprites[spBOB].x - (Kernel.instance.getWidth() >> 1);
   		   	   mapaX = (scrollX << 1) / 3;
            	   background.setViewPoint( mapaX, 0, false);
      		   }
      		   else
   		         scrollX = mapaX = 0;
      		}
      		break;
   	    case (tipoEND):
            capa.nextFrame();
            
            sprites[spCHICA].x += incX[spCHICA];
      		// In the ending the camera follows only spCHICA, once it passes the screen centre.
      		if (sprites[spCHICA].x > (Kernel.instance.getWidth() >> 1))
            {
      		   scrollX = sprites[spCHICA].x - (Kernel.instance.getWidth() >> 1);
      		   mapaX = (scrollX << 1) / 3;
      		   background.setViewPoint(mapaX, 0, false);
            }
      		break;
   	}
   	
   	// The floor pattern repeats every 32 pixels; mapaX 40 gives -8.
   	indiceSuelo = (byte)-(mapaX % 32);
   }
   
   /**
    * Enters a state by setting positions, speeds and animations for the sprites involved, then
    * records nextEstado in estado.
    */
   protected void maquinaEstados(int nextEstado)
   {
   	byte idxAni = 0;
   	switch (nextEstado)
   	{
   		case (stBEGIN):
   			// The spBOB, spSHIRT_BOB and spHEAD_BOB slots start together, one tile width left of x
   			// 0.
   			sprites[spBOB].x = sprites[spSHIRT_BOB].x = sprites[spHEAD_BOB].x = -background.tileW;
   			sprites[spBOB].y = sprites[spSHIRT_BOB].y = sprites[spHEAD_BOB].y = -10;
   			//Chica al lado izquierdo de Bob
   			sprites[spCHICA].x = sprites[spBOB].x - 30;
   			nuevaFrase();
   		break;
   		
   		case (stEN_ESCENA):
   		   //La pantalla está en su posición
   			sprites[spBOB].x = sprites[spSHIRT_BOB].x = sprites[spHEAD_BOB].x = sprites[spCHICA].x + 30;
   			// Starts every slot walking right at 2 pixels a frame, and places the four spMALO
   			// slots a screen width plus two tiles to either side of spBOB, the outer ones 20
   			// pixels further out.
   			for (byte i=0; i < numSprites; this.incX[i++] = 2);
   			sprites[spMALO2].x = sprites[spBOB].x - (wScreen + (background.tileW << 1) + 20);
   			sprites[spMALO1].x = sprites[spBOB].x - (wScreen + (background.tileW << 1));
   			sprites[spMALO4].x = sprites[spBOB].x + wScreen + 20 + (background.tileW << 1);
   			sprites[spMALO3].x = sprites[spBOB].x + wScreen + (background.tileW << 1);

   			sprites[spMALO1].y = sprites[spMALO3].y = sprites[spBOB].y;
   			sprites[spMALO2].y = sprites[spMALO4].y = sprites[spCHICA].y;
   		break;
   		
   		case (stQUIETOS):
   			try
   			{
   			capa.changeAnimation(spCHICA, animation[spCHICA], aniCABEZA_JANE, 0, 0, 2);
   			capa.changeAnimation(spBOB, animation[spBOB], aniAFIRMA_BOB, 0, 0, 2);
   			capa.changeAnimation(spHEAD_BOB, animation[spHEAD_BOB], aniCABEZA_JANE, 0, 0, 2);
   			capa.changeAnimation(spSHIRT_BOB, animation[spSHIRT_BOB], aniBRAZO, 0, 0, 2);
   			}catch(Exception err){err.printStackTrace();}
     		// The central group stops while the left pair closes in at increX and the right pair
     		// at -increX, so spBOB is approached from both sides.
     		incX[spCHICA] = incX[spBOB] = incX[spHEAD_BOB]= incX[spSHIRT_BOB] = 0;
     		incX[spMALO2] = incX[spMALO1] = increX;
            incX[spMALO3] = incX[spMALO4] = -increX;
   		break;
   		
   		case (stRODEAR):
   			// The four spMALO slots stop; spMALO2 gets a different animation from the others, all
   			// taken from the spMALO2 set.
   			for (byte i=0; i < numSprites; i++)
   			{
   				if (i == spBOB || i == spSHIRT_BOB || i == spHEAD_BOB || i == spCHICA)
   					continue;
   				incX[i] = 0;
   				if (i == spMALO2)
   			   		capa.changeAnimation(i, animation[spMALO2], spPANUELO, sentido[i] + 32, 0, 2);
                else
                    capa.changeAnimation(i, animation[spMALO2], spAFIRMA_JANE, sentido[i], 0, 2);
      		}
      	break;
      	
      	case (stSECUESTRO):
      		// Every slot except spMALO2 and spCHICA turns to facing 0 and walks right at 2; the
      		// camera stops following from this state on.
      		for (byte i=0; i < numSprites; i++)
      		{
      			if (i == spMALO2 || i == spCHICA)
      				continue;
      			incX[i] = 2;
      			sentido[i] = 0;
      			switch (i)
      			{
      				case (spBOB):
      					capa.changeAnimation(i, animation[i], aniJANE, sentido[i], 0, 2);
					break;
					case (spSHIRT_BOB):
						idxAni = aniAFIRMA_JANE;
      					capa.changeAnimation(i, animation[i], idxAni, sentido[i], 0, 2);
					break;
					case (spHEAD_BOB):
						idxAni = aniJANE;
      					capa.changeAnimation(i, animation[i], idxAni, sentido[i], 0, 2);
					break;
					default:
						idxAni = aniJANE;
      					capa.changeAnimation(i, animation[i], idxAni, sentido[i], 0, 2);
					break;
      			}
      		}
      	break;
      	
      	case (stLIBERAR):
      		// Doubles the time left on the current caption.
      		contador <<= 1;
      		// spMALO2 walks left at half of increX, facing 1.
      		incX[spMALO2] = -(increX >> 1);
      		sentido[spMALO2] = 1;
      		capa.changeAnimation(spMALO2, animation[spMALO2], aniJANE, sentido[spMALO2], 0, 2);
      	break;
      	
      	case (stEND):
   			//fuera de la pantalla, a la izquierda
   			sprites[spCHICA].x = -background.tileW;
      		// spCHICA enters from the left at increX - 1, which is 3 pixels a frame.
      		incX[spCHICA] = increX - 1;
      		nuevaFrase();
      	break;

      	case (stRESCATAR):
      		incX[spCHICA] = 0;
      		sprites[spCHICA].sentido = 0;
      		capa.changeAnimation(spCHICA, animation[spCHICA], 13, sentido[spCHICA] + 16, 0, 2);
         break;

      	case (stENCUENTRO):
            // Replaces layer slots 6 and spCHICA with two end.ani animations in slots 3 and 4, at
            // the spCHICA sprite's x.
            capa.removeSprite(6);
            capa.removeSprite(spCHICA);
            capa.addAnimation(animation[0], 3, 1, sprites[spCHICA].x, 0, 0, 0, 2);
            capa.addAnimation(animation[0], 4, 2, sprites[spCHICA].x, 0, 0, 0, 2);
         break;

      	case (stBRONCA):
            // Swaps slots 4 and 1 for new end.ani animations and adds slot 6; slot 1 goes back to
            // xBobSentado.
            capa.removeSprite(4);
            capa.removeSprite(1);
            capa.addAnimation(animation[0], 4, 3, sprites[spCHICA].x, 0, 0, 0, 2);
            capa.addAnimation(animation[0], 6, 4, sprites[spCHICA].x, 0, 0, 0, 2);
            capa.addAnimation(animation[0], 1, 7, xBobSentado, 0, 1, 0, 2);
         break;

      	case (stGAME_OVER):
            // Starts the credits: tipo becomes tipoCREDITS so that paint scrolls them, and this
            // estado stops doFrame.
            cadenasMostrar = MainMenu.loadLines("/credits.txt", font, App.wScreen, null);
            gameover = Kernel.instance.loadImage("/gameover.png");
            textScroll = (short)(hScreen - yLibre);
            muestraGameover = false;
            tipo = tipoCREDITS;
            scrollX = 0;
         break;
   	}
   	estado = (byte)nextEstado;
   }
   
   /**
    * Shows the next caption: the header line from cabeceraFrases, a blank line and body line
    * frase, wrapped to screen width. It stays up for length * 5 / 4 frames, e.g. 50 frames for 40
    * characters. Any exception is swallowed, and cadenasMostrar changes only after wrapping
    * succeeds.
    */
   protected void nuevaFrase()
   {
      try
      {
         // Running out of lines ends the scene: the intro hands control to App.game state
         // stNEW_GAME, and the ending goes on to the credits.
         if (frase >= cadenas.length)
         {
            if (tipo == tipoINTRO)
               App.game.maquinaEstados(Game.stNEW_GAME);
            else
               maquinaEstados(stGAME_OVER);
            return;
         }
         cadena = cadenas[cabeceraFrases[tipo][frase - frase0]] + "\n\n" + cadenas[frase];
         contador = (short)( (cadena.length() * 5) >> 2);
         cadenasMostrar = MainMenu.loadLines(null, font, App.wScreen, cadena );
         frase++;
      }catch(Exception err){}
   }
   
   /**
    * Hiding the section pauses the kernel and showing it resumes it; the key state is cleared in
    * both cases.
    */
   public void show(boolean bShow)
   {
      Kernel.instance.keyStatus = 0;
      Kernel.instance.pause(!bShow);
   }
   
}
