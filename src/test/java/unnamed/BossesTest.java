package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The first six boss fights and Quimby's limo: each boss map holds its boss, and beating the boss ends the map. */
public class BossesTest {
   private static final int PUNCH = 4;   // the hero's second combo punch: damage, no knockdown
   private static final int ATTACK_MASK = 104;   // the hero's hit query (Character.checkCollisions)

   /**
    * Returns the first sprite of type or of a subclass, or null if there is none.
    */
   private static Sprite find(LevelScene level, Class type) {
      for(int i = 0; i < level.spriteCount; i++) {
         if(type.isInstance(level.sprites[i])) {
            return level.sprites[i];
         }
      }

      return null;
   }

   /** Starts map pos, punches its boss through the level's hit path until it dies, and runs until the map is left. */
   private static void beat(int pos, Class type) throws Exception {
      GameHarness.start();
      LevelScene level = GameHarness.startMap(pos);
      Sprite boss = find(level, type);
      assertNotNull(type.getName(), boss);
      assertSame(boss, level.activeSprite);
      beat(level, boss, pos);
   }

   private static void beat(LevelScene level, Sprite boss, int pos) {
      GameCanvas canvas = GameHarness.canvas;
      Class type = boss.getClass();
      for(int t = 0; t < 120000 && boss.health > 0; t += 150) {
         // No hits are given while the scene is locked. A punch that does not land is simply
         // retried.
         if((boss.layerBits & ATTACK_MASK) != 0 && boss.isIdleState(PUNCH) && !level.isSceneLocked()) {
            boss.canCollide(level.hero, PUNCH);
         }

         GameHarness.run(150);
      }

      assertTrue(type.getName(), boss.health <= 0);
      for(int t = 0; t < 20000 && LevelScene.current() == level && level.currentPos() == pos; t += 300) {
         GameHarness.run(300);
      }

      if(pos % 4 == 3) {
         assertTrue(canvas.screen instanceof MenuScreen);
         // Beating the last map of level pos / 4 must unlock a later level.
         assertTrue(canvas.gameData.maxUnlocked > pos / 4);
      } else {
         assertEquals(pos + 1, LevelScene.current().currentPos());
      }
   }

   @Test
   public void eachBossFightEndsItsMapWhenTheBossIsBeaten() throws Exception {
      // Each call starts its map again through startMap on the one shared harness.
      beat(1, ChaserSprite2.class);
      beat(5, TrafficBoss.class);
      beat(7, SpawnerShip.class);
      beat(9, DashBoss.class);
      beat(11, BossShip.class);
      beat(13, ChaserSprite3.class);
   }

   @Test
   public void squeakyVoicedTeenIsUntouchableInTrafficAndBeatenOnceItIsWrecked() throws Exception {
      GameHarness.start();
      LevelScene level = GameHarness.startMap(5);
      TrafficBoss teen = (TrafficBoss) find(level, TrafficBoss.class);
      // he leaves his lane for the other side and meets a car at any depth: the crossing never stalls
      boolean crossed = false;
      for(int t = 0; t < 20000 && !crossed; t += 30) {
         GameHarness.run(30);
         if(teen.state == 506 || teen.state == 507) {
            // While in 506 or 507 he cannot be punched.
            assertFalse(teen.isIdleState(PUNCH));
         }

         crossed = teen.state == 507;
      }

      assertTrue(crossed);
      // every car wrecked by the hero's punches, the last while he is still busy punching: the teen waits for him,
      // then plays his finish, comes out and can be beaten
      for(int t = 0; t < 60000 && level.countObjects(14) > 0; t += 210) {
         GameHarness.tap(-5);
         // The count is read on every pass, because wrecked cars drop out of it.
         for(int i = 0; i < level.countObjects(14); i++) {
            Sprite car = level.objects[i];
            if((car.layerBits & ATTACK_MASK) != 0) {
               car.canCollide(level.hero, PUNCH);
            }
         }

         GameHarness.run(150);
      }

      assertEquals(0, level.countObjects(14));
      beat(level, teen, 5);
   }

   @Test
   public void kentBrockmanChargesFromEitherSideOfHisArena() throws Exception {
      GameHarness.start();
      LevelScene level = GameHarness.startMap(11);
      BossShip kent = (BossShip) find(level, BossShip.class);
      Character hero = level.hero;
      // the sides come from the map's two BossShip layers: with the hero on the other side he lines up a charge (507)
      for(int side = 0; side < 2; side++) {
         // Kent is placed at 300 px or 40 px with the hero on the opposite side. The check below
         // splits the sides at 128 px.
         int kentX = side == 0 ? 300 : 40;
         kent.setPositionXZ(kentX << 16, kent.posZ);
         kent.savePrevPosition();
         hero.setPositionXZ((side == 0 ? 40 : 310) << 16, hero.posZ);
         hero.savePrevPosition();
         boolean charging = false;
         for(int t = 0; t < 5000 && !charging; t += 30) {
            GameHarness.run(30);
            // A charge counts only when it starts on the side placed for this round.
            charging = kent.state == 507 && (kent.posX < (128 << 16)) == (side == 1);
         }

         assertTrue("side " + side, charging);
      }
   }

   @Test
   public void quimbysLimoDrivesInThrowsGrenadesAndLeaves() throws Exception {
      GameCanvas canvas = GameHarness.start();
      LevelScene level = GameHarness.startMap(3);
      Sprite limo = null;
      canvas.keyPressed(-4);
      for(int t = 0; t < 60000 && limo == null; t += 60) {
         for(int i = 0; i < level.spriteCount; i++) {
            Sprite s = level.sprites[i];
            if(s instanceof Minion && s.health > 0 && s.isIdleState(6)) {
               s.canCollide(level.hero, 6);
            }
         }

         GameHarness.run(60);
         // The limo is found as any Boss instance.
         limo = find(level, Boss.class);
      }

      assertNotNull(limo);
      boolean cutscene = false;
      int grenades = 0;
      // he waits for the camera (the hero walks on to see him), throws his grenades and drives off
      for(int t = 0; t < 20000 && limo.state != Sprite.STA_DORMANT; t += 30) {
         GameHarness.run(30);
         cutscene |= limo.state == 602 && level.isSceneLocked();
         // Keeps the highest grenade count seen, since grenades disappear after they are thrown.
         grenades = Math.max(grenades, level.countObjects(42));
      }

      canvas.keyReleased(-4);

      assertTrue(cutscene);
      assertTrue(grenades > 0);
      assertEquals(Sprite.STA_DORMANT, limo.state);
   }
}
