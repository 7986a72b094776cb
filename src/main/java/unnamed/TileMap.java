package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The level map and the camera origin. Tiles are 16 x 16 px in (x, z), z being the depth drawn downwards.
 * Everything returned or exposed is world 16.16.
 *
 * map_XX_YY_*.bin (big-endian, written by tools/makedata.py; lengths in pixels):
 *   s16 cols, s16 rows
 *   cols * rows x { u8 attr, u8 colour }         row-major; attr bit 1 = solid, bits 2 and 4 = the BossShip right and left sides;
 *                                                colour = palette index the tile is painted with
 *   s16 topBound, s16 bottomBound               walkable depth band
 *   s16 heroX, s16 heroZ                        hero start
 *   s8 music                                    GameCanvas.playMusic id
 *   u8 areaCount, areaCount x { s16 minX, s16 maxX }
 *   u8 pathCount, pathCount x { u8 n, n x { s16 x, s16 z } }
 *   s16 spawnCount, spawnCount x { s16 kind, s16 subtype, s16 x, s16 y, s16 z, s16 param, s8 path, u8 area,
 *                                  u8 n, n x { s16 kind, s16 item } }
 */
public final class TileMap {
	public int width, height;
	public int topBound, bottomBound;
	public int areaCount;
	public int[][] paths;
	public int heroX, heroZ;
	// {kind, subtype, x, y, z, param, path, area, n, k1, i1, ... kn, in}
	public int[][] spawns;
	public int music;

	private int cols, rows;
	private byte[] attr, colour;
	private int[] minX, maxX;
	private int originX, originY;

	public TileMap(ResourceFile res, int pos) {
		// map resources run from 102 in map order, the _fg files in between
		int id = 102;
		// _fg.bin entries are skipped without counting. pos counts the other files from 0. For
		// example, with pos 1, 102 plain and 103 _fg, the map is 104.
		for (int n = pos; GameData.resourcePaths[id].endsWith("_fg.bin") || n-- > 0; id++)
			;

		DataInputStream in = new DataInputStream(res.openStream(id));
		try {
			cols = in.readShort();
			rows = in.readShort();
			// cols << 20 is cols * 16 px in 16.16. For example, 40 columns is 640 px.
			width = cols << 20;
			height = rows << 20;
			attr = new byte[cols * rows];
			colour = new byte[cols * rows];
			for (int i = 0; i < attr.length; i++) {
				attr[i] = in.readByte();
				colour[i] = in.readByte();
			}

			topBound = in.readShort() << 16;
			bottomBound = in.readShort() << 16;
			heroX = in.readShort() << 16;
			heroZ = in.readShort() << 16;
			// Signed, as the format's s8. The area and entry counts are read unsigned.
			music = in.readByte();

			areaCount = in.readUnsignedByte();
			minX = new int[areaCount];
			maxX = new int[areaCount];
			for (int a = 0; a < areaCount; a++) {
				minX[a] = in.readShort() << 16;
				maxX[a] = in.readShort() << 16;
			}

			paths = new int[in.readUnsignedByte()][];
			for (int p = 0; p < paths.length; p++) {
				int[] points = new int[in.readUnsignedByte() * 2];
				for (int k = 0; k < points.length; k++)
					points[k] = in.readShort() << 16;
				paths[p] = points;
			}

			spawns = new int[in.readShort()][];
			for (int s = 0; s < spawns.length; s++) {
				int kind = in.readShort();
				int subtype = in.readShort();
				int x = in.readShort() << 16;
				int y = in.readShort() << 16;
				int z = in.readShort() << 16;
				int param = in.readShort();
				// path is signed. area and n are unsigned.
				int path = in.readByte();
				int area = in.readUnsignedByte();
				int n = in.readUnsignedByte();
				int[] row = new int[9 + 2 * n];
				row[0] = kind;
				row[1] = subtype;
				row[2] = x;
				row[3] = y;
				row[4] = z;
				row[5] = param;
				row[6] = path;
				row[7] = area;
				row[8] = n;
				for (int k = 9; k < row.length; k++)
					row[k] = in.readShort();
				spawns[s] = row;
			}
			in.close();
		} catch (IOException ex) {
			throw new Error("map " + pos);
		}
	}

	// tiles outside the map repeat the edge tiles
	private boolean isSet(int c, int r, int layer) {
		c = c < 0 ? 0 : (c >= cols ? cols - 1 : c);
		r = r < 0 ? 0 : (r >= rows ? rows - 1 : r);
		return (attr[r * cols + c] & layer) != 0;
	}

