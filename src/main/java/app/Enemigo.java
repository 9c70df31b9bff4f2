package app;

import movilib.ANIManager;
import movilib.SPRManager;
import movilib.Sprite;
import movilib.SpriteLayer;

//*****************************************************************
// Control de los enemigos
//*****************************************************************
public class Enemigo extends Sprite {

	// ESTADOS DE los enemigos
	public static final byte aniANDAR = 1;
	public static final byte aniAGACHAR = 3;
	public static final byte aniLANZAR_AGACHADO = 5;
	public static final byte aniLANZAR = 6;
	public static final byte aniESPERAR = 7;

	public static final byte aniCAER = 8;
	public static final byte aniCUCHILLO_ESPERA = 9;
	public static final byte aniCUCHILLO_VUELO = 10;
	public static final byte aniCUCHILLO_AGACHADO = 11;
	public static final byte aniCUCHILLO_ANDAR = 12;

	public static final byte aniCOGER = 13;
	public static final byte aniAPARECER = 14;
	public static final byte aniDESCENDER = 15;

	public static final byte enMASILLA = 1;
	public static final byte enCUCHILLO = 0;
	public static final byte enENANO = 2;
	public static final byte enSPIDER = 3;
	public static final byte enHELIC = 4;
	public static final byte FUERA = 0;

	// VARIABLES INTERNAS
	byte estado,indice;
	byte tipo;
	byte borrar;
	short espera; // espera temporal
	byte retardo; // retardo para el matar a la chica;
	int incX,incChica; //velocidad de desplazamiento del enemigo y velocidad para coger
	byte indSPRMalillo;
	byte finAnimacion; // desplazamiento que se suma al sentido al elegir la animacion

	Chica chica;
	Proyectil proyectil; // cuchillo del enemigo

	// variables auxiliares------------
	short finalY,x0;
	byte t;
	int tt, ttOld;
	byte amplitud ,incAmplitud,incY;
	final byte separacionCola = 8;
	final byte incrementoCogida = 2;

	boolean bHuye;
	// ---------------------------------
	// Constructor---------------------------
	public Enemigo() {
		chica = App.game.chica;
		estado = FUERA;
		colision = new short[4];
		hit = new short[4];
		indSPRMalillo = -1;
	}


	protected void init(byte indiceSprites, int x, int sentido, SpriteLayer sprlayer, int indice, byte tipo) {
		indSPRMalillo = indiceSprites;
		init(App.game.sprMalos[indiceSprites], App.game.aniMalos[indiceSprites],x, sentido, sprlayer,indice, tipo );
	}
	
	// Funcion que activa al enemigo ------------------------------
	protected void init( SPRManager sprman, ANIManager animation, int x, int sentido, SpriteLayer sprlayer, int indice, byte tipo) {
		// A call on an active enemy, or with x outside 0..topeX, leaves it untouched.
		if (estado != FUERA) {
			return; // el enemigo ya existe o está activo
		}
		if ((x < 0) || (x > App.game.topeX)) {
			return;
		}

		this.tipo=tipo;
		this.animation = animation;
		this.sprman = sprman;

		this.x = x;this.sentido = (byte) sentido;
		if (sentido != 0) {
			incX = -App.incMaloX; // el enemigo se mueve en un sentido u otro
		} else {
			incX = App.incMaloX;
		}
		estado = aniANDAR;

		sprlayer.sprites[indice] = this;
		this.indice = (byte) indice;

		sprlayer.addAnimation(animation, indice, estado, x, 0, sentido, 0, 2);
		borrar = 0;
		espera = -1;
		retardo = 0;
		bHuye = false;
		switch(tipo){
			case enCUCHILLO:
				// Knife enemies use the projectile slot one below their own, so indice must be at
				// least 1.
				proyectil = App.game.proyectiles[indice - 1];
				proyectil.init(App.game.sprCuchillo, App.game.aniCuchillo, this.indice, x, 0, incX, sentido);
	
				App.game.capa2.sprites[indice] = proyectil;
				proyectil.changeStatus(aniCUCHILLO_ANDAR);
	
				break;
			case enMASILLA:
	
				break;
			case enENANO:
	
				break;
			case enSPIDER:
				if(App.game.mapa.xEnemigo > 0 && (System.currentTimeMillis()&1)==0) //quizas este no lo coja
				{
				finAnimacion = 64;
				changeStatus(aniAPARECER);	
				// y is between 0 and -127 above ground.
				y = (short)-((System.currentTimeMillis()+32)&127);
				this.x = App.game.mapa.xEnemigo;
				}
				else
				{
				this.x = chica.x + App.game.mScreen;
				this.sentido = 1;
				changeStatus(aniDESCENDER);	
				y = -128;
				// Falls 1..4 px per frame; tt counts frames until the next random change.
				t = (byte)((System.currentTimeMillis()&3)+1);
				tt = (short)(System.currentTimeMillis()&47);
				}
				incX=0; //en este estado no se mueve!
				break;
			case enHELIC:
				// velocidad de un medio
				incX >>= 1;
	
				// Waits 5..12, the arc runs t from -espera to espera and retardo is -1 or 1. With
				// espera 8: t -8, retardo -1, start y -(32+64/4) = -48.
				espera = (byte) ((System.currentTimeMillis() & 7) + 5);
				t = (byte) -(espera);
				ttOld = tt = 0;
				retardo = (byte) ((espera & 2) - 1);
				y = -(32 + ((espera * espera) >> 2));
				break;
		}
	}

