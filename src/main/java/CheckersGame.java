/*
 * Runs one checkers match on a 64-square board kept in static arrays, with square index row * 8 +
 * column. Key presses move a cursor and build a move path square by square, and checkPathTo asks
 * DraughtsEngine whether each square is legal. A completed move sets moveChosen and lastMoveTime;
 * update waits 750 ms, then calls advanceTurn once per update to animate the piece in quarter-cell
 * steps. On the last step advanceTurn places the piece, promoting a man on the far row, and calls
 * recordMove, which passes the turn, starts the AI thread in mode 1 or ends the game. paint draws
 * the cached board from the GameScreen buffer, then the pieces, path arrows, cursor and two
 * sliding name labels; in mode 3 the finished move also goes to the peer as a packet.
 */
import javax.microedition.lcdui.Graphics;

public final class CheckersGame {
    public static boolean ready = false;

    /**
     * When true the local side is side 1, since firstPlayerId then returns 1, and outside mode 2
     * the board is drawn rotated so that square s appears where 63 - s would be.
     */
    public static boolean playerOne = false;
    /**
     * True while the local side may pick squares; recordMove toggles it after each move in modes 1
     * and 3, while mode 2 keeps it true and swaps playerOne instead.
     */
    public static boolean localTurn = false;

    /**
     * Set once a complete move is picked; update then waits 750 ms from lastMoveTime before
     * advanceTurn starts the animation.
     */
    public static boolean moveChosen = false;

    /**
     * Square index row * 8 + column, from 0 to 63.
     */
    public static int cursor;
    /**
     * Cursor position remembered per side, indexed by playerOne ? 1 : 0, and restored when that
     * side's turn comes back.
     */
    public static int[] homeSquares = new int[2];

    /**
     * pathStep is 0 while no move is animating, and each hop of the piece takes four steps;
     * cellSize is set to 19 on the first paint.
     */
    public int pathStep = 0, cellSize = 0;
    /**
     * Total animation steps: 1 plus 4 for every filled entry of pathSquares after the first, e.g.
     * 5 for a plain move and 9 for a single capture.
     */
    private int pathLength = 4;
    // pathSquares holds pairs of landing square and captured square for the move animation
    public static int[] path = new int[12], pathSquares = new int[24], capturedPieces = new int[12];
    /**
     * Mode 1 plays against the AI thread, mode 2 alternates both sides by swapping playerOne, and
     * mode 3 plays over NetworkLink.
     */
    public static int gameMode = 0;

    /**
     * 1 while playing, 2 while the result is shown, 3 while the subState menu is open.
     */
    public static byte state;

    public GameScreen canvas;
    public int movingPiece;
    /**
     * Added to 29 to pick the result text and to 1 to pick the music; reset sets 1, and recordMove
     * passes 2 when the local side wins and 0 otherwise.
     */
    public byte result;
    /**
     * Nonzero while a chosen move waits for its delay, which blocks selection through canSelect.
     */
    public long lastMoveTime;
    public MenuScreen subState;

    /**
     * Pixel widths of the two player names in font 2, and the current, animated widths of their
     * labels.
     */
    private int[] textWidths;
    private int[] labelWidths;

    /**
     * 89-byte move message built in selectSquare for mode 3 and sent once the animation ends.
     */
    public byte[] packet;
    public boolean packetReady;

    // board values: 1 and 2 are men, 3 and 4 are kings of the same two sides
    public static byte[] board = new byte[64], history = new byte[10];

    /**
     * Shared rules engine; its sides are numbered 0 and 1, mapped from players 1 and 2.
     */
    public  static DraughtsEngine    engine;


        /**
         * Scratch arrays for passing squares to and from the engine.
         */
        public int[] moveBuffer    = new int[30];
        public int[] captureBuffer = new int[30];

    /**
     * The engine must exist before resetBoard, which loads the board into it; reset then fills the
     * label arrays that update and paint read.
     */
    public CheckersGame(GameScreen screen) {
	this.canvas = screen;
	engine = new DraughtsEngine(1);
    }

    public final void handleKey(int key) {
	// Key -6 quits from the result state; during play -7 opens menu 12 over the board and -6 picks
	// the square under the cursor.
	if (key == -6 && state == 2) {
	    this.quit();
	} else {
	    if (state == 1) {
		if (key == -7) {
		    (this.subState = new MenuScreen(this.canvas)).open((byte)12);
		    state = 3;
		} else if (this.canSelect()) {
		    // the numeric keys move the cursor the other way when the board is drawn rotated
		    boolean rotated = gameMode != 2 && playerOne;
		    if (key == -6) {
			this.selectSquare();
			GameScreen.dirty = true;
		    } else if (rotated) {
			if (key == '2') {
			    moveCursor(0, 1);
			} else if (key == '4') {
			    moveCursor(1, 0);
			} else if (key == '6') {
			    moveCursor(-1, 0);
			} else if (key == '8') {
			    moveCursor(0, -1);
			} else if (key == '1') {
			    moveCursor(1, 1);
			} else if (key == '3') {
			    moveCursor(-1, 1);
			} else if (key == '7') {
			    moveCursor(1, -1);
			} else if (key == '9') {
			    moveCursor(-1, -1);
			}
		    } else if (key == '2') {
			moveCursor(0, -1);
		    } else if (key == '4') {
			moveCursor(-1, 0);
		    } else if (key == '6') {
			moveCursor(1, 0);
		    } else if (key == '8') {
			moveCursor(0, 1);
		    } else if (key == '1') {
			moveCursor(-1, -1);
		    } else if (key == '3') {
			moveCursor(1, -1);
		    } else if (key == '7') {
			moveCursor(-1, 1);
		    } else if (key == '9') {
			moveCursor(1, 1);
		    }
		    return;
		}
	    } else {
		// In state 3 every key goes to the open menu; other keys in state 2 are ignored.
		if (state != 3) {
		    return;
		}

		this.subState.handleKey(key);
	    }

	}
    }

