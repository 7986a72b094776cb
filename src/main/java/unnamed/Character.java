package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class Character extends MovingActor {
	private static final int HP_MAX = 200;
	private static final int[] ANIM_B_FRAMES_DEFAULT = { 127, 128, 129 };
	private static final int[] ANIM_A_FRAMES = { 130, 131, 132 };
	private static final int[] ANIM_B_IDS_DEFAULT = { 0, 1, 2 };
	private static final int[] ANIM_A_IDS = { 3, 4, 5 };
	private int[] animFrames;
	private int[] animTable;
	private int comboIndex;
	private int idleWaitTimer;
	public Projectile carried;
	private boolean invincible = false;
	private int hitTimer;
	private boolean stunned;
	private int stunTimer;
	private static int IMPACT_RANGE = 5242880;
	private boolean disabled;
	private boolean locked;
	private int waitTimer;
	private int cooldown6;
	private int chargeTimer;
	private int recoverTimer;
	private int actionId;
	private int stateFlags;
	private int reachX;
	private int reachY;
	private MovingActor partner;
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
	private boolean released;
	private boolean hitSpawned;
	private int targetX6;
	private int targetY6;
	private Layer mount;
	private boolean inputHeld;
	private boolean flagOnce;
	private int attackFrame;
	private int idleFrame;
	private int runFrame;

	public final int maxHealth() {
		return HP_MAX;
	}

	public Character(int type, int variant) {
		super(type, variant);
		this.animFrames = ANIM_B_FRAMES_DEFAULT;
		this.animTable = ANIM_B_IDS_DEFAULT;
		this.actionId = -1;
		this.setDefaultAnim(154);
		this.resetState();
	}

	public final void resetState() {
		this.setCollision(2, 816);
		this.setAttributes(3104);
		this.setHealth(HP_MAX);
		this.enterIdle();
		this.cooldown6 = 0;
		this.hitTimer = 0;
		this.carried = null;
		this.actionId = -1;
		this.setFlipped(false);
		this.setStatus(870);
		this.initType(((Target) this).typeId);
		this.mount = null;
		this.partner = null;
	}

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
		if (this.locked) {
			return;
		}
		super.tick(scene, dt);
		boolean animating = this.isAnimating();
		int input = this.stateFlags;
		int dirInput = input & 0xff;
		short currentState = this.state;
		this.hitTimer -= dt;
		if (this.hitTimer <= 0) {
			this.invincible = false;
		}
		if (this.carried != null) {
			if (((Target) this.carried).typeId == 48 && !this.flagOnce && ((Target) this.carried).state == 408) {
				this.runFrame = 555;
				this.idleFrame = 555;
				this.flagOnce = true;
			}
			if (this.state == 0 || this.state == 1) {
				this.stunTimer -= dt;
				if (this.stunned && this.stunTimer <= 0) {
					this.dropItem();
					this.stunned = false;
					Main.getInstance().releaseKeys(4128);
				}
			}
		} else {
			this.idleWaitTimer -= dt;
			if (this.idleWaitTimer <= 0 && this.state != 112 && this.state != 113) {
				this.resetCombo();
			}
		}
		finished: {
			// states that break out of "attacking" share the hit check that follows it
			attacking: {
				switch (currentState) {
					case 0:
						if (this.blocksInput(input)) {
							this.attack(scene, false);
							break finished;
						}
						if (dirInput != 0) {
							this.enterWalk();
							this.moveByInput(scene, dt, dirInput, 6553600);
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
						this.moveByInput(scene, dt, dirInput, 6553600);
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
						if (!this.isAnimating()) {
							if (this.health <= 0) {
								this.updateDefeat(scene);
								break finished;
							}
							this.tryGetUp();
							break finished;
						}
						this.applyPhysics(scene, 0, 0, 0);
						break finished;
					case 7:
						if (!animating) {
							this.enterIdle();
						}
						break finished;
					case 8:
						if (!animating && !this.isFlashing()) {
							scene.gameOver();
						}
						break finished;
					case 10:
						if (this.isAnimating()) {
							if (this.carried == null) {
								break finished;
							}
							if (Keys.isHeavy(this.actionId)) {
								if (this.throwItem(this.carried, 16384000, 3276800, 0, this.reachX, this.reachY)) {
									this.carried = null;
									this.actionId = -1;
									this.flags &= ~0x200;
								}
								break;
							}
							if (((Target) this.carried).typeId == 50) {
								Target goal = scene.findByType(90);
								if (goal != null && this.isFacing(goal)) {
									int goalX = goal.posX + MathUtil.mul(0, goal.getWidth());
									int goalZ = goal.posZ + MathUtil.mul(0, goal.getDepth());
									if (this.throwItemAt(this.carried, goalX, goalZ, 32768, -65536000, this.reachX, this.reachY)) {
										this.carried = null;
										this.actionId = -1;
									}
									break;
								}
								if (this.throwItem(this.carried, 19660800, 0, 0, this.reachX, this.reachY)) {
									this.carried = null;
									this.actionId = -1;
								}
								break;
							}
							if (this.throwItem(this.carried, 19660800, 0, 0, this.reachX, this.reachY)) {
								this.carried = null;
								this.actionId = -1;
							}
							break;
						}
						this.flags &= ~0x200;
						this.carried = null;
						this.actionId = -1;
						this.enterIdle();
						break;
					case 104:
						break;
					case 105:
						if (!animating) {
							this.carried.onPickedUp();
							if (Keys.isHeavy(this.actionId)) {
								this.playAnim(159);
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
						this.knockbackTimer -= dt;
						if (this.knockbackTimer <= 0) {
							this.cooldown6 = 5000;
							this.enterIdle();
							break finished;
						}
						this.speed += MathUtil.mul(65536000, dt);
						if (this.speed > 9830400) {
							this.speed = 9830400;
						}
						if ((dirInput & 0xff) != 0) {
							this.speed = 3932160;
						}
						if ((dirInput & 1) != 0) {
							this.setFlipped(true);
							this.dirX = -65536;
							this.dirY = 0;
						} else if ((dirInput & 2) != 0) {
							this.setFlipped(false);
							this.dirX = 65536;
							this.dirY = 0;
						} else if ((dirInput & 4) != 0) {
							this.dirX = 0;
							this.dirY = -65536;
						} else if ((dirInput & 8) != 0) {
							this.dirX = 0;
							this.dirY = 65536;
						} else if ((dirInput & 0x10) != 0) {
							this.setFlipped(true);
							this.dirX = -65536;
							this.dirY = 65536;
						} else if ((dirInput & 0x20) != 0) {
							this.setFlipped(false);
							this.dirX = 65536;
							this.dirY = 65536;
						} else if ((dirInput & 0x40) != 0) {
							this.setFlipped(true);
							this.dirX = -65536;
							this.dirY = -65536;
						} else if ((dirInput & 0x80) != 0) {
							this.setFlipped(false);
							this.dirX = 65536;
							this.dirY = -65536;
						}
						int rate = MathUtil.lerp(65536, 131072, MathUtil.div(this.speed, 9830400));
						this.anchor.playbackRate = rate;
						this.attackId = -1;
						this.checkHits(scene, this.knockbackAttack, -1, 104);
						this.slide(scene, dt, MathUtil.mul(this.dirX, this.speed), MathUtil.mul(this.dirY, this.speed));
						break finished;
					}
					case 112: {
						short partnerState = ((Target) this.partner).state;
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
							if (this.isFlipped()) {
								if ((input & 2) != 0) {
									pressed = 1;
								}
							} else if ((input & 1) != 0) {
								pressed = 1;
							}
							if (pressed != 0) {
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
							this.partner.resumeGrab();
							this.playAnim(144);
							this.setState(112);
							break finished;
						}
						if (!this.hitSpawned && this.currentFrame() == 1) {
							this.partner.takeHit(this, 8);
							scene.spawn(this.posX + (!this.isFlipped() ? 1441792 : -1441792), this.posY + 2359296,
									Math.max(this.posZ, ((Target) this.partner).posZ) + 1, scene.playerSlot, 94, false).setAnim(93, false);
							this.hitSpawned = true;
						}
						break finished;
					case 114:
						if (!animating) {
							this.releasePartner();
							break attacking;
						}
						if (this.partner == null) {
							this.checkHits(scene, 16, -1, 40);
							break attacking;
						}
						if (this.partner.isFlying()) {
							short group = this.partner.collisionGroup;
							short mask = this.partner.collisionMask;
							this.setMirror(!this.isFlipped());
							this.partner.setCollision(0, 0);
							this.checkHits(scene, 16, 329, 40);
							this.partner.setCollision(group, mask);
							this.setMirror(!this.isFlipped());
							if (!this.released && this.getHitBox(Target.buffer, 1)) {
								this.throwPartner(scene, false);
							}
						}
						break attacking;
					case 115:
						if (!animating) {
							this.playAnim(134);
							this.setState(125);
						}
						break finished;
					case 116: {
						Target chaseTarget = scene.findByType(110);
						if (chaseTarget != null) {
							if (this.chasing) {
								this.chargeTowards(scene, dt, 6553600, this.dashXTarget, 6553600);
								if (!this.turnedAround) {
									this.dashXTarget = 0;
								}
								this.turnedAround = false;
							} else {
								int dz = chaseTarget.posZ - this.posZ;
								int limit = dz < 0 ? -6553600 : 6553600;
								if (!this.chargeTowards(scene, dt, this.dashX, dz < limit ? dz : limit, 6553600)) {
									this.chasing = true;
								}
								if (!this.atTarget) {
									this.dashX = 0;
								}
								this.atTarget = false;
							}
						} else {
							this.moveRaw(dt, 6553600, 0, 6553600);
						}
						int aheadX = this.posX + (this.velocityX << 1);
						if (aheadX > scene.getRightEdge()) {
							this.setStatus(864);
							scene.completeLevel();
						}
						break finished;
					}
					case 117:
						if (!animating) {
							if (this.health <= 0) {
								this.updateDefeat(scene);
							} else {
								this.hitTimer = 1000;
								this.invincible = true;
								this.playAnim(143);
								this.setState(7);
							}
						}
						break finished;
					case 118:
						this.chargeTimer -= dt;
						if (this.chargeTimer <= 0) {
							this.setState(119);
							this.setLoopAnim(126);
						}
						if ((input & 0x400) == 0) {
							this.enterIdle();
							break finished;
						}
						if (dirInput != 0) {
							this.enterWalk();
							this.moveByInput(scene, dt, dirInput, 6553600);
						}
						break finished;
					case 119:
						if ((input & 0x400) == 0) {
							this.attack(scene, true);
							break finished;
						}
						if (dirInput != 0) {
							this.enterWalk();
							this.moveByInput(scene, dt, dirInput, 6553600);
						}
						break finished;
					case 120:
						if (!this.isAnimating()) {
							this.enterIdle();
							this.chargeTimer = 600;
							break finished;
						}
						this.applyPhysics(scene, 0, 0, 0);
						this.applyImpulse(56360, 0, 0);
						this.checkHits(scene, 6, -1, 104);
						break finished;
					case 121:
						if (!this.isAnimating()) {
							scene.warpPlayer(this);
							if (this.prevState == 110) {
								this.setLoopAnim(161);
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
							this.clearStatus(864);
							this.enterWalk();
							this.setState(116);
						}
						break finished;
					case 130:
						if (!this.stepTowards(scene, dt, this.targetX6, this.targetY6, 6553600)) {
							this.enterIdle();
							this.setState(131);
						}
						break finished;
					case 132:
						if (!this.isAnimating()) {
							this.setState(131);
						}
						break finished;
					default:
						break finished;
				}
				if (!animating) {
					this.enterIdle();
				}
				break finished;
			}
			if (!animating) {
				this.enterIdle();
				if (this.carried != null && this.hasStatus(16384)) {
					this.carried.wear();
					if (this.carried.isBroken()) {
						this.dropItem();
					}
				}
			} else if (this.carried != null) {
				int hitType = this.actionId;
				if (hitType == 23) {
					hitType = 24;
				}
				this.checkHits(scene, hitType, this.attackFrame, 104);
			} else if (this.comboIndex < this.animTable.length) {
				this.checkHits(scene, this.animTable[this.comboIndex], -1, 104);
			}
		}

		this.cooldown6 -= dt;
		if (this.cooldown6 < 0) {
			this.cooldown6 = 0;
		}

		this.recoverTimer -= dt;
		if (this.recoverTimer < 0) {
			this.recoverTimer = 0;
		}
	}

	private void updateDefeat(LevelScene scene) {
		scene.loseLife();
		if (scene.gameMode == 1) {
			this.playAnim(135);
			this.setState(9);
			scene.gameOver();
			return;
		}
		this.playAnim(135);
		this.setState(8);
		this.startFlashing(1000);
	}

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
		if (this.partner != null) {
			if (this.partner.isLifted()) {
				Anchor own = this.anchor;
				int ownAnim = own.animId;
				int ownFrame = own.getFrame();
				Anchor other = this.partner.anchor;
				int otherAnim = other.animId;
				if (this.isFlipped()) {
					otherAnim |= 0x4000;
				}
				this.partner.beginCarryDraw();
				SpriteData.drawLayered(graphics, ownAnim, ownFrame, otherAnim, ownFrame, offsetX, offsetY, true);
				this.partner.endCarryDraw();
				return;
			}
			super.render(graphics, offsetX, offsetY);
			return;
		}
		if (this.mount != null) {
			SpriteData.drawLayered(graphics, this.anchor.animId, this.anchor.getFrame(), this.mount.anchor.animId & ~0x4000,
					this.mount.anchor.getFrame(), offsetX, offsetY, true);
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
		int ownAnim = this.anchor.animId;
		int ownFrame = this.anchor.getFrame();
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
		int itemFrame = Math.min(ownFrame, SpriteData.getFrameCount(itemAnim) - 1);
		if (this.actionId == 62) {
			itemFrame = this.anchor.getElapsed() / 100 % 2;
		}
		SpriteData.drawLayered(graphics, ownAnim, ownFrame, itemAnim, itemFrame, offsetX, offsetY, true);
	}

	// Low byte holds the movement direction bits, 0x400 marks the attack key.
	public final void setDirectionInput(int keys) {
		int kept = this.stateFlags & ~0xff;
		int flags;
		if ((keys & 0x1020) != 0) {
			if (this.mount != null) {
				Main.getInstance().releaseKeys(4128);
			}
			flags = kept | 0x400;
		} else {
			flags = kept & ~0x400;
			if (this.carried != null) {
				this.stunned = false;
			}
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

	public final void enterIdle() {
		this.posY = 0;
		if (this.mount != null) {
			this.setLoopAnim(140);
		} else if (this.carried != null) {
			if (this.actionId == 23) {
				this.setLoopAnim(148);
			} else if (Keys.isHeavy(this.actionId)) {
				this.setLoopAnim(152);
			} else if (Keys.isLight(this.actionId)) {
				this.setLoopAnim(158);
			} else {
				this.setLoopAnim(153);
			}
		} else {
			if ((this.stateFlags & 0x400) != 0) {
				this.setLoopAnim(151);
				this.setState(118);
				this.chargeTimer = 600;
				return;
			}
			if (this.cooldown6 > 0) {
				this.setLoopAnim(151);
			} else {
				this.setLoopAnim(154);
			}
		}

		this.waitTimer = 5000;
		this.setState(0);
	}

	private void updateIdle(LevelScene scene, int dt) {
		Main main = Main.getInstance();
		this.waitTimer -= dt;
		if (this.carried == null && this.mount == null && this.cooldown6 <= 0) {
			if (this.getLoopAnim() == 151 || this.getLoopAnim() == 16535 || !this.isAnimating()) {
				this.setLoopAnim(154);
				this.waitTimer = 5000;
				return;
			}
			if (this.waitTimer < 0) {
				this.playAnim(main.randomInt(10092544, 10354687) >> 16);
				this.waitTimer = 5000;
			}
		}
	}

	public final void beginWarp() {
		this.freeze();
		this.playAnim(125);
		this.setState(121);
	}

	private void attack(LevelScene scene, boolean charged) {
		boolean chained = this.hasStatus(16384);
		this.cooldown6 = 5000;
		this.attackId = -1;
		this.clearStatus(16384);
		if (this.mount != null) {
			return;
		}
		if (this.carried == null) {
			if (charged) {
				this.resetCombo();
				this.playAnim(164);
				this.setState(120);
				this.setVelocity(!this.isFlipped() ? 24903680 : -24903680, 0, 0);
				this.actionId = 6;
				Target effect = scene.spawn(this.posX, this.posY, this.posZ, 1 << scene.playerSlot, 94, true);
				effect.playAnim(90);
				effect.setFlipped(this.isFlipped());
				return;
			}
			if (chained) {
				++this.comboIndex;
				if (this.comboIndex == this.animFrames.length) {
					this.resetCombo();
				}
				this.playAnim(this.animFrames[this.comboIndex]);
			} else {
				this.resetCombo();
				this.playAnim(this.animFrames[this.comboIndex]);
			}
			this.setState(3);
			this.actionId = this.animTable[this.comboIndex];
			this.idleWaitTimer = 1000;
			return;
		}
		switch (((Target) this.carried).typeId) {
			case 29:
			case 31:
			case 36:
			case 40:
			case 41:
			case 47:
				this.playAnim(167);
				this.setState(10);
				break;
			case 30:
				this.playAnim(168);
				this.setState(10);
				break;
			case 32:
				this.playAnim(147);
				this.setState(3);
				break;
			case 48:
				this.carried.setType(50);
				this.playAnim(168);
				this.setState(10);
				break;
			case 51:
				this.playAnim(166);
				this.setState(3);
				break;
			default:
				break;
		}
		this.stunned = true;
		this.stunTimer = 1000;
	}

	private void resetCombo() {
		this.comboIndex = 0;
		if (Main.getInstance().randomInt(0, 100) % 2 == 0) {
			this.animFrames = ANIM_B_FRAMES_DEFAULT;
			this.animTable = ANIM_B_IDS_DEFAULT;
		} else {
			this.animFrames = ANIM_A_FRAMES;
			this.animTable = ANIM_A_IDS;
		}
		this.attackId = -1;
		this.clearStatus(16384);
	}

	public final void throwPartner(LevelScene scene, boolean forget) {
		this.released = true;
		scene.shake(500);
		this.partner.onThrown();
		if (forget) {
			this.partner = null;
		}
	}

	public final void grab(MovingActor target) {
		if (!target.isGrabbable()) {
			return;
		}
		short current = this.state;
		if (((Target) target).typeId == 80) {
			if (current != 0 && current != 1) {
				return;
			}
		} else if (current != 1 || this.recoverTimer > 0 || this.carried != null || this.mount != null) {
			return;
		}
		this.setLoopAnim(144);
		int[] point = Target.buffer;
		this.getAttachPoint(point, 0);
		this.comboIndex = 0;
		this.partner = target;
		this.partner.attachTo(point[0], point[1], point[2], this.isFlipped());
		this.setState(112);
	}

	private void nextGrabHit() {
		this.cooldown6 = 5000;
		++this.comboIndex;
		if (!this.partner.shouldFinish() && this.comboIndex < 3) {
			this.partner.onPunched();
			this.actionId = 8;
			this.hitSpawned = false;
			this.playAnim(145);
			this.setState(113);
			return;
		}
		this.partner.startThrow();
		this.actionId = 9;
		this.attackId = -1;
		this.released = false;
		this.playAnim(146);
		this.setState(114);
	}

	public final void releasePartner() {
		this.partner = null;
		this.recoverTimer = 1000;
		this.cooldown6 = 5000;
		this.resetCombo();
		this.enterIdle();
	}

	private void enterWalk() {
		this.setState(1);
		if (this.mount != null) {
			this.setLoopAnim(141);
			return;
		}
		if (this.carried != null) {
			if (this.actionId == 23) {
				this.setLoopAnim(149);
				return;
			}
			if (Keys.isHeavy(this.actionId)) {
				this.setLoopAnim(170);
				return;
			}
			if (Keys.isLight(this.actionId)) {
				this.setLoopAnim(173);
				return;
			}
			this.setLoopAnim(171);
			return;
		}
		if (this.cooldown6 > 0) {
			this.setLoopAnim(169);
			return;
		}
		this.setLoopAnim(172);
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

	private void updateMountPosition() {
		this.mount.setFlipped(this.isFlipped());
		SpriteData.getPoint(Target.buffer, this.anchor.animId, this.anchor.getFrame(), 0);
		this.mount.setPosition(this.posX + Target.buffer[0] * 65536, this.posY - Target.buffer[1] * 65536, this.posZ + 65536);
	}

	public final void prepareKnockback(int duration, int attack) {
		this.knockbackAttack = attack;
		this.knockbackTimer = duration;
		this.setLoopAnim(137);
		this.anchor.setLooping(false);
	}

	public final void startKnockback() {
		this.setLoopAnim(161);
		this.setState(110);
		this.dirX = this.randomUnit();
		this.dirY = this.randomUnit();
		this.normalizeDirection();
		this.speed = 3932160;
		this.setFlipped(this.dirX < 0);
	}

	public final void activateItem() {
		if (this.carried != null) {
			this.carried.activate(1);
		}
	}

	public final void placeItem() {
		int[] point = Target.buffer;
		if (this.getAttachPoint(point, 0)) {
			this.carried.placeAt(point);
		}
		this.carried.discard(2);
		this.carried = null;
		this.actionId = -1;
		this.enterIdle();
	}

	public final void pickUp(Projectile projectile) {
		short current = this.state;
		if (this.mount == null && this.actionId != projectile.itemAction) {
			if (current == 0 || current == 1) {
				if (this.carried != null) {
					if (Keys.isHeavy(this.carried.itemAction)) {
						return;
					}
					this.dropItem();
				}
				this.actionId = projectile.itemAction;
				this.carried = projectile;
				if (Keys.isHeavy(this.carried.itemAction)) {
					this.reachX = 772;
					this.reachY = 40;
				} else {
					this.reachX = 260;
					this.reachY = 40;
				}
				this.playAnim(160);
				this.setState(105);
				this.flags |= 0x200;
				switch (((Target) projectile).typeId) {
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
						if (projectile.variant == 407) {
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

	private void dropItem() {
		int throwX = 6553600;
		if (!this.isFlipped()) {
			throwX = -throwX;
		}
		this.carried.setPosition(this.posX, 1310720, this.posZ);
		this.carried.toss(throwX, 6553600, this);
		this.carried = null;
		this.actionId = -1;
		this.flags &= ~0x200;
		this.enterIdle();
		this.resetCombo();
	}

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

	private void knockDown(int hitType) {
		if (hitType == 68) {
			this.setFlipped(false);
		}
		if (hitType == 44) {
			this.posY = 1;
			this.setVelocity(this.facingOffset(-3276800), 32768000, 0);
			this.launchSpeed = -65536000;
			this.playAnim(136);
			this.anchor.playbackRate = 8192;
		} else if (hitType == 26) {
			this.playAnim(136);
			this.setState(5);
		} else {
			this.posY = 1;
			this.setVelocity(this.facingOffset(-6553600), 13107200, 0);
			this.launchSpeed = -65536000;
			this.playAnim(136);
		}
		this.setState(5);
	}

	private void updateAirborne(LevelScene scene, int dt) {
		if (this.posY > 0) {
			this.applyPhysics(scene, 0, this.launchSpeed, 0);
			if (this.posY < 0) {
				this.land(true);
				return;
			}
		} else if (!this.isAnimating()) {
			this.land(false);
		}
	}

	private void land(boolean bounced) {
		this.posY = 0;
		if (bounced) {
			this.setVelocity(this.facingOffset(-6553600) >> 2, 0, 0);
		} else {
			this.clearVelocity();
		}
		this.playAnim(150);
		this.setState(6);
	}

	private void tryGetUp() {
		int[] box = Target.buffer;
		this.getBounds(box);
		if (LevelScene.getInstance().collide(box, 2048, false, true) == 0) {
			this.cooldown6 = 5000;
			this.playAnim(143);
			this.setState(7);
		}
	}

	public final boolean canBeHit(int hitType) {
		if (!this.invincible && super.canBeHit(hitType)) {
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

	public final boolean takeHit(Target attacker, int hitType) {
		LevelScene scene = LevelScene.getInstance();
		if (this.disabled) {
			return false;
		}
		Main.getInstance().onPlayerHit();
		if (this.partner != null) {
			this.partner.breakFree();
			this.releasePartner();
		}
		if (this.carried != null) {
			this.dropItem();
		}
		if (this.mount != null) {
			this.mount.destroy(scene, true);
			this.mount = null;
		}
		this.applyDamage(Keys.damageOf(hitType));
		if (this.health <= 0) {
			if (scene.gameMode == 1) {
				scene.onLastLife();
				this.clearStatus(864);
			}
			this.setCollision(0, 0);
			if (Keys.isShock(hitType)) {
				this.playAnim(139);
				this.setState(117);
			} else {
				this.setFlipped(!attacker.isFlipped());
				this.knockDown(hitType);
			}
		} else if (Keys.isShock(hitType)) {
			this.playAnim(139);
			this.setState(117);
		} else if (Keys.isKnockdown(hitType)) {
			this.faceTarget(attacker);
			this.knockDown(hitType);
		} else {
			this.setFlipped(!attacker.isFlipped());
			this.playAnim(133);
			this.cooldown6 = 5000;
			this.setState(4);
		}
		scene.refreshHud();
		return true;
	}

	public final void dropIn() {
		this.setHealth(HP_MAX);
		this.carried = null;
		this.actionId = -1;
		this.posY = ((Displayable) Main.getInstance()).getHeight() << 16;
		this.setVelocity(0, 0, 0);
		this.setCollision(2, 816);
		this.setStatus(864);
		this.playAnim(162);
		this.setState(122);
		this.invincible = true;
		this.hitTimer = Integer.MAX_VALUE;
	}

	private void updateDropIn(LevelScene scene) {
		this.applyPhysics(scene, 0, -65536000, 0);
		if (this.posY <= 0) {
			int count = scene.entityCount;
			Target[] entities = scene.entities;
			for (int index = 0; index < count; index++) {
				Target other = entities[index];
				if (this.isWithin(other, IMPACT_RANGE) && other.canBeHit(10)) {
					other.takeHit(this, 10);
				}
			}
			this.posY = 0;
			this.playAnim(163);
			this.setState(124);
		}
	}

	private void updateLanding(LevelScene scene) {
		if (!this.isAnimating()) {
			this.setCollision(2, 816);
			this.startFlashing(1000);
			this.enterIdle();
			this.hitTimer = 1000;
		}
	}

	public final void startExit() {
		if (this.carried != null) {
			this.dropItem();
		}
		this.setFlipped(false);
		this.cooldown6 = 0;
		this.playAnim(134);
		this.setState(115);
		this.chasing = false;
		this.dashX = 0;
		this.dashXTarget = 0;
	}

	public final void beginCutscene() {
		this.disabled = true;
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
		this.turnToward(x - this.posX);
		int goalX = x + this.facingOffset(-4915200);
		int sideOffset = MathUtil.lerp(1966080, 3276800, this.randomUnit() + 65536 >> 1);
		if (this.chance(50)) {
			sideOffset = -sideOffset;
		}
		int[] box = Target.buffer;
		this.getBounds(box);
		box[2] += sideOffset;
		box[3] += sideOffset;
		if (LevelScene.getInstance().isBlocked(box, 816)) {
			this.walkTo(goalX, this.posZ + sideOffset);
			return;
		}
		this.walkTo(goalX, this.posZ - sideOffset);
	}

	public final void walkToX(int x) {
		this.turnToward(x - this.posX);
		this.walkTo(x + this.facingOffset(-4915200), this.posZ);
	}

	public final void waitIdle() {
		this.enterIdle();
		this.setState(131);
	}

	public final void walkTo(int x, int z) {
		this.targetX6 = x;
		this.targetY6 = z;
		this.enterWalk();
		this.setState(130);
	}

	public final void playScriptAnim(int anim) {
		this.playAnim(anim);
		this.setState(132);
	}

	public final void stopScripted() {
		this.enterIdle();
		this.setState(131);
	}

	public final boolean isWaiting() {
		if (this.state == 131) {
			return true;
		}
		return false;
	}

	private void bounce(int side) {
		this.speed = 3932160;
		switch (side) {
			case 0:
				this.dirX = this.randomUnit() + 65536 >> 1;
				this.dirY = this.randomUnit();
				break;
			case 1:
				this.dirX = this.randomUnit() - 65536 >> 1;
				this.dirY = this.randomUnit();
				break;
			case 2:
				this.dirX = this.randomUnit();
				this.dirY = this.randomUnit() + 65536 >> 1;
				break;
			case 3:
				this.dirX = this.randomUnit();
				this.dirY = this.randomUnit() - 65536 >> 1;
				break;
			default:
				break;
		}
		this.normalizeDirection();
		this.setFlipped(this.dirX <= 0);
	}

	private void normalizeDirection() {
		int length = MathUtil.length(this.dirX, this.dirY);
		int scale = length == 0 ? 65536 : MathUtil.div(65536, length);
		this.dirX = MathUtil.mul(this.dirX, scale);
		this.dirY = MathUtil.mul(this.dirY, scale);
	}

	public final boolean onEntityRemoved(Target entity) {
		if (entity == this.partner) {
			this.releasePartner();
			return true;
		}
		return false;
	}

	public final void onCollide(Target other, int side) {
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

	public final void onWallHit(int side) {
		if (this.disabled) {
			this.stopScripted();
		}
		if (this.state == 110) {
			this.bounce(side);
		}
	}

	public final void onBorderHit(int side) {
		if (this.disabled) {
			this.stopScripted();
		}
		if (this.state == 110) {
			this.bounce(side);
		}
	}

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
			velocity = MathUtil.mul(velocity, 46340);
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
			velocity = MathUtil.mul(velocity, 46340);
		}
		return velocity;
	}

	public final boolean isHostile() {
		return false;
	}

	public final boolean isPickup() {
		return false;
	}

	public final int getPoints() {
		return 0;
	}
}
