package unnamed;

/**
 * Minion coordinator (LevelScene.spriteLayer). It gives every minion an approach spot beside the hero
 * (Minion.setTarget: slot, x, z) and lets one minion per side of the hero attack at a time. Minion flag
 * 0x10000 marks the holder of an attack turn.
 */
public final class AiController {
    private static final int SLOTS = 6;
    // slot = row * 2 + side (0 left of the hero, 1 right); rows step out and away in depth
    private static final int[] SLOT_DX = { 2359296, 4915200, 4915200 };
    private static final int[] SLOT_DZ = { 0, -1310720, 1310720 };
    private static final int HOLD = 0x10000;
    // 12 px: half a minion's width
    private static final int MARGIN = 786432;

    private final Minion[] turns = new Minion[2];
    private final boolean[] taken = new boolean[SLOTS];

    /** Called by LevelScene once per tick: drops stale turns and re-places the approach spots around the hero. */
    public final void update(LevelScene level) {
        Character hero = level.hero;
        for (int s = 0; s < 2; s++) {
            if (turns[s] != null && (turns[s].health <= 0 || turns[s].state == Sprite.STA_DORMANT)) {
                turns[s] = null;
            }
        }
        for (int i = 0; i < SLOTS; i++) {
            taken[i] = false;
        }
        Sprite[] sprites = level.sprites;
        int count = level.spriteCount;
        for (int i = 0; i < count; i++) {
            if (sprites[i] instanceof Minion && sprites[i].health > 0) {
                Minion m = (Minion) sprites[i];
                if (m.targetU >= 0 && !taken[m.targetU]) {
                    taken[m.targetU] = true;
                } else {
                    m.targetU = -1;
                }
            }
        }
        int top = Collision.toFixedOffset(level.topBound()) + 524288;
        int bottom = Collision.toFixedOffset(level.bottomBound()) - 524288;
        for (int i = 0; i < count; i++) {
            if (sprites[i] instanceof Minion && sprites[i].health > 0) {
                Minion m = (Minion) sprites[i];
                int slot = m.targetU;
                if (slot < 0) {
                    int side = m.posX < hero.posX ? 0 : 1;
                    for (int k = 0; k < SLOTS && slot < 0; k++) {
                        int candidate = k < 3 ? side + 2 * k : (side ^ 1) + 2 * (k - 3);
                        if (!taken[candidate]) {
                            slot = candidate;
                        }
                    }
                    if (slot < 0) {
                        continue;
                    }
                    taken[slot] = true;
                }
                // a waiting minion steps in to its side's front spot when that is free (kinds 69/70 attack only from there)
                if (slot >= 2 && !taken[slot & 1]) {
                    taken[slot] = false;
                    slot &= 1;
                    taken[slot] = true;
                }
                int dx = SLOT_DX[slot >> 1];
                int z = Math.max(top, Math.min(bottom, hero.posZ + SLOT_DZ[slot >> 1]));
                int x = (slot & 1) == 0 ? hero.posX - dx : hero.posX + dx;
                // a spot beyond the area walls is taken on the other side of the hero
                if (x < level.leftBound() + MARGIN || x > level.rightBound() - MARGIN) {
                    x = 2 * hero.posX - x;
                }
                m.setTarget(slot, x, z);
            }
        }
    }

    /** May this minion attack now? Takes the turn of its side of the hero when it is free. */
    public final boolean canClaim(Minion m) {
        int side = sideOf(m);
        if (turns[side] != null && turns[side] != m) {
            return false;
        }
        claim(m);
        return true;
    }

    public final void claim(Minion m) {
        drop(m);
        turns[sideOf(m)] = m;
        m.setFlag(HOLD);
    }

    /** Another minion holds the turn on this minion's side. */
    public final boolean isContested(Minion m) {
        Minion holder = turns[sideOf(m)];
        return holder != null && holder != m;
    }

    /** Gives the turn back (the minion walks back to its spot or waits). */
    public final void release(Minion m) {
        drop(m);
        m.clearFlag(HOLD);
    }

    /** The attack is over (Minion has cleared its flag): the turn is free. */
    public final void releaseGuard(Minion m) {
        drop(m);
    }

    /** The way to the spot is blocked: the minion gets another spot at the next update. */
    public final void reportBlocked(Minion m) {
        m.targetU = (m.targetU + 2) % SLOTS;
    }

    private void drop(Minion m) {
        for (int s = 0; s < 2; s++) {
            if (turns[s] == m) {
                turns[s] = null;
            }
        }
    }

    private static int sideOf(Minion m) {
        return m.posX < Sprite.getRenderer().posX ? 0 : 1;
    }
}
