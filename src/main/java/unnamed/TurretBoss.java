package unnamed;

public final class TurretBoss extends MovingActor {

    // == Fields ===============================================================

    // General-purpose countdown for the current state
    private int timer;
    // Set once a type 68 hit has been delivered during state 511
    private boolean hasFired;
    // Current fight phase (0..3)
    private int phase = 0;
    // Turret sub-entity sprite attached to this boss
    private Sprite turret;
    // Lock count; changed by unlockAction and lockAction
    private int lockCount;
    // Set once the first defeat sequence has run
    private boolean engaged = false;
    // Step within the current phase's attack pattern
    private int step;
    // Set by onContact when a contact attack lands; consumed at the end of tick()
    private boolean pendingAttack;

    // Steering velocity, clamped per axis
    private int offsetX;
    private int offsetY;

    // Last projectile spawned (for steering homing)
    private Projectile tail;

    // Cooldown for accepting type 6 hits
    private int hitCooldown;

    // -- Animation tables per phase ------------------
    private int[] idleFrames = {24, 24, 24, 25};
    private int[] alertFrames = {24, 24, 24, 26};
    private int[] attackFrames = {24, 24, 24, 24};
    /**
     * This table is empty, so phase 3 spawns no effects and all ten of its minions are placed at
     * random.
     */
    private int[] finalFrames = new int[0];

    // -- Sprite pool for minion attack -----------------------
    private Sprite[] minionSprites = new Sprite[10];
    /**
     * Both arrays share slot indices 0 to 9. spawnMinions and updateSpawns assume a length of 10.
     */
    private Projectile[] minionEffects = new Projectile[10];

    /**
     * spawnIndex runs from 0 to 10; at 10 every slot has been revealed.
     */
    private int spawnIndex;
    private int spawnTimer;

    // == Constructor ==========================================================

    public TurretBoss(int x, int y) {
        super(x, y);
        setTouchMask(34);
        applyBoundsFrame(58);
        startAnimOnce(58);
        setFacingFlipped(true);
        setHealth(800);
        setFlag(870);
        updateLight(x);
        turret = LevelScene.current().spawnObject(0, 0, 0, super.subtype, 23, false);
        turret.startAnimLoop(88);
        turret.setState(11);
        // State 11 with flag 2 cleared is the parked form. State 505 undoes it with setState(0)
        // and setFlag(2), and minion slots use the same pairing in spawnMinions and updateSpawns.
        turret.clearFlag(2);
        lockCount = 3;
        startPhase();
    }

    // == Public lifecycle =====================================================

    public final void setState(int newState) {
        super.setState(newState);
        int layer = 8;
        int typeMask = 0;
        // States 512 and 520 to 522 add 2048 to the layer, except in phase 3. Every other state
        // uses 8 alone.
        switch (newState) {
            case 512:
            case 520:
            case 521:
            case 522:
                if (phase != 3) {
                    layer = 8 | 2048;
                }
                break;
            default:
                break;
        }
        setLayer(layer, 34);
    }

    public final int applyFlipToFrame(int frameId) {
        // Frames are returned unchanged regardless of facing.
        return frameId;
    }

    public final void checkCollisions(LevelScene scene, int x, int y, int mask) {
        // The base check always runs unflipped; the previous value is restored afterward.
        boolean savedFlip = isFacingRight();
        setFlipped(false);
        super.checkCollisions(scene, x, y, mask);
        setFlipped(savedFlip);
    }

    public final int maxHealth() {
        if (phase == 3) {
            return 400;
        }
        return 800;
    }

    public final int getSortKey() {
        return 177;
    }

    public final int getType() {
        return 12000;
    }

    // == Sprite interface =====================================================

    public final boolean isRetreating() {
        // True only while holding in 521 and the scene is not locked.
        if (super.state == 521 && !LevelScene.current().isSceneLocked()) {
            return true;
        }
        return false;
    }

    public final boolean hasTargetPending() {
        if (health > 0) {
            return true;
        }
        return false;
    }

    // == Behavior methods =====================================================

