/*
 * Robocode robot that turns its body toward each scanned enemy, keeps its radar locked on it,
 * leads the gun with a straight-line prediction and fires once the gun is nearly aligned.
 * onScannedRobot stores the enemy's distance, bearing, velocity and heading in fields, and setGun
 * reads them together with firePower, so firePower must be set before setGun runs. Wall, robot and
 * bullet hits trigger short evasive moves or point-blank fire.
 */
package gwah;

import java.awt.Color;
import java.awt.geom.Point2D;

import robocode.AdvancedRobot;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class GBotMarkIV extends AdvancedRobot{

	double trackedBotBearing = 0.0;
	double lastTrackedBotBearing = 0.0;
	double firePower = 0.0;
	long fireTime = 0;
	long timeToEnemy = 0;
	double enemyDistance = 0.0;
	double enemyBearing = 0.0;
	double enemyVelocity = 0.0;
	double enemyHeading = 0.0;
	
	
	@Override
	public void run(){
		setColors(Color.blue, Color.black, Color.gray);
		setScanColor(Color.ORANGE);
		setBulletColor(Color.RED);
		
		// Independent Movement
		setAdjustRadarForGunTurn(true);
		setAdjustRadarForRobotTurn(true);

		setAhead(500);

		// The endless radar turn keeps the radar sweeping between scans.
		turnRadarRight(Double.POSITIVE_INFINITY);
		while(true){
			scan();
			turnRadarRight(Double.POSITIVE_INFINITY);
		}
	}
	
	@Override
	public void onScannedRobot(ScannedRobotEvent e){
		// Callback Data.
		enemyDistance = e.getDistance();
		enemyBearing = e.getBearingRadians();
		enemyVelocity = e.getVelocity();
		enemyHeading = e.getHeadingRadians();
		
		setTurnRightRadians(enemyBearing);
		setRadar(enemyBearing); 
		// Power falls with distance: 250 px gives 2, 100 px gives 5 and is capped at 3.
		firePower = Math.min(500 / enemyDistance, 3); 
		setGun(enemyBearing);
		
		// Closes in while farther than 150 px, otherwise backs off 50 px.
		if(enemyDistance > 150){
			setAhead(100);
		} else{
			setBack(50);
		}
		
		// Saved so the hit handlers can point the radar back at the enemy.
		lastTrackedBotBearing = enemyBearing;
	}
	
	@Override
	public void onHitWall(HitWallEvent e){
		setRadar(lastTrackedBotBearing);
		setTurnRightRadians(e.getBearingRadians());
		// This call blocks until the move finishes, so the radar turn below is only queued
		// afterwards.
		back(100);
		setTurnRadarRight(360);
	}
	
	@Override
	public void onHitRobot(HitRobotEvent e){
		double absoluteBearing = getHeadingRadians() + e.getBearingRadians();
		// normalRelativeAngle picks the shorter turn direction, and the gun finishes turning
		// before the shot.
		turnGunRightRadians(Utils.normalRelativeAngle(absoluteBearing - getGunHeadingRadians()));
		fire(3);
	}
	
	@Override
	public void onHitByBullet(HitByBulletEvent e){
		setRadar(lastTrackedBotBearing);
		setTurnRightRadians(e.getBearingRadians());
		setAhead(100);
	}
	
	public void setRadar(Double bearing){
		double newRadarHeading = getHeadingRadians() + bearing - getRadarHeadingRadians();
		// Doubling the offset makes the radar overshoot the target, keeping it inside the scan
		// arc.
		setTurnRadarRightRadians(2.0 * Utils.normalRelativeAngle(newRadarHeading));
	}
	
	public void setGun(Double bearing){
		// Speed is 20 - 3 × power, so power 2 gives 14 px per tick, and 250 px then takes 17 ticks
		// after truncation.
		double bulletSpeed = 20 - (firePower * 3);
		long timeToEnemy = (long)(enemyDistance / bulletSpeed);
		
		double currentX = getX();
		double currentY = getY();

		// Robocode angles start at north and run clockwise, so sin gives x and cos gives y.
		double	absBearing = Utils.normalAbsoluteAngle(getHeadingRadians() + bearing),
			enemyX = currentX + Math.sin(absBearing) * enemyDistance,
			enemyY = currentY + Math.cos(absBearing) * enemyDistance,
			futureX = enemyX + Math.sin(enemyHeading) * enemyVelocity*timeToEnemy,
			futureY = enemyY + Math.cos(enemyHeading) * enemyVelocity*timeToEnemy;
		
		double newGunHeading = Utils.normalRelativeAngle(absoluteBearing(currentX, currentY, futureX, futureY) - getGunHeadingRadians());
		setTurnGunRightRadians(newGunHeading);
		checkGun(firePower);
	}
	
	public void checkGun(double bulletPower){
		  // getGunTurnRemaining is in degrees, so the gun fires only within 2 degrees of its
		  // target.
		  if (Math.abs(getGunTurnRemaining()) < 2) {
			setFire(bulletPower);			 
			fireTime = getTime();
			out.println("Bullet Fired! Fire Time: " + fireTime);
		  }
	}
	
	/**
	 * Returns a compass bearing in radians (0 is north, clockwise) from the first point to the
	 * second; when both points are the same no branch matches and 0 is returned.
	 */
	double absoluteBearing(double x1, double y1, double x2, double y2) {
	      double xo = x2-x1;
	      double yo = y2-y1;
	      double hyp = Point2D.distance(x1, y1, x2, y2);
	      // asin gives the angle from north within ±π/2, and the branches move it into the right
	      // quadrant, for example xo 0 and yo −10 gives π.
	      double arcSin = Math.asin(xo / hyp);
	      double bearing = 0;

	      if (xo >= 0 && yo > 0) {
	          bearing = arcSin;
	      } else if (xo < 0 && yo >= 0) {
	          bearing = 2 * Math.PI + arcSin; // arcsin is negative here, actually 360 - ang
	      } else if (xo > 0 && yo <= 0) {
	          bearing = Math.PI - arcSin;
	      } else if (xo <= 0 && yo < 0) {
	          bearing = Math.PI - arcSin; // arcsin is negative here, actually 180 + ang
	      }

	      return bearing;
	  }
}
