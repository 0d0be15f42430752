/*
 * Base sprite holding position, hit box, timers and frame choice; subclasses override update. move
 * derives x and y from a position kept in hundredths of a pixel. draw picks a frame from the
 * sheet, skipping inactive, off-screen and blinking frames. collidesWith compares hit boxes.
 */
package unnamed;

public class Sprite {
	
	public javax.microedition.lcdui.Image image;

	public int frameSize;
	public int width;
	public int height;
	
	public int x;
	public int y;

	public int dx;
	public int dy;
	public int fixedX;
	public int fixedY;
	public int frameOffset;
	public int firstRow;

	public int hitLeft;
	public int hitTop;
	public int hitRight;
	public int hitBottom;

	public int type;

	public int timer;
	public boolean active;
	
	public int state;
	public int delay;
	public int phase;
	
	public int frameIndex;

	public int blinkTimer;
	public int deathTimer;

	public byte[] frameTable;
	
	public Sprite(javax.microedition.lcdui.Image image, int width, int height, 
                int frameSize, int frameOffset, int firstRow, byte[] frameTable) {
		
		this.image = image;
		this.frameSize = frameSize;
		this.width = width;
		this.height = height;

		this.frameOffset = frameOffset;
		this.firstRow = firstRow;
		this.frameTable = frameTable;
		setHitBox(0, 0, width, height);
		
		reset();
  	}

	public void setMotion(int x, int y, int dx, int dy) {
		
		this.x = x;
		this.y = y;
		
		// move() overwrites x and y from these hundredths, so setMotion must be used to place a
		// sprite moved by move().
		fixedX = x * 100;
		fixedY = y * 100;
		
		this.dx = dx;
		this.dy = dy;
	}

	public void reset() {
		
		active = false;
		blinkTimer = 0;
		deathTimer = 0;
		timer = 0;
	}

	public void activate() {
		
		timer = 0;
		active = true;
		state = 0;
		phase = 0;
  	}
	
	public void move() {
		
		fixedX += dx;
		fixedY += dy;
	
		// With dx 150 from x 10, fixedX goes 1000, 1150, 1300 and x becomes 11, then 13. Division
		// truncates toward zero.
		x = fixedX / 100;
		y = fixedY / 100;
	}

	public void update(Sprite spr) {
		
		timer++;
		move();
	}

	public void draw(javax.microedition.lcdui.Graphics graphics) {
  		
		if (!active) {
			return;
		}
		
		if (GameCanvas.camX + x > GameCanvas.clipWidth || 
			GameCanvas.camY + y > GameCanvas.clipHeight || 
			GameCanvas.camX + x < -width || 
			GameCanvas.camY + y < -height) {
			return;
		}
		
		// While blinking, frames with an even timer are skipped, which makes the sprite flicker.
		if (blinkTimer > 0 && timer % 2 == 0) {
			return;
		}

		if (frameSize != 5) {
			
			// Frame number is (firstRow + state) * frameSize + frameIndex + frameOffset; firstRow
			// 2, state 1, frameSize 4, frameIndex 3 and offset 0 give 15.
			GameCanvas.drawSpriteFrames(image, GameCanvas.camX + x, GameCanvas.camY + y, 
				(firstRow + state) * frameSize + frameIndex + frameOffset, frameTable, 3);
		}else {
			
			GameCanvas.drawSpriteFrames(image, GameCanvas.camX + x, GameCanvas.camY + y, 
				(firstRow + state) * frameSize + frameIndex + frameOffset, frameTable, 1);
		}
			
		// Tiles meant to sit in front are redrawn over the sprite.
		GameCanvas.drawTopTiles(x, y);
  	}
	
	public boolean collidesWith(Sprite spr) {
		
		// Returns true only when a corner of spr's hit box lies inside this hit box, edges
		// included. A box of spr spanning this one with no corner inside gives false.
		if (spr.x + spr.hitLeft >= x + hitLeft && spr.x + spr.hitLeft <= x + hitRight) {
			
			if (spr.y + spr.hitTop >= y + hitTop && spr.y + spr.hitTop <= y + hitBottom) {
				return true;
			}
			
			if (spr.y + spr.hitBottom >= y + hitTop && spr.y + spr.hitBottom <= y + hitBottom) {
				return true;
			}
		}

		if (spr.x + spr.hitRight >= x + hitLeft && spr.x + spr.hitRight <= x + hitRight) {
			
			if (spr.y + spr.hitTop >= y + hitTop && spr.y + spr.hitTop <= y + hitBottom) {
				return true;
			}
			
			if (spr.y + spr.hitBottom >= y + hitTop && spr.y + spr.hitBottom <= y + hitBottom) {
				return true;
			}
		}

		return false;
	}

	public void setHitBox(int left, int top, int width, int height) {
		
		hitLeft = left;
		hitTop = top;
		// With left 0 and width 16, hitRight is 16, and collidesWith counts that edge as inside.
		hitRight = left + width;
		hitBottom = top + height;
	}
}
