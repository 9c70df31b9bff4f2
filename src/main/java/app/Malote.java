/*
 * Drives an enemy whose death ends the level: a body sprite in capa1 slot Game.spMALOTE, an
 * optional weapon sprite in the same capa2 slot and, for the flamethrower type, a private layer
 * holding a backpack, a tube and ten flames. init sets position and type, and loadResources then
 * loads the assets and registers the sprites. doFrame runs each frame, moving the body, taking
 * hits from chica and advancing the current state. changeAnimation moves on from the current state
 * and siguienteAccion picks the next action, giving a loop of approach, wait, act, retreat, wait.
 * energia counts damage upward, and reaching topeEnergia kills the enemy.
 */
package app;

import movilib.ANIManager;
import movilib.SPRManager;
import movilib.Sprite;
import movilib.SpriteLayer;

public class Malote extends Sprite {


    //Status
    public static final byte spANDAR = 1;
    public static final byte spPUNCH = 2;
    public static final byte spAGACHA = 3;
    public static final byte spPUNCH_BAJO = 4;
    public static final byte spATAQUE_BAJO = 5;
    public static final byte spATAQUE = 6;
    public static final byte spPARADO = 7;
    public static final byte spMUERTO = 8;
    public static final byte spPATADA = 9;
    public static final byte spPROTEGER = 10;
    public static final byte spBOOMERANG_VUELA = 10;

    /**
     * Animation indexes within the flamethrower weapon's animations for the backpack, its tube and
     * the flames; they are used only with capaAuxiliar.
     */
    public static final byte spMOCHILA_ANDAR = 14;
    public static final byte spMOCHILA_PARADO = 17;
    public static final byte spMOCHILA_AGACHA = 15;
    public static final byte spMOCHILA_ATAQUE_BAJO=16;
    public static final byte spMOCHILA_ATAQUE=19;
    public static final byte spMOCHILA_TUBO_BAJO = 18;
    public static final byte spMOCHILA_TUBO_ALTO = 20;
    public static final byte spMOCHILA_LLAMA=21;

    /**
     * Slot indexes in capaAuxiliar; flame i sits in slot spLLAMA+i, so the ten flames fill slots 2
     * to 11 of the twelve created in loadResources.
     */
    public static final byte spMOCHILA = 0;
    public static final byte spTUBO = 1;
    public static final byte spLLAMA = 2;

    //Tipos
    public static final byte tipoMASILLA=0;
    public static final byte tipoKATANA=1;
    public static final byte tipoBOOMERANG=3;
    public static final byte tipoLANZALLAMAS=2;
    public static final byte tipoKARATECA=4;

    SPRManager graficos,graficosArma;
    ANIManager animation,animationArma;
    SpriteLayer capaAuxiliar;
    Sprite mochila;
    Sprite[] llama;
    byte estado;
    short energia;
    /**
     * Below zero the enemy waits crouched, otherwise standing; low hits lower it, other hits raise
     * it, and the boomerang sets it to 0 or -1.
     */
    byte altura;
    boolean acercandose;
    /**
     * Frames left in the current wait, set to 8..23 by espera and counted down in doFrame.
     */
    byte espera;
    /**
     * How far from chica a retreat goes before the enemy waits, set by alejar.
     */
    int distanciaRetorno;
    /**
     * energia grows toward this limit; 6016*4 is 24064, and the largest value reached, 24063 plus
     * 2406, is 26469, still within short range.
     */
    public final static short topeEnergia=6016*4;
    public final static short decrementoEnergia=2406;
    public final static short incrementoEnergia=512;
    byte tipo;
    boolean init;
    boolean llevaArma;
    boolean llevaMochila;
    /**
     * Offset passed with estado to the animation calls; the shown code uses 0, 32 and 64.
     */
    byte codigo;
    /**
     * Bit pool for wait lengths: espera shifts off four bits per call and reseeds from the clock
     * every eleventh call.
     */
    long aleatorio;
    byte contadorAleatorio;
    /**
     * Set when chica is behind the enemy; the turn is applied at the next changeStatus, together
     * with an animation change.
     */
    boolean girarse;
    byte incX;
    /**
     * Knockback frames left after being hit; while nonzero, chica's hits are not checked.
     */
    byte atrasa;
    Sprite arma;
    Chica chica;
    byte tBoomerang;
    /**
     * ttOldBoomerang is the half square at launch and doubles as the in-flight flag: nonzero while
     * the boomerang flies, 0 otherwise.
     */
    short ttBoomerang,ttOldBoomerang;
    byte incY;  //Desplazamiento vertical del boomerang por frame


