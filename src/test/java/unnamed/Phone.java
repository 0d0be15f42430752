package unnamed;

import static org.junit.Assert.fail;

import BelviDor.BelviDor_2;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts BelviDor_2 in MicroEmulator's windowless mode (a new JVM for each
 * test class) and drives it between two frames, as the phone's keys do.
 */
public abstract class Phone {

    interface Step {
        void run() throws Exception;
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        // With the system class loader, the MIDlet uses the same classes as the tests, so the
        // static fields read here are the game's own.
        Headless.main(new String[] {"--usesystemclassloader", "BelviDor.BelviDor_2"});
        // Waits at most 600 × 50 ms = 30 s for the canvas to be shown.
        for (int i = 0; i < 600 && (game() == null || BelviDor_2.display.getCurrent() != game()); i++) {
            Thread.sleep(50);
        }
    }

    static GameCanvas game() {
        return BelviDor_2.gameCanvas;
    }

    //! Runs a step on the display's event thread, where the game paints.
    static void onGame(Step step) {
        // callSerially runs the step between frames; the future carries its outcome back to the
        // test thread.
        CompletableFuture<Void> done = new CompletableFuture<>();
        BelviDor_2.display.callSerially(() -> {
            try {
                step.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Failed assertions are rethrown as they are, so JUnit reports them as failures and
            // not as errors.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            // This also covers the 30-second timeout and an interrupted wait.
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        boolean[] met = new boolean[1];
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The condition is read on the event thread too, so it never sees half a frame; the
            // array carries the answer out.
            onGame(() -> met[0] = condition.getAsBoolean());
            if (met[0]) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static int key(int gameAction) {
        return game().getKeyCode(gameAction);
    }

    //! Presses a key and lets it go once a menu has taken it.
    static void tap(int keyCode) {
        onGame(() -> game().keyPressed(keyCode));
        // A menu clears keyHeld once it has taken the key; releasing earlier could lose the press.
        waitUntil("the key to be taken", () -> !GameCanvas.keyHeld);
        onGame(() -> game().keyReleased(keyCode));
    }

    //! Holds a key down until the condition holds.
    static void hold(int keyCode, String what, BooleanSupplier condition) {
        onGame(() -> game().keyPressed(keyCode));
        waitUntil(what, condition);
        onGame(() -> game().keyReleased(keyCode));
    }

    //! Shoots once and waits for the end of the shooting animation.
    static void fire() {
        hold(key(Canvas.FIRE), "a shot", () -> game().bullets[0].active);
        waitUntil("the shooting animation to end", () -> !game().shooting);
    }

    static int tile(int column, int row) {
        // Tiles are 16 pixels wide, and tileAt takes pixel coordinates.
        return GameCanvas.tileAt(column * 16, row * 16);
    }

    static void setTile(int column, int row, int value) {
        GameCanvas.setTile(column * 16, row * 16, value);
    }

    //! Puts the player standing on the given tile, at rest.
    static void stand(int column, int row) {
        onGame(() -> {
            GameCanvas.player.x = column * 16;
            // Puts the sprite 8 pixels above the row's top, as a level start does: tile (1, 1)
            // gives (16, 8).
            GameCanvas.player.y = row * 16 - 8;
            game().velX = 0;
            game().velY = 0;
        });
    }

    static void mainMenu() {
        onGame(() -> {
            GameCanvas.state = 4;
            GameCanvas.pendingState = 1;
            MenuScreen.selection = 0;
        });
    }

    /**
     * Starts a level as the level select does, then keeps the bonus item
     * away and the enemy holes shut, so that only what a test sets happens.
     */
    static void play(int level) {
        onGame(() -> {
            GameCanvas.level = level;
            GameCanvas.state = 2;
        });
        waitUntil("the level to start", () -> GameCanvas.state == 0);
        onGame(() -> {
            game().bonus.activate();
            // Puts the item off the map and its timer far back, so it stays out of the way.
            game().bonus.x = -1000;
            game().bonus.timer = -100000;
            for (int i = 0; i < game().enemyCount; i++) {
                // enemySpawns holds cell indexes in a map of 8-pixel cells: index 2 * mapWidth + 5
                // gives pixel (40, 16). Tile 14 is ground, and it shuts the hole.
                GameCanvas.setTile(game().enemySpawns[i] % GameCanvas.mapWidth * 8, game().enemySpawns[i] / GameCanvas.mapWidth * 8, 14);
            }
        });
    }

    //! Plays a level with no help pages, no score yet and a player who cannot die.
    static void playSafely(int level) {
        play(level);
        onGame(() -> {
            BelviDor_2.helpOn = false;
            // Large enough that no enemy kills the player during a test.
            game().invincibleTime = 100000;
            GameCanvas.score = 0;
        });
    }

    //! Opens enemy n's hole and waits for the enemy to come out.
    static Sprite hatch(int n) {
        Sprite enemy = game().enemies[n];
        // Tile 104 opens the hole, and the enemy then comes out.
        onGame(() -> GameCanvas.setTile(game().enemySpawns[n] % GameCanvas.mapWidth * 8, game().enemySpawns[n] / GameCanvas.mapWidth * 8, 104));
        waitUntil("enemy " + n + " to come out", () -> enemy.active);
        return enemy;
    }
}
