/*
 * Runs the game as a MIDlet: the first startApp builds a one-field name-entry form, reads four
 * preference bytes from the "PPPrefs" record store into the static flags and highest level, then
 * shows a new GameCanvas. Static fields hand the display, canvas and flags to the rest of the
 * game, so startApp must run before startGame or showNameEntry. destroyApp packs the flags back
 * into bytes and saves them.
 */
package BelviDor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;
import unnamed.MenuScreen;

public class BelviDor_2 extends MIDlet implements CommandListener {
   public Command doneCommand = new Command("Done", Command.SCREEN, 1);
   public static Form form;
   public static Display display;
   public static boolean soundOn = true;
   public static boolean helpOn = true;
   public static boolean vibrationOn = true;
   public static int highestLevel = 0;
   public static BelviDor_2 instance;
   public static GameCanvas gameCanvas;
   public int score;
   public TextField nameField;
   // Persisted preferences: bytes 0-2 are "disabled" flags, byte 3 is the highest level
   public byte[] settings = new byte[]{0, 0, 0, 0};

   /**
    * Only Done is handled; it ranks the score kept by showNameEntry under the typed name, then
    * returns to the game canvas.
    */
   public void commandAction(Command c, Displayable d) {
      if (c == this.doneCommand) {
         gameCanvas.progress.addScore(this.score, this.nameField.getString());
         display.setCurrent(gameCanvas);
      }

   }

   public void showNameEntry(int score) {
      this.score = score;
      // Clearing the field keeps the previous player's name from being offered again.
      this.nameField.setString("");
      display.setCurrent(form);
   }

   public void destroyApp(boolean unconditional) {
      // Flags are stored inverted, 1 meaning off, so the all-zero array used when no record exists
      // means everything on.
      this.settings[0] = 0;
      this.settings[1] = 0;
      this.settings[2] = 0;
      if (!soundOn) {
         this.settings[0] = 1;
      }

      if (!helpOn) {
         this.settings[1] = 1;
      }

      if (!vibrationOn) {
         this.settings[2] = 1;
      }

      // The cast keeps only the low eight bits, so levels above 127 read back negative.
      this.settings[3] = (byte)highestLevel;
      this.saveSettings();
      display.setCurrent(null);
      this.notifyDestroyed();
   }

   public void pauseApp() {
   }

   public void startApp() {
      if (instance == this) {
         // resumed after pauseApp: the game goes on as it was
         return;
      }

      System.gc();
      // Marks the first start as done, so a later startApp returns early instead of rebuilding the
      // form and canvas.
      instance = this;
      display = Display.getDisplay(this);
      form = new Form(MenuScreen.highScoreTitles[0]);
      // The field takes at most three characters, the length of the default high score names.
      this.nameField = new TextField(MenuScreen.highScoreTitles[1], "", 3, TextField.ANY);
      form.append(this.nameField);
      form.addCommand(this.doneCommand);
      form.setCommandListener(this);
      this.loadSettings();
      soundOn = this.settings[0] == 0;
      helpOn = this.settings[1] == 0;
      vibrationOn = this.settings[2] == 0;
      highestLevel = this.settings[3];
      startGame();
   }

   public static void startGame() {
      System.gc();
      gameCanvas = new GameCanvas();
      display.setCurrent(gameCanvas);
   }

   public void loadSettings() {
      try {
         // Create is true, so the first run gets an empty store and keeps the default bytes; any
         // failure is ignored the same way.
         RecordStore rs = RecordStore.openRecordStore("PPPrefs", true);
         if (rs.getNumRecords() != 0) {
            this.settings = rs.getRecord(1);
         }

         rs.closeRecordStore();
      } catch (Exception e) {
      }

   }

   public void saveSettings() {
      try {
         RecordStore rs = RecordStore.openRecordStore("PPPrefs", true);
         // The first record added to a new store gets ID 1, which loadSettings and the else branch
         // read and overwrite.
         if (rs.getNumRecords() == 0) {
            rs.addRecord(this.settings, 0, this.settings.length);
         } else {
            rs.setRecord(1, this.settings, 0, this.settings.length);
         }

         rs.closeRecordStore();
      } catch (Exception e) {
      }

   }
}