    final byte numLlamas=10;
    /**
     * Per-flame age in frames, 0 for an inactive flame; ttLlama and ttLlamaOld keep this frame's
     * and last frame's squared age for the rise.
     */
    byte []t;
    byte []incXllama;
    short []ttLlama,ttLlamaOld;


    /**
     * Creates the weapon sprite and the four-entry collision and hit boxes for body and weapon;
     * init and loadResources reuse them.
     */
    public Malote(){
        super();
        arma = new Sprite();
        colision = new short[4];
        hit = new short[4];
        arma.colision = new short[4];
        arma.hit = new short[4];


    }

    /**
     * Must run before loadResources, which selects assets by tipo and places sprites at x and
     * sentido. energia starts at topeEnergia and doFrame drains it while init is true. A karateca
     * takes the game's nMalote as its tipo, so later tipoKARATECA checks compare that value.
     */
    protected void init(int x, int sentido,byte tipo) {
        this.x = x;
        arma.x = x;
        this.y = y;
        arma.y = y;
        altura = 0;
        this.sentido = (byte) sentido;
        arma.sentido = (byte) sentido;
        acercandose = true;
        init = true;
        energia = topeEnergia;
        this.tipo=tipo;
        if (tipo==tipoKARATECA){
            this.tipo=App.game.nMalote;
        }
        // Clears the in-flight flag so changeStatus picks the weapon's normal animation.
        ttOldBoomerang=0;
    }

