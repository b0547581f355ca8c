/*
 * Keeps the track as a static grid of 16-bit entries indexed [column][row]: the low 12 bits pick
 * an 8x8 tile from the tile set, and bits 12..15 give the type Car reads for physics and walls. An
 * off-screen buffer a little larger than the view acts as a ring, with tiles placed at their
 * position modulo its size. paint redraws only the columns and rows that camera movement exposes,
 * then copies the buffer out in four pieces to hide the wrap seam. Car draws skid marks straight
 * into this buffer through drawWrappedLine. setTileSet and createBuffer must run before paint, and
 * markDirty forces a full redraw.
 */
package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileMap
{
	public static short[][] tileMap;
	public static Image tileSet;
	public static Image buffer;
	public static Graphics bufferGraphics;
	public static int bufferCols;
	public static int bufferRows;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int firstCol;
	public static int firstRow;
	public static int lastCol;
	public static int lastRow;
	public static int tilesPerRow;
	public static int tileSetRows;

	int mapWidth;
	int mapHeight;
	/**
	 * When true, the next paint redraws the whole buffer.
	 */
	static boolean dirty = true;
	static int lineX1;
	static int lineY1;
	static int lineX2;
	static int lineY2;

	public void createBuffer(int width, int height)
	throws NullPointerException, IllegalArgumentException
	{
		// Covers the view plus two spare columns, or three when the width is not a tile multiple:
		// 176 gives 22 + 2 = 24 columns, and 170 gives 21 + 3 = 24.
		bufferCols = width % 8 == 0 ? width / 8 + 2 : width / 8 + 3;
		bufferRows = height % 8 == 0 ? height / 8 + 2 : height / 8 + 3;
		bufferWidth = bufferCols * 8;
		bufferHeight = bufferRows * 8;
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
	}

	public void setMapSize(int width, int height)
	{
		// Arguments are in tiles; mapWidth and mapHeight are stored in pixels, which Car clamps
		// positions against.
		mapWidth = width * 8;
		mapHeight = height * 8;
		firstCol = 0;
		firstRow = 0;
		lastCol = width;
		lastRow = height;
	}

	public static void markDirty()
	{
		dirty = true;
	}

	public void paint(Graphics g)
	throws NullPointerException
	{
		int startCol = RacerCanvas.cameraX / 8;
		int startRow = RacerCanvas.cameraY / 8;
		int endCol = startCol + bufferCols;
		int endRow = startRow + bufferRows;

		// The camera's tile range is cut off at the map's far edge.
		if (endCol > tileMap.length)
			endCol = tileMap.length;
		if (endRow > tileMap[0].length)
			endRow = tileMap[0].length;
		if (!dirty) {
			// When the buffer is current, only the strip between the old and new ranges is drawn:
			// moving left draws from startCol up to the old firstCol, moving right draws from the
			// old lastCol.
			if (startCol < firstCol)
				endCol = firstCol;
			else if (endCol > lastCol)
				startCol = lastCol;
		}
		else {
			// Offsetting both ends by one makes them differ from startCol and endCol, so the
			// column pass below redraws the whole range.
			firstCol = startCol + 1;
			lastCol = endCol + 1;
			dirty = false;
		}
		// redraw newly exposed columns into the wrapping buffer
		if (startCol != firstCol && endCol != lastCol) {
			for (int tileCol = startCol; tileCol < endCol; tileCol++) {
				int screenX = tileCol % bufferCols * 8;
				for (int tileRow = startRow; tileRow < endRow; tileRow++) {
					int screenY = tileRow % bufferRows * 8;
					int tileIndex = tileMap[tileCol][tileRow] & 0xfff;
					bufferGraphics.drawRegion(tileSet,
						tileIndex % tilesPerRow * 8,
						tileIndex / tilesPerRow * 8,
						8, 8, Sprite.TRANS_NONE, screenX, screenY,
						0);
				}
			}
		}
		// Columns just drawn are left out of the row pass, which covers only columns already held
		// in the buffer.
		if (startCol < firstCol) {
			startCol = endCol;
			endCol = RacerCanvas.cameraX / 8 + bufferCols;
			if (endCol > tileMap.length)
				endCol = tileMap.length;
		}
		else if (endCol > lastCol) {
			endCol = startCol;
			startCol = RacerCanvas.cameraX / 8;
		}
		if (startRow < firstRow)
			endRow = firstRow;
		else if (endRow > lastRow)
			startRow = lastRow;
		if (endCol > tileMap.length)
			endCol = tileMap.length;
		if (endRow > tileMap[0].length)
			endRow = tileMap[0].length;
		// redraw newly exposed rows into the wrapping buffer
		if (startRow != firstRow && endRow != lastRow) {
			for (int tileRow = startRow; tileRow < endRow; tileRow++) {
				int screenY = tileRow % bufferRows * 8;
				for (int tileCol = startCol; tileCol < endCol; tileCol++) {
					int screenX = tileCol % bufferCols * 8;
					int tileIndex = tileMap[tileCol][tileRow] & 0xfff;
					bufferGraphics.drawRegion(tileSet,
						tileIndex % tilesPerRow * 8,
						tileIndex / tilesPerRow * 8,
						8, 8, Sprite.TRANS_NONE, screenX, screenY,
						0);
				}
			}
		}
		// Records the range the buffer now holds, for the next call's comparison.
		firstCol = RacerCanvas.cameraX / 8;
		firstRow = RacerCanvas.cameraY / 8;
		lastCol = firstCol + bufferCols;
		lastRow = firstRow + bufferRows;
		if (lastCol > tileMap.length)
			lastCol = tileMap.length;
		if (lastRow > tileMap[0].length)
			lastRow = tileMap[0].length;
		// draw the wrapped buffer as four pieces meeting at (drawX, drawY)
		int drawX = RacerCanvas.cameraX - RacerCanvas.cameraX % 8 -
			firstCol % bufferCols * 8 + bufferWidth;
		int drawY = RacerCanvas.cameraY - RacerCanvas.cameraY % 8 -
			firstRow % bufferRows * 8 + bufferHeight;
		g.drawRegion(buffer, 0, 0, bufferWidth, bufferHeight, Sprite.TRANS_NONE,
			drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawRegion(buffer, drawX % bufferWidth, 0,
			bufferWidth - drawX % bufferWidth, bufferHeight, Sprite.TRANS_NONE,
				drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(buffer, 0, drawY % bufferHeight, bufferWidth,
			bufferHeight - drawY % bufferHeight, Sprite.TRANS_NONE,
				drawX, drawY, Graphics.TOP | Graphics.RIGHT);
		g.drawRegion(buffer, drawX % bufferWidth, drawY % bufferHeight,
			bufferWidth - drawX % bufferWidth,
			bufferHeight - drawY % bufferHeight,
			Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	}

	public void setTileSet(Image tileSet)
	throws NullPointerException, IllegalArgumentException
	{
		// Tile indexes run left to right, then down, in rows of tilesPerRow tiles.
		this.tilesPerRow = tileSet.getWidth() / 8;
		this.tileSetRows = tileSet.getHeight() / 8;
		this.tileSet = tileSet;
	}

	public static void drawWrappedLine(int x1, int y1, int x2, int y2)
	{
		// Map pixel coordinates fold into buffer coordinates by the same modulo paint uses to
		// place tiles.
		lineX1 = x1 % bufferWidth;
		lineY1 = y1 % bufferHeight;
		lineX2 = x2 % bufferWidth;
		lineY2 = y2 % bufferHeight;
		// Endpoints in different buffer periods straddle the seam, so the line is drawn twice with
		// one end moved a buffer width: x 190 to 194 with width 192 draws -2..2 and 190..194, and
		// the clip cuts off the overhang.
		if (x1 / bufferWidth != x2 / bufferWidth) {
			if (lineX2 < lineX1)
				bufferGraphics.drawLine(lineX1 - bufferWidth, lineY1,
					lineX2, lineY2);
			else
				bufferGraphics.drawLine(lineX1 + bufferWidth, lineY1,
					lineX2, lineY2);
			// and the part on the other side of the seam
			bufferGraphics.drawLine(lineX1, lineY1, lineX2 +
				(lineX2 < lineX1 ? bufferWidth : -bufferWidth), lineY2);
		}
		else if (y1 / bufferHeight != y2 / bufferHeight) {
			// The vertical seam is handled the same way, but only when the line does not also
			// cross the horizontal one.
			if (lineY2 < lineY1)
				bufferGraphics.drawLine(lineX1, lineY1 - bufferHeight,
					lineX2, lineY2);
			else
				bufferGraphics.drawLine(lineX1, lineY1 + bufferHeight,
					lineX2, lineY2);
			bufferGraphics.drawLine(lineX1, lineY1, lineX2, lineY2 +
				(lineY2 < lineY1 ? bufferHeight : -bufferHeight));
		}
		else
			bufferGraphics.drawLine(lineX1, lineY1, lineX2, lineY2);
	}
}
