import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It holds what every screen shares: the texts, the players' names, the settings and
 * the saved game. GameScreen.run is the main loop and ends the MIDlet once running is cleared.
 */
public final class CMIDlet extends MIDlet {

    public static CMIDlet instance;
    public static GameScreen canvas;
    public static CheckersGame game;
    public static MenuScreen menu;
    public static byte screenState;
    public static boolean running;
    /**
     * 1 plays music and sounds, 0 is silent.
     */
    public static int sound = 1;
    /**
     * Line N of the text table /texts.txt.
     */
    public static String[] texts;
    public static String[] playerNames = new String[2];
    /**
     * The player's own name, kept in the settings; null until the player types one.
     */
    public static String name;
    /**
     * The game as saveState(true) last stored it, or null when no game is saved.
     */
    public static byte[] savedGame;
    private static Random random = new Random();
    private Thread loop;

    public CMIDlet() {
        instance = this;
    }

    public void startApp() {
        // A start after pauseApp finds the loop still there and only goes on.
        if (loop != null) {
            return;
        }
        running = true;
        screenState = 0;
        menu = null;
        texts = readLines("/texts.txt");
        loadState();
        game = new CheckersGame(new GameScreen(this));
        // GameScreen.setState(2) lays out the labels before a new game gets its names.
        setPlayerNames(getPlayerName(1, 0), getPlayerName(1, 1));
        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(canvas);
        loop.start();
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        running = false;
        MusicPlayer.stop();
    }

    public static String getText(int index) {
        return texts[index];
    }

    /**
     * Index 0 is the player's own name. Index 1 is the other side: the phone in mode 1 and the
     * second player in mode 2.
     */
    public static String getPlayerName(int mode, int index) {
        if (index == 0) {
            return name != null ? name : texts[18];
        }
        return texts[mode == 1 ? 17 : 19];
    }

    public static void setPlayerNames(String first, String second) {
        playerNames[0] = first;
        playerNames[1] = second;
    }

    /**
     * Puts the names of a new game of CheckersGame.gameMode into playerNames.
     */
    public static void initGame(boolean newGame) {
        if (newGame) {
            setPlayerNames(getPlayerName(CheckersGame.gameMode, 0), getPlayerName(CheckersGame.gameMode, 1));
        }
    }

    /**
     * A number from 0 to n - 1.
     */
    public static int random(int n) {
        return random.nextInt(n);
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Splits text at spaces into lines no wider than width in the given font. size[0] becomes
     * the widest line and size[1] the height of all lines; an empty text gives no lines.
     */
    public static String[] wrapText(String text, byte font, short[] size, int width) {
        Vector lines = new Vector();
        String line = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            if (word.length() == 0) {
                continue;
            }
            if (line != null && GameScreen.fonts[font].stringWidth(line + " " + word) <= width) {
                line = line + " " + word;
            } else {
                if (line != null) {
                    lines.addElement(line);
                }
                line = word;
            }
        }
        if (line != null) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        size[0] = 0;
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
            size[0] = (short) Math.max(size[0], GameScreen.fonts[font].stringWidth(result[i]));
        }
        size[1] = (short) (result.length * GameScreen.fonts[font].getHeight());
        return result;
    }

    /**
     * Keeps the settings; with true also the game as it stands, to be continued after a restart,
     * and with false the saved game is removed.
     */
    public static void saveState(boolean withGame) {
        savedGame = null;
        if (withGame) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(CheckersGame.gameMode);
                out.write(CheckersGame.board);
                for (int i = 0; i < 12; i++) {
                    out.writeByte(CheckersGame.path[i]);
                    out.writeByte(CheckersGame.capturedPieces[i]);
                }
                out.writeBoolean(CheckersGame.playerOne);
                out.writeBoolean(CheckersGame.localTurn);
                out.writeUTF(playerNames[0]);
                out.writeUTF(playerNames[1]);
                savedGame = bytes.toByteArray();
            } catch (Exception e) {
            }
        }
        writeState();
    }

    /**
     * Writes the settings and the saved game as one record.
     */
    public static void writeState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(sound);
            out.writeUTF(name != null ? name : "");
            if (savedGame != null) {
                out.write(savedGame);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("checkers", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void loadState() {
        sound = 1;
        name = null;
        savedGame = null;
        try {
            RecordStore store = RecordStore.openRecordStore("checkers", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                sound = in.readByte();
                name = in.readUTF();
                if (name.length() == 0) {
                    name = null;
                }
                int rest = in.available();
                if (rest > 0) {
                    savedGame = new byte[rest];
                    in.readFully(savedGame);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Puts the saved game back into CheckersGame with its chosen move still to play out.
     */
    public static void restoreGame() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedGame));
            CheckersGame.gameMode = in.readByte();
            in.readFully(CheckersGame.board);
            for (int i = 0; i < 12; i++) {
                CheckersGame.path[i] = in.readByte();
                CheckersGame.capturedPieces[i] = in.readByte();
            }
            CheckersGame.playerOne = in.readBoolean();
            CheckersGame.localTurn = in.readBoolean();
            setPlayerNames(in.readUTF(), in.readUTF());
            CheckersGame.moveChosen = true;
            CheckersGame.ready = true;
            game.pathStep = 0;
        } catch (Exception e) {
        }
    }

    private static String[] readLines(String resource) {
        Vector lines = new Vector();
        try {
            InputStream in = instance.getClass().getResourceAsStream(resource);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            for (int end = all.indexOf('\n'); end != -1; end = all.indexOf('\n', start)) {
                lines.addElement(all.substring(start, end));
                start = end + 1;
            }
            lines.addElement(all.substring(start));
        } catch (Exception e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
