/*
 * Runs the game as a canvas singleton. initialize creates it, and a 15 ms timer task then calls
 * updateGame with the elapsed time and asks for a repaint, but only while the game is running,
 * unpaused and not waiting on a repaint. Each update first drains the key queue filled by
 * keyPressed and keyReleased. It then either advances the staged loader by one step or, once the
 * load step reaches 12, switches to any requested screen and feeds that screen input and a tick.
 * paint shows a loading animation until loading ends, and afterwards draws the screen, the fade
 * and the foreground. The canvas also owns sound, paced image loading, stored settings and the
 * shared static score.
 */
package unnamed;

import com.ea.simpsons3.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements GameData {
   public MonkeyApp app;
   /**
    * Cleared by stopGame and stopAudio; the timer task then calls destroyApp on its next run
    * instead of updating.
    */
   private boolean running;
   public GameScreen screen;
   public boolean paused;
   public Overlay overlay;
   public boolean inOverlay;
   public ResourceFile resources;
   public GameData2 gameData;
   /**
    * Id of the sound started by playLoopingSound, or -1 when no loop has been recorded.
    */
   private int loopingSound;
   public SoundManager soundManager;
   private Random random;
   private AssetLoader assetLoader;
   private FadeEffect fadeEffect;
   private Backdrop backdrop;
   /**
    * -1 when no music id is recorded; playMusic sets it and stopSounds resets it.
    */
   public int musicId;
   /**
    * Set by setGcPending(false); updateGame collects garbage after the tick and clears it.
    */
   private boolean gcPending;
   private static GameCanvas instance;
   private Timer timer;
   /**
    * Set by the timer task before repaint and cleared at the end of paint, so at most one repaint
    * is outstanding and late frames are skipped rather than queued.
    */
   private boolean repaintPending;
   private ColorFill background;
   /**
    * Bit set of held keys, one bit per key as given by mapKeyCode.
    */
   private int keyState;
   /**
    * Command of the soft key last pressed: leftSoftCommand, rightSoftCommand or 8. It resets to 0
    * when any of the three soft-key bits is released.
    */
   private int softCommand;
   /**
    * Signed events since the last update: the mapped bit for a press, its negation for a release.
    * Holds eight; further events are dropped until the queue is drained.
    */
   private int[] keyQueue;
   /**
    * Handed to the screen each tick, with index 0 holding softCommand and index 1 the held key
    * bits.
    */
   private int[] inputState;
   private int keyQueueSize;
   public int leftSoftCommand;
   public int rightSoftCommand;
   /**
    * Screen id and parameter from setScreenRequest, applied at the start of the next tick once
    * loading is done; -1 means no request.
    */
   private int pendingScreen;
   private int pendingParam;
   /**
    * Cursor into the image table that loadImagesStep resumes from; resetCursor puts it back to 0.
    */
   private int loadIndex;
   public boolean musicOn;
   public int volume;
   /**
    * Stage of advanceLoad; 12 means loading is finished and the screen is ticked and painted.
    */
   private int loadStep;
   private boolean fastMode;
   public static int targetFps;
   public int levelIndex;
   public int scrollPosition;
   /**
    * Shared across instances; resetScores zeroes both totals.
    */
   private static int score;
   private static int bonusPoints;
   public int speedLevel;

   public final boolean isOverlayActive() {
      if(this.overlay != null && this.overlay.isActive()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Track -1 is passed on to the sound manager unchanged.
    */
   public final void loopSound(int sound) {
      this.playLoopingSound(sound, -1);
   }

   /**
    * While sound is enabled, stops the previous loop if a different one is asked for, and starts
    * the new one only when its id is not negative, so a negative id just stops the loop. Nothing
    * changes while sound is disabled.
    */
   private void playLoopingSound(int sound, int track) {
      SoundManager manager;
      if((manager = this.soundManager).enabled) {
         if(this.loopingSound != sound && this.loopingSound != -1) {
            manager.stopSound(this.loopingSound);
         }

         if(sound >= 0) {
            manager.setTrack(track);
            manager.playTrack(sound);
         }

         this.loopingSound = sound;
      }
   }

   public final void stopLoopingSound() {
      SoundManager manager;
      if((manager = this.soundManager).enabled && this.loopingSound >= 0) {
         manager.stopSound(this.loopingSound);
         this.loopingSound = -1;
      }
   }

   public final void toggleMusic() {
      this.soundManager.setEnabled(!this.soundManager.enabled);
   }

   public final void playMusic(int id) {
      this.soundManager.playMusic(id);
      this.musicId = id;
   }

   /**
    * Only the looping sound is stopped here; musicId is set to -1 without a call to the manager.
    */
   public final void stopSounds() {
      this.stopLoopingSound();
      this.musicId = -1;
      this.loopingSound = -1;
   }

   /**
    * Must run before getInstance is used; neither the timer nor the loader starts here.
    */
   public static final void initialize(MonkeyApp app) {
      instance = new GameCanvas(app);
   }

   public static final GameCanvas getInstance() {
      return instance;
   }

   /**
    * Creates no resources, sound or screen; advanceLoad builds those over later ticks.
    */
   private GameCanvas(MonkeyApp app) {
      this.overlay = null;
      this.inOverlay = false;
      this.resources = null;
      this.musicId = -1;
      this.timer = null;
      this.repaintPending = false;
      this.background = new ColorFill();
      this.inputState = new int[2];
      this.pendingScreen = -1;
      this.pendingParam = -1;
      Objects.requireNonNull(app);
      this.app = app;
      this.running = false;
      this.keyQueue = new int[8];
      this.keyQueueSize = 0;
      this.gcPending = false;
      if(this.app.getAppProperty("Cheats-Enabled") != null) {
         "on".equals(this.app.getAppProperty("Cheats-Enabled").trim());
      }

   }

   /**
    * Setting 0 makes the next tick start the loader over from its first stage, which builds a new
    * ResourceFile.
    */
   public final synchronized void resetLoadStep() {
      this.loadStep = 0;
   }

   /**
    * Exits the current screen, collects garbage at once and stops the loop; the timer task then
    * sees running false and destroys the app.
    */
   public final void stopGame() {
      this.running = false;
      if(this.screen != null) {
         this.screen.onExit();
      }

      this.setGcPending(true);
      this.stopSounds();
   }

   public final void showNotify() {
      this.resumeGame();
   }

   public final void hideNotify() {
      this.pauseGame();
   }

   /**
    * The timer is created only once, so later calls, such as the one from resumeGame, only set
    * running again.
    */
   public final void startGameLoop() {
      this.running = true;
      if(this.timer == null) {
         this.timer = new Timer();
         this.timer.schedule(new TimerTask() {
            // Starts when the task is created, so the first update gets the time since scheduling.
            private long lastTime = System.currentTimeMillis();

            public final synchronized void run() {
               if(!GameCanvas.isRunning(GameCanvas.this)) {
                  GameCanvas.getApp(GameCanvas.this).destroyApp(true);
               } else {
                  // Skip the frame while paused or while the previous repaint is still pending.
                  if(!GameCanvas.isPaused(GameCanvas.this) && !GameCanvas.isRepaintPending(GameCanvas.this)) {
                     long now = System.currentTimeMillis();
                     // The gap can exceed the 15 ms period when frames are skipped; tickScreen
                     // caps it at 150.
                     GameCanvas.this.updateGame((int)(now - this.lastTime));
                     this.lastTime = now;
                     GameCanvas.setRepaintPending(GameCanvas.this, true);
                     GameCanvas.this.repaint();
                  }

               }
            }
         }, 0L, 15L);
      }
   }

   /**
    * Keys released in this batch stay set in keyState for this one tick and are cleared after it,
    * so a press and release that both arrive between two ticks is still seen once.
    */
   public final void updateGame(int elapsed) {
      int released = this.collectKeyState();
      this.tickScreen(elapsed);
      this.clearKeyFlags(released);
      if(this.gcPending) {
         collectGarbage();
         this.gcPending = false;
      }

   }

   // Applies the queued key events and returns the keys released since the last tick.
   private synchronized int collectKeyState() {
      int[] queue = this.keyQueue;

      // First pass: removes every released key from the held set, and drops softCommand if a
      // soft-key bit is released. Because presses are added afterwards, a key both pressed and
      // released in one batch stays held for this tick.
      for(int index = this.keyQueueSize - 1; index >= 0; --index) {
         if(queue[index] < 0) {
            this.keyState &= ~(-queue[index]);
            if(-queue[index] == 131072 || -queue[index] == 262144 || -queue[index] == 524288) {
               this.softCommand = 0;
            }
         }
      }

      int released = 0;

      // Second pass, in queue order: a press sets its bit and cancels an earlier release of it in
      // the returned mask, and a release adds to the mask. For example, release 4 then press 4
      // returns 0, while press 4 then release 4 returns 4.
      for(int index = 0; index < this.keyQueueSize; ++index) {
         if(queue[index] > 0) {
            this.keyState |= queue[index];
            released &= ~queue[index];
            // Bit 524288 always gives command 8; the other two soft keys give whatever
            // setSoftCommands last stored.
            if(queue[index] == 524288) {
               this.softCommand = 8;
            } else if(queue[index] == 262144) {
               this.softCommand = this.rightSoftCommand;
            } else if(queue[index] == 131072) {
               this.softCommand = this.leftSoftCommand;
            }
         } else {
            released |= -queue[index];
         }
      }

      // The method is synchronized like keyPressed and keyReleased, so no event is added between
      // draining and emptying.
      this.keyQueueSize = 0;
      return released;
   }

   /**
    * Besides stopping all sounds, this clears running, so the timer task ends the app on its next
    * run.
    */
   public final void stopAudio() {
      this.soundManager.stopAll();
      this.running = false;
   }

   /**
    * Acts once per pause; held input is cleared so no key stays down across the pause.
    */
   public final void pauseGame() {
      if(!this.paused) {
         this.clearSoftCommand();
         this.clearKeyState();
         if(this.screen != null) {
            this.screen.onLeave();
         }

         if(this.soundManager != null && !this.soundManager.enabled && this.loopingSound != -1) {
            this.soundManager.stopSound(this.loopingSound);
         }

         // soundManager stays null until load step 6, so a pause during early loading ends up in
         // this catch.
         try {
            this.soundManager.stopAll();
         } catch (NullPointerException e) {
            ;
         }

         this.paused = true;
      }
   }

   /**
    * Waits half a second, then drops queued and held keys so input given while hidden is ignored.
    */
   public final void resumeGame() {
      if(this.paused) {
         try {
            Thread.sleep(500L);
         } catch (InterruptedException e) {
            ;
         }

         this.clearSoftCommand();
         this.clearKeyState();
         this.keyQueueSize = 0;
         this.paused = false;
         this.startGameLoop();
      }
   }

   /**
    * Caps elapsed at 150 ms, so a 900 ms stall moves the game by only 150.
    */
   private final void tickScreen(int elapsed) {
      if(elapsed > 150) {
         elapsed = 150;
      }

      if(this.loadStep != 12) {
         this.advanceLoad(elapsed);
      } else {
         // A requested switch happens before input and ticking, so the new screen gets this tick's
         // input.
         if(this.pendingScreen != -1) {
            this.switchScreen(this.pendingScreen, this.pendingParam);
            this.pendingScreen = -1;
            this.pendingParam = -1;
         }

         if(this.screen != null) {
            this.inputState[1] = this.keyState;
            this.inputState[0] = this.softCommand;
            this.screen.onInput(0, this.inputState);
            this.screen.onTick(elapsed);
         }

      }
   }

   /**
    * Draws the screen only when the game is running, fully loaded and has a screen; otherwise it
    * shows the loading view.
    */
   public final synchronized void paint(Graphics graphics) {
      try {
         Objects.requireNonNull(graphics);
         if(this.running && this.loadStep == 12 && this.screen != null) {
            this.screen.paint(graphics);
             int alpha;
             // The fade is drawn between the screen and its foreground only while its alpha
             // differs from 255.
             if(this.fadeEffect != null && (alpha = this.fadeEffect.alpha) != 255) {
               this.paintFade(graphics, alpha);
            }

             this.screen.paintForeground(graphics);
         } else {
             this.paintLoading(graphics);
         }
      } finally {
         // Cleared even if painting throws, so the timer task can schedule the next frame.
         this.repaintPending = false;
      }
   }

   public final void paintLoading(Graphics graphics) {
      // From load step 2 on, cycles element 552's frames centred on a palette-filled screen. For
      // example, load step 5 with no screen shows frame 4 modulo the frame count. Before step 2
      // the screen is filled with black.
      if(this.loadStep > 1) {
         int frame = this.loadStep - 1;
         if(this.screen != null) {
            frame += this.screen.getElapsed();
         }

         int frameIndex = frame % SpriteData.getFrameCount(552);
         SpriteData.setPaletteColor(graphics, 14);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         SpriteData.drawElement(graphics, 552, frameIndex, this.getWidth() >> 1, this.getHeight() >> 1);
      } else {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

   }

   /**
    * Clamps the level to 0..255 and copies it into all three colour bytes, giving a grey: 128
    * yields 0x808080.
    */
   public final void paintFade(Graphics graphics, int level) {
      int clamped = level < 0?0:(level >= 255?255:level);
      int color = clamped | (clamped << 8) | (clamped << 16);
      this.background.setBounds(0, 0, this.getWidth(), this.getHeight());
      this.background.color = color;
      this.background.draw(graphics);
   }

   public final void paintBackdrop(Graphics graphics) {
      this.backdrop.draw(graphics, 87, 0, 0, this.getWidth(), this.getHeight(), 0);
   }

   /**
    * Maps each key to one bit. Digits 0 to 9 give 1 through 512, '*' gives 1024 and '#' gives
    * 2048. Three negative device codes give 131072, 262144 and 524288. Otherwise the game actions
    * UP, LEFT, RIGHT, DOWN and FIRE give 8192, 32768, 65536, 16384 and 4096, and anything else
    * gives 0.
    */
   private int mapKeyCode(int keyCode) {
      switch(keyCode) {
      case -8:
         return 524288;
      case -7:
         return 262144;
      case -6:
         return 131072;
      case 35:
         return 2048;
      case 42:
         return 1024;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         try {
            switch(this.getGameAction(keyCode)) {
            case 1:
               return 8192;
            case 2:
               return 32768;
            case 3:
            case 4:
            case 7:
            default:
               break;
            case 5:
               return 65536;
            case 6:
               return 16384;
            case 8:
               return 4096;
            }
         } catch (IllegalArgumentException e) {
            ;
         }

         return 0;
      }
   }

   /**
    * While an overlay is shown, presses go to it as raw codes and never reach the queue; releases
    * are still queued.
    */
   public final synchronized void keyPressed(int keyCode) {
      if(this.inOverlay) {
         this.overlay.onKey(keyCode);
      } else {
         int mapped;
         if((mapped = this.mapKeyCode(keyCode)) != 0 && this.keyQueueSize < this.keyQueue.length) {
            this.keyQueue[this.keyQueueSize++] = mapped;
         }

      }
   }

   /**
    * Repeats are ignored; a held key stays set in keyState until its release arrives.
    */
   public final void keyRepeated(int keyCode) {
   }

   public final synchronized void keyReleased(int keyCode) {
      int mapped;
      if((mapped = this.mapKeyCode(keyCode)) != 0 && this.keyQueueSize < this.keyQueue.length) {
         this.keyQueue[this.keyQueueSize++] = -mapped;
      }

   }

   public final void clearKeyFlags(int flags) {
      this.keyState &= ~flags;
   }

   public final void clearKeyState() {
      this.keyState = 0;
   }

   public final void clearSoftCommand() {
      this.softCommand = 0;
      // Also drops the held bit of the soft key that yields command 8.
      this.clearKeyFlags(524288);
   }

   /**
    * Takes the right command first and the left second.
    */
   public final void setSoftCommands(int right, int left) {
      if(left != this.leftSoftCommand) {
         this.leftSoftCommand = left;
      }

      if(right != this.rightSoftCommand) {
         this.rightSoftCommand = right;
      }

   }

   /**
    * Requests a collection, yields, then sleeps 15 ms, the same as the timer period, to give the
    * collector time.
    */
   public static final void collectGarbage() {
      System.gc();
      Thread.yield();

      try {
         Thread.sleep(15L);
      } catch (InterruptedException e) {
         ;
      }

   }

   /**
    * true collects at once; false defers the collection to the end of the next updateGame.
    */
   public final void setGcPending(boolean immediate) {
      if(immediate) {
         collectGarbage();
         this.gcPending = false;
      } else {
         this.gcPending = true;
      }

   }

   public final LevelScene getLevelScreen() {
      return this.screen instanceof LevelScene?(LevelScene)this.screen:null;
   }

   public final void requestScreen(int screenId) {
      this.setScreenRequest(screenId, -1);
   }

   public final void setScreenRequest(int screenId, int param) {
      this.pendingScreen = screenId;
      this.pendingParam = param;
   }

   /**
    * The old screen exits and garbage is collected before the new screen is built.
    */
   private void switchScreen(int screenId, int param) {
      if(this.screen != null) {
         this.screen.onExit();
      }

      this.screen = null;
      this.setGcPending(true);
      switch(screenId) {
      case 0:
         this.loadStep = 0;
         // Screen 0 resets the loader and, through stopAudio, clears running, so the timer task
         // destroys the app.
         this.stopAudio();
         return;
      case 1:
         this.screen = new MenuScreen(this, this.assetLoader, this.fadeEffect, this.backdrop);
         break;
      case 2:
         this.screen = new LevelScene(this, this.assetLoader, this.fadeEffect, this.backdrop);
      }

      // The fade and the backdrop both get the new screen before onEnter runs; param goes only to
      // fadeEffect.start.
      this.fadeEffect.start(this.screen, param);
      this.backdrop.screen = this.screen;
      this.screen.onEnter();
      this.clearKeyState();
      this.clearSoftCommand();
   }

   /**
    * Masks off the sign bit so the remainder is never negative, giving min..max inclusive:
    * randomRange(3, 5) takes a value modulo 3 and adds 3. Needs max >= min, and random exists only
    * from load step 11.
    */
   public final int randomRange(int min, int max) {
      return min + (this.random.nextInt() & 2147483647) % (max - min + 1);
   }

   public final int randomPercent() {
      return this.randomRange(0, 99);
   }

   public final void playDefaultSound() {
      this.playSound(400);
   }

   public final void playSound(int id) {
      // Gated by musicOn, not by the sound manager's enabled flag.
      if(this.musicOn) {
         this.soundManager.scheduleSound(id);
      }

   }

   public final void resetCursor() {
      this.loadIndex = 0;
   }

   public final boolean loadImages(long mask) {
      return this.loadImagesStep(mask, null, null, 0);
   }

   // Loads at most two images matching the mask per call; returns true once all are loaded.
   public final boolean loadImagesStep(long mask, int[] sourceData, int[] targetData, int option) {
      // Each matching image gets at most two tries, with a garbage collection between them; a
      // second failure raises an Error rather than an exception.
      int attempts = 0;
      short[] keys = this.gameData.imageIds;
      long[] values = this.gameData.imageMasks;
      ResourceFile source = this.resources;

      int loaded = 0;

       int index;
      // Say indices 0, 3 and 5 of six match. The first call loads 0 and 3, leaves loadIndex at 4
      // and returns false; the next call loads 5 and returns true. The cursor persists between
      // calls, so resetCursor must come before a new mask.
      for(index = this.loadIndex; index < keys.length && loaded < 2; ++index) {
         if((values[index] & mask) != 0L) {
            attempts = 1;

            boolean success;
            while(!(success = SpriteData.loadImageRemapped(source, keys[index], sourceData, targetData, option)) && attempts < 2) {
               ++attempts;
               collectGarbage();
            }

            if(!success) {
               throw new Error("OOM");
            }

            ++loaded;
         }
      }

      // Left at the table end once done, so further calls return true at once until the cursor is
      // reset.
      this.loadIndex = index;
      return index == keys.length;
   }

   public final void loadAllImages(long mask) {
      this.loadImagesBlocking(mask, null, null, 0);
   }

   /**
    * Spins on the stepped loader until it reports completion, all on the calling thread.
    */
   public final void loadImagesBlocking(long mask, int[] sourceData, int[] targetData, int option) {
      this.resetCursor();

      while(!this.loadImagesStep(mask, sourceData, targetData, option)) {
         ;
      }

   }

   // A slot of -1 releases all four slots of each matching image.
   public final void unloadImages(long mask, int slot) {
      short[] keys = this.gameData.imageIds;
      long[] values = this.gameData.imageMasks;

      for(int index = 0; index < keys.length; ++index) {
         if((values[index] & mask) != 0L) {
            short key = keys[index];
            if(slot == -1) {
               for(int current = 0; current < 4; ++current) {
                  SpriteData.unloadImage(key, current);
               }
            } else {
               SpriteData.unloadImage(key, slot);
            }
         }
      }

      // Collects straight away so memory from the released images can serve the next load.
      collectGarbage();
   }

   /**
    * Defaults are music on and volume -1.
    */
   private void resetSettings() {
      this.musicOn = true;
      this.volume = -1;
   }

   public final void loadSettings() {
      RecordStore store = null;
      ByteArrayInputStream stream = null;
      DataInputStream dataStream = null;

      try {
         // Settings live in record 1. A missing store throws RecordStoreNotFoundException and
         // leaves the defaults without writing them.
         byte[] record = (store = RecordStore.openRecordStore("simpsons3set", false)).getRecord(1);

         dataStream = new DataInputStream(stream = new ByteArrayInputStream(record));
         // The leading int must be 87; otherwise defaults are applied and written back, replacing
         // the stored data.
         if(dataStream.readInt() == 87) {
            this.musicOn = dataStream.readBoolean();
            // readByte is signed, so the default -1 survives a save and a load.
            this.volume = dataStream.readByte();
         } else {
            this.resetSettings();
            this.saveSettings();
         }
      } catch (RecordStoreNotFoundException e) {
         this.resetSettings();
      } catch (Exception e) {
         this.resetSettings();
      } finally {
         // Close failures are ignored.
         try {
            if(dataStream != null) {
               dataStream.close();
            }

            if(stream != null) {
               stream.close();
            }

            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            ;
         }
      }

   }

   public final boolean saveSettings() {
      try {
         // Deleting first leaves the reopened store empty, so addRecord creates record 1, the id
         // loadSettings reads.
         RecordStore.deleteRecordStore("simpsons3set");
      } catch (Exception e) {
         ;
      }

      boolean failed = false;
      RecordStore store = null;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(stream);

      try {
         dataStream.writeInt(87);
         dataStream.writeBoolean(this.musicOn);
         dataStream.writeByte(this.volume);
         byte[] data = stream.toByteArray();
         store = RecordStore.openRecordStore("simpsons3set", true);
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         failed = true;
      }

      // If opening failed, store is null and closing it throws into this catch, so the result is
      // false.
      try {
         dataStream.close();
         stream.close();
         store.closeRecordStore();
      } catch (Exception e) {
         failed = true;
      }

      return !failed;
   }

   /**
    * Ids 34 and 37 report the sound manager's enabled flag and musicOn respectively, as label 29
    * when on and 28 when off; any other id gives -1.
    */
   public final int getSoftKeyLabel(int id) {
      if(id == 34) {
         return this.soundManager.enabled?29:28;
      } else if(id == 37) {
         return this.musicOn?29:28;
      } else {
         return -1;
      }
   }

   // Performs one loading step per tick until the load step reaches 12.
   public final void advanceLoad(int elapsed) {
      // Order matters: step 0's resources feed every later stage, the asset loader from step 4 is
      // needed by the backdrop and fade in step 5, the backdrop by the fade, gameData from step 7
      // by the image load in step 8, and random from step 11 by randomRange.
      switch(this.loadStep) {
      case 0:
         this.resources = new ResourceFile();
         ++this.loadStep;
         return;
      case 1:
         SpriteData.initTables(this.resources);
         SpriteData.loadElements(this.resources);
         SpriteData.loadPalette(this.resources);
         SpriteData.loadSpriteTable(this.resources);
         ++this.loadStep;
         return;
      case 2:
         ++this.loadStep;
         return;
      case 3:
         this.loadSettings();
         ++this.loadStep;
         return;
      case 4:
         this.assetLoader = new AssetLoader();
         this.assetLoader.init();
         this.fastMode = this.assetLoader.isReady();
         ++this.loadStep;
         return;
      case 5:
         this.backdrop = new Backdrop(new DataInputStream(this.resources.openStream(94)), this.assetLoader, this.resources);
         this.fadeEffect = new FadeEffect(new DataInputStream(this.resources.openStream(37)), this.backdrop, this.assetLoader, (short)0);
         SpriteData.loadImageRemapped(this.resources, 135, null, null, -1);
         ++this.loadStep;
         return;
      case 6:
         SoundManager manager;
         (manager = this.soundManager = SoundManager.create()).setTheme(35);
         manager.setEnabled(false);
         manager.bank = 1;
         manager.resources = this.resources;
         this.loopingSound = -1;
         ++this.loadStep;
         return;
      case 7:
         this.gameData = new GameData2(this.resources);
         this.gameData.loadProgress();
         ++this.loadStep;
         return;
      case 8:
         this.gameData.loadTable(0);
         // Loads every image whose mask has bit 0 set in a single blocking pass.
         this.loadAllImages(1L);
         ++this.loadStep;
         return;
      case 9:
         SpriteData.loadSpriteTable(this.resources);
         ++this.loadStep;
         return;
      case 10:
         this.overlay = new Overlay(this.getWidth(), this.getHeight());
         this.assetLoader.attach(this.overlay, this.resources);
         ++this.loadStep;
         return;
      case 11:
         this.random = new Random();
         this.levelIndex = 0;
         // The asset loader's ready flag picks parameter 1 for screen 1, else 0; the request takes
         // effect on the next tick, once loadStep is 12.
         if(this.fastMode) {
            this.setScreenRequest(1, 1);
         } else {
            this.setScreenRequest(1, 0);
         }

         // The right soft key gives command 128 and the left gives 64.
         this.setSoftCommands(128, 64);
         this.setSpeedLevel(0);
         // Reaching 12 ends the loader, and tickScreen stops calling this method.
         ++this.loadStep;
      default:
      }
   }

   public static final void resetScores() {
      score = 0;
      bonusPoints = 0;
   }

   public static final void addScore(int points) {
      score += points;
   }

   /**
    * Only frozen sprites score, and each must be a MovingActor. An alive one adds its type to the
    * bonus; otherwise the type goes to the score, tripled in a bonus round, so type 10 gives 30
    * there. The bonus-round check needs the current screen to be a LevelScene.
    */
   public static final void awardPoints(Sprite sprite) {
      if(sprite.isFrozen()) {
         MovingActor actor;
         if((actor = (MovingActor)sprite).isAlive()) {
            bonusPoints += actor.getType();
         } else if(getInstance().getLevelScreen().isBonusRound()) {
            score += 3 * actor.getType();
         } else {
            score += actor.getType();
         }
      }

   }

   public static final void addBonus(int points) {
      bonusPoints += points;
   }

   public static final int getScore() {
      return score;
   }

   public static final int getBonus() {
      return bonusPoints;
   }

   public static final int getTotalScore() {
      return score + bonusPoints;
   }

   /**
    * Caps the level at 3 from above only.
    */
   public final void setSpeedLevel(int level) {
      this.speedLevel = Math.min(level, 3);
   }

   /**
    * Static accessors used by the timer task to read running, the app, paused and the repaint
    * flag, and to set that flag.
    */
   public static final boolean isRunning(GameCanvas canvas) {
      return canvas.running;
   }

   public static final MonkeyApp getApp(GameCanvas canvas) {
      return canvas.app;
   }

   public static final boolean isPaused(GameCanvas canvas) {
      return canvas.paused;
   }

   public static final boolean isRepaintPending(GameCanvas canvas) {
      return canvas.repaintPending;
   }

   public static final boolean setRepaintPending(GameCanvas canvas, boolean pending) {
      return canvas.repaintPending = pending;
   }

   static {
      targetFps = 18;
   }
}