	// Cambiar la animacion del enemigo
	protected void changeStatus(byte estado) {
		this.estado = estado;
		// finAnimacion 64 selects the second animation set for the same direction.
		App.game.capa1.changeAnimation(indice, animation, estado, sentido + finAnimacion, 0, 2);
		if (proyectil!=null && proyectil.estado == Proyectil.stENMANO) {
			byte estadoProy = 0;
			switch (estado) {
				case aniANDAR: estadoProy = aniCUCHILLO_ANDAR; break;
				case aniAGACHAR: estadoProy = aniCUCHILLO_AGACHADO; break;
				// Standing throws use -60, crouched throws -44.
				case aniLANZAR: proyectil.lanzar(sentido, -App.yCuchilloAlto);
								estadoProy = aniCUCHILLO_VUELO; break;
				case aniLANZAR_AGACHADO: proyectil.lanzar(sentido, -App.yCuchilloBajo);
										estadoProy  = aniCUCHILLO_VUELO; break;
				case aniESPERAR: estadoProy = aniCUCHILLO_ESPERA; break; 
			}			
			proyectil.changeStatus(estadoProy);
		}		
	}
	
	protected void doFrame() {
		// SI ESTA DESINTEGRANDOSE O MUERTO NO HACE NA
		if (estado == aniCAER) {
			return;
		}
		// Fleeing enemies still move, but they skip all the logic below.
		x += incX;	// -------------------------- Realizar desplazamiento
		if (bHuye) {// El enemigo está huyendo de la chica
			return;
		}
	
		switch (tipo) {
		case enCUCHILLO:
			int distanciaChica = x - chica.x;
			if (distanciaChica < 0) {
				distanciaChica = -distanciaChica;
			}

			if ((proyectil != null) && (proyectil.estado == Proyectil.stENMANO)) {
				proyectil.x = x;
			}
			// posicion de proyectil relativa al enemigo en caso necesario

			switch (estado) {
			case aniANDAR:
				if ((incX < 0) && (x > chica.x) || (incX > 0) && (x < chica.x)) {
					if (distanciaChica < App.distanciaLanzar) { // rango de busqueda
						if ((chica.incX == 0)
								|| ((incX > 0) && (chica.incX < 0))
								|| ((incX < 0) && (chica.incX > 0))) {
							incX = 0;
							quieto();
						} else {
							incX = chica.incX;
						}
					}
				} else {
					if ((distanciaChica > App.distanciaRetorno)&&(chica.incX==0)) {
						incX = 0;
						// Setting estado first stops quieto from picking wait or crouch at random.
						estado = aniESPERAR;
						quieto();
					}
				}
				break;
			case aniESPERAR:
			case aniAGACHAR:
				if (distanciaChica < App.distanciaRetroceder) { // seguir a la chica

					// Runs at twice her speed to catch up.
					incX = chica.incX << 1;
					andar();
					return;
				}
				if (espera > 0) {
					espera--;
					if (espera == 0) {

						if (distanciaChica > App.distanciaLanzar) {// circuito del enemigo
							if (chica.x > x) {
								incX = App.incMaloX;
							} else {
								incX = -App.incMaloX;
							}
							andar();
						} else {
							lanzar(); // disparar si no se anda
						}
					}
					break;
				}
				if (proyectil != null) {
					if (chica.incX > 0) {
						incX = proyectil.incX = App.incMaloX;
						andar();
					}
					if (chica.incX < 0) {
						incX = proyectil.incX = -App.incMaloX;
						andar();
					}
				}
				break;
			case aniLANZAR:
			case aniLANZAR_AGACHADO:
				if (distanciaChica < App.distanciaRetroceder) {
					incX = chica.incX << 1;
					andar();
				}
				if (distanciaChica > App.distanciaLanzar) {
					if (chica.x > x) {
						incX = App.incMaloX;
					} else {
						incX = -App.incMaloX;
					}
					andar();
				}
				break;
			}
			break;
	
		case enMASILLA:
		case enENANO:
			switch (estado) {
			case aniANDAR:
				if (sentido == 0) {
					if (chica.x < x) { // cambiar de sentido
						sentido = 1;
						incX = -incX;
						changeStatus(aniANDAR);
					}
				} else {
					if (chica.x > x) {// cambiar de sentido
						sentido = 0;
						incX = -incX;
						changeStatus(aniANDAR);
					}
				}
				if (isHitting(chica)&&retardo==0) {//se ha metido hasta la cocina!
					if (incX < 0) {
						// Each enemy already holding her pushes the new one 8 px further back. A
						// count of 2 gives 16 px.
						x += (App.game.colaDerecha<<3);
						App.game.colaDerecha++;
					} else {
						x -= (App.game.colaIzquierda<<3);
						App.game.colaIzquierda++;
					}
					incX = 0; // dejar de moverse ala chica
					// esta cogida por los malos
					chica.cogida = true;
					chica.contadorCogida+=incrementoCogida;
					changeStatus(aniCOGER);
				}
				break;
			case aniCOGER:
	
				// Each holding enemy adds 34 per frame. Reaching 24064 ends the grab through the
				// state machine.
				chica.energia+=incrementoCogida*17;
				if(chica.energia>=Chica.topeEnergia)
				{
					App.game.maquinaEstados(Game.stMUERTA);
					return;
				}
				break;
			}
			break;
		case enSPIDER:
		if(isHitting(chica)&&retardo==0)
		{
		chica.golpeada(2406,colisionX,colisionY,sentido);
		// retardo stays 1 for the spider, so it hits only once per activation.
		retardo=1;		
		}
		
		// Leaving the 240 px view in the direction of travel frees the slot, since estado 0 lets
		// init reuse it.
		if(((incX < 0) && (x < App.game.scrollX)) || ((incX > 0) && (x > App.game.scrollX+App.wScreen)))
			{
			estado = FUERA; //desaparecerlo
			App.game.capa1.removeSprite(indice);
			break;
			}
			
		switch(estado)
		{
		case aniESPERAR: //le hemos sorprendido
			t++;
				
				// y grows by t² minus the previous t², that is 2t-1: 1, 3, 5... for t 1, 2, 3, so
				// the fall speeds up.
				tt = (t*t) ;
			y += tt - ttOld;
	
			if (y >= 0) {
				y = 0;
				if (x > chica.x) {
					incX = -App.incMaloX;
					sentido = 1;
				} else {
					incX = App.incMaloX;
					sentido = 0;
				}
				finAnimacion = 0;
				changeStatus(aniANDAR);
			}
			ttOld = tt;
			break;
		
		case aniDESCENDER: //arranca la animacion y se para
			// t can be negative after a random change, and then the spider climbs instead.
			y+=t;
			if (y >= 0) {
				y = 0;
				if (x > chica.x)
					incX = -App.incMaloX;
				else
					incX = App.incMaloX;
				changeStatus(aniANDAR);
			return;
			}		
			// Every 1..31 frames, picks a new speed down or up, a drop, or no change.
			if(--tt<=0)
			{
			switch((int)System.currentTimeMillis()&3){
			case 0:	
			t=(byte)((System.currentTimeMillis()&3) + 1);	
			break;
			case 1:	
			t=(byte)-((System.currentTimeMillis()&3) + 1);	
			break;
			case 2:
				changeStatus(aniESPERAR);
				t=0;ttOld=0;
				break;
			default:
			
			
			break;			
			
			}		
			 
			tt = (short)(System.currentTimeMillis()&31);
			}
	
			break;

		}
		
		
		
		
		break;
		
		case enHELIC:
			// t es el tiempo y tt su cuadrado

			t++;
			tt = (t*t) ;
			// y moves by a quarter of the change in t², so the vertical speed grows toward each
			// end of the arc.
			y += retardo*((tt - ttOld)>>2);

			// At the end of each arc, t jumps back to -espera and retardo flips sign, so the next
			// arc curves the other way.
			if (t == espera) {
				t = (byte) -(t);
				retardo = (byte) -(retardo);
			}
			ttOld = tt;

			// ----- Cambiar de sentido con bordes de pantalla x----------
			if (((incX < 0) && (x < App.game.scrollX))
					|| ((incX > 0) && (x > App.game.scrollX+App.wScreen))) {
				incX = -incX;
				if (sentido == 0) {
					sentido = 1;
				} else {
					sentido = 0;
				}
				changeStatus(estado);// cambiar el sentido de la animacion
				break;
			}
			if (isHitting(chica)) {

				chica.golpeada(2406, colisionX, colisionY, sentido);
				finAnimacion = 64;
				changeStatus(aniCAER); // explota y se cancela el cohete
			}

			break;
		}
		
	}

