/*
 * A single particle that appears at the player when fewer than 90 point tiles remain and the
 * player's type is 14. It drifts with random jitter and is pulled toward a player 16 to 64 pixels
 * away. It bounces off any tile other than 14 and disappears after 200 updates or outside the map.
 */
package unnamed;

public class Spark {

	public boolean active;

	public int x;
	public int y;
	public int age;
	public int velX;
	public int velY;
	
	public final int maxAge = 100;
	
	public byte[] offsets = { 0, 1, 2, 3, 3, 3, 2, 1, 0, 0 };

	public Spark() {
	}

	public void update(Sprite player, int pointTilesLeft) {
		
		if (!active) {
			
			if (pointTilesLeft < 90 && player.type == 14) {
				
				x = player.x + 8;
				y = player.y + 14;
				velX = 0;
				velY = 0;
				active = true;
				age = 0;
			}
			
			return;
		}

		age++;

		// Velocities are in 1/1024 pixel; velX 2048 moves 2 pixels per update. Each jitter adds
		// -99..99.
		velX += GameCanvas.rng.nextInt() % 100;
		velY += GameCanvas.rng.nextInt() % 100;

		if (Math.abs(player.x - x) < 64 && Math.abs(player.y - y) < 64 
  			&& Math.abs(player.x - x) > 16 && Math.abs(player.y - y) > 16) {
			
			if (player.x < x) {
	  			velX -= 100;
	  		}
			
			if (player.x > x) {
	  			velX += 100;
	  		}
			
			if (player.y < y) {
	  			velY -= 100;
	  		}
			
			if (player.y > y) {
	  			velY += 100;
	  		}
		}

		int nx = x + (velX >> 10);
		int ny = y + (velY >> 10);

		// Each axis is tested alone at the next position; on a hit the velocity flips before the
		// move, so the spark steps away.
		if (14 != GameCanvas.tileAt(nx, y)) {
			velX = -velX;
		}
		
		if (14 != GameCanvas.tileAt(x, ny)) {
			velY = -velY;
		}
		
		x += velX >> 10;
		y += velY >> 10;

		if (age > maxAge * 2 || x < 0 || x > GameCanvas.mapWidth * 8 || 
			y < 0 || y > GameCanvas.mapHeight * 8) {
			
			active = false;
		}
	}

	public void draw(javax.microedition.lcdui.Graphics graphics) {
		
		if (!active) {
			return;
		}
		
		if (GameCanvas.camX + x > GameCanvas.clipWidth || GameCanvas.camY + y > GameCanvas.clipHeight || 
			GameCanvas.camX + x < -3 || GameCanvas.camY + y < -2) {
			
			return;
		}

		graphics.setColor(0xFFFF80);
		graphics.setClip(0, 0, GameCanvas.clipWidth, GameCanvas.clipHeight);
		
		// offsets gives a 0..3 pixel wobble, with the x phase 5 steps ahead of y.
		int ox = GameCanvas.camX + x + offsets[(age + 5) % 10];
		int oy = GameCanvas.camY + y + offsets[age % 10];

		graphics.drawLine(ox, oy, ox + 1, oy + 1);
		graphics.drawLine(ox + 2, oy, ox + 2, oy);
	}
}
