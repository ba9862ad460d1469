/*
 * Starts the MIDlet and checks the game's title, that its frames reach the phone screen, and the
 * shown frame rate, counted from changes of EmulatorCanvas.lastFrameMillis over two seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startsTheGameAndShowsItsFramesAtTheGameBoysPace() throws Exception {
        Phone.start();
        assertEquals("SKY DRIFT", Phone.field("gameTitle"));
        // Screen line 0 holds the top edge of the background tiles: black across the screen.
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.pixel(8, 20) == 0 && Phone.pixel(167, 20) == 0;
            }
        }));
        // One frame in seven is shown: about 8.6 shown frames a second.
        Displayable canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // presentFrame sets lastFrameMillis once per shown frame, so each change seen counts one
        // frame.
        Field shown = EmulatorCanvas.class.getDeclaredField("lastFrameMillis");
        shown.setAccessible(true);
        long last = shown.getLong(canvas);
        int frames = 0;
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            // Polling every 2 ms is far shorter than a shown frame's 7000 / 60 = 116 ms, so no
            // frame is missed.
            Thread.sleep(2);
            if (shown.getLong(canvas) != last) {
                last = shown.getLong(canvas);
                frames++;
            }
        }
        // At 116 ms a frame, 2 s holds about 17 frames; the range 12 to 22 allows for sleep and
        // scheduling jitter.
        assertTrue("shown frames in 2 s: " + frames, frames >= 12 && frames <= 22);
    }
}
