/*
 * Unit-tests the text helpers: wrapText, splitting on backslashes and by width, and formatTime.
 */
package racer;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextTest
{
  @Test
  public void wrapTextStartsAParagraphAtEachBackslashAndKeepsLinesInsideThePage()
  {
    assertArrayEquals(new String[] {"Racer", "V 1.0.0", "Go"}, RacerCanvas2.wrapText("Racer\\V 1.0.0\\Go"));
    // 136 px for a line, 6 px a glyph and a space after each word
    assertArrayEquals(new String[] {"aaaaaaaaaa bbbbbbbbb", "cc"}, RacerCanvas2.wrapText("aaaaaaaaaa bbbbbbbbb cc"));
    // Counting the space, ten a's take 66 px. Nine b's and a space bring the line to 126 and fit;
    // eleven bring it to 138 and wrap.
    assertArrayEquals(new String[] {"aaaaaaaaaa", "bbbbbbbbbbb"}, RacerCanvas2.wrapText("aaaaaaaaaa bbbbbbbbbbb"));
    // Two backslashes in a row give an empty line.
    assertArrayEquals(new String[] {"one", "", "two"}, RacerCanvas2.wrapText("one\\\\two"));
  }

  @Test
  public void formatTimeShowsMinutesSecondsAndHundredths()
  {
    assertEquals("0'00\"00", RacerCanvas.formatTime(0));
    assertEquals("0'59\"99", RacerCanvas.formatTime(59999));
    // 83456 ms is 1 min 23.456 s, and the hundredths are cut to 45, not rounded.
    assertEquals("1'23\"45", RacerCanvas.formatTime(83456));
  }
}
