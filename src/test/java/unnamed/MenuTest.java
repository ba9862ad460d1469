/*
 * Walks the emulator's menu with the phone's keys. One MIDlet, started once for the class, serves
 * both tests, so whatever state one test leaves is where the next one starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void keypadHelpAndAboutScreens() throws Exception {
        // Left soft opens the menu; two steps right and fire open the keypad help screen, and one
        // more step right and fire open About.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        // The keypad grid's left edge, in grey.
        assertEquals(0x7f7f7f, Phone.pixel(43, 50));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        // About: white, with the version line in black from x 13, y 40.
        assertEquals(0xffffff, Phone.pixel(43, 50));
        // The screen is scanned for any black pixel in the strip x 13 to 99, y 40 to 55; rows are
        // 176 pixels wide, so (13, 40) is at 40 × 176 + 13 = 7053.
        int[] screen = Phone.screen();
        boolean text = false;
        for (int x = 13; x < 100; x++) {
            for (int y = 40; y < 56; y++) {
                text |= (screen[y * 176 + x] & 0xffffff) == 0;
            }
        }
        assertTrue(text);
        Phone.key(Phone.LEFT_SOFT);
    }

    @Test
    public void eitherSoftKeyLeavesTheMenu() throws Exception {
        // The first left soft opens the menu and stops the game; a second closes it and the game
        // runs again, and right soft closes it as well.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(Boolean.FALSE, Phone.field("running"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Phone.field("running"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(Boolean.TRUE, Phone.field("running"));
    }
}
