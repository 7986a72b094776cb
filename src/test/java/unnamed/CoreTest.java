package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoreTest {
   /**
    * 16.16 fixed point: 1 px or 1.0 is 65536.
    */
   private static final int PX = 65536;
   /**
    * π · 65536 = 205887.4, and 2π · 65536 = 411774.8, rounded to 411775.
    */
   private static final int PI = 205887;
   private static final int TWO_PI = 411775;
   /**
    * 64 is 1/1024 of a unit.
    */
   private static final int EPS = 64;

   @Test
   public void fixedPointMath() {
      // Products and quotients of a few hundred px need the long intermediate.
      assertEquals(600 * PX, MathUtil.mulFixed(300 * PX, 2 * PX));
      assertEquals(-6 * PX, MathUtil.mulFixed(-2 * PX, 3 * PX));
      assertEquals(300 * PX, MathUtil.divFixed(600 * PX, 2 * PX));
      // 65536 / 3 = 21845.33, truncated to 21845.
      assertEquals(21845, MathUtil.divFixed(PX, 3 * PX));
      // Steering divides by a distance that can be 0.
      assertEquals(Integer.MAX_VALUE, MathUtil.divFixed(5 * PX, 0));
      assertEquals(-Integer.MAX_VALUE, MathUtil.divFixed(-5 * PX, 0));
      assertEquals(0, MathUtil.divFixed(0, 0));
      // A 3-4-5 triangle scaled by 100.
      assertEquals(500 * PX, MathUtil.hypot(300 * PX, -400 * PX));
      assertEquals(1000 * PX, MathUtil.hypot(-600 * PX, 800 * PX));
      assertEquals(0, MathUtil.hypot(0, 0));

      assertEquals(PX, MathUtil.cos(0), EPS);
      assertEquals(PX, MathUtil.sin(PI / 2), EPS);
      assertEquals(-PX, MathUtil.cos(PI), EPS);
      assertEquals(0, MathUtil.sin(PI), EPS);
      assertEquals(PI, MathUtil.atan2(0, -PX), EPS);
      // This case is held to within 1, not EPS.
      assertEquals(-PI / 2, MathUtil.atan2(-3 * PX, 0), 1);
      assertEquals(0, MathUtil.atan2(0, 0));
      // acos clamps a ratio rounded past 1.
      assertEquals(0, MathUtil.acos(PX + 300), EPS);
      assertEquals(PI, MathUtil.acos(-PX - 300), EPS);
      // Twelve angles from -2.75 to 2.75 rad in steps of 0.5.
      for(int a = -11 * PX / 4; a < 3 * PX; a += PX / 2) {
         int sin = MathUtil.sin(a);
         int cos = MathUtil.cos(a);
         assertEquals(PX, MathUtil.hypot(sin, cos), EPS);
         // A swing angle many turns out gives the same direction.
         assertEquals(sin, MathUtil.sin(a + 5 * TWO_PI), EPS);
         assertEquals(cos, MathUtil.cos(a - 7 * TWO_PI), EPS);
         // Direction → angle → direction, as the bosses steer.
         assertEquals(a, MathUtil.atan2(MathUtil.mulFixed(sin, 300 * PX), MathUtil.mulFixed(cos, 300 * PX)), EPS);
         // acos gives an angle in 0..π, so it matches |a|. The tolerance is doubled here.
         assertEquals(Math.abs(a), MathUtil.acos(cos), 2 * EPS);
      }

      // wrapAngle maps into (-π, π]. -π comes out as π within 1.
      assertEquals(-PI / 2, MathUtil.wrapAngle(3 * PI / 2), EPS);
      assertEquals(PI / 2, MathUtil.wrapAngle(-3 * PI / 2), EPS);
      assertEquals(1000, MathUtil.wrapAngle(3 * TWO_PI + 1000));
      assertEquals(PI, MathUtil.wrapAngle(PI));
      assertEquals(PI, MathUtil.wrapAngle(-PI), 1);
   }

   @Test
   public void boxRules() {
      // Box layout: {minX, maxX, minY, maxY}.
      int[] a = {0, 10 * PX, 0, 10 * PX};
      // Boxes that only touch do not overlap (resolveX pushes them exactly apart).
      assertFalse(Collision.boxesOverlap(a, new int[]{10 * PX, 20 * PX, 0, 10 * PX}));
      assertFalse(Collision.boxesOverlap(a, new int[]{0, 10 * PX, -5 * PX, 0}));
      assertTrue(Collision.boxesOverlap(a, new int[]{10 * PX - 1, 20 * PX, 9 * PX, 20 * PX}));
      assertTrue(Collision.boxesOverlap(a, new int[]{2 * PX, 3 * PX, 2 * PX, 3 * PX}));
      assertFalse(Collision.boxesOverlap(a, new int[]{2 * PX, 3 * PX, 11 * PX, 12 * PX}));
      // The edges belong to the box.
      assertTrue(Collision.containsPoint(a, 0, 10 * PX));
      assertTrue(Collision.containsPoint(a, 10 * PX, 0));
      assertFalse(Collision.containsPoint(a, 10 * PX + 1, 5 * PX));
      assertFalse(Collision.containsPoint(a, 5 * PX, -1));
      // Overlap from either side; negative when apart.
      int[] b = {6 * PX, 20 * PX, 8 * PX, 30 * PX};
      // x overlap: 10 - 6 = 4 px. The y overlap below is 10 - 8 = 2 px.
      assertEquals(4 * PX, Collision.overlapAmount(a, b));
      assertEquals(4 * PX, Collision.overlapAmount(b, a));
      assertEquals(2 * PX, Collision.overlapAmountY(a, b));
      // Apart by 15 - 10, so the result is -5 px.
      assertEquals(-5 * PX, Collision.overlapAmount(a, new int[]{15 * PX, 20 * PX, 0, 1}));
      // Depth and screen height are the same unit; whole pixels round trip.
      assertEquals(7 * PX, Collision.roundPixels(Collision.toFixedOffset(7 * PX)));
      // 7.5 px rounds up to 8.
      assertEquals(8 * PX, Collision.roundPixels(7 * PX + PX / 2));
   }

   @Test
   public void animationPlayerTimingOnTheRealAnimationData() throws Exception {
      GameHarness.start();
      // Animation 151 comes from the game data. The test needs at least 3 frames.
      int walk = 151;
      int count = SpriteData.getFrameCount(walk);
      int t = SpriteData.getFrameTime(walk, 0);
      assertTrue(count >= 3);
      Anchor anim = new Anchor();
      assertFalse(anim.isActive());

      // Once: holds the last frame, then stops playing.
      anim.play(walk, 0);
      // count * t - 1 is the last millisecond of the last frame.
      anim.update(count * t - 1);
      assertEquals(count - 1, anim.getFrame());
      assertTrue(anim.isPlaying());
      anim.update(1);
      assertFalse(anim.isPlaying());
      anim.update(5 * t);
      assertEquals(count - 1, anim.getFrame());
      assertTrue(anim.isActive());
      // Elapsed time stops at count * t and does not grow further.
      assertEquals(count * t, anim.getElapsed());
      // Once with flag 16: gone when done.
      anim.play(walk, 16);
      anim.update(count * t);
      assertFalse(anim.isActive());

      // Loop: wraps and keeps playing; the same loop played again is not restarted.
      anim.play(walk, 4);
      // One full loop plus half a frame lands in frame 0 again.
      anim.update(count * t + t / 2);
      assertEquals(0, anim.getFrame());
      anim.update(t);
      assertEquals(1, anim.getFrame());
      anim.play(walk, 4);
      assertEquals(1, anim.getFrame());
      assertTrue(anim.isPlaying());
      // Setting bit 0x4000 makes it a different id, so the animation restarts at frame 0.
      anim.play(walk | 0x4000, 4);
      assertEquals(0, anim.getFrame());

      // Speed: 0 freezes, one half takes twice as long.
      anim.scale = 0;
      anim.update(10 * t);
      assertEquals(0, anim.getFrame());
      anim.scale = PX / 2;
      // At half speed, 2t - 2 ms advance only t - 1, so it is still frame 0. Two more ms reach t,
      // which is frame 1.
      anim.update(2 * t - 2);
      assertEquals(0, anim.getFrame());
      anim.update(2);
      assertEquals(1, anim.getFrame());

      // Reverse: runs back from the last frame; a loop wraps to the end, a single run holds the first frame.
      anim.a(true);
      anim.scale = PX;
      anim.update(t);
      assertEquals(0, anim.getFrame());
      anim.update(t);
      assertEquals(count - 1, anim.getFrame());
      anim.play(walk, 0);
      anim.a(true);
      anim.index = count - 1;
      anim.update((count - 1) * t);
      assertEquals(0, anim.getFrame());
      assertTrue(anim.isPlaying());
      anim.update(t);
      assertEquals(0, anim.getFrame());
      assertFalse(anim.isPlaying());
   }
}
