/*
 * Writes PSOL's data files into src/main/resources/PSOL (and /lock.png) from the tables below.
 * Run from the project root: java tools/MakePsol.java
 * .bsprite (read by PSOL.Sprite, big-endian): u8 palette count, per palette int length + PNG;
 * u16 frame count, per frame s16 x, y, w, h, ox, oy; u16 animation count, per animation u8 steps,
 * per step s16 frame, ticks. Fonts: 256 frames, one per character code, rendered from DejaVu.
 * Art is a blank placeholder; cards, arrows and the hand carry glyphs so the table can be read.
 */
import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;

/**
 * Every file lands under out, so running main again overwrites the same resources; main writes the
 * string table, cosine table, sound pack and plain images first, then each .bsprite through
 * sprite().
 */
public class MakePsol {
	/**
	 * The index of each entry is its string id, so the empty strings hold ids in place and must
	 * not be removed. getBytes with ISO-8859-1 turns any character outside Latin-1 into '?'.
	 */
	static final String[] STR = {
		"Solitaire", "About", "Exit", "Klondike", "Golf", "FreeCell", "Pyramid", "Options", "Help", "New game", // 0-9
		"Resume", "Restart", "Main menu", "Statistics", "Best score", "Keys", "Score", "Time", "Moves", "Rules", // 10-19
		"Played", "Won", "Bank", "Stake", "Sound", "Zoom", "Hints", "Level", "OK", "Locked",     // 20-29
		"Unlocked", "Bet", "Bets", "Loading...", "Please wait", "On", "Off", "Cost: ", "Reset",    // 30-38
		"Bank: ", "Reset all progress?", "Tips", "Auto", "Well done!", "Press any key", "You win!",     // 39-45
		"Jackpot!", "Progress reset", "Score: ", "Bonus: ", "Total: ", "Play again?", "Yes", "No", "Menu", // 46-54
		"Exit the game?", "Restart the game?", "Quit the game?", "Play without a bet?", "No more moves!",  // 55-59
		"Game over",                                                                                        // 60
		"Klondike: build the four foundations up by suit from ace to king.",                              // 61-66
		"In the columns, build down in alternating colours. Move a run as one.",
		"Only a king may fill an empty column.",
		"Press 0 to turn cards from the stock. When it is empty, 0 deals it again.",
		"Press 5 to pick up a card and 5 again to drop it. # undoes the last move.",
		"Each card on a foundation scores points, times the stake.",
		"Golf: move cards from the columns to the pile, one rank up or down.",                            // 67-70
		"Colours and suits do not matter.", "Turn a new pile card from the stock with 0.",
		"Clear all 52 cards to win.",
		"FreeCell: all cards are dealt face up into eight columns.",                                       // 71-75
		"Build down in alternating colours.", "The four free cells hold one card each.",
		"Build the foundations up by suit from ace to king.", "Plan ahead: moves are limited by free cells.",
		"Pyramid: remove pairs of cards whose ranks add up to 13.",                                        // 76-79
		"A king is removed alone.", "Only uncovered cards can be paired.", "Clear the pyramid to win.",
		"Next", "Back", "cards", "Next", "Deal", "Next", "Deal", "Next", "Deal", "Next", "Deal",           // 80-90
		"", "", "", "", "", "", "",                                                                        // 91-97
		"Card solitaire|Version ~", "Four solitaire games.|Demo: 90 seconds of play.",                    // 98-99
		"", "", "", "", "", "", "",                                                                        // 100-106
		"Golf: a pair of ranks next to each other can be played.", "Golf: the game ends when the stock is empty.", // 107-108
		"Pyramid: a card is uncovered when no card lies on it.", "Pyramid: pair a card with the pile card.", // 109-110
		"Deal", "Tip: turn hidden cards first and keep columns free for kings.",                           // 111-112
		"FreeCell: an empty column holds any card.", "FreeCell: fill a free cell only when needed.",       // 113-114
		"", "", "", "", "",                                                                                // 115-119
		"Stake 1", "Stake 2", "Stake 3", "Stake 4", "Back",                                                 // 120-124
		"Turn sound on?",                                                                                  // 125
		"Wake up!", "It can go up", "A run is ready", "Put it back here", "Cards are hidden",               // 126-130
		"Press 5 to take", "Press 0 to draw", "Press 5 to drop", "Play this card", "Select a pair",          // 131-135
		"", "", "", "", "", "", "",                                                                        // 136-142
		"Press any key", "Leave this game?", "Time is up", "Play", "Buy full game", "Plays left:",          // 143-148
	};

