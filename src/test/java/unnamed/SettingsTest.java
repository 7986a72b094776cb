package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The settings and progress records survive a restart. The headless MIDlet cannot be started a second time in
 * the same JVM without losing its in-memory record stores, so the restart is the game's own load steps: 3
 * (GameCanvas.loadSettings), 7 (a fresh GameData2.loadProgress) and the menu's onEnter.
 */
public class SettingsTest {
   /**
    * A fresh GameData2 reads the store instead of the canvas's in-memory data, so what it returns
    * was persisted.
    */
   private static GameData2 reloadProgress(GameCanvas canvas) {
      GameData2 progress = new GameData2(canvas.resources);
      progress.loadProgress();
      return progress;
   }

   @Test
   public void menuChoicesAndLevelProgressAreReadBackOnTheNextStart() throws Exception {
      GameCanvas canvas = GameHarness.start();
      // Finish level 1 with a score: the level is unlocked and the best kept.
      GameHarness.startMap(3);
      GameCanvas.addScore(1234);
      int score = GameCanvas.getTotalScore();
      LevelScene.current().completeLevel();
      GameHarness.run(300);
      assertTrue(canvas.screen instanceof MenuScreen);
      GameData2 progress = reloadProgress(canvas);
      assertTrue(progress.maxUnlocked >= 1);
      // The store may already hold a higher best from an earlier run in this JVM, so only a lower
      // bound is checked.
      assertTrue(progress.getBest(0) >= score);

      // Menu: Play, Sound, Vibration, Reset progress, Exit.
      boolean sound = canvas.soundManager.enabled;
      boolean vibration = canvas.musicOn;
      GameHarness.tap(-2);
      GameHarness.tap(-5);
      GameHarness.tap(-2);
      GameHarness.tap(-5);
      GameHarness.tap(-2);
      GameHarness.tap(-5);
      assertEquals(!sound, canvas.soundManager.enabled);

      // Restart: forget the values in memory and load them as the game does.
      canvas.musicOn = vibration;
      canvas.volume = 99;
      canvas.loadSettings();
      assertEquals(!vibration, canvas.musicOn);
      // The volume follows the sound switch: sound on before the taps saves it off, which reads
      // back as 0.
      assertEquals(sound ? 0 : 1, canvas.volume);
      // The menu applies the saved choice on entry, whatever the switch was before.
      canvas.soundManager.setEnabled(sound);
      GameHarness.show(1);
      assertEquals(!sound, canvas.soundManager.enabled);
      progress = reloadProgress(canvas);
      assertEquals(0, progress.maxUnlocked);
      assertEquals(canvas.gameData.getBest(0), progress.getBest(0));
      assertTrue(progress.getBest(0) >= score);
   }

   @Test
   public void anUnreadableRecordGivesTheDefaults() throws Exception {
      GameCanvas canvas = GameHarness.start();
      // Index 1 must stay the progress store, the one that gets the short record.
      String[] names = {"simpsons3set", "simpsons_dat"};
      for(int i = 0; i < names.length; ++i) {
         try {
            RecordStore.deleteRecordStore(names[i]);
         } catch (Exception e) {
         }

         // The stores exist: the settings one without a record, the progress record ends after the version.
         RecordStore store = RecordStore.openRecordStore(names[i], true);
         if(i == 1) {
            store.addRecord(new byte[]{0, 0, 0, 87}, 0, 4);
         }

         store.closeRecordStore();
      }

      canvas.musicOn = false;
      canvas.volume = 1;
      canvas.loadSettings();
      assertTrue(canvas.musicOn);
      assertEquals(-1, canvas.volume);
      // The store was closed again (an open store cannot be deleted).
      RecordStore.deleteRecordStore("simpsons3set");

      GameData2 progress = reloadProgress(canvas);
      assertEquals(-1, progress.maxUnlocked);
      assertEquals(0, progress.getBest(0));
      // ... and the defaults were written back.
      RecordStore store = RecordStore.openRecordStore("simpsons_dat", false);
      assertEquals(32, store.getRecordSize(1));
      store.closeRecordStore();

      // Both records are rewritten so tests running later in this JVM find valid ones.
      canvas.saveSettings();
      canvas.gameData.saveProgress();
   }
}
