/*
 * Unit-tests three Car routines without the emulator: the fixed-point square root, the direction
 * from the car to a point, and a wall tile stopping a car driven through update. Positions carry
 * 10 fractional bits, so x << 10 is x pixels.
 */
package racer;

import static org.junit.Assert.*;

import org.junit.Test;

public class CarTest
{
  @Test
  public void squareRootComesFromItsTableThenTwoLinearBranches()
  {
    assertEquals(0, Car.squareRoot(0));
    assertEquals(320, Car.squareRoot(100 << 10));
    assertEquals(1280, Car.squareRoot(1600 << 10));
    // 1650 lies between two table entries, and the expected value is the midpoint of 1280 and
    // 1319, which is 1299.
    assertEquals("between two entries", (1280 + 1319) / 2, Car.squareRoot(1650 << 10));
    assertEquals(1466, Car.squareRoot((2100 << 10) - 1), 1);
    // From 2100 the first linear branch applies: 1500 + (2100 * 220 >> 10) = 1500 + 451 = 1951.
    assertEquals(1500 + (2100 * 220 >> 10), Car.squareRoot(2100 << 10));
    assertEquals(1500 + (9999 * 220 >> 10), Car.squareRoot(9999 << 10));
    // At 10000 the second branch takes over: 3200 + (10000 * 30 >> 10) = 3200 + 292 = 3492.
    assertEquals(3200 + (10000 * 30 >> 10), Car.squareRoot(10000 << 10));
  }

  @Test
  public void directionToIsOneOfSixteenAroundTheCompassWithYDown()
  {
    Car car = new Car(null);
    car.posX = 100 << 10;
    car.posY = 100 << 10;
    assertEquals("east", 0, car.directionTo(200 << 10, 100 << 10));
    // Y grows downwards, so a smaller y is north, and the 64 units go anticlockwise on screen from
    // east, 4 units for each of the sixteen steps.
    assertEquals("north", 16, car.directionTo(100 << 10, 0));
    assertEquals("west", 32, car.directionTo(0, 100 << 10));
    assertEquals("south", 48, car.directionTo(100 << 10, 200 << 10));
    assertEquals("north-east", 8, car.directionTo(200 << 10, 0));
    assertEquals("south-west", 40, car.directionTo(0, 200 << 10));
    // The first step, 4, begins at a rise of 204 over 1024; 203 over 1024 still gives east.
    assertEquals("slope 203/1024 still east", 0, car.directionTo(car.posX + 1024, car.posY - 203));
    assertEquals(4, car.directionTo(car.posX + 1024, car.posY - 204));
    // The same slope downwards gives 60, one step clockwise of east.
    assertEquals(60, car.directionTo(car.posX + 1024, car.posY + 204));
  }

  @Test
  public void aWallTileStopsTheCarAndPushesItBack()
  {
    RacerCanvas.track = new TileMap();
    RacerCanvas.track.setMapSize(30, 30);
    // Every entry of column 20 gets 5 in its top bits, a wall; at 8 pixels a tile that column
    // covers x 160 to 167.
    TileMap.tileMap = new short[30][30];
    for (int y = 0; y < 30; y++)
      TileMap.tileMap[20][y] = 5 << 12;
    Car car = new Car(null);
    car.frames = new int[8];
    car.posX = 100 << 10;
    car.posY = 100 << 10;
    for (int i = 0; i < 100; i++)
    {
      // A hundred 40 ms updates, four seconds, with no key held.
      car.update(40);
      assertTrue("never through the wall at x 160", car.posX >> 10 < 168);
    }
    assertTrue("at the wall", car.posX >> 10 >= 150);
    assertEquals(0, car.velX);
    assertEquals("on the road: tile type 0's engine force", 300, car.engineForce);
  }
}
