/*
 * Cuts a tile sheet into 32-pixel tiles, reads a one-byte-per-cell map and draws the part of it
 * under a viewpoint clamped to the map, plus a floor strip built from single-pixel rows.
 * loadResources fills tiles and the floor rows, and load reads the map and resets the view.
 * setBounds sets the window size that the clamping and drawing rely on, so it must run before
 * load. doFrame advances contadorTileAnimado, which postRender reads in cave scenery to animate
 * empty cells over the base tiles that paint draws.
 */
package app;

import com.privedor.game.Kernel;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import movilib.SPRManager;

public class TileMap
{

    //Enumeración Tipos de Escenarios
    public static final byte scCUEVA = 2;
    public static final byte scBIBLIOTECA = 1;

    public static final int TILE_SIZE = 32;
    /**
     * Pixel-to-tile conversions shift by this instead of dividing by TILE_SIZE, so the two must
     * change together.
     */
    public static final int SHIFT = 5; // log2(TILE_SIZE)
    // Ancho del tile; estático, se lee también sin mapa cargado
    public static final int tileW = TILE_SIZE;

    // El mapa sólo usa 1 byte por tile, por lo tanto, el número máximo de 
    // tiles que puede llegar a tener sería 256
    public static final int MAX_MAP_SIZE = 1024;
    public static final int EMPTY = 0;
    public static final int SPIDER = 15;

    /**
     * Negated viewpoint, added to map pixel coordinates to get screen coordinates.
     */
    private int ox, oy;
    byte contadorTileAnimado;
    byte tipoEscenario;


    Image[] tiles;
    byte[] map = new byte[MAX_MAP_SIZE];
    int mapWidth, mapHeight;
    int mapPixelWidth, mapPixelHeight;
    int wWidth, wHeight, wWidth2, wHeight2;
    /**
     * Last viewpoint committed by setViewPoint; MAX_VALUE after loadResources so the next
     * comparison sees a change.
     */
    int old_x, old_y;
    int x, y;

    // methods here --------------------------------------------------------

    public void loadResources()
    {
        Image img;
        try
        {
            tipoEscenario = App.fondos[App.game.nivel];
            //CARGUEM T TOPOGRAFIA
            img = Image.createImage("/fase" + tipoEscenario + "_t.png");
            // Tile count is columns times rows of whole 32-pixel cells; for a 128x64 sheet that is
            // 4*2 = 8.
            int sprites = ((img.getWidth() >> SHIFT) * (img.getHeight() >> SHIFT));
            tiles = new Image[sprites];

            int n = 0;
            for (int i = 0; i < img.getHeight(); i += TILE_SIZE)
            {
                for (int j = 0; j < img.getWidth(); j += TILE_SIZE)
                {
                    tiles[n] = Image.createImage(TILE_SIZE, TILE_SIZE);
                    // Tiles are numbered row by row, so a map byte indexes the sheet left to
                    // right, top to bottom.
                    tiles[n++].getGraphics().drawImage(img, -j, -i, 0);
                }
            }
            img = null;
        }
        catch (Exception e)
        {
        }


        //Cargar el suelo
        loadSuelo("/suelo.dat", "/suelo" + tipoEscenario + ".pal", tipoEscenario);

        old_x = Integer.MAX_VALUE;
        old_y = Integer.MAX_VALUE;
    }

    public void freeResources()
    {
        //Liberar topografía
        for (int i = 0; i < tiles.length; i++)
            tiles[i] = null;
        // wWidth is zeroed below so the next setBounds stores the size even when it is unchanged.
        tiles = null;

        for (int i = 0; i < line.length; i++)
            line[i] = null;
        wWidth = wHeight = 0;
    }

    public void init()
    {
    }

    public void done()
    {
    }

