/*
 * Checks the world's rules by setting Wld's private state through reflection, sometimes calling
 * private methods directly while the game thread is paused. Tests that play a shot reuse
 * PlayTest's helpers, so they begin at the menu, start a game and leave it again. Tests that only
 * pause put the state back and resume, since the game keeps running for the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import JGP.Gs;

/** The world's rules: scoring, falling, the ceiling, records, the Top 5 and the mission order. */
public class WorldTest {
    @BeforeClass
    public static void startGame() {
        Phone.start("memory");
    }

    static Wld.Spr spr(int i) {
        return ((Wld.Spr[]) Phone.get(Wld.class, "allSpr"))[i];
    }

    @Test
    public void scoreGrowsWithTheGroupAndStopsAt9999() throws Exception {
        Phone.pause();
        Method add = Wld.class.getDeclaredMethod("scoreAdd");
        add.setAccessible(true);
        // Each case is the exploded count, the fallen count, the score before and the score
        // expected after: three exploded alone give 2, three plus two fallen give 6, and 5 plus 5
        // from 9990 is capped at 9999.
        int[][] cases = {{3, 0, 0, 2}, {3, 2, 0, 6}, {12, 0, 100, 170}, {5, 5, 9990, 9999}};
        for (int[] c : cases) {
            Phone.set(Wld.class, "Etotal", c[0]);
            Phone.set(Wld.class, "Ftotal", c[1]);
            Wld.score = c[2];
            add.invoke(null);
            assertEquals(c[3], Wld.score);
        }
        // The counters go back to 0 before the game resumes.
        Phone.set(Wld.class, "Etotal", 0);
        Phone.set(Wld.class, "Ftotal", 0);
        Phone.resume();
    }

    @Test
    public void bubblesCutFromTheTopFallAndScore() {
        PlayTest.newGame();
        PlayTest.clearBoard();
        int[][] map = PlayTest.map();
        map[0][0] = 5;
        map[0][3] = map[0][4] = 4;
        map[1][4] = 6;
        map[1][5] = 3;
        // newSpr creates the elf at cell 1, 5, and its subs value in elfSubs ties that cell to the
        // sprite, so the fall test sees the bubble there as an elf.
        PlayTest.elfSubs()[1][5] = Wld.Spr.newSpr(Wld.RED_ELF, 1, 5).subs;
        Wld.score = 0;
        PlayTest.shoot(4);
        Phone.waitFor("the fall to end", () -> Wld.gmState == Wld.GS_STAND);
        // The shot lands at row 1, cell 3 and joins the two 4s above it; the 6 and the elf cut off
        // by them then fall, while the 5 at cell 0 stays anchored to the top.
        assertEquals(6 + 50, Wld.score);   // a group of 3, 2 fallen, one of them an elf
        assertEquals(0, map[1][4] + map[1][5] + map[0][3] + map[1][3] + Wld.elfNum);
        assertEquals(5, map[0][0]);
        PlayTest.leave();
    }

    @Test
    public void anElfJumpsToAFreeCellWhenItsShotsRunOut() {
        PlayTest.newGame();
        PlayTest.clearBoard();
        int[][] map = PlayTest.map();
        for (int k = 0; k < 8; k++) map[0][k] = 5;
        map[1][0] = 2;
        Wld.Spr elf = Wld.Spr.newSpr(Wld.GREEN_ELF, 1, 0);
        PlayTest.elfSubs()[1][0] = elf.subs;
        // With jumpCount at 1 the next shot uses the elf's last shot and makes it jump.
        elf.jumpCount = 1;
        PlayTest.shoot(7);
        Phone.waitFor("the jump to end", () -> Wld.gmState == Wld.GS_STAND && PlayTest.elfSubs()[1][0] == 0 && elf.state == 1);
        assertTrue(map[1][0] == 2 || map[1][0] == 4);   // the green elf lays green or yellow
        int landed = 0;
        for (int[] c : new int[][] {{1, 1}, {2, 0}, {2, 1}}) {
            if (PlayTest.elfSubs()[c[0]][c[1]] != elf.subs) continue;
            landed++;
            assertEquals(2, map[c[0]][c[1]]);
            // elf.x is in units of 1/512: adding 256 before the shift rounds it, and the expected
            // value is 18 + 20 per cell plus 10 on odd rows, within 1, so for cell 2, 1 it is 38.
            assertEquals(18 + 20 * c[1] + 10 * (c[0] & 1), (elf.x + 256) >> 9, 1);
        }
        assertEquals(1, landed);
        assertEquals(6, elf.jumpCount);   // 6 - ElfDiff shots until the next jump
        PlayTest.leave();
    }

