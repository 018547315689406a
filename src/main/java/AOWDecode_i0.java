/*
 * Starts the MIDlet by showing a file browser wired to a new page editor. It keeps the display,
 * the open i0 stream and the file connection it came from in static fields, which the browser and
 * editor share.
 */
import java.io.DataInputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AOWDecode_i0 extends MIDlet {

    public static Display dsp;
    public static DataInputStream di;
    public static FileConnection inputFile;//Из него открыт di
    public static FileBrowser browser;

    protected void startApp() {
        dsp = Display.getDisplay(this);
        browser = new FileBrowser(new PageEditor());
        browser.show();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Passes no title, image or type to the alert.
     */
    public static void Alert(String message) {//Поверх текущего экрана, затем назад к нему
        dsp.setCurrent(new Alert(null, message, null, null));
    }
}
