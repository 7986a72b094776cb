package unnamed;

/**
 * A thrown, fired, dropped or carried object: the hero's props and weapons, the minions' items and the bosses'
 * shots. States: 0 lying (an item is picked up by the hero on touch), 1 flying, 2 held (hidden), 12 falling
 * straight down (after startTravel's delay), 407/408 kind 48's two carried states.
 */
public class Projectile extends Sprite {
    /**
     * -1000 px/s² in 16.16 (65536000 / 65536 = 1000).
     */
    private static final int GRAVITY = -65536000;
    private static final int STATE_FLYING = 1;
    private static final int STATE_HELD = 2;
    private static final int STATE_FALLING = 12;
    // a falling shot hits only in its last 40 px
    private static final int HIT_HEIGHT = 2621440;
    // a straight shot is gone 100 px beyond the camera
    private static final int VIEW_MARGIN = 6553600;

    /** Hit/action id when carried or thrown (weapons table field 1), -1 for objects without a row. */
    public int itemAction;
    /** Vertical acceleration of the flight and the fall, px/s² 16.16. */
    public int gravity;
    private int durability;
    // the hero can carry it (weapons table field 3): the minions' own weapons 19 and 20 he cannot
    private boolean carryable;
    private int accelX;
    private int accelZ;
    private int travelTime;
    private int landLayer;
    private boolean returning;
    private boolean struck;
    private boolean tossed;

    public void reset(int kind, int subtype) {
        super.reset(kind, subtype);
        GameData2 data = GameCanvas.getInstance().gameData;
        int row = data.findObjectIndex(kind);
        // Kinds without a weapons row get action -1, durability 1 and cannot be carried.
        itemAction = row < 0 ? -1 : data.getObjectField(row, 1);
        durability = row < 0 ? 1 : data.getObjectField(row, 2);
        carryable = row >= 0 && data.getObjectField(row, 3) != 0;
        gravity = GRAVITY;
        travelTime = 0;
        landLayer = 0;
        struck = false;
        tossed = false;
        int anim = data.lookupPair((short) kind, (short) 9, (short) 393);
        startAnimLoop(anim);
        applyBoundsFrame(anim);
        setLayer(itemAction >= 0 ? 128 : 16, 2);
    }

    /** Arms the object for a flight: visible, no area bounds, on the given hit layer and mask. */
    public final void prepare(int layer, int mask) {
        setFlag(FLAG_VISIBLE);
        clearFlag(96);
        setLayer(layer, mask);
    }

    /** Starts a flight at (vx, vy, vz) px/s; with vy == 0 it flies level, else it arcs under gravity. */
    public final void setVelocity(int vx, int vy, int vz, Sprite owner) {
        setFlag(FLAG_VISIBLE);
        setPrevOffset(vx, vy, vz);
        if (vx != 0) {
            faceDirection(vx);
        }
        // A level flight has no gravity, so it never lands on the ground in tick. It ends only on
        // a hit, a wall, or leaving the view.
        gravity = vy == 0 ? 0 : GRAVITY;
        // boomerangs (minion 19, Mel's parts 37, the Texan's hook 44) turn back after half a second
        returning = kind == 19 || kind == 37 || kind == 44;
        // An acceleration of -2v stops the object after half a second and brings it back. For
        // example, vx 200 px/s with -400 px/s² stops at 0.5 s. Returning objects are never
        // discarded off view and never land on walls.
        accelX = returning ? -(vx << 1) : 0;
        accelZ = returning ? -(vz << 1) : 0;
        struck = false;
        tossed = false;
        setState(STATE_FLYING);
    }

    /** Knocks the object loose: a harmless arc that lands and lies (blinking for a second). */
    public final void toss(int vx, int vy, Sprite owner) {
        setVelocity(vx, vy, 0, owner);
        // The arc must land, so the return is cancelled. struck keeps it from hitting anything on
        // the way, and tossed makes land keep it lying.
        returning = false;
        accelX = 0;
        struck = true;
        tossed = true;
        // isCoolingDown blocks pickup in onCollide for this second.
        setCooldown(1000);
    }

    /** The thrower catches it: the flight stops and it is held. */
    public final void release() {
        savePrevPosition();
        onPickedUp();
    }

