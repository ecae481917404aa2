/*
 * Writes the launcher's packed data files src/main/resources/str, spr, pic and snd from the tables
 * below. Run from the project root: java tools/MakeJukebox.java
 * Pack format: u16le count N, N u32le offsets (the last marks the end), then the entries.
 * Pictures are blank placeholders; the font is rendered once from DejaVu Sans Bold.
 */
import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeJukebox {
	// /str entry 2: string ids 0-74 (the launcher upper-cases them)
	static final String[] STR = {
		"Turn sound on?", "Yes", "No", "Loading", "Menu",                                  // 0-4
		"Version", "Five games on one phone. Try each game five times, then buy the full game.", // 5-6
		"Back", "Press OK", "Choose a game", "", "Buy full game", "Try",                   // 7-12
		"Plays left:", "Open the link to find more games.", "", "Buy", "", "", "",         // 13-19
		"Exit the games?", "Yes", "No", "", "Continue", "About", "Game list", "Exit", "",  // 20-28
		"Full game for %1 %2", "", "", "", "", "", "More games", "",                       // 29-36
		"", "", "", "", "", "", "", "", "", "", "",                                        // 37-47
		"Please turn the phone", "upright", "Buy full game", "", "",                       // 48-52
		"Solitaire", "Card solitaire: build four piles from ace to king.",                 // 53-54
		"Game ASP3", "Stand-in: this game is not part of the set.",                        // 55-56
		"Game RF08", "Stand-in: this game is not part of the set.",                        // 57-58
		"Bricks", "Bounce the ball with the paddle and clear the bricks.",                 // 59-60
		"Game PETZ", "Stand-in: this game is not part of the set.",                        // 61-62
		"PSOL", "ASP3", "RF08", "BBRK15", "PETZ",                                          // 63-67 game codes
		"MORE-GAMES-URL",                                                                  // 68
		"GAME-PRICE", "GAME-PRICE", "GAME-PRICE", "GAME-PRICE", "GAME-PRICE",              // 69-73 (%1)
		"GAME-CURRENCY",                                                                   // 74 (%2)
	};

	// layout: a group is {gradient mode, from, to, left key, right key, bar, slider, button,
	// sprite count, sprites..., text count, texts...}; 255 = none
	static final int[][] GROUPS = {
		{1, 0x000040, 0x204080, 0, 1, 255, 255, 255, 1, 0, 1, 0},          // 0 sound prompt
		{1, 0x000040, 0x204080, 255, 255, 0, 255, 255, 1, 1, 1, 1},        // 1 loading pictures
		{1, 0x000040, 0x204080, 255, 2, 255, 255, 255, 0, 1, 2},           // 2 game list
		{1, 0x000040, 0x204080, 255, 2, 255, 0, 0, 1, 2, 3, 3, 4, 5},      // 3 game panels
		{1, 0x000040, 0x204080, 255, 2, 255, 0, 0, 1, 3, 2, 6, 7},         // 4 "more games" panel
		{1, 0x000040, 0x204080, 255, 2, 255, 255, 255, 1, 2, 2, 3, 8},     // 5 buy / try rows
		{0, 0x000000, 0x000000, 255, 255, 0, 255, 255, 1, 1, 1, 1},        // 6 launch
		{1, 0x000040, 0x204080, 4, 5, 255, 255, 255, 1, 4, 3, 3, 8, 9},    // 7 full game offer
		{1, 0x000040, 0x204080, 255, 3, 255, 255, 255, 1, 5, 2, 10, 11},   // 8 about
	};
	static final int T = 20, HC = 1, VC = 2, L = 4; // anchors: TOP, HCENTER, VCENTER, LEFT
	static final int[][] SPRITES = { // image, x, y, anchor
		{20, 88, 70, VC | HC}, {26, 88, 60, T | HC}, {5, 88, 32, T | HC}, {21, 88, 32, T | HC},
		{10, 88, 32, T | HC}, {26, 88, 30, T | HC},
	};
	static final int[][] TEXTS = { // string id, x, y, wrap width, anchor, font page
		{0, 88, 120, 0, T | HC, 0}, {3, 88, 140, 0, T | HC, 0}, {9, 88, 6, 0, T | HC, 1},
		{1001, 88, 10, 0, T | HC, 1}, {1000, 88, 102, 128, T | HC, 0}, {13, 88, 156, 0, T | HC, 1},
		{35, 88, 10, 0, T | HC, 1}, {14, 88, 102, 128, T | HC, 0}, {13, 88, 104, 0, T | HC, 1},
		{29, 88, 124, 150, T | HC, 0}, {5, 88, 90, 0, T | HC, 1}, {6, 88, 112, 150, T | HC, 0},
	};
	static final int[][] KEYS = {{0, 1, 0}, {0, 2, 0}, {0, 4, 0}, {0, 7, 0}, {0, 16, 0}, {0, 27, 0}}; // text, id, page
	static final int[][] BARS = {{164, 120, 6, 0xFFFFFF, 0xFFFF00}}; // y, w, h, frame, fill
	static final int[][] SLIDERS = {{3, 4, 1}};                       // x, range, step
	static final int[][] BUTTONS = {{8, 0, 184, 80, 16, 0xFFFFFF, 0x800000}}; // id, page, y, w, h, border, fill
	static final int[] SCALARS = {
		2, 2, 0, 20, 6, 110, 34, 4, 100,  // sideMargin barHeight gapC unitSize rowGap itemWidth listTop itemPad panelHeight
		150, 0, 150, 120, 1, 2, 1, 1,     // selectWidth textStyle menuTopY boxWidth highlightStyle lineSpacing charSpacing cursorShape
		0xFFFF00, 0x102050, 0xFFFFFF, 0x3050B0, 0, // frame bg border highlight (unused)
		0x102050, 0xFFFF00, 0xFFFFFF, 0xFFFF00, 0, // shadow select key palette splash
	};

	// blank placeholders {width, height, rgb}; null = no image
	static final int[] ICON = {16, 16, 0x808080}, ART = {96, 64, 0x506070};
	static final int[][] PIC = {ICON, ICON, ICON, ICON, ICON, ART, ART, ART, ART, ART, ART, ART, ART, ART, ART};
	static final int[][] SPR = {
		{32, 32, 0x808080},                                            // 20 sound prompt
		ART, {8, 16, 0xC0C0C0}, {8, 16, 0xFFFF00}, {8, 16, 0xC0C0C0},  // 21 more games art, 22-25 slider arrows
		{8, 16, 0xFFFF00}, {80, 40, 0x808080}, null, null,             // 26 logo
		{20, 8, 0xC0C0C0}, ICON, null, null, null, null, null,         // 29 list arrows (two frames), 30 icon
	};
	static final String CHARS = " !%&'(),-./0123456789:;?ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static void main(String[] a) throws Exception {
		Path out = Paths.get("src/main/resources");
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		for (String t : STR) s.write((t + "\0").getBytes("ISO-8859-1"));
		write(out.resolve("str"), font(), layout(), s.toByteArray());
		write(out.resolve("pic"), images(PIC));
		write(out.resolve("spr"), images(SPR));
		write(out.resolve("snd"), midi(72, 79), midi(67, 67));
	}

	static byte[] layout() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ints(b, 0, 0, GROUPS.length);
		for (int[] g : GROUPS) ints(b, g.length);
		for (int[] g : GROUPS) ints(b, g);
		for (int[][] t : new int[][][] {SPRITES, TEXTS, KEYS, BARS, SLIDERS, BUTTONS}) {
			ints(b, t.length);
			for (int[] r : t) ints(b, r);
		}
		ints(b, SCALARS);
		return b.toByteArray();
	}

	static void ints(ByteArrayOutputStream b, int... v) {
		for (int i : v) for (int k = 0; k < 32; k += 8) b.write(i >> k);
	}

	// the font entry: u16 PNG length, an indexed PNG (transparent, white), u16 table length,
	// then {code, x, y, w, h} per glyph
	static byte[] font() throws Exception {
		Font f = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf")).deriveFont(11f);
		BufferedImage tmp = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = tmp.createGraphics();
		g.setFont(f);
		int[][] box = new int[CHARS.length()][];
		int top = 99, bottom = 0;
		for (int i = 0; i < CHARS.length(); i++) { // ink bounds of each glyph drawn at (10, 25)
			g.setBackground(new Color(0, true));
			g.clearRect(0, 0, 40, 40);
			g.setColor(Color.WHITE);
			g.drawString(CHARS.substring(i, i + 1), 10, 25);
			int x0 = 99, x1 = -1;
			for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++) if (tmp.getRGB(x, y) >>> 24 > 127) {
				x0 = Math.min(x0, x); x1 = Math.max(x1, x); top = Math.min(top, y); bottom = Math.max(bottom, y);
			}
			box[i] = x1 < 0 ? new int[] {0, 4} : new int[] {x0 - 10, x1 - x0 + 1};
		}
		int h = bottom - top + 1, x = 0, y = 0;
		IndexColorModel icm = new IndexColorModel(1, 2, new byte[] {0, -1}, new byte[] {0, -1}, new byte[] {0, -1}, new byte[] {0, -1});
		BufferedImage img = new BufferedImage(128, 6 * (h + 1), BufferedImage.TYPE_BYTE_BINARY, icm);
		Graphics2D p = img.createGraphics();
		p.setFont(f);
		p.setColor(Color.WHITE);
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		for (int i = 0; i < CHARS.length(); i++) {
			int w = box[i][1];
			if (x + w > 128) { x = 0; y += h + 1; }
			p.drawString(CHARS.substring(i, i + 1), x - box[i][0], y + 25 - top);
			table.write(new byte[] {(byte) CHARS.charAt(i), (byte) x, (byte) y, (byte) w, (byte) h});
			x += w + 1;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img.getSubimage(0, 0, 128, y + h), "png", png);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(png.size()); b.write(png.size() >> 8); png.writeTo(b);
		b.write(table.size()); b.write(table.size() >> 8); table.writeTo(b);
		return b.toByteArray();
	}

	static byte[][] images(int[][] spec) throws Exception {
		byte[][] r = new byte[spec.length][];
		for (int i = 0; i < spec.length; i++) {
			if (spec[i] == null) { r[i] = new byte[0]; continue; }
			BufferedImage img = new BufferedImage(spec[i][0], spec[i][1], BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(spec[i][2]));
			g.fillRect(0, 0, spec[i][0], spec[i][1]);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "png", b);
			r[i] = b.toByteArray();
		}
		return r;
	}

	// a format 0 MIDI file of two short notes
	static byte[] midi(int n1, int n2) {
		byte[] trk = {0, (byte) 0x90, (byte) n1, 100, 60, (byte) 0x80, (byte) n1, 0, 0, (byte) 0x90, (byte) n2, 100,
			60, (byte) 0x80, (byte) n2, 0, 0, (byte) 0xFF, 0x2F, 0};
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) trk.length});
		b.writeBytes(trk);
		return b.toByteArray();
	}

	static void write(Path p, byte[]... e) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int n = e.length + 1, off = 0;
		b.write(n); b.write(n >> 8);
		for (int i = 0; i < n; i++) {
			for (int k = 0; k < 32; k += 8) b.write(off >> k);
			if (i < e.length) off += e[i].length;
		}
		for (byte[] x : e) b.write(x);
		Files.write(p, b.toByteArray());
	}
}
