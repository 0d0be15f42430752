/*
 * Checks shots against enemies and walls, and a crawler's blow. shoot fires and then moves the
 * enemy just ahead of the shot so that it is hit on the next frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Shots against enemies and walls, and the crawler's blows. */
public class ShotsTest extends Phone {

    //! Fires a shot and puts the enemy in its way, away from the player.
    static void shoot(Sprite enemy) {
        stand(8, 8);
        fire();
        onGame(() -> {
            Sprite shot = game().bullets[0];
            // The enemy is placed one twenty-fifth of the shot's speed ahead, which is 24 pixels
            // for dx = 600, and raised by 6.
            enemy.x = shot.x + shot.dx / 25;
            enemy.y = shot.y - 6 + shot.dy / 25;
        });
    }

    @Test
    public void aShotKillsAnEnemyAndShutsItsHole() {
        playSafely(0);
        Sprite enemy = hatch(2);
        shoot(enemy);
        waitUntil("the enemy killed", () -> enemy.deathTimer > 0);
        onGame(() -> {
            assertEquals(100, GameCanvas.score);
            // A kill gives 100 points, and tile (16, 11), enemy 2's hole, returns to 8, its value
            // when the level starts.
            assertEquals(8, tile(16, 11));
        });
        waitUntil("the enemy gone", () -> !enemy.active);
    }

    @Test
    public void freezeShotsStunAndTouchingAStunnedEnemyKillsIt() {
        playSafely(0);
        Sprite enemy = hatch(2);
        onGame(() -> game().collectItem(5));
        shoot(enemy);
        waitUntil("the enemy stunned", () -> enemy.blinkTimer > 0);
        onGame(() -> {
            // Item 5 makes shots stun instead of kill, and touching the stunned enemy then kills
            // it.
            assertEquals(0, enemy.deathTimer);
            GameCanvas.player.x = enemy.x;
            GameCanvas.player.y = enemy.y;
        });
        waitUntil("the enemy killed", () -> enemy.deathTimer > 0);
    }

    @Test
    public void wallsStopShotsUnlessTheHammerBreaksThem() {
        playSafely(0);
        stand(9, 6);
        // facing right
        onGame(() -> game().facing = 2);
        fire();
        waitUntil("the shot stopped", () -> !game().bullets[0].active);
        onGame(() -> {
            // Without the hammer the wall at (11, 6) keeps 0xE6; with item 7 a shot breaks it into
            // a point tile, 2.
            assertEquals(0xE6, tile(11, 6));
            game().collectItem(7);
            game().facing = 2;
        });
        fire();
        waitUntil("the wall broken", () -> tile(11, 6) == 2);
    }

    @Test
    public void aCrawlerFacingLeftBreaksTheWallOnItsLeft() {
        playSafely(3);
        onGame(() -> {
            Crawler crawler = (Crawler) game().enemies[1];
            setTile(4, 5, 0xE6);
            setTile(5, 5, 14);
            crawler.x = 5 * 16;
            crawler.y = 5 * 16 - 8;
            // These fields set the crawler mid-blow, so one update strikes left: the wall at (4,
            // 5) becomes 2 and the crawler's own tile stays 14.
            crawler.timer = 1;
            crawler.state = 3 + 4;
            crawler.firing = true;
            crawler.stepCounter = 5;
            crawler.update(GameCanvas.player);
            assertEquals(2, tile(4, 5));
            assertEquals(14, tile(5, 5));
        });
    }
}
