/*
 * Runs one enemy actor as a state machine. setup picks a combo table set, an optional carried
 * projectile and a random pace. tick dispatches on the state number each frame, while the
 * collision callbacks (canCollide, onHit, handleBlocked and the rest) push it into hurt, fall,
 * held, thrown or detour states. Before attacking it asks the level's AiController to claim a
 * slot, and releases the slot when it walks off again. An attack reads one entry, at comboIndex,
 * from four parallel tables through states 303, 304 and 305. stateTimer, guardTimer, lifeTimer and
 * coolDown are shared countdowns that tick lowers by dt and several states read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Minion extends MovingActor {
   /**
    * Chosen once in setup from 55705..72089 and re-applied as the animation delay on every
    * animation start, so each instance keeps its own pace.
    */
   private int animX;
   /**
    * Chosen once in setup from 58982..72089 and multiplied into the base speed by getMoveSpeed, so
    * instances of the same kind walk at slightly different speeds.
    */
   private int animY;
   /**
    * Index into stanceFrames and getIconId, so it must stay in 0..5; setup can force 4, and kill
    * (on level 5) or finishRevive set 5, which also blocks canRevive.
    */
   private int stance;
   private static final int[] stanceFrames = new int[]{304, 305, 306, 307, 308, 309};
   /**
    * Only decremented in tick while flag 262144 is set; states 0, 320, 322, 330, 331, 364, 371 and
    * 373 and handleBlocked compare it against zero.
    */
   private int stateTimer;
   /**
    * Per-type value from setup; getType adds sword to it, e.g. 50 for a plain type 69 and 70 when
    * it carries a kind-32 projectile.
    */
   private int speedLimit;
   /**
    * Set to 20 only for type 69 carrying a kind-32 projectile; releaseTarget adds it to the score
    * once and zeroes it.
    */
   private int sword;
   /**
    * Per-frame displacement passed to moveToPoint in state 304, and the launch vector for the leap
    * in state 310 when non-zero; state 321 fills it from the hero direction.
    */
   private int pushX;
   private int pushY;
   /**
    * Passed to tryApproach while a held kind-20 projectile is being used in state 304; setup
    * assigns them only for kind-20 targets.
    */
   private int boostSpeed;
   private int boostTimer;
   public int targetU = -1;
   /**
    * Point (x, z) the actor walks to in states 370 and 371; isAtTarget and handleBlocked test it
    * against the actor's bounds.
    */
   public int targetV;
   public int targetW;
   /**
    * tickCooldown resets it to 100 each time it drops below zero, which limits how often
    * decideNextMove runs from the idle, approach and watch states.
    */
   private int coolDown;
   /**
    * While positive, shouldChase refuses; both shouldChase on success and resetGuard set it to
    * 5000.
    */
   private int guardTimer;
   /**
    * Time left while held in state 300: 2000 for kind 70 and 4000 for other kinds; only state 300
    * counts it down.
    */
   private int lifeTimer;
   /**
    * Shared index into primaryStates, secondaryStates, tertiaryStates and frameTable; each set has
    * equal-length arrays, so one index is valid in all four.
    */
   private int comboIndex;
   /**
    * Each set has four parallel tables: _IDS is the wind-up animation (-1 skips to the next),
    * _FRAMES the main attack animation in state 304, _TAIL the recovery animation in state 305 (-1
    * ends the combo), and _HEAD the action passed to checkCollisions. LEAD has two steps and is
    * restored by releaseTarget.
    */
   private static final int[] LEAD_IDS = new int[]{350, 339};
   private static final int[] LEAD_FRAMES = new int[]{349, 338};
   private static final int[] LEAD_TAIL = new int[]{348, -1};
   private static final int[] LEAD_HEAD = new int[]{11, 12};
   /**
    * One-step set for type 69 carrying a kind-32 projectile; the -1 wind-up sends selectAction
    * straight to state 304 with animation 341.
    */
   private static final int[] CARRY_IDS = new int[]{-1};
   private static final int[] CARRY_FRAMES = new int[]{341};
   private static final int[] CARRY_TAIL = new int[]{-1};
   private static final int[] CARRY_HEAD = new int[]{23};
   private static final int[] RUN_IDS = new int[]{347};
   private static final int[] RUN_FRAMES = new int[]{346};
   private static final int[] RUN_TAIL = new int[]{345};
   private static final int[] RUN_HEAD = new int[]{13};
   private static final int[] HURT_IDS = new int[]{339};
   private static final int[] HURT_FRAMES = new int[]{336};
   private static final int[] HURT_TAIL = new int[]{335};
   private static final int[] HURT_HEAD = new int[]{14};
   /**
    * Set for type 71; the -1 wind-up makes selectAction loop 321 in state 304, which ends on
    * stateTimer or when blocked.
    */
   private static final int[] ATK_IDS = new int[]{-1};
   private static final int[] ATK_FRAMES = new int[]{321};
   private static final int[] ATK_TAIL = new int[]{325};
   private static final int[] ATK_HEAD = new int[]{15};
   /**
    * Carried projectile. Its kind (19, 20 or 32) chooses the idle, walk and hit animations and
    * which branch selectAction takes; releaseTarget tosses it and sets this to null.
    */
   public Projectile target;
   /**
    * Set from selectAction's argument; in state 304 it chooses between the two tryApproach
    * argument sets. endTurn always passes false.
    */
   private boolean facingRight;
   /**
    * Waypoint for states 130, 368 and 373, filled by moveTo, onTurn and handleBlocked.
    */
   private int destX;
   private int destZ;
   /**
    * Null until setup assigns a set; setup assigns one only for types 69..72, and selectAction
    * indexes them without a null check, so setup must run with one of those types first.
    */
   private int[] primaryStates = null;
   private int[] secondaryStates = null;
   private int[] tertiaryStates = null;
   private int[] frameTable = null;

   public final void setup(int type, int subtype, int extra, int stance, Projectile target) {
      super.reset(type, subtype);
      // On level index 3, type 69 ignores the stance argument and uses 4.
      if(GameCanvas.getInstance().levelIndex == 3 && type == 69) {
         stance = 4;
      }

      this.stance = stance;
      // 131168 is 131072 | 96: it clears the revivable bit that markRevivable sets and canRevive
      // tests, plus the 96 bits that performJump and state 302 also clear.
      this.clearFlag(131168);
      this.pushX = 0;
      this.pushY = 0;
      // Both random factors are chosen once per setup, not per animation or per step.
      this.animX = this.randomBetween(55705, 75366);
      this.animY = this.randomBetween(58982, 72089);
      this.applyBoundsFrame(334);
      this.setLayer(8, 34);
      this.setTouchMask(544);
      this.comboIndex = 0;
      this.target = target;
      // Only a kind-20 target sets the boost values; the case falls through into an empty default,
      // so other kinds keep whatever values were there before.
      if(this.target != null) {
         switch(((Sprite)target).kind) {
         case 20:
            this.boostSpeed = 9830400;
            this.boostTimer = 0;
         default:
         }
      }

      switch(type) {
      case 69:
         // A kind-32 projectile gives the one-step CARRY set and a sword bonus of 20. Type 69 with
         // any other target, or with none, uses the two-step LEAD set.
         if(this.target != null && ((Sprite)this.target).kind == 32) {
            this.primaryStates = CARRY_IDS;
            this.secondaryStates = CARRY_FRAMES;
            this.tertiaryStates = CARRY_TAIL;
            this.frameTable = CARRY_HEAD;
            this.sword = 20;
         } else {
            this.primaryStates = LEAD_IDS;
            this.secondaryStates = LEAD_FRAMES;
            this.tertiaryStates = LEAD_TAIL;
            this.frameTable = LEAD_HEAD;
         }

         this.setHealth(100);
         this.speedLimit = 50;
         break;
      case 70:
         this.primaryStates = RUN_IDS;
         this.secondaryStates = RUN_FRAMES;
         this.tertiaryStates = RUN_TAIL;
         this.frameTable = RUN_HEAD;
         this.setHealth(100);
         this.speedLimit = 100;
         break;
      case 71:
         this.primaryStates = ATK_IDS;
         this.secondaryStates = ATK_FRAMES;
         this.tertiaryStates = ATK_TAIL;
         this.frameTable = ATK_HEAD;
         this.setHealth(100);
         this.speedLimit = 100;
         break;
      case 72:
         this.primaryStates = HURT_IDS;
         this.secondaryStates = HURT_FRAMES;
         this.tertiaryStates = HURT_TAIL;
         this.frameTable = HURT_HEAD;
         this.setHealth(100);
         this.speedLimit = 70;
      }

      // Every setup ends in state 380, watching for the hero, with one of three idle loops.
      this.pickIdleAnim();
   }

   public final boolean isBoss() {
      return false;
   }

   public final void markRevivable() {
      this.setFlag(131072);
   }

   /**
    * After finishRevive sets stance 5, this stays false, so a revive can happen at most once until
    * setup runs again.
    */
   public final boolean canRevive() {
      return this.hasFlag(131072) && this.stance != 5;
   }

   /**
    * Every kind, including unknown ones, gets 100; finishRevive heals by this amount.
    */
   public final int maxHealth() {
      switch(((Sprite)this).kind) {
      case 70:
         return 100;
      case 71:
         return 100;
      case 72:
         return 100;
      default:
         return 100;
      }
   }

   /**
    * Stance 1..5 map to icons 192..196; stance 0 or any other value gives 191.
    */
   public final int getIconId() {
      switch(this.stance) {
      case 1:
         return 192;
      case 2:
         return 193;
      case 3:
         return 194;
      case 4:
         return 195;
      case 5:
         return 196;
      default:
         return 191;
      }
   }

   /**
    * For example, type 69 with a kind-32 target gives 50 + 20 = 70, and 50 after releaseTarget
    * zeroes sword.
    */
   public final int getType() {
      return this.speedLimit + this.sword;
   }

   public final boolean canBeGrabbed() {
      return true;
   }

   private AiController getAiController() {
      return LevelScene.current().spriteLayer;
   }

   /**
    * All four kinds share the base 3932160, and any other kind gets 0. The result is that base
    * scaled by this instance's animY through mulFixed.
    */
   private int getMoveSpeed() {
      int speed = 0;
      short kind;
      switch(kind = ((Sprite)this).kind) {
      case 69:
         speed = 3932160;
         break;
      case 70:
         speed = 3932160;
         break;
      case 71:
         speed = 3932160;
         break;
      case 72:
         speed = 3932160;
      }

      return MathUtil.mulFixed(speed, this.animY);
   }

   /**
    * Re-applying animX after the base start gives every animation of this instance the pace chosen
    * in setup.
    */
   public final void startAnimLoop(int anim) {
      super.startAnimLoop(anim);
      this.setAnimDelay(this.animX);
   }

   public final void startAnimOnce(int anim) {
      super.startAnimOnce(anim);
      this.setAnimDelay(this.animX);
   }

   public final void setPush(int x, int z) {
      this.pushX = x;
      this.pushY = z;
   }

   /**
    * Type 69 returns 1 with no target, 2 with a kind-32 target and 4 with any other target; 70
    * returns 2, 71 and 72 return 4, and other kinds return -1.
    */
   public final int getAttackLevel() {
      short kind;
      switch(kind = ((Sprite)this).kind) {
      case 69:
         if(this.target != null) {
            if(((Sprite)this.target).kind == 32) {
               return 2;
            }

            return 4;
         }

         return 1;
      case 70:
         return 2;
      case 71:
      case 72:
         return 4;
      default:
         return -1;
      }
   }

   public final void setTarget(int u, int v, int w) {
      this.targetU = u;
      this.targetV = v;
      this.targetW = w;
   }

   /**
    * Both conditions must hold: the target point lies inside the actor's bounds, and its x is less
    * than 65536 away from posX.
    */
   private boolean isAtTarget() {
      int[] bounds = Sprite.scratchBoundsA;
      this.getBounds(bounds);
      if(Collision.containsPoint(bounds, this.targetV, this.targetW) && Math.abs(this.targetV - this.posX) < 65536) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * When the target point is not reached, the actor goes back to approaching in state 370.
    * Otherwise the kind decides. For 69, a carried projectile of kind 19 or 20 attacks only while
    * the actor's bounds overlap Sprite.getRenderer()'s bounds, and any other carried kind attacks
    * at once. Failing that, a contested slot means waiting 2000 in 371 and a free one means
    * idling. Kind 70 claims and keeps approaching, 71 aims via state 321, and 72 leaps via
    * startWaitTurn; other kinds do nothing.
    */
   private void decideNextMove() {
      short kind = ((Sprite)this).kind;
      if(!this.isAtTarget()) {
         this.playHurt();
         this.setState(370);
      } else {
         switch(kind) {
         case 69:
            if(this.target != null && !this.hasFlag(128) && this.getAiController().canClaim(this)) {
               if(((Sprite)this.target).kind == 20 || ((Sprite)this.target).kind == 19) {
                  this.getBounds(Sprite.scratchBoundsA);
                  Sprite.getRenderer().getBounds(Sprite.scratchBoundsB);
                  if(Collision.boxesOverlap(Sprite.scratchBoundsA, Sprite.scratchBoundsB)) {
                     this.endTurn();
                     return;
                  }
                  this.resetGuard();
               } else {
                  this.endTurn();
                  return;
               }
            }

            if(this.getAiController().isContested(this)) {
               this.playHurt();
               this.stateTimer = 2000;
               this.setState(371);
            } else {
               this.goIdle();
            }
            break;
         case 70:
            if(this.getAiController().isContested(this)) {
               this.playHurt();
               this.stateTimer = 2000;
               this.setState(371);
            } else {
               this.getAiController().claim(this);
               this.setState(370);
            }
            break;
         case 71:
            if(this.getAiController().canClaim(this)) {
               this.setState(321);
               return;
            }

            this.goIdle();
            break;
         case 72:
            if(this.getAiController().canClaim(this)) {
               this.startWaitTurn();
            } else {
               this.goIdle();
               return;
            }
         }

      }
   }

   /**
    * The reset is to a fixed 100, not 100 plus the overshoot; e.g. coolDown 30 with dt 50 reaches
    * -20, becomes 100 and triggers one decision.
    */
   private void tickCooldown(int dt) {
      this.coolDown -= dt;
      if(this.coolDown < 0) {
         this.coolDown = 100;
         this.decideNextMove();
      }

   }

   /**
    * The slot is released first so another actor can claim it while this one walks again.
    */
   private void restartApproach() {
      this.getAiController().release(this);
      this.playHurt();
      this.setState(370);
   }

   /**
    * Only kinds 69 and 70 chase, and only when guardTimer is spent, isSameSide holds and flag 128
    * is clear. The chased position is predicted half a step ahead: position plus input velocity
    * times 32768 through mulFixed. It qualifies when the predicted x gap is strictly between
    * 1966080 and 3276800, the z gap is under 327680 and a slot can be claimed. A success blocks
    * further chases for 5000.
    */
   private boolean shouldChase(Character chased) {
      if(this.guardTimer > 0) {
         return false;
      } else {
         short kind;
         if((kind = ((Sprite)this).kind) != 69 && kind != 70) {
            return false;
         } else if(!this.isSameSide(chased)) {
            return false;
         } else if(this.hasFlag(128)) {
            return false;
         } else {
            int half = 32768;
            int attackType = chased.inputVelocityX();
            int speed = chased.inputVelocityZ();
            int dx = chased.posX + MathUtil.mulFixed(attackType, half);
            int dz = chased.posZ + MathUtil.mulFixed(speed, half);
            int distX = Math.abs(dx - this.posX);
            int distZ = Math.abs(dz - this.posZ);
            if(distX > 1966080 && distX < 3276800 && distZ < 327680 && this.getAiController().canClaim(this)) {
               this.guardTimer = 5000;
               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * The base tick runs first; each case below either returns or falls to the end of the switch.
    */
   public final void tick(LevelScene level, int dt) {
      super.tick(level, dt);
      Character hero = level.hero;
      // With flag 262144 clear, stateTimer freezes, and every state that waits on it waits
      // indefinitely.
      if(this.hasFlag(262144)) {
         this.stateTimer -= dt;
      }

      if(this.guardTimer > 0) {
         this.guardTimer -= dt;
      }

      // The target is captured before the switch, so state 304 still sees it after it is set to
      // null earlier in the same frame.
      Projectile held = this.target;
      // Flag 128 set by states 6 and 302 is dropped once the actor is on screen; until then
      // shouldChase and type 69's claim branch in decideNextMove skip it.
      if(this.hasFlag(128) && this.isInView(level)) {
         this.clearFlag(128);
      }

      short kind = ((Sprite)this).kind;
      switch(this.state) {
      case 0:
         // Idle state from goIdle: after its 800 timer runs out, the slot is released and the
         // cooldown drives the next decision every frame.
         if(this.shouldChase(hero)) {
            this.endTurn();
            return;
         }

         if(this.stateTimer < 0) {
            this.getAiController().release(this);
            this.tickCooldown(dt);
            return;
         }
         break;
      case 4:
         // Hit reaction started by canCollide: when it ends, type 69 attacks back if it can claim
         // a slot and isTimeBefore(20) is false; everything else walks again.
         if(!this.isAnimRunning()) {
            switch(((Sprite)this).kind) {
            case 69:
               if(this.isTimeBefore(20)) {
                  this.restartApproach();
                  return;
               }

               if(this.getAiController().canClaim(this)) {
                  this.endTurn();
                  return;
               }

               this.restartApproach();
               return;
            case 70:
            case 71:
            case 72:
               this.restartApproach();
               return;
            default:
               this.goIdle();
               return;
            }
         }
         break;
      case 5:
      case 385:
         // Airborne after performJump, until handleFall lands it.
         this.handleFall(level, dt);
         return;
      case 6:
         // Landed: when the landing animation ends, a dead actor revives once if allowed or lies
         // down; a living one plays the get-up animation 326 in state 7.
         if(!this.isAnimRunning()) {
            if(this.health <= 0) {
               if(this.canRevive()) {
                  this.startRevive();
                  return;
               }

               this.lieDown();
               return;
            }

            this.startAnimOnce(326);
            this.setState(7);
            this.setFlag(128);
            return;
         }

         this.moveSteps(level, 0, 0, 0);
         return;
      case 7:
         if(!this.isAnimRunning()) {
            this.goIdle();
            return;
         }
         break;
      case 9:
         // Lying down from lieDown: after its 1000 cooldown, flag 2 is cleared and sleep is
         // called.
         if(!this.isCoolingDown()) {
            this.clearFlag(2);
            this.sleep();
            return;
         }
         break;
      case 13:
         this.stepAnimation(level, dt, 3932160);
         return;
      case 130:
         if(!this.canMoveIn(level, dt, this.destX, this.destZ, 3932160)) {
            this.goIdle();
            return;
         }
         break;
      case 300:
         // Held state from onHit or resumeHeld: when lifeTimer runs out, the hero releases it.
         this.lifeTimer -= dt;
         if(this.lifeTimer < 0) {
            level.hero.releasePartner();
            this.goIdle();
            return;
         }
         break;
      case 302: {
         int[] bounds = Sprite.scratchBoundsA;
         // Thrown: x follows the hero plus the frame box offset (bounds[0] shifted left by 16),
         // and the offset is reset only when x actually changes.
         this.checkFrameBox(bounds, 0);
         int startX = this.posX;
         int newX;
         if((newX = hero.posX + (bounds[0] << 16)) != startX) {
            this.setPrevOffset(0, 0, 0);
            this.posX = newX;
         }

         this.clearFlag(96);
         this.setFlag(128);
         // On animation index 2, when startThrow found the landing spot blocked (flag 524288), the
         // actor bounces away into state 3003 instead of landing.
         if(this.getAnimIndex() == 2 && this.hasFlag(524288)) {
            this.checkFrameBoxDefault(bounds, 0);
            // This leaves bounds[0] equal to hero.posX, so x comes from the hero while the other
            // entries come from the frame box.
            bounds[0] -= bounds[0] - hero.posX;
            this.readPosition(bounds);
            this.setPrevOffset(this.applyFacing(16384000), 10485760, 0);
            this.startAnimOnce(324);
            this.initState(3003);
            return;
         }

         if(!this.isAnimRunning()) {
            GameCanvas.addScore(30);
            this.setPrevOffset(0, 0, 0);
            this.startAnimOnce(330);
            this.setState(6);
            return;
         }
         break;
      }
      case 303:
         if(!this.isAnimRunning()) {
            // Wind-up finished: the main animation for the same combo step starts.
            this.startAnimOnce(this.secondaryStates[this.comboIndex]);
            this.setState(304);
            return;
         }
         break;
      case 304:
         // When the main animation ends, a held projectile is dropped, then the recovery animation
         // plays, or the combo ends at once when the tail entry is -1.
         if(!this.isAnimRunning()) {
            int nextId = this.tertiaryStates[this.comboIndex];
            if(held != null && AttackInfo.isHeld(held.itemAction)) {
               this.target = null;
            }

            if(nextId >= 0) {
               this.startAnimOnce(nextId);
               this.setState(305);
            } else {
               this.resetGuard();
               this.goIdle();
            }

            return;
         }

         // During the swing, a held projectile is moved by tryApproach and forgotten once that
         // reports true. A carried projectile without a held action hits with its own itemAction,
         // and with no projectile the step's frameTable action is used.
         if(held != null) {
            if(AttackInfo.isHeld(held.itemAction)) {
               if(this.facingRight) {
                  if(this.tryApproach(held, this.boostSpeed, this.boostTimer, 0, 0, 0)) {
                     this.target = null;
                  }
               } else if(this.tryApproach(held, this.boostSpeed, this.boostTimer, 0, 16, 2)) {
                  this.target = null;
               }
            } else {
               this.checkCollisions(level, held.itemAction, -1, 2);
            }
         } else {
            this.checkCollisions(level, this.frameTable[this.comboIndex], -1, 2);
         }

         if(((Sprite)this).kind == 70) {
            int turn;
            // Kind 70's dash: pushX shrinks each frame by a facing-adjusted step scaled by
            // frameDelta and is clamped to 0 once the subtraction would change its sign. It starts
            // at applyFacing(15728640) in selectAction.
            if(((turn = this.pushX - this.applyFacing(MathUtil.mulFixed(39321600, (LevelScene.frameDelta() << 6)))) >= 0?1:0) == (this.pushX >= 0?1:0) && this.pushX != 0) {
               this.pushX = turn;
            } else {
               this.pushX = 0;
            }
         }

         if(this.pushX != 0 || this.pushY != 0) {
            this.moveToPoint(level, dt, this.pushX, this.pushY);
         }

         // Kind 71's looped attack ends when the 3000 set by state 320 runs out.
         if(((Sprite)this).kind == 71 && this.stateTimer <= 0) {
            this.resetGuard();
            if(this.tertiaryStates[this.comboIndex] >= 0) {
               this.startAnimOnce(this.tertiaryStates[this.comboIndex]);
               this.setState(305);
               return;
            }

            this.goIdle();
            return;
         }
         break;
      case 305:
         if(!this.isAnimRunning()) {
            // Recovery finished: with flag 16384 set, type 69 chains the next combo step through
            // endTurn while type 70 walks again; 71, 72 and the no-flag case refresh the guard
            // first.
            if(this.hasFlag(16384) && kind != 72 && kind != 71) {
               if(this.isPlayerAhead()) {
                  this.endTurn();
                  return;
               }

               this.restartApproach();
               return;
            }

            this.resetGuard();
            this.restartApproach();
            return;
         }
         break;
      case 308: {
         int reach;
         // While getDirectionTo reports a direction, the actor steps toward the hero; once it
         // reports zero, it attacks if a slot can be claimed.
         if((reach = this.getDirectionTo(hero, 655360, 327680)) != 0) {
            this.moveInDirection(level, dt, reach, 3932160);
            return;
         }

         if(this.getAiController().canClaim(this)) {
            this.endTurn();
            return;
         }
         break;
      }
      case 310:
         if(!this.isAnimRunning()) {
            int dx;
            int dy;
            int dz;
            // With no push stored, the actor leaps at the hero with horizontal speed normalised to
            // 6553600. E.g. dx 196608 and dz 262144 give len 327680, ratio divFixed(6553600,
            // 327680) = 1310720, and dx, dz become 3932160 and 5242880, whose hypot is 6553600.
            if(this.pushX == 0 && this.pushY == 0) {
               dx = hero.posX - this.posX;
               dy = 19660800;
               dz = hero.posZ - this.posZ;
               this.setFacingFlipped(hero.posX < this.posX);
               this.setPrevOffset(dx, dy, dz);
               int len;
               if((len = MathUtil.hypot(dx, dz)) == 0) {
                  this.goIdle();
                  return;
               } else {
                  int ratio = MathUtil.divFixed(6553600, len);
                  dx = MathUtil.mulFixed(dx, ratio);
                  dz = MathUtil.mulFixed(dz, ratio);
               }
            } else {
               dx = this.pushX;
               dy = 19660800;
               dz = this.pushY;
            }

            // posY starts at 1 so the ground test in state 311 does not end the leap before it
            // starts.
            this.posY = 1;
            this.setPrevOffset(dx, dy, dz);
            this.startAnimOnce(336);
            this.initState(311);
            return;
         }
         break;
      case 311:
         // In the air, the step's frameTable action hits anything touched; on reaching the ground,
         // the landing animation 335 leads into the recovery state 305.
         this.moveSteps(level, 0, -65536000, 0);
         this.checkCollisions(level, this.frameTable[this.comboIndex], -1, 2);
         if(this.posY <= 0) {
            this.posY = 0;
            this.startAnimOnce(335);
            this.setState(305);
            return;
         }
         break;
      case 320:
         // The aim pause set by aimBehind (500) ends by arming a 3000 attack window that kind 71's
         // state 304 uses.
         if(this.stateTimer < 0) {
            this.stateTimer = 3000;
            this.endTurn();
            return;
         }
         break;
      case 321: {
         int dx = hero.posX - this.posX;
         int dz = hero.posZ - this.posZ;
         this.setFacingFlipped(hero.posX < this.posX);
         int dist;
         if((dist = MathUtil.hypot(dx, dz)) == 0) {
            this.decideNextMove();
            return;
         }

         // The push is the hero direction scaled to length 7864320, as in state 310; a zero
         // distance skips straight to a new decision.
         int ratio = MathUtil.divFixed(7864320, dist);
         this.pushX = MathUtil.mulFixed(dx, ratio);
         this.pushY = MathUtil.mulFixed(dz, ratio);
         this.aimBehind();
         return;
      }
      case 322:
         // Wait after kind 71 was blocked (2500 from handleBlocked).
         if(this.stateTimer < 0) {
            this.getAiController().release(this);
            this.decideNextMove();
            return;
         }
         break;
      case 330:
         this.moveSteps(level, 0, 0, 0);
         // No break: this case falls into 331 in the same frame, but the timer was just set to
         // 1000, so 331 does nothing yet.
         if(this.stateTimer < 0) {
            this.stateTimer = 1000;
            this.setState(331);
         }
      case 331:
         if(this.stateTimer < 0) {
            // Each expiry extends the stun by 1000 while the hero is approaching and the actor is
            // on screen; otherwise it walks again.
            if(this.isApproaching(level.hero) && this.isInView(level)) {
               this.stateTimer = 1000;
            } else {
               this.restartApproach();
            }
            return;
         }
         break;
      case 350: {
         int[] bounds = Sprite.scratchBoundsA;
         // Once the frame box is available, the held kind-19 projectile is placed there and
         // launched forward at 32768000.
         if(this.checkFrameBoxDefault(bounds, 0)) {
            held.setPosition(bounds[0], bounds[1], bounds[2]);
            held.setVelocity(this.applyFacing(32768000), 0, 0, this);
            this.setState(351);
            return;
         }
         break;
      }
      case 351: {
         Projectile carried = this.target;
         // The distance is facing-adjusted, so any value below 3211264, including a negative one,
         // releases the projectile.
         if(this.applyFacing(carried.posX - this.posX) < 3211264) {
            carried.release();
            this.startAnimOnce(316);
            this.setState(352);
            return;
         }
         break;
      }
      case 352:
         if(!this.isAnimRunning()) {
            this.resetGuard();
            this.goIdle();
            return;
         }
         break;
      case 360:
         if(!this.isAnimRunning()) {
            this.goIdle();
            return;
         }
         break;
      case 361:
         // Drop-in from onTurn (starting at 13107200 high); below 3932160 it pauses 150 in 364.
         this.moveSteps(level, 0, -10485760, 0);
         this.interpolateFromPrev(0, 62259, 0);
         if(this.posY <= 3932160) {
            this.setState(364);
            this.stateTimer = 150;
            return;
         }
         break;
      case 362:
         this.moveSteps(level, 0, -41943040, 0);
         if(this.posY <= 1310720) {
            this.startAnimOnce(353);
            this.setState(363);
            return;
         }
         break;
      case 363:
         this.moveSteps(level, 0, -41943040, 0);
         if(this.posY <= 0) {
            this.posY = 0;
            this.goIdle();
            return;
         }
         break;
      case 364:
         if(this.stateTimer <= 0) {
            // After the pause, the actor hops 3276800 back against its facing and falls fast
            // through 362 and 363 to the ground.
            this.setPrevOffset(this.isFacingRight()?-3276800:3276800, 3276800, 0);
            this.startAnimLoop(354);
            this.setState(362);
            return;
         }
         break;
      case 368:
         // Walk-in from onTurn keeps z fixed; when canMoveIn fails, flag 768 is set again before
         // idling.
         if(!this.canMoveIn(level, dt, this.destX, this.posZ, this.getMoveSpeed())) {
            this.setFlag(768);
            this.goIdle();
            return;
         }
         break;
      case 370:
         this.faceToward(hero);
         if(this.shouldChase(hero)) {
            this.endTurn();
            return;
         }

         // On reaching the target, kind 72 gets 2000 on stateTimer and other kinds 500 before
         // deciding.
         if(this.isAtTarget()) {
            if(kind == 72) {
               this.stateTimer = 2000;
            } else {
               this.stateTimer = 500;
            }

            this.decideNextMove();
            return;
         }

         // A failed slide sets idle, but tickCooldown still runs this frame and may choose a new
         // state at once.
         if(!this.canSlideAlong(level, dt, this.targetV, this.targetW, hero.posX, hero.posZ, 2621440, this.getMoveSpeed())) {
            this.goIdle();
         }

         this.tickCooldown(dt);
         return;
      case 371:
         this.faceToward(hero);
         // Watching a contested slot: attacks as soon as it stands at the target with a free slot,
         // and gives up after the 2000 from decideNextMove.
         if(this.isAtTarget() && this.getAiController().canClaim(this)) {
            this.endTurn();
            return;
         }

         if(this.shouldChase(hero)) {
            this.endTurn();
            return;
         }

         if(this.stateTimer < 0) {
            this.getAiController().release(this);
            this.setState(370);
            return;
         }

         this.setFacingFlipped(this.isLeftOfTarget(hero));
         this.canMoveIn(level, dt, this.targetV, this.targetW, this.getMoveSpeed());
         return;
      case 373:
         // Detour from handleBlocked; approach resumes once the detour point cannot be moved
         // toward.
         if(!this.canMoveIn(level, dt, this.destX, this.destZ, 3932160)) {
            this.setState(370);
            return;
         }
         break;
      case 380:
         // Starting watch state from setup: the hero coming within 3932160 wakes it.
         if(this.isWithinRadius(hero, 3932160)) {
            this.goIdle();
            this.tickCooldown(dt);
            return;
         }
         break;
      case 390:
         // Revive animation finished: health is refilled and the actor gets up through state 7.
         if(!this.isAnimRunning()) {
            this.finishRevive();
            this.startAnimOnce(326);
            this.setState(7);
         }
         break;
      case 3003:
         // Bounced from a throw: on landing it scores 30, lies in state 6 and applies the
         // once-only damage and shake.
         this.moveSteps(level, 0, -65536000, 0);
         if(this.posY <= 0) {
            GameCanvas.addScore(30);
            this.posY = 0;
            this.savePrevPosition();
            this.startAnimOnce(330);
            this.setState(6);
            this.scheduleRespawn();
            return;
         }

         // A side contact in handleBlocked reverses x. E.g. posX 100 and prevX 120 give dx -20, so
         // prevX becomes 90: the other side of posX at half the distance.
         if(this.hasFlag(1048576)) {
            GameCanvas.addScore(10);
            int dx = this.posX - super.prevX;
            super.prevX = this.posX + (dx >> 1);
            this.clearFlag(1048576);
            return;
         }
      }

   }

   public final void applyStanceOverride() {
      // render brackets the draw with this and clearStanceOverride, so the swap through SpriteData
      // applies only while this actor is drawn; stance 0 maps to 304 itself.
      SpriteData.setImageSwap(151, 304, stanceFrames[this.stance]);
   }

   public final void clearStanceOverride() {
      SpriteData.setImageSwap(-1, -1, -1);
   }

   /**
    * Nothing is drawn in states 300..302, the same set isCaught tests.
    */
   public final void render(Graphics graphics, int screenX, int screenY) {
      short state;
      if((state = super.state) != 300 && state != 301 && state != 302) {
         this.applyStanceOverride();
         super.render(graphics, screenX, screenY);
         this.clearStanceOverride();
      }

   }

   public final boolean isCaught() {
      short state;
      return (state = super.state) == 300 || state == 301 || state == 302;
   }

   /**
    * The stun loop 314 is the frame isStunned checks; the actor is knocked back by
    * applyFacing(-3932160) and waits in state 330.
    */
   public final void stun(Sprite other) {
      this.stateTimer = 100;
      this.faceToward(other);
      this.startAnimLoop(314);
      this.setState(330);
      this.setPrevOffset(this.applyFacing(-3932160), 0, 0);
   }

   /**
    * Actions 0 through 5 count as light.
    */
   public final boolean isLightHit(int action) {
      return action == 0 || action == 1 || action == 2 || action == 3 || action == 4 || action == 5;
   }

   /**
    * Kind 70 shrugs off light hits outside its attack states 303..305 by being stunned and
    * returning false; every other path returns true. The hit picks facing by action (10 faces the
    * attacker, 17 copies its facing, others face against it). It then either takes a damaging
    * jump, plays a grounded hit reaction, or takes a knock-down jump worth 30.
    */
   public final boolean canCollide(Sprite other, int action) {
      short kind;
      if((kind = ((Sprite)this).kind) == 70 && !this.isCaught() && this.isLightHit(action)) {
         switch(super.state) {
         case 303:
         case 304:
         case 305:
            break;
         default:
            this.stun(other);
            return false;
         }
      }

      this.resetGuard();
      if(action == 10) {
         this.faceToward(other);
      } else if(action == 17) {
         this.setFacingFlipped(other.isFacingRight());
      } else {
         this.setFacingFlipped(!other.isFacingRight());
      }

      if(this.damage(AttackInfo.damageOf(action))) {
         this.setLayer(0, 0);
         this.performJump(action);
         GameCanvas.awardPoints(this);
      } else if(!AttackInfo.knocksDown(action) && this.posY <= 0) {
         // Action 8 only sets the held timer and scores; it changes neither state nor animation.
         if(action == 8) {
            this.lifeTimer = ((Sprite)this).kind == 70?2000:4000;
            GameCanvas.addScore(10);
         } else {
            if(this.target == null) {
               this.startAnimOnce(322);
            } else {
               switch(((Sprite)this.target).kind) {
               case 19:
                  // A kind-19 projectile being thrown (states 350, 351) is dropped rather than
                  // kept.
                  if(super.state != 350 && super.state != 351) {
                     this.startAnimOnce(317);
                  } else {
                     this.releaseTarget();
                     this.startAnimOnce(322);
                  }
                  break;
               case 20:
                  this.startAnimOnce(311);
                  break;
               case 32:
                  this.startAnimOnce(342);
               }
            }

            this.animator.savedIndex = 0;
            this.setState(4);
            GameCanvas.addScore(10);
         }
      } else {
         this.performJump(action);
         GameCanvas.addScore(30);
      }

      return true;
   }

   /**
    * The state 17 check runs finishDeath before the answer. Action 32 is refused in the air, held
    * and thrown states listed. Other actions must pass the base check and are refused in the
    * drop-in, walk-in and bounce states; kind 71 in state 304 accepts only knock-down actions.
    */
   public final boolean isIdleState(int action) {
      short state;
      if((state = super.state) == 17) {
         this.finishDeath();
      }

      short prevState = super.state;
      this.setState(state);
      if(action == 32) {
         return prevState != 11 && prevState != 13 && prevState != 15 && prevState != 8 && prevState != 9 && prevState != 360 && prevState != 368 && prevState != 300 && prevState != 301 && prevState != 302 && prevState != 3003;
      } else if(!super.isIdleState(action)) {
         return false;
      } else if(prevState != 362 && prevState != 363 && prevState != 364 && prevState != 361 && prevState != 360 && prevState != 368 && prevState != 385 && prevState != 300 && prevState != 301 && prevState != 302 && prevState != 3003) {
         return !AttackInfo.knocksDown(action) && ((Sprite)this).kind == 71 && prevState == 304?false:true;
      } else {
         return false;
      }
   }

   public final boolean isStunned() {
      return this.getFrame() == 314?true:false;
   }

   /**
    * Stunned actors are never interruptible; otherwise only idle, approach, watch and the listed
    * attack and throw states are.
    */
   public final boolean isInterruptible() {
      if(this.isStunned()) {
         return false;
      } else {
         short state = super.state;
         switch(state) {
         case 0:
         case 1:
         case 303:
         case 305:
         case 306:
         case 307:
         case 308:
         case 309:
         case 312:
         case 322:
         case 351:
         case 370:
         case 371:
            return true;
         default:
            return false;
         }
      }
   }

   public final boolean isStanding() {
      short state;
      return (state = super.state) != 6 && state != 5 && state != 3003;
   }

   public final boolean isThrown() {
      return super.state == 302;
   }

   /**
    * Being grabbed: the actor snaps to the given point, drops its projectile, loops 328 in state
    * 300 with a fresh lifeTimer and registers with the level screen.
    */
   public final void onHit(int px, int py, int pz, boolean fromRight) {
      this.setFacingFlipped(!fromRight);
      this.setPosition(px, py, pz);
      if(this.target != null) {
         this.releaseTarget();
      }

      this.resetGuard();
      this.setState(300);
      this.startAnimLoop(328);
      if(((Sprite)this).kind == 70) {
         this.lifeTimer = 2000;
      } else {
         this.lifeTimer = 4000;
      }

      GameCanvas.getInstance().getLevelScreen().register(this);
   }

   /**
    * tick has no case for state 301, so lifeTimer is only reset here and not counted until
    * resumeHeld returns to state 300.
    */
   public final void struggle() {
      this.setState(301);
      this.startAnimOnce(327);
      if(((Sprite)this).kind == 70) {
         this.lifeTimer = 2000;
      } else {
         this.lifeTimer = 4000;
      }

   }

   /**
    * lifeTimer is not reset, so the time left from before the struggle carries on.
    */
   public final void resumeHeld() {
      this.startAnimLoop(328);
      this.setState(300);
      GameCanvas.addScore(10);
   }

   /**
    * Only the bounce and airborne knock-down states keep running.
    */
   public final void cancelAction() {
      short state;
      if((state = super.state) != 3003 && state != 5) {
         this.goIdle();
      }

   }

   /**
    * State 302 is set first. The animation length is set to the last frame so checkFrameBoxDefault
    * reads that frame's box, then reset to 0. The actor's own bounds, shifted by that x offset,
    * form the landing box, and flag 524288 records whether it is blocked.
    */
   public final void startThrow() {
      LevelScene level = LevelScene.current();
      this.setState(302);
      this.startAnimOnce(329);
      this.setAnimLength(SpriteData.getFrameCount(this.getFrame()) - 1);
      int[] bounds = Sprite.scratchBoundsA;
      this.checkFrameBoxDefault(bounds, 0);
      this.setAnimLength(0);
      int dx = bounds[0] - this.posX;
      this.getBounds(bounds);
      bounds[0] += dx;
      bounds[1] += dx;
      if(bounds[3] >= Collision.toFixedOffset(level.bottomBound())) {
         this.clearFlag(524288);
         return;
      }

      if(!LevelScene.current().isPassable(bounds, 0)) {
         this.setFlag(524288);
      } else {
         this.clearFlag(524288);
      }

      // 3145728 is 1048576 | 2097152, the side-bounce and once-only damage flags used in state
      // 3003.
      this.clearFlag(3145728);
   }

   /**
    * Takes the same damage as action 9, and drops the layer when damage reports true.
    */
   public final void takeFallHit() {
      if(this.damage(AttackInfo.damageOf(9))) {
         this.setLayer(0, 0);
      }

   }

   /**
    * A kind-0 sprite grabs this actor only when the actor stands on the side that sprite faces;
    * any other kind counts as a block with no direction.
    */
   public final void onCollide(Sprite other) {
      short kind;
      if((kind = other.kind) == 0) {
         if(other.isFacingRight() && this.posX < other.posX || !other.isFacingRight() && this.posX > other.posX) {
            ((Character)other).grab(this);
         }
      } else {
         this.handleBlocked(-1);
      }

   }

   public final void onContact(Sprite other, int side) {
      this.handleBlocked(side);
   }

   public final void onPush(int direction) {
      this.handleBlocked(direction);
   }

   public final void onBounce(int direction) {
      this.handleBlocked(direction);
   }

   /**
    * Directions 0 and 1 are x sides and 2 and 3 are z sides; -1 skips the checks below.
    */
   private void handleBlocked(int direction) {
      short state;
      switch(state = super.state) {
      // A blocked kind 71 abandons its looped attack and waits 2500 in state 322.
      case 304:
         if(((Sprite)this).kind == 71) {
            this.resetGuard();
            this.stateTimer = 2500;
            this.startAnimLoop(325);
            this.setState(322);
         }
         break;
      case 370:
      case 371:
         // A block is ignored when the target coordinate already lies within the actor's extent
         // along the blocked axis.
         if(direction != 3 && direction != 2) {
            if((direction == 0 || direction == 1) && this.targetV >= this.posX + this.leftOffset && this.targetV <= this.posX + this.leftOffset + super.width) {
               return;
            }
         } else if(this.targetW >= this.posZ + this.topOffset && this.targetW <= this.posZ + this.topOffset + super.height) {
            return;
         }

         // A detour starts only when the block lies toward the target. It steps 3276800 along z,
         // down when posZ exceeds 29491200 and up otherwise, and 3276800 along x toward targetV.
         // E.g. posX 10000000, targetV 5000000 and direction 0 give destX 6723200.
         if(direction != 2 || this.targetW <= this.posZ) {
            if(direction != 3 || this.targetW >= this.posZ) {
               if(direction != 0 || this.targetV <= this.posX) {
                  if(direction != 1 || this.targetV >= this.posX) {
                     this.getAiController().reportBlocked(this);
                     if(this.posZ > 29491200) {
                        this.destZ = this.posZ - 3276800;
                     } else {
                        this.destZ = this.posZ + 3276800;
                     }

                     if(this.targetV > this.posX) {
                        this.destX = this.posX + 3276800;
                     } else {
                        this.destX = this.posX - 3276800;
                     }

                     this.stateTimer = 1000;
                     this.setState(373);
                  }
               }
            }
         }
         break;
      case 373:
         // A detour still blocked after its 1000 timer gives up and idles.
         if(this.stateTimer < 0) {
            this.goIdle();
            return;
         }
         break;
      case 3003:
         // Side contact while bouncing flags the x reversal handled in tick.
         if(direction == 0 || direction == 1) {
            this.setFlag(1048576);
            this.scheduleRespawn();
         }
      }

   }

   /**
    * Flag 2097152 limits this to one damage and one 500 shake until startThrow clears it.
    */
   private void scheduleRespawn() {
      if(!this.hasFlag(2097152)) {
         if(this.damage(AttackInfo.damageOf(9))) {
            this.setLayer(0, 0);
         }

         LevelScene.current().shakeScreen(500);
         this.setFlag(2097152);
      }

   }

   /**
    * Action 18 gives state 385 and a longer push (-10813440 against -5242880). Both rise by
    * 19660800, and any projectile is dropped.
    */
   private void performJump(int action) {
      int nextState = 5;
      int jump = -5242880;
      if(action == 18) {
         nextState = 385;
         jump = -10813440;
      }

      this.clearFlag(96);
      this.setPrevOffset(this.applyFacing(jump), 19660800, 0);
      this.startAnimOnce(324);
      this.initState(nextState);
      this.releaseTarget();
   }

   private void handleFall(LevelScene level, int dt) {
      // Lands only when posY goes strictly below 0. In state 385 the falling body itself hits
      // others with action 17, which makes each victim copy this actor's facing.
      this.moveSteps(level, 0, -58982400, 0);
      if(this.posY < 0) {
         this.land();
      } else {
         if(super.state == 385) {
            super.animState = -1;
            this.clearFlag(16384);
            this.checkCollisions(level, 17, -1, 8);
         }

      }
   }

   private void land() {
      this.posY = 0;
      // The landing slide is a quarter of the normal jump push: applyFacing(-5242880) >> 2, i.e.
      // ±1310720.
      this.setPrevOffset(this.applyFacing(-5242880) >> 2, 0, 0);
      this.startAnimOnce(330);
      this.setState(6);
   }

   public final void kill() {
      // Does nothing when already at zero health. On level 5 the stance becomes 5 first, which
      // makes canRevive false.
      if(this.health > 0) {
         if(GameCanvas.getInstance().levelIndex == 5) {
            this.stance = 5;
         }

         this.setHealth(0);
         this.performJump(-1);
      }
   }

   public final void startWaitTurn() {
      // Clearing the push makes state 310 aim the leap at the hero.
      this.pushX = 0;
      this.pushY = 0;
      this.faceToward(Sprite.getRenderer());
      this.startAnimOnce(337);
      this.setState(310);
   }

   public final void aimBehind() {
      this.stateTimer = 500;
      this.startAnimLoop(321);
      this.setState(320);
   }

   public final void endTurn() {
      this.selectAction(false);
   }

   /**
    * A held kind-19 projectile starts the throw (315, then 350), and a held kind-20 one goes
    * straight to 304. Otherwise flag 16384 advances comboIndex, wrapping to 0 past the end, and
    * its absence restarts at 0. E.g. LEAD step 0 plays 350, 349, 348, and step 1 plays 339, 338
    * and ends on tail -1.
    */
   public final void selectAction(boolean flip) {
      this.facingRight = flip;
      int nextState = 303;
      if(this.target != null && AttackInfo.isHeld(this.target.itemAction)) {
         switch(((Sprite)this.target).kind) {
         case 19:
            this.faceToward(LevelScene.current().hero);
            this.startAnimOnce(315);
            nextState = 350;
            break;
         case 20:
            this.faceToward(LevelScene.current().hero);
            this.startAnimOnce(310);
            nextState = 304;
         }
      } else {
         if(this.hasFlag(16384)) {
            ++this.comboIndex;
            if(this.comboIndex >= this.primaryStates.length) {
               this.resetCombo();
            }
         } else {
            this.resetCombo();
         }

         if(this.primaryStates[this.comboIndex] >= 0) {
            this.startAnimOnce(this.primaryStates[this.comboIndex]);
         } else {
            if(((Sprite)this).kind == 71) {
               // Kind 71 loops its main animation because state 304 ends it on stateTimer, not on
               // the animation end.
               this.startAnimLoop(this.secondaryStates[this.comboIndex]);
            } else {
               this.startAnimOnce(this.secondaryStates[this.comboIndex]);
            }

            nextState = 304;
         }
      }

      if(((Sprite)this).kind == 70) {
         this.pushX = this.applyFacing(15728640);
      }

      this.initState(nextState);
   }

   /**
    * The guard slot is released only when flag 65536 is set, but the 5000 chase block is always
    * restarted.
    */
   private void resetGuard() {
      if(this.hasFlag(65536)) {
         this.clearFlag(65536);
         this.getAiController().releaseGuard(this);
      }

      this.guardTimer = 5000;
   }

   private void resetCombo() {
      this.comboIndex = 0;
   }

   /**
    * Only kind 69 chains combo steps in state 305.
    */
   private boolean isPlayerAhead() {
      return ((Sprite)this).kind == 69?true:false;
   }

   public final void playAnim(int animation) {
      super.playAnim(animation);
      this.playHurt();
   }

   /**
    * Spawner kinds 62 and 65 drop the actor in from 13107200 high. 63 plays 340 and waits in 360.
    * 66 and 67 walk it applyFacing(3932160) forward in state 368, clearing 768 and setting 4; any
    * other kind idles.
    */
   public final void onTurn(int spawnerKind) {
      switch(spawnerKind) {
      case 62:
      case 65:
         this.posY = 13107200;
         this.setPrevOffset(0, -19660800, 0);
         this.setFacingFlipped(this.isTimeBefore(50));
         this.startAnimLoop(355);
         this.setState(361);
         return;
      case 63:
         this.setFacingFlipped(this.isTimeBefore(50));
         this.startAnimOnce(340);
         this.setState(360);
         return;
      case 64:
      case 68:
      default:
         this.goIdle();
         return;
      case 66:
      case 67:
         this.startAnimLoop(352);
         this.setState(368);
         this.destX = this.posX + this.applyFacing(3932160);
         this.clearFlag(768);
         this.setFlag(4);
      }
   }

   /**
    * The idle loop depends on the carried projectile's kind; the 800 timer is how long state 0
    * waits before releasing the slot.
    */
   private void goIdle() {
      if(this.target != null) {
         switch(((Sprite)this.target).kind) {
         case 19:
            this.startAnimLoop(318);
            break;
         case 20:
            this.startAnimLoop(312);
            break;
         case 32:
            this.startAnimLoop(343);
         }
      } else {
         this.startAnimLoop(334);
      }

      this.stateTimer = 800;
      this.setState(0);
   }

   private void pickIdleAnim() {
      int roll;
      // Roll 0..49 (half) picks 333, 50..74 picks 331 and 75..99 picks 332.
      if((roll = this.randomBetween(0, 99)) < 50) {
         this.startAnimLoop(333);
      } else if(roll < 75) {
         this.startAnimLoop(331);
      } else {
         this.startAnimLoop(332);
      }

      this.setState(380);
   }

   /**
    * Picks the movement loop by carried kind (319, 313 or 344), or 352 with none; a carried kind
    * outside these leaves the current animation running.
    */
   private void playHurt() {
      if(this.target != null) {
         switch(((Sprite)this.target).kind) {
         case 19:
            this.startAnimLoop(319);
            break;
         case 20:
            this.startAnimLoop(313);
            break;
         case 32:
            this.startAnimLoop(344);
         }
      } else {
         this.startAnimLoop(352);
      }

   }

   /**
    * The 1000 cooldown is what state 9 waits for before sleep.
    */
   private void lieDown() {
      this.setLayer(0, 0);
      this.setPrevOffset(0, 0, 0);
      this.startAnimLoop(323);
      this.setCooldown(1000);
      this.setState(9);
   }

   private void startRevive() {
      this.setPrevOffset(0, 0, 0);
      this.startAnimOnce(351);
      this.setState(390);
   }

   /**
    * Stance 5 blocks further revives; health is zeroed and then healed by maxHealth, i.e. set to
    * 100.
    */
   private void finishRevive() {
      this.stance = 5;
      this.setLayer(8, 34);
      this.setHealth(0);
      this.heal(this.maxHealth());
   }

   /**
    * Scores and zeroes the sword bonus. Outside state 351, where the projectile has already been
    * launched, it is placed at the actor's x and z at height 1310720, tossed ±3932160 by facing,
    * and the LEAD combo is restored.
    */
   private void releaseTarget() {
      if(this.target == null) {
         return;
      }

      GameCanvas.addScore(this.sword);
      this.sword = 0;
      if(super.state != 351) {
         int dx = 3932160;
         if(!this.isFacingRight()) {
            dx = -dx;
         }

         this.target.setPosition(this.posX, 1310720, this.posZ);
         this.target.toss(dx, 3932160, this);
         this.primaryStates = LEAD_IDS;
         this.secondaryStates = LEAD_FRAMES;
         this.tertiaryStates = LEAD_TAIL;
         this.frameTable = LEAD_HEAD;
      }

      this.target = null;
   }

   public final boolean isEnemy() {
      return true;
   }

   /**
    * Uses the movement loop and walks in state 130 until canMoveIn fails.
    */
   public final void moveTo(int x, int z) {
      this.destX = x;
      this.destZ = z;
      this.playHurt();
      this.setState(130);
   }
}
