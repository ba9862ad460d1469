package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import mgb.emulator.j2me.free.d508.v0.MGBMIDlet;

// The host canvas: full screen, runs the emulator on its own thread and
// hands it the keys.
public class EmulatorCanvas extends GameCanvas {

    /**
     * A Game Boy shows 60 frames a second and the core shows one frame in seven, so a shown frame
     * lasts 7 × 1000 / 60 ms.
     */
    private static final long FRAME_MILLIS = 7 * 1000 / 60;
    public final GameBoyEmulator emulator;
    private MGBMIDlet midlet;
    private long lastFrameMillis;

    public EmulatorCanvas(MGBMIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        emulator = new GameBoyEmulator(this);
        new Thread(emulator).start();
    }

    public Graphics getGraphics() {
        return super.getGraphics();
    }

    protected void keyPressed(int keyCode) {
        emulator.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        emulator.onKeyReleased(keyCode);
    }

    // Quits the application: the "是" answer to the quit prompt.
    public void closeMenu() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // Called once per shown frame, just before the flush: waits until a
    // shown frame's time has passed since the previous one.
    public void presentFrame(Graphics g) {
        long wait = lastFrameMillis + FRAME_MILLIS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        lastFrameMillis = System.currentTimeMillis();
    }
}
