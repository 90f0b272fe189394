/*
 * Plays missions with the keys while setting up boards by hand through reflection on Wld's private
 * fields. Each setup pauses the game thread, writes the board, sets the bubble to fire and
 * resumes, so the game only ever sees a finished board. Every test starts with newGame from the
 * menu and ends back there through leave or toMenu, which lets the tests run in any order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import JGP.Gs;

/** Missions played with the keys; each test starts a game from the main menu and ends there. */
public class PlayTest {
    @BeforeClass
    public static void startGame() {
        Phone.start("memory");
    }

    /**
     * Returns the game's own array, not a copy, so writes through it change the live board.
     */
    static int[][] map() {
        return (int[][]) Phone.get(Wld.class, "map");
    }

    static int[][] elfSubs() {
        return (int[][]) Phone.get(Wld.class, "elfSubs");
    }

    /**
     * Each row is cloned, because cloning only the outer array would share the rows with the
     * board.
     */
    static int[][] copyOfMap() {
        int[][] copy = new int[map().length][];
        for (int h = 0; h < copy.length; h++) copy[h] = map()[h].clone();
        return copy;
    }

    /** Opens NEW GAME and waits until the first bubble can be shot. */
    static void newGame() {
        // Once a game has been saved, Continue is enabled and takes focus, so one DOWN is needed
        // to reach NEW GAME.
        if (!Gs.getCt(1).tf(Gs.Ct.DISABLE)) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the game screen", () -> Gs.getScrID() == 2);
        readyToShoot();
    }

    /** Saves and leaves the game with the left soft key. */
    static void leave() {
        readyToShoot();
        Phone.toMenu(Phone.LSOFT);
    }

    static void readyToShoot() {
        Phone.waitFor("a bubble to shoot", () -> Wld.gmState == Wld.GS_STAND && Wld.gmDate >= 3);
    }

    /** Pauses the game and empties the board: no bubbles, no elves. */
    static void clearBoard() {
        // Pausing first keeps the game thread from seeing a half-cleared board; the map, the elf
        // cell marks, the live-sprite flags and the elf count are all reset together.
        Phone.pause();
        int[][] map = map();
        int[][] elfSubs = elfSubs();
        for (int h = 0; h < map.length; h++) {
            for (int k = 0; k < map[h].length; k++) {
                map[h][k] = 0;
                elfSubs[h][k] = 0;
            }
        }
        java.util.Arrays.fill((boolean[]) Phone.get(Wld.class, "sprAlive"), false);
        Wld.elfNum = 0;
    }

    /** Shoots a bubble of the given colour straight up and waits until it has come to rest. */
    static void shoot(int colour) {
        // moveBub is set while the thread is still paused, so the bubble fired is the colour asked
        // for.
        Phone.set(Wld.class, "moveBub", colour);
        Phone.resume();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the shot to land", () -> Wld.gmState != 2);
    }

    @Test
    public void aGroupOfThreeExplodesAndScores() {
        newGame();
        assertEquals(0, Wld.curMiss);
        Phone.pause();
        shoot(3);   // lands at row 3, cell 3, beside the two reds of row 2
        Phone.waitFor("the explosion to end", () -> Wld.gmState == Wld.GS_STAND);
        int[][] map = map();
        assertEquals(0, map[3][3] + map[2][3] + map[2][2]);
        assertEquals(2, Wld.score);
        assertEquals(1, map[2][4]);   // the blue beside them stays
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(-2, Phone.get(Wld.class, "AngleNum"));
        // Two UP presses bring AngleNum back from -2 to 0, so the later shot goes straight up like
        // the first.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals(0, Phone.get(Wld.class, "AngleNum"));

        readyToShoot();
        clearBoard();
        map()[0][3] = 4;
        map()[0][4] = 5;
        // The 4 shot joins only the 4 at row 0, cell 3: a pair of two, which stays and adds
        // nothing to the score.
        shoot(4);   // a pair stays
        assertEquals(4, map()[1][3]);
        assertEquals(2, Wld.score);
        leave();
    }

    @Test
    public void aClearedBoardGoesOnToTheNextMissionAndAfterTheLastToTheEnd() {
        newGame();
        for (int miss : new int[] {0, 29}) {
            clearBoard();
            Wld.curMiss = miss;
            // Two 4s plus the shot 4 make a group of three; that clears the only bubbles, so the
            // mission counts as won, and after mission 29 the game ends.
            map()[0][3] = map()[0][4] = 4;
            shoot(4);
            if (miss == 0) {
                Phone.waitFor("mission 2", () -> Wld.curMiss == 1 && Wld.gmState == Wld.GS_STAND);
                assertEquals(2, Wld.score);
                assertEquals(Wld.pgtName[1], Wld.pgtName[Wld.realMiss]);
                readyToShoot();
            }
        }
        Phone.waitFor("the congratulation screen", () -> Gs.getScrID() == 7);
        Phone.ticks(31);
        Phone.toMenu(Phone.FIRE);
    }

    /** Fills the nine rows with blue, so a green shot sticks in the last row. */
    static void loseWith(int score) {
        newGame();
        clearBoard();
        // Even rows get 8 cells and odd rows 7, since k stops at 8 - h % 2; for h = 1 that is
        // cells 0 to 6.
        for (int h = 0; h < 9; h++) for (int k = 0; k < 8 - h % 2; k++) map()[h][k] = 1;
        Wld.score = score;
        shoot(2);
        Phone.waitFor("the board to grey", () -> map()[0][0] == 8);
    }

    @Test
    public void aLostGameEntersATopScoreOrGoesBackToTheMenu() {
        loseWith(5000);
        Phone.waitFor("the Top 5 screen", () -> Gs.getScrID() == 3);
        // 5000 ranks third, between 6323 and 4760, so the old fifth score 1656 drops out and the
        // entry records mission 0.
        assertArrayEquals(new int[] {7992, 6323, 5000, 4760, 3510}, Wld.topSco);
        assertEquals(0, Wld.topMiss[2]);
        assertFalse(new String(Wld.scoName[2]).trim().isEmpty());
        Phone.ticks(5);
        Phone.toMenu(Phone.FIRE);

        // A score of 0 is below every entry, so the game goes straight to the menu and the table
        // stays as it was.
        loseWith(0);
        Phone.waitFor("the main menu", () -> Gs.getScrID() == 1);
        assertEquals(5000, Wld.topSco[2]);
        Phone.ticks(7);
    }

    @Test
    public void leftSoftKeySavesTheGameAndContinueBringsItBack() {
        newGame();
        Phone.pause();
        Wld.score = 1234;
        map()[5][2] = 7;
        int[][] saved = copyOfMap();
        Phone.resume();
        Phone.key(Phone.LSOFT);
        Phone.waitFor("the main menu", () -> Gs.getScrID() == 1);
        assertFalse(Gs.getCt(1).tf(Gs.Ct.DISABLE));
        assertTrue(Gs.getCt(1).tf(Gs.Ct.FOCUS));
        assertEquals(0, Wld.score);
        // Clearing the cell after leaving means the later equality can only hold if Continue
        // reloads the saved board.
        map()[5][2] = 0;
        Phone.ticks(7);

        Phone.key(Phone.FIRE);
        Phone.waitFor("the game screen", () -> Gs.getScrID() == 2);
        assertEquals(0, Wld.curMiss);
        assertEquals(1234, Wld.score);
        assertArrayEquals(saved, map());
        leave();
    }
}
