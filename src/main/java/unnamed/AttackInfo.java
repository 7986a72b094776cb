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
			10, 0, // 0 hero combo A
			10, 0, // 1
			15, KNOCKDOWN, // 2 combo A finisher
			10, 0, // 3 hero combo B
			15, 0, // 4
			20, KNOCKDOWN, // 5 combo B finisher
			20, KNOCKDOWN, // 6 charged dash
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
			20, 0, // 33 boss attacks
			30, KNOCKDOWN, // 34 charge
			30, KNOCKDOWN, // 35 spin
			20, 0, // 36
			25, 0, // 37
			30, KNOCKDOWN, // 38 charge
			15, 0, // 39
			20, 0, // 40
			30, KNOCKDOWN, // 41
			20, 0, // 42
			20, 0, // 43
			30, KNOCKDOWN, // 44 launch
			20, 0, // 45
			20, 0, // 46
			20, 0, // 47
			25, 0, // 48
			20, 0, // 49
			25, 0, // 50
			0, 0, // 51
			20, KNOCKDOWN, // 52
			25, KNOCKDOWN, // 53
			0, 0, // 54
			0, 0, // 55
			30, KNOCKDOWN, // 56 charge
			0, 0, // 57
			25, 0, // 58
			15, KNOCKDOWN, // 59 hazard
			0, 0, // 60
			0, 0, // 61
			0, 0, // 62
			20, 0, // 63
			30, KNOCKDOWN, // 64 charge
			20, 0, // 65
			30, KNOCKDOWN, // 66 dash
			25, 0, // 67
			30, KNOCKDOWN, // 68
			40, KNOCKDOWN, // 69 slam dash
			0, 0, // 70
			0, 0, // 71
			0, 0, // 72
			20, 0, // 73
			20, 0, // 74
			25, 0, // 75
			25, 0, // 76
			30, KNOCKDOWN, // 77 charge
			30, KNOCKDOWN, // 78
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
