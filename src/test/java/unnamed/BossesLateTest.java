package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The last five bosses: each boss map holds its boss, and the boss, beaten with hits of a kind it accepts (given
 * through canCollide as the level's hit query does), ends the map; Mr. Burns ends the game. The fights are shortened
 * by taking health off through the boss's own damage().
 */
public class BossesLateTest {
   /**
    * Key code sent through keyPressed and keyReleased to keep the hero walking right.
    */
   private static final int RIGHT = -4;
   private static final int PUNCH = 4;   // the hero's second combo punch: damage, no knockdown
   private static final int SWING = 24;   // the hero swinging the melee weapon (kind 32)
   private static final int ATTACK_MASK = 104;   // the hero's hit query (Character.checkCollisions)

   private static Sprite boss(LevelScene level, int kind) {
      Sprite boss = level.findByType(kind);
      assertNotNull(boss);
      assertSame(boss, level.activeSprite);
      return boss;
   }

   /** The hero's hit reaches s when s lies on an attackable layer and takes that hit now. */
   private static boolean strike(LevelScene level, Sprite s, int hit) {
      // The && order matters: canCollide deals the hit, so it is reached only when the layer and
      // state checks pass. Otherwise no hit is dealt and false is returned.
      return (s.layerBits & ATTACK_MASK) != 0 && s.isIdleState(hit) && s.canCollide(level.hero, hit);
   }

   /** Punches the boss whenever it can be hit until it is beaten, then runs until the map is left. */
   private static void punchOut(LevelScene level, Sprite boss) {
      int pos = level.currentPos();
      // The fight is capped at 60 s of game time in 150 ms steps. A boss that never falls is
      // caught by the assertion below.
      for(int t = 0; t < 60000 && boss.health > 0; t += 150) {
         // A punch that does not land is ignored and tried again on the next step.
         strike(level, boss, PUNCH);
         GameHarness.run(150);
      }

      assertTrue(boss.health <= 0);
      assertTrue(level.isLevelOver());
      leave(level, pos);
   }

   private static void leave(LevelScene level, int pos) {
      // Waits at most 20 s while this scene is still current and still on map pos.
      for(int t = 0; t < 20000 && LevelScene.current() == level && level.currentPos() == pos; t += 300) {
         GameHarness.run(300);
      }

      // The fourth map of a level (pos 3, 7, 11, ...) returns to the menu. Any other map moves on
      // to map pos + 1.
      if(pos % 4 == 3) {
         assertTrue(GameHarness.canvas.screen instanceof MenuScreen);
      } else {
         assertEquals(pos + 1, LevelScene.current().currentPos());
      }
   }

   @After
   public void forgetProgress() {
      // Resetting and then saving stops the progress earned here from carrying into later tests.
      GameHarness.canvas.gameData.resetProgress();
      GameHarness.canvas.gameData.saveProgress();
   }

   @Test
   public void krustyIsPunchedThroughHisPhasesAndTheLevelEnds() throws Exception {
      GameHarness.start();
      LevelScene level = GameHarness.startMap(15);
      Sprite krusty = boss(level, 127);
      krusty.damage(400);
      punchOut(level, krusty);
   }

   @Test
   public void wolfcastleShrugsOffPunchesAndFallsToTheWeaponFromTheCrates() throws Exception {
      GameHarness.start();
      LevelScene level = GameHarness.startMap(17);
      Character hero = level.hero;
      Sprite wolf = boss(level, 128);
      int swing = AttackInfo.damageOf(SWING);
      // Leaves health at 2 * swing - 10, so exactly two swings beat him. With a swing of 30: 50,
      // then 20, then -10.
      wolf.damage(wolf.health - 2 * swing + 10);
      int swings = 0;
      for(int t = 0; t < 60000 && wolf.health > 0; t += 150) {
         // Punches never land on him, so his health drops only in whole swings.
         assertFalse(strike(level, wolf, PUNCH));
         assertEquals(2 * swing - 10 - swing * swings, wolf.health);
         // a crate falls in; the hero's punch breaks it into the weapon, which he picks up and swings
         Sprite crate = level.findByType(7);
         if(crate != null && crate.state == 0) {
            assertTrue(strike(level, crate, PUNCH));
            // The punched crate is changed in place into the weapon, kind 32.
            assertEquals(32, crate.kind);
         }

         Sprite weapon = level.findByType(32);
         // The pickup and the swing below accept the same hero states, 0 or 1.
         if(hero.carried == null && weapon != null && weapon.state == 0 && (hero.state == 0 || hero.state == 1)) {
            hero.pickUp((Projectile) weapon);
         }

         if(hero.carried != null && (hero.state == 0 || hero.state == 1) && strike(level, wolf, SWING)) {
            // A landed swing uses up the weapon, so each swing needs a new crate.
            assertNull(hero.carried);
            ++swings;
         }

         GameHarness.run(150);
      }

      assertEquals(2, swings);
      leave(level, 17);
   }

   @Test
   public void wolfcastleBouncedOffTheWallDodgesBesideWhereHeStood() throws Exception {
      GameHarness.start();
      LevelScene level = GameHarness.startMap(17);
      Sprite wolf = boss(level, 128);
      GameHarness.run(3000);
      int x = wolf.posX;
      int z = wolf.posZ;
      // in his second attack, bounced: he steps 50 px to the hero's side and 50 px in depth, then attacks again
      wolf.setState(504);
      // The bounce moves him from 504 into 517. The loop runs until he leaves 517.
      wolf.onBounce(1);
      for(int t = 0; t < 3000 && wolf.state == 517; t += 30) {
         GameHarness.run(30);
      }

      assertEquals(504, wolf.state);
      // 51 << 16 is 51 px in 16.16 fixed point: the 50 px step plus 1 px of slack.
      assertTrue(Math.abs(wolf.posX - x) <= 51 << 16 && Math.abs(wolf.posZ - z) <= 51 << 16);
   }

   @Test
   public void theRichTexanPassesThroughHisCameoAndIsBeatenInHisArena() throws Exception {
      GameCanvas canvas = GameHarness.start();
      LevelScene level = GameHarness.startMap(18);
      // the cameo: out of reach, he takes the camera, stampedes the street and walks off; the map ends as usual
      BossSprite cameo = null;
      boolean stampede = false;
      canvas.keyPressed(RIGHT);
      for(int t = 0; t < 90000 && level.currentPos() == 18; t += 30) {
         for(int i = 0; i < level.spriteCount; ++i) {
            Sprite s = level.sprites[i];
            if(s instanceof Minion && s.health > 0 && s.hasFlag(Sprite.FLAG_VISIBLE)) {
               // Minions are cleared with hit 6 so the hero can walk on through the map.
               strike(level, s, 6);
            }
         }

         if(cameo == null && level.findByType(129) != null) {
            cameo = (BossSprite) level.findByType(129);
            // While the cameo plays he does not hold activeSprite.
            assertNull(level.activeSprite);
         }

         if(cameo != null) {
            assertFalse(cameo.isIdleState(PUNCH));
            // The stampede counts only if state 510 and a kind-100 sprite are present in the same
            // frame.
            stampede |= cameo.state == 510 && level.findByType(100) != null;
         }

         GameHarness.run(30);
      }

      canvas.keyReleased(RIGHT);
      assertTrue(stampede);
      // The same LevelScene object carries on into map 19, where kind 129 is the arena boss.
      assertEquals(Sprite.STA_DORMANT, cameo.state);
      assertEquals(19, level.currentPos());
      Sprite texan = boss(level, 129);
      texan.damage(500);
      punchOut(level, texan);
   }

   @Test
   public void smithersIsHitWhileHeRestsAfterHisBombFountain() throws Exception {
      GameHarness.start();
      LevelScene level = GameHarness.startMap(21);
      Sprite smithers = boss(level, 130);
      smithers.damage(440);
      for(int t = 0; t < 60000 && smithers.health > 0; t += 150) {
         int before = smithers.health;
         boolean resting = smithers.state == 518;
         strike(level, smithers, PUNCH);
         // Health may drop only from a punch given while he rests in state 518.
         assertTrue(resting || smithers.health == before);
         GameHarness.run(150);
      }

      assertTrue(smithers.health <= 0);
      leave(level, 21);
   }

   @Test
   public void mrBurnsMechOpensOnlyWithItsLocksBrokenAndItsDefeatEndsTheGame() throws Exception {
      GameCanvas canvas = GameHarness.start();
      LevelScene level = GameHarness.startMap(23);
      Sprite burns = boss(level, 131);
      // The three kind-92 objects are the locks.
      assertEquals(3, level.countObjects(92));
      // shielded: no hit gets through while the locks hold; the mech walks up to the hero meanwhile
      int startX = burns.posX;
      for(int t = 0; t < 4000; t += 150) {
         assertFalse(strike(level, burns, PUNCH));
         GameHarness.run(150);
      }

      // 40 << 16 is 40 px. The mech must have moved left by more than that.
      assertTrue(burns.posX < startX - (40 << 16));
      assertEquals(3, level.countObjects(92));

      burns.damage(400);
      boolean phase3 = false;
      for(int t = 0; t < 120000 && !level.isLevelOver(); t += 150) {
         int n = level.countObjects(92);
         // Punches the first n objects, n being the number of locks left. Broken locks drop out of
         // the count.
         for(int i = 0; i < n; ++i) {
            strike(level, level.objects[i], PUNCH);
         }

         // A max health of 400 marks the third phase. It is shortened only once.
         if(burns.maxHealth() == 400 && !phase3) {
            phase3 = true;
            burns.damage(380);
         }

         if(burns.state == 521) {
            // stalled with its locks broken: open to hits, its health bar still shown
            assertTrue(burns.isIdleState(PUNCH));
            assertSame(burns, level.activeSprite);
         }

         strike(level, burns, PUNCH);
         GameHarness.run(150);
      }

      assertTrue(phase3);
      assertTrue(burns.health <= 0);
      for(int t = 0; t < 6000 && !level.isFadeDone(); t += 300) {
         GameHarness.run(300);
      }

      assertTrue(level.isFadeDone());
      // Once the fade is done the level is still on screen. Another 7 s reaches the menu.
      assertSame(level, canvas.screen);
      GameHarness.run(7000);
      assertTrue(canvas.screen instanceof MenuScreen);
   }
}
