package app;

import com.privedor.game.Kernel;

import movilib.ANIManager;
import movilib.SPRManager;
import movilib.Sprite;

/**
 * Player sprite. It always occupies slot spCHICA (0) of game.capa1, which every changeAnimation call
 * here targets. The animation is chosen by status, with variant sentido + codigo (64/65 normally,
 * 32/33 during a jump kick).
 */
public class Chica extends Sprite {

    // Definici√≥n de animaciones
    public static final byte aniPARADA = 2,
            aniANDAR = 1,
            aniPATADA = 3,
            aniPUNCH_BAJO = 5,
            aniPATADA_BAJA = 6,
            aniPUNCH = 7,
            aniAGACHADA = 8,
            aniIMPULSO = 9,
            aniSALTO = 10,
            aniRECOGESALTO = 11,
            aniCAIDA = 12,
            aniPUNCH2 = 13,
            aniPUNCH_BAJO2 = 14,
            aniAMORTIGUA = 16,
            aniCOGIDA = 17,
            aniMUERTA = 18,
            aniGOLPEADA = 19,
            aniPATADA_SALTO = 20,
            aniRECOGE_PATADA_SALTO = 21;
    // Constante de velocidad de animación
    public static final byte animationSPEED = 2,
            quickSPEED = 1;
    // Código de acción realizada
    byte vidas, prevStatus, status = Chica.aniPARADA, prevSentido, codigo;
    // Energía de la chica
    short energia;
    /**
     * energia counts damage upward from 0 until it reaches topeEnergia. A knife hit (2406) needs
     * 11 hits, because 10 give 24060 < 24064. A normal hit (34) needs 708.
     */
    public static final short topeEnergia = 24064,
            decrementoEnergia = 34,
            decrementoEnergiaCuchillo = 2406;
    // Lógica de pulsaciones
    byte prevPunch, tipoGolpe;
    // Lógica de cogida
    boolean cogida;
    byte contadorCogida;
    // Incremento en X
    byte incX, salto, tSalto;
    boolean estabaAndando;
    // Parábola de salto
    public final static byte ANCHO_SALTO = 8, RECOGE_SALTO = -2, PREPARA_CAIDA = 5,
            FACTOR_SALTO = 1;
    /**
     * Y0 must equal ANCHO_SALTO * ANCHO_SALTO / FACTOR_SALTO (8 * 8 / 1 = 64) so the arc starts
     * and ends at y = 0.
     */
    public final static short Y0 = 64;
    // App.game
    Game game;

    /**
     * vidas, salto and tSalto keep their values across a reset.
     */
    protected void reset(int x, int sentido) {
        status = aniPARADA;
        prevStatus = aniPARADA;
        codigo = 64;
        incX = 0;
        this.sentido = (byte) sentido;
        this.x = x;

        energia = 0;
        prevPunch = 1;
        tipoGolpe = 1; // Golpe al cuerpo
        cogida = false;
        energia = 0;
    }

