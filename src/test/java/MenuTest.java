/*
 * Drives the main menu with real key presses through MicroEmulator and checks what each reachable
 * screen does. The game keeps running between tests, and each test returns to the menu with
 * Phone.toMenu, so later tests can rely on the menu having focus and taking keys. Screens are told
 * apart by Gs.getScrID: 1 the menu, 3 the Top 5, 4 help, 6 volume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import JGP.Gl;
import JGP.Gs;

/** The start and the screens reached from the main menu; each test begins and ends there. */
public class MenuTest {
    @BeforeClass
    public static void startGame() {
        Phone.start("memory");
    }

    @Test
    public void startLoadsEverythingAndOpensTheMenu() {
        // started holds each screen id seen from launch until the menu, so the start must show
        // screen 5 first and end on the menu, 1.
        assertTrue(Phone.started, Phone.started.startsWith("5") && Phone.started.endsWith("1"));
        assertFalse(Gl.sndFail);
        assertNotNull(Gl.snd[9]);
        assertNotNull(BubScr.logoImage);
        assertNotNull(BubScr.GameEndImg);
        assertEquals(7992, Wld.topSco[0]);
    }

    @Test
    public void menuFocusSkipsDisabledContinueAndFireOpensTheScreen() {
        // With no saved game the Continue control is disabled and focus starts on control 2.
        assertTrue(Gs.getCt(1).tf(Gs.Ct.DISABLE));
        assertTrue(Gs.getCt(2).tf(Gs.Ct.FOCUS));
        Phone.key(Phone.DOWN);
        assertTrue(Gs.getCt(3).tf(Gs.Ct.FOCUS));
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        // From control 3 the first UP reaches 2 and the second passes over disabled control 1 to
        // land on 4.
        assertTrue(Gs.getCt(4).tf(Gs.Ct.FOCUS));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the help screen", () -> Gs.getScrID() == 4);
        Phone.toMenu(Phone.LSOFT);
    }

    @Test
    public void volumeStaysWithinItsRange() {
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the volume screen", () -> Gs.getScrID() == 6);
        Gl.vol = 2;
        for (int i = 0; i < 3; i++) Phone.key(Phone.RIGHT);
        // Three RIGHT presses from 2 stop at 4, and five LEFT presses stop at 0, so the volume is
        // clamped to 0 to 4; UP then raises it by one.
        assertEquals(4, Gl.vol);
        for (int i = 0; i < 5; i++) Phone.key(Phone.LEFT);
        assertEquals(0, Gl.vol);
        Phone.key(Phone.UP);
        assertEquals(1, Gl.vol);
        assertFalse(Gl.sndFail);   // each key's click plays the tone alone
        Phone.toMenu(Phone.LSOFT);
    }

    @Test
    public void helpTurnsItsFourPages() {
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the help screen", () -> Gs.getScrID() == 4);
        Phone.ticks(1);
        // Control 0 pages back (UP) and control 1 on (DOWN); each hides where it has no page.
        assertTrue(Gs.getCt(0).tf(Gs.Ct.HIDE) && !Gs.getCt(1).tf(Gs.Ct.HIDE));
        for (int i = 0; i < 4; i++) Phone.key(Phone.DOWN);
        // Four DOWN presses from page 0 stop at page 3, the last of four.
        assertEquals(3, Phone.get(BubScr.class, "helpPage"));
        assertTrue(!Gs.getCt(0).tf(Gs.Ct.HIDE) && Gs.getCt(1).tf(Gs.Ct.HIDE));
        Phone.key(Phone.UP);
        assertEquals(2, Phone.get(BubScr.class, "helpPage"));
        assertTrue(!Gs.getCt(0).tf(Gs.Ct.HIDE) && !Gs.getCt(1).tf(Gs.Ct.HIDE));
        Phone.toMenu(Phone.LSOFT);
    }

    @Test
    public void topFiveShowsTheDefaultTableAndAKeyReturns() {
        Phone.key(Phone.RSOFT);
        Phone.waitFor("the Top 5 screen", () -> Gs.getScrID() == 3);
        assertArrayEquals(new int[] {7992, 6323, 4760, 3510, 1656}, Wld.topSco);
        assertEquals("Leader      ", new String(Wld.scoName[0]));
        Phone.ticks(5);
        Phone.toMenu(Phone.FIRE);
    }

    @Test
    public void noTickRunsWhileTheHostPausesTheGame() throws Exception {
        // Pausing through the host, as the phone would, must stop ticks; settle waits for any tick
        // in progress before the count is sampled.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.settle();
        int tick = Gs.tick;
        Phone.sleep(600);
        assertEquals(tick, Gs.tick);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.ticks(3);
        assertTrue(Gs.getScrID() == 1);
    }
}
