/*
 * Collectible item. reset picks a looping animation from the kind. A collision with a kind-0
 * sprite while in state 0 collects the item, if the level allows it. Kinds 3 and 4 then fly across
 * the screen (state 0x96), and other kinds play one-shot animation 209 (state 0x97). Either way,
 * the item ends by clearing flag 2 and sleeping.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Collectible pickup; kinds 3 and 4 fly towards the top-left of the screen when collected.
 */
public final class PickupActor extends Sprite {

    @Override
    public final void reset(int kind, int arg) {
        super.reset(kind, arg);

        // Any kind not listed below leaves spriteId at -1, and that value is still passed on to
        // both animation calls.
        int spriteId = -1;
        switch (kind) {
            case 3:
                spriteId = 203;
                break;
            case 4:
                spriteId = 207;
                break;
            case 5:
                spriteId = 208;
                break;
            case 15:
                spriteId = 204;
                break;
            case 16:
                spriteId = 205;
                break;
            case 17:
                spriteId = 206;
                break;
            default:
                System.out.println(new StringBuffer().append("Unhandled pickup type ").append(kind).toString());
                break;
        }
        startAnimLoop(spriteId);
        applyBoundsFrame(spriteId);

        setLayer(128, 2);
    }

    @Override
    public final void onCollide(Sprite other) {
        // Only a sprite whose kind is 0 can collect the item.
        if (other.kind != 0) {
            return;
        }

        // Only state 0 reacts, so once the state becomes 0x96 or 0x97, later collisions are
        // ignored.
        switch (state) {
            case 0: {
                LevelScene level = LevelScene.current();
                if (level.canPickUp(kind)) {
                    if (kind == 3 || kind == 4) {
                        setState(0x96);
                        // Convert the world position to screen space (16.16 fixed point)
                        int camX = level.map.getOriginX();
                        int camY = level.map.getOriginY();
                        int cx = level.toScreenX(posX, camX);
                        // From here on, posX and posY hold screen coordinates rather than world
                        // coordinates, which is why tick and render treat them differently in
                        // state 0x96.
                        posX = cx << 16;
                        int cy = level.toScreenY(posY, posZ, camY);
                        posY = cy << 16;
                    } else {
                        startAnimOnce(209);
                        setState(0x97);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void tick(LevelScene level, int dtFp) {
        if (state == 0x96) {
            int term = posY;
            // Move towards screen point (16, 32) until it is reached
            if (posX > 0x100000 && term > 0x200000) {
                int dx = 0x100000 - posX;
                int dy = 0x200000 - term;
                int dist = MathUtil.hypot(dx, dy);
                // Dividing by the remaining distance scales (dx, dy) to a step length that does
                // not depend on how far away the item is; dtFp sets the step size.
                int inv = MathUtil.divFixed(0x1900000, dist);
                int del = MathUtil.mulFixed(inv, dtFp << 6);
                posX += MathUtil.mulFixed(del, dx);
                posY += MathUtil.mulFixed(del, dy);
            } else {
                // level.finish() runs only when a kind 3 or 4 flight ends, and never for the
                // one-shot pickups.
                level.finish();
                clearFlag(2);
                sleep();
            }
            return;
        }

        // Flying pickups return above and skip the base update.
        super.tick(level, dtFp);

        if (state == 0x97 && !isAnimRunning()) {
            clearFlag(2);
            sleep();
        }
    }

    @Override
    public final boolean isOnGround() {
        return state == 0x96 || state == 0x97;
    }

    @Override
    public final void render(Graphics g, int tx, int ty) {
        if (state == 0x96) {
            // The stored 16.16 screen position replaces the passed offsets.
            super.render(g, posX >> 16, posY >> 16);
            return;
        }
        super.render(g, tx, ty);
    }

    @Override
    public final void renderHalo(Graphics g, int tx, int ty) {
        // No halo is drawn while the item is flying.
        if (state != 0x96) {
            super.renderHalo(g, tx, ty);
        }
    }
}