    /**
     * Loads the sprites, palette and animations that match tipo and registers the body, and the
     * weapon if any, with state spANDAR. Any exception is swallowed, so a failed load leaves the
     * later fields of that case unassigned.
     */
    protected void loadResources() {
        try {
            llevaArma=false;
            switch(tipo){
                case tipoMASILLA:
                    graficos = new SPRManager().load("/m0.s", "/m2.pal", -1, -1);
                    animation = new ANIManager().load("/m0.ani", graficos);
                    break;
                case tipoKATANA:
                    graficos = new SPRManager().load("/karate.s", "/cacha1.pal", -1, -1);
                    graficosArma = new SPRManager().load("/katana.s");
                    animation = new ANIManager().load("/karate.ani", graficos);
                    animationArma = new ANIManager().load("/katana.ani", graficosArma);
                    llevaArma=true;
                    break;
                case tipoLANZALLAMAS:
                    graficos = new SPRManager().load("/m0.s", "/m3.pal", -1, -1);
                    graficosArma = new SPRManager().load("/lanza.s");
                    animation = new ANIManager().load("/m0.ani", graficos);
                    animationArma = new ANIManager().load("/lanza.ani", graficosArma);
                    llevaArma=true;
                    llevaMochila=true;
                    // The flamethrower also builds capaAuxiliar with the backpack and ten flames,
                    // each flame with its own boxes so it can hit chica.
                    capaAuxiliar=new SpriteLayer(12);
                    mochila=new Sprite();
                    mochila.x=x;
                    mochila.y=0;
                    capaAuxiliar.sprites[spMOCHILA]=mochila;
                    llama=new Sprite[numLlamas];
                    for (int i=0;i<llama.length;i++){
                        llama[i]=new Sprite();
                        llama[i].colision = new short[4];
                        llama[i].hit = new short[4];
                        capaAuxiliar.sprites[spLLAMA+i]=llama[i];
                    }
                    incXllama=new byte[numLlamas];
                    t=new byte[numLlamas];
                    ttLlama=new short[numLlamas];
                    ttLlamaOld=new short[numLlamas];
                    // Uses capa1's vertical origin so the backpack and flames line up with the
                    // body.
                    capaAuxiliar.y0=App.game.capa1.y0;
                    capaAuxiliar.addAnimation(animationArma,spMOCHILA,spMOCHILA_ANDAR,mochila.x,0,sentido,0,2);
                    break;
                case tipoBOOMERANG:
                    graficos = new SPRManager().load("/m0.s", "/m4.pal", -1, -1);
                    graficosArma = new SPRManager().load("/boomerang.s");
                    animation = new ANIManager().load("/m0.ani", graficos);
                    animationArma = new ANIManager().load("/boomerang.ani", graficosArma);
                    llevaArma=true;
                    break;
                case tipoKARATECA:
                    graficos = new SPRManager().load("/karate.s");
                    animation = new ANIManager().load("/karate.ani", graficos);
                    break;
            }
        }
        catch (Exception e) {
        }
        codigo = 0;
        estado = spANDAR;
        App.game.capa1.sprites[Game.spMALOTE] = App.game.malote;

        // Slot spMALOTE of capa1 is this enemy and the same slot of capa2 its weapon;
        // changeStatus addresses the same slots.
        App.game.capa1.addAnimation(animation, Game.spMALOTE, estado + codigo, x, 0, sentido, 0, 2);
        if (llevaArma) {
            App.game.capa2.sprites[Game.spMALOTE] = arma;
            App.game.capa2.addAnimation(animationArma, Game.spMALOTE, estado + codigo, x, 0, sentido, 0, 2);
        }
        chica = App.game.chica;

    }

    /**
     * Null checks let this run for any type, including one that loaded no weapon or backpack;
     * every reference is nulled afterwards.
     */
    public void unload() {
        if (graficos!=null) graficos.unload();
        graficos=null;
        if (graficosArma!=null) graficosArma.unload();
        graficosArma=null;
        if (animation!=null) animation.unload();
        animation=null;
        if (animationArma!=null) animationArma.unload();
        animationArma=null;
        if (capaAuxiliar!=null){
            capaAuxiliar.removeAllSprites();
            capaAuxiliar.unload();
            capaAuxiliar=null;
        }
        if (mochila!=null) mochila.unload();
        mochila=null;
        if (llama!=null){
            for (int i=0;i<llama.length;i++){
                if (llama[i]!=null) llama[i].unload();
                llama[i]=null;
            }
            llama=null;
        }
        t=null;
        incXllama=null;
        ttLlama=null;
        ttLlamaOld=null;

        if (arma!=null) arma.unload();
        arma=null;
        chica=null;
    }



    /**
     * Heads toward chica: sentido 0 faces increasing x, so incX is positive then and negative
     * otherwise.
     */
    protected void andar() {
        if (sentido == 0) {
            incX = App.incMaloX;
        } else {
            incX = -App.incMaloX;
        }
        acercandose = true;
        changeStatus(spANDAR, 0);
    }

    /**
     * Heads away from chica and sets estado without touching the animation, so callers follow with
     * changeStatus. The retreat distance is App.distanciaRetorno plus 0 to 15 taken from the
     * clock's low bits.
     */
    protected void alejar() {
        if (sentido != 0) {
            incX = App.incMaloX;
        } else {
            incX = -App.incMaloX;
        }
        estado = spANDAR;
        acercandose = false;
        distanciaRetorno = App.distanciaRetorno + (int) (System.currentTimeMillis() & 15);
    }

