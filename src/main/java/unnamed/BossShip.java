/*
 * Runs a boss enemy as a numeric state machine that advances once per tick. Each tick it first
 * works out which wall line of the tile map the boss and the hero each touch, counts down one
 * shared timer and then acts on the current state. When the idle timer runs out, chooseAttack
 * picks a movement state from those sides. Movement states end in startWindup, and the windup,
 * burst and fire states (500 to 506) play one-shot animations and spawn projectiles. canCollide
 * turns hits into death, knockdown (states 5 then 6) or stagger (state 4). Below half health a
 * staggered boss that is not yet enraged runs a scripted dive cutscene (550 to 554) that ends by
 * setting enraged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BossShip extends MovingActor {

    /**
     * Because selfSide and heroSide still hold 0 when chooseAttack runs here and setTimerAndIdle
     * has just set state 0, chooseAttack takes its first same-side branch and the boss starts in
     * state 510 with a timer of 800.
     */
    public BossShip(int tx, int ty) {
        super(tx, ty);
        setHealth(500);
        setLayer(8, 6);
        applyBoundsFrame(220);
        setTimerAndIdle(0);
        setFacingFlipped(true);
        setFlag(870);
        updateLight(tx);
        proj = 0;
        np = 0;
        // eight shot directions spread around a full circle
        int i = MathUtil.divFixed(411775, 524288);
        int ang = 0;
        for (int j = 0; j < 8; j++) {
            shotVelX[j] = MathUtil.mulFixed(MathUtil.sin(ang), 16384000);
            shotVelZ[j] = MathUtil.mulFixed(MathUtil.cos(ang), 16384000);
            ang += i;
        }

        chooseAttack(LevelScene.current(), Sprite.getRenderer());
    }

    @Override
    public int maxHealth() {
        return 500;
    }

    @Override
    public int getSortKey() {
        return 178;
    }

    public void render(Graphics g, int cx, int sx) {
        super.render(g, cx, sx);
    }

    @Override
    public int getType() {
        return 0x1770 | 0;
    }

    // Boss state machine
    public void tick(LevelScene lvl, int dt) {
        // The shared base update runs before any boss logic, so the states below read animation
        // and position values from this frame.
        super.tick(lvl, dt);
        Character p = lvl.hero;
        // Sides are recomputed on every tick because chooseAttack and states 507, 508 and 511
        // decide from selfSide, heroSide and targetSide.
        computeSides(lvl, p);
        // The timer drops in every state, so states that set it (510, 511, 512, 552, 554 and idle)
        // only compare it and never decrement it themselves.
        timer -= dt;
        int s = state;

        switch (s) {
            case 0:
                if (timer <= 0) {
                    chooseAttack(lvl, p);
                    return;
                } else {
                    faceToward(p);
                    return;
                }

            // Stagger recovery begins when the hit animation ends. tryEvade may take over with the
            // dive. Otherwise, when np equals exactly 3, the boss counters at once with a windup
            // that fires nothing (501). Any other count makes it pick a fresh attack.
            case 4:
                if (isAnimRunning())
                    break;
                if (tryEvade(lvl, p))
                    break;
                if (np == 3) {
                    startWindup(true);
                } else {
                    chooseAttack(lvl, p);
                }
                break;

            // This state is entered from knockBack. applyGravity moves the boss down and hands it
            // to state 6 once it is low enough.
            case 5:
                applyGravity(lvl, dt);
                return;

            // The landing animation has finished. A dead boss plays its death animation (8). If
            // the hero is inside the isNear box, the boss answers with the counter swipe state
            // 505. Otherwise it gets up (7).
            case 6:
                if (!isAnimRunning()) {
                    if (health <= 0) {
                        startAnimOnce(212);
                        setState(8);
                    } else if (isNear(p, 6553600, 3276800)) {
                        startAnimOnce(224);
                        setState(505);
                    } else {
                        startAnimOnce(218);
                        setState(7);
                    }
                    return;
                }
                break;

            case 7:
                if (isAnimRunning())
                    break;
                if (tryEvade(lvl, p))
                    break;
                setTimerAndIdle(0);
                break;

            // State 9 has no case, so once the encounter is finished every later tick falls to
            // default and does nothing.
            case 8:
                if (!isAnimRunning()) {
                    lvl.clearObjects();
                    lvl.finishEncounter();
                    setState(9);
                    break;
                }
                break;

            case 500: // fire phase spawn -> wait for anim then shoot
                if (isAnimRunning()) {
                    // While the windup animation plays, the boss keeps testing collisions with
                    // attack value 42, so the windup itself can hurt the hero.
                    checkCollisions(lvl, 42, -1, 2);
                    return;
                }
                faceToward(p);
                launchBurst();
                // launchBurst has already moved the boss to 502 and counted the burst in proj.
                // Resetting np here means the three-stagger counter in state 4 starts over after
                // every shot.
                np = 0;
                return;

            // This windup was started with skipBurst true and launches nothing. The rest is 1500
            // when flag 16384, the flag state 506 raises after spawning shots, is set, and 300
            // otherwise.
            case 501:
                if (isAnimRunning()) {
                    checkCollisions(lvl, 42, -1, 2);
                    return;
                }
                if (hasFlag(16384)) {
                    setTimerAndIdle(1500);
                } else {
                    setTimerAndIdle(300);
                }
                break;

            case 502:
                if (isAnimRunning()) {
                    // An enraged burst collides with attack value 41 and a normal one with 40.
                    // Afterwards the recovery animation 222 runs in state 503.
                    checkCollisions(lvl, enraged ? 41 : 40, -1, 2);
                    return;
                }
                startAnimOnce(222);
                setState(503);
                return;

            case 503:
                if (isAnimRunning())
                    break;
                // proj counts launchBurst calls, so the third burst reaches 3. An enraged boss
                // then starts the two-volley fire phase. A normal boss clears proj and rests for
                // 3000.
                if (proj >= 3) {
                    if (enraged) {
                        volley = 0;
                        startAnimOnce(225);
                        setAnimDelay(108789);
                        initState(506);
                    } else {
                        proj = 0;
                        setTimerAndIdle(3000);
                    }
                } else if (hasFlag(16384)) {
                    setTimerAndIdle(1500);
                } else {
                    chooseAttack(lvl, p);
                }
                return;

            case 504: // anim done -> idle with enraged=true
                if (isAnimRunning()) {
                    break;
                } else {
                    enraged = true;
                    setTimerAndIdle(0);
                    return;
                }

            case 505:
                if (isAnimRunning()) {
                    checkCollisions(lvl, 40, -1, 2);
                    return;
                }
                if (tryEvade(lvl, p)) {
                    break;
                }
                setTimerAndIdle(0);
                break;

            case 506: // rapid rage fire phase
                if (!isAnimRunning()) {
                    // volley counts finished fire animations. When the first ends, volley is 1 and
                    // the animation replays. When the second ends, volley is 2, both counters are
                    // cleared and the boss rests for 3000.
                    volley++;
                    if (volley < 2) {
                        startAnimOnce(225);
                        setAnimDelay(108789);
                        initState(506);
                    } else {
                        volley = 0;
                        proj = 0;
                        setTimerAndIdle(3000);
                    }
                } else if (!hasFlag(16384)) {
                    int[] bounds = Sprite.scratchBoundsB;
                    if (checkFrameBoxDefault(bounds, 1)) {
                        spawnShots(lvl, volley, bounds);
                        setFlag(16384);
                    }
                }
                return;

            case 507: { // horizontal chase toward fixed wall
                // Side 1 walks to a point 6553600 inside the left bound at the hero's previous Z,
                // and side 2 mirrors this on the right. When canMoveIn returns false, the boss
                // winds up to fire unless the hero's previous X lies within 3932160 of the far
                // bound, in which case it idles for 1200.
                if (selfSide == 1) {
                    setFacingFlipped(false);
                    int i = lvl.leftBound() + 6553600;
                    int j = p.prevZ;
                    if (!canMoveIn(lvl, dt, i, j, 5898240)) {
                        int k = p.prevX;
                        if (k < lvl.rightBound() - 3932160) {
                            startWindup(false);
                        } else {
                            setTimerAndIdle(1200);
                        }
                    }
                } else if (selfSide == 2) {
                    setFacingFlipped(true);
                    int i = lvl.rightBound() - 6553600;
                    int j = p.prevZ;
                    if (!canMoveIn(lvl, dt, i, j, 5898240)) {
                        int k = p.prevX;
                        if (k > lvl.leftBound() + 3932160) {
                            startWindup(false);
                        } else {
                            setTimerAndIdle(1200);
                        }
                    }
                } else {
                    chooseAttack(lvl, p);
                }
                return;
            }

            case 508: // move toward the chosen side
                // Arrival is judged by the side classification, not by reaching destX. When the
                // hero is on the other side the boss takes the wall chase 507, and when the hero
                // is on the same side it closes in (509).
                if (selfSide == targetSide) {
                    if (selfSide != heroSide) {
                        setState(507);
                    } else {
                        setState(509);
                    }
                } else {
                    faceToward(p);
                    canMoveIn(lvl, dt, destX, destZ, 5898240);
                }
                return;

            case 509: { // close in on the hero before windup
                if (!isNear(p, 2621440, 655360)) {
                    int i = getDirectionTo(p, 2621440, 655360);
                    moveInDirection(lvl, dt, i, 5898240);
                    return;
                }
                startWindup(true);
                return;
            }

            case 510: // horizontal chase until the timer runs out
                if (timer <= 0) {
                    if (isNear(p, 6553600, 1310720)) {
                        startWindup(false);
                    } else {
                        chooseAttack(lvl, p);
                    }
                } else {
                    faceToward(p);
                    int i = p.posX;
                    // The target is 6553600 to the boss's side of the hero. For example, a hero
                    // left of the boss gives a positive offset, so the boss stops to the hero's
                    // right instead of walking through them.
                    int j = i < posX ? 6553600 : -6553600;
                    int k = ((Sprite) p).posZ;
                    if (!canMoveIn(lvl, dt, i + j, k, 5898240)) {
                        // A blocked or finished move only leads to a windup while isInView holds.
                        // Otherwise the boss keeps chasing until the timer expires.
                        if (isInView(lvl)) {
                            startWindup(false);
                        }
                    }
                }
                return;

            case 511:
                // While the boss touches either wall it keeps walking to destX no matter what the
                // timer says. The timer can only end this state once selfSide is 0.
                if (selfSide != 0) {
                    faceToward(p);
                    canMoveIn(lvl, dt, destX, destZ, 5898240);
                } else if (timer <= 0) {
                    chooseAttack(lvl, p);
                } else {
                    faceToward(p);
                    canMoveIn(lvl, dt, destX, destZ, 5898240);
                }
                return;

            case 512:
                if (timer <= 0) {
                    chooseAttack(lvl, p);
                } else {
                    faceToward(p);
                    int nx = p.posX + destX;
                    int nz = ((Sprite) p).posZ + destZ;
                    // The target is the hero's position plus the offsets chosen by startStrafe.
                    // When canSlideAlong returns false, the boss picks a new attack before the
                    // timer runs out.
                    if (!canSlideAlong(lvl, dt, nx, nz, p.posX, ((Sprite) p).posZ, 2621440, 5898240)) {
                        chooseAttack(lvl, p);
                    }
                }
                return;

            case 550:
                // The boss walks to diveX at its current Z. When canMoveIn returns false it loops
                // idle animation 220 and waits in 551 for the hero's walk to finish, which
                // isWaiting reports.
                if (!canMoveIn(lvl, dt, diveX, posZ, 5898240)) {
                    startAnimLoop(220);
                    setState(551);
                    return;
                }
                break;

            case 551:
                if (p.isWaiting()) {
                    // Setting the timer to 500 here gives a short pause in 552 before the rise
                    // animation 216. After that, 553 plays the cue and the hero's script animation
                    // before 554 calls enterRage.
                    timer = 500;
                    setState(552);
                    return;
                }
                break;

            case 552:
                if (timer < 0) {
                    startAnimOnce(216);
                    setState(553);
                    return;
                }
                break;
            case 553:
                if (isAnimRunning())
                    break;
                lvl.playCue(88);
                startAnimLoop(213);
                setState(554);
                p.playScriptAnim(165);
                return;

            case 554:
                if (timer >= 0)
                    return;
                enterRage(lvl, p);
                return;

            default:
                return;
        }
    }

    /**
     * The boss counts as idle only if the base rule agrees and it is not in the windup 500, the
     * counter 505, state 504 or any dive state from 550 up.
     */
    public boolean isIdleState(int action) {
        short s = state;
        if (!super.isIdleState(action)) {
            return false;
        } else {
            return s != 504 && s != 500 && s != 505 && s < 550;
        }
    }

    /**
     * There are three outcomes. Damage that kills starts the knockback and awards points. A
     * knockdown hit knocks the boss back and adds 30. Any other hit staggers it into state 4, adds
     * 10 and increments np. A hit during the fire phase 506 also clears proj. The method returns
     * true in every case.
     */
    public boolean canCollide(Sprite cr, int data) {
        if (damage(AttackInfo.damageOf(data))) {
            LevelScene s = LevelScene.current();
            s.onEnemyKilled();
            setLayer(0, 0);
            setFacingFlipped(!cr.isFacingRight());
            knockBack();
            GameCanvas.awardPoints(this);
        } else if (AttackInfo.knocksDown(data)) {
            // For data 10 the boss turns toward the attacker. Otherwise it takes the opposite of
            // the attacker's facing.
            if (data == 10) {
                faceToward(cr);
            } else {
                setFacingFlipped(cr.isFacingRight() ^ true);
            }

            knockBack();
            GameCanvas.addScore(30);
        } else {
            faceToward(cr);
            ++np;
            if (this.state == 506) {
                this.proj = 0;
            }

            startAnimOnce(211);
            setState(4);
            GameCanvas.addScore(10);
        }

        return true;
    }

    public void onCollide(Sprite cr) {
    }

    public void onPush(int data) {
        reactToContact(data);
    }

    public void onBounce(int data) {
        reactToContact(data);
    }

    /**
     * Contact during the dive walk (550) ends the walk just as arrival would. In 508, data 0 on
     * side 2 or data 1 on side 1 makes the boss re-pick its attack, data 2 starts a strafe, and
     * anything else is ignored. In 510, data 3 triggers a windup and any other value starts a
     * strafe.
     */
    private void reactToContact(int data) {
        short s = state;

        if (s == 550) {
            startAnimLoop(220);
            setState(551);
        }

        if (s == 508) {
            if (data != 0 || selfSide != 2) {
                if (data == 1 && selfSide == 1) {
                    ;
                } else {
                    if (data == 2) {
                        startStrafe();
                    }

                    return;
                }
            }

            LevelScene ls = LevelScene.current();
            chooseAttack(ls, ls.hero);
        } else {
            if (s == 510) {
                if (data == 3) {
                    startWindup(false);
                } else {
                    startStrafe();
                }
            }

        }
    }

    /**
     * The sign of destX follows which side of the boss the hero is on. destZ is +655360 while
     * isTimeBefore(50) holds and -655360 otherwise. State 512 then follows the hero at that offset
     * for 1200.
     */
    private void startStrafe() {
        Character p = Sprite.getRenderer();
        int dx = p.posX;
        destX = dx >= posX ? 2621440 : -2621440;
        int tp = 655360;
        if (!isTimeBefore(50)) {
            tp = -655360;
        }

        destZ = tp;
        timer = 1200;
        setState(512);
    }

    /**
     * volley counts fire animations in 506, proj counts bursts and np counts staggers since the
     * last shot. enraged switches animation sets and collision values. shotVelX and shotVelZ hold
     * the precomputed directions, diveX holds the dive target, and timer is the countdown every
     * state shares.
     */
    private int volley;
    private int proj;
    private int np;
    private boolean enraged = false;
    private int[] shotVelX = new int[8];
    private int[] shotVelZ = new int[8];
    private int diveX;
    private int timer;

    /**
     * Passing true goes to 501, a windup that fires nothing. Passing false goes to 500, which
     * calls launchBurst when its animation ends.
     */
    private void startWindup(boolean skipBurst) {
        if (enraged) {
            startAnimOnce(215);
        } else {
            startAnimOnce(223);
        }

        if (skipBurst) {
            initState(501);
        } else {
            initState(500);
        }
    }

    private void dive(LevelScene lvl, Character p) {
        lvl.startCutscene(false);
        p.beginCutscene();
        lvl.focusCamera(this, 13107200);
        faceToward(p);
        // diveX is clamped to lie at least 3276800 inside each bound. For example, posX equal to
        // the left bound plus 1000000 gives a diveX of the left bound plus 3276800.
        if (posX < lvl.leftBound() + 3276800) {
            diveX = lvl.leftBound() + 3276800;
        } else if (posX > lvl.rightBound() - 3276800) {
            diveX = lvl.rightBound() - 3276800;
        } else {
            diveX = posX;
        }

        p.walkToX(diveX);
        startAnimLoop(227);
        setState(550);
    }

    /**
     * Setting the idle timer to 0 makes the next tick in state 0 call chooseAttack straight away
     * with the new rage animations.
     */
    private void enterRage(LevelScene lvl, Character p) {
        enraged = true;
        lvl.endCutscene();
        p.endCutscene();
        lvl.focusCamera((Sprite) null, 13107200);
        setTimerAndIdle(0);
    }

    private int selfSide;
    private int heroSide;
    private int targetSide;
    private int destX;
    private int destZ;

    private void chooseAttack(LevelScene lvl, Character p) {
        // When the boss and hero are at opposite walls, the boss takes the wall chase. When both
        // are in the middle (0) and the boss is not already in 510, it takes the timed chase with
        // 800. Otherwise, on the same side, isTimeBefore(60) chooses between closing in (509) and
        // walking to a random X for 1000 (511).
        if (selfSide == 1 && heroSide == 2 || selfSide == 2 && heroSide == 1) {
            setState(507);
        } else if (selfSide == heroSide) {
            if (selfSide == 0 && state != 510) {
                setState(510);
                timer = 800;
            } else if (isTimeBefore(60)) {
                setState(509);
            } else {
                setState(511);
                timer = 1000;
                destX = randomBetween(lvl.leftBound(), lvl.rightBound());
                destZ = posZ;
            }
        } else if (selfSide == 0) {
            setState(508);
            targetSide = posX < 11796480 ? 1 : 2;
            destZ = 0;
            if (targetSide == 1) {
                destX = lvl.leftBound() + randomBetween(0, 6553600);
            } else {
                destX = lvl.rightBound() - randomBetween(0, 6553600);
            }
        } else {
            setState(511);
            timer = 1000;
            destX = randomBetween(lvl.leftBound(), lvl.rightBound());
            destZ = posZ;
        }
        idleAnim();
    }

    private void computeSides(LevelScene lvl, Character p) {
        TileMap map = lvl.map;
        // Both scratch arrays are shared through Sprite, so their contents hold only until the
        // next user of those arrays overwrites them.
        int[] mb = Sprite.scratchBoundsA;
        int[] pb = Sprite.scratchBoundsB;
        this.getBoundsRounded(mb);
        p.getBoundsRounded(pb);
        selfSide = this.classifySide(map, mb);
        heroSide = this.classifySide(map, pb);
    }

    private int classifySide(TileMap map, int[] bb) {
        // Direction 4 is tested first, so a box that hits both lines is classified as 1.
        return this.hitTestLine(map, bb, 4) ? 1 : (this.hitTestLine(map, bb, 2) ? 2 : 0);
    }

    private boolean hitTestLine(TileMap map, int[] b, int dir) {
        return map.hitTest(b[0], b[2], b[1], b[3] - b[2], dir);
    }

    /**
     * Returns true only when it has just started the dive, so callers in states 4, 7 and 505 skip
     * their own transition that tick.
     */
    private boolean tryEvade(LevelScene lv, Character p) {
        if (healthPercent() < 50) {
            if (!enraged) {
                dive(lv, p);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void spawnShots(LevelScene lvl, int startIndex, int[] bb) {
        // Stepping by 2 splits the eight directions between volleys. A startIndex of 0 fires
        // indices 0, 2, 4 and 6, and 1 fires 1, 3, 5 and 7.
        for (int i = startIndex; i < 8; i += 2) {
            // Each shot appears at the first three bounds entries with the boss's subtype and kind
            // 34, and moves only in X and Z.
            Projectile p = (Projectile) lvl.spawnObject(bb[0], bb[1], bb[2], ((Sprite) this).subtype, 34, true);
            int dx = shotVelX[i];
            int dz = shotVelZ[i];
            p.setVelocity(dx, 0, dz, this);
            p.clearFlag(256);
        }
    }

    /**
     * Idle uses loop 220 when calm and 213 when enraged. State 0 calls chooseAttack once the timer
     * t reaches zero or less, so t of 0 means on the next tick.
     */
    private void setTimerAndIdle(int t) {
        if (enraged) {
            startAnimLoop(213);
        } else {
            startAnimLoop(220);
        }

        setState(0);
        timer = t;
    }

    private void idleAnim() {
        if (enraged) {
            startAnimLoop(217);
        } else {
            startAnimLoop(227);
        }
    }

    private void launchBurst() {
        if (enraged) {
            startAnimOnce(214);
            initState(502);
        } else {
            startAnimOnce(221);
            initState(502);
        }

        // proj is incremented only after the state change, so state 503 sees the count that
        // includes this burst.
        ++proj;
    }

    private void knockBack() {
        // The horizontal push is set against the boss's facing, along with an upward offset,
        // before the airborne state 5 starts.
        int vx = applyFacing(-5242880);
        setPrevOffset(vx, 19660800, 0);
        startAnimOnce(210);
        initState(5);
    }

    private void applyGravity(LevelScene lvl, int dt) {
        // Each tick moves the boss by a fixed downward step. Once posY drops below -1966080, land
        // snaps it back to 0.
        moveSteps(lvl, 0, -58982400, 0);
        if (posY < -1966080) {
            land();
        }
    }

    private void land() {
        posY = 0;
        // The landing slide uses a quarter of the knockback's horizontal push, in the same
        // direction.
        int vx = applyFacing(-5242880) >> 2;
        setPrevOffset(vx, 0, 0);
        startAnimOnce(219);
        setState(6);
    }
}
