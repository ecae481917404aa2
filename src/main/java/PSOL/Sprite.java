/*
 * Loads one resource into PNG images (one per palette), a flat table of frame rectangles and
 * offsets, and the step lists of each animation, then draws frames from the image that palette
 * selects. The text methods use the frames as a font indexed by the low byte of each character:
 * widths come from each frame's w plus charSpacing, and line height from frame 0. setText and
 * wrapText return nothing and leave their results in static fields, so a caller reads them right
 * after the call, and every Sprite overwrites the same fields.
 */
package PSOL;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image sprite and bitmap font, read from a .bsprite file under /PSOL (big-endian):
 * u8 palette count, then per palette an int length and a PNG (all with the same layout);
 * u16 frame count, then per frame s16 x, y, w, h (region in the image) and ox, oy (drawn at
 * x+ox, y+oy); u16 animation count, then per animation u8 length and per step s16 frame, ticks.
 * A font has 256 frames, one per character code (c & 0xFF), all as high as a line.
 */
public class Sprite {

    /**
     * Line count times the height of frame 0, so 3 lines of a 10-pixel font give 30.
     */
    public static int wrappedHeight;
    public static int frameWidth;
    public static int frameHeight;

    public int palette;
    public int charSpacing;

    Image[] images;
    short[] frames;
    short[][] anims;

    public Sprite() {
    }

    public Sprite(String res) {
        load(res, true);
    }

    public void load(String res, boolean b) {
        try {
            // The path is "/PSOL" joined directly to res, so res carries its own leading slash; an
            // IOException is rethrown as a RuntimeException whose message is res.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/PSOL" + res));
            images = new Image[in.readUnsignedByte()];
            for (int i = 0; i < images.length; i++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                images[i] = Image.createImage(png, 0, png.length);
            }
            // Six shorts per frame, so frame f starts at f * 6: x, y, w, h, ox, oy.
            frames = new short[in.readUnsignedShort() * 6];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = in.readShort();
            }
            anims = new short[in.readUnsignedShort()][];
            for (int a = 0; a < anims.length; a++) {
                anims[a] = new short[in.readUnsignedByte() * 2];
                for (int i = 0; i < anims[a].length; i++) {
                    anims[a][i] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(res);
        }
    }

    public void init() {
    }

    public void init(int a, int b, int c) {
    }

    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int u1, int u2) {
        int i = frame * 6;
        int w = frames[i + 2];
        // A zero-width frame, such as a character code with no glyph, draws nothing.
        if (w == 0) {
            return;
        }
        // Bit 1 mirrors the region (transform 2) and reflects the offset about x: with ox 2 and w
        // 10 the frame covers x+2..x+12 plain and x-12..x-2 mirrored; anchor 20 is top-left.
        if ((flags & 1) != 0) {
            g.drawRegion(images[palette], frames[i], frames[i + 1], w, frames[i + 3], 2, x - frames[i + 4] - w, y + frames[i + 5], 20);
        } else {
            g.drawRegion(images[palette], frames[i], frames[i + 1], w, frames[i + 3], 0, x + frames[i + 4], y + frames[i + 5], 20);
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        paintFrame(g, frame, x, y, flags, 0, 0);
    }

    public void paint(Graphics g, int anim, int frameInAnim, int x, int y, int flags, int u1, int u2) {
        paintFrame(g, anims[anim][frameInAnim * 2], x, y, flags, 0, 0);
    }

    public int getFrameWidth(int frame) {
        return frames[frame * 6 + 2];
    }

    public int getFrameHeight(int frame) {
        return frames[frame * 6 + 3];
    }

    private int textWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            // Every character adds its width and one spacing, and the last spacing is taken back:
            // widths 5 and 6 with spacing 1 give 12, and an empty string gives -charSpacing.
            w += frames[(s.charAt(i) & 0xFF) * 6 + 2] + charSpacing;
        }
        return w - charSpacing;
    }

    public void setText(String s) {
        frameWidth = textWidth(s);
        frameHeight = frames[3];
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // HCENTER wins over RIGHT and VCENTER over BOTTOM; with neither bit set, x and y are the
        // top-left corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= frames[3] / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= frames[3];
        }
        for (int i = 0; i < s.length(); i++) {
            int f = s.charAt(i) & 0xFF;
            paintFrame(g, f, x, y, 0, 0, 0);
            x += frames[f * 6 + 2] + charSpacing;
        }
    }

    // Breaks at '\n' and, past 160 pixels, at the last space.
    private Vector wrap(String s) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                w = 0;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            w += frames[(c & 0xFF) * 6 + 2] + charSpacing;
            // A break needs a space after the line start, so a word wider than 160 pixels stays
            // whole on one line.
            if (w > 160 && space > start) {
                lines.addElement(s.substring(start, space));
                start = space + 1;
                // The new width counts the rest of the current line plus the spacing that
                // textWidth drops, matching the running sum.
                w = textWidth(s.substring(start, i + 1)) + charSpacing;
            }
        }
        // The remainder is always added, so an empty string is one empty line and a trailing
        // newline adds an empty line.
        lines.addElement(s.substring(start));
        return lines;
    }

    public void wrapText(String s) {
        wrappedHeight = wrap(s).size() * frames[3];
    }

    public void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        Vector lines = wrap(s);
        int h = lines.size() * frames[3];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < lines.size(); i++) {
            // The block's vertical anchor is already applied, so each line gets only the
            // horizontal bits and drawString treats y as that line's top.
            drawString(g, (String) lines.elementAt(i), x, y + i * frames[3], anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
        }
    }
}
