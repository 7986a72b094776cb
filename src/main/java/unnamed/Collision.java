package unnamed;

/**
 * Boxes are int[4] = {xLeft, xRight, zTop, zBottom} in world 16.16.
 * Depth z is measured in screen pixels, so the screen-vertical and depth
 * conversions are the identity.
 */
public final class Collision {

	private Collision() {
	}

	public static final boolean boxesOverlap(final int[] a, final int[] b) {
		return a[0] < b[1] && b[0] < a[1] && a[2] < b[3] && b[2] < a[3];
	}

	public static final boolean containsPoint(final int[] box, final int x, final int z) {
		return box[0] <= x && x <= box[1] && box[2] <= z && z <= box[3];
	}

	public static final void copyBox(final int[] dst, final int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
		dst[3] = src[3];
	}

	public static final int overlapAmount(final int[] a, final int[] b) {
		return Math.min(a[1], b[1]) - Math.max(a[0], b[0]);
	}

	public static final int overlapAmountY(final int[] a, final int[] b) {
		return Math.min(a[3], b[3]) - Math.max(a[2], b[2]);
	}

	// screen-vertical 16.16 -> depth z 16.16
	public static final int toFixedOffset(final int y) {
		return y;
	}

	// depth z 16.16 -> screen-vertical 16.16, rounded to a whole pixel
	public static final int roundPixels(final int z) {
		return (z + 0x8000) & ~0xFFFF;
	}
}
