/*
 * Runs a boss enemy as a state machine that advances once per tick. tick counts down the state
 * timer and the lunge cooldown, may start a lunge, and then dispatches on the state value read at
 * the start. The actor owns two spawned type-37 projectiles. An attack copies both to its position
 * and pulls the primary one with a set force, while applySwing moves the secondary one relative to
 * the primary by phase and hits the hero on overlap. The calm flag picks between two animation
 * sets and decides whether a finished attack returns to chooseNextState or follows the secondary
 * part in state 508.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChaserSprite3 extends MovingActor {
	/**
	 * Fixed-point product computed once; in phase 3, applySwing multiplies the accumulated swing
	 * time by it to get the angle.
	 */
	private static final int swingLimit = MathUtil.mulFixed(52428, 411775);
	
	/**
	 * True at the start and after states 503, resetToIdle and startCatch; it becomes false only
	 * when the 501 throw animation ends.
	 */
	private boolean calm;
	
	/**
	 * Assigned only in the constructor and reused for every attack.
	 */
	private Projectile primaryPart, secondaryPart;

	/**
	 * attempts starts at 0 and mode at 1, and only tryEscape changes them, to 2 and 3. So the
	 * phases go 0 (with 1 on every third attack) before the escape, and 2 (with 3 on every third
	 * attack) after it.
	 */
	private int attempts, mode;

	// swing state of the carried parts
	private int phase;
	private int pullForce;
	private int swing, swingAccum;
	private boolean flipped;
	/**
	 * Offset passed to tryApproach; it is nonzero only in phase 1, where it is ±150<<16.
	 */
	private int offset;
	
	// attacks started, state timer, lunge cooldown
	private int hits, timer, lungeCooldown;
	
	// offset from the hero while circling it
	private int dirX, dirY;
	
	// hits taken since the last knockback
	private int contacts;
	
	public ChaserSprite3(int type, int subtype) {
		super(type, subtype);
		
		attempts = 0;
		mode = 1;
		contacts = 0;
		hits = 0;
		calm = true;
		
		startAnimLoop(285);
		setFacingFlipped(true);
		setLayer(8, 6);
		applyBoundsFrame(285);
		setHealth(300);
		setFlag(870);
		updateLight(type);
		
		// the two parts it carries, both spawned as type 37
		LevelScene scene = GameCanvas.getInstance().getLevelScreen();
		secondaryPart = (Projectile)scene.spawnObject(0, 0, 0, subtype, 37, true);
		secondaryPart.clearFlag(6);
		primaryPart = (Projectile)scene.spawnObject(0, 0, 0, subtype, 37, true);
		primaryPart.clearFlag(6);
		
		// Runs last, so the starting state and the calm loop animation are set once both parts
		// exist.
		chooseNextState();
	}
	
	// boss hit-point cap.
	public final int maxHealth() {
		return 300;
	}
	
	public final int getSortKey() {
		return 181;
	}
	
	public final int getType() {
		return 7000;
	}
	
	public final void tick(LevelScene scene, int delta) {
		super.tick(scene, delta);
		// The switch uses the state read here, so a lunge started below only gets its 505 handling
		// on the next tick.
		int current = state;
		timer -= delta;
		lungeCooldown -= delta;
		Character avatar = Sprite.getRenderer();
		// Needs the cooldown spent, the idle hero within 40<<16 (2621440), and canInterrupt.
		// canInterrupt also requires at least one stagger hit since contacts was last reset.
		if (lungeCooldown <= 0 && avatar.isIdleState(47) && isWithinRadius(avatar, 2621440) && canInterrupt()) {
			startLunge(avatar);
		}
		switch(current) {
		case 4:
			if (!isAnimRunning()) {
				chooseNextState();
			}
			break;
		case 5:
			applyGravity(scene, delta);
			break;
		case 6:
			if (!isAnimRunning()) {
				// After the fall animation, zero health leads to the death state 8; otherwise the
				// actor reels and waits in 7.
				if (health <= 0) {
					setState(8);
				} else {
					setReelAnim();
					setState(7);
				}
			}
			break;
		case 7:
			if (!isAnimRunning()) {
				// A nearby hero is lunged at here without any cooldown check.
				if (isWithinRadius(avatar, 2621440)) {
					startLunge(avatar);
				} else if (calm) {
					chooseNextState();
				} else {
					startAnimLoop(300);
					setState(508);
				}
			}
			break;
		case 8:
			if (!isAnimRunning()) {
				// State 9 has no case, so the actor stays inert after the encounter ends.
				scene.clearObjects();
				scene.finishEncounter();
				setState(9);
			}
			break;
		case 500:
			if (!isAnimRunning()) {
				startAnimOnce(286);
				initState(501);
				// Example: hits is 3 on the third engage, so with mode 1 the phase is 1; on other
				// engages the phase is 0 until the escape, then 2.
				phase = (hits == 3 ? mode : attempts);
				setupSwing();
			}
			break;
		case 501:
			if (!isAnimRunning()) {
				calm = false;
				startAnimLoop(288);
				setState(502);
			} else {
				// When tryApproach returns true, flag 2 moves from the primary part to the
				// secondary one; applySwing returns early unless the secondary part has flag 2.
				if (tryApproach(this.primaryPart, pullForce, 0, offset, 0, 0)) {
					this.primaryPart.clearFlag(2);
					secondaryPart.setFlag(2);
					secondaryPart.startAnimLoop(278);
				}
				applySwing(avatar, delta);
			}
			break;
		case 502:
			applySwing(avatar, delta);
			// Ends the throw once the primary part's x motion fails isHeadingToward and the part
			// is within 50<<16 of the actor on x.
			if (!isHeadingToward(this.primaryPart.getDeltaX()) && Math.abs(this.primaryPart.posX - this.posX) <= (50 << 16)) {
				// every third attack throws the secondary part
				if (hits == 3) {
					hits = 0;
					this.primaryPart.release();
					// Here phase equals mode, so this is 1 or 3. Phase 1 tosses from 50<<16 ahead
					// of the actor; phase 3 tosses from the part's own spot, turned toward the
					// actor.
					if (phase == 1) {
						secondaryPart.setPositionXZ(this.posX + applyFacing(50 << 16), posZ);
						secondaryPart.toss(applyFacing(150 << 16), 250 << 16, this);
					} else {
						secondaryPart.faceToward(this);
						secondaryPart.posZ = posZ;
						secondaryPart.toss(secondaryPart.applyFacing(150 << 16), 250 << 16, this);
					}
					startAnimOnce(294);
					setState(504);
					Sprite effect;
					(effect = LevelScene.current().spawnObject(0, 0, 0, this.subtype, 94, true)).copyPositionFrom(secondaryPart);
					effect.startAnim(93, false);
					effect.posZ = Math.max(posZ, effect.posZ) + 1;
				} else {
					secondaryPart.release();
					this.primaryPart.release();
					startAnimOnce(293);
					setState(503);
				}
				// Resetting contacts disables lunges through canInterrupt and widens the state
				// list in isIdleState.
				contacts = 0;
			}
			break;
		case 503:
			if (!isAnimRunning()) {
				calm = true;
				chooseNextState();
			}
			break;
		case 504:
			if (!isAnimRunning()) {
				startAnimLoop(295);
				// State 510 then waits until this timer drops below zero before following the part
				// in 508.
				timer = 4000;
				setState(510);
			}
			break;
		case 505:
			if (!isAnimRunning()) {
				setPullAnim();
				setState(506);
			}
			break;
		case 506:
			// Checked on every tick of 506, so the hero can be hit more than once during the pull
			// animation.
			applyTowing(scene);
			if (!isAnimRunning()) {
				setTugAnim();
				setState(507);
			}
			break;
		case 507:
			if (!isAnimRunning()) {
				if (calm) {
					chooseNextState();
				} else {
					startAnimLoop(300);
					setState(508);
				}
			}
			break;
		case 508:
			faceToward(secondaryPart);
			if (!canMoveIn(scene, delta,
					this.secondaryPart.posX, this.secondaryPart.posZ, 100 << 16)) {
				// When canMoveIn returns false, the actor first tries the one-time escape and
				// otherwise picks the part back up.
				if (!tryEscape()) {
					resetToIdle();
				}
			}
			break;
		case 509:
			if (!isAnimRunning()) {
				chooseNextState();
			}
			break;
		case 510:
			if (this.timer < 0) {
				startAnimLoop(300);
				setState(508);
			}
			break;
		case 511:
			if (!isAnimRunning()) {
				startAnimLoop(295);
				setState(510);
			}
			break;
		case 518:
			if (timer <= 0) {
				chooseNextState();
			} else {
				faceToward(avatar);
				// The target is the hero's position shifted by dirX/dirY from onSignal; the
				// circling also ends early when canSlideAlong returns false.
				if (!canSlideAlong(scene, delta, 
						avatar.posX + dirX, avatar.posZ + dirY, avatar.posX, avatar.posZ, 60 << 16, 100 << 16)) {
					chooseNextState();
				}
			}
			break;
		case 520:
			if (scene.isFlagOpen()) {
				startAnimOnce(299);
				setState(521);
			}
			break;
		case 521:
			if (!isAnimRunning()) {
				scene.playCue(90);
				// With the timer at zero, the decrement on the next tick makes it negative, so 522
				// finishes one tick later.
				timer = 0;
				setState(522);
			}
			break;
		case 522:
			if (timer <= 0) {
				// Passing null releases the camera focus that startCatch set.
				scene.focusCamera((Sprite) null, 200 << 16);
				scene.endCutscene();
				avatar.endCutscene();
				chooseNextState();
			}
			break;
		case 515:
			faceToward(avatar);
			// Aims 120<<16 short of the hero on the actor's side, e.g. hero at x=300<<16 right of
			// the actor gives 180<<16.
			if (!canMoveIn(scene, delta,
					avatar.posX + (avatar.posX >= this.posX ? 
									-120 << 16 : 120 << 16), 
									avatar.posZ, 
									100 << 16)) {
				engage();
			}
			break;
		// attack when far enough along x and level with the hero, else keep closing in
		case 516:
			if (Math.abs(avatar.posX - this.posX) >= (100 << 16) && Math.abs(((Sprite)avatar).posZ - posZ) <= (20 << 16) && isInCameraBounds(scene)) {
				engage();
			} else	{
				canMoveIn(scene, delta, avatar.posX + (avatar.posX >= this.posX ? 
						-120 << 16 : 120 << 16), 
						((Sprite)avatar).posZ, 
						100 << 16);
			}
			break;
		// slide toward the hero until within range, then attack
		case 517:
			if (isWithinRadius(avatar, 100 << 16)) {
				engage();
			} else {
				faceToward(avatar);
				canMoveTo(delta, avatar.posX, avatar.posZ, 100 << 16);
			}
			break;
		}
	}
	
	public final void render(Graphics graphics, int offsetX, int offsetY) { 
		super.render(graphics, offsetX, offsetY); 
	}
	
	public final void chooseNextState() {
		setCalmAnim();
		// hits counts engages and resets only after the third attack, so hits == 2 here means the
		// next engage is the throw that uses phase = mode.
		if (hits + 1 >= 3) {
			if (mode == 1) {
				setState(516);
			} else {
				setState(517);
			}
		} else if (attempts == 0) {
			setState(515);
		} else {
			setState(516);
		}
	}
	
	// starts an attack with both parts while calm, else follows the secondary part
	public final void engage() {
		if (calm) {
			hits++;
			secondaryPart.copyPositionFrom(this);
			secondaryPart.savePrevPosition();
			primaryPart.copyPositionFrom(this);
			primaryPart.savePrevPosition();
			faceToward(Sprite.getRenderer());
			startAnimOnce(287);
			setAnimDelay(262144);
			setState(500);
		} else {
			startAnimLoop(300);
			setState(508);
		}
	}
	
	// hit handler: heavy hits knock it back, other hits stagger it
	public final boolean canCollide(Sprite attacker, int hitType) {
		// A true result from damage is handled as the kill: knockback, points, and the scene's
		// kill counter.
		if (damage(AttackInfo.damageOf(hitType))) {
			LevelScene.current().onEnemyKilled();
			setFacingFlipped(!attacker.isFacingRight());
			knockBack();
			GameCanvas.awardPoints(this);
			return true;
		} else if (AttackInfo.knocksDown(hitType)) {
			// Hit type 10 turns the actor to face the attacker; other knock-down hits set the
			// facing from the attacker's facing.
			if (hitType == 10) {
				faceToward(attacker);
			} else {
				setFacingFlipped(!attacker.isFacingRight());
			}
			knockBack();
			GameCanvas.addScore(30);
			return true;
		}
		// In the 510/511 wait, hits only replay animation 294 and neither count contacts nor
		// stagger.
		if (this.state == 510 || this.state == 511) {
			startAnimOnce(294);
			setState(511);
		} else {
			this.contacts++;
			this.lungeCooldown = 2000;
			setShakeAnim();
			setState(4);
		}
		faceToward(attacker);
		GameCanvas.addScore(10);
		return true;
	}			
	
	private void knockBack() {
		// Launches the actor 80<<16 backward along its facing and 300<<16 upward; state 5 then
		// applies gravity until it lands.
		setPrevOffset(applyFacing(-80 << 16), 300 << 16, 0);
		setIdleAnim();
		initState(5);
		contacts = 0;
	}
	
	private void applyGravity(LevelScene scene, int delta) {
		moveSteps(scene, 0, -900 << 16, 0);
		if (posY < 0) {
			land();
		}
	}
	
	private void land() {
		posY = 0;
		// Keeps a quarter of the backward push after landing: applyFacing(-80<<16) >> 2 is 20<<16
		// backward.
		setPrevOffset(applyFacing(-80 << 16) >> 2, 0, 0);
		setFallAnim();
		setState(6);
	}
	
	// both wall callbacks share one handler
	public final void onPush(int side) {
		onSignal(side);
	}
	
	public final void onBounce(int side) {
		onSignal(side);
	}
	
	private void onSignal(int side) {
		// Wall contacts matter only while approaching, where side 0 or 1 starts circling and side
		// 3 attacks, or while following the part, where they end the follow.
		if (this.state == 517 || this.state == 515 || this.state == 516) {
			if (side == 0 || side == 1) {
				this.dirX = Sprite.getRenderer().posX >= this.posX ? 
						60 << 16 : -60 << 16;
				// dirX puts the circling point 60<<16 on the actor's side of the hero;
				// isTimeBefore(50) chooses the z sign.
				this.dirY = isTimeBefore(50) ? 60 << 16 : -60 << 16;
				this.timer = 1000;
				setState(518);
			} else if (side == 3) {
				engage();
			}
		} else if (this.state == 508){
			resetToIdle();
		}
	}
	
	// focuses the scene on this actor and waits for the scene flag
	private void startCatch() {
		setAnimDelay(0);
		LevelScene scene;
		(scene = LevelScene.current()).startCutscene(true);
		scene.hero.beginCutscene();
		scene.focusCamera(this, 200 << 16);
		calm = true;
		secondaryPart.onPickedUp();
		setState(520);
		faceToward(scene.hero);
	}
	
	// animation choices depend on whether it is calm
	private void setCalmAnim() {
		startAnimLoop(calm ? 289 : 300);
	}
	
	private void setIdleAnim() {
		int anim = calm ? 281 : 280;
		startAnimOnce(anim);
	}
	
	private void setFallAnim() {
		int anim = calm ? 284 : 297;
		startAnimOnce(anim);
	}
	
	private void setReelAnim() {
		int anim = calm ? 283 : 296;
		startAnimOnce(anim);
	}
	
	private void setHookAnim() {
		int anim = calm ? 292 : 303;
		startAnimOnce(anim);
	}
	
	private void setPullAnim() {
		int anim = calm ? 291 : 302;
		startAnimOnce(anim);
	}
	
	private void setTugAnim() {
		int anim = calm ? 290 : 301;
		startAnimOnce(anim);
	}
	
	private void setShakeAnim() {
		int anim = calm ? 282 : 294;
		startAnimOnce(anim);
	}

	// prepares the swing for the chosen phase
	private void setupSwing() {
		offset = 0;
		switch (phase) {
		case 0:
			pullForce = 500 << 16;
			break;
		case 1:
			pullForce = 350 << 16;
			// The side of the phase-1 offset is chosen per attack by isTimeBefore(50).
			offset = isTimeBefore(50) ? 150 << 16 : -150 << 16;
			break;
		case 2:
			pullForce = 500 << 16;
			// flipped reverses the direction of the phase-2 and phase-3 swing for this attack.
			flipped = isTimeBefore(50);
			break;
		case 3:
			pullForce = 500 << 16;
			flipped = isTimeBefore(50);
			break;
		}
		swing = 0;
		swingAccum = 0;
		this.secondaryPart.startAnimLoop(278);
	}
	
	// moves the secondary part along with the primary one by phase, and hits the hero on contact
	private void applySwing(Character avatar, int delta) {
		if (!secondaryPart.hasFlag(2)) {
			return;
		}
		
		secondaryPart.animator.update(delta);
		// Time accumulates scaled by 64 and is turned into an angle per phase below.
		swingAccum += delta << 6;
		
		switch (phase) {
		case 2:
			// wave along z
			swing = MathUtil.mulFixed(swingAccum, 640 << 10);
			if (flipped) {
				swing = -swing;
			}
			// Sine of the angle times 30<<16 gives a z wobble of up to 30 units around the primary
			// part.
			int offsetZ = MathUtil.mulFixed(MathUtil.sin(swing), 30 << 16);
			secondaryPart.copyPositionFrom(this.primaryPart);
			secondaryPart.posZ += offsetZ;
			break;
		case 3:
			// circle around this actor
			swing = MathUtil.mulFixed(swingAccum, swingLimit);
			if (flipped) {
				swing = -swing;
			}
			
			if (isFacingRight()) {
				swing += 205887;
			}
			int radius;
			// The radius is the current x distance from the primary part to the actor, so the
			// secondary part circles in the x-z plane at that distance.
			int dx = MathUtil.mulFixed(MathUtil.cos(swing), radius = Math.abs(this.primaryPart.posX - this.posX));
			int dz = MathUtil.mulFixed(MathUtil.sin(swing), radius);
			secondaryPart.setPosition(this.posX + dx, this.primaryPart.posY, this.posZ + dz);
			break;
		case 0:
		case 1:
			secondaryPart.copyPositionFrom(this.primaryPart);
			break;
		}
		
		if (avatar.isIdleState(48)) {
			secondaryPart.getBounds(Sprite.scratchBoundsA);
			avatar.getBounds(Sprite.scratchBoundsB);
			if (Collision.boxesOverlap(Sprite.scratchBoundsA, Sprite.scratchBoundsB)) {
				avatar.canCollide(secondaryPart, 48);
				Sprite effect = LevelScene.current().spawnObject(0, 0, 0, subtype, 94, true);
				int effectZ = Math.max(secondaryPart.posZ, avatar.posZ) + 1;
				// The effect appears at the x midpoint between the part and the hero, just in
				// front of the nearer of the two in z.
				effect.setPosition(secondaryPart.posX + avatar.posX >> 1, secondaryPart.posY, effectZ);
				effect.startAnim(93, false);
			}
		}
	}
	
	// once below half health, switches to the last mode
	private boolean tryEscape() {
		// Once attempts is 2, the escape cannot run again, so the catch cutscene happens at most
		// once.
		if (attempts == 2) {
			return false;
		}
		if (healthPercent() < 50) {
			attempts = 2;
			mode = 3;
			startCatch();
			return true;
		}
		return false;
	}
	
	// regain calm state and exit the current defend state
	public final void resetToIdle() {
		calm = true;
		secondaryPart.onPickedUp();
		startAnimOnce(299);
		setState(509);
	}
	
	// hits the hero when close
	private void applyTowing(LevelScene scene) {
		Character avatar = scene.hero;
		if (isWithinRadius(avatar, 60 << 16) &&
				avatar.isIdleState(47)) {
			avatar.canCollide(this, 47);
		}
	}
	
	public final boolean isIdleState(int action) {
		if (super.isIdleState(action)) {
			int current = state;
			if (contacts == 0) {
				// With no recent contacts, every approach, circling and following state counts as
				// idle; after a hit, only the 510/511 wait does.
				return (current == 517 || current == 515 || current == 516 || current == 518 || current == 508 || current == 510 || current == 511);
			} else {
				return (current == 510 || current == 511);
			}
		}
		return false;
	}
	
	private boolean canInterrupt() {
		if (contacts == 0) {
			return false;
		}
		switch (state) {
		/* no lunge during these states */
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 500:
		case 501:
		case 502:
		case 503:
		case 504:
		case 505:
		case 506:
		case 507:
		case 509:
		case 510:
		case 511:
		case 520:
		case 521:
		case 522:
			return false;
		default:
			return true;
		}
	}

	// starts a lunge at the hero and blocks the next one for a while
	private void startLunge(Character avatar) {
		// Also set on every stagger hit, so repeated hits keep pushing the next lunge back by
		// 2000.
		lungeCooldown = 2000;
		faceToward(avatar);
		setHookAnim();
		setState(505);
	}
}
