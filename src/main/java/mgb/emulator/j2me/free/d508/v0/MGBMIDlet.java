package mgb.emulator.j2me.free.d508.v0;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.EmulatorCanvas;

// The application: shows the emulator canvas and passes the phone's life
// cycle on to the emulator.
public class MGBMIDlet extends MIDlet {

    /**
     * Nominal byte size of each ROM part "/0" to "/9"; a part may be 10 bytes off.
     */
    public static int partSize = 52;
    /**
     * The running MIDlet, ended by abort.
     */
    private static MGBMIDlet midlet;
    private EmulatorCanvas canvas;

    public MGBMIDlet() {
        midlet = this;
    }

    // Shows the canvas the first time, and resumes the emulator after a pause
    protected void startApp() {
        if (canvas == null) {
            canvas = new EmulatorCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.emulator.resume();
        }
    }

    protected void pauseApp() {
        canvas.emulator.pause();
    }

    // Stops the CPU thread and frees the emulator's buffers
    public void destroyApp(boolean unconditional) {
        canvas.emulator.stop();
        canvas.emulator.release();
    }

    // Ends the application; called for a corrupt package.
    public static void abort() {
        midlet.notifyDestroyed();
    }

    // Reads a little-endian 32 bit integer, the byte order of GameBoyEmulator.readInt
    public static int readInt(DataInputStream stream) throws IOException {
        return stream.readUnsignedByte() + (stream.readUnsignedByte() << 8)
                + (stream.readUnsignedByte() << 16) + (stream.readUnsignedByte() << 24);
    }
}
