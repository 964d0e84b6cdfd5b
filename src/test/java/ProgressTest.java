/*
 * Checks what outlives a restart: the sound setting, the entered name and a saved game, both
 * against the phone and between two players. setUp starts with toMenu(true, ...), and each
 * toMenu(false, ...) here is a restart after which earlier choices must still hold.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProgressTest {

    @Before
    public void setUp() throws Exception {
        Phone.toMenu(true, "");
    }

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void soundAndNameSurviveARestart() throws Exception {
        Phone.choose(5);
        Phone.choose(4);
        Phone.press('5');
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(10);
        // These in-memory values are overwritten, so the asserts after the restart can pass only
        // if the values are read back from storage.
        CMIDlet.sound = 1;
        CMIDlet.name = null;
        Phone.toMenu(false, "");
        assertEquals(0, CMIDlet.sound);
        assertEquals("J", CMIDlet.getPlayerName(1, 0));
    }

    @Test
    public void continueAgainstThePhoneAfterARestart() throws Exception {
        Phone.choose(0);
        Phone.playBestMove();
        Phone.playBestMove();
        Phone.waitForTurn();
        // The board and names are copied at the player's turn, before quitting through the in-game
        // menu, so they can be compared once the game is continued.
        byte[] board = (byte[]) CheckersGame.board.clone();
        String[] names = (String[]) CMIDlet.playerNames.clone();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(11);
        Phone.toMenu(false, "");
        // On the main menu, entry 3 continues the saved game.
        Phone.choose(3);
        Phone.waitForTurn();
        assertArrayEquals(board, CheckersGame.board);
        assertArrayEquals(names, CMIDlet.playerNames);
        Phone.playBestMove();
        Phone.waitForTurn();

        // The player takes the phone's last man; the saved game is gone.
        int own = CheckersGame.playerOne ? 1 : 2;
        Phone.setBoard(new int[] { 28, own, own == 1 ? 37 : 19, 3 - own });
        Phone.play(new int[] { 28, own == 1 ? 46 : 10 });
        Phone.waitForResult();
        Phone.press(Phone.LEFT_SOFT);
        // Once the game has a result, the saved game is cleared, and it stays cleared after a
        // further restart.
        assertNull(CMIDlet.savedGame);
        Phone.toMenu(false, "");
        assertNull(CMIDlet.savedGame);
    }

    @Test
    public void continueTwoPlayersWithTheRightSideToMove() throws Exception {
        Phone.choose(1);
        Phone.playBestMove();
        Phone.playBestMove();
        Phone.waitForTurn();
        byte[] board = (byte[]) CheckersGame.board.clone();
        boolean playerOne = CheckersGame.playerOne;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(11);
        Phone.choose(3);
        Phone.waitForTurn();
        assertArrayEquals(board, CheckersGame.board);
        // Besides the board, the side to move must come back, or the continued game would hand the
        // turn to the wrong player.
        assertEquals(playerOne, CheckersGame.playerOne);
    }
}
