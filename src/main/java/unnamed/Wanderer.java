/*
 * Drives a map enemy that takes short random steps and rewrites the map tile under its centre as
 * it goes. update runs once per tick: it probes for blocking and exit tiles, then either runs the
 * death or blink countdown or, when neither is active, advances the tile under it, kills the
 * player on contact, animates and moves. A new heading is picked every six ticks, and the position
 * is clamped to the map last.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Wanderer extends Sprite{
    
    public int dx4, dy4, frame;
    /**
     * Codes are 32 apart, so adding 32 steps a tile to the next entry, and the last entry wraps.
     */
    public int[] tileCodes = {14, 46, 78, 110, 142, 174, 206, 238};

    public Wanderer(Image image, int width, int height, int frameSize, int frameOffset, int firstRow) {
        super(image, width, height, frameSize, frameOffset, firstRow, GameCanvas.spriteData);
        dx4 = 0;
        dy4 = 0;
        frame = 0;
        
        chooseDirection();
    }
    
    public void chooseDirection(){
        // nextInt() % 4 lies in -3..3, so abs gives 0..3; 0 is right, 1 left, 2 down and 3 up,
        // each with its own state value.
        int dir = Math.abs(GameCanvas.rng.nextInt() % 4);
        if (dir == 0){
            dx4 = 1;
            dy4 = 0;
            state = 2;
        }else if (dir == 1){
            dx4 = -1;
            dy4 = 0;
            state = 3;
        }else if (dir == 2){
            dy4 = 1;
            dx4 = 0;
            state = 0;
        }else if (dir == 3){
            dy4 = -1;
            dx4 = 0;
            state = 1;
        }
        timer = 0;
    }

    public void update(Sprite player) {
        // Each probe checks only the side being moved toward and zeroes that velocity until the
        // next chooseDirection, at most six ticks away.
        timer += 1;
        
        //collisions
       if ((dx4 > 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x + width, y + 20)))) {
            dx4 = 0;
        }
        if ((dx4 < 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x - 3, y + 20)))) {
            dx4 = 0;
        }
        if ((dy4 > 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x + width/2 - 5, y + height)))) {
            dy4 = 0;
        }
        if ((dy4 < 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x + width/2 - 5, y + 8)))) {
            dy4 = 0;
        }
        if ((dy4 > 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x + width/2 + 4, y + height)))) {
            dy4 = 0;
        }
        if ((dy4 < 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x + width/2 + 4, y + 8)))) {
            dy4 = 0;
        }
        
        //level exit
        int exitTile = GameCanvas.tileAt(x + width/2, y + 16);
        if (GameCanvas.contains(GameCanvas.exitTiles, exitTile) && deathTimer == 0) {
            deathTimer = 1;
        }
        
        //updates
        if (blinkTimer != 0 || deathTimer != 0) {
            // deathTimer climbs from 1 to 20 while state spins through 0..3, so reset() comes 19
            // ticks after the countdown starts.
            if (deathTimer > 0) {      
                deathTimer = deathTimer + 1; 
                state = (state + 1) % 4;
                if (deathTimer == 20) { 
                    //death
                    reset();
                }
            } else if (blinkTimer > 0) {
                blinkTimer--;
            }
        } else {
            //collision and map position
            int posTile = GameCanvas.tileAt(x + width/2, y + 16);
            // The tile sampled here is the one the exit check above also reads.
            if (GameCanvas.contains(tileCodes, posTile)){
                posTile += 32;
                // Only 238 can exceed 256: 238 + 32 = 270 becomes 2, which is not in tileCodes, so
                // that tile is then left alone; 14 simply becomes 46.
                if (posTile > 256) posTile = 2;
                GameCanvas.setTile(x + width/2, y + 16, posTile);
            }
            
            if (collidesWith(player) && GameCanvas.player.deathTimer == 0) {
                GameCanvas.player.deathTimer = 1;
            }
            
            //update frame
            if ((GameCanvas.frame % 2) == 0) {
                frame = (frame + 1) % 4;
            }
            
            //update position
            if(timer % 3 == 0){
                x += dx4;
                y += dy4;
            }
            
            //change direction
            if(timer > 5){
                chooseDirection();
            }
        }
        
        // Map sizes are in 8-pixel tiles, so with mapWidth 40 x stays within 0..304; y may go 8
        // pixels above the top.
        if (x < 0) x = 0;
        if (x > (GameCanvas.mapWidth -2) << 3) x = (GameCanvas.mapWidth - 2) << 3;
        if (y < -8) y = -8;
        if (y > ((GameCanvas.mapHeight - 2) << 3) - 8) y = ((GameCanvas.mapHeight - 2) << 3) - 8;
        
        frameIndex = frame;
    }
}
