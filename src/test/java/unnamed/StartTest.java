/*
 * Boots the game through the shared harness, checks the menu lists six levels, then enters the
 * first map with two fire taps and returns to the menu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
   @Test
   public void midletLoadsToTheMenuAndStartsALevel() throws Exception {
      GameCanvas canvas = GameHarness.start();
      assertTrue(canvas.screen instanceof MenuScreen);
      assertEquals(6, canvas.gameData.getLevelCount());
      // Play → the first level.
      GameHarness.tap(-5);
      GameHarness.tap(-5);
      // Ten more 30 ms frames let the level screen come up before it is checked.
      GameHarness.run(300);
      assertTrue(canvas.screen instanceof LevelScene);
      assertEquals(0, LevelScene.current().currentPos());
      assertNotNull(LevelScene.current().hero);
      GameHarness.show(1);
      assertTrue(canvas.screen instanceof MenuScreen);
   }
}
