package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import org.junit.Test;

public class WinTest
{
  @Test
  public void winningACupShowsAndUnlocksItsPicture()
  {
    toMainMenu(0, false);
    RacerCanvas race = race(0);
    drive(race);
    waitFor("the results", () -> race.state == 6);
    assertEquals(1, RacerCanvas.positions[3]);
    assertTrue(RacerCanvas2.unlocked[0]);

    press(FIRE);
    waitForScreen(7);
    assertTrue(RacerCanvas2.replayLocked);
    assertNotNull(RacerCanvas2.carImage);
    press(FIRE);
    assertEquals("the picture stays a moment", 7, RacerCanvas2.screenMode);
    sleep(1500);
    press(FIRE);
    waitForScreen(2);

    choose(1);
    waitForScreen(6);
    press(DOWN);
    press(FIRE);
    sleep(500);
    assertEquals("a locked picture does not open", 6, RacerCanvas2.screenMode);
    press(UP);
    press(FIRE);
    waitForScreen(7);
    assertEquals(0, RacerCanvas2.selectedIndex);
    press(FIRE);
    waitForScreen(6);
    press(LEFT_SOFT);
    waitForScreen(2);
  }
}
