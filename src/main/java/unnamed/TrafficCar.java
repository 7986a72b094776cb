package unnamed;

/** Level traffic (kind 14) the Squeaky-Voiced Teen hides behind; solid (layer 32), wrecked by hits. */
public class TrafficCar extends Sprite {
    /** Lane side 0/1, from the spawn subtype. */
    public int side;
    private int anim;

    public void reset(int kind, int subtype) {
        super.reset(kind, subtype);
        side = subtype;
        anim = GameCanvas.getInstance().gameData.lookupPair((short) kind, (short) 9, (short) 393);
        startAnimLoop(anim);
        applyBoundsFrame(anim);
        setHealth(30);
        setLayer(32, 0);
    }

    /** State 152 = spent: the wreck plays out, then the car leaves the level. */
    public boolean canCollide(Sprite other, int type) {
        // A wrecked car ignores further hits, so the wreck animation is not restarted. Layer 0
        // stops it blocking.
        if (state != 152 && damage(AttackInfo.damageOf(type))) {
            setLayer(0, 0);
            startAnimOnce(anim);
            setState(152);
        }
        return true;
    }

    public void tick(LevelScene level, int dt) {
        super.tick(level, dt);
        // The car leaves only after the once-animation has finished.
        if (state == 152 && !isAnimRunning()) {
            clearFlag(FLAG_VISIBLE);
            sleep();
        }
    }
}
