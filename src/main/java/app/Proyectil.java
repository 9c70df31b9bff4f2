/*
 * Handles a knife held or thrown by an enemy: it is drawn in capa2 slot indice, and indice-1 is
 * its owner's position in the game's cuchilleros array. init puts it in hand, lanzar sends it
 * flying and doFrame moves it each frame. Once it leaves the screen or hits chica,
 * reasignarEnemigo returns it to its owner or removes it.
 */
package app;

import movilib.ANIManager;
import movilib.SPRManager;
import movilib.Sprite;

public class Proyectil extends Sprite {
    public static final byte stFUERA = 0;
    public static final byte stENMANO = 1;
    public static final byte stVOLANDO = 2;
    public static final byte stBORRAR=3;

    public static final byte aniCUCHILLO_ESPERA = 9;
    public static final byte aniCUCHILLO_VUELO = 10;
    public static final byte aniCUCHILLO_AGACHADO = 11;
    public static final byte aniCUCHILLO_ANDAR = 12;

    public final static byte tipoCUCHILLO = 1;
    public final static byte tipoBOOMERANG = 2;

    /**
     * stFUERA makes doFrame skip the projectile entirely.
     */
    byte estado = stFUERA;
    byte indice;
    byte tipo;
    byte estadoAnim;
    int incX;
    Chica chica;

    public Proyectil() {
        super();
        colision = new short[4];
        hit = new short[4];
        chica = App.game.chica;
    }


    protected void changeStatus(byte estadoAnim){
        this.estadoAnim=estadoAnim;
        App.game.capa2.changeAnimation(
                indice,
                animation,
                estadoAnim,
                sentido,
                0,
                2);

    }

    protected void init(SPRManager sprman, ANIManager animation, byte indice, int x, int y, int incX, int sentido) {
        this.indice = indice;
        this.sprman = sprman;
        this.animation = animation;
        this.x = x;
        this.y = y;
        this.incX = incX;
        this.sentido = (byte) sentido;
        estado = stENMANO;
    }

    protected void lanzar(int sentido, int y) {
        if (sentido == 0) {
            incX = App.vCuchillo;
        } else {
            incX = -App.vCuchillo;
        }
        this.y = y;
        tipo = tipoCUCHILLO;
        estado = stVOLANDO;
    }

    protected void doFrame() {
        if (estado == stFUERA) {
            return;
        }
        // Moves even while in hand; reasignarEnemigo sets incX to 0 then.
        x += incX;

        if (estado == stVOLANDO) {
            switch (tipo) {
                case tipoCUCHILLO:
                    // A flying knife is dropped once it passes the visible span
                    // scrollX..scrollX+wScreen in its direction of travel, or when it hits chica.
                    if ((x < App.game.scrollX && incX < 0) || (x > App.game.scrollX + App.game.wScreen && incX > 0)) {
                        reasignarEnemigo();
                    }
                    else if (isHitting(chica)) {
                        chica.golpeada(Chica.decrementoEnergiaCuchillo, colisionX, colisionY, sentido);
                        reasignarEnemigo();
                    }
                    break;
            }
        }
    }

    protected void reasignarEnemigo() {
        estado = stFUERA;
        Enemigo enemigoCurrent=App.game.cuchilleros[indice-1];
        // The knife goes back to its owner unless the owner is falling, out or mid-throw; it then
        // waits in hand with retardo 32. Otherwise its sprite is removed from capa2.
        if (enemigoCurrent.estado != Enemigo.aniCAER && enemigoCurrent.estado != Enemigo.FUERA
                && enemigoCurrent.estado != Enemigo.aniLANZAR && enemigoCurrent.estado != Enemigo.aniLANZAR_AGACHADO
              ) {
            enemigoCurrent.proyectil=this;
            incX=0;
            x=enemigoCurrent.x;
            y=0;
            estado=stENMANO;
            enemigoCurrent.retardo=32;
            enemigoCurrent.quieto();
           }
        else {
            App.game.capa2.removeSprite(indice);
        }
    }
}
