package com.privedor.game;

import javax.microedition.lcdui.Graphics;

/**
 * Screen run by Kernel. If resourcesLoaded is already true, setGameSection skips loadResources.
 * Overrides must call super to keep the flag right.
 */
public abstract class GameSection
{

  /**
   * Indica si se cargaron los recursos de la sección
   */
  protected boolean resourcesLoaded;

  /**
   * Inicializa el gs
   * @return true si todo fue bien, false si ocurre algún error
   * 
   */
  public abstract boolean initSection();

  /**
   * Destructor
   */
  public void endSection()
  {
  }

  /**
   * Carga los recursos del gs
   */
  public void loadResources()
  {
    resourcesLoaded = true;
  }

  /**
   * Libera los recursos
   */
  public void freeResources()
  {
    resourcesLoaded = false;
  }

  public void show(boolean bShow)
  {
  }

  public void keyPressed(int keyCode)
  {
  }

  public void keyReleased(int keyCode)
  {
  }

  public abstract void doFrame();

  public abstract void paint(Graphics g);

}
