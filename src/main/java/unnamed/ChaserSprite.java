/*
 * Drives a boss enemy through a numbered state machine that tick advances once per frame: it
 * counts timer down by dt and then runs the case for the current state. Idle state 0 calls attack,
 * which rotates three aimed approaches ending in projectile bursts (501, 513, 514, then 515, 511,
 * 512) with one edge flank leading to two horizontal dashes (500, 504 to 507). A retreat follows
 * the dashes and either opens a one-time cue cutscene (520 to 522) or goes straight to a 13-shot
 * spray (516, 517), ending in a long standby (518). canCollide switches into hit (4), knockback (5
 * to 7) or death (8) states. Shot counts, dash speeds and delays scale with healthPercent, and the
 * scratch arrays on Sprite carry positions back from scene queries.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChaserSprite extends MovingActor{
    /**
     * Target points for projectiles: up to three spread points from computeSpread (count is at
     * most 3), or a single spray point in slot 0 from computeOffset.
     */
    private int[]      offsetsX = new int[3];
    private int[]      offsetsY = new int[3];
    /**
     * count is how many shots a burst fires (1 to 3, from chooseCount); index counts shots already
     * fired in the current burst or spray.
     */
    private int        count, index;
    /**
     * Counts down by dt every tick; states 0, 505, 515, 518 and 522 act once it reaches zero or
     * below.
     */
    private int        timer;
    /**
     * attempts and extraAttempts drive attack's rotation of three aimed approaches and then one
     * flank.
     */
    private int        attempts;
    private int        extraAttempts;
    /**
     * Dashes finished in the current dash sequence; the second one triggers retreat.
     */
    private int        retries;
    /**
     * Direction index used by the previous aimAt, excluded by pickDirection so consecutive
     * approaches differ; starts at 0.
     */
    private int        lastDirection;
    /**
     * Most recently spawned projectile; states 514 and 517 steer it each tick, and it is set to
     * null when a shot ends.
     */
    public Projectile sprite = null;
    /**
     * MIN_SPEED and MAX_SPEED are used as the lower and upper clamp on the hero Z value read in
     * states 504 and 505.
     */
    private static final int   MIN_SPEED = 
                               Collision.toFixedOffset(10813440);
    private static final int   MAX_SPEED = 
                               Collision.toFixedOffset(18022400);
    
    /**
     * Current movement target passed to canMoveTo, plus the dash speed cap set by chooseSpeed.
     */
    private int destX, destZ, speedLimit;
    /**
     * Offsets passed with every steering call; loadSprite sets them per projectile kind.
     */
    private int spriteOffsetX, spriteOffsetY;
    /**
     * Counters that engage resets and evaluateTarget reads: phaseCount counts finished aimed
     * bursts, hitCount counts spread volleys.
     */
    private int phaseCount, hitCount;

    /**
     * Cue played by the first cutscene; once played it becomes -1, so later retreats skip the
     * cutscene and take state 516.
     */
    private int pendingCue = 102;
    
    /**
     * Side flag for computeOffset; state 517 toggles it between shots so spray points alternate
     * sides.
     */
    private boolean mirrored;

    /**
     * Starts idle in state 0 with timer 0, so the first tick already calls attack; health 500
     * matches maxHealth.
     */
    public ChaserSprite(int x, int y) {
        super(x, y);
        startAnimOnce(499);
        setFacingFlipped(true);
        setHealth(500);
        setLayer(8, 6);
        applyBoundsFrame(499);
        setFlag(838);
        updateLight(x);
        setState(0);
    }
    
    public final int maxHealth(){ return 500; }
    public final int getSortKey(){ return 184; }
    public final int getType(){ return 11000; }

    /**
     * Runs the base tick first, then the timer countdown, then the logic of one state. Most states
     * advance only when the current animation ends (isAnimRunning is false) or when canMoveTo
     * returns false for destX and destZ.
     */
    public final void tick(LevelScene scene, int dt) {
        super.tick(scene, dt);
        timer -= dt;
        Character hero = scene.hero;
        switch(state){
        case 0: // movement behavior
            if(timer <= 0) attack(scene, hero);
            break;
        case 4: // stun/damage reaction
            // Hit reaction ends back in idle with timer 0, so attack runs on the next tick.
            if(!isAnimRunning()) limitVelocity(0);
            break;
        case 5: // knockback
            applyGravity(scene, dt); break;
        case 6: // landing
            if(!isAnimRunning()) {
                // Death is decided only after the landing animation, so a killing blow still plays
                // the full knockback and landing.
                if(health <= 0)
                    setState(8);
                else{
                    startAnimOnce(497);
                    setState(7);
                }
            }
            break;
        case 7: // ready animation
            if(!isAnimRunning()) attack(scene, hero);
            break;
        case 8: // start death effect
            if(!isAnimRunning()){ // transition to boss ended
                // State 9 has no case here, so after this the actor only runs the base tick.
                scene.clearObjects();
                scene.finishEncounter();
                setState(9);
            }
            break;
        case 500: // PRE-WARPIN LOOK DIRECTION
            if(!canMoveTo(dt, destX, destZ,
                    8519680))
            {
                // After the flank point, face the hero and line up on the hero's Z in state 504.
                faceToward(hero);
                setState(504);
            }
            break;
        case 501: // PRE-WARPIN LOOK DIRECTION
            if(!canMoveTo(dt, destX, destZ,
                    8519680)){
                // Reached the aimed point: begin a burst of aimed shots.
                engage(hero);
            }
            break;
        case 502: // PRE-WARPIN FRONT ENTRANCE
            canMoveTo(dt, destX, destZ,
                    8519680);
            if(isInCameraBounds(scene)){
                // Flag 256 is set on entering camera bounds and cleared again in state 504 when a
                // dash begins.
                setFlag(256);
                limitVelocity(0);
            }
            // falls through
        case 503: // PRE-WARPIN BACK ENTRANCE
            if(!canMoveTo(dt, destX, destZ,
                    8519680))
            {
                // pendingCue of -1 means the cue already played, so the spray starts directly;
                // otherwise the cutscene opens first.
                if(pendingCue == -1){
                    startAnimOnce(487);
                    setState(516);
                }
                else openShop();
            }
            break;
        
        case 504: // PRE-WARP LOOK DIRECTION 1
            // Follows the hero's Z every tick, clamped between MIN_SPEED and MAX_SPEED, so the
            // dash lane tracks the hero until canMoveTo returns false.
            destZ = Math.min(MAX_SPEED, Math.
                        max(((Sprite)hero).posZ, MIN_SPEED));
            if(!canMoveTo(dt, destX, destZ,
                    8519680))
            {
                startAnimOnce(494);
                setState(506);
                faceToward(hero);
                clearFlag(256);
                // Starts a fresh two-dash sequence.
                retries = 0;
            }
            break;
        case 505: // TARGET HERO CHECKPOINT
            if(timer <= 0){
                // Sets Z directly to the hero's clamped Z before the next dash instead of moving
                // there.
                posZ = Math.min(MAX_SPEED, Math.
                        max(((Sprite)hero).posZ, MIN_SPEED));
                startAnimOnce(494);
                setState(506);
            }
            break;    
        case 506: // WARP SHOT ACTION
            if(!isAnimRunning()){
                // Dash speed and target are chosen when the windup animation ends; aimBehind sends
                // the dash past the edge farther from posX.
                chooseSpeed();
                aimBehind(scene);
                startAnimLoop(493);
                initState(507);
            }
            break;
        case 507: // WARP SHOT POPPING
            if(!canMoveTo(dt, destX, destZ,
                    speedLimit))
            {
                // Each finished dash counts. After the second the actor retreats; otherwise it
                // waits randomDelay (300, 400 or 500 by health, e.g. 400 at 50%) in state 505.
                if(++retries >= 2)
                    retreat(scene);                
                else{
                    timer = randomDelay();
                    setState(505);
                }
            }
            else checkCollisions(scene, 64, -1, 2);
            break;
        case 508: // WARP SHOT EXIT ROUTE 
            if(!canMoveTo(dt, destX, destZ,
                    speedLimit))
            {
                // Reached the dash target: re-enter from the nearer side through approachSide.
                approachSide(scene);
            }
            break;
        case 509: // WARP SHOT FINISH
            if(!isAnimRunning()){
                // A hit during standby returns to standby here, and timer keeps its remaining
                // value.
                startAnimLoop(496);
                setState(518);
            }            
            break;
        case 511: // WARP SHOT BEGIN ACTION
            if(!isAnimRunning()){
                // Shot count and spread points are recomputed from current health and hero
                // position just before the volley.
                chooseCount();
                computeSpread(hero);
                startAnimOnce(491);
                initState(512);
                // Counts volleys since engage; evaluateTarget schedules a volley only while this
                // is below 1.
                ++hitCount;
            }
            break;
        case 512: // WARP SHOT
            if(isAnimRunning()){
                // The frame box goes into the shared scratch array and is copied into each
                // projectile's position at once, before anything else can overwrite it.
                int[] bounds = Sprite.scratchBoundsB;
                // Once flag 16384 is set, later frames of this state skip spawning, so the volley
                // fires once.
                if(!hasFlag(16384) && 
                        checkFrameBoxDefault(bounds, 1))
                {
                    setFlag(16384);
                    // Spawns count projectiles from the same frame box, each sent to its own
                    // spread point; sprite ends up holding only the last one.
                    for(int i = 0;i<count;++i){
                        loadSprite(scene);
                        sprite.readPosition(bounds);
                        moveTowardTarget(sprite, 
                                offsetsX[i], offsetsY[i],
                                32768, -65536000, spriteOffsetX,
                                spriteOffsetY, 0);
                    }
                }
            }
            else{                
                sprite = null;
                limitVelocity(0);
            }
            break;
        case 513: // WARP SHOT BEGIN ACTION
            if(!isAnimRunning()){
                startAnimOnce(491);
                initState(514);
                loadSprite(scene);
            }
            break;
        case 514: // WARP SHOT
            if(isAnimRunning()){
                // Re-aims the live projectile at the hero's current position each frame while the
                // throw animation runs.
                tryApproachScaled(sprite, hero.posX, 
                        ((Sprite)hero).posZ, 
                        32768, -65536000, spriteOffsetX,
                        spriteOffsetY, 0);
            }
            else{
                sprite = null;
                // One aimed shot is done; state 513 repeats until count shots have been thrown,
                // and then the hero is evaluated.
                ++index;
                if(index >= count){  
                    ++phaseCount;
                    evaluateTarget(hero);
                }
                else{
                    startAnimOnce(492);
                    setAnimDelay(131072);
                    setState(513);
                }
            }
            break;
        case 515: // STANDBY TIMER TO HIT LEFT
            if(timer <= 0){
                startAnimOnce(492);
                setState(511);
            }
            break;
        case 516: // NO-COLLISION OUT PREPARE
            if(!isAnimRunning()){
                // The spray always starts on the mirrored side.
                mirrored = true;
                loadSprite(scene);
                computeOffset();
                startAnimLoop(488);
                initState(517);
            }
            break;
        case 517: // NO-COLLISION OUT PREPARE
            // Each time tryApproachScaled returns true for the current projectile, the next of 13
            // spray shots starts on the other side.
            if(tryApproachScaled(sprite, offsetsX[0], offsetsY[0],
                32768, -65536000, spriteOffsetX, spriteOffsetY, 0))
            {
                ++index;
                if(index >= 13){
                    startAnimLoop(496);
                    setState(518);
                    // Long standby of 5000 before state 518 returns to idle; a hit during it leads
                    // to 509 instead of 4.
                    timer = 5000;
                }
                else{
                    mirrored = !mirrored;
                    loadSprite(scene);
                    computeOffset();
                }
            }
            break;
        case 518: // STANDBY AFTER END SHOT
            if(timer <= 0){
                limitVelocity(0);
            }
            break;
        case 520: // **** START OPENING SHOP ****
            // Waits until both the scene and the hero report ready before playing the cue
            // animation.
            if(scene.isFlagOpen() && hero.isWaiting()){                
                startAnimOnce(487);
                setState(521);
            }
            break;
        case 521: // **** START OPENING SHOP ****
            if(!isAnimRunning()){
                // The cue plays once, because clearing pendingCue sends every later retreat down
                // the state 516 path.
                scene.playCue(pendingCue);  
                pendingCue = -1;
                // Timer 0 lets state 522 proceed on the next tick.
                timer = 0;
                setState(522);
            }
            break;
        case 522: // **** START OPENING SHOP ****
            if(timer <= 0){
                // Hands the camera back, ends both cutscenes, then starts the same spray as state
                // 516.
                scene.focusCamera(null, 13107200);
                scene.endCutscene();
                hero.endCutscene();
                mirrored = true;
                loadSprite(scene);
                computeOffset();
                startAnimLoop(488);
                setState(517);
            }
            break;
        }
    }
    public final void render(Graphics g, int offX, int offY){
        super.render(g, offX, offY);
    }
    
    /**
     * Returns to idle with loop animation 499; newTimer is the wait before attack runs, and every
     * caller here passes 0.
     */
    private void limitVelocity(int newTimer){
        timer = newTimer;
        startAnimLoop(499);
        setState(0);
    }
    /**
     * Three aimAt calls, then one flankTarget. On the fifth call both counters reset and the
     * method recurses once, so it aims again. Sequence: aim, aim, aim, flank, aim, aim, aim,
     * flank.
     */
    private void attack(LevelScene scene, Character hero){
        if(extraAttempts < 3){
            aimAt(scene, hero);
            ++extraAttempts;
        }
        else if(attempts < 1){
            chooseSpeed();
            flankTarget(scene);
            ++attempts;
        }
        else{
            extraAttempts = 0;
            attempts = 0;
            attack(scene, hero);
        }
    }
    /**
     * Resets the burst counters and queues the first windup, animation 492, in state 513.
     */
    private void engage(Character hero){
        chooseCount();
        hitCount = 0;
        phaseCount = 0;
        index = 0;
        faceToward(hero);
        startAnimOnce(492);
        setState(513);
    }
    /**
     * If the hero is in state 5, 6 or 7 this goes straight to idle. Otherwise phaseCount and
     * hitCount choose another burst, a volley after an 800 wait, or idle.
     */
    private void evaluateTarget(Character hero){
        index = 0; // reset shooting index
        if(!isPrey(hero)){
            if(phaseCount < 1){
                startAnimOnce(492);
                setState(513);
                return;
            }
            if(hitCount < 1){
                timer = 800;
                startAnimLoop(499);
                setState(515);
                return;
            }
        }
        limitVelocity(0);
    }
    /**
     * True only when the hero's state is 5, 6 or 7.
     */
    private boolean isPrey(Character hero){
        short playerState = ((Sprite)hero).state;
        if(playerState != 5 &&
                playerState != 6 &&
                playerState != 7)
            return false;
        return true;
    }
    /**
     * After computeAnimPosition, slot 0 of the scratch array holds the target X and slot 1 the
     * target Z.
     */
    private void aimAt(LevelScene scene, Character hero){        
        int dir = pickDirection(scene, hero);
        scene.computeAnimPosition(Sprite.scratchBoundsA, 
        0, dir);
        destX = Sprite.scratchBoundsA[0];
        destZ = Sprite.scratchBoundsA[1];
        // Facing follows the sign of the horizontal distance to the target.
        faceDirection(destX - posX);
        startAnimLoop(500);
        setState(501);
        lastDirection = dir;
    }
    /**
     * Picks the map edge nearer to posX, inset by 1966080, and keeps the current Z; a tie goes to
     * the right edge. Example: left 0, right 100, posX 40 picks the left edge.
     */
    private void flankTarget(LevelScene scene){
        int currentIndex = scene.currentIndex;
        int left = scene.map.getMinX(currentIndex);
        int right = scene.map.getMaxX(currentIndex);
        if(posX-left < right-posX)
            destX = left + 1966080;
        else
            destX = right - 1966080;
        destZ = posZ;
        startAnimLoop(500);
        setState(500);
        faceDirection(destX - posX);
    }
    /**
     * Re-enters from the nearer edge. posZ is set at once to a random value between the Z of scene
     * positions 2 and 1 (left) or 3 and 0 (right), and only X is then travelled in state 502.
     */
    private void approachSide(LevelScene scene){
        int currentIndex = scene.currentIndex;
        int left = scene.map.getMinX(currentIndex);
        int right = scene.map.getMaxX(currentIndex);        
        if(posX - left < right - posX){
            scene.computeAnimPosition(Sprite.scratchBoundsA, 
                    0, 2);
            scene.computeAnimPosition(Sprite.scratchBoundsB, 
                    0, 1);
            posZ = randomBetween(Sprite.scratchBoundsA[1],
                    Sprite.scratchBoundsB[1]);
            destX = left + 1966080;
            destZ = posZ;
            setFacingFlipped(false);
        }
        else{
            scene.computeAnimPosition(Sprite.scratchBoundsA, 
                    0, 3);
            scene.computeAnimPosition(Sprite.scratchBoundsB, 
                    0, 0);
            posZ = randomBetween(Sprite.scratchBoundsA[1],
                    Sprite.scratchBoundsB[1]);
            destX = right - 1966080;
            destZ = posZ;
            setFacingFlipped(true);
        }
        startAnimLoop(500);
        setState(502);
    }
    /**
     * Heads for scene position (1, 0) and clears index for the shot counting of state 517.
     */
    public final void retreat(LevelScene scene){
        scene.computeAnimPosition(Sprite.scratchBoundsA, 1, 
                0);
        destX = Sprite.scratchBoundsA[0];
        destZ = Sprite.scratchBoundsA[1];
        faceDirection(destX - posX);
        startAnimLoop(500);
        setState(503);
        index = 0;
    }
    /**
     * Type 63 always counts as idle. Otherwise only standby state 518 does, and only when the base
     * class agrees; s == 518 already implies s >= 500.
     */
    public final boolean isIdleState(int type){
        if(type == 63) return true;
        short s = state;
        if(super.isIdleState(type) && s >= 500 && s == 518)
            return true;
        return false;
    }
    /**
     * Always returns true. When damage returns true the actor is knocked back and awards points. A
     * knock-down attack knocks back for 30 points. Any other hit plays 495 for 10 points, going to
     * state 509 from standby and to state 4 otherwise.
     */
    public final boolean canCollide(Sprite character, 
            int type)
    {
        if(damage(AttackInfo.damageOf(type))){
            LevelScene.current().onEnemyKilled();
            setLayer(0, 0);
            setFacingFlipped(!character.isFacingRight());
            knockBack();
            GameCanvas.awardPoints(this);
        }
        else if(AttackInfo.knocksDown(type)){
            // Type 10 turns toward the attacker; other knock-downs take the inverse of the
            // attacker's facing.
            if(type == 10){
                faceToward(character);
            }
            else
                setFacingFlipped(!character.isFacingRight());
            knockBack();
            GameCanvas.addScore(30);
        }
        else{
            if(state == 518){
                faceToward(character);
                startAnimOnce(495);
                setState(509);
            }
            else{
                startAnimOnce(495);
                setState(4);
            }
            GameCanvas.addScore(10);
        }
        return true;
    }
    /**
     * Launches with a facing-relative horizontal offset of -5242880 and a vertical one of
     * 19660800; state 5 then applies gravity until posY drops below 0.
     */
    private void knockBack(){     
        setPrevOffset(applyFacing(-5242880), 19660800, 0);
        startAnimOnce(486);
        initState(5);
    }
    private void applyGravity(LevelScene level, int dt){
        moveSteps(level, 0, -58982400, 0);
        if(posY < 0){
            land();
        }
    }
    private void land(){
        posY = 0;
        // Keeps a quarter of the launch's horizontal offset: -5242880>>2 is -1310720 before
        // facing.
        setPrevOffset(applyFacing(-5242880)>>2, 0, 0);
        startAnimOnce(498);
        setState(6);
    }
    /**
     * Places count points on the line from this actor to the hero, 3276800 apart and centred on
     * the hero. Example: count 3 gives a first point 4915200 before the hero, then 1638400 before
     * it, then 1638400 past it. Returns false and keeps the old points when the distance is 0.
     */
    private boolean computeSpread(Character hero){
        int totalDistance = count*3276800>>1;
        int distX = hero.posX - posX;
        int distY = ((Sprite)hero).posZ - posZ;
        int dist;
        if((dist = MathUtil.hypot(distX, distY)) 
                != 0)
        {
            int scale = MathUtil.divFixed(
                    totalDistance, dist);
            offsetsX[0] = hero.posX - MathUtil.mulFixed(
                    distX, scale);
            offsetsY[0] = ((Sprite)hero).posZ - MathUtil.mulFixed(
                    distY, scale);
            scale = MathUtil.divFixed(
                    3276800, dist);  
            distX = MathUtil.mulFixed(distX, scale);
            distY = MathUtil.mulFixed(distY, scale);
            for(int i = 1;i<count;++i){                
                offsetsX[i] = offsetsX[i - 1] + distX;
                offsetsY[i] = offsetsY[i - 1] + distY;
            }
            index = 0;
            return true;
        }
        return false;
    }
    /**
     * Dash target lies 3932160 beyond the edge farther from posX. The left bound is the smaller of
     * the map's left edge and cameraX, and Z is kept. Example: bounds 0 and 200 with posX 50
     * (below mid 100) faces right and targets right + 3932160.
     */
    private void aimBehind(LevelScene level){
        int currentIndex = level.currentIndex;
        int left = level.map.getMinX(currentIndex);
        int max = Math.min(left, level.cameraX());
        int right = level.map.getMaxX(currentIndex);
        // + binds tighter than >>, so this is (max + right) halved and rounded down.
        int mid = max + right >> 1;        
        if(posX < mid){
            setFacingFlipped(false);
            destX = right + 3932160;
        }
        else
        {
            setFacingFlipped(true);
            destX = max - 3932160;
        }
        destZ = posZ;
    }
    /**
     * When isTimeBefore(10) holds it spawns kind 48 with zero steering offsets; otherwise kind 49
     * with offsets 16 and 2.
     */
    private void loadSprite(LevelScene level){
        if(isTimeBefore(10)){
            sprite = (Projectile)level.spawnObject(
             0, 0, 0, subtype, 48, true);
            spriteOffsetX = 0;
            spriteOffsetY = 0;
        }
        else{
            sprite = (Projectile)level.spawnObject(
            0, 0, 0, subtype, 49, true);
            spriteOffsetX = 16; 
            spriteOffsetY = 2;
        }
        sprite.clearFlag(2);
    }
    /**
     * Shots per burst rise as health falls: below 33% gives 3, below 66% gives 2, otherwise 1;
     * e.g. 40% gives 2.
     */
    private void chooseCount(){
        int percent;
        if((percent = healthPercent()) < 33)
            count = 3;
        else if(percent < 66)
            count = 2;
        else
            count = 1;
    }
    /**
     * Dash speed rises as health falls: 16384000, 18022400 or 19660800 at the same 66 and 33
     * percent thresholds.
     */
    private void chooseSpeed(){
        int percent;        
        if((percent = healthPercent()) < 33){
            speedLimit = 19660800;
        }
        else if(percent < 66){
            speedLimit = 18022400;
        }
        else
            speedLimit = 16384000;
    }
    private int randomDelay(){
        int percent;
        if((percent = healthPercent()) < 33){
            return 300;
        }
        else if(percent < 66){
            return 400;
        }
        return 500;
    }
    /**
     * Picks one spray point at a random distance between 3276800 and 4587520 in a random
     * direction, plus a side shift of 1638400 signed by mirrored. The X part is biased to that
     * side: 32768 becomes (32768-65536)>>1 = -16384 when mirrored, or (32768+65536)>>1 = 49152
     * otherwise.
     */
    private void computeOffset(){
        int diffX = randomFullRange(), diffY = randomFullRange();
        int totalDistance;
        int shift;
        if(mirrored){
            totalDistance = diffX - 65536;
            totalDistance = (totalDistance) >> 1;
            diffX = totalDistance;
            shift = -1638400;
        }
        else{
            totalDistance = diffX + 65536;
            totalDistance = (totalDistance) >> 1;     
            diffX = totalDistance;
            shift = 1638400;
        }
        int dist;
        if((dist = MathUtil.hypot(diffX, diffY)) 
                != 0)
        {
            int factor = randomBetween(3276800, 4587520);
            totalDistance = MathUtil.divFixed(factor, dist);
            offsetsX[0] = posX + shift + 
                    MathUtil.mulFixed(diffX, totalDistance);
            offsetsY[0] = posZ + 
                    MathUtil.mulFixed(diffY, totalDistance);
        }
        else{
            // A zero-length direction puts the point on the actor itself, without the side shift.
            offsetsX[0] = posX;
            offsetsY[0] = posZ;
        }
    }
    
    /**
     * Candidates are the four direction indices minus lastDirection and the scene's pick: three
     * when those two coincide, otherwise two. Example: lastDirection 1 and pick 3 leave 0 and 2.
     * The candidates sit in the shared scratch array, which aimAt overwrites right after, so the
     * choice is returned first.
     */
    private int pickDirection(LevelScene level, Character hero){
        int dir = level.pickSide(0, hero);
        int[] available = Sprite.scratchBoundsA;
        int j = 0;
        for(int i = 0;i<4;++i){
            if(!(i == lastDirection || i == dir))
                available[j++] = i;
        }
        if(j == 3){
            if(isTimeBefore(33))
                return available[0];
            else if(isTimeBefore(50))
                return available[1];
            else
                return available[2];
        }
        else{
            if(isTimeBefore(50))
                return available[0];
            return available[1];
        }
    }
    /**
     * Puts the scene and the hero into a cutscene, focuses the camera on this actor and waits in
     * state 520.
     */
    private void openShop(){
        LevelScene scene = LevelScene.current();
        scene.startCutscene(true);
        scene.hero.beginCutscene();
        scene.focusCamera(this, 13107200);
        setState(520);
        faceToward(scene.hero);
    }
}
