/*
 * Wins cup 0, racing at most twice more when car 3 is not first, and checks that the cup unlocks
 * and that the victory picture opens, ignores fire for a moment and then returns. In the gallery,
 * main menu item 1, the locked second picture stays shut and the first one opens. Finally the
 * picture is opened with a key arriving just as its thread finishes, and the test checks that this
 * still returns to the gallery.
 */
package racer;

import static org.junit.Assert.*;
import static racer.Phone.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WinTest
{
  // FIRE on the gallery list opens the picture; the key is pressed as the thread that opened it ends, its last repaint held up
  static void openThePictureAndPressAsItsThreadEnds(int key) throws Exception
  {
    RacerCanvas2 gallery = (RacerCanvas2) display.getCurrent();
    // Reflection reaches the display's private eventDispatcher, whose lock the helper thread below
    // holds so that the opening thread blocks.
    Field field = Display.class.getDeclaredField("eventDispatcher");
    field.setAccessible(true);
    Object events = field.get(display.getDisplay());
    RacerMain main = RacerMain.instance;
    // A subclass set as instance catches the next loadImage. It restores the real instance and
    // starts a thread that takes the dispatcher lock and, once the opening thread is blocked and
    // no transition is pending, delivers the key. It then loads the picture normally.
    RacerMain.instance = new RacerMain()
    {
      Image loadImage(int which)
      {
        RacerMain.instance = main;
        Thread opening = Thread.currentThread();
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
          synchronized (events)
          {
            held.countDown();
            waitFor("the last repaint", () -> opening.getState() == Thread.State.BLOCKED && !gallery.transitionPending);
            gallery.keyPressed(key);
          }
        }).start();
        // Waits until the helper holds the lock, so the opening thread's later dispatch is sure to
        // block.
        try { held.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        return main.loadImage(which);
      }
    };
    press(FIRE);
  }

  static void raceToTheResults()
  {
    RacerCanvas race = race(0);
    drive(race);
    waitFor("the results", () -> race.state == 6);
  }

  @Test
  public void winningACupShowsAndUnlocksItsPicture() throws Exception
  {
    toMainMenu(0, false);
    raceToTheResults();
    for (int tries = 1; RacerCanvas.positions[3] != 1 && tries < 3; tries++)  // a close finish lost: back to the menu, race again
    {
      press(FIRE);
      waitForScreen(2);
      raceToTheResults();
    }
    assertEquals(1, RacerCanvas.positions[3]);
    assertTrue(RacerCanvas2.unlocked[0]);

    press(FIRE);
    waitForScreen(7);
    assertTrue(RacerCanvas2.showVictory);
    assertNotNull(RacerCanvas2.pictureImage);
    // Fire right after the picture appears is ignored; after 1.5 s fire returns to the menu.
    press(FIRE);
    assertEquals("the picture stays a moment", 7, RacerCanvas2.screenMode);
    sleep(1500);
    press(FIRE);
    waitForScreen(2);

    choose(1);
    waitForScreen(6);
    // Row 1 is the picture of cup 1, which is still locked.
    press(DOWN);
    press(FIRE);
    sleep(500);
    assertEquals("a locked picture does not open", 6, RacerCanvas2.screenMode);
    press(UP);
    press(FIRE);
    waitForScreen(7);
    // The picture shown is the one for row 0.
    assertEquals(0, RacerCanvas2.selectedIndex);
    press(FIRE);
    waitForScreen(6);
    openThePictureAndPressAsItsThreadEnds(FIRE);
    waitForScreen(6);
    press(LEFT_SOFT);
    waitForScreen(2);
  }
}
