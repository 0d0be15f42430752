/*
 * Places the player on special tiles of level 1's map, or writes them in, and waits for each
 * effect: dynamite, freeze and bomb tiles, tunnels, crumbling floor, conveyor and oil, and the
 * tile map's redraw marks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The special tiles of level 1's map, met with no help pages and no deaths. */
public class TileRulesTest extends Phone {

    @Test
    public void dynamiteTurnsWallsAroundIntoPointsAndFloorIntoHoles() {
        playSafely(0);
        onGame(() -> setTile(3, 2, 0xEC));
        stand(2, 3);
        // Dynamite at (3, 2), touched from (2, 3), turns (3, 2) into 2 and both (1, 2) and (2, 3)
        // into 4.
        waitUntil("the blast", () -> tile(3, 2) == 2 && tile(1, 2) == 4 && tile(2, 3) == 4);
    }

    @Test
    public void freezeTileStunsTheEnemiesAndTheBombKillsThem() {
        playSafely(0);
        Sprite enemy = hatch(2);
        stand(5, 3);
        waitUntil("the enemy stunned", () -> enemy.blinkTimer > 0);
        // The freeze tile is used up and then reads as ground, 14 in its low five bits.
        onGame(() -> assertEquals(14, tile(5, 3) % 32));
        stand(8, 3);
        waitUntil("the enemy killed", () -> enemy.deathTimer > 0);
        onGame(() -> {
            assertEquals(100, GameCanvas.score);
            // The bomb tile at (8, 3) kills the stunned enemy: 100 points, and its hole returns to
            // 8.
            assertEquals(8, tile(16, 11));
        });
    }

    @Test
    public void fireOnATunnelLeadsToItsOtherEnd() {
        playSafely(0);
        stand(2, 6);
        // FIRE on the tunnel at column 2, row 6 takes the player to column 15 on the same row, and
        // FIRE there brings it back.
        hold(key(Canvas.FIRE), "the other end", () -> GameCanvas.player.x == 15 * 16);
        onGame(() -> assertEquals(6 * 16 - 8, GameCanvas.player.y));
        hold(key(Canvas.FIRE), "the way back", () -> GameCanvas.player.x == 2 * 16);
    }

    @Test
    public void crumblingFloorGivesWayToWater() {
        playSafely(0);
        stand(5, 6);
        waitUntil("the floor to crumble", () -> tile(5, 6) == 0x40);
        waitUntil("water", () -> tile(5, 6) == 0x80);
    }

    @Test
    public void conveyorPushesAndOilKeepsTheSlide() {
        playSafely(0);
        stand(11, 3);
        waitUntil("the conveyor to push", () -> GameCanvas.player.x > 11 * 16 + 4);
        onGame(() -> {
            for (int column = 3; column < 16; column++) {
                setTile(column, 9, 0xE0);
            }
            GameCanvas.player.x = 3 * 16;
            GameCanvas.player.y = 9 * 16 - 8;
            GameCanvas.player.type = 0xE0;
            game().velX = 2;
            game().velY = 0;
        });
        int start = GameCanvas.frame;
        hold(key(Canvas.LEFT), "a slide", () -> GameCanvas.frame > start + 8);
        onGame(() -> {
            assertEquals(2, game().velX);
            // Holding LEFT on oil for over 8 frames keeps velX at 2, so the slide to the right
            // goes on.
            assertTrue(GameCanvas.player.x > 3 * 16);
        });
    }

    @Test
    public void clearTileAtMarksTheCellAboveForRedrawing() {
        playSafely(0);
        TileMap map = GameCanvas.map;
        // drawnCache is indexed by column + row * viewCols, so this is column 3, row 2, the cell
        // above the tile being cleared.
        int above = 3 + 2 * map.viewCols;
        int[] drawn = new int[1];
        onGame(() -> {
            drawn[0] = map.drawnCache[above];
            GameCanvas.clearTileAt(3 * 16, 3 * 16);
            assertEquals(0, map.drawnCache[above]);
            int[] marks = map.drawnCache.clone();
            GameCanvas.clearTileAt(12 * 16, 3 * 16);
            assertArrayEquals(marks, map.drawnCache);
        });
        // The mark returns to its old value once the cell is drawn again.
        waitUntil("the cell redrawn", () -> map.drawnCache[above] == drawn[0]);
    }
}
