package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite that retreats past its pivot during a cutscene and waits for the camera. It then throws
 * up to four projectiles at the hero, advances off and sleeps.
 */
public final class Boss extends Sprite {

	private Anchor lance = new Anchor();

	/** Projectile spawned for the next throw; launched once the throw frame is reached. */
	private Projectile beamRound;

	/** Number of projectiles spawned so far; 5 ends the throwing. */
	private int hits;

	/** X position taken from the level's right bound when placed. */
	private int pivotX;

	private boolean warned = false;

	/** Countdown before the boss starts moving in. */
	private int startDelay;

	public Boss(int x, int y) {
		super(x, y);
		startAnimOnce(253);
		setState(600);
		applyBoundsFrame(253);
		setLayer(32, 2);
		setFlag(2);
		setFacingFlipped(false);
	}
	
	/**
	 * The given x is ignored. The boss is placed from the level's right bound and starts 100 units
	 * (16.16) right of it, the same mark at which advanceAttack stops.
	 */
	@Override public final void setPosition(int x, int y, int z) {
		LevelScene level = LevelScene.current();
		int hold = level.rightBound();
		super.setPosition(hold, y, z);
		pivotX = hold;
		posX = pivotX + (100 << 16);
	}
	
	@Override public final boolean isFrozen() {
		return true;
	}

	public final void setCharge(int count) {
		startDelay = count;
	}


	@Override public final void tick(LevelScene level, int dt) {
		animator.update(dt);
		lance.update(dt);

		// a live projectile in the level ends the throwing
		int strays = level.countObjects(42);
		if (strays > 0) {
			Sprite[] pool = level.objects;
			// The cast relies on the first strays entries of the pool being type-42 projectiles.
			for (int i = 0; i < strays; i++) {
				if (((Projectile) pool[i]).isLive()) {
					// With hits at 5, both state 604 and launchAttack go straight to the closing
					// animation.
					hits = 5;
					break;
				}
			}
		}

		switch (state) {
			case 600:
				if (!level.isSceneLocked()) {
					// Counts down only while the scene is unlocked. A charge of zero or less
					// starts at the first such tick.
					if ((startDelay -= dt) <= 0) {
						enterRecoil(level);
					}
				}
				break;

			case 601:
				if (!level.isSceneLocked() && level.isFlagOpen()
						&& level.cameraRight() > posX + leftOffset + width * 3 / 4) {
					startAnimOnce(265);
					setState(605);
				}
				break;

			case 602:
				if (retreat(level, dt)) {
					enterHoldPhase(level);
				}
				break;

			case 603:
				if (advanceAttack(level, dt)) {
					clearFlag(2);
					sleep();
				}
				break;

			case 604:
				if (!isAnimRunning()) {
					if (hits < 5) {
						launchAttack(level);
					} else {
						startAnimOnce(266);
						setState(606);
					}
				} else {
					fireAtTarget(level);
				}
				break;

			case 605:
				if (!isAnimRunning()) {
					launchAttack(level);
				}
				break;

			case 606:
				if (!isAnimRunning()) {
					lance.play(90, 16);
					startAnimLoop(253);
					setState(603);
					// Releases the activeSprite claim taken in enterHoldPhase.
					level.activeSprite = null;
				}
				break;
		}
	}

	/** Spawns the next projectile to throw, or ends the throwing after five. */
	private void launchAttack(LevelScene level) {
		// Incremented before the test, so only hits 1 to 4 spawn, which means four throws at most.
		hits++;
		if (hits < 5) {
			// Flag 2 stays clear while the projectile is held. fireAtTarget sets it on release.
			beamRound = (Projectile) level.spawnObject(0, 0, 0, subtype, 42, true);
			beamRound.clearFlag(2);
			startAnimOnce(264);
			setState(604);
		} else {
			startAnimOnce(266);
			setState(606);
		}
	}

