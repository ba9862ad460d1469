package unnamed;

import java.lang.reflect.Field;
import java.util.Iterator;

import javax.microedition.lcdui.Image;

import mgb.emulator.j2me.free.d508.v0.MGBMIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the MIDlet in MicroEmulator's phone inside this JVM, the
// way the host starts it, presses its keys and reads the emulator's state.
public class Phone {

    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static EmulatorCanvas canvas;

    // A condition polled by waitFor.
    interface Check {
        boolean done() throws Exception;
    }

    static void start() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", MGBMIDlet.class.getName() });
        if (!waitFor(new Check() {
            public boolean done() throws Exception {
                if (MIDletBridge.getMIDletAccess() == null) {
                    return false;
                }
                Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
                if (current instanceof EmulatorCanvas) {
                    canvas = (EmulatorCanvas) current;
                }
                return canvas != null && Boolean.TRUE.equals(field("emulating"));
            }
        })) {
            throw new AssertionError("the emulator did not start");
        }
    }

    // Polls check for up to ten seconds.
    static boolean waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    // Holds key long enough for the game to read it in a frame.
    static void key(int key) throws InterruptedException {
        press(key);
        Thread.sleep(300);
        release(key);
        Thread.sleep(300);
    }

    static Object field(String name) throws Exception {
        Field field = GameBoyEmulator.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas.emulator);
    }

    static int memory(int address) throws Exception {
        return ((byte[]) field("memory"))[address] & 255;
    }

    // The phone's screen as the current displayable paints it, 176 pixels a row.
    static int[] screen() {
        Image image = Image.createImage(176, 220);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    static int pixel(int x, int y) {
        return screen()[y * 176 + x] & 0xffffff;
    }

    // true while a thread runs the emulator's CPU loop.
    static boolean cpuThreadAlive() {
        for (Iterator threads = Thread.getAllStackTraces().values().iterator(); threads.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) threads.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(GameBoyEmulator.class.getName())
                        && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
