/*
 * Drives the menus with simulated keys: the title, the main menu and its wrapping selection, the
 * controls and about screens, the three toggles, level select and a digit code. choose and label
 * set or read the menu state on the event thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import BelviDor.BelviDor_2;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends Phone {

    /**
     * Sets the selection directly, so FIRE activates that entry without any cursor moves.
     */
    static void choose(int entry) {
        onGame(() -> MenuScreen.selection = entry);
        tap(key(Canvas.FIRE));
    }

    static String label(int entry) {
        // pendingState picks which menu is shown (1 main, 0 in-game, as mainMenu and PlayTest set
        // them). menuOptions maps the entry to a button index, and buttonLabels gives that
        // button's text.
        return game().menu.buttonLabels[game().menu.menuOptions[GameCanvas.pendingState][entry]];
    }

    @Test
    public void anyKeyOnTheTitleOpensTheMainMenuWhoseSelectionWraps() {
        onGame(() -> GameCanvas.state = 1);
        tap('0');
        onGame(() -> {
            assertEquals(4, GameCanvas.state);
            assertEquals("Start", label(0));
            assertEquals("Exit", label(6));
        });
        tap(key(Canvas.UP));
        // UP from entry 0 wraps to the last entry, 6; two DOWNs then go from 6 to 0 to 1.
        onGame(() -> assertEquals(6, MenuScreen.selection));
        tap(key(Canvas.DOWN));
        tap(key(Canvas.DOWN));
        onGame(() -> assertEquals(1, MenuScreen.selection));
        tap(key(Canvas.FIRE));
        onGame(() -> assertEquals(5, GameCanvas.state));
    }

    @Test
    public void controlsGoOnToAboutFromTheMainMenuAndBackFromTheGameMenu() {
        mainMenu();
        choose(1);
        onGame(() -> assertEquals(5, GameCanvas.state));
        // From the main menu, a key on the controls screen (state 5) moves on to about (state 3);
        // from the game menu it returns to the menu (state 4).
        tap('0');
        onGame(() -> assertEquals(3, GameCanvas.state));
        onGame(() -> {
            GameCanvas.state = 4;
            GameCanvas.pendingState = 0;
        });
        choose(1);
        onGame(() -> assertEquals(5, GameCanvas.state));
        tap('0');
        onGame(() -> assertEquals(4, GameCanvas.state));
    }

    @Test
    public void aboutScrollsTheCreditsUntilFireOrASoftKey() {
        mainMenu();
        tap('#');
        onGame(() -> assertEquals(3, GameCanvas.state));
        waitUntil("the credits to scroll", () -> game().menu.scrollY < 0);
        tap(key(Canvas.FIRE));
        onGame(() -> assertEquals(4, GameCanvas.state));
        choose(2);
        onGame(() -> assertEquals(3, GameCanvas.state));
        // Key code -6 is a soft key and leaves about as FIRE does.
        tap(-6);
        onGame(() -> assertEquals(4, GameCanvas.state));
    }

    @Test
    public void togglesFlipTheirFlagsAndLabels() {
        mainMenu();
        choose(3);
        waitUntil("the label Sound off", () -> label(3).equals("Sound off"));
        onGame(() -> {
            assertFalse(BelviDor_2.soundOn);
            GameCanvas.currentSound = -1;
            // With sound off, playSound leaves currentSound at -1; with sound back on, it becomes
            // the played sound, 3.
            GameCanvas.playSound(3, 1, false);
            assertEquals(-1, GameCanvas.currentSound);
        });
        choose(3);
        waitUntil("the label Sound on", () -> label(3).equals("Sound on"));
        onGame(() -> {
            GameCanvas.playSound(3, 1, false);
            assertEquals(3, GameCanvas.currentSound);
        });
        choose(4);
        waitUntil("the label Vibration off", () -> label(4).equals("Vibration off"));
        onGame(() -> assertFalse(BelviDor_2.vibrationOn));
        choose(5);
        waitUntil("the label Help off", () -> label(5).equals("Help off"));
        onGame(() -> assertFalse(BelviDor_2.helpOn));
        play(0);
        onGame(() -> {
            game().collectItem(1);
            // With help off, collecting an item opens no page, so pageIndex stays -1.
            assertEquals(-1, game().pageIndex);
        });
    }

    @Test
    public void levelSelectGoesUpToTheHighestLevelAndStartsIt() {
        onGame(() -> BelviDor_2.highestLevel = 2);
        mainMenu();
        choose(0);
        onGame(() -> assertEquals(44, GameCanvas.state));
        tap(key(Canvas.RIGHT));
        onGame(() -> assertEquals(2, game().menu.selectedLevel));
        for (int i = 0; i < 3; i++) {
            tap(key(Canvas.LEFT));
        }
        // One RIGHT reaches 2. Three LEFTs stop at 0 rather than wrapping, because a wrap would
        // have ended on 2.
        onGame(() -> assertEquals(0, game().menu.selectedLevel));
        tap(key(Canvas.RIGHT));
        tap(key(Canvas.FIRE));
        waitUntil("the level to start", () -> GameCanvas.state == 0);
        onGame(() -> {
            assertEquals(1, GameCanvas.level);
            assertEquals(GameCanvas.mapWidths[GameCanvas.levelMapIds[1]], GameCanvas.mapWidth);
            assertEquals(16, GameCanvas.player.x);
            // RIGHT then FIRE starts index 1: that level's map width is loaded and the player
            // appears at (16, 8).
            assertEquals(8, GameCanvas.player.y);
        });
    }

    @Test
    public void secretCodeTogglesTheSpriteSetOfTheNextLevel() {
        mainMenu();
        boolean before = GameCanvas.secretMode;
        for (char digit : "76669996660".toCharArray()) {
            tap(digit);
        }
        onGame(() -> assertEquals(!before, GameCanvas.secretMode));
        play(0);
        // frameOffset is 16 if the code turned secretMode on, and 0 if it turned it off.
        onGame(() -> assertEquals(before ? 0 : 16, GameCanvas.player.frameOffset));
    }
}
