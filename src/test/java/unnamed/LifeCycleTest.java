/*
 * Drives the MIDlet's life cycle through MicroEmulator's MIDletAccess and reads the emulator's
 * private fields to check it: a pause stops play, a start resumes it, and a destroy ends the CPU
 * thread and drops the buffers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifeCycleTest {

    static final int SCROLL_X = 0xff43;

    // true if the game, whose timer steps the background's X scroll, moves on in half a second.
    static boolean playing() throws Exception {
        // Play is judged by the background X scroll changing within 500 ms.
        int scrollX = Phone.memory(SCROLL_X);
        Thread.sleep(500);
        return Phone.memory(SCROLL_X) != scrollX;
    }

    @Test
    public void pauseStartAndDestroy() throws Exception {
        Phone.start();
        MIDletAccess phone = MIDletBridge.getMIDletAccess();
        // pauseApp reaches GameBoyEmulator.pause through MGBMIDlet; the sleep gives the CPU thread
        // 200 ms before the flag and the scroll are read.
        phone.pauseApp();
        Thread.sleep(200);
        assertEquals(Boolean.FALSE, Phone.field("running"));
        assertFalse(playing());
        phone.startApp();
        assertTrue(playing());

        phone.destroyApp(true);
        // The CPU thread can outlive destroyApp's return, so its end is polled.
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return !Phone.cpuThreadAlive();
            }
        }));
        assertNull(Phone.field("memory"));
        assertNull(Phone.field("screenBuffer"));
    }
}
