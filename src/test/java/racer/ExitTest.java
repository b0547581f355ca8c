/*
 * Checks the exit confirmation, main menu item 6: the right soft key returns to the main menu, and
 * the left soft key ends the MIDlet, which clears RacerMain.instance, stops the game loop and
 * leaves the emulator on another MIDlet.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import org.junit.Test;

public class ExitTest
{
  @Test
  public void exitConfirmReturnsWithTheRightSoftKeyAndEndsWithTheLeft()
  {
    toMainMenu(0, false);
    RacerMain midlet = RacerMain.instance;
    choose(6);
    waitForScreen(10);
    press(RIGHT_SOFT);
    waitForScreen(2);
    choose(6);
    waitForScreen(10);
    press(LEFT_SOFT);
    waitFor("the MIDlet to end", () -> RacerMain.instance == null);
    assertFalse(RacerCanvas2.running);
    assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
  }
}
