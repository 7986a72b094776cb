/*
 * Runs a 600-health boss as a state machine that tick advances, with decide as the hub that most
 * finished states fall back to. The mode field moves from 0 to 1 once health drops below 70%, and
 * from 1 to 2 once it drops below 30%. Each mode change passes through an exit state that waits
 * for the scene to unlock, then a short camera cutscene, then a flight in state 597. Three timers
 * drop by dt on every tick and gate the waits between steps. Hits come in through canCollide and
 * edge contacts through onPush/onBounce, and both can cut into the current state.
 */
package unnamed;

public final class DashBoss extends MovingActor {
    /**
     * Phase 0, 1 or 2. Only beginPursuit and beginEscort raise it; it picks the branch decide
     * takes and how the flight steers.
     */
    private int mode;
    /**
     * Counts down by dt each tick. decide refills it to 1800 and several states set their own
     * limits; most waiting states act once it goes below zero.
     */
    private int timer;
    /**
     * In mode 1 a retreat is taken only once this has run out, and each retreat rearms it to 2000,
     * so attacks fill the time between retreats.
     */
    private int retreatCooldown;
    /**
     * Mode 1's current flight heading, turned toward the hero a bounded step per tick.
     */
    private int flightAngle;
    /**
     * targetX/targetY are the vector passed to moveToPoint during flight: set from flightAngle in
     * mode 1, from planRoute or steerBy in mode 2.
     */
    private int targetX;
    private int targetY;
    /**
     * Added to the hero's x in state 590, so the flanking point lies past the hero on the side
     * away from the boss.
     */
    private int sideOffset;
    /**
     * Set by startAttack and cleared by startRetreat; after a flinch it decides between a
     * counter-strike and a fresh decide.
     */
    private boolean chasing;
    /**
     * Collects flag 16384 during one flight and shortens the rest that follows from 3600 to 2200.
     */
    private boolean scared;
    /**
     * Spaces the linkTarget calls during flight: every 500 in mode 1, every 250 in mode 2.
     */
    private int dustTimer;

    public DashBoss(int tx, int tz) {
        super(tx, tz);
        this.mode = 0;
        this.setLayer(8, 32);
        this.applyBoundsFrame(28);
        this.startAnimLoop(28);
        this.setFacingFlipped(true);
        this.setHealth(600);
        this.setFlag(870);
        this.updateLight(tx);
        // Called last so the boss starts with a chosen action and a full timer.
        this.decide();
    }

    public final int maxHealth() {
        return 600;
    }

    public final int getSortKey() {
        return 176;
    }

    public final int getType() {
        return 5000;
    }

    private void decide() {
        this.timer = 1800;
        // While isTimeBefore(25) holds, the boss travels and mode is not consulted at all.
        boolean restricted = this.isTimeBefore(25);
        if (restricted) {
            this.startAnimLoop(32);
            this.startTravel(5898240);
            return;
        }
        switch (this.mode) {
            case 0: {
                this.pursueNear();
                return;
            }
            case 1: {
                this.pursueFar();
                return;
            }
            case 2: {
                this.idle();
            }
        }
    }

    private void pursueNear() {
        // Below 70% with the scene unlocked the boss leaves for mode 1; below 70% while locked, no
        // new state is set and the current one carries on until decide runs again.
        if (this.healthPercent() < 70) {
            if (!LevelScene.current().isSceneLocked()) {
                this.beginPursuit();
                return;
            }
        } else {
            this.startAttack();
        }
    }

    private void pursueFar() {
        if (this.healthPercent() < 30) {
            if (!LevelScene.current().isSceneLocked()) {
                this.beginEscort();
                return;
            }
        } else {
            // A retreat rearms the cooldown to 2000, so in mode 1 decide picks attacks until that
            // much dt has passed.
            if (this.retreatCooldown <= 0) {
                this.startRetreat();
                this.retreatCooldown = 2000;
                return;
            }
            this.startAttack();
        }
    }

    private void idle() {
        this.startRetreat();
    }

    private void startAttack() {
        this.chasing = true;
        this.startAnimLoop(32);
        // Near the renderer sprite the boss flanks for up to 1800 in state 590; farther away it
        // approaches directly for up to 3000 in state 591.
        if (this.isWithinRadius(Sprite.getRenderer(), 5242880)) {
            // Example: the hero at x 10, the boss at x 4, so the offset is +3604480 and the point
            // lies to the hero's right, away from the boss.
            this.sideOffset = Sprite.getRenderer().posX >= this.posX
                    ? 3604480
                    : -3604480;
            this.timer = 1800;
            this.setState(590);
        } else {
            this.timer = 3000;
            this.setState(591);
        }
    }

