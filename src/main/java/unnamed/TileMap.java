/*
 * Draws a scrolling, wrap-around tile map through an off-screen buffer used as a ring: buffer cell
 * (offsetX, offsetY) holds map cell (tileX, tileY), and the cells after it wrap round to the
 * buffer's start. setSize must run first to allocate the buffer and cache, and setMap loads a map
 * and clears the cache. scrollTo moves the ring origin and redraw repaints only cells whose cache
 * key changed. paint copies the buffer out in up to four clipped pieces, so the ring appears in
 * map order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
   public byte[] tiles;
   public int mapWidth;
   public int mapHeight;
   public int tileX;
   public int tileY;
   public Image buffer;
   public Graphics bufferGraphics;
   public int[] drawnCache;
   public int viewCols;
   public int viewRows;
   public int offsetX;
   public int offsetY;
   public Image tileset;
   public int tilesPerRow;
   public int scrollX;
   public int scrollY;
   public int viewWidth;
   public int viewHeight;

   public void setSize(int width, int height) {
      this.scrollX = 0;
      this.scrollY = 0;
      this.viewWidth = width;
      this.viewHeight = height;
      // Adds one cell when the size is a multiple of 16 and two otherwise, so partly shown cells
      // at both edges fit; widths of 176 and 170 both give 12 columns.
      this.viewCols = width / 16 + (width % 16 == 0 ? 1 : 2);
      this.viewRows = height / 16 + (height % 16 == 0 ? 1 : 2);
      this.drawnCache = new int[this.viewCols * this.viewRows];
      this.buffer = Image.createImage(this.viewCols * 16, this.viewRows * 16);
      this.bufferGraphics = this.buffer.getGraphics();
   }

   public void setMap(byte[] tiles, int mapWidth, int mapHeight, Image tileset, int tileSize) {
      this.tiles = tiles;
      // Sizes arrive in byte-array units and are halved into 16-pixel cells; tileSize is halved
      // the same way into 16-pixel tiles per tileset row.
      this.mapWidth = mapWidth / 2;
      this.mapHeight = mapHeight / 2;
      this.tileset = tileset;
      this.tilesPerRow = tileSize / 2;
      this.tileX = 0;
      this.tileY = 0;
      this.offsetX = 0;
      this.offsetY = 0;

      // -1 forces every cell to be drawn on the next redraw.
      for(int i = 0; i < this.drawnCache.length; ++i) {
         this.drawnCache[i] = -1;
      }

      this.redraw();
   }

   public void scrollTo(int x, int y) {
      // Wraps pixel coordinates into the map; a map with a zero halved size would never leave
      // these loops.
      while(x < 0) {
         x += this.mapWidth * 16;
      }

      while(y < 0) {
         y += this.mapHeight * 16;
      }

      while(x >= this.mapWidth * 16) {
         x -= this.mapWidth * 16;
      }

      while(y >= this.mapHeight * 16) {
         y -= this.mapHeight * 16;
      }

      this.scrollX = x;
      this.scrollY = y;
      this.tileX = x / 16;
      this.tileY = y / 16;
      // Each map column always lands in the buffer column equal to its index modulo viewCols.
      this.offsetX = x / 16 % this.viewCols;
      this.offsetY = y / 16 % this.viewRows;
      this.redraw();
   }

   // Redraws the wrap-around buffer; cells whose cached tile key is unchanged are skipped
   public void redraw() {
      this.bufferGraphics.setClip(0, 0, this.viewCols * 16, this.viewRows * 16);
      int offset = 0;
      // Buffer column 0 holds map column tileX + viewCols - offsetX. Columns before offsetX are
      // filled first, then tx steps back by viewCols to tileX; rows drop by viewRows at offsetY
      // the same way.
      int tx = this.tileX + (this.viewCols - this.offsetX);
      int ty = this.tileY + (this.viewRows - this.offsetY);
      if (ty < 0) {
         ty += this.mapHeight;
      }

      if (ty >= this.mapHeight) {
         ty -= this.mapHeight;
      }

      if (tx < 0) {
         tx += this.mapWidth;
      }

      if (tx >= this.mapWidth) {
         tx -= this.mapWidth;
      }

      for(int y = 0; y < this.viewRows; ++y) {
         if (y == this.offsetY) {
            ty -= this.viewRows;
            if (ty < 0) {
               ty += this.mapHeight;
            }
         }

         int x = 0;
         int endX = this.offsetX;

         for(int half = 0; half < 2; ++half) {
            while(x < endX) {
               // Each cell reads the first byte of a 2x2 group: a byte row is mapWidth * 2 wide,
               // so one cell row spans mapWidth * 4 bytes.
               int tileRef = ty * this.mapWidth * 4 + tx * 2;
               ++tx;
               if (tx >= this.mapWidth) {
                  tx -= this.mapWidth;
               }

               int tile = this.tiles[tileRef];
               // The shift binds before XOR, so the key mixes the map position with the signed
               // byte value.
               int tileIdx = tileRef ^ tile << 8;
               if (this.drawnCache[offset++] != tileIdx) {
                  this.drawnCache[offset - 1] = tileIdx;
                  if (tile < 0) {
                     tile += 256;
                  }

                  // The byte indexes a grid 16 entries wide. Halving its column and taking tile /
                  // 32 as the row finds the 16-pixel tile: tile 37 gives column 5, row 1 and tile
                  // 10, which with 8 tiles per row is column 2, row 1.
                  int x2 = tile % 16;
                  int y2 = tile / 32;
                  int tileOffset = x2 / 2 + y2 * 8;
                  this.bufferGraphics.setClip(x * 16, y * 16, 16, 16);
                  this.bufferGraphics.drawImage(this.tileset, x * 16 - tileOffset % this.tilesPerRow * 16, y * 16 - tileOffset / this.tilesPerRow * 16, Graphics.TOP | Graphics.LEFT);
                  // If the cell below holds a hazard tile, the tile 32 entries earlier, one row up
                  // in the tileset, is drawn over this cell inside the same clip.
                  if (ty < this.mapHeight - 1) {
                     int below = this.tiles[tileRef + this.mapWidth * 4];
                     if (below < 0) {
                        below += 256;
                     }

                     if (GameCanvas.contains(GameCanvas.hazardTiles, below)) {
                        below -= 32;
                        int x3 = below % 16;
                        int y3 = below / 32;
                        int offset3 = x3 / 2 + y3 * 8;
                        this.bufferGraphics.drawImage(this.tileset, x * 16 - offset3 % this.tilesPerRow * 16, y * 16 - offset3 / this.tilesPerRow * 16, Graphics.TOP | Graphics.LEFT);
                     }
                  }
               }

               ++x;
            }

            if (half == 0) {
               tx -= this.viewCols;
               if (tx < 0) {
                  tx += this.mapWidth;
               }

               endX = this.viewCols;
            } else {
               ++ty;
               if (ty >= this.mapHeight) {
                  ty -= this.mapHeight;
               }
            }
         }
      }

   }

   public void paint(Graphics g) {
      // These locals are pixel offsets within a cell, unlike the ring fields of the same names.
      int offsetX = this.scrollX % 16;
      int offsetY = this.scrollY % 16;
      // w2 and h2 reach from the first visible pixel to the buffer's right and bottom edges, and
      // the rest comes from the buffer's start. With viewCols 12, offsetX 3, a 5-pixel offset and
      // a 176-pixel view, w2 is 139 and w1 is 37.
      int w2 = (this.viewCols - this.offsetX) * 16 - offsetX;
      int h2 = (this.viewRows - this.offsetY) * 16 - offsetY;
      int w1 = this.viewWidth - w2;
      int h1 = this.viewHeight - h2;
      int x2 = -(this.offsetX * 16) - offsetX;
      int y2 = -(this.offsetY * 16) - offsetY;
      if (this.offsetY == 0) {
         if (this.offsetX == 0) {
            g.setClip(0, 0, this.viewWidth, this.viewHeight);
            g.drawImage(this.buffer, x2, y2, Graphics.TOP | Graphics.LEFT);
         } else {
            g.setClip(0, 0, w2, this.viewHeight);
            g.drawImage(this.buffer, x2, y2, Graphics.TOP | Graphics.LEFT);
            g.setClip(w2, 0, w1, this.viewHeight);
            g.drawImage(this.buffer, w2, y2, Graphics.TOP | Graphics.LEFT);
         }
      } else if (this.offsetX == 0) {
         g.setClip(0, 0, this.viewWidth, h2);
         g.drawImage(this.buffer, x2, y2, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, h2, this.viewWidth, h1);
         g.drawImage(this.buffer, x2, h2, Graphics.TOP | Graphics.LEFT);
      } else {
         g.setClip(0, 0, w2, h2);
         g.drawImage(this.buffer, x2, y2, Graphics.TOP | Graphics.LEFT);
         g.setClip(w2, 0, w1, h2);
         g.drawImage(this.buffer, w2, y2, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, h2, w2, h1);
         g.drawImage(this.buffer, x2, h2, Graphics.TOP | Graphics.LEFT);
         g.setClip(w2, h2, w1, h1);
         g.drawImage(this.buffer, w2, h2, Graphics.TOP | Graphics.LEFT);
      }

   }
}
