package unnamed;

/** Something the hero rides or holds in front of him (Character.setMount); drawn with the hero. */
public class Layer extends Sprite {

    /** The hero was hit while mounted: the mount leaves the level. */
    public void destroy(LevelScene level, boolean hit) {
        clearFlag(FLAG_VISIBLE);
        sleep();
    }
}