	static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
	/**
	 * font() renders one image per entry, so a font sprite gets as many palettes as this array has
	 * colours.
	 */
	static final int[] TEXT = {0xFFFFFF, 0xFFE25A, 0x9CBDE7, 0xFF9020}; // font palettes 0-3
	/**
	 * lock.png is written one directory up by resolving "../lock.png" against this path.
	 */
	static Path out = Paths.get("src/main/resources/PSOL");

	public static void main(String[] a) throws Exception {
		// Files.write does not create parent directories, so this must run before the first write.
		Files.createDirectories(out);
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		// The string count and each string length are two little-endian bytes, so each is limited
		// to 65535.
		le(s, STR.length, 2);
		for (String t : STR) {
			byte[] b = t.getBytes("ISO-8859-1");
			le(s, b.length, 2);
			s.write(b);
		}
		Files.write(out.resolve("str.bin"), s.toByteArray());
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		// There are 181 entries for 0..180 degrees, each rounded 256*cos. For example, 60 degrees
		// gives 128, and 180 degrees gives -256, stored as the bytes 0x00, 0xFF in two's
		// complement.
		for (int i = 0; i <= 180; i++) le(c, (int) Math.round(256 * Math.cos(Math.toRadians(i))), 2);
		Files.write(out.resolve("cosin.bin"), c.toByteArray());
		// Each row becomes one MIDI file, played note after note; the row's position is its place
		// in SOUND.pak.
		int[][] tunes = {{60, 64, 67, 72}, {67, 72}, {64}, {60}, {72, 76}, {76, 79, 84}, {48, 55}, {40}};
		ByteArrayOutputStream p = new ByteArrayOutputStream(), d = new ByteArrayOutputStream();
		for (int[] t : tunes) {
			byte[] m = midi(t);
			le(p, m.length, 4);
			d.write(m);
		}
		// SOUND.pak holds all eight 4-byte little-endian lengths first, then the MIDI files in the
		// same order. A file's offset is the table size plus the sum of the lengths before it.
		d.writeTo(p);
		Files.write(out.resolve("SOUND.pak"), p.toByteArray());
		// New ARGB images are fully transparent and new RGB images are black, so these are blank
		// placeholders of the given sizes.
		Files.write(out.resolve("gameloft.png"), png(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB)));
		Files.write(out.resolve("splash.png"), png(new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB)));
		Files.write(out.resolve("../lock.png"), png(new BufferedImage(8, 10, BufferedImage.TYPE_INT_ARGB)));

		font("font_small", 9f);
		font("font_small_7", 8f);
		font("font_middle", 10f);
		cards();
		zoomin();
		arrows("arrows", 8f);
		arrows("big_arrows", 12f);
		BufferedImage hand = glyphs(new String[] {"\u25b2"}, 12f, 0xFFFF00, 14, 14);
		// The one 14x14 frame is repeated five times, and the file gets 19 animations of 4 steps,
		// each showing frame 0 for 2 ticks.
		sprite("hand", new BufferedImage[] {hand}, rep(new int[] {0, 0, 14, 14, 0, 0}, 5), anims(19, 4, 0, 2));
		// A 1x1 frame at the origin, used to fill frame slots in sprites that carry only a blank
		// image.
		int[] none = {0, 0, 1, 1, 0, 0};
		BufferedImage blank = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		sprite("croupier0", new BufferedImage[] {blank}, rep(none, 3), anims(5, 3, 0, 4));
		sprite("zzz", new BufferedImage[] {blank}, rep(none, 1), anims(1, 1, 0, 4));
		sprite("particles", new BufferedImage[] {blank}, rep(none, 1), anims(3, 4, 0, 2));
		// An empty animation array still writes a zero animation count, so the file layout stays
		// complete.
		sprite("backgrounds", new BufferedImage[] {blank}, rep(none, 5), new int[0][]);
		sprite("ingame_menu", new BufferedImage[] {blank}, rep(none, 1), new int[0][]);
		BufferedImage keys = new BufferedImage(176, 120, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = keys.createGraphics();
		g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU)).deriveFont(10f));
		g.setColor(Color.WHITE);
		String[] help = {"2 4 6 8  MOVE", "5  TAKE / DROP", "0  DRAW FROM STOCK", "#  UNDO", "1 3 7 9  JUMP", "RIGHT SOFT KEY  PAUSE"};
		for (int i = 0; i < help.length; i++) g.drawString(help[i], 20, 20 + 18 * i);
		// Frame 0 covers the whole help image with offsets -80 and -50; frame 1 is the blank
		// frame.
		sprite("keys", new BufferedImage[] {keys}, new int[][] {{0, 0, 176, 120, -80, -50}, none}, new int[0][]);
	}

	// A font: each Latin-1 character drawn in a cell of its advance width, one row, per palette.
	static void font(String name, float size) throws Exception {
		Font f = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU)).deriveFont(size);
		FontMetrics m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
		// The height is one less than ascent plus descent, and the baseline at ascent - 1 below
		// matches this trimmed cell.
		int h = m.getAscent() + m.getDescent() - 1, x = 0;
		int[][] fr = new int[256][];
		for (int c = 0; c < 256; c++) {
			// By operator precedence this reads c < 32 || (c >= 127 && c < 160): control codes and
			// 127-159 get width 0. Their frames sit at the current x with no width.
			int w = c < 32 || c >= 127 && c < 160 ? 0 : m.charWidth((char) c);
			fr[c] = new int[] {x, 0, w, h, 0, 0};
			x += w;
		}
		BufferedImage[] img = new BufferedImage[4];
		for (int p = 0; p < 4; p++) {
			img[p] = new BufferedImage(x, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img[p].createGraphics();
			g.setFont(f);
			g.setColor(new Color(TEXT[p]));
			// Width-0 characters are skipped. Every palette uses the same frame positions, so one
			// frame table serves all four images.
			for (int c = 32; c < 256; c++) if (fr[c][2] > 0) g.drawString(String.valueOf((char) c), fr[c][0], m.getAscent() - 1);
		}
		sprite(name, img, fr, new int[0][]);
	}

	static final String[] RANK = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
	static final String SUIT = "\u2663\u2660\u2666\u2665"; // frame bases 0, 13, 30, 43

	// 52 faces (row = suit, column = rank) and 4 backs in column 13; palette 1 is the selected card.
	static void cards() throws Exception {
		Font f = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU)).deriveFont(8f);
		// Cards are 22x33 cells on a sheet of 14 columns by 4 rows; column 13 holds the four
		// coloured backs.
		int W = 22, H = 33;
		BufferedImage[] img = new BufferedImage[2];
		int[] backs = {0x2040A0, 0xA02020, 0x208040, 0x806020};
		for (int p = 0; p < 2; p++) {
			img[p] = new BufferedImage(14 * W, 4 * H, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img[p].createGraphics();
			g.setFont(f);
			for (int s = 0; s < 4; s++) for (int r = 0; r < 14; r++) {
				int x = r * W, y = s * H;
				g.setColor(r == 13 ? new Color(backs[s]) : new Color(p == 0 ? 0xFFFFFF : 0xFFE880));
				g.fillRect(x, y, W, H);
				g.setColor(Color.BLACK);
				g.drawRect(x, y, W - 1, H - 1);
				if (r == 13) continue;
				// Suits 0 and 1 are drawn black and suits 2 and 3 red, following the order of
				// SUIT.
				g.setColor(s < 2 ? Color.BLACK : new Color(0xD00000));
				g.drawString(RANK[r], x + 2, y + 8);
				g.drawString(SUIT.substring(s, s + 1), x + W - 9, y + 8);
				g.setFont(f.deriveFont(14f));
				g.drawString(SUIT.substring(s, s + 1), x + 6, y + 25);
				// The font goes back to 8 points after the large centre suit, so the next card's
				// corner text is small again.
				g.setFont(f);
			}
		}
		int[][] fr = new int[112][];
		int[] base = {0, 13, 30, 43};
		// Any frame index not matched below falls back to the first back, at column 13, row 0.
		for (int i = 0; i < 112; i++) fr[i] = new int[] {13 * W, 0, W, H, 0, 0};
		for (int i = 0; i < 112; i++) {
			int k = i % 56;
			// Frames repeat every 56 indexes: 0-12, 13-25, 30-42 and 43-55 are the four suits, and
			// 26-29 are the backs. For example, i = 70 gives k = 14, so suit 1, rank "2", at x 22,
			// y 33. i = 84 gives k = 28, the back in row 2.
			for (int s = 0; s < 4; s++) if (k >= base[s] && k < base[s] + 13) fr[i] = new int[] {(k - base[s]) * W, s * H, W, H, 0, 0};
			if (k >= 26 && k < 30) fr[i] = new int[] {13 * W, (k - 26) * H, W, H, 0, 0};
		}
		int[][] win = anims(4, 8, 0, 2); // one per foundation: its king, shown for 16 ticks
		// base[a] + 12 is the king of suit a, so each animation shows that king for 8 steps of 2
		// ticks.
		for (int a = 0; a < 4; a++) for (int i = 0; i < 8; i++) win[a][2 * i] = base[a] + 12;
		sprite("cardset", img, fr, win);
	}

	// Card zoom: 0 and 18 panels, 1-4 suits, 5-16 ranks 2 to K, 17 ace; palette 0 red, 1 black.
	static void zoomin() throws Exception {
		String[] g = new String[17];
		// The suit order here (spade, diamond, club, heart) differs from SUIT.
		for (int i = 0; i < 4; i++) g[i] = "\u2660\u2666\u2663\u2665".substring(i, i + 1);
		// (i + 1) % 13 puts "2" first and the ace last: i = 11 gives RANK[12] = "K", and i = 12
		// gives RANK[0] = "A".
		for (int i = 0; i < 13; i++) g[4 + i] = RANK[(i + 1) % 13];
		BufferedImage[] img = new BufferedImage[2];
		for (int p = 0; p < 2; p++) {
			// The sheet is a 40x34 panel followed by 17 glyph cells of 18x16, so it is 346 pixels
			// wide.
			img[p] = new BufferedImage(40 + 17 * 18, 34, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gr = img[p].createGraphics();
			gr.setColor(Color.WHITE);
			gr.fillRect(0, 0, 40, 34);
			gr.setColor(Color.BLACK);
			gr.drawRect(0, 0, 39, 33);
			gr.drawImage(glyphs(g, 12f, p == 0 ? 0xD00000 : 0x000000, 18, 16), 40, 0, null);
		}
		int[][] fr = new int[19][];
		// Frames 0 and 18 share the same panel array.
		fr[0] = fr[18] = new int[] {0, 0, 40, 34, 0, 0};
		for (int i = 0; i < 17; i++) fr[i + 1] = new int[] {40 + 18 * i, 0, 18, 16, 0, 0};
		sprite("zoomin", img, fr, new int[0][]);
	}

	// 0 left, 1 right (page), 2 up, 3 down (list), 4 back, 5 corner, 6 select.
	static void arrows(String name, float size) throws Exception {
		String[] g = {"\u25c0", "\u25b6", "\u25b2", "\u25bc", "\u25c0", "\u25e2", "\u25b6"};
		// Cells are the point size plus 2: 10 pixels for arrows and 14 for big_arrows.
		int c = (int) size + 2;
		int[][] fr = new int[7][];
		// Frames 4 and 6 keep offset 0, frame 5 gets -c and the others -c/2 on both axes. For
		// example, at size 8, frames 0-3 get -5.
		for (int i = 0; i < 7; i++) fr[i] = new int[] {i * c, 0, c, c, i == 4 || i == 6 ? 0 : i == 5 ? -c : -c / 2, i == 4 || i == 6 ? 0 : i == 5 ? -c : -c / 2};
		sprite(name, new BufferedImage[] {glyphs(g, size, 0xFFFFFF, c, c)}, fr, new int[0][]);
	}

	// Glyphs side by side in cells of w x h.
	static BufferedImage glyphs(String[] s, float size, int rgb, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(s.length * w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU)).deriveFont(size));
		g.setColor(new Color(rgb));
		FontMetrics m = g.getFontMetrics();
		// Each glyph is centred in its cell horizontally by its string width, and vertically by
		// setting the baseline at (h + ascent - descent) / 2.
		for (int i = 0; i < s.length; i++) g.drawString(s[i], i * w + (w - m.stringWidth(s[i])) / 2, (h + m.getAscent() - m.getDescent()) / 2);
		return img;
	}

	static int[][] rep(int[] f, int n) {
		int[][] r = new int[n][];
		// Every slot refers to the same array; sprite() only reads it.
		for (int i = 0; i < n; i++) r[i] = f;
		return r;
	}

	// n animations of k steps, each showing the given frame for the given ticks
	static int[][] anims(int n, int k, int frame, int ticks) {
		int[][] r = new int[n][];
		for (int a = 0; a < n; a++) {
			r[a] = new int[2 * k];
			// Each animation is a flat list of frame, ticks pairs, and sprite() writes its step
			// count as half the array length.
			for (int i = 0; i < k; i++) { r[a][2 * i] = frame; r[a][2 * i + 1] = ticks; }
		}
		return r;
	}

	static void sprite(String name, BufferedImage[] img, int[][] frames, int[][] anims) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// DataOutputStream writes big-endian. The palette count is one byte, and each frame and
		// animation value is a 16-bit short.
		o.writeByte(img.length);
		for (BufferedImage i : img) { byte[] p = png(i); o.writeInt(p.length); o.write(p); }
		o.writeShort(frames.length);
		for (int[] f : frames) for (int v : f) o.writeShort(v);
		o.writeShort(anims.length);
		// The step count is a single byte ahead of each animation's frame, ticks shorts.
		for (int[] a : anims) { o.writeByte(a.length / 2); for (int v : a) o.writeShort(v); }
		Files.write(out.resolve(name + ".bsprite"), b.toByteArray());
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	// a format 0 MIDI file playing the notes one after another
	static byte[] midi(int[] notes) throws IOException {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Each note is a note-on at delta 0, velocity 100, then a note-off 48 ticks later. At 96
		// ticks per quarter set in the header, that is an eighth note.
		for (int n : notes) t.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0});
		t.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Format 0 with one track. The track length fills only the last of its four bytes, so a
		// track must stay under 256 bytes: 8 bytes per note plus 4 allows up to 31 notes.
		b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) t.size()});
		t.writeTo(b);
		return b.toByteArray();
	}

	static void le(ByteArrayOutputStream b, int v, int n) {
		// ByteArrayOutputStream.write keeps the low 8 bits, so this emits the n lowest bytes of v,
		// least significant first.
		for (int i = 0; i < n; i++) b.write(v >> 8 * i);
	}
}
