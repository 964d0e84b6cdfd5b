/*
 * Tests the network game by having this MIDlet join a game hosted by RemotePhone, which runs as a
 * second Java process on a loopback port. join asserts that the joining phone reaches the game in
 * mode 3 as playerOne. answer reads the other process's output to learn its view of the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

public class NetworkTest {

    private Process other;

    @After
    public void tearDown() throws Exception {
        Phone.stop();
        if (other != null) {
            other.destroy();
        }
    }

    /**
     * Joins a game hosted by RemotePhone on a free loopback port; joining before it hosts fails.
     */
    private void join(String script) throws Exception {
        // Opening and closing a server socket on port 0 picks a port that is free at this moment,
        // for both phones to use.
        ServerSocket free = new ServerSocket(0);
        String port = "" + free.getLocalPort();
        free.close();
        Phone.toMenu(true, "Link-Port: " + port + "\n");
        Phone.choose(2);
        Phone.choose(13);
        Phone.waitFor("the failed link", new Phone.Check() {
            public boolean done() {
                return NetworkLink.status == 16;
            }
        });
        other = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), "RemotePhone", port, script).redirectErrorStream(true).start();
        // Up to 100 rounds of 200 ms each: every failed link (status 16) is joined again until the
        // host is listening.
        for (int i = 0; i < 100 && CMIDlet.screenState != 2; i++) {
            Phone.pause(200);
            if (NetworkLink.status == 16) {
                Phone.choose(13);
            }
        }
        assertEquals(2, CMIDlet.screenState);
        assertEquals(3, CheckersGame.gameMode);
        // The joining phone plays playerOne, because NetworkLink sets it to !hosting.
        assertTrue(CheckersGame.playerOne);
    }

    private String answer(String start) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream()));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void movesSlideOnBothPhones() throws Exception {
        join("move");
        // The host's name comes first, so this phone's own name ends up second.
        assertEquals(CMIDlet.getPlayerName(3, 0), CMIDlet.playerNames[1]);
        byte[] start = (byte[]) CheckersGame.board.clone();
        Phone.waitFor("the host's move", new Phone.Check() {
            public boolean done() {
                return CheckersGame.moveChosen || CMIDlet.game.pathStep > 0;
            }
        });
        Phone.waitForTurn();
        assertTrue(!java.util.Arrays.equals(start, CheckersGame.board));
        Phone.playBestMove();
        Phone.waitFor("the move sent", new Phone.Check() {
            public boolean done() {
                return !CheckersGame.localTurn;
            }
        });
        // The other phone's board line must carry the same hash of the 64 squares, so both phones
        // hold the same position after this move.
        assertEquals("board " + new String(CheckersGame.board, 0, 64, "ISO-8859-1").hashCode(), answer("board "));
    }

    @Test
    public void theOtherLeavingIsAWin() throws Exception {
        join("quit");
        Phone.waitFor("the result and the link closed", new Phone.Check() {
            public boolean done() {
                return CheckersGame.state == 2 && NetworkLink.connection == null;
            }
        });
        // Command 6 from the other phone ends the game with result 2.
        assertEquals(2, CMIDlet.game.result);
        assertEquals("page 16", answer("page "));
    }
}
