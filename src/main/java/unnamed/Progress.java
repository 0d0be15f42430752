/*
 * Keeps a five-entry high score table in two parallel arrays, sorted from the highest score down.
 * The table is mirrored in a named record store with one record per rank, record 1 being the top,
 * each an int score followed by a UTF name. The constructor loads the table, or seeds the store
 * with the defaults on first use. qualifies tells whether a score would enter the table, and
 * addScore inserts it and rewrites every record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class Progress {
   public String storeName;
   public String[] names = new String[]{"MIC", "ROJ", "OCS", "PO", "YO"};
   public int[] scores = new int[]{500, 300, 200, 100, 50};

   public Progress(String storeName) {
      this.storeName = storeName;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, true);
         // Once the store is non-empty, records 1 to 5 are assumed to exist in rank order; any
         // failure is swallowed, leaving defaults or a partly loaded table.
         if (store.getNumRecords() > 0) {
            for(int i = 0; i < this.names.length; ++i) {
               byte[] rec = store.getRecord(i + 1);
               DataInputStream input = new DataInputStream(new ByteArrayInputStream(rec, 0, rec.length));
               this.scores[i] = input.readInt();
               this.names[i] = input.readUTF();
            }
         } else {
            for(int i = 0; i < this.names.length; ++i) {
               // 12 is only the starting buffer capacity; the stream grows for longer names.
               ByteArrayOutputStream output = new ByteArrayOutputStream(12);
               DataOutputStream dataOutput = new DataOutputStream(output);
               dataOutput.writeInt(this.scores[i]);
               dataOutput.writeUTF(this.names[i]);
               dataOutput.flush();
               dataOutput.close();
               byte[] byteArray = output.toByteArray();
               store.addRecord(byteArray, 0, byteArray.length);
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Ties count: with the defaults a score of 50 qualifies and 49 does not.
    */
   public boolean qualifies(int score) {
      for(int i = 0; i < this.names.length; ++i) {
         if (score >= this.scores[i]) {
            return true;
         }
      }

      return false;
   }

   public void addScore(int score, String name) {
      for(int i = 0; i < this.names.length; ++i) {
         // Scores are kept descending, so the first entry the new score meets or beats is its
         // rank. With the defaults, 250 stops at index 2, 200 and 100 move to indexes 3 and 4, and
         // 50 drops out.
         if (score >= this.scores[i]) {
            // Shift lower entries down to make room
            for(int j = this.names.length - 1; j > i; --j) {
               this.scores[j] = this.scores[j - 1];
               this.names[j] = this.names[j - 1];
            }

            this.scores[i] = score;
            this.names[i] = name;
            RecordStore store = null;

            try {
               // setRecord needs the five records the constructor created; on failure the
               // in-memory table stays updated but the store does not.
               store = RecordStore.openRecordStore(this.storeName, true);

               for(int j = 0; j < this.names.length; ++j) {
                  ByteArrayOutputStream output = new ByteArrayOutputStream(12);
                  DataOutputStream dataOutput = new DataOutputStream(output);
                  dataOutput.writeInt(this.scores[j]);
                  dataOutput.writeUTF(this.names[j]);
                  dataOutput.flush();
                  dataOutput.close();
                  byte[] byteArray = output.toByteArray();
                  store.setRecord(j + 1, byteArray, 0, byteArray.length);
               }

               store.closeRecordStore();
               return;
            } catch (Exception e) {
               return;
            }
         }
      }

   }
}
