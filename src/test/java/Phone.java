import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host and presses its keys, as a player would.
 */
public final class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3;

    static {
        System.setProperty("user.home", new File("target/phone-home").getAbsolutePath());
    }

    /**
     * Starts the MIDlet; a fresh start removes what an earlier one saved. properties are JAD
     * lines such as "Link-Port: 5051".
     */
    public static void start(boolean fresh, String properties) throws Exception {
        stop();
        File home = Config.getConfigPath();
        File[] suites = home.listFiles();
        for (int i = 0; fresh && suites != null && i < suites.length; i++) {
            File[] stores = suites[i].isDirectory() ? suites[i].listFiles() : new File[0];
            for (int j = 0; j < stores.length; j++) {
                stores[j].delete();
            }
        }
        home.mkdirs();
        File jad = File.createTempFile("checkers", ".jad", home);
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Checkers,,CMIDlet\nMIDlet-Name: Checkers\nMIDlet-Vendor: Checkers\nMIDlet-Version: 1.0.0\n" + properties);
        out.close();
        CMIDlet.canvas = null;
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "CMIDlet" });
        waitFor("the splash", new Check() {
            public boolean done() {
                return CMIDlet.canvas != null && CMIDlet.screenState == 0;
            }
        });
    }

    /**
     * Starts the MIDlet and skips the splash to the main menu.
     */
    public static void toMenu(boolean fresh, String properties) throws Exception {
        start(fresh, properties);
        press('1');
        press('1');
        waitFor("the main menu", new Check() {
            public boolean done() {
                return CMIDlet.screenState == 1;
            }
        });
    }

    /**
     * Ends the MIDlet and waits for its loop to finish.
     */
    public static void stop() throws InterruptedException {
        CMIDlet.running = false;
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            StackTraceElement[] stack = threads[i].getStackTrace();
            if (stack.length > 0 && stack[stack.length - 1].getClassName().equals("GameScreen")
                    || stack.length > 1 && stack[stack.length - 2].getClassName().equals("GameScreen")) {
                threads[i].join(5000);
            }
        }
    }

    public static void press(int code) {
        CMIDlet.canvas.keyPressed(code);
        frames(2);
        CMIDlet.canvas.keyReleased(code);
        frames(1);
    }

    /**
     * Waits for n frames of the game loop, so a key pressed before has been handled.
     */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            final int frame = GameScreen.frameCounter;
            waitFor("a frame", new Check() {
                public boolean done() {
                    return GameScreen.frameCounter != frame || !CMIDlet.running;
                }
            });
        }
    }

    /**
     * Moves down the list to the item with text line item and chooses it.
     */
    public static void choose(int item) {
        for (int i = 0; i < 10 && !selected(item); i++) {
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    private static boolean selected(int item) {
        try {
            java.lang.reflect.Field items = MenuScreen.class.getDeclaredField("items");
            java.lang.reflect.Field selected = MenuScreen.class.getDeclaredField("selected");
            items.setAccessible(true);
            selected.setAccessible(true);
            MenuScreen menu = CMIDlet.screenState == 2 ? CMIDlet.game.subState : CMIDlet.menu;
            return ((int[]) items.get(menu))[selected.getInt(menu)] == item;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Moves the cursor to each square in turn and presses fire there, the board turned or not.
     */
    public static void play(int[] squares) {
        for (int i = 0; i < squares.length; i++) {
            boolean turned = CheckersGame.gameMode != 2 && CheckersGame.playerOne;
            for (int n = 0; n < 8 && CheckersGame.cursor % 8 != squares[i] % 8; n++) {
                press(CheckersGame.cursor % 8 < squares[i] % 8 != turned ? '6' : '4');
            }
            for (int n = 0; n < 8 && CheckersGame.cursor / 8 != squares[i] / 8; n++) {
                press(CheckersGame.cursor / 8 < squares[i] / 8 != turned ? '8' : '2');
            }
            press('5');
        }
    }

    /**
     * Plays the move the engine finds for the side to move, with keys.
     */
    public static void playBestMove() {
        waitForTurn();
        int[] line = new int[30];
        int[] length = new int[1];
        // The side on turn is side 1 (engine side 0) when playerOne is set.
        CheckersGame.engine.bestMove(CheckersGame.playerOne ? 0 : 1, CheckersGame.board, line, length);
        int[] path = new int[length[0]];
        System.arraycopy(line, 0, path, 0, path.length);
        play(path);
    }

    /**
     * Puts pieces on an empty board: pairs of square and piece value.
     */
    public static void setBoard(int[] pieces) {
        for (int i = 0; i < 64; i++) {
            CheckersGame.board[i] = 0;
        }
        for (int i = 0; i < pieces.length; i += 2) {
            CheckersGame.board[pieces[i]] = (byte) pieces[i + 1];
        }
        CheckersGame.engine.loadBoard(1, CheckersGame.board, 0);
        GameScreen.dirty = true;
    }

    public static void waitForResult() {
        waitFor("the result", new Check() {
            public boolean done() {
                return CheckersGame.state == 2;
            }
        });
    }

    /**
     * Waits until the side on this phone may pick a piece.
     */
    public static void waitForTurn() {
        waitFor("the player's turn", new Check() {
            public boolean done() {
                return CheckersGame.localTurn && CMIDlet.game.pathStep == 0 && !CheckersGame.moveChosen && CMIDlet.game.lastMoveTime == 0 || CheckersGame.state == 2;
            }
        });
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public interface Check {
        boolean done();
    }

    public static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " (screen " + CMIDlet.screenState + ", game state " + CheckersGame.state + ", localTurn "
                        + CheckersGame.localTurn + ", moveChosen " + CheckersGame.moveChosen + ", cursor " + CheckersGame.cursor + ", path "
                        + CheckersGame.path[0] + " " + CheckersGame.path[1] + ")");
            }
            pause(20);
        }
    }
}
