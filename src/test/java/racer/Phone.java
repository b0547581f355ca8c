package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless mode, the way the phone does, and works it through its keys
class Phone
{
  /**
   * These are the emulator's key codes: negative for the joystick and soft keys, and STAR is the
   * character '*'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

  static DisplayAccess display;

  static void start()
  {
    // With the system class loader the MIDlet's classes are the ones whose static fields the tests
    // read. A separate loader would give separate copies.
    Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/racer.jad", "racer.RacerMain"}));
    // A daemon thread, so the test JVM can exit while the emulator still runs.
    host.setDaemon(true);
    host.start();
    waitFor("the phone", () -> MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null);
    display = MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  // a key pressed and released, and handled
  static void press(int key)
  {
    display.keyPressed(key);
    // Released at once; a key held down is done in drive.
    display.keyReleased(key);
    handled();
  }

  // what the phone has queued so far handled
  static void handled()
  {
    CountDownLatch handled = new CountDownLatch(1);
    // callSerially runs after the events already queued, so the count down means the key has been
    // handled.
    display.getDisplay().callSerially(handled::countDown);
    // After 10 s the wait gives up without failing, and the caller's asserts decide.
    try { handled.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }

  static void sleep(long ms)
  {
    try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }

  static void waitFor(String what, BooleanSupplier done)
  {
    // Gives up after 30 s, polling every 20 ms.
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      sleep(20);
    }
  }

  // a front-end screen (RacerCanvas2.screenMode) shown, its transition done
  static void waitForScreen(int mode)
  {
    // The mode changes before its transition ends, so both must hold.
    waitFor("screen " + mode, () -> display.getCurrent() instanceof RacerCanvas2 && RacerCanvas2.screenMode == mode
                                    && !((RacerCanvas2) display.getCurrent()).transitionPending);
    sleep(100);  // its first paint
  }

  // first start: language chooser, sound question, title, then the main menu
  static void toMainMenu(int language, boolean music)
  {
    start();
    // animState -2 is the language chooser, 0 the sound question and 7 the title.
    waitFor("the language chooser", () -> RacerCanvas2.animState == -2);
    for (int i = 0; i < language; i++)
      press(DOWN);
    press(FIRE);
    waitFor("the sound question", () -> RacerCanvas2.animState == 0);
    // The left soft key answers yes to music.
    press(music ? LEFT_SOFT : RIGHT_SOFT);
    assertEquals(music, RacerCanvas.musicEnabled);
    waitFor("the title", () -> RacerCanvas2.animState == 7);
    press(FIRE);
    waitForScreen(2);
  }

  // moves the highlight of a list screen to an item and picks it
  static void choose(int item)
  {
    // This moves down only, so an item above the highlight is reached only if the list wraps.
    while (RacerCanvas2.selectedIndex != item)
      press(DOWN);
    press(FIRE);
  }

  // main menu: race setup, the cup picked with right, start; returns the race once its countdown is over
  static RacerCanvas race(int cup)
  {
    choose(0);
    waitForScreen(3);
    for (int i = 0; i < cup; i++)
      press(RIGHT);
    press(FIRE);
    waitFor("the race", () -> display.getCurrent() instanceof RacerCanvas);
    RacerCanvas race = (RacerCanvas) display.getCurrent();
    // State 1 is the countdown and 2 is racing.
    waitFor("the countdown", () -> race.state == 2);
    return race;
  }

  // steers the player's car at its next waypoint, or at the one after it once within a few tiles, until the race is over
  static void drive(RacerCanvas race)
  {
    int held = 0;
    while (race.state == 2)
    {
      Car car = RacerCanvas.cars[3];
      int next = race.currentCheckpoints[3];
      byte[] point = race.pathPoints[next];
      // posX >> 13 is the tile, from 10 fraction bits and 8-pixel tiles. Within 5 tiles, counted
      // along x plus y, aim at the following point.
      if (Math.abs((car.posX >> 13) - point[0]) + Math.abs((car.posY >> 13) - point[1]) < 5)
        point = race.pathPoints[(next + 1) % race.pathPoints.length];
      // Adding 4096, half of 8 << 10, aims at the tile's centre. The difference mod 64 is 0..63,
      // and under 32 the shorter turn is anticlockwise, to the left.
      int turn = (car.directionTo((point[0] << 13) + 4096, (point[1] << 13) + 4096) - car.heading + 64) % 64;
      int key = turn == 0 ? 0 : turn < 32 ? LEFT : RIGHT;
      // A key stays held and changes only when the needed turn does.
      if (key != held)
      {
        if (held != 0)
          display.keyReleased(held);
        if (key != 0)
          display.keyPressed(key);
        held = key;
      }
      sleep(20);
    }
    // Release it, so no key stays down after the race.
    if (held != 0)
      display.keyReleased(held);
  }
}
