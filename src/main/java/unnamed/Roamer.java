/*
 * Drives a map enemy that walks in a random one of four directions and stops when the tile ahead
 * blocks it. update runs once per tick: it probes for blocking and exit tiles, then either runs
 * the death or blink countdown or, when neither is active, kills the player on contact, animates
 * and moves. A new heading is picked every 61 ticks, and the position is clamped to the map last.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Roamer extends Sprite{
    
    public int dx5, dy5, frame;

    public Roamer(Image image, int width, int height, int frameSize, int frameOffset, int firstRow) {
        super(image, width, height, frameSize, frameOffset, firstRow, GameCanvas.spriteData);
        dx5 = 0;
        dy5 = 0;
        frame = 0;
        
        chooseDirection();
    }
    
    public void chooseDirection(){
        // nextInt() % 4 lies in -3..3, so abs gives 0..3; 0 is right, 1 left, 2 down and 3 up,
        // each with its own state value.
        int dir = Math.abs(GameCanvas.rng.nextInt() % 4);
        if (dir == 0){
            dx5 = 1;
            dy5 = 0;
            state = 2;
        }else if (dir == 1){
            dx5 = -1;
            dy5 = 0;
            state = 3;
        }else if (dir == 2){
            dy5 = 1;
            dx5 = 0;
            state = 0;
        }else if (dir == 3){
            dy5 = -1;
            dx5 = 0;
            state = 1;
        }
        timer = 0;
    }

    public void update(Sprite player) {
        // Each probe checks only the side being moved toward and zeroes that velocity, which stays
        // zero, leaving the sprite still, until chooseDirection runs again.
        timer += 1;
        
        //collisions
       if ((dx5 > 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x + width, y + 20)))) {
            dx5 = 0;
        }
        if ((dx5 < 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x - 3, y + 20)))) {
            dx5 = 0;
        }
        if ((dy5 > 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x + width/2 - 5, y + height)))) {
            dy5 = 0;
        }
        if ((dy5 < 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x + width/2 - 5, y + 8)))) {
            dy5 = 0;
        }
        if ((dy5 > 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x + width/2 + 4, y + height)))) {
            dy5 = 0;
        }
        if ((dy5 < 0) && (GameCanvas.contains(GameCanvas.blockTiles, GameCanvas.tileAt(x + width/2 + 4, y + 8)))) {
            dy5 = 0;
        }
        
        //level exit
        int exitTile = GameCanvas.tileAt(x + width/2, y + 16);
        // Testing deathTimer == 0 keeps an exit tile from restarting a countdown already under
        // way.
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
            //collision
            if (collidesWith(player) && GameCanvas.player.deathTimer == 0) {
                GameCanvas.player.deathTimer = 1;
            }
            
            //update frame
            if ((GameCanvas.frame % 4) == 0) {
                frame = (frame + 1) % 4;
            }
            
            //update position
            if(timer % 2 == 0){
                x += dx5;
                y += dy5;
            }
            
            //change direction
            if(timer > 60){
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
