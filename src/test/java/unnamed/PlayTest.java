package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    // The sprite's X in the shadow OAM and in OAM, its flags, and the registers the buttons change.
    static final int SHADOW_X = 0xc101;
    static final int OAM_X = 0xfe01;
    static final int OAM_FLAGS = 0xfe03;
    static final int LCDC = 0xff40;
    static final int BGP = 0xff47;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void heldDpadMovesTheSpriteUntilReleased() throws Exception {
        final int x = Phone.memory(OAM_X);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return Phone.memory(OAM_X) >= x + 10;
            }
        }));
        Phone.release(Phone.RIGHT);
        Thread.sleep(300);
        int stopped = Phone.memory(SHADOW_X);
        Thread.sleep(500);
        assertEquals(stopped, Phone.memory(SHADOW_X));
    }

    @Test
    public void buttonsReachTheGame() throws Exception {
        Phone.key('#'); // A: inverted background palette
        assertEquals(0x1b, Phone.memory(BGP));
        Phone.key('9'); // B: palette restored
        assertEquals(0xe4, Phone.memory(BGP));
        int flags = Phone.memory(OAM_FLAGS);
        Phone.key('7'); // Select: the other sprite palette
        assertEquals(flags ^ 0x10, Phone.memory(OAM_FLAGS));
        int lcdc = Phone.memory(LCDC);
        Phone.key('*'); // Start: the window off
        assertEquals(lcdc ^ 0x20, Phone.memory(LCDC));
    }
}
