/*
 * MIDlet entry point for the game. The first startApp sets up the shared GameCanvas, shows it full
 * screen and starts its loop. Later startApp calls resume the game, and pauseApp pauses it.
 * destroyApp stops the game and its sound once, then tells the platform the MIDlet is gone.
 */
package com.ea.simpsons3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class MonkeyApp extends MIDlet {
   private boolean started;
   private boolean destroyed;

   public MonkeyApp() {
      this.started = false;
      this.destroyed = false;
   }

   protected void startApp() {
      // started tells the first start apart from a resume after pauseApp, so the canvas is
      // initialized and shown only once.
      if(!this.started) {
         this.started = true;
         GameCanvas.initialize(this);
         GameCanvas canvas = GameCanvas.getInstance();
         canvas.setFullScreenMode(true);
         Display.getDisplay(this).setCurrent(canvas);
         canvas.startGameLoop();
      } else {
         GameCanvas.getInstance().resumeGame();
      }
   }

   protected void pauseApp() {
      GameCanvas.getInstance().pauseGame();
   }

   // Called by the platform and, once the game has stopped, by the canvas timer every tick.
   public void destroyApp(boolean unconditional) {
      // The destroyed latch makes every call after the first one do nothing, since this method is
      // reached from the platform and from each canvas tick.
      if(this.destroyed) {
         return;
      }

      this.destroyed = true;
      GameCanvas canvas = GameCanvas.getInstance();
      // Both the canvas and its sound manager are null-checked, so a destroy before setup still
      // reaches notifyDestroyed.
      if(canvas != null && canvas.soundManager != null) {
         if(GameCanvas.isRunning(canvas)) {
            canvas.stopGame();
         }

         canvas.soundManager.stopAll();
      }

      this.notifyDestroyed();
   }
}
