/*
 * Runs the game's MIDlet lifecycle: it creates and swaps the RacerCanvas and RacerCanvas2 screens,
 * plays music and sounds through an array of five media players, limits how often the phone
 * vibrates, loads images from resources, and draws numbers and text from a bitmap font. Audio is a
 * small state machine kept in static fields. requestTrack and preparePlayer open one player at a
 * time and park any further request in pendingPlayerIndex. playerUpdate, which receives each
 * player's events as listener, closes the finished player and then carries out the parked request.
 * startApp must run before switchScreen or vibrate, since both use the display it fetches.
 */
package racer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class RacerMain extends MIDlet implements PlayerListener
{
  static int leftKey             = 0;
  static int rightKey            = 0;
  static int upKey               = 0;
  static int downKey             = 0;
  static int leftKeyAlt          = 0;
  static int rightKeyAlt         = 0;
  
  /**
   * Set on the first startApp and cleared by quit, so a later startApp can tell a fresh start from
   * a resume.
   */
  public static RacerMain instance = null;

  public static Canvas currentCanvas = null;
  public static Display display      = null;

  static int         currentPlayerIndex = -1;  // index of the player, that is currently open
  /**
   * True while no player is being prepared or played; preparePlayer and requestTrack set it false,
   * and playerUpdate sets it true again once a player stops, ends or closes.
   */
  static boolean     playerReady        = true;
  /**
   * Holds the stream most recently handed to Manager.createPlayer in preparePlayer.
   */
  private InputStream resourceStream;
  /**
   * Slots are indexed by track number as mapped in preparePlayer: 0 to 2 and 4 are MIDI tracks,
   * and 3 is the WAV engine sound.
   */
  static Player[]    players            = new Player[5];  // holds references of all players
        
  /**
   * Track waiting to be opened once the current player has closed, or -1 if none; playerUpdate
   * consumes it.
   */
  static int         pendingPlayerIndex = -1;
  /**
   * Tells playerUpdate to start the pending track with requestTrack rather than only prefetch it
   * with preparePlayer.
   */
  static boolean     needsReload        = false;
  
  boolean            paused             = false; // playback paused with pausePlayback() and resumed with resumePlayback()    

  
  protected void startApp()
  {    
    display = Display.getDisplay(this);

    // A second call after pauseApp finds instance already set and takes the resume branch, keeping
    // the existing canvas instead of building screen 0 again.
    if (instance == null)
    {
      instance = this;

      switchScreen(0);
    }
    else
    {
      display.setCurrent(currentCanvas);  // resume application, switching to the current canvas

      if (currentCanvas instanceof RacerCanvas && ((RacerCanvas) currentCanvas).state >= 10)  // in game
      {  
        // Every player is dropped first so that preparePlayer, which skips slots that are still
        // open, really creates a new in-game player; it is only prefetched here and not started.
        stopAllPlayers();         // reload the in-game music
        preparePlayer(1);
        currentPlayerIndex = 1;
      }
      else                     // resume music in menu
        resumePlayback();
    }
  }


  protected void pauseApp()
  {
    // On a game canvas, togglePause is called and, when in game, all players are stopped outright.
    // On any other screen, only the menu music is paused, and a parked request is dropped so that
    // no later event starts it.
    if (currentCanvas instanceof RacerCanvas)
    {
      ((RacerCanvas) currentCanvas).togglePause();   // pause game

      if (((RacerCanvas) currentCanvas).state >= 10)  // in game
        stopAllPlayers();
    }
    else     
    {
      pendingPlayerIndex = -1;
      pausePlayback();
    }
  }


  protected void destroyApp( boolean unconditional )
  {
    // Clears both canvases' running flags so that their loops can end.
    RacerCanvas.running  = false;
    RacerCanvas2.running = false;
  }


  public final void switchScreen(int which)
  {
    // Asks for a collection before building a new canvas, so that the old screen's images can be
    // freed first.
    System.gc();  // garbage collect
    
    switch (which)
    {
      case 0:

        currentCanvas = new RacerCanvas2();
        ((RacerCanvas2) currentCanvas).setState(1);
        break;
        
      case 1:

        currentCanvas = new RacerCanvas2();
        ((RacerCanvas2) currentCanvas).setState(2);
        break;
        
      case 2:

        currentCanvas = new RacerCanvas2();
        ((RacerCanvas2) currentCanvas).setState(7);
        break;
        
      case 3:

        // The tile map is marked dirty before the game canvas is built, so that its first paint
        // redraws the whole map.
        TileMap.markDirty();

        currentCanvas = new RacerCanvas();

        currentCanvas.repaint();            // paint one frame before the canvas is shown
        currentCanvas.serviceRepaints();    //
        break; 
    }

    // activate new canvas

    display.setCurrent(currentCanvas);
  }
  
  
  public static void quit()
  {
    // instance is cleared last because destroyApp and notifyDestroyed are called through it.
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  
  
  
  //****************************************************************************************************
  public void stopAllPlayers()
  //****************************************************************************************************
  {
    int i;
    
    // All bookkeeping is reset first, so that after this call requestTrack takes the direct path
    // and no parked request survives.
    paused             = false;
    currentPlayerIndex = -1;
    pendingPlayerIndex = -1;
    needsReload        = false;
        
    // run through all players and close them if required
    
    for (i = 0; i < players.length; i++)
      if (players[i] != null)
        try 
        {
          // A started player is only stopped, not closed, but its slot is cleared all the same.
          // Any other player that is not yet closed is closed. The try block sits inside the loop,
          // so an exception on one player does not stop the others from being handled.
          if (players[i].getState() == Player.STARTED)
          {
            players[i].stop();
            players[i] = null;
          }
          else if (players[i].getState() != Player.CLOSED)
          {
            players[i].close();
            players[i] = null;
          }
        }
        catch (Exception ex) {}   // ignore errors when trying to stop/close player

    // always drop the engine sound (WAV) player and the title music player
    players[3] = null;
    players[0] = null;
  }
  
 
  //****************************************************************************************************
  public void requestTrack(int playerIndex)
  //****************************************************************************************************
  {
    paused             = false;
    pendingPlayerIndex = -1;
    
    if ( ! RacerCanvas.musicEnabled)
      return;

    // While a track is open, the request is only recorded. When the open player stops or closes,
    // playerUpdate sees pendingPlayerIndex with needsReload set and calls requestTrack again,
    // which then takes the direct path.
    if (currentPlayerIndex >= 0)
    {
      // close current track first via async event
      needsReload        = true;
      pendingPlayerIndex = playerIndex;
      return;
    }

    try
    {
      // A player is built only if the slot is empty or already closed, so an open player keeps its
      // position. Any failure is swallowed, including the case where preparePlayer deferred and
      // left the slot empty.
      if ( players[playerIndex] == null || ( (players[playerIndex] != null) && (players[playerIndex].getState() == Player.CLOSED) ) )
      {
        preparePlayer(playerIndex);
        needsReload = true;
      }

      players[playerIndex].start();
      // Recording the index here is what makes the next requestTrack defer, and what lets
      // pausePlayback and resumePlayback find this player.
      currentPlayerIndex = playerIndex;
      playerReady = false;
    }
    catch (final Exception ex) {}
  }


  //****************************************************************************************************
  public void preparePlayer(int trackIndex)
  //****************************************************************************************************
  {
    try
    {
      // do not prepare the next track before the open track is closed

      if ( ! playerReady)
      {
        pendingPlayerIndex = trackIndex;   // picked up in playerUpdate() when the open player
        return;                            //  reports its end
      }

        
      // Skips indices past the array and slots whose player is still open; a closed or empty slot
      // is prepared again.
      if (trackIndex >= players.length || ( (players[trackIndex] != null) && (players[trackIndex].getState() != Player.CLOSED) ) )
        return;
      
      
      switch (trackIndex)
      {
        case 0:  resourceStream = this.getClass().getResourceAsStream("/ER_Title_final.mid");
                 players[trackIndex] = Manager.createPlayer(resourceStream, "audio/midi");
                 break;
        case 1:  resourceStream = this.getClass().getResourceAsStream("/ER_Ingame_final.mid");
                 players[trackIndex] = Manager.createPlayer(resourceStream, "audio/midi");
                 // A loop count of -1 repeats the in-game track without end. playerUpdate relies
                 // on this by not closing track 1 on END_OF_MEDIA.
                 players[trackIndex].setLoopCount(-1);
                 break;
        case 2:  resourceStream = this.getClass().getResourceAsStream("/ER_End_final.mid");
                 players[trackIndex] = Manager.createPlayer(resourceStream, "audio/midi");
                 break;
                 
        case 3:  resourceStream = this.getClass().getResourceAsStream("/motor431.wav");
                 players[trackIndex] = Manager.createPlayer(resourceStream, "audio/x-wav");
                 break;

        case 4:  resourceStream = this.getClass().getResourceAsStream("/engine_start.mid");
                 players[trackIndex] = Manager.createPlayer(resourceStream, "audio/midi");         
                 break;
      }
      
      // prefetch acquires the resources before start, so that requestTrack can start playback
      // right after this call returns.
      players[trackIndex].prefetch();
      
      if (playerReady)
      {
        needsReload   = false;
        playerReady   = false;
      }

      // The listener is added so that this object's playerUpdate receives the player's STOPPED,
      // END_OF_MEDIA and CLOSED events.
      players[trackIndex].addPlayerListener(this);
    }
    catch (final Exception ex) {}
  }
  
  
  //****************************************************************************************************
  public void pausePlayback()
  //****************************************************************************************************
  {
    if (paused)
      return;

    // paused is set even when nothing is playing. It also makes playerUpdate ignore the STOPPED
    // event that this stop causes, so the player stays open for resumePlayback to start again.
    paused = true;
    if (currentPlayerIndex >= 0 && players[currentPlayerIndex] != null && RacerCanvas.musicEnabled)
      try { players[currentPlayerIndex].stop(); } catch (final MediaException e) {}
  }


  //****************************************************************************************************
  public void resumePlayback()
  //****************************************************************************************************
  {
    if ( ! RacerCanvas.musicEnabled)
      return;

    // Only a player that was paused and is still held is restarted. In every other case the flag
    // is cleared and track 1 is requested from the start.
    if (paused && currentPlayerIndex >= 0 && players[currentPlayerIndex] != null)
    {
      paused = false;
      try { players[currentPlayerIndex].start(); } catch (final MediaException e) {}
    }
    else
    {
      if (paused)
        paused = false;

      requestTrack(1);
    }
  }
  
  
  /**
   * Time of the last vibration in milliseconds; starting at 0 lets the first call through.
   */
  static long lastVibrateTime = 0;

  //****************************************************************************************************
  public static void vibrate()
  //****************************************************************************************************
  {
    // Ignores a call that comes within 250 ms of the last one. For example, with the last
    // vibration at 1000 and a call at 1200, the difference of 200 is at most 250, so nothing
    // happens. A call at 1300 vibrates and stores 1300.
    if ( ! RacerCanvas.soundEnabled || (System.currentTimeMillis() - lastVibrateTime <= 250) )
      return;
    
    lastVibrateTime = System.currentTimeMillis();
    display.vibrate(250);
  }
  

  //****************************************************************************************************
  public void playerUpdate(Player player, String event, Object eventData)
  //****************************************************************************************************
  {
    try
    {
      if (player == null)   // ignore events without a player
        return;

      if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED)  
      {
        // The player is closed when it is still open, playback is not paused, and either it
        // reported STOPPED or it is not the looping track 1. A pause stop therefore leaves the
        // player open, and a loop pass of track 1 is ignored.
        if (player.getState() != Player.CLOSED && (!paused) && ( (event == PlayerListener.STOPPED) || (player != players[1]) ) )  // loop track 1 (ingame music) endlessly
        {
          player.close();   
          playerReady        = true;
          currentPlayerIndex = -1;
          
          // if another track has to be opened in a delayed manner, start loading it now
          
          if ( (player != players[2]) && (pendingPlayerIndex >= 0) )
          {
            if (pendingPlayerIndex != -1)
              if (needsReload || pendingPlayerIndex == 2)
                requestTrack(pendingPlayerIndex);
              else
                preparePlayer(pendingPlayerIndex);
                
            pendingPlayerIndex = -1;
          }
        }
      }

      else if (event == PlayerListener.CLOSED)
      {
        // A CLOSED event, whether it comes from close() above or from the system, resets the same
        // bookkeeping, so a parked request is also served when a player is closed without reaching
        // its end.
        playerReady        = true;
        currentPlayerIndex = -1;

        // if another track has to be opened in a delayed manner, start loading it now
        
        if ( (player != players[2]) && (pendingPlayerIndex >= 0) )
        {
          if (pendingPlayerIndex != -1)
            if (needsReload || pendingPlayerIndex == 2)
              requestTrack(pendingPlayerIndex);
            else
              preparePlayer(pendingPlayerIndex);
            
            pendingPlayerIndex = -1;
        }
      }

    }
    catch (final Exception ex) {}
  }


  //****************************************************************************************************
  InputStream openResource(int which)
  //****************************************************************************************************
  {
    String fileName = "";
    // Only indices 1 to 27 are mapped to a resource name.
    switch (which)
    {
      case 1:   fileName = "/arrow.png";          break;
      case 2:   fileName = "/backtile.png";       break;
      case 3:   fileName = "/car.png";            break;
      case 4:   fileName = "/fdglogo.png";        break;
      case 5:   fileName = "/finish.png";         break;
      case 6:   fileName = "/bmpfont.png";        break;
      case 7:   fileName = "/gh.png";             break;
      case 8:   fileName = "/girl.png";           break;
      case 9:   fileName = "/light.png";          break;
      case 10:  fileName = "/racerlogo.png";      break;
      case 11:  fileName = "/ranking.png";        break;
      case 12:  fileName = "/tacho.png";          break;
      case 13:  fileName = "/tilesetNew.png";     break;
      case 14:  fileName = "/titlecar.png";       break;
      case 15:  fileName = "/tracks.png";         break;
      case 16:  fileName = "/g0.png";             break;
      case 17:  fileName = "/g1.png";             break;
      case 18:  fileName = "/g2.png";             break;
      case 19:  fileName = "/g3.png";             break;
      case 20:  fileName = "/g4.png";             break;    
      case 21:  fileName = "/larry.png";          break;
      case 22:  fileName = "/lang.dat";           break;
      case 23:  fileName = "/tracks.map";         break;
      case 24:  fileName = "/flags.png";          break;
      case 25:  fileName = "/lang_en.dat";        break;
      case 26:  fileName = "/lang_fr.dat";        break;
      case 27:  fileName = "/lang_it.dat";        break;
    }

    return this.getClass().getResourceAsStream(fileName);
  }


  //****************************************************************************************************
  Image loadImage(int which)
  //****************************************************************************************************
  {
    InputStream is   = openResource(which);   // image size is limited by the buffer size
    
    // The buffer grows with the screen height. For example, a height of 176 gives 10000 * 176 /
    // 128 = 13750 bytes, while any height of 128 or less gives 7500 bytes.
    byte[]      image_data = new byte[(RacerCanvas.screenHeight > 128) ? (10000 * RacerCanvas.screenHeight / 128) : 7500];
    int         count;

    count = 0;
    try
    {
      int read;    // a stream may hand over less than asked for in one read
      // Reading stops when the buffer is full or the stream returns no more bytes, and count then
      // holds the bytes actually read. The stream is closed in finally even if a read fails.
      while (count < image_data.length && (read = is.read(image_data, count, image_data.length - count)) > 0)
        count += read;
    }
    catch (final IOException e) { e.printStackTrace(); }
    finally { try { is.close(); } catch (final IOException e) {} }

    return Image.createImage(image_data, 0, count);
  }


  /**
   * Scratch values for drawNumber, shared by every call because they are static.
   */
  static int digitCount     = 0;     
  static int remainingValue = 0;

  //****************************************************************************************************
  public static void drawNumber(Graphics g, int value, int dx, int dy, int justify)
  //****************************************************************************************************
  {
    int i, part, j;
    
    digitCount     = 0;
    remainingValue = value;
    
    // Counts decimal digits. For example, 305 gives 30, 3 and then 0, so digitCount is 3. Zero is
    // forced to one digit, and a negative value keeps 0 digits, so nothing is drawn for it.
    while (remainingValue > 0)
    {
      remainingValue /= 10;
      digitCount++;
    }
    
    if (value == 0)
      digitCount = 1;

    int y = dy;
    int x = dx;
    
    // Glyphs are 6 by 10 pixels, so the anchor is shifted by the text size. BOTTOM lifts the text
    // by 10 and VCENTER by 5. HCENTER moves it left by half the width, so 3 digits move 18 / 2 = 9
    // pixels left, while RIGHT moves it left by the full width.
    if ((justify & Graphics.BOTTOM) != 0)
      y -= 10;
    else if ((justify & Graphics.VCENTER) != 0)
      y -= 5;    

    if ((justify & Graphics.HCENTER) != 0)
      x -= (digitCount * 6) / 2;
    else if ((justify & Graphics.RIGHT) != 0)
      x -= digitCount * 6;
    
    // Digits are drawn left to right: for the digit at position i, the value is divided by 10
    // (digitCount - i - 1) times and the last digit is taken. With 305, this gives 3, then 0, then
    // 5, drawn at x, x + 6 and x + 12 from font row 2.
    for (i = 0; i < digitCount; i++)
    {
      part = value;
      j = 0;
      while (j < (digitCount - i) - 1)
      {                                
        part /= 10;
        j++;
      }
      
      j = part % 10;
      
      if (j >= 0)
      {
        part = 2;   // font row of the digits
    
        if (part > 2)
          part -= 3;

        g.drawRegion(fontImage, j * 6, part * 10, 6, 10, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
      }

      x += 6;
    }
  }  


  /**
   * The bitmap font sheet, with 6 by 10 cells laid out as column k and row j. It must be assigned
   * before drawNumber or drawText is called.
   */
  public static Image fontImage;

  //****************************************************************************************************
  public static void drawText(Graphics g, String s, int x, int y, int justify, int style)
  //****************************************************************************************************
  {
    int i, j, k;
    char c;
    
    int _y = y;
    int _x = x;
    
    // Anchor handling matches drawNumber, but the width is taken as s.length() times 6, so every
    // character, including a blank one, takes 6 pixels.
    if ((justify & Graphics.BOTTOM) != 0)
      _y -= 10;
    else if ((justify & Graphics.VCENTER) != 0)
      _y -= 5;    

    if ((justify & Graphics.HCENTER) != 0)
      _x -= (s.length() * 6) / 2;
    else if ((justify & Graphics.RIGHT) != 0)
      _x -= s.length() * 6;
    
    for (i = 0; i < s.length(); i++)
    {
      c = s.charAt(i);

      // Letters and digits map straight to a column in their row. For example, 'c' gives row 1 and
      // column 2, which is drawn from pixel 12, 10 of the font sheet. Row 0 holds capitals, row 1
      // lower case and row 2 digits.
      if (c <= 'z' && c >= 'a')  // lower case character
      {
        j = 1;
        k = c - 'a';
      }
      else if (c <= '9' && c >= '0')  // number
      {
        j = 2;
        k = c - '0';
      }
      else if (c <= 'Z' && c >= 'A')  // upper case character
      {
        j = 0;
        k = c - 'A';
      }
      else       
      {
        j = 2;


            if (c ==  '!')  { k = 10; }         else
            if (c ==  '"')  { k = 16; }         else
            if (c ==  '#')  { k = 26; j = 0; }  else
            if (c == '\'')  { k = 15; }         else
            if (c ==  '*')  { k = 26; j = 1; }  else
            if (c ==  ',')  { k = 12; }         else
            if (c ==  '-')  { k = 25; }         else
            if (c ==  '.')  { k = 13; }         else
            if (c ==  '/')  { k = 17; }         else
            if (c ==  ':')  { k = 14; }         else
            if (c ==  '?')  { k = 11; }         else
            if (c ==  '@')  { k = 26; j = 2; }  else

            if (c == 0xA9)  { k = 26; j = 5; }  else   // ©
            if (c == 0xC4)  { k = 18; }         else   // Ä
            if (c == 0xD6)  { k = 19; }         else   // Ö
            if (c == 0xDC)  { k = 20; }         else   // Ü
            if (c == 0xDF)  { k = 24; }         else   // ß
            if (c == 0xE0)  { k = 20; }         else   // à
            if (c == 0xE1)  { k = 18; }         else   // á
            if (c == 0xE2)  { k = 19; }         else   // â
            if (c == 0xE4)  { k = 21; }         else   // ä
            if (c == 0xE7)  { k = 29; }         else   // ç
            if (c == 0xE8)  { k = 27; j = 2; }  else   // è
            if (c == 0xE9)  { k = 27; j = 0; }  else   // é
            if (c == 0xEA)  { k = 27; j = 1; }  else   // ê
            if (c == 0xEC)  { k = 24; }         else   // ì
            if (c == 0xF2)  { k = 28; j = 2; }  else   // ò
            if (c == 0xF3)  { k = 28; j = 0; }  else   // ó
            if (c == 0xF4)  { k = 28; j = 1; }  else   // ô
            if (c == 0xF6)  { k = 22; }         else   // ö
            if (c == 0xF9)  { k = 23; }         else   // ù
            if (c == 0xFA)  { k = 21; }         else   // ú
            if (c == 0xFB)  { k = 22; }         else   // û
            if (c == 0xFC)  { k = 23; }         else   // ü
                            { k = -1; }                // not in the font, leave a blank

        
        // Style 2 moves only punctuation and accented glyphs down by three rows. For example, '!'
        // is drawn from row 5 instead of row 2.
        if (style == 2)
          j += 3;                                 
      }

    
      if (k >= 0)
      {
        // Style 1 moves every glyph down by three rows, so letters and digits use rows 3 to 5. A
        // character with k = -1 draws nothing but still advances the pen by 6.
        if (style == 1)    
          j += 3;
                    
        g.drawRegion(fontImage, k * 6, j * 10, 6, 10, Sprite.TRANS_NONE, _x, _y, Graphics.LEFT | Graphics.TOP);
      }
      
      _x += 6;
    }
  }

}
