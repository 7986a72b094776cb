package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ActorsTest {
   /**
    * One pixel in 16.16.
    */
   private static final int PX = 65536;
   private static final int FIRE = -5;
   private static final int RIGHT = -4;

   @Test
   public void punchAndMinionAttackHurtEachOther() throws Exception {
      LevelScene scene = startMap0();
      Character hero = scene.hero;
      Minion minion = keepOneMinion(scene);
      place(minion, hero, 36);
      int score = GameCanvas.getTotalScore();
      // One punch: a hit in each of its two reaching frames, +10 a hit.
      GameHarness.tap(FIRE);
      GameHarness.run(300);
      assertTrue(minion.health < 100);
      // +10 per hit; the number of hits is health lost / damage per punch. For example, with 10
      // damage, 100 → 80 is two hits, +20.
      assertEquals(score + 10 * (100 - minion.health) / AttackInfo.damageOf(0), GameCanvas.getTotalScore());
      // The minion takes its turn and hits back.
      for(int t = 0; t < 6000 && hero.health == 200; t += 30) {
         GameHarness.run(30);
      }
      assertTrue(hero.health < 200);
   }

   @Test
   public void grabbedMinionIsPummelledAndThrownBehind() throws Exception {
      LevelScene scene = startMap0();
      Character hero = scene.hero;
      Minion minion = keepOneMinion(scene);
      // Moves the hero off the left wall so the throw behind him has room to land 40 px back.
      hero.setPositionXZ(120 * PX, hero.posZ);
      hero.savePrevPosition();
      place(minion, hero, 40);
      GameHarness.canvas.keyPressed(RIGHT);
      // Walking into the minion until the grab state 112, for at most 1 s.
      for(int t = 0; t < 1000 && hero.state != 112; t += 30) {
         GameHarness.run(30);
      }
      GameHarness.canvas.keyReleased(RIGHT);
      GameHarness.run(60);
      assertEquals(112, hero.state);
      assertTrue(minion.isCaught());
      // Held on the ground in front of the hero: the knees hurt it but do not knock it away.
      assertEquals(0, minion.posY);
      int score = GameCanvas.getTotalScore();
      for(int i = 0; i < 2; i++) {
         GameHarness.tap(FIRE);
         waitForState(hero, 112, 1000);
         GameHarness.run(60);
      }
      // Two knees take 100 to 80, and the minion stays caught.
      assertEquals(80, minion.health);
      assertTrue(minion.isCaught());
      // The third press throws it over the shoulder: it flies behind him and lands hurt; the throw
      // hits only behind him (a car in front is spared).
      Sprite car = scene.spawnObject(hero.posX + 50 * PX, 0, hero.posZ, 1, 14, true);
      int carHealth = car.health;
      GameHarness.tap(FIRE);
      for(int t = 0; t < 1500 && minion.state != 6; t += 30) {
         GameHarness.run(30);
      }
      assertEquals(6, minion.state);
      assertFalse(minion.isCaught());
      assertEquals(60, minion.health);
      assertEquals(0, minion.posY);
      assertTrue(minion.posX <= hero.posX - 40 * PX);
      assertEquals(score + 70, GameCanvas.getTotalScore());
      assertEquals(carHealth, car.health);
   }

   @Test
   public void itemsArePickedUpThrownAndSwungUntilTheyBreak() throws Exception {
      LevelScene scene = startMap0();
      Character hero = scene.hero;
      Minion minion = keepOneMinion(scene);
      place(minion, hero, 150);
      // A light prop: walk onto it, throw it at the minion.
      Projectile prop = (Projectile) scene.spawnObject(hero.posX + 20 * PX, 0, hero.posZ, 0, 29, true);
      walk(RIGHT, 90);
      GameHarness.run(500);
      assertSame(prop, hero.carried);
      place(minion, hero, 100);
      GameHarness.tap(FIRE);
      GameHarness.run(600);
      assertNull(hero.carried);
      assertEquals(85, minion.health);
      // After hitting, the thrown prop is out of play.
      assertEquals(Sprite.STA_DORMANT, prop.state);
      minion.kill();
      // A weapon: swung at a car, worn by every swing that lands, dropped when broken.
      Projectile bat = (Projectile) scene.spawnObject(hero.posX + 20 * PX, 0, hero.posZ, 0, 32, true);
      walk(RIGHT, 90);
      GameHarness.run(500);
      assertSame(bat, hero.carried);
      Sprite car = scene.spawnObject(hero.posX + 36 * PX, 0, hero.posZ, 1, 14, true);
      // Raised so the car is not wrecked and removed before the bat breaks.
      car.setHealth(1000);
      // its last swing breaks it
      for(int swing = 0; swing < 5; swing++) {
         assertSame(bat, hero.carried);
         GameHarness.tap(FIRE);
         GameHarness.run(500);
      }
      assertNull(hero.carried);
      assertTrue(car.health < 1000);
   }

   @Test
   public void lightHitsFlinchAndTheFinisherKnocksDown() throws Exception {
      LevelScene scene = startMap0();
      Character hero = scene.hero;
      Minion minion = keepOneMinion(scene);
      place(minion, hero, 36);
      // Each punch that lands chains the next one; a light hit makes the minion flinch.
      GameHarness.tap(FIRE);
      // The waits are bounded. The asserts after them check that the state was reached.
      waitForState(minion, 4, 300);
      assertEquals(4, minion.state);
      waitForState(hero, 0, 600);
      GameHarness.tap(FIRE);
      waitForState(hero, 0, 600);
      int score = GameCanvas.getTotalScore();
      int health = minion.health;
      // The third knocks it down: one hit (it is not hittable while flying), +30.
      GameHarness.tap(FIRE);
      waitForState(minion, 5, 300);
      assertEquals(5, minion.state);
      assertTrue(minion.health < health);
      assertEquals(score + 30, GameCanvas.getTotalScore());
   }

   @Test
   public void minionsAtTheAreaWallWaitInsideItAndAttackInTurn() throws Exception {
      // The hero starts against the left wall: the spots left of him lie beyond it.
      LevelScene scene = startMap0();
      Minion[] minions = new Minion[2];
      int n = 0;
      for(int i = 0; i < scene.spriteCount && n < 2; i++) {
         if(scene.sprites[i] instanceof Minion) {
            minions[n++] = (Minion) scene.sprites[i];
         }
      }
      assertEquals(2, n);
      boolean[] attacked = new boolean[2];
      for(int t = 0; t < 10000 && !(attacked[0] && attacked[1]); t += 30) {
         GameHarness.run(30);
         for(int i = 0; i < 2; i++) {
            // No minion's target may lie left of the area wall.
            assertTrue(minions[i].targetV >= scene.leftBound());
            attacked[i] |= minions[i].state == 304;
         }
      }
      assertTrue(attacked[0] && attacked[1]);
   }

   private static LevelScene startMap0() throws Exception {
      GameHarness.start();
      LevelScene scene = GameHarness.startMap(0);
      // the door spawner releases its two minions, one a second
      GameHarness.run(2100);
      return scene;
   }

   /** Knocks out every minion but the first, so a test faces one. */
   private static Minion keepOneMinion(LevelScene scene) {
      Minion kept = null;
      for(int i = 0; i < scene.spriteCount; i++) {
         if(scene.sprites[i] instanceof Minion) {
            if(kept == null) {
               kept = (Minion) scene.sprites[i];
            } else {
               ((Minion) scene.sprites[i]).kill();
            }
         }
      }
      // Gives the knocked-out minions time to leave.
      GameHarness.run(1500);
      return kept;
   }

   private static void place(Sprite sprite, Character hero, int dx) {
      sprite.setPosition(hero.posX + dx * PX, 0, hero.posZ);
      sprite.savePrevPosition();
   }

   private static void waitForState(Sprite sprite, int state, int ms) {
      for(int t = 0; t < ms && sprite.state != state; t += 30) {
         GameHarness.run(30);
      }
   }

   private static void walk(int key, int ms) {
      GameHarness.canvas.keyPressed(key);
      GameHarness.run(ms);
      GameHarness.canvas.keyReleased(key);
   }
}
