/*
 * Runs a spawner sprite that holds up to four queued sprites and releases them into up to four
 * tracked slots. queueSpawn fills the queue, and tick drives a six-state cycle that uses the
 * shared delay and slot counters: idle, wait, opening animation, active spawning, closing
 * animation and cooldown. Behaviour branches on kind throughout. Kind 62 also slides a backdrop
 * anchor in from a map edge before opening and out past the opposite edge afterwards. render draws
 * the backdrop, its own frame, any queued and tracked sprites, then the base sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// State 0: idle/waiting, check if level is over
// State 1: pre-spawn delay
// State 2: spawn animation
// State 3: main loop - spawn queued objects, update children, check for removal
// State 4: closing animation
// State 5: aftermath/cooldown
public final class Spawner extends Sprite {
    /**
     * Created only by reset for kind 62; other kinds keep whatever value it already had.
     */
    private Anchor timer = null;
    /**
     * X position of the backdrop, in posX units. It starts beyond a map edge in state 0,
     * stepBackdrop moves it to posX, and stepChase moves it past the opposite edge.
     */
    private int backdropOffset;
    private boolean backdropActive = false;
    /**
     * -1 means objects appear at this sprite's position. Otherwise it is an animation index that
     * spawned objects play and that createObject uses to place them, and it also switches the
     * removal rules used in state 3.
     */
    private int spawnIndex = -1;
    // Location id of this spawner
    public int spawnLocation = -1;
    // Currently active spawned objects
    private Sprite[] spawnSlots = new Sprite[4];
    // Queue of objects waiting to be spawned
    private Sprite[] queuedObjects = new Sprite[4];
    // Number of active objects in spawnSlots
    private int slotCount = 0;
    // Number of objects in queuedObjects
    private int queueCount = 0;
    // Countdown timer before the next spawn event
    private int delay;
    // Scratch buffer for position calculations
    private static int[] scratchPos = new int[2];
    // Z-axis (depth) offsets tried when placing spawned objects
    private static final int[] offsets = {-2949120, -983040, 0, 983040, 2949120};
    /**
     * Index in offsets of the depth used last, so randomExcluding can pick a different one next
     * time.
     */
    private int offsetIndex = 0;
    // Set on reset; cleared once the first spawn cycle has fired its opening shot
    private boolean firstFrame;
    
    /**
     * The queue arrays are not emptied; zeroing the counts makes old entries unreachable. Every
     * kind ends in state 0 with the idle loop running.
     */
    public final void reset(int newKind, int newSubtype) {
        super.reset(newKind, newSubtype);
        switch (newKind) {
            case 62:
                applyBoundsFrame(603);
                timer = new Anchor();
                timer.play(603, 20);
                backdropActive = false;
                backdropOffset = 0;
                clearFlag(2);
                clearFlag(4);
                break;
            case 63:
                applyBoundsFrame(531);
                break;
            case 65:
                clearFlag(2);
                break;
        }
        slotCount = 0;
        queueCount = 0;
        delay = 0;
        spawnIndex = -1;
        spawnLocation = -1;
        offsetIndex = 0;
        firstFrame = true;
        startAnimLoop(frameFor((short)1));
        setState(0);
    }
    
    /**
     * Looks up an animation id from game data by this kind and a phase number. Phases used here
     * are 1 idle loop, 2 opening (once), 3 active loop, 4 closing (once) and 0 for the body frame.
     */
    private int frameFor(short which) {
        GameData2 gameData = GameCanvas.getInstance().gameData;
        return gameData.lookupPair(super.kind, which, (short)0x189);
    }
    
    /**
     * Always true.
     */
    public final boolean isHittable() {
        return true;
    }
    
    /**
     * True only for kind 64.
     */
    public final boolean isSpawner() {
        return (super.kind == 64);
    }
    
    /**
     * Stores the location id reported by the overflow messages.
     */
    public final void setCharge(int location) {
        spawnLocation = location;
    }
    
    /**
     * Any value other than -1 makes later spawns play this animation index instead of copying this
     * sprite's position.
     */
    public final void onStep(int index) {
        spawnIndex = index;
    }
    
    public final void setPosition(int x, int y, int z) {
        super.setPosition(x, y, z);
    }
    
    public final void tick(LevelScene ctx, int dt) {
        super.tick(ctx, dt);
        // The anchor advances every tick, even while idle, unless the state is 17.
        if (timer != null && state != 17)
            timer.update(dt);
        // The switch reads the state at entry, so each tick runs one case and a setState inside it
        // takes effect on the next tick.
        final short state = this.state;
        final short kind = super.kind;
        final Sprite[] slots = spawnSlots;
        final Sprite[] queued = queuedObjects;
        switch (state) {
        case 0: // idle/waiting, level is over?
            if (ctx.isLevelOver())
                break;
            // Nothing happens until queueSpawn has queued at least one object.
            if (queueCount > 0) {
                if (kind == 63) {
                    getBounds(scratchBoundsA);
                    // Kind 63 releases its first queued object at once, untracked. It waits while
                    // anything overlaps its bounds, except at position 0 of location 6, where the
                    // overlap check is skipped.
                    if (ctx.currentPos() != 0 || spawnLocation != 6) {
                        if (ctx.collectOverlaps(scratchBoundsA, 10, false, true) != 0)
                            break;
                    }
                    spawnObject(queuedObjects[0], false);
                } else if (kind == 62) {
                    // Kind 62 picks a facing and starts the backdrop beyond the far map edge. For
                    // example, with getMaxX 1000, posX 200 and bounds[0] 150, facing right starts
                    // it at 1050.
                    setFacingFlipped(isTimeBefore(50));
                    int anim = 603;
                    if (!isFacingRight()) {
                        anim = 16987;
                    }
                    timer.play(anim, 20);
                    backdropActive = true;
                    int[] bounds = scratchBoundsA;
                    getBounds(bounds);
                    if (isFacingRight()) {
                        backdropOffset = ctx.map.getMaxX(ctx.currentIndex) + (posX - bounds[0]);
                    } else {
                        backdropOffset = ctx.map.getMinX(ctx.currentIndex) - (bounds[1] - posX);
                    }
                } else if (kind == 65) {
                    // Kind 65 waits 2500 and fires a shot on the first cycle after reset only;
                    // later cycles open with no wait.
                    if (firstFrame) {
                        firstFrame = false;
                        delay = 2500;
                        BossSprite.spawnShot(ctx, 45, posX, posZ);
                    } else {
                        delay = 0;
                    }
                }
                setState(1);
            }
            break;
        case 1: // pre-spawn delay
            if (kind == 62) {
                // Kind 62 stays here until the backdrop reaches posX. If the level ended
                // meanwhile, it skips straight to state 5 so the backdrop slides out.
                if (!stepBackdrop(dt))
                    break;
                if (ctx.isLevelOver()) {
                    setState(5);
                    break;
                }
            } else if (kind == 65) {
                // Kind 65 counts down the wait set in state 0; other kinds open on the next tick.
                delay -= dt;
                if (delay > 0) {
                    break;
                }
            }
            setFlag(2);
            startAnimOnce(frameFor((short) 2));
            setState(2);
            break;
        case 2: // spawn animation
            if (!isAnimRunning()) {
                // A zero delay lets the first queued object spawn on the first active tick.
                delay = 0;
                startAnimLoop(frameFor((short) 3));
                setState(3);
            }
            break;
        case 3: // main loop - spawn queued objects, update children, check for removal
            delay -= dt;
            // delay keeps counting down, and may go negative, while nothing is spawned.
            if (!ctx.isLevelOver() && delay <= 0 && queueCount > 0) {
                spawnObject(queued[0], true);
                // delayFor sets the spacing; 0 means one spawn per tick while the queue lasts.
                delay = delayFor();
            }
            // With an animation index, kinds 66 and 67 keep slots in state 15 (calling onTurn each
            // tick), 13 or 368 and drop the rest. Other kinds drop a slot once its animation is
            // done.
            if (spawnIndex >= 0) {
                for (int i = 0; i < slotCount; i++) {
                    Sprite slot = slots[i];
                    boolean remove = false;
                    if (super.kind == 67 || super.kind == 66) {
                        if (slot.state == 15) {
                            slot.onTurn(super.kind);
                        } else if (slot.state == 13 || slot.state == 368) {
                            remove = false;
                        } else {
                            remove = true;
                        }
                    } else if (slot.isAnimDone()) {
                        remove = true;
                    }
                    if (remove) {
                        if (slot.state == 15) {
                            slot.onTurn(super.kind);
                        }
                        slot.setFlag(2);
                        // Swap-remove, so order is not kept. For example, removing A from [A,B,C]
                        // gives [C,B], and i steps back so C is checked.
                        slots[i] = slots[--slotCount];
                        --i;
                    }
                }
            } else {
                if (super.kind != 62 && super.kind != 65) {
                    for (int i = 0; i < slotCount; i++) {
                        Sprite slot = slots[i];
                        boolean gone;
                        if (slot.isInCameraBounds(ctx)) {
                            gone = true;
                        } else {
                            gone = false;
                        }
                        if (gone) {
                            slots[i] = slots[--slotCount];
                            --i;
                        }
                    }
                } else {
                    for (int i = 0; i < slotCount; i++) {
                        Sprite slot = slots[i];
                        // Kinds 62 and 65 drop a slot whose posY is 0 or whose state is 5.
                        if (slot.posY == 0 || slot.state == 5) {
                            slots[i] = slots[--slotCount];
                            --i;
                        }
                    }
                }
            }
            // && binds tighter than ||, so this closes when the level is over with no slots left,
            // or when both slots and queue are empty.
            if (ctx.isLevelOver() && slotCount == 0 || slotCount == 0 && queueCount == 0) {
                startAnimOnce(frameFor((short) 4));
                setState(4);
            }
            break;
        case 4: // closing animation
            if (!isAnimRunning()) {
                // Only kinds 62 and 65 wait out a 1000 cooldown before reopening.
                if (kind == 62 || kind == 65) {
                    setCooldown(1000);
                }
                startAnimLoop(frameFor((short) 1));
                setState(5);
            }
            break;
        case 5: // aftermath/cooldown
            // Kind 62 returns early each tick until stepChase has moved the backdrop past the far
            // edge, then stays here until the cooldown ends.
            if (kind == 62) {
                if (!isCoolingDown()) {
                    clearFlag(2);
                }
                if (!stepChase(ctx, dt))
                    return;
                if (!isCoolingDown())
                    setState(0);
                break;
            } else if (kind == 65) {
                // Kind 65 stays in this state until the cooldown ends; every other kind except 62
                // returns to idle at once.
                if (!isCoolingDown()) {
                    clearFlag(2);
                } else {
                    break;
                }
            }
            setState(0);
            break;
        }
    }
    
    public final void render(Graphics g, int sx, int sy) {
        // The backdrop is drawn first so the spawner and its objects appear over it.
        if (super.kind == 62) {
            paintBackdrop(g, sx, sy);
        }
        int frame;
        if ((frame = frameIndex()) != 393) {
            SpriteData.drawElement(g, frame, 0, sx, sy);
        }
        if (isSpecialFrame()) {
            // Only kinds 55 to 61 show their queued objects as well as the tracked ones.
            paintSlots(g, sx, sy, queuedObjects, queueCount);
        }
        paintSlots(g, sx, sy, spawnSlots, slotCount);
        super.render(g, sx, sy);
    }
    
    private void paintBackdrop(Graphics g, int sx, int sy) {
        // Converts backdropOffset and this sprite's depth to screen space using the map origin, at
        // height 0.
        if (backdropActive) {
            LevelScene scene;
            int originX = (scene = GameCanvas.getInstance().getLevelScreen()).map.getOriginX();
            int originY = scene.map.getOriginY();
            int x = scene.toScreenX(backdropOffset, originX);
            int y = scene.toScreenY(0, posZ, originY);
            SpriteData.drawAnchor(g, timer, x, y);
        }
    }
    
    /**
     * Draws only entries for which isVisible returns false. Each is positioned from the level
     * camera rather than from sx and sy.
     */
    private void paintSlots(Graphics g, int sx, int sy, Sprite[] arr, int size) {
        for (int i = 0; i < size; i++) {
            Sprite sprite;
            if ((sprite = arr[i]) != null && !sprite.isVisible()) {
                int[] clip = null;
                int[] savedClip = null;
                // Every kind except 66 and 67 clips to this spawner's frame area. Kinds 66 and 67
                // clip only for a sprite in state 13 at animation step 1.
                if (super.kind != 67 && super.kind != 66) {
                    clip = scratchBoundsA;
                } else if (sprite.state == 13 && sprite.animStep == 1) {
                    clip = scratchBoundsA;
                }
                // getArea fills x, y, width and height relative to the sprite origin. The current
                // clip is saved so it can be restored after this one sprite.
                if (clip != null && SpriteData.getArea(clip, frameIndex(), 0, 0)) {
                    (savedClip = scratchBoundsB)[0] = g.getClipX();
                    savedClip[1] = g.getClipY();
                    savedClip[2] = g.getClipWidth();
                    savedClip[3] = g.getClipHeight();
                    g.clipRect(sx + clip[0], sy + clip[1], clip[2], clip[3]);
                }
                LevelScene scene;
                int x = (scene = GameCanvas.getInstance().getLevelScreen()).toScreenX(sprite.posX, scene.cameraX());
                int y = scene.toScreenY(sprite.posY, sprite.posZ, scene.cameraY());
                // Flag 2 is set only for the draw calls and then cleared again.
                sprite.setFlag(2);
                sprite.renderHalo(g, x, y);
                sprite.render(g, x, y);
                sprite.clearFlag(2);
                if (savedClip != null) {
                    g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                }
                // A sprite deeper than the spawner is left with flag 2 set after drawing.
                if (sprite.posZ > posZ) {
                    sprite.setFlag(2);
                }
            }
        }
    }
    
    /**
     * Gives the frame used for the body and for clipping, taken from frameFor phase 0.
     */
    private int frameIndex() {
        if (super.kind == 67 || super.kind == 66) {
            return frameFor((short) 0);
        }
        if (state == 0 && state == 5) {
            return -1;
        }
        return frameFor((short) 0);
    }
    
    /**
     * Holds at most four entries and returns false when full. In state 3, the first object added
     * to an empty queue restarts the spacing delay, so it waits one full delayFor before spawning.
     */
    public final boolean queueSpawn(LevelScene ctx, Sprite sprite, int flags) {
        if (queueCount < 4) {
            prepareQueued(ctx, sprite, flags);
            queuedObjects[queueCount++] = sprite;
            if (state == 3 && queueCount == 1) {
                delay = delayFor();
            }
            return true;
        }
        new StringBuffer().append("too many queued spawned objects at location: ").append(spawnLocation).toString();
        return false;
    }
    
    /**
     * Callers pass queue[0]; the queue is shifted down afterwards. For example, [A,B,C] with count
     * 3 becomes [B,C,C] with count 2.
     */
    private void spawnObject(Sprite sprite, boolean track) {
        final short kind = super.kind;
        if (spawnIndex != -1) {
            sprite.playAnim(spawnIndex);
            if ((super.kind == 67 || super.kind == 66) && sprite.isInvincible()) {
                sprite.startAnimOnce(334);
                sprite.setAnimDelay(0);
                sprite.clearFlag(4);
            }
        } else {
            sprite.copyPositionFrom(this);
            if (kind == 64) {
                int[] bounds;
                final LevelScene ctx = LevelScene.current();
                bounds = scratchBoundsA;
                // Kind 64 chooses a random depth other than the last one, then walks the offsets
                // with wraparound until isPassable accepts the bounds or the tries run out. In
                // that case the last offset tried is kept.
                offsetIndex = randomExcluding(0, offsets.length - 1, offsetIndex);
                sprite.posZ = posZ + offsets[offsetIndex];
                sprite.getBounds(bounds);
                int tries = offsets.length;
                while (tries >= 0 && !ctx.isPassable(bounds, sprite.hitMask)) {
                    tries--;
                    // Try the next depth offset, wrapping around
                    offsetIndex++;
                    if (offsetIndex >= offsets.length)
                        offsetIndex = 0;
                    sprite.posZ = posZ + offsets[offsetIndex];
                    sprite.getBounds(bounds);
                }
            }
            sprite.onTurn(kind);
            sprite.setFlag(2);
            sprite.faceToward(getRenderer());
        }
        // Untracked objects, and objects arriving when all four slots are full, still leave the
        // queue but are not watched for removal.
        if (track) {
            if (slotCount < 4) {
                spawnSlots[slotCount++] = sprite;
            } else {
                new StringBuffer().append("too many objects already in spawn location: ").append(spawnLocation).toString();
            }
        }
        // Kind 63 moves the object to its own x at height 0, shifting z by the second marker value
        // moved into the upper 16 bits and passed through toFixedOffset.
        if (kind == 63) {
            int[] bounds;
            SpriteData.getMarker(bounds = scratchBoundsA, 534, 0, 0);
            sprite.setPosition(posX, 0, posZ + Collision.toFixedOffset(bounds[1] << 16));
        }
        Sprite[] queue = queuedObjects;
        for (int i = 1; i < queueCount; i++)
            queue[i - 1] = queue[i];
        queueCount--;
    }
    
    /**
     * Creates an object in the scene but does not queue it. The position comes from the spawn
     * animation (scratchPos receives x then z, at height 0) or from this sprite, and this
     * spawner's subtype is passed along.
     */
    public final Sprite createObject(LevelScene scene, int objectKind, int extra) {
        int x;
        int y;
        int z;
        if (spawnIndex != -1) {
            int[] pos;
            scene.computeAnimPosition(pos = scratchPos, spawnIndex, 0);
            y = 0;
            x = pos[0];
            z = pos[1];
        } else {
            x = posX;
            y = posY;
            z = posZ;
        }
        Sprite created;
        created = scene.spawnObject(x, y, z, super.subtype, objectKind, false);
        return created;
    }
    
    private void prepareQueued(LevelScene scene, Sprite sprite, int flags) {
        // Because the clear comes after the set, any bit in both masks ends up cleared.
        sprite.setFlag(flags);
        sprite.clearFlag(98);
        sprite.setState(11);
    }
    
    /**
     * Returns 1000 for kinds 54 to 65 and 0 for every other kind.
     */
    private int delayFor() {
        if (isSpecialFrame())
            return 1000;
        switch (super.kind) {
        case 54:
        case 62:
        case 63:
        case 64:
        case 65:
            return 1000;
        }
        return 0;
    }
    
    /**
     * Moves the backdrop toward posX by a step scaled by the elapsed ticks, clamps at posX and
     * returns true on arrival. Facing right it moves left, since it started past the right edge.
     */
    private boolean stepBackdrop(int ticks) {
        int delta = ticks << 6;
        if (isFacingRight()) {
            backdropOffset -= MathUtil.mulFixed(0x640000, delta);
            if (backdropOffset <= posX) {
                backdropOffset = posX;
                return true;
            }
        } else {
            backdropOffset += MathUtil.mulFixed(0x640000, delta);
            if (backdropOffset >= posX) {
                backdropOffset = posX;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Keeps moving the same way past posX until the backdrop is beyond the opposite map edge by
     * the bounds margin, then hides it and returns true.
     */
    private boolean stepChase(LevelScene scene, int ticks) {
        int[] bounds = scratchBoundsA;
        getBounds(bounds);
        int delta = ticks << 6;
        if (isFacingRight()) {
            int left = scene.map.getMinX(scene.currentIndex);
            backdropOffset -= MathUtil.mulFixed(0x640000, delta);
            if (backdropOffset < left - (bounds[1] - posX)) {
                backdropActive = false;
                return true;
            }
        } else {
            int right = scene.map.getMaxX(scene.currentIndex);
            backdropOffset += MathUtil.mulFixed(0x640000, delta);
            if (backdropOffset > right + (posX - bounds[0])) {
                backdropActive = false;
                return true;
            }
        }
        return false;
    }
    
    /**
     * True in every state except idle.
     */
    public final boolean isActive() {
        return state != 0;
    }
    
    private boolean isSpecialFrame() {
        short kind;
        return ((kind = super.kind) == 55 || kind == 56 || kind == 57 || kind == 58 || kind == 59 || kind == 60 || kind == 61);
    }
    
    /**
     * True only for kind 63 while idle.
     */
    public final boolean isBoss() {
        return (super.kind == 63 && state == 0);
    }
}
