package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void firstStartAsksLanguageAndSoundThenShowsTheMenuInThatLanguage()
  {
    start();
    waitFor("the language chooser", () -> RacerCanvas2.animState == -2 && display.getCurrent() instanceof RacerCanvas2);
    press(DOWN);
    press(DOWN);
    press(UP);
    assertEquals(1, RacerCanvas2.pendingLanguage);
    press(FIRE);
    waitFor("the sound question", () -> RacerCanvas2.animState == 0);
    assertEquals("Français", RacerCanvas2.languageNames[RacerCanvas2.languageIndex]);

    RacerCanvas.musicEnabled = false;
    press(LEFT_SOFT);
    assertTrue("left soft key: music on", RacerCanvas.musicEnabled);
    waitFor("the title", () -> RacerCanvas2.animState == 7);
    press(STAR);
    waitForScreen(2);
    assertEquals("Lancer la course", RacerCanvas2.menuItems[0]);
    assertEquals("Quitter", RacerCanvas2.menuItems[6]);
  }
}
