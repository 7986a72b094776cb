package unnamed;

import javax.microedition.lcdui.Image;

/** Starts the MIDlet once in MicroEmulator's headless device and lets a test drive its loop by hand. */
final class GameHarness {
   static GameCanvas canvas;

   private GameHarness() {
   }

   static synchronized GameCanvas start() throws Exception {
      if(canvas == null) {
         // The MIDlet is loaded by the system class loader, so the test sees the same static
         // GameCanvas.
         org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "com.ea.simpsons3.MonkeyApp"});
         long end = System.currentTimeMillis() + 30000L;
         // Waits up to 30 s for the menu to come up.
         while(System.currentTimeMillis() < end && (GameCanvas.getInstance() == null || !(GameCanvas.getInstance().screen instanceof MenuScreen))) {
            Thread.sleep(20L);
         }

         canvas = GameCanvas.getInstance();
         // The test drives the loop from here on: the canvas timer skips its ticks while paused.
         canvas.paused = true;
         Thread.sleep(100L);
      }

      return canvas;
   }

   /** Runs the game for ms milliseconds of 30 ms frames, painting each frame off screen. */
   static void run(int ms) {
      // One off-screen image is reused for every frame.
      Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
      // ms is rounded up to whole 30 ms frames: 150 gives 5 frames, 100 gives 4.
      for(int t = 0; t < ms; t += 30) {
         canvas.updateGame(30);
         canvas.paint(frame.getGraphics());
      }
   }

   /** A key pressed for one frame and released. */
   static void tap(int keyCode) {
      canvas.keyPressed(keyCode);
      run(30);
      canvas.keyReleased(keyCode);
      run(30);
   }

   /** Starts level pos / 4 from the menu and plays through its maps (completeLevel) up to map pos; returns the scene. */
   static LevelScene startMap(int pos) {
      show(1);
      // There are four maps per level. For example, pos 18 starts level 4 at map 16 and completes
      // maps 16 and 17.
      canvas.levelIndex = pos / 4;
      show(2);
      while(LevelScene.current().currentPos() < pos) {
         LevelScene.current().completeLevel();
         // 60 ms lets each map switch take effect before currentPos is read again.
         run(60);
      }

      return LevelScene.current();
   }

   /** Switches to screen id (1 menu, 2 level) as the game does, and runs until it is up. */
   static void show(int id) {
      canvas.requestScreen(id);
      run(60);
   }
}