    /**
     * The wait is 8 plus the low four bits left after the shift, so 8 to 23 frames; e.g. aleatorio
     * 0x35 becomes 0x3, a wait of 11. Until the first reseed aleatorio is 0, so those waits are 8
     * frames.
     */
    protected void espera() {
        aleatorio >>= 4;
        espera = (byte) (8 + (aleatorio & 15));
        contadorAleatorio++;
        if (contadorAleatorio==11){
            aleatorio = System.currentTimeMillis();
            contadorAleatorio=0;
        }
        if (altura>=0) {
            estado = spPARADO;
        }
        else{
            estado = spAGACHA;
        }

        incX = 0;
       changeStatus(estado, codigo);
    }

    /**
     * Applies a pending turn, flipping sentido and, if moving, the sign of incX, then sets the
     * body's animation and keeps weapon and backpack in step with it.
     */
    protected void changeStatus(int estado, int codigo) {
        if (girarse){
            if (sentido == 0) {
                sentido = 1;
                if (incX!=0) {
                    incX = -App.incMaloX;
                }
            } else {
                sentido = 0;
                if (incX!=0) {
                    incX = App.incMaloX;
                }
            }
            girarse=false;
        }
        this.estado = (byte) estado;
        this.codigo = (byte) codigo;

        App.game.capa1.changeAnimation(Game.spMALOTE, animation, this.estado, sentido + this.codigo, 0, 2);
        if (llevaArma) {
            // Death removes the weapon; while a boomerang flies, the weapon keeps its flight
            // animation whatever the body does.
            if (this.estado==spMUERTO){
                App.game.capa2.removeSprite(Game.spMALOTE);
            }
            else if (ttOldBoomerang!=0){
                App.game.capa2.changeAnimation(Game.spMALOTE, animationArma, spBOOMERANG_VUELA, sentido + this.codigo, 0, 2);
            }

            else{
                App.game.capa2.changeAnimation(Game.spMALOTE, animationArma, this.estado, sentido + this.codigo, 0, 2);
            }
        }

        if (llevaMochila){
            byte estMochila=spMOCHILA_ANDAR;
            // The tube is removed on every call and added back only for attack states, so it never
            // lingers after an attack.
            capaAuxiliar.removeSprite(spTUBO);
            switch (this.estado){
                case spPARADO:
                    estMochila=spMOCHILA_PARADO;
                    break;
                case spAGACHA:
                    estMochila=spMOCHILA_AGACHA;
                    break;
                case spPUNCH:
                case spATAQUE:
                    estMochila=spMOCHILA_ATAQUE;
                    capaAuxiliar.addAnimation(animationArma, spTUBO, spMOCHILA_TUBO_ALTO, x, 0, sentido, 0, 2);
                    break;
                case spATAQUE_BAJO:
                case spPUNCH_BAJO:
                    estMochila=spMOCHILA_ATAQUE_BAJO;
                    capaAuxiliar.addAnimation(animationArma, spTUBO, spMOCHILA_TUBO_BAJO, x, 0, sentido, 0, 2);
                    break;
                // On death the backpack layer is emptied and the flame array cleared; doFrame
                // returns early for spMUERTO, so those null entries are never read again.
                case spMUERTO:
                    capaAuxiliar.removeAllSprites();
                    for (int i=0;i<numLlamas;i++){
                        llama[i]=null;
                    }
                    mochila=null;
                    return;
            }
            capaAuxiliar.changeAnimation(spMOCHILA, animationArma,estMochila, sentido, 0, 2);
        }


    }

    /**
     * Attacks start a retreat, low attacks and guarding start a wait, death switches the game to
     * Game.stFIN_NIVEL, and any other state restarts with codigo 0. espera already refreshes the
     * animation, but the state is then overwritten and refreshed again with codigo 0.
     */
    public void changeAnimation() {
        switch (estado) {
            case spPATADA:
            case spATAQUE:
            case spPUNCH:
                alejar();
                break;

            case spPUNCH_BAJO:
            case spATAQUE_BAJO:
                espera();
                estado = spAGACHA;
                break;
            case spPROTEGER:
                espera();
                estado = spPARADO;
                break;
            case spMUERTO:
                App.game.maquinaEstados(Game.stFIN_NIVEL);
                return;
        }
        changeStatus(estado,0);
    }

