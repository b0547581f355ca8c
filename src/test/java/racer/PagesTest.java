/*
 * Opens help, main menu item 4, and about, item 5, checks the first lines of each, and scrolls
 * each of them past its end and back.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import org.junit.Test;

public class PagesTest
{
  /**
   * selectedIndex is the top visible line and animOffset the lines on a page. Pressing down once
   * per line must stop at the last full page, and as many presses of up must return to the top.
   */
  static void scrollDownAndBack(String[] lines)
  {
    assertTrue("longer than a page", lines.length > RacerCanvas2.animOffset);
    for (int i = 0; i < lines.length; i++)
      press(DOWN);
    assertEquals("stops at the last page", lines.length - RacerCanvas2.animOffset, RacerCanvas2.selectedIndex);
    for (int i = 0; i < lines.length; i++)
      press(UP);
    assertEquals(0, RacerCanvas2.selectedIndex);
  }

  @Test
  public void helpAndAboutOpenAndScrollAndAboutNamesTheMidletAndItsVersion()
  {
    toMainMenu(0, false);
    choose(4);
    waitForScreen(4);
    assertEquals("Race three laps", RacerCanvas2.helpLines[0]);
    scrollDownAndBack(RacerCanvas2.helpLines);
    press(LEFT_SOFT);
    waitForScreen(2);

    choose(5);
    waitForScreen(9);
    assertEquals("Racer", RacerCanvas2.aboutLines[0]);
    assertEquals("V 1.0.0", RacerCanvas2.aboutLines[1]);
    scrollDownAndBack(RacerCanvas2.aboutLines);
    // Fire leaves the about screen, while help was left with the left soft key.
    press(FIRE);
    waitForScreen(2);
  }
}
