/*
 * Checks the draughts rules in DraughtsEngine directly: compulsory captures, chained jumps, long
 * king moves, the best move and a blocked side. It also plays a blocked position and cursor
 * wrapping through the running midlet. The engine field is created once per test instance, and
 * load fills it from square and value pairs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RulesTest {

    private DraughtsEngine engine = new DraughtsEngine(1);

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /**
     * Loads pairs of square and piece value; side is the board side to move.
     */
    private void load(int side, int[] pieces) {
        // Squares that are not listed stay 0, which is empty.
        byte[] board = new byte[64];
        for (int i = 0; i < pieces.length; i += 2) {
            board[pieces[i]] = (byte) pieces[i + 1];
        }
        // Board side 1 maps to engine side 0, and any other side maps to 1.
        engine.loadBoard(side == 1 ? 0 : 1, board, 0);
    }

    @Test
    public void captureIsCompulsoryAndJumpsChain() {
        load(1, new int[] { 1, 1, 28, 1, 35, 2, 49, 2 });
        assertEquals(0, engine.checkPath(new int[] { 1, 10 }, 2));
        assertEquals(1, engine.checkPath(new int[] { 28, 42 }, 2));
        assertEquals(2, engine.checkPath(new int[] { 28, 42, 56 }, 3));
        int[] captured = new int[2];
        // The path 28, 42, 56 jumps twice, because 28+7=35 and 35+7=42, then 42+7=49 and 49+7=56,
        // so the jumped men are on 35 and 49.
        assertEquals(2, engine.getCaptureSteps(new int[] { 28, 42, 56 }, 3, captured));
        assertEquals(35, captured[0]);
        assertEquals(49, captured[1]);
    }

    @Test
    public void kingMovesAndCapturesFromAfar() {
        load(1, new int[] { 1, 3, 62, 2 });
        assertEquals(2, engine.checkPath(new int[] { 1, 37 }, 2));
        load(1, new int[] { 1, 3, 28, 2 });
        assertEquals(0, engine.checkPath(new int[] { 1, 19 }, 2));
        // The king on 1 runs the diagonal 10, 19, 28, 37, 46 in steps of 9 and takes the man on 28
        // from afar, so the short step to 19 is refused.
        assertEquals(2, engine.checkPath(new int[] { 1, 46 }, 2));
        int[] captured = new int[2];
        assertEquals(1, engine.getCaptureSteps(new int[] { 1, 46, 53 }, 3, captured));
        assertEquals(28, captured[0]);
    }

    @Test
    public void bestMoveTakesTheDueCapture() {
        byte[] board = new byte[64];
        board[28] = 1;
        board[35] = 2;
        board[62] = 2;
        int[] line = new int[30];
        int[] length = new int[1];
        engine.bestMove(1, board, line, length);
        assertEquals(2, length[0]);
        assertEquals(35, line[0]);
        // The man on 35 jumps 28 and lands on 21, because 35-7=28 and 28-7=21.
        assertEquals(21, line[1]);
    }

    @Test
    public void aBlockedSideHasNoMoveAndLoses() throws Exception {
        load(2, new int[] { 1, 1, 8, 2, 10, 2, 19, 2 });
        // The man on 1 can only reach 8 and 10: jumping 8 would leave the board, and 19, the
        // landing square behind 10, is taken.
        assertFalse(engine.canMove(0));
        assertTrue(engine.canMove(1));
        Phone.toMenu(true, "");
        Phone.choose(1);
        Phone.setBoard(new int[] { 1, 1, 17, 2, 10, 2, 19, 2 });
        // This move from 17 to 8 makes the same blocked position, so the game must end.
        Phone.play(new int[] { 17, 8 });
        Phone.waitForResult();
    }

    @Test
    public void cursorWrapsAtTheEdges() throws Exception {
        Phone.toMenu(true, "");
        Phone.choose(1);
        for (int i = 0; i < 5; i++) {
            Phone.press('4');
        }
        assertEquals(47, CheckersGame.cursor);
        for (int i = 0; i < 3; i++) {
            Phone.press('8');
        }
        assertEquals(7, CheckersGame.cursor);
    }
}
