/*
 * Loads a colour palette, a sprite table and per-element frame tables from a resource file into
 * static arrays, then draws animated elements built from those tables. Each element's frames are
 * runs of records in one flat short array, where a record is a type slot followed by its payload;
 * frameOffsets marks where each frame's run starts. Sprite records point into spriteTable, whose
 * entries name a slot in the image bank chosen by currentBank. loadPalette, loadSpriteTable and
 * initTables must succeed, and the needed images must be loaded, before anything is drawn. All
 * state is static and shared, including the image-swap settings and one reused remap buffer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the palette, the sprite table and the element tables, and draws
 * elements built from sprites and shapes.
 */
public final class SpriteData implements GameData {

	/**
	 * The private constructor stops instances; every member is static.
	 */
	private SpriteData() {
	}

	/**
	 * Three bytes per colour (red, green, blue), so colour i occupies bytes 3i to 3i+2.
	 */
	private static byte[] palette;

	/**
	 * Reads all of resource 25, sized by ResourceFile.getSize, into palette, and returns false on
	 * any failure. In that case palette stays allocated but may be only partly filled.
	 */
	public static final boolean loadPalette(ResourceFile resources) {
		final DataInputStream dis = new DataInputStream(resources.openStream(25));
		palette = new byte[ResourceFile.getSize(25)];
		try {
			dis.readFully(palette);
			dis.close();
		} catch (Throwable err) {
			try {
				// Closing again on failure, with close errors swallowed, still lets the method
				// report false.
				dis.close();
			} catch (Throwable e) {
			}
			return false;
		}
		return true;
	}

	public static final void setPaletteColor(final Graphics g, final int index) {
		// Example: index 4 gives o = 12, so bytes 12, 13 and 14 are used; & 255 turns a signed
		// byte such as -1 into 255.
		final int o = index * 3;
		g.setColor(palette[o] & 255, palette[o + 1] & 255, palette[o + 2] & 255);
	}

	// Five shorts per sprite: image index, x, y, width, height
	private static short[] spriteTable;

	/**
	 * Reads 1772 records of nine bytes from resource 68: an unsigned byte image slot, then four
	 * signed shorts. 8860 is 1772 times 5.
	 */
	public static final boolean loadSpriteTable(ResourceFile resources) {
		DataInputStream dis = null;
		try {
			short[] items = new short[8860];
			dis = new DataInputStream(resources.openStream(68));

			int j = 0;
			for (int i = 0; i < 1772; i++) {
				items[j + 0] = (short) dis.readUnsignedByte();
				items[j + 1] = dis.readShort();
				items[j + 2] = dis.readShort();
				items[j + 3] = dis.readShort();
				items[j + 4] = dis.readShort();
				j += 5;
			}

			// The table is replaced only after every record has been read, so a failed load leaves
			// the previous table in place.
			spriteTable = items;
			dis.close();
		} catch (Throwable err) {
			try {
				// If openStream itself failed, dis is still null; the nested catch of Throwable
				// also absorbs the resulting exception.
				dis.close();
			} catch (Throwable e) {
			}
			return false;
		}
		return true;
	}

	/**
	 * Three parallel tables indexed by element number 0 to 607: per-frame times, per-frame start
	 * index into elementData, and the flat record arrays.
	 */
	private static short[][] frameTimes, frameOffsets, elementData;

	/**
	 * Allocates fresh outer arrays, so frameTimes[0] is null and loadElements really loads;
	 * earlier tables are discarded.
	 */
	public static final boolean initTables(ResourceFile resources) {
		frameTimes = new short[608][];
		frameOffsets = new short[608][];
		elementData = new short[608][];

		return loadElements(resources);
	}

