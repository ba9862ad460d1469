package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Runs a few instructions of the test's own: a saved game whose memory holds
// them and whose CPU state points at them, loaded through the menu.
public class CraftedSaveTest {

    @Test
    public void ldAAChangesNothing() throws Exception {
        Phone.start();
        // Save slot 1, then patch its records 2 (memory from 0x8000) and 3 (CPU state).
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        byte[] memory = new byte[32768];
        byte[] state = new byte[32];
        assertTrue(SaveStore.load("SKY DRIFT0", 2, memory, 0));
        assertTrue(SaveStore.load("SKY DRIFT0", 3, state, 0));
        // At 0xD000: di; ld a,7; ld b,5; ld a,a; ld (0xD100),a; jr -2
        byte[] code = { (byte) 0xf3, 0x3e, 7, 0x06, 5, 0x7f, (byte) 0xea, 0, (byte) 0xd1, 0x18,
                (byte) 0xfe };
        System.arraycopy(code, 0, memory, 0x5000, code.length);
        memory[0x5100] = 0;
        state[8] = 0;
        state[9] = (byte) 0xd0;
        state[1] &= ~4; // not halted
        SaveStore.save("SKY DRIFT0", 2, memory, 0, memory.length);
        SaveStore.save("SKY DRIFT0", 3, state, 0, state.length);

        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return Phone.memory(0xd100) != 0;
            }
        }));
        assertEquals(7, Phone.memory(0xd100));
    }
}
