/*
 * Checks the best-times screen, main menu item 2: it lists five cups, shows the default table for
 * cup 0 on a first start, and moves between cups with left and right, wrapping at the ends, before
 * fire goes back to the main menu.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import org.junit.Test;

public class BestTimesTest
{
  @Test
  public void bestTimesListFiveTimesPerCupAndLeftRightChangeTheCup()
  {
    toMainMenu(0, false);
    choose(2);
    waitForScreen(5);
    assertEquals(5, RacerCanvas2.menuItems.length);
    assertEquals(0, RacerCanvas2.selectedIndex);
    assertArrayEquals("first start: the default table", new long[] {120000, 140000, 160000, 180000, 200000}, RacerCanvas2.bestTimes[0]);
    press(RIGHT);
    assertEquals(1, RacerCanvas2.selectedIndex);
    press(LEFT);
    // From cup 1, the first left reaches cup 0 and the second wraps round to the last cup, 4.
    press(LEFT);
    assertEquals(4, RacerCanvas2.selectedIndex);
    assertEquals("Champion Cup", RacerCanvas2.menuItems[4]);
    press(FIRE);
    waitForScreen(2);
  }
}