	// DESTINO A CUMPLIR LAS ACCIONES DEL ENEMIGO----------------
	protected void espera() {
		// Waits 8..23 frames, plus 16 right after a throw. retardo is then cleared.
		espera = (short) ((System.currentTimeMillis() & 15) + 8 + retardo);
		retardo = 0; // se usa como timer para dar a la chica
	}

	protected void andar() {
		changeStatus(aniANDAR);
	}

	protected void quieto() {
		if (espera <= 0) {
			espera();
		}
		if (proyectil != null) {
			// recolocar el proyectil en la posicion del enemigo
			proyectil.incX = 0;
			proyectil.x = x;
			proyectil.y = 0;
			proyectil.estado = Proyectil.stENMANO;
		}
		if (estado == aniANDAR) {
			// Three times in four it waits standing, otherwise it crouches.
			if ((System.currentTimeMillis() & 3) > 0) {
				estado = aniESPERAR;
			} else {
				estado = aniAGACHAR;
			}
		}
		incX = 0;
		changeStatus(estado);

	}

	protected void lanzar() {
		incX = 0;
		finAnimacion = 64;
		if (estado == aniAGACHAR) {
			changeStatus(aniLANZAR_AGACHADO);
		} else {
			changeStatus(aniLANZAR);
		}
		// Drops the reference so the flying knife no longer follows the enemy's x.
		proyectil = null;
	}