	/** Throws the held projectile at the hero once the throw frame box is reached. */
	private void fireAtTarget(LevelScene level) {
		int[] bbox = Sprite.scratchBoundsA;
		if (checkFrameBoxDefault(bbox, 4) && beamRound != null) {
			Sprite target = level.hero;
			// Flight time t is 1.0 (65536). vy solves y0 + vy·t + a·t²/2 = 0 with a = -1000.0,
			// giving vy = 500.0 - bbox[1].
			int gravity = MathUtil.mulFixed(65536, 65536);
			int vy = MathUtil.divFixed(
					-bbox[1] - (MathUtil.mulFixed(-65536000, gravity) >> 1),
					65536);
			// Horizontal speeds cover the distance in t = 1.0, so the projectile lands where the
			// hero stood at release.
			int vx = MathUtil.divFixed(target.posX - bbox[0], 65536);
			int vz = MathUtil.divFixed(target.posZ - bbox[2], 65536);
			Projectile star = beamRound;
			star.readPosition(bbox);
			star.setFlag(2);
			star.clearFlag(96);
			star.setVelocity(vx, vy, vz, this);
			star.setLayer(16, 2);
			// Cleared so each spawned projectile is thrown once and render stops drawing it in
			// hand.
			beamRound = null;
		}
	}

	@Override public final void render(Graphics g, int offX, int offZ) {
		GameCanvas manager = GameCanvas.getInstance();
		LevelScene level = manager.getLevelScreen();

		int screenX = level.toScreenX(posX, level.cameraX());
		int screenY = level.toScreenY(0, posZ, level.cameraY());
		SpriteData.drawAnchor(g, animator, screenX, screenY);

		// Draw the projectile being thrown.
		int[] d = Sprite.scratchBoundsA;
		if ((beamRound != null) && (state == 604)
				&& checkFrameBoxDefault(d, 3)) {
			screenX = level.toScreenX(d[0], level.cameraX());
			screenY = level.toScreenY(d[1], d[2], level.cameraY());
			SpriteData.drawElement(g, beamRound.getFrame(), beamRound.getAnimIndex(), screenX, screenY);
		}

		// Draw lance.
		if (lance.isActive()) {
			screenY += Collision.roundPixels(height) >> 16;
			SpriteData.drawAnchor(g, lance, screenX, screenY);
		}
	}

	/**
	 * Moves the boss back past the pivot; true once it is 45 units behind it.
	 */
	private boolean retreat(LevelScene level, int dt) {
		if (!level.isFlagOpen()) {
			return false;
		}

		interpolateFromPrev(62914, 0, 0);
		moveSteps(level, 0, 0, 0);
		// Clamped so the boss stops exactly 45 units behind the pivot.
		if (posX <= pivotX - (45 << 16)) {
			posX = pivotX - (45 << 16);
			return true;
		}
		// Plays the lance cue once, on the first tick the boss reaches the pivot.
		if (posX <= pivotX && !warned) {
			warned = true;
			lance.play(16474, 16);
		}
		return false;
	}

	/**
	 * Moves the boss forward; true once it is 100 units beyond the pivot.
	 */
	private boolean advanceAttack(LevelScene level, int dt) {
		// 13107200 is 200 << 16. With dt = 16, dt << 6 = 1024, so each tick moves 200·1024/65536 =
		// 3.125 units.
		posX += MathUtil.mulFixed(13107200, dt << 6);
		if (posX > pivotX + (100 << 16)) {
			return true;
		}
		return false;
	}

	/** Stops the hero and points the camera at the boss. */
	private void enterRecoil(LevelScene level) {
		level.startCutscene(false);
		level.hero.beginCutscene();
		level.focusCamera(this, 13107200);
		setState(602);
		setPrevOffset(-500 << 16, 0, 0);
	}

	/** Resets the camera and hands control back to the hero. */
	private void enterHoldPhase(LevelScene level) {
		level.endCutscene();
		level.hero.endCutscene();
		level.focusCamera((Sprite) null, 13107200);
		level.activeSprite = this;
		setState(601);
	}

}
