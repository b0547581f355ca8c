/*
 * Races cup 0 with music on. The right soft key pauses, which stops every player and freezes the
 * race clock, and fire continues. Star then puts the player's car, index 3, back at its last
 * checkpoint, and the race is left through pause menu item 4 and its confirmation.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest
{
  @Test
  public void pauseMenuStopsTheMusicContinuesAndLeavesWhileStarPutsTheCarBack()
  {
    toMainMenu(0, true);
    RacerCanvas race = race(0);
    sleep(3000);
    assertTrue("a track is playing or queued", RacerMain.currentPlayerIndex >= 0 || RacerMain.pendingPlayerIndex >= 0);
    press(RIGHT_SOFT);
    assertEquals("pause menu", 10, race.state);
    waitFor("the players to stop", () -> RacerMain.currentPlayerIndex == -1);
    for (Player player : RacerMain.players)
      assertTrue(player == null || player.getState() != Player.STARTED);
    long clock = RacerCanvas.raceClock;
    sleep(500);
    assertEquals("the race stands still", clock, RacerCanvas.raceClock);

    press(FIRE);  // Continue
    assertEquals(2, race.state);
    waitFor("the race clock", () -> RacerCanvas.raceClock > clock);

    press(STAR);
    Car car = RacerCanvas.cars[3];
    // The last checkpoint passed is the count minus one, taken modulo the number of checkpoints,
    // because the count runs on across laps.
    byte[] last = race.checkpoints[(race.checkpointCounts[3] - 1) % race.checkpoints.length];
    assertTrue(car.recovering);
    // The car is placed at the middle of the checkpoint's tile rectangle, 8 px a tile, give or
    // take one tile.
    assertEquals((last[0] + last[2] / 2) * 8, car.posX >> 10, 8);
    assertEquals((last[1] + last[3] / 2) * 8, car.posY >> 10, 8);

    press(RIGHT_SOFT);
    while (race.selectedItem != 4)
      press(DOWN);
    press(FIRE);
    assertEquals("leave the race?", 13, race.state);
    press(LEFT_SOFT);
    waitForScreen(2);
  }
}