    /**
     * Stops moving and switches to spMUERTO with codigo 64; from then on doFrame does nothing.
     */
    protected void muerto() {
        incX = 0;
        changeStatus(spMUERTO,64);
    }


    /**
     * tBoomerang runs from -amplitudBoomerang upward and ttOldBoomerang holds its half square,
     * which also marks the boomerang as flying. Only the direction from y0 to yfinal is kept: incY
     * moves the weapon one pixel per frame toward yfinal, or not at all when they are equal.
     */
    protected void lanzarBoomerang(int sentido,int y0,int yfinal){
        incX=0;
        arma.sentido=(byte)sentido;
        arma.y=y0;

        tBoomerang=-App.amplitudBoomerang;
        ttOldBoomerang=(short)(tBoomerang*tBoomerang>>1);
        if (yfinal<y0){
            incY=-1;
        }
        else if (y0<yfinal){
            incY=1;
        }
        else if (y0==yfinal){
            incY=0;
        }
        App.game.capa2.changeAnimation(Game.spMALOTE, animationArma, spBOOMERANG_VUELA, sentido, 0, 2);


    }

    /**
     * Places flame i xLlama ahead of the body, high unless the enemy is in a low attack, with age
     * 1.
     */
    protected void llamarada(int i){

        if (sentido==0){
            llama[i].x=x+App.xLlama;

        }
        else{
            llama[i].x=x-App.xLlama;
        }
        if(estado!=spATAQUE_BAJO&&estado!=spPUNCH_BAJO){
            llama[i].y=-App.yLlamaAlta;
        }
        else{
            llama[i].y=-App.yLlamaBaja;
        }
        capaAuxiliar.addAnimation(animationArma,spLLAMA+i,spMOCHILA_LLAMA,llama[i].x,llama[i].y,sentido,0,2);
        t[i]=1;
        // Horizontal speed is 1 to 4 pixels from the clock's two low bits, negated unless sentido
        // is 0.
        incXllama[i]=(byte)(1+(System.currentTimeMillis()&3));
        if (sentido!=0){
            incXllama[i]=(byte)-incXllama[i];
        }
        ttLlama[i]=1;
        ttLlamaOld[i]=0;
    }