	public static final boolean loadElements(ResourceFile resources) {
		// initTables must have run, or frameTimes is null. The first pass gives element 0 an array
		// even when it has zero frames, so a later call returns here.
		if (frameTimes[0] != null)
			// Nothing to do here!
			return true;

		int i, numOffsets = (i = 0);
		DataInputStream dis = null;

		try {
			// Clear the tables
			for (i = 0; i != 608; i++) {
				frameTimes[i] = null;
				frameOffsets[i] = null;
				elementData[i] = null;
			}

			// First pass: measure the tables
			dis = new DataInputStream(resources.openStream(0));

			// The first pass only measures. Each element is a frame-count byte, then for each
			// frame a time short and a record-count byte, then each record's type byte and
			// payload. Example: a frame with a sprite (type 0) and a colour (type 10) needs 4 + 2
			// = 6 shorts.
			for (i = 0; i != 608; i++) {
				int sizeNeeded = 0;

				// # of frames
				numOffsets = dis.readUnsignedByte();
				for (int j = 0; j < numOffsets; j++) {
					dis.readShort();

					// # of elements
					int k = dis.readUnsignedByte();
					for (int e = 0; e < k; e++) {
						final int type = dis.readUnsignedByte();
						switch (type) {
						case 0:
						case 11:
							dis.readShort();
							dis.readShort();
							dis.readShort();
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
							dis.readShort();
							dis.readShort();
							dis.readShort();
							dis.readShort();
							break;
						case 7:
							dis.readShort();
							dis.readShort();
							break;
						case 10:
							dis.readByte();
							break;
						}
						// Unknown types read no payload and add no space, matching getByteCount
						// and getShortCount returning 0.
						sizeNeeded += getShortCount(type);
					}
				}

				// Now init the tables appropriately
				frameTimes[i] = new short[numOffsets];
				frameOffsets[i] = new short[numOffsets];
				elementData[i] = new short[sizeNeeded];
			}
			dis.close();

			// Second pass: load the elements
			dis = new DataInputStream(resources.openStream(0));
			for (i = 0; i != 608; i++) {
				int marker = 0;
				short[] dest = null, times = null, offsets = null;

				// Once the first pass completes, every entry is non-null, so the skipping branch
				// below runs only for an element left without tables.
				if (frameTimes[i] != null) {
					dest = elementData[i];
					times = frameTimes[i];
					offsets = frameOffsets[i];
				}

				// # of frames
				numOffsets = dis.readUnsignedByte();
				for (int j = 0; j < numOffsets; j++) {
					short frameTime = dis.readShort();
					if (times != null)
						times[j] = frameTime;

					// Each frame's start is the record index reached so far in this element's
					// array.
					if (offsets != null)
						offsets[j] = (short) marker;

					// # of elements
					int k = dis.readUnsignedByte();
					for (int e = 0; e < k; e++) {
						int type = dis.readUnsignedByte();
						if (dest != null) {
							switch (type) {
							case 0:
							case 11:
								// Sprites list the sprite number first in the file but store it in
								// slot 3, so slots 1 and 2 hold x and y like the shape records.
								dest[marker + 3] = dis.readShort();
								dest[marker + 1] = dis.readShort();
								dest[marker + 2] = dis.readShort();
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 8:
								dest[marker + 1] = dis.readShort();
								dest[marker + 2] = dis.readShort();
								dest[marker + 3] = dis.readShort();
								dest[marker + 4] = dis.readShort();
								break;
							case 7:
								dest[marker + 1] = dis.readShort();
								dest[marker + 2] = dis.readShort();
								break;
							case 10:
								dest[marker + 1] = (short) dis.readByte();
								break;
							}
						} else {
							for (int m = 0; m < getByteCount(type); m++)
								dis.readByte();
						}

						if (dest != null) {
							// The type goes in slot 0, and marker then skips the whole record.
							// Example: a rectangle written at 10 fills 10 to 14, and the next
							// record starts at 15. A type with no count leaves marker unchanged,
							// so the next record overwrites its type slot.
							dest[marker + 0] = (short) type;
							marker += getShortCount(type);
						}
					}
				}
			}
			dis.close();
		} catch (IOException ex) {
			try {
				dis.close();
			} catch (IOException e) {
			}
			return false;
		}
		return true;
	}

	/**
	 * Used only to skip unstored records; these counts must agree with the reads in the switches:
	 * 3 shorts, 4 shorts, 2 shorts or 1 byte.
	 */
	private static final int getByteCount(final int type) {
		// Calculates the number of bytes each element type takes in the file
		switch (type) {
		case 0:
		case 11:
			return 6;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
			return 8;
		case 7:
			return 4;
		case 10:
			return 1;
		}
		return 0;
	}

	/**
	 * One slot for the type plus one per stored value. The drawing loops advance by this count, so
	 * it must match how loadElements laid out each record.
	 */
	private static final int getShortCount(final int type) {
		// Calculates the number of shorts used by each element type
		switch (type) {
		case 0:
		case 11: // Sprite
			return 4;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
			return 5;
		case 7: // Marker
			return 3;
		case 10: // Color
			return 2;
		}
		return 0;
	}

