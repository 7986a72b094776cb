package unnamed;

/**
 * Boss enemy with three combat phases.
 * It periodically spawns a helper object, carries a projectile and picks its
 * next attack from per-phase counters.
 */
public final class BossEnemy extends MovingActor {

    /** Recovering after landing from a knockback fall. */
    private static final int STATE_RECOVER = 6;
    /** Getting up after a knockdown. */
    private static final int STATE_GET_UP = 7;
    /** Death animation. */
    private static final int STATE_DEATH = 8;
    /** Death pause. */
    private static final int STATE_DEATH_WAIT = 9;
    /** Follows the waypoints around the helper. */
    private static final int STATE_FOLLOW_PATH = 13;
    /** Timed follow of {@link #target} before restoring the saved state. */
    private static final int STATE_TIMED_RECOVER = 516;
    /** Idle wait. */
    private static final int STATE_IDLE = 0;
    /** Knockback fall. */
    private static final int STATE_FUNNEL_CLEAR = 5;
    /** Recover attack. */
    private static final int STATE_FUNNEL_RECOVER = 515;
    /** Grab attack with {@link #pickup}. */
    private static final int STATE_TRY_GRAB_TOOL = 503;
    /** Evade attack. */
    private static final int STATE_APPROACH = 501;
    /** Moves to the spot chosen by {@link #chooseLane(int)}. */
    private static final int STATE_FOCUS_FUNNEL = 502;
    /** Lunge toward the stored target position. */
    private static final int STATE_APPROACH_TOOL = 506;
    /** Timed move toward the stored target position before restoring the saved state. */
    private static final int STATE_FALLBACK = 517;
    /** Moves to the carried projectile. */
    private static final int STATE_PURSUE = 507;
    /** Attack variants. */
    private static final int STATE_ATTACK_A = 500;
    private static final int STATE_ATTACK_B = 504;
    /** Charged attack. */
    private static final int STATE_CHARGED = 509;
    /** Extended attack. */
    private static final int STATE_EXTENDED = 511;
    /** Attack recover. */
    private static final int STATE_ATTACK_RECOVER = 514;
    /** Waits for the timer before the fight resumes. */
    private static final int STATE_PHASE1_READY = 602;

    /** Animation IDs. */
    private static final int ANIM_GET_UP = 587;
    private static final int ANIM_STAND_UP = 588;
    private static final int ANIM_DROP = 593;
    private static final int ANIM_RUN = 594;
    private static final int ANIM_ATTACK = 595;
    private static final int ANIM_SPIN = 600;
    private static final int ANIM_BLINK = 599;

    /** Current combat phase (0 to 2). */
    private int phase = 0;
    /** Shared countdown / delay used across attacks and recovery states. */
    private int timer;
    /** Lane used when the boss moves into a lane spot. */
    private int lane;
    /** Spot index paired with {@link #lane}. */
    private int laneSet;
    /** Movement target X. */
    private int destX;
    /** Movement target Y. */
    private int destZ;
    /** Offset X forwarded to the actor slide helper. */
    private int offsetX;
    /** Offset Y forwarded to the actor slide helper. */
    private int offsetY;
    /** Sprite followed in {@link #STATE_TIMED_RECOVER}. */
    private Sprite target;
    /** Projectile carried by the boss. */
    private Projectile carrier;
    /** Projectile spawned for the grab attack. */
    private Projectile pickup;
    /** Countdown until the next periodic helper spawn. */
    private int spawnCooldown;
    /** Phase-specific retry counters before forcing another attack selection. */
    private int retryA;
    /** Secondary retry counter for phase-specific attack sequencing. */
    private int retryB;
    /** Tertiary retry counter for phase-specific attack sequencing. */
    private int retryC;
    /** Waypoint X values around the spawned helper. */
    private int[] pathX = new int[4];
    /** Waypoint Y values around the spawned helper. */
    private int[] pathY = new int[4];
    /** Traversal order for {@link #STATE_FOLLOW_PATH}. */
    private int[] turnOrder = new int[3];
    /** Current index inside {@link #turnOrder}. */
    private int pathIndex = 0;
    private static final int LIMIT = MathUtil.toAngle(1474560); // 22.5 in 16.16 fixed point

