/*
 * A Vector of sprites kept in ascending depth order by insertSorted. Drawing takes two passes that
 * share drawIndex: drawVisible draws sprites with y at most 84 and counts them, then drawRemaining
 * draws from that count to the end and resets it. The second pass must follow the first in each
 * frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteList extends Vector {

    public int drawIndex;

    public SpriteList() {
        super(20, 5);
        drawIndex = 0;
    }

    public final void drawVisible(Graphics g) {
        for (int i = 0; i < size(); i++) {
            try {
                Sprite sprite = (Sprite) elementAt(i);
                // Only the drawn sprites are counted. drawRemaining then starts at this count as a
                // position in the list.
                if (sprite.y <= 84) {
                    sprite.draw(g);
                    drawIndex++;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Moves every sprite one step.
     */
    public final void update() {
        for (int i = 0; i < size(); i++) {
            ((Sprite) elementAt(i)).updateState();
        }
    }

    public final void drawRemaining(Graphics g) {
        for (int i = drawIndex; i < size(); i++) {
            try {
                ((Sprite) elementAt(i)).draw(g);
            } catch (Exception ignored) {
            }
        }
        drawIndex = 0;
    }

    /**
     * A binary search that returns the insert position. For depths [1,3,5], inserting 3 stops at
     * index 1 and goes after it at 2, and inserting 4 also lands at 2. On an empty list,
     * existingDepth starts above compareValue, so the sprite goes at 0.
     */
    public final int insertSorted(Sprite sprite) {
        int lo = 0;
        int hi = size();
        int mid = 0;
        int compareValue = sprite.depth;
        int existingDepth = compareValue + 1;
        while (hi > lo) {
            mid = (lo + hi) / 2;
            existingDepth = ((Sprite) elementAt(mid)).depth;
            if (compareValue < existingDepth) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
            if (compareValue == existingDepth) {
                break;
            }
        }
        if (compareValue >= existingDepth) {
            mid++;
        }
        insertElementAt(sprite, mid);
        return mid;
    }

}
