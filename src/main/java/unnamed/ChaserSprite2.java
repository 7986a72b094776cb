/*
 * Runs an enemy as a state machine on `state`, driven by `tick` and by the push and bounce
 * callbacks. Whenever a behaviour ends, `updateMode` sets `timer` to 1000 and uses `mode` to pick
 * the next one. In mode 0 that is a charge, a planned path into a dash that leaves marker sprites,
 * or a melee chase. In mode 1 it is a planned path or a roaming combo. Dropping below half health
 * in mode 0 starts a scripted retreat cutscene (556, 550, then 551 to 555) that switches `mode` to
 * 1. `canCollide` ignores hits during the dash windup and the dash, and otherwise launches or
 * staggers the enemy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChaserSprite2 extends MovingActor
{
    /**
     * Shared countdown. `updateMode` sets it to 1000, and several states set their own values;
     * `backOff` and `resetToWait` keep whatever is left.
     */
    private int timer;
    private int mode;
    /**
     * Counts calls since the last planned path. Starting at 4 means the first eligible call goes
     * straight to `planPath`.
     */
    private int stepCounter;
    /**
     * Target point for movement. In state 514 it is overwritten with a vector toward the player,
     * which state 516 passes to `moveToPoint`.
     */
    private int destX;
    private int destZ;

    public ChaserSprite2(final int startX, final int startY)
    {
        super(startX, startY);
        this.setLayer(8, 32);
        this.applyBoundsFrame(579);
        this.startAnimLoop(579);
        this.setFacingFlipped(true);
        this.setHealth(600);
        this.setFlag(870);
        this.updateLight(startX);
        // Registers itself as the level's active sprite before choosing its first behaviour.
        LevelScene.current().activeSprite = this;
        this.mode = 0;
        this.stepCounter = 4;
        this.updateMode();
    }

    @Override
    public final int maxHealth() {
        return 600;
    }

    @Override
    public final int getSortKey() {
        return 186;
    }

    @Override
    public final int getType() {
        return 1500;
    }

    private void updateMode() {
        this.timer = 1000;
        switch (this.mode) {
            case 0: {
                this.idleBehaviour();
                break;
            }
            case 1: {
                this.wanderBehaviour();
                break;
            }
        }
    }

    private void idleBehaviour() {
        // The low-health check comes first, so below 50 percent mode 0 always leads to the
        // retreat. The `isTimeBefore(20)` branch starts travel without changing `state`.
        if (this.healthPercent() < 50) {
            this.startWait();
        }
        else if (this.isTimeBefore(20)) {
            this.startAnimLoop(585);
            this.startTravel(851968);
        }
        else if (++this.stepCounter >= 4) {
            this.planPath();
            this.stepCounter = 0;
        }
        else {
            this.startChase();
        }
    }

    private void wanderBehaviour() {
        if (++this.stepCounter >= 4) {
            this.planPath();
            this.stepCounter = 0;
        }
        else {
            this.startRoam();
        }
    }

    private void resetToWait() {
        this.startAnimLoop(579);
        this.setState(0);
    }

    private void aimAtPlayer() {
        final Sprite player = Sprite.getRenderer();
        final int dx = player.posX - this.posX;
        final int dz = player.posZ - this.posZ;
        // Sets the destination 50 units from the enemy toward the player. Example: dx 300, dz 400
        // gives dist 500 and scale 0.1, so the destination is offset by (30, 40). A zero distance
        // would divide by zero, so that case places the point 50 to the player's side on x.
        final int dist = MathUtil.hypot(dx, dz);
        if (dist == 0) {
            if (dx < 0) {
                this.destX = player.posX - 3276800;
            }
            else {
                this.destX = player.posX + 3276800;
            }
            this.destZ = player.posZ;
        }
        else {
            final int scale = MathUtil.divFixed(3276800, dist);
            this.destX = this.posX + MathUtil.mulFixed(dx, scale);
            this.destZ = this.posZ + MathUtil.mulFixed(dz, scale);
        }
        this.startAnimLoop(585);
        this.setState(501);
    }

    private void planPath() {
        // `scratchBoundsB` is a shared static buffer, so both values are copied into `destX` and
        // `destZ` right after `computeAnimPosition` fills it.
        final int[] buf = Sprite.scratchBoundsB;
        final LevelScene level = LevelScene.current();
        final int idx = level.pickSide(0, this);
        level.computeAnimPosition(buf, 0, idx);
        this.destX = buf[0];
        this.destZ = buf[1];
        this.startAnimLoop(585);
        this.setState(514);
    }

    private void startChase() {
        this.startAnimLoop(585);
        this.setState(504);
    }

    private void startRoam() {
        this.startAnimLoop(585);
        this.setState(506);
    }

    private void backOff() {
        this.faceToward(Sprite.getRenderer());
        // Backs away 150 units against the new facing, with a random depth offset of half of
        // `randomFullRange` scaled by 150. State 502 then moves there until the timer left over
        // from the chase runs out.
        this.destX = this.posX + this.applyFacing(-9830400);
        this.destZ = this.posZ + MathUtil.mulFixed(this.randomFullRange() >> 1, 9830400);
        this.startAnimLoop(585);
        this.setState(502);
    }

    private boolean isOutOfBounds(final LevelScene level) {
        // Checks only the edge facing the direction of travel toward `destX`, requiring a 20-unit
        // margin inside the camera's left or right edge.
        if (this.posX < this.destX) {
            final int edge = this.posX + this.leftOffset + this.width;
            if (edge + 1310720 > level.cameraRight()) {
                return true;
            }
        }
        else {
            final int leftEdge = this.posX + this.leftOffset;
            if (leftEdge - 1310720 < level.cameraX()) {
                return true;
            }
        }
        return false;
    }

    public final void tick(final LevelScene level, final int ticks) {
        super.tick(level, ticks);
        this.timer -= ticks;
        final Character player = level.hero;
        switch (this.state) {
            case 0: {
                if (this.timer < 0) {
                    this.updateMode();
                    break;
                }
                break;
            }
            case 4: {
                if (!this.isAnimRunning()) {
                    this.updateMode();
                    break;
                }
                break;
            }
            case 5: {
                this.applyGravity(level, ticks);
                break;
            }
            case 6: {
                if (!this.isAnimRunning()) {
                    if (this.health <= 0) {
                        this.setState(8);
                    }
                    else {
                        // While getting up, the enemy counterattacks with animation 580 if the
                        // player is within 70 units and `isApproaching` is true, otherwise it
                        // plays 577. State 7 checks collisions with attack 36 while the animation
                        // runs.
                        if (this.isWithinRadius(player, 4587520) && this.isApproaching(player)) {
                            this.startAnimOnce(580);
                        }
                        else {
                            this.startAnimOnce(577);
                        }
                        this.initState(7);
                    }
                    break;
                }
                break;
            }
            case 7: {
                if (!this.isAnimRunning()) {
                    this.updateMode();
                    break;
                }
                this.checkCollisions(level, 36, -1, 2);
                break;
            }
            case 8: {
                if (!this.isAnimRunning()) {
                    level.clearObjects();
                    level.finishEncounter();
                    this.setState(9);
                    break;
                }
                break;
            }
            case 9: {
                break;
            }
            case 501: {
                this.faceToward(player);
                // When `canSlideAlong` reports failure, a new behaviour is chosen at once rather
                // than waiting for the timer.
                if (!this.canSlideAlong(level, ticks, this.destX, this.destZ, player.posX, ((Sprite)player).posZ, 2621440, 5898240)) {
                    this.updateMode();
                    break;
                }
                break;
            }
            case 502: {
                this.canMoveIn(level, ticks, this.destX, this.destZ, 9175040);
                if (this.timer < 0) {
                    this.updateMode();
                    break;
                }
                break;
            }
            case 514: {
                // The planned walk ends on reaching the camera margin or when movement fails. The
                // enemy then winds up a dash for 1000 ticks along the player's direction scaled to
                // 260. Example: a player 300 away straight along x gives a vector of (260, 0). A
                // zero distance falls back to the melee chase.
                if (this.isOutOfBounds(level) || !this.canMoveIn(level, ticks, this.destX, this.destZ, 5898240)) {
                    this.faceToward(player);
                    this.timer = 1000;
                    final int dx = player.posX - this.posX;
                    final int dz = ((Sprite)player).posZ - this.posZ;
                    final int dist = MathUtil.hypot(dx, dz);
                    if (dist == 0) {
                        this.startChase();
                    }
                    else {
                        final int scale = MathUtil.divFixed(17039360, dist);
                        this.destX = MathUtil.mulFixed(dx, scale);
                        this.destZ = MathUtil.mulFixed(dz, scale);
                        this.faceDirection(dx);
                        this.spawnMarker(level);
                        this.startAnimLoop(575);
                        this.setState(515);
                    }
                    break;
                }
                break;
            }
            case 515: {
                if (this.timer < 0) {
                    // After the windup, the dash drops a marker every 200 ticks. It only ends when
                    // `applyDirection` reacts to a push or bounce and moves to state 517 for 1200.
                    this.timer = 200;
                    this.spawnMarker(level);
                    this.startAnimLoop(574);
                    this.initState(516);
                    break;
                }
                break;
            }
            case 516: {
                if (this.timer < 0) {
                    this.timer = 200;
                    this.spawnMarker(level);
                }
                this.moveToPoint(level, ticks, this.destX, this.destZ);
                this.checkCollisions(level, 38, -1, 2);
                break;
            }
            case 517: {
                if (this.timer < 0) {
                    this.updateMode();
                    break;
                }
                break;
            }
            case 18: {
                this.faceToward(player);
                this.wander(level, ticks, 5898240);
                if (this.timer < 0) {
                    this.updateMode();
                    break;
                }
                break;
            }
            case 503: {
                if (this.timer < 0) {
                    this.updateMode();
                    break;
                }
                this.faceToward(player);
                this.steerAround(level, ticks, player.posX, ((Sprite)player).posZ, 5898240, false);
                break;
            }
            case 504: {
                this.faceToward(player);
                // Closes in until `getRegion` returns 0 for the 70 by 10 area around the player.
                // It then attacks with animation 573, state 505 checks attack 36, and `backOff`
                // follows.
                final int dir = this.getRegion(player.posX, ((Sprite)player).posZ, 4587520, 655360);
                if (dir == 0) {
                    this.startAnimOnce(573);
                    this.initState(505);
                    break;
                }
                this.moveInDirection(level, ticks, dir, 5898240);
                break;
            }
            case 505: {
                if (!this.isAnimRunning()) {
                    this.backOff();
                    break;
                }
                this.checkCollisions(level, 36, -1, 2);
                break;
            }
            case 506: {
                if (this.timer < 0) {
                    // When the roam timer ends, a player more than 150 away on x ends the combo.
                    // `resetToWait` keeps the expired timer, so state 0 picks a new behaviour on
                    // the next tick.
                    final int dx = Math.abs(player.posX - this.posX);
                    if (dx > 9830400) {
                        this.resetToWait();
                        break;
                    }
                    this.setState(507);
                    break;
                }
                this.faceToward(player);
                // A player inside the wider rectangle starts the slowed 584 windup, followed by
                // 583 and 582. State 511 checks attack 37, and each branch ends in the 800-tick
                // rest of state 513.
                final int dir = this.getRegionOfRect(player.posX, ((Sprite)player).posZ, 6553600, 9830400, 589824, 720896);
                if (dir == 0) {
                    this.startAnimOnce(584);
                    this.setAnimDelay(39321);
                    this.setState(509);
                    break;
                }
                this.moveInDirection(level, ticks, dir, 5898240);
                break;
            }
            case 507: {
                final int dir = this.getRegionOfRect(player.posX, ((Sprite)player).posZ, 1966080, 2621440, 589824, 720896);
                if (dir == 0) {
                    this.startAnimOnce(581);
                    this.setState(510);
                    break;
                }
                this.moveInDirection(level, ticks, dir, 5898240);
                break;
            }
            case 509: {
                if (!this.isAnimRunning()) {
                    this.startAnimOnce(583);
                    this.initState(511);
                    break;
                }
                break;
            }
            case 510: {
                if (!this.isAnimRunning()) {
                    this.timer = 800;
                    this.startAnimLoop(579);
                    this.setState(513);
                }
                else {
                    this.checkCollisions(level, 37, -1, 2);
                }
                break;
            }
            case 511: {
                if (!this.isAnimRunning()) {
                    this.startAnimOnce(582);
                    this.setState(512);
                    break;
                }
                this.checkCollisions(level, 37, -1, 2);
                break;
            }
            case 512: {
                if (!this.isAnimRunning()) {
                    this.timer = 800;
                    this.startAnimLoop(579);
                    this.setState(513);
                    break;
                }
                break;
            }
            case 513: {
                if (this.timer < 0) {
                    this.updateMode();
                    break;
                }
                break;
            }
            case 550: {
                if (this.isOutOfBounds(level) || !this.canMoveIn(level, ticks, this.destX, this.destZ, 5898240)) {
                    this.startAnimLoop(579);
                    this.setState(551);
                    break;
                }
                break;
            }
            case 551: {
                // The cutscene continues only once the player sprite, sent by `startRetreat` to
                // the same point, reports that it is waiting.
                if (player.isWaiting()) {
                    this.timer = 600;
                    this.setState(552);
                    break;
                }
                break;
            }
            case 552: {
                if (this.timer < 0) {
                    this.startAnimOnce(584);
                    this.setState(553);
                    break;
                }
                break;
            }
            case 553: {
                if (!this.isAnimRunning()) {
                    this.startAnimOnce(583);
                    this.setState(554);
                    break;
                }
                break;
            }
            case 554: {
                if (!this.isAnimRunning()) {
                    level.playCue(76);
                    // Zeroing `timer` makes state 555 call `finish` on the next tick.
                    this.timer = 0;
                    player.playScriptAnim(165);
                    this.setState(555);
                    break;
                }
                break;
            }
            case 555: {
                if (this.timer < 0) {
                    this.finish();
                    break;
                }
                break;
            }
            case 556: {
                // Waits for the scene lock to clear before starting the retreat cutscene.
                if (!level.isSceneLocked()) {
                    this.startRetreat();
                    break;
                }
                break;
            }
        }
    }

    private void spawnMarker(final LevelScene level) {
        // The marker is type 94, placed at the enemy's own position with its subtype; it plays
        // animation 90 once with the same facing.
        final Sprite s = level.spawnObject(this.posX, this.posY, this.posZ, ((Sprite)this).subtype, 94, true);
        s.startAnimOnce(90);
        s.setFacingFlipped(this.isFacingRight());
    }

    public final void render(final Graphics g, final int sx, final int sy) {
        super.render(g, sx, sy);
    }

    public final boolean canCollide(final Sprite other, final int key) {
        // Hits during the dash windup and the dash are refused with false. Every other path scores
        // and returns true: a kill counts the defeat and launches the enemy, a knockdown launches
        // it, and any other hit staggers it in state 4.
        if (this.state == 516 || this.state == 515) {
            return false;
        }
        if (this.state == 516) {
            return false;
        }
        this.setFacingFlipped(!other.isFacingRight());
        if (this.damage(AttackInfo.damageOf(key))) {
            LevelScene.current().onEnemyKilled();
            this.setLayer(0, 0);
            this.setFacingFlipped(!other.isFacingRight());
            this.knockBack();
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
            this.startAnimOnce(576);
            this.setState(4);
            GameCanvas.addScore(10);
        }
        return true;
    }

    public final void onCollide(final Sprite other) {}

    public final void onPush(final int dir) {
        this.applyDirection(dir);
    }

    public final void onBounce(final int dir) {
        this.applyDirection(dir);
    }

    private void applyDirection(final int dir) {
        // Reacts to a push or bounce depending on the state. In 501, mode 1 switches to roaming
        // and mode 0 re-aims. A dash stops and rests for 1200. A planned walk starts the dash
        // windup early. State 18 takes a unit velocity for direction codes 0 to 3. The cutscene
        // walk stops waiting in place.
        switch (this.state) {
            case 501: {
                if (this.mode == 1) {
                    this.startRoam();
                    break;
                }
                this.aimAtPlayer();
                break;
            }
            case 516: {
                this.timer = 1200;
                this.startAnimLoop(579);
                this.setState(517);
                break;
            }
            case 514: {
                this.timer = 1000;
                this.startAnimLoop(575);
                this.setState(515);
                break;
            }
            case 18: {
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
                break;
            }
            case 550: {
                this.startAnimLoop(579);
                this.setState(551);
                break;
            }
            case 5: {}
        }
    }

    private void knockBack() {
        // Launch: `setPrevOffset` gets -80 along facing and 300 on Y. Gravity of -900 per tick
        // then runs until `posY` falls below -30, when `land` snaps it to 0.
        this.setPrevOffset(this.applyFacing(-5242880), 19660800, 0);
        this.startAnimOnce(572);
        this.setState(5);
    }

    private void applyGravity(final LevelScene level, final int ticks) {
        this.moveSteps(level, 0, -58982400, 0);
        if (this.posY < -1966080) {
            this.land();
        }
    }

    private void land() {
        this.posY = 0;
        // Keeps a quarter of the horizontal launch offset: -80 shifted right by 2 gives -20.
        this.setPrevOffset(this.applyFacing(-5242880) >> 2, 0, 0);
        this.startAnimOnce(578);
        this.setState(6);
    }

    private void startWait() {
        this.startAnimLoop(579);
        this.setState(556);
    }

    private void startRetreat() {
        final LevelScene level = LevelScene.current();
        level.startCutscene(false);
        this.mode = 1;
        Sprite.getRenderer().beginCutscene();
        this.faceToward(Sprite.getRenderer());
        // Picks a point 40 behind the enemy relative to its facing toward the player and 30 lower
        // in depth, and sends the player sprite walking to the same point. Setting `mode` to 1
        // makes later behaviours come from `wanderBehaviour`.
        this.destX = this.posX + this.applyFacing(-2621440);
        this.destZ = this.posZ - 1966080;
        Sprite.getRenderer().walkTo(this.destX, this.destZ);
        this.startAnimLoop(585);
        this.setState(550);
    }

    private void finish() {
        final LevelScene level = LevelScene.current();
        level.endCutscene();
        Sprite.getRenderer().endCutscene();
        // The timer is already negative after state 555, so state 0 picks a mode-1 behaviour on
        // the next tick.
        this.resetToWait();
    }
}
