package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RenderTimerTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void eightBySixteenSpriteShowsItsEvenTileOnTop() throws Exception {
        // The sprite (tile 3, Y 80, X 84) covers screen rows 64 to 79 from x 76. Row 3, column 1
        // is colour 1 (light grey) in tile 2, the top, and colour 3 (black) in tile 3.
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return ((int[]) Phone.field("screenBuffer"))[67 * 160 + 77] == 0xaaaaaa;
            }
        }));
    }

    @Test
    public void timerRunsWhileTheMainLoopHalts() throws Exception {
        // Its interrupt steps the background's X scroll.
        final int scrollX = Phone.memory(0xff43);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return (Phone.memory(0xff43) - scrollX & 255) >= 32;
            }
        }));
    }
}
