/*
 * Models one game object: kind and subtype codes, a state code, a position kept as 16.16
 * fixed-point values with the previous position beside it, flag bits, collision layer masks,
 * health, a blink cooldown, a box offset and size, and an Anchor animator. One pixel is 1 << 16,
 * as render's shift by 20 into 16-pixel tiles shows. Speed is never stored: it is the current
 * position minus the previous one, so the motion methods read and rewrite both. moveWithCollision
 * splits a move into 8-pixel steps and resolves Z before X through resolveY and resolveX. Those
 * push the box out of sprites selected by touchMask, then clamp it against tile walls, area limits
 * and the screen. The static scratch arrays are shared by every sprite, so their contents last
 * only until the next call that fills them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Kind value that isSpring compares against.
     */
    public static final int SPRING = 23;

    /**
     * State codes held in state; isIdleState, isPlayingAnim and tick branch on them.
     */
    public static final int STA_OSCILLATE = 0x05;
    public static final int STA_LIMIT_MOVE1 = 0x06;
    public static final int STA_LIMIT_MOVE2 = 0x07;
    public static final int STA_AIM1 = 0x08;
    public static final int STA_AIM2 = 0x09;
    public static final int STA_ANIM_LOOP = 0x0b;
    public static final int STA_PLAYING1 = 0x0d;
    public static final int STA_PLAYING2 = 0x0e;
    public static final int STA_ANIM_DONE = 0x0f;
    public static final int STA_DORMANT = 0x10;
    public static final int STA_DYING1 = 0x11;

    /**
     * Bit masks within flags; reset turns on a fixed set of them in one assignment.
     */
    public static final int FLAG_VISIBLE = 0x0002;
    public static final int FLAG_LIGHT = 0x0004;
    public static final int FLAG_GROUNDED = 0x0008;
    public static final int FLAG_AREA_BOUNDS = 0x0020;
    public static final int FLAG_FREE_MOVE = 0x0040;
    public static final int FLAG_WALL_BOUNCE = 0x0100;
    public static final int FLAG_FLOOR_BOUNCE = 0x0200;
    public static final int FLAG_SCROLLER = 0x0400;
    public static final int FLAG_FACING_LEFT = 0x0800;

    public short kind;
    public short subtype;

    /**
     * Stays -1 until reset stores 0. savedState is a single slot, so a second saveState overwrites
     * the first.
     */
    public short state = -1;
    public short savedState;

    public int posX;
    public int posY;
    public int posZ;
    public int prevX;
    public int prevY;
    public int prevZ;

    public int flags;
    /**
     * layerBits names the layers this sprite belongs to. hitMask and touchMask are tested against
     * another sprite's layerBits by collidesWithHit and touches.
     */
    public short layerBits;
    public short hitMask;
    public short touchMask;

    public short health;
    /**
     * Blink timer. While it is positive the sprite alternates between shown and hidden; tick
     * counts it down by dt and it never goes below zero.
     */
    private short cooldown;

    /**
     * Box relative to the position, in 16.16: the left edge is posX + leftOffset and the top edge
     * is posZ + topOffset. leftOffset is mirrored whenever the facing changes.
     */
    public int leftOffset;
    public int topOffset;
    public int width;
    public int height;


    public Anchor animator = new Anchor();
    /**
     * Path index and step used by playAnimation and advanceAnimation; both are bytes, so larger
     * values wrap.
     */
    private byte animIndex;
    public byte animStep;

    /**
     * Halo strength, taken by updateLight from the high 16 bits of a looked-up game-data value.
     */
    private byte lightLevel;
    /**
     * Negative slope for renderHalo. The halo factor is one plus this times posY, so it falls
     * linearly as posY grows, and the halo is skipped once the factor reaches zero.
     */
    private static final int MAX_HEIGHT = -MathUtil.divFixed(65536, 39321600);

    public Sprite() {
        this.flags = 0;
    }

    public Sprite(int kind, int subtype) {
        this();
        this.kind = (short) kind;
        this.subtype = (short) subtype;
    }

    /**
     * Re-initialises the sprite for a new kind. The leftOffset mirror runs while the old facing is
     * still in flags, because the assignment of 2912 then replaces every flag. 2912 is
     * FLAG_FACING_LEFT | FLAG_FLOOR_BOUNCE | FLAG_WALL_BOUNCE | FLAG_FREE_MOVE | FLAG_AREA_BOUNDS
     * (2048 + 512 + 256 + 64 + 32), so the box must match a left-facing flag. FLAG_LIGHT and
     * FLAG_VISIBLE are added after the assignment so they survive it, and clearing the cooldown
     * stops any blinking.
     */
    public void reset(int kind, int subtype) {
        state = 0;
        this.kind = (short) kind;
        this.subtype = (short) subtype;
        if (isFacingRight()) {
            leftOffset = -(width + leftOffset);
        }
        flags = 2912;
        updateLight(kind);
        cooldown = 0;
        setFlag(FLAG_VISIBLE);


        // Kind 110 starts a one-shot animation and enters STA_ANIM_LOOP, a state in which tick
        // returns before doing anything.
        if (kind == 110) {
            startAnimOnce(393);
            setState(STA_ANIM_LOOP);

        }
    }

    public void setKind(int kind) {
        this.kind = (short) kind;
    }

    public boolean isHittable() {
        return false;
    }

    public boolean isFrozen() {
        return false;
    }

    public boolean isInvincible() {
        return false;
    }

    public final void setFlag(int mask) {
        flags |= mask;
    }

    public final void clearFlag(int mask) {
        flags &= ~mask;
    }

    public final boolean hasFlag(int mask) {
        return ((flags & mask) != 0);
    }

    public boolean isAttacking() {
        return false;
    }

    public void onStep(int dx) {
    }

    /**
     * Only kind 96 stores the charge, and it goes into health, which render uses as the strip
     * width in tiles. Zero becomes 4; any other value, negatives included, is kept as given.
     */
    public void setCharge(int amount) {
        if (kind == 96) {
            health = (short) (amount == 0 ? 4 : amount);
        }
    }

    public void onLand(int velY) {
    }

    public void onCollide(Sprite collider) {
    }

    /**
     * Empty hooks. resolveX and resolveY call onContact with sides 0 and 1 on X and 2 and 3 on Z,
     * and call onPush and onBounce with the same side numbers.
     */
    public void onContact(Sprite other, int side) {
    }

    public void onPush(int direction) {
    }

    public void onBounce(int direction) {
    }


    public final boolean isFacingRight() {
        return !hasFlag(FLAG_FACING_LEFT);
    }

    /**
     * A negative dx clears FLAG_FACING_LEFT, so isFacingRight becomes true; zero or a positive dx
     * sets the flag. Nothing happens when the facing already matches.
     */
    public final void faceDirection(int dx) {
        setFacingFlipped(dx < 0);
    }

    /**
     * True when dx points against the current facing. With isFacingRight true a negative dx
     * counts, otherwise a positive one does; zero never counts.
     */
    public final boolean isHeadingToward(int dx) {
        return (dx > 0 && !isFacingRight()) || (dx < 0 && isFacingRight());
    }

    /**
     * Same rule as faceDirection: another sprite at a smaller posX makes isFacingRight true.
     */
    public final void faceToward(Sprite other) {
        setFacingFlipped(other.posX < posX);
    }

    public final boolean isApproaching(Sprite other) {
        return (isFacingRight() && other.posX < posX)
                || (!isFacingRight() && other.posX > posX);
    }

    /**
     * Negates value when isFacingRight is true and returns it unchanged otherwise.
     */
    public final int applyFacing(int value) {
        return isFacingRight() ? -value : value;
    }

    public final int applyFacingIf(int value, boolean flip) {
        return flip ? -value : value;
    }

    /**
     * True when isFacingRight matches whether the other sprite has the smaller posX; an equal posX
     * counts as not smaller.
     */
    public final boolean isSameSide(Sprite other) {
        return isLeftOfTarget(other) == isFacingRight();
    }

    public final boolean isLeftOfX(int x) {
        return (x < posX);
    }

    public final boolean isLeftOfTarget(Sprite other) {
        return isLeftOfX(other.posX);
    }

    /**
     * Integer percentage that truncates, e.g. health 7 of 30 gives 700 / 30 = 23. It divides by
     * maxHealth, so that must be nonzero.
     */
    public final int healthPercent() {
        return (health * 100) / maxHealth();
    }

    public final void setHealth(int h) {
        health = (short) h;
    }

    public int maxHealth() {
        return 0;
    }

    /**
     * Clamps at maxHealth but not from below. It reports the old and new values to the current
     * scene even when nothing changed.
     */
    public final void heal(int amount) {
        final short prevHp = health;
        health = (short) Math.min(health + amount, maxHealth());
        LevelScene.current().onHealthChanged(this, prevHp, health);
    }

    /**
     * Subtracts with no floor and reports the change to the scene. It returns true once health is
     * zero or below, e.g. 3 minus 5 leaves -2 and returns true.
     */
    public final boolean damage(int amount) {
        final short prevHp = health;
        health -= amount;
        LevelScene.current().onHealthChanged(this, prevHp, health);
        return health <= 0;
    }

    public boolean canCollide(Sprite other, int side) {
        return true;
    }

    /**
     * False for the scripted and animation states listed. Every other code counts as idle,
     * including STA_PLAYING2, STA_DORMANT, STA_DYING1 and the initial -1.
     */
    public boolean isIdleState(int cause) {
        final int st = state;
        return st != STA_ANIM_LOOP
                && st != STA_PLAYING1
                && st != STA_ANIM_DONE
                && st != STA_OSCILLATE
                && st != STA_LIMIT_MOVE1
                && st != STA_LIMIT_MOVE2
                && st != STA_AIM1
                && st != STA_AIM2;
    }

    public int getSortKey() {
        return -1;
    }

    public void onStart() {
    }

    public void onEnd() {
    }

    /**
     * Reads the high 16 bits of a game-data entry for this kind as the halo strength and enables
     * FLAG_LIGHT. The byte cast keeps only the low 8 bits of that value.
     */
    public final void updateLight(int kind) {
        final GameData2 data = GameCanvas.getInstance().gameData;
        lightLevel = (byte) (data.lookupIntPair(kind, 8, -1) >> 16);
        setFlag(FLAG_LIGHT);
    }

    /**
     * Draws a halo whose strength is lightLevel scaled by a factor that is one at posY 0 and falls
     * as posY grows. The palette colour is set before the thresholds, so it changes even when
     * nothing is drawn. A scaled value under 9 draws nothing, 9 to 24 draws element 96, and 25 or
     * more draws element 95.
     */
    public void renderHalo(Graphics g, int baseX, int baseY) {
        if (!hasFlag(FLAG_LIGHT) || !isVisible()) return;

        // fades out with height
        int alpha = MathUtil.mulFixed(MAX_HEIGHT, posY) + 65536;
        if (alpha <= 0) return;


        int haloAlpha = MathUtil.mulFixed(alpha, lightLevel << 16) >> 16;


        final int haloColor = 10;
        SpriteData.setPaletteColor(g, haloColor);
        if (haloAlpha < 9 || haloAlpha <= 0) return;
        if (haloAlpha >= 25) {
            SpriteData.drawElement(g, 95, 0, baseX, baseY);
        } else {
            SpriteData.drawElement(g, 96, 0, baseX, baseY);
        }
    }

    /**
     * Static halo drawing for a given kind. Unlike updateLight, it uses the looked-up value
     * without the 16-bit shift, scaled by one. Its upper threshold tests haloAlpha + 1, so 24
     * already picks element 95.
     */
    public static final void drawHealthBar(Graphics g, int kind, int x, int y) {
        GameCanvas cvs = GameCanvas.getInstance();
        GameData2 data = cvs.gameData;

        int alpha = data.lookupIntPair(kind, 8, 0);
        int reduceTo = 65536;
        int haloAlpha = MathUtil.mulFixed(reduceTo, alpha) >> 16;
        byte haloColor = 10;
        SpriteData.setPaletteColor(g, haloColor);
        if (haloAlpha < 9 || haloAlpha <= 0) return;
        if (haloAlpha + 1 >= 25) {
            SpriteData.drawElement(g, 95, 0, x, y);

        } else {
            SpriteData.drawElement(g, 96, 0, x, y);
        }
    }

    public void setState(int state) {
        this.state = (short) state;
    }

    public final void saveState() {
        savedState = state;
    }

    public final void restoreState() {
        state = savedState;
    }


    /**
     * Parks the sprite in STA_DORMANT; tick still runs the cooldown and the animator in that
     * state.
     */
    public final void sleep() {
        setState(STA_DORMANT);
    }


    /**
     * Shared scratch storage. SCRATCH receives path points, and scratchBoundsA and B receive boxes
     * in applyBoundsFrame, resolveX, resolveY, overlaps and the area tests. A caller must copy out
     * anything it needs before another of these runs.
     */
    private static int[] SCRATCH = new int[2];
    public static int[] scratchBoundsA = new int[4];
    public static int[] scratchBoundsB = new int[4];

    /**
     * Loads a frame area from SpriteData as pixel values x, y, width and height, and stores them
     * in 16.16. The horizontal offset mirrors around posX by facing: with x = -4 and width 16 it
     * is -4 pixels when isFacingRight is false and -(16 - 4) = -12 pixels when it is true.
     */
    public final void applyBoundsFrame(int bounds) {
        int[] anchor = scratchBoundsA;
        SpriteData.getArea(anchor, bounds, 0, 0);
        this.leftOffset = isFacingRight() ? -((anchor[2] + anchor[0]) << 16) : (anchor[0]) << 16;
        this.topOffset = Collision.toFixedOffset(anchor[1] << 16);
        this.width = anchor[2] << 16;
        this.height = Collision.toFixedOffset(anchor[3] << 16);
    }

    public final void setLayer(int layer, int mask) {
        layerBits = (short) layer;
        hitMask = (short) mask;
    }

    public final void setTouchMask(int mask) {
        touchMask = (short) mask;
    }


    /**
     * Compares this sprite's hitMask with the other's layers, so a.collidesWithHit(b) and
     * b.collidesWithHit(a) can differ.
     */
    public final boolean collidesWithHit(Sprite other) {
        return (other.layerBits & hitMask) != 0;
    }


    /**
     * Like collidesWithHit but uses touchMask; resolveX and resolveY push only against sprites
     * that pass this test.
     */
    public final boolean touches(Sprite other) {
        return (other.layerBits & touchMask) != 0;
    }


    public void setPosition(int x, int y, int z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    public final void setPositionXZ(int x, int z) {
        this.posX = x;
        this.posZ = z;
    }


    public final void copyPositionFrom(Sprite other) {
        posX = other.posX;
        posY = other.posY;
        posZ = other.posZ;
    }

    public final void readPosition(int[] pos) {
        posX = pos[0];
        posY = pos[1];
        posZ = pos[2];
    }

    public final int getLeft() {
        return posX + leftOffset;
    }

    public final int getTop() {
        return posZ + topOffset;
    }


    /**
     * Sets the implied speed to zero by matching the previous position to the current one.
     */
    public final void savePrevPosition() {
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
    }


    /**
     * Sets the previous position so that pos minus prev equals each argument scaled through
     * mulFixed by 2184. This gives the sprite that speed for the next moveSteps or moveAndSlide.
     */
    public final void setPrevOffset(int dx, int dy, int dz) {
        final int scale = 2184;
        prevX = posX - MathUtil.mulFixed(dx, scale);
        prevY = posY - MathUtil.mulFixed(dy, scale);
        prevZ = posZ - MathUtil.mulFixed(dz, scale);
    }


    /**
     * Places posY at 1 and rebuilds prevY so the Y speed becomes the old speed (posY - prevY)
     * scaled by amount through mulFixed; the old posY is discarded.
     */
    public final void nudgeY(int amount) {
        prevY = (1 - MathUtil.mulFixed(posY - prevY, amount));
        posY = (1);
    }


    /**
     * Scales each axis' implied speed by its factor and leaves the position alone. prev moves
     * toward pos, so a factor of 65536 keeps the speed and 0 stops that axis.
     */
    public final void interpolateFromPrev(int dx, int dy, int dz) {
        prevX = (posX + MathUtil.mulFixed(prevX - posX, dx));
        prevY = (posY + MathUtil.mulFixed(prevY - posY, dy));
        prevZ = (posZ + MathUtil.mulFixed(prevZ - posZ, dz));
    }

    /**
     * Runs LevelScene.getMoveSteps() sub-steps. Each one takes the speed as pos minus prev and
     * adds the three accelerations, each scaled through mulFixed by 72. X and Z go through
     * moveWithCollision, which rewrites prevX and prevZ itself. Y is integrated with no collision,
     * so prevY is set here before posY advances.
     */
    public final void moveSteps(LevelScene level, int realScale, int extraScale, int depthScale) {
        int scale = LevelScene.getMoveSteps();

        for (int i = 0; i < scale; i++) {
            final int dx = posX - prevX + MathUtil.mulFixed(realScale, 72);
            final int dy = posY - prevY + MathUtil.mulFixed(extraScale, 72);
            final int dz = posZ - prevZ + MathUtil.mulFixed(depthScale, 72);

            moveWithCollision(level, dx, dz);
            prevY = (posY);
            posY += dy;
        }
    }

    /**
     * Same integration as moveSteps but with no collision on any axis. prev takes the old position
     * before the step is added, so the speed carries over, and the facing follows dx whenever dx
     * is nonzero.
     */
    public final void moveAndSlide(LevelScene level, int realScale, int extraScale, int depthScale) {
        int scale = LevelScene.getMoveSteps();

        for (int i = 0; i < scale; i++) {
            int dx = posX - prevX + MathUtil.mulFixed(realScale, 72);
            int dy = posY - prevY + MathUtil.mulFixed(extraScale, 72);
            int dz = posZ - prevZ + MathUtil.mulFixed(depthScale, 72);
            prevX = (posX);
            prevY = (posY);
            prevZ = (posZ);
            posX += dx;

            posY += dy;
            posZ += dz;
            if (dx != 0)
                faceDirection(dx);
        }
    }


    /**
     * Speed on this axis as pos minus prev, scaled through mulFixed by 72; the two methods below
     * do the same for Y and Z.
     */
    public final int getDeltaX() {
        return MathUtil.mulFixed(posX - prevX, 72);
    }


    public final int getDeltaY() {
        return MathUtil.mulFixed(posY - prevY, 72);
    }


    public final int getDeltaZ() {
        return MathUtil.mulFixed(posZ - prevZ, 72);
    }


    /**
     * Fills left, right, top and bottom in 16.16. The vertical pair comes from posZ and topOffset,
     * so posY plays no part in the box.
     */
    public final void getBounds(int[] out) {
        out[0] = posX + leftOffset;
        out[1] = out[0] + width;

        out[2] = posZ + topOffset;
        out[3] = out[2] + height;
    }


    /**
     * Same as getBounds, except the vertical pair goes through Collision.roundPixels: the bottom
     * is the rounded top plus the rounded height.
     */
    public final void getBoundsRounded(int[] out) {
        out[0] = posX + leftOffset;
        out[1] = out[0] + width;
        out[2] = Collision.roundPixels(posZ + topOffset);
        out[3] = out[2] + Collision.roundPixels(height);
    }


    /**
     * Moves without collision checks and without touching the previous position, so the move also
     * adds to the implied speed.
     */
    public final void translate(int dx, int dz) {
        setPositionXZ(posX + dx, posZ + dz);
    }


    /**
     * Moves by dx and dz with collision, Z before X. Each step, ux or uz, is 16 << 15, which is 8
     * pixels, signed like the move. divX and divZ count whole steps and px and pz keep the rest,
     * e.g. a dx of 20 pixels gives two 8-pixel steps and then 4 pixels. A nonzero correction marks
     * the axis as blocked and skips its remaining steps and remainder. A zero move makes no
     * resolve call, so no contact, push or bounce callbacks fire on that axis. prevX and prevZ end
     * as the start plus the last correction.
     */
    public final void moveWithCollision(LevelScene level, int dx, int dz) {
        final TileMap map = level.map;
        final int sX = posX, sZ = posZ;

        final int ux = (dx < 0 ? -16 : 16) << 15;
        final int uz = (dz < 0 ? -16 : 16) << 15;
        int corrX = 0, corrZ = 0;


        // move in unit steps, then the remainder; stop stepping once blocked
        int px, pz, step;
        final int divX = MathUtil.divFixed(dx, ux) >> 16;
        final int divZ = MathUtil.divFixed(dz, uz) >> 16;
        px = dx - ux * divX;
        pz = dz - uz * divZ;
        boolean blockedZ = false;
        for (step = 0; step < divZ && !blockedZ; step++) {
            corrZ = resolveY(level, map, uz);
            posZ += uz + corrZ;

            if (corrZ != 0) {
                blockedZ = true;
            }

        }
        if (pz != 0 && !blockedZ) {
            corrZ = resolveY(level, map, pz);
            posZ += pz + corrZ;

        }

        boolean blockedX = false;
        for (step = 0; step < divX && !blockedX; step++) {
            corrX = resolveX(level, map, ux);
            posX += ux + corrX;

            if (corrX != 0) {
                blockedX = true;
            }

        }
        if (px != 0 && !blockedX) {
            corrX = resolveX(level, map, px);
            posX += px + corrX;

        }


        prevX = sX + corrX;
        prevZ = sZ + corrZ;
    }


    public final boolean isBusy() {
        return hasFlag(FLAG_AREA_BOUNDS | FLAG_FREE_MOVE) || hasFlag(FLAG_AREA_BOUNDS) || hasFlag(FLAG_FREE_MOVE);
    }


    /**
     * Returns the X correction for a trial move of dx. Overlapping touched sprites push the box
     * out one at a time, each push being the overlap plus a quarter pixel. Later sprites are
     * tested against the box already shifted by earlier pushes. Side 1 goes to whichever of the
     * pair is on the left and side 0 to the other, through onContact on both. Tile, area and
     * scroller checks then add their own correction to the sprite push.
     */
    private int resolveX(LevelScene level, TileMap map, int dx) {
        int[] bounds = scratchBoundsA;
        int[] oBounds = scratchBoundsB;

        int correction = 0;
        int i;
        getBounds(bounds);
        bounds[0] += dx;
        bounds[1] += dx;


        int accX = 0;
        int x0 = bounds[0], x1 = bounds[1];

        final Sprite[] sprites = level.sprites;
        final int count = level.spriteCount;


        for (i = 0; i < count; i++) {
            final Sprite other = sprites[i];
            if (other == this) continue;
            if (!touches(other)) continue;


            bounds[0] = x0 + accX;
            bounds[1] = x1 + accX;

            other.getBounds(oBounds);
            if (!Collision.boxesOverlap(bounds, oBounds)) continue;

            int sep = Collision.overlapAmount(bounds, oBounds);

            if (bounds[0] < oBounds[0]) {
                accX -= sep + (1 << 16) / 4;
                onContact(other, 1);
                other.onContact(this, 0);
            } else {
                accX += sep + (1 << 16) / 4;
                onContact(other, 0);
                other.onContact(this, 1);
            }

        }
        // copyBox runs here, before the tile queries, which read the box and its height from
        // oBounds.
        Collision.copyBox(oBounds, bounds);
        final int boxHeight = oBounds[3] - oBounds[2];


        // The right edge is tested first, and the left only when the right is clear. On the right
        // the sprite keeps one pixel of clearance from the wall and gets onPush(1). On the left it
        // is placed flush and gets onPush(0). A wall already far enough away gives no correction.
        if (hasFlag(FLAG_WALL_BOUNCE)) {
            if (map.isBlockedX(oBounds[1], oBounds[2], boxHeight, 1)) {
                final int right = level.toWorldX(map.findRightEdge(oBounds[1], oBounds[2], boxHeight, 1));

                final int wOffset = (1 << 16) * 1;
                if (right >= bounds[1] + wOffset) {
                    correction = 0;
                } else {
                    correction = -(bounds[1] - right + wOffset);
                    onPush(1);
                }
            } else if (map.isBlockedX(oBounds[0], oBounds[2], boxHeight, 1)) {

                final int left = level.toWorldX(map.findLeftEdge(oBounds[0], oBounds[2], boxHeight, 1));
                if (left <= bounds[0]) {
                    correction = 0;
                } else {
                    correction = left - bounds[0];
                    onPush(0);
                }
            }
        }


        final int drawn = level.currentIndex;

        // Area limits come from the map for level.currentIndex. Within one pixel of maxX, the
        // right edge is set one pixel inside maxX with onBounce(1); otherwise, at or past minX,
        // the left edge is placed on minX with onBounce(0). Either case replaces any earlier tile
        // correction.
        if (hasFlag(FLAG_AREA_BOUNDS)) {

            final int maxX = level.toWorldX(map.getMaxX(drawn));

            final int minX = level.toWorldX(map.getMinX(drawn));


            if (maxX <= bounds[1] + correction + (1 << 16) * 1) {
                correction -= bounds[1] + correction - maxX + (1 << 16) * 1;
                onBounce(1);
            } else if (minX >= bounds[0] + correction) {
                correction = minX - bounds[0];
                onBounce(0);
            }
        }


        // Scroller sprites are held at the map origin on the left. On the right, when the edge
        // plus one pixel passes the origin plus the screen width, the map scrolls right by the
        // excess instead of the sprite being stopped.
        if (hasFlag(FLAG_SCROLLER)) {
            final int leftBound = map.getOriginX();
            if (leftBound >= bounds[0] + correction) {
                correction = leftBound - bounds[0];
            } else {
                final int range = leftBound + (GameCanvas.getInstance().getWidth() << 16);
                final int overflow = bounds[1] + correction + (1 << 16) * 1 - range;
                if (overflow > 0) {
                    level.map.scrollTo(leftBound + overflow, level.map.getOriginY());
                }
            }
        }
        return accX + correction;
    }

    /**
     * Z counterpart of resolveX, in the same order: sprite pushes with a quarter-pixel gap, then
     * tile and level limits. Side 3 goes to the sprite with the smaller top and side 2 to the
     * other.
     */
    private int resolveY(LevelScene level, TileMap map, int dz) {
        int[] bounds = scratchBoundsA;
        int[] oBounds = scratchBoundsB;

        int correction = 0;
        int i;
        getBounds(bounds);
        bounds[2] += dz;
        bounds[3] += dz;


        int accZ = 0;
        int z0 = bounds[2], z1 = bounds[3];

        final Sprite[] sprites = level.sprites;
        final int count = level.spriteCount;


        for (i = 0; i < count; i++) {
            final Sprite other = sprites[i];
            if (other == this) continue;

            if (!touches(other)) continue;


            bounds[2] = z0 + accZ;
            bounds[3] = z1 + accZ;

            other.getBounds(oBounds);
            if (!Collision.boxesOverlap(bounds, oBounds)) continue;

            int sep = Collision.overlapAmountY(bounds, oBounds);

            if (bounds[2] < oBounds[2]) {
                accZ -= sep + (1 << 16) / 4;
                onContact(other, 3);
                other.onContact(this, 2);
            } else {
                accZ += sep + (1 << 16) / 4;
                onContact(other, 2);
                other.onContact(this, 3);
            }
        }
        Collision.copyBox(oBounds, bounds);
        final int boxWidth = oBounds[1] - oBounds[0];


        // Below is tested before above. A blocking tile below leaves one pixel of clearance with
        // onPush(3); one above places the top flush with onPush(2).
        if (hasFlag(FLAG_FLOOR_BOUNCE)) {
            if (map.isBlockedY(oBounds[0], oBounds[3], boxWidth, 1)) {
                final int bottom = level.toWorldY(map.findBottomEdge(oBounds[0], oBounds[3], boxWidth, 1));
                if (bottom >= bounds[3] + (1 << 16) * 1) {
                    correction = 0;
                } else {
                    correction = -(bounds[3] - bottom + (1 << 16) * 1);
                    onPush(3);
                }
            } else if (map.isBlockedY(oBounds[0], oBounds[2], boxWidth, 1)) {
                final int top = level.toWorldY(map.findTopEdge(oBounds[0], oBounds[2], boxWidth, 1));
                if (top <= bounds[2]) {
                    correction = 0;
                } else {
                    correction = top - bounds[2];
                    onPush(2);
                }
            }
        }


        // Level limits: the bottom is held one pixel inside bottomBound with onBounce(3), and the
        // top is placed on topBound with onBounce(2).
        if (hasFlag(FLAG_FREE_MOVE)) {
            final int topBound = Collision.toFixedOffset(level.topBound());
            final int bottomBound = Collision.toFixedOffset(level.bottomBound());
            if (bottomBound <= bounds[3] + correction + (1 << 16) * 1) {
                correction -= bounds[3] + correction - bottomBound + (1 << 16) * 1;
                onBounce(3);
            } else if (topBound >= bounds[2] + correction) {
                correction = topBound - bounds[2];
                onBounce(2);
            }
        }
        return accZ + correction;
    }


    public void playAnim(int animation) {
        playAnimation(animation, false);
    }


    /**
     * Starts path playback. Forward play begins at step 1 in STA_PLAYING1; reverse play begins at
     * the path's last step in STA_PLAYING2. The index is stored as a byte before the length
     * lookup, so the lookup sees the truncated value.
     */
    public final void playAnimation(int animation, boolean reverse) {
        animIndex = (byte) animation;
        if (reverse) {
            animStep = (byte) (LevelScene.current().getAnimLength(animIndex) - 1);
            setState(STA_PLAYING2);
        } else {
            animStep = 1;
            setState(STA_PLAYING1);
        }
    }


    public final boolean isPlayingAnim() {
        final int st = state;
        return st == STA_PLAYING1 || st == STA_PLAYING2 || st == STA_ANIM_DONE;
    }


    public final boolean isAnimDone() {
        return state == STA_ANIM_DONE;
    }


    public final void stepAnimation(LevelScene level, int realScale, int extraScale) {
        advanceAnimation(level, realScale, extraScale, false);
    }


    /**
     * Faces and moves toward the current path point, read through the shared SCRATCH array. Once
     * canMoveTo reports the point reached, the step moves on by one. Forward playback reaches
     * STA_ANIM_DONE when the step hits the path length, reverse playback when it drops below 0.
     */
    public final void advanceAnimation(LevelScene level, int realScale, int extraScale, boolean reverse) {
        byte anim = animIndex;
        int[] point = SCRATCH;
        level.computeAnimPosition(point, anim, animStep);
        int targetX = point[0];
        int targetZ = point[1];

        faceDirection(targetX - posX);

        if (!canMoveTo(realScale, targetX, targetZ, extraScale)) {
            if (reverse) {
                if (--animStep < 0) {
                    setState(STA_ANIM_DONE);
                }
            } else if (++animStep >= level.getAnimLength(anim)) {
                setState(STA_ANIM_DONE);
            }
        }
    }


    public final boolean canMoveTo(int speed, int targetX, int targetZ, int dist) {
        return slideTo(speed, targetX - posX, targetZ - posZ, dist);
    }


    /**
     * speed is shifted left by 6, and reach is dist times that through mulFixed. If the target is
     * at least reach away, the sprite moves toward it by a vector of length reach: the delta is
     * scaled by dist over distance, then by speed. The move uses translate, so there is no
     * collision. Returns true while the target was farther than reach. A target closer than reach
     * gives no move and false, so the sprite stops short instead of landing on it.
     */
    public final boolean slideTo(int speed, int dx, int dz, int dist) {
        speed <<= 6;
        int distance = MathUtil.hypot(dx, dz);
        int reach = MathUtil.mulFixed(dist, speed);


        if (distance >= reach) {
            int scale = MathUtil.divFixed(dist, distance);
            scale = MathUtil.mulFixed(scale, speed);
            dx = MathUtil.mulFixed(scale, dx);
            dz = MathUtil.mulFixed(scale, dz);
            translate(dx, dz);
            turnAnimation(dx);
        }

        return distance > reach;
    }


    public final boolean canMoveIn(LevelScene level, int speed, int targetX, int targetZ, int dist) {
        return moveWithin(level, speed, targetX - posX, targetZ - posZ, dist);
    }


    /**
     * Heads for a target while passing an avoided point. Both directions are normalised. When
     * their dot product is above a quarter, so the avoided point lies roughly on the way, and the
     * target is farther than slide, the goal becomes the point slide away from the avoided point
     * along the perpendicular (dirZ, -dirX). The move then runs through canMoveIn with steer as
     * its distance.
     */
    public final boolean canSlideAlong(LevelScene level, int speed, int targetX, int targetZ, int avoidX, int avoidZ, int slide, int steer) {
        int toTargetX = targetX - posX;
        int toTargetZ = targetZ - posZ;
        int toAvoidX = avoidX - posX;
        int toAvoidZ = avoidZ - posZ;
        int targetDist = MathUtil.hypot(toTargetX, toTargetZ);
        int avoidDist = MathUtil.hypot(toAvoidX, toAvoidZ);
        int dirX = MathUtil.divFixed(toTargetX, targetDist);
        int dirZ = MathUtil.divFixed(toTargetZ, targetDist);
        int avoidDirX = MathUtil.divFixed(toAvoidX, avoidDist);
        int avoidDirZ = MathUtil.divFixed(toAvoidZ, avoidDist);
        int dot = MathUtil.mulFixed(dirX, avoidDirX) + MathUtil.mulFixed(dirZ, avoidDirZ);

        // both points lie roughly the same way: aim beside the avoided point instead
        if (dot > (1 << 16) / 4 && targetDist > slide) {
            targetX = MathUtil.mulFixed(dirZ, slide) + avoidX;
            targetZ = MathUtil.mulFixed(-dirX, slide) + avoidZ;
        }

        return canMoveIn(level, speed, targetX, targetZ, steer);
    }


    /**
     * Collision version of slideTo. The delta is scaled to length dist here and moveToPoint
     * multiplies it by speed << 6, so the step again has length reach. It goes through
     * moveWithCollision, however, and can be cut short. The return value comes from the distance
     * before the move.
     */
    public final boolean moveWithin(LevelScene level, int speed, int dx, int dz, int dist) {
        int scaledSpeed = speed << 6;
        int distance = MathUtil.hypot(dx, dz);
        int reach = MathUtil.mulFixed(dist, scaledSpeed);

        if (distance >= reach) {
            int scale = MathUtil.divFixed(dist, distance);
            moveToPoint(level, speed, MathUtil.mulFixed(scale, dx), MathUtil.mulFixed(scale, dz));
            turnAnimation(dx);
        }

        return distance > reach;
    }


    /**
     * Scales both components by speed << 6, moves with collision and updates the animator from the
     * scaled X component.
     */
    public final void moveToPoint(LevelScene level, int speed, int dx, int dz) {
        speed <<= 6;
        int stepX = MathUtil.mulFixed(dx, speed);
        moveWithCollision(level, stepX, MathUtil.mulFixed(dz, speed));
        turnAnimation(stepX);
    }


    /**
     * Takes one sidestep at right angles to the line toward the target. The slope -dz/dx picks one
     * of four bands: diagonal steps for the two middle bands, pure Z for shallow lines and pure X
     * for steep ones. Each step vector is perpendicular to its band's direction. side is flipped
     * when dx is negative, or dz in the steep band, so it keeps the same meaning whichever way the
     * target lies. dist sets both the step size and the moveWithin distance.
     */
    public final void steerAround(LevelScene level, int speed, int targetX, int targetZ, int dist, boolean side) {
        final int dx = targetX - posX;
        final int dz = targetZ - posZ;

        // m = -dz / dx
        int slope = MathUtil.divFixed(-dz, dx);

        int mx = 0;
        int mz = 0;
        final int step = dist;

        final int steepNeg = -158217;
        final int shallowNeg = -27145;
        final int shallowPos = -shallowNeg;
        final int steepPos = -steepNeg;


        if (slope >= steepNeg && slope < shallowNeg) {

            if (dx < 0) side = !side;
            if (side) {
                mx = step;
                mz = -step;
            } else {
                mx = -step;
                mz = step;
            }
        } else if (slope >= shallowNeg && slope < shallowPos) {

            if (dx < 0) side = !side;
            if (side) {
                mz = -step;
            } else {
                mz = step;
            }
        } else if (slope >= shallowPos && slope < steepPos) {

            if (dx < 0) side = !side;
            if (side) {
                mx = -step;
                mz = -step;
            } else {
                mx = step;
                mz = step;
            }
        } else {

            if (dz < 0) side = !side;
            if (side) {
                mx = step;
            } else {
                mx = -step;
            }
        }
        moveWithin(level, speed, mx, mz, dist);
    }


    /**
     * Passes the animator true when dx > 0 while isFacingRight is true, or when dx < 0 while it is
     * false; zero gives false.
     */
    public final void turnAnimation(int dx) {
        if (this instanceof Sprite) {
            final Anchor anim = animator;
            if (isFacingRight()) {
                anim.a(dx > 0);
                return;
            }
            anim.a(dx < 0);
        }
    }

    /**
     * true makes isFacingRight true and false makes it false; the call returns at once when that
     * already holds. Otherwise it mirrors the box and restarts the animator on the same element
     * with bit 0x4000 recomputed, in mode 4 if it was looping and mode 0 if not. It then puts back
     * the frame index read before the restart and the saved index, so playback keeps its place.
     */
    public final void setFacingFlipped(boolean flip) {
        if (isFacingRight() == flip) return;

        setFlipped(flip);

        final Anchor anim = animator;
        final int frame = applyFlipToFrame(anim.element);
        final byte index = getAnimIndex();
        final int saved = anim.savedIndex;
        if (anim.isLooping()) {
            anim.play(frame, 4);
            anim.index = index;
            anim.savedIndex = saved;
        } else {
            anim.play(frame, 0);
            anim.index = index;
            anim.savedIndex = saved;
        }
    }

    /**
     * Mirrors leftOffset around posX only when the facing changes, e.g. width 16 and offset -4
     * pixels becomes -12; a second change restores -4. It then sets or clears FLAG_FACING_LEFT.
     */
    public final void setFlipped(boolean flip) {
        if (flip != isFacingRight()) {
            leftOffset = -(width + leftOffset);
        }

        if (!flip) {
            flags |= FLAG_FACING_LEFT;
        } else {
            flags &= ~FLAG_FACING_LEFT;
        }
    }

    /**
     * Bit 0x4000 of the frame value follows the facing: it is set when isFacingRight is true and
     * cleared otherwise.
     */
    public int applyFlipToFrame(int frame) {
        int result;
        if (isFacingRight())
            result = frame | 0x00004000;
        else
            result = frame & ~0x00004000;
        return result;

    }


    public void onTurn(int prevFacing) {
    }

    public final boolean isVisible() {
        return (hasFlag(FLAG_VISIBLE)
                && isBlinkVisible());
    }

    public final boolean isCoolingDown() {
        return (Sprite.this.cooldown > 0);
    }

    /**
     * During a cooldown the sprite shows in alternate 100-unit bands: 250 or 50 gives an even
     * quotient and shows, while 150 gives 1 and hides.
     */
    private boolean isBlinkVisible() {
        return !isCoolingDown() || Sprite.this.cooldown / 100 % 2 == 0;
    }

    private void reduceCooldown(int ticks) {
        cooldown -= ticks;
        if (cooldown < 0)
            cooldown = 0;
    }

    public final void setCooldown(int cooldown) {
        this.cooldown = (short) cooldown;
    }


    /**
     * Saves the current state, enters STA_DYING1 and sets the animator scale to 0. finishDeath
     * undoes both only while the state is still STA_DYING1, restoring the scale to 65536.
     */
    public void startDeath(int deathState) {
        saveState();
        setState(STA_DYING1);
        animator.scale = 0;
    }

    public final void finishDeath() {

        if (state == STA_DYING1) {
            restoreState();
            animator.scale = 65536;
        }
    }


    /**
     * Kinds 94 and 10 are pickups; tick hides them and parks them once their animation stops.
     */
    public final boolean isPickup() {
        return (kind == 94
                || kind == 10);
    }

    public boolean isBoss() {
        return false;
    }

    public boolean isHostile() {
        return isPickup() && getFrame() != 54;
    }

    public final void startAnim(int anim, boolean loop) {
        if (loop) {
            startAnimLoop(anim);
        } else {
            startAnimOnce(anim);
        }
    }

    public final boolean isPickupLike() {
        return isPickup();
    }

    public boolean isOnGround() {
        return hasFlag(FLAG_GROUNDED);
    }

    public final boolean isSpring() {
        return (kind == SPRING);
    }


    /**
     * The loop and one-shot starts differ only in the mode passed to play, 4 or 0, and both apply
     * the facing bit first.
     */
    public void startAnimLoop(int anim) {
        int frame = (anim);
        frame = applyFlipToFrame(frame);
        animator.play(frame, 4);
    }


    public void startAnimOnce(int anim) {
        int frame = (anim);
        frame = applyFlipToFrame(frame);
        animator.play(frame, 0);
    }

    /**
     * Writes straight into animator.index; setAnimDelay below likewise writes animator.scale.
     */
    public final void setAnimLength(int length) {
        animator.index = (length);
    }

    public final void setAnimDelay(int delay) {
        animator.scale = (delay);
    }

    public final boolean isAnimRunning() {
        return animator.isPlaying();
    }

    /**
     * The names cross over: getAnimIndex returns animator.getFrame() cut to a byte, while getFrame
     * returns animator.element.
     */
    public final byte getAnimIndex() {

        return (byte) (animator.getFrame());
    }


    public final int getFrame() {
        return (animator.element);
    }

    /**
     * Asks SpriteData for marker which of the current element and index; the result stays in frame
     * pixels until fillFrameBox converts it.
     */
    public final boolean checkFrameBox(int[] out, int which) {
        return SpriteData.getMarker(out, getFrame(), getAnimIndex(), (which));
    }

    public final boolean checkFrameBoxDefault(int[] out, int which) {
        return fillFrameBox(out, which, false);
    }

    /**
     * Turns a frame marker into 16.16 world values, with box[0] as the marker X plus posX. Without
     * swapYZ, the marker Y is subtracted from posY and box[2] takes posZ. With it, box[2] takes
     * the marker Y plus posZ and box[1] takes posY. That branch reads box[1] before overwriting
     * it, so the two writes must stay in this order.
     */
    public final boolean fillFrameBox(int[] box, int which, boolean swapYZ) {
        if (checkFrameBox(box, which)) {

            box[0] = (box[0] << 16) + posX;
            if (swapYZ) {
                box[2] = (box[1] << 16) + posZ;
                box[1] = (posY);
            } else {
                box[1] = (-(box[1] << 16) + posY);
                box[2] = (posZ);
            }

            return true;
        }
        return false;
    }


    /**
     * Like fillFrameBox without the swap, but shifted by dz: box[2] gets dz as it is and box[1]
     * gets it after roundPixels.
     */
    public final boolean fillFrameBoxOffset(int[] box, int which, int dz) {
        if (checkFrameBox(box, which)) {
            int q = Collision.roundPixels(dz);

            box[0] = (box[0] << 16) + posX;
            box[1] = (-(box[1] << 16) + posY + q);
            box[2] = (posZ + dz);
            return true;
        }
        return false;
    }


    /**
     * In STA_ANIM_LOOP nothing advances, neither the cooldown nor the animator. Otherwise the
     * cooldown drops by dt, the animator advances by dt, and a pickup whose animation has stopped
     * is hidden and set to STA_DORMANT.
     */
    public void tick(LevelScene scene, int dt) {

        if (state == STA_ANIM_LOOP) return;


        if (isCoolingDown()) {
            reduceCooldown(dt);
        }


        animator.update(dt);


        if (!isAnimRunning() && isPickupLike()) {
            clearFlag(FLAG_VISIBLE);

            sleep();
        }
    }

    public void render(Graphics g, int screenX, int screenY) {

        if (kind == 96) {
            // draws a strip of the map as wide as the health value, in 16-pixel tiles
            int tileX = posX >> 20;
            int tileZ = Collision.roundPixels(posZ) >> 20;
            // posX >> 20 is the pixel position divided by 16. The strip ends at that tile column
            // and reaches back health tiles, e.g. x = 160 pixels and health 4 give srcX 96 and
            // width 64, drawn up and to the left of the screen point.
            int srcX = (tileX - health) * 16;
            int regionW = 16 * health;
            int regionH = (tileZ + 1) * 16;

            final LevelScene scene = LevelScene.current();
            scene.map.drawRegion(g, screenX - regionW, screenY - regionH, srcX, 0, regionW, regionH);
            // Returns before the visibility check, so kind 96 draws even without FLAG_VISIBLE or
            // while blinking.
            return;
        }
        if (!isVisible()) return;
        SpriteData.drawAnchor(g, animator, screenX, screenY);
    }

    /**
     * Box test on X and Z against the given half-sizes, inclusive on both limits.
     */
    public final boolean isWithin(int ax, int az, int dx, int dz) {
        int sx = Math.abs(ax - posX);
        int sz = Math.abs(az - posZ);
        return sx <= dx && sz <= dz;
    }

    public final boolean isNear(Sprite other, int r, int s) {
        return isWithin(other.posX, other.posZ, r, s);
    }

    public final boolean isWithinRadius(Sprite other, int radius) {
        return isWithinDistance(other.posX, other.posZ, radius);
    }

    /**
     * Compares in whole pixels: the shift drops fractions, rounding down for negatives too, before
     * squaring, which keeps the squares small. For example, 3 and 4 pixels against radius 5 gives
     * 25 <= 25, which is true.
     */
    public final boolean isWithinDistance(int ax, int az, int fixedRadius) {
        int dx = (ax - posX);
        int dz = (az - posZ);
        dx >>= 16;
        dz >>= 16;
        int rad = fixedRadius >> 16;
        return (dx * dx) + (dz * dz) <= (rad * rad);
    }

    /**
     * Accepts the bounds in either order.
     */
    public final int randomBetween(final int a, final int b) {

        if (b < a) {
            return GameCanvas.getInstance().randomRange(b, a);
        } else {
            return GameCanvas.getInstance().randomRange(a, b);
        }
    }

    /**
     * Picks a value in the range other than current. At an end the range shrinks by one; inside
     * it, a 50 percent draw chooses the part below or above current. A current outside the range
     * leaves the whole range.
     */
    public final int randomExcluding(int rangeLow, int rangeHigh, int current) {
        if (current == rangeLow) return randomBetween(rangeLow + 1, rangeHigh);
        if (current == rangeHigh) return randomBetween(rangeLow, rangeHigh - 1);
        if (current > rangeLow && current < rangeHigh) {
            if (isTimeBefore(50))
                return randomBetween(rangeLow, current - 1);
            else
                return randomBetween(current + 1, rangeHigh);
        }
        return randomBetween(rangeLow, rangeHigh);
    }

    /**
     * -0x10000 to 0x10000 is minus one to one in 16.16.
     */
    public final int randomFullRange() {
        return GameCanvas.getInstance().randomRange(-0x10000, 0x10000);
    }

    public final boolean isTimeBefore(int percent) {
        return GameCanvas.getInstance().randomPercent() < percent;
    }

    public boolean isTargetable(Sprite toBeTarget) {
        return false;
    }


    /**
     * Box overlap test, done through the shared scratch arrays.
     */
    public final boolean overlaps(Sprite other) {
        int[] bounds = scratchBoundsA;
        int[] oBounds = scratchBoundsB;

        getBounds(bounds);
        other.getBounds(oBounds);
        return Collision.boxesOverlap(bounds, oBounds);
    }


    public final boolean isInView(LevelScene level) {
        return isInViewX(level) && isInViewY(level);
    }


    public final boolean isInViewX(LevelScene level) {
        return isInViewXRange(level, true, 0);
    }


    /**
     * With includeWidth, the whole box, widened by margin on each side, must lie inside the camera
     * span. Without it only posX is tested, inclusively.
     */
    public final boolean isInViewXRange(LevelScene level, boolean includeWidth, int margin) {
        int cameraL = level.cameraX();
        int cameraR = level.cameraRight();

        if (includeWidth) {
            int left = posX + leftOffset - margin;
            int right = left + width + (margin << 1);
            return left >= cameraL && right <= cameraR;
        }

        return posX >= cameraL && posX <= cameraR;
    }


    public final boolean isInViewY(LevelScene level) {
        return isInViewYRange(level, true, 0);
    }


    /**
     * Vertical counterpart on posZ; the camera limits pass through Collision.toFixedOffset, as the
     * box height does in applyBoundsFrame.
     */
    public final boolean isInViewYRange(LevelScene level, boolean includeHeight, int margin) {
        int cameraT = Collision.toFixedOffset(level.cameraY());
        int cameraB = Collision.toFixedOffset(level.cameraBottom());

        if (includeHeight) {
            int top = posZ + topOffset - margin;
            int bottom = top + height + (margin << 1);
            return top >= cameraT && bottom <= cameraB;
        }

        return posZ >= cameraT && posZ <= cameraB;
    }


    /**
     * Tests the box against the map limits of the current area, not the camera; both edges must
     * lie inside.
     */
    public final boolean isInCameraBounds(LevelScene level) {
        TileMap map = level.map;
        int area = level.currentIndex;

        int minWX = level.toWorldX(map.getMinX(area));
        int maxWX = level.toWorldX(map.getMaxX(area));

        int[] bounds = scratchBoundsA;
        getBounds(bounds);

        return bounds[0] >= minWX && bounds[1] <= maxWX;
    }


    /**
     * True only when the box lies wholly beyond the chosen edge: its right edge left of minX, or
     * its left edge right of maxX.
     */
    public final boolean isPastEdge(LevelScene level, boolean leftSide) {
        TileMap map = level.map;
        int area = level.currentIndex;
        int[] bounds = scratchBoundsA;

        getBounds(bounds);

        if (leftSide) {
            return bounds[1] < level.toWorldX(map.getMinX(area));
        }
        return bounds[0] > level.toWorldX(map.getMaxX(area));
    }

    /**
     * Returns the hero of the current scene.
     */
    public static final Character getRenderer() {
        return LevelScene.current().hero;
    }


}
