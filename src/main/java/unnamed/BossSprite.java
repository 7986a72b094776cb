/*
 * Runs a boss enemy as a state machine on `state`, advanced by `tick`. Each tick lowers three
 * shared countdowns, then, while the state is below 521, advances two barrages: a sweep that
 * spawns type-100 objects across an x range, and a volley of falling shots whose aim points
 * wander. Only then does it act on the current state. `chooseNextPhase` steps `phase` 0..3 through
 * barrage windups and one chase-and-throw attack using the `target` projectile, followed by either
 * an escape cutscene or a plain barrage. Hits come in through `canCollide`, which either launches
 * the boss (states 5, 6, 7) or staggers it (state 4).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BossSprite extends MovingActor
{
    /**
     * Positions and speeds are 16.16 fixed point (65536 is 1.0), so 1966080 is 30.0; state 512
     * only starts a throw when the acos result is below this limit.
     */
    private static final int MAX_AIM_ANGLE = MathUtil.toAngle(1966080);
    /**
     * Countdown lowered by `ticks` every tick, so it goes negative. States 4, 517, 518, 524 and
     * 550 test it, and `setCharge` and `canCollide` set it.
     */
    private int timer;
    /**
     * Number of barrages begun in the current cycle; once it reaches 3, `chooseNextPhase` moves on
     * to the retry step.
     */
    private int phase;
    /**
     * Becomes 1 after the retry step runs, so the next `chooseNextPhase` call resets the cycle
     * instead.
     */
    private int retries;
    /**
     * Bounds, current x and remaining count for the sweep run by `updateSweepMovement`;
     * `beginSweep` sets them.
     */
    private int minX;
    private int maxX;
    private int sweepX;
    private int sweepCount;
    private int sweepDelay;
    /**
     * Remaining shots, delay and current aim point for the volley run by `updateSweep`;
     * `startSweep` sets them.
     */
    private int shotCount;
    private int shotDelay;
    private int aimX;
    private int aimY;
    /**
     * Set to the player's absolute position when a throw starts in state 512. During state 514,
     * `tryFlee` success replaces it with the target's offset from the boss, and state 515 compares
     * against that offset.
     */
    private int lastTargetX;
    private int lastTargetY;
    /**
     * Sideways offset from the player, ±60 on each axis, that state 518 slides toward.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Escape cue counter: 99 first, then 100, then -1. Once it is -1, `chooseNextPhase` goes to
     * state 503 instead of calling `enterEscape`.
     */
    private int nextCue = 99;
    /**
     * True while a sweep or volley is still spawning; `chooseNextPhase` will not pick a new phase
     * until both are false.
     */
    private boolean sweeping = false;
    private boolean charging = false;
    /**
     * Projectile spawned once in the constructor and reused by every throw in states 514 and 515.
     */
    private Projectile target;
    /**
     * Flipped at the end of each full cycle. When false, the chase comes after the second barrage;
     * when true, after the first.
     */
    private boolean flipFlag = false;
    /**
     * Set once the chase has run in this cycle, so that phase is not repeated.
     */
    private boolean toggleFlag = false;
    /**
     * True when the boss starts away from level position 19. It makes `isAlive` and `isIdleState`
     * report false, and it changes how states 504 and 511 continue.
     */
    private boolean grounded;

    public BossSprite(final int startX, final int startY)
    {
        super(startX, startY);
        this.startAnimLoop(484);
        this.setFacingFlipped(true);
        this.setHealth(600);
        this.setLayer(8, 258);
        this.applyBoundsFrame(484);
        // At level position 19 the fight starts at once: `chooseNextPhase` sees `phase` 0, raises
        // it to 1 and enters windup state 500. Anywhere else the boss waits in state 550 until
        // `timer` runs out and the scene is unlocked.
        if (GameCanvas.getInstance().getLevelScreen().currentPos() == 19) {
            this.grounded = false;
            this.chooseNextPhase();
            this.setFlag(870);
        }
        else {
            this.grounded = true;
            this.setState(550);
            this.setFlag(6);
        }
        this.updateLight(startX);
        this.target = (Projectile)LevelScene.current().spawnObject(0, 0, 0, startY, 44, true);
        this.target.clearFlag(2);
    }

    @Override
    public final int maxHealth() {
        return 600;
    }

    @Override
    public final boolean isAlive() {
        return !this.grounded;
    }

    /**
     * Multiplies the argument by 1000 before storing it in `timer`, which state 550 waits on
     * before `enterFinalPhase`.
     */
    public final void setCharge(final int time) {
        this.timer = time * 1000;
    }

    @Override
    public final int getSortKey() {
        return 183;
    }

    @Override
    public final int getType() {
        return 10000;
    }

    public final void tick(final LevelScene level, final int ticks) {
        super.tick(level, ticks);
        this.timer -= ticks;
        this.sweepDelay -= ticks;
        this.shotDelay -= ticks;
        // States 521 and above are the escape climax and the entry sequence; there the barrages
        // pause while keeping their counts.
        if (this.state < 521) {
            this.updateSweepMovement(level);
            this.updateSweep(level);
        }
        final Character player = level.hero;
        switch (this.state) {
            // Stagger set by `canCollide`: it waits for both the animation and the 400-tick timer,
            // then wanders for 600.
            case 4: {
                if (!this.isAnimRunning() && this.timer < 0) {
                    this.beginPhase(600);
                    break;
                }
                break;
            }
            case 5: {
                this.applyGravity(level, ticks);
                break;
            }
            case 6: {
                // Runs after landing: a boss with no health left goes to the death state 8,
                // otherwise it plays the get-up animation.
                if (!this.isAnimRunning()) {
                    if (this.health <= 0) {
                        this.setState(8);
                    }
                    else {
                        this.startAnimOnce(483);
                        this.setState(7);
                    }
                    break;
                }
                break;
            }
            case 7: {
                if (!this.isAnimRunning()) {
                    // If the player is close enough when the boss stands up, it plays the 506,
                    // 507, 508 animation chain; state 507 checks collisions with attack 58 while
                    // its animation runs.
                    if (this.isNear(player, 5242880, 1638400)) {
                        this.startAnimOnce(470);
                        this.setState(506);
                    }
                    else {
                        this.beginPhase(1000);
                    }
                    break;
                }
                break;
            }
            case 8: {
                // Death: clears the level's objects and ends the encounter. State 9 has no case,
                // so the boss stays inert.
                if (!this.isAnimRunning()) {
                    level.clearObjects();
                    level.finishEncounter();
                    this.setState(9);
                    break;
                }
                break;
            }
            case 500: {
                if (!this.isAnimRunning()) {
                    this.startAnimOnce(472);
                    this.setState(501);
                    break;
                }
                break;
            }
            case 501: {
                // Windup: `updateAim` starts the volley before the next animation, then state 502
                // wanders for 4000.
                if (!this.isAnimRunning()) {
                    this.updateAim(level);
                    this.startAnimOnce(471);
                    this.setState(502);
                    break;
                }
                break;
            }
            case 502: {
                if (!this.isAnimRunning()) {
                    this.beginPhase(4000);
                    break;
                }
                break;
            }
            case 503: {
                if (!this.isAnimRunning()) {
                    this.startAnimOnce(472);
                    this.setState(504);
                    break;
                }
                break;
            }
            case 504: {
                if (!this.isAnimRunning()) {
                    level.shakeScreen(65536);
                    this.startAnimOnce(471);
                    this.setState(505);
                    // In the grounded entry sequence, this hands control back from the cutscene
                    // started by `enterFinalPhase`.
                    if (this.grounded) {
                        this.clearAndWarp(level);
                        break;
                    }
                    break;
                }
                break;
            }
            case 505: {
                if (!this.isAnimRunning()) {
                    this.setFacingFlipped(true);
                    this.startAnimOnce(479);
                    this.setState(509);
                    break;
                }
                break;
            }
            case 506: {
                if (!this.isAnimRunning()) {
                    this.startAnimOnce(469);
                    this.setState(507);
                    break;
                }
                break;
            }
            case 507: {
                if (!this.isAnimRunning()) {
                    this.startAnimOnce(468);
                    this.setState(508);
                    break;
                }
                this.checkCollisions(level, 58, -1, 2);
                break;
            }
            case 508: {
                if (!this.isAnimRunning()) {
                    this.beginPhase(1000);
                    break;
                }
                break;
            }
            case 509: {
                // `chooseFireRange` starts the sweep. State 510 then waits until no type-100
                // object is left in the level before continuing.
                if (!this.isAnimRunning()) {
                    this.chooseFireRange(level);
                    this.startAnimLoop(478);
                    this.setState(510);
                    break;
                }
                break;
            }
            case 510: {
                if (level.findByType(100) == null) {
                    this.startAnimOnce(477);
                    this.setState(511);
                    break;
                }
                break;
            }
            case 511: {
                if (!this.isAnimRunning()) {
                    // A grounded boss walks off through states 552 and `checkLeftEdge`; otherwise
                    // it wanders for 2000.
                    if (this.grounded) {
                        this.setFacingFlipped(false);
                        this.startAnimLoop(485);
                        this.setState(552);
                    }
                    else {
                        this.beginPhase(2000);
                    }
                    break;
                }
                break;
            }
            case 512: {
                this.faceToward(player);
                final int distX = Math.abs(player.posX - this.posX);
                // When the player is within 100 on x, the boss first moves to a point 100 away
                // from its own x on the far side from the player, at the player's depth, to open
                // room for a throw.
                if (distX < 6553600) {
                    this.canMoveIn(level, ticks, this.posX + ((this.posX < player.posX) ? -6553600 : 6553600), ((Sprite)player).posZ, 6553600);
                    this.faceToward(player);
                    break;
                }
                // The ratio of x distance to full distance is the cosine of the angle to the
                // player. Example: distX 100, depth gap 0 gives dist 100 and scale 1.0; acos is 0,
                // below the limit, so the throw starts. A large depth gap gives a wide angle, and
                // the boss keeps repositioning instead.
                final int dist = MathUtil.hypot(distX, ((Sprite)player).posZ - this.posZ);
                // Dividing by zero in `divFixed` is avoided here; a zero distance falls through to
                // the repositioning below.
                if (dist > 0) {
                    final int scale = MathUtil.divFixed(distX, dist);
                    if (MathUtil.acos(MathUtil.mulFixed(scale, 65536)) < BossSprite.MAX_AIM_ANGLE) {
                        this.startAnimOnce(476);
                        this.setState(513);
                        this.lastTargetX = player.posX;
                        this.lastTargetY = ((Sprite)player).posZ;
                    }
                    else {
                        this.canMoveIn(level, ticks, this.posX + ((this.posX < player.posX) ? -6553600 : 6553600), ((Sprite)player).posZ, 6553600);
                        this.faceToward(player);
                    }
                    break;
                }
                this.canMoveIn(level, ticks, this.posX + ((this.posX < player.posX) ? -6553600 : 6553600), ((Sprite)player).posZ, 6553600);
                this.faceToward(player);
                break;
            }
            case 513: {
                if (!this.isAnimRunning()) {
                    this.startAnimOnce(475);
                    this.initState(514);
                    break;
                }
                break;
            }
            case 514: {
                if (!this.isAnimRunning()) {
                    this.setState(515);
                    break;
                }
                // `tryFlee` is called on the target with the stored point on each tick the throw
                // animation runs.
                if (this.tryFlee(this.target, this.lastTargetX, this.lastTargetY, 32768000, 16, 2)) {
                    this.lastTargetX = this.target.posX - this.posX;
                    this.lastTargetY = ((Sprite)this.target).posZ - this.posZ;
                    break;
                }
                break;
            }
            case 515: {
                if (!this.isHeadingToward(this.target.getDeltaX())) {
                    // Once the target is no longer heading back and has passed the stored offset
                    // in the facing direction, it is released and the boss recovers.
                    if ((this.isFacingRight() && this.target.posX > this.posX + this.lastTargetX) || (!this.isFacingRight() && this.target.posX < this.posX + this.lastTargetX)) {
                        this.startAnimOnce(474);
                        this.setState(516);
                        this.target.release();
                        break;
                    }
                    break;
                }
                break;
            }
            case 516: {
                if (!this.isAnimRunning()) {
                    // If the reset branch of `chooseNextPhase` fires, the state stays 516 and the
                    // call repeats on the next tick.
                    this.chooseNextPhase();
                    break;
                }
                break;
            }
            case 517: {
                if (this.timer <= 0) {
                    this.chooseNextPhase();
                }
                else {
                    this.wander(level, ticks, 6553600);
                }
                break;
            }
            case 518: {
                if (this.timer <= 0) {
                    this.setState(512);
                    break;
                }
                this.faceToward(player);
                // Slides beside the player for at most 1500 ticks; when `canSlideAlong` fails or
                // time runs out, it returns to the chase.
                if (!this.canSlideAlong(level, ticks, player.posX + this.offsetX, ((Sprite)player).posZ + this.offsetY, player.posX, ((Sprite)player).posZ, 3932160, 6553600)) {
                    this.setState(512);
                    break;
                }
                break;
            }
            case 520: {
                if (level.isFlagOpen()) {
                    this.startAnimOnce(473);
                    this.setState(521);
                    break;
                }
                break;
            }
            case 521: {
                if (!this.isAnimRunning()) {
                    this.startAnimOnce(472);
                    this.setState(522);
                    break;
                }
                break;
            }
            case 522: {
                if (!this.isAnimRunning()) {
                    this.startAnimOnce(471);
                    this.setState(523);
                    level.shakeScreen(65536);
                    break;
                }
                break;
            }
            case 523: {
                if (!this.isAnimRunning()) {
                    level.clearObjects();
                    // The first escape plays cue 99 and the second plays cue 100. After that
                    // `nextCue` is -1, so later cycles take state 503 instead of escaping.
                    if (this.nextCue == 99) {
                        level.playCue(99);
                        this.nextCue = 100;
                    }
                    else {
                        level.playCue(100);
                        this.nextCue = -1;
                    }
                    // Zeroing `timer` makes state 524 fire on the next tick, once `tick` has
                    // lowered it below zero.
                    this.timer = 0;
                    this.setState(524);
                    break;
                }
                break;
            }
            case 524: {
                if (this.timer <= 0) {
                    level.focusCamera((Sprite)null, 13107200);
                    level.shakeScreen(65536);
                    level.endCutscene();
                    player.endCutscene();
                    this.startAnimOnce(479);
                    this.setState(509);
                    break;
                }
                break;
            }
            case 550: {
                // Entry waits for both the charge from `setCharge` and the level's scene lock to
                // clear.
                if (this.timer <= 0 && !level.isSceneLocked()) {
                    this.enterFinalPhase(level);
                    break;
                }
                break;
            }
            case 551: {
                if (this.checkRightEdge(level, ticks)) {
                    this.startAnimOnce(473);
                    this.setState(503);
                    break;
                }
                break;
            }
            case 552: {
                if (this.checkLeftEdge(level, ticks)) {
                    this.clearFlag(2);
                    this.sleep();
                    break;
                }
                break;
            }
        }
    }

    public final void render(final Graphics g, final int sx, final int sy) {
        super.render(g, sx, sy);
    }

    /**
     * Starts the wander state 517 for `time` ticks with a random velocity. When the timer expires,
     * 517 calls `chooseNextPhase`, and `steerDirection` redirects the wander on push or bounce.
     */
    public final void beginPhase(final int time) {
        super.randomizeVelocity();
        this.startAnimLoop(485);
        this.setState(517);
        this.timer = time;
    }

    private void chooseNextPhase() {
        // A barrage is still running, so this waits 500 and tries again. From state 517 the wait
        // comes from the timer; state 516 retries on every tick.
        if (this.sweeping || this.charging) {
            this.timer = 500;
            return;
        }
        if (this.phase < 3) {
            // Example with `flipFlag` false: calls run phase 1 barrage, phase 2 barrage, chase
            // (`toggleFlag` set), phase 3 barrage, retry. With `flipFlag` true, the chase comes
            // right after phase 1.
            if (!this.toggleFlag && ((this.phase == 1 && this.flipFlag) || (this.phase == 2 && !this.flipFlag))) {
                this.toggleFlag = true;
                this.startAnimLoop(485);
                this.setState(512);
            }
            else {
                ++this.phase;
                this.startAnimOnce(473);
                this.setState(500);
            }
            return;
        }
        if (this.retries < 1) {
            ++this.retries;
            if (this.nextCue == -1) {
                this.startAnimOnce(473);
                this.setState(503);
            }
            else {
                this.enterEscape();
            }
        }
        else {
            // This reset branch sets no state, so the caller's state calls again on a later tick
            // and the new cycle starts from `phase` 0.
            this.flipFlag = !this.flipFlag;
            this.toggleFlag = false;
            this.retries = 0;
            this.phase = 0;
        }
    }

    private void updateAim(final LevelScene level) {
        // Both values are shifted into fixed point so that `divFixed` gives the health fraction,
        // for example 300 of 600 gives 32768 (0.5). `65536 - frac` is the fraction of health lost,
        // passed to `lerp` between 10 and 25 shots.
        final int maxH = this.maxHealth() << 16;
        final int hp = this.health << 16;
        final int frac = MathUtil.divFixed(hp, maxH);
        this.startSweep(MathUtil.lerp(10, 25, 65536 - frac));
    }

    private void chooseFireRange(final LevelScene level) {
        final int pos = level.currentPos();
        // Level positions 16 and 18 use fixed lower bounds of 380 and 400 with 8 passes. Elsewhere
        // the range is 350 to 470, and the lost-health fraction is passed to `lerp` between 8 and
        // 16.
        if (pos == 16) {
            this.beginSweep(24903680, 30801920, 8);
        }
        else if (pos == 18) {
            this.beginSweep(26214400, 30801920, 8);
        }
        else {
            final int maxH = this.maxHealth() << 16;
            final int hp = this.health << 16;
            final int frac = MathUtil.divFixed(hp, maxH);
            this.beginSweep(22937600, 30801920, MathUtil.lerp(8, 16, 65536 - frac));
        }
    }

    @Override
    public final boolean isIdleState(final int type) {
        final short current = this.state;
        // Adds extra conditions to the inherited check: a grounded boss, or one in the counter or
        // throw states, never counts as idle.
        return super.isIdleState(type) && !this.grounded && current != 506 && current != 507 && current != 513 && current != 514 && current != 516 && current != 515;
    }

    public final boolean isBusyPhase() {
        final short current = this.state;
        // Windup states; while in one of them, a light hit in `canCollide` scores without
        // interrupting the animation.
        return current == 500 || current == 501 || current == 503 || current == 504 || current == 505 || current == 509;
    }

    public final boolean canCollide(final Sprite other, final int key) {
        // Has three outcomes, and every path returns true. A kill counts the defeat, zeroes both
        // layers and launches the boss. A knockdown launches it; key 10 faces the attacker
        // directly, other keys set facing from the attacker's facing. Anything else staggers the
        // boss unless it is in a windup.
        if (this.damage(AttackInfo.damageOf(key))) {
            LevelScene.current().onEnemyKilled();
            this.setLayer(0, 0);
            this.setFacingFlipped(!other.isFacingRight());
            this.knockBack();
            other.setLayer(0, 0);
            GameCanvas.awardPoints(this);
        }
        else if (AttackInfo.knocksDown(key)) {
            if (key == 10) {
                this.faceToward(other);
            }
            else {
                this.setFacingFlipped(!other.isFacingRight());
            }
            this.knockBack();
            GameCanvas.addScore(30);
        }
        else {
            if (!this.isBusyPhase()) {
                this.startAnimOnce(480);
                this.setState(4);
                this.timer = 400;
            }
            GameCanvas.addScore(10);
        }
        return true;
    }

    private void knockBack() {
        // Launch: `setPrevOffset` gets -80 along facing and 300 on Y. State 5 then steps Y by -900
        // per tick through `applyGravity` until `posY` is below 0.
        this.setPrevOffset(this.applyFacing(-5242880), 19660800, 0);
        this.startAnimOnce(481);
        this.initState(5);
    }

    private void applyGravity(final LevelScene level, final int ticks) {
        this.moveSteps(level, 0, -58982400, 0);
        if (this.posY < 0) {
            this.land();
        }
    }

    private void land() {
        this.posY = 0;
        // On landing, the boss snaps to ground and keeps a quarter of the horizontal launch
        // offset: -80 shifted right by 2 gives -20.
        this.setPrevOffset(this.applyFacing(-5242880) >> 2, 0, 0);
        this.startAnimOnce(482);
        this.setState(6);
    }

    public final void onPush(final int dir) {
        this.steerDirection(dir);
    }

    public final void onBounce(final int dir) {
        this.steerDirection(dir);
    }

    private void steerDirection(final int dir) {
        // While wandering, direction codes 0 to 3 set a unit velocity of +x, -x, +y or -y. While
        // chasing, only codes 0 and 1 switch to the sidestep state 518, with a 60-unit offset
        // whose x sign follows which side the renderer sprite is on.
        if (this.state == 517) {
            switch (dir) {
                case 0: {
                    this.velocityX = 65536;
                    this.velocityY = 0;
                    break;
                }
                case 1: {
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
                    break;
                }
            }
        }
        else if (this.state == 512 && (dir == 0 || dir == 1)) {
            this.offsetX = ((Sprite.getRenderer().posX >= this.posX) ? 3932160 : -3932160);
            this.offsetY = (this.isTimeBefore(50) ? 3932160 : -3932160);
            this.timer = 1500;
            this.setState(518);
        }
    }

    private void startSweep(final int shots) {
        this.charging = true;
        this.shotDelay = 0;
        this.shotCount = shots;
        // Aim starts at (320, 675). Each shot moves x by at least 50 within 70..430 and y by at
        // least 30 within 300..450, reversing direction at the edges and otherwise choosing a
        // direction by `isTimeBefore(50)`.
        this.aimX = 20971520;
        this.aimY = 44236800;
    }

    private void updateSweep(final LevelScene level) {
        if (!this.charging) {
            return;
        }
        if (this.shotDelay <= 0) {
            if (this.aimX - 3276800 <= 4587520) {
                this.aimX = randomBetween(this.aimX + 3276800, 28180480);
            }
            else if (this.aimX + 3276800 >= 28180480) {
                this.aimX = randomBetween(4587520, this.aimX - 3276800);
            }
            else if (this.isTimeBefore(50)) {
                this.aimX = randomBetween(this.aimX + 3276800, 28180480);
            }
            else {
                this.aimX = randomBetween(4587520, this.aimX - 3276800);
            }
            if (this.aimY - 1966080 <= 19660800) {
                this.aimY = randomBetween(this.aimY + 1966080, 29491200);
            }
            else if (this.aimY + 1966080 >= 29491200) {
                this.aimY = randomBetween(19660800, this.aimY - 1966080);
            }
            else if (this.isTimeBefore(50)) {
                this.aimY = randomBetween(this.aimY + 1966080, 29491200);
            }
            else {
                this.aimY = randomBetween(19660800, this.aimY - 1966080);
            }
            // The projectile subtype is chosen by `isTimeBefore(10)`: 46 when it is true,
            // otherwise 45.
            final int subtype = this.isTimeBefore(10) ? 46 : 45;
            spawnShot(level, subtype, this.aimX, this.aimY);
            if (--this.shotCount <= 0) {
                this.charging = false;
            }
            else {
                // Spacing between shots is 350 plus `randomBetween(-100, 100)`.
                this.shotDelay = 350 + randomBetween(-100, 100);
            }
        }
    }

    public static final void spawnShot(final LevelScene level, final int subtype, final int x, final int y) {
        // The `y` parameter goes into `spawnObject`'s third coordinate. The second coordinate,
        // which is the one `applyGravity` treats as height, starts at 400, and gravity of -500
        // brings the shot down.
        final Projectile s = (Projectile)level.spawnObject(x, 26214400, y, -1, subtype, true);
        s.savePrevPosition();
        s.gravity = -32768000;
        s.setState(12);
        s.startTravel(500);
    }

    private void beginSweep(final int minX, final int maxX, final int shots) {
        this.sweeping = true;
        this.sweepDelay = 0;
        this.minX = minX;
        this.maxX = maxX;
        this.sweepX = minX;
        this.sweepCount = shots;
    }

    private void updateSweepMovement(final LevelScene level) {
        if (!this.sweeping) {
            return;
        }
        if (this.sweepDelay <= 0) {
            // Same wander rule as the volley with a minimum step of 25, keeping `sweepX` between
            // `minX` and `maxX`. Each object is spawned 80 left of the level's left bound at that
            // value.
            if (this.sweepX - 1638400 <= this.minX) {
                this.sweepX = randomBetween(this.sweepX + 1638400, this.maxX);
            }
            else if (this.sweepX + 1638400 >= this.maxX) {
                this.sweepX = randomBetween(this.minX, this.sweepX - 1638400);
            }
            else if (this.isTimeBefore(50)) {
                this.sweepX = randomBetween(this.sweepX + 1638400, this.maxX);
            }
            else {
                this.sweepX = randomBetween(this.minX, this.sweepX - 1638400);
            }
            level.spawnObject(level.leftBound() - 5242880, 0, this.sweepX, level.currentIndex, 100, true);
            if (--this.sweepCount <= 0) {
                this.sweeping = false;
            }
            else {
                this.sweepDelay = 350 + randomBetween(-100, 100);
            }
        }
    }

    private void enterFinalPhase(final LevelScene level) {
        level.startCutscene(false);
        level.hero.beginCutscene();
        level.focusCamera(this, 13107200);
        this.startAnimLoop(485);
        this.setState(551);
        this.setFacingFlipped(true);
    }

    private void clearAndWarp(final LevelScene level) {
        level.endCutscene();
        level.hero.endCutscene();
        level.focusCamera((Sprite)null, 13107200);
    }

    /**
     * Does nothing until the level flag opens. The boss then slides toward -x and is clamped to 50
     * inside the right bound, which starts windup state 503.
     */
    private boolean checkRightEdge(final LevelScene level, final int ticks) {
        if (level.isFlagOpen()) {
            this.slideTo(ticks, -6553600, 0, 6553600);
            if (this.posX <= level.rightBound() - 3276800) {
                this.posX = level.rightBound() - 3276800;
                return true;
            }
        }
        return false;
    }

    private boolean checkLeftEdge(final LevelScene level, final int ticks) {
        // Slides toward +x each tick until 30 past the right bound; state 552 then clears flag 2
        // and calls `sleep`.
        this.slideTo(ticks, 6553600, 0, 6553600);
        return this.posX >= level.rightBound() + 1966080;
    }

    /**
     * `startCutscene` gets true here, unlike `enterFinalPhase`. State 520 holds until the level
     * flag opens.
     */
    private void enterEscape() {
        final LevelScene level = LevelScene.current();
        level.startCutscene(true);
        level.hero.beginCutscene();
        level.focusCamera(this, 13107200);
        this.setState(520);
    }
}