    /** Creates the boss and spawns its carried projectile. */
    public BossEnemy(int x, int y) {
        super(x, y);
        setLayer(8, 32);
        this.applyBoundsFrame(598);
        setTouchMask(32);
        startAnimLoop(592);
        setFacingFlipped(true);
        setHealth(700);
        setFlag(870);
        updateLight(x);
        LevelScene scene = GameCanvas.getInstance().getLevelScreen();
        this.carrier = (Projectile) scene.spawnObject(0, 0, 0, scene.currentIndex, 52, true);
        this.carrier.clearFlag(2); // starts inactive
        this.spawnCooldown = 6000;
        // Must run after the carrier exists, because setIdleState reads the carrier's flag.
        this.chooseNextAttack();
    }

    public final int maxHealth() {
        return 700;
    }

    @Override
    public final int getSortKey() {
        return 187;
    }

    @Override
    public final int getType() {
        return 9000;
    }

    /**
     * Picks the spot of the given lane and a target position beside it.
     */
    private void chooseLane(int laneTarget) {
        LevelScene level = LevelScene.current();
        Sprite hero = Sprite.getRenderer();
        int resolvedSet = level.pickSide(laneTarget, this);

        level.computeAnimPosition(Sprite.scratchBoundsA, laneTarget, resolvedSet);
        int centerX = Sprite.scratchBoundsA[0];
        // The target lies on the far side of the lane spot from the hero, 80.0 to 120.0 away in X.
        this.destX = hero.posX < centerX
                ? centerX + this.randomBetween(5242880, 7864320)
                : centerX - this.randomBetween(5242880, 7864320);

        this.destZ = Sprite.scratchBoundsA[1];
        this.lane = laneTarget;
        // Any resolved side other than 0 maps to spot 0.
        this.laneSet = (resolvedSet == 0) ? 1 : 0;
    }

    /**
     * Advances the helper spawn cooldown, spawns a new helper when none exists
     * and places the waypoints around it.
     */
    private void tickCooldown(LevelScene scene, int deltaTime) {
        this.spawnCooldown -= deltaTime;
        if (this.spawnCooldown <= 0) {
            // Spawning happens only when no object of type 7 or 32 exists. The cooldown resets
            // either way, so a skipped spawn waits another full 6000.
            if (scene.findByType(7) == null && scene.findByType(32) == null) {
                int[] tmpCoords = Sprite.scratchBoundsA;
                scene.computeAnimPosition(tmpCoords, 2, 0);
                // Each copy must happen before the next call, because computeAnimPosition and
                // getBounds all write into the same scratch array.
                int x0 = tmpCoords[0];
                int y0 = tmpCoords[1];
                scene.computeAnimPosition(tmpCoords, 2, 1);
                int x1 = tmpCoords[0];
                int y1 = tmpCoords[1];
                this.carrier.getBounds(tmpCoords);
                int spawnX;
                int spawnY;
                // avoid spawning inside the active carrier
                do {
                    spawnX = this.randomBetween(x0, x1);
                    spawnY = this.randomBetween(y0, y1);
                } while (this.carrier.hasFlag(2)
                        && Collision.containsPoint(tmpCoords, spawnX, spawnY));

                // The helper spawns 300.0 above the ground.
                int heightOffset = 19660800;

                Sprite tool = scene.spawnObject(spawnX, heightOffset, spawnY, -1, 7, true);
                tool.onLand(32);
                tool.setState(12);
                tool.savePrevPosition();
                tool.setLayer(0, 0);
                // Corners are in cyclic order: 0 = (x-40, z-20), 1 = (x+50, z-20), 2 = (x+50,
                // z+45), 3 = (x-40, z+45). The result is a 90.0 by 65.0 rectangle that tryTarget
                // relies on for its neighbour arithmetic.
                this.pathX[0] = spawnX - 2621440;
                this.pathY[0] = spawnY - 1310720;
                this.pathX[1] = spawnX - 2621440 + 5898240;
                this.pathY[1] = this.pathY[0];
                this.pathX[2] = this.pathX[1];
                this.pathY[2] = spawnY - 1310720 + 4259840;
                this.pathX[3] = this.pathX[0];
                this.pathY[3] = this.pathY[2];
            }
            this.spawnCooldown = 6000;
        }
    }

