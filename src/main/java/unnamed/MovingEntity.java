/*
 * Drives a level sprite whose behaviour depends on its kind. Waiting kinds stand still until the
 * hero comes near, then leave the view. Kind 100 crosses to the right bound, and kinds 101 and 102
 * begin crossing to the left bound through onTurn. tick first runs the base sprite tick and counts
 * down dustTimer, then steps the current state; crossing states sleep the sprite once it passes a
 * scene bound and call spawnChild, which spawns an effect when the entity overlaps the hero.
 * Per-kind animation ids come from the shared GameData2 table through lookupValue.
 */
package unnamed;

public final class MovingEntity extends Sprite {
   /**
    * Speed passed to slideTo and stepAnimation, set per kind in reset.
    */
   private int moveStep;
   /**
    * Distance the hero must come within for a waiting entity to react.
    */
   private int threshold;
   /**
    * Animation set by onStep and played on reaction; -1 means none.
    */
   private int commandId;
   /**
    * Reduced by elapsed on every tick; in state 502, dropping below 0 links the entity as the
    * scene's target and restarts the count at 320.
    */
   private int dustTimer;

   /**
    * Waiting kinds get a fixed speed and start in state 500. Kind 100 gets a random speed within a
    * range, a dust count of 240, and starts crossing in 502. Other kinds keep only the base reset.
    */
   public final void reset(int type, int variant) {
      super.reset(type, variant);
      switch(type) {
      case 97:
      case 98:
      case 99:
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
         this.moveStep = 9830400;
         this.threshold = 3276800;
         this.startAnimLoop(this.lookupValue((short)5));
         this.setState(500);
         break;
      case 100:
         this.moveStep = this.randomBetween(9830400, 16384000);
         this.dustTimer = 240;
         this.startMovePhase(502);
      }

      this.commandId = -1;
   }

   public final boolean isHostile() {
      return true;
   }

   public final void onStep(int command) {
      this.commandId = command;
   }

   /**
    * Only kinds 101 and 102 change phase, but every kind moves to layer 8, 2.
    */
   public final void onTurn(int value) {
      switch(super.kind) {
      case 101:
         this.startMovePhase(503);
         this.posY = 3932160;
         break;
      case 102:
         this.startMovePhase(504);
      }

      this.setLayer(8, 2);
   }

   /**
    * Kind 100 faces unflipped and every other kind flipped.
    */
   private void startMovePhase(int phase) {
      int anim = this.lookupValue((short)7);
      this.startAnimLoop(anim);
      this.applyBoundsFrame(anim);
      if(super.kind == 100) {
         this.setFacingFlipped(false);
      } else {
         this.setFacingFlipped(true);
      }

      this.setState(phase);
      this.clearFlag(288);
   }

   // Spawns an effect above the hero when this entity touches a hero in the matching state.
   private void spawnChild(LevelScene scene, int action) {
      Character hero;
      if((hero = scene.hero).layerBits != 2) {
         return;
      }

      int[] bounds = scratchBoundsA;
      int[] heroBounds = scratchBoundsB;
      this.getBounds(bounds);
      hero.getBounds(heroBounds);
      if(!Collision.boxesOverlap(bounds, heroBounds)) {
         return;
      }

      if(!hero.isIdleState(action)) {
         return;
      }

      // The hero is notified first; the effect then spawns at the hero's X, a fixed Y, and a Z one
      // above the larger of the two Z values.
      hero.canCollide(this, action);
      int x = hero.posX;
      int y = 4587520;
      int z = Math.max(this.posZ, hero.posZ) + 1;
      Sprite spawned;
      (spawned = LevelScene.current().spawnObject(x, y, z, this.subtype, 94, true)).startAnim(93, false);
   }

   /**
    * In this class, key 5 gives the waiting animation, 6 the reaction and 7 the crossing.
    */
   private int lookupValue(short key) {
      GameData2 table;
      return (table = GameCanvas.getInstance().gameData).lookupPair(super.kind, key, (short)393);
   }

