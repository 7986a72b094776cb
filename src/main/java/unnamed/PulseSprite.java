/*
 * A level sprite whose behaviour depends on its kind (111, 112 or 113). The constructor picks the
 * animation and bounds, and tick then runs a small state machine each frame. Kind 111 waits for
 * the hero to touch it while in action 26, plays a one-shot animation and then sleeps. onTurn
 * lifts kind 111 up, and state 12 lowers it again. Kinds 112 and 113 use the frame stored by
 * onStep to place themselves and animate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PulseSprite extends Sprite {
	private int frame;
	private int timer;
	
	public PulseSprite(int type, int subtype) {
		super(type, subtype);
		switch (type) {
		case 111:
			startAnimLoop(400);
			applyBoundsFrame(400);
			break;
		case 112:
		case 113:
			startAnimLoop(428);
			applyBoundsFrame(428);
			break;
		}
		setState(0);
		setFlag(2);
	}
	
	public final void render(Graphics graphics, int offsetX, int offsetY) { 
		super.render(graphics, offsetX, offsetY); 
	}
	
	// stores the frame; kinds 112 and 113 move to their target at once
	public final void onStep(int value) {
		frame = value;
		if (kind == 112 || kind == 113) {
			fireAtTarget();
		}
	}
	
	public final void tick(LevelScene scene, int delta) {
		super.tick(scene, delta);
		Character avatar = scene.hero;
		int type = kind;
		// The timer goes down by delta each tick; kinds 112 and 113 act in state 0 only once it is
		// zero or below.
		timer -= delta;
		if (type == 111) {
			switch (state) {
			case 0: // idle: wait for the hero to touch it
				if (tryGrab(avatar, 26)) {
					startRecover();
				}
				break;
			case 12:
				moveSteps(scene, 0, -1000 << 16, 0);
				// The sprite stops once it reaches or passes 0; it is clamped to exactly 0 before
				// going back to idle.
				if (posY <= 0) {
					posY = 0;
					setState(0);
				}
				break;
			case 152:
				if (!isAnimRunning()) {
					clearFlag(2);
					sleep();
				}
				break;
			}
			return;
		}
		
		switch (state) {
		case 0:
			if (timer <= 0) {
				if (type == 112) {
					fireAtTarget();
				} else {
					// Kind 113 flips its facing each time, so it alternates between the two
					// animation calls.
					setFacingFlipped(!isFacingRight());
					if (isFacingRight()) {
						playAnimation(frame, true);
					} else {
						playAnim(frame);
					}
				}
			}
			break;
		case 13:
			stepAnimation(scene, delta, 150 << 16);
			break;
		case 14:
			advanceAnimation(scene, delta, 150 << 16, true);
			break;
		case 15:
			timer = 0;
			setState(0);
			break;
		}
		// Kinds 112 and 113 check for hero contact in every state; the result is ignored.
		tryGrab(avatar, 27);
	}
	
	// kind 111 is lifted up and falls back down in state 12
	public final void onTurn(int value) {
		if (kind == 111) {
			// The sprite starts at 300 << 16, and state 12 then moves it back down toward 0.
			posY = 300 << 16;
			savePrevPosition();
			setState(12);
		}
	}

	private void fireAtTarget() {
		int point[] = Sprite.scratchBoundsA;
		// The shared scratch array is overwritten; entries 0 and 1 become the X and Z position.
		LevelScene.current().computeAnimPosition(point, frame, 0);
		setPositionXZ(point[0], point[1]);
		playAnim(frame);
	}

	private boolean tryGrab(Character avatar, int action) {
		if (avatar.isIdleState(action)) {
			int own[] = Sprite.scratchBoundsA;
			int other[] = Sprite.scratchBoundsB;
			getBounds(own);
			avatar.getBounds(other);
			// The method returns true only when the hero is in the given action and the bounds
			// overlap.
			if (Collision.boxesOverlap(own, other)) {
				avatar.canCollide(this, action);
				return true;
			}
		}
		return false;
	}
	
	private void startRecover() {
		startAnimOnce(92);
		timer = 100;
		setState(152);
	}
}
