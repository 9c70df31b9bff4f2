package movilib;

/**
 * A sprite placed in a SpriteLayer. x is in layer coordinates and y is relative to the layer's y0
 * (0 is the floor, negative is up). The layer plays its animation and keeps its boxes up to date.
 */
public class Sprite
{
    public int x, y;
    // 0 mira a la derecha, 1 a la izquierda
    public byte sentido;
    public SPRManager sprman;
    public ANIManager animation;
    // Caja del cuerpo y caja de golpe {x, y, w, h}; sólo si el juego las reserva
    public short[] colision;
    public short[] hit;
    // Centro del último choque encontrado por isHitting
    public int colisionX, colisionY;
    public byte currentFrame;
    public byte speed;
    // 1 cuando una animación con flag de fin llegó a su último frame
    public byte status;

    // Animación en curso: número, flags, contador de ticks y visibilidad
    int anim = -1;
    int flags;
    int tick;
    boolean visible;

    /**
     * True when this sprite's hit box overlaps the other's body box; colisionX and colisionY are
     * then set to the middle of the overlap.
     */
    public boolean isHitting(Sprite other)
    {
        short[] c = other.colision;
        int x0 = Math.max(hit[0], c[0]);
        int x1 = Math.min(hit[0] + hit[2], c[0] + c[2]);
        int y0 = Math.max(hit[1], c[1]);
        int y1 = Math.min(hit[1] + hit[3], c[1] + c[3]);
        if (x0 >= x1 || y0 >= y1)
        {
            return false;
        }
        colisionX = (x0 + x1) >> 1;
        colisionY = (y0 + y1) >> 1;
        return true;
    }

    /**
     * Called by the layer when an animation played with flag 64 ends.
     */
    public void changeAnimation()
    {
    }

    public void unload()
    {
        anim = -1;
        animation = null;
        sprman = null;
    }
}