   private boolean isFastPhase() {
      switch(super.kind) {
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
         return true;
      default:
         return false;
      }
   }

   public final void tick(LevelScene scene, int elapsed) {
      super.tick(scene, elapsed);
      this.dustTimer -= elapsed;
      switch(this.state) {
      case 13:
         this.stepAnimation(scene, elapsed, this.moveStep);
         return;
      case 15:
         this.clearFlag(2);
         this.sleep();
         return;
      case 500:
         // Reacts once the hero is within threshold: turns toward the hero, and the kinds in
         // isFastPhase also spawn an object of type 5 at this position.
         if(this.isWithinRadius(scene.hero, this.threshold)) {
            this.setFacingFlipped(scene.hero.posX >= this.posX);
            if(this.isFastPhase()) {
               scene.spawnObject(this.posX, this.posY, this.posZ, this.subtype, 5, true);
            }

            this.startAnimLoop(this.lookupValue((short)6));
            // Entities facing right or holding no command go straight to 501; otherwise the
            // command animation plays and the state stays 500.
            if(this.isFacingRight() || this.commandId == -1) {
               this.setState(501);
               return;
            }

            this.playAnim(this.commandId);
            return;
         }
         break;
      case 501:
         if(this.isFacingRight()) {
            // Facing right moves toward lower X and sleeps once 1966080 past the camera's X. The
            // other direction moves toward higher X until 1966080 past the larger of the camera's
            // right edge and the right bound.
            this.slideTo(elapsed, -this.moveStep, 0, this.moveStep);
            if(this.posX <= scene.cameraX() - 1966080) {
               this.clearFlag(2);
               this.sleep();
               return;
            }
         } else {
            this.slideTo(elapsed, this.moveStep, 0, this.moveStep);
            int right = Math.max(scene.cameraRight(), scene.rightBound());
            if(this.posX >= right + 1966080) {
               this.clearFlag(2);
               this.sleep();
            }
         }
         break;
      case 502:
         if(this.dustTimer < 0) {
            this.dustTimer = 320;
            scene.linkTarget(this);
         }

         this.slideTo(elapsed, this.moveStep, 0, this.moveStep);
         if(this.posX + this.leftOffset >= scene.rightBound()) {
            int count;
            // A burst is spawned only while the scene counts at most two objects of kind 100.
            if((count = scene.countObjects(100)) <= 2) {
               scene.spawnBurst();
            }

            this.clearFlag(2);
            this.sleep();
         } else {
            this.spawnChild(scene, 59);
         }

         this.savePrevPosition();
         return;
      case 503:
         this.slideTo(elapsed, -9830400, 0, 9830400);
         if(this.posX + this.leftOffset + this.width < scene.leftBound()) {
            this.clearFlag(2);
            this.sleep();
            return;
         }

         this.spawnChild(scene, 28);
         return;
      case 504:
         this.slideTo(elapsed, -11796480, 0, 11796480);
         if(this.posX + this.leftOffset + this.width < scene.leftBound()) {
            this.clearFlag(2);
            this.sleep();
         } else {
            Sprite target = Sprite.getRenderer();
            int dx = this.posX - target.posX;
            int dz;
            // Switches to 505 only on animation frame 3, when the renderer sprite is within
            // 1310720 in Z and lies 1966080 to 6553600 lower in X.
            if(Math.abs(dz = this.posZ - target.posZ) < 1310720 && dx > 1966080 && dx < 6553600 && this.getAnimIndex() == 3) {
               this.setPrevOffset(-11796480, 11796480, 0);
               this.startAnimLoop(174);
               this.setState(505);
            }
         }

         this.spawnChild(scene, 29);
         return;
      case 505:
         // Moves with a Y step of -39321600 until posY falls below 0, then clamps to 0 and returns
         // to 504 with animation 175.
         this.moveAndSlide(scene, 0, -39321600, 0);
         if(this.posY < 0) {
            this.posY = 0;
            this.startAnimLoop(175);
            this.setAnimLength(2);
            this.setState(504);
         }

         this.spawnChild(scene, 29);
      default:
      }
   }
}