    @Override
    public final void tick(LevelScene scene, int deltaTime) {
        super.tick(scene, deltaTime);
        // The timer runs down every tick and may go negative. Every state that reads it tests <=
        // 0.
        this.timer -= deltaTime;
        this.tickCooldown(scene, deltaTime);
        Character hero = scene.hero;

        switch (super.state) {
            case STATE_IDLE:
                this.faceToward(hero);
                if (this.timer <= 0) {
                    this.chooseNextAttack();
                }
                break;

            case STATE_FUNNEL_CLEAR:
                this.updateFalling(scene, deltaTime);
                return;

            case STATE_RECOVER:
                if (!isAnimRunning()) {
                    // Death is decided only after the landing animation ends, not at the moment of
                    // the hit.
                    if (this.health <= 0) {
                        this.setState(STATE_DEATH);
                    } else {
                        this.startAnimOnce(ANIM_STAND_UP);
                        this.setState(STATE_GET_UP);
                    }
                } else {
                    moveSteps(scene, 0, 0, 0);
                }
                return;

            case STATE_GET_UP:
                if (!isAnimRunning()) {
                    this.setTouchMask(32);
                    // Phase 1 advances to phase 2 below 45% health on getting up. Phase 0 advances
                    // below 75% in state 508. Phase 2 has no further transition.
                    if (this.phase == 1 && healthPercent() < 45)  {
                        this.startDive();
                    } else if (this.isWithinRadius(hero, 4259840)) {
                        this.startRecover();
                    } else {
                        this.chooseNextAttack();
                    }
                }
                break;

            case STATE_DEATH:
                if (!isAnimRunning()) {
                    scene.clearObjects();
                    scene.finishEncounter();
                    this.setState(STATE_DEATH_WAIT);
                }
                break;

            case STATE_FOLLOW_PATH: {
                boolean atNode = false;
                this.faceDirection(this.pathX[this.turnOrder[this.pathIndex]] - this.posX);
                // As in the other movement states, canMoveIn returning false is treated as
                // arrival. The boss moves to the next node only while the helper still blocks and
                // nodes remain; otherwise the path ends.
                if (!canMoveIn(scene, deltaTime, this.pathX[this.turnOrder[this.pathIndex]],
                          this.pathY[this.turnOrder[this.pathIndex]], getHitRange())) {
                    if (this.pathIndex < this.turnOrder.length - 1 && this.isBlocked(scene, hero)) {
                        this.pathIndex++;
                    } else {
                        atNode = true;
                    }
                } else if (!this.isBlocked(scene, hero)) {
                    atNode = true;
                }
                if (atNode) {
                    // A saved FOLLOW_PATH would only re-enter this state when restored, so a fresh
                    // attack is chosen instead.
                    if (super.savedState == STATE_FOLLOW_PATH) {
                        this.chooseNextAttack();
                    } else {
                        this.restoreState();
                    }
                }
                break;
            }

            case STATE_ATTACK_A: {
                if (this.tryTarget(scene, hero)) {
                    return;
                }
                this.faceToward(hero);
                // The flank point is 65.0 to the boss's side of the hero. The far side is tried
                // next, and the boss waits 800 if both are blocked.
                int flankX = hero.posX + (this.posX < hero.posX ? -4259840 : 4259840);

                if (!this.canMoveTo(scene, flankX, hero.posZ)) {
                    flankX = hero.posX + (this.posX < hero.posX ? 4259840 : -4259840);
                    if (!this.canMoveTo(scene, flankX, hero.posZ)) {
                        this.setWait(800);
                        return;
                    }
                }
                if (!canMoveIn(scene, deltaTime, flankX, hero.posZ, 4587520)) {
                    this.startEvade();
                    return;
                }
                if (Math.abs(hero.posX - this.posX) < 3276800) {
                    int dz = hero.posZ - this.posZ;
                    // The boss evades when the hero is within 50.0 in X and 40.0 in Z and the
                    // hero's Z input points toward the boss.
                    if (Math.abs(dz) < 2621440
                            && (dz < 0 && hero.inputVelocityZ() > 0 || dz > 0 && hero.inputVelocityZ() < 0)) {
                        this.startEvade();
                    }
                    return;
                }
            }
            break;

            case STATE_APPROACH:
                animator.setPaused(false);
                if (!isAnimRunning()) {
                    if (this.hasFlag(0x4000)) {
                        this.setWait(1600);
                    } else {
                        this.chooseNextAttack();
                    }
                } else {
                    checkCollisions(scene, 77, -1, 2);
                }
                return;

            case STATE_FOCUS_FUNNEL:
                this.faceDirection(this.destX - this.posX);
                if (!canMoveIn(scene, deltaTime, this.destX, this.destZ, 4587520)) {
                    // On arrival, X stays where the boss stands and Z is taken from the other spot
                    // of the lane (laneSet), so the grab moves only along Z.
                    scene.computeAnimPosition(Sprite.scratchBoundsA, this.lane, this.laneSet);
                    this.destX = this.posX;
                    this.destZ = Sprite.scratchBoundsA[1];
                    this.faceToward(hero);
                    this.startGrab(scene);
                }
                return;

            case STATE_TRY_GRAB_TOOL:
                // Reaching destZ ends the grab before the animation check.
                if (!canMoveIn(scene, deltaTime, this.posX, this.destZ, 4587520)) {
                    this.chooseNextAttack();
                } else if (!this.isAnimRunning()) {
                    if (this.hasFlag(0x4000)) {
                        this.setWait(1600);
                    } else {
                        this.startGrab(scene);
                    }
                } else {
                    this.tryApproach(this.pickup, 16384000, 0, 0, 16, 2);
                }
                return;

            case STATE_ATTACK_B: {
                this.faceToward(hero);
                if (!this.isWithinRadius(hero, 5242880)) {
                    int distance = Math.abs(hero.posX - this.posX);
                    int dz = hero.posZ - this.posZ;
                    int diagonal = MathUtil.hypot(distance, dz);
                    // Only a zero diagonal is skipped; divFixed would otherwise divide by zero.
                    if (diagonal > 0) {
                        // Angle between the boss-to-hero line and the X axis. The ratio is clamped
                        // to 65536 (1.0) so rounding in hypot cannot push acos past its domain.
                        // Example: dx = 100.0, dz = 30.0 gives diagonal ≈ 104.4 and ratio ≈ 0.958,
                        // about 16.7 degrees, which is below 22.5, so the slam starts.
                        int r = MathUtil.acos(Math.min(MathUtil.divFixed(distance, diagonal), 65536));
                        if (r < LIMIT) {
                            this.startSlam();
                            return;
                        }
                    }
                }
                int approachX = hero.posX + (this.posX < hero.posX ? -5242880 : 5242880);
                this.canMoveIn(scene, deltaTime, approachX, hero.posZ, 4587520);
                break;
            }

            case 505:
                if (!this.isAnimRunning()) {
                    startLunge(hero);
                }
                break;

            case STATE_APPROACH_TOOL:
                if (!this.isAnimRunning()) {
                    this.chooseNextAttack();
                } else {
                    this.tryApproachScaled(this.carrier, this.destX, this.destZ, 52428, -65536000, 0x400, 2, 1);
                }
                return;

            case STATE_PURSUE: {
                // The catch point is 25.0 off the carrier, with the sign following the carrier's
                // facing.
                int catchX = this.carrier.posX + applyFacingIf(-1638400, this.carrier.isFacingRight());
                if (!canMoveIn(scene, deltaTime, catchX, this.carrier.posZ, 4587520)) {
                    this.faceToward(this.carrier);
                    this.carrier.onPickedUp();
                    this.setTouchMask(32);
                    this.startAnimOnce(ANIM_DROP);
                    this.setState(508);
                }
                break;
            }

            case 508:
                if (!isAnimRunning()) {
                    if (this.phase == 0 && healthPercent() < 75) {
                        this.startDive();
                    } else {
                        this.chooseNextAttack();
                    }
                }
                break;

            case STATE_CHARGED:
            case STATE_EXTENDED: {
                if (this.tryTarget(scene, hero)) {
                    return;
                }
                this.faceToward(hero);
                boolean shouldSlam = false;
                boolean useWideBurst = this.state == STATE_CHARGED;
                int widthCheck = 3276800;
                int sideOffset = 3276800;
                int slamX = hero.posX + (this.posX < hero.posX ? -sideOffset : sideOffset);
                if (!this.canMoveIn(scene, deltaTime, slamX, hero.posZ, getHitRange())) {
                    shouldSlam = true;
                } else if (Math.abs(hero.posX - this.posX) < widthCheck) {
                    int deltaZ = hero.posZ - this.posZ;
                    if (Math.abs(deltaZ) < 2621440
                        && (deltaZ < 0 && hero.inputVelocityZ() > 0 || deltaZ > 0 && hero.inputVelocityZ() < 0))  {
                        shouldSlam = true;
                    }
                }
                if (shouldSlam) {
                    if (useWideBurst) {
                        this.startCharge();
                    } else {
                        this.startSpin();
                    }
                }
                break;
            }

            case 510:
                if (!this.isAnimRunning()) {
                    if (this.hasFlag(0x4000)) {
                        this.setWait(1600);
                    } else {
                        this.chooseNextAttack();
                    }
                } else {
                    this.checkCollisions(scene, 73, -1, 2);
                }
                return;

            case 512:
                if (!this.isAnimRunning()) {
                    // After the spin, a hero still within 70.0 by 12.0 triggers the blink.
                    if (this.isNear(hero, 4587520, 786432)) {
                        this.startBlink();
                    } else {
                        this.chooseNextAttack();
                    }
                } else {
                    this.checkCollisions(scene, 74, -1, 2);
                }
                return;

            case 513:
                if (!this.isAnimRunning()) {
                    if (this.hasFlag(0x4000)) {
                        this.setWait(1600);
                    } else {
                        this.chooseNextAttack();
                    }
                } else {
                    this.checkCollisions(scene, 75, -1, 2);
                }
                return;

            case STATE_ATTACK_RECOVER: {
                this.faceToward(hero);
                this.canMoveIn(scene, deltaTime, hero.posX, hero.posZ, getHitRange());
                if (this.isNear(hero, 1966080, 327680)) {
                    this.startRecover();
                }
                break;
            }

            case STATE_FUNNEL_RECOVER:
                if (!this.isAnimRunning()) {
                    if (this.hasFlag(0x4000)) {
                        this.setWait(1600);
                    } else {
                        this.chooseNextAttack();
                    }
                } else {
                    this.checkCollisions(scene, 78, -1, 2);
                }
                return;

            case STATE_TIMED_RECOVER:
                if (this.timer <= 0) {
                    this.restoreState();
                } else {
                    this.faceToward(this.target);
                    this.canSlideAlong(scene, deltaTime, this.target.posX, this.target.posZ, this.offsetX, this.offsetY, 3276800, getHitRange());
                }
                return;

            case STATE_FALLBACK:
                if (this.timer <= 0) {
                    this.restoreState();
                } else {
                    this.faceToward(hero);
                    if (!this.canMoveIn(scene, deltaTime, this.destX, this.destZ, getHitRange())) {
                        this.restoreState();
                    }
                }
                break;

            case 600:
                if (scene.isFlagOpen()) { // wait for the cutscene flag before the intro
                    this.faceToward(hero);
                    if (this.phase == 1) {
                        this.startAnimOnce(ANIM_ATTACK);
                    } else {
                        this.startAnimOnce(ANIM_GET_UP);
                    }
                    this.setState(601);
                }
                break;

            case 601:
                if (!this.isAnimRunning()) {
                    if (this.phase == 1) {
                        scene.playCue(97);
                    } else {
                        scene.playCueSet(94, 95, 96);
                    }
                    // Because the timer is decremented before the switch, STATE_PHASE1_READY
                    // passes on the next tick.
                    this.timer = 0;
                    this.setState(STATE_PHASE1_READY);
                }
                break;

            case STATE_PHASE1_READY:
                if (this.timer <= 0) {
                    scene.focusCamera((Sprite) null, 13107200);
                    scene.endCutscene();
                    hero.endCutscene();
                    // Phase is already incremented by startDive, so phase 1 here means the first
                    // phase change, which opens with a lunge.
                    if (this.phase == 1) {
                        startLunge(hero);
                    } else {
                        this.chooseNextAttack();
                    }
                }
                break;
        }
    }