    protected void loadResources() {
        // Referencia a App.game
        game = App.game;
        // Sprite de momento
        try {
            // Any load failure is only printed, which leaves sprman or animation null.
            sprman = (new SPRManager()).load("/chica.s");
            animation = (new ANIManager()).load("/chica.ani", sprman);

            // Añadir el sprite en la posición 0 de la capa 1 desde el principio
            game.capa1.sprites[Game.spCHICA] = this;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Colisiones
        colision = new short[4];
        hit = new short[4];
    }

    protected void freeResources() {
        // Guarded on sprman, so a second call does nothing.
        if (sprman != null) {
            sprman.unload();
            if (animation != null) {
                animation.unload();
            }
            sprman = null;
            animation = null;
            game = null;
        }
    }

    protected void doFrame() {
        // El cuerpo de la chica se procesa de forma diferente si está en el suelo o está cogida
        if (status == Chica.aniCOGIDA) {
            return;
        }

        if (status == Chica.aniMUERTA) {
            return;
        }

        // El salto tiene preferencia
        if (salto > 0) {
            // The jump advances before the hit check, so a hit in mid-air still finishes the arc.
            salto();
        }

        // La caida tiene preferencia sobre todo
        if (status == Chica.aniGOLPEADA && !cogida) {
            // Knockback moves 1 pixel per frame against the facing, within 0..game.topeX. sentido
            // 0 walks right, so it is pushed left.
            if (sentido == 0) {
                if (x > 0) {
                    x--;
                }
            } else if (x < game.topeX) {
                x++;
            }
            return;
        }

// Si la chica est√° cogida no puede realizar ninguna acci√≥n salvo en la animaci√≥n del salto
        if (cogida) {
            // Input is cleared every frame while she is held. Her status switches to grabbed only
            // once she is on the ground.
            Kernel.instance.keyStatus = 0; // Borrar las pulsaciones de teclas
            if (salto == 0) {
                changeStatus(aniCOGIDA);
            }
            return;
        }

        // Velocidad normal
        speed = animationSPEED;

// Procesar la acción del jugador: agacharse (teclas 9 y 1)
        if (Kernel.instance.getKeyPressedStatus(Kernel.K_CDOWN) || Kernel.instance.getKeyPressedStatus(Kernel.K_DOWN)) {
            if (status == aniPARADA || status == aniANDAR) {
                status = aniAGACHADA;
                incX = 0;
            }
        } else {
            if (status == aniAGACHADA) {
                status = aniPARADA;
            }
        }

        // Movimiento hacia la izquierda (teclas 10 y 2)
        if (Kernel.instance.getKeyPressedStatus(Kernel.K_CLEFT) || Kernel.instance.getKeyPressedStatus(Kernel.K_LEFT)) {
            if (sentido == 0) // La chica est√° a la derecha
            {
                if (status == aniPARADA || status == aniANDAR) {
                    sentido = 1;
                    status = aniANDAR;
                    // Clearing key 11 stops the right-movement block further down this same frame
                    // from turning her straight back.
                    Kernel.instance.setKeyPressedStatus(Kernel.K_CRIGHT, false); // Borrar de los eventos
                    incX = -App.incChicaX; // La chica va hacia la izquierda
                } else if (status == aniAGACHADA) {
                    sentido = 1;
                    Kernel.instance.setKeyPressedStatus(Kernel.K_CRIGHT, false); // Borrar de los eventos
                } // Si est√° realizando una patada que tambi√©n pueda girarse
                else if (currentFrame < 6 && (status == aniPATADA || status == aniPATADA_BAJA)) {
                    // A kick can be turned only during its first 6 frames. Its animation restarts
                    // from frame 0 facing the new way.
                    sentido = 1;
                    prevSentido = sentido;
                    Kernel.instance.setKeyPressedStatus(Kernel.K_CRIGHT, false); // Borrar de los eventos
                    game.capa1.changeAnimation(Game.spCHICA, animation, status, sentido + codigo, 0, speed);
                    currentFrame = 0;
                }
            } // La chica est√° a la izquierda
            else if (status == aniPARADA) {
                status = aniANDAR;
                incX = -App.incChicaX;
            } else if (status == aniAGACHADA) {
                status = aniPATADA_BAJA;
                tipoGolpe = 1;
                Kernel.instance.setKeyPressedStatus(Kernel.K_CRIGHT, false); // Borrar de los eventos
            }
        } else {
            // Releasing left stops the walk only if she is walking left, so a walk to the right is
            // not cut.
            if (sentido == 1 && status == aniANDAR) {
                status = aniPARADA;
                incX = 0;
            }
        }

        // Movimiento hacia la derecha (teclas 11 y 3)
        if (Kernel.instance.getKeyPressedStatus(Kernel.K_CRIGHT) || Kernel.instance.getKeyPressedStatus(Kernel.K_RIGHT)) {
            if (sentido == 1) // La chica est√° a la izquierda
            {
                if (status == aniPARADA || status == aniANDAR) {
                    sentido = 0;
                    status = aniANDAR;
                    Kernel.instance.setKeyPressedStatus(Kernel.K_CLEFT, false);
                    incX = App.incChicaX; // La chica va hacia la derecha
                } else if (status == aniAGACHADA) {
                    sentido = 0;
                    Kernel.instance.setKeyPressedStatus(Kernel.K_CLEFT, false);
                } // Si est√° realizando una patada que tambi√©n pueda girarse
                else if (currentFrame < 6 && (status == aniPATADA || status == aniPATADA_BAJA)) {
                    sentido = 0;
                    prevSentido = sentido;
                    Kernel.instance.setKeyPressedStatus(Kernel.K_CLEFT, false); // Borrar de los eventos

                    game.capa1.changeAnimation(Game.spCHICA, animation, status, sentido + codigo, 0, speed);
                    currentFrame = 0;
                }
            } // La chica est√° a la derecha
            else if (status == aniPARADA) {
                status = aniANDAR;
                incX = App.incChicaX;
            } else if (status == aniAGACHADA) {
                status = aniPATADA_BAJA;
                tipoGolpe = 1;
                Kernel.instance.setKeyPressedStatus(Kernel.K_CLEFT, false);
            }
        } else {
            if (sentido == 0 && status == aniANDAR) {
                status = aniPARADA;
                incX = 0;
            }
        }

        // Salto (teclas 8 y 0)
        if (Kernel.instance.getKeyPressedStatus(Kernel.K_CUP) || Kernel.instance.getKeyPressedStatus(Kernel.K_UP)) {
            // Only standing or walking starts a jump. The arc itself begins when the IMPULSO
            // animation ends and changeAnimation sets salto and tSalto.
            if (status == aniPARADA) {
                status = Chica.aniIMPULSO;
                estabaAndando = false;
            }
            if (status == aniANDAR) {
                status = Chica.aniIMPULSO;
                estabaAndando = true;
            }
        }

        // Patada (teclas 4 y 12)
        if (Kernel.instance.getKeyPressedStatus(Kernel.K_A) || Kernel.instance.getKeyPressedStatus(Kernel.K_CFIRE)) {
            // Kicks play at quickSPEED.
            patada();
            speed = quickSPEED; // Velocidad súper rápida
        }

        // Puñetazo (tecla 5)
        if (Kernel.instance.getKeyPressedStatus(Kernel.K_B)) {
            punetazo();
        }

// Si hubo cambio de animaci√≥n, cambiarla.. para eso se consulta el valor de la variable de estado de animaci√≥n
        if (status != prevStatus || sentido != prevSentido) {
            // The animation is restarted only when status or facing changes. Calling it every
            // frame would keep resetting it to frame 0.
            game.capa1.changeAnimation(Game.spCHICA, animation, status, sentido + codigo, 0, speed);
            prevStatus = status;
            prevSentido = sentido;
        }

// Transformaci√≥n del movimiento en posici√≥n
        this.x += incX;

// No salirse del cuadro por la izquierda
        if (x < 0) {
            // x is clamped to 0..game.topeX. Zeroing incX stops her walking into the edge.
            x = 0;
            incX = 0;
        }
        // No pasar del tope por la derecha
        if (x > game.topeX) {
            x = game.topeX;
            incX = 0;
        }
    }

    /**
     * Each call flips facing and decrements the counter. She is released once it drops below 0, so
     * contadorCogida = 3 gives 4 flips.
     */
    protected void doFrameCogida() {
// Cambio de sentido ...
        if (sentido == 0) {
            sentido = 1;
            contadorCogida--;
        } else {
            contadorCogida--;
            sentido = 0;
        }
        game.capa1.changeAnimation(Game.spCHICA, animation, status, sentido + codigo, 0, Chica.animationSPEED);
        prevSentido = sentido;
        if (contadorCogida < 0) {
            this.changeStatus(Chica.aniPARADA);

            game.liberaChica();
        }
    }

    protected void salto() {
// Sea cual sea la acción la altura es la misma, sólo va variando la forma de la parábola
        y = -(Y0 - tSalto * tSalto / FACTOR_SALTO);
        tSalto++;
        // Phase 1 rises until tSalto passes -2, phase 2 runs until it passes 5, and phase 3 lands
        // at exactly 8. tSalto grows by 1 per call, so the == test is always met, 16 frames after
        // take-off.
        switch (salto) {
            case 1:
                // Cambio de animación al iniciar el salto: Preparación
                // Se cambiará a caida un poco antes de terminar el salto para dar la sensación de caer un poco más rápido.
                if (tSalto > RECOGE_SALTO) {
                    if (status == aniSALTO) {
                        status = aniRECOGESALTO;
                        game.capa1.changeAnimation(Game.spCHICA, animation, status, sentido + codigo, 0, Chica.animationSPEED);
                        prevStatus = status;
                    }
                    salto = 2;
                }
                break;
            case 2:
                // Cambio de animación al iniciar el salto: Preparación para una caida espectacular
                if (tSalto > PREPARA_CAIDA) {
                    if (status == aniRECOGESALTO) {
                        status = aniCAIDA;
                        game.capa1.changeAnimation(Game.spCHICA, animation, status, sentido + codigo, 0, Chica.animationSPEED);
                        prevStatus = status;
                    }
                    if (status == aniPATADA_SALTO) {
                        changeStatus(aniRECOGE_PATADA_SALTO);
                        codigo = 64;
                    }
                    salto = 3;
                }
                break;
            case 3:
                // Cambio de animación al final del salto
                if (tSalto == ANCHO_SALTO) {
                    y = 0;
                    salto = 0; // Terminado el salto
                    // On landing she keeps walking only if a direction is held and she still had
                    // horizontal speed. Key 9 lands crouched. Otherwise she plays the cushioned
                    // landing.
                    if ((Kernel.instance.getKeyPressedStatus(Kernel.K_CLEFT) || Kernel.instance.getKeyPressedStatus(Kernel.K_CRIGHT) || Kernel.instance.getKeyPressedStatus(Kernel.K_RIGHT) || Kernel.instance.getKeyPressedStatus(Kernel.K_LEFT)) && incX != 0) {
                        // Sigue andando al caer
                        status = aniANDAR;
                    } else if (Kernel.instance.getKeyPressedStatus(Kernel.K_CDOWN)) {
                        status = aniAGACHADA;
                        incX = 0;
                    } else {
                        status = Chica.aniAMORTIGUA;
                        incX = 0;
                    }
                    // Being grabbed overrides whichever landing was chosen.
                    if (this.cogida) {
                        status = Chica.aniCOGIDA;
                    }
                    codigo = 64; // Vuelta a la robusta
                    game.capa1.changeAnimation(Game.spCHICA, animation, status, sentido + codigo, 0, Chica.animationSPEED);
                    prevStatus = status;
                }
                break;
        }
    }

    protected void patada() {
        tipoGolpe = 1;
        if (status == aniPARADA || status == aniANDAR) {
            status = aniPATADA;
            incX = 0;

        }
        if (status == aniAGACHADA) {
            status = aniPATADA_BAJA;
        }
        // An air kick is possible only in phases 1 and 2. The ground branches above do not apply
        // mid-air, because status then holds a jump state.
        if (salto == 1 || salto == 2) {
            if (status != Chica.aniPATADA_SALTO) {
                codigo = 32; // se convierte en guapurri
                status = aniPATADA_SALTO;
            }
        }
    }

    protected void punetazo() {
        tipoGolpe = 2;
        if (status == aniPARADA || status == aniANDAR) {
            // prevPunch alternates between 1 and -1, so punches alternate PUNCH and PUNCH2,
            // starting with PUNCH after reset.
            if (prevPunch > 0) {
                status = aniPUNCH;
            } else {
                status = aniPUNCH2;
            }
            incX = 0;
            prevPunch = (byte) -prevPunch;
            speed = animationSPEED;
        }
        if (status == aniAGACHADA) {
            if (prevPunch > 0) {
                status = aniPUNCH_BAJO;
            } else {
                status = aniPUNCH_BAJO2;
            }
            prevPunch = (byte) -prevPunch;
        }
        // A mid-air punch becomes the same jump kick and counts as tipoGolpe 1.
        if (salto == 1 || salto == 2) {
            if (status != Chica.aniPATADA_SALTO) {
                codigo = 32; // se convierte en guapurri
                status = aniPATADA_SALTO;
                tipoGolpe = 1;
            }
        }
    }

    protected void changeStatus(int newStatus) {
        status = (byte) newStatus;
        game.capa1.changeAnimation(Game.spCHICA, animation, status, sentido + codigo, 0, Chica.animationSPEED);
        prevStatus = status;
    }

    public void changeAnimation() {
        // Maps a finished one-shot status to the next one. Statuses not listed simply restart
        // their own animation.
        switch (status) {
            case Chica.aniPATADA:
            case Chica.aniPUNCH:
            case Chica.aniPUNCH2:
                status = Chica.aniPARADA;
                break;
            case Chica.aniPUNCH_BAJO:
            case Chica.aniPUNCH_BAJO2:
                status = Chica.aniAGACHADA;
                break;
            case Chica.aniPATADA_BAJA:
                // A low kick returns to the status that matches the current jump phase, or to
                // crouching on the ground.
                switch (salto) {
                    case 0:
                        status = Chica.aniAGACHADA;
                        break;
                    case 1:
                        status = Chica.aniSALTO;
                        break;
                    case 2:
                        status = Chica.aniRECOGESALTO;
                        break;
                    case 3:
                        status = Chica.aniCAIDA;
                        break;
                }
                break;
            case Chica.aniGOLPEADA:
                if (salto > 0) {
                    status = Chica.aniRECOGESALTO;
                } else {
                    status = Chica.aniPARADA;
                }
                break;
            case Chica.aniRECOGE_PATADA_SALTO:
                status = Chica.aniCAIDA;
                break;
            case Chica.aniIMPULSO: {
                status = Chica.aniSALTO;
                // tSalto = -8 makes salto() start at ground level.
                tSalto = (byte) -ANCHO_SALTO;
                salto = 1; // Inicio del salto
            }
            break;
            case Chica.aniAMORTIGUA:
                if (!cogida) {
                    status = Chica.aniPARADA;
                } else {
                    status = Chica.aniCOGIDA;
                }
                break;
            case Chica.aniMUERTA:
                // Returns before the final changeAnimation, because slot 0 has just been removed.
                App.game.capa1.removeSprite(Game.spCHICA);
                App.game.maquinaEstados(Game.stGAME_OVER);
                return;
        }
        game.capa1.changeAnimation(Game.spCHICA, animation, status, sentido + codigo, 0, Chica.animationSPEED);
        prevStatus = status;
    }

    // Cuando la chica es golpeada pasa a la animación de golpeada, pierde energía y se muestra el golpe
    protected void golpeada(int decremento, int colisionX, int colisionY, byte sentido) {
// La chica recibe la caida encarándose al malo
        App.playFX(App.FX_QUEJIDO);
        // The parameter is the attacker's facing. She takes the opposite one so she faces the hit.
        if (sentido == 0) {
            this.sentido = 1;
        } else {
            this.sentido = 0;
        }

        changeStatus(aniGOLPEADA);
        energia += decremento;
        // Reaching topeEnergia hands over to maquinaEstados(stMUERTA) and skips the hit effect.
        // Otherwise animation aniIMPACTO (15) plays on capa2 at the contact point.
        if (energia >= topeEnergia) {
            App.game.maquinaEstados(Game.stMUERTA);
        } // Animación del golpe
        else {
            App.game.capa2.addAnimation(animation, Game.spIMPACTO, Game.aniIMPACTO, colisionX, colisionY, 0, 0, Chica.animationSPEED);
        }
    }
}