    private void startRetreat() {
        // Zeroing this makes the flight that follows the retreat call linkTarget on its first
        // tick.
        this.dustTimer = 0;
        this.chasing = false;
        this.startAnimLoop(32);
        this.initState(595);
    }

    private void beginPursuit() {
        this.mode = 1;
        // Armed here so that the first decide in mode 1 attacks instead of retreating.
        this.retreatCooldown = 2000;
        this.startExit();
    }

    private void beginEscort() {
        this.mode = 2;
        this.startExit();
    }

    public final void tick(LevelScene level, int dt) {
        // All three timers drop every tick whatever the state and may go well below zero; each
        // user refills its own before relying on it.
        super.tick(level, dt);
        this.timer -= dt;
        this.retreatCooldown -= dt;
        this.dustTimer -= dt;
        Character hero = level.hero;
        switch (this.state) {
            case 0:
            case 598: {
                // States 0 and 598 only wait for the timer to expire, then hand control back to
                // decide.
                if (this.timer >= 0) break;
                this.decide();
                return;
            }
            case 4: {
                if (!this.isAnimRunning()) {
                    // Recovering from a flinch: a boss that was attacking strikes back at once,
                    // otherwise it picks a new action.
                    if (this.chasing) {
                        this.faceToward(hero);
                        this.startAnimOnce(21);
                        this.initState(592);
                        return;
                    }
                    this.decide();
                    return;
                }
                break;
            }
            case 5: {
                this.applyGravity(level, dt);
                return;
            }
            case 6: {
                if (!this.isAnimRunning()) {
                    // After the landing animation a dead boss moves to the death state 8; a living
                    // one plays the get-up animation.
                    if (this.health <= 0) {
                        this.setState(8);
                    } else {
                        this.startAnimOnce(25);
                        this.setState(7);
                    }
                    return;
                }
                this.moveSteps(level, 0, 0, 0);
                break;
            }
            case 7: {
                if (this.isAnimRunning()) break;
                // The mask ignores bit 0x4000 of the frame. If the get-up ends on frame 25 the
                // boss follows with a dash (animation 26, state 593); otherwise it decides again.
                if ((this.getFrame() & 0xFFFFBFFF) == 25) {
                    this.startAnimOnce(26);
                    this.initState(593);
                    return;
                }
                this.decide();
                return;
            }
            case 8: {
                if (this.isAnimRunning()) break;
                // Death clears the level's objects and ends the encounter; state 9 has no case
                // here, so tick does nothing more for this boss.
                level.clearObjects();
                level.finishEncounter();
                this.setState(9);
                return;
            }
            case 18: {
                this.faceToward(hero);
                this.moveToTarget(level, dt, 5242880);
                if (this.timer >= 0) break;
                this.decide();
                return;
            }
            case 590: {
                // The flank ends either when the timer runs out or when canSlideAlong reports
                // false, and both cases fall back to the direct approach.
                if (this.timer < 0) {
                    this.setState(591);
                    return;
                }
                this.faceToward(hero);
                int px = hero.posX;
                int pz = hero.posZ;
                if (this.canSlideAlong(
                        level,
                        dt,
                        px + this.sideOffset,
                        pz,
                        px,
                        pz,
                        0x370000,
                        5242880
                )) break;
                this.setState(591);
                return;
            }
            case 591: {
                int sx = hero.posX;
                int sz = hero.posZ;
                // A result of 0 starts the strike; any other value is used as the direction to
                // move in until the timer runs out.
                int dir = this.getRegionOfRect(sx, sz, 2949120, 3604480, 524288, 786432);
                this.faceToward(hero);
                if (dir == 0) {
                    this.startAnimOnce(21);
                    this.initState(592);
                    return;
                }
                if (this.timer < 0) {
                    this.decide();
                    return;
                }
                this.moveInDirection(level, dt, dir, 5242880);
                break;
            }
            case 592: {
                if (this.isAnimRunning()) {
                    // While the strike animation runs, collisions are tested each tick with mask
                    // bits 0 and 5; the dash in 593 uses bits 1 and 5 and the flight uses 0, 1 and
                    // 5.
                    this.checkCollisions(
                            level,
                            1 | 1 << 5,
                            -1,
                            1 << 1
                    );
                    break;
                }
                this.startAnimLoop(28);
                // State 0 then waits out whatever is left of the timer that decide set before
                // striking.
                this.setState(0);
                return;
            }
            case 593: {
                if (this.isAnimRunning()) {
                    int dir;
                    this.checkCollisions(
                            level,
                            1 << 1 | 1 << 5,
                            -1,
                            1 << 1
                    );
                    boolean facing = this.isFacingRight();
                    // Direction 1 when facing right, 2 otherwise, the same codes the region
                    // queries hand to moveInDirection.
                    this.moveInDirection(level, dt, dir = facing ? 1 : 2, 0xC80000);
                    break;
                }
                this.startAnimOnce(24);
                this.setState(594);
                return;
            }
            case 594: {
                if (this.isAnimRunning()) break;
                this.startAnimOnce(28);
                this.setState(0);
                return;
            }
            case 595: {
                int dir = 0;
                // decide set the timer to 1800 before the retreat started, so once it expires dir
                // stays 0 and the retreat ends whatever the distance.
                if (this.timer >= 0) {
                    dir = this.getRegionOfActor(hero, 655360000);
                }
                this.faceToward(hero);
                if (dir == 0) {
                    this.startAnimOnce(30);
                    this.setState(596);
                    return;
                }
                this.moveInDirection(level, dt, dir, 7536640);
                break;
            }
            case 596: {
                if (this.isAnimRunning()) break;
                // The turn animation leads straight into a new flight.
                this.planRoute(hero);
                return;
            }
            case 597: {
                if (this.timer < 0) {
                    // The flight ends on its timer into a rest of 2200 if anything set the scared
                    // flag, 3600 otherwise, and state 598 then calls decide.
                    if (this.scared) {
                        this.timer = 2200;
                    } else {
                        this.timer = 3600;
                    }
                    this.startAnimLoop(23);
                    this.setState(598);
                    return;
                }
                if (this.mode == 1) {
                    // Mode 1 homing: the wrapped difference to the hero's heading is clamped to
                    // ±step, so the heading turns at a rate tied to dt. Example: a difference of
                    // three steps moves the heading one step now and closes the rest on later
                    // ticks; a difference under one step snaps onto the heading.
                    int heading = MathUtil.atan2(hero.posZ - this.posZ, hero.posX - this.posX);
                    int diff = heading - this.flightAngle;
                    diff = MathUtil.wrapAngle(diff);
                    int step = MathUtil.mulFixed(dt << 6, 52428);
                    int a = this.flightAngle;
                    a = diff > step ? (a += step) : (diff < (-step) ? (a -= step) : (a += diff));
                    this.flightAngle = MathUtil.wrapAngle(a);
                    this.targetX = MathUtil.mulFixed(MathUtil.cos(this.flightAngle), 5898240);
                    this.targetY = MathUtil.mulFixed(MathUtil.sin(this.flightAngle), 5898240);
                }
                if (this.dustTimer <= 0) {
                    // The facing is switched to targetX only around the linkTarget call and then
                    // restored, so the visible facing is unchanged.
                    boolean facing = this.isFacingRight();
                    this.faceDirection(this.targetX);
                    level.linkTarget(this);
                    this.setFacingFlipped(facing);
                    this.dustTimer = this.mode == 1 ? 500 : 250;
                }
                this.moveToPoint(level, dt, this.targetX, this.targetY);
                // The flag is cleared every tick, so scared picks up only new sets and stays true
                // until planRoute resets it.
                this.scared |= this.hasFlag(16384);
                this.clearFlag(16384);
                this.checkCollisions(
                        level,
                        1 | 1 << 1 | 1 << 5,
                        -1,
                        1 << 1
                );
                break;
            }
            case 600: {
                // The cutscene holds until the level reports isFlagOpen, then plays animation 30.
                if (!level.isFlagOpen()) break;
                this.startAnimOnce(30);
                this.setState(601);
                return;
            }
            case 601: {
                if (this.isAnimRunning()) break;
                if (this.mode == 1) {
                    level.playCue(85);
                } else {
                    level.playCue(84);
                }
                // With the timer at 0, the next tick's decrement takes it below zero, so state 602
                // runs one tick later.
                this.timer = 0;
                this.setState(602);
                return;
            }
            case 602: {
                if (this.timer > 0) break;
                level.focusCamera(null, 13107200);
                level.endCutscene();
                hero.endCutscene();
                this.planRoute(hero);
                return;
            }
            case 603: {
                // The exit holds until the scene unlocks; only then does finishExit start the
                // cutscene.
                if (level.isSceneLocked()) break;
                this.finishExit();
                return;
            }
        }
    }