    /** Picked up and carried: hidden and inert until thrown, tossed or placed again. */
    public final void onPickedUp() {
        clearFlag(FLAG_VISIBLE);
        // a held obstacle (Wolfcastle's kind 52) no longer blocks where it lay
        setLayer(0, hitMask);
        setState(STATE_HELD);
    }

    /** A landed object still lying in the level. */
    public final boolean isLive() {
        return state == 0 && hasFlag(FLAG_VISIBLE);
    }

    public final void wear() {
        durability--;
    }

    public final boolean isBroken() {
        return durability <= 0;
    }

    /** Kind 48's fuse: activate(1) puts it in state 408. */
    public final void activate(int step) {
        setState(407 + step);
    }

    /** Takes the object out of play (the level removes it). */
    public final void discard(int mode) {
        clearFlag(FLAG_VISIBLE);
        sleep();
    }

    /** Delays the fall of a state-12 object by the given ms. */
    public final void startTravel(int delay) {
        travelTime = delay;
    }

    /** The layer a falling object takes when it lands (the kind-7 crate becomes solid, 32). */
    public final void onLand(int layer) {
        landLayer = layer;
    }

    public void tick(LevelScene level, int dt) {
        super.tick(level, dt);
        switch (state) {
            case STATE_FLYING:
                moveSteps(level, accelX, gravity, accelZ);
                // moveSteps can end the flight (onPush, onBounce, a hit), so the ground and view
                // checks must not run after that.
                if (state != STATE_FLYING) {
                    break;
                }
                if (gravity != 0 && posY <= 0) {
                    land();
                } else if (!returning
                        && (posX < level.cameraX() - VIEW_MARGIN || posX > level.cameraRight() + VIEW_MARGIN)) {
                    discard(0);
                }
                break;
            case STATE_FALLING:
                if (travelTime > 0) {
                    // dt may overshoot below zero; the fall then starts on the next tick.
                    travelTime -= dt;
                    break;
                }
                moveSteps(level, 0, gravity, 0);
                if (posY <= 0) {
                    land();
                }
                break;
        }
    }

    private void land() {
        posY = 0;
        savePrevPosition();
        // shots end here; items, tossed objects, obstacles (layer 0x400) and crates lie
        if (itemAction >= 0 ? isBroken() : !tossed && landLayer == 0 && (layerBits & 0x400) == 0) {
            discard(0);
            return;
        }
        setState(0);
        if (itemAction >= 0) {
            setLayer(128, 2);
        } else if (landLayer != 0) {
            setLayer(landLayer, 0);
        }
    }

    /** Walls and bounds end a straight flight like the ground does. */
    public void onPush(int side) {
        if (state == STATE_FLYING && !returning) {
            land();
        }
    }

    public void onBounce(int side) {
        if (state == STATE_FLYING && !returning) {
            land();
        }
    }

    /** Touch (LevelScene pairs): the hero picks up a lying item; a flight hits once with itemAction or its kind. */
    public void onCollide(Sprite other) {
        if (state == 0) {
            // Only kind 0, cast to Character, picks up, and only carryable objects whose toss
            // cooldown is over.
            if (other.kind == 0 && carryable && !isCoolingDown()) {
                ((Character) other).pickUp(this);
            }
            return;
        }
        // && binds tighter than ||: a falling object hits only below HIT_HEIGHT, and a flight hits
        // only once through struck.
        if (!struck && (state == STATE_FLYING || state == STATE_FALLING && posY < HIT_HEIGHT)) {
            int type = itemAction >= 0 ? itemAction : kind;
            if (other.isIdleState(type)) {
                other.canCollide(this, type);
                struck = true;
                wear();
                // A returning object keeps flying after its hit but cannot hit again this flight.
                if (!returning) {
                    land();
                }
            }
        }
    }

    /** The landed kind-7 crate breaks into the weapon 32 when hit. */
    public boolean canCollide(Sprite other, int type) {
        if (kind == 7) {
            // Resetting as kind 32 reloads the weapons row, so the new weapon gets its own action,
            // durability and carryable flag.
            reset(32, subtype);
        }
        return true;
    }
}