    /**
     * Picks the next attack state for the current phase.
     * <ul>
     * <li><b>Phase 0</b>: moves to the carrier while it is active, otherwise
     *   {@link #STATE_ATTACK_A} twice, then {@link #STATE_FOCUS_FUNNEL} once.</li>
     * <li><b>Phase 1</b>: {@link #STATE_ATTACK_A}, {@link #STATE_ATTACK_B} (both replaced by
     *   the carrier pursuit while the carrier is active), then {@link #STATE_CHARGED}.</li>
     * <li><b>Phase 2</b>: {@link #STATE_CHARGED}, {@link #STATE_EXTENDED} twice,
     *   {@link #STATE_ATTACK_RECOVER}, then an idle wait.</li>
     * </ul>
     * When all counters are used up they are reset.
     */
    private void chooseNextAttack() {
        // The idle loop is set first, so states entered by setState alone keep it. setWait
        // replaces it with its own loop.
        this.setIdleState();
        if (this.phase == 0) {
            if (this.carrier.hasFlag(2)) {
                this.startPursuit();
            } else if (this.retryA < 2) {
                this.setState(STATE_ATTACK_A);
                ++this.retryA;
            } else if (this.retryB < 1) {
                this.chooseLane(0);
                this.setState(STATE_FOCUS_FUNNEL);
                ++this.retryB;
            } else {
                // Recursion stops at once, because with retryA at 0 the first branch always sets a
                // state.
                this.resetCounters();
                this.chooseNextAttack();
            }
        } else if (this.phase == 1) {
            if (this.retryA < 1) {
                if (this.carrier.hasFlag(2)) {
                    this.startPursuit();
                } else {
                    this.setState(STATE_ATTACK_A);
                    ++this.retryA;
                }
            } else if (this.retryB < 1) {
                if (this.carrier.hasFlag(2)) {
                    this.startPursuit();
                } else {
                    this.setState(STATE_ATTACK_B);
                    ++this.retryB;
                }
            } else if (this.retryC < 1) {
                this.setState(STATE_CHARGED);
                ++this.retryC;
            } else {
                this.resetCounters();
                this.chooseNextAttack();
            }
        } else if (this.retryA < 1) {
            this.setState(STATE_CHARGED);
            ++this.retryA;
        } else if (this.retryB < 2) {
            this.setState(STATE_EXTENDED);
            ++this.retryB;
        } else if (this.retryC < 1) {
            this.setState(STATE_ATTACK_RECOVER);
            ++this.retryC;
        } else {
            // Phase 2 does not recurse after the reset; it waits 1500 before cycling again.
            this.resetCounters();
            this.setWait(1500);
        }
    }

