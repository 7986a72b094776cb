/*
 * Runs the player's fighter as a state machine that tick advances once per frame.
 * setDirectionInput packs the keys into stateFlags. tick reads stateFlags to choose walking, combo
 * attacks, charged dashes, item attacks, grabs and throws. Hits arrive through canCollide, and
 * contacts arrive through the onContact, onPush and onBounce callbacks. The public script methods
 * start drop-in, exit, warp and cutscene-walk sequences, which the matching tick cases then
 * finish. The carried item, grabbed partner, mount and several millisecond timers persist between
 * calls, and render draws the fighter together with whichever of them is attached.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Character extends MovingActor {
	private static final int HP_MAX = 200;
	/**
	 * There are two combo sets. Each frames array lines up index for index with an ids array:
	 * frames are started as animations and ids are passed to checkCollisions as hit types.
	 * resetCombo picks one of the two sets at random.
	 */
	private static final int[] ANIM_B_FRAMES_DEFAULT = { 127, 128, 129 };
	private static final int[] ANIM_A_FRAMES = { 130, 131, 132 };
	private static final int[] ANIM_B_IDS_DEFAULT = { 0, 1, 2 };
	private static final int[] ANIM_A_IDS = { 3, 4, 5 };
	/**
	 * The current combo set. animFrames and animTable are always replaced together, so one
	 * comboIndex indexes both.
	 */
	private int[] animFrames;
	private int[] animTable;
	/**
	 * Position within the ground combo. During a grab it instead counts the hits dealt to the
	 * partner, and it can reach 3 or 4, which is past the end of both combo tables.
	 */
	private int comboIndex;
	private int idleWaitTimer;
	public Projectile carried;
	private boolean invincible = false;
	private int hitTimer;
	private boolean stunned;
	private int stunTimer;
	/**
	 * Radius of the landing impact in updateDropIn, in 16.16 fixed point (80 units).
	 */
	private static int IMPACT_RANGE = 5242880;
	private boolean disabled;
	private boolean locked;
	private int waitTimer;
	private int stanceTimer;
	private int chargeTimer;
	private int recoverTimer;
	private int actionId;
	/**
	 * Input bits written by setDirectionInput: the low byte holds directions and 0x400 is the
	 * attack key.
	 */
	private int stateFlags;
	private int reachX;
	private int reachY;
	private Minion partner;
	private int dirX;
	private int dirY;
	private int dashX;
	private int dashXTarget;
	private int speed;
	private boolean chasing;
	private boolean atTarget;
	private boolean turnedAround;
	private int knockbackTimer;
	private int knockbackAttack;
	private int launchSpeed;
	/**
	 * Set when a throw has landed on the partner, so that case 114 calls throwPartner only once
	 * per throw.
	 */
	private boolean released;
	private boolean hitSpawned;
	private int walkTargetX;
	private int walkTargetZ;
	private Layer mount;
	private boolean inputHeld;
	private boolean flagOnce;
	private int attackFrame;
	private int idleFrame;
	private int runFrame;

	public final int maxHealth() {
		return HP_MAX;
	}

	/**
	 * Starts on combo set B with no action, then applies frame 154's bounds before resetState puts
	 * the fighter into idle.
	 */
	public Character(int type, int variant) {
		super(type, variant);
		this.animFrames = ANIM_B_FRAMES_DEFAULT;
		this.animTable = ANIM_B_IDS_DEFAULT;
		this.actionId = -1;
		this.applyBoundsFrame(154);
		this.resetState();
	}

	/**
	 * Returns the fighter to standing idle with full health and nothing attached: no item, no
	 * partner and no mount.
	 */
	public final void resetState() {
		this.setLayer(2, 816);
		this.setTouchMask(3104);
		this.setHealth(HP_MAX);
		this.enterIdle();
		this.stanceTimer = 0;
		this.hitTimer = 0;
		this.carried = null;
		this.actionId = -1;
		this.setFlipped(false);
		this.setFlag(870);
		this.updateLight(((Sprite) this).kind);
		this.mount = null;
		this.partner = null;
	}

	/**
	 * Returns true when the attack bit 0x400 is set. While an item is carried it returns false
	 * during the stun that attack() starts, so the key must be released before another item
	 * attack; releasing it clears stunned in setDirectionInput.
	 */
	public final boolean blocksInput(int input) {
		if (this.carried != null) {
			if (!this.stunned && (input & 0x400) != 0) {
				return true;
			}
			return false;
		}
		if ((input & 0x400) != 0) {
			return true;
		}
		return false;
	}

	public final void tick(LevelScene scene, int dt) {
		// While locked, even super.tick is skipped, so position, animation and every timer freeze.
		if (this.locked) {
			return;
		}
		super.tick(scene, dt);
		boolean animating = this.isAnimRunning();
		int input = this.stateFlags;
		int dirInput = input & 0xff;
		short currentState = this.state;
		// Invincibility lasts until hitTimer reaches zero. dropIn sets hitTimer to
		// Integer.MAX_VALUE, so it lasts until updateLanding shortens it to 1000.
		this.hitTimer -= dt;
		if (this.hitTimer <= 0) {
			this.invincible = false;
		}
		if (this.carried != null) {
			// An item of kind 48 that reaches state 408 switches the held frames to 555. flagOnce
			// stops this from repeating until pickUp clears it again.
			if (((Sprite) this.carried).kind == 48 && !this.flagOnce && ((Sprite) this.carried).state == 408) {
				this.runFrame = 555;
				this.idleFrame = 555;
				this.flagOnce = true;
			}
			// attack() sets stunned with a 1000 ms timer. If the key is still held when that time
			// runs out while standing or walking, the item is dropped and key flags 4128 (0x1020,
			// the same bits setDirectionInput treats as attack) are cleared.
			if (this.state == 0 || this.state == 1) {
				this.stunTimer -= dt;
				if (this.stunned && this.stunTimer <= 0) {
					this.dropItem();
					this.stunned = false;
					GameCanvas.getInstance().clearKeyFlags(4128);
				}
			}
		} else {
			// Combo timeout: attack() sets idleWaitTimer to 1000, so a pause that long resets the
			// combo. The grab states 112–114 are excluded because comboIndex counts grab hits
			// there.
			this.idleWaitTimer -= dt;
			if (this.idleWaitTimer <= 0 && this.state != 112 && this.state != 113 && this.state != 114) {
				this.resetCombo();
			}
		}
		finished: {
			// states that break out of "attacking" share the hit check that follows it
			attacking: {
				// Cases that leave through "break finished" skip both trailing checks. A plain
				// "break" reaches the enterIdle check below the switch. "break attacking" runs the
				// shared hit check.
				switch (currentState) {
					case 0:
						// Attack takes priority over movement. A direction walks at 6553600 (100
						// units in 16.16).
						if (this.blocksInput(input)) {
							this.attack(scene, false);
							break finished;
						}
						if (dirInput != 0) {
							this.enterWalk();
							this.moveInDirection(scene, dt, dirInput, 6553600);
							break finished;
						}
						this.updateIdle(scene, dt);
						break finished;
					case 1:
						if (this.blocksInput(input)) {
							this.attack(scene, false);
							break finished;
						}
						if (dirInput == 0) {
							this.enterIdle();
							break finished;
						}
						this.enterWalk();
						this.moveInDirection(scene, dt, dirInput, 6553600);
						if (this.mount != null) {
							this.updateMountPosition();
						}
						break finished;
					case 3:
						break attacking;
					case 4:
						if (!animating) {
							this.enterIdle();
						}
						break finished;
					case 5:
						this.updateAirborne(scene, dt);
						break finished;
					case 6:
						// Lying down: once the animation ends, the fighter either loses a life or
						// tries to stand up. tryGetUp can fail, so this repeats every tick until
						// the fighter's bounds are clear.
						if (!this.isAnimRunning()) {
							if (this.health <= 0) {
								this.updateDefeat(scene);
								break finished;
							}
							this.tryGetUp();
							break finished;
						}
						this.moveSteps(scene, 0, 0, 0);
						break finished;
					case 7:
						if (!animating) {
							this.enterIdle();
						}
						break finished;
					case 8:
						// Waits for both the defeat animation and the 1000 ms cooldown that
						// updateDefeat set.
						if (!animating && !this.isCoolingDown()) {
							scene.gameOver();
						}
						break finished;
					case 10:
						// Item throw. While the animation runs, tryApproach moves the carried
						// item, and when it returns true the item is let go. Kind 50 aims at a
						// type-90 sprite with the timed variant when the fighter is approaching
						// it. Once the animation ends, the item reference is cleared either way.
						if (this.isAnimRunning()) {
							if (this.carried == null) {
								break finished;
							}
							if (AttackInfo.isHeavy(this.actionId)) {
								if (this.tryApproach(this.carried, 16384000, 3276800, 0, this.reachX, this.reachY)) {
									this.carried = null;
									this.actionId = -1;
								}
								break;
							}
							if (((Sprite) this.carried).kind == 50) {
								Sprite goal = scene.findByType(90);
								if (goal != null && this.isApproaching(goal)) {
									int goalX = goal.posX + MathUtil.mulFixed(0, goal.width);
									int goalZ = goal.posZ + MathUtil.mulFixed(0, goal.height);
									if (this.tryApproachTimed(this.carried, goalX, goalZ, 32768, -65536000, this.reachX, this.reachY)) {
										this.carried = null;
										this.actionId = -1;
									}
									break;
								}
								if (this.tryApproach(this.carried, 19660800, 0, 0, this.reachX, this.reachY)) {
									this.carried = null;
									this.actionId = -1;
								}
								break;
							}
							if (this.tryApproach(this.carried, 19660800, 0, 0, this.reachX, this.reachY)) {
								this.carried = null;
								this.actionId = -1;
							}
							break;
						}
						this.carried = null;
						this.actionId = -1;
						this.enterIdle();
						break;
					// Falls to the check below the switch, which returns to idle once the
					// animation has ended.
					case 104:
						break;
					case 105:
						if (!animating) {
							// Pickup animation done. The item is told it was picked up, and heavy
							// items play a further animation (159) in state 106 before idle.
							this.carried.onPickedUp();
							if (AttackInfo.isHeavy(this.actionId)) {
								this.startAnimOnce(159);
								this.setState(106);
							} else {
								this.enterIdle();
							}
						}
						break finished;
					case 106:
						if (!animating) {
							this.enterIdle();
						}
						break finished;
					case 110: {
						// Knockback ends after the duration given to prepareKnockback, leaving the
						// fighter in the stance for 5000 ms.
						this.knockbackTimer -= dt;
						if (this.knockbackTimer <= 0) {
							this.stanceTimer = 5000;
							this.enterIdle();
							break finished;
						}
						// Speed grows each tick and is capped at 9830400 (150 units). Any
						// direction input drops it to 3932160 (60 units) and steers with the first
						// set bit in the order tested below.
						this.speed += MathUtil.mulFixed(65536000, dt);
						if (this.speed > 9830400) {
							this.speed = 9830400;
						}
						if ((dirInput & 0xff) != 0) {
							this.speed = 3932160;
						}
						if ((dirInput & 1) != 0) {
							this.setFacingFlipped(true);
							this.dirX = -65536;
							this.dirY = 0;
						} else if ((dirInput & 2) != 0) {
							this.setFacingFlipped(false);
							this.dirX = 65536;
							this.dirY = 0;
						} else if ((dirInput & 4) != 0) {
							this.dirX = 0;
							this.dirY = -65536;
						} else if ((dirInput & 8) != 0) {
							this.dirX = 0;
							this.dirY = 65536;
						} else if ((dirInput & 0x10) != 0) {
							this.setFacingFlipped(true);
							this.dirX = -65536;
							this.dirY = 65536;
						} else if ((dirInput & 0x20) != 0) {
							this.setFacingFlipped(false);
							this.dirX = 65536;
							this.dirY = 65536;
						} else if ((dirInput & 0x40) != 0) {
							this.setFacingFlipped(true);
							this.dirX = -65536;
							this.dirY = -65536;
						} else if ((dirInput & 0x80) != 0) {
							this.setFacingFlipped(false);
							this.dirX = 65536;
							this.dirY = -65536;
						}
						// Animation rate runs from 65536 up to 131072 as speed approaches the cap.
						// At the cap the fraction is 65536, which gives the upper end.
						int rate = MathUtil.lerp(65536, 131072, MathUtil.divFixed(this.speed, 9830400));
						this.animator.scale = rate;
						this.animState = -1;
						// Hits whatever the fighter touches using the attack type stored by
						// prepareKnockback.
						this.checkCollisions(scene, this.knockbackAttack, -1, 104);
						this.moveToPoint(scene, dt, MathUtil.mulFixed(this.dirX, this.speed), MathUtil.mulFixed(this.dirY, this.speed));
						break finished;
					}
					case 112: {
						short partnerState = ((Sprite) this.partner).state;
						// Partner states 4 and 5 end the hold. Otherwise an attack press deals the
						// next hit, but only on the tick the key goes down: inputHeld is set on
						// ticks without attack and consumed by the hit.
						if (partnerState != 4 && partnerState != 5) {
							if ((input & 0x400) != 0) {
								if (this.inputHeld) {
									this.nextGrabHit();
									this.inputHeld = false;
								}
								break finished;
							}
							this.inputHeld = true;
							int pressed = 0;
							if (this.isFacingRight()) {
								if ((input & 2) != 0) {
									pressed = 1;
								}
							} else if ((input & 1) != 0) {
								pressed = 1;
							}
							if (pressed != 0) {
								// Pressing toward the facing side sets comboIndex to 3.
								// nextGrabHit then increments it past 3 and throws at once.
								this.comboIndex = 3;
								this.nextGrabHit();
							}
							break finished;
						}
						this.releasePartner();
						break finished;
					}
					case 113:
						if (!animating) {
							if (this.partner.health <= 0) {
								this.releasePartner();
								break finished;
							}
							this.partner.resumeHeld();
							this.startAnimOnce(144);
							this.setState(112);
							break finished;
						}
						// Each strike applies hit type 8 and spawns its effect once, at animation
						// index 1. nextGrabHit clears hitSpawned for the next strike. The effect's
						// z is one past the larger of the two sprites' posZ.
						if (!this.hitSpawned && this.getAnimIndex() == 1) {
							this.partner.canCollide(this, 8);
							scene.spawnObject(this.posX + (!this.isFacingRight() ? 1441792 : -1441792), this.posY + 2359296,
									Math.max(this.posZ, ((Sprite) this.partner).posZ) + 1, scene.playerSlot, 94, false).startAnim(93, false);
							this.hitSpawned = true;
						}
						break finished;
					case 114:
						if (!animating) {
							this.releasePartner();
							break attacking;
						}
						if (this.partner == null) {
							this.checkCollisions(scene, 16, -1, 40);
							break attacking;
						}
						// For its own collision check the fighter's facing is flipped, and the
						// partner's layer is cleared so the partner is not hit. Both are restored
						// afterwards.
						if (this.partner.isThrown()) {
							short group = this.partner.layerBits;
							short mask = this.partner.hitMask;
							this.setFlipped(!this.isFacingRight());
							this.partner.setLayer(0, 0);
							this.checkCollisions(scene, 16, 329, 40);
							this.partner.setLayer(group, mask);
							this.setFlipped(!this.isFacingRight());
							if (!this.released && this.checkFrameBoxDefault(Sprite.scratchBoundsA, 1)) {
								this.throwPartner(scene, false);
							}
						}
						break attacking;
					case 115:
						if (!animating) {
							this.startAnimOnce(134);
							this.setState(125);
						}
						break finished;
					case 116: {
						// Exit run toward the right bound. onContact sets dashX or dashXTarget,
						// and each is kept only for the tick after contact because atTarget and
						// turnedAround are cleared here.
						Sprite chaseTarget = scene.findByType(110);
						if (chaseTarget != null) {
							if (this.chasing) {
								this.moveWithin(scene, dt, 6553600, this.dashXTarget, 6553600);
								if (!this.turnedAround) {
									this.dashXTarget = 0;
								}
								this.turnedAround = false;
							} else {
								int dz = chaseTarget.posZ - this.posZ;
								// The z step is clamped to ±6553600. For example, dz of -2000000
								// is used as is, while dz of 9000000 becomes 6553600.
								int limit = dz < 0 ? -6553600 : 6553600;
								if (!this.moveWithin(scene, dt, this.dashX, Math.abs(dz) < 6553600 ? dz : limit, 6553600)) {
									this.chasing = true;
								}
								if (!this.atTarget) {
									this.dashX = 0;
								}
								this.atTarget = false;
							}
						} else {
							this.slideTo(dt, 6553600, 0, 6553600);
						}
						// Looks two velocity steps ahead. Crossing scene.rightBound() sets flag
						// 864 and completes the level.
						int aheadX = this.posX + (this.velocityX << 1);
						if (aheadX > scene.rightBound()) {
							this.setFlag(864);
							scene.completeLevel();
						}
						break finished;
					}
					case 117:
						// After a shock the fighter either loses a life or gets up with 1000 ms of
						// invincibility.
						if (!animating) {
							if (this.health <= 0) {
								this.updateDefeat(scene);
							} else {
								this.hitTimer = 1000;
								this.invincible = true;
								this.startAnimOnce(143);
								this.setState(7);
							}
						}
						break finished;
					case 118:
						// Charging. After 600 ms state 119 is reached. Releasing attack before
						// that cancels to idle, while releasing it in 119 fires the charged
						// attack. Walking is allowed in both states.
						this.chargeTimer -= dt;
						if (this.chargeTimer <= 0) {
							this.setState(119);
							this.startAnimLoop(126);
						}
						if ((input & 0x400) == 0) {
							this.enterIdle();
							break finished;
						}
						if (dirInput != 0) {
							this.enterWalk();
							this.moveInDirection(scene, dt, dirInput, 6553600);
						}
						break finished;
					case 119:
						if ((input & 0x400) == 0) {
							this.attack(scene, true);
							break finished;
						}
						if (dirInput != 0) {
							this.enterWalk();
							this.moveInDirection(scene, dt, dirInput, 6553600);
						}
						break finished;
					case 120:
						// Charged dash: the fighter moves, blends from the offset set in attack(),
						// and hits with type 6 until the animation ends.
						if (!this.isAnimRunning()) {
							this.enterIdle();
							this.chargeTimer = 600;
							break finished;
						}
						this.moveSteps(scene, 0, 0, 0);
						this.interpolateFromPrev(56360, 0, 0);
						this.checkCollisions(scene, 6, -1, 104);
						break finished;
					case 121:
						// After the warp animation, knockback resumes if it was the state
						// saveState recorded in beginWarp.
						if (!this.isAnimRunning()) {
							scene.warpPlayer(this);
							if (this.savedState == 110) {
								this.startAnimLoop(161);
								this.setState(110);
							} else {
								this.enterIdle();
							}
						}
						break finished;
					case 122:
						this.updateDropIn(scene);
						break finished;
					case 124:
						this.updateLanding(scene);
						break finished;
					case 125:
						if (!animating) {
							this.clearFlag(864);
							this.enterWalk();
							this.setState(116);
						}
						break finished;
					case 130:
						// Scripted walk. When canMoveIn returns false, the fighter stops and waits
						// in state 131.
						if (!this.canMoveIn(scene, dt, this.walkTargetX, this.walkTargetZ, 6553600)) {
							this.enterIdle();
							this.setState(131);
						}
						break finished;
					case 132:
						if (!this.isAnimRunning()) {
							this.setState(131);
						}
						break finished;
					default:
						break finished;
				}
				// Reached by a plain "break" from cases 10 and 104.
				if (!animating) {
					this.enterIdle();
				}
				break finished;
			}
			// Shared hit check. When the animation ends, an item attack that set flag 16384 wears
			// the item, and a broken item is dropped.
			if (!animating) {
				this.enterIdle();
				if (this.carried != null && this.hasFlag(16384)) {
					this.carried.wear();
					if (this.carried.isBroken()) {
						this.dropItem();
					}
				}
			} else if (this.carried != null) {
				int hitType = this.actionId;
				// While carrying, hit type 23 is checked as 24, using the item's attack frame.
				if (hitType == 23) {
					hitType = 24;
				}
				this.checkCollisions(scene, hitType, this.attackFrame, 104);
			} else if (this.comboIndex < this.animTable.length) {
				this.checkCollisions(scene, this.animTable[this.comboIndex], -1, 104);
			}
		}

		// Both timers stop at zero. enterIdle, enterWalk and grab read them as "greater than
		// zero".
		this.stanceTimer -= dt;
		if (this.stanceTimer < 0) {
			this.stanceTimer = 0;
		}

		this.recoverTimer -= dt;
		if (this.recoverTimer < 0) {
			this.recoverTimer = 0;
		}
	}

	/**
	 * In game mode 1 the fighter goes to state 9 and gameOver is called at once. Otherwise state 8
	 * waits out a 1000 ms cooldown and case 8 calls gameOver.
	 */
	private void updateDefeat(LevelScene scene) {
		scene.loseLife();
		if (scene.gameMode == 1) {
			this.startAnimOnce(135);
			this.setState(9);
			scene.gameOver();
			return;
		}
		this.startAnimOnce(135);
		this.setState(8);
		this.setCooldown(1000);
	}

	/**
	 * Only standing or walking lets input change which way the fighter faces.
	 */
	private boolean isMoveState() {
		switch (this.state) {
			case 0:
			case 1:
				return true;
			default:
				return false;
		}
	}

	public final void render(Graphics graphics, int offsetX, int offsetY) {
		// A caught partner is drawn together with the fighter in one drawClipped call. Bit 0x4000
		// is added to the partner's element when isFacingRight, and
		// applyStanceOverride/clearStanceOverride wrap the draw.
		if (this.partner != null) {
			if (this.partner.isCaught()) {
				Anchor own = this.animator;
				int ownAnim = own.element;
				int ownFrame = own.getFrame();
				Anchor other = this.partner.animator;
				int otherAnim = other.element;
				if (this.isFacingRight()) {
					otherAnim |= 0x4000;
				}
				this.partner.applyStanceOverride();
				SpriteData.drawClipped(graphics, ownAnim, ownFrame, otherAnim, other.getFrame(), offsetX, offsetY, true);
				this.partner.clearStanceOverride();
				return;
			}
			super.render(graphics, offsetX, offsetY);
			return;
		}
		if (this.mount != null) {
			// The mount's element is drawn with bit 0x4000 cleared.
			SpriteData.drawClipped(graphics, this.animator.element, this.animator.getFrame(), this.mount.animator.element & ~0x4000,
					this.mount.animator.getFrame(), offsetX, offsetY, true);
			return;
		}
		if (this.carried == null) {
			super.render(graphics, offsetX, offsetY);
			return;
		}
		if (this.actionId == 23) {
			super.render(graphics, offsetX, offsetY);
			return;
		}
		int ownAnim = this.animator.element;
		int ownFrame = this.animator.getFrame();
		int itemAnim;
		switch (this.state) {
			case 0:
				itemAnim = this.idleFrame;
				break;
			case 3:
				itemAnim = this.attackFrame;
				break;
			default:
				itemAnim = this.runFrame;
				break;
		}
		// The item frame follows the fighter's frame but is clamped. For example, fighter frame 5
		// over a 3-frame item animation draws item frame 2.
		int itemFrame = Math.min(ownFrame, SpriteData.getFrameCount(itemAnim) - 1);
		if (this.actionId == 62) {
			// Action 62 alternates item frames every 100 ms of elapsed time: 250 gives 0 and 350
			// gives 1.
			itemFrame = this.animator.getElapsed() / 100 % 2;
		}
		SpriteData.drawClipped(graphics, ownAnim, ownFrame, itemAnim, itemFrame, offsetX, offsetY, true);
	}

	// Low byte holds the movement direction bits, 0x400 marks the attack key.
	public final void setDirectionInput(int keys) {
		// Bits above the low byte are kept, and 0x400 is then set or cleared explicitly.
		int kept = this.stateFlags & ~0xff;
		int flags;
		// Attack keys take priority, so no direction bits are recorded this frame. While mounted,
		// key flags 4128 are cleared.
		if ((keys & 0x1020) != 0) {
			if (this.mount != null) {
				GameCanvas.getInstance().clearKeyFlags(4128);
			}
			flags = kept | 0x400;
		} else {
			flags = kept & ~0x400;
			if (this.carried != null) {
				this.stunned = false;
			}
			// Keys 0x80, 0x200, 2 and 8 each map to one diagonal bit. Otherwise a vertical and a
			// horizontal bit are combined: keys 0x4000|0x8000 give 8|1 = 9.
			if ((keys & 0x80) != 0) {
				flags |= 0x10;
				if (this.isMoveState()) {
					this.setFlipped(true);
				}
			} else if ((keys & 0x200) != 0) {
				flags |= 0x20;
				if (this.isMoveState()) {
					this.setFlipped(false);
				}
			} else if ((keys & 2) != 0) {
				flags |= 0x40;
				if (this.isMoveState()) {
					this.setFlipped(true);
				}
			} else if ((keys & 8) != 0) {
				flags |= 0x80;
				if (this.isMoveState()) {
					this.setFlipped(false);
				}
			} else {
				if ((keys & 0x200e) != 0) {
					flags |= 4;
				} else if ((keys & 0x4380) != 0) {
					flags |= 8;
				}

				if ((keys & 0x8092) != 0) {
					flags |= 1;
					if (this.isMoveState()) {
						this.setFlipped(true);
					}
				} else if ((keys & 0x10248) != 0) {
					flags |= 2;
					if (this.isMoveState()) {
						this.setFlipped(false);
					}
				}
			}
		}
		this.stateFlags = flags;
	}

	/**
	 * Clears posY, then picks the standing animation for the mount, item or empty hands.
	 */
	public final void enterIdle() {
		this.posY = 0;
		if (this.mount != null) {
			this.startAnimLoop(140);
		} else if (this.carried != null) {
			if (this.actionId == 23) {
				this.startAnimLoop(148);
			} else if (AttackInfo.isHeavy(this.actionId)) {
				this.startAnimLoop(152);
			} else if (AttackInfo.isLight(this.actionId)) {
				this.startAnimLoop(158);
			} else {
				this.startAnimLoop(153);
			}
		} else {
			// Holding attack while entering idle starts charging (state 118, 600 ms). The return
			// skips setting state 0 and waitTimer.
			if ((this.stateFlags & 0x400) != 0) {
				this.startAnimLoop(151);
				this.setState(118);
				this.chargeTimer = 600;
				return;
			}
			if (this.stanceTimer > 0) {
				this.startAnimLoop(151);
			} else {
				this.startAnimLoop(154);
			}
		}

		this.waitTimer = 5000;
		this.setState(0);
	}

	/**
	 * With empty hands and no stance, idle runs a fidget clock. The fighter returns to animation
	 * 154 from 151 (or 16535, which is 151 with bit 0x4000), or when an animation ends. After 5000
	 * ms a random one-shot animation plays.
	 */
	private void updateIdle(LevelScene scene, int dt) {
		GameCanvas main = GameCanvas.getInstance();
		this.waitTimer -= dt;
		if (this.carried == null && this.mount == null && this.stanceTimer <= 0) {
			if (this.getFrame() == 151 || this.getFrame() == 16535 || !this.isAnimRunning()) {
				this.startAnimLoop(154);
				this.waitTimer = 5000;
				return;
			}
			if (this.waitTimer < 0) {
				// The range shifted right by 16 gives an animation id from 154 to 157.
				this.startAnimOnce(main.randomRange(10092544, 10354687) >> 16);
				this.waitTimer = 5000;
			}
		}
	}

	/**
	 * saveState records the current state so case 121 can resume knockback after the warp.
	 */
	public final void beginWarp() {
		this.saveState();
		this.startAnimOnce(125);
		this.setState(121);
	}

	private void attack(LevelScene scene, boolean charged) {
		// Flag 16384 is read before it is cleared. When set, it chains to the next combo hit
		// instead of restarting.
		boolean chained = this.hasFlag(16384);
		this.stanceTimer = 5000;
		this.animState = -1;
		this.clearFlag(16384);
		if (this.mount != null) {
			return;
		}
		if (this.carried == null) {
			if (charged) {
				this.resetCombo();
				this.startAnimOnce(164);
				this.setState(120);
				// The charged dash starts offset to the side opposite the facing direction and
				// spawns its effect at the fighter's position.
				this.setPrevOffset(!this.isFacingRight() ? 24903680 : -24903680, 0, 0);
				this.actionId = 6;
				Sprite effect = scene.spawnObject(this.posX, this.posY, this.posZ, scene.playerSlot, 94, true);
				effect.startAnimOnce(90);
				effect.setFacingFlipped(this.isFacingRight());
				return;
			}
			if (chained) {
				// Example: comboIndex 2 chained becomes 3, which equals the length, so resetCombo
				// picks a new random set and plays its first hit.
				++this.comboIndex;
				if (this.comboIndex == this.animFrames.length) {
					this.resetCombo();
				}
				this.startAnimOnce(this.animFrames[this.comboIndex]);
			} else {
				this.resetCombo();
				this.startAnimOnce(this.animFrames[this.comboIndex]);
			}
			this.setState(3);
			this.actionId = this.animTable[this.comboIndex];
			this.idleWaitTimer = 1000;
			return;
		}
		// Item attacks. The animation and the state (10 for a throw, 3 for a swing) depend on the
		// item kind. Kind 48 is turned into kind 50 before it is thrown.
		switch (((Sprite) this.carried).kind) {
			case 29:
			case 31:
			case 36:
			case 40:
			case 41:
			case 47:
				this.startAnimOnce(167);
				this.setState(10);
				break;
			case 30:
				this.startAnimOnce(168);
				this.setState(10);
				break;
			case 32:
				this.startAnimOnce(147);
				this.setState(3);
				break;
			case 48:
				this.carried.setKind(50);
				this.startAnimOnce(168);
				this.setState(10);
				break;
			case 51:
				this.startAnimOnce(166);
				this.setState(3);
				break;
			default:
				break;
		}
		this.stunned = true;
		this.stunTimer = 1000;
	}

	/**
	 * The parity of a random value from 0 to 100 picks the combo set. Flag 16384 is cleared so the
	 * next attack starts fresh.
	 */
	private void resetCombo() {
		this.comboIndex = 0;
		if (GameCanvas.getInstance().randomRange(0, 100) % 2 == 0) {
			this.animFrames = ANIM_B_FRAMES_DEFAULT;
			this.animTable = ANIM_B_IDS_DEFAULT;
		} else {
			this.animFrames = ANIM_A_FRAMES;
			this.animTable = ANIM_A_IDS;
		}
		this.animState = -1;
		this.clearFlag(16384);
	}

	/**
	 * Shakes the screen and makes the partner take its fall hit. The reference to the partner is
	 * dropped only when forget is true.
	 */
	public final void throwPartner(LevelScene scene, boolean forget) {
		this.released = true;
		scene.shakeScreen(500);
		this.partner.takeFallHit();
		if (forget) {
			this.partner = null;
		}
	}

	public final void grab(Minion target) {
		if (!target.canBeGrabbed()) {
			return;
		}
		short current = this.state;
		// Kind 80 can be grabbed while standing or walking. Other kinds need walking, no recovery
		// time left, no item and no mount.
		if (((Sprite) target).kind == 80) {
			if (current != 0 && current != 1) {
				return;
			}
		} else if (current != 1 || this.recoverTimer > 0 || this.carried != null || this.mount != null) {
			return;
		}
		this.startAnimLoop(144);
		// Sprite.scratchBoundsA is a shared static buffer that placeItem, tryGetUp, approach and
		// updateMountPosition also fill. The point must be read before anything else writes to it.
		int[] point = Sprite.scratchBoundsA;
		this.checkFrameBoxDefault(point, 0);
		this.comboIndex = 0;
		this.partner = target;
		this.partner.onHit(point[0], point[1], point[2], this.isFacingRight());
		this.setState(112);
	}

	/**
	 * Each call advances comboIndex. While the partner cannot die, the first two presses (1 and 2)
	 * strike, and the third press (3) throws.
	 */
	private void nextGrabHit() {
		this.stanceTimer = 5000;
		++this.comboIndex;
		if (!this.partner.canDie() && this.comboIndex < 3) {
			this.partner.struggle();
			this.actionId = 8;
			this.hitSpawned = false;
			this.startAnimOnce(145);
			this.setState(113);
			return;
		}
		this.partner.startThrow();
		this.actionId = 9;
		this.animState = -1;
		this.released = false;
		this.startAnimOnce(146);
		this.setState(114);
	}

	/**
	 * recoverTimer blocks another non-80 grab for 1000 ms, and the stance animation stays up for
	 * 5000 ms.
	 */
	public final void releasePartner() {
		this.partner = null;
		this.recoverTimer = 1000;
		this.stanceTimer = 5000;
		this.resetCombo();
		this.enterIdle();
	}

	/**
	 * Sets state 1 first, then picks the walk animation with the same priority as enterIdle:
	 * mount, then item, then stance.
	 */
	private void enterWalk() {
		this.setState(1);
		if (this.mount != null) {
			this.startAnimLoop(141);
			return;
		}
		if (this.carried != null) {
			if (this.actionId == 23) {
				this.startAnimLoop(149);
				return;
			}
			if (AttackInfo.isHeavy(this.actionId)) {
				this.startAnimLoop(170);
				return;
			}
			if (AttackInfo.isLight(this.actionId)) {
				this.startAnimLoop(173);
				return;
			}
			this.startAnimLoop(171);
			return;
		}
		if (this.stanceTimer > 0) {
			this.startAnimLoop(169);
			return;
		}
		this.startAnimLoop(172);
	}

	public final void setMount(Layer mount) {
		this.mount = mount;
		this.enterIdle();
		this.updateMountPosition();
	}

	public final void clearMount() {
		this.mount = null;
		this.enterIdle();
	}

	public final boolean isMounted() {
		if (this.mount != null) {
			return true;
		}
		return false;
	}

	/**
	 * Places the mount at marker 0 of the current frame. Marker (3, 10) puts it 3 units right of
	 * posX, 10 units below posY (the value is subtracted), and 1 unit further in z.
	 */
	private void updateMountPosition() {
		this.mount.setFacingFlipped(this.isFacingRight());
		SpriteData.getMarker(Sprite.scratchBoundsA, this.animator.element, this.animator.getFrame(), 0);
		this.mount.setPosition(this.posX + Sprite.scratchBoundsA[0] * 65536, this.posY - Sprite.scratchBoundsA[1] * 65536, this.posZ + 65536);
	}

	/**
	 * Only stores the knockback and plays a non-looping animation. startKnockback enters state
	 * 110.
	 */
	public final void prepareKnockback(int duration, int attack) {
		this.knockbackAttack = attack;
		this.knockbackTimer = duration;
		this.startAnimLoop(137);
		this.animator.setLooping(false);
	}

	public final void startKnockback() {
		this.startAnimLoop(161);
		this.setState(110);
		// A random direction is normalised to unit length and facing follows its x sign. The speed
		// starts at 60 units.
		this.dirX = this.randomFullRange();
		this.dirY = this.randomFullRange();
		this.normalizeDirection();
		this.speed = 3932160;
		this.setFacingFlipped(this.dirX < 0);
	}

	public final void activateItem() {
		if (this.carried != null) {
			this.carried.activate(1);
		}
	}

	/**
	 * Moves the item to the frame's box-0 point when one exists, then discards it and returns to
	 * idle.
	 */
	public final void placeItem() {
		int[] point = Sprite.scratchBoundsA;
		if (this.checkFrameBoxDefault(point, 0)) {
			this.carried.readPosition(point);
		}
		this.carried.discard(2);
		this.carried = null;
		this.actionId = -1;
		this.enterIdle();
	}

	public final void pickUp(Projectile projectile) {
		short current = this.state;
		// Ignored while mounted, outside standing or walking, or when the item's action equals the
		// current one. A heavy item in hand also refuses the swap, and any other held item is
		// dropped first.
		if (this.mount == null && this.actionId != projectile.itemAction) {
			if (current == 0 || current == 1) {
				if (this.carried != null) {
					if (AttackInfo.isHeavy(this.carried.itemAction)) {
						return;
					}
					this.dropItem();
				}
				this.actionId = projectile.itemAction;
				this.carried = projectile;
				if (AttackInfo.isHeavy(this.carried.itemAction)) {
					// Heavy items get a longer reach. Both reach values feed tryApproach when the
					// item is thrown in state 10.
					this.reachX = 772;
					this.reachY = 40;
				} else {
					this.reachX = 260;
					this.reachY = 40;
				}
				this.startAnimOnce(160);
				this.setState(105);
				switch (((Sprite) projectile).kind) {
					case 29:
						this.attackFrame = 394;
						this.runFrame = 394;
						this.idleFrame = 394;
						return;
					case 30:
						this.attackFrame = 568;
						this.runFrame = 564;
						this.idleFrame = 564;
						return;
					case 31:
						this.attackFrame = 398;
						this.runFrame = 398;
						this.idleFrame = 398;
						return;
					case 32:
						this.attackFrame = -1;
						this.runFrame = -1;
						this.idleFrame = -1;
						return;
					case 36:
						this.attackFrame = 403;
						this.runFrame = 403;
						this.idleFrame = 403;
						return;
					case 40:
						this.attackFrame = 409;
						this.runFrame = 409;
						this.idleFrame = 409;
						return;
					case 41:
						this.attackFrame = 411;
						this.runFrame = 411;
						this.idleFrame = 411;
						return;
					case 47:
						this.attackFrame = 415;
						this.runFrame = 415;
						this.idleFrame = 415;
						break;
					case 48:
						this.attackFrame = 557;
						if (projectile.state == 407) {
							this.runFrame = 556;
							this.idleFrame = 556;
							this.flagOnce = false;
							return;
						}
						this.runFrame = 555;
						this.idleFrame = 555;
						this.flagOnce = true;
						return;
					case 51:
						this.attackFrame = 571;
						this.runFrame = 570;
						this.idleFrame = 570;
						return;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Puts the item at height 1310720 (20 units) and tosses it forward at 100 units, then resets
	 * idle and the combo.
	 */
	private void dropItem() {
		int throwX = 6553600;
		if (!this.isFacingRight()) {
			throwX = -throwX;
		}
		this.carried.setPosition(this.posX, 1310720, this.posZ);
		this.carried.toss(throwX, 6553600, this);
		this.carried = null;
		this.actionId = -1;
		this.enterIdle();
		this.resetCombo();
	}

	/**
	 * Outside standing or walking, only events 3, 4 and 5 are accepted, and only while mounted or
	 * in knockback. Standing or walking accepts every event, and events 15 and 17 drop the item.
	 */
	public final boolean acceptsEvent(int event) {
		short current = this.state;
		if (current != 0 && current != 1) {
			if (event != 3 && event != 4 && event != 5 || this.mount == null && current != 110) {
				return false;
			}
			return true;
		}
		if ((event == 15 || event == 17) && this.carried != null) {
			this.dropItem();
		}
		return true;
	}

	/**
	 * Hit 44 launches high with a small backward offset and slows the animation. Hit 26 falls in
	 * place without changing posY. Other hits launch with a larger backward offset. Setting posY
	 * to 1 makes updateAirborne take its in-air branch.
	 */
	private void knockDown(int hitType) {
		if (hitType == 68) {
			this.setFlipped(false);
		}
		if (hitType == 44) {
			this.posY = 1;
			this.setPrevOffset(this.applyFacing(-3276800), 32768000, 0);
			this.launchSpeed = -65536000;
			this.startAnimOnce(136);
			this.animator.scale = 8192;
		} else if (hitType == 26) {
			this.startAnimOnce(136);
			this.setState(5);
		} else {
			this.posY = 1;
			this.setPrevOffset(this.applyFacing(-6553600), 13107200, 0);
			this.launchSpeed = -65536000;
			this.startAnimOnce(136);
		}
		this.setState(5);
	}

	/**
	 * Falls at launchSpeed while above ground. Crossing below zero counts as a bounce, and a
	 * grounded fall waits for its animation.
	 */
	private void updateAirborne(LevelScene scene, int dt) {
		if (this.posY > 0) {
			this.moveSteps(scene, 0, this.launchSpeed, 0);
			if (this.posY < 0) {
				this.land(true);
				return;
			}
		} else if (!this.isAnimRunning()) {
			this.land(false);
		}
	}

	private void land(boolean bounced) {
		this.posY = 0;
		if (bounced) {
			// A bounce keeps a quarter of the backward offset.
			this.setPrevOffset(this.applyFacing(-6553600) >> 2, 0, 0);
		} else {
			this.setPrevOffset(0, 0, 0);
		}
		this.startAnimOnce(150);
		this.setState(6);
	}

	/**
	 * The fighter stands only when no sprite matching mask 2048 overlaps its bounds. Otherwise
	 * case 6 retries on every tick.
	 */
	private void tryGetUp() {
		int[] box = Sprite.scratchBoundsA;
		this.getBounds(box);
		if (LevelScene.current().collectOverlaps(box, 2048, false, true) == 0) {
			this.stanceTimer = 5000;
			this.startAnimOnce(143);
			this.setState(7);
		}
	}

	public final boolean isIdleState(int hitType) {
		// Invincibility and the states listed below make the fighter unhittable. updateDropIn also
		// relies on this to skip the fighter itself.
		if (!this.invincible && super.isIdleState(hitType)) {
			switch (this.state) {
				case 4:
				case 108:
				case 109:
				case 110:
				case 114:
				case 115:
				case 116:
				case 117:
				case 121:
				case 125:
					return false;
				default:
					return true;
			}
		}
		return false;
	}

	/**
	 * Refuses only while disabled. Otherwise the hit lets go of the partner, drops the item,
	 * destroys the mount, applies damage, and then chooses shock, knockdown or flinch, in that
	 * order.
	 */
	public final boolean canCollide(Sprite attacker, int hitType) {
		LevelScene scene = LevelScene.current();
		if (this.disabled) {
			return false;
		}
		GameCanvas.getInstance().playDefaultSound();
		if (this.partner != null) {
			this.partner.cancelAction();
			this.releasePartner();
		}
		if (this.carried != null) {
			this.dropItem();
		}
		if (this.mount != null) {
			this.mount.destroy(scene, true);
			this.mount = null;
		}
		this.damage(AttackInfo.damageOf(hitType));
		if (this.health <= 0) {
			if (scene.gameMode == 1) {
				scene.onLastLife();
				this.clearFlag(864);
			}
			this.setLayer(0, 0);
			if (AttackInfo.isShock(hitType)) {
				this.startAnimOnce(139);
				this.setState(117);
			} else {
				this.setFlipped(!attacker.isFacingRight());
				this.knockDown(hitType);
			}
		} else if (AttackInfo.isShock(hitType)) {
			this.startAnimOnce(139);
			this.setState(117);
		} else if (AttackInfo.knocksDown(hitType)) {
			this.faceToward(attacker);
			this.knockDown(hitType);
		} else {
			this.setFlipped(!attacker.isFacingRight());
			this.startAnimOnce(133);
			this.stanceTimer = 5000;
			this.setState(4);
		}
		scene.refreshHud();
		return true;
	}

	public final void dropIn() {
		this.setHealth(HP_MAX);
		this.carried = null;
		this.actionId = -1;
		// Starts one screen height above the ground with invincibility that lasts until
		// updateLanding.
		this.posY = GameCanvas.getInstance().getHeight() << 16;
		this.setPrevOffset(0, 0, 0);
		this.setLayer(2, 816);
		this.setFlag(864);
		this.startAnimOnce(162);
		this.setState(122);
		this.invincible = true;
		this.hitTimer = Integer.MAX_VALUE;
	}

	private void updateDropIn(LevelScene scene) {
		// When the fighter touches down, every sprite within IMPACT_RANGE that accepts hit 10 is
		// hit. The fighter skips itself because it is invincible.
		this.moveSteps(scene, 0, -65536000, 0);
		if (this.posY <= 0) {
			int count = scene.spriteCount;
			Sprite[] entities = scene.sprites;
			for (int index = 0; index < count; index++) {
				Sprite other = entities[index];
				if (this.isWithinRadius(other, IMPACT_RANGE) && other.isIdleState(10)) {
					other.canCollide(this, 10);
				}
			}
			this.posY = 0;
			this.startAnimOnce(163);
			this.setState(124);
		}
	}

	private void updateLanding(LevelScene scene) {
		if (!this.isAnimRunning()) {
			this.setLayer(2, 816);
			this.setCooldown(1000);
			this.enterIdle();
			// Landing leaves 1000 ms more invincibility and a 1000 ms cooldown.
			this.hitTimer = 1000;
		}
	}

	/**
	 * Exit sequence: state 115, then 125, then the 116 run, starting with dash values cleared and
	 * facing unflipped.
	 */
	public final void startExit() {
		if (this.carried != null) {
			this.dropItem();
		}
		this.setFlipped(false);
		this.stanceTimer = 0;
		this.startAnimOnce(134);
		this.setState(115);
		this.chasing = false;
		this.dashX = 0;
		this.dashXTarget = 0;
	}

	public final void beginCutscene() {
		this.disabled = true;
		// During pickup states 105, 106 and 151 the fighter is frozen by locked instead of being
		// sent to wait in state 131.
		if (this.state != 105 && this.state != 106 && this.state != 151) {
			this.posY = 0;
			this.enterIdle();
			this.setState(131);
			return;
		}
		this.locked = true;
	}

	public final void lockAll() {
		this.disabled = true;
		this.locked = true;
	}

	/**
	 * State 132 moves to 131 once its animation ends.
	 */
	public final void resumeAnimated() {
		this.locked = false;
		this.setState(132);
	}

	public final void endCutscene() {
		this.disabled = false;
		this.locked = false;
		this.enterIdle();
	}

	public final void approach(int x, int z) {
		this.faceDirection(x - this.posX);
		// Aims 75 units short of x on the facing side. The random side offset falls between 30 and
		// 50 units: the random value is raised by 65536 and halved before lerp. The side with
		// passable bounds under mask 816 is tried first, and otherwise the opposite side is used.
		int goalX = x + this.applyFacing(-4915200);
		int sideOffset = MathUtil.lerp(1966080, 3276800, this.randomFullRange() + 65536 >> 1);
		if (this.isTimeBefore(50)) {
			sideOffset = -sideOffset;
		}
		int[] box = Sprite.scratchBoundsA;
		this.getBounds(box);
		box[2] += sideOffset;
		box[3] += sideOffset;
		if (LevelScene.current().isPassable(box, 816)) {
			this.walkTo(goalX, this.posZ + sideOffset);
			return;
		}
		this.walkTo(goalX, this.posZ - sideOffset);
	}

	public final void walkToX(int x) {
		this.faceDirection(x - this.posX);
		this.walkTo(x + this.applyFacing(-4915200), this.posZ);
	}

	public final void waitIdle() {
		this.enterIdle();
		this.setState(131);
	}

	/**
	 * Case 130 walks toward this target until canMoveIn reports false.
	 */
	public final void walkTo(int x, int z) {
		this.walkTargetX = x;
		this.walkTargetZ = z;
		this.enterWalk();
		this.setState(130);
	}

	public final void playScriptAnim(int anim) {
		this.startAnimOnce(anim);
		this.setState(132);
	}

	public final void stopScripted() {
		this.enterIdle();
		this.setState(131);
	}

	public final boolean isWaiting() {
		// State 131 is where every scripted step ends.
		if (this.state == 131) {
			return true;
		}
		return false;
	}

	/**
	 * Picks a random direction with its x or y half limited by the side. Side 0, for example,
	 * raises dirX by 65536 and halves it before normalising.
	 */
	private void bounce(int side) {
		this.speed = 3932160;
		switch (side) {
			case 0:
				this.dirX = this.randomFullRange() + 65536 >> 1;
				this.dirY = this.randomFullRange();
				break;
			case 1:
				this.dirX = this.randomFullRange() - 65536 >> 1;
				this.dirY = this.randomFullRange();
				break;
			case 2:
				this.dirX = this.randomFullRange();
				this.dirY = this.randomFullRange() + 65536 >> 1;
				break;
			case 3:
				this.dirX = this.randomFullRange();
				this.dirY = this.randomFullRange() - 65536 >> 1;
				break;
			default:
				break;
		}
		this.normalizeDirection();
		this.setFacingFlipped(this.dirX <= 0);
	}

	/**
	 * A zero vector keeps scale 65536 and stays zero. For example, (65536, 65536) has a length of
	 * about 92682 and becomes about 46341 on each axis.
	 */
	private void normalizeDirection() {
		int length = MathUtil.hypot(this.dirX, this.dirY);
		int scale = length == 0 ? 65536 : MathUtil.divFixed(65536, length);
		this.dirX = MathUtil.mulFixed(this.dirX, scale);
		this.dirY = MathUtil.mulFixed(this.dirY, scale);
	}

	public final boolean onEntityRemoved(Sprite entity) {
		if (entity == this.partner) {
			this.releasePartner();
			return true;
		}
		return false;
	}

	/**
	 * Contact while disabled ends the scripted step. During the exit run, sides 2 and 3 push
	 * forward, and side 1 steers away from the other sprite for one tick.
	 */
	public final void onContact(Sprite other, int side) {
		if (this.disabled) {
			this.stopScripted();
			return;
		}
		if (this.state == 116) {
			if (side == 2 || side == 3) {
				this.dashX = 6553600;
				this.atTarget = true;
				return;
			}
			if (side == 1) {
				this.dashXTarget = this.posX < other.posX ? -6553600 : 6553600;
				this.turnedAround = true;
			}
		}
	}

	/**
	 * While disabled the scripted step ends. During knockback the fighter bounces off in a new
	 * random direction.
	 */
	public final void onPush(int side) {
		if (this.disabled) {
			this.stopScripted();
		}
		if (this.state == 110) {
			this.bounce(side);
		}
	}

	public final void onBounce(int side) {
		if (this.disabled) {
			this.stopScripted();
		}
		if (this.state == 110) {
			this.bounce(side);
		}
	}

	/**
	 * Only bits 1 to 8 count. Left together with up gives mulFixed(-6553600, 46340) = -4634000.
	 */
	public final int inputVelocityX() {
		int velocity = 0;
		if ((this.stateFlags & 1) != 0) {
			velocity = 0 - 6553600;
		}
		if ((this.stateFlags & 2) != 0) {
			velocity += 6553600;
		}
		// diagonal input: scale by 1/sqrt(2)
		if ((this.stateFlags & 0xc) != 0) {
			velocity = MathUtil.mulFixed(velocity, 46340);
		}
		return velocity;
	}

	public final int inputVelocityZ() {
		int velocity = 0;
		if ((this.stateFlags & 4) != 0) {
			velocity = 0 - 6553600;
		}
		if ((this.stateFlags & 8) != 0) {
			velocity += 6553600;
		}
		// diagonal input: scale by 1/sqrt(2)
		if ((this.stateFlags & 3) != 0) {
			velocity = MathUtil.mulFixed(velocity, 46340);
		}
		return velocity;
	}

	/**
	 * The fighter is never hostile and reports type 0.
	 */
	public final boolean isHostile() {
		return false;
	}

	public final int getType() {
		return 0;
	}
}