    private void planRoute(Character hero) {
        // Mode 1 flies for 4500 starting on the heading toward the hero. Mode 2 flies for 6500
        // along the line to the hero, with (dx, dy) scaled by 11796480/dist to a fixed length: a
        // hero straight to the right gives targetX near 11796480 and targetY near 0.
        this.scared = false;
        int dx = hero.posX - this.posX;
        int dy = hero.posZ - this.posZ;
        if (this.mode == 1) {
            this.timer = 4500;
            this.flightAngle = MathUtil.atan2(dy, dx);
        } else {
            this.timer = 6500;
            int dist;
            dist = MathUtil.hypot(dx, dy);
            dist = MathUtil.divFixed(11796480, dist);
            this.targetX = MathUtil.mulFixed(dx, dist);
            this.targetY = MathUtil.mulFixed(dy, dist);
        }
        this.startAnimLoop(31);
        this.initState(597);
    }

    public final boolean isIdleState(int oldState) {
        short st = this.state;
        boolean idle = super.isIdleState(oldState);
        // Dash, flight and pre-flight turn are never reported as idle, whatever the base class
        // says.
        boolean bl = idle && st != 593 && st != 597 && st != 596;
        return bl;
    }

    public final boolean canCollide(Sprite other, int type) {
        // During the turn and the flight, hits are ignored and the collision is refused.
        if (this.state == 596 || this.state == 597) {
            return false;
        }
        this.setFacingFlipped(!other.isFacingRight());
        // Three outcomes: lethal damage knocks the boss back and awards points, a knock-down
        // attack knocks it back for 30, and anything else flinches it for 10.
        if (this.damage(AttackInfo.damageOf(type))) {
            LevelScene.current().onEnemyKilled();
            this.setLayer(0, 0);
            this.knockBack();
            GameCanvas.awardPoints(this);
        } else if (AttackInfo.knocksDown(type)) {
            if (type == 10) {
                this.faceToward(other);
            } else {
                this.setFacingFlipped(!other.isFacingRight());
            }
            this.knockBack();
            GameCanvas.addScore(30);
        } else {
            this.startAnimOnce(22);
            this.setState(4);
            GameCanvas.addScore(10);
        }
        return true;
    }

