/*
 * Switches throttled timing back on and has the emulator's host pause and restart the MIDlet
 * twice. It then counts loop updates over one second; more than 30 would mean a second loop had
 * started. Destroy from the host must clear Midlet.midlet, which ends the loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The host's own life-cycle calls, as a phone makes them around a call: a resume carries on with
 * the one game loop, and the host's destroy ends it.
 */
public class LifeCycleTest extends GameHarness {
    @Test
    public void resumeKeepsOneLoopAndHostDestroyEndsIt() throws Exception {
        // One loop is throttled to two updates per 80 ms frame, 25 a second.
        GameView.setTimingDisabled(false);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Midlet.midlet);
        for (int i = 0; i < 2; i++) {
            host.pauseApp();
            host.startApp();
        }
        int start = GameView.frameCount;
        Thread.sleep(1000);
        int updates = GameView.frameCount - start;
        // At 25 updates a second, a cap of 30 leaves slack for the timing, while two loops would
        // give about 50.
        assertTrue(updates > 0 && updates <= 30);
        host.destroyApp(true);
        until("the loop ends", () -> Midlet.midlet == null);
    }
}
