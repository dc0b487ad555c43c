/*
 * Paints a logo on white while run, on the worker thread started by MainMidlet, builds the game
 * canvas and starts screen 11 on it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends FullCanvas implements Runnable {

    public Image logo;
    public MainMidlet midlet;
    public Thread worker;

    public SplashScreen(MainMidlet midlet) {
        super();
        this.midlet = midlet;
        try {
            logo = Image.createImage("/CompanyLogo.i");
        } catch (Exception exception) {
            System.out.println("logo image not found\n" + exception);
        }
    }

    // Override
    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Anchor 1|32 is HCENTER|BOTTOM. Putting the bottom half the logo's height below centre
        // centres the image, so a 40-pixel logo on a 128-pixel screen spans 44..84.
        g.drawImage(logo, getWidth() / 2, (getHeight() / 2) + (logo.getHeight() / 2), 1 | 32);
    }

    // Override
    public final void run() {
        // This is the assignment that MainMidlet's login handling and destroyApp depend on.
        midlet.gameCanvas = new RaceCanvas(midlet);
        midlet.gameCanvas.startScreen(11);
        System.gc();
    }

}
