/*
 * Checks that choosing Exit from the main menu stops the game loop, moves the emulator off the
 * game's MIDlet and writes the settings record. Each outcome is polled for up to ten seconds (200
 * waits of 50 ms).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import BelviDor.BelviDor_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {

    @Test
    public void exitEndsTheLoopAndSavesTheSettings() throws Exception {
        GameCanvas canvas = game();
        mainMenu();
        onGame(() -> {
            BelviDor_2.soundOn = false;
            BelviDor_2.vibrationOn = false;
            BelviDor_2.highestLevel = 3;
            // Entry 6 of the main menu is labelled Exit, as MenuTest asserts.
            MenuScreen.selection = 6;
        });
        tap(key(Canvas.FIRE));
        for (int i = 0; i < 200 && canvas.loopThread != null; i++) {
            Thread.sleep(50);
        }
        assertNull(canvas.loopThread);
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == BelviDor_2.instance; i++) {
            Thread.sleep(50);
        }
        assertNotSame(BelviDor_2.instance, MIDletBridge.getCurrentMIDlet());
        RecordStore prefs = RecordStore.openRecordStore("PPPrefs", false);
        // The fourth byte holds highestLevel, here 3, which PlayTest also reads as byte 3.
        assertArrayEquals(new byte[] {1, 0, 1, 3}, prefs.getRecord(1));
    }
}
