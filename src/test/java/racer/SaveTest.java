/*
 * Saves progress, then acts as a fresh start by resetting the static fields and loading, and
 * checks that sound, music, language, one cup's best time and its unlock all survive. It then
 * writes records straight into the store. Loading keeps a cup's times only when they lie in range,
 * resets a cup to the defaults when a time is too fast or slower than the default, and resets
 * everything when the record is cut short.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest
{
  static final long[] DEFAULTS = {120000, 140000, 160000, 180000, 200000};

  static void storeRecord(byte[] data) throws Exception
  {
    // Opens the existing store without creating it and replaces record 1, the record loadProgress
    // reads.
    RecordStore store = RecordStore.openRecordStore("Boxenluder", false);
    store.setRecord(1, data, 0, data.length);
    store.closeRecordStore();
  }

  @Test
  public void whatOneRunSavedIsWhatTheNextStartReadsAndBadRecordsAreReset() throws Exception
  {
    toMainMenu(2, false);
    RacerCanvas.soundEnabled = false;
    RacerCanvas2.bestTimes[3][0] = 50000;
    RacerCanvas2.unlocked[3] = true;
    RacerCanvas2.saveProgress();

    // the next start: the fields as a new run has them, then what the start reads
    RacerCanvas.soundEnabled = true;
    RacerCanvas.musicEnabled = true;
    RacerCanvas2.languageIndex = -1;
    RacerCanvas2.pendingLanguage = 0;
    RacerCanvas2.bestTimes = new long[5][5];
    RacerCanvas2.unlocked = new boolean[5];
    new RacerCanvas2().loadProgress();
    assertFalse(RacerCanvas.soundEnabled);
    assertFalse(RacerCanvas.musicEnabled);
    assertEquals(2, RacerCanvas2.languageIndex);
    assertEquals(2, RacerCanvas2.pendingLanguage);
    assertArrayEquals(new long[] {50000, 140000, 160000, 180000, 200000}, RacerCanvas2.bestTimes[3]);
    assertArrayEquals(DEFAULTS, RacerCanvas2.bestTimes[0]);
    assertTrue(RacerCanvas2.unlocked[3]);
    assertFalse(RacerCanvas2.unlocked[0]);

    // cup 0 in range, cup 1 too fast, cup 2 slower than its default
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The layout written here is two booleans, then for each of the five cups five longs and an
    // unlock flag, then a boolean and an int.
    out.writeBoolean(true);
    out.writeBoolean(true);
    for (int c = 0; c < 5; c++)
    {
      for (int s = 0; s < 5; s++)
        out.writeLong(c == 1 ? 14999 : c == 2 ? DEFAULTS[s] + 1 : 15000 + s);
      out.writeBoolean(true);
    }
    out.writeBoolean(true);
    out.writeInt(0);
    storeRecord(bytes.toByteArray());
    new RacerCanvas2().loadProgress();
    assertArrayEquals(new long[] {15000, 15001, 15002, 15003, 15004}, RacerCanvas2.bestTimes[0]);
    assertArrayEquals(DEFAULTS, RacerCanvas2.bestTimes[1]);
    assertArrayEquals(DEFAULTS, RacerCanvas2.bestTimes[2]);
    // The unlock flag is kept even for a cup whose times were reset.
    assertTrue(RacerCanvas2.unlocked[2]);

    // a cut-off record: everything back to the defaults
    storeRecord(new byte[] {1, 1, 0});
    new RacerCanvas2().loadProgress();
    assertArrayEquals(DEFAULTS, RacerCanvas2.bestTimes[0]);
    assertFalse(RacerCanvas2.unlocked[2]);
  }
}
