/**
 * Plays the phone's side in mode 1: finds its move with the game's DraughtsEngine and completes it
 * the way CheckersGame.selectSquare completes a player's move, so the game loop animates it.
 */
public final class AiThread extends Thread {

    private CheckersGame game;

    public AiThread(CheckersGame game) {
        this.game = game;
    }

    public final void launch() {
        start();
    }

    public final void run() {
        int[] line = new int[30];
        int[] length = new int[1];
        // The engine numbers sides from 0, so board side 1 is engine side 0.
        CheckersGame.engine.bestMove(game.currentPlayer() == 1 ? 0 : 1, CheckersGame.board, line, length);
        // The move is applied while the game loop is parked, so the update that started this
        // thread has ended and cannot clear lastMoveTime.
        NetworkLink.park();
        for (int i = 0; i < CheckersGame.path.length; i++) {
            CheckersGame.path[i] = i < length[0] ? line[i] : -1;
        }
        game.finishJump();
        game.lastMoveTime = System.currentTimeMillis();
        NetworkLink.unpark();
    }
}
