/*
 * Simulates and draws one car on a tile track using integer fixed-point maths, with positions and
 * velocities scaled by 1024 per pixel and headings counted as 64 steps per turn. Each update turns
 * engine force along the heading and speed-squared drag into velocity. It then moves the car in
 * half steps, clamps it to the map edges and pushes it out of wall tiles, turns or re-aligns the
 * heading, and picks the sprite frame, collision box and the next tile's physics values. draw lays
 * skid marks into the shared TileMap buffer and then copies the car's frame. setFrames must run
 * before the first update or draw, because frames starts null.
 */
package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Car
{
	/**
	 * Sine over 64 heading steps with 1024 as one; index 16 holds the peak, so heading 16 drives
	 * up the screen once update negates it for y.
	 */
	static final short[] SIN_TABLE = {
		0, 100, 199, 297, 391, 482, 568, 649,
		724, 791, 851, 903, 946, 979, 1004, 1019,
		1024, 1019, 1004, 979, 946, 903, 851, 791,
		724, 649, 568, 482, 391, 297, 199, 100,
		0, -100, -199, -297, -391, -482, -568, -649,
		-724, -791, -851, -903, -946, -979, -1004, -1019,
		-1024, -1019, -1004, -979, -946, -903, -851, -791,
		-724, -649, -568, -482, -391, -297, -199, -100
	};

  /**
   * Cosine over the same 64 steps and scale; heading 0 puts all thrust on x.
   */
  static final short[] COS_TABLE = {
  	1024, 1019, 1004, 979, 946, 903, 851, 791,
	724, 649, 568, 482, 391, 297, 199, 100,
	0, -100, -199, -297, -391, -482, -568, -649,
	-724, -791, -851, -903, -946, -979, -1004, -1019,
	-1024, -1019, -1004, -979, -946, -903, -851, -791,
	-724, -649, -568, -482, -391, -297, -199, -100,
	0, 100, 199, 297, 391, 482, 568, 649,
	724, 791, 851, 903, 946, 979, 1004, 1019
  };

	/**
	 * Square roots sampled every 100 input units for squareRoot's interpolation; entries 0 to 21
	 * are read.
	 */
	static final short[] SQRT_TABLE = {
		0, 320, 452, 554, 640, 715, 783, 846, 905, 960, 1011, 1061,
		1108, 1153, 1197, 1239, 1280, 1319, 1357, 1394, 1431, 1466, 1500
	};

	int heading = 0;
	int steer;
	int steerTimer;
	/**
	 * Heading with 10 extra fraction bits, so steering can add up sub-step turns; update keeps it
	 * in [0, 65536).
	 */
	long headingFine;
	/**
	 * Velocity per axis in fixed point, clamped to plus or minus 108000 at the start of each
	 * update.
	 */
	long velX;
	long velY;
	/**
	 * Map position in pixels times 1024; update keeps it at least 16 pixels inside each edge.
	 */
	long posX;
	long posY;
	/**
	 * Scales the tile's engine force by this over 1024, so the default 1024 passes it through
	 * unchanged.
	 */
	long throttle = 1024;
	long engineForce = 0;
	long dragCoef = 0;
	long dragForce;
	int targetDelta = 0;
	/**
	 * Type of the tile under the car, from bits 12..15 of its map entry; draw also borrows this
	 * field as scratch, and the next update rewrites it.
	 */
	int tileType;
  public boolean playerControlled = false;
	/**
	 * Set false by update whenever the car is not steering, so the next skid mark starts fresh
	 * instead of joining a stale point.
	 */
	boolean trailValid = false;
	/**
	 * Two skid points stored as x, y, x, y in map pixels, carried from one draw to the next.
	 */
	int[] trailPrev = new int[4];
	int[] trailNext = new int[4];
	long recoveryStart = 0;
	boolean recovering = false;
	Image sprite;

	int[] frames = null;
	boolean defaultFrames = true;
	int frameIndex = 0;
	int frameCols = 0;
	int frameRows = 0;
  int frameBase = 0;
	/**
	 * Collision box offsets from screenX and screenY; collidesWith treats boxW and boxH as the
	 * far-edge offsets.
	 */
	int boxX = 2;
	int boxY = 2;
	int boxW = 12;
	int boxH = 13;

	/**
	 * Top-left of the 14x15 sprite cell in map pixels.
	 */
	int screenX;
	int screenY;

	// per tile type: engine force, drag coefficient
	static final long[][] TILE_PROPS = {
		{300, 60}, {120, 50}, { 200, 50 }, { 60, 23 },
		{ 100, 30 }, { 100, 100 }, { 220, 56 }
	};
	// skid mark colour per tile type
	static final int[] COLORS = { 0x222222, 0x705732, 0x503820, 0x7cccff,
			0xffcf27, 0xff0000, 0x666666 };

    public Car(Image sprite)
	{
		frameCols = 8;
		frameRows = 4;
    	this.sprite = sprite;
    }

  final void update (long elapsedTime)
	{
		// For the first 1200 clock units of recovery, physics and steering run at three quarters
		// of the elapsed time.
		if (recovering && RacerCanvas.raceClock - recoveryStart < 1200)
			elapsedTime = elapsedTime * 3 / 4;

		if (velX > 108000)
			velX = 108000;
		else if (velX < -108000)
			velX = -108000;
		if (velY > 108000)
			velY = 108000;
		else if (velY < -108000)
			velY = -108000;

		steerTimer += elapsedTime;
		// Both squared velocity components are rescaled by 1024 before adding, so drag grows with
		// speed squared times the tile's coefficient.
		dragForce = dragCoef * ((velX * velX >> 10) + (velY * velY >> 10)) >> 10;
		// Thrust along the heading minus this axis's share of drag; |velX|+|velY| stands in for
		// speed, and the +1 avoids dividing by zero when stopped.
		velX += (((engineForce * throttle >> 10) * COS_TABLE[heading] >> 10) -
			(dragForce * velX / (Math.abs(velX) + Math.abs(velY) + 1) >> 10)) *
			elapsedTime;
		// Screen y grows downward, so sine is negated to make heading 16 move up.
		velY += (((engineForce * throttle >> 10) * -SIN_TABLE[heading] >> 10) -
			(dragForce * velY / (Math.abs(velX) + Math.abs(velY) + 1) >> 10)) *
			elapsedTime;

		// move in two half steps per axis; tile type 5 is a wall that pushes the car back
		posX += velX * elapsedTime / 2000;
		// The far edge keeps a 16 pixel margin, as does the near edge at 16384; reaching either
		// stops motion on that axis.
		if (posX >= RacerCanvas.track.mapWidth - 16 << 10) {
			posX = RacerCanvas.track.mapWidth - 16 << 10;
			velX = 0;
			if (playerControlled)
				RacerMain.vibrate();
		}
		if (posX <= 16384) {
			posX = 16384;
			velX = 0;
			if (playerControlled)
				RacerMain.vibrate();
		}
		// A wall tile shoves the car one pixel (1024) along the axis, the direction set by its
		// 4-pixel band: posX >> 12 even moves left, odd moves right.
		if ((TileMap.tileMap[((int)posX >> 10)/8][((int)posY >> 10)/8] >> 12 & 0xf) == 5) {
			if ((posX >> 12) % 2 == 0) {
				posX -= 1024;
				if (playerControlled)
					RacerMain.vibrate();
			}
			else {
				posX += 1024;
				if (playerControlled)
					RacerMain.vibrate();
			}
			velX = 0;
		}
		// The second half step repeats every check, so each move between checks is only half the
		// frame's distance.
		posX += velX * elapsedTime / 2000;
		if (posX >= RacerCanvas.track.mapWidth - 16 << 10) {
			posX = RacerCanvas.track.mapWidth - 16 << 10;
			velX = 0;
			if (playerControlled)
				RacerMain.vibrate();
		}
		if (posX <= 16384) {
			posX = 16384;
			velX = 0;
			if (playerControlled)
				RacerMain.vibrate();
		}
		if ((TileMap.tileMap[((int)posX >> 10)/8][((int)posY >> 10)/8] >> 12 & 0xf) == 5) {
			if ((posX >> 12) % 2 == 0) {
				posX -= 1024;
				if (playerControlled)
					RacerMain.vibrate();
			}
			else {
				posX += 1024;
				if (playerControlled)
					RacerMain.vibrate();
			}
			velX = 0;
		}
		posY += velY * elapsedTime / 2000;
		if (posY >= RacerCanvas.track.mapHeight - 16 << 10) {
			posY = RacerCanvas.track.mapHeight - 16 << 10;
			velY = 0;
			if (playerControlled)
				RacerMain.vibrate();
		}
		if (posY <= 16384) {
			posY = 16384;
			velY = 0;
			if (playerControlled)
				RacerMain.vibrate();
		}
		if ((TileMap.tileMap[((int)posX >> 10)/8][((int)posY >> 10)/8] >> 12 & 0xf) == 5) {
			if ((posY >> 12) % 2 == 0) {
				posY -= 1024;
				if (playerControlled)
					RacerMain.vibrate();
			}
			else {
				posY += 1024;
				if (playerControlled)
					RacerMain.vibrate();
			}
			velY = 0;
		}
		posY += velY * elapsedTime / 2000;
		if (posY >= RacerCanvas.track.mapHeight - 16 << 10) {
			posY = RacerCanvas.track.mapHeight - 16 << 10;
			velY = 0;
			if (playerControlled)
				RacerMain.vibrate();
		}
		if (posY <= 16384) {
			posY = 16384;
			velY = 0;
			if (playerControlled)
				RacerMain.vibrate();
		}
		if ((TileMap.tileMap[((int)posX >> 10)/8][((int)posY >> 10)/8] >> 12 & 0xf) == 5) {
			if ((posY >> 12) % 2 == 0) {
				posY -= 1024;
				if (playerControlled)
					RacerMain.vibrate();
			}
			else {
				posY += 1024;
				if (playerControlled)
					RacerMain.vibrate();
			}
			velY = 0;
		}

		screenX = ((int)posX >> 10) - 7;
		screenY = ((int)posY >> 10) - 7;

		if (steer != 0) {
			// Capping steerTimer at 1500 limits the multiplier steerTimer / 500 + 1 to 1..4; steer
			// 20 held 1000 units with elapsed 50 adds 3 * 20 * 50 = 3000, about three heading
			// steps.
			if (steerTimer >= 1500)
				steerTimer = 1500;
			if (playerControlled)
				headingFine += (steerTimer / 500 + 1) * steer * elapsedTime;
			else
				headingFine += (steerTimer / 500 + 1) * steer * elapsedTime;
		}
		else {
			// snap the heading towards the nearest of the eight main directions
			while (steerTimer >= 100) {
				steerTimer -= 100;
				// Each 100 timer units moves half a step toward a multiple of 8: heading 6 gives
				// (6+4)%8 = 2 and adds 512, heading 2 gives 6 and subtracts, and multiples of 8
				// give 4 and stay put.
				if (((headingFine >> 10) + 4) % 8 > 4)
					headingFine -= 512;
				else if (((headingFine >> 10) + 4) % 8 < 4)
					headingFine += 512;
			}
			trailValid = false;
		}

		// Wraps by whole turns of 64 steps times 1024 fine units.
		while (headingFine >> 10 >= 64)
			headingFine -= 65536;
		while (headingFine >> 10 < 0)
			headingFine += 65536;
		heading = (int)(headingFine >> 10);
		// Groups headings into four eight-step sectors centred on 0, 8, 16 and 24; opposite
		// headings share a box.
		switch ((heading + 4) % 32 / 8) {
			case 0:
				boxX = 0;
				boxY = 4;
				boxW = 13;
				boxH = 12;
				break;
			case 1:
				boxX = 2;
				boxY = 2;
				boxW = 12;
				boxH = 13;
				break;
			case 2:
				boxX = 3;
				boxY = 1;
				boxW = 12;
				boxH = 14;
				break;
			case 3:
				boxX = 2;
				boxY = 2;
				boxW = 12;
				boxH = 13;
				break;
		}
		// Each of frames 0..7 covers eight heading steps centred on a main direction, so heading
		// 60 gives (64 >> 3) % 8 = 0.
		setFrame((heading + 4 >> 3) % 8);

		// The tile under the car after moving sets the force and drag used by the next update.
		tileType = TileMap.tileMap[((int)posX >> 10)/8][((int)posY >> 10)/8] >> 12 & 0xf;
		engineForce = TILE_PROPS[tileType][0];
		dragCoef = TILE_PROPS[tileType][1];
    }

	public final void setSteer(int steer)
	{
    	// steerTimer restarts only when the direction changes, so holding the same steer keeps
    	// ramping up the turn rate.
    	if (this.steer != steer) {
			steerTimer = 0;
			this.steer = steer;
    	}
  	}

	public final void steerToward (long x, long y)
	{
		// The target is in tiles: << 13 converts a tile index into fixed-point pixels (8 * 1024),
		// and +4096 aims at the tile's centre.
		targetDelta = directionTo((x << 13) + 4096, (y << 13) + 4096);
		targetDelta -= heading;
		// A delta of 1..31 steers +20, which raises the heading; 32..63, including straight
		// behind, steers the other way; 0 goes straight.
		targetDelta = (targetDelta + 64) % 64;
		if (targetDelta < 32 && targetDelta > 0)
			setSteer(20);
		else if (targetDelta >= 32)
			setSteer(-20);
		else
			setSteer(0);
	}

  public final int directionTo (long x, long y)
  {
  	int dir = 0;

  	if (x != posX) {
  		// Rise over run times 1024 with y flipped, so a point up-right at 45 degrees gives 1024,
  		// lands in the band above 684 and yields 8.
  		long slope = (posY - y << 10) / (x - posX);

  		if (slope < -5147)
  			dir = 48;
  		else if (slope < -1532)
  			dir = 52;
  		else if (slope < -684)
  			dir = 56;
  		else if (slope < -203)
  			dir = 60;
  		else if (slope > 5147)
  			dir = 16;
  		else if (slope > 1532)
  			dir = 12;
  		else if (slope > 684)
  			dir = 8;
  		else if (slope > 203)
  			dir = 4;
  		// Targets on the left reuse the right-side bands rotated half a turn: up-left gives -1024,
  		// band 56, then (56+32)%64 = 24.
  		if (x < posX)
  			dir = (dir + 32) % 64;
    }
    else {
    	// Straight below gives 48; straight above, or the car's own point, gives 16.
    	if (y > posY)
    		dir = 48;
    	else
    		dir = 16;
    }

    return dir;
  }

  public static final long squareRoot(long value)
  {
  	long units = value >> 10;

  	if (units < 2100) {
  		// Interpolates linearly between samples 100 units apart: value 150 << 10 gives i = 1 and
  		// 320 + (132 * 51200 / 100 >> 10) = 386.
  		int i = (int)units / 100;

  		return SQRT_TABLE[i] +
  			((SQRT_TABLE[i + 1] - SQRT_TABLE[i]) *
  			((int)value - (i * 100 << 10)) / 100 >> 10);
  	}
  	else if (units < 10000) {
  		return 1500 + ((value >> 10) * 220 >> 10);
  	}
  	else {
	 		return 3200 + ((value >> 10) * 30 >> 10);
	}
  }

  public boolean collidesWith(Car car)
  throws NullPointerException
  {
  	boolean hit = false;
    // Strict comparisons mean boxes that only touch at an edge do not count as a hit.
    if (car.screenX + car.boxX < screenX + boxW &&
    	screenX + boxX < car.screenX + car.boxW &&
    	car.screenY + car.boxY < screenY + boxH &&
    	screenY + boxY < car.screenY + car.boxH)
    		hit = true;
    return hit;
  }

  public final void draw(Graphics g)
  throws NullPointerException
  {
  	// leave skid marks on the map buffer while turning hard
  	if (steerTimer > 600) {
  		// A new trail clears both point sets; tileType serves as the loop counter.
  		if (!trailValid) {
  			for (tileType = 0; tileType < 4; tileType++) {
  				trailPrev[tileType] = 0;
	  			trailNext[tileType] = 0;
	  		}
  		}
  		// Two rear points 8 pixels (1024 / 128) behind the centre, four heading steps either side
  		// of straight back.
  		tileType = (heading + 4) % 64;
		trailNext[0] = (int)(posX >> 10) - COS_TABLE[tileType] / 128;
		trailNext[1] = (int)(posY >> 10) + SIN_TABLE[tileType] / 128;
		tileType = heading - 4 < 0 ? heading + 60 : heading - 4;
		trailNext[2] = (int)(posX >> 10) - COS_TABLE[tileType] / 128;
		trailNext[3] = (int)(posY >> 10) + SIN_TABLE[tileType] / 128;

		// A line is drawn only from an existing previous point, and only while the new point lies
		// inside the camera view.
		if (trailValid) {
			if (trailNext[0] < RacerCanvas.cameraX + RacerCanvas.viewWidth &&
				trailNext[1] < RacerCanvas.cameraY + RacerCanvas.viewHeight &&
				trailNext[0] > RacerCanvas.cameraX &&
				trailNext[1] > RacerCanvas.cameraY) {
				// The clip covers the whole buffer so drawWrappedLine's overhanging halves are cut
				// at the buffer edge.
				TileMap.bufferGraphics.setClip(0, 0,
					TileMap.bufferWidth, TileMap.bufferHeight);
				// Colour comes from the tile under the previous point; over a wall tile the last
				// colour set stays in use.
				tileType = TileMap.tileMap[trailPrev[0]/8][trailPrev[1]/8] >>
					12 & 0xf;
				if (tileType != 5)
					TileMap.bufferGraphics.setColor(COLORS[tileType]);
				TileMap.drawWrappedLine(trailPrev[0], trailPrev[1],
					trailNext[0], trailNext[1]);
				tileType = TileMap.tileMap[trailPrev[2]/8][trailPrev[3]/8] >>
					12 & 0xf;
				if (tileType != 5)
					TileMap.bufferGraphics.setColor (COLORS[tileType]);
				TileMap.drawWrappedLine(trailPrev[2], trailPrev[3],
					trailNext[2], trailNext[3]);
			}
		}
		for (tileType = 0; tileType < 4; tileType++)
  			trailPrev[tileType] = trailNext[tileType];
  		trailValid = true;
  	}
  	// blink while the recovery lasts
  	if (recovering && RacerCanvas.raceClock - recoveryStart < 1200 &&
  		(RacerCanvas.raceClock - recoveryStart) / 200 % 2 == 1)
  			return;
  	// Clearing this after 1200 units ends both the slow-down in update and the blinking.
  	if (RacerCanvas.raceClock - recoveryStart > 1200)
  		recovering = false;
  	// If the sprite's top is above the clip, the source region starts lower and is shortened by
  	// the same amount, so only rows inside the clip are copied.
  	int drawY = screenY <  g.getClipY() ?  g.getClipY() : screenY;
	// A frame number maps to a 14x15 cell at column frame % frameCols and row frame / frameCols.
	g.drawRegion(sprite,
		frames[frameIndex] % frameCols * 14,
		frames[frameIndex] / frameCols * 15 +
		(drawY - screenY), 14, 15 - (drawY - screenY),
		Sprite.TRANS_NONE, screenX, drawY, Graphics.LEFT | Graphics.TOP);
  }

  public void setFrame(int sequenceIndex)
  {
	  // Out-of-range indexes throw instead of clamping; update asks for indexes up to 7.
	  if (sequenceIndex >= 0 && sequenceIndex < frames.length)
    	this.frameIndex = sequenceIndex;
    else throw new IndexOutOfBoundsException();
  }

  public void setFrames(int[] frameSequence)
  throws ArrayIndexOutOfBoundsException
  {
    // A given sequence is used as-is; null builds the identity sequence 0..31 over the 8x4 sheet.
    if (frameSequence != null) {
      frames = frameSequence;
      defaultFrames = false;
    }
    else {
      defaultFrames = true;
      frames = new int[frameCols * frameRows];

      for (int i = 0; i < frames.length; i++)
        frames[i] = i;
    }
    frameIndex = 0;
  }
}
