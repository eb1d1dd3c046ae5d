/*
 * Checks the 1P key rules by calling InputManager directly and ticking the 1P process by hand,
 * with no game thread. Each test starts from new shared state, ticked until moveMode is empty, the
 * mode in which the pair answers keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/** The rules behind the 1P keys, through Appli.im as the panel feeds it. */
public class ControlsTest {
    GameProcess p;
    InputManager im;

    @Before
    public void setUp() {
        im = Game.start().im;
        p = Game.player1();
        Game.tickUntilMode(p, "");
    }

    @Test
    public void heldLeftRepeatsOnlyAfter200ms() throws Exception {
        // The first tick moves the pair from column 2 to 1; a second tick with left still held
        // does nothing, and only after the 250 ms wait does it move again.
        im.keyPressed(InputManager.LEFT);
        p.timeTick();
        assertEquals(1, p.puyoX);
        p.timeTick();
        assertEquals(1, p.puyoX);
        Thread.sleep(250);
        p.timeTick();
        assertEquals(0, p.puyoX);
    }

    @Test
    public void blockedTurnKicksOneCell() {
        // Column 5 is the rightmost, so a right turn there is expected to push the pair one column
        // left, to 4.
        p.puyoX = 5;
        im.keyPressed(InputManager.RROTATE);
        p.timeTick();
        assertEquals(1, p.puyoDir);
        assertEquals(4, p.puyoX);
    }

    @Test
    public void boxedVerticalPairTurnsHalfOnQuickSecondPress() throws Exception {
        // Garbage in columns 1 and 3 of the top row walls in the vertical pair in column 2, so a
        // single press cannot turn it.
        Game.put(p, 0, 1, 0);
        Game.put(p, 0, 3, 0);
        im.keyPressed(InputManager.LROTATE);
        p.timeTick();
        im.keyReleased(InputManager.LROTATE);
        p.timeTick();
        Thread.sleep(250);
        // Too late: this press only starts a new wait.
        im.keyPressed(InputManager.LROTATE);
        p.timeTick();
        assertEquals(0, p.puyoDir);
        im.keyReleased(InputManager.LROTATE);
        p.timeTick();
        im.keyPressed(InputManager.LROTATE);
        p.timeTick();
        assertEquals(2, p.puyoDir);
        assertEquals(-1, p.puyoY);
    }

    @Test
    public void downDropsScoringAndHangingHalfSplitsOff() {
        // The right turn lays the pair across columns 2 and 3; the half over column 2 lands on
        // this garbage, while the other half hangs and falls only after landing.
        Game.put(p, 11, 2, 0);
        im.keyPressed(InputManager.RROTATE);
        p.timeTick();
        im.keyPressed(InputManager.DOWN);
        Game.tickUntilMode(p, "land_wait");
        im.keyReleased(InputManager.DOWN);
        // Ten rows down and the landing frame, a point each.
        assertEquals(11, p.score);
        assertNull(Game.at(p, 11, 3));
        Game.tickUntilMode(p, "next_pull");
        assertNotNull(Game.at(p, 10, 2));
        assertNull(Game.at(p, 10, 3));
        assertNotNull(Game.at(p, 11, 3));
    }
}