    public final void update() {

	// Finds which name slot holds the local player's name; mode 2 leaves it at 0.
	byte localPlayer = 0; 
	for (byte i=0; i<2; i++) if (gameMode!=2 && CMIDlet.getPlayerName(gameMode,0).equals(CMIDlet.playerNames[i])) localPlayer = i;
 
	// The board only advances while no message is on screen.
	if (GameScreen.messageLines == null) {
	    switch (state) {
		case 1: {
		    // secondActive picks which of the two labels belongs to the side to move, so that
		    // label is widened and the other narrowed.
		    boolean secondActive = false;
		    if (gameMode != 2) {
			if (!localTurn) {
			    secondActive = (localPlayer == 0);
			} else {
			    secondActive = localPlayer != 0;
			}   
		    } else if (playerOne && localTurn || !playerOne && !localTurn) {
			secondActive = true;
		    }
	
		    byte active = (byte)(secondActive ? 1 : 0);
		    byte inactive = (byte)(active == 0 ? 1 : 0);
		    // The active label grows by a quarter of its text width per update and the other
		    // shrinks by half, clamped to text + 4 and to 1; a 40-pixel name grows 1, 11, 21, 31,
		    // 41, 44 and shrinks 44, 24, 4, 1.
		    int growStep = this.textWidths[active] / 4;
		    if (this.labelWidths[active] < this.textWidths[active] + 4) {
			this.labelWidths[active] = this.labelWidths[active] + growStep > this.textWidths[active] + 4 ? this.textWidths[active] + 4 : this.labelWidths[active] + growStep;
		    }

		    int shrinkStep = this.textWidths[inactive] / 2;
		    if (this.labelWidths[inactive] > 1) {
			this.labelWidths[inactive] = this.labelWidths[inactive] - shrinkStep < 1 ? 1 : this.labelWidths[inactive] - shrinkStep;
		    }

		    // A chosen or running move first waits 750 ms from lastMoveTime; advanceTurn restarts
		    // that time at its first step, and clearing it here lets each later update advance one
		    // animation step.
		    if (this.pathStep > 0 || moveChosen) {
			if (this.lastMoveTime == 0L || !(Math.abs(this.lastMoveTime - System.currentTimeMillis()) <= 750L)) {
			    this.advanceTurn();
			    this.lastMoveTime = 0L;
			    return;
			}
		    }
		    break;
		}
		case 3:
		    this.subState.update();
		    break;
		default:
		    break;
	    }

	}
    }

