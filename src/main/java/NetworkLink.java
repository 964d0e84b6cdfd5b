import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The link between two phones for a network game (mode 3), over a MIDP 2.0 socket: the hosting
 * phone listens, the joining one connects. The MIDlet properties Link-Host and Link-Port name the
 * address. Its thread reads the other phone's messages and applies each while the game loop is
 * parked (pending, then waiting).
 */
public final class NetworkLink implements Runnable {

    /**
     * The open link, or null.
     */
    public static NetworkLink connection;
    /**
     * The other phone; one link joins just two, so it is always 0.
     */
    public static int peer;
    public static volatile boolean pending;
    public static volatile boolean waiting;
    /**
     * The line of CMIDlet.texts that menu page 16 shows, 0 for none.
     */
    public static int status;
    // Message kinds: a move packet, the score and a command.
    private static final int PACKET = 0, SCORE = 1, COMMAND = 2;
    private static NetworkLink opening;
    private boolean hosting;
    private boolean closed;
    private StreamConnectionNotifier notifier;
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;

    private NetworkLink(boolean hosting) {
        this.hosting = hosting;
    }

    /**
     * Hosts (true) or joins (false) a game on a thread of its own.
     */
    public static void open(boolean hosting) {
        opening = new NetworkLink(hosting);
        status = hosting ? 14 : 15;
        new Thread(opening).start();
    }

    /**
     * Forgets the link and stops one still being opened.
     */
    public static void shutdown() {
        connection = null;
        if (opening != null) {
            opening.close(peer);
            opening = null;
        }
    }

    public final void run() {
        try {
            String port = property("Link-Port", "5050");
            if (hosting) {
                notifier = (StreamConnectionNotifier) Connector.open("socket://:" + port);
                socket = notifier.acceptAndOpen();
                notifier.close();
            } else {
                socket = (StreamConnection) Connector.open("socket://" + property("Link-Host", "localhost") + ":" + port);
            }
            in = socket.openDataInputStream();
            out = socket.openDataOutputStream();
            String own = CMIDlet.getPlayerName(3, 0);
            out.writeUTF(own);
            out.flush();
            String other = in.readUTF();
            park();
            if (!closed) {
                // The host plays the side that moves first and its name comes first.
                connection = this;
                opening = null;
                status = 0;
                CMIDlet.setPlayerNames(hosting ? own : other, hosting ? other : own);
                CheckersGame.playerOne = !hosting;
                CheckersGame.gameMode = 3;
                CheckersGame.ready = false;
                CMIDlet.canvas.setState((byte) 2);
            }
            unpark();
            while (!closed) {
                int kind = in.readByte();
                byte[] data = new byte[in.readShort()];
                in.readFully(data);
                park();
                apply(kind, data);
                unpark();
            }
        } catch (IOException e) {
            if (!closed && connection != this) {
                status = 16;
            }
            close(peer);
        }
    }

    /**
     * A move starts as a local one does; command 6 (the other player left) ends the game as a win
     * and command 4 with result 1. The score is only read, as both phones find the end themselves.
     */
    private void apply(int kind, byte[] data) {
        if (connection != this || CMIDlet.screenState != 2 || CheckersGame.state == 2) {
            return;
        }
        if (kind == PACKET && data[0] == 3) {
            for (int i = 0; i < 64; i++) {
                CheckersGame.board[i] = data[i + 1];
            }
            for (int i = 0; i < 12; i++) {
                CheckersGame.path[i] = data[i + 1 + 64];
                CheckersGame.capturedPieces[i] = data[i + 1 + 64 + 12];
            }
            CheckersGame.moveChosen = true;
            CMIDlet.game.lastMoveTime = System.currentTimeMillis();
        } else if (kind == COMMAND && (data[0] == 6 || data[0] == 4)) {
            CMIDlet.game.showResultAndSend(data, false, (byte) (data[0] == 6 ? 2 : 1), (byte) 0, (byte) 0);
        }
    }

    static void park() {
        pending = true;
        while (!waiting && CMIDlet.running) {
            CMIDlet.sleep(10);
        }
    }

    static void unpark() {
        pending = false;
        waiting = false;
    }

    private static String property(String key, String value) {
        String set = CMIDlet.instance.getAppProperty(key);
        return set != null ? set : value;
    }

    public final void resetStatus(int status) {
        NetworkLink.status = status;
    }

    /**
     * Sends data[offset..offset + length) to the other phone. One link carries one channel, and
     * the packet itself tells the side that moved.
     */
    public final void sendPacket(int peer, int channel, byte[] data, int offset, int length, int side) {
        send(PACKET, data, offset, length);
    }

    public final void sendScore(int peer, int first, int second, byte[] scores) {
        send(SCORE, scores, 0, scores.length);
    }

    public final void sendCommand(int peer, byte[] command) {
        send(COMMAND, command, 0, command.length);
    }

    private synchronized void send(int kind, byte[] data, int offset, int length) {
        try {
            out.writeByte(kind);
            out.writeShort(length);
            out.write(data, offset, length);
            out.flush();
        } catch (Exception e) {
        }
    }

    public final void close(int peer) {
        closed = true;
        try {
            if (notifier != null) {
                notifier.close();
            }
            if (socket != null) {
                socket.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
    }
}
