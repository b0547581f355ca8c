/*
 * Runs a four-car top-down race on a Canvas. The constructor loads one track's tile map,
 * checkpoints and waypoints from a resource, places the cars, and starts a thread whose run loop
 * alternates update with a repaint it waits for. update advances the clocks, ranks the cars by
 * lap, checkpoint and distance, detects checkpoint crossings, cut corners and stuck cars, steers
 * the computer cars along waypoints and resolves collisions; paint draws the HUD strip, the
 * scrolled board and the menu screens. The integer state selects behaviour everywhere: values
 * below 10 are race screens and 10 and above are menus. State changes go through setState, except
 * in the constructor and togglePause, which assign it directly. Car 3 is the player, and every
 * per-car array uses that index.
 */
package racer;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RacerCanvas extends Canvas
implements Runnable
{
    /**
     * Screen layout in pixels: a HUD strip hudHeight rows tall at the top and the board view below
     * it, so viewHeight is 200 on a 220-pixel screen.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;

    static int hudX = 0;
    static int hudY = 0;
    static int hudHeight = 20;
    static int boardX = 0;
    static int boardY = hudHeight;
    static int viewWidth = screenWidth;
    static int viewHeight = screenHeight - hudHeight;
    // menu selection
    int selectedItem = 0;
    /**
     * Number of checkpoints each car has passed since the start, never wrapped; taken modulo
     * checkpoints.length it gives the checkpoint the car must hit next.
     */
    final int checkpointCounts[] = new int[4];
    /**
     * raceClock value when each car last hit its expected checkpoint or was reset; the stuck and
     * shortcut timers measure from it.
     */
    final long lastCheckTimes[] = new long[4];
    /**
     * Laps per car; becomes 1 on the first crossing of checkpoint 0, so a car on its final lap has
     * laps equal to totalLaps.
     */
    final int laps[] = new int[4];
    /**
     * Current place of each car, 1 to 4, recomputed on every race update; static so drawSprite can
     * read the player's place.
     */
    final static int positions[] = new int[4];
    /**
     * Index into pathPoints of the waypoint each car is steering toward.
     */
    final int currentCheckpoints[] = new int[4];
    /**
     * Static so the Car objects outlive this canvas; the constructor builds only the missing ones
     * and then resets all four.
     */
    final static Car cars[] = new Car[4];
    /**
     * Started last in the constructor, after the track and images are loaded, so run never sees
     * half-built state.
     */
    final Thread gameThread = new Thread(this);
    // screen id/state
    int state = 1;
    // state to return to from the pause menu
    int previousState;
    // reference to racetrack
    static TileMap track;
    // time measurement
    long elapsedTime;
    /**
     * Advances with the same race deltas as elapsedTime; run subtracts 1000 from it for each
     * second of wall time.
     */
    long sessionTime;
    int frameCount;
    int fps;
    static boolean running;

    // track parameters
    // checkpoint locations and sizes 
    byte checkpoints[][];
    // computer player waypoints
    byte pathPoints[][];
    // time of the current lap
    long lapTime = 0L;
    // recorded lap times
    long lapTimes[];
    // race clock, runs once the first lap has begun
    static long raceClock;
    /**
     * Time shown on the HUD clock, chosen by drawHud between raceClock and the frozen total
     * finalTime.
     */
    long displayTime;
    // player speed shown on the speedometer
    static long speed;
    /**
     * Start grid position in tiles, followed by the lap count read from the track data.
     */
    byte startX;
    byte startY;
    byte totalLaps;
    // scratch rank while computing places
    int rank;
    // next checkpoint of the car being ranked
    int cellIndex;
    // next checkpoint of the car compared against
    int otherCellIndex;
    // range difference to checkpoint
    long dx;
    // range difference to checkpoint
    long dy;
    // distance to checkpoint
    long distance;
    // distance of the compared car to its checkpoint
    long otherDistance;
    // display top corner
    static int cameraX;
    static int cameraY;
    // frame timing
    long frameStartTime;
    long frameTime;
    /**
     * Settings flags, static so they carry over between races; the options screen toggles them.
     */
    static boolean soundEnabled=true;
    static boolean musicEnabled=true;
    public static boolean effectsEnabled=true;
    // images used in the hud
    static Image panelSheet;
    static Image hudSheet;
    static Image lightSheet;
    static Image carSheet;
    // scratchpad for displaying dynamic text messages
    final static StringBuffer textBuffer = new StringBuffer(30);
    String leftLabel = null;
    String rightLabel = null;
    // softkey commands, shown as labels
    Command continueCommand = new Command(RacerCanvas2.labelTexts[17], Command.OK, 1);
    Command backCommand = new Command(RacerCanvas2.labelTexts[16], Command.CANCEL, 1);
    Command menuCommand = new Command(RacerCanvas2.labelTexts[15], Command.OK, 1);
    Command selectCommand = new Command(RacerCanvas2.labelTexts[1], Command.OK, 1);
    Command optionsCommand = new Command(RacerCanvas2.labelTexts[53], Command.OK, 1);
    Command quitCommand = new Command(RacerCanvas2.labelTexts[2], Command.CANCEL, 1);
    // digits currently drawn on the hud clock
    int secondsDigit = 0;
    int secondsTensDigit = 0;
    int minutesDigit = 0;
    int extraCounter = 0;
    int tenthsDigit = 0;
    int hundredthsDigit = 0;
    // track current player placing for faster updates
    int cachedPlace = 0;
    int cachedLap = 0;
    /**
     * When set, the next drawHud call repaints the whole strip.
     */
    boolean hudDirty = true;
    /**
     * Minimap scale as a fraction of 1024, and a horizontal offset that centres a map taller than
     * it is wide; loadTrack sets both.
     */
    int mapScale;
    int mapOffset;
    // overlay images
    static Image finishImage;
    static Image badgeSheet;
    // total race time
    long finalTime;
    // draw synchronization flag
    boolean frameReady = false;
    // menu options available while running
    String menuItems[];
    // drawing synchronization flag
    boolean painting = false;
    /**
     * Game action of the last key press, after the remapping in keyPressed.
     */
    int keyAction;
    /**
     * Scratch values for the collision response in update.
     */
    int collisionDirection;
    long deltaX;
    long deltaY;
    long collisionDistance;
    // lap time when the last reset or wrong-way message started
    long lapStartMark;
    // flag for last reset event
    boolean lapReset = false;
    // flag that driver is going wrong way
    boolean wrongWay = false;
    boolean pauseRequested = false;
    boolean startSoundRequested = false;
    boolean unusedFlag = false;
    /**
     * Scratch checkpoint index used by resetCar.
     */
    int tempIndex;


    public RacerCanvas() {
	setFullScreenMode(true);
	System.gc();
	loadTrack();
	System.gc();
	// The lap count read from the file is replaced by 3 here, so lapTimes always has three slots,
	// matching the three lap rows on the results screen.
	totalLaps = 3;
	lapTimes = new long[totalLaps];
	elapsedTime = 0L;
	raceClock = 0L;

	// Pause menu rows in the order the switch in keyPressed expects: resume, options, help, about,
	// leave race, exit.
	menuItems = new String[] {
	    RacerCanvas2.labelTexts[39],
	    RacerCanvas2.labelTexts[8],
	    RacerCanvas2.labelTexts[5],
	    RacerCanvas2.labelTexts[14],
	    RacerCanvas2.labelTexts[40],
	    RacerCanvas2.labelTexts[9]
	};
	// The car sheet is loaded once and shared; it is only needed when cars still have to be built.
	if(cars[0] == null && carSheet == null) {
	    carSheet = RacerMain.instance.loadImage(3);
	}

	int i;
	for(i = 0; i <= 3; i++)
	{
	    if(cars[i] == null)
	    {
		cars[i] = new Car(carSheet);
		int k;
		// setup animations
		int as[] = new int[8];
		for(k = 0; k < as.length; k++)
		{
		    // Each car gets its own row of 8 frames, each 15 pixels high, counted from the bottom
		    // of the sheet: a 60-pixel sheet has 4 rows, so car 0 gets frames 24 to 31 and car 3
		    // gets frames 0 to 7.
		    as[k] = ((carSheet.getHeight() / 15 - 1) - i) * 8 + k;
		}

		cars[i].setFrames(as);
	    }
	    // Positions are fixed point with 10 fraction bits, and a tile is 8 pixels. Cars stand two
	    // tiles apart in y, and even-numbered cars sit 24 pixels further right: for startX 5 and
	    // startY 10, car 1 starts at pixel (40, 108) and car 0 at (64, 92).
	    cars[i].posY = (startY + i * 2 + 1 << 3) + 4 << 10;
	    cars[i].posX = (startX << 3) + (1 - i % 2) * 24 << 10;
	    positions[i] = i + 1;
	    // Every car starts with the same heading, no velocity and no steering.
	    cars[i].headingFine = 16384L;
	    cars[i].velX = 0L;
	    cars[i].velY = 0L;
	    cars[i].setSteer(0);
	    cars[i].update(0L);
	    if(i == 3)
	    {
		cars[i].playerControlled = true;
	    }
	    checkpointCounts[i] = 0;
	    currentCheckpoints[i] = 0;
	    laps[i] = 0;
	}

	state = 1;
	lapTime = 0L;
	// These images are static and may survive from a previous race; releaseImages nulls them,
	// which makes the next race load them again.
	if(hudSheet == null) {
	    hudSheet = RacerMain.instance.loadImage(12);
	}
	if(lightSheet == null) {
	    lightSheet = RacerMain.instance.loadImage(9);
	}
	if(finishImage == null) {
	    finishImage = RacerMain.instance.loadImage(5);
	}
	if(badgeSheet == null) {
	    badgeSheet = RacerMain.instance.loadImage(11);
	}
	// The player prepared here depends on the music setting.
	if(musicEnabled) {
	    RacerMain.instance.preparePlayer(4);
	} else {
	    RacerMain.instance.preparePlayer(1);
	}
	System.gc();
	// From here on, run drives all updates and repaints.
	gameThread.start();
    }

    public final void loadTrack() {
	// One stream serves both the offset table and the track data, and it is closed at the end.
	DataInputStream datainputstream = new DataInputStream(RacerMain.instance.openResource(23));
	try
	{
	    // read this cup's entry in the offset table and jump to its track data
	    datainputstream.skipBytes(RacerCanvas2.selectedIndex*4);	    
	    // Resource 23 begins with one 4-byte offset per track. After skipping selectedIndex
	    // entries and reading one int, 4 * (selectedIndex + 1) bytes have been consumed, so this
	    // skip lands on the absolute offset. For index 2 and offset 500: skip 8, read, then skip
	    // 488.
	    datainputstream.skipBytes(datainputstream.readInt()-(4*(1+RacerCanvas2.selectedIndex)));
	}
	catch(IOException ioexception)
	{
	    ioexception.printStackTrace();
	}

	try {
	    // Track record layout: width and height in tiles as signed bytes; width times height
	    // shorts stored row by row; a checkpoint count with four bytes per checkpoint; a waypoint
	    // count with two bytes per waypoint; then start x, start y and the lap count.
	    byte width=datainputstream.readByte();
	    byte height=datainputstream.readByte();

	    track.setMapSize(width, height);
	    
	    // The tile array is indexed [x][y] while the file is stored row by row, which is why the y
	    // loop is the outer one below.
	    TileMap.tileMap = new short[width][height];
	    // mapScale makes the longer side of the track 40 minimap pixels, since the track spans
	    // width * 8 pixels and width * 8 * (5120 / width) >> 10 is 40. For a 32 by 64 track,
	    // mapScale is 80, the scaled width is 32 * 80 >> 7 = 20 pixels and mapOffset is (40 - 20)
	    // / 2 = 10. A track wider than it is tall leaves mapOffset at 0.
	    if(width>height)	mapScale=5*1024/width;
	    
	    else {
		mapScale= 5*1024/height;
		mapOffset=(40-((width*mapScale) >>7 ))/2;
	    }
	    for (int i=0;i<height;i++)
	    {
		for (int j=0;j<width;j++)
		{
		    TileMap.tileMap[j][i]=datainputstream.readShort();
		}
	    }

	    byte number_of_cp = datainputstream.readByte();
	    // Each checkpoint is x, y, width and height in tiles: the box a car must enter.
	    checkpoints = new byte[number_of_cp][4];
	    for (int i=0;i<number_of_cp;i++)
	    {
		for (int j=0;j<4;j++)
		{
		    checkpoints[i][j]=datainputstream.readByte();
		}
	    }
	    number_of_cp = datainputstream.readByte();
	    // Each waypoint is an x, y tile that the computer cars steer to, in driving order.
	    pathPoints = new byte[number_of_cp][2];
	    for (int i=0;i<number_of_cp;i++)
	    {
		for (int j=0;j<2;j++)
		{
		    pathPoints[i][j]=datainputstream.readByte();
		}
	    }
	    startX = datainputstream.readByte();
	    startY = datainputstream.readByte();
	    totalLaps = datainputstream.readByte();

	}
	catch(IOException ioexception)
	{
	    ioexception.printStackTrace();
	}	
	try { datainputstream.close(); } catch(IOException ioexception) {}

    }

    // draw the sprites onto the main screen
    public final void drawWorld(Graphics graphics)
    {
	// setup scroll to show the player car
	cameraX = (int)(cars[3].posX >> 10) - viewWidth / 2;
	// The camera is centred on the player and then clamped to the map. A player at pixel x 50
	// gives 50 - 88 = -38, which is clamped to 0; the upper clamp keeps the view one pixel inside
	// mapWidth.
	if(cameraX < 0) {
	    cameraX = 0;
	}
	if(cameraX + viewWidth >= track.mapWidth) {
	    cameraX = track.mapWidth - viewWidth - 1;
	}
	cameraY = (int)(cars[3].posY >> 10) - viewHeight / 2;
	if(cameraY < 0) {
	    cameraY = 0;
	}
	if(cameraY + viewHeight >= track.mapHeight) {
	    cameraY = track.mapHeight - viewHeight - 1;
	}
	// The world is drawn in map coordinates by shifting the origin; the matching translate at the
	// end restores it for the overlays drawn afterwards.
	graphics.translate(-cameraX, -cameraY);
	track.paint(graphics);
	// draw car sprites with simple culling
	for(int i = cars.length - 1; i >= 0; i--) {
	    // Cars are 14 by 15 pixels, and a car is drawn only if that box overlaps the view. Drawing
	    // from index 3 down puts lower-numbered cars on top of the player.
	    if( cars[i].screenX < cameraX + viewWidth && cars[i].screenY < cameraY + viewHeight &&
		cars[i].screenX + 14 > cameraX && cars[i].screenY + 15 > cameraY )
	    {
		cars[i].draw(graphics);
	    }
	}

	graphics.translate(cameraX, cameraY);
    }

    public final void paint(Graphics graphics)
    {
	// The painting flag drops a paint that starts while another is running. run waits on painting
	// and frameReady, so each repaint it requests has to reach the end of this method.
	if(painting) {
	    return;
	}
	painting = true;

	// Race screens (states below 10) split the display: the HUD is clipped to the top strip, then
	// the board is clipped below it, each with its own origin.
	if(state < 10) {
	    graphics.setClip(hudX, hudY, viewWidth, hudHeight);
	    graphics.translate(hudX, hudY);
	    drawHud(graphics);
	    graphics.translate(-hudX, -hudY);
	    graphics.setClip(boardX, boardY, viewWidth, viewHeight);
	    graphics.translate(boardX, boardY);
	    drawOverlay(graphics);
	    graphics.translate(-boardX, -boardY);
	    // State 6 is the results screen drawn over the frozen board: the place badge, three lap
	    // times, the total, and an extra line when the total equals the first best-time entry just
	    // stored by recordBestTime.
	    if(state == 6)
	    {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		graphics.drawLine(viewWidth / 2 - 40, (viewHeight / 2 + hudHeight / 2) + 40 + 4, viewWidth / 2 + 38, (viewHeight / 2 + hudHeight / 2) + 40 + 4);
		graphics.setColor(0);
		graphics.drawLine(viewWidth / 2 - 39, (viewHeight / 2 + hudHeight / 2) + 40 + 5, viewWidth / 2 + 39, (viewHeight / 2 + hudHeight / 2) + 40 + 5);
		drawSprite(graphics, viewWidth / 2, (viewHeight / 2 + hudHeight / 2) - 7, Graphics.BOTTOM | Graphics.HCENTER, (byte)16);
		RacerMain.drawText(graphics, RacerCanvas2.labelTexts[34], viewWidth / 2, viewHeight / 2 + hudHeight / 2, Graphics.VCENTER | Graphics.HCENTER, 1);
		RacerMain.drawText(graphics, (new StringBuffer()).append(RacerCanvas2.labelTexts[35]).append("1  ").append(formatTime(lapTimes[0])).toString(), viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 10 + 4, Graphics.VCENTER | Graphics.HCENTER, 2);
		RacerMain.drawText(graphics, (new StringBuffer()).append(RacerCanvas2.labelTexts[35]).append("2  ").append(formatTime(lapTimes[1])).toString(), viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 20 + 6, Graphics.VCENTER | Graphics.HCENTER, 2);
		RacerMain.drawText(graphics, (new StringBuffer()).append(RacerCanvas2.labelTexts[35]).append("3  ").append(formatTime(lapTimes[2])).toString(), viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 30 + 8, Graphics.VCENTER | Graphics.HCENTER, 2);
		RacerMain.drawText(graphics, (new StringBuffer()).append(RacerCanvas2.labelTexts[36]).append(" ").append(formatTime(finalTime)).toString(), viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 50 + 2, Graphics.VCENTER | Graphics.HCENTER, 2);
		if(finalTime == RacerCanvas2.bestTimes[RacerCanvas2.selectedIndex][0]) {
		    RacerMain.drawText(graphics, RacerCanvas2.labelTexts[48], viewWidth / 2, (viewHeight / 2 + hudHeight / 2) - 10 - 2, Graphics.VCENTER | Graphics.HCENTER, 0);
		}
	    }
	} else { // menu screens
	    // Menu screens clear the whole display; each state then draws its page, and the bottom bar
	    // shows the softkey labels set by addCommand.
	    graphics.setColor(5292272);
	    graphics.fillRect(0, 0, screenWidth, screenHeight);
	    if(state == 10) { // main menu
		// Menu rows are 10 pixels apart and centred as a block: six items on a 220-pixel screen
		// start at 110 - 30 = 80. The selected row uses text style 1.
		int i = (screenHeight / 2 - (menuItems.length * 10) / 2);
		for(int k = 0; k < menuItems.length; k++) {
		    int j = 0;
		    textBuffer.delete(0, textBuffer.length());
		    textBuffer.append(menuItems[k]);
		    if(k == selectedItem) {
			j = 1;
		    }
		    RacerMain.drawText(graphics, textBuffer.toString(), screenWidth / 2, i, Graphics.TOP | Graphics.HCENTER, j);
		    i += 10;
		}

	    } else if(state == 11) { // help text
		RacerCanvas2.drawScrollList(graphics,RacerCanvas2.helpLines,selectedItem, 20, 20);

	    } else if(state == 12) { // about text
		RacerCanvas2.drawScrollList(graphics,RacerCanvas2.aboutLines,selectedItem, screenWidth / 2, 17);

	    } else if(state == 13 && running)
	    {
		// Reached only when state is 13 and running is true; state 13 with running false falls
		// through to the generic text at the end.
		RacerMain.drawText(graphics, RacerCanvas2.labelTexts[44], screenWidth / 2, screenHeight / 2 - 10 - 1, Graphics.TOP | Graphics.HCENTER, 0);
		RacerMain.drawText(graphics, RacerCanvas2.labelTexts[45], screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 0);

	    } else if(state == 14) {
		RacerMain.drawText(graphics, RacerCanvas2.labelTexts[46], screenWidth / 2, screenHeight / 2 - 10 - 1, Graphics.TOP | Graphics.HCENTER, 0);
		RacerMain.drawText(graphics, RacerCanvas2.labelTexts[47], screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER, 0);
	    } else if(state==15)
	    {
		RacerCanvas2.drawOptionBoxes(graphics);
	    } else {
		RacerMain.drawText(graphics, RacerCanvas2.labelTexts[19], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
	    }
	    // The separator line is drawn only when at least one softkey label is set.
	    if(leftLabel != null || rightLabel != null) {
		graphics.setColor(2580599);
		graphics.drawLine(0, screenHeight - RacerCanvas2.bottomBarHeight, screenWidth, screenHeight - RacerCanvas2.bottomBarHeight);
	    }
	    if(leftLabel != null) {
		RacerMain.drawText(graphics, leftLabel, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM, 1);
	    }
	    if(rightLabel != null)
	    {
		RacerMain.drawText(graphics, rightLabel, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM, 1);
	    }
	}
	// Tells run that this frame is done; this also happens when a menu was painted.
	frameReady = true;
	painting = false;
    }

    public final void keyPressed(int keyCode)
    {
	// Key codes -5, -6 and -7 are handled as raw codes. Every other key goes through getGameAction
	// first, and the configurable keys in RacerMain then override that result. -5 and -7 become
	// FIRE; -6 leaves keyAction at 0.
	if(keyCode != -6 && keyCode != -7 && keyCode != -5)
	{
	    keyAction = getGameAction(keyCode);
	    if(keyCode == RacerMain.leftKey || keyCode == RacerMain.leftKeyAlt) // left
	    {
		keyAction = LEFT;
	    } else // right
	    if(keyCode == RacerMain.rightKey || keyCode == RacerMain.rightKeyAlt) {
	        keyAction = RIGHT;
	    // up
	    } else  
	    if(keyCode == RacerMain.upKey) {
	        keyAction = UP;
	    // down
	    } else  
	    if(keyCode == RacerMain.downKey) {
		keyAction = DOWN;
	    }
	} else {
	    keyAction = 0;
	    // fire or right softkey select
	    if(keyCode == -5 || keyCode == -7) {
		keyAction = FIRE;
	    }
	}
	if(state == 2) { // in-game
	    // During the race the star key puts the player back at the last checkpoint; markDirty
	    // makes the tiles redraw after the jump.
	    if(keyCode == KEY_STAR) {
		resetCar(3);
		TileMap.markDirty();
	    }
	    if(keyCode == -7) { // right softkey
		togglePause();
	    }
	    // Steering is set on a press and cleared in keyReleased; left is +20 and right is -20.
	    switch(keyAction) {
		case LEFT:
		cars[3].setSteer(20);
		break;

		case RIGHT:
		cars[3].setSteer(-20);
		break;

		default:
		break;
	    }

	} else {
	    // On the results screen, a win goes to state 5 and any other place goes to state 20; both
	    // leave this canvas.
	    if(state == 6 ) { // level complete
		if(keyCode==-7 || keyAction==FIRE) 
		{
		    if(positions[3]==1)
		    setState(5);
		    else
		    {
			setState(20);
		    }
		}
	    } else {
		if(state == 10) { // main menu
		    if(keyAction == FIRE)
		    {
			// Row order matches menuItems; row 0 resumes the race through togglePause.
			switch(selectedItem) {
			    case 0:
			    togglePause();
			    break;

			    case 1:
			    setState(15);
			    break;

			    case 2:
			    setState(11);
			    break;

			    case 3:
			    setState(12);
			    break;

			    case 4:
			    setState(13);
			    break;

			    case 5:
			    setState(14);
			    break;

			    default:
			    break;
			}

		    } else
		    // up
		    if(keyAction == UP)
		    {
			// Up wraps from the first row to the last; down wraps back to 0 through the modulo.
			selectedItem--;
			if(selectedItem < 0)
			{
			    selectedItem = menuItems.length - 1;
			}
		    } else
		    // down
		    if(keyAction == DOWN)
		    {
			selectedItem++;
			selectedItem %= menuItems.length;
		    }

		    repaint();
		} else
		// text pages
		if(state == 11 || state == 12) {
		    if(keyCode == -6 || keyAction == FIRE)
		    {
			setState(10);
		    } else
		    if(keyAction == DOWN)
		    {
			// Scrolling down stops once selectedItem reaches the line count minus animOffset, and
			// scrolling up stops at 0.
			if(state == 11 && selectedItem < RacerCanvas2.helpLines.length - RacerCanvas2.animOffset
			    || state == 12 && selectedItem < RacerCanvas2.aboutLines.length - RacerCanvas2.animOffset)
			{
			    selectedItem++;
			}
		    } else
		    if(keyAction == UP && --selectedItem < 0)
		    {
			selectedItem = 0;
		    }
		    repaint();
		} else
		// leave race confirm
		if(state == 13) {
		    // return to menu
		    if(keyAction == FIRE) {
			// FIRE goes back to the menu; key -6 confirms and enters state 20, which frees the
			// race images and switches screen.
			setState(10);
		    // leave the race
		    } else  if(keyCode == -6) {
			setState(20);
		    }
		} else
		// exit confirm
		if(state == 14) {
		    // Same pattern as the leave prompt, except that confirming quits the application.
		    if(keyAction == FIRE) {
			setState(10);
		    // exit game
		    } else if(keyCode == -6) {
			RacerMain.quit();
		    }
		// options menu entry
		} else
		if(state == 15) {
		    // Key -6 saves progress before returning to the menu.
		    if(keyCode == -6) {
			RacerCanvas2.saveProgress();
			setState(10);
		    } else
		    if(keyAction == FIRE)
		    {
		       // music on/off
			if(RacerCanvas2.menuFocus==RacerCanvas2.musicRow)
			{
			    // FIRE toggles whichever of the three flags has focus; any other focused row
			    // changes nothing.
			    musicEnabled=!musicEnabled;
			}
			else		       
		       // sound on/off
			if(RacerCanvas2.menuFocus==RacerCanvas2.soundRow)
			{
			    soundEnabled=!soundEnabled;
			}
			else
		       // effects on/off
			if(RacerCanvas2.menuFocus==RacerCanvas2.effectsRow)
			{
			    effectsEnabled=!effectsEnabled;
			}
			
		    }
		    else
		    if(keyAction == DOWN) {
			// Focus cycles over optionCount - 1 rows: with optionCount 4 it runs 0, 1, 2, 0, and
			// up from 0 wraps to 2.
			RacerCanvas2.menuFocus=++RacerCanvas2.menuFocus%(RacerCanvas2.optionCount-1);
			
		    }
		    else
		    if(keyAction == UP && --RacerCanvas2.menuFocus < 0) {
			RacerCanvas2.menuFocus=RacerCanvas2.optionCount-2;
		    }
		    repaint();
	        }
	    }
	}
    }

    public final void keyReleased(int i)
    {
	// Releasing any key stops steering, in every state, even if that key did not steer.
	cars[3].setSteer(0);
    }

    public void hideNotify()
    {
	// Losing the display pauses a running race; on the splash (state 1) and the menu nothing
	// happens. In the other states togglePause only marks the HUD dirty.
	if(state != 1 && state != 10) {
	    togglePause();
	}
    }

    public void showNotify()
    {
	// Forces a full tile redraw when the canvas becomes visible again.
	TileMap.markDirty();
	repaint();
    }

    public final void run()
    {
	// frameTotal is the length of the last frame in milliseconds plus one, and it is what update
	// receives.
	long frameTotal = 1L;
	this.frameStartTime = System.currentTimeMillis();
	long lastFrame = this.frameStartTime;
        // Fifteen warm-up frames with zero elapsed time: the scene is drawn while nothing
        // advances, and each repaint is waited for just as in the main loop.
        for(int i = 0; i < 15; i++)
        {
            update(0L);
            repaint();
            serviceRepaints();
            // wait until draw is done
            while(painting || !frameReady) {
                Thread.yield();
            }
            frameReady = false;
            try
            {
                Thread.sleep(15L);
            }
            catch(InterruptedException _ex) { }
        }

        TileMap.markDirty();
        // running gates the loop; setState(6) and releaseImages clear it, which ends this thread.
        running = true;
        do
        {
            if(!running)
            {
                break;
            }
            if(state < 10)
            {
                // Once per second of wall time, frameCount is copied to fps and sessionTime is
                // reduced by 1000.
                if(System.currentTimeMillis() - this.frameStartTime > 1000L)
                {
                    sessionTime -= 1000L;
                    fps = frameCount;
                    frameCount = 0;
                    this.frameStartTime = System.currentTimeMillis();
                }
                // Frames of 75 ms or more are simulated as two half steps so cars move less per
                // step: a 120 ms frame becomes two updates of 60 ms.
                if(frameTotal < 75L) {
                    update(frameTotal);
                } else {
                    update(frameTotal / 2L);
                    update(frameTotal / 2L);
                }
                repaint();
                serviceRepaints();
                // wait until LCD draw is done
                while(painting || !frameReady) {
                    Thread.yield();
                }
                frameReady = false;
                frameTime = System.currentTimeMillis() - lastFrame;
                // Each frame lasts at least 40 ms, which caps the rate at 25 frames per second.
                if(frameTime < 40L) {
                    try {
                        Thread.sleep(40L - frameTime);
                    }
                    catch(InterruptedException _ex) { }
                }
                long now = System.currentTimeMillis();
                // The +1 keeps the next delta above zero. The clamp caps a slow frame at 150 ms,
                // and a negative value from a clock that went backwards is also replaced by 150.
                frameTotal = now - lastFrame + 1L;

		// add a maximum frameTotal value after low frame rate
	        if((frameTotal > 150L) || (frameTotal<0)) {
	            frameTotal = 150L;
		}
                lastFrame = now;
                continue;
            }
            // In menu states the simulation stops and this thread only wakes every 250 ms; menu
            // drawing comes from the repaint calls in keyPressed.
            try
            {
                // pause thread until menu selection
                Thread.sleep(250L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        } while(true);
    }

    // this method is called during game update timer
    // it physically moves the objects by calling
    // their movement methods, and handles most of
    // the gameplay changes by simulation the result
    // of collisions between cars and track features
    public final void update(long deltaTime)
    {
	if(state == 2 || state == 3) // in-game and finished
	{
	    // All three timers advance in states 2 and 3. lapTime restarts at each player lap
	    // crossing, so in state 3 it times the finish sequence.
	    elapsedTime += deltaTime;
	    sessionTime += deltaTime;
	    lapTime += deltaTime;
	    // run the race clock once the first lap has begun
	    if(laps[3] > 0) {
		raceClock += deltaTime;
	    }
	    if(state == 2) {
		int i;
		// Ranking: each car starts at rank 1 and gains one for every other car ahead of it. Equal
		// distances add nothing, so two cars can share a place.
		for(i = 0; i <= 3; i++)
		{
		    rank=1;
		    // determine current lap checkpoint position
		    cellIndex = checkpointCounts[i] % (checkpoints.length);
		    // calculate the distance in pixels between
		    // car and checkpoint centroids and use this
		    // to calculate the place of the cars in the
		    // race
		    dx = (checkpoints[cellIndex][0]+checkpoints[cellIndex][2]/2 << 13) - cars[i].posX;
		    // Shifting tile units left by 13 (8 pixels per tile times 1024) puts the box centre in
		    // the same fixed point as posX: a box at x 10 with width 4 centres at (10 + 2) << 13 =
		    // 98304, which is pixel 96.
		    dy = (checkpoints[cellIndex][1]+checkpoints[cellIndex][3]/2 << 13) - cars[i].posY;
		    distance = Car.squareRoot((dx*dx >> 10) + (dy*dy >> 10));
		    for(int i1 = 0; i1<=3; i1++)
		    {
			// see which cars are beyond you on the track
			if(i1 == i)
			{
			    continue;
			}
			if(laps[i] == laps[i1])
			{
			    // if they are in the same lap
			    otherCellIndex = checkpointCounts[i1] % (checkpoints.length);

			    if(cellIndex == otherCellIndex)
			    {
				// cars in the same area of
				// the track are compared
				// by distance to next checkpoint
				dx = (checkpoints[otherCellIndex][0] + (checkpoints[otherCellIndex][2]/2) << 13) - cars[i1].posX;
				dy = (checkpoints[otherCellIndex][1] + (checkpoints[otherCellIndex][3]/2) << 13) - cars[i1].posY;
				otherDistance = Car.squareRoot((dx*dx >> 10) + (dy*dy >> 10));
				// When both cars aim at the same checkpoint, the one nearer to it is ahead.
				if(distance > otherDistance)
				{
				    rank++;
				}
			    } else
			    // otherwise a car heading for a later
			    // checkpoint ranks higher than you
			    if(cellIndex < otherCellIndex && cellIndex != 0 // exception for lap wrap condition
			      || (cellIndex > otherCellIndex) && otherCellIndex == 0)
			    {
				// Target 0 is the finish line, the last box of a lap. With eight checkpoints, a
				// car aiming at 5 is ahead of one aiming at 3, and a car aiming at 0 is ahead of
				// one aiming at 5, but a car aiming at 5 is not ahead of one aiming at 0.
				rank++;
			    }
			} else {
			    // cars on a later lap rank higher
			    if(laps[i] < laps[i1])
			    {
				rank++;
			    }
			}
		    }
		    // store player position result
		    positions[i] = rank;
		}

	    }

	    for(int j = 0; j<=3; j++)
	    {
		// Crossing test: the car's pixel position must come within 10 pixels of the checkpoint box
		// on every side. A box at x 10 with width 4 covers pixels 80 to 112, so the car's x must
		// lie strictly between 70 and 122.
		int collisionIndex = checkpointCounts[j] % (checkpoints.length);
		// car has crossed this checkpoint
		if( (int)(cars[j].posX >> 10) + 10    >  (checkpoints[collisionIndex][0] << 3) && 
		    (int)(cars[j].posX >> 10) - 10    <  ((checkpoints[collisionIndex][0] + checkpoints[collisionIndex][2]) << 3) && 
		    (int)(cars[j].posY >> 10) + 10    >  (checkpoints[collisionIndex][1] << 3) && 
		    (int)(cars[j].posY >> 10) - 10    <  ((checkpoints[collisionIndex][1] + checkpoints[collisionIndex][3]) << 3) 
		   )
		{
		    // update the lap number
		    if((checkpointCounts[j] % (checkpoints.length)) == 0)
		    {
			// Hitting checkpoint 0 counts a lap. The first crossing, at the start line, makes laps
			// 1 and starts raceClock; crossing into lap 2 stores lap 1's time in lapTimes[0], and
			// so on.
			laps[j]++;
			if(j == 3) { // player
			    // if player has crossed a lap
			    if(laps[j] > 1) {
				// update lap time array
				lapTimes[laps[j] - 2] = lapTime;
			    }
			    // reset lap timer
			    lapTime = 0L;
			    // sum the lap times into the total race time
			    finalTime = 0L;
			    // finalTime is summed again on every player lap crossing; laps not yet run are
			    // still 0 in lapTimes.
			    for(int lap = 0; lap < totalLaps; lap++) {
				finalTime += lapTimes[lap];
			    }

			    // With three laps the race ends when laps reaches 4, right after lapTimes[2] is
			    // stored. The state check stops the post-finish autopilot, which keeps crossing
			    // checkpoints, from calling setState(3) again.
			    if(laps[3] > totalLaps && state == 2) {
				setState(3);
			    }
			}
		    }
		    // Only the expected checkpoint is tested, so a car's count grows by at most one per
		    // update.
		    checkpointCounts[j]++;
		    // record the last time each car crossed a checkpoint
		    lastCheckTimes[j] = raceClock;
		    // slow down cpu cars ahead of the player,
		    if(j < 3)
		    {
			// Rubber banding, applied at each crossing: a computer car ahead of the player gets
			// throttle 970 - 30j (970, 940 or 910 for cars 0 to 2); one more than a place behind
			// gets 1050 + 30j; the rest get 1024.
			if(positions[j] < positions[3])
			{
			    cars[j].throttle = 970 - 30 * j;
			} else
			if(positions[j] > positions[3] + 1)
			{
			    // and speed up cars well behind
			    cars[j].throttle = 1050 + 30 * j;
			} else {
			    cars[j].throttle = 1024L;
			}
		    } else {
			// A real crossing clears the player's reset and wrong-way messages.
			lapReset = false;
			wrongWay = false;
		    }
		}
	    }

	    // After 2.5 s of race time without the player reaching the expected checkpoint, the other
	    // checkpoints are scanned, skipping the expected one and the two before it. With 10
	    // checkpoints and a count of 12, j runs from 13 to 19, so checkpoints 3 to 9 are tested
	    // and 0 to 2 are not.
	    if(raceClock - lastCheckTimes[3] > 2500L) {
		for(int j = (checkpointCounts[3] + 1); j <= (checkpointCounts[3] + checkpoints.length - 3); j++) {
		    int checkpoint = j % (checkpoints.length);
		    if(((int)(cars[3].posX >> 10)) + 10           > (checkpoints[checkpoint][0] << 3) &&
		       ((int)(cars[3].posX >> 10)) - 10           < ((checkpoints[checkpoint][0] + checkpoints[checkpoint][2]) << 3) &&
		       ((int)(cars[3].posY >> 10)) + 10           > (checkpoints[checkpoint][1] << 3) &&
		       ((int)(cars[3].posY >> 10)) - 10           < ((checkpoints[checkpoint][1] + checkpoints[checkpoint][3]) << 3) )
		    {
			// the player is inside a checkpoint other
			// than the expected one
			lapStartMark = lapTime;
			// An offset of more than half a lap means the box lies behind the player, which shows
			// the wrong-way message; a nearer box ahead means a corner was cut, and the player is
			// sent back. In the example, j 16 (offset 4) resets and j 18 (offset 6) shows wrong
			// way. resetCar also restarts the 2.5 s timer.
			if(j - checkpointCounts[3] > checkpoints.length / 2)
			{
			    // if it lies more than half
			    // a circuit ahead, show a
			    // "wrong way" message
			    wrongWay = true;
			} else {
			    // otherwise the track was cut,
			    // place him at the last checkpoint
			    resetCar(3);
			    TileMap.markDirty();
			    lapReset = true;
			}
		    }
		}
	    }

	    // check if CPU cars are stuck
	    for(int k = 0; k <= 3; k++)
	    {
		// player already handled above
		if(k != 3 && raceClock - lastCheckTimes[k] > 10000L)
		{
		    // A computer car that has not hit a checkpoint for 10 s is reset; the player is only
		    // warned, by drawOverlay.
		    resetCar(k);
		}

		// advance to the next waypoint once it is reached
		if( ((int)(cars[k].posX >> 10)) > (pathPoints[currentCheckpoints[k]][0] - 3) << 3 &&
		    ((int)(cars[k].posX >> 10)) < (pathPoints[currentCheckpoints[k]][0] + 3) << 3 &&
		    ((int)(cars[k].posY >> 10)) > (pathPoints[currentCheckpoints[k]][1] - 3) << 3 &&
		    ((int)(cars[k].posY >> 10)) < (pathPoints[currentCheckpoints[k]][1] + 3) * 8 )
		{
		    // the car has hit a new checkpoint in it's
		    // preprogrammed path, store the new checkpoint
		    currentCheckpoints[k] =
			++currentCheckpoints[k] % pathPoints.length;
		}
		// cpu cars, and the player after the finish, steer along the waypoints
		if(k < 3 || state == 3) {
		    // A waypoint counts as reached inside a box 3 tiles (24 pixels) either side of it, and
		    // the index then moves to the next waypoint, wrapping to 0. After the finish the
		    // player's car is driven the same way, starting from the waypoint 0 set in
		    // setState(3).
		    cars[k].steerToward(pathPoints[currentCheckpoints[k]][0], pathPoints[currentCheckpoints[k]][1]);
		}

		// Each car moves before it is tested against the higher-numbered cars, so every pair is
		// tested once per update.
		cars[k].update(deltaTime);
		for(int k2 = k+1; k2 <= 3; k2++)
		{
		    if(!cars[k].collidesWith(cars[k2]))
		    {
			    continue;
		    }
		    if(cars[k].collidesWith(cars[k2]))
		    {
			// have collided
			{
			    // compute angle between colliding cars
			    // and apply opposite forces to each car
			    if(k == 3 || k2 == 3) {
				RacerMain.vibrate();
			    }
			    // The push acts along the direction from car k to car k2. It is scaled by the time
			    // step and by the cars' relative speed, which is raised to at least 100000 so slow
			    // touches still separate; the two cars get equal and opposite changes.
			    collisionDirection = cars[k].directionTo(cars[k2].posX, cars[k2].posY);

			    deltaX = Math.abs(cars[k].velX - cars[k2].velX);
			    deltaY = Math.abs(cars[k].velY - cars[k2].velY);

			    collisionDistance = Car.squareRoot(deltaX * deltaX + deltaY * deltaY);
			    if(collisionDistance <100000L) collisionDistance=100000L;

			    cars[k].velX -= ((((deltaTime * Car.COS_TABLE[collisionDirection])) * collisionDistance ) >> 14)/7L;
			    cars[k].velY += ((((deltaTime * Car.SIN_TABLE[collisionDirection])) * collisionDistance ) >> 14)/7L;

			    cars[k2].velX += ((((deltaTime * Car.COS_TABLE[collisionDirection])) * collisionDistance ) >> 14)/7L;
			    cars[k2].velY -= ((((deltaTime * Car.SIN_TABLE[collisionDirection])) * collisionDistance ) >> 14)/7L;

			}
		    }
		}
	    }

	    if(state == 3)
	    {
		// The finish animation runs for 5 s of lapTime, then the results screen takes over.
		if(lapTime > 5000L)
		{
		    setState(6);
		}
	    }
	} else if(state == 1) { // splash screen
	    // count off, then switch to game play
	    elapsedTime += deltaTime;
	    // 1.8 s into the splash, track 4 is requested from RacerMain once; the flag stops repeats
	    // on later frames. At 5 s the race starts.
	    if(!startSoundRequested && elapsedTime > 1800L) {
		// fetch sound/music early
		startSoundRequested = true;
		RacerMain.instance.requestTrack(4);
	    }
	    if(elapsedTime > 5000L) {
		setState(2);
	    }
	} else
	if(state == 6) {
	    // The results screen keeps the HUD in full-redraw mode.
	    hudDirty = true;
	}
    }

    // return the car to the last checkpoint location
    void resetCar(int whichcar)
    {
	// A car whose recovering flag is set is left where it is, so repeated calls from the stuck and
	// shortcut checks do not move it again.
	if(cars[whichcar].recovering)
	{
	    return;
	}
	// Previous checkpoint, wrapped: with 8 checkpoints and a count of 0 the car goes to checkpoint
	// 7, at the centre of its box in fixed point.
	tempIndex = (checkpointCounts[whichcar] - 1 + checkpoints.length) % (checkpoints.length);
	// set to last checkpoint position
	cars[whichcar].posX = ( (checkpoints[(tempIndex)][0] + checkpoints[(tempIndex)][2]/2) << 13); 
	cars[whichcar].posY = ( (checkpoints[(tempIndex)][1] + checkpoints[(tempIndex)][3]/2) << 13);
	// tempIndex now holds the checkpoint the car still has to reach, which the sideways shift
	// below tests.
	tempIndex = checkpointCounts[whichcar] % (checkpoints.length);
	
	// Nearest waypoint by tile Manhattan distance. nearestDist 0 means no candidate yet, and a
	// distance of 0 ends the search early. The car then faces the following waypoint so it carries
	// on along the path.
	long nearestDist=0;
	long dist = 1;
	int waypoint = 0;

	// find the nearest waypoint
	for(int j2 = 0; j2 <pathPoints.length && dist != 0; j2++)
	{
	    dist= Math.abs(pathPoints[j2][0]-(cars[whichcar].posX>>13))+Math.abs(pathPoints[j2][1]-(cars[whichcar].posY>>13));
	    if((dist<nearestDist) || (nearestDist==0))
	    {
		nearestDist=dist;
		waypoint=j2;
	    }
	}
	waypoint++;
	waypoint= waypoint%pathPoints.length;

	// set the car's turn rate to
	// ensure it continues in the right direction
	cars[whichcar].headingFine =
	    cars[whichcar].directionTo(pathPoints[waypoint][0] << 13,
		pathPoints[waypoint][1] << 13) << 10;
	// shift the car sideways at this checkpoint
	if(tempIndex == 5)
	{
	    // 24576 is 24 << 10: a shift of 24 pixels (three tiles) to the right in fixed point.
	    cars[whichcar].posX += 24576L;
	}
	// set the car's forward velocities to zero
	cars[whichcar].velX = 0L;
	cars[whichcar].velY = 0L;
	// Restarting lastCheckTimes keeps the 2.5 s and 10 s timers from firing again straight away.
	lastCheckTimes[whichcar] = raceClock;
	cars[whichcar].recoveryStart = raceClock;
	cars[whichcar].trailValid = false;
	cars[whichcar].recovering = true;
	if(whichcar == 3)
	{
	    lapReset = false;
	    wrongWay = false;
	}
    }

    // open the pause menu during a race, or return from it
    void togglePause()
    {
	// From a race (state 2) this pauses playback, starts a RacerTask thread, remembers the state
	// and opens the menu; any other non-menu state only marks the HUD dirty. From the menu it
	// resumes playback when going back to a race and restores previousState directly, without
	// setState, showing the continue label again.
	if(state != 10)
	{
	    if(state == 2)
	    {
		RacerMain.instance.pausePlayback();
		new Thread(new RacerTask()).start();
		previousState = state;
		setState(10);
	    }
	    hudDirty = true;
	} else {
	    if(previousState == 2)
	    {
		RacerMain.instance.resumePlayback();
	    }
	    removeCommand(menuCommand);
	    addCommand(continueCommand);
	    state = previousState;
	}
    }

    /**
     * Overrides Canvas.addCommand without calling the superclass: the command only sets the left
     * or right label text that paint draws, and a null or unknown command changes nothing.
     */
    public void addCommand(Command command)
    {
	if(command == null)
	{
	    return;
	}
	if(command == menuCommand || command == optionsCommand) {
	    rightLabel = command.getLabel();
	} else
	if(command == backCommand) {
	    leftLabel = command.getLabel();
	} else
	if(command == selectCommand) {
	    leftLabel = command.getLabel();
	} else
	if(command == quitCommand) {
	    rightLabel = command.getLabel();
	} else
	if(command == continueCommand) {
	    rightLabel = command.getLabel();
	}

    }

    /**
     * Ignores its argument and clears both labels, so any call empties the softkey bar.
     */
    public void removeCommand(Command command)
    {
	rightLabel = null;
	leftLabel = null;
    }

    /**
     * Clears the labels, runs the entry actions of the new state, then stores the state and
     * repaints while the game loop runs. Some cases leave this canvas through
     * RacerMain.switchScreen or quit.
     */
    public final void setState(int newstate)
    {
	removeCommand(menuCommand);
	removeCommand(backCommand);
	// remove existing fixed toolbar elements
	removeCommand(continueCommand);
	removeCommand(selectCommand);
	removeCommand(quitCommand);
	removeCommand(optionsCommand);
	System.gc();
	switch(newstate) {
	    case 2:
	    addCommand(continueCommand);
	    RacerMain.instance.requestTrack(1);
	    // In the code shown, the light images are drawn only on the splash screen, so they are
	    // dropped once the race begins.
	    lightSheet = null;
	    break;
	    case 3:
	    // player finished a 1st place
	    if(positions[3] == 1) {
		RacerCanvas2.unlocked[RacerCanvas2.selectedIndex] = true;
	    }
	    // remove pause menu
	    removeCommand(continueCommand);
	    // Waypoint 0 starts the player's autopilot for the finish sequence in update.
	    currentCheckpoints[3] = 0;
	    RacerMain.instance.stopAllPlayers();
	    RacerMain.instance.requestTrack(2);
		break;


	    case 5:
	    // display group win victory screen
	    RacerMain.needsReload = false;
	    RacerMain.pendingPlayerIndex = -1;
	    releaseImages();
	    RacerCanvas2.showVictory = true;
	    RacerMain.instance.switchScreen(2);
		break;

	    case 6:
	    // The best-time table is updated before saving, so the saved progress includes this race.
	    // Clearing running ends the game loop, and state is set before the repaint so paint draws
	    // the results.
	    recordBestTime();
	    RacerCanvas2.saveProgress();
	    running = false;
	    finishImage = null;
	    RacerMain.pendingPlayerIndex = -1;
	    state = newstate;
	    repaint();
	    break;

	    case 7:
	    RacerMain.quit();
	    break;

	    case 10:
	    selectedItem = 0;
	    addCommand(menuCommand);
	    repaint();
	    break;
	    case 11:
	    selectedItem = 0;
	    addCommand(backCommand);
	    break;

	    case 12:
	    selectedItem = 0;
	    addCommand(backCommand);
	    break;

	    case 13:
	    addCommand(quitCommand);
	    addCommand(selectCommand);
	    break;

	    // exit confirm
	    case 14:
	    addCommand(quitCommand);
	    addCommand(selectCommand);
	    break;

	    // options menu
	    case 15:
	    addCommand(backCommand);
	    addCommand(optionsCommand);

	    // reset options menu cursor
	    RacerCanvas2.menuFocus=0;
	    break;

	    // After releasing the race data and switching screen, this case falls into default, and
	    // state still becomes 20.
	    case 20:
	    releaseImages();
	    RacerMain.instance.stopAllPlayers();
	    RacerMain.instance.switchScreen(1);

	    default:
	    break;
	}

	state = newstate;
	if(running)
	{
	    // if running, refresh display
	    repaint();
	}
    }

    // free up memory when finished the race
    void releaseImages()
    {
	// Stops the game loop first, then drops every race image, the tile set and the track arrays;
	// update must not run afterwards, because checkpoints and pathPoints are null.
	running = false;
	TileMap.tileSet = null;
	hudSheet = null;
	lightSheet = null;
	carSheet = null;
	finishImage = null;
	badgeSheet = null;
	panelSheet = null;
	
	checkpoints = null;
	pathPoints = null;
	System.gc();
    }

    void recordBestTime()
    {
	// insert the race time into this cup's best-times table
	int place = -1;
	// Scanning from the last slot down leaves place at the lowest slot whose time is beaten, which
	// relies on the table being in ascending order. With times 60000, 70000, 80000 and a race of
	// 65000, place is 1 and the table becomes 60000, 65000, 70000; the last entry drops out. A
	// time that beats no slot changes nothing.
	for(int k = RacerCanvas2.bestTimes[0].length - 1; k >=0 ; k--) {
	    if(finalTime < RacerCanvas2.bestTimes[RacerCanvas2.selectedIndex][k]) {
		place = k;
	    }
	}

	if(place == -1) {
	    return;
	}
	long carried = finalTime;
	for(int i = place; i < RacerCanvas2.bestTimes[0].length; i++) {
	    long displaced = RacerCanvas2.bestTimes[RacerCanvas2.selectedIndex][i];
	    RacerCanvas2.bestTimes[RacerCanvas2.selectedIndex][i] = carried;
	    carried = displaced;
	}

    }
    // draw a sprite loaded from the resource pack
    // using the sprite table below
    public static final void drawSprite(Graphics graphics, int draw_x, int draw_y, int anchor, byte id)
    {
	// Each id selects a source rectangle (ix, iy, size dx by dy) in one of the sheets, sometimes
	// with a fixed offset to the target. The anchor bits are then converted into a top-left
	// position, because drawRegion is called with LEFT | TOP.
	int ix = 0;
	int iy = 0;
	int dx = 0;
	int dy = 0;
	Image image = null;
	switch (id)
	{
	case 1:
	    dy = 8;
	    dx = 5;
	    ix = 5;
	    iy = 30;
	    image = RacerCanvas2.iconImage;
	    break;

	case 2:
	    dy = 8;
	    dx = 5;
	    ix = 0;
	    iy = 30;
	    image = RacerCanvas2.iconImage;
	    break;

	case 3:
	    dy = 15;
	    dx = 19;
	    ix = 0;
	    iy = 0;
	    image = RacerCanvas2.iconImage;
	    break;

	case 4:
	    dy = 15;
	    dx = 19;
	    ix = 0;
	    iy = 15;
	    image = RacerCanvas2.iconImage;
	    break;

	case 5:
	    dy = 14;
	    dx = 39;
	    ix = 0;
	    iy = 0;
	    image = hudSheet;
	    break;

	case 6:
	    dy = 6;
	    dx = 26;
	    ix = 0;
	    iy = 14;
	    image = hudSheet;
	    break;

	case 7:
	    dy = 6;
	    dx = 11;
	    ix = 0;
	    iy = 20;
	    image = hudSheet;
	    break;

	case 8:
	    dy = 6;
	    dx = 16;
	    ix = 11;
	    iy = 20;
	    image = hudSheet;
	    break;

	case 9:
	    dx = 15;
	    dy = 38;
	    ix = 0;
	    iy = 0;
	    image = lightSheet;
	    break;

	case 10:
	    dx = 8;
	    dy = 8;
	    ix = 15;
	    iy = 0;
	    image = lightSheet;
	    // The three lamp ids 10 to 12 are offset 3, 14 and 25 pixels down, 11 pixels apart, inside
	    // the housing drawn by id 9.
	    draw_x += 4;
	    draw_y += 3;
	    break;

	case 11:
	    dx = 8;
	    dy = 8;
	    ix = 15;
	    iy = 8;
	    image = lightSheet;
	    draw_x += 4;
	    draw_y += 14;
	    break;

	case 12:
	    dx = 8;
	    dy = 8;
	    ix = 15;
	    iy = 16;
	    image = lightSheet;
	    draw_x += 4;
	    draw_y += 25;
	    break;

	case 13:
	    dx = 40;
	    dy = 40;
	    // Panel and cup-icon frames sit side by side, one per selectedIndex: index 2 reads the
	    // panel at x 80.
	    ix = 40 * RacerCanvas2.selectedIndex;
	    iy = 0;
	    image = panelSheet;
	    break;

	case 14:
	    dx = 32;
	    dy = 32;
	    ix = 32 * RacerCanvas2.selectedIndex;
	    iy = 0;
	    image = RacerCanvas2.cupIcons;
	    break;

	case 15:
	    dy = 10;
	    // The speed bar is as wide as the speed value, up to the 35-pixel gauge: a speed of 50
	    // draws 35 pixels.
	    dx = (int)speed;
	    if(dx > 35) {
		// clamp to the gauge width
		dx = 35;
	    }
	    ix = 2;
	    iy = 26;
	    draw_y += 2;
	    draw_x += 2;
	    image = hudSheet;
	    break;

	case 16:
	    dx = 51;
	    dy = 51;
	    // Place badges are stacked 51 pixels apart by place; fourth place shows only 20 rows of
	    // its badge, raised 12 pixels.
	    if(positions[3] == 4) {
		dy = 20;
		draw_y -= 12;
	    }
	    ix = 0;
	    iy = (positions[3] - 1)* 51;
	    image = badgeSheet;
	    break;

	case 17:
	    dx = 11;
	    dy = 7;
	    ix = 27;
	    iy = 14;
	    image = hudSheet;
	    break;

	case 18:
	    dx = 10;
	    dy = 5;
	    ix = 28;
	    iy = 21;
	    image = hudSheet;
	    break;

	case 19:
	    dx = 108;
	    dy = 34;
	    ix = 0;
	    iy = 100;
	    image = RacerCanvas2.bannerImage;
	    break;

	case 20:
	    dx = 38;
	    dy = 56;
	    ix = 0;
	    iy = 44;
	    image = RacerCanvas2.bannerImage;
	    break;

	case 21:
	    dx = 29;
	    dy = 79;
	    ix = 79;
	    iy = 21;
	    image = RacerCanvas2.bannerImage;
	    break;

	case 22:
	    dx = 36;
	    dy = 61;
	    ix = 44;
	    iy = 39;
	    image = RacerCanvas2.bannerImage;
	    break;

	case 23:
	    dx = 44;
	    dy = 44;
	    ix = 0;
	    iy = 0;
	    image = RacerCanvas2.bannerImage;
	    break;

	case 24:
	    dx = 12;
	    dy = 9;
	    ix = 36;
	    iy = 0;
	    image = RacerCanvas2.flagImage;
	    break;

	case 25:
	    dx = 12;
	    dy = 9;
	    ix = 12;
	    iy = 0;
	    image = RacerCanvas2.flagImage;
	    break;

	case 26:
	    dx = 12;
	    dy = 9;
	    ix = 24;
	    iy = 0;
	    image = RacerCanvas2.flagImage;
	    break;

	default:
	    break;
	}
	// vertical anchor: bottom or vcenter
	if((anchor & Graphics.BOTTOM) != 0) {
	    draw_y -= dy;
	} else 
	if((anchor & Graphics.VCENTER) != 0) {
	    draw_y -= dy / 2;
	}
	// horizontal anchor: hcenter or right
	if((anchor & Graphics.HCENTER) != 0) {
	    draw_x -= dx / 2;
	} else
	if((anchor & Graphics.RIGHT) != 0) {
	    draw_x -= dx;
	}
	graphics.drawRegion(image, ix, iy, dx, dy, Sprite.TRANS_NONE, draw_x, draw_y, Graphics.LEFT | Graphics.TOP);
    }

    // convert a long millisecond time into a brief string
    static String formatTime(long time)
    {
	// Minutes, then two-digit seconds, then hundredths: 83456 ms gives 1'23"45. Minutes are not
	// capped, and the returned String is a separate object from the shared buffer.
	textBuffer.delete(0, textBuffer.length());
	textBuffer.append(time / 60000L);
	textBuffer.append('\'');
	textBuffer.append(time / 10000L % 6L);
	textBuffer.append(time / 1000L % 10L);
	textBuffer.append('"');
	textBuffer.append(time / 100L % 10L);
	textBuffer.append(time / 10L % 10L);
	return textBuffer.toString();
    }
    // this method draws the strings and numerals onto the menubar
    void drawHud(Graphics graphics)
    {
	// show the total race time shortly after a lap,
	// otherwise the running race clock
	displayTime = finalTime;
	// For 2.5 s after each completed lap, raceClock is still close to finalTime, so the clock
	// holds the total of finished laps; otherwise, and always before the second lap, it shows the
	// running raceClock. Outside the race it shows finalTime.
	if((laps[3] <= 1 || (raceClock - displayTime) > 2500L) && state==2)
	{
	    displayTime = raceClock;
	}

	// The whole strip (background, icons, lap, clock and place text) is redrawn when hudDirty is
	// set or outside the race; during the race only changed cells are repainted below.
	if(hudDirty || state != 2)
	{
	    graphics.setColor(5292272);
	    graphics.fillRect(0, 0, viewWidth, hudHeight);
	    graphics.setColor(2580599);
	    // The separator goes on the edge next to the board, which is the bottom edge when the HUD
	    // is above it.
	    if(hudY < boardY) {
		graphics.drawLine(0, hudHeight - 1, viewWidth, hudHeight - 1);
	    } else {
		graphics.drawLine(0, 0, viewWidth, 0);
	    }

	    drawSprite(graphics, 3, 1, Graphics.LEFT | Graphics.TOP, (byte)7);
	    textBuffer.delete(0, textBuffer.length());
	    // After the finish laps exceeds totalLaps, so the lap shown is capped: laps 4 of 3 shows
	    // 3/3.
	    if(laps[3] <= totalLaps) {
		textBuffer.append(laps[3]);
	    } else {
		textBuffer.append(totalLaps);
	    }
	    textBuffer.append('/');
	    textBuffer.append(totalLaps);
	    RacerMain.drawText(graphics, textBuffer.toString(), 3, 8, Graphics.LEFT | Graphics.TOP, 0);
	    drawSprite(graphics, viewWidth / 2 - 18 - 3, 1, Graphics.LEFT | Graphics.TOP, (byte)8);
	    RacerMain.drawText(graphics, formatTime(displayTime), viewWidth / 2 - 18 - 3, 8, Graphics.LEFT | Graphics.TOP, 2);
	    drawSprite(graphics, viewWidth - 30, 1, Graphics.LEFT | Graphics.TOP, (byte)6);
	    textBuffer.delete(0, textBuffer.length());
	    textBuffer.append(positions[3]);
	    textBuffer.append('/');
	    textBuffer.append(4);
	    RacerMain.drawText(graphics, textBuffer.toString(), viewWidth - 30, 8, Graphics.LEFT | Graphics.TOP, 0);
	    hudDirty = false;
	}
	// Each cached value is compared with its current value. On a change, a 6 by 10 cell is filled
	// with the background colour and the new digit is drawn. The clock cells sit at the centre
	// minus 21, minus 9, minus 3, plus 9 and plus 15.
	graphics.setColor(5292272);
	if(cachedLap != laps[3])
	{
	    cachedLap = laps[3];
	    graphics.fillRect(3, 8, 6, 10);
	    if(laps[3] <= totalLaps) {
		RacerMain.drawNumber(graphics, laps[3], 3, 8, Graphics.LEFT | Graphics.TOP);
	    } else {
		RacerMain.drawNumber(graphics, totalLaps, 3, 8, Graphics.LEFT | Graphics.TOP);
	    }
	}
	if(cachedPlace != positions[3])
	{
	    cachedPlace = positions[3];
	    graphics.fillRect((viewWidth - 30), 8, 6, 10);
	    RacerMain.drawNumber(graphics, positions[3], viewWidth - 30, 8, Graphics.LEFT | Graphics.TOP);
	}
	// minutesDigit only tracks minutes modulo 10.
	if(minutesDigit != (displayTime / 60000L % 10L))
	{
	    minutesDigit = (int)(displayTime / 60000L) % 10;
	    graphics.fillRect(viewWidth / 2 - 18 - 3, 8, 6, 10);
	    RacerMain.drawNumber(graphics, minutesDigit, viewWidth / 2 - 18 - 3, 8, Graphics.LEFT | Graphics.TOP);
	}
	if(secondsTensDigit != (displayTime / 10000L % 6L))
	{
	    secondsTensDigit = (int)(displayTime / 10000L) % 6;
	    graphics.fillRect(viewWidth / 2 - 6 - 3, 8, 6, 10);
	    RacerMain.drawNumber(graphics, secondsTensDigit, viewWidth / 2 - 6 - 3, 8, Graphics.LEFT | Graphics.TOP);
	}
	if(secondsDigit != (displayTime / 1000L % 10L))
	{
	    secondsDigit = (int)(displayTime / 1000L) % 10;
	    graphics.fillRect(viewWidth / 2 - 3, 8, 6, 10);
	    RacerMain.drawNumber(graphics, secondsDigit, viewWidth / 2 - 3, 8, Graphics.LEFT | Graphics.TOP);
	}
	if(tenthsDigit != (displayTime / 100L % 10L))
	{
	    tenthsDigit = (int)(displayTime /100L) % 10;
	    graphics.fillRect(viewWidth / 2 + 12 - 3, 8, 6, 10);
	    RacerMain.drawNumber(graphics, tenthsDigit, viewWidth / 2 + 12 - 3, 8, Graphics.LEFT | Graphics.TOP);
	}
	if(hundredthsDigit != (displayTime / 10L % 10L))
	{
	    hundredthsDigit = (int)(displayTime / 10L) % 10;
	    graphics.fillRect(viewWidth / 2 + 18 - 3, 8, 6, 10);
	    RacerMain.drawNumber(graphics, hundredthsDigit, viewWidth / 2 + 18 - 3, 8, Graphics.LEFT | Graphics.TOP);
	}
    }
    // this method draws the world and the overlays on it:
    // minimap, speedometer, race messages and the
    // countdown and finish animations
    void drawOverlay(Graphics graphics)
    {
	drawWorld(graphics);
	if(state == 2) // in-game
	{
	    // The minimap panel is 40 pixels tall at the bottom left. Each car's position times
	    // mapScale >> 10 gives a 3 by 3 dot inside it, one colour per car: a car at pixel 256 on a
	    // 64-tile track (mapScale 80) lands 20 pixels in.
	    drawSprite(graphics, 2, viewHeight - 2, Graphics.LEFT | Graphics.BOTTOM, (byte)13);
	    graphics.setColor(0xa510ff);
	    graphics.fillRect(mapOffset + 1 + ((cars[0].screenX * mapScale) >> 10), (viewHeight - 41) + ((cars[0].screenY * mapScale) >> 10), 3, 3);
	    graphics.setColor(0xffad10);
	    graphics.fillRect(mapOffset + 1 + ((cars[1].screenX * mapScale) >> 10), (viewHeight - 41) + ((cars[1].screenY * mapScale) >> 10), 3, 3);
	    graphics.setColor(0x63ff10);
	    graphics.fillRect(mapOffset + 1 + ((cars[2].screenX * mapScale) >> 10), (viewHeight - 41) + ((cars[2].screenY * mapScale) >> 10), 3, 3);
	    graphics.setColor(0xff0000);
	    graphics.fillRect(mapOffset + 1 + ((cars[3].screenX * mapScale) >> 10), (viewHeight - 41) + ((cars[3].screenY * mapScale) >> 10), 3, 3);
	    // display speedo
	    speed = Car.squareRoot(cars[3].velX * cars[3].velX + cars[3].velY * cars[3].velY) / 3800L;
	    // speed, set just above, is the player's velocity magnitude divided by 3800; id 15 draws
	    // it as the bar width over the gauge drawn by id 5.
	    drawSprite(graphics, viewWidth - 41, viewHeight - 26, Graphics.LEFT | Graphics.TOP, (byte)5);
	    drawSprite(graphics, viewWidth - 41, viewHeight - 26, Graphics.LEFT | Graphics.TOP, (byte)15);
	    // display relevant messages
	    if(lapReset && lapTime - lapStartMark < 3000L) {
		// Reset and wrong-way messages last 3 s of lapTime from lapStartMark. When neither shows,
		// a stuck notice appears after 10 s without a player checkpoint.
		RacerMain.drawText(graphics, RacerCanvas2.labelTexts[42], viewWidth / 2, viewHeight / 2 - 20, Graphics.VCENTER | Graphics.HCENTER, 0);
	    } else
	    if(wrongWay && lapTime - lapStartMark < 3000L) {
		RacerMain.drawText(graphics, RacerCanvas2.labelTexts[43], viewWidth / 2, viewHeight / 2 - 20, Graphics.VCENTER | Graphics.HCENTER, 0);
	    } else
	    if(raceClock - lastCheckTimes[3] > 10000L) {
		RacerMain.drawText(graphics, RacerCanvas2.labelTexts[49], viewWidth / 2, viewHeight / 2 - 20, Graphics.VCENTER | Graphics.HCENTER, 0);
		RacerMain.drawText(graphics, RacerCanvas2.labelTexts[50], viewWidth / 2, viewHeight / 2 - 30, Graphics.VCENTER | Graphics.HCENTER, 0);
	    }
	} else
	if(state == 1) { // splash screen
	    graphics.setColor(0xffffff);
	    // During the first 2 s both light housings slide down: y is elapsedTime * viewHeight /
	    // 4000 - 14, which reaches viewHeight / 2 - 14 at 2000 ms, the position they then hold.
	    // From 2 s to 5 s one lamp per second lights (ids 10, 11, 12), and at 5 s update starts
	    // the race.
	    if( elapsedTime < 2000L ) {
		drawSprite(graphics, 5, (int)(elapsedTime * viewHeight / 4000L) - 14, Graphics.LEFT | Graphics.TOP, (byte)9);
		drawSprite(graphics, viewWidth - 20, (int)(elapsedTime * viewHeight / 4000L) - 14, Graphics.LEFT | Graphics.TOP, (byte)9);
	    } else if( elapsedTime < 5000L ) {
		drawSprite(graphics, 5, viewHeight / 2 - 14, Graphics.LEFT | Graphics.TOP, (byte)9);
		drawSprite(graphics, viewWidth - 20, viewHeight / 2 - 14, Graphics.LEFT | Graphics.TOP, (byte)9);
		if( elapsedTime < 3000L )
		{
		    drawSprite(graphics, 5, viewHeight / 2 - 14, Graphics.LEFT | Graphics.TOP, (byte)10);
		    drawSprite(graphics, viewWidth - 20, viewHeight / 2 - 14, Graphics.LEFT | Graphics.TOP, (byte)10);

		} else if ( elapsedTime < 4000L )
		{
		    drawSprite(graphics, 5, viewHeight / 2 - 14, Graphics.LEFT | Graphics.TOP, (byte)11);
		    drawSprite(graphics, viewWidth - 20, viewHeight / 2 - 14, Graphics.LEFT | Graphics.TOP, (byte)11);

		} else if ( elapsedTime < 5000L )
		{
		    drawSprite(graphics, 5, viewHeight / 2 - 14, Graphics.LEFT | Graphics.TOP, (byte)12);
		    drawSprite(graphics, viewWidth - 20, viewHeight / 2 - 14, Graphics.LEFT | Graphics.TOP, (byte)12);
		}
	    }
	    // The marker above the player bobs by (elapsedTime / 100) % 5, from 0 to 4 pixels, in
	    // screen coordinates because drawWorld has already undone its translate.
	    drawSprite(graphics, (int)(cars[3].posX >> 10) - cameraX, (int)(cars[3].posY >> 10) - cameraY - 15 + (int)((elapsedTime / 100) % 5), Graphics.VCENTER | Graphics.HCENTER, (byte)17);
	} else
	if(state == 3 )
	{
	    // The finish image is right-anchored and slides across over 5 s of lapTime, from x 0
	    // (fully off the left edge) to past the right edge. Its height follows Car.SIN_TABLE,
	    // stepping one entry every 20 ms over 64 entries.
	    graphics.drawImage(finishImage, (int)(lapTime * (viewWidth + finishImage.getWidth() + 5) / 5000), (viewHeight / 2) + (Car.SIN_TABLE[(int)(lapTime / 20L) % 64] / 40), Graphics.RIGHT | Graphics.VCENTER);
	}
	if( rightLabel != null )
	{
	    // The softkey hint is drawn whenever a right label is set, which during the race is the
	    // continue label.
	    drawSprite(graphics, (viewWidth - 2), (viewHeight - 2), Graphics.RIGHT | Graphics.BOTTOM, (byte)18);
	}

    }

}
