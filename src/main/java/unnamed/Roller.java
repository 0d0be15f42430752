/*
 * Moves an enemy sprite that hunts a target across the tile map kept in GameCanvas statics. While
 * idle it re-aims on every update and creeps one pixel per axis every fourth tick. When it is
 * lined up with the target on a row or column at a 20-tick boundary, it dashes two pixels per
 * tick. Solid tiles stop the blocked axis, contact starts the player's death timer, and an exit
 * tile starts its own death spin ending in reset.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Roller extends Sprite {
   public int dx6;
   public int dy6;
   public int stepCount;
   public boolean moving;
   public int[][] frameSequence;

   public Roller(Image image, int width, int height, int frameSize, int frameOffset, int firstRow) {
      super(image, width, height, frameSize, frameOffset, firstRow, GameCanvas.spriteData);
      this.dx6 = 0;
      this.dy6 = 0;
      this.stepCount = 0;
      this.moving = false;
      this.frameSequence = new int[][]{{0, 0, 0, 0, 0, 0, 1, 1, 1, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 1, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 1, 0}, {3, 3, 3, 3, 3, 3, 2, 2, 2, 3}};
   }

   public void aimAt(Sprite target) {
      // Vertical checks come last, so when the target differs on both axes the up or down state
      // wins; an axis where the positions match keeps its previous step.
      this.state = 0;
      if (target.x > this.x) {
         this.dx6 = 1;
         this.state = 2;
      }

      if (target.x < this.x) {
         this.dx6 = -1;
         this.state = 3;
      }

      if (target.y > this.y) {
         this.dy6 = 1;
         this.state = 0;
      }

      if (target.y < this.y) {
         this.dy6 = -1;
         this.state = 1;
      }

      this.stepCount = 0;
      this.moving = false;
   }

   public void update(Sprite target) {
      // A zero timer clears any dash so the sprite re-aims before moving.
      if (this.timer == 0) {
         this.moving = false;
      }

      if (!this.moving && this.deathTimer == 0) {
         this.aimAt(target);
      }

      ++this.timer;
      // Horizontal motion is probed just past the leading edge, 20 pixels below the top. Vertical
      // motion is probed at y plus height or y plus 8, in two columns at width/2 - 5 and width/2 +
      // 4. A hit stops that axis only.
      if (this.dx6 > 0 && GameCanvas.contains(GameCanvas.solidTiles, GameCanvas.tileAt(this.x + this.width, this.y + 20))) {
         this.dx6 = 0;
      }

      if (this.dx6 < 0 && GameCanvas.contains(GameCanvas.solidTiles, GameCanvas.tileAt(this.x - 3, this.y + 20))) {
         this.dx6 = 0;
      }

      if (this.dy6 > 0 && GameCanvas.contains(GameCanvas.solidTiles, GameCanvas.tileAt(this.x + this.width / 2 - 5, this.y + this.height))) {
         this.dy6 = 0;
      }

      if (this.dy6 < 0 && GameCanvas.contains(GameCanvas.solidTiles, GameCanvas.tileAt(this.x + this.width / 2 - 5, this.y + 8))) {
         this.dy6 = 0;
      }

      if (this.dy6 > 0 && GameCanvas.contains(GameCanvas.solidTiles, GameCanvas.tileAt(this.x + this.width / 2 + 4, this.y + this.height))) {
         this.dy6 = 0;
      }

      if (this.dy6 < 0 && GameCanvas.contains(GameCanvas.solidTiles, GameCanvas.tileAt(this.x + this.width / 2 + 4, this.y + 8))) {
         this.dy6 = 0;
      }

      // The exit check samples the sprite's center column, 16 pixels below its top.
      int exitTile = GameCanvas.tileAt(this.x + this.width / 2, this.y + 16);
      if (GameCanvas.contains(GameCanvas.exitTiles, exitTile) && this.deathTimer == 0) {
         this.deathTimer = 1;
      }

      if (this.blinkTimer == 0 && this.deathTimer == 0) {
         // Contact in either direction starts GameCanvas.player's death timer, not the target's,
         // and only if it is not already running.
         if ((this.collidesWith(target) || target.collidesWith(this)) && GameCanvas.player.deathTimer == 0) {
            GameCanvas.player.deathTimer = 1;
         }

         if (this.moving) {
            ++this.stepCount;
            // Steps 1 to 9 move two pixels each, 18 in all. On step 10 the dash state, 4 to 7,
            // drops by four to the walking state for the same direction, for example 6 to 2.
            if (this.stepCount == 10) {
               this.state -= 4;
               this.stepCount = 0;
               this.frameIndex = 0;
               this.moving = false;
            } else {
               if (GameCanvas.frame % 2 == 0) {
                  this.frameIndex = ++this.frameIndex % 4;
               }

               this.x += this.dx6;
               this.y += this.dy6;
            }
         } else {
            if (GameCanvas.frame % 4 == 0) {
               this.frameIndex = ++this.frameIndex % 4;
            }

            if (this.timer % 4 == 0) {
               this.x += this.dx6;
            }

            if (this.timer % 4 == 0) {
               this.y += this.dy6;
            }

            // Dash toward the target when aligned on a row or column
            if ((target.x == this.x || target.y == this.y) && this.timer % 20 == 0) {
               // If both coordinates match, the row branch runs second and wins, giving a
               // horizontal dash with no vertical step.
               this.moving = true;
               this.frameIndex = 0;
               this.stepCount = 0;
               if (target.x == this.x) {
                  this.dx6 = 0;
                  if (target.y > this.y) {
                     this.state = 4;
                     this.dy6 = 2;
                  } else {
                     this.state = 5;
                     this.dy6 = -2;
                  }
               }

               if (target.y == this.y) {
                  this.dy6 = 0;
                  if (target.x > this.x) {
                     this.state = 6;
                     this.dx6 = 2;
                  } else {
                     this.state = 7;
                     this.dx6 = -2;
                  }
               }
            }
         }
      } else if (this.deathTimer > 0) {
         // Set to 1 on the exit tile, the timer climbs to 20 over 19 updates, counting the one
         // that set it, while state cycles 0 to 3 as a spin.
         ++this.deathTimer;
         this.frameIndex = 0;
         this.stepCount = 0;
         this.state = ++this.state % 4;
         if (this.deathTimer == 20) {
            this.reset();
         }
      } else if (this.blinkTimer > 0) {
         --this.blinkTimer;
      }

      if (this.x < 0) {
         this.x = 0;
      }

      // Subtraction binds before the shift, so the limit is (mapWidth - 2) * 8; with mapWidth 20,
      // x stops at 144.
      if (this.x > GameCanvas.mapWidth - 2 << 3) {
         this.x = GameCanvas.mapWidth - 2 << 3;
      }

      if (this.y < -8) {
         this.y = -8;
      }

      if (this.y > (GameCanvas.mapHeight - 2 << 3) - 8) {
         this.y = (GameCanvas.mapHeight - 2 << 3) - 8;
      }

   }
}
