/*
 * Opens the quit prompt with right soft: fire on the preselected answer resumes the game, while
 * left then fire picks the answer that ends the MIDlet, its CPU thread and its memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mgb.emulator.j2me.free.d508.v0.MGBMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void noResumesAndYesQuits() throws Exception {
        Phone.start();
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.field("running"));
        Phone.key(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.field("running"));

        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof MGBMIDlet);
            }
        }));
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return !Phone.cpuThreadAlive();
            }
        }));
        // By now destroyApp has released the emulator, so its memory field is null.
        assertNull(Phone.field("memory"));
    }
}