	// is any tile of columns c0..c1 and rows r0..r1 in the layer?
	private boolean isSet(int c0, int r0, int c1, int r1, int layer) {
		// An empty range still tests one tile. For example, h 0 at a tile edge gives r1 = r0 - 1,
		// raised to r0.
		if (c1 < c0)
			c1 = c0;
		if (r1 < r0)
			r1 = r0;
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				if (isSet(c, r, layer))
					return true;
			}
		}
		return false;
	}

	// the vertical segment at x from z to z + h
	public boolean isBlockedX(int x, int z, int h, int layer) {
		// >> 20 turns 16.16 into a tile index. For example, 40 px (2621440) is column 2. The -1
		// keeps a segment ending on a tile edge out of the next tile: z 0, h 16 px covers row 0
		// only.
		return isSet(x >> 20, z >> 20, x >> 20, (z + h - 1) >> 20, layer);
	}

	// left face of the blocked tiles at x
	public int findRightEdge(int x, int z, int h, int layer) {
		int c = x >> 20;
		int r0 = z >> 20, r1 = (z + h - 1) >> 20;
		// The starting column itself is not tested. The walk stops at column 0, so the result is
		// never below 0.
		while (c > 0 && isSet(c - 1, r0, c - 1, r1, layer))
			c--;
		return c << 20;
	}

	// right face of the blocked tiles at x
	public int findLeftEdge(int x, int z, int h, int layer) {
		int c = x >> 20;
		int r0 = z >> 20, r1 = (z + h - 1) >> 20;
		// Stops at the last column, so the result is at most width.
		while (c < cols - 1 && isSet(c + 1, r0, c + 1, r1, layer))
			c++;
		return (c + 1) << 20;
	}

	// the horizontal segment at z from x to x + w
	public boolean isBlockedY(int x, int z, int w, int layer) {
		return isSet(x >> 20, z >> 20, (x + w - 1) >> 20, z >> 20, layer);
	}

	// top face of the blocked tiles at z
	public int findBottomEdge(int x, int z, int w, int layer) {
		int r = z >> 20;
		int c0 = x >> 20, c1 = (x + w - 1) >> 20;
		while (r > 0 && isSet(c0, r - 1, c1, r - 1, layer))
			r--;
		return r << 20;
	}

	// bottom face of the blocked tiles at z
	public int findTopEdge(int x, int z, int w, int layer) {
		int r = z >> 20;
		int c0 = x >> 20, c1 = (x + w - 1) >> 20;
		while (r < rows - 1 && isSet(c0, r + 1, c1, r + 1, layer))
			r++;
		return (r + 1) << 20;
	}

	// is the box [x0, x1) x [z, z + h) on any tile of the layer?
	public boolean hitTest(int x0, int z, int x1, int h, int layer) {
		return isSet(x0 >> 20, z >> 20, (x1 - 1) >> 20, (z + h - 1) >> 20, layer);
	}

	public int getMinX(int area) {
		return minX[area];
	}

	public int getMaxX(int area) {
		return maxX[area];
	}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}

	public void scrollTo(int x, int y) {
		originX = x;
		originY = y;
	}

	// paints the map pixels (sx, sy, w, h) at screen (dx, dy)
	public void drawRegion(Graphics g, int dx, int dy, int sx, int sy, int w, int h) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// clipRect intersects with the caller's clip, which is restored afterwards.
		g.clipRect(dx, dy, w, h);
		paintTiles(g, dx - sx, dy - sy, sx, sy, w, h);
		g.setClip(cx, cy, cw, ch);
	}

	// paints the visible part of the map at the current origin
	public void draw(Graphics g, int screenW, int screenH) {
		int x = originX >> 16, y = originY >> 16;
		// paintTiles leaves anything beyond the map unpainted, so a view past any edge is first
		// filled with palette colour 0.
		if (x < 0 || y < 0 || x + screenW > (width >> 16) || y + screenH > (height >> 16)) {
			SpriteData.setPaletteColor(g, 0);
			g.fillRect(0, 0, screenW, screenH);
		}
		paintTiles(g, -x, -y, x, y, screenW, screenH);
	}

	// map pixel (0, 0) lands on screen (ox, oy); paints the tiles covering the map pixels (px, py, w, h)
	private void paintTiles(Graphics g, int ox, int oy, int px, int py, int w, int h) {
		// paintTiles works in plain pixels, not 16.16: >> 4 gives tile indexes. The range is
		// clamped to the map.
		int c0 = Math.max(px >> 4, 0), c1 = Math.min((px + w - 1) >> 4, cols - 1);
		int r0 = Math.max(py >> 4, 0), r1 = Math.min((py + h - 1) >> 4, rows - 1);
		for (int r = r0; r <= r1; r++) {
			int c = c0;
			while (c <= c1) {
				// one fill per run of tiles of the same colour
				int k = colour[r * cols + c];
				int end = c + 1;
				// A run of tiles with the same colour is painted with one fillRect.
				while (end <= c1 && colour[r * cols + end] == k)
					end++;
				SpriteData.setPaletteColor(g, k);
				g.fillRect(ox + (c << 4), oy + (r << 4), (end - c) << 4, 16);
				c = end;
			}
		}
	}
}
