/*
 * Walks the first start by hand. Down, down, up in the language chooser leaves language 1, the
 * sound question shows its name, the left soft key turns music on, and star skips the title to a
 * French main menu. A font image is then loaded through a stream that returns at most 64 bytes per
 * read, and its pixels are compared with the font loaded at start-up.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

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

    // Music is forced off first, so the next assertion shows that the key set it.
    RacerCanvas.musicEnabled = false;
    press(LEFT_SOFT);
    assertTrue("left soft key: music on", RacerCanvas.musicEnabled);
    waitFor("the title", () -> RacerCanvas2.animState == 7);
    press(STAR);
    waitForScreen(2);
    assertEquals("Lancer la course", RacerCanvas2.menuItems[0]);
    assertEquals("Quitter", RacerCanvas2.menuItems[6]);

    // a resource stream that hands over a little at a time still gives the whole picture
    RacerMain slow = new RacerMain()
    {
      InputStream openResource(int which)
      {
        return new FilterInputStream(super.openResource(which))
        {
          // Each read hands over at most 64 bytes, so the loader has to keep reading until the
          // stream ends.
          public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 64)); }
        };
      }
    };
    Image font = slow.loadImage(6);
    int w = font.getWidth(), h = font.getHeight();
    int[] read = new int[w * h], whole = new int[w * h];
    font.getRGB(read, 0, w, 0, 0, w, h);
    RacerMain.fontImage.getRGB(whole, 0, w, 0, 0, w, h);
    assertArrayEquals(whole, read);
  }
}
