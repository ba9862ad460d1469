/*
 * Saves the game to the first slot, plays on, saves over it, plays on, then loads it and checks
 * that the sprite's shadow X comes back to the saved value and that play goes on from there. One
 * MIDlet, started once, serves both tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveLoadTest {

    /**
     * The sprite's X in the shadow OAM, which the game moves while right is held.
     */
    static final int SHADOW_X = 0xc101;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    // Moves the sprite right for a while.
    static void move() throws Exception {
        Phone.press(Phone.RIGHT);
        Thread.sleep(500);
        Phone.release(Phone.RIGHT);
        Thread.sleep(300);
    }

    // Opens the menu: the save tab, or the load tab one step right.
    static void menu(boolean load) throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        if (load) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
    }

    /**
     * The menu's slot labels, read from the emulator's saveSlots field; index 0 is the first slot.
     */
    static String[] slots() throws Exception {
        return (String[]) Phone.field("saveSlots");
    }

    @Test
    public void savedGameComesBackOverTheGamePlayedSince() throws Exception {
        move();
        menu(false);
        Phone.key(Phone.FIRE);
        // A filled slot's label has the form "0 : 0 : n" with n one or more digits; the label is
        // also the failure message.
        assertTrue(slots()[0], slots()[0].matches("0 : 0 : \\d+"));
        Phone.key(Phone.LEFT_SOFT);
        move();
        // Saving again overwrites the slot.
        int saved = Phone.memory(SHADOW_X);
        menu(false);
        Phone.key(Phone.FIRE);
        // Right soft leaves the menu after the second save, so the following move changes only the
        // live game.
        Phone.key(Phone.RIGHT_SOFT);
        move();
        assertTrue(Phone.memory(SHADOW_X) != saved);

        menu(true);
        Phone.key(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.field("running"));
        assertEquals(saved, Phone.memory(SHADOW_X));
        // Play goes on from there.
        move();
        assertTrue(Phone.memory(SHADOW_X) != saved);
    }

    @Test
    public void emptySlotShowsAsEmpty() throws Exception {
        menu(true);
        // Left soft closes the load tab; the third slot, never saved to, keeps an empty label.
        Phone.key(Phone.LEFT_SOFT);
        // "" is drawn as "(无)".
        assertEquals("", slots()[2]);
    }
}
