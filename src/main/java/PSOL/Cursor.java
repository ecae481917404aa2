package PSOL;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of one Sprite at a position. state is the current animation,
 * frameIndex its step (past the last step once a non-looping animation has ended) and delay
 * the ticks shown of that step. loopCount is the number of repeats left, -1 for ever.
 */
public class Cursor {

    public int frameIndex;
    public int delay;
    public int loopCount;
    public int state;

    Sprite sprite;
    int x;
    int y;

    public Cursor(Sprite s) {
        sprite = s;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setAnimation(int anim) {
        state = anim;
        frameIndex = 0;
        delay = 0;
    }

    public void paint(Graphics g) {
        short[] a = sprite.anims[state];
        int n = a.length / 2;
        sprite.paintFrame(g, a[(frameIndex < n ? frameIndex : n - 1) * 2], x, y, 0, 0, 0);
        if (frameIndex < n && ++delay >= a[frameIndex * 2 + 1]) {
            delay = 0;
            if (++frameIndex == n && loopCount != 0) {
                frameIndex = 0;
                if (loopCount > 0) {
                    loopCount--;
                }
            }
        }
    }

    public boolean isFinished() {
        return frameIndex >= sprite.anims[state].length / 2;
    }
}
