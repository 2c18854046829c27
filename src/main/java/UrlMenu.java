/*
 * Runs a full-screen menu of up to six items, built from application properties and from a packed
 * resource file holding images, font glyphs and text. loadMenu reads the properties and decides
 * which items are enabled, and begin resets the menu state. In state 0, each handleKey call loads
 * one resource stage while paint shows a progress bar. Once loading ends, handleKey moves a cursor
 * between items or list rows, and paint draws the current item with its icon, text, optional list
 * and blinking hint box. All state is static, so only one menu exists at a time.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class UrlMenu {
	static String resourcePath;
	static int entryCount;
	/**
	 * Start offset of each entry, relative to the end of the header. The last offset only closes
	 * the previous entry, so entryCount - 1 entries are readable.
	 */
	static int[] entryOffsets;
	/**
	 * Entry bytes kept in memory when loadResource is called with keep set. When this is null,
	 * readEntry reopens the stream and seeks to the entry instead.
	 */
	static byte[][] entryData;
	/**
	 * Read cursor shared by readShort, readByte and readImage. Callers reset it to 0 before
	 * parsing a fresh entry.
	 */
	static int readPos;
	private static byte[][] glyphMetrics; // stride 4: rx, ry, w, h
	private static int lineHeight;
	private static Image[] fontImages;
	static int fontPage;
	static int[] lineWidths;
	static int blockHeight;
	static int maxLineWidth;
	static int charSpacing = 0;
	static int lineSpacing = 0;
	static boolean skipDraw;
	static byte[] textData;
	/**
	 * End offset of each paragraph in textData. Each paragraph is followed by one terminator byte,
	 * which drawTextEntry excludes.
	 */
	static short[] textEnds;
	static int frameCounter;
	static boolean scrollLeft;
	static boolean scrollRight;
	static String selectedText = null;
	static boolean active;
	/**
	 * 0 while resources load one stage per call, 1 while the menu is interactive, and 3 once exit
	 * was requested; the next handleKey call in state 3 releases everything.
	 */
	static int state;
	static int currentItem;
	static int cursor;
	/**
	 * Last loaded stage index. It starts at -1, so the first handleKey call loads stage 0.
	 */
	static int tick;
	static int tickLimit;
	static int enabledCount;
	/**
	 * Item numbers 0 to 5 in display order. The cursor indexes this array, and only the first
	 * enabledCount slots are valid.
	 */
	static int[] enabledItems;
	static Image[] hudImages;
	static Image[] itemIcons;
	static Image[][] listImages;
	static String[][] listValues;
	/**
	 * For each list, the original key position of every accepted value. That position selects both
	 * the row image and the row text entry.
	 */
	static int[][] listIndices;
	static int serverCount;
	static int regionCount;
	static int listType;
	static int listSize;
	static int listIdBase;
	static int visibleRows;
	static int scrollTop;
	static int selectedRow;
	static String[] itemValues;
	static boolean hasValue;
	static boolean showArrows;
	static boolean isListMode;
	static int hintEntry;
	static int boxWidth;
	static int boxHeight;
	static int boxX;
	static int boxY;
	static int labelCount;
	static Image footerImage;
	static String title;
	static boolean isTrial;

	// Fills the area line by line, fading towards colorTo up to the middle row and back again below it.
	private static void drawGradientRect(Graphics g, int x, int y, int w,
			int h, int colorFrom, int colorTo) {
		// The red channel is taken without a mask, so colours are expected to carry no alpha bits.
		int r0 = colorFrom >> 16;
		int g0 = colorFrom >> 8 & 0xff;
		int b0 = colorFrom & 0xff;
		int r1 = colorTo >> 16;
		int g1 = colorTo >> 8 & 0xff;
		int b1 = colorTo & 0xff;
		// Clamps to the 352x416 screen used throughout this class.
		if (y + h > 416) {
			h = 416 - y;
		}
		if (x + w > 352) {
			w = 352 - x;
		}
		int dr = r1 - r0;
		int dg = g1 - g0;
		int db = b1 - b0;
		int cr = r0;
		int cg = g0;
		int cb = b0;
		int steps = 0;
		// The blend factor is the absolute row number over 208, not the offset from y, so the fade
		// is tied to the screen's middle row. For example, with colorTo 0x0000FA, row 104 gets
		// blue 250 * 104 / 208 = 125.
		for (int row = y; row < y + h; row++) {
			if (row < 208) {
				steps = row;
			} else if (row == 208) {
				steps = 0;
				cr = r1;
				cg = g1;
				cb = b1;
			} else {
				steps = 208 - row;
			}
			g.setColor(cr + dr * steps / 208, cg + dg * steps / 208,
					cb + db * steps / 208);
			g.drawLine(x, row, x + w, row);
		}
	}

	private static void drawProgressBar(Graphics g, int y, int width, int progress, int max) {
		if (progress > max) {
			progress = max;
		}
		// The bar is centred horizontally. With width 264, it starts at x 44, and the red fill
		// inside the outline is 1 + 260 * progress / max pixels wide, so a full bar is 261 pixels.
		int barX = (352 - width) / 2;
		g.setColor(0xFFFFFF);
		g.drawRect(barX, y, width, 6);
		barX++;
		width -= 2;
		width = 1 + (width - 2) * progress / max;
		g.setColor(0xFF0000);
		g.fillRect(barX + 1, y + 2, width, 3);
	}

	/**
	 * Reads a header of a 2-byte little-endian entry count followed by one 4-byte little-endian
	 * offset per entry. If keep is set, it also reads each entry's bytes in order. Returns false
	 * if opening or reading throws; the header may then be only partly filled.
	 */
	private static boolean loadResource(String name, boolean keep) {
		// Clears the previous resource first, so any earlier offsets and entry data are dropped
		// even when this load fails.
		reset();
		resourcePath = name;
		try {
			System.gc();
			InputStream in = "a".getClass().getResourceAsStream(name);
			System.gc();
			entryCount = in.read() & 0xff;
			entryCount += (in.read() & 0xff) << 8;
			entryOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				entryOffsets[i] = in.read() & 0xff;
				entryOffsets[i] += (in.read() & 0xff) << 8;
				entryOffsets[i] += (in.read() & 0xff) << 16;
				entryOffsets[i] += (in.read() & 0xff) << 24;
			}
			if (keep) {
				entryData = new byte[entryCount][];
				// Entries are read back to back in file order. An entry of size 0 gets no array,
				// and readEntry returns null for it.
				for (int i = 0; i < entryCount - 1; i++) {
					int size = entryOffsets[i + 1] - entryOffsets[i];
					if (size > 0) {
						entryData[i] = new byte[size];
						in.read(entryData[i]);
					}
				}
			}
			in.close();
			System.gc();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static void reset() {
		resourcePath = null;
		entryOffsets = null;
		entryData = null;
		entryCount = 0;
		System.gc();
	}

	private static byte[] readEntry(int index, boolean copy) {
		// The last offset only marks the end of the previous entry, so index entryCount - 1 and
		// beyond are rejected.
		if (index < 0 || !(index < entryCount - 1)) {
			return null;
		}
		int size = entryOffsets[index + 1] - entryOffsets[index];
		if (size == 0) {
			return null;
		}
		if (entryData != null) {
			if (copy) {
				byte[] result = new byte[size];
				System.arraycopy(entryData, index, result, 0, size);
				return result;
			}
			return entryData[index];
		}
		byte[] buffer = null;
		try {
			InputStream in = "a".getClass().getResourceAsStream(resourcePath);
			// Skips the 2-byte count and the 4-byte offsets to reach the data region, then skips
			// to the entry. With 10 entries and an offset of 100, that skips 2 + 40 + 100 = 142
			// bytes.
			in.skip((2 + 4 * entryCount) + entryOffsets[index]);
			buffer = new byte[size];
			in.read(buffer);
			in.close();
		} catch (Exception e) {
		}
		System.gc();
		return buffer;
	}

	private static int readShort(byte[] data) {
		// Little-endian unsigned 16-bit value. Advances readPos by two.
		return (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8);
	}

	private static byte readByte(byte[] data) {
		return data[readPos++];
	}

	private static Image readImage(byte[] data) {
		// Images are stored as a 2-byte length followed by that many encoded bytes.
		int size = readShort(data);
		Image img = Image.createImage(data, readPos, size);
		readPos += size;
		return img;
	}

	// Overwrites one palette entry of the embedded PNG and recomputes the PLTE chunk CRC.
	private static Image createPngImage(byte[] src, int off, int len, int index,
			int color) {
		int plte = 0;
		// Finds the PLTE chunk by its type bytes. The 4 bytes before the type hold the chunk's
		// big-endian data length.
		for (int i = off; plte == 0 && i < off + len; i++) {
			if ((src[i] & 0xff) == 80 && (src[i + 1] & 0xff) == 76 && (src[i + 2] & 0xff) == 84 && (src[i + 3] & 0xff) == 69) {
				plte = i;
			}
		}
		int chunkLen = src[plte - 4] << 24 & 0xff000000 | src[plte - 3] << 16 & 0xff0000
				| src[plte - 2] << 8 & 0xff00 | src[plte - 1] & 0xff;
		// Each palette entry is 3 bytes of red, green and blue, starting right after the type
		// field.
		src[plte + 4 + 3 * index] = (byte) ((color & 0xff0000) >> 16);
		src[plte + 4 + 3 * index + 1] = (byte) ((color & 0xff00) >> 8);
		src[plte + 4 + 3 * index + 2] = (byte) (color & 0xff);
		byte[] chunk = new byte[chunkLen + 4];
		System.arraycopy(src, plte, chunk, 0, chunkLen + 4);
		// Builds the standard reflected CRC-32 table with polynomial 0xEDB88320. A PNG chunk CRC
		// covers the type and data bytes, which is why chunkLen + 4 bytes are copied from plte.
		long[] crcTable = new long[256];
		for (int n = 0; n < 256; n++) {
			long c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1L) == 1) {
					c = 0xedb88320L ^ c >> 1;
				} else {
					c >>= 1;
				}
			}
			crcTable[n] = c;
		}
		long crc = 0xffffffffL;
		for (int n = 0; n < chunk.length; n++) {
			crc = crcTable[(int) (crc ^ chunk[n]) & 0xff] ^ crc >> 8;
		}
		crc ^= 0xffffffffL;
		// Writes the CRC big-endian right after the chunk data, where PNG expects it. Without
		// this, the decoder may reject the altered chunk.
		src[plte + 4 + chunkLen] = (byte) ((crc & 0xff000000L) >> 24);
		src[plte + 4 + chunkLen + 1] = (byte) ((crc & 0xff0000L) >> 16);
		src[plte + 4 + chunkLen + 2] = (byte) ((crc & 0xff00L) >> 8);
		src[plte + 4 + chunkLen + 3] = (byte) (crc & 0xffL);
		System.gc();
		return Image.createImage(src, off, len);
	}

	private static void drawTextEntry(int index, Graphics g, int x, int y,
			int anchor) {
		// Paragraph 0 starts at offset 0, and every later one starts at the previous end offset.
		// For example, if textEnds[0] is 6, paragraph 0 covers bytes 0 to 4, and paragraph 1
		// starts at 6.
		int start = index == 0 ? 0 : textEnds[index - 1] & 0xffff;
		int len = (textEnds[index] & 0xffff) - start - 1;
		if (len == 0) {
			return;
		}
		drawRichText(textData, start, len, g, x, y, anchor);
	}

	// Byte 10 starts a new line, byte 0 switches the font page to the following byte.
	private static void drawRichText(byte[] text, int off, int len, Graphics g,
			int x, int y, int anchor) {
		// The first pass only measures. It fills lineWidths and maxLineWidth and sets blockHeight,
		// which selectItem reads when skipDraw is set.
		int line = 0;
		lineWidths[0] = 0;
		maxLineWidth = 0;
		for (int i = off; i < off + len; i++) {
			int ch = text[i] & 0xff;
			// Only the first five line breaks split lines, matching the six-slot lineWidths array
			// allocated in begin.
			if (ch == 10 && line < 5) {
				// Each glyph adds its width plus charSpacing, so one trailing spacing is taken
				// back at the end of every line.
				lineWidths[line] -= charSpacing;
				if (lineWidths[line] > maxLineWidth) {
					maxLineWidth = lineWidths[line];
				}
				lineWidths[++line] = 0;
				continue;
			}
			if (ch == 0 || ch == 1) {
				continue;
			}
			lineWidths[line] += glyphMetrics[ch][2] + charSpacing;
		}
		lineWidths[line] -= charSpacing;
		if (lineWidths[line] > maxLineWidth) {
			maxLineWidth = lineWidths[line];
		}
		// For example, 3 lines with lineHeight 10 and lineSpacing 2 give 3 * 10 + 2 * 2 = 34.
		blockHeight = (line + 1) * lineHeight + line * lineSpacing;
		// skipDraw is a one-shot flag and is cleared here, so the next call draws normally.
		if (skipDraw) {
			skipDraw = false;
			return;
		}
		y += lineSpacing * line / 2;
		line = 0;
		// With no anchor bit set, the text hangs from its top-left corner.
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= blockHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= blockHeight >> 1;
		}
		int drawX = x;
		boolean first = true;
		// The second pass lays out glyphs. Horizontal alignment uses each line's width from the
		// first pass, recomputed at the start of every line.
		for (int i = off; i < off + len; i++) {
			int ch = text[i] & 0xff;
			if (first) {
				first = false;
				drawX = x;
				if ((anchor & Graphics.RIGHT) != 0) {
					drawX -= lineWidths[line];
				} else if ((anchor & Graphics.HCENTER) != 0) {
					drawX -= lineWidths[line] >> 1;
				}
			}
			if (ch == 10 && line < 5) {
				y += lineHeight + lineSpacing;
				line++;
				first = true;
				continue;
			}
			if (ch == 0) {
				// Consumes the next byte as the font image index, so that byte is not drawn.
				fontPage = text[++i] & 0xff;
				continue;
			}
			// The clip limits drawing to one glyph cell of the shared font image. It is reset to
			// full screen after the loop.
			g.setClip(drawX, y, glyphMetrics[ch][2], glyphMetrics[ch][3]);
			g.drawRegion(fontImages[fontPage], glyphMetrics[ch][0],
					glyphMetrics[ch][1], glyphMetrics[ch][2],
					glyphMetrics[ch][3], Sprite.TRANS_NONE, drawX, y, Graphics.TOP | Graphics.LEFT);
			drawX += glyphMetrics[ch][2] + charSpacing;
		}
		g.setClip(0, 0, 352, 416);
		// Every call starts from font page 0, whatever page the previous text switched to.
		fontPage = 0;
	}

	public static void loadMenu() {
		// Reads only the header at this point. Entry bytes are loaded later by loadStage.
		active = loadResource("/dataIGP", false);
		if (active) {
			loadProperties();
		}
		// Stages 0 to 11 are loaded, one per handleKey call; see handleKey.
		tickLimit = 11;
	}

	private static void loadProperties() {
		String[] propKeys = { "URL-SCDA", "URL-LMNS", "URL-SPORTS", "URL-OPERATOR", "URL-ORANGE" };
		String[][] subKeys = { { "URL-WH-DOGZ", "URL-WH-NBCO", "URL-WH-BRBO", "URL-WH" }, { "URL-BS-BBRK", "URL-BS-MMN", "URL-BS-RF06", "URL-BS" } };
		enabledCount = 0;
		enabledItems = new int[6];
		itemValues = new String[6];
		listValues = new String[2][];
		listIndices = new int[2][];
		listValues[0] = new String[subKeys[0].length];
		listIndices[0] = new int[subKeys[0].length];
		listValues[1] = new String[subKeys[1].length];
		listIndices[1] = new int[subKeys[1].length];
		int trialFlag = 0;
		try {
			// The last key of propKeys is read as an integer. A missing or non-numeric value
			// counts as 0, which means not trial.
			trialFlag = Integer.parseInt(((MIDlet) GloftASP3.instance).getAppProperty(propKeys[propKeys.length - 1]));
		} catch (Exception e) {
		}
		isTrial = trialFlag == 1;
		int propIdx = 0;
		// Items 2 and 3 build lists from subKeys. Every other item reads the next key from
		// propKeys in turn, so skipped items shift which key later items read; in trial mode, item
		// 5 reads propKeys[2].
		for (int i = 0; i < 6; i++) {
			if (isTrial && (i == -1 || i == 2 || i == 3 || i == 4)) {
				continue;
			}
			if (i == 2 || i == 3) {
				int list = 0;
				if (i == 3) {
					list = 1;
				}
				int count = 0;
				for (int j = 0; j < subKeys[list].length; j++) {
					String value = GloftASP3.instance.getAppProperty(subKeys[list][j]);
					// A list value is accepted only if it is present, non-blank, and neither DEL
					// nor NO (in any case). Accepted values are packed to the front with their
					// original key positions.
					if (value == null || (value = value.trim()).length() == 0
							|| value.toUpperCase().compareTo("DEL") == 0
							|| value.toUpperCase().compareTo("NO") == 0) {
						continue;
					}
					listValues[list][count] = value;
					listIndices[list][count++] = j;
				}
				if (count > 0) {
					enabledItems[enabledCount++] = i;
					if (i == 2) {
						serverCount = count;
					}
					if (i == 3) {
						regionCount = count;
					}
				}
				continue;
			}
			itemValues[i] = GloftASP3.instance.getAppProperty(propKeys[propIdx++]);
			// A missing or empty value still enables items 0, 1 and 5, but without a value, so no
			// hint box or left image is shown for them.
			if (itemValues[i] == null || itemValues[i].length() == 0) {
				itemValues[i] = null;
				if (i != 4) {
					enabledItems[enabledCount++] = i;
				}
				continue;
			}
			itemValues[i] = itemValues[i].trim();
			// DEL removes the item entirely. NO keeps items 0, 1 and 5 listed without a value, but
			// removes item 4.
			if (itemValues[i].toUpperCase().compareTo("DEL") == 0) {
				continue;
			}
			if (i == 4) {
				if (itemValues[i].length() <= 0 || itemValues[i].toUpperCase().compareTo("NO") == 0) {
					itemValues[i] = null;
				} else {
					enabledItems[enabledCount++] = i;
				}
			} else {
				enabledItems[enabledCount++] = i;
				if (itemValues[i].toUpperCase().compareTo("NO") == 0) {
					itemValues[i] = null;
				}
			}
		}
		// With no enabled items, handleKey returns true immediately, and paint draws nothing.
		active = enabledCount > 0;
	}

	/**
	 * labels is the number of length-prefixed blocks skipped at the start of entry 0. Must follow
	 * loadMenu, as it reads enabledItems.
	 */
	public static void begin(String menuTitle, int labels) {
		labelCount = labels;
		title = menuTitle;
		tick = -1;
		state = 0;
		cursor = 0;
		// Assumes at least one enabled item; enabledItems[0] is 0 when none are.
		currentItem = enabledItems[0];
		scrollTop = 0;
		selectedRow = 0;
		fontPage = 0;
		lineWidths = new int[6];
	}

	private static boolean containsEnabled(int itemIndex) {
		boolean enabled = false;
		for (int i = 0; i < enabledCount; i++) {
			if (enabledItems[i] == itemIndex) {
				enabled = true;
				break;
			}
		}
		return enabled;
	}

	private static void loadStage(int stage) {
		// Stage numbers map to items as stage - 5. For stages 6 to 10, a disabled item skips the
		// stage, and an enabled one first gets hudImages[6] as a default icon.
		readPos = 0;
		int item = stage - 5;
		boolean secondList = false;
		int entry = 0;
		int count = 0;
		if (item > 0 && item < 6) {
			if (!containsEnabled(item)) {
				return;
			}
			itemIcons[item] = hudImages[6];
		}
		switch (stage) {
		case 0:
			hudImages = new Image[8];
			itemIcons = new Image[6];
			listImages = new Image[2][];
			listImages[0] = new Image[4];
			listImages[1] = new Image[4];
			break;
		case 1:
			loadResource("/dataIGP", true);
			break;
		case 2:
			// Entry 0 starts with labelCount length-prefixed blocks to skip. After a further
			// 2-byte value come the text length and bytes, and after another 2-byte value come the
			// paragraph count and end offsets.
			byte[] cfg = readEntry(0, false);
			for (int i = 0; i < labelCount; i++) {
				int size = readShort(cfg);
				readPos += size;
			}
			readShort(cfg);
			int textSize = readShort(cfg);
			textData = new byte[textSize];
			System.arraycopy(cfg, readPos, textData, 0, textSize);
			readPos += textSize;
			readShort(cfg);
			int paragraphs = cfg[readPos++] & 0xFF | (cfg[readPos++] & 0xFF) << 8;
			textEnds = new short[paragraphs];
			for (int i = 0; i < paragraphs - 1; i++) {
				textEnds[i] = (short) ((cfg[readPos++] & 0xff) + ((cfg[readPos++] & 0xff) << 8));
			}
			// The last paragraph's end is implied, so only paragraphs - 1 offsets are stored in
			// the entry.
			textEnds[paragraphs - 1] = (short) textSize;
			break;
		case 3:
			fontImages = new Image[2];
			glyphMetrics = new byte[256][4];
			byte[] font = readEntry(1, false);
			// Peeks the image length, then rewinds, so readImage can read the same prefix.
			int size = readShort(font);
			readPos = 0;
			fontImages[0] = readImage(font);
			// The same PNG is decoded again with palette entry 1 turned red, giving fontImages[1]
			// as a second font page. This happens after fontImages[0] is created, so the first
			// page keeps the original colour.
			fontImages[1] = createPngImage(font, 2, size, 1, 0xFF0000);
			// Each glyph record is 5 bytes: the character code, then the source x, source y, width
			// and height. lineHeight becomes the tallest glyph height.
			int glyphCount = readShort(font) / 5;
			for (int i = 0; i < glyphCount; i++) {
				int ch = readByte(font) & 0xff;
				glyphMetrics[ch][0] = readByte(font);
				glyphMetrics[ch][1] = readByte(font);
				glyphMetrics[ch][2] = readByte(font);
				glyphMetrics[ch][3] = readByte(font);
				lineHeight = glyphMetrics[ch][3] > lineHeight ? glyphMetrics[ch][3]
						: lineHeight;
			}
			break;
		case 4:
			byte hudData[] = readEntry(2, false);
			for (int i = 0; i < 8; i++) {
				hudImages[i] = readImage(hudData);
			}
			break;
		case 5:
		case 6:
			byte iconData[] = readEntry(3 + item, false);
			itemIcons[item] = readImage(iconData);
			break;
		// Stage 7 falls through into stage 8, and entry and count decide which list is filled.
		// Slot 3 of each list always gets hudImages[7].
		case 7:
			entry = 5;
			count = 3;
		case 8:
			if (stage == 8) {
				secondList = true;
				entry = 6;
				count = 3;
			}
			byte imageData[] = readEntry(entry, false);
			int i;
			for (i = 0; i < count; i++) {
				listImages[secondList ? 1 : 0][i] = readImage(imageData);
			}
			listImages[secondList ? 1 : 0][i] = hudImages[7];
			break;
		case 9:
			byte footerData[] = readEntry(7, false);
			itemIcons[4] = readImage(footerData);
			break;
		case 10:
			if (isTrial) {
				byte trialData[] = readEntry(8, false);
				itemIcons[5] = readImage(trialData);
				footerImage = readImage(trialData);
			}
			break;
		case 11:
			// The entry bytes are dropped once every stage has parsed its data. Decoded images and
			// text stay in place.
			reset();
			break;
		default:
			break;
		}
	}

	/**
	 * With all false, only the item icons and list images are cleared. With all true, the fonts,
	 * text, HUD images and arrays themselves are released as well.
	 */
	private static void release(boolean all) {
		if (all) {
			reset();
			glyphMetrics = null;
			fontImages = null;
			for (int i = 0; i < 8; i++) {
				hudImages[i] = null;
			}
			hudImages = null;
		}
		for (int i = 0; i < 6; i++) {
			itemIcons[i] = null;
		}
		if (all) {
			itemIcons = null;
		}
		if (all) {
			footerImage = null;
		}
		for (int type = 0; type < listImages.length; type++) {
			if (listImages[type] != null) {
				for (int i = 0; i < listImages[type].length; i++) {
					listImages[type][i] = null;
				}
			}
		}
		if (all) {
			listImages = null;
		}
		if (all) {
			textEnds = null;
			textData = null;
			lineWidths = null;
			title = null;
		}
		System.gc();
	}

	public static boolean handleKey(int key) {
		boolean exit = false;
		// An inactive menu reports completion at once, so the caller can move on.
		if (!active) {
			return true;
		}
		switch (state) {
		case 0:
			// tick is compared before it is incremented. Calls 1 to 12 load stages 0 to 11, and
			// call 13 sees 11 >= 11, picks the first item and enters state 1.
			if (tick++ >= tickLimit) {
				selectItem();
				state = 1;
			} else {
				loadStage(tick);
			}
			break;
		case 1:
			switch (key) {
			case 5:
				// In list mode, the chosen row's value replaces the item value.
				selectedText = itemValues[currentItem];
				if (isListMode) {
					selectedText = listValues[listType][selectedRow];
				}
				break;
		    case 1: 
		    	if (selectedRow > 0) {
					selectedRow--;
					// scrollTop follows selectedRow, so the selection stays inside the visible
					// window of visibleRows rows.
					if (selectedRow - scrollTop < 0) {
						scrollTop--;
					}
				}
		        break;
		    case 2: 
		    	if (selectedRow < listSize - 1) {
					selectedRow++;
					if (selectedRow - scrollTop >= visibleRows) {
						scrollTop++;
					}
				}
		        break;  
		    case 3:
		        if (enabledCount <= 1) {
					break;
				}
		        // Moves left with wraparound. From cursor 0 with 3 items, it goes to 2.
		        if (cursor-- == 0) {
					cursor = enabledCount - 1;
				}
		        scrollLeft = true;
		        break; 
		    case 4:
		        break;
		    case 6: 
		        state = 3;
		        break;
			}
			// Left and right switch to another item; right advances unless a left move is still animating.
			if ((key == 3 || key == 4) && enabledCount > 1) {
				if (!scrollLeft) {
					if (cursor++ == enabledCount - 1) {
						cursor = 0;
					}
					scrollRight = true;
				}
				// Changing item always resets the list selection to the top.
				scrollTop = 0;
				selectedRow = 0;
				selectItem();
			}
			break;
		case 3:
			release(true);
			exit = true;
			break;
		}
		return exit;
	}

	/**
	 * Measures the hint text without drawing it, to size the flashing box: entry 9 for items 0 and
	 * 1, entry 8 otherwise.
	 */
	private static void selectItem() {
		// Reads per-item settings, then sets listSize and listIdBase so that list rows map to text
		// entries starting at 10 for item 2 and 14 for item 3.
		currentItem = enabledItems[cursor];
		isListMode = currentItem == 2 || currentItem == 3;
		hasValue = itemValues[currentItem] != null
				&& itemValues[currentItem].length() > 0;
		if (currentItem == 2) {
			listType = 0;
			listSize = serverCount;
			listIdBase = 10;
		}
		if (currentItem == 3) {
			listType = 1;
			listSize = regionCount;
			listIdBase = 14;
		}
		showArrows = hasValue || isListMode;
		hintEntry = 8;
		if (currentItem < 2) {
			hintEntry = 9;
		}
		skipDraw = true;
		drawTextEntry(hintEntry, null, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
		boxWidth = maxLineWidth + 4;
		boxHeight = blockHeight;
		// The box is centred on the screen centre (176, 208). For items 2 and up, it sits 40
		// pixels above the bottom instead; with blockHeight 20, that gives boxY 416 - 20 - 40 =
		// 356.
		boxX = 176 - boxWidth / 2;
		boxY = 208 - boxHeight / 2;
		if (currentItem >= 2) {
			boxY = 416 - boxHeight - 40;
		}
		if (currentItem == 5 && isTrial) {
			boxY = 416 - boxHeight - 75;
		}
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, 352, 416);
		if (!active) {
			return;
		}
		switch (state) {
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, 352, 416);
			// The bar shows how many of the 12 loading stages have run.
			drawProgressBar(g, 208, 264, tick, tickLimit);
			g.setColor(0xFFFFFF);
			// The title sits just above the bar.
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.drawString(title, 176, 203, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 1:
			int c1 = 0;
			int c2 = 0x0000FA;
			// Item 4 uses its own gradient colours. Trial item 5 gets a plain black background.
			if (currentItem == 4) {
				c1 = 0x00151D;
				c2 = 0x007B89;
			}
			if (currentItem == 5 && isTrial) {
				c1 = 0;
				c2 = 0;
			}
			drawGradientRect(g, 0, 0, 352, 416, c1, c2);
			if (showArrows) {
				g.drawImage(hudImages[5], 2, 414, Graphics.BOTTOM
						| Graphics.LEFT);
			}
			g.drawImage(hudImages[4], 350, 414, Graphics.BOTTOM
					| Graphics.RIGHT);
			int iconY = 0;
			int textY = 0;
			int anchor = Graphics.HCENTER | Graphics.TOP;
			boolean drawIcon = itemIcons[currentItem] != null;
			if (currentItem == 0 || currentItem == 1) {
				iconY = 15;
				// Text is centred between the icon's top and the screen's middle row. For example,
				// a 100-pixel icon gives textY 208 + 115 / 2 = 265.
				textY = 208 + (iconY + itemIcons[currentItem].getHeight()) / 2;
				anchor = Graphics.HCENTER | Graphics.VCENTER;
			}
			if (currentItem == 4) {
				iconY = 10;
				textY = 208;
				anchor = Graphics.HCENTER | Graphics.VCENTER;
			}
			if (currentItem == 5) {
				if (isTrial) {
					iconY = 25;
					g.drawImage(footerImage, 337, 401, Graphics.BOTTOM | Graphics.RIGHT);
					drawTextEntry(6, g, 30, 75, Graphics.TOP | Graphics.LEFT);
				} else {
					iconY = 10;
					textY = 35;
					drawTextEntry(7, g, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			if (isListMode) {
				iconY = 10;
				textY = 35;
			}
			if (drawIcon) {
				g.drawImage(itemIcons[currentItem], 176, iconY, Graphics.HCENTER
						| Graphics.TOP);
			}
			if (currentItem != 5 || !isTrial) {
				drawTextEntry(currentItem, g, 176, textY, anchor);
			}
			if (isListMode) {
				int textHeight = 2 * lineHeight;
				int imageHeight = listImages[listType][listIndices[listType][0]]
						.getHeight();
				// Row height is the larger of two text lines and the first listed row's image,
				// plus 3 pixels of padding above and below. With lineHeight 12 and a 30-pixel
				// image, rows are 36 high, and four rows start at (416 - 144) / 2 = 136.
				int rowH = 3 + 3 + (textHeight > imageHeight ? textHeight : imageHeight);
				visibleRows = listSize > 4 ? 4 : listSize;
				int listY = (416 - visibleRows * rowH) / 2;
				// The up and down arrows appear only when the list is longer than the window. Each
				// one is hidden at its end of the list.
				if (visibleRows < listSize) {
					if (selectedRow > 0) {
						drawArrow(g, 176, listY - 8, 16, 0xFFFF, true, false);
					}
					if (selectedRow < listSize - 1) {
						drawArrow(g, 176, listY + visibleRows * rowH + 8, 16,
								0xFFFF, true, true);
					}
				}
				int ry = listY;
				for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
					int idx = listIndices[listType][i];
					int cy = ry + rowH / 2;
					g.drawImage(listImages[listType][idx], 27, cy,
							Graphics.LEFT | Graphics.VCENTER);
					drawTextEntry(listIdBase + idx, g, 27
							+ listImages[listType][idx].getWidth() + 2, cy - 1,
							Graphics.LEFT | Graphics.VCENTER);
					ry = cy + rowH / 2;
				}
				// The selection frame is drawn twice, one pixel apart, to give a two-pixel red
				// border inset by the row padding.
				int sel = selectedRow - scrollTop;
				int selH = rowH - 6;
				int selY = listY + rowH * sel + 3;
				g.setColor(0xFF0000);
				g.drawRect(24, selY, 304, selH);
				g.drawRect(23, selY - 1, 306, selH + 2);
			}
			if (hasValue
					&& System.currentTimeMillis() % 1000L > 500L) {
				g.setColor(0xFF0000);
				g.fillRect(boxX, boxY, boxWidth, boxHeight);
				drawTextEntry(hintEntry, g, 176, boxY - 1, Graphics.HCENTER | Graphics.TOP);
			}
			if (enabledCount <= 1) {
				break;
			}
			int t = (int) System.currentTimeMillis();
			// A triangle wave from -3 to 4 that repeats every 700 milliseconds, used to bob the
			// side images.
			int ofs = Math.abs(Math.abs(t) / 50 % 14 - 7) - 3;
			int l = 1;
			int r = 3;
			// hudImages[0] and [2] replace [1] and [3] while a move is animating. frameCounter
			// counts these paints and clears both flags after it passes 4.
			if (scrollLeft) {
				l = 0;
				frameCounter++;
			}
			g.drawImage(hudImages[l], 2 + ofs, 208, Graphics.VCENTER
					| Graphics.LEFT);
			if (scrollRight) {
				r = 2;
				frameCounter++;
			}
			g.drawImage(hudImages[r], 350 - ofs, 208, Graphics.VCENTER
					| Graphics.RIGHT);
			if (frameCounter > 4) {
				scrollLeft = false;
				scrollRight = false;
				frameCounter = 0;
			}
			break;
		}
	}

	private static void drawArrow(Graphics g, int x, int y, int size, int color,
			boolean vertical, boolean reverse) {
		int dir = reverse ? -1 : 1;
		// An odd size keeps the apex on x or y. For example, size 16 becomes 15, with a half-size
		// of 7.
		if (size % 2 == 0) {
			size--;
		}
		// A white triangle is drawn first, then a smaller triangle in the given colour is drawn
		// inside it, leaving a white border. When vertical, reverse false points the apex up and
		// reverse true points it down.
		g.setColor(0xFFFFFF);
		if (vertical) {
			g.fillTriangle(x, y, x - (size >> 1), y + dir * (size >> 1), x
					+ (size >> 1), y + dir * (size >> 1));
		} else {
			g.fillTriangle(x, y, x - dir * (size >> 1), y - (size >> 1), x - dir
					* (size >> 1), y + (size >> 1));
		}
		g.setColor(color);
		if (vertical) {
			g.fillTriangle(x, y + dir, x - (size >> 1) + 2, y + dir * (size >> 1) - dir, x
					+ (size >> 1) - 2, y + dir * (size >> 1) - dir);
		} else {
			g.fillTriangle(x - dir, y, x - dir * (size >> 1) + dir, y - (size >> 1) + 2, x - dir
					* (size >> 1) + dir, y + (size >> 1) - 2);
		}
	}
}
