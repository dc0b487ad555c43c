import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen object with one image per state, drawn with its top left corner at x, y.
 */
public class Sprite {

    public int x;
    public int y;
    public int state;
    public int depth;
    public boolean done;
    public int defaultWidth;
    public int laneY;
    public int lateralPos;
    public Image[] images;

    /**
     * Leaves images null, so setImages must come before draw on a sprite that is not done.
     */
    public Sprite() {
    }

    /**
     * Only depth, state, position, lane, lateral position and the default hit width are kept; the
     * other arguments stay in the callers' form and are not used.
     */
    public Sprite(int depth, int unusedA, int unusedB, int state, int x, int y, int laneY, int lateralPos, int defaultWidth, int unusedWidth, int unusedHeight, int unusedC) {
        this.depth = depth;
        this.state = state;
        this.x = x;
        this.y = y;
        this.laneY = laneY;
        this.lateralPos = lateralPos;
        this.defaultWidth = defaultWidth;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    // A sprite that is done is not drawn. 20 is TOP | LEFT.
    public void draw(Graphics g) {
        if (!done) {
            // state indexes images, so it must stay within the array.
            g.drawImage(images[state], x, y, 20);
        }
    }

    public int updateState() {
        return 0;
    }

}