    /** Returns true if current HP percentage has dropped below this phase's threshold. */
    private boolean shouldRetreat() {
        // Phase 0 retreats below 60% and phase 1 below 40%. Phases 2 and 3 compare against 0, so
        // they retreat here only if the percentage is negative.
        int pct = healthPercent();
        switch (phase) {
            case 0:
                if (pct < 60) {
                    return true;
                }
                return false;
            case 1:
                if (pct < 40) {
                    return true;
                }
                return false;
            case 2:
                if (pct < 0) {
                    return true;
                }
                return false;
            case 3:
                if (pct < 0) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Dispatch to this phase's attack pattern, or retreat if HP threshold crossed. */
    private void chooseNextAction() {
        // Retreat takes priority over the lock check, which takes priority over the phase pattern.
        if (shouldRetreat()) {
            returnToStart();
            return;
        }
        // Only an exact zero ends attacks, here and in tick(), while state 521 needs a count above
        // zero. A count below zero satisfies neither test.
        if (lockCount == 0) {
            endAttack();
            return;
        }
        switch (phase) {
            case 0:
                approachPhaseStep();
                return;
            case 1:
                shootPhaseStep();
                return;
            case 2:
                spawnPhaseStep();
                return;
            case 3:
                slamPhaseStep();
                break;
            default:
                break;
        }
    }

    /** Phase 0: approach four times, then shoot, then phase-reset, then repeat. */
    private void approachPhaseStep() {
        // Post-increment: steps 0 to 3 approach, 4 shoots and 5 returns to idle. The call at step
        // 6 only wraps step to 0 and starts nothing, so a polling caller such as state 0 starts
        // step 0 on its next tick.
        switch (step++) {
            case 0:
            case 1:
                startApproach();
                return;
            case 2:
                startApproach();
                return;
            case 3:
                startApproach();
                return;
            case 4:
                startShoot();
                return;
            case 5:
                startPhase();
                return;
            default:
                step = 0;
                return;
        }
    }

    /** Phase 1: shoot four times, then phase-reset, then repeat. */
    private void shootPhaseStep() {
        // Steps 0 to 3 shoot and step 4 returns to idle. Step 5 only wraps to 0.
        switch (step++) {
            case 0:
            case 1:
            case 2:
                startShoot();
                return;
            case 3:
                startShoot();
                return;
            case 4:
                startPhase();
                return;
            default:
                step = 0;
                return;
        }
    }

    /** Phase 2: spawn minion four times, then phase-reset, then repeat. */
    private void spawnPhaseStep() {
        // Steps 0 to 3 spawn and step 4 returns to idle. Step 5 only wraps to 0.
        switch (step++) {
            case 0:
            case 1:
            case 2:
                startMinionSpawn();
                return;
            case 3:
                startMinionSpawn();
                return;
            case 4:
                startPhase();
                return;
            default:
                step = 0;
                return;
        }
    }

    /** Phase 3: slam, phase-reset, slam twice, then repeat. */
    private void slamPhaseStep() {
        // Step 0 slams, 1 idles, and 2 and 3 slam. Step 4 only wraps to 0.
        switch (step++) {
            case 0:
                startSlam();
                return;
            case 1:
                startPhase();
                return;
            case 2:
                startSlam();
                return;
            case 3:
                startSlam();
                return;
            default:
                step = 0;
                return;
        }
    }

    /** Start the phase intro animation and enter idle state. */
    private void startPhase() {
        switch (phase) {
            case 0:
                startAnimLoop(58);
                break;
            case 1:
                startAnimLoop(50);
                break;
            case 2:
                startAnimLoop(67);
                break;
            case 3:
                startAnimLoop(75);
                break;
            default:
                break;
        }
        timer = 1000;
        setState(0);
    }

    /** Releases one lock. */
    public final void unlockAction() {
        // No lower bound is applied.
        lockCount--;
    }

    /** Acquires one lock. */
    public final void lockAction() {
        lockCount++;
    }

    /** Clear the scene target; if engaged, play the idle animation and enter state 520, else return to start. */
    private void endAttack() {
        // Before the first defeat sequence, running out of locks starts one instead of the 520
        // hold.
        if (engaged) {
            setIdleAnim();
            setState(520);
            return;
        }
        returnToStart();
    }

    // == Animation helpers ====================================================

    /** Start non-looping idle animation for current phase. */
    private void setIdleAnim() {
        switch (phase) {
            case 0:
                startAnimOnce(79);
                return;
            case 1:
                startAnimOnce(51);
                return;
            case 2:
                startAnimOnce(68);
                return;
            case 3:
                startAnimOnce(76);
                break;
            default:
                break;
        }
    }

    /** Start non-looping hit/stagger animation for current phase. */
    private void setHitAnim() {
        switch (phase) {
            case 0:
                startAnimOnce(80);
                return;
            case 1:
                startAnimOnce(52);
                return;
            case 2:
                startAnimOnce(69);
                return;
            case 3:
                startAnimOnce(77);
                break;
            default:
                break;
        }
    }

    /** Start looping spin animation for current phase. */
    private void setSpinAnim() {
        switch (phase) {
            case 0:
                startAnimLoop(89);
                return;
            case 1:
                startAnimLoop(53);
                return;
            case 2:
                startAnimLoop(70);
                return;
            case 3:
                startAnimLoop(78);
                break;
            default:
                break;
        }
    }

    /** Start non-looping cooldown/ready animation for current phase. */
    private void setCooldownAnim() {
        switch (phase) {
            case 0:
                startAnimOnce(57);
                return;
            case 1:
                startAnimOnce(49);
                return;
            case 2:
                startAnimOnce(66);
                break;
            default:
                break;
        }
    }

    // == Attack entry points ==================================================

    /** Begin approach-charge: looping move anim, enter approach state. */
    private void startApproach() {
        startAnimLoop(56);
        setState(500);
    }

    /** Begin shoot-burst: per-phase one-shot shoot anim, enter shoot approach state. */
    private void startShoot() {
        if (phase == 0) {
            startAnimOnce(56);
        } else {
            startAnimOnce(48);
        }
        setState(505);
    }

    /** Begin retreat dash: one-shot shoot anim, enter retreat approach state. */
    private void startRetreat() {
        if (phase == 0) {
            startAnimOnce(42);
        } else {
            startAnimOnce(45);
        }
        setState(508);
    }

    /** Begin minion-spawn pattern: looping anim, enter rise-up state. */
    private void startMinionSpawn() {
        timer = 1000;
        startAnimLoop(65);
        setState(510);
    }

    /** Begin slam pattern: looping move anim, enter slam-approach state. */
    private void startSlam() {
        startAnimLoop(74);
        setState(515);
    }

    // == Tick & movement ======================================================

    /** Advance animation, tick timers, and run the state-machine FSM. */
    public final void tick(LevelScene scene, int deltaTime) {
        super.tick(scene, deltaTime);
        // Both countdowns run every tick in every state and have no floor. States test timer < 0,
        // except 509, which uses <= 0.
        timer -= deltaTime;
        hitCooldown -= deltaTime;
        Character hero = scene.hero;
        switch (super.state) {
            // -- Idle: wait for timer, then pick next action --
            case 0:
                if (timer < 0) {
                    chooseNextAction();
                }
                break;
            // -- State 4: hit-stagger exit --
            case 4:
                if (!isAnimRunning()) {
                    if (shouldRetreat()) {
                        chooseNextAction();
                        break;
                    }
                    // timer is not reset on this path. If it has already run out, 521 moves on to
                    // 522 on its next tick, provided the count is above zero.
                    setSpinAnim();
                    setState(521);
                }
                break;
            // -- State 500: approach-charge — track Player, attack when close --
            case 500:
                trackPlayer(scene);
                if (lockCount == 0) {
                    endAttack();
                    break;
                }
                if (canStrike()) {
                    startAnimOnce(62);
                    setState(501);
                }
                break;
            // -- State 501: charge warning animation, then dash --
            case 501:
                if (!isAnimRunning()) {
                    if (lockCount == 0) {
                        endAttack();
                        break;
                    }
                    startAnimOnce(60);
                    initState(502);
                }
                break;
            // -- State 502: dash with collision checks until the animation ends --
            case 502:
                checkCollisions(scene, 66, -1, 34);
                if (!isAnimRunning()) {
                    startAnimOnce(61);
                    setState(503);
                }
                break;
            // -- State 503: wait for the animation, then reset or pick next action --
            case 503:
                if (!isAnimRunning()) {
                    // With flag 16384 the boss returns to idle without advancing the pattern step;
                    // state 517 does the same.
                    if (hasFlag(16384)) {
                        startPhase();
                        timer = 1000;
                        break;
                    }
                    chooseNextAction();
                }
                break;
            // -- State 505: shoot-burst — approach until in range, then arm the turret --
            case 505:
                if (lockCount == 0) {
                    endAttack();
                    break;
                }
                if (canDash()) {
                    // The turret is unparked and placed at Sprite.getRenderer()'s position. State
                    // 506 keeps it there while its animation runs.
                    turret.setState(0);
                    turret.animator.play(88, 16);
                    turret.copyPositionFrom(Sprite.getRenderer());
                    turret.setFlag(2);
                    if (phase == 0) {
                        startAnimOnce(43);
                    } else {
                        startAnimOnce(46);
                    }
                    setState(506);
                    break;
                }
                trackPlayer(scene);
                break;
            // -- State 506: turret wind-up — follow Player, then transition --
            case 506:
                if (turret.isAnimRunning()) {
                    turret.copyPositionFrom(Sprite.getRenderer());
                }
                if (lockCount == 0) {
                    // With the count at zero, the turret shot is skipped and the boss goes
                    // straight to the retreat dash.
                    startRetreat();
                    break;
                }
                if (!isAnimRunning()) {
                    if (phase == 0) {
                        startAnimOnce(41);
                    } else {
                        startAnimOnce(44);
                    }
                    // tail is set here before 507 steers it. 507 is entered only from this line.
                    tail = (Projectile) scene.spawnObject(0, 0, 0, super.subtype, 22, false);
                    initState(507);
                }
                break;
            // -- State 507: steer the projectile from the turret until the animation ends --
            case 507:
            {
                tryApproachTimed(tail, turret.posX, turret.posZ,
                        0xCCCC, -65536000, 8, 34);
                if (!isAnimRunning()) {
                    startRetreat();
                }
                break;
            }
            // -- State 508: transition back to normal idle from shoot --
            case 508:
                // The turret is parked again (state 11, flag 2 cleared) on every tick of 508, the
                // same form it was created in.
                turret.clearFlag(2);
                turret.setState(11);
                if (!isAnimRunning()) {
                    // startPhase() sets timer 1000 and state 0. Both are overwritten right after,
                    // giving a 300 wait in 509.
                    startPhase();
                    timer = 300;
                    setState(509);
                }
                break;
            // -- State 509: phase-intro after shoot — wait for timer --
            case 509:
                if (timer <= 0) {
                    chooseNextAction();
                }
                break;
            // -- State 510: drift and wait until vertically aligned with the Player --
            case 510:
                steerToward(scene, 32768, targetYOffset());
                if (lockCount == 0) {
                    endAttack();
                    break;
                }
                // The 1000 set by startMinionSpawn is a minimum wait. Alignment is checked only
                // after it runs out, and 511 then gets 1200.
                if (timer < 0) {
                    int[] sa = Sprite.scratchBoundsA;
                    getBounds(sa);
                    int[] sb = Sprite.scratchBoundsB;
                    Sprite.getRenderer().getBounds(sb);
                    if (sa[2] <= sb[2] && sa[3] >= sb[3]) {
                        timer = 1200;
                        hasFired = false;
                        setState(511);
                    }
                }
                break;
            // -- State 511: charge left until the timer runs out or the left bound is reached --
            case 511:
                steerToward(scene, -524288, 0);
                if (lockCount == 0) {
                    endAttack();
                    break;
                }
                if (timer >= 0 && !isPastLeftBound(scene)) {
                    break;
                }
                setState(512);
                break;
            // -- State 512: move right until past the ground limit and the hero --
            case 512:
                steerToward(scene, 0x10000, 0);
                if (lockCount == 0) {
                    endAttack();
                    break;
                }
                // Both conditions are required: past the limit and to the right of the hero. Until
                // then the rightward drift continues.
                if (posX > groundLimit(scene)) {
                    if (posX > hero.posX) {
                        hasFired = false;
                        chooseNextAction();
                    }
                }
                break;
            // -- State 515: slam-approach — track Player, attack when close --
            case 515:
                trackPlayer(scene);
                if (lockCount == 0) {
                    endAttack();
                    break;
                }
                if (canShoot()) {
                    startAnimOnce(73);
                    setState(516);
                }
                break;
            // -- State 516: slam warning animation, then dash --
            case 516:
                if (lockCount == 0) {
                    endAttack();
                    break;
                }
                if (!isAnimRunning()) {
                    startAnimOnce(72);
                    initState(517);
                }
                break;
            // -- State 517: slam dash with collision checks until the animation ends --
            case 517:
                checkCollisions(scene, 69, -1, 34);
                if (lockCount == 0) {
                    endAttack();
                    break;
                }
                if (!isAnimRunning()) {
                    if (hasFlag(16384)) {
                        startPhase();
                        timer = 1000;
                        break;
                    }
                    chooseNextAction();
                }
                break;
            // -- State 520: wait for the animation, then hold in state 521 --
            case 520:
                if (!isAnimRunning()) {
                    timer = 3000;
                    setSpinAnim();
                    setState(521);
                }
                break;
            // -- State 521: hold until the timer runs out while still locked --
            case 521:
                // With the count at zero, this state holds until a hit sends the boss to state 4
                // or starts a defeat sequence.
                if (timer < 0 && lockCount > 0) {
                    setHitAnim();
                    setState(522);
                }
                break;
            // -- State 522: wait for the animation, then pick next action --
            case 522:
                if (!isAnimRunning()) {
                    chooseNextAction();
                }
                break;
            case 532:
                if (!isAnimRunning()) {
                    chooseNextAction();
                }
                break;
            case 550:
                // When engaged, the minion cutscene runs and the phase advances at its end in 555;
                // phase 3 instead ends the stage through 558. When not engaged, 551 leads straight
                // to advancePhase(), which only sets engaged.
                if (scene.isFlagOpen()) {
                    if (engaged) {
                        spawnMinions(scene);
                        break;
                    }
                    setIdleAnim();
                    setState(551);
                }
                break;
            case 551:
                if (!isAnimRunning()) {
                    advancePhase();
                }
                break;
            case 553:
                updateSpawns(deltaTime);
                if (timer < 0) {
                    timer = 2000;
                    hero.approach(posX, posZ);
                    setState(554);
                }
                break;
            case 554:
                updateSpawns(deltaTime);
                // All three are required: the hero waiting, the timer expired and this sprite's
                // animation finished. Phase 2 goes through 556 to activate minions. The other
                // phases play cue 104 (phase 0) or 105 and go straight to 555.
                if (hero.isWaiting() && timer < 0) {
                    if (!isAnimRunning()) {
                        if (phase == 2) {
                            timer = 2000;
                            hero.playScriptAnim(125);
                            setState(556);
                        } else {
                            if (phase == 0) {
                                scene.playCue(104);
                            } else {
                                scene.playCue(105);
                            }
                            hero.playScriptAnim(165);
                            scene.focusCamera((Sprite) null, 6553600);
                            setState(555);
                        }
                    }
                }
                break;
            case 555:
                updateSpawns(deltaTime);
                if (scene.isFlagOpen()) {
                    // Phases 0 and 1 activate here only when the count is already zero. Phase 2
                    // arrives from 556, which has already activated.
                    if (lockCount == 0) {
                        activateMinions(scene);
                    }
                    advancePhase();
                }
                break;
            case 556:
                updateSpawns(deltaTime);
                if (hero.isWaiting()) {
                    if (timer < 0) {
                        activateMinions(scene);
                        startAnimOnce(77);
                        hero.playScriptAnim(165);
                        timer = 1000;
                        setState(557);
                    }
                }
                break;
            case 557:
                if (!isAnimRunning()) {
                    if (timer < 0) {
                        scene.playCue(106);
                        scene.focusCamera((Sprite) null, 6553600);
                        setState(555);
                    }
                }
                break;
            case 558:
                updateSpawns(deltaTime);
                if (timer < 0) {
                    // Reached only in phase 3, after the 3000 set in spawnMinions. 559 ends the
                    // stage once the fade is done.
                    scene.startFade(1000, 36044);
                    setState(559);
                    GameCanvas gc = GameCanvas.getInstance();
                    gc.stopSounds();
                    gc.playMusic(1);
                }
                break;
            case 559:
                updateSpawns(deltaTime);
                if (scene.isFadeDone()) {
                    scene.endStage();
                }
                break;
            default:
                break;
        }
        // A contact attack landed: outside the defeat states, play the cooldown animation and enter state 532
        if (pendingAttack) {
            // This runs after the switch so that the move to 532 overrides whatever state the
            // switch chose this tick. In the defeat states 550 to 559 the flag is only dropped, so
            // a landed contact never interrupts that sequence.
            if (super.state < 550 || super.state > 559) {
                setState(532);
                setCooldownAnim();
                pendingAttack = false;
            } else {
                pendingAttack = false;
            }
        }
    }

    /** Steer toward the Player, holding vertical position when the Player is ahead and in view. */
    private void trackPlayer(LevelScene scene) {
        Sprite hero = Sprite.getRenderer();
        int dirX;
        // dirX turns negative only when the Player is more than 0x780000 to the left. At closer
        // range, or when the Player is to the right, the boss drifts right.
        if (hero.posX < posX - 0x780000) {
            dirX = -0x10000;
        } else {
            dirX = 0x10000;
        }
        int dirY = targetYOffset();
        if (hero.posX > posX && isInCameraBounds(scene)) {
            dirY = 0;
        }
        steerToward(scene, dirX, dirY);
    }

    /** Accumulate acceleration toward (dirX, dirY), clamp offset, and integrate. */
    private void steerToward(LevelScene level, int dirX, int dirY) {
        clearFlag(96);
        // The frame delta is scaled by 64 before the fixed-point multiply. Acceleration is never
        // zero, because its sign comes from comparing the target with the current offset, so the
        // offset keeps hunting around the target instead of settling on it.
        int dt = LevelScene.frameDelta() << 6;
        int accelX;
        if (dirX < offsetX) {
            accelX = -655360;
        } else {
            accelX = 655360;
        }
        int accelY;
        if (dirY < offsetY) {
            accelY = -655360;
        } else {
            accelY = 655360;
        }
        offsetX += MathUtil.mulFixed(accelX, dt);
        offsetY += MathUtil.mulFixed(accelY, dt);
        // The horizontal offset is capped at ±327680. A larger target, such as the -524288 used in
        // state 511, just holds the offset at the cap.
        offsetX = Math.min(Math.max(offsetX, -327680), 327680);
        // The vertical cap, ±91750, equals 0x16666, so targetYOffset() always asks for exactly the
        // cap.
        offsetY = Math.min(Math.max(offsetY, -91750), 91750);
        moveToPoint(level, dt, offsetX, offsetY);
    }

    /** Vertical steering target: positive when the Player's Z is above this sprite's, else negative. */
    private int targetYOffset() {
        Sprite hero = Sprite.getRenderer();
        if (hero.posZ > posZ) {
            return 0x16666;
        }
        return -0x16666;
    }

    /** True if the Player is to the left within range and vertically overlapped. */
    private boolean canStrike() {
        int distX = Sprite.getRenderer().posX - posX;
        if (distX > 0 || Math.abs(distX) > 0x960000) {
            return false;
        } else {
            int[] boundsA = Sprite.scratchBoundsA;
            getBounds(boundsA);
            int[] boundsB = Sprite.scratchBoundsB;
            Sprite.getRenderer().getBounds(boundsB);
            // The hero's entries 2 and 3 must lie inside this sprite's, the same test state 510
            // uses.
            if (boundsA[2] <= boundsB[2] && boundsA[3] >= boundsB[3]) {
                return true;
            }
            return false;
        }
    }

    /** True if the Player is more than 3080192 units to the left and this sprite is in view. */
    private boolean canDash() {
        Sprite hero = Sprite.getRenderer();
        if (hero.posX < posX - 3080192 && isInViewXRange(LevelScene.current(), false, 0)) {
            return true;
        }
        return false;
    }

    /** True if this sprite's left edge is past the scene's left bound. */
    private boolean isPastLeftBound(LevelScene scene) {
        // The left edge is posX + leftOffset - width.
        int edgeX = posX + leftOffset;
        if (edgeX - width < scene.leftBound()) {
            return true;
        }
        return false;
    }

    /** True if the Player is to the left within range and the bounds overlap. */
    private boolean canShoot() {
        int distX = Sprite.getRenderer().posX - posX;
        // This range, 0x780000, is shorter than canStrike's 0x960000, but only an overlap of the
        // boxes is needed.
        if (distX > 0 || Math.abs(distX) > 0x780000) {
            return false;
        } else {
            int[] boundsA = Sprite.scratchBoundsA;
            getBounds(boundsA);
            int[] boundsB = Sprite.scratchBoundsB;
            Sprite.getRenderer().getBounds(boundsB);
            return Collision.boxesOverlap(boundsA, boundsB);
        }
    }

    /** Return the end of the current level segment minus 0x960000. */
    private int groundLimit(LevelScene scene) {
        // This uses the same 0x960000 margin as canStrike's range.
        return scene.map.getMaxX(scene.currentIndex) - 0x960000;
    }

    /** Accepts hits only in states 4 and 521; type 6 is rate-limited. */
    public final boolean isIdleState(int type) {
        // Hits are accepted only in states 4 and 521. An accepted type 6 hit blocks further type 6
        // hits until hitCooldown has counted 1000 back down to 0 or below.
        if (super.state != 521 && super.state != 4) {
            return false;
        }
        if (type == 6) {
            if (hitCooldown > 0) {
                return false;
            }
            hitCooldown = 1000;
            return true;
        }
        return true;
    }

    // == Collision handling ===================================================

    /** Handle player hit: HP check → score → defeat pose or retreat anim. */
    public final boolean canCollide(Sprite other, int type) {
        // Always returns true. When damage() reports true in phase 3, the kill is reported and
        // points are awarded before the defeat sequence. A hit that crosses the retreat threshold
        // also starts that sequence. Any other hit staggers the boss in state 4 for 10 points.
        int actual = AttackInfo.damageOf(type);
        if (damage(actual)) {
            if (phase == 3) {
                LevelScene.current().onEnemyKilled();
                setLayer(0, 0);
                GameCanvas.awardPoints(this);
            }
            returnToStart();
        } else if (shouldRetreat()) {
            returnToStart();
        } else {
            switch (phase) {
                case 0:
                    startAnimOnce(55);
                    break;
                case 1:
                    startAnimOnce(47);
                    break;
                case 2:
                    startAnimOnce(63);
                    break;
                case 3:
                    startAnimOnce(71);
                    break;
                default:
                    break;
            }
            setState(4);
            GameCanvas.addScore(10);
        }
        return true;
    }

    /** Handle contact: forward to onContact(other, -1). */
    public final void onCollide(Sprite other) {
        onContact(other, -1);
    }

    /** Handle contact with another sprite: deliver a type 68 hit in state 511, else a type 65 hit. */
    public final void onContact(Sprite other, int type) {
        int st = super.state;
        // In phase 3, contact never deals damage and never sets pendingAttack.
        if (phase != 3) {
            switch (st) {
                case 4:
                case 520:
                case 521:
                case 522:
                    break;
                case 511:
                    // hasFired limits each charge to one type 68 hit. It is cleared when 510
                    // starts a charge and again in 512 before the next action.
                    if (!hasFired && other.isIdleState(68) != false) {
                        other.canCollide(this, 68);
                        hasFired = true;
                    } else {
                        break;
                    }
                    break;
                default:
                {
                    // States 550 to 559 never deal contact damage. A landed type 65 hit sets
                    // pendingAttack, which tick() turns into state 532.
                    if ((st >= 550 && st <= 559) || other.isIdleState(65) == false) {
                        break;
                    } else {
                        other.canCollide(this, 65);
                        pendingAttack = true;
                        break;
                    }
                }
            }
        }
        return;
    }

    /** Forward collision to onBlocked (axis unused). */
    public final void onPush(int axis) {
        onBlocked();
    }

    /** No-op: collision axis unused for this entity. */
    public final void onBounce(int axis) {
    }    // == Internal =============================================================

    /** Pick the next action unless in states 510 to 512. */
    private void onBlocked() {
        // During the 510 to 512 charge a block is ignored. In any other state it cuts the current
        // action short.
        int st = super.state;
        switch (st) {
            case 510:
            case 511:
            case 512:
                return;
            default:
                chooseNextAction();
                break;
        }
    }

    /** Begin the defeat sequence: focus the camera on this sprite, lock the hero, enter state 550. */
    private void returnToStart() {
        LevelScene scene = LevelScene.current();
        // The scene enters a cutscene, the camera focuses on the boss and the hero is held.
        // advancePhase() undoes all three.
        scene.startCutscene(true);
        scene.focusCamera(this, 6553600);
        Character hero = Sprite.getRenderer();
        hero.beginCutscene();
        setState(550);
    }

    /** End the defeat sequence; advance the phase if engaged, otherwise become engaged. */
    private void advancePhase() {
        LevelScene scene = LevelScene.current();
        scene.endCutscene();
        Character hero = scene.hero;
        hero.endCutscene();
        scene.focusCamera((Sprite) null, 6553600);
        if (engaged) {
            switch (phase) {
                case 0:
                    phase = 1;
                    break;
                case 1:
                    phase = 2;
                    break;
                case 2:
                    // phase is set before heal() so that maxHealth() already returns the phase 3
                    // value, 400.
                    phase = 3;
                    heal(maxHealth());
                    // The touch mask was 34 from the constructor.
                    setTouchMask(32);
                    break;
                default:
                    break;
            }
            step = 0;
            chooseNextAction();
        } else {
            // The first defeat sequence does not change phase. It only sets engaged and holds in
            // 521 for 3000. Later sequences advance the phase and restart the pattern from step 0.
            engaged = true;
            timer = 3000;
            setSpinAnim();
            setState(521);
        }
    }

    /** Clear the lock count and activate every sprite of kind 92. */
    private void activateMinions(LevelScene scene) {
        // Zeroing the count makes the next lockCount == 0 check end the attack through endAttack.
        // Every sprite of kind 92 must be a Bullet, or the cast throws.
        lockCount = 0;
        int count = scene.spriteCount;
        Sprite[] slots = scene.sprites;
        for (int i = 0; i < count; ++i) {
            Sprite spr = slots[i];
            if (spr.kind == 92) {
                ((Bullet) spr).activate(scene);
            }
        }
    }

    /** Spawn up to 10 minions and set up the sequential reveal sweep. */
    private void spawnMinions(LevelScene scene) {
        Character hero = Sprite.getRenderer();
        hero.beginCutscene();
        Sprite[] minionSlots = minionSprites;
        Projectile[] effectSlots = minionEffects;
        int count = 0;
        int[] frameTable = null;
        int originZ = 0;
        switch (phase) {
            case 0:
                frameTable = idleFrames;
                startAnimOnce(59);
                originZ = topOffset + height;
                break;
            case 1:
                frameTable = alertFrames;
                startAnimOnce(40);
                originZ = topOffset;
                break;
            case 2:
                frameTable = attackFrames;
                startAnimOnce(64);
                originZ = topOffset + height;
                break;
            case 3:
                frameTable = finalFrames;
                originZ = topOffset;
                break;
            default:
                break;
        }
        int[] corners = Sprite.scratchBoundsA;
        // frameTable is null for a phase outside 0 to 3, so phase must stay in that range. originZ
        // is bumped before each lookup, so frame 0 uses the base plus one. The shared
        // scratchBoundsA is read right after fillFrameBoxOffset fills it.
        for (int fi = 0; fi < frameTable.length; ++fi) {
            ++originZ;
            if (fillFrameBoxOffset(corners, fi, originZ)) {
                int wx = corners[0];
                int wy = corners[1];
                int wz = corners[2];
                Projectile proj = (Projectile) scene.spawnObject(wx, wy, wz, super.subtype, frameTable[fi], true);
                proj.setState(11);
                proj.clearFlag(2);
                effectSlots[count] = proj;
                Sprite spr = scene.spawnObject(wx, wy, wz + 10, super.subtype, 94, true);
                spr.setState(11);
                spr.clearFlag(2);
                minionSlots[count] = spr;
                ++count;
            }
        }
        // Frames that gave no box, and all of phase 3 (its table is empty), are made up with
        // randomly placed minions that have no effect, so exactly ten slots are filled. For
        // example, three boxes give three paired slots and seven lone minions.
        while (count < 10) {
            int sx = posX + MathUtil.mulFixed(0x280000, randomFullRange());
            int sy = posY + MathUtil.mulFixed(0x140000, randomFullRange() + 65536);
            int sz = posZ + topOffset + height + 10;
            Sprite spr = scene.spawnObject(sx, sy, sz, super.subtype, 94, true);
            spr.setState(11);
            spr.clearFlag(2);
            minionSlots[count] = spr;
            effectSlots[count] = null;
            ++count;
        }
        // Phase 3 goes to the ending states instead of the 553 cutscene, with its reveal timer at
        // 0 instead of 170.
        if (phase == 3) {
            spawnTimer = 0;
            spawnIndex = 0;
            timer = 3000;
            scene.prepareEnding();
            setState(558);
        } else {
            spawnTimer = 170;
            spawnIndex = 0;
            timer = 500;
            setState(553);
        }
    }

    /** Reveal minions/effects one at a time; in phase 3, respawn minions after all 10 are shown. */
    private void updateSpawns(int dt) {
        spawnTimer -= dt;
        if (spawnTimer < 0) {
            // Adding the period back instead of resetting keeps any overshoot, so reveals stay on
            // a 170 grid. Starting from 170 (phases 0 to 2), ten slots take a little over 1700 to
            // reveal. Phase 3 starts at 0 and reveals on its first tick.
            spawnTimer += 170;
            // Once all ten slots are shown, phases 0 to 2 stop revealing. Phase 3 spawns a fresh
            // ten into the same slots and starts over, so this continues until state 559 ends the
            // stage.
            if (spawnIndex >= 10) {
                if (phase == 3) {
                    Sprite[] slots = minionSprites;
                    LevelScene scene = LevelScene.current();
                    for (int i = 0; i < 10; ++i) {
                        int sx = posX + MathUtil.mulFixed(2621440, randomFullRange() - 32768);
                        int sy = posY + MathUtil.mulFixed(1310720, randomFullRange());
                        int sz = posZ + topOffset + height + 10;
                        Sprite spr = scene.spawnObject(sx, sy, sz, super.subtype, 94, true);
                        if (spr != null) {
                            spr.setState(11);
                            spr.clearFlag(2);
                            slots[i] = spr;
                        }
                    }
                    spawnIndex = 0;
                }
            } else {
                if (minionSprites[spawnIndex] != null) {
                    Sprite spr = minionSprites[spawnIndex];
                    spr.startAnimOnce(54);
                    spr.setFlag(2);
                    spr.setState(0);
                }
                if (minionEffects[spawnIndex] != null) {
                    // Each effect gets a random horizontal velocity and a vertical velocity of
                    // 13107200 plus a random extra, with gravity -26214400.
                    int sx = MathUtil.mulFixed(3932160, randomFullRange());
                    int sy = 13107200 + MathUtil.mulFixed(655360, randomFullRange() + 65536);
                    Projectile proj = minionEffects[spawnIndex];
                    proj.setVelocity(sx, sy, 0, this);
                    proj.setFlag(2);
                    proj.gravity = -26214400;
                }
                ++spawnIndex;
            }
        }
    }

    /** Restart the current phase. */
    public final void onTurn(int dir) {
        // A turn restarts the phase idle without changing step.
        startPhase();
    }
}
