package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of one sequence of one held frame. A shape sheet fills a rectangle or, when round, a
 * circle centred on the given point; a font sheet draws ASCII 32..126 from a strip of equal
 * cells.
 */
final class Stage {
    static int textWidth;
    static byte textStyle;
    static Graphics graphics;
    byte[][] sequences = { { 0 } };
    int width;
    int height;
    int colour;
    boolean round;
    Image font;

    Stage(final int width, final int height, final int colour, final boolean round) {
        this.width = width;
        this.height = height;
        this.colour = colour;
        this.round = round;
    }

    Stage(final Image font) {
        this(6, font.getHeight(), 0, false);
        this.font = font;
    }

    final int frameWidth(final int frame) {
        return this.width;
    }

    final int frameHeight(final int frame) {
        return this.height;
    }

    final int frameCount(final int sequence) {
        return 1;
    }

    final int frameDelay(final int sequence, final int frame) {
        return 0;
    }

    final void setPalette(final int palette) {
    }

    final void drawAnimated(final Graphics g, final int sequence, final int frame, final int x, final int y, final int transform) {
        this.drawFrame(g, frame, x, y, transform);
    }

    final void drawSequence(final Graphics g, final int sequence, final int x, final int y, final int transform) {
        this.drawFrame(g, 0, x, y, transform);
    }

    /**
     * x is the frame's centre; y its centre when round, otherwise its top.
     */
    final void drawFrame(final Graphics g, final int frame, final int x, final int y, final int transform) {
        g.setColor(this.colour);
        if (this.round) {
            g.fillArc(x - this.width / 2, y - this.height / 2, this.width, this.height, 0, 360);
        }
        else {
            g.fillRect(x - this.width / 2, y, this.width, this.height);
        }
    }

    final void drawNumber(final int n, final int x, final int y, final int flags) {
        final byte[] text = String.valueOf(n).getBytes();
        this.drawText(Stage.graphics, text, this.wrapText(text, 176), x, y, 0, -1, 0);
    }

    final void measureText(final byte[] text) {
        Stage.textWidth = text.length * (this.width + Stage.textStyle);
    }

    final void prepareText() {
    }

    /**
     * Breaks at spaces so no line is wider than maxWidth pixels; element 0 is the line count,
     * then the end offset of each line.
     */
    final short[] wrapText(final byte[] text, final int maxWidth) {
        final short[] lines = new short[text.length + 2];
        final int perLine = maxWidth / (this.width + Stage.textStyle);
        int start = 0;
        while (text.length - start > perLine) {
            int end = start + perLine;
            while (end > start && text[end] != ' ') {
                --end;
            }
            if (end == start) {
                end = start + perLine;
            }
            lines[++lines[0]] = (short)end;
            start = end + (text[end] == ' ' ? 1 : 0);
        }
        lines[++lines[0]] = (short)text.length;
        return lines;
    }

    /**
     * Draws count lines from line first (-1 = all of them) at x, y, with anchor bits for the block.
     */
    final void drawText(final Graphics g, final byte[] text, final short[] lines, final int x, int y, final int first, int count, final int anchor) {
        final int advance = this.width + Stage.textStyle;
        if (count < 0) {
            count = lines[0] - first;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * this.height;
        }
        for (int i = first; i < first + count; ++i) {
            int start = i == 0 ? 0 : lines[i];
            final int end = lines[i + 1];
            if (i > 0 && start < end && text[start] == ' ') {
                ++start;
            }
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= (end - start) * advance / 2;
            }
            for (int j = start; j < end; ++j) {
                g.drawRegion(this.font, (text[j] - 32) * this.width, 0, this.width, this.height, 0, left + (j - start) * advance, y, Graphics.TOP | Graphics.LEFT);
            }
            y += this.height;
        }
    }
}
