/*
 * Checks the race setup screen, main menu item 0: left wraps from cup 0 to cup 4, right steps
 * forward, and fire starts the chosen cup. Cup 2 opens in the countdown on a 44 by 52 tile map and
 * reaches racing, state 2, with car 3 under the player's control.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import org.junit.Test;

public class RaceSetupTest
{
  @Test
  public void leftAndRightCycleTheCupsAndFireStartsTheChosenCupsRace()
  {
    toMainMenu(0, false);
    choose(0);
    waitForScreen(3);
    assertEquals(0, RacerCanvas2.selectedIndex);
    press(LEFT);
    assertEquals("wraps to the last cup", 4, RacerCanvas2.selectedIndex);
    // Three rights from cup 4 wrap through 0 and 1 to 2.
    press(RIGHT);
    press(RIGHT);
    press(RIGHT);
    assertEquals(2, RacerCanvas2.selectedIndex);
    assertEquals("Gold Cup", RacerCanvas2.menuItems[2]);

    press(FIRE);
    waitFor("the race", () -> display.getCurrent() instanceof RacerCanvas);
    RacerCanvas race = (RacerCanvas) display.getCurrent();
    assertEquals("countdown", 1, race.state);
    assertEquals("cup 2's track is 44 x 52 tiles", 44, TileMap.tileMap.length);
    assertEquals(52, TileMap.tileMap[0].length);
    waitFor("the start", () -> race.state == 2);
    assertTrue(RacerCanvas.cars[3].playerControlled);
  }
}
