/*
 * Provides 16.16 fixed-point arithmetic and trigonometry, where 65536 means 1.0. A bitwise integer
 * square root serves hypot and acos. Sine interpolates a quarter-wave table, and cosine shifts by
 * a quarter turn. acos feeds atan2, which reduces every case to a polynomial on [0, 1].
 */
package unnamed;

/**
 * 16.16 fixed point arithmetic. Angles are radians in 16.16
 * (411775 = 2 PI, 205887 = PI).
 */
public final class MathUtil {

	private MathUtil() {
	}

	private static final int TWO_PI = 411775;
	private static final int PI = 205887;
	private static final int HALF_PI = 102944;

	// sin(k * PI / 128) for k = 0..64, 16.16
	private static final int[] SIN = { 0, 1608, 3216, 4821, 6424, 8022, 9616, 11204, 12785, 14359, 15924, 17479, 19024,
			20557, 22078, 23586, 25080, 26558, 28020, 29466, 30893, 32303, 33692, 35062, 36410, 37736, 39040, 40320, 41576,
			42806, 44011, 45190, 46341, 47464, 48559, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57798,
			58538, 59244, 59914, 60547, 61145, 61705, 62228, 62714, 63162, 63572, 63944, 64277, 64571, 64827, 65043, 65220,
			65358, 65457, 65516, 65536 };

	public static final int mulFixed(final int a, final int b) {
		// The long product keeps all 32 fractional bits before shifting back to 16.
		return (int) (((long) a * b) >> 16);
	}

	public static final int divFixed(final int a, final int b) {
		// Division by zero saturates to ±Integer.MAX_VALUE by the sign of a, or gives 0 for 0/0.
		if (b == 0) {
			if (a == 0)
				return 0;
			return (a > 0) ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
		}
		return (int) (((long) a << 16) / b);
	}

	public static final int hypot(final int dx, final int dz) {
		return (int) sqrt((long) dx * dx + (long) dz * dz);
	}

	// integer square root of a non-negative long
	private static final long sqrt(long n) {
		long res = 0;
		// Digit-by-digit root: bit starts at the largest power of four not above n and drops two
		// bits each round.
		long bit = 1L << 62;
		while (bit > n)
			bit >>= 2;
		while (bit != 0) {
			if (n >= res + bit) {
				n -= res + bit;
				res = (res >> 1) + bit;
			} else {
				res >>= 1;
			}
			bit >>= 2;
		}
		return res;
	}

	// sin(k * 2 PI / 256)
	private static final int sinStep(int k) {
		// Folds the 256 steps of a turn onto the 65-entry quarter table by symmetry, so k + 1 =
		// 256 from sin wraps to 0.
		k &= 255;
		if (k < 64)
			return SIN[k];
		if (k < 128)
			return SIN[128 - k];
		if (k < 192)
			return -SIN[k - 128];
		return -SIN[256 - k];
	}

	public static final int sin(int rad) {
		rad %= TWO_PI;
		if (rad < 0)
			rad += TWO_PI;
		// p is the position in 256ths of a turn with a 16-bit fraction; e.g. rad 102944 gives k 64
		// and frac near 0, so the result is SIN[64] = 65536.
		final long p = ((long) rad << 24) / TWO_PI;
		final int k = (int) (p >> 16);
		final int frac = (int) (p & 0xFFFF);
		final int s0 = sinStep(k);
		final int s1 = sinStep(k + 1);
		return s0 + (((s1 - s0) * frac) >> 16);
	}

	public static final int cos(final int rad) {
		return sin(rad % TWO_PI + HALF_PI);
	}

	public static final int acos(int ratio) {
		if (ratio > 65536)
			ratio = 65536;
		else if (ratio < -65536)
			ratio = -65536;
		// 1L << 32 is 1.0 squared, so s is sqrt(1 - ratio²) in 16.16, and the clamp keeps the
		// argument non-negative.
		final int s = (int) sqrt((1L << 32) - (long) ratio * ratio);
		return atan2(s, ratio);
	}

	public static final int atan2(final int y, final int x) {
		if (x == 0 && y == 0)
			return 0;
		final int ax = Math.abs(x);
		final int ay = Math.abs(y);
		int a;
		// Dividing the smaller magnitude by the larger keeps atanUnit's argument in [0, 1].
		if (ax >= ay)
			a = atanUnit(divFixed(ay, ax));
		else
			a = HALF_PI - atanUnit(divFixed(ax, ay));
		if (x < 0)
			a = PI - a;
		if (y < 0)
			a = -a;
		return a;
	}

	// atan(z) for z in [0, 1], 16.16
	private static final int atanUnit(final int z) {
		final long z2 = ((long) z * z) >> 16;
		long p = 1365;
		p = -5579 + ((p * z2) >> 16);
		p = 11806 + ((p * z2) >> 16);
		p = -21647 + ((p * z2) >> 16);
		p = 65527 + ((p * z2) >> 16);
		return (int) ((p * z) >> 16);
	}

	public static final int wrapAngle(int rad) {
		rad %= TWO_PI;
		if (rad > PI)
			rad -= TWO_PI;
		else if (rad <= -PI)
			rad += TWO_PI;
		return rad;
	}

	public static final int toAngle(final int degrees) {
		// 1144 is about 205887 / 180, so 180.0 (11796480) maps to 205920, near PI.
		return mulFixed(degrees, 1144);
	}

	public static final int lerp(final int a, final int b, final int t) {
		return a + (int) (((long) (b - a) * t) >> 16);
	}
}
