/*
 * Checks GBotMarkIV in two ways: full one-round battles in a shared Robocode engine, and direct
 * event calls on a bot whose peer is a dynamic proxy. One listener, added before any test runs,
 * stores every turn snapshot in turns and the final results in results. Each call to battle clears
 * the list, so a battle test reads only its own turns. Proxy tests set getter values in answers
 * and read back the commands the bot issued from calls.
 */
package gwah;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.*;

import robocode.*;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

public class GBotMarkIVIT {

	static RobocodeEngine engine;
	static List<ITurnSnapshot> turns = new ArrayList<>();
	static BattleResults[] results;
	/**
	 * Instance fields, so JUnit's new instance for each test starts both maps empty. calls keeps
	 * insertion order, which the rammed-robot test relies on. A method called again keeps its
	 * first position but stores its latest argument.
	 */
	Map<String, Object> answers = new HashMap<>(), calls = new LinkedHashMap<>();

	@BeforeClass
	public static void startEngine(){
		engine = new RobocodeEngine(new File("."));
		engine.addBattleListener(new BattleAdaptor(){
			public void onTurnEnded(TurnEndedEvent e){ turns.add(e.getTurnSnapshot()); }
			public void onBattleCompleted(BattleCompletedEvent e){ results = e.getIndexedResults(); }
		});
	}

	// One round, GBotMarkIV as robot 0, from fixed starts "(x,y,heading),(x,y,heading)".
	static IRobotSnapshot battle(String enemy, String starts, int turn){
		turns.clear();
		// One round on an 800 by 600 field. The true flag blocks until the battle ends, so turns
		// and results are complete when this returns.
		engine.runBattle(new BattleSpecification(1, new BattlefieldSpecification(800, 600), engine.getLocalRepository("gwah.GBotMarkIV," + enemy)), starts, true);
		// Index 0 is GBotMarkIV because it is listed first in the repository string.
		return turns.get(turn).getRobots()[0];
	}