    /**
     * Order matters: movement and turning first, then flames, then knockback or incoming hits,
     * then the state's own behaviour; a death set by muerto finds no case in the final switch.
     */
    protected void doFrame() {
        if (estado==spMUERTO){
            return;
        }
        // Drains energia by 512 per frame: from 24064 it takes 47 frames to reach 0, after which
        // hits fill it again.
        if (init){
            energia-=incrementoEnergia;
            // On level 4, types below tipoKARATECA stop draining at half, 12032, so they die after
            // 6 hits of 2406 instead of 11.
            if ((App.game.nivel==4)&(energia<=topeEnergia/2)&&tipo<tipoKARATECA){
                energia = topeEnergia/2;
                init=false;
            }
            else if (energia<=0){
                energia=0;
                init=false;
            }
        }
        x += incX;
        // Hitting either edge clamps x and calls siguienteAccion, which reverses incX before
        // choosing.
        if (x < 0) {
            x = 0;
            siguienteAccion();
        }
        if (x > App.game.topeX) {
            x = App.game.topeX;
            siguienteAccion();
        }
        arma.x = x;

        // Only flags the turn; changeStatus applies it at the next state change.
        if (((sentido == 0) & (chica.x < x)) | ((sentido == 1) & (chica.x > x))) {
            girarse=true;
        }

        if (llevaMochila){
            mochila.x=x;
            for (int i=0;i<numLlamas;i++){
                if (t[i]>0){
                    // A flame hurts chica on contact unless she is already in aniGOLPEADA.
                    if ((llama[i].isHitting(chica))&(chica.status!=Chica.aniGOLPEADA)){
                        chica.golpeada(decrementoEnergia,colisionX,colisionY,  sentido);
                    }
                    llama[i].x+=incXllama[i];
                    // The shift applies to the difference, so the rise is (2t-1)>>2 pixels: 0 at
                    // t=1, 1 at t=3, 4 at t=10.
                    ttLlama[i]=(short)(t[i]*t[i]);
                    llama[i].y-=ttLlama[i]-ttLlamaOld[i]>>2;
                    ttLlamaOld[i]=ttLlama[i];
                    t[i]++;
                    // A flame lives for 20 updates; its age then wraps to 0, marking it inactive.
                    if (t[i]>20){
                        t[i]=0;
                    }
                    // Flame i at age 3 launches flame i+1, which this same loop then updates, so
                    // from the second frame on one new flame starts per frame until all ten are
                    // out.
                    if(i<numLlamas-1 && t[i]==3){
                        llamarada(i+1);
                    }

                }



            }
            capaAuxiliar.nextFrame();

        }


        // Knockback: 2 pixels per frame against the facing for 8 frames, during which further hits
        // are ignored.
        if (atrasa > 0) {
            if (sentido == 0) {
                x -= 2;
            } else {
                x += 2;
            }
            arma.x=x;
            atrasa--;
        }
        else {
            if (chica.isHitting(this)) {
                // A karateca guards with spPROTEGER instead of taking damage when bit 2 of the
                // clock is clear.
                if (tipo==tipoKARATECA && (System.currentTimeMillis()&4)==0 ){
                    incX=0;
                    changeStatus(spPROTEGER,64);
                    return;
                }
                App.playFX(App.FX_PATADA);
                App.game.capa2.addAnimation(chica.animation, Game.spIMPACTO, Game.aniIMPACTO, chica.colisionX, chica.colisionY, 0, 0, 2);
                atrasa = 8;
                // Each hit adds 2406 to energia; at topeEnergia the enemy dies.
                energia += decrementoEnergia;
                if (energia >= topeEnergia) {
                    muerto();
                }
                // Low attacks from chica push altura down, toward crouched waits; others push it
                // up.
                if (chica.status == Chica.aniPATADA_BAJA || chica.status==Chica.aniPUNCH_BAJO || chica.status==Chica.aniPUNCH_BAJO2) {
                    altura--;
                }
                else{
                    altura++;
                }
            }
        }
        switch (estado) {
            case spANDAR:
                // Approaching ends within distanciaAccionMalote, retreating ends past
                // distanciaRetorno; both start a wait.
                int distancia = Math.abs(x - chica.x);
                if (acercandose) {
                    if (distancia < App.distanciaAccionMalote) {
                        espera();
                    }
                }
                else {
                    if (distancia>distanciaRetorno){
                        espera();
                    }
                }
                break;

            case spPUNCH:
            case spPUNCH_BAJO:
            case spPATADA:
                // Body attacks use the enemy's own boxes; a chica already in aniGOLPEADA is not
                // hit again.
                if (isHitting(chica)) {
                    if (chica.status != Chica.aniGOLPEADA) {
                        chica.golpeada(decrementoEnergia, colisionX, colisionY,sentido);
                    }
                }
                break;
            case spPARADO:
            case spAGACHA:
                espera--;
                // When the wait ends, an approaching enemy acts and a retreating one walks back.
                if (espera == 0) {
                    if (acercandose){
                        siguienteAccion();
                    }
                    else{
                        andar();
                    }
                }
                break;
            case spATAQUE_BAJO:
            case spATAQUE:
                if (arma.isHitting(chica)) {
                    if (chica.status != Chica.aniGOLPEADA) {
                        chica.golpeada(decrementoEnergia, arma.colisionX, arma.colisionY,sentido);
                    }
                }
                if (tipo==tipoBOOMERANG){
                    // arma.x was reset to x this frame, so its offset is ttOldBoomerang minus the
                    // current half square; for an amplitude of 4 that is 0 at t=-4, 6 at t=-2, 8
                    // at t=0 and 0 again at t=4, an out-and-back arc, mirrored for sentido 1.
                    arma.y+=incY;
                    ttBoomerang=(short)(tBoomerang*tBoomerang>>1);
                    if (sentido==0){
                        arma.x+=ttOldBoomerang-ttBoomerang;
                    }
                    else{
                        arma.x-=ttOldBoomerang-ttBoomerang;
                    }
                    tBoomerang++;
                    // At the peak the body switches to a high or low attack according to the throw
                    // direction, with altura to match.
                    if (tBoomerang==0){
                        if (incY<0){

                            changeStatus(spATAQUE,codigo);
                            altura=0;
                        }
                        if (incY>0) {

                            changeStatus(spATAQUE_BAJO,codigo);
                            altura=-1;
                        }

                    }

                    // Once tBoomerang passes the amplitude, the flight flag and height are reset
                    // and the enemy waits.
                    if (tBoomerang>App.amplitudBoomerang){
                        ttOldBoomerang=0;
                        arma.y=0;
                        espera();

                    }
                    if (arma.isHitting(chica) && chica.status != Chica.aniGOLPEADA){
                        chica.golpeada(decrementoEnergia, colisionX, colisionY,sentido);
                    }

                }
                break;



        }
    }

