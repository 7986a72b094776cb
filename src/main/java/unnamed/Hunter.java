/*
 * A boss enemy with 600 health runs on a state machine advanced each tick, with phase 0 to 3
 * rising as health falls below 80, 60 and 40 percent. chooseAttack picks a walk or a chase-and-aim
 * attack (states 500-503, spawning a type 38 object) in early phases, and a run of parabolic jumps
 * (521-524) in phase 3. After its first phase-3 landing it plays a cutscene walk (555, 550-554),
 * then loops a timed rush (510-514). canCollide applies damage, steps the phase and starts the hit
 * hop (5-6) or death (8). onPush and onBounce only set flags that state 522 applies on the next
 * tick, and the shared timer drops by dt every tick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hunter extends MovingActor {

	/** Limit for the grab test in isInRange. */
	private static final int MAX_AIM_ANGLE = MathUtil.toAngle(1966080);

	private int jumpVelZ, jumpVelX, speed;
	/**
	 * phase only rises; timer drives every "timer < 0" check below and is reset on each state
	 * entry that needs it.
	 */
	private int phase, timer;
	/**
	 * Set by steerTurn from onPush/onBounce and cleared in state 522 once the mirror has been
	 * applied.
	 */
	private boolean flipX, flipY;
	/**
	 * repeats counts grab rounds left in 503; attackCount counts rush strikes, and state 513 ends
	 * the rush at exactly 3.
	 */
	private int repeats, attackCount;
	private int bounce;
	/**
	 * Jumps left in the current jump run; bounceOff pre-decrements it, so 2 gives two jumps.
	 */
	private int shotsLeft;
	private Projectile grabbed;
	/**
	 * False until the first phase-3 landing, which plays the finale instead of the rush.
	 */
	private boolean initialized;
	private int retries;
	private int escapeX, escapeZ;

	public Hunter(int x, int y) {
		super(x, y);
		setLayer(8, 34);
		applyBoundsFrame(232);
		startAnimLoop(232);
		setFacingFlipped(true);

		setHealth(600);
		setFlag(870);
		updateLight(x);
		phase = 0;
		flipX = false;
		flipY = false;
		initialized = false;
		chooseAttack();
	}

	public final int maxHealth() {
		return 600;
	}

	public final int getSortKey() {
		return 179;
	}

	public final int getType() {
		return 8000;
	}

	/** Picks the next attack for the current health phase. */
	private void chooseAttack() {
		// startCharge overrides this with 1500.
		timer = 600;
		switch (phase) {
			case 0:
				checkPhase0();
				break;
			case 1:
				checkPhase1();
				break;
			case 2:
				checkPhase2();
				break;
			case 3:
				runPhase3();
				break;
		}
	}
	
	private void checkPhase0() {
		// The checks chain by recursion, so a drop straight from phase 0 to 35% health passes
		// through phases 1 and 2 in one call and ends in runPhase3.
		if (healthPercent() < 80) {
			phase = 1;
			chooseAttack();
		} else {
			// The argument is 40 here, 25 in phase 1 and 10 in phase 2; isTimeBefore picks between
			// walking and the chase.
			if (isTimeBefore(10 * 4)) {
				startAnimLoop(244);
				startTravel(10 << 16);
			} else {
				startCharge(1);
			}
		}
	}
	
	private void checkPhase1() {
		if (healthPercent() < 60) {
			phase = 2;
			chooseAttack();
		} else {
			if (isTimeBefore(25)) {
				startAnimLoop(244);
				startTravel(10 << 16);
			} else {
				startCharge(1);
			}
		}
	}
	
	private void checkPhase2() {
		if (healthPercent() < 40) {
			phase = 3;
			chooseAttack();
		} else {
			if (isTimeBefore(10)) {
				startAnimLoop(244);
				startTravel(10 << 16);
			} else {
				startCharge(1);
			}
		}
	}

	private void runPhase3() {
		// Phase 3 always jumps, at the character from getRenderer.
		setPhaseSpeed(phase, Sprite.getRenderer());
	}

	/** Idle loop (232). */
	private void returnToIdle() {
		timer = 600;
		startAnimLoop(232);
		setState(0);
	}

	/** Arms the repeat counter and starts the chase. */
	private void startCharge(int count) {
		timer = 1500;
		// Three aim checks in state 502 before falling back to a jump.
		retries = 3;
		repeats = count;
		startAnimLoop(244);
		setState(500);
	}

	/** True if the target is in front and within the grab angle. */
	private boolean isInRange(LevelScene level, Sprite target) {
		if (isApproaching(target)) {
			int dx = Math.abs(target.posX - posX);
			// hyp > 0 guards the division when both positions coincide.
			int hyp = MathUtil.hypot(dx, target.posZ - posZ);
			if (hyp > 0) {
				// dx/hyp is the cosine of the angle between the line to the target and the x axis;
				// times 65536 is times 1.0. Target straight along x gives acos(1) = 0, in range;
				// target straight along z gives acos(0), a quarter turn, out of range.
				int vec = MathUtil.acos(MathUtil.mulFixed(MathUtil.divFixed(dx, hyp), 65536));
				if (vec < MAX_AIM_ANGLE) {
					return true;
				}
			}
		}
		return false;
	}

	/** First time in phase 3 plays the finale; afterwards starts the rush. */
	private void retreatOrRepeat() {
		if (initialized) {
			attackCount = 0;
			startAnimOnce(235);
			setState(510);
		} else {
			initialized = true;
			enterFinale();
		}
	}

	/**
	 * Sets the jump count and speed for a phase, then jumps at the target.
	 */
	private void setPhaseSpeed(int phaseIndex, Character target) {
		// speed is the flight time used as divisor in launchAt; -1 is the fallback from the chase.
		// launchAt runs even for an unknown index, keeping the previous values.
		switch (phaseIndex) {
			case 0:
				shotsLeft = 2;
				speed = 49152;
				break;
			case 1:
				shotsLeft = 4;
				speed = 39321;
				break;
			case 2:
				shotsLeft = 6;
				speed = 42598;
				break;
			case 3:
				shotsLeft = 2;
				speed = 49152;
				break;
			case -1:
				shotsLeft = 2;
				speed = 49152;
				break;
			default:
				break;
		}
		launchAt(target);
	}

	/** After landing: jump again while jumps remain and the target is not in states 5-7. */
	private void bounceOff(Character target) {
		short aim = target.state;
		// Targets in states 5, 6 or 7 end the run early even with jumps left.
		if ((--shotsLeft > 0) && (aim != 5) && (aim != 6)
			&& (aim != 7)) {
			startAnimOnce(240);
			setAnimDelay(5 << 14);
			setState(523);
		} else {
			startAnimOnce(240);
			setState(524);
		}
	}

	/**
	 * Parabolic jump toward a random point near the target.
	 */
	private void launchAt(Character target) {
		int s = speed;
		int tx = target.posX + MathUtil.mulFixed(randomFullRange(), 10 << 18);
		int tz = target.posZ + MathUtil.mulFixed(randomFullRange(), 10 << 18);
		// With gravity -1100 and flight time s, vy = 1100*s/2, so the arc is back at height 0
		// after s. For s = 0.75 (49152): 0.5625 * -1100 = -618.75, halved -309.375, negated and
		// divided by 0.75 gives 412.5 up.
		int vy = MathUtil.divFixed(-(MathUtil.mulFixed(-1100 << 16, 
												MathUtil.mulFixed(s, s)) >> 1), s);
		// Horizontal speeds cover the distance to the randomised target in the same time s; the
		// gravity matches the moveSteps call in state 522.
		jumpVelX = MathUtil.divFixed(tx - posX, s);
		jumpVelZ = MathUtil.divFixed(tz - posZ, s);
		setPrevOffset(jumpVelX, vy, jumpVelZ);
		startAnimOnce(242);
		setAnimDelay(5 << 14);
		setState(521);
	}

	// ------------------------------------------------------------------
	// tick
	// ------------------------------------------------------------------

	@Override public final void tick(LevelScene level, int dt) {
		super.tick(level, dt);
		timer -= dt;
		Character hero = level.hero;
		switch (state) {
			case 0:
				if (timer < 0) {
					chooseAttack();
				}
				break;
			case 4:
				if (!isAnimRunning()) {
					returnToIdle();
				}
				break;
			case 5:
				applyGravity(level, dt);
				break;
			case 6:
				if (!isAnimRunning()) {
					// After the landing animation, either die or resume with a jump run for the
					// current phase.
					if (health <= 0) {
						startAnimOnce(230);
						setState(8);
					} else {
						setPhaseSpeed(phase, hero);
					}
				}
				break;
			case 8:
				if (!isAnimRunning()) {
					// State 9 has no case, so tick does nothing more after this.
					level.clearObjects();
					level.finishEncounter();
					setState(9);
				}
				break;

			case 18:
				faceToward(hero);
				moveToTarget(level, dt, 40 << 16);
				if (timer < 0) {
					chooseAttack();
				}
				break;

			case 500: {
				faceToward(hero);
				int nx = posX;
				// Within 100 units of the hero the goal is moved 90 units away from him; e.g. boss
				// at 150, hero at 200 gives a goal x of 60.
				if (Math.abs(posX - hero.posX) < 100 << 16) {
					nx += posX < hero.posX ? -90 << 16 : 90 << 16;
				}
				// When canMoveIn returns false the windup 239 plays, then 501 chains 238 into the
				// aim check.
				if (!canMoveIn(level,dt, nx, hero.posZ, 90 << 16)) {
					startAnimOnce(239);
					setAnimDelay(6 << 14);
					setState(501);
				}
				break;
			}

			case 501:
				if (!isAnimRunning()) {
					startAnimOnce(238);
					setAnimDelay(6 << 14);
					initState(502);
				}
				break;

			case 502:
				if (!isAnimRunning()) {
					if (isInRange(level, hero)) {
						grabbed = (Projectile) level.spawnObject(0, 0, 0, subtype, 38, true);
						startAnimOnce(243);
						setState(503);
					} else if (--retries > 0) {
						faceToward(hero);
						startAnimOnce(238);
						setAnimDelay(6 << 14);
					} else {
						setPhaseSpeed(-1, hero);
					}
				}
				break;
			case 503:
				if (!isAnimRunning()) {
					grabbed = null;
					// Each extra round goes back through the windup in 501.
					if (--repeats > 0) {
						startAnimOnce(239);
						setState(501);
					} else {
						returnToIdle();
					}
				} else {
					// Runs every tick while the grab animation 243 plays, using the spawned object
					// and the hero position.
					tryFlee(grabbed, hero.posX, hero.posZ,
							350 << 16, 16, 2);
				}
				break;
			case 510:
				if (!isAnimRunning()) {
					timer = 7000;
					startAnimLoop(237);
					setState(511);
				}
				break;
			case 511:
				faceToward(hero);
				if (timer < 0) {
					timer = 2500;
					startAnimOnce(233);
					setState(512);
				} else {
					// A heading of 0 means the hero is inside the rectangle and a strike starts;
					// any other value is passed to moveInDirection.
					int heading = getRegionOfRect(hero.posX, hero.posZ, 
					30 << 16, 45 << 16, 2 << 16, 11 << 16);
					if (heading == 0) {
						startAnimOnce(236);
						setAnimDelay(6 << 14);
						initState(514);
						attackCount++;
					} else {
						moveInDirection(level, dt, heading, 120 << 16);
					}
				}
				break;
			case 512:
				if (timer < 0) {
					chooseAttack();
				}
				break;
			case 513:
				if (timer < 0) {
					if (attackCount == 3) {
						timer = 2500;
						startAnimOnce(233);
						setState(512);
					} else {
						timer = 7000;
						startAnimLoop(237);
						setState(511);
					}
				}
				break;
			case 514:
				if (!isAnimRunning()) {
					// Flag 16384 chooses a 3000 pause that may lead back to 511, instead of ending
					// the rush through 512 and chooseAttack.
					if (hasFlag(16384)) {
						timer = 3000;
						startAnimLoop(234);
						setState(513);
					} else {
						timer = 2500;
						startAnimOnce(233);
						setState(512);
					}
					// Leaving here skips the collision check once the strike animation has ended.
					break;
				}
				checkCollisions(level,44, -1, 2);
				break;
			case 521:
				if (!isAnimRunning()) {
					startAnimLoop(241);
					initState(522);
				}
				break;

			case 522:
				// mirror the flight after a wall hit reported by onPush/onBounce
				if (flipX) {
					// Reflecting prevX about posX flips the implied x speed: posX 100, prevX 104
					// becomes prevX 96.
					prevX = posX - (prevX - posX);
					jumpVelX = -jumpVelX;
					bounce = 205887 - bounce;
					flipX = false;
				}
				if (flipY) {
					prevZ = posZ - (prevZ - posZ);
					jumpVelZ = -jumpVelZ;
					bounce = 411775 - bounce;
					flipY = false;
				}
				moveSteps(level, 0, -1100 << 16, 0);
				// Landing is clamped to height 0 before deciding on the next jump.
				if (posY < 0) {
					posY = 0;
					bounceOff(hero);
				}
				break;
			case 523: {
				if (!isAnimRunning()) {
					launchAt(hero);
				}
				break;
			}
			case 524:
				if (!isAnimRunning()) {
					// Only phase 3 goes to the finale or rush after the last jump.
					if (phase == 3) {
						retreatOrRepeat();
					} else {
						chooseAttack();
					}
				}
				break;
			case 550:
				// The escape walk ends when canMoveIn returns false or handleDirection reports a
				// blocked move.
				if (!canMoveIn(level,dt, escapeX, escapeZ, 90 << 16)) {
					startAnimLoop(232);
					setState(551); 
				}
				break;
			case 551:
				// The next steps wait for the hero to report isWaiting.
				if (hero.isWaiting()) {
					timer = 600;
					setState(552);
				}
				break;
			case 552:
				if (timer < 0) {
					startAnimOnce(235);
					setState(553);
				}
				break;
			case 553:
				if (!isAnimRunning()) {
					level.playCue(92);
					hero.playScriptAnim(165);
					setState(554);
				}
				break;
			case 554:
				if (timer < 0) {
					endEscape();
				}
				break;
			case 555: 
				if (!level.isSceneLocked()) {
					startEscape();
				}
				break;
		}
	}

	public final void render(Graphics g, int offX, int offZ) {
		super.render(g, offX, offZ);
	}

	@Override public final boolean isIdleState(int value) {
		return super.isIdleState(value);
	}

	// ------------------------------------------------------------------
	// state queries and behaviours
	// ------------------------------------------------------------------

	@Override public final boolean isAttacking() {
		// Used by canCollide: these jump and rush states are not interrupted by the small flinch.
		short aim = state;
		return ((aim == 521) ||
			(aim == 522) || (aim == 524) || (aim == 523) 
			|| (aim == 511) || (aim == 510) || (aim == 514) 
			|| (aim == 513));
	}

	/**
	 * Takes a hit: applies damage, steps the phase down by health and reacts.
	 */
	@Override public final boolean canCollide(Sprite hit, int force) {
		// Returns true on every path. Unlike chooseAttack, only one phase step happens per hit.
		damage(AttackInfo.damageOf(force));
		if (health <= 0) {
			LevelScene level = LevelScene.current();
			level.onEnemyKilled();
			setLayer(0, 0);
			setFacingFlipped(!hit.isFacingRight());

			startHop();
			GameCanvas.awardPoints(this);
		} else {
			boolean flag = false;
			switch (phase) {
				case 0:
					if (healthPercent() < 80) {
						phase = 1;
						flag = true;
					}
					break;
				case 1:
					if (healthPercent() < 60) {
						phase = 2;
						flag = true;
					}
					break;
				case 2:
					if (healthPercent() < 40) {
						phase = 3;
						flag = true;
					}
					break;
			}
			// A phase change or knockdown gives a hop and 30 points; a plain hit gives 10 and
			// flinches only outside the attack states.
			if (flag) {
				setFacingFlipped(!hit.isFacingRight());
				startHop();
				GameCanvas.addScore(30);
			} else {
				if (AttackInfo.knocksDown(force)) {
					if (force == 10) {
						faceToward(hit);
					} else {
						setFacingFlipped(!hit.isFacingRight());
					}
					 startHop();
					GameCanvas.addScore(30);
				} else {
					if (!isAttacking()) {
					faceToward(hit);
					startAnimOnce(229);
					setState(4);
				}
					GameCanvas.addScore(10);
				}
			} 
		}
		return true;
	}

	@Override public final void onCollide(Sprite hit) {
		
		switch (state) {
			case 521:
			case 522:
			case 524:
				// hits what it touches while low in the jump
				if ((posY <= 50 << 16) && hit.isIdleState(46)) {
					hit.canCollide(this, 46);
				}
				break;
		}
	}

	@Override public final void onPush(int direction) {
		handleDirection(direction);
	}

	@Override public final void onBounce(int direction) {
		handleDirection(direction);
	}

	/**
	 * Reacts to a blocked move in the given direction.
	 */
	private void handleDirection(int direction) {
		// In a chase a blocked move falls back to a jump; in the escape walk it counts as arrival.
		switch (state) {
			case 522:
				steerTurn(direction);
				break;
			case 500:
				setPhaseSpeed(-1, LevelScene.current().hero);
				break;
			case 550:
				startAnimLoop(232);
				setState(551);
				break;
		}
	}

	/**
	 * Marks the flight for mirroring when it was moving into the blocked side.
	 */
	private void steerTurn(int direction) {
		// A side only flips when the current move heads into it, so two reports in one tick cannot
		// undo each other.
		int dx = getDeltaX(), dz = getDeltaZ();
		switch (direction) {
			case 0:
				if (dx < 0) {
					flipX = true;
				}
				break;
			case 1:
				if (dx > 0) {
					flipX = true;
				}
				break;
			case 2:
				if (dz < 0) {
					flipY = true;
				}
				break;
			case 3:
				if (dz > 0) {
					flipY = true;
				}
				break;
		}
	}

	// ------------------------------------------------------------------
	// hit reaction: hop, fall, land
	// ------------------------------------------------------------------

	private void startHop() {
		// Back 80 units against its facing and 300 up; state 5 applies gravity 900 until height
		// drops below -30.
		setPrevOffset(applyFacing(-80 << 16), 300 << 16, 0);
		startAnimOnce(228);
		setState(5);
	}

	private void applyGravity(LevelScene level, int dt) {
		moveSteps(level, 0, -900 << 16, 0);
		if (posY < -30 << 16) {
			land();
		}
	}

	/** Lands after the hit hop. */
	private void land() {
		posY = 0;
		// Keeps a quarter of the backward push: -80 becomes -20.
		int x = applyFacing(-80 << 16) >> 2;
		setPrevOffset(x, 0, 0);
		startAnimOnce(231);
		setState(6);
	}

	// ------------------------------------------------------------------
	// phase 3 finale
	// ------------------------------------------------------------------

	private void enterFinale() {
		startAnimLoop(232);
		setState(555);
	}

	/** Takes the camera, stops the hero and walks to a point beside him. */
	private void startEscape() {
		LevelScene level = LevelScene.current();
		level.startCutscene(true);
		level.focusCamera(this, 3276800);

		Character hero = Sprite.getRenderer();
		hero.faceToward(this);
		hero.beginCutscene();

		faceToward(hero);
		// Uses the same facing sign as startHop's backward push, 40 units.
		escapeX = posX + applyFacing(-40 << 16);
		escapeZ = posZ + 0;
		timer = 7000;
		startAnimLoop(244);
		setState(550);
	}

	/** Gives the camera and controls back and starts the rush. */
	private void endEscape() {
		LevelScene level = LevelScene.current();
		level.endCutscene();
		level.focusCamera(null, 3276800);
		Character hero = Sprite.getRenderer();
		hero.endCutscene();

		// Starts the rush in 511 directly, without the 510 opener.
		timer = 7000;
		startAnimLoop(237);
		setState(511);
	}

}
