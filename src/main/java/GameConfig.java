/**
 * The level tables. A story level or an endless layout has seven lanes (rows 3 to 9 of the
 * screen, lane 0 at the top); lane 6 must not be empty, the start bank hops onto it.
 */
public class GameConfig
{

	public static final int levelCount = 4;

	// Story lanes, rows 3 to 9: 0 empty, 1 rock, 2 floe, 3/4 big floe still/moving, 5/6 sinking floe
	// still/moving, 7 and 8 not standable, 9 glider, 10 hazard; -1 ends a lane
	public static final int[][] levelLayouts = {
		{ // 0
			0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 1, 0, 0, 3, -1,
			0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, 3, -1,
			1, 0, 0, 0, 0, 3, 0, 0, 0, 0, 1, -1,
			0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 3, -1,
			0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 3, -1,
			0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, -1,
			0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 3, -1
		},
		{ // 1
			3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, -1,
			2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, -1,
			4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, -1,
			9, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 9, -1,
			1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, -1,
			2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, -1,
			0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, -1
		},
		{ // 2
			3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, -1,
			1, 0, 0, 10, 0, 0, 1, 0, 0, 10, 0, 0, 1, 0, 0, 1, -1,
			6, 0, 0, 0, 6, 0, 0, 8, 0, 6, 0, 0, 0, 6, -1,
			2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, -1,
			5, 0, 0, 0, 7, 0, 0, 0, 5, 0, 0, 0, 5, 0, 0, 0, 7, 0, 0, 0, 5, -1,
			4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, -1,
			0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, -1
		},
		{ // 3
			3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, -1,
			9, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 9, -1,
			6, 0, 0, 0, 6, 0, 0, 0, 6, 0, 0, 0, 6, -1,
			2, 0, 0, 2, 0, 0, 8, 0, 0, 2, 0, 0, 2, 0, 0, 2, -1,
			5, 0, 0, 0, 5, 0, 0, 0, 5, 0, 0, 0, 5, 0, 0, 0, 5, -1,
			4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, -1,
			0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, -1
		},
	};

	// Same cells as levelLayouts: 7 bonus, 11/12/13 coins, 14 item holder
	public static final int[][] typeGrid = {
		{ // 0
			0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 11, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 12, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1
		},
		{ // 1
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, -1
		},
		{ // 2
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1
		},
		{ // 3
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, 0, 0, 0, 0, -1,
			0, 0, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1
		},
	};

	// Per lane: ms to cross the screen, the sign is the direction, 0 still
	public static final int[][] laneSpeeds = {
		{ 0, 0, 0, 0, 0, 0, 0 },
		{ 0, -7000, 8000, -9000, 0, 6000, 0 },
		{ 0, 0, -8000, 7000, 0, -9000, 0 },
		{ 0, 9000, -8000, 7000, 0, -8000, 0 },
	};

	// Goal at 0 left, 1 middle, 2 right (story, also read with the endless index)
	public static final int[] goalSides = { 1, 2, 0, 1 };
	// Enemy start: 0 left, 1 right edge, 2 centre (also read with the endless index)
	public static final int[] layoutModes = { 0, 1, 2, 0 };
	// Above 0: the enemy shadow is drawn (also read with the endless index)
	public static final int[] stageLimits = { 1, 1, 1, 1 };
	// Coins placed in each level (also read with the endless index)
	public static final int[] coinTargets = { 3, 1, 3, 3 };
	// Behaviour 2: ms the enemy waits before it chases (also read with the endless index)
	public static final int[] enemyWaitTimes = { 3000, 3000, 3000, 2500 };

	// Story levels that have an enemy
	public static final int[] enemyLevels = { 1, 2, 3 };
	// Enemy tables in the order Game passes them to Actor: mode, maxHits, speedType, duration (ms the
	// item is held) and jumpDuration (ms of the pick-up), then the behaviour
	public static final int[] enemyKinds = { 1, 1, 1, 1 };
	public static final int[] enemyMaxHits = { 1, 1, 1, 1 };
	public static final int[] enemySpeedTypes = { 1, 1, 1, 1 };
	public static final int[] enemyDurations = { 5000, 5000, 5000, 5000 };
	public static final int[] enemyJumpDurations = { 800, 800, 1000, 600 };
	public static final int[] enemyBehaviors = { 0, 0, 1, 2 };

	// Par times in ms for the star, by player kind
	public static final int[] parTimes = { 30000, 40000, 45000, 50000 };
	public static final int[] parTimesStrong = { 37500, 50000, 56250, 62500 };
	public static final int[] parTimesFlyer = { 45000, 60000, 67500, 75000 };

	// Totals of the best star counts (GameData.computeTotal)
	public static final int[] starGoals = { 3, 6, 9 };
	public static final int maxScore = 12;
	public static final int starsForBadge = 12;
	// The ending (screen 14, row 1) and endless open at 10: more than the first three levels can give
	public static final int requiredTotal = 10;
	public static final boolean unlockAllLevels = false;
	public static final boolean useFixedTotal = false;
	public static final int fixedTotal = 0;

	// Endless and time attack layouts; the last one is never picked
	public static final int[][] endlessLayouts = {
		{ // 0
			3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, -1,
			2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, -1,
			1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, -1,
			4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, -1,
			6, 0, 0, 0, 6, 0, 0, 0, 6, 0, 0, 0, 6, -1,
			2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, -1,
			0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, -1
		},
		{ // 1
			5, 0, 0, 0, 5, 0, 0, 0, 5, 0, 0, 0, 5, 0, 0, 0, 5, -1,
			9, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 9, -1,
			3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, -1,
			1, 0, 0, 10, 0, 0, 1, 0, 0, 1, 0, 0, 10, 0, 0, 1, -1,
			2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, -1,
			6, 0, 0, 0, 6, 0, 0, 0, 6, 0, 0, 0, 6, -1,
			0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, -1
		},
		{ // 2
			3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 3, -1,
			2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, -1,
			3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, -1,
			4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, -1,
			1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, -1,
			2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, -1,
			0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, -1
		},
	};

	// Same cells as endlessLayouts
	public static final int[][] altTypeGrid = {
		{ // 0
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1
		},
		{ // 1
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1
		},
		{ // 2
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
			0, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0, 0, -1
		},
	};

	// Per lane of each endless layout
	public static final int[][] endlessLaneSpeeds = {
		{ 0, -7000, 0, 8000, -9000, 6000, 0 },
		{ 0, 9000, 0, 0, 7000, -8000, 0 },
		{ 0, -8000, 0, 7000, 0, 6000, 0 },
	};

	// Enemy of each endless layout, same order as the story tables
	public static final int[] endlessEnemyKinds = { 1, 1, 1 };
	public static final int[] endlessEnemyMaxHits = { 1, 1, 1 };
	public static final int[] endlessEnemySpeedTypes = { 1, 1, 1 };
	public static final int[] endlessEnemyDurations = { 5000, 5000, 5000 };
	public static final int[] endlessEnemyJumpDurations = { 800, 1000, 600 };
	public static final int[] endlessEnemyBehaviors = { 0, 1, 2 };
}