	public void unload() {
		proyectil = null;
		chica = null;
	}

	public void changeAnimation() {
		finAnimacion = 0;
		switch (estado) {
		case aniLANZAR_AGACHADO:
			retardo = 16; // dejar este tiempo sin accionar la chica
			// Takes the knife back only once its slot is free again (estado 0). Until then the
			// enemy has no knife to carry or throw.
			if (App.game.proyectiles[indice - 1].estado == Proyectil.stFUERA) {
				proyectil = App.game.proyectiles[indice - 1];
			}
			changeStatus(aniAGACHAR);
			quieto();
			break;
		case aniLANZAR:
			retardo = 16; // dejar este tiempo sin accionar la chica
			if (App.game.proyectiles[indice - 1].estado == Proyectil.stFUERA) {
				proyectil = App.game.proyectiles[indice - 1];
			}
			changeStatus(aniESPERAR);
			quieto();
			break;
		case aniCAER:
			// estado 0 frees the enemy for a later init.
			borrar = 1;
			estado = FUERA;
			App.game.capa1.removeSprite(indice);
			break;
		case aniAPARECER: //el spider-man acaba de aparecer
			changeStatus(aniESPERAR);
			t=0;ttOld=0;
		break;
		}
	}

	// ordena al enemigo que se vaya por patas (victoria)
	protected void escapar() {
		if (sentido != 0) {
			incX = App.incMaloX;
			sentido = 0;
		} else {
			incX = -App.incMaloX;
			sentido = 1;
		}
		proyectil = null; // el enemigo ya no puede disparar mas
		bHuye = true;
		changeStatus(aniANDAR);
	}
}
