/*
 * Runs a 300-health boss whose early fight depends on the TrafficCar objects (type 14) in the
 * level. While cars are on its side it walks the waypoints of its lane's path and fires one
 * projectile per waypoint. Every third such shot switches it into a burst that tracks the hero's z
 * along the lane. When cars run out on its side it crosses toward the other side, and touching a
 * car while crossing can make it adopt that car's side. Once no cars are left and the scene
 * unlocks, a camera cutscene leads into a chase phase of fanned shots, back-offs and dashes. tick
 * dispatches on state, and the private helpers set the next state and animation together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrafficBoss extends MovingActor {
    /**
     * Half-width of the shot fan in launchAttack and the largest acos angle at which state 508
     * starts a fan.
     */
    private static final int turnLimit = MathUtil.toAngle(1474560);
    /**
     * Path index passed to computeAnimPosition and getAnimLength; it starts at 1 and takes the
     * value of side whenever resolveTarget switches sides.
     */
    private int lane;
    /**
     * Next waypoint on the lane path; wraps to 0 at the path's length.
     */
    private int spawnIndex;
    /**
     * Two-element buffer reused for the waypoint (x, z) in state 500 and for the shot offset in
     * state 513.
     */
    private int[] target;
    private int stateTimer;
    /**
     * shotCount and shotLimit count and cap the fan shots of one chase round; startChase resets
     * both.
     */
    private int shotCount;
    private int shotLimit;
    /**
     * Set after three single shots and cleared once the burst has fired three shots.
     */
    private boolean inBurst;
    /**
     * hitCount counts burst shots and missCount counts single shots; each triggers a phase change
     * at 3.
     */
    private int hitCount;
    private int missCount;
    /**
     * 0 or 1, compared against TrafficCar.side; side 1 pairs with a flipped facing and side 0 with
     * an unflipped one.
     */
    private int side;
    /**
     * Passed to steerAround in state 515; nothing in this class assigns it.
     */
    private boolean wantsLeft;
    /**
     * The most recently spawned projectile, steered by tryApproach while the firing animation
     * runs.
     */
    private Projectile effect;
    /**
     * Counts down every tick; a back-off in state 508 only happens once it is negative, then
     * rearms it to 1000.
     */
    private int backOffCooldown;
    /**
     * The car touched while crossing; resolveTarget reads it and clears it.
     */
    private TrafficCar pendingTarget;

    public TrafficBoss(int tx, int tz) {
        super(tx, tz);
        this.lane = 1;
        this.spawnIndex = 0;
        this.target = new int[2];
        this.inBurst = false;
        this.hitCount = 0;
        this.missCount = 0;
        this.side = 1;
        this.setLayer(8, 6);
        this.setTouchMask(32);
        this.applyBoundsFrame(544);
        this.startAnimOnce(544);
        this.setFacingFlipped(true);
        this.setHealth(300);
        this.setFlag(870);
        this.updateLight(tx);
        // The boss starts by heading for the first waypoint of lane 1.
        this.advanceSpawn(LevelScene.current());
    }

    public final int maxHealth() {
        return 300;
    }

    public final int getSortKey() {
        return 185;
    }

    public final int getType() {
        return 3000;
    }

    public final void tick(LevelScene level, int dt) {
        super.tick(level, dt);
        Character hero = level.hero;
        this.stateTimer -= dt;
        this.backOffCooldown -= dt;
        switch (this.state) {
            case 0: {
                // State 0 simply polls planNextMove every tick until it finds something to do.
                this.planNextMove(level);
                break;
            }
            case 500: {
                // While cars remain on its side the boss heads for the waypoint and fires once
                // canMoveIn reports false; with none left it replans.
                if (this.hasTrafficOnSide(level)) {
                    if (!this.canMoveIn(
                            level,
                            dt,
                            this.target[0],
                            this.target[1],
                            0x640000
                    )) {
                        this.fireShot(level);
                    }
                    break;
                }
                this.planNextMove(level);
                return;
            }
            case 4: {
                if (this.isAnimRunning()) break;
                this.startChase(level);
                return;
            }
            case 5: {
                this.applyGravity(level, dt);
                return;
            }
            case 6: {
                if (this.isAnimRunning()) break;
                if (this.health <= 0) {
                    this.startAnimOnce(541);
                    this.setState(8);
                } else {
                    this.startAnimOnce(542);
                    this.setState(7);
                }
                return;
            }
            case 7: {
                if (this.isAnimRunning()) break;
                // After the get-up, with no cars left, the boss dashes if the hero is close and
                // otherwise starts a chase round; while cars remain it returns to the traffic
                // plan.
                if (level.countObjects(14) <= 0) {
                    if (this.isNear(hero, 5242880, 655360)) {
                        this.faceToward(hero);
                        this.startAnimOnce(549);
                        this.setState(511);
                        this.stateTimer = 600;
                        return;
                    }
                    this.startChase(level);
                    return;
                }
                this.planNextMove(level);
                return;
            }
            case 8: {
                if (this.isAnimRunning()) break;
                level.clearObjects();
                level.finishEncounter();
                this.setState(9);
                return;
            }
            case 501: {
                if (!this.hasTrafficOnSide(level)) {
                    this.planNextMove(level);
                    return;
                }
                // Burst aiming: the first and last points of the lane path bound it, the hero's z
                // gives a fraction between their z values, and lerp turns that into an x on the
                // lane. Example: path ends at z 0 and z 100 with the hero at z 25 give a fraction
                // of 0.25, a quarter of the way along x.
                int[] boundsA = Sprite.scratchBoundsA;
                int[] boundsB = Sprite.scratchBoundsB;
                level.computeAnimPosition(boundsA, this.lane, 0);
                level.computeAnimPosition(boundsB, this.lane, level.getAnimLength(this.lane) - 1);
                int spawnX = MathUtil.divFixed(hero.posZ - boundsA[1], boundsB[1] - boundsA[1]);
                spawnX = MathUtil.lerp(boundsA[0], boundsB[0], spawnX);
                if (!this.canMoveIn(level, dt, spawnX, hero.posZ, 0x640000)
                        || Math.abs(hero.posZ - this.posZ) <= 327680) {
                    this.fireShot(level);
                }
                break;
            }
            case 503: {
                if (!this.isAnimRunning()) {
                    // The single shot's animation is over: drop the projectile reference and count
                    // it in finishBurst.
                    this.effect = null;
                    this.finishBurst(level);
                    return;
                }
                this.tryApproach(
                        this.effect,
                        19660800,
                        2621440,
                        0,
                        1 << 4,
                        1 << 1
                );
                break;
            }
            case 504: {
                if (this.isAnimRunning()) {
                    // Each time tryApproach reports true during the burst animation another burst
                    // shot is spawned, raising hitCount.
                    if (this.tryApproach(
                            this.effect,
                            16384000,
                            0,
                            0,
                            1 << 4,
                            1 << 1
                    )) {
                        this.fireShot(level);
                    }
                    break;
                }
                this.effect = null;
                this.finishBurst(level);
                return;
            }
            case 506: {
                // Crossing: move along x while the opposite side still has cars, positive x when
                // not facing right.
                int heading = !this.isFacingRight() ? 0x640000 : -6553600;
                if (this.hasTrafficOpposite(level)) {
                    this.moveWithin(level, dt, heading, 0, 0x640000);
                    break;
                }
                // Once the opposite side is empty, side is set from the facing and the boss
                // replans from there.
                this.side = !this.isFacingRight() ? 0 : 1;
                this.planNextMove(level);
                return;
            }
            case 507: {
                if (!this.isAnimRunning()) {
                    // The touch mask cleared in onContact is restored before the side switch is
                    // resolved.
                    this.setTouchMask(32);
                    this.resolveTarget(level);
                    return;
                }
                // The slide after touching a car carries on along x in the same direction as the
                // crossing.
                int laneX = !this.isFacingRight() ? 11796480 : -11796480;
                this.slideTo(dt, laneX, 0, 11796480);
                break;
            }
            case 508: {
                // Attacks are only considered once the timer set by startChase or state 515 has
                // run out and the boss is in view.
                if (this.stateTimer <= 0 && this.isInViewX(level)) {
                    if (this.isNear(hero, 5242880, 655360)) {
                        this.startAnimOnce(548);
                        this.setState(510);
                        return;
                    }
                    // distX/dist is the cosine of the angle between the line to the hero and the x
                    // axis, so the acos test starts a fan only when the hero lies within turnLimit
                    // of horizontal. Example: a hero level in z gives a fraction of 1, acos 0, and
                    // an attack. The dist > 0 check keeps the division defined.
                    if (this.posZ >= 20971520) {
                        int dist;
                        int distX = Math.abs(hero.posX - this.posX);
                        if ((dist = MathUtil.hypot(distX, hero.posZ - this.posZ)) > 0) {
                            int angle = MathUtil.divFixed(distX, dist);
                            angle = MathUtil.mulFixed(angle, 65536);
                            if (MathUtil.acos(angle) < turnLimit) {
                                this.launchAttack(level);
                                return;
                            }
                        }
                    }
                }
                // When the hero gets close in both axes, the boss is pushed one unit along x away
                // from the hero, at most once per 1000.
                if (this.backOffCooldown < 0
                        && Math.abs(hero.posX - this.posX) < 3276800
                        && Math.abs(hero.posZ - this.posZ) < 1966080) {
                    this.velocityX = hero.posX < this.posX
                            ? 65536
                            : -65536;
                    this.backOffCooldown = 1000;
                }
                this.faceToward(hero);
                this.wander(level, dt, 0x640000);
                break;
            }
            case 509: {
                this.faceToward(hero);
                // A result of 0 means the hero is in reach, so the dash windup starts; otherwise
                // the boss moves in that direction.
                int dir = this.getDirectionTo(hero, 5242880, 655360);
                if (dir == 0) {
                    this.startAnimOnce(548);
                    this.setAnimDelay(196608);
                    this.setState(510);
                    return;
                }
                this.moveInDirection(level, dt, dir, 0x640000);
                break;
            }
            case 511: {
                if (this.stateTimer <= 0) {
                    this.startAnimOnce(547);
                    this.setState(512);
                    return;
                }
                // Reset on every tick of the dash, which lasts the 600 set before entering.
                this.animState = -1;
                int angle = this.applyFacing(13107200);
                this.slideTo(dt, angle, 0, 13107200);
                this.checkCollisions(
                        level,
                        1 << 3 | 1 << 4 | 1 << 5,
                        -1,
                        1 << 1
                );
                break;
            }
            case 512: {
                if (this.isAnimRunning()) break;
                this.startChase(level);
                return;
            }
            case 510: {
                if (this.isAnimRunning()) break;
                this.stateTimer = 600;
                this.startAnimOnce(549);
                this.setState(511);
                return;
            }
            case 513: {
                if (this.isAnimRunning()) {
                    this.tryApproach(
                            this.effect,
                            this.target[0],
                            0,
                            this.target[1],
                            1 << 4,
                            1 << 1
                    );
                    break;
                }
                // When a fan shot's animation ends, the next shot goes out until shotLimit is
                // reached; then the boss rests 1750 before a new chase round.
                if (this.shotCount >= this.shotLimit) {
                    this.startAnimLoop(544);
                    this.setState(514);
                    this.stateTimer = 1750;
                    return;
                }
                this.launchAttack(level);
                return;
            }
            case 514: {
                if (this.stateTimer > 0) break;
                this.startChase(level);
                return;
            }
            case 515: {
                if (this.stateTimer > 0) {
                    this.steerAround(
                            level,
                            dt,
                            hero.posX,
                            hero.posZ,
                            0x640000,
                            this.wantsLeft
                    );
                    break;
                }
                this.setState(508);
                this.stateTimer = 2000;
                break;
            }
            case 520: {
                if (!level.isFlagOpen()) break;
                this.startAnimOnce(545);
                this.setState(521);
                return;
            }
            case 521: {
                if (this.isAnimRunning()) break;
                level.playCue(80);
                // With the timer at 0, state 522 releases the camera on the next tick.
                this.stateTimer = 0;
                this.setState(522);
                return;
            }
            case 522: {
                if (this.stateTimer > 0) break;
                level.focusCamera(null, 13107200);
                level.endCutscene();
                hero.endCutscene();
                this.startChase(level);
                return;
            }
        }
    }

    public final void onBounce(int edge) {
        this.steerBy(edge);
    }

    public final void onPush(int edge) {
        this.steerBy(edge);
    }

    public final boolean isIdleState(int oldState) {
        short st = this.state;
        boolean idle = super.isIdleState(oldState);
        return idle && st != 506 && st != 507 && st != 510 && st != 512 && st != 511;
    }

    public final void render(Graphics g, int mx, int my) {
        super.render(g, mx, my);
    }

    public final boolean canCollide(Sprite other, int type) {
        if (this.damage(AttackInfo.damageOf(type))) {
            LevelScene.current().onEnemyKilled();
            this.setLayer(0, 0);
            this.setFacingFlipped(!other.isFacingRight());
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
            this.faceToward(other);
            this.startAnimOnce(540);
            this.setAnimDelay(32768);
            this.setState(4);
            GameCanvas.addScore(10);
        }
        return true;
    }

    private void beginEvade() {
        this.startAnimLoop(551);
        this.setState(501);
    }

    private void planNextMove(LevelScene level) {
        // The loop reads the first count entries of level.objects as TrafficCar, so type 14
        // objects must sit at the front of that array. Unlike hasTrafficInLane, it also counts
        // cars in state 152, and it stops once both sides are seen.
        int count = level.countObjects(14);
        if (this.hasTrafficInLane(level, 0)
                || this.hasTrafficInLane(level, 1)) {
            boolean onLeft = false;
            boolean onRight = false;
            int i = 0;
            Sprite[] pool = level.objects;
            while (i < count) {
                TrafficCar car = (TrafficCar) pool[i];
                if (car.side == 0) {
                    onLeft = true;
                } else {
                    onRight = true;
                }
                if (onLeft && onRight) break;
                ++i;
            }
            // On side 1 with no cars on side 0: keep following waypoints while a car is ahead,
            // otherwise cross to side 0.
            if (this.side == 1 && !onLeft) {
                if (this.hasTargetAhead(level)) {
                    this.advanceSpawn(level);
                    return;
                }
                this.side = 0;
                this.setFacingFlipped(false);
                this.startAnimLoop(551);
                this.setState(506);
                return;
            }
            if (this.side == 0 && !onRight) {
                if (this.hasTargetAhead(level)) {
                    this.advanceSpawn(level);
                    return;
                }
                this.side = 1;
                this.setFacingFlipped(true);
                this.startAnimLoop(551);
                this.setState(506);
                return;
            }
            // In every other case the side is kept, the facing is set to match it and the boss
            // enters the crossing state, which only moves while the opposite side has cars.
            if (this.side == 1) {
                this.setFacingFlipped(true);
            } else {
                this.setFacingFlipped(false);
            }
            this.startAnimLoop(551);
            this.setState(506);
            return;
        }
        // No cars on either side: an unlocked scene starts the closing cutscene; a locked one
        // parks the boss in state 0 to poll again, unless the cutscene is already waiting.
        if (!level.isSceneLocked()) {
            this.enterFinish();
        } else if (this.state != 520) {
            this.startAnimLoop(544);
            this.setState(0);
        }
    }

    private void resolveTarget(LevelScene level) {
        // A car on the boss's own side just means replanning; a car on the other side makes the
        // boss adopt that side and lane and restart its waypoint walk from index 0 with fresh
        // counters.
        if (this.pendingTarget.side == this.side) {
            this.planNextMove(level);
        } else {
            this.side = this.pendingTarget.side;
            this.lane = this.side;
            this.hitCount = 0;
            this.missCount = 0;
            this.spawnIndex = 0;
            this.advanceSpawn(level);
            this.faceToward(level.hero);
        }
        this.pendingTarget = null;
    }

    private boolean hasTargetAhead(LevelScene level) {
        TrafficCar car = (TrafficCar)level.findObject(
                this,
                14,
                null
        );
        if (car == null) {
            return false;
        }
        // Ahead means right of the boss for a side 0 car and left of the boss for a side 1 car.
        return car.side == 0 && this.posX < car.posX
                || car.side == 1 && this.posX > car.posX;
    }

    private boolean hasTrafficOnSide(LevelScene level) {
        return this.hasTrafficInLane(level, this.side);
    }

    private boolean hasTrafficOpposite(LevelScene level) {
        return this.hasTrafficInLane(level, this.side == 0 ? 1 : 0);
    }

    private boolean hasTrafficInLane(LevelScene level, int lane) {
        int count = level.countObjects(14);
        if (count > 0) {
            Sprite[] pool = level.objects;
            for (int i = 0; i < count; ++i) {
                TrafficCar car = (TrafficCar) pool[i];
                // Cars in state 152 are skipped, so they no longer hold a lane.
                if (car.side != lane || car.state == 152) continue;
                return true;
            }
        }
        return false;
    }

    private void advanceSpawn(LevelScene level) {
        this.startAnimLoop(551);
        this.setState(500);
        // The waypoint is read before the index advances. Example: with a path length of 4 the
        // order is 0, 1, 2, 3, 0.
        level.computeAnimPosition(this.target, this.lane, this.spawnIndex);
        ++this.spawnIndex;
        if (this.spawnIndex >= level.getAnimLength(this.lane)) {
            this.spawnIndex = 0;
        }
    }

    private void startChase(LevelScene level) {
        // 0x640000 is 100 << 16, so the fraction is (100 − health percent) / 100. Full health
        // gives 0 and the lerp's lower end, 3 shots; no health gives 1 and the upper end, 6.
        int angle = 100 - this.healthPercent();
        angle = angle << 16;
        angle = MathUtil.divFixed(angle, 0x640000);
        this.shotCount = 0;
        this.shotLimit = MathUtil.lerp(3, 6, angle);
        this.stateTimer = 2000;
        this.startAnimLoop(551);
        this.setState(508);
        this.randomizeVelocity();
    }

    private void fireShot(LevelScene level) {
        if (this.inBurst) {
            // The burst animation starts only with the first burst shot; later burst shots come
            // from state 504 and just spawn another projectile.
            if (this.hitCount == 0) {
                this.startAnimOnce(538);
                this.initState(504);
            }
            this.effect = (Projectile)level.spawnObject(
                    0,
                    0,
                    0,
                    this.subtype,
                    28,
                    true
            );
            this.effect.clearFlag(2);
            ++this.hitCount;
        } else {
            this.startAnimOnce(537);
            this.initState(503);
            this.effect = (Projectile)level.spawnObject(
                    0,
                    0,
                    0,
                    this.subtype,
                    27,
                    true
            );
            this.effect.clearFlag(2);
            ++this.missCount;
        }
    }

    private void finishBurst(LevelScene level) {
        if (this.inBurst) {
            // A burst ends after 3 shots and the boss replans. A third single shot starts the
            // burst by moving into evade state 501. Otherwise the boss moves on to the next
            // waypoint.
            if (this.hitCount >= 3) {
                this.inBurst = false;
                this.hitCount = 0;
                this.planNextMove(level);
            } else {
                this.fireShot(level);
            }
        } else if (this.missCount >= 3) {
            this.inBurst = true;
            this.missCount = 0;
            this.beginEvade();
        } else {
            this.advanceSpawn(level);
        }
    }

    private void launchAttack(LevelScene level) {
        // spread the shots evenly between -turnLimit and +turnLimit
        int dist = turnLimit << 1;
        // Step = 2·turnLimit / (shotLimit − 1). Example: with 3 shots the step is turnLimit, so
        // shots 0, 1 and 2 aim at −turnLimit, 0 and +turnLimit.
        dist = MathUtil.divFixed(dist, this.shotLimit - 1 << 16);
        int angle = this.shotCount << 16;
        angle = MathUtil.mulFixed(angle, dist);
        angle -= turnLimit;
        // The chosen angle becomes an offset of length 11796480 that state 513 passes to
        // tryApproach.
        this.target[0] = MathUtil.mulFixed(MathUtil.cos(angle), 11796480);
        this.target[1] = MathUtil.mulFixed(MathUtil.sin(angle), 11796480);
        this.effect = (Projectile)level.spawnObject(
                0,
                0,
                0,
                this.subtype,
                39,
                true
        );
        this.effect.clearFlag(2);
        this.startAnimOnce(539);
        this.setAnimDelay(98304);
        this.initState(513);
        // Incremented after aiming, so the first shot of each round sits at −turnLimit.
        this.shotCount = this.shotCount + 1;
    }

    private void knockBack() {
        // The push goes against the facing with a vertical lift; applyGravity ends it once posY
        // falls below -1966080.
        int vx = this.applyFacing(-5242880);
        this.setPrevOffset(vx, 19660800, 0);
        this.startAnimOnce(535);
        this.initState(5);
    }

    private void applyGravity(LevelScene level, int dt) {
        this.moveSteps(level, 0, -58982400, 0);
        if (this.posY < -1966080) {
            this.land();
        }
    }

    private void land() {
        this.posY = 0;
        // The landing keeps a quarter of the horizontal push and no lift.
        int vx = this.applyFacing(-5242880) >> 2;
        this.setPrevOffset(vx, 0, 0);
        this.startAnimOnce(543);
        this.setState(6);
    }

    private void steerBy(int backdrop) {
        // Edges only steer the boss during the chase state 508.
        if (this.state != 508) {
            return;
        }
        switch (backdrop) {
            case 0: {
                // On edges 0 and 1 a nearby hero triggers the dash windup; otherwise the boss is
                // sent one unit along x, and edges 2 and 3 send it one unit along y.
                if (this.isNear(Sprite.getRenderer(), 5242880, 655360)) {
                    this.startAnimOnce(549);
                    this.setState(510);
                    return;
                }
                this.velocityX = 65536;
                this.velocityY = 0;
                break;
            }
            case 1: {
                if (this.isNear(Sprite.getRenderer(), 5242880, 655360)) {
                    this.startAnimOnce(549);
                    this.setState(510);
                    return;
                }
                this.velocityX = -65536;
                this.velocityY = 0;
                break;
            }
            case 2: {
                this.velocityX = 0;
                this.velocityY = 65536;
                break;
            }
            case 3: {
                this.velocityX = 0;
                this.velocityY = -65536;
            }
        }
    }

    public final void onContact(Sprite other, int edge) {
        // Only a contact during the crossing counts; touches are switched off until the slide
        // animation ends.
        if (this.state == 506) {
            this.startAnimOnce(550);
            this.setState(507);
            this.setTouchMask(0);
            this.pendingTarget = (TrafficCar)other;
            return;
        }
    }

    private void enterFinish() {
        LevelScene level = LevelScene.current();
        level.startCutscene(true);
        level.hero.beginCutscene();
        level.focusCamera(this, 13107200);
        // State 520 waits for isFlagOpen, then plays animation 545 and cue 80 before the chase
        // begins.
        this.setState(520);
        this.faceToward(level.hero);
    }
}
