/*
 * Works the options screen, main menu item 3: fire on row 0 turns music on, fire on row 1 turns
 * sound off, and row 2 opens the language list, where up and fire pick language 2. Resetting the
 * fields and reloading the saved progress then shows that the choices were written.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import org.junit.Test;

public class OptionsTest
{
  @Test
  public void optionsToggleMusicAndSoundAndChangeTheLanguageAndAreSaved()
  {
    toMainMenu(0, false);
    choose(3);
    waitForScreen(11);
    press(FIRE);
    assertTrue(RacerCanvas.musicEnabled);
    press(DOWN);
    press(FIRE);
    assertFalse(RacerCanvas.soundEnabled);
    press(DOWN);
    press(FIRE);
    waitForScreen(12);
    press(UP);
    press(FIRE);
    waitForScreen(11);
    assertEquals(2, RacerCanvas2.languageIndex);
    press(LEFT_SOFT);
    waitForScreen(2);
    assertEquals("Inizia la gara", RacerCanvas2.menuItems[0]);

    RacerCanvas.musicEnabled = false;
    RacerCanvas.soundEnabled = true;
    RacerCanvas2.languageIndex = 0;
    new RacerCanvas2().loadProgress();
    assertTrue("saved", RacerCanvas.musicEnabled);
    assertFalse(RacerCanvas.soundEnabled);
    assertEquals(2, RacerCanvas2.languageIndex);
  }
}