	/**
	 * Returns 0 when the element has no offset table.
	 */
	private static final int getFrameStart(final int s, final int n) {
		final short[] a = frameOffsets[s];
		if (a == null)
			return 0;
		return a[n];
	}

	/**
	 * A frame ends where the next begins, or at the array end for the last frame. Example: offsets
	 * {0, 9, 14} and length 20 give frame 1 as 9 to 13 and frame 2 as 14 to 19.
	 */
	private static final int getFrameEnd(final int s, final int n) {
		final short[] a = frameOffsets[s];
		if (a == null)
			return 0;

		if (n < a.length - 1)
			return a[n + 1];
		return elementData[s].length;
	}

	/**
	 * Chooses which of the four banks every draw method reads images from.
	 */
	private static int currentBank;

	/**
	 * Four banks of 209 slots; slot i holds the image whose resource id is GameData.tileMap[i],
	 * and sprite-table entries index these slots directly.
	 */
	private static Image[][] imageBanks = new Image[4][209];

	public static final boolean loadImage(final ResourceFile resources, final int n) {
		return loadImageRemapped(resources, n, null, null, 0);
	}

	/**
	 * Finds the slot whose tileMap entry equals resource id n, and returns false if there is none.
	 * An already filled slot returns true without reloading. Index -1 checks bank 0 but stores the
	 * image in all four banks. Non-null scalarHints selects the remapped read.
	 */
	public static final boolean loadImageRemapped(final ResourceFile resources, final int n, final int[] scalarHints, final int[] itemHints, final int index) {
		int i = 0;
		for (; i < 209; i++) {
			if (n != GameData.tileMap[i])
				continue;
			break;
		}

		if (209 == i)
			return false;

		Image pfp = null;
		final Image[] bank = imageBanks[index == -1 ? 0 : index];
		if (bank[i] == null) {
			if (scalarHints != null)
				pfp = resources.readRemappedImage(n, scalarHints, itemHints);
			else
				pfp = resources.readImage(n);
			if (index == -1) {
				// Share the image across all the banks
				for (int k = 0; k < 4; k++)
					imageBanks[k][i] = pfp;
			} else
				bank[i] = pfp;

			// A null image is still stored before false is returned, so the next call tries the
			// load again.
			if (pfp == null)
				return false;
		}

		return true;
	}

	/**
	 * Clears the slot for resource n in bank i only; a copy stored in other banks by index -1
	 * stays there.
	 */
	public static final boolean unloadImage(final int n, final int i) {
		int j = 0;
		for (; j < 209; j++) {
			if (n != GameData.tileMap[j])
				continue;
			break;
		}

		if (209 == j)
			return false;

		imageBanks[i][j] = null;
		return true;
	}

	// Bit 16384 of an element index marks a horizontally mirrored element
	public static final void drawElement(final Graphics g, final int element, final int frame, final int x, final int y) {
		// A negative element draws nothing.
		if (element < 0)
			return;

		// & -16385 clears the mirror bit; for example, 16389 draws element 5 mirrored.
		if ((element & 16384) != 0)
			drawMirrored(g, element & -16385, frame, x, y);
		else
			drawNormal(g, element, frame, x, y);
	}

	/**
	 * Walks one frame's records, stepping by each record's size. Area records (type 2) and marker
	 * records (type 7) hold data and are not drawn. Sprite records go through remapSprite, which
	 * may substitute another sprite and shift it. A missing image is skipped silently. Anchor 20
	 * is TOP | LEFT.
	 */
	private static final void drawNormal(final Graphics g, final int element, final int frame, final int x, final int y) {
		final Image[] bank = imageBanks[currentBank];
		final short[] d = spriteTable, s = elementData[element];
		final int p = getFrameStart(element, frame), e = getFrameEnd(element, frame);
		for (int k = p; k < e; k += getShortCount(s[k + 0])) {
			final int type = s[k + 0];
			if (type != 0 && type != 11) {
				if (type != 2 && type != 7)
					drawShape(g, x, y, s, k);
			} else {
				final int[] n = remapSprite(s[k + 3]);
				final int img = n[0] * 5;
				final Image image = bank[d[img + 0] & 65535];
				if (image != null) {
					// The value is never passed to drawRegion, whose transform stays 0; it only
					// makes getSourceX take the region from the mirrored position in the image.
					final int transform = type == 0 ? 0 : 2;
					g.drawRegion(image, getSourceX(d[img + 1], image.getWidth(), d[img + 3], transform), d[img + 2], d[img + 3], d[img + 4], 0,
							x + s[k + 1] - n[1], y + s[k + 2] - n[2], 20);
				}
			}
		}
	}