    @Test
    public void theCeilingPressesAfterTenShots() {
        PlayTest.newGame();
        Phone.pause();
        // One short of PRESS_COUNT, so the single shot below sets off the press.
        Phone.set(Wld.class, "BubCount", Wld.PRESS_COUNT - 1);
        int elfY = spr(1).y;
        PlayTest.shoot(7);
        Phone.waitFor("the press", () -> (Integer) Phone.get(Wld.class, "pressLine") == 1);
        assertEquals(7, PlayTest.map()[3][3]);
        // The press moves the elf sprite down by 18 * 512 in the same units as its x.
        assertEquals(elfY + 18 * 512, spr(1).y);
        assertTrue((Integer) Phone.get(Wld.class, "BubCount") < Wld.PRESS_COUNT - 3);
        assertEquals(36 * 512, Phone.get(Wld.class, "minUP"));
        PlayTest.leave();
    }

    @Test
    public void theGameRecordIsReadBackWhole() {
        Phone.pause();
        // Starts from a new mission 0, so fields not listed below hold known values before the
        // save.
        Wld.setGame(0, Wld.NEW_GAME);
        Object[][] fields = {{"BubCount", 9}, {"AngleNum", -25}, {"pressLine", 2}, {"newBub", 6},
            {"moveBub", 7}, {"gmState", 1}, {"gmDate", 150}, {"tick", 123456}, {"score", 9999},
            {"missRand", 32767}, {"curMiss", 17}, {"bDiff", 5}, {"eDiff", 4}, {"elfNum", 3}};
        for (Object[] f : fields) Phone.set(Wld.class, (String) f[0], f[1]);
        PlayTest.map()[8][7] = 8;
        spr(1).x = 80896;
        spr(1).z = 13824;
        spr(1).state = 3;
        int[][] map = PlayTest.copyOfMap();
        int[] elf = {spr(1).x, spr(1).y, spr(1).z, spr(1).state, spr(1).jumpCount, spr(2).kind};
        // Slot 2 is written with every listed field, the bottom-right cell and the elf sprite's
        // state, then the state is zeroed so the load must restore it.
        Wld.save(2);

        for (Object[] f : fields) Phone.set(Wld.class, (String) f[0], 0);
        PlayTest.map()[8][7] = 0;
        spr(1).x = spr(1).z = spr(1).state = 0;
        Wld.load(2);
        for (Object[] f : fields) assertEquals(f[0].toString(), f[1], Phone.get(Wld.class, (String) f[0]));
        assertArrayEquals(map, PlayTest.map());
        assertArrayEquals(elf, new int[] {spr(1).x, spr(1).y, spr(1).z, spr(1).state, spr(1).jumpCount, spr(2).kind});

        Phone.set(Wld.class, "gmDate", 250);
        Wld.save(2);
        Wld.load(2);
        // A gmDate of 250 does not come back whole: the test expects 195 after the round trip.
        assertEquals(195, Wld.gmDate);
        Phone.resume();
    }

    @Test
    public void topScoresStayInOrder() {
        int[] sco = Wld.topSco.clone();
        assertEquals(5, Wld.getScoNo(sco[4] - 1));
        Wld.insertSco("First       ".toCharArray(), sco[2], 3);
        // For equal scores, the later entry goes above the earlier one: Second takes index 2,
        // First moves to 3, and the old third score moves to 4.
        Wld.insertSco("Second      ".toCharArray(), sco[2], 4);
        assertArrayEquals(new int[] {sco[0], sco[1], sco[2], sco[2], sco[2]}, Wld.topSco);
        assertEquals("Second      ", new String(Wld.scoName[2]));
        assertEquals(3, Wld.topMiss[3]);
        assertEquals(sco[2], Wld.topSco[4]);
    }

    @Test
    public void missionsTwoToTwentyFiveComeInPairsOrderedByMissRand() {
        Phone.pause();
        // Going by these pairs, bit b of missRand swaps missions 2b + 2 and 2b + 3: bit 1 swaps 4
        // and 5, and bit 11 swaps 24 and 25.
        Wld.missRand = 0b100000000010;   // bits 1 and 11: pairs (4,5) and (24,25) swap
        int[] real = new int[30];
        boolean[] seen = new boolean[30];
        for (int m = 29; m >= 1; m--) {
            Wld.setGame(m, Wld.NEW_GAME);
            real[m] = Wld.realMiss;
            seen[Wld.realMiss] = true;
            assertTrue(Wld.pgtName[Wld.realMiss], PlayTest.map()[0][0] > 0 && Wld.elfNum > 0);
        }
        assertArrayEquals(new int[] {2, 3, 5, 4, 6}, java.util.Arrays.copyOfRange(real, 2, 7));
        assertArrayEquals(new int[] {23, 25, 24, 26}, java.util.Arrays.copyOfRange(real, 23, 27));
        Wld.setGame(0, Wld.NEW_GAME);
        seen[Wld.realMiss] = true;
        // Every index from 0 to 29 has been seen, so the 30 missions map onto the 30 files with
        // none repeated.
        for (boolean b : seen) assertTrue(b);
        // Marks the whole screen for redrawing, since the loop rewrote the board with the game
        // paused.
        Gs.dirtyScr();
        Phone.resume();
    }
}
