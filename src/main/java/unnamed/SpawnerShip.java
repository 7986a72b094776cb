/*
 * Runs a second boss as a tick-driven state machine in which an expired idle timer, the end of a
 * stagger and some walking outcomes all lead into retreatSequence. retreatSequence cycles through
 * up to three minion bursts, then one intro or reposition step, then a counter reset. A burst (812
 * to 814) spawns minion projectiles and steers each one to a target point until burstLimit is
 * reached, and that limit grows as health falls. Between bursts the boss walks toward the hero
 * (815). After being staggered it can ram the hero at close range (810). A push or bounce while
 * walking makes it sidestep (816) and then restore the saved state. The first intro (820 to 822)
 * runs as a cutscene, plays musicId and then sets it to -1, so later passes take the shorter 808
 * route.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Boss that launches minions at the hero and rams when close
public final class SpawnerShip extends MovingActor {

    /**
     * The constructor ends in prepareDrop, so the first tick already runs the walking state 815.
     */
    public SpawnerShip(int tx, int ty) {
        super(tx, ty);
        startAnimOnce(372);
        setFacingFlipped(true);
        setLayer(8, 6);
        applyBoundsFrame(372);
        setHealth(450);
        setFlag(870);
        updateLight(tx);
        prepareDrop();
    }

    @Override
    public int maxHealth() { return 450; }

    public void render(Graphics g, int cx, int sx) {
        super.render(g, cx, sx);
    }

    @Override
    public int getSortKey() { return 182; }

    @Override
    public int getType() { return 0x0FA0; }

    @Override
    public void tick(LevelScene lvl, int dt) {
        super.tick(lvl, dt);
        Character p = lvl.hero;
        // Both countdowns drop in every state. ramCooldown gates tryRam, and phaseTimer is read by
        // states 0, 807, 816 and 822.
        ramCooldown -= dt;
        phaseTimer -= dt;

        switch (state) {
            case 0:
                if (phaseTimer <= 0) {
                    retreatSequence();
                } else {
                    return;
                }
                break;
            case 4:
                if (!isAnimRunning()) {
                    retreatSequence();
                } else {
                    return;
                }
                break;
            case 5: {
                applyGravity(lvl, dt);
                return;
            }
            // A dead boss moves straight to state 8 without starting an animation here. Otherwise
            // it plays the get-up animation 370, and then state 7 rams a hero in range or calls
            // retreatSequence.
            case 6:
                if (!isAnimRunning()) {
                    if (health <= 0) {
                        setState(8);
                        return;
                    }
                    startAnimOnce(370);
                    setState(7);
                    return;
                }
                return;
            case 7:
                if (!isAnimRunning()) {
                    if (isNear(p, 5242880, 1310720)) {
                        startAnimOnce(356);
                        initState(810);
                    } else {
                        retreatSequence();
                    }
                    return;
                }
                return;
            case 8:
                if (!isAnimRunning()) {
                    lvl.clearObjects();
                    lvl.finishEncounter();
                    setState(9);
                    return;
                }
                return;
            case 804: {
                int region = getRegionOfRect(p.posX, ((Sprite) p).posZ, 3276800, 5242880, 0, 655360);
                // The boss warns instead of walking when the hero is already inside the region box
                // or isPlayerAhead holds.
                if (region == 0 || isPlayerAhead(p)) {
                    warn();
                    return;
                } else {
                    moveInDirection(lvl, dt, region, 4587520);
                    return;
                }
            }
            case 805:
                if (!isAnimRunning()) {
                    // After the warning animation the boss loops animation 359 in 807 for 3000 and
                    // then walks again. canCollide ignores staggers during 807.
                    phaseTimer = 3000;
                    startAnimLoop(359);
                    setState(807);
                } else {
                    checkCollisions(lvl, 50, -1, 2);
                }
                return;
            case 806:
                if (!isAnimRunning()) {
                    prepareDrop();
                    return;
                }
                return;
            case 807:
                if (phaseTimer <= 0) {
                    prepareDrop();
                    return;
                }
                return;
            case 808:
                if (!isAnimRunning()) {
                    startAnimLoop(374);
                    // This is the shorter route used after the intro: one animation 373, then the
                    // approach state 804.
                    initState(804);
                    return;
                }
                return;
            case 810:
                if (!isAnimRunning()) {
                    idleFor(1000);
                    return;
                }
                // Collisions are checked only while the ram animation plays. Once it ends, the
                // boss idles for 1000.
                checkCollisions(lvl, 49, -1, 2);
                return;
            case 812:
                if (!isAnimRunning()) {
                    startAnimOnce(365);
                    initState(813);
                    // The first minion of a burst is spawned here with attackTimer still 0, which
                    // places its target at the low end of the Z spread.
                    spawnMinion(lvl);
                    return;
                }
                return;
            case 813:
                if (!isAnimRunning()) {
                    // At each loop of animation 365 the boss closes the burst (814) if the limit
                    // is reached. Otherwise it may ram, and it then spawns a minion only when
                    // isSameSide is false and replays the animation.
                    if (attackTimer >= burstLimit) {
                        startAnimOnce(364);
                        setState(814);
                    } else if (tryRam(p)) {
                        return;
                    } else {
                        if (!isSameSide(

                                p)) {
                            faceToward(p);
                            spawnMinion(lvl);
                        }
                        startAnimOnce(365);
                    }
                    return;
                } else if (tryApproachTimed(minion, spawnX, spawnY, 26214, -65536000, 16, 2) && ++attackTimer < burstLimit) {
                    spawnMinion(lvl);
                    return;
                } else {
                    return;
                }
            case 814:
                if (!isAnimRunning()) {
                    prepareDrop();
                    return;
                }
                return;
            case 815:
                if (tryRam(p)) {
                    return;
                }
                // Ramming is tried first. When the hero lies outside the larger region box (region
                // 0), the walk ends in retreatSequence.
                int region = getRegionOfRect(p.posX, ((Sprite) p).posZ, 6553600, 9830400, 1638400, 2457600);
                if (region == 0) {
                    retreatSequence();
                } else {
                    faceToward(p);
                    moveInDirection(lvl, dt, region, 4587520);
                }
                return;
            case 816:
                if (phaseTimer <= 0) {
                    // When the timer expires, the saved state comes back. Any saved state other
                    // than 804 is replaced by prepareDrop, which restarts the walk.
                    restoreState();
                    if (state != 804) {
                        prepareDrop();
                        return;
                    }
                    return;
                }
                faceToward(p);
                int heroX = p.posX;
                int heroZ = ((Sprite) p).posZ;
                // The boss slides toward a point dodgeOffset to one side of the hero. If
                // canSlideAlong fails, it goes back to the walk 815 without restoring the saved
                // state.
                if (!canSlideAlong(lvl, dt, heroX + dodgeOffset, heroZ, p.posX, heroZ, 6553600, 4587520)) {
                    setState(815);
                    return;
                } else {
                    return;
                }
            case 820:
                if (lvl.isFlagOpen()) {
                    startAnimOnce(373);
                    setState(821);
                    return;
                }
                return;
            case 821:
                if (!isAnimRunning()) {
                    lvl.playCue(musicId);
                    musicId = -1;
                    // phaseTimer is set to 0 so that state 822 runs its exit on the very next
                    // tick.
                    phaseTimer = 0;
                    setState(822);
                    return;
                }
                return;
            case 822:
                if (phaseTimer <= 0) {
                    lvl.focusCamera((Sprite) null, 13107200);
                    lvl.endCutscene();
                    p.endCutscene();
                    startAnimLoop(374);
                    initState(804);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * attackTimer counts the minions that have reached their target in the current burst.
     * spawnKind alternates between 33 and 43. spawnCount and idleCount drive retreatSequence.
     * aggression counts staggers since the last knockdown. musicId becomes -1 after the intro has
     * played.
     */
    private int attackTimer;
    private int spawnKind;
    private int burstLimit;
    public Projectile minion;
    private int spawnX;
    private int spawnY;
    private int spawnCount;
    private int idleCount;
    private int aggression;
    private int musicId = 82;
    private int ramCooldown;
    private int phaseTimer;
    private int dodgeOffset;

    private void idleFor(int t) {
        phaseTimer = t;
        startAnimLoop(372);
        setState(0);
    }

    private void retreatSequence() {
        Character p = Sprite.getRenderer();
        faceToward(p);
        if (spawnCount < 3) {
            attackTimer = 0;
            int phase = 2;
            // burstLimit depends on health. For example, 70 percent gives 2, 50 percent gives 4
            // and 20 percent gives 6.
            if (healthPercent() <= 66) {
                if (healthPercent() <= 33) {
                    phase = 6;
                } else {
                    phase = 4;
                }
            }
            burstLimit = phase;

            spawnKind = 33;
            startAnimOnce(366);
            setState(812);
            ++spawnCount;
        } else if (idleCount < 1) {
            if (musicId == -1) {
                startAnimOnce(373);
                setState(808);
            } else {
                enterBattle();
            }
            ++idleCount;
        } else {
            spawnCount = 0;
            idleCount = 0;
        }
    }

    private boolean tryRam(Character p) {
        // A ram needs the hero inside the near box, at least one stagger since the last knockdown,
        // and an expired cooldown. Each stagger sets the cooldown to 2000.
        if (isNear(p, 5242880, 1310720) && aggression > 0 && ramCooldown <= 0) {
            faceToward(p);
            startAnimOnce(356);
            initState(810);
            return true;
        } else {
            return false;
        }
    }

    private boolean isPlayerAhead(Character p) {
        int dx = p.posX - posX;
        int dz = ((Sprite) p).posZ - posZ;
        // True when the hero is within 5242880 in X and under 655360 in Z and their Z input points
        // toward the boss. For example, a negative dz with positive input counts.
        return Math.abs(dx) <= 5242880 && Math.abs(dz) < 655360 && (dz < 0 && p.inputVelocityZ() > 0 || dz > 0 && p.inputVelocityZ() < 0);
    }

    private void warn() {
        startAnimOnce(361);
        setAnimDelay(78643);
        setState(805);
    }

    private void prepareDrop() {
        phaseTimer = 2000;
        startAnimLoop(375);
        setState(815);
    }

    private void spawnMinion(LevelScene lvl) {
        minion = (Projectile) lvl.spawnObject(0, 0, 0, ((Sprite) this).subtype, spawnKind, true);
        minion.clearFlag(2);
        spawnKind = (spawnKind == 33) ? 43 : 33;
        // The target X lies a random 5242880 to 7864320 ahead of the boss in the direction it
        // faces.
        spawnX = posX + applyFacing(randomBetween(5242880, 7864320));
        // half is half the total Z spread of the burst, and each minion's target sits attackTimer
        // steps of 2621440 past the low end. With a burstLimit of 4, half is 3932160, so the
        // targets run from posZ minus 3932160 up to posZ plus 3932160.
        int half = MathUtil.mulFixed(burstLimit - 1 << 16, 2621440) >> 1;
        spawnY = posZ - half + MathUtil.mulFixed(attackTimer << 16, 2621440);
    }

    @Override
    public boolean isIdleState(int action) {
        short s = state;
        // Beyond the base rule, the boss is not idle while ramming, warning, approaching or
        // playing the 808 animation.
        return super.isIdleState(action) && s != 810 && s != 808 && s != 804 && s != 805;
    }

    /**
     * There are three outcomes. A lethal hit starts the knockback and awards points. A knockdown
     * adds 30 and zeroes aggression, which disables ramming. Any other hit adds 10 and, outside
     * state 807, staggers the boss, increments aggression and sets ramCooldown to 2000. The method
     * returns true in every case.
     */
    @Override
    public boolean canCollide(Sprite cr, int data) {
        if (damage(AttackInfo.damageOf(data))) {
            LevelScene s = LevelScene.current();
            s.onEnemyKilled();
            setLayer(0, 0);
            if (data == 10) {
                faceToward(cr);
            } else {
                setFacingFlipped(cr.isFacingRight() ^ true);
            }

            knockBack();
            GameCanvas.awardPoints(this);
        } else if (AttackInfo.knocksDown(data)) {
            setFacingFlipped(cr.isFacingRight() ^ true);
            knockBack();
            GameCanvas.addScore(30);
            aggression = 0;
        } else {
            if (state != 807) {
                faceToward(cr);
                startAnimOnce(367);
                setState(4);
                ++aggression;
                ramCooldown = 2000;
            }

            GameCanvas.addScore(10);
        }

        return true;
    }

    private void knockBack() {
        int vx = applyFacing(-5242880);
        setPrevOffset(vx, 19660800, 0);
        startAnimOnce(368);
        initState(5);
    }

    private void applyGravity(LevelScene lvl, int dt) {
        // The fall works as in the other boss. Each tick moves the boss by a fixed downward step,
        // and landing snaps posY to 0 once it drops below -1966080.
        moveSteps(lvl, 0, -58982400, 0);
        if (posY < -1966080) {
            land();
        }
    }

    private void land() {
        posY = 0;
        int vx = applyFacing(-5242880) >> 2;
        setPrevOffset(vx, 0, 0);
        startAnimOnce(369);
        setState(6);
    }

    public void onPush(int data) {
        reactToContact(data);
    }

    public void onBounce(int data) {
        reactToContact(data);
    }

    private void reactToContact(int data) {
        // Contact matters only while walking (815) or approaching (804). The current state is
        // saved for restoreState. The sign of dodgeOffset follows which side of the boss the hero
        // is on.
        if (state == 815 || state == 804) {
            saveState();
            setState(816);
            phaseTimer = 2000;
            dodgeOffset = (Sprite.getRenderer().posX >= posX) ? 6553600 : -6553600;
        }
    }

    private void enterBattle() {
        LevelScene lvl = LevelScene.current();
        // Starts the level cutscene and the hero's cutscene and locks the camera on the boss.
        // State 820 then waits for lvl.isFlagOpen before the intro animation.
        lvl.startCutscene(true);
        lvl.hero.beginCutscene();
        lvl.focusCamera(this, 13107200);
        setState(820);
        faceToward(lvl.hero);
    }
}