    /**
     * Picks from the clock's low three bits: 0 and 3 wait, 1 retreats, 2 punches, 4 and 5 kick for
     * a karateca, and every other value attacks with the weapon if there is one, else punches. A
     * crouched enemy uses the low variants.
     */
    protected void siguienteAccion() {
        byte aleatorio = (byte) (System.currentTimeMillis() & 7);
        // Reversing incX turns the enemy back after an edge bounce; after a wait incX is already
        // 0.
        incX = (byte) -incX;
        codigo = 0;
        switch (aleatorio) {

            case 0:
                espera();
                break;
            case 1:
                alejar();
                break;
            case 2:
                if (estado == spAGACHA) {
                    estado = spPUNCH_BAJO;
                }
                else {
                    estado = spPUNCH;
                }
                codigo = 64;
                break;
            case 3:

                espera();
                break;
            // For types other than karateca, 4 and 5 fall through to the default attack.
            case 4:
            case 5:
                if (tipo==tipoKARATECA){
                    estado = spPATADA; //Karateca
                    codigo = 64;
                    break;
                }
            default:
                if (llevaArma){
                    if (estado == spAGACHA) {
                        estado = spATAQUE_BAJO;

                    }
                    else {
                        estado= spATAQUE;

                    }

                }
                else {
                    if (estado == spAGACHA) {
                        estado = spPUNCH_BAJO;

                    }
                    else {
                        estado = spPUNCH; //Lo normal

                    }

                }
                codigo = 64;
                // The flamethrower starts its flame chain with flame 0.
                if (llevaMochila){
                    llamarada(0);

                }
                // The boomerang starts at the attack's height; 4 ends it high, 5 low, and 6 or 7
                // keep the height for a level throw.
                if (tipo==tipoBOOMERANG) {
                    codigo = 32;
                    int yInicio,yFin;
                    if (estado==spATAQUE||estado==spPUNCH){
                        yInicio = App.yBoomerangAlto;
                    }
                    else{
                        yInicio = App.yBoomerangBajo;
                    }
                    if (aleatorio==4){
                        yFin = App.yBoomerangAlto;
                    }
                    else if (aleatorio==5){
                        yFin=App.yBoomerangBajo;
                    }
                    else{
                        yFin=yInicio;
                    }
                    lanzarBoomerang(sentido,yInicio,yFin);
                }

                break;
        }
        // Runs after lanzarBoomerang has set the flight flag, so the weapon keeps its flight
        // animation.
        changeStatus(estado, codigo);
    }
}
