package unnamed;

/** One of Mr. Burns' shield locks (kind 92): each armed lock holds one of TurretBoss's locks until it is hit. */
public class Bullet extends Sprite {
    private int anim;

    public void reset(int kind, int subtype) {
        super.reset(kind, subtype);
        anim = GameCanvas.getInstance().gameData.lookupPair((short) kind, (short) 9, (short) 393);
        startAnimLoop(anim);
        applyBoundsFrame(anim);
        setLayer(64, 0);
    }

    /** Re-arms the lock (TurretBoss.activateMinions has just zeroed its lock count). */
    public void activate(LevelScene scene) {
        startAnimLoop(anim);
        setFlag(FLAG_VISIBLE);
        setLayer(64, 0);
        setState(0);
        TurretBoss boss = findBoss(scene);
        if (boss != null) {
            boss.lockAction();
        }
    }

    /** Only an armed lock can be hit (the hero's drop-in shockwave reaches broken ones too). */
    public boolean isIdleState(int cause) {
        return state == 0;
    }

    /** A hit breaks the lock and releases one of the boss's locks. */
    public boolean canCollide(Sprite other, int type) {
        setLayer(0, 0);
        startAnimOnce(anim);
        setState(152);
        TurretBoss boss = findBoss(LevelScene.current());
        if (boss != null) {
            boss.unlockAction();
        }
        return true;
    }

    private static TurretBoss findBoss(LevelScene scene) {
        for (int i = 0; i < scene.spriteCount; i++) {
            if (scene.sprites[i] instanceof TurretBoss) {
                return (TurretBoss) scene.sprites[i];
            }
        }
        return null;
    }
}