    /** Returns {@code true} when the movement AABB can translate to ({@code x},{@code z}). */
    private boolean canMoveTo(LevelScene scene, int x, int z) {
        int dx = x - this.posX;
        int dy = z - this.posZ;
        int[] corners = Sprite.scratchBoundsA;

        this.getBounds(corners);
        // Indices 0 and 1 are X edges and 2 and 3 are Z edges, so the box is shifted by the move
        // delta.
        corners[0] += dx;
        corners[1] += dx;
        corners[2] += dy;
        corners[3] += dy;

        return scene.isPassable(corners, 32);
    }

    /** Clears the bounded retry counters used by {@link #chooseNextAttack()}. */
    private void resetCounters() {
        this.retryA = 0;
        this.retryB = 0;
        this.retryC = 0;
    }

    /**
     * Enters a timed idle wait.
     *
     * @param ticks wait duration handled by the shared boss timer.
     */
    private void setWait(int ticks) {
        this.timer = ticks;
        this.startAnimLoop(this.carrier.hasFlag(2) ? 598 : 592);
        this.setState(STATE_IDLE);
    }

    /** Starts the recover animation and enters the boss recover state. */
    private void startRecover() {
        this.startAnimOnce(ANIM_GET_UP);
        this.initState(STATE_FUNNEL_RECOVER);
    }

