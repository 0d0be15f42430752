/*
 * Exercises bonus items. One test lets the bonus spawn and is then walked over it; the others call
 * collectItem directly with item numbers and check the time, score, lives, shots, controls or
 * speed that follow. Every test starts with playSafely, so the player cannot die and the score
 * starts at zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Bonus items and the effects that collectItem gives them. */
public class ItemsTest extends Phone {

    @Test
    public void bonusAppearsOnAFreeTileAndIsCollected() {
        playSafely(0);
        // play parked the bonus off the map with a long timer, and reset lets it spawn again.
        onGame(() -> game().bonus.reset());
        waitUntil("a bonus item", () -> game().bonus.active);
        int[] item = new int[1];
        onGame(() -> {
            assertTrue(GameCanvas.contains(GameCanvas.spawnTiles, GameCanvas.tileAt(game().bonus.x, game().bonus.y)));
            // The bonus's delay is the item number it gives, so it must equal lastEffect once
            // collected.
            item[0] = game().bonus.delay;
            GameCanvas.player.x = game().bonus.x;
            GameCanvas.player.y = game().bonus.y;
        });
        waitUntil("the item collected", () -> !game().bonus.active);
        onGame(() -> assertEquals(item[0], game().lastEffect));
    }

    @Test
    public void timeLifeFruitImmunityGiftAndExit() {
        playSafely(0);
        onGame(() -> {
            int time = GameCanvas.timeLeft;
            int points = GameCanvas.score;
            int lives = game().lives;
            game().collectItem(1);
            assertEquals(time + 50, GameCanvas.timeLeft);
            game().collectItem(6);
            assertEquals(lives + 1, game().lives);
            game().collectItem(12);
            // Items 1, 6 and 12 together must add 50 + 50 + 250 = 350 to the score read before
            // item 1.
            assertEquals(points + 50 + 50 + 250, GameCanvas.score);
            game().collectItem(15);
            // Item 15 sets the immunity to 200, replacing playSafely's 100000.
            assertEquals(200, game().invincibleTime);
            points = GameCanvas.score;
            game().collectItem(8);
            assertTrue(GameCanvas.score >= points + 100);
            assertEquals(8, game().lastEffect);
            game().collectItem(0);
            // Item 0 ends the level: state 70 is the result screen that PlayTest waits for.
            assertEquals(70, GameCanvas.state);
        });
    }

    @Test
    public void eggsShootFourWays() {
        playSafely(0);
        stand(8, 8);
        onGame(() -> game().collectItem(4));
        hold(key(Canvas.FIRE), "four shots", () -> game().bullets[3].active);
        onGame(() -> {
            Set<String> ways = new HashSet<>();
            for (int i = 0; i < 4; i++) {
                ways.add(game().bullets[i].dx + "," + game().bullets[i].dy);
            }
            // With item 4, one press of FIRE sends four shots, one each way, at speed 600 on a
            // single axis.
            assertEquals(new HashSet<>(Arrays.asList("0,-600", "0,600", "-600,0", "600,0")), ways);
        });
    }

    @Test
    public void mirrorInvertsTheControls() {
        playSafely(0);
        stand(8, 8);
        onGame(() -> game().collectItem(9));
        // The player stands at x = 8 * 16 = 128, and with item 9 RIGHT must take x below 120.
        hold(key(Canvas.RIGHT), "a step to the left", () -> GameCanvas.player.x < 8 * 16 - 8);
    }

    @Test
    public void skatesIgnoreConveyorsAndWingedBootsRunFaster() {
        playSafely(0);
        onGame(() -> game().collectItem(2));
        stand(11, 3);
        int start = GameCanvas.frame;
        waitUntil("a few frames", () -> GameCanvas.frame > start + 8);
        // Tile (11, 3) is a conveyor (see TileRulesTest), but with item 2 the player stays at x =
        // 176.
        onGame(() -> assertEquals(11 * 16, GameCanvas.player.x));
        stand(1, 1);
        onGame(() -> game().collectItem(3));
        int right = key(Canvas.RIGHT);
        onGame(() -> game().keyPressed(right));
        waitUntil("full speed", () -> game().velX == 4);
        int[] from = new int[2];
        onGame(() -> {
            from[0] = GameCanvas.frame;
            from[1] = GameCanvas.player.x;
        });
        waitUntil("a few frames", () -> GameCanvas.frame > from[0] + 4);
        onGame(() -> {
            // With item 3 the player moves 6 pixels a frame while velX reads 4; for example, 5
            // frames later x must be 30 pixels further on.
            assertEquals(6 * (GameCanvas.frame - from[0]), GameCanvas.player.x - from[1]);
            game().keyReleased(right);
        });
    }
}
