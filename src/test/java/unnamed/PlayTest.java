/*
 * Plays whole levels through the emulated keys: walking and shooting, every map's start, item
 * pages, the game menu, results, lost lives, the high-score form and the ending. Each test starts
 * a level with play and then edits the map, timer or score on the event thread to reach its case
 * quickly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import BelviDor.BelviDor_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest extends Phone {

    //! Turns every tile that counts as a point into ground.
    static void clearPoints() {
        // Map sizes count 8-pixel cells while tile() takes 16-pixel columns and rows, so each
        // bound is halved; for example, a mapWidth of 26 gives 13 columns.
        for (int row = 0; row < GameCanvas.mapHeight / 2; row++) {
            for (int column = 0; column < GameCanvas.mapWidth / 2; column++) {
                if (GameCanvas.contains(GameCanvas.pointTiles, tile(column, row))) {
                    setTile(column, row, 14);
                }
            }
        }
    }

    @Test
    public void playerWalksClearsPointsShootsAndEnemiesComeOut() {
        play(0);
        // A one-element array lets the condition lambda record the top speed seen while RIGHT is
        // held.
        int[] fastest = {0};
        hold(key(Canvas.RIGHT), "the player to walk three tiles", () -> {
            fastest[0] = Math.max(fastest[0], game().velX);
            return GameCanvas.player.x >= 64;
        });
        onGame(() -> {
            assertEquals(4, fastest[0]);
            assertNotEquals(2, tile(2, 1));
            // The point tile at column 2, row 1 is walked over and becomes ground, 14 in its low
            // five bits.
            assertEquals(14, tile(2, 1) % 32);
        });
        fire();
        int[] time = new int[1];
        onGame(() -> {
            // the shot flies right, the way the player walked
            assertEquals(600, game().bullets[0].dx);
            time[0] = GameCanvas.timeLeft;
        });
        Sprite enemy = hatch(2);
        onGame(() -> {
            int hole = game().enemySpawns[2];
            assertEquals(hole % GameCanvas.mapWidth * 8, enemy.x);
            // The enemy comes out at its hole's cell, x = cell column * 8 and y = cell row * 8 -
            // 8, and is then moved onto the player.
            assertEquals(hole / GameCanvas.mapWidth * 8 - 8, enemy.y);
            enemy.x = GameCanvas.player.x;
            enemy.y = GameCanvas.player.y;
        });
        waitUntil("the enemy to kill the player", () -> GameCanvas.player.deathTimer > 0);
        waitUntil("the timer to count down", () -> GameCanvas.timeLeft < time[0]);
    }

    @Test
    public void everyLevelStartsThePlayerOnItsMapWithOneHoleForEachEnemy() {
        for (int level = 0; level < 15; level++) {
            int chosen = level;
            onGame(() -> {
                GameCanvas.level = chosen;
                GameCanvas.state = 2;
            });
            waitUntil("level " + (level + 1), () -> GameCanvas.state == 0);
            onGame(() -> {
                int holes = 0;
                int points = 0;
                for (int row = 0; row < GameCanvas.mapHeight / 2; row++) {
                    for (int column = 0; column < GameCanvas.mapWidth / 2; column++) {
                        // Tile 8 is an enemy hole and tile 2 a point; each map must have one hole
                        // per enemy and at least one point.
                        holes += tile(column, row) == 8 ? 1 : 0;
                        points += tile(column, row) == 2 ? 1 : 0;
                    }
                }
                assertEquals(game().enemyCount, holes);
                assertTrue(points > 0);
                // A standing player's y is 8 above its tile's top, so y + 20 lies inside the tile
                // under its feet, which must be ground.
                assertEquals(14, GameCanvas.tileAt(GameCanvas.player.x + 8, GameCanvas.player.y + 20));
            });
        }
    }

    @Test
    public void itemPageShowsOnceALevelUntilAKey() {
        play(0);
        onGame(() -> {
            BelviDor_2.helpOn = true;
            game().bonus.activate();
            game().bonus.delay = 1;
            game().bonus.x = GameCanvas.player.x;
            game().bonus.y = GameCanvas.player.y;
        });
        // A bonus with delay 1 (the Time item) placed on the player opens page 1 when help is on.
        waitUntil("the page of the Time item", () -> game().pageIndex == 1);
        int frame = GameCanvas.frame;
        tap('0');
        onGame(() -> {
            // The frame counter did not move while the page was up, so play was paused. A second
            // Time item in the same level opens no page.
            assertEquals(frame, GameCanvas.frame);
            assertEquals(-1, game().pageIndex);
            game().collectItem(1);
            assertEquals(-1, game().pageIndex);
        });
    }

    @Test
    public void gameMenuReturnsToPlayOrEndsTheGame() {
        play(0);
        tap('*');
        onGame(() -> {
            assertEquals(4, GameCanvas.state);
            assertEquals(0, GameCanvas.pendingState);
        });
        // '*' opened the game menu (state 4, pendingState 0), and FIRE on its first entry resumes
        // play.
        tap(key(Canvas.FIRE));
        onGame(() -> assertEquals(0, GameCanvas.state));
        tap(-6);
        onGame(() -> {
            assertEquals(4, GameCanvas.state);
            GameCanvas.score = 0;
        });
        tap(key(Canvas.UP));
        tap(key(Canvas.FIRE));
        // UP then FIRE ends the game at the title, state 1; the zero score keeps the initials form
        // away.
        onGame(() -> assertEquals(1, GameCanvas.state));
        waitUntil("the title pictures", () -> game().splashImage != null);
    }

    @Test
    public void clearingTheLastPointShowsTheResultAndSavesTheLevelReached() throws Exception {
        play(1);
        onGame(() -> {
            clearPoints();
            GameCanvas.score = 0;
            GameCanvas.timeLeft = 100;
        });
        waitUntil("the result screen", () -> GameCanvas.state == 70);
        int points = GameCanvas.score;
        // Starting from score 0 with timeLeft 100, the result adds ten points per unit of time
        // left: 100 * 10 = 1000.
        onGame(() -> assertEquals(GameCanvas.timeLeft * 10, points));
        hold(key(Canvas.FIRE), "the next level", () -> GameCanvas.state == 0);
        onGame(() -> {
            assertEquals(2, GameCanvas.level);
            assertEquals(points + 250, GameCanvas.score);
            assertEquals(2, BelviDor_2.highestLevel);
            RecordStore prefs = RecordStore.openRecordStore("PPPrefs", false);
            // FIRE goes on to level index 2 with a 250-point bonus, and highestLevel 2 is saved as
            // byte 3 of record 1 of PPPrefs.
            assertEquals(2, prefs.getRecord(1)[3]);
            prefs.closeRecordStore();
        });
    }

    @Test
    public void holesAndTimeCostLivesUntilGameOver() {
        play(1);
        onGame(() -> {
            game().lives = 2;
            game().invincibleTime = 0;
            // 0x80 is the water that crumbling floor turns into (see TileRulesTest), and standing
            // on it costs a life.
            setTile(3, 3, 0x80);
        });
        stand(3, 3);
        waitUntil("a life lost", () -> game().lives == 1);
        onGame(() -> {
            assertEquals(16, GameCanvas.player.x);
            assertEquals(8, GameCanvas.player.y);
            // After losing a life, the player restarts at (16, 8) with the timer back at
            // startTime.
            assertEquals(game().startTime, GameCanvas.timeLeft);
            // Running out of time costs the last life, and a zero score lets game over go straight
            // to the title.
            GameCanvas.timeLeft = 0;
            GameCanvas.score = 0;
        });
        waitUntil("the last life lost", () -> game().lives == 0);
        waitUntil("the title after GAME OVER", () -> GameCanvas.state == 1);
    }

    @Test
    public void aBestScoreAsksForInitialsAndKeepsThem() {
        play(0);
        onGame(() -> {
            GameCanvas.score = 350;
            GameCanvas.state = 4;
            MenuScreen.selection = 6;
        });
        tap(key(Canvas.FIRE));
        waitUntil("the initials form", () -> BelviDor_2.display.getCurrent() == BelviDor_2.form);
        onGame(() -> {
            BelviDor_2.instance.nameField.setString("ABC");
            // Done with ABC stores 350 in the poyogardensc table: it ranks second after 500 and
            // pushes ROJ (300) to third.
            BelviDor_2.instance.commandAction(BelviDor_2.instance.doneCommand, BelviDor_2.form);
            Progress kept = new Progress("poyogardensc");
            assertEquals("ABC", kept.names[1]);
            assertEquals(350, kept.scores[1]);
            assertEquals("ROJ", kept.names[2]);
        });
        waitUntil("the game again", () -> BelviDor_2.display.getCurrent() == game());
    }

    @Test
    public void afterLevelFifteenTheEndingLeadsBackToTheTitle() {
        play(14);
        onGame(PlayTest::clearPoints);
        waitUntil("the result screen", () -> GameCanvas.state == 70);
        hold(key(Canvas.FIRE), "the ending", () -> GameCanvas.state == 99);
        onGame(() -> {
            // The ending, state 99, loads its own 26-cell-wide map.
            assertEquals(26, GameCanvas.mapWidth);
            assertEquals(14, tile(6, 6) % 32);
            GameCanvas.score = 0;
        });
        // The score is zeroed so that no initials form appears, and after 120 frames a key returns
        // to the title.
        waitUntil("the credits", () -> GameCanvas.frame > 120);
        tap('0');
        onGame(() -> assertEquals(1, GameCanvas.state));
    }
}