    public void setBounds(int width, int height)
    {
        // Only a changed size is stored; the halves are kept alongside the full sizes.
        if (width != wWidth || height != wHeight)
        {
            wWidth = width;
            wWidth2 = width >> 1;
            wHeight = height;
            wHeight2 = height >> 1;
        }
    }
    // methods here --------------------------------------------------------

    public final int scrX(int x)
    {
        // With the view at x = 100, map x 130 lands on screen x 30.
        return ox + x;
    }

    public final int scrY(int y)
    {
        return oy + y;
    }

    public final byte getTile(int x, int y)
    {
        // Coordinates must lie inside the map in pixels; with mapWidth 20, (70, 40) reads cell
        // 1*20 + 2 = 22.
        return map[(y >> SHIFT) * mapWidth + (x >> SHIFT)];
    }

    public final int getTilePos(int x, int y)
    {
        return (y >> SHIFT) * mapWidth + (x >> SHIFT);
    }

    public boolean load(String tilemap)
    {
        try
        {
            InputStream is;
            if ((is = getClass().getResourceAsStream(tilemap)) == null)
            {
                // Only a missing resource gives false; read errors are printed and still return
                // true.
                return false;
            }
            // Width and height are one byte each, so each is 0 to 255, and their product must fit
            // MAX_MAP_SIZE.
            mapWidth = is.read();
            mapHeight = is.read();
            mapPixelWidth = mapWidth << SHIFT;
            mapPixelHeight = mapHeight << SHIFT;
            Kernel.readStreamData(is, map, 0, mapWidth * mapHeight);
            is.close();
            is = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Forces the view back to the map origin whatever the previous position was.
        setViewPoint(0, 0, true);

        return true;
    }

    private final void updateRect(Graphics g, int x, int y, int w, int h)
    {
        int i, j, n, xx, yy, I;

        if (w == 0 || h == 0)
        {
            return;
        }

        // clipRect intersects with the current clip, so drawing never spills outside the requested
        // rectangle.
        g.clipRect(x, y, w, h);
        int tx0 = (this.x + x) >> SHIFT;
        int ty0 = (this.y + y) >> SHIFT;
        // With this.x = 40, x = 0 and w = 240, tiles 1 to 8 are covered and the first is drawn at
        // screen x -8.
        int tx1 = (this.x + x + w - 1) >> SHIFT;
        int ty1 = (this.y + y + h - 1) >> SHIFT;
        int twidth = tx1 - tx0 + 1;
        int theight = ty1 - ty0 + 1;
        int incmapx = mapWidth - twidth;
        int xx0 = ox + (tx0 << SHIFT);
        int yy0 = oy + (ty0 << SHIFT);

        // pinta tiles
        I = ty0 * mapWidth + tx0;
        for (yy = yy0, j = theight; j != 0; j--)
        {
            for (xx = xx0, i = twidth; i != 0; i--)
            {
                if ((n = map[I++]) >= tiles.length)
                {
                    // Map values past the loaded tiles fall back to tile 0.
                    n = EMPTY;
                }
                g.drawImage(tiles[n], xx, yy, 0);
                xx += TILE_SIZE;
            }
            I += incmapx;
            yy += TILE_SIZE;
        }
    }

    int xEnemigo;
    int yEnemigo;
    byte map2[] = new byte[MAX_MAP_SIZE];

    private final void postRender(Graphics g)
    {
        int i, j, xx, yy, I;
        g.setClip(0, 0, wWidth, wHeight);
        int tx0 = this.x >> SHIFT;
        int ty0 = this.y >> SHIFT;
        int tx1 = (this.x + wWidth - 1) >> SHIFT;
        int ty1 = (this.y + wHeight - 1) >> SHIFT;
        int twidth = tx1 - tx0 + 1;
        int theight = ty1 - ty0 + 1;
        int incmapx = mapWidth - twidth;
        int xx0 = ox + (tx0 << SHIFT);
        int yy0 = oy + (ty0 << SHIFT);

        int n = 0;
        // Stays 0 unless a spider cell is visible; with several, the last one in row order wins.
        xEnemigo = 0;
        I = ty0 * mapWidth + tx0;
        for (yy = yy0, j = theight; j != 0; j--)
        {
            for (xx = xx0, i = twidth; i != 0; i--)
            {
                switch (tipoEscenario)
                {
                    case scBIBLIOTECA:
                    {
                        // pinta tiles animados
                        if (map[I] == EMPTY)
                        {
                            // In library scenery map2 holds a per-cell frame counter, bumped once
                            // per postRender call for each visible EMPTY cell. Counters 1 to 11
                            // draw tiles[counter >> 2], so tiles 0, 1 and 2; counter 5 draws tile
                            // 1. Counters 12 to 17 draw tile 2, 18 draws nothing and 19 to 23
                            // draw tile 1.
                            if (++map2[I] < 12)
                            {
                                g.drawImage(tiles[map2[I] >> 2], xx, yy, 0);
                            }
                            else if (map2[I] < 18)
                            {
                                g.drawImage(tiles[2], xx, yy, 0);
                            }
                            else if (map2[I] == 18)
                            {
                            }
                            else if (map2[I] < 24)
                            {
                                g.drawImage(tiles[1], xx, yy, 0);
                            }
                            else
                            {
                                // Counters 24 to 104 draw nothing; past 104 the counter is set to
                                // -1 so the next pass restarts at 0.
                                if (map2[I] > 104)
                                {
                                    map2[I] = -1;
                                }
                            }

                        }
                        break;
                    }
                    case scCUEVA:
                    {
                        // pinta tiles
                        if (map[I] == EMPTY)
                        {
                            // Since the cell is EMPTY this draws tiles[contadorTileAnimado],
                            // cycling tiles 0, 1, 2 as doFrame advances.
                            g.drawImage(tiles[map[I] + contadorTileAnimado], xx, yy, 0);
                        }
                        if (map[I] == TileMap.SPIDER)
                        {
                            xEnemigo = App.game.scrollX + xx;
                        }

                        break;
                    }
                    default:
                        break;
                }
                xx += TILE_SIZE;
                I++;
            }
            I += incmapx;
            yy += TILE_SIZE;
        }
    }

    /**
     * Mueve la vista del tilemap y guarda las coordenadas antiguas
     * @param x
     * @param y
     * @param painted
     */
    public final void setViewPoint(int x, int y, boolean painted)
    {
        // Bounds come from the map size minus the window, so a view never shows past the right or
        // bottom edge.
        x = MainMenu.limit(x, 0, mapPixelWidth - wWidth);
        y = MainMenu.limit(y, 0, mapPixelHeight - wHeight);
        this.x = x;
        this.y = y;
        ox = -x;
        oy = -y;

        int scroll_w, scroll_h;

        // A painted call always commits the position as the new old_x and old_y.
        if (painted)
        {
            scroll_w = scroll_h = 0;
        }
        else
        {
            // Moves are capped at the window size; an unchanged position returns early and keeps
            // old_x and old_y.
            scroll_w = Math.min(wWidth, Math.abs(old_x - x));
            scroll_h = Math.min(wHeight, Math.abs(old_y - y));
            if (scroll_w == 0 && scroll_h == 0)
            {
                return;   // no scroll
            }
        }

        old_x = x;
        old_y = y;
    }

    public final void paint(Graphics g, int mx, int posMapaBase)
    {
        g.translate(0, posMapaBase);
        updateRect(g, 0, 0, wWidth, wHeight);
        g.translate(0, -posMapaBase);
        // Only levels 2, 3 and 4 get the overlay pass, shifted right by mx; each translate is
        // undone after.
        switch (App.game.nivel)
        {
            case 2:
                g.translate(mx, posMapaBase);
                postRender(g);
                g.translate(-mx, -posMapaBase);
                break;

            case 3:
                g.translate(mx, posMapaBase);
                postRender(g);
                g.translate(-mx, -posMapaBase);
                break;

            case 4:
                g.translate(mx, posMapaBase);
                postRender(g);
                g.translate(-mx, -posMapaBase);
                break;

            default:
                break;
        }
    }

    public final void doFrame()
    {
        switch (tipoEscenario)
        {
            case scBIBLIOTECA:
            {
                // In library scenery the counter idles at 0, runs 1 to 10 once started, then
                // returns to 0.
                if (contadorTileAnimado > 0)
                {
                    contadorTileAnimado++;
                    if (contadorTileAnimado == 11)
                    {
                        contadorTileAnimado = 0;
                    }
                }
                else if ((System.currentTimeMillis() & 63) == 0)
                {
                    contadorTileAnimado = 1;
                }
                break;
            }
            case scCUEVA:
            {
                // Cave scenery cycles 0, 1, 2 on every frame.
                if (++contadorTileAnimado == 3)
                {
                    contadorTileAnimado = 0;
                }
                break;
            }
            default:
                break;

        }
    } //Fin del do Frame

    public static final int WIDTH = 240;
    public static final int LOOP = 16;
    /**
     * LOOP shifted left by 5, that is 512.
     */
    public static final int VEL = LOOP << 5;
    int base_x;
    Image[] line;

    public void loadSuelo(String imgName, String imgPaleta, byte tipoEscenario)
    {
        try
        {
            //Cargar la imagen
            SPRManager sprman = new SPRManager();
            Image img = sprman.loadIndexedImage(imgName, imgPaleta);
            sprman.unload();
            sprman = null;
            
            int anc = img.getWidth();
            // Centres a 240-wide view on the strip; a 272-wide image gives base_x = 16.
            base_x = (img.getWidth() - WIDTH) >> 1;
            line = new Image[img.getHeight()];
            int i = 0;
            // Every row but the last becomes its own one-pixel-high image so each can be shifted
            // separately.
            for (; i < img.getHeight() - 1; i++)
            {
                line[i] = Image.createImage(anc, 1);
                line[i].getGraphics().drawImage(img, 0, -i,0);
            }
            Image valdosa = Kernel.instance.loadImage("/base" + tipoEscenario + ".png");
            // The last entry is as tall as the base tile: the image's last row on top, base tiles
            // below from y = 1.
            line[i] = Image.createImage(anc, valdosa.getHeight());
            Graphics gr = line[i++].getGraphics();
            gr.drawImage(img, 0, -(i - 1),0);
            int ancVal = valdosa.getWidth();
            // Start is centred on the strip and left of 0; with anc 272 and ancVal 48 it is 112 %
            // 48 - 48 = -32, giving tiles at -32, 16, 64 and on to 256.
            for (int j = ((anc - ancVal) >> 1) % ancVal - ancVal; j < anc; j += ancVal)
            {
                gr.drawImage(valdosa, j, 1,0);
            }
            valdosa = null;
            img = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void paintSuelo(Graphics g, int x, int posMapaBase)
    {
        // Wraps x into 0 to 15 so the floor pattern repeats every LOOP pixels, even for negative
        // x.
        x %= LOOP;
        if (x < 0)
        {
            x += LOOP;
        }
        x <<= 8;
        // x is now fixed point with 8 fraction bits; each lower row shifts a little further, so
        // with x = 4 row 0 sits at 4 and row 16 at 9, before subtracting base_x.
        int inc = ((x + 256) / LOOP);
        for (int i = 0; i < line.length; i++)
        {
            g.drawImage(line[i], (x >> 8) - base_x, posMapaBase + i,0);
            x += inc;
        }
    }

    /**
     *  unload
     */
    protected void unload()
    {
        // Drops the map, the animation counters and the tiles; load and loadResources must run
        // again before drawing.
        map = null;
        map2 = null;
        for (int i = tiles.length - 1; i >= 0; i--)
            tiles[i] = null;
        tiles = null;
    }
}
