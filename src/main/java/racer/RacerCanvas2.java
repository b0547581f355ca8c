/*
 * Runs the game's front end on a full-screen canvas: an intro sequence, the menus, best times, the
 * gallery, options and a language chooser. The work happens on a worker thread running run(). In
 * the intro mode it loops through numbered animState steps; after any setState call it builds the
 * screen held in nextState while paint shows a loading line. keyPressed turns keys into game
 * actions and, depending on screenMode, either moves a selection or calls setState. paint draws
 * from the same static fields. Soft-key labels are kept by overriding addCommand and
 * removeCommand, and settings, best times and unlock flags live in the last record of a record
 * store that loadProgress creates and saveProgress overwrites.
 */
package racer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Front-end canvas (intro/menu)
public final class RacerCanvas2 extends Canvas implements Runnable {
    /**
     * Strings of the current language in resource order, filled by loadStrings; entries 37 and 38
     * are null after loading because their text lives on in helpLines and aboutLines.
     */
    static String[] labelTexts;
    /**
     * Worker thread started by setState; setState compares it with the current thread so that a
     * call made from inside run does not start a second worker.
     */
    Thread thread;

    /**
     * Keeps the intro loop in run going; step 8 clears it, and paint draws nothing for the intro
     * once it is false.
     */
    static boolean running;

    /**
     * Height in pixels of the soft-key bar; paint translates the origin to it, and the menu
     * centring and the help/about page size subtract it.
     */
    static int bottomBarHeight = 14;

    // Unused constants
    final int gapSmall = 3;
    final int gapMedium = 4;
    final int gapLarge = 5;
    final int rowHeightSmall = 6;
    final int rowHeightMedium = 8;
    final int rowHeightLarge = 9;
    final int paddingSmall = 10;
    final int paddingMedium = 11;
    final int paddingLarge = 12;

    // Current screen/state indices
    static int screenMode = 0;
    // Flag that indicates a pending transition into the new screen
    boolean transitionPending = false;

    // Cached assets
    static Image bannerImage;
    /**
     * Loaded in step -1, drawn centred during steps 1 and 2, and set to null when the fade-out
     * reaches zero.
     */
    static Image fadeImage; // intro/title cross-fade
    /**
     * Loaded once the fade reaches its cap, slides in at step 5 and out at step 8, then is set to
     * null when the intro ends.
     */
    static Image footerImage;
    /**
     * Off-screen image shared with TileMap.buffer; prepareBackground paints the backdrop into it,
     * and the menu screens copy it whole before drawing on top.
     */
    static Image backBuffer;
    /**
     * Edge tile, loaded only while the backdrop is rebuilt and set to null right after, so each
     * rebuild reloads it.
     */
    static Image tileImage;
    /**
     * When true, the next prepareBackground repaints backBuffer; while it is set, the loading
     * frame uses a plain fill instead of the buffer.
     */
    boolean backgroundDirty = true;

    // Generic animation scalar used by many screens
    static int animOffset = 0;
    // Temporary Y coordinate used by menu rendering blocks
    static int textY;
    // Intro-sequence animation state (-3..8)
    static int animState = -3;

    // Timing
    static long frameStartMillis, elapsedMillis;

    // Menu labels/state
    static String[] menuItems;
    /**
     * Meaning depends on screenMode: the highlighted row in the main menu and gallery, the track
     * shown in race setup and best times, and the first visible line in help and about.
     */
    static int selectedIndex;
    /**
     * Main-menu row that setState saves when leaving the menu and that run restores when
     * rebuilding it.
     */
    static int savedSelection;
    /**
     * Gallery row saved by setState when leaving the gallery for a picture; it is reset to 0
     * whenever the main menu is built, so the gallery opened from the menu starts at its first
     * row.
     */
    static int savedGallerySelection;
    /**
     * When true, a gallery picture ignores keys for 1500 ms after opening and then returns to the
     * main menu, stopping all players; choosing the gallery from the main menu sets it false.
     */
    static boolean showVictory = false;
    /**
     * Image shown during intro steps 6 to 8, then reused as the full-screen gallery picture; it is
     * set to null when the gallery is entered or a picture is left.
     */
    static Image pictureImage;
    static Image cachedImage;

    // Soft-key labels
    Command selectCommand;
    /**
     * The back label goes to the left soft key and selectCommand's label to the right, as decided
     * in addCommand.
     */
    Command backCommand;
    /**
     * The yes label goes on the left and noCommand's on the right; both are used by the audio
     * prompt and the exit question.
     */
    Command yesCommand;
    Command noCommand;

    // Last key translated to a game action
    static int lastKeyAction;

    // UI resources
    static Image cupIcons;
    static Image iconImage;

    // Best times per level (5 levels × 5 entries)
    static long[][] bestTimes = new long[5][5];
    /**
     * One flag per gallery entry; locked entries show labelTexts[30] and ignore FIRE. Each flag is
     * saved after its track's five times.
     */
    static boolean[] unlocked = new boolean[5];

    /**
     * Wrapped lines of string 38, with the app name and version in front, built by loadStrings.
     */
    static String[] aboutLines;
    /**
     * Wrapped lines of string 37, built by loadStrings and shown by drawScrollList.
     */
    static String[] helpLines;

    // Soft-key state (null = hidden)
    String leftLabel = null;
    /**
     * Set by addCommand; any removeCommand call clears this label and rightLabel together.
     */
    String rightLabel = null;
    /**
     * Style passed as the last drawText argument; paint sets it to 1 on the selected row and
     * alternates 0 and 1 for the blinking prompt.
     */
    int highlightFlag = 0;

    /**
     * Graphics of backBuffer, replaced by prepareBackground whenever TileMap.buffer changes.
     */
    static Graphics screenGraphics;
    /**
     * Time a gallery picture was opened, compared in keyPressed with the 1500 ms lock that applies
     * while showVictory is set.
     */
    long pictureOpenedAt = 0L;

    // UI focus state for Music/Sound toggles
    static int menuFocus = 0;
    /**
     * Number of focusable rows on the options screen; focus wraps over 0..optionCount-1, and the
     * last row is the language entry.
     */
    static int optionCount = 3;
    /**
     * Row numbers of the options; each row sits 12 px below the previous one, starting at
     * screenHeight/2 - 18.
     */
    static int musicRow = 0;
    static int soundRow = 1;
    static int effectsRow = 1;
    static int languageRow = 2;
    /**
     * Language in use, as an index into the label arrays and an offset for the string resource; -1
     * until it is chosen or read from the saved record, which makes the intro show the picker.
     */
    static int languageIndex = -1;
    /**
     * Row highlighted in a language picker; it becomes languageIndex only through loadStrings.
     */
    static int pendingLanguage = 0;

    // Image preloaded during the intro
    static Image flagImage;

    // Language strings
    static String[] languageNames = {"English", "Français", "Italiano"};

    // Language strings
    static String[] chooseLabels = {"Choose", "Choisir", "Seleziona"};
    /**
     * These arrays are indexed by languageIndex or pendingLanguage, so they must keep the same
     * length and order as languageNames.
     */
    static String[] languageLabels = {"Language", "Langue", "Lingua"};

    // Pending target state used during transitions
    int nextState;

    // Highlight colour (unused)
    final int highlightColor = 0xFFFF00;

    /**
     * Switches to full screen and sets RacerCanvas's shared layout: a 20 px HUD at the top and a
     * view filling the rest. For example, a 176×208 screen gives a 176×188 view. Because view
     * height plus HUD then equals screen height, the buffer-resize tests in run stay false until
     * that layout changes.
     */
    public RacerCanvas2() {
        setFullScreenMode(true);
        RacerCanvas.hudX = 0;
        RacerCanvas.hudY = 0;
        RacerCanvas.hudHeight = 20;
        RacerCanvas.boardX = 0;
        RacerCanvas.boardY = RacerCanvas.hudHeight;
        RacerCanvas.viewWidth = RacerCanvas.screenWidth;
        RacerCanvas.viewHeight = RacerCanvas.screenHeight - RacerCanvas.hudHeight;
    }