    public final void onPush(int edge) {
        this.steerBy(edge);
    }

    public final void onBounce(int edge) {
        this.steerBy(edge);
    }

    private void steerBy(int edge) {
        int a;
        short st = this.state;
        // Edges are ignored while airborne, landing, resting, in the cutscene states and during
        // the dash.
        if (st == 5 || st == 6 || st == 598 || st == 600 || st == 601 || st == 602 || st == 593 || st == 594) {
            return;
        }
        if (this.state == 597) {
            if (this.mode == 1) {
                // A mode 1 flight starts at 4500, so edges are ignored for its first 1000; after
                // that an edge cuts the flight short into a 3000 rest.
                if (this.timer > 3500) {
                    return;
                }
                this.timer = 3000;
                this.startAnimLoop(23);
                this.setState(598);
                return;
            }
            // pick a new heading away from the hit edge, with some random jitter
            switch (edge) {
                case 0: {
                    a = 0;
                    break;
                }
                case 1: {
                    a = 205887;
                    this.targetY = - this.targetY;
                    break;
                }
                case 2: {
                    a = 308832;
                    break;
                }
                case 3: {
                    a = 102944;
                    this.targetX = - this.targetX;
                    break;
                }
                default: {
                    a = 0;
                    break;
                }
            }
            // The base angle for the edge gets random jitter, and the new target has the same
            // 11796480 length as planRoute's, with sin negated for y.
            a = a + MathUtil.mulFixed(this.randomFullRange(), 51472);
            this.targetX = MathUtil.mulFixed(MathUtil.cos(a), 11796480);
            this.targetY = - MathUtil.mulFixed(MathUtil.sin(a), 11796480);
            return;
        }
        if (this.state == 18) {
            this.decide();
            return;
        }
        // Any other state, including a retreat or an approach, drops the timer and picks a new
        // action straight away.
        this.timer = 0;
        this.decide();
    }

    private void knockBack() {
        // applyFacing on the negative value pushes the boss against its facing while the vertical
        // offset lifts it; applyGravity then moves it each tick until posY falls below -1966080.
        int vx = this.applyFacing(-4587520);
        this.setPrevOffset(vx, 13107200, 0);
        this.startAnimOnce(20);
        this.setState(5);
    }

    private void applyGravity(LevelScene level, int dt) {
        this.moveSteps(level, 0, -58982400, 0);
        if (this.posY < -1966080) {
            this.land();
        }
    }

    private void land() {
        this.posY = 0;
        // The landing keeps a quarter of the knock-back push (shift by 2) as horizontal slide and
        // drops the lift.
        int vx = this.applyFacing(-4587520) >> 2;
        this.setPrevOffset(vx, 0, 0);
        this.startAnimOnce(27);
        this.setState(6);
    }

    private void startExit() {
        // Exit waits in state 603 for the scene to unlock before the cutscene in finishExit.
        this.startAnimLoop(28);
        this.setState(603);
    }

    private void finishExit() {
        LevelScene level = LevelScene.current();
        level.startCutscene(true);
        level.hero.beginCutscene();
        level.focusCamera(this, 13107200);
        this.setState(600);
    }
}
