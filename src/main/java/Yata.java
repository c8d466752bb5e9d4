/*
 * MIDlet entry point. The first startApp creates the shared canvas, shows it and runs it on a new
 * thread. Later calls only show it again, and destroyApp signals the canvas through its static
 * fields.
 */
import com.jalridor.replacement.DisplayHolder;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Yata extends MIDlet {
    static Yata instance;
    static GameCanvas canvas = null;

    public Yata() {
        instance = this;
    }

    public final void startApp() {
        DisplayHolder.display = Display.getDisplay(this);

        // The null check keeps a resumed MIDlet from starting a second canvas thread.
        if (canvas == null) {
            canvas = new GameCanvas();

            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (unconditional) {
            if (canvas != null) {
                GameCanvas.exitRequested = true;
                GameCanvas.exitState = 0;
            }
        } else {
            GameCanvas.pauseState = 0;
        }
    }
}
