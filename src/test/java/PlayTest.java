/*
 * Plays whole games through the Phone helper, which presses keys and picks squares on the running
 * midlet, then checks the static state of CheckersGame, CMIDlet, GameScreen and MusicPlayer. Every
 * test starts from the main menu and stops the midlet afterwards, so the static fields it reads
 * belong to that run only.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {

    @Before
    public void setUp() throws Exception {
        Phone.toMenu(true, "");
    }

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void twoPlayersPlayToTheResult() throws Exception {
        Phone.choose(1);
        // Menu entry 1 opens a two-player game in screen state 2, the same state RemotePhone waits
        // for before it plays.
        assertEquals(2, CMIDlet.screenState);
        assertEquals(2, CheckersGame.gameMode);
        String second = CMIDlet.playerNames[1];
        // Side 2 starts: a man from row 5 steps up; an own piece restarts the selection.
        Phone.play(new int[] { 42, 44, 35 });
        // The move slides in over several frames, so the board is read only once the turn has
        // passed.
        Phone.waitForTurn();
        assertEquals(0, CheckersGame.board[44]);
        assertEquals(2, CheckersGame.board[35]);
        assertTrue(CheckersGame.playerOne);
        Phone.frames(10);
        int[] labelWidths = (int[]) field("labelWidths");
        assertTrue(labelWidths[1] > labelWidths[0]);
        assertEquals(second, CMIDlet.playerNames[1]);

        // Side 1 to move with a capture due: a quiet move is refused with text 62 and sound 6.
        Phone.setBoard(new int[] { 28, 1, 1, 1, 35, 2, 49, 2 });
        Phone.play(new int[] { 1, 10 });
        // The refusal is wrapped over two lines, and joined with a space they give back text 62.
        assertEquals(CMIDlet.getText(62), GameScreen.messageLines[0] + " " + GameScreen.messageLines[1]);
        assertEquals(6, MusicPlayer.trackId);
        Phone.press('0');
        assertNull(GameScreen.messageLines);
        assertEquals(1, CheckersGame.board[1]);

        // The double jump, square by square, crowns the man on row 7 and ends the game.
        Phone.play(new int[] { 28, 42 });
        // After the first jump, 28 over 35 to 42, the path stays open at 42, and the next square
        // extends it.
        assertEquals(42, CheckersGame.path[1]);
        Phone.play(new int[] { 56 });
        Phone.waitForResult();
        // The jump from 42 over 49 to 56 reaches row 7, so the man of value 1 becomes 3, its side
        // plus 2.
        assertEquals(3, CheckersGame.board[56]);
        assertEquals(0, CheckersGame.board[35] + CheckersGame.board[49] + CheckersGame.board[28]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, CMIDlet.screenState);
    }

    @Test
    public void againstThePhone() throws Exception {
        Phone.choose(0);
        assertEquals(1, CheckersGame.gameMode);
        assertEquals(CMIDlet.getText(17), CMIDlet.playerNames[1]);
        for (int move = 0; move < 3; move++) {
            Phone.playBestMove();
            // The phone's chosen move waits a moment before it slides: it must be legal there.
            Phone.waitFor("the phone's move", new Phone.Check() {
                public boolean done() {
                    return !CheckersGame.localTurn && CheckersGame.moveChosen && CMIDlet.game.lastMoveTime > 0;
                }
            });
            int length = 0;
            // The path ends at the first -1, so length counts the squares before it.
            while (CheckersGame.path[length] != -1) {
                length++;
            }
            DraughtsEngine rules = new DraughtsEngine(1);
            rules.loadBoard(0, CheckersGame.board, 0);
            // checkPath gives 2 for a complete legal move, 1 for a jump that must go on and 0 for
            // a refusal, as RulesTest shows.
            assertEquals(2, rules.checkPath(CheckersGame.path, length));
        }
        // The player captures the phone's last man and wins.
        Phone.waitForTurn();
        int own = CheckersGame.playerOne ? 1 : 2, phone = 3 - own;
        // On side 1 the own man on 28 jumps the phone's man on 37 and lands on 46; side 2 mirrors
        // this through 19 to 10.
        Phone.setBoard(new int[] { 28, own, own == 1 ? 37 : 19, phone });
        Phone.play(new int[] { 28, own == 1 ? 46 : 10 });
        Phone.waitForResult();
        assertEquals(2, CMIDlet.game.result);
    }

    @Test
    public void phoneCapturesAndWins() throws Exception {
        Phone.choose(0);
        Phone.waitForTurn();
        // The player's man steps next to the phone's, which must take it and so wins.
        int own = CheckersGame.playerOne ? 1 : 2, phone = 3 - own;
        // On side 1, stepping from 1 to 10 lets the phone's man on 19 jump over 10 onto 1 and be
        // crowned; side 2 mirrors this with 62, 53 and 44.
        Phone.setBoard(own == 1 ? new int[] { 1, 1, 19, 2 } : new int[] { 62, 2, 44, 1 });
        Phone.play(own == 1 ? new int[] { 1, 10 } : new int[] { 62, 53 });
        Phone.waitForResult();
        assertEquals(0, CMIDlet.game.result);
        assertEquals(phone + 2, CheckersGame.board[own == 1 ? 1 : 62]);
    }

    @Test
    public void inGameMenuContinuesSilencesAndQuits() throws Exception {
        Phone.choose(1);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, CheckersGame.state);
        assertEquals(12, CMIDlet.game.subState.page);
        // The copy proves that entry 3 resumes the game without changing any square.
        byte[] board = (byte[]) CheckersGame.board.clone();
        Phone.choose(3);
        assertEquals(1, CheckersGame.state);
        assertTrue(java.util.Arrays.equals(board, CheckersGame.board));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(5);
        assertEquals(0, CMIDlet.sound);
        Phone.choose(11);
        assertEquals(1, CMIDlet.screenState);
        assertNotNull(CMIDlet.menu);
    }

    private static Object field(String name) throws Exception {
        // Reads a private field of the running game instance by reflection.
        Field field = CheckersGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(CMIDlet.game);
    }
}