    public final void paint(Graphics graphics) {
	if (state == 3) {
	    this.subState.paint(graphics);
	} else {
	    // The default of 19 gives a 160-pixel board, 8 cells plus a 4-pixel frame on each side,
	    // centred above GameScreen.baseline.
	    if (this.cellSize == 0) {
		this.cellSize = 19;
	    }

	    int boardSize = this.cellSize * 8 + 8;
	    int left = GameScreen.width - boardSize >> 1;
	    int top = GameScreen.baseline - boardSize >> 1;
	    // Background, frame and squares go to the off-screen buffer only after something sets
	    // GameScreen.dirty; pieces, path and cursor are drawn over it on each frame.
	    if (GameScreen.dirty) {
		GameScreen.dirty = false;
		Graphics bufferGraphics = this.canvas.buffer.getGraphics();
		bufferGraphics.drawImage(CMIDlet.loadImage("background.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
		this.drawBoard(bufferGraphics, left, top);
	    }

	    graphics.drawImage(this.canvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	    this.drawHighlights(graphics, left + 4, top + 4);
	    if (this.pathStep > 0) {
		this.drawPieces(graphics, left + 4, top + 4);
	    }

	    byte index;
	    // In mode 2 every result other than 1 shows text 29.
	    if (state == 2) {
		index = this.result;
		if (gameMode == 2 && this.result != 1) {
		    index = 0;
		}

		String message = CMIDlet.getText(29 + index);
		MenuScreen.drawText(graphics, message, GameScreen.centerX, GameScreen.centerY - GameScreen.fontHeights[3] / 2, (byte)3, Graphics.TOP | Graphics.HCENTER, true);
	    }

	    GameScreen.setFont(graphics, (byte)2);
	    int labelHeight = GameScreen.images.get((byte)47).getHeight();
	    int bottomY = top + boardSize + 10 + labelHeight / 2;
	    // The local player's name sits below the board and the other one above; mode 2 keeps slot
	    // 0 at the bottom.
	    index = 0; 
	    for (byte i=0; i<2; i++) if (gameMode!=2 && CMIDlet.getPlayerName(gameMode,0).equals(CMIDlet.playerNames[i])) index = i;
	    byte bottomPlayer = (byte)(gameMode != 2 ? index : 0);
	    this.drawButton(graphics, CMIDlet.playerNames[bottomPlayer], this.labelWidths[bottomPlayer], bottomY, 0xaf947a, 0x74572e);
	    int topY = top - 8 - labelHeight / 2;
	    index = (byte)(bottomPlayer == 0 ? 1 : 0);
	    this.drawButton(graphics, CMIDlet.playerNames[index], this.labelWidths[index], topY, 0xb29679, 0x5c4c3b);
	}
    }

    /**
     * Draws a name label of the given width centred on y: the two end caps sit just outside the
     * width, and the gradient body is clipped to the width so it follows labelWidths as they grow
     * and shrink.
     */
    private void drawButton(Graphics graphics, String label, int width, int y, int topColor, int bottomColor) {
	graphics.setClip(0, 0, GameScreen.width, GameScreen.baseline);
	graphics.drawImage(GameScreen.images.get((byte)47), GameScreen.centerX - width / 2, y, Graphics.VCENTER | Graphics.RIGHT);
	graphics.drawImage(GameScreen.images.get((byte)48), GameScreen.centerX + width / 2, y, Graphics.VCENTER | Graphics.LEFT);
	graphics.setClip(GameScreen.centerX - width / 2, 0, width, GameScreen.baseline);
	GameScreen.fillGradient(graphics, GameScreen.centerX - width / 2, y - 12, width, 24, topColor, bottomColor);
	graphics.setColor(0xead7cb);
	y -= GameScreen.fontHeights[2] / 2;
	--y;
	graphics.drawString(label, GameScreen.centerX, y, Graphics.TOP | Graphics.HCENTER);
	graphics.setClip(0, 0, GameScreen.width, GameScreen.baseline);
    }

    private void drawPieces(Graphics graphics, int x, int y) {
	boolean rotated = gameMode != 2 && playerOne;
	// Each hop between consecutive pathSquares entries has four phases, and the piece moves a
	// quarter cell per phase; e.g. pathStep 6 is phase 2 of hop 1.
	int segment = this.pathStep / 4;
	int phase = this.pathStep % 4;
	int stepSize = this.cellSize / 4;
	// A man reaching the far row for its side (56 and up for side 1, below 8 for side 2) is
	// switched to the king code, so it is drawn as a king from then on.
	if (this.movingPiece < 3 && (pathSquares[segment] >= 56 && this.currentPlayer() == 1 || pathSquares[segment] < 8 && this.currentPlayer() == 2)) {
	    this.movingPiece = this.movingPiece == 2 ? 4 : 3;
	}

	// dirX ends up as the sign of the column change: 10 to 19 gives dirY 1 and dirX 1, 19 to 10
	// gives -1 and -1; rotation then flips both.
	int dirY = pathSquares[segment + 1] > pathSquares[segment] ? 1 : -1;
	int dirX = pathSquares[segment + 1] % 8 > pathSquares[segment] % 8 ? -dirY : dirY;
	if (pathSquares[segment + 1] > pathSquares[segment]) {
	    dirX *= -1;
	}

	if (rotated) {
	    dirY *= -1;
	    dirX *= -1;
	}

	// On the last step the index has already moved on to the next hop at phase 1, so phase is
	// reset to 0 to leave the piece centred on its landing square; e.g. a plain move ends at step
	// 5, which is hop 1, phase 1.
	if (phase == 1 && this.pathStep == this.pathLength) {
	    phase = 0;
	}

	int pieceX = pathSquares[segment] % 8 * this.cellSize + this.cellSize / 2 + x + phase * stepSize * dirX;
	int pieceY = pathSquares[segment] / 8 * this.cellSize + this.cellSize / 2 + y + phase * stepSize * dirY;
	if (rotated) {
	    pieceX = (63 - pathSquares[segment]) % 8 * this.cellSize + this.cellSize / 2 + x + phase * stepSize * dirX;
	    pieceY = (63 - pathSquares[segment]) / 8 * this.cellSize + this.cellSize / 2 + y + phase * stepSize * dirY;
	}

	// capturedPieces hold a square in the low six bits and 64 for a king; -1 marks an empty slot.
	for (int i = 0; i < capturedPieces.length; ++i) {
	    if (capturedPieces[i] != -1) {
		int square;
		// A captured piece whose square starts the current hop plays frames 41 to 43 over phases 1
		// to 3, with sound 5 at phase 1; pieces not yet reached are still drawn here, although
		// advanceTurn has already cleared them from the board.
		if ((square = capturedPieces[i] & 63) == pathSquares[segment] && phase > 0) {
		    if (phase < 4) {
			if (rotated) {
			    this.drawPiece(graphics, x, y, (63 - square) % 8, (63 - square) / 8, (byte)(41 + phase - 1));
			} else {
			    this.drawPiece(graphics, x, y, square % 8, square / 8, (byte)(41 + phase - 1));
			}

			if (phase == 1 && state == 1) {
			    MusicPlayer.play(5);
			}
		    }
		} else if (2 * i >= segment - 1) {
		    if (rotated) {
			this.drawPiece(graphics, x, y, (63 - square) % 8, (63 - square) / 8, pieceFrame(-(this.opponentPlayer() + ((capturedPieces[i] & 64) > 0 ? 2 : 0))));
		    } else {
			this.drawPiece(graphics, x, y, square % 8, square / 8, pieceFrame(-(this.opponentPlayer() + ((capturedPieces[i] & 64) > 0 ? 2 : 0))));
		    }
		}
	    }
	}

	byte frame;
	// The negated code makes pieceFrame look up the piece type instead of a square's content.
	if ((frame = (byte)pieceFrame(-this.movingPiece)) != -1) {
	    graphics.drawImage(GameScreen.images.get(frame), pieceX, pieceY, Graphics.VCENTER | Graphics.HCENTER);
	}

    }

    /**
     * Draws a frame of four 1-pixel rectangles, four corner images and the 64 tiles; tileVariant
     * cycles 0 to 5, so each colour uses three tile images in turn, two cells each, and squares
     * with odd row + column, where pieces stand, use images 27 to 29.
     */
    private void drawBoard(Graphics graphics, int x, int y) {
	int boardSize = this.cellSize * 8 + 8;
	graphics.setColor(0x47351b);
	graphics.drawRect(x, y, boardSize - 1, boardSize - 1);
	graphics.setColor(0xead7cb);
	graphics.drawRect(x + 1, y + 1, boardSize - 3, boardSize - 3);
	graphics.setColor(0x958265);
	graphics.drawRect(x + 2, y + 2, boardSize - 5, boardSize - 5);
	graphics.setColor(0xffffff);
	graphics.drawRect(x + 3, y + 3, boardSize - 7, boardSize - 7);
	graphics.drawImage(GameScreen.images.get((byte)45), x - 12, y - 12, Graphics.TOP | Graphics.LEFT);
	graphics.drawImage(GameScreen.images.get((byte)46), x - 12, y + boardSize + 12, Graphics.BOTTOM | Graphics.LEFT);
	GameScreen.drawMirroredImage(graphics, GameScreen.images.get((byte)45), x + boardSize + 12, y - 12, Graphics.TOP | Graphics.RIGHT, 1);
	GameScreen.drawMirroredImage(graphics, GameScreen.images.get((byte)46), x + boardSize + 12, y + boardSize + 12, Graphics.BOTTOM | Graphics.RIGHT, 1);
	x += 4; 
	y += 4; 
	int cellY = y;
	int tileVariant = 0;

	for (byte row = 0; row < 8; ++row) {
	    int cellX = x;

	    for (byte column = 0; column < 8; ++column) {
		graphics.setClip(cellX, cellY, this.cellSize, this.cellSize);
		int tileBase = (column + row % 2) % 2 == 0 ? 30 : 27;
		graphics.drawImage(GameScreen.images.get((byte)(tileBase + tileVariant / 2)), cellX, cellY, Graphics.TOP | Graphics.LEFT);
		tileVariant = tileVariant > 4 ? 0 : tileVariant + 1;
		cellX += this.cellSize;
	    }

	    cellY += this.cellSize;
	}

	graphics.setClip(0, 0, GameScreen.width, GameScreen.baseline);
    }

    private void drawHighlights(Graphics graphics, int x, int y) {
	boolean rotated = gameMode != 2 && playerOne;

	// Each piece except the one at path[0] is drawn here; the selected one blinks below, and the
	// moving one is drawn by drawPieces.
	for (int square = 0; square < 64; ++square) {
	    if (board[square] != 0 && path[0] != square) {
		int shown = rotated ? 63 - square : square;
		this.drawPiece(graphics, x, y, shown % 8, shown / 8, pieceFrame(square));
	    }
	}

	// Path and cursor are only shown when no animation runs and either input is open or a chosen
	// move is waiting.
	if (this.pathStep != 0 || !this.canSelect() && this.lastMoveTime <= 0L) {
	    return;
	}

	int half = this.cellSize >> 1;
	int lastStep = -1;

	// lastStep stays -1 when path[0] is empty or all 12 entries are filled.
	for (int i = 0; i < path.length; ++i) {
	    if (path[i] == -1) {
		lastStep = i - 1;
		break;
	    }

	    if (i == 0 && board[path[0]] != 0) {
		// the selected piece blinks
		if (GameScreen.frameCounter % 2 == 1) {
		    if (rotated) {
			this.drawPiece(graphics, x, y, (63 - path[0]) % 8, (63 - path[i]) / 8, pieceFrame(path[0]));
		    } else {
			this.drawPiece(graphics, x, y, path[0] % 8, path[i] / 8, pieceFrame(path[0]));
		    }
		}
	    } else if (i > 0) {
		// For each further square a ghost piece, the frame after the piece's own, blinks on the
		// landing square, and a yellow line with a black shadow and an arrow runs from the
		// previous square.
		int toX;
		int toY;
		if (rotated) {
		    toX = x + (63 - path[i]) % 8 * this.cellSize;
		    toY = y + (63 - path[i]) / 8 * this.cellSize;
		} else {
		    toX = x + path[i] % 8 * this.cellSize;
		    toY = y + path[i] / 8 * this.cellSize;
		}

		if (GameScreen.frameCounter % 2 == 0) {
		    graphics.drawImage(GameScreen.images.get((byte)(pieceFrame(path[0]) + 1)), toX + half, toY + half, Graphics.VCENTER | Graphics.HCENTER);
		}

		graphics.setColor(0xffff00);
		int fromX = x + path[i - 1] % 8 * this.cellSize + half;
		int fromY = y + path[i - 1] / 8 * this.cellSize + half;
		if (rotated) {
		    fromX = x + (63 - path[i - 1]) % 8 * this.cellSize + half;
		    fromY = y + (63 - path[i - 1]) / 8 * this.cellSize + half;
		}

		// Image 49 is used when the path goes down the screen and 50 when it goes up; either is
		// drawn mirrored when the path goes right.
		byte arrow = (byte)(fromY < toY ? 49 : 50);
		int anchor = fromY < toY ? Graphics.BOTTOM : Graphics.TOP;
		int endY = anchor == Graphics.BOTTOM ? toY + half - 3 : toY + half + 3;
		int endX = fromX > toX ? toX + half + 3 : toX + half - 3;
		graphics.drawLine(fromX, fromY, endX, endY);
		graphics.setColor(0);
		graphics.drawLine(fromX, fromY + 1, endX, endY + 1);
		int arrowY = anchor == Graphics.BOTTOM ? toY + half + 1 : toY + half;
		if (fromX > toX) {
		    graphics.drawImage(GameScreen.images.get(arrow), toX + half, arrowY, Graphics.LEFT | anchor);
		} else {
		    GameScreen.drawMirroredImage(graphics, GameScreen.images.get(arrow), toX + half + 1, arrowY, Graphics.RIGHT | anchor, 1);
		}
	    }
	}

	if (!moveChosen) {
	    int cursorX;
	    int cursorY;
	    if (rotated) {
		cursorX = x + (63 - cursor) % 8 * this.cellSize;
		cursorY = y + (63 - cursor) / 8 * this.cellSize;
	    } else {
		cursorX = x + cursor % 8 * this.cellSize;
		cursorY = y + cursor / 8 * this.cellSize;
	    }

	    // The ghost also shows on the cursor square when the engine accepts it as the next square.
	    if (lastStep != -1 && checkPathTo((byte)path[0], cursor) > 0) {
		graphics.drawImage(GameScreen.images.get((byte)(pieceFrame(path[0]) + 1)), cursorX + half, cursorY + half, Graphics.VCENTER | Graphics.HCENTER);
	    }

	    graphics.setClip(0, 0, GameScreen.width, GameScreen.baseline);
	    graphics.drawImage(GameScreen.images.get((byte)44), cursorX + half + 2, cursorY + half, Graphics.TOP | Graphics.HCENTER);
	}

    }

    private void drawPiece(Graphics graphics, int x, int y, int column, int row, int frame) {
	if (frame != -1) {
	    int half = this.cellSize >> 1;
	    int centerX = x + column * this.cellSize + half;
	    int centerY = y + row * this.cellSize + half;
	    graphics.drawImage(GameScreen.images.get((byte)frame), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
	}

    }

    // positive values are board squares, other values are negated piece codes
    private static int pieceFrame(int value) {
	int piece;
	// Frames 33, 35, 37 and 39 are the four piece codes, and the frame after each is its ghost;
	// square 0 falls into the piece-code branch as code 0, which loses nothing because pieces
	// stand only on squares with odd row + column.
	switch (piece = value > 0 ? board[value] : -value) {
	    case 1:
		return 33;
	    case 2:
		return 35;
	    case 3:
		return 37;
	    case 4:
		return 39;
	    default:
		return -1;
	}
    }

    /**
     * reset(false) only restarts the play state and labels; reset(true) also picks sides, clears
     * the path arrays and sets up the board.
     */
    public final void reset(boolean newGame) {
	if (NetworkLink.connection != null)
	    NetworkLink.connection.resetStatus(0);

	if (newGame) {
	    if (gameMode == 1) {
		// In mode 1 a coin toss picks the local side, and when it picks playerOne the AI moves
		// first below.
		playerOne = CMIDlet.random(100) > 50;
	    }

	    if (gameMode == 2) {
		playerOne = false;
		localTurn = true;
		// Mode 2 randomises who goes first by swapping the two names.
		if (CMIDlet.random(100) > 50) {
		    CMIDlet.setPlayerNames(CMIDlet.playerNames[1], CMIDlet.playerNames[0]);
		}
	    } else {
		// Outside mode 2 the local side starts exactly when playerOne is false.
		localTurn = !playerOne;
	    }

	    moveChosen = false;
	    path = new int[12];
	    capturedPieces = new int[12];
	    pathSquares = new int[24];
	    homeSquares = new int[2];
	    this.resetBoard();
	}

	GameScreen.dirty = true;
	state = 1;
	this.result = 1;
	this.layoutLabels();
	this.lastMoveTime = 0L;
	this.packet = null;
	this.packetReady = false;
	if (newGame && gameMode == 1 && playerOne) {
	    this.startAiTurn();
	}

    }

    /**
     * Must run before update or paint, which index both arrays; outside mode 2 both labels start
     * full when localTurn is true and collapsed to 1 pixel otherwise, and update then resizes
     * them.
     */
    public final void layoutLabels() {
	if (this.textWidths == null) {
	    this.textWidths = new int[2];
	}

	if (this.labelWidths == null) {
	    this.labelWidths = new int[2];
	}

	for (byte i=0; i<2; i++) {
	    this.textWidths[i] = GameScreen.fonts[2].stringWidth(CMIDlet.playerNames[i]);
	}
	if (gameMode != 2) {
	    this.labelWidths[0] = localTurn ? this.textWidths[0] + 4 : 1;
	    this.labelWidths[1] = localTurn ? this.textWidths[1] + 4 : 1;
	}
    }

    public final void resetBoard() {
	this.pathStep = 0;

	// Side 1 gets the 12 squares with odd row + column in rows 0 to 2, and side 2 those in rows 5
	// to 7.
	for (int row = 0; row < 8; ++row) {
	    for (int column = 0; column < 8; ++column) {
		if (row > 4 && (column + row) % 2 == 1) {
		    board[row * 8 + column] = 2;
		} else if (row < 3 && (column + row) % 2 == 1) {
		    board[row * 8 + column] = 1;
		} else {
		    board[row * 8 + column] = 0;
		}
	    }
	}

	for (int i = 0; i < 10; ++i) {
	    history[i] = -1;
	}

	// Square 44 is row 5, column 4, which holds a side-2 man.
	cursor = 44;
	if (homeSquares != null) {
	    for (int i = 0; i < 2; ++i) {
		homeSquares[i] = cursor;
	    }
	}

	clearPath();
	engine.loadBoard(1, board, 0);
    }

    // moves the cursor, wrapping around the board edges
    private static void moveCursor(int dx, int dy) {
	// Moving left from 8 gives 15, the end of the same row, and moving up from 3 gives 59.
	if (dx < 0) {
	    if (cursor % 8 == 0) {
		cursor += 7;
	    } else {
		--cursor;
	    }
	} else if (dx > 0) {
	    if (cursor % 8 == 7) {
		cursor -= 7;
	    } else {
		++cursor;
	    }
	}

	if (dy < 0) {
	    if (cursor < 8) {
		cursor += 56;
	    } else {
		cursor -= 8;
	    }
	} else if (dy > 0) {
	    // Moving down from 56 gives 64, which the final modulo turns into 0; from 57 to 63 it
	    // wraps to 1 to 7.
	    if (cursor > 56) {
		cursor -= 56;
	    } else {
		cursor += 8;
	    }
	}

	cursor %= 64;
    }

    private boolean canSelect() {
	// Input is blocked while a chosen move waits, while animating, and whenever localTurn is false,
	// which includes the AI's turn.
	if (this.lastMoveTime != 0L) {
	    return false;
	} else {
	    if (localTurn && pathStep == 0) {
		return true;
	    } else {
		return false;
	    }
	}
    }

    private void selectSquare() {
	// Pressing a piece starts a new path if it belongs to the side to move; on a path already
	// three squares long the start square is let through, so a jump can land back on it.
	if (board[cursor] != 0 && (cursor != path[0] || pathLength(path) <= 2)) {
	    if (pieceOwner(cursor) == this.currentPlayer()) {
		clearPath();
		path[0] = cursor;
		return;
	    }
	    MusicPlayer.play(6);
	} else if (path[0] != -1) {
	    int length = pathLength(path);
	    int result;
	    // A result of 1 adds the square and keeps the move open; any other positive result
	    // completes it, and 0 rejects the square.
	    if ((result = this.checkPathTo((byte)path[0], cursor)) > 0) {
		path[length] = cursor;
		if (result != 1) {
		    this.finishJump();
		    moveChosen = true;
		    this.lastMoveTime = System.currentTimeMillis();
		    // The landing square becomes where this side's cursor returns on its next turn.
		    homeSquares[playerOne ? 1 : 0] = cursor;
		    if (gameMode == 3) {
			// board, path and captured squares for the remote player
			this.packet = new byte[89];
			// Layout: byte 0 is 3, bytes 1 to 64 the board before advanceTurn applies the move, 65
			// to 76 the path and 77 to 88 the captures, 89 bytes in all.
			this.packet[0] = 3;

			for (int i = 0; i < 64; ++i) {
			    this.packet[i + 1] = board[i];
			}

			for (int i = 0; i < 12; ++i) {
			    this.packet[i + 1 + 64] = (byte)path[i];
			}

			for (int i = 0; i < 12; ++i) {
			    this.packet[i + 1 + 64 + 12] = (byte)capturedPieces[i];
			}

			this.packetReady = true;
		    }
		}
	    } else {
		int last = lastIndex(path);
		// Text 62 is shown only when the rejected square lies on a diagonal from the last square
		// and the side has a capture.
		if (isDiagonalLine(path[last], cursor) && hasCapture() != -1) {
		    GameScreen.showMessage(CMIDlet.getText(62), GameScreen.width - 30, 5000);
		}

		MusicPlayer.play(6);
	    }

	} else {
	    MusicPlayer.play(6);
	}
    }

    private static boolean isDiagonalLine(int from, int to) {
	// Equal column minus row, or equal column plus row, puts both squares on one diagonal; e.g. 9
	// (column 1, row 1) and 27 (column 3, row 3) both give 0.
	if ((from & 7) - (from >> 3) == (to & 7) - (to >> 3) || (from & 7) + (from >> 3) == (to & 7) + (to >> 3)) {
	    return true;
	}
	return false;
    }

    /**
     * Maps kings 3 and 4 to their sides 1 and 2; men and empty squares keep their own value.
     */
    private static byte pieceOwner(int square) {
	byte piece;
	switch (piece = board[square]) {
	    case 3:
		return 1;
	    case 4:
		return 2;
	    default:
		return piece;
	}
    }

    byte currentPlayer() {
	// Mode 2 returns firstPlayerId; otherwise a turn that is not the local side's gives the side
	// opposite firstPlayerId.
	byte player = firstPlayerId();
	if (gameMode != 2) {
	    if (playerOne && !localTurn) {
		player = 2;
	    } else if (!playerOne && !localTurn) {
		player = 1;
	    }
	}

	return player;
    }

    /**
     * Returns the side opposite currentPlayer.
     */
    private byte opponentPlayer() {
	byte player;
	if ((player = this.currentPlayer()) == 2) {
	    player = 1;
	} else {
	    player = 2;
	}

	return player;
    }

    /**
     * Empties the selection, the captures and the animation pairs, each of which uses -1 as empty.
     */
    private static void clearPath() {
	for (int i = 0; i < 12; ++i) {
	    path[i] = -1;
	    capturedPieces[i] = -1;
	    pathSquares[2 * i] = -1;
	    pathSquares[2 * i + 1] = -1;
	}
    }

    public static byte firstPlayerId() {
	return playerOne ? (byte)1 : (byte)2;
    }

    /**
     * Counts entries up to the first -1 and stops at 11, so path[length] in selectSquare stays
     * inside the 12 entries.
     */
    private static int pathLength(int[] squares) {
	int length;
	for (length = 0; squares[length] != -1 && length < 11; ++length) {
	}
	return length;
    }

    /**
     * Hands the selected path, reduced to squares 0 to 63, plus the candidate square to the
     * engine.
     */
    private int checkPathTo(byte piece, int square) {
	int length;
	if ((length = pathLength(path)) == 0 && board[square] != piece) {
	    return 0;
	} else {
	  for (int i = 0; i < length; i++) this.moveBuffer[i] = path[i]&63;
	  this.moveBuffer[length++] = square&63;
 	  return engine.checkPath(this.moveBuffer, length);
	}
    }

    private int hasCapture() {
	// Engine side 0 is player 1.
	if (engine.hasCapture(currentPlayer()==1?0:1)) return 1;
       return -1;
    }

    /**
     * Returns the index of the last filled entry, or 0 if none is filled.
     */
    private static int lastIndex(int[] squares) {
	int index;
	for (index = 11; squares[index] == -1 && index > 0; --index) {
	}
	return index;
    }

    public final void finishJump() {
	GameScreen.clearMessage();
	// A step of more than 10 squares is a jump, since plain diagonal steps differ by 7 or 9 and
	// jumps by 14 or 18; the engine then lists the captured squares.
	if (Math.abs(path[0] - path[1]) > 10) {
	    int i;
	    for (i = 0; path[i]!=-1; i++) this.moveBuffer[i] = path[i];
	    int n = engine.getCaptureSteps(this.moveBuffer, i, this.captureBuffer);
	    for (int k = 0; k < n; k++) capturedPieces[k] = this.captureBuffer[k];
	}
	cursor = path[pathLength(path) - 1];
	moveChosen = true;
    }

   private void advanceTurn() {
	// A chosen move is saved before it plays, except in mode 3.
	if (moveChosen && gameMode != 3) {
	    CMIDlet.saveState(true);
	}

	moveChosen = false;
	if (this.pathStep < 0) {
	    this.pathStep = 0;
	}

	if (this.pathStep != this.pathLength) {
	    if (this.pathStep == 0) {
		// The first step pairs each path square with the piece it captures, closing up the slot
		// when the first hop captures nothing; e.g. path 10, 19 with no capture gives 10, 19, -1.
		// Captured pieces leave the board now and are shown only by drawPieces.
		for (int i = 0; i < 12; ++i) {
		    pathSquares[2 * i] = path[i];
		    pathSquares[2 * i + 1] = capturedPieces[i] > -1 ? capturedPieces[i] & 63 : -1;
		    if (pathSquares[1] == -1) {
			pathSquares[1] = pathSquares[2];
			pathSquares[2] = -1;
		    }

		    this.pathLength = 1;

		    for (int j = 1; j < pathSquares.length; ++j) {
			if (pathSquares[j] != -1) {
			    this.pathLength += 4;
			}
		    }

		    if (capturedPieces[i] != -1) {
			board[capturedPieces[i] & 63] = 0;
		    }
		}

		// The moving piece is lifted off so the board is drawn without it during the animation.
		this.movingPiece = board[path[0]];
		board[path[0]] = 0;
		this.lastMoveTime = System.currentTimeMillis();
		this.pathStep = 1;
		if (state == 1) {
		    MusicPlayer.play(4);
		}
	    } else {
		this.pathStep++;
	    }

	} else {
	    // On the final step a pending network packet is sent, the piece lands (a man reaching the
	    // far row becomes king 3 for side 1 or 4 for side 2), and recordMove passes the turn.
	    if (this.packetReady) {
		if (NetworkLink.connection != null) {
		    NetworkLink.connection.sendPacket(NetworkLink.peer, 0, this.packet, 0, this.packet.length, playerOne ? 1 : 0);
		}
		this.packetReady = false;
	    }
	    int target = pathSquares[pathLength(pathSquares) - 1];
	    if (this.movingPiece < 3 && (target >= 56 && this.currentPlayer() == 1 || target < 8 && this.currentPlayer() == 2)) {
		board[target] = (byte)(target < 8 ? 4 : 3);
		recordMove(target);
	    } else {
		board[pathSquares[pathLength(pathSquares) - 1]] = (byte)this.movingPiece;
		recordMove(pathSquares[pathLength(pathSquares) - 1]);
	    }

	    this.movingPiece = 0;
	}
    }

    /**
     * Ends the game; in mode 3 it sends the score and the given data when notify is set and closes
     * the link, while other modes save.
     */
    public final void showResultAndSend(byte[] data, boolean notify, byte result, byte firstScore, byte secondScore) {
	this.result = result;
	state = 2;
	GameScreen.setSoftKeys(7, 0);
	MusicPlayer.play(1 + result);
	if (gameMode == 3) {
	    if (notify && NetworkLink.connection != null) {
		NetworkLink.connection.sendScore(NetworkLink.peer, 0, 0, new byte[]{firstScore, secondScore});
		NetworkLink.connection.sendCommand(NetworkLink.peer, data);
	    }

	    if (NetworkLink.connection != null) {
		NetworkLink.connection.close(NetworkLink.peer);
	    }
	    NetworkLink.shutdown();
	} else {
	    CMIDlet.saveState(false);
	}
    }

    private void recordMove(int square) {
	int index;
	// history keeps the last 10 landing squares; once all 10 are filled, the entries shift down
	// one and the new one goes in slot 9.
	for (index = 0; index < 9 && history[index] != -1; ++index) {
	}
	if (index == 9 && history[index] != -1) {
	    for (int i = 1; i < 10; ++i) {
		history[i - 1] = history[i];
	    }
	}
	history[index] = (byte)square;
	clearPath();
	this.pathStep = 0;
	// Mode 2 passes the turn by swapping playerOne; modes 1 and 3 toggle localTurn, which is true
	// while the local side may select.
	if (gameMode == 2) {
	    playerOne = !playerOne;
	    cursor = homeSquares[playerOne ? 1 : 0];
	} else if (gameMode == 1 || gameMode == 3) {
	    localTurn = !localTurn;
	    if (localTurn) {
		cursor = homeSquares[playerOne ? 1 : 0];
	    }
	}

	// After the switch above, this is the side now to move.
	byte player = firstPlayerId();
	if (gameMode != 2) {
	   if (playerOne && !localTurn) {
		player = 2;
	    } else if (!playerOne && !localTurn) {
		player = 1;
	    }
	}

	if (hasMovesFor(player)) {
	    // In mode 1 a turn that is not the local side's belongs to the AI thread.
	    if (!localTurn && gameMode == 1) {
		this.startAiTurn();
	    }
	} else {
	    // With no moves left, the other side wins if it can move; otherwise winner is 0, which
	    // also gives the local side result 0. The first score counts a side-2 win and the second a
	    // side-1 win, e.g. a local side-1 win sends 0 and 1.
	    int winner = hasMovesFor((byte)(3 - player)) ? (player == 2 ? 1 : 2) : 0;
	    int localSide = playerOne ? 1 : 2;
	    if (winner == localSide) {
		// In mode 3, notify is true when the local side made the last move.
		this.showResult(!localTurn, (byte)2, localSide == 2 ? (byte)1 : 0, localSide == 2 ? (byte)0 : 1);
	    } else {
		this.showResult(!localTurn, (byte)0, localSide == 2 ? (byte)0 : 1, localSide == 2 ? (byte)1 : 0);
	    }
	}
    }

    private static boolean hasMovesFor(byte player) {
	// Players 1 and 2 become engine sides 0 and 1, and the current board is reloaded before the
	// engine is asked.
	player = (byte) (player == 1?0:1);
	engine.loadBoard(player, board, 0);
       return engine.canMove(player);
    }

    private void startAiTurn() { 
	// Clearing localTurn keeps the local player from selecting while the AI thread runs.
	localTurn = false;
	(new AiThread(this)).launch();
    }

    /**
     * Works like showResultAndSend, but a result of 1 sends command 4, and the link closes after a
     * one-second pause.
     */
    public final void showResult(boolean notify, byte result, byte firstScore, byte secondScore) {
	this.result = result;
	state = 2;
	GameScreen.setSoftKeys(7, 0);
	MusicPlayer.play(1 + result);
	if (gameMode == 3) {
	    if (notify) {
		if (NetworkLink.connection != null) {
		    NetworkLink.connection.sendScore(NetworkLink.peer, 0, 0, new byte[]{firstScore, secondScore});
		}

		if (result == 1) {
		    byte[] command = { 4 };
		    if (NetworkLink.connection != null) {
			NetworkLink.connection.sendCommand(NetworkLink.peer, command);
		    }
		}
	    }

	    CMIDlet.sleep(1000);
	    if (NetworkLink.connection != null) {
		NetworkLink.connection.close(NetworkLink.peer);
	    }
	    NetworkLink.shutdown();
	} else {
	    CMIDlet.saveState(false);
	}
    }

    public final void quit() {
	// Modes 1 and 2 return the screen to state 1; mode 3 also tells the peer with command 6 and
	// opens menu 16.
	if (gameMode == 1) {
	    this.canvas.setState((byte)1);
	} else if (gameMode == 2) {
	    this.canvas.setState((byte)1);
	} else if (gameMode == 3) {
	    byte[] command = { 6 };
	    if (NetworkLink.connection != null) {
		NetworkLink.connection.sendCommand(NetworkLink.peer, command);
	    }
 	    this.canvas.setState((byte)1);
	    CMIDlet.menu.open((byte)16);
	}

    }

    /**
     * Closes the menu opened from play, restores the play soft keys and redraws the board.
     */
    public final void resume() {
	this.subState.hide();
	state = 1;
	GameScreen.setSoftKeys(0, 9);
	GameScreen.dirty = true;
    }
}
