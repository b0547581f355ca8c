/*
 * Acts as the phone pausing the MIDlet mid-race. pauseApp must open the pause menu and release the
 * in-game music player, index 1. startApp must bring back the same canvas with track 1 current
 * again, either loaded or pending, and fire then continues the race.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PhonePauseTest
{
  @Test
  public void thePhonePausingMidRaceOpensThePauseMenuAndResumesWithTheInGameMusic() throws Exception
  {
    toMainMenu(0, false);
    RacerCanvas race = race(0);
    assertNotNull("in-game music prepared for the race", RacerMain.players[1]);

    MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals(10, race.state);
    assertNull("players stopped", RacerMain.players[1]);

    MIDletBridge.getMIDletAccess().startApp();
    handled();  // the phone shows the canvas again, and only then tells it that it was hidden
    assertSame(race, RacerMain.currentCanvas);
    assertEquals(1, RacerMain.currentPlayerIndex);
    assertTrue(RacerMain.players[1] != null || RacerMain.pendingPlayerIndex == 1);
    press(FIRE);  // Continue
    assertEquals(2, race.state);
  }
}