    /**
     * Loads the font, banner and icon images once each. Only when backgroundDirty is set does it
     * repaint backBuffer: colour 0 over the whole buffer, the backdrop colour over the screen
     * area, and a column of edge tiles at the left and right. TileMap.buffer must already exist,
     * made by createBuffer.
     */
    public final void prepareBackground() {
        if (RacerMain.fontImage == null) { RacerMain.fontImage = RacerMain.instance.loadImage(6); }
        if (bannerImage == null) { bannerImage = RacerMain.instance.loadImage(10); }
        if (iconImage == null) { iconImage = RacerMain.instance.loadImage(1); }

        if (backgroundDirty) {
            if (tileImage == null) { tileImage = RacerMain.instance.loadImage(2); }
            // Rebinds screenGraphics when TileMap holds a new buffer after createBuffer; drawing
            // through the old Graphics would miss the new image.
            if (backBuffer != TileMap.buffer) { backBuffer = TileMap.buffer; screenGraphics = backBuffer.getGraphics(); }

            // The buffer may be larger than the screen, so it is cleared in full before the
            // screen-sized fill.
            screenGraphics.setColor(0); screenGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            screenGraphics.setColor(0x50C0F0);
            screenGraphics.fillRect(0, 0, RacerCanvas.screenWidth, RacerCanvas.screenHeight);

            // The inclusive bound covers a partial last tile: with screenHeight 200 and 16 px
            // tiles, i runs from 0 to 12, and the last tile at y 192 reaches past the bottom.
            for (int i = 0; i <= RacerCanvas.screenHeight / tileImage.getHeight(); i++) {
                screenGraphics.drawImage(tileImage, 0, i * tileImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                // Right-anchored at screenWidth so the tile's right edge meets the screen edge.
                screenGraphics.drawImage(tileImage, RacerCanvas.screenWidth, i * tileImage.getHeight(), Graphics.RIGHT | Graphics.TOP);
            }

            backgroundDirty = false;
            tileImage = null;
        }
    }

    /**
     * Worker body started by setState. With screenMode 1 it runs the intro loop, one animState
     * step per pass, until running is cleared. Then, if a transition is pending, it paints the
     * loading frame, prepares assets and soft keys for nextState, stores nextState in screenMode
     * and clears transitionPending. Without a pending transition it returns after the intro.
     */
    public final void run ( ) {
        // INTRO / SPLASH ////////////////////////////////////////////////////////////
        if (screenMode == 1/*SPLASH*/) {
            // running must be true before the first repaint, because paint skips intro drawing
            // while it is false.
            running = true; repaint();
            while (running) {
                // Each pass adds its own duration to elapsedMillis at the bottom. elapsedMillis
                // therefore grows until a step acts and resets it, which produces the per-step
                // delays of 10, 33 or 750 ms.
                frameStartMillis = System.currentTimeMillis();
                switch (animState) {
                    case -3: { // initial resource probe + language picker
                        // Reads saved settings first; they may set languageIndex and so decide
                        // whether the picker is shown.
                        loadProgress();

                        RacerMain.fontImage = RacerMain.instance.loadImage(6);
                        flagImage = RacerMain.instance.loadImage(24);

                        // A saved language skips the picker. Otherwise the picker starts on the
                        // first language, with the select label shown in that language.
                        if (languageIndex >= 0) { animState = -1; }
                        else {
                            languageIndex = 0; pendingLanguage = 0;
                            selectCommand = new Command(chooseLabels[0], Command.OK, 1); addCommand(selectCommand);
                            animState = -2;
                        }
                    } break;

                    case -2: // wait for input
                        repaint();
                        // Polls every 30 ms; keyPressed moves animState to -1 on confirm.
                        try { Thread.sleep(30); } catch (InterruptedException e) { e.printStackTrace(); }
                    break;

                    case -1: { // preload logo + audio decision
                        // loadStrings uses pendingLanguage, set by the picker or by loadProgress.
                        // On IOException animState is not advanced, so the next pass tries this
                        // step again.
                        try {
                            loadStrings();

                            fadeImage = RacerMain.instance.loadImage(4);
                            // With music on, shows the yes/no prompt and waits in step 0 for
                            // keyPressed; with music off the prompt is skipped and the fade starts
                            // at once.
                            if (RacerCanvas.musicEnabled) {
                                // OK/Cancel soft keys for the audio prompt
                                yesCommand = new Command(labelTexts[1], Command.OK, 1);
                                noCommand = new Command(labelTexts[2], Command.CANCEL, 1);
                                addCommand(yesCommand);
                                addCommand(noCommand);
                                animState++;
                            }
                            else animState = 1; // skip the audio prompt

                            repaint();
                        } catch (IOException e) { }
                    } break;

                    case 0: { // idle spin
                        // Holds elapsedMillis at zero while the prompt waits, so the fade in step
                        // 1 starts from a fresh count.
                        elapsedMillis = 0L;
                        Thread.yield();
                    } break;

                    case 1: { // fade background to white
                        // At most one colour step per 10 ms; animOffset is the fill colour that
                        // paint uses in steps 1 and 2.
                        if (elapsedMillis > 10) {
                            // Starting from 0, 36 steps reach 16579836 and the 37th passes
                            // 16777215, which is clamped. The fade therefore takes at least 37
                            // passes of over 10 ms each before loading starts.
                            animOffset += 460551;
                            if (animOffset > 16777215) {
                                animOffset = 16777215;
                                repaint();

                                // Loads the remaining intro images and the track map while the
                                // screen shows the capped fade colour.
                                footerImage  = RacerMain.instance.loadImage(14);
                                pictureImage = RacerMain.instance.loadImage(8);

                                RacerCanvas.track = new TileMap();
                                // The buffer height drops the HUD height rounded down to a
                                // multiple of 8: 20 >> 3 << 3 is 16, so a 208 px screen gets a 192
                                // px buffer.
                                RacerCanvas.track.createBuffer(RacerCanvas.screenWidth,
                                        RacerCanvas.screenHeight - (RacerCanvas.hudHeight >> 3 << 3));

                                prepareBackground();

                                // frameStartMillis was taken at the start of this pass, so this
                                // measures the loading alone. The sleep pads it to 1500 ms; for
                                // example, 400 ms of loading sleeps 1100 ms.
                                elapsedMillis = System.currentTimeMillis() - frameStartMillis; // the time the loading took
                                if (elapsedMillis < 1500) {
                                    try { Thread.sleep(1500 - elapsedMillis); } catch (InterruptedException e) { /* ignore */ }
                                }

                                // Request the first music track
                                RacerMain.instance.stopAllPlayers();
                                RacerMain.instance.requestTrack(0);

                                long t0 = System.currentTimeMillis();
                                // With music on, waits until player 0 reports STARTED or 6000 ms
                                // pass; with music off the loop body never runs.
                                while (RacerCanvas.musicEnabled) {
                                    if (null != RacerMain.players[0]) {
                                        if (RacerMain.players[0].getState() == Player.STARTED) break;
                                    }
                                    if (System.currentTimeMillis() - t0 >= 6000) break; // timeout
                                    Thread.yield();
                                }

                                // Reached only once the fade is complete; earlier passes just
                                // repaint the next shade.
                                animState++;
                            }
                            repaint();
                            Thread.yield();
                            elapsedMillis = 0L;
                        }
                    } break;

                    case 2: { // fade out
                        if (elapsedMillis > 10) {
                            animOffset -= 460551;
                            // Clamped at zero; the fade image is released and the slides start
                            // with animOffset at 0.
                            if (animOffset < 0) { animOffset = 0; fadeImage = null; animState++; }
                            repaint();
                            Thread.yield();
                            elapsedMillis = 0L;
                        }
                    } break;

                    case 3: { // slide in background
                        if (elapsedMillis > 33) {
                            // Moves 300 px per second of accumulated time; a 40 ms gap moves 12
                            // px. Steps run only after more than 33 ms, so each move is at least
                            // 300 × 34 / 1000 = 10 px.
                            animOffset += 300 * elapsedMillis / 1000;
                            // Ends once the backdrop has travelled the full width; paint draws it
                            // at animOffset - screenWidth.
                            if (animOffset > RacerCanvas.screenWidth) { animState++; animOffset = 0; }
                            repaint();
                            Thread.yield();
                            elapsedMillis = 0L;
                        }
                    } break;

                    case 4: { // logo slide
                        if (elapsedMillis > 33) {
                            animOffset += 300 * elapsedMillis / 1000;
                            // The banner is drawn left-anchored at screenWidth - animOffset, so it
                            // ends near its centred position, where step 5 then draws it centred.
                            if (animOffset > RacerCanvas.screenWidth / 2 + bannerImage.getWidth() / 2) { animState++; animOffset = 0; }
                            repaint();
                            Thread.yield();
                            elapsedMillis = 0L;
                        }
                    } break;

                    case 5: { // footer slide
                        if (elapsedMillis > 33) {
                            animOffset += 300 * elapsedMillis / 1000;
                            // The footer is right-anchored at x = animOffset, so stopping past
                            // screenWidth/2 plus half its width puts its right edge where the
                            // centred image's would be.
                            if (animOffset > RacerCanvas.screenWidth / 2 + footerImage.getWidth() / 2) { animState++; animOffset = 0; }
                            repaint();
                            Thread.yield();
                            elapsedMillis = 0L;
                        }
                    } break;

                    case 6: { // picture slide (left)
                        if (elapsedMillis > 33) {
                            animOffset += 300 * elapsedMillis / 1000;
                            // The picture's left edge, at screenWidth - animOffset, ends near
                            // screenWidth/2 - 56, the fixed x used by steps 7 and 8.
                            if (animOffset > RacerCanvas.screenWidth / 2 + 56) {
                                animState++; animOffset = 0;
                                repaint();
                                // Forces the first step-7 frame to be drawn now, before the loop
                                // waits on the 750 ms blink timer.
                                serviceRepaints();
                            }
                            repaint();
                            Thread.yield();
                            elapsedMillis = 0L;
                        }
                    } break;

                    case 7: { // press-key prompt
                        // Each 750 ms tick bumps animOffset, whose parity paint uses to alternate
                        // the prompt style; keyPressed moves on to step 8 on any key.
                        if (elapsedMillis > 750) { animOffset++; repaint(); elapsedMillis = 0L; }
                    } break;

                    case 8: { // car slide (right) → enter menu
                        if (elapsedMillis > 33) {
                            animOffset += 300 * elapsedMillis / 1000;
                            repaint();
                            // Once the footer has moved out to the right, the loop stops.
                            // setState, called here on the worker thread, only records nextState 2
                            // and marks the transition, which the code after the loop then builds.
                            if (animOffset > RacerCanvas.screenWidth / 2 + footerImage.getWidth() / 2) {
                                running = false; footerImage = null; setState(2); // game menu
                            }
                            Thread.yield();
                            elapsedMillis = 0L;
                        }
                    } break;
                }
                elapsedMillis += System.currentTimeMillis() - frameStartMillis;
            }
        }
        ///////////////////////////////////////////////////////////////////////////////

        if (transitionPending) { repaint(); serviceRepaints(); } else { return; }

        // Screen transition finalize (switch on pending browse/menu states)
        if (screenMode == 7/*GALLERY_PICTURE*/) { pictureImage = null; System.gc(); prepareBackground(); }

        // By here the loading text has been painted by the forced repaint, and a picture being
        // left has already been freed. Each case loads images and soft keys for nextState.
        switch (nextState) {
            case 2: // MAIN_MENU
                // Row order must match the FIRE switch in keyPressed: race, gallery, best times,
                // options, help, about, exit.
                menuItems = new String[] {
                        labelTexts[4], labelTexts[7],
                        labelTexts[6], labelTexts[8],
                        labelTexts[5], labelTexts[14],
                        labelTexts[9]
                };
                // Zero makes paint recompute the menu's left x from the item widths.
                animOffset = 0;
                selectCommand = new Command(labelTexts[15], Command.OK, 1); addCommand(selectCommand);
                // Restores the row last used in the main menu and makes the gallery start at its
                // first row next time.
                selectedIndex = savedSelection; savedGallerySelection = 0;

                // True when the buffer was last sized for the race view rather than the full
                // screen; the buffer is then recreated at menu size and marked for repaint.
                if (RacerCanvas.screenWidth != RacerCanvas.viewWidth
                        || RacerCanvas.screenHeight != RacerCanvas.viewHeight + RacerCanvas.hudHeight) {
                    TileMap.buffer = null; TileMap.bufferGraphics = null; backBuffer = null; System.gc();
                    RacerCanvas.track.createBuffer(RacerCanvas.screenWidth, RacerCanvas.screenHeight - (RacerCanvas.hudHeight >> 3 << 3));
                    backgroundDirty = true;
                }
                prepareBackground();
                break;

            case 3: // RACE_SETUP
                // The same five track names as best times; selectedIndex also picks the bestTimes
                // row, which has five entries.
                menuItems = new String[] { labelTexts[20], labelTexts[21], labelTexts[22], labelTexts[23], labelTexts[24] };
                if (cupIcons == null) { cupIcons = RacerMain.instance.loadImage(7); }
                if (RacerCanvas.panelSheet == null) { RacerCanvas.panelSheet = RacerMain.instance.loadImage(15); }
                selectedIndex = 0;
                selectCommand = new Command(labelTexts[52], Command.OK, 1); addCommand(selectCommand);
                backCommand = new Command(labelTexts[16], Command.CANCEL, 1); addCommand(backCommand);
                break;

            case 4: // HELP
                selectedIndex = 0;
                backCommand = new Command(labelTexts[16], Command.CANCEL, 1); addCommand(backCommand);
                break;

            case 5: // BEST_TIMES
                menuItems = new String[] { labelTexts[20], labelTexts[21], labelTexts[22], labelTexts[23], labelTexts[24] };
                selectedIndex = 0;
                backCommand = new Command(labelTexts[16], Command.CANCEL, 1); addCommand(backCommand);
                break;

            case 6: // GALLERY
                pictureImage = null; animOffset = 0;
                menuItems = new String[] { labelTexts[25], labelTexts[26], labelTexts[27], labelTexts[28], labelTexts[29] };
                selectCommand = new Command(labelTexts[15], Command.OK, 1); addCommand(selectCommand);
                backCommand = new Command(labelTexts[16], Command.CANCEL, 1); addCommand(backCommand);
                repaint(); prepareBackground(); selectedIndex = savedGallerySelection;
                break;

            case 7: // GALLERY_PICTURE
                // Entries 0..4 map to images 16..20 by adding selectedIndex, so the gallery list
                // and the image set must stay in step.
                pictureImage = RacerMain.instance.loadImage(16 + selectedIndex);
                backCommand = new Command(labelTexts[16], Command.CANCEL, 1); addCommand(backCommand);
                // Start of the 1500 ms key lock that applies when showVictory is set.
                pictureOpenedAt = System.currentTimeMillis();
                break;

            case 8: // UNLOAD + TRANSITION TO GAME
                // Stops audio and releases the menu images and commands before switching to the
                // race screen.
                RacerMain.instance.stopAllPlayers();

                tileImage = null; pictureImage = null; cupIcons = null; iconImage = null; bannerImage = null;
                backCommand = null; selectCommand = null; thread = null; cachedImage = null;

                // The race tile set is loaded only if TileMap has none yet.
                if (TileMap.tileSet == null) { RacerCanvas.track.setTileSet(RacerMain.instance.loadImage(13)); }

                // When the view differs from the full screen, the buffer is recreated at the view
                // size.
                if (RacerCanvas.screenWidth != RacerCanvas.viewWidth
                        || RacerCanvas.screenHeight != RacerCanvas.viewHeight + RacerCanvas.hudHeight) {
                    TileMap.buffer = null; TileMap.bufferGraphics = null; backBuffer = null; System.gc();
                    RacerCanvas.track.createBuffer(RacerCanvas.viewWidth, RacerCanvas.viewHeight);
                }

                // Makes the next prepareBackground call repaint the buffer.
                backgroundDirty = true;
                RacerMain.instance.switchScreen(3 /* RACE */);
                break;

            case 9: // ABOUT
                selectedIndex = 0;
                backCommand = new Command(labelTexts[16], Command.CANCEL, 1); addCommand(backCommand);
                break;

            case 10: // EXIT_CONFIRM
                yesCommand = new Command(labelTexts[1], Command.OK, 1); addCommand(yesCommand);
                noCommand = new Command(labelTexts[2], Command.CANCEL, 1); addCommand(noCommand);
                break;

            case 11: // OPTIONS
                // The select label follows the language in use rather than labelTexts.
                selectCommand = new Command(chooseLabels[languageIndex], Command.OK, 1); addCommand(selectCommand);
                backCommand = new Command(labelTexts[16], Command.CANCEL, 1); addCommand(backCommand);
                // Options open with focus on row 0.
                menuFocus = 0;
                break;

            case 12: // CHOOSE_LANGUAGE
                // The chooser starts on the language in use.
                pendingLanguage = languageIndex;
                selectCommand = new Command(chooseLabels[languageIndex], Command.OK, 1); addCommand(selectCommand);
                backCommand = new Command(labelTexts[16], Command.CANCEL, 1); addCommand(backCommand);
                break;
        }

        // keyPressed ignores keys while transitionPending is set, so it acts on the new screen
        // only from here on.
        screenMode = nextState;
        transitionPending = false;
        repaint();
    }

    /**
     * Draws according to screenMode. While a transition is pending it shows only the loading text,
     * over backBuffer or a plain fill if the backdrop needs repainting. Otherwise it draws the
     * intro step, the gallery picture or a menu screen over backBuffer, then the soft-key bar
     * except on the picture.
     */
    public final void paint(Graphics g) {
        if (transitionPending) {
            if (!backgroundDirty) { g.drawImage(backBuffer, 0, 0, 0); }
            else { g.setColor(0x50C0F0); g.fillRect(0, 0, RacerCanvas.screenWidth, RacerCanvas.screenHeight); }

            RacerMain.drawText(g, labelTexts[19],
                    RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER, 0);
            return;
        }

        // SPLASH animation paints
        if (screenMode == 1/*SPLASH*/) {
            // Nothing is drawn after the intro loop ends, so the last frame stays until the
            // loading frame replaces it.
            if (!running) return;

            // Steps -3 to 0 draw on colour 0: the picker at -2 and the audio question,
            // labelTexts[0], at 0.
            if (animState <= 0) {
                g.setColor(0); g.fillRect(0, 0, RacerCanvas.screenWidth, RacerCanvas.screenHeight);
                if (animState == -2) { drawLanguageMenu(g); }
                if (animState == 0) { RacerMain.drawText(g, labelTexts[0], RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER, 1); }

            } else if (animState < 3) {
                // animOffset holds the fade colour, so steps 1 and 2 fill with a value rising to
                // 16777215 and falling back to 0.
                g.setColor(animOffset); g.fillRect(0, 0, RacerCanvas.screenWidth, RacerCanvas.screenHeight);
                if (fadeImage != null) { g.drawImage(fadeImage, RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER); }

            } else if (animState == 3) {
                // The fill covers what the backdrop has not yet reached; the backdrop's right edge
                // sits at x = animOffset.
                g.setColor(0); g.fillRect(animOffset, 0, RacerCanvas.screenWidth - animOffset, RacerCanvas.screenHeight);
                g.drawImage(backBuffer, -RacerCanvas.screenWidth + animOffset, 0, Graphics.LEFT | Graphics.TOP);

            } else if (animState == 4) {
                g.drawImage(backBuffer, 0, 0, 0);
                // The banner enters from the right; from step 5 on it is drawn centred at the same
                // y.
                g.drawImage(bannerImage, RacerCanvas.screenWidth - animOffset, RacerCanvas.screenHeight / 4 - 2, Graphics.LEFT | Graphics.VCENTER);

            } else if (animState == 5) {
                g.drawImage(backBuffer, 0, 0, 0);
                // Right-anchored at animOffset, so the footer enters from the left.
                g.drawImage(footerImage, animOffset, 3 * RacerCanvas.screenHeight / 4, Graphics.RIGHT | Graphics.VCENTER);
                g.drawImage(bannerImage, RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 4 - 2, Graphics.VCENTER | Graphics.HCENTER);

            } else if (animState == 6) {
                g.drawImage(backBuffer, 0, 0, 0);
                g.drawImage(footerImage, RacerCanvas.screenWidth / 2, 3 * RacerCanvas.screenHeight / 4, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(bannerImage, RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 4 - 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(pictureImage, RacerCanvas.screenWidth - animOffset, 3 * RacerCanvas.screenHeight / 4, Graphics.LEFT | Graphics.VCENTER);

            } else if (animState == 7) {
                g.drawImage(backBuffer, 0, 0, 0);
                g.drawImage(footerImage, RacerCanvas.screenWidth / 2, 3 * RacerCanvas.screenHeight / 4, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(bannerImage, RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 4 - 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(pictureImage, RacerCanvas.screenWidth / 2 - 56, 3 * RacerCanvas.screenHeight / 4, Graphics.LEFT | Graphics.VCENTER);

                // Odd ticks draw the prompt in style 1 and even ticks in style 0, so it blinks
                // every 750 ms.
                highlightFlag = (animOffset % 2 == 0) ? 0 : 1;
                RacerMain.drawText(g, labelTexts[3],
                        RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight - 10,
                        Graphics.BOTTOM | Graphics.HCENTER, highlightFlag);

            } else if (animState == 8) {
                g.drawImage(backBuffer, 0, 0, 0);
                // The footer exits to the right and the picture to the left as animOffset grows.
                g.drawImage(footerImage, RacerCanvas.screenWidth / 2 + animOffset, 3 * RacerCanvas.screenHeight / 4, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(bannerImage, RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 4 - 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(pictureImage, RacerCanvas.screenWidth / 2 - 56 - animOffset, 3 * RacerCanvas.screenHeight / 4, Graphics.LEFT | Graphics.VCENTER);
            }

        } else if (screenMode == 7) {
            // The gallery picture is drawn at the origin, with no backdrop and no soft-key bar.
            g.drawImage(pictureImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        } else { // MENUS
            g.drawImage(backBuffer, 0, 0, 0);

            if (screenMode == 2 || screenMode == 6) {
                g.drawImage(bannerImage, RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 4 - 2, Graphics.VCENTER | Graphics.HCENTER);

                // Computed once per menu entry, since run zeroes animOffset. Each row is indented
                // 5 px more than the one above, and characters count as 6 px, so the widest row
                // end i*5 + length*6 sets the block width, and the block is centred. For example,
                // a width of 90 on a 176 px screen gives a left x of 43.
                if (animOffset == 0) {
                    for (int i = 0; i < menuItems.length; i++) {
                        if (i * 5 + menuItems[i].length() * 6 > animOffset) { animOffset = i * 5 + menuItems[i].length() * 6; }
                    }
                    animOffset = RacerCanvas.screenWidth / 2 - animOffset / 2;
                }

                // Centres the list between the banner's lower edge (screenHeight/4 - 2 plus half
                // the banner height) and the soft-key bar, at 10 px per row. With screenHeight
                // 208, a 40 px banner and 7 rows: (194 + 20 + 50) / 2 - 35 = 97.
                textY = (RacerCanvas.screenHeight - bottomBarHeight
                        + bannerImage.getHeight() / 2 + (RacerCanvas.screenHeight / 4 - 2)) / 2
                        - menuItems.length * 10 / 2;

                for (int i = 0; i < menuItems.length; i++) {
                    // textBuffer is shared with RacerCanvas and wrapText, so it is cleared before
                    // each row.
                    RacerCanvas.textBuffer.delete(0, RacerCanvas.textBuffer.length());
                    if (screenMode == 2) {
                        RacerCanvas.textBuffer.append(menuItems[i]);
                    } else if (screenMode == 6) {
                        if (unlocked[i]) RacerCanvas.textBuffer.append(menuItems[i]);
                        else             RacerCanvas.textBuffer.append(labelTexts[30]);
                    }

                    if (i == selectedIndex) {
                        highlightFlag = 1;
                        // Marker sprites go 3 px left of the row and 4 px past its end, with the
                        // end estimated at 6 px per character.
                        RacerCanvas.drawSprite(g, animOffset + i * 5 - 3, textY, Graphics.RIGHT | Graphics.TOP, (byte) 2);
                        RacerCanvas.drawSprite(g, animOffset + i * 5 + RacerCanvas.textBuffer.toString().length() * 6 + 4, textY, Graphics.LEFT | Graphics.TOP, (byte) 1);
                    } else { highlightFlag = 0; }

                    RacerMain.drawText(g, RacerCanvas.textBuffer.toString(), animOffset + i * 5, textY, Graphics.LEFT | Graphics.TOP, highlightFlag);
                    // A fixed 10 px row pitch, matching the list height used for textY.
                    textY += 10;
                }

            } else if (screenMode == 3) {
                // Race setup places two sprites at 5/32 and 35/64 of the height and the track name
                // above the lower one. Two label/value rows follow at 23/32 of the height, split
                // at the centre line with labels right-aligned and values left-aligned.
                RacerCanvas.drawSprite(g, RacerCanvas.screenWidth / 2, 5 * RacerCanvas.screenHeight / 32, Graphics.HCENTER | Graphics.VCENTER, (byte) 14);
                RacerCanvas.drawSprite(g, RacerCanvas.screenWidth / 2, 35 * RacerCanvas.screenHeight / 64, Graphics.HCENTER | Graphics.VCENTER, (byte) 13);
                RacerMain.drawText(g, menuItems[selectedIndex], RacerCanvas.screenWidth / 2, 25 * RacerCanvas.screenHeight / 64, Graphics.BOTTOM | Graphics.HCENTER, 1);

                RacerMain.drawText(g, labelTexts[31], RacerCanvas.screenWidth / 2, 23 * RacerCanvas.screenHeight / 32, Graphics.RIGHT | Graphics.TOP, 1);
                RacerMain.drawText(g, "3", RacerCanvas.screenWidth / 2, 23 * RacerCanvas.screenHeight / 32, Graphics.LEFT | Graphics.TOP, 0);

                RacerMain.drawText(g, labelTexts[32], RacerCanvas.screenWidth / 2, 23 * RacerCanvas.screenHeight / 32 + 10, Graphics.RIGHT | Graphics.TOP, 1);
                // Shows slot 0 of the five stored times for the chosen track.
                RacerMain.drawText(g, RacerCanvas.formatTime(bestTimes[selectedIndex][0]), RacerCanvas.screenWidth / 2, 23 * RacerCanvas.screenHeight / 32 + 10, Graphics.LEFT | Graphics.TOP, 2);

                // Arrow sprites 21 px either side of centre go with the LEFT/RIGHT track switch in
                // keyPressed.
                RacerCanvas.drawSprite(g, RacerCanvas.screenWidth / 2 - 21, 5 * RacerCanvas.screenHeight / 32, Graphics.RIGHT | Graphics.VCENTER, (byte) 3);
                RacerCanvas.drawSprite(g, RacerCanvas.screenWidth / 2 + 21, 5 * RacerCanvas.screenHeight / 32, Graphics.LEFT | Graphics.VCENTER, (byte) 4);

            } else if (screenMode == 4 || screenMode == 9) {
                if (screenMode == 4) {
                    // Help is left-aligned at x 20 (anchor 20 is LEFT|TOP in MIDP); about is
                    // centred (17 is HCENTER|TOP). selectedIndex is the first visible line.
                    drawScrollList(g, helpLines, selectedIndex, 20, 20);
                } else {
                    drawScrollList(g, aboutLines, selectedIndex, RacerCanvas.screenWidth / 2, 17);
                }

            } else if (screenMode == 5) {
                RacerMain.drawText(g, labelTexts[33],
                        RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 2 - 45,
                        Graphics.TOP | Graphics.HCENTER, 0);

                RacerMain.drawText(g, menuItems[selectedIndex],
                        RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 2 - 35,
                        Graphics.TOP | Graphics.HCENTER, 0);

                // Lists all five stored times of the chosen track, 10 px apart.
                for (int i = 0; i < 5; i++) {
                    RacerCanvas.textBuffer.delete(0, RacerCanvas.textBuffer.length());
                    // M:SS:hh
                    RacerCanvas.textBuffer.append(bestTimes[selectedIndex][i] / 60000);
                    RacerCanvas.textBuffer.append(':');
                    // Milliseconds are shown as minutes:seconds:hundredths, with the last two
                    // fields padded to two digits. For example, 125430 gives 2, 05 and 43, so
                    // 2:05:43.
                    if (bestTimes[selectedIndex][i] / 1000 % 60 < 10) RacerCanvas.textBuffer.append('0');
                    RacerCanvas.textBuffer.append(bestTimes[selectedIndex][i] / 1000 % 60);
                    RacerCanvas.textBuffer.append(':');
                    if (bestTimes[selectedIndex][i] / 10 % 100 < 10) RacerCanvas.textBuffer.append('0');
                    RacerCanvas.textBuffer.append(bestTimes[selectedIndex][i] / 10 % 100);
                    RacerMain.drawText(g, RacerCanvas.textBuffer.toString(),
                            RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 2 - 20 + i * 10,
                            Graphics.TOP | Graphics.HCENTER, 0);
                }

                // Arrows 40 px either side of centre, at the title's height, go with the
                // LEFT/RIGHT track switch.
                RacerCanvas.drawSprite(g, RacerCanvas.screenWidth / 2 - 40, RacerCanvas.screenHeight / 2 - 40 + 2,
                        Graphics.RIGHT | Graphics.VCENTER, (byte) 3);
                RacerCanvas.drawSprite(g, RacerCanvas.screenWidth / 2 + 40, RacerCanvas.screenHeight / 2 - 40 + 2,
                        Graphics.LEFT | Graphics.VCENTER, (byte) 4);

            } else if (screenMode == 10) {
                // The exit question is drawn over two lines; the answer comes from the yes/no soft
                // keys.
                RacerMain.drawText(g, labelTexts[46],
                        RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 2 - 10 - 1,
                        Graphics.TOP | Graphics.HCENTER, 0);
                RacerMain.drawText(g, labelTexts[47],
                        RacerCanvas.screenWidth / 2, RacerCanvas.screenHeight / 2,
                        Graphics.TOP | Graphics.HCENTER, 0);

            } else if (screenMode == 11) {
                drawOptionBoxes(g);

            } else if (screenMode == 12) {
                drawLanguageMenu(g);
            }
        }

        if (screenMode != 7) {
            // Soft keys are drawn in bar-local coordinates, y 0 to bottomBarHeight; the origin is
            // moved back afterwards.
            g.translate(0, RacerCanvas.screenHeight - bottomBarHeight); // move origin to the soft-key bar

            drawSoftKeys(g);

            g.translate(0, -(RacerCanvas.screenHeight - bottomBarHeight)); // restore
        }
    }

    /**
     * Draws three language rows, 12 px apart from screenHeight/2 - 18. Each row has sprite 24 +
     * row right-aligned at a third of the width and the name just right of it, and the row equal
     * to pendingLanguage uses style 1. Both the intro picker and the chooser screen use it.
     */
    public static void drawLanguageMenu(Graphics g) {
        int row = 0;

        for (row = 0; row < 3; row++) {
            // The sprite's vertical centre is placed 4 px below the text's top.
            RacerCanvas.drawSprite(g, RacerCanvas.screenWidth / 3, RacerCanvas.screenHeight / 2  - 18+ row * 12 + 5 - 1,
                    Graphics.RIGHT | Graphics.VCENTER, (byte) (24 + row));

            int highlight = 0;
            if (row == pendingLanguage) { highlight = 1; }

            RacerMain.drawText(g, languageNames[row],
                    RacerCanvas.screenWidth / 3 + 5, RacerCanvas.screenHeight / 2 - 18 + row * 12,
                    Graphics.LEFT | Graphics.TOP, highlight);
        }
    }

    /**
     * Draws the music and sound checkboxes with their labels and, while this canvas is the current
     * one, the language entry on languageRow. Each box is drawn twice: a colour-0 copy offset 1 px
     * right and down, then the box in 0xFFFFFF, or 0xF0D050 when focused. A 4×4 fill inside marks
     * an option that is on.
     */
    public static void drawOptionBoxes(Graphics g) {
        // Draw Music checkbox
        g.setColor(0);
        g.drawRect(RacerCanvas.screenWidth / 3 - 6 + 1, RacerCanvas.screenHeight / 2 - 18 + (musicRow) * 12 + 1, 7, 7);

        if (RacerCanvas.musicEnabled) {
            g.fillRect(RacerCanvas.screenWidth / 3 - 6 + 3, RacerCanvas.screenHeight / 2 - 18 + (musicRow) * 12 + 3, 4, 4);
        }

        // Draw Sound checkbox
        g.drawRect(RacerCanvas.screenWidth / 3 - 6 + 1, RacerCanvas.screenHeight / 2  - 18+ (soundRow) * 12 + 1, 7, 7);

        if (RacerCanvas.soundEnabled) {
            g.fillRect(RacerCanvas.screenWidth / 3 - 6 + 3, RacerCanvas.screenHeight / 2 - 18 + (soundRow) * 12 + 3, 4, 4);
        }

        // Highlight box when focused
        g.setColor(0xFFFFFF);
        if (menuFocus == 0) g.setColor(0xF0D050);
        g.drawRect(RacerCanvas.screenWidth / 3 - 6, RacerCanvas.screenHeight / 2 - 18 + (musicRow) * 12, 7, 7);

        if (RacerCanvas.musicEnabled) {
            g.fillRect(RacerCanvas.screenWidth / 3 - 6 + 2, RacerCanvas.screenHeight / 2 - 18 + (musicRow) * 12 + 2, 4, 4);
        }

        g.setColor(0xFFFFFF);
        if (menuFocus == 1) g.setColor(0xF0D050);
        g.drawRect(RacerCanvas.screenWidth / 3 - 6, RacerCanvas.screenHeight / 2 - 18 + (soundRow) * 12, 7, 7);

        if (RacerCanvas.soundEnabled) {
            g.fillRect(RacerCanvas.screenWidth / 3 - 6 + 2, RacerCanvas.screenHeight / 2 - 18 + (soundRow) * 12 + 2, 4, 4);
        }

        // Draw option labels
        int highlight = 0;
        if (menuFocus == 0) { highlight = 1; }
        RacerMain.drawText(g, labelTexts[11],
                RacerCanvas.screenWidth / 3 + 5, RacerCanvas.screenHeight / 2 - 18 + (musicRow) * 12,
                Graphics.LEFT | Graphics.TOP, highlight);

        highlight = 0;
        if (menuFocus == 1) { highlight = 1; }
        RacerMain.drawText(g, labelTexts[12],
                RacerCanvas.screenWidth / 3 + 5, RacerCanvas.screenHeight / 2 - 18 + (soundRow) * 12,
                Graphics.LEFT | Graphics.TOP, highlight);

        if (RacerMain.currentCanvas instanceof RacerCanvas2) {
            highlight = 0;
            // The language entry is the last focus index, optionCount - 1, and its label comes
            // from languageLabels in the language in use.
            if (menuFocus == optionCount-1) { highlight = 1; }
            RacerMain.drawText(g, languageLabels[languageIndex],
                    RacerCanvas.screenWidth / 3 + 5, RacerCanvas.screenHeight / 2 - 18 + (languageRow) * 12,
                    Graphics.LEFT | Graphics.TOP, highlight);
        }
    }

    /**
     * Ignores keys during a transition. Otherwise maps the key to lastKeyAction: -7 and -5 become
     * FIRE, -6 becomes 0 so that later code checks -6 itself, and other keys take their game
     * action. In most screens -6 acts as back or yes and FIRE as select or no, matching the left
     * and right labels placed by addCommand.
     */
    public final void keyPressed(int keyCode) {
        // Normalise key input → lastKeyAction (game, menu scroll)
        if (transitionPending) { return; } else {
            if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
                if (keyCode == -7 || keyCode == -5) { lastKeyAction = FIRE; }
                else { lastKeyAction = 0; }
            } else {
                lastKeyAction = getGameAction(keyCode);
                // RacerMain's configured direction keys override whatever getGameAction returned.
                if (keyCode == RacerMain.leftKey) { lastKeyAction = LEFT; }
                else if (keyCode == RacerMain.rightKey) { lastKeyAction = RIGHT; }
                else if (keyCode == RacerMain.upKey) { lastKeyAction = UP; }
                else if (keyCode == RacerMain.downKey) { lastKeyAction = DOWN; }
            }

        }

        if (screenMode == 1/*SPLASH*/) {
            // Intro picker: UP and DOWN wrap over the languages, re-adding the select command so
            // its label follows the highlighted language. FIRE or -6 confirms, which lets run load
            // the strings in step -1.
            if (animState == -2) {
                // Language selector navigation
                if (lastKeyAction == DOWN) {
                    // Pre-increment then modulo wraps: from 2, DOWN gives 3 % 3 = 0.
                    pendingLanguage = ++pendingLanguage % languageNames.length;
                    removeCommand(selectCommand);
                    selectCommand = new Command(chooseLabels[pendingLanguage], Command.OK, 1);
                    addCommand(selectCommand);
                } else if (lastKeyAction == UP) {
                    if (--pendingLanguage < 0) pendingLanguage = languageNames.length - 1;
                    removeCommand(selectCommand);
                    selectCommand = new Command(chooseLabels[pendingLanguage], Command.OK, 1);
                    addCommand(selectCommand);
                }
                if (lastKeyAction == FIRE || keyCode == -6) {
                    removeCommand(selectCommand);
                    animState++;
                }

            } else if (animState == 0) {
                // Audio choice via softkeys
                if (keyCode == -6 /*SELECT*/ || keyCode == -7/*DESELECT*/) {
                    // Removes both prompt commands. -6 turns music on and prepares players 3 and
                    // 0; -7 turns it off. The choice is saved, step 1 starts, and track 3 is
                    // requested.
                    removeCommand(yesCommand); removeCommand(noCommand);

                    // OK or Cancel determines whether music is enabled
                    if (keyCode == -6) {
                        RacerCanvas.musicEnabled = true;
                        RacerMain.instance.preparePlayer(3);
                        RacerMain.instance.preparePlayer(0);
                    } else {
                        RacerCanvas.musicEnabled = false;
                    }

                    saveProgress();
                    animState++; repaint();
                    RacerMain.instance.requestTrack(3);
                }
            }

            // At the blinking prompt any key starts the exit slide, with the offset and timer
            // reset.
            if (animState == 7) { animState++; elapsedMillis = 0L; animOffset = 0; }
            return;
        }

        // The main menu and gallery share UP/DOWN wrapping over menuItems. FIRE opens the chosen
        // screen; in the gallery only an unlocked entry opens.
        if (screenMode == 2 /*MAIN_MENU*/ || screenMode == 6/*GALLERY*/) {
            if (lastKeyAction == FIRE) {
                if (screenMode == 2/*MAIN_MENU*/) {
                    switch (selectedIndex) {
                        case 0: setState(3); break; // RACE_SETUP
                        case 1: showVictory = false; setState(6); break; // GALLERY
                        case 2: setState(5); break; // BEST_TIMES
                        case 3: setState(11); break; // OPTIONS
                        case 4: setState(4);  break; // HELP
                        case 5: setState(9);  break; // ABOUT
                        case 6: setState(10); break; // EXIT_CONFIRM
                    }
                } else if (screenMode == 6/*GALLERY*/) {
                    if (unlocked[selectedIndex]) setState(7); // GALLERY_PICTURE
                }
            } else {
                if (screenMode == 6/*GALLERY*/) {
                    // -6 leaves the gallery; lastKeyAction is 0 for -6, so the list does not move
                    // as well.
                    if (keyCode == -6) setState(2); // SELECT → back to MAIN_MENU
                }
                // On the last of 7 rows, DOWN gives 7 % 7 = 0; UP on row 0 gives 6.
                if      (lastKeyAction == DOWN) { selectedIndex = ++selectedIndex % menuItems.length; }
                else if (lastKeyAction == UP) { if (--selectedIndex < 0) { selectedIndex = menuItems.length - 1; } }
                repaint();
            }

        } else if (screenMode == 3/*RACE_SETUP*/ || screenMode == 5/*BEST_TIMES*/) {
            // -6 leaves both screens for the main menu; FIRE starts the race from setup (state 8)
            // or closes best times.
            if (keyCode == -6) {
                setState(2); // SELECT → MAIN_MENU
            } else if (lastKeyAction == FIRE) {
                if (screenMode == 3)      setState(8); // UNLOAD → GAME
                else if (screenMode == 5) setState(2);  // → MAIN_MENU
            } else {
                // LEFT and RIGHT cycle through the five tracks with wrap-around.
                if (lastKeyAction == RIGHT) { selectedIndex = ++selectedIndex % menuItems.length; }
                else if (lastKeyAction == LEFT) { if (--selectedIndex < 0) { selectedIndex = menuItems.length - 1; } }

                if (screenMode == 3/*RACE_SETUP*/) {
                }
                repaint();
            }

        } else if (screenMode == 4/*HELP*/ || screenMode == 9/*ABOUT*/) {
            if (keyCode == -6 /*back*/ || lastKeyAction == FIRE) {
                setState(2); // MAIN_MENU
            } else {
                if (lastKeyAction == DOWN) {
                    if ((screenMode == 4 && selectedIndex < helpLines.length - animOffset) ||
                            (screenMode == 9  && selectedIndex < aboutLines.length - animOffset))
                        selectedIndex++;
                } else if (lastKeyAction == UP) {
                    // UP stops at the first line instead of wrapping.
                    if (--selectedIndex < 0) { selectedIndex = 0; }
                }
                repaint();
            }

        } else if (screenMode == 7/*GALLERY_PICTURE*/) {
            // With showVictory set, keys in the first 1500 ms after opening are ignored; without
            // it they act at once.
            if (!showVictory || System.currentTimeMillis() - pictureOpenedAt > 1500) {
                if (lastKeyAction == FIRE || keyCode == -6) {
                    if (showVictory) {
                        setState(2); // back to MAIN_MENU
                        RacerMain.instance.stopAllPlayers();
                    } else {
                        setState(6); // GALLERY
                    }
                }
            }

        } else if (screenMode == 10/*EXIT_CONFIRM*/) {
            // FIRE answers no and returns to the menu; -6 answers yes and quits.
            if (lastKeyAction == FIRE) {
                setState(2); // MAIN_MENU
            } else if (keyCode == -6) {
                RacerMain.quit();
            }

        } else if (screenMode == 11/*OPTIONS*/) {
            // -6 saves the options and returns to the main menu. FIRE toggles the focused option,
            // or opens the chooser from the language row.
            if (keyCode == -6) {
                saveProgress();
                setState(2); // MAIN_MENU
            } else if (lastKeyAction == FIRE) {
                // Toggle current option
                if (menuFocus == musicRow) {
                    RacerCanvas.musicEnabled = !RacerCanvas.musicEnabled;
                } else if (menuFocus == soundRow) {
                    RacerCanvas.soundEnabled = !RacerCanvas.soundEnabled;
                } else if (menuFocus == effectsRow) {
                    RacerCanvas.effectsEnabled = !RacerCanvas.effectsEnabled;
                } else if (menuFocus == languageRow) { // LANGUAGE
                    setState(12); // open the language chooser
                }
                // Any FIRE here while music is off stops all players.
                if (!RacerCanvas.musicEnabled) RacerMain.instance.stopAllPlayers();

            } else if (lastKeyAction == DOWN) {
                // Focus wraps over optionCount rows.
                menuFocus = ++menuFocus % optionCount;
            } else if (lastKeyAction == UP) {
                if (--menuFocus < 0) menuFocus = optionCount - 1;
            }
            repaint();

        } else if (screenMode == 12/*CHOOSE_LANGUAGE*/) {
            // removeCommand clears both soft-key labels, so backCommand is added again after the
            // new select command.
            if (lastKeyAction == DOWN) {
                pendingLanguage = ++pendingLanguage % languageNames.length;
                removeCommand(selectCommand);
                selectCommand = new Command(chooseLabels[pendingLanguage], Command.OK, 1);
                addCommand(selectCommand);
                addCommand(backCommand);
            } else if (lastKeyAction == UP) {
                if (--pendingLanguage < 0) pendingLanguage = languageNames.length - 1;
                removeCommand(selectCommand);
                selectCommand = new Command(chooseLabels[pendingLanguage], Command.OK, 1);
                addCommand(selectCommand);
                addCommand(backCommand);
            }
            if (lastKeyAction == FIRE) {
                // Strings are reloaded only when the language changed; loadStrings makes
                // pendingLanguage the language in use. -6 leaves without applying the change, and
                // the chooser resets pendingLanguage when it next opens.
                if (languageIndex != pendingLanguage) {
                    try { loadStrings(); } catch (IOException e) { e.printStackTrace(); }
                }
                setState(11); // OPTIONS
            } else if (keyCode == -6) {
                setState(11); // OPTIONS
            }
            repaint();
        }
    }

    /**
     * Makes pendingLanguage the language in use and reads its string resource at offset 25 +
     * languageIndex: a signed byte count, so at most 127 entries, followed by that many UTF
     * strings. It then builds helpLines from entry 37 and aboutLines from entry 38 prefixed with
     * the app name and version, and clears both entries.
     */
    static void loadStrings() throws IOException {
        languageIndex = pendingLanguage;

        DataInputStream dis = new DataInputStream(RacerMain.instance.openResource(25 + languageIndex));
        try {
            labelTexts = new String[dis.readByte()];
            for (int i = 0; i < labelTexts.length; i++) {
                labelTexts[i] = dis.readUTF();
            }
        } finally { dis.close(); }

        // Backslashes separate paragraphs for wrapText, so the about text starts with the app name
        // on one line, then V and the version on the next.
        labelTexts[38] = RacerMain.instance.getAppProperty("MIDlet-Name") + "\\V "
                + RacerMain.instance.getAppProperty("MIDlet-Version") + "\\" + labelTexts[38];

        helpLines = wrapText(labelTexts[37]);
        labelTexts[37] = null;

        aboutLines = wrapText(labelTexts[38]);
        labelTexts[38] = null;
    }

    /**
     * Clears all soft keys, then records nextState. From any mode other than 0 it marks a
     * transition and saves the menu or gallery row; from mode 0 it sets screenMode at once, with
     * no loading frame. A new worker thread runs run unless the caller is already the worker,
     * which is the intro loop that handles nextState after it ends.
     */
    final void setState(int state) {
        // Remove previous commands
        if (selectCommand != null) { removeCommand(selectCommand); }
        // removeCommand clears both labels for any non-null command, so these calls leave the bar
        // empty.
        if (backCommand != null) { removeCommand(backCommand); }
        if (yesCommand != null) { removeCommand(yesCommand); }
        if (noCommand != null) { removeCommand(noCommand); }

        // Remember selected option and reset memory
        System.gc();
        if (screenMode != 0) {
            transitionPending = true;

            // Remember selected option
            if      (screenMode == 2/*MAIN_MENU*/) { savedSelection        = selectedIndex; }
            else if (screenMode == 6/*GALLERY*/)   { savedGallerySelection = selectedIndex; }

        } else {
            screenMode = state;
        }
        nextState = state;

        if (thread == Thread.currentThread()) return; // the running thread picks up the transition
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Sets each track's five times to defaults rising by 20000 ms per slot, from 120000 to 200000
     * (2:00 to 3:20), locks every gallery entry and saves. The audio flags and languageIndex are
     * written as they stand.
     */
    void resetSaveData() {
        for (int c = 0; c < 5; c++) {
            for (int s = 0; s < 5; s++) {
                bestTimes[c][s] = 120000 + s * 20000;
            }
            unlocked[c] = false;
        }

        saveProgress();
    }

    /**
     * Opens the record store, creating it if needed. An empty store gets an empty first record and
     * default times. Otherwise the last record is read in the order saveProgress writes it: sound,
     * music, then for each track five longs and its unlock flag, then effects and languageIndex,
     * 212 bytes in all.
     */
    public final void loadProgress() {
        RecordStore rs = null;
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;

        try {
            rs = RecordStore.openRecordStore("Boxenluder", true);

            if (rs.getNumRecords() == 0) {
                // saveProgress opens the store without creating it and writes with setRecord, so
                // this record must exist first.
                rs.addRecord(null, 0, 0);
                resetSaveData();

            } else {
                byte[] data = rs.getRecord(rs.getNumRecords());

                if (data != null) {
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);

                    RacerCanvas.soundEnabled = dis.readBoolean();
                    RacerCanvas.musicEnabled = dis.readBoolean();

                    for (int c = 0; c < 5; c++) {
                        for (int s = 0; s < 5; s++) {
                            bestTimes[c][s] = dis.readLong();

                            // A time outside 15000 to the slot's default is replaced by that
                            // default; for example, 250000 in slot 0 becomes 120000.
                            if (bestTimes[c][s] > 120000 + s * 20000 || bestTimes[c][s] < 15000) {
                                bestTimes[c][s] = 120000 + s * 20000;
                            }
                        }
                        unlocked[c] = dis.readBoolean();
                    }

                    // A languageIndex of 0 or more read here lets the intro skip the picker.
                    RacerCanvas.effectsEnabled = dis.readBoolean();
                    languageIndex = dis.readInt();
                    pendingLanguage = languageIndex;
                }
            }
        } catch (IOException e) {
            // Short or unreadable data, including end of stream, resets times and unlocks and
            // rewrites the record; fields read before the failure keep their new values.
            resetSaveData();

        } catch (RecordStoreException e) {
            // ignored
        } finally {
            if (dis != null) { try { dis.close(); } catch (IOException e) { /* ignore */ } }
            if (rs  != null) { try { rs.closeRecordStore(); } catch (RecordStoreException e) { /* ignore */ } }

            bais = null; dis = null; rs = null;
        }
    }

    /**
     * Serialises the sound and music flags, every track's five times with its unlock flag, the
     * effects flag and languageIndex, and overwrites the last record with them. The store is
     * opened without creating it, so a RecordStoreException, including a missing store, leaves
     * nothing saved and is ignored.
     */
    public static final void saveProgress() {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeBoolean(RacerCanvas.soundEnabled);
            dos.writeBoolean(RacerCanvas.musicEnabled);

            for (int c = 0; c < 5; c++) {
                for (int s = 0; s < 5; s++) {
                    dos.writeLong(bestTimes[c][s]);
                }
                dos.writeBoolean(unlocked[c]);
            }

            dos.writeBoolean(RacerCanvas.effectsEnabled);
            dos.writeInt(languageIndex);

            byte[] data = baos.toByteArray();
            rs = RecordStore.openRecordStore("Boxenluder", false);
            // Record ids start at 1, so the record count is the id of the last record.
            rs.setRecord(rs.getNumRecords(), data, 0, data.length);

        } catch (IOException e) {
            // ignore
        } catch (RecordStoreException e) {
            // ignore
        } finally {
            try { dos.close(); } catch (IOException e) { /* ignore */ }
            if (rs != null) { try { rs.closeRecordStore(); } catch (RecordStoreException e) { /* ignore */ } }

            baos = null; dos = null; rs = null;
        }
    }

    /**
     * Passes nothing to the platform and only copies a label into the soft-key bar: select and no
     * go to the right, back and yes to the left. Matching is by reference to the current field
     * values, so a command must be stored in its field before it is added; any other command is
     * ignored.
     */
    public final void addCommand(Command cmd) {
        if (cmd == null) return;

        if      (cmd == selectCommand) { rightLabel = cmd.getLabel(); }
        else if (cmd == backCommand)   { leftLabel = cmd.getLabel(); }
        else if (cmd == yesCommand)    { leftLabel = cmd.getLabel(); }
        else if (cmd == noCommand)     { rightLabel = cmd.getLabel(); }
    }

    /**
     * Clears both labels whatever command is given, so removing one command hides the other side
     * too; only null is ignored.
     */
    public final void removeCommand(Command cmd) {
        if (cmd == null) return;
        leftLabel = null; rightLabel = null; // clear both soft keys
    }

    /**
     * Splits text into paragraphs at each backslash and fills each paragraph's words into lines
     * narrower than screenWidth - 40, counting 6 px per character plus 6 px of space per word.
     * Returns the lines of all paragraphs in order, built in the shared RacerCanvas.textBuffer.
     */
    public static final String[] wrapText(String text) {
        Vector paragraphs = new Vector();
        Vector lines = new Vector();
        Vector words = new Vector();

        // With screenWidth 176 the limit is 136 px, so a line holds at most 22 character cells
        // including one space per word: 22 × 6 = 132 is under 136, while 23 × 6 = 138 is not.
        int maxWidth = RacerCanvas.screenWidth - 40;
        int beginIndex = 0, endIndex = 0;

        // Split into paragraphs at '\'
        while (endIndex != -1) {
            endIndex = text.indexOf('\\', beginIndex);
            // Two backslashes in a row give an empty paragraph, which later becomes an empty line;
            // a trailing backslash adds no empty paragraph because of the length check below.
            if (endIndex > 0) {
                paragraphs.addElement(text.substring(beginIndex, endIndex));
                beginIndex = endIndex + 1;
            }
        }
        if (beginIndex != text.length()) {
            paragraphs.addElement(text.substring(beginIndex, text.length()));
        }

        while (0 < paragraphs.size()) {
            String paragraph = (String) paragraphs.firstElement();
            paragraphs.removeElement(paragraph);

            words.setSize(0); endIndex = 0; int wordStart = 0;
            while (endIndex != -1) {
                // Each space ends a word; two spaces in a row give an empty word that still costs
                // 6 px.
                endIndex = paragraph.indexOf(' ', wordStart);
                if (endIndex > 0) words.addElement(paragraph.substring(wordStart, endIndex));
                else              words.addElement(paragraph.substring(wordStart));
                wordStart = endIndex + 1;
            }

            int lineWidth = 0;
            RacerCanvas.textBuffer.delete(0, RacerCanvas.textBuffer.length());
            for (int w = 0; w < words.size(); w++) {
                int wordWidth = 6 * ((String) words.elementAt(w)).length();
                // A word fits while the line plus the word and its space stays under the limit.
                // Otherwise the current line is closed without its trailing space, and the word
                // starts the next line.
                if (lineWidth + wordWidth + 6 < maxWidth) {
                    lineWidth += wordWidth + 6;
                    RacerCanvas.textBuffer.append((String) (words.elementAt(w)));
                    RacerCanvas.textBuffer.append(" ");
                } else {
                    if (RacerCanvas.textBuffer.length() > 0) { RacerCanvas.textBuffer.deleteCharAt(RacerCanvas.textBuffer.length() - 1); }
                    lines.addElement(RacerCanvas.textBuffer.toString());
                    RacerCanvas.textBuffer.delete(0, RacerCanvas.textBuffer.length());
                    RacerCanvas.textBuffer.append((String) (words.elementAt(w)));
                    RacerCanvas.textBuffer.append(" ");
                    lineWidth = wordWidth + 6;
                }
            }
            // Closes the paragraph's last line. Each paragraph has at least one word, so the
            // buffer holds at least a space to remove.
            RacerCanvas.textBuffer.deleteCharAt(RacerCanvas.textBuffer.length() - 1);
            lines.addElement(RacerCanvas.textBuffer.toString());
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    // Draws the lines from startIndex on, with a scroll bar when they don't all fit
    public static final void drawScrollList(Graphics g, String[] dataArray, int startIndex, int x, int anchor) {
        // Lines are 11 px apart from y 5. The lines-per-screen count is left in animOffset, which
        // keyPressed reads to stop help and about scrolling past the last page.
        int top = 5;
        int yPos = 5;
        // For example, screenHeight 208 gives (208 - 5 - 14) / 11 = 17 lines.
        animOffset = (RacerCanvas.screenHeight - top - bottomBarHeight) / 11; // lines per screen

        for (int i = 0; i < animOffset && i + startIndex < dataArray.length; i++) {
            RacerMain.drawText(g, dataArray[i + startIndex], x, yPos, anchor, 0);
            yPos += 11;
        }

        // The bar appears only when the text is longer than one screen, and the clip is reset to
        // the whole screen before drawing it.
        if (dataArray.length > animOffset) {
            g.setClip(0, 0, RacerCanvas.screenWidth, RacerCanvas.screenHeight);

            int scrollBarHeight = animOffset * (RacerCanvas.screenHeight - top - bottomBarHeight - 2) / dataArray.length - 2;
            int scrollBarYPos   = startIndex * (RacerCanvas.screenHeight - top - bottomBarHeight - 2) / dataArray.length + top + 1;

            // Shadow
            g.setColor(0x000044);
            // The frame is drawn twice, a darker copy 1 px right and down and then the light
            // frame; the thumb is a filled bar with an outline inset by one pixel.
            g.drawRect(RacerCanvas.screenWidth - 9 + 1, top + 1, 5, RacerCanvas.screenHeight - top - bottomBarHeight - 3);

            g.setColor(0xffffff);
            g.drawRect(RacerCanvas.screenWidth - 9, top, 5, RacerCanvas.screenHeight - top - bottomBarHeight - 3);

            g.setColor(0x9E4D04);
            g.drawRect(RacerCanvas.screenWidth - 9 + 2, scrollBarYPos + 1, 3, scrollBarHeight);

            g.setColor(0xFAC017);
            g.fillRect(RacerCanvas.screenWidth - 9 + 1, scrollBarYPos, 4, scrollBarHeight + 1);
        }
    }

    /**
     * Draws the two labels in the bar, with the origin already at its top. Outside the intro each
     * label sits on a filled, outlined box (length + 1) × 6 px wide at its side; in the intro only
     * the text is drawn. For example, a 6-letter right label gets a 42 px box starting at
     * screenWidth - 42.
     */
    void drawSoftKeys(Graphics g) {
        if (rightLabel != null) {
            if (screenMode != 1 /*SPLASH*/) {
                // The clip limits the fill and outline to this box, and the label text is then
                // drawn inside it.
                g.setClip(RacerCanvas.screenWidth - (rightLabel.length() + 1) * 6, 0, (rightLabel.length() + 1) * 6 + 1, bottomBarHeight);
                g.setColor(0x50C0F0); g.fillRect(RacerCanvas.screenWidth - (rightLabel.length() + 1) * 6, 0, (rightLabel.length() + 1) * 6, bottomBarHeight);
                g.setColor(0x276077); g.drawRect(RacerCanvas.screenWidth - (rightLabel.length() + 1) * 6, 0, (rightLabel.length() + 1) * 6, bottomBarHeight);
            }
            RacerMain.drawText(g, rightLabel,
                    RacerCanvas.screenWidth - 2, bottomBarHeight - 2,
                    Graphics.RIGHT | Graphics.BOTTOM, 1);
        }

        if (leftLabel != null) {
            if (screenMode != 1 /*SPLASH*/) {
                g.setClip(0, 0, (leftLabel.length() + 1) * 6 + 1, bottomBarHeight);
                g.setColor(0x50C0F0); g.fillRect(0, 0, (leftLabel.length() + 1) * 6, bottomBarHeight);
                g.setColor(0x276077); g.drawRect(0, 0, (leftLabel.length() + 1) * 6, bottomBarHeight);
            }
            RacerMain.drawText(g, leftLabel,
                    2, bottomBarHeight - 2,
                    Graphics.LEFT | Graphics.BOTTOM, 1);
        }
    }
}
