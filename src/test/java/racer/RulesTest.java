/*
 * Sets up one race for the whole class, and before each test puts it back to racing at clock
 * 100000 with all four cars stopped in the infield and just checked in. The helpers place a car by
 * pixel or at the centre of a checkpoint and set its lap and checkpoint count. Each test then
 * calls update(0) or recordBestTime itself, so results do not depend on frame timing.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the race rules, worked through update() on a real race whose game thread is stopped
public class RulesTest
{
  /**
   * Shared by every test; racing() resets only the fields it lists, so anything else a test
   * changes carries over.
   */
  static RacerCanvas race;

  @BeforeClass
  public static void stopARace() throws Exception
  {
    toMainMenu(0, false);
    race = race(0);
    // Clearing running ends the game loop, and join waits for it, so no other thread calls update
    // during the tests.
    RacerCanvas.running = false;
    race.gameThread.join();
  }

  @Before
  public void racing()
  {
    race.state = 2;
    RacerCanvas.raceClock = 100000;
    for (int i = 0; i < 4; i++)
    {
      // Every car has just checked in, so the 10-second put-back and the shortcut timing start
      // from zero.
      race.lastCheckTimes[i] = RacerCanvas.raceClock;
      RacerCanvas.cars[i].recovering = false;
      RacerCanvas.cars[i].velX = RacerCanvas.cars[i].velY = 0;
      put(i, 160, 200 + 20 * i);  // in the infield, inside no checkpoint
    }
  }

  static void put(int car, int x, int y)
  {
    RacerCanvas.cars[car].posX = x << 10;
    RacerCanvas.cars[car].posY = y << 10;
  }

  static void putInCheckpoint(int car, int checkpoint)
  {
    byte[] c = race.checkpoints[checkpoint];
    // A checkpoint is a tile rectangle of x, y, width and height; the car goes to the centre of
    // the middle tile, 8 px a tile plus 4.
    put(car, (c[0] + c[2] / 2) * 8 + 4, (c[1] + c[3] / 2) * 8 + 4);
  }

  static void lap(int car, int laps, int checkpointCount)
  {
    race.laps[car] = laps;
    // The count runs on across laps. With eight checkpoints, count 8 makes checkpoint 0, the
    // finish line, due on lap 1, and count 24 does the same on lap 3.
    race.checkpointCounts[car] = checkpointCount;
  }

  @Test
  public void placesGoByLapThenCheckpointThenDistanceAcrossTheFinishLine()
  {
    lap(0, 2, 17);   // a lap ahead
    lap(1, 1, 16);   // heading for the finish line
    lap(2, 1, 11);   // heading for checkpoint 3, nearer to it
    lap(3, 1, 11);
    // Cars 2 and 3 are level on lap and count, so their distance to checkpoint 3 decides their
    // order.
    put(2, 160, 32);
    put(3, 120, 32);
    // positions holds each car's place, indexed by car.
    race.update(0);
    assertArrayEquals(new int[] {1, 2, 3, 4}, RacerCanvas.positions);

    // Moved to x 170, y 40, car 3 is now the nearer of the two and takes third place.
    put(3, 170, 40);
    race.update(0);
    assertArrayEquals(new int[] {1, 2, 4, 3}, RacerCanvas.positions);
  }

  @Test
  public void checkpointsCountInOrderAndTheFourthFinishLineEndsTheRace()
  {
    lap(3, 1, 6);
    putInCheckpoint(3, 7);
    race.update(0);
    assertEquals("not the next one", 6, race.checkpointCounts[3]);
    // Checkpoint 6, count 6 modulo eight, is the one due: it raises the count to 7 and leaves the
    // lap at 1.
    putInCheckpoint(3, 6);
    race.update(0);
    assertEquals(7, race.checkpointCounts[3]);
    assertEquals(1, race.laps[3]);

    // Crossing the finish line at count 8 stores the running lap time as lap 1's, clears it and
    // starts lap 2.
    race.lapTime = 12345;
    lap(3, 1, 8);
    putInCheckpoint(3, 0);
    race.update(0);
    assertEquals(2, race.laps[3]);
    assertEquals(12345, race.lapTimes[0]);
    assertEquals(0, race.lapTime);
    assertEquals(2, race.state);

    race.lapTimes[1] = 20000;
    race.lapTime = 30000;
    // With lap 3 and count 24 the car crosses the line a fourth time. The current lapTime becomes
    // the third lap, and the final time is 12345 + 20000 + 30000 = 62345.
    lap(3, 3, 24);
    race.update(0);
    assertEquals(4, race.laps[3]);
    assertEquals(12345 + 20000 + 30000, race.finalTime);
    assertEquals("finished", 3, race.state);
  }

  @Test
  public void aCheckpointBehindIsTheWrongWayAndOneTooFarAheadAShortcut()
  {
    lap(3, 1, 10);   // checkpoint 1 passed, 2 next
    // Two seconds after the last checkpoint, reaching checkpoint 3 while 2 is due does not reset
    // the car; below, after three seconds, it does.
    race.lastCheckTimes[3] = RacerCanvas.raceClock - 2000;
    putInCheckpoint(3, 3);
    race.update(0);
    assertFalse("not within 2.5 s of the last checkpoint", race.lapReset);

    race.lastCheckTimes[3] = RacerCanvas.raceClock - 3000;
    // Checkpoint 7 comes before the due checkpoint 2 in the loop, so it sets wrongWay and does not
    // reset the car.
    putInCheckpoint(3, 7);
    race.update(0);
    assertTrue(race.wrongWay);
    assertFalse(race.lapReset);

    race.wrongWay = false;
    // Checkpoint 3, one past the due one and three seconds on, counts as a shortcut: lapReset is
    // set, and the car is moved back and marked as recovering.
    putInCheckpoint(3, 3);
    race.update(0);
    assertTrue(race.lapReset);
    byte[] last = race.checkpoints[1];
    assertEquals("put back at checkpoint 1", (last[0] + last[2] / 2) * 8, RacerCanvas.cars[3].posX >> 10);
    assertEquals((last[1] + last[3] / 2) * 8, RacerCanvas.cars[3].posY >> 10);
    assertTrue(RacerCanvas.cars[3].recovering);
  }

  @Test
  public void aComputerCarWithoutACheckpointForTenSecondsIsPutBack()
  {
    lap(1, 1, 13);
    // Car 1 is 10001 ms without a checkpoint and is put back; car 2 at exactly 10000 is not, so
    // the limit is strictly greater.
    race.lastCheckTimes[1] = RacerCanvas.raceClock - 10001;
    race.lastCheckTimes[2] = RacerCanvas.raceClock - 10000;
    race.update(0);
    byte[] last = race.checkpoints[4];
    assertEquals("before checkpoint 5: 3 tiles to the right", (last[0] + last[2] / 2) * 8 + 24, RacerCanvas.cars[1].posX >> 10);
    assertEquals((last[1] + last[3] / 2) * 8, RacerCanvas.cars[1].posY >> 10);
    // Putting the car back also restarts its checkpoint timer.
    assertEquals(RacerCanvas.raceClock, race.lastCheckTimes[1]);
    // Car 2 keeps its infield y of 200 + 20 * 2 = 240.
    assertEquals("not yet", 240, RacerCanvas.cars[2].posY >> 10);
  }

  @Test
  public void aBestTimeGoesInItsPlaceAndASlowerOneIsIgnored()
  {
    // The table stays sorted fastest first with five entries. 35000 goes between 30000 and 40000
    // and pushes out 60000, 10000 goes first, and 40000, equal to the slowest kept time, is not
    // added.
    RacerCanvas2.bestTimes[0] = new long[] {20000, 30000, 40000, 50000, 60000};
    race.finalTime = 35000;
    race.recordBestTime();
    assertArrayEquals(new long[] {20000, 30000, 35000, 40000, 50000}, RacerCanvas2.bestTimes[0]);
    race.finalTime = 10000;
    race.recordBestTime();
    assertArrayEquals(new long[] {10000, 20000, 30000, 35000, 40000}, RacerCanvas2.bestTimes[0]);
    race.finalTime = 40000;
    race.recordBestTime();
    assertArrayEquals(new long[] {10000, 20000, 30000, 35000, 40000}, RacerCanvas2.bestTimes[0]);
  }

  @Test
  public void inRaceOptionsCycleOverMusicAndSoundAndBackSaves()
  {
    // Row 1 of the pause menu, state 10, opens the in-race options, state 15.
    race.setState(10);
    race.selectedItem = 1;
    press(FIRE);
    assertEquals(15, race.state);
    assertEquals(0, RacerCanvas2.menuFocus);
    press(UP);
    assertEquals("wraps to sound, the last row in a race", 1, RacerCanvas2.menuFocus);
    press(DOWN);
    assertEquals(0, RacerCanvas2.menuFocus);
    boolean music = RacerCanvas.musicEnabled;
    press(FIRE);
    assertEquals(!music, RacerCanvas.musicEnabled);
    press(LEFT_SOFT);
    assertEquals(10, race.state);
    // Restoring the field and reloading shows that the toggle was written when the options were
    // left.
    RacerCanvas.musicEnabled = music;
    new RacerCanvas2().loadProgress();
    assertEquals("saved", !music, RacerCanvas.musicEnabled);
  }
}
