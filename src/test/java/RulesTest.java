/*
 * Checks chains, garbage, game over and the computer opponent on processes bound by
 * GameThread.init or CompThread.init, with Game.start giving each test a new Appli. Most tests lay
 * out the field with Game.put, set moveMode to "land_wait" so that the placed puyos are checked as
 * if a pair had just landed, and then tick until a named mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Chains, garbage, game over and the computer opponent, on processes bound as the game binds them. */
public class RulesTest {
    static final int RED = 1;
    static final int BLUE = 2;
    static final int OJAMA = 0;

    Appli app;

    @Before
    public void setUp() {
        app = Game.start();
    }

    int garbageIn(GameProcess p, int row) {
        int n = 0;
        for (int col = 0; col < 6; col++) {
            if (Game.at(p, row, col) != null && Game.at(p, row, col).type == OJAMA) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void landedGroupOfFourBlinksAndIsErased() {
        // The first pair comes from the first two shared entries, so it is red on red; falling in
        // column 2, it joins the reds at the bottom into a group of four.
        app.sharedHaipai[0] = RED;
        app.sharedHaipai[1] = RED;
        GameProcess p = Game.player1();
        Game.put(p, 11, 2, RED);
        Game.put(p, 11, 3, RED);
        Game.tickUntilMode(p, "rensa_delete");
        // Index 12 * 6 + 2 is column 2 of display row 12, where the test expects the erasing group
        // to blink: pattern 16, with visible flipping on each tick.
        assertEquals(16, app.puyo1P[12 * 6 + 2].pattern);
        boolean shown = app.puyo1P[12 * 6 + 2].visible;
        p.timeTick();
        assertEquals(!shown, app.puyo1P[12 * 6 + 2].visible);
        Game.tickUntilMode(p, "next_pull");
        assertNull(Game.at(p, 11, 2));
        assertNull(Game.at(p, 10, 2));
        assertEquals(40, p.score);
    }

    @Test
    public void twoChainScoresByTheTablesAndSendsGarbage() {
        GameProcess p = Game.player1();
        // Reds at (10,0), (10,1), (10,2) and (9,0) erase first; the blues at (9,1) and (8,0) then
        // fall onto row 10 and join the bottom three as a group of five.
        for (int col = 0; col < 3; col++) {
            Game.put(p, 11, col, BLUE);
            Game.put(p, 10, col, RED);
        }
        Game.put(p, 9, 0, RED);
        Game.put(p, 9, 1, BLUE);
        Game.put(p, 8, 0, BLUE);
        p.moveMode = "land_wait";
        Game.tickUntilMode(p, "rensa_delete");
        assertEquals(40, p.score);
        Game.tickUntilMode(p, "land_wait");
        Game.tickUntilMode(p, "rensa_delete");
        // The floating blues fell onto the others before the second check.
        assertEquals(BLUE, Game.at(p, 10, 0).type);
        assertEquals(BLUE, Game.at(p, 10, 1).type);
        // Score area during the chain: 10 x 5 erased, bonus 8 + 0 + 2.
        assertEquals(2, p.rensaCount);
        assertEquals(50, p.rensaScore);
        assertEquals(10, p.rensaBonus);
        Game.tickUntilMode(p, "next_pull");
        // 540 is 40 for the first group of four plus 50 times the bonus of 10 for the second.
        assertEquals(540, p.score);
        // 540 points send 7 garbage, confirmed at the chain's end; 50 carry over.
        assertEquals(7, app.kakuteiOjyama[1]);
        assertEquals(0, app.pendOjyama[1]);
        assertEquals(50, p.pendScore);
    }

    @Test
    public void attackCancelsOwnConfirmedThenPendingBeforeSending() {
        app.kakuteiOjyama[0] = 3;
        app.pendOjyama[0] = 2;
        // The 7 first clears player 0's own 3 confirmed, then its 2 pending, and the 2 left become
        // player 1's pending; kakuteiOjyama(0) then confirms them.
        app.addOjyama(0, 7);
        assertEquals(0, app.kakuteiOjyama[0]);
        assertEquals(0, app.pendOjyama[0]);
        assertEquals(2, app.pendOjyama[1]);
        app.kakuteiOjyama(0);
        assertEquals(2, app.kakuteiOjyama[1]);
        assertEquals(0, app.pendOjyama[1]);
    }

    @Test
    public void atMost30GarbageFallInFullRowsAndOneRandomRow() {
        GameProcess p = Game.player1();
        // One drop lays at most 30, five full rows from row 11 up to row 7, leaving 14.
        app.kakuteiOjyama[0] = 44;
        p.moveMode = "land_wait";
        Game.tickUntilMode(p, "next_pull");
        for (int row = 7; row < 12; row++) {
            assertEquals(6, garbageIn(p, row));
        }
        assertEquals(0, garbageIn(p, 6));
        assertEquals(14, app.kakuteiOjyama[0]);

        // After initGame, the test expects an empty field, so the remaining 14 fall as two full
        // rows and 2 in row 9.
        p.initGame();
        p.moveMode = "land_wait";
        Game.tickUntilMode(p, "next_pull");
        assertEquals(6, garbageIn(p, 11));
        assertEquals(6, garbageIn(p, 10));
        assertEquals(2, garbageIn(p, 9));
        assertEquals(0, app.kakuteiOjyama[0]);
    }

    @Test
    public void garbageBesideAnErasedGroupGoesWithIt() {
        GameProcess p = Game.player1();
        for (int col = 0; col < 4; col++) {
            Game.put(p, 11, col, RED);
        }
        // Garbage above and beside the red row touches the group and goes with it; the garbage in
        // column 5 touches only garbage and stays, and the score counts just the four reds.
        Game.put(p, 10, 0, OJAMA);
        Game.put(p, 11, 4, OJAMA);
        Game.put(p, 11, 5, OJAMA);
        p.moveMode = "land_wait";
        Game.tickUntilMode(p, "next_pull");
        assertNull(Game.at(p, 11, 0));
        assertNull(Game.at(p, 11, 4));
        assertNotNull(Game.at(p, 11, 5));
        assertEquals(40, p.score);
    }

    @Test
    public void garbageDueAfterAChainWithNothingFloatingStillFalls() {
        GameProcess p = Game.player1();
        // Four reds stacked in column 0 leave nothing to fall once erased, yet the confirmed 6
        // must still land as a full bottom row before a new pair is in hand.
        for (int row = 8; row < 12; row++) {
            Game.put(p, row, 0, RED);
        }
        app.kakuteiOjyama[0] = 6;
        p.moveMode = "land_wait";
        Game.tickUntilMode(p, "");
        assertEquals(40, p.score);
        assertEquals(6, garbageIn(p, 11));
        assertEquals(0, app.kakuteiOjyama[0] + app.pendOjyama[0]);
        assertNotNull(p.movePuyo[0]);
    }

    @Test
    public void noticeIconsLineUpLeftToRight() {
        GameProcess p = Game.player1();
        app.pendOjyama[0] = 37;
        for (int i = 0; i < 11; i++) {
            p.timeTick();
        }
        assertEquals(3, p.yokokuList.size());
        // Starting at -24 makes the first check curX >= 0; each later icon must sit at least 24 to
        // the right of the one before it.
        int x = -24;
        for (int i = 0; i < 3; i++) {
            YokokuObj icon = (YokokuObj) p.yokokuList.get(i);
            assertEquals(2 - i, icon.type);
            assertTrue(icon.curX >= x + 24);
            x = icon.curX;
        }
    }

    @Test
    public void filledSpawnCellEndsTheGame() {
        GameProcess p = Game.player1();
        // A full column 2 fills the cell where pairs appear; the process is expected to reach
        // "end" and to stay there for 50 more ticks with no pair in hand.
        for (int row = 0; row < 12; row++) {
            Game.put(p, row, 2, OJAMA);
        }
        p.moveMode = "land_wait";
        Game.tickUntilMode(p, "end");
        for (int i = 0; i < 50; i++) {
            p.timeTick();
        }
        assertEquals("end", p.moveMode);
        assertNull(p.movePuyo[0]);
    }

    @Test
    public void computerPlaysPlayer2WithItsOwnInput() throws Exception {
        CompThread comp = new CompThread();
        comp.init();
        // The computer's process has an InputManager of its own but draws into the same array as
        // app.puyo2P.
        assertNotSame(app.im, comp.gameProcess.im);
        assertTrue(comp.gameProcess.fieldPuyo == app.puyo2P);
        comp.startThread();
        boolean moved = false;
        for (int i = 0; i < 500 && !moved; i++) {
            Thread.sleep(10);
            GameProcess p = comp.gameProcess;
            moved = p.moveMode.equals("") && (p.puyoX != 2 || p.puyoDir != 0);
        }
        comp.stopThread();
        comp.th.join();
        assertTrue(moved);
        assertFalse(comp.th.isAlive());
    }
}
