package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * A level's flow as the player meets it: areas open one by one, the hero's exit run leads into the next map,
 * the last map unlocks the next level and keeps the best score, the last life lost ends the game. Homer walks
 * right (the right key held); the fights are shortened by giving every minion in reach of a hit the hero's
 * charged dash strike (hit 6) through Minion.canCollide, the game's own hit path.
 */
public class LevelTest {
   private static final int RIGHT = -4;
   private static final int FIRE = -5;

   private static void strikeMinions(LevelScene scene) {
      for(int i = 0; i < scene.spriteCount; ++i) {
         Sprite s = scene.sprites[i];
         // Only minions that are alive, awake, visible and able to take hit 6 are struck.
         if(s instanceof Minion && s.health > 0 && s.state != Sprite.STA_DORMANT && s.hasFlag(Sprite.FLAG_VISIBLE) && s.isIdleState(6)) {
            s.canCollide(scene.hero, 6);
         }
      }
   }

   @After
   public void forgetProgress() {
      GameHarness.canvas.gameData.resetProgress();
      GameHarness.canvas.gameData.saveProgress();
   }

   @Test
   public void clearedAreasOpenOneByOneAndTheExitRunLeadsIntoTheNextMap() throws Exception {
      GameCanvas canvas = GameHarness.start();
      LevelScene scene = GameHarness.startMap(0);
      GameHarness.run(1500);
      int area = 0;
      boolean exitRun = false;
      canvas.keyPressed(RIGHT);
      for(int t = 0; t < 90000 && scene.currentPos() == 0; t += 30) {
         // The area index rises by at most one per frame and never falls back.
         assertTrue(scene.currentIndex == area || scene.currentIndex == area + 1);
         area = scene.currentIndex;
         // Homer and the camera stop at the wall of the area he is in.
         assertTrue(scene.hero.posX <= scene.rightBound());
         assertTrue(scene.cameraRight() <= scene.rightBound());
         exitRun |= scene.hero.state == 116;
         strikeMinions(scene);
         GameHarness.run(30);
      }
      canvas.keyReleased(RIGHT);
      assertEquals(3, area);
      assertTrue(exitRun);
      assertEquals(1, scene.currentPos());
      assertEquals(0, scene.currentIndex);
      // In the next map the hero starts at area 0 in state 122.
      assertEquals(122, scene.hero.state);
   }

   @Test
   public void theExitRunTurnsOnlyAsFarAsTheMarkersDepth() throws Exception {
      GameHarness.start();
      LevelScene scene = GameHarness.startMap(0);
      Character hero = scene.hero;
      // A kind-110 marker 200 px to Homer's right.
      Sprite exit = scene.spawnObject(hero.posX + (200 << 16), 0, hero.posZ, 0, 110, true);
      // the marker 20 px above: pushed along the wall, Homer veers up by a fifth of his run, not diagonally
      hero.setPositionXZ(hero.posX, exit.posZ + (20 << 16));
      hero.savePrevPosition();
      hero.setState(116);
      hero.onContact(exit, 2);
      int x = hero.posX;
      int z = hero.posZ;
      GameHarness.run(30);
      assertTrue(hero.posX - x > 0);
      // Depth still changes, but by less than half of the x distance.
      assertTrue(z - hero.posZ > 0 && z - hero.posZ < (hero.posX - x) / 2);
   }

   @Test
   public void theLastMapUnlocksTheNextLevelAndKeepsTheBestScore() throws Exception {
      GameCanvas canvas = GameHarness.start();
      canvas.gameData.resetProgress();
      // Clearing scores and progress first means the saved best is this run alone.
      GameCanvas.resetScores();
      LevelScene scene = GameHarness.startMap(3);
      GameHarness.run(1500);
      canvas.keyPressed(RIGHT);
      for(int t = 0; t < 90000 && canvas.screen == scene; t += 30) {
         strikeMinions(scene);
         GameHarness.run(30);
      }
      canvas.keyReleased(RIGHT);
      assertTrue(canvas.screen instanceof MenuScreen);
      int score = GameCanvas.getTotalScore();
      assertTrue(score > 0);
      // A fresh GameData2 reads the save, which shows the progress was written.
      GameData2 saved = new GameData2(canvas.resources);
      saved.loadProgress();
      assertEquals(1, saved.maxUnlocked);
      assertEquals(score, saved.getBest(0));
      assertEquals(0, saved.getBest(1));
      // Play: the level select opens on the new level.
      GameHarness.tap(FIRE);
      // Two taps of FIRE go from the menu into the level select.
      GameHarness.tap(FIRE);
      GameHarness.run(300);
      // Map 4 is the first map of level 1.
      assertEquals(4, LevelScene.current().currentPos());
   }

   @Test
   public void losingTheLastLifeEndsTheGameWithNothingUnlocked() throws Exception {
      GameCanvas canvas = GameHarness.start();
      canvas.gameData.resetProgress();
      LevelScene scene = GameHarness.startMap(0);
      GameHarness.run(1500);
      Sprite foe = scene.findByType(69);
      int dropIns = 0;
      int state = scene.hero.state;
      for(int t = 0; t < 120000 && canvas.screen == scene; t += 30) {
         Character hero = scene.hero;
         // Counts each entry into state 122. Every drop-in brings back full health.
         if(hero.state == 122 && state != 122) {
            assertEquals(hero.maxHealth(), hero.health);
            ++dropIns;
         }
         state = hero.state;
         // the boss launch, 30 a hit, whenever Homer can be hit
         if(hero.isIdleState(44)) {
            hero.canCollide(foe, 44);
         }
         GameHarness.run(30);
      }
      assertEquals(2, dropIns);
      assertTrue(canvas.screen instanceof MenuScreen);
      // -1 means no level is unlocked.
      assertEquals(-1, canvas.gameData.maxUnlocked);
      assertEquals(0, canvas.gameData.getBest(0));
   }

   @Test
   public void theEndingRunsOutToTheMenuAfterTheAppWasHidden() throws Exception {
      GameCanvas canvas = GameHarness.start();
      LevelScene scene = GameHarness.startMap(23);
      scene.prepareEnding();
      scene.endStage();
      GameHarness.run(500);
      // A call: hideNotify pauses the screen; the harness then drives the frames as after showNotify.
      canvas.paused = false;
      canvas.hideNotify();
      GameHarness.run(6000);
      assertTrue(canvas.screen instanceof MenuScreen);
   }
}
