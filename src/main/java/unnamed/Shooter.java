/*
 * An enemy that wanders like Crawler but shoots at a nearby player instead of changing tiles.
 * update picks a random direction whenever timer is 0 and blocks movement at blocking tiles. It
 * also handles exit tiles and player contact, then walks or plays a ten-step shot sequence. Step 6
 * of that sequence hands a projectile to GameCanvas.spawnEffect. The walk cycle is 61 updates,
 * with the shot check at timer 30.
 */
package unnamed;

public class Shooter extends Sprite {

	public int dx3 = 0;
	public int dy3 = 0;
	public int stepCounter = 0;
	public boolean firing = false;
	/**
	 * Shot frames read as frameSequence[state - 4][stepCounter]. The left-facing row uses frames 2
	 * and 3 instead of 0 and 1.
	 */
	public int[][] frameSequence = {
		{ 0, 0, 0, 0, 0, 0, 1, 1, 1, 0 },
		{ 0, 0, 0, 0, 0, 0, 1, 1, 1, 0 }, 
		{ 0, 0, 0, 0, 0, 0, 1, 1, 1, 0 },
		{ 3, 3, 3, 3, 3, 3, 2, 2, 2, 3 }
	};

	public Shooter(javax.microedition.lcdui.Image image, int width, int height,
	               int frameSize, int frameOffset, int firstRow) {

		super(image, width, height, frameSize, frameOffset, firstRow, GameCanvas.spriteData);
	}

	public void chooseDirection() {

		state = 0;

		// The absolute value maps nextInt() % 4 from -3..3 onto 0..3.
		int r = Math.abs(GameCanvas.rng.nextInt() % 4);

		if (r == 0) {
			
			dx3 = 1;
			dy3 = 0;
			state = 2;
			
		} else if (r == 1) {
			
			dx3 = -1;
			dy3 = 0;
			state = 3;
			
		} else if (r == 2) {
			
			dy3 = 1;
			dx3 = 0;
			state = 0;
			
		} else if (r == 3) {
			
			dy3 = -1;
			dx3 = 0;
			state = 1;
		}

		timer = 0;
		stepCounter = 0;
		frameIndex = 0;
		firing = false;
	}

	public void update(Sprite player) {

		if (timer == 0) {
			chooseDirection();
		}
		
		timer++;

		// Probes sit just past the edge in the moving direction. A hit zeroes that axis until the
		// next direction choice.
		if (dx3 > 0 &&
			GameCanvas.contains(GameCanvas.blockTiles, 
				GameCanvas.tileAt(x + width, y + 20))) {
			dx3 = 0;
		}
	
		if (dx3 < 0 &&
			GameCanvas.contains(GameCanvas.blockTiles, 
				GameCanvas.tileAt(x - 3, y + 20))) {
			dx3 = 0;
		}
		
		// Vertical moves test two points, 5 pixels left and 4 pixels right of centre.
		if (dy3 > 0 &&
			GameCanvas.contains(GameCanvas.blockTiles, 
				GameCanvas.tileAt(x + width / 2 - 5, y + height))) {
			dy3 = 0;
		}
		
		if (dy3 < 0 &&
			GameCanvas.contains(GameCanvas.blockTiles, 
				GameCanvas.tileAt(x + width / 2 - 5, y + 8))) {
			dy3 = 0;
		}
		
		if (dy3 > 0 &&
			GameCanvas.contains(GameCanvas.blockTiles, 
				GameCanvas.tileAt(x + width / 2 + 4, y + height))) {
			dy3 = 0;
		}
		
		if (dy3 < 0 &&
			GameCanvas.contains(GameCanvas.blockTiles, 
				GameCanvas.tileAt(x + width / 2 + 4, y + 8))) {
			dy3 = 0;
		}

		int exitCheck = GameCanvas.tileAt(x + width / 2, y + 16);
	
		if (GameCanvas.contains(GameCanvas.exitTiles, exitCheck) && deathTimer == 0) {
			deathTimer = 1;
		}

		if (blinkTimer == 0 && deathTimer == 0) {
			
			if (collidesWith(player) && GameCanvas.player.deathTimer == 0) {
				GameCanvas.player.deathTimer = 1;
			}

			if (firing) {
				stepCounter++;

				if (stepCounter == 6) {
					
					// The projectile gets speed 200 along the facing axis and the direction index
					// 0..3. Right-facing (2) starts 4 pixels left of x, and left-facing (3) 4
					// pixels right.
					switch (state - 4) {
						
						case 0:
							GameCanvas.spawnEffect(x, y, 0, 200, state - 4);
							break;
						case 1:
							GameCanvas.spawnEffect(x, y + 10, 0, -200, state - 4);
							break;
						case 2:
							GameCanvas.spawnEffect(x - 4, y + 1, 200, 0, state - 4);
							break;
						case 3:
							GameCanvas.spawnEffect(x + 4, y + 1, -200, 0, state - 4);
							break;
					}
				}

				if (stepCounter == 10) {
					
					state -= 4;
					stepCounter = 0;
					frameIndex = 0;
					firing = false;
				} else
					frameIndex = frameSequence[state - 4][stepCounter];
			} else {
				
				if (GameCanvas.frame % 4 == 0) {
					frameIndex = ++frameIndex % 4;
				}
				
				if (timer % 2 == 0) {
					x += dx3;
					y += dy3;
				}

				// timer runs 1..61, so the shot check at 30 happens once per direction choice. The
				// player must be under 64 pixels away on both axes.
				if (timer > 60) {
					timer = 0;
				}
				
				if (timer == 30 && Math.abs(x - player.x) < 64 && Math.abs(y - player.y) < 64) {
					
					firing = true;
					frameIndex = 0;
					state += 4;
					stepCounter = 0;
				}
			}
		
		} else if (deathTimer > 0) {
			
			deathTimer++;
			// Dying spins the facing row through 0..3 and deactivates after 19 updates; the modulo
			// also clears an attack row such as 5.
			state = ++state % 4;
			
			if (deathTimer == 20) {
				reset();
			}
			
		} else if (blinkTimer > 0) {
			blinkTimer--;
		}

		if (x < 0) {
			x = 0;
		}
		
		// Clamps keep x in 0..(mapWidth - 2) * 8 and y in -8..(mapHeight - 2) * 8 - 8.
		if (x > (GameCanvas.mapWidth - 2) << 3) {
			x = (GameCanvas.mapWidth - 2) << 3;
		}
		
		if (y < -8) {
			y = -8;
		}
		
		if (y > ((GameCanvas.mapHeight - 2) << 3) - 8) {
			y = ((GameCanvas.mapHeight - 2) << 3) - 8;
		}
	}
}