	/**
	 * Reflects positions about x: a sprite's left edge becomes x - offset - width. Example: x 100,
	 * offset 10 and width 16 put the left edge at 74. The source choice for types 0 and 11 is
	 * swapped, and the remap shift is added instead of subtracted.
	 */
	private static final void drawMirrored(final Graphics g, final int element, final int frame, final int x, final int y) {
		final Image[] bank = imageBanks[currentBank];
		final short[] d = spriteTable, s = elementData[element];
		final int p = getFrameStart(element, frame), e = getFrameEnd(element, frame);
		for (int k = p; k < e; k += getShortCount(s[k + 0])) {
			final int type = s[k + 0];
			if (type != 0 && type != 11) {
				if (type != 2 && type != 7)
					drawShapeMirrored(g, x, y, s, k);
			} else {
				final int[] n = remapSprite(s[k + 3]);
				final int img = n[0] * 5;
				final Image image = bank[d[img + 0] & 65535];
				if (image != null) {
					final int transform = type == 0 ? 2 : 0;
					g.drawRegion(image, getSourceX(d[img + 1], image.getWidth(), d[img + 3], transform), d[img + 2], d[img + 3], d[img + 4], 0,
							x - s[k + 1] - d[img + 3] + n[1], y + s[k + 2] - n[2], 20);
				}
			}
		}
	}

	/**
	 * Draws the frame and, at marker records, another element (marker, markerFrame) offset by the
	 * marker's x and y. Sprites here are not remapped.
	 */
	public static final void drawClipped(final Graphics g, final int element, final int frame, final int marker, final int markerFrame, final int x, final int y, final boolean mirror) {
		if (element < 0)
			return;

		if ((element & 16384) != 0)
			drawClippedMirrored(g, element & -16385, frame, marker, markerFrame, x, y, mirror);
		else
			drawClippedNormal(g, element, frame, marker, markerFrame, x, y, mirror);
	}

	private static final void drawClippedNormal(final Graphics g, final int element, final int frame, final int marker, final int markerFrame, final int x, final int y, final boolean mirror) {
		boolean noMore = false;
		final Image[] bank = imageBanks[currentBank];
		final short[] d = spriteTable, s = elementData[element];
		final int p = getFrameStart(element, frame), e = getFrameEnd(element, frame);
		for (int k = p; k < e; k += getShortCount(s[k + 0])) {
			final int type = s[k + 0];
			if (type != 0 && type != 11) {
				if (type == 7 && !noMore) {
					// Draw the attached element at the marker
					drawElement(g, marker, markerFrame, x + s[k + 1], y + s[k + 2]);
					// With mirror true, only the first marker gets the attached element; with
					// false, every marker does.
					noMore = mirror;
				} else if (type != 2) {
					drawShape(g, x, y, s, k);
				}
			} else {
				final int n = s[k + 3] * 5;
				final Image image = bank[d[n + 0] & 65535];
				if (image != null) {
					final int transform = type == 0 ? 0 : 2;
					g.drawRegion(image, getSourceX(d[n + 1], image.getWidth(), d[n + 3], transform), d[n + 2], d[n + 3], d[n + 4], 0,
							x + s[k + 1], y + s[k + 2], 20);
				}
			}
		}
	}

	/**
	 * The attached element's mirroring is inverted together with this one: a mirrored attachment
	 * draws normally, its x offset is negated, and a negative marker draws nothing.
	 */
	private static final void drawClippedMirrored(final Graphics g, final int element, final int frame, final int marker, final int markerFrame, final int x, final int y, final boolean mirror) {
		final Image[] bank = imageBanks[currentBank];
		final short[] d = spriteTable;
		boolean noMore = false;
		final short[] s = elementData[element];
		final int p = getFrameStart(element, frame), e = getFrameEnd(element, frame);
		for (int k = p; k < e; k += getShortCount(s[k + 0])) {
			final int type = s[k + 0];
			if (type != 0 && type != 11) {
				if (type == 7 && !noMore && marker >= 0) {
					// The attached element is mirrored along with this one
					if ((marker & 16384) != 0)
						drawNormal(g, marker & -16385, markerFrame, x - s[k + 1], y + s[k + 2]);
					else
						drawMirrored(g, marker, markerFrame, x - s[k + 1], y + s[k + 2]);
					noMore = mirror;
				} else if (type != 2 && type != 7) {
					drawShapeMirrored(g, x, y, s, k);
				}
			} else {
				final int n = s[k + 3] * 5;
				final Image image = bank[d[n + 0] & 65535];
				if (image != null) {
					final int transform = type == 0 ? 2 : 0;
					g.drawRegion(image, getSourceX(d[n + 1], image.getWidth(), d[n + 3], transform), d[n + 2], d[n + 3], d[n + 4], 0,
							x - s[k + 1] - d[n + 3], y + s[k + 2], 20);
				}
			}
		}
	}

