/*
 * Checks engine helpers directly while the game thread is held still: the Pgt text reader, the
 * random sequence and bit helpers, key mapping, byte and char packing, the event queue and the
 * grid of dirty screen cells. The class setup starts the MIDlet with an in-memory record store and
 * pauses it, because every test here writes shared statics by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import JGP.Gl;
import JGP.Gs;

/** The engine's rules, with the game thread paused. */
public class EngineTest {
    @BeforeClass
    public static void startGame() {
        Phone.start("memory");
        Phone.pause();
    }

    @AfterClass
    public static void resumeGame() {
        // Drops the events the queue test left and marks the whole screen for redrawing, so the
        // resumed game neither acts on test input nor keeps cells the tests cleaned.
        Gs.clrEvt();
        Gs.dirtyScr();
        Phone.resume();
    }

    @Test
    public void pgtFindsKeysWithoutCaseAndReadsValuesAndLines() {
        Gl.Pgt pgt = new Gl.Pgt("/res/rainbow.pgt", "Bub");
        assertTrue(pgt.gotoKey("elfdiff"));
        assertEquals(0, pgt.getIntValue());
        // A failed lookup leaves the reader where it was, so the current line is still the ElfDiff
        // one.
        assertFalse(pgt.gotoKey("Missing"));
        assertEquals("ElfDiff=0", pgt.getLine());
        assertTrue(pgt.gotoKey("DATA"));
        assertEquals("", pgt.getValue());
        assertTrue(pgt.gotoNext());
        assertEquals("b b g g r r b b", pgt.getValue());
        for (int i = 0; i < 8; i++) assertTrue(pgt.gotoNext());
        assertFalse(pgt.gotoNext());
        assertEquals(". . . . . . . .", pgt.getLine());
    }

    @Test
    public void randomSequenceBitsAndCharBytes() {
        Gl.holdRand = 0;
        assertEquals(38, Gl.getRand());
        assertEquals(7719, Gl.getRand());
        assertEquals(505908858, Gl.holdRand);

        assertEquals(Integer.MIN_VALUE, Gl.sb(0, 31));
        assertEquals(-2, Gl.cb(-1, 0));
        assertEquals(0b100, Gl.nb(0b110, 1));
        assertTrue(Gl.tb(0b100, 2) && !Gl.tb(0b100, 1));
        assertTrue(Gl.ptInRect(5, 9, 5, 0, 9, 9) && !Gl.ptInRect(10, 9, 5, 0, 9, 9));
        assertEquals(Gl.ACT_OK, Gl.getKeyAct(-5));
        assertEquals(Gl.ACT_NULL, Gl.getKeyAct(35));

        char[] ch = new char[2];
        // by2ch joins each pair of bytes high byte first, so 0x12 and 0xFF give U+12FF; ch2by
        // below writes from index 1 and leaves by[0] at 0.
        Gl.by2ch(new byte[] {0x12, (byte) 0xFF, 0, (byte) 0xE9}, 0, ch, 0, 2);
        assertEquals("\u12FF\u00E9", new String(ch));
        byte[] by = new byte[5];
        Gl.ch2by(ch, 0, by, 1, 2);
        assertEquals(0, by[0]);
        assertEquals((byte) 0xE9, by[4]);
        assertEquals(0x12, by[1]);
    }

    @Test
    public void eventQueueDropsTheOldestWhenFull() {
        Gs.clrEvt();
        for (int i = 0; i < 70; i++) Gs.addEvt(Gs.KEY_PRESS, i, 0);
        // The test expects 126 entries after 70 adds, with the oldest left carrying 7, so the
        // earliest entries were dropped.
        assertEquals(126, Gs.getEvtNum());
        int[] evt = new int[3];
        Gs.getEvt(evt);
        assertEquals(Gs.KEY_PRESS, evt[0]);
        assertEquals(7, evt[1]);
        Gs.clrEvt();
        assertEquals(0, Gs.getEvtNum());
    }

    @Test
    public void dirtyCellsFollowPixelsAndClipToTheScreen() {
        Gs.cleanScr();
        // The asserts fit cells 8 pixels square: pixels 10 to 29 span cells 1 to 3, and cleaning
        // from pixel 16 clears cell 2 only.
        Gs.dirtyScr(10, 0, 20, 8);
        assertTrue(Gs.isDirty(1, 0) && Gs.isDirty(3, 0));
        assertFalse(Gs.isDirty(0, 0) || Gs.isDirty(4, 0) || Gs.isRowDirty(1));
        Gs.cleanScr(16, 0, 8, 8);
        assertFalse(Gs.isDirty(2, 0));
        assertTrue(Gs.isDirty(1, 0));

        Gs.cleanScr();
        Gs.safeDirtyScr(-20, 200, 40, 30);
        assertTrue(Gs.isDirty(0, 25) && Gs.isDirty(2, 25));
        assertFalse(Gs.isDirty(3, 25));
        assertFalse(Gs.isSafeDirty(-50, -50, 10, 10));
        assertTrue(Gs.isSafeDirty(-30, 190, 40, 40));
        Gs.safeDirtyScr(180, 0, 10, 10);
        assertTrue(Gs.isRowClean(0));
    }
}
