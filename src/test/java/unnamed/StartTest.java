/*
 * Checks start-up. The title shows with default or saved settings, a new start builds a fresh
 * canvas while pause and resume keep the running one, and the default high-score table is kept as
 * five records in the poyogardensc store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import BelviDor.BelviDor_2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest extends Phone {

    /**
     * The default table, best first, as both Progress and the record store should hold it.
     */
    static final String[] NAMES = {"MIC", "ROJ", "OCS", "PO", "YO"};
    static final int[] SCORES = {500, 300, 200, 100, 50};

    @Test
    public void startShowsTheTitleWithTheSavedSettings() {
        onGame(() -> {
            assertSame(game(), BelviDor_2.display.getCurrent());
            assertEquals(1, GameCanvas.state);
            // With no saved preferences, sound, help and vibration all start on.
            assertTrue(BelviDor_2.soundOn && BelviDor_2.helpOn && BelviDor_2.vibrationOn);
        });
        GameCanvas first = game();
        onGame(() -> {
            RecordStore prefs = RecordStore.openRecordStore("PPPrefs", true);
            // The saved bytes 1, 0, 1, 4 must read back as sound off, help on, vibration off and
            // highestLevel 4.
            prefs.addRecord(new byte[] {1, 0, 1, 4}, 0, 4);
            prefs.closeRecordStore();
            BelviDor_2 midlet = BelviDor_2.instance;
            BelviDor_2.instance = null; // started anew, not resumed
            midlet.startApp();
        });
        onGame(() -> {
            assertFalse(BelviDor_2.soundOn);
            assertTrue(BelviDor_2.helpOn);
            assertFalse(BelviDor_2.vibrationOn);
            assertEquals(4, BelviDor_2.highestLevel);
            assertNotSame(first, game());
            assertSame(game(), BelviDor_2.display.getCurrent());
        });
    }

    @Test
    public void resumeAfterPauseKeepsTheRunningGame() throws Exception {
        GameCanvas running = game();
        MIDletAccess phone = MIDletBridge.getMIDletAccess(BelviDor_2.instance);
        phone.pauseApp();
        // Pausing and resuming through the emulator's MIDletAccess must keep the same canvas
        // current.
        phone.startApp();
        onGame(() -> {
            assertSame(running, game());
            assertSame(running, BelviDor_2.display.getCurrent());
        });
    }

    @Test
    public void highScoreTableFollowsTheTitlePictures() throws Exception {
        // The table appears once splashTick passes 200, while the game is still in the title
        // state.
        waitUntil("the high-score table", () -> game().splashTick > 200);
        onGame(() -> {
            assertEquals(1, GameCanvas.state);
            assertArrayEquals(NAMES, game().progress.names);
            assertArrayEquals(SCORES, game().progress.scores);
            RecordStore store = RecordStore.openRecordStore("poyogardensc", false);
            assertEquals(5, store.getNumRecords());
            for (int i = 0; i < 5; i++) {
                DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
                // Record i + 1 holds the i-th entry as an int score followed by a UTF name.
                assertEquals(SCORES[i], record.readInt());
                assertEquals(NAMES[i], record.readUTF());
            }
            store.closeRecordStore();
        });
    }

    @Test
    public void progressKeepsTheBestFiveInOrder() {
        onGame(() -> {
            Progress progress = new Progress("scores-in-order");
            assertFalse(progress.qualifies(49));
            // A score qualifies when it at least equals the lowest entry, 50.
            assertTrue(progress.qualifies(50));
            progress.addScore(300, "TIE");
            progress.addScore(10, "LOW");
            String[] names = {"MIC", "TIE", "ROJ", "OCS", "PO"};
            int[] scores = {500, 300, 300, 200, 100};
            assertArrayEquals(names, progress.names);
            // 300 ties with ROJ and goes above it, YO's 50 drops out, and 10 does not qualify, so
            // nothing changes for it.
            assertArrayEquals(scores, progress.scores);
            Progress reread = new Progress("scores-in-order");
            assertArrayEquals(names, reread.names);
            // A second Progress on the same store reads back the same table, so addScore saved it.
            assertArrayEquals(scores, reread.scores);
        });
    }
}
