/*
 * Checks that quitting from the menu writes the volume and the Top 5 table to a file-backed record
 * store, and that a fresh start reads them back. The run gets an emptied home directory first, so
 * nothing left by earlier runs can satisfy the asserts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Test;

import JGP.Gl;
import JGP.Gs;

/** Quitting keeps the volume and the Top 5 table in the phone's record store for the next start. */
public class QuitTest {
    @Test
    public void quitSavesVolumeAndTableForTheNextStart() throws Exception {
        File home = new File("target/quit-home").getAbsoluteFile();
        // Paths are deleted deepest first, so each directory is empty when its turn comes.
        if (home.exists()) Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
        System.setProperty("user.home", home.getPath());
        Phone.start("file");

        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the volume screen", () -> Gs.getScrID() == 6);
        Phone.key(Phone.RIGHT);
        Phone.toMenu(Phone.LSOFT);
        Phone.pause();
        Wld.insertSco("Tester      ".toCharArray(), 5000, 12);
        Phone.resume();
        Phone.ticks(7);
        // tap rather than key, because after quitting there are no ticks left to wait for.
        Phone.tap(Phone.LSOFT);
        Phone.waitFor("the MIDlet to end", () -> !Gl.hasStarted);
        assertFalse(Gl.isActive);

        // Zeroing the live values first means the values checked after the restart must come from
        // the store.
        Gl.vol = 0;
        java.util.Arrays.fill(Wld.topSco, 0);
        Phone.start("file");
        assertEquals(3, Gl.vol);
        assertArrayEquals(new int[] {7992, 6323, 5000, 4760, 3510}, Wld.topSco);
        assertEquals(12, Wld.topMiss[2]);
        assertEquals("Tester      ", new String(Wld.scoName[2]));
    }
}