	// The peer answers getters from answers (0 by default) and records each call's first argument in calls.
	GBotMarkIV onPeer(){
		GBotMarkIV bot = new GBotMarkIV();
		bot.setPeer((IAdvancedRobotPeer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IAdvancedRobotPeer.class}, (p, m, a) -> {
			if(a != null) calls.put(m.getName(), a[0]);
			Class<?> t = m.getReturnType();
			// Getters with no entry in answers return 0.0 or 0L only when their type is double or
			// long. Any other return type gets null.
			return answers.getOrDefault(m.getName(), t == double.class ? (Object)0.0 : t == long.class ? 0L : null);
		}));
		bot.setOut(System.out);
		return bot;
	}

	@Test
	public void startsInColourSweepsRadarDrivesOffAndWins(){
		IRobotSnapshot r = battle("sample.SittingDuck", "(200,200,0),(600,400,0)", 30);
		// Colours come from the turn-30 snapshot, and the bullet colour from the first bullet
		// listed in turn 40's snapshot.
		assertArrayEquals(new int[]{Color.blue.getRGB(), Color.black.getRGB(), Color.gray.getRGB(), Color.ORANGE.getRGB(), Color.RED.getRGB()},
			new int[]{r.getBodyColor(), r.getGunColor(), r.getRadarColor(), r.getScanColor(), turns.get(40).getBullets()[0].getColor()});
		// The radar heading must change by more than 0.1 rad between the first two turns.
		assertNotEquals(turns.get(0).getRobots()[0].getRadarHeading(), turns.get(1).getRobots()[0].getRadarHeading(), 0.1);
		assertTrue(Point2D.distance(200, 200, r.getX(), r.getY()) > 100);
		assertEquals(1, results[0].getRank());
	}

	@Test
	public void hitsAMovingRobotAndLogsEachShotsTurn(){
		battle("sample.Walls", "(400,300,0),(100,100,0)", 0);
		int shots = 0, hits = 0;
		for(ITurnSnapshot t : turns){
			String out = t.getRobots()[0].getOutputStreamSnapshot();
			if(out.contains("Bullet Fired!")){
				// The fire log line must carry the same turn number as the snapshot that holds it,
				// followed by a newline.
				assertTrue(out, out.contains("Bullet Fired! Fire Time: " + t.getTurn() + "\n"));
				shots++;
			}
			for(IBulletSnapshot b : t.getBullets()) if(b.getOwnerIndex() == 0 && b.getState() == BulletState.HIT_VICTIM) hits++;
		}
		assertTrue(shots > 0 && hits > 0);
	}

	@Test
	public void leadsTheEnemysMotionAndFiresOnlyWithin2Degrees(){
		GBotMarkIV bot = onPeer();
		// Enemy 200 due north, moving east at 8: power 2.5, speed 12.5, 16 ticks, 128 east.
		bot.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0, 200, Math.PI / 2, 8, false));
		// With the mocked gun heading at 0, the gun turn equals the lead bearing atan2(128, 200),
		// about 0.57 rad.
		assertEquals(Math.atan2(128, 200), (double)calls.get("setTurnGun"), 1e-9);
		calls.clear();
		answers.put("getGunTurnRemaining", Math.toRadians(-30));
		// A remaining turn of 30 degrees is outside the 2 degree window, so no shot is expected.
		// The later 1.5 degrees is inside it.
		bot.checkGun(3);
		assertFalse(calls.containsKey("setFire"));
		answers.put("getGunTurnRemaining", Math.toRadians(-1.5));
		bot.checkGun(3);
		assertEquals(3.0, calls.get("setFire"));
	}

	@Test
	public void backsOffAbout100FromAWall(){
		battle("sample.SittingDuck", "(60,300,270),(700,300,0)", 0);
		int hit = 0;
		while(turns.get(hit).getRobots()[0].getState() != RobotState.HIT_WALL) hit++;
		IRobotSnapshot a = turns.get(hit).getRobots()[0], b = turns.get(hit + 20).getRobots()[0];
		// Twenty turns after the hit, it should be 100, plus or minus 5, from where it hit.
		assertEquals(100, Point2D.distance(a.getX(), a.getY(), b.getX(), b.getY()), 5);
	}

	@Test
	public void turnsTheGunToARammedRobotThenFiresPower3(){
		answers.put("getBodyHeading", 1.0);
		answers.put("getGunHeading", 1.2);
		onPeer().onHitRobot(new HitRobotEvent("enemy", -0.5, 100, true));
		assertEquals(Arrays.asList("turnGun", "setFire"), new ArrayList<>(calls.keySet()));
		// A bearing of -0.5 plus a body heading of 1.0 gives an absolute 0.5. Subtracting the gun
		// heading of 1.2 leaves -0.7.
		assertEquals(-0.7, (double)calls.get("turnGun"), 1e-9);
		assertEquals(3.0, calls.get("setFire"));
	}

	@Test
	public void turnsRadarToLastScannedEnemyWhenHitByABullet(){
		GBotMarkIV bot = onPeer();
		answers.put("getBodyHeading", 1.0);
		answers.put("getRadarHeading", 2.0);
		bot.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0.7, 300, 0, 0, false));
		calls.clear();
		bot.onHitByBullet(new HitByBulletEvent(-0.4, new Bullet(0, 0, 0, 1, "enemy", "gwah.GBotMarkIV", true, 1)));
		// A scan at bearing 0.7 with body heading 1.0 puts the enemy at 1.7. With the radar at 2.0
		// the offset is -0.3, and the expected radar turn is twice that, -0.6.
		assertEquals(2 * (1.0 + 0.7 - 2.0), (double)calls.get("setTurnRadar"), 1e-9);
		assertEquals(-0.4, calls.get("setTurnBody"));
		assertEquals(100.0, calls.get("setMove"));
	}

	@Test
	public void absoluteBearingCoversQuadrantsAndAxes(){
		double[][] cases = {{1, 1, Math.PI / 4}, {1, -1, 3 * Math.PI / 4}, {-1, -1, 5 * Math.PI / 4}, {-1, 1, 7 * Math.PI / 4},
			{0, 1, 0}, {1, 0, Math.PI / 2}, {0, -1, Math.PI}, {-1, 0, 3 * Math.PI / 2}, {0, 0, 0}};
		// Each case gives dx and dy from (10,10). Bearings run clockwise from north (+y) over 0 to
		// 2π, and a zero offset expects 0.
		for(double[] c : cases) assertEquals(Arrays.toString(c), c[2], new GBotMarkIV().absoluteBearing(10, 10, 10 + c[0], 10 + c[1]), 1e-9);
	}
}