	/**
	 * Example: image width 64, x 8 and w 16 give 8 + (32 - 8) * 2 - 16 = 40, so the region 40 to
	 * 55 mirrors 8 to 23.
	 */
	private static final int getSourceX(final int x, final int width, final int w, final int type) {
		if (type == 2)
			// Mirror the source region around the image's vertical centre
			return x + (((width >> 1) - x) << 1) - w;
		return x;
	}

	/**
	 * Outline shapes pass w - 1 and h - 1 because MIDP outlines cover one extra pixel, so an
	 * outline covers the same w by h area as a fill. Type 10 changes the Graphics colour used by
	 * every later shape and primitive; other types draw nothing.
	 */
	private static final void drawShape(final Graphics g, final int x, final int y, final short[] s, final int k) {
		final short type = s[k + 0];
		switch (type) {
		case 3:
		case 4:
		case 5:
		case 6: {
			final int rx = x + s[k + 1];
			final int ry = y + s[k + 2];
			final short w = s[k + 3], h = s[k + 4];
			switch (type) {
			case 3:
				g.drawRect(rx, ry, w - 1, h - 1);
				break;
			case 4:
				g.fillRect(rx, ry, w, h);
				break;
			case 5:
				g.drawArc(rx, ry, w - 1, h - 1, 0, 360);
				break;
			case 6:
				g.fillArc(rx, ry, w, h, 0, 360);
				break;
			}
			return;
		}
		case 8:
			g.drawLine(x + s[k + 1], y + s[k + 2], x + s[k + 3], y + s[k + 4]);
			return;
		case 10:
			setPaletteColor(g, s[k + 1]);
			break;
		}
	}

	/**
	 * The rectangle's left edge becomes x - (offset + w), and both line endpoints have their x
	 * offsets negated.
	 */
	private static final void drawShapeMirrored(final Graphics g, final int x, final int y, final short[] s, final int k) {
		final short type = s[k + 0];
		switch (type) {
		case 3:
		case 4:
		case 5:
		case 6: {
			final short w = s[k + 3], h = s[k + 4];
			final int rx = x - (s[k + 1] + w);
			final int ry = y + s[k + 2];
			switch (type) {
			case 3:
				g.drawRect(rx, ry, w - 1, h - 1);
				break;
			case 4:
				g.fillRect(rx, ry, w, h);
				break;
			case 5:
				g.drawArc(rx, ry, w - 1, h - 1, 0, 360);
				break;
			case 6:
				g.fillArc(rx, ry, w, h, 0, 360);
				break;
			}
			return;
		}
		case 8:
			g.drawLine(x - s[k + 1], y + s[k + 2], x - s[k + 3], y + s[k + 4]);
			return;
		case 10:
			setPaletteColor(g, s[k + 1]);
			break;
		}
	}

	/**
	 * The mirror bit is stripped first; an element without a frame table counts as one frame.
	 */
	public static final int getFrameCount(final int element) {
		final short[] d = frameTimes[element & -16385];
		if (d == null)
			return 1;
		return d.length;
	}

	/**
	 * Returns 100 when the element has no frame table.
	 */
	public static final short getFrameTime(final int element, final int frame) {
		final short[] d = frameTimes[element & -16385];
		if (d == null)
			return 100;
		return d[frame];
	}

