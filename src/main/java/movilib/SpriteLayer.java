package movilib;

import javax.microedition.lcdui.Graphics;

/**
 * Slots of sprites that are animated, boxed and drawn together. Flags of an animation: bit 0 draws
 * mirrored; 16 and 32 hold the last frame and set status = 1; 64 does the same and then calls the
 * sprite's changeAnimation(). Without those flags the animation loops, or, when the .ani plays it
 * once, the sprite is hidden at its end.
 */
public class SpriteLayer
{
    public Sprite[] sprites;
    public int y0;

    public SpriteLayer(int slots)
    {
        sprites = new Sprite[slots];
    }

    public void addAnimation(ANIManager ani, int slot, int anim, int x, int y, int flags, int frame, int speed)
    {
        if (sprites[slot] == null)
        {
            sprites[slot] = new Sprite();
        }
        sprites[slot].x = x;
        sprites[slot].y = y;
        changeAnimation(slot, ani, anim, flags, frame, speed);
    }

    public void changeAnimation(int slot, ANIManager ani, int anim, int flags, int frame, int speed)
    {
        Sprite s = sprites[slot];
        if (s == null)
        {
            return;
        }
        s.animation = ani;
        s.anim = anim;
        s.flags = flags;
        s.currentFrame = (byte) frame;
        s.speed = (byte) speed;
        s.tick = 0;
        s.status = 0;
        s.visible = true;
    }

    public void nextFrame()
    {
        // Callbacks may empty slots or unload the whole layer, so nothing is kept across them.
        for (int i = 0; sprites != null && i < sprites.length; i++)
        {
            Sprite s = sprites[i];
            if (s == null || s.animation == null || s.anim < 0 || !s.visible)
            {
                continue;
            }
            if (++s.tick >= s.speed)
            {
                s.tick = 0;
                if (s.currentFrame + 1 < s.animation.frames(s.anim))
                {
                    s.currentFrame++;
                }
                else if (s.status == 0)
                {
                    if ((s.flags & (16 | 32 | 64)) != 0)
                    {
                        s.status = 1;
                        if ((s.flags & 64) != 0)
                        {
                            s.changeAnimation();
                        }
                    }
                    else if (s.animation.once(s.anim))
                    {
                        s.visible = false;
                    }
                    else
                    {
                        s.currentFrame = 0;
                    }
                }
            }
            boxes(s);
        }
    }

    // Coloca las cajas del frame actual en coordenadas de la capa, espejadas con el sprite
    private void boxes(Sprite s)
    {
        boolean on = s.visible && s.animation != null && s.anim >= 0;
        if (s.colision != null)
        {
            s.colision[2] = 0;
            if (on)
            {
                s.animation.box(s.anim, s.currentFrame, 0, s.colision, s.x, s.y, s.flags & 1);
            }
        }
        if (s.hit != null)
        {
            s.hit[2] = 0;
            if (on)
            {
                s.animation.box(s.anim, s.currentFrame, 1, s.hit, s.x, s.y, s.flags & 1);
            }
        }
    }

    public void draw(Graphics g)
    {
        for (int i = 0; i < sprites.length; i++)
        {
            Sprite s = sprites[i];
            if (s != null && s.visible && s.animation != null && s.anim >= 0)
            {
                s.animation.draw(g, s.anim, s.currentFrame, s.x, y0 + s.y, s.flags & 1);
            }
        }
    }

    public void removeSprite(int slot)
    {
        sprites[slot] = null;
    }

    public void removeAllSprites()
    {
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i] = null;
        }
    }

    public void unload()
    {
        sprites = null;
    }
}
