/*
 * Races cup 1 with the player starting late so that the computer cars win. At the results the
 * player is not first, the cup stays locked, and the final time is the sum of the three laps. As
 * the new fastest it heads the best-times table, where the old slowest entry, 200000, drops out,
 * both in memory and in the saved record.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import org.junit.Test;

public class RaceTest
{
  @Test
  public void threeLapsEndOnTheResultsAndTheTimeGoesIntoTheCupsTable()
  {
    toMainMenu(0, false);
    RacerCanvas race = race(1);
    sleep(8000);  // the player sits the first seconds out against the wall, so the others finish ahead
    drive(race);
    waitFor("the results", () -> race.state == 6);

    assertNotEquals(1, RacerCanvas.positions[3]);
    assertFalse(RacerCanvas2.unlocked[1]);
    assertEquals(race.lapTimes[0] + race.lapTimes[1] + race.lapTimes[2], race.finalTime);
    // The first lap includes the 8 s wait, so it is slower than the second.
    assertTrue(race.lapTimes[0] > race.lapTimes[1]);
    long[] table = {race.finalTime, 120000, 140000, 160000, 180000};
    assertArrayEquals(table, RacerCanvas2.bestTimes[1]);
    RacerCanvas2.bestTimes[1] = new long[5];
    new RacerCanvas2().loadProgress();
    assertArrayEquals("saved", table, RacerCanvas2.bestTimes[1]);

    press(FIRE);
    waitForScreen(2);
  }
}