	/**
	 * Finds the marker record numbered end (counting from 0) in the frame and writes its x and y
	 * to s. Example: markers (5,3) and (-2,7) with end 1 give {-2,7}, or {2,7} mirrored. If there
	 * are fewer markers, s is zeroed and false is returned.
	 */
	public static final boolean getMarker(int[] s, int element, final int frame, final int end) {
		boolean mirrored = false;
		if ((element & 16384) != 0) {
			element &= -16385;
			mirrored = true;
		}

		int e = 0;
		final short[] d = elementData[element];
		int k = getFrameStart(element, frame);
		final int last = getFrameEnd(element, frame);
		for (; k < last; k += getShortCount(d[k + 0])) {
			switch (d[k + 0]) {
			case 7:
				// This is our marker.
				if (e == end) {
					s[0] = d[k + 1];
					s[1] = d[k + 2];
					// Mirrored elements flip the x coordinate.
					if (mirrored)
						s[0] = -s[0];
					return true;
				}
				e++;
				break;
			}
		}

		// We couldn't find this marker.
		s[0] = 0;
		s[1] = 0;
		return false;
	}

	/**
	 * Same search over area records, copying x, y, width and height; the mirror bit is stripped
	 * but x is not flipped.
	 */
	public static final boolean getArea(final int[] s, int element, final int frame, final int end) {
		if ((element & 16384) != 0) {
			element &= -16385;
		}

		int e = 0;
		final short[] d = elementData[element];
		int k = getFrameStart(element, frame);
		final int last = getFrameEnd(element, frame);
		for (; k < last; k += getShortCount(d[k + 0])) {
			switch (d[k + 0]) {
			case 2:
				// This is our area.
				if (e == end) {
					s[0] = d[k + 1];
					s[1] = d[k + 2];
					s[2] = d[k + 3];
					s[3] = d[k + 4];
					return true;
				}
				e++;
				break;
			}
		}

		s[0] = 0;
		s[1] = 0;
		s[2] = 0;
		s[3] = 0;
		return false;
	}

	/**
	 * Draws a sprite straight from the table into the current bank, with no remap, flip or anchor
	 * offset, and skips a missing image.
	 */
	public static final void drawSprite(final Graphics g, final int sprite, final int x, final int y) {
		final short[] s = spriteTable;
		final int b = sprite * 5;
		final int c = s[b + 0] & 65535;
		final Image img = imageBanks[currentBank][c];
		if (img == null)
			return;
		g.drawRegion(img, s[b + 1], s[b + 2], s[b + 3], s[b + 4], 0, x, y, 20);
	}

	public static final void drawAnchor(final Graphics g, final Anchor anchor, final int x, final int y) {
		// An inactive anchor draws nothing; otherwise its element is drawn at its current frame.
		if (!anchor.isActive()) return;
		drawElement(g, anchor.element, anchor.getFrame(), x, y);
	}

	/**
	 * All three hold -1 until setImageSwap is called.
	 */
	private static int swapImageId = -1, swapSource = -1, swapTarget = -1;

	/**
	 * Sprites whose image id is imageId are later swapped, by remapSprite, using frame 0 of
	 * element source against frame 0 of element target.
	 */
	public static final void setImageSwap(final int imageId, final int source, final int target) {
		swapImageId = imageId;
		swapSource = source;
		swapTarget = target;
	}

	// Replaces sprites of the swapped image with the matching sprite of the
	// target element, returning the sprite and its x/y offset
	private final static int[] remapSprite(final int sprite) {
		final short[] s = spriteTable;
		remap[0] = sprite;
		remap[1] = 0;
		remap[2] = 0;
		// The sprite's image slot is mapped through tileMap to a resource id and compared with the
		// swap image.
		if (GameData.tileMap[s[sprite * 5 + 0] & 65535] == swapImageId) {
			final short[] source = elementData[swapSource];
			final int end = getFrameEnd(swapSource, 0);
			final short[] target = elementData[swapTarget];
			// Steps four slots at a time, so frame 0 of both elements is read as a run of sprite
			// records at matching positions. Example: source sprite 12 at (10,4) and target sprite
			// 30 at (8,4) give {30, 2, 0}, and the normal draw lands at x + 10 - 2 = x + 8.
			for (int k = 0; k < end; k += getShortCount(0)) {
				if (source[k + 3] == sprite) {
					remap[0] = target[k + 3];
					remap[1] = source[k + 1] - target[k + 1];
					remap[2] = source[k + 2] - target[k + 2];
					break;
				}
			}
		}
		// The same static array is returned and overwritten by every call, so callers read it
		// before the next remap.
		return remap;
	}

	private final static int[] remap = new int[3];
}