    /** Starts the evade animation and enters the boss evade state. */
    private void startEvade() {
        this.startAnimOnce(591);
        this.initState(STATE_APPROACH);
    }

    /** Starts the slam animation that leads into the lunge. */
    private void startSlam() {
        this.startAnimOnce(ANIM_ATTACK);
        this.setState(505);
    }

    /** Starts the dash attack and captures the hero position as the locked lunge destination. */
    private void startLunge(Character hero) {
        this.startAnimOnce(ANIM_RUN);
        this.initState(STATE_APPROACH_TOOL);
        // The destination is captured once, so the lunge heads to where the hero stood when it
        // started.
        this.destX = hero.posX;
        this.destZ = hero.posZ;
    }

    /** Starts moving to the carried projectile. */
    private void startPursuit() {
        this.faceToward(this.carrier);
        this.setState(STATE_PURSUE);
    }

    /** Spawns the grab projectile and starts the grab attack animation. */
    private void startGrab(LevelScene scene) {
        this.pickup = (Projectile) scene.spawnObject(0, 0, 0, -1, 53, true);
        this.startAnimOnce(601);
        this.initState(STATE_TRY_GRAB_TOOL);
    }

    /** Starts the charged burst attack. */
    private void startCharge() {
        this.startAnimOnce(ANIM_SPIN);
        this.initState(510);
    }

