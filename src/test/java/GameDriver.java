import emu.MicroEmu;

/**
 * Drives the running game as a player would: starts the MIDlet, presses keys on the canvas and
 * waits for what the game shows. Loaded with the game's classes (see emu.EmuRunner).
 */
public final class GameDriver {
    private GameDriver() { }

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet as the emulator does and waits for its canvas to be on the screen. */
    public static Main start() throws Exception {
        Main midlet = new Main();
        midlet.startApp();
        waitFor("canvas shown", new Condition() {
            public boolean holds() { return GameCanvas.instance != null && MicroEmu.current() == GameCanvas.instance; }
        });
        return midlet;
    }

    /** Presses and releases a key, holding it long enough for the game loop to see it. */
    public static void key(int keyCode) throws InterruptedException {
        hold(keyCode, 120);
    }

    public static void hold(int keyCode, long ms) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(ms);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(80);
    }

    public static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }
}
