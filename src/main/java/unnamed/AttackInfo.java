package unnamed;

/**
 * Per hit type: the damage it deals and how the victim reacts.
 * Hit ids: 0-5 hero combos, 6 charged dash, 8 grab punch, 9 throw/fall,
 * 10 drop-in shockwave, 11-15 minion attacks, 16 thrown body, 17/18 light and
 * heavy thrown items, 23 swung weapon (24 when the hero swings it), 26-29 and 59
 * hazards, the rest boss attacks.
 */
public final class AttackInfo {

	private AttackInfo() {
	}

	private static final int KNOCKDOWN = 1;
	private static final int SHOCK = 2;
	private static final int HEAVY = 4;
	private static final int LIGHT = 8;
	private static final int HELD = 16;
	private static final int PRESSED = 32;

	// {damage, flags} per hit id
	private static final short[] TABLE = {
			15, 0, // 0 hero combo A
			15, 0, // 1
			20, KNOCKDOWN, // 2 combo A finisher
			15, 0, // 3 hero combo B
			20, 0, // 4
			25, KNOCKDOWN, // 5 combo B finisher
			30, KNOCKDOWN, // 6 charged dash
			0, 0, // 7
			10, 0, // 8 grab punch
			20, KNOCKDOWN, // 9 throw / fall
			10, KNOCKDOWN, // 10 drop-in shockwave
			10, 0, // 11 minion attacks
			10, 0, // 12
			10, 0, // 13
			10, 0, // 14
			15, 0, // 15
			20, KNOCKDOWN, // 16 thrown body
			15, LIGHT | HELD, // 17 light thrown item
			25, HEAVY | HELD | KNOCKDOWN, // 18 heavy thrown item
			0, 0, // 19
			0, 0, // 20
			0, 0, // 21
			30, KNOCKDOWN, // 22
			15, 0, // 23 swung weapon
			70, 0, // 24 swung weapon (hero)
			20, 0, // 25
			15, KNOCKDOWN, // 26 hazards
			10, KNOCKDOWN, // 27
			15, 0, // 28
			15, KNOCKDOWN, // 29
			0, 0, // 30
			0, 0, // 31
			0, 0, // 32
			10, 0, // 33 boss attacks
			15, KNOCKDOWN, // 34 charge
			15, KNOCKDOWN, // 35 spin
			10, 0, // 36
			13, 0, // 37
			15, KNOCKDOWN, // 38 charge
			8, 0, // 39
			10, 0, // 40
			15, KNOCKDOWN, // 41
			10, 0, // 42
			10, 0, // 43
			15, KNOCKDOWN, // 44 launch
			10, 0, // 45
			10, 0, // 46
			10, 0, // 47
			13, 0, // 48
			10, 0, // 49
			13, 0, // 50
			0, 0, // 51
			10, KNOCKDOWN, // 52
			13, KNOCKDOWN, // 53
			0, 0, // 54
			0, 0, // 55
			15, KNOCKDOWN, // 56 charge
			0, 0, // 57
			13, 0, // 58
			15, KNOCKDOWN, // 59 hazard
			0, 0, // 60
			0, 0, // 61
			0, 0, // 62
			20, 0, // 63
			15, KNOCKDOWN, // 64 charge
			10, KNOCKDOWN, // 65
			15, KNOCKDOWN, // 66 dash
			13, 0, // 67
			15, KNOCKDOWN, // 68
			20, KNOCKDOWN, // 69 slam dash
			0, 0, // 70
			0, 0, // 71
			0, 0, // 72
			10, 0, // 73
			10, 0, // 74
			13, 0, // 75
			13, 0, // 76
			15, KNOCKDOWN, // 77 charge
			15, KNOCKDOWN, // 78
	};

	private static final int flags(final int id) {
		if (id < 0 || id * 2 >= TABLE.length)
			return 0;
		return TABLE[id * 2 + 1];
	}

	public static final int damageOf(final int id) {
		if (id < 0 || id * 2 >= TABLE.length)
			return 0;
		return TABLE[id * 2];
	}

	public static final boolean knocksDown(final int id) {
		return (flags(id) & KNOCKDOWN) != 0;
	}

	public static final boolean isShock(final int id) {
		return (flags(id) & SHOCK) != 0;
	}

	public static final boolean isHeavy(final int id) {
		return (flags(id) & HEAVY) != 0;
	}

	public static final boolean isLight(final int id) {
		return (flags(id) & LIGHT) != 0;
	}

	public static final boolean isHeld(final int id) {
		return (flags(id) & HELD) != 0;
	}

	public static final boolean isPressed(final int id) {
		return (flags(id) & PRESSED) != 0;
	}
}