    /** Starts the spin attack and sets its animation delay. */
    private void startSpin() {
        this.startAnimOnce(ANIM_SPIN);
        this.setAnimDelay(81920);
        this.initState(512);
    }

    /** Starts the blink attack used during the later combat phases. */
    private void startBlink() {
        this.startAnimOnce(ANIM_BLINK);
        this.initState(513);
    }

    /** Starts the looping idle animation matching the current carrier state. */
    private void setIdleState() {
        this.startAnimLoop(this.carrier.hasFlag(2) ? 602 : 596);
    }

    /** Returns the current contact range for boss attacks. */
    public final int getHitRange() {
        // Contact range is 75.0 in phase 2 and 70.0 otherwise.
        return this.phase == 2 ? 4915200 : 4587520;
    }

    /**
     * Starts following the waypoints around the helper when it blocks the way to the hero.
     *
     * @param scene active level scene.
     * @param hero local player instance.
     * @return true when the waypoint state was entered.
     */
    private boolean tryTarget(LevelScene scene, Character hero) {
        if (!this.isBlocked(scene, hero)) {
            return false;
        }

        int bestIndex = 0;
        int bestDist = Integer.MAX_VALUE;

        int relX;
        int relZ;

        for (int i = 0; i < 4; i++) {
            // Shifting right by 16 drops the fraction before squaring, so the sum stays within
            // int. A raw 16.16 distance of 200.0 is 13107200, and squaring that would overflow.
            relX = Math.abs(this.posX - this.pathX[i]) >> 16;
            relZ = Math.abs(this.posZ - this.pathY[i]) >> 16;
            int dist = relX * relX + relZ * relZ;

            if (dist < bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }

        this.turnOrder[0] = bestIndex;
        // Waypoints are stored in cyclic corner order. Index +1 and +3 (mod 4) are the two
        // neighbouring corners and +2 is the opposite one, so the route goes from the nearest
        // corner along one side to the far corner.
        this.turnOrder[1] = (this.isTimeBefore(50) ? bestIndex + 1 : bestIndex + 3) % 4;
        this.turnOrder[2] = (bestIndex + 2) % 4;
        this.pathIndex = 0;

        // Re-entering from FOLLOW_PATH must not overwrite the saved attack state with FOLLOW_PATH
        // itself.
        if (super.state != 13) {
            this.saveState();
        }

        this.setState(STATE_FOLLOW_PATH);
        return true;
    }

    /** Returns true when the grounded active helper lies between the boss and the hero. */
    private boolean isBlocked(LevelScene scene, Character hero) {
        Sprite drop = scene.findByType(7);
        // Only an active helper on the ground (posY <= 0) can block.
        if (drop == null || !drop.hasFlag(2) || drop.posY > 0) {
            return false;
        }

        int[] boxA = Sprite.scratchBoundsA;
        int[] boxB = Sprite.scratchBoundsB;

        this.getBounds(boxA);
        hero.getBounds(boxB);

        int left = drop.getLeft();
        int right = left + drop.width;
        int top = drop.getTop();
        int bottom = top + drop.height;

        // Bounds are [minX, maxX, minZ, maxZ]. The helper blocks unless boss and hero both lie
        // wholly on the same side of it.
        if (boxA[1] <= left && boxB[1] <= left || boxA[0] >= right && boxB[0] >= right
                || boxA[3] <= top && boxB[3] <= top || boxA[2] >= bottom && boxB[2] >= bottom) {
            return false;
        }

        return true;
    }

    @Override
    public final boolean isIdleState(int value) {
        return super.isIdleState(value);
    }

    @Override
    public final boolean canCollide(Sprite other, int hitType) {
        // Hits of type 24 are ignored only while the recover attack runs.
        if (super.state != STATE_FUNNEL_RECOVER && hitType == 24) {
            this.resetCarrier();
            ((Character) other).placeItem();
            this.setFacingFlipped(!other.isFacingRight());

            // A true result takes the kill path; otherwise the boss is only knocked back and 30
            // points are added.
            if (this.damage(AttackInfo.damageOf(hitType))) {
                LevelScene scene = LevelScene.current();
                scene.onEnemyKilled();
                this.setLayer(0, 0);
                this.knockBack();
                // Integer.MAX_VALUE keeps the countdown from reaching zero again, so no helper
                // spawns after the kill.
                this.spawnCooldown = 2147483647;
                GameCanvas.awardPoints(this);
            } else {
                this.knockBack();
                GameCanvas.addScore(30);
            }
            return true;
        }
        return false;
    }

    /** Places the carrier at the boss and attaches it when it is not visible. */
    private void resetCarrier() {
        // The carrier is repositioned and tossed from 100.0 above the boss only while it is not
        // visible.
        if (!this.carrier.isVisible()) {
            this.carrier.setPosition(this.posX, 6553600, this.posZ);
            this.carrier.toss(applyFacingIf(6553600, !this.isFacingRight()), 3276800, this);
        }
    }

    /** Starts the knockback fall. */
    private void knockBack() {
        this.setPrevOffset(this.applyFacing(-3932160), 12451840, 0);
        this.startAnimOnce(586);
        this.setState(STATE_FUNNEL_CLEAR);
        this.setTouchMask(0);
    }

    /**
     * Moves the boss vertically until it reaches the ground, then starts the recovery.
     */
    private void updateFalling(LevelScene scene, int deltaTime) {
        this.moveSteps(scene, 0, -58982400, 0);
        // Falling ends once posY drops below zero; recover snaps posY back to 0.
        if (this.posY < 0) {
            this.recover();
        }
    }

    /** Starts the post-fall recover animation. */
    private void recover() {
        GameCanvas.getInstance().getLevelScreen().shakeScreen(500);
        this.posY = 0;
        this.savePrevPosition();
        this.startAnimOnce(597);
        this.setState(STATE_RECOVER);
    }

    @Override
    public final void onContact(Sprite other, int side) {
        // Kind 52 is the carried projectile spawned in the constructor. The touch mask goes back
        // to 32 when the projectile is picked up in STATE_PURSUE.
        if (other.kind == 52 && super.state == STATE_PURSUE) {
            this.setTouchMask(0);
        } else if (super.state == STATE_TRY_GRAB_TOOL) {
            this.chooseNextAttack();
        } else if (super.state != STATE_FALLBACK) {
            this.saveState();

            // When posZ equals other.posZ and side is neither 2 nor 3, destZ keeps its previous
            // value.
            if (side != 3 && this.posZ <= other.posZ) {
                if (side == 2 || this.posZ < other.posZ) {
                    this.destZ = this.posZ + 3276800;
                }
            } else {
                this.destZ = this.posZ - 3276800;
            }

            if (Sprite.getRenderer().posX > this.posX) {
                this.destX = this.posX + 3276800;
            } else {
                this.destX = this.posX - 3276800;
            }

            // The fallback ends on arrival or once 1500 timer units pass, whichever comes first.
            this.timer = 1500;
            this.setState(STATE_FALLBACK);
        }
    }

    @Override
    public final void onPush(int direction) {
        this.handleEvent(direction);
    }

    @Override
    public final void onBounce(int direction) {
        this.handleEvent(direction);
    }

    /** Shared dodge / retaliation logic used by {@link #onPush(int)} and {@link #onBounce(int)}. */
    private void handleEvent(int direction) {
        // Only directions 0 and 1 trigger a reaction; other states ignore the event.
        if (direction == 0 || direction == 1) {
            switch (super.state) {
            case STATE_ATTACK_A:
                this.startEvade();
                break;
            case STATE_ATTACK_B:
                Sprite renderer = Sprite.getRenderer();
                this.destX = this.posX + (renderer.posX >= this.posX
                            ? 3276800
                            : -3276800);
                this.destZ = this.posZ + (this.isTimeBefore(50)
                            ? 3276800
                            : -3276800);
                this.target = renderer;
                this.saveState();
                this.timer = 1500;
                this.setState(STATE_FALLBACK);
                break;
            case STATE_CHARGED:
                this.startCharge();
                break;
            case STATE_EXTENDED:
                this.startSpin();
                break;
            case STATE_ATTACK_RECOVER:
                this.startRecover();
                break;
            }
        }
    }

    /** Advances to the next phase and starts the phase intro. */
    private void startDive() {
        LevelScene scene = LevelScene.current();
        scene.startCutscene(true);
        scene.hero.beginCutscene();
        scene.focusCamera(this, 13107200);
        ++this.phase;
        this.setState(600);
        this.resetCounters();
    }
}
