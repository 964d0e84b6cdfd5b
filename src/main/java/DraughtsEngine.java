/**
 * A simple search based framework to play draughts
 */
public final class DraughtsEngine {

    /**
     * array to store the board
     */
    public byte[] squares = new byte[64];

    /**
     * array to store the number of pieces
     */
    public int[] pieceCounts = new int[2];

    /**
     * bonus for promoted pieces
     */
    public int promotionScore;

    /**
     * current score
     */
    public int score;

    /**
     * square of the king
     */
    public int kingSquare;

    /**
     * all possible directions a piece can move
     */
    public static int[] directions = {-7, -9, 7, 9};

    /**
     * a piece list for speedup evaluation and copying
     */
    public int[][] pieceLists = new int[2][12];

    /**
     * the best line found so far
     */
    public int[] bestLine = new int[30];

    /**
     * length of the line found at each ply
     */
    public int[] depthResults = new int[30];

    /**
     * variable to store the current line
     */
    public int[] tempLine = new int[30];

    /**
     * depth of the search
     * 0 means finds only captures
     */
    public int searchDepth;

    /**
     * maximum depth
     */
    public int maxPly;

    /**
     * depth at which the program evaluates
     */
    public int checkDepth = 1;

    /**
     * flags used to evaluate a position
     */
    public boolean[] reachable = new boolean[64];

    /**
     * constructor
     * sets the search depth
     */
    public DraughtsEngine(int searchDepth) {
        // A square byte uses bit 0 for side, bit 1 for king and bit 2 for the capture mark, and
        // (byte)0x80 means empty. A piece-list entry uses the low 6 bits for the square, 0x80 for
        // the capture mark and 256 for king. Side 1 moves toward higher indices and promotes on
        // row 7; side 0 moves toward lower indices and promotes on row 0. Masking a square byte
        // with ~126 keeps bit 0 and the sign, so an empty square gives -128 and never matches side
        // 0 or 1.
        this.searchDepth = searchDepth;
    }

    /**
     * evaluate a non-terminal position
     */
    private int evaluate() {
        // The result is from side 1's view, matching score, to which it is added. Material enters
        // scaled down: two pieces ahead gives 512 / 64 = 8.
        return (scoreSide(1) - scoreSide(0) + terminalScore(1) / 64 + promotionScore);
    }

    /**
     * evaluate a terminal position
     */
    private int terminalScore(int side) {
        // The no-pieces test for side comes first, so with both sides empty the result is -31000.
        // Otherwise material counts 256 per piece, plus score, which is oriented to side 1. For
        // example, side 1 with 6 pieces against 4 and a score of 30 gets 512 + 30 = 542, and side
        // 0 gets -542.
        if (pieceCounts[side] == 0) {
            /* this side has no pieces left */
            return -31000;

        } else if (pieceCounts[side ^ 1] == 0) {
            /* the opponent has no pieces left */
            return 31000;

        } else {
            /* compute the score relative to side to move */
            if (side != 0)
                return ((pieceCounts[1] - pieceCounts[0]) << 8) + score;
            else
                return ((pieceCounts[0] - pieceCounts[1]) << 8) - score;
        }
    }

    /**
     * remove the captured pieces from array "squares" and create a list
     */
    private int collectMarked(byte[] marked) {
        // This empties every square carrying the capture mark (bit 4) and records it, so the
        // opponent searches the position with the whole sequence's captures removed. At most
        // twelve squares are recorded.
        int k, markedCount;

        /* iterate over the bit-board */
        for (k = markedCount = 0; k < 64; k++)

            /* if the piece is marked for capture */
            if ((squares[k] & 4) != 0) {

                /* empty the square */
                squares[k] = (byte) 0x80;

                /* add the index to a list */
                marked[markedCount++] = (byte) k;
            }

        return markedCount;
    }

    /**
     * replace the captured pieces in array "squares"
     */
    private void restoreMarked(byte[] marked, int count) {
        // This writes 4, an occupied square with the capture mark, not the original byte. Each
        // capture's undo later rewrites the full byte. Until then the mark keeps the square from
        // being jumped or captured again, whatever its colour.
        int k;

        /* iterate over the captured squares */
        for (k = 0; k < count; k++)

            /* set a marker */
            squares[marked[k]] = 4;
    }

    /**
     * keep a square reachable only if a step or jump from it leads to a reachable square
     */
    private void filterReachable(int from, int dir) {

        /* this piece can reach this square */
        reachable[from] = reachable[from] &&

                /* if this prefix of the jump is permitted */
                ((isSimpleStep(from, from + directions[dir << 1], dir) && reachable[from + directions[dir << 1]]) || (isSimpleStep(from, from + directions[(dir << 1) + 1], dir) && reachable[from + directions[(dir << 1) + 1]]) || (isJumpCapture(from, from + (directions[dir << 1] << 1), dir) && reachable[from + (directions[dir << 1] << 1)]) || (isJumpCapture(from, from + (directions[(dir << 1) + 1] << 1), dir) && reachable[from + (directions[(dir << 1) + 1] << 1)]));
    }

    /**
     * remove squares from the list of reachable squares
     */
    private void pruneSquare(int from, int dir, int side) {
        // This clears the square between an opponent piece on from and an empty landing square two
        // steps away. It applies when that piece may jump this way, meaning its forward direction
        // or any direction if it carries bit 4, and when the middle square does not hold its own
        // man. The column difference of 2 rejects wraps across the edge.
        if ((((squares[from] & 4) != 0) || ((dir > 0) == (side != 0))) && from + (dir << 1) >= 0 && from + (dir << 1) < 64 && Math.abs((from & 7) - ((from + (dir << 1)) & 7)) == 2 && squares[from + (dir << 1)] == (byte) 0x80 && squares[from + dir] != side)

            /* this square is not reachable */
            reachable[from + dir] = false;
    }

    /**
     * score the men of a side that have a free path towards promotion
     */
    private int scoreSide(int side) {
        // There are three passes. The first marks the playable squares. The second clears squares
        // the opponent occupies or can capture on. The third sweeps from the promotion row
        // backwards, so a square stays set only if it can advance to a set square. Each man of
        // side on a set square earns two points per row advanced: a side 1 man on square 42 (row
        // 5) scores 10, and a side 0 man on row 5 scores 4. Playable squares are those whose
        // column and row share parity, such as 0 and 9 but not 1.
        int k1, k2, score = 0;

        /* iterate over all possible square */
        for (k1 = 0; k1 < 64; k1++)

            /* assign a flag */
            reachable[k1] = ((k1 & 1) > 0) == ((k1 & 8) > 0);

        /* iterate over all pieces of the opponent */
        for (k1 = 0; k1 < pieceCounts[side ^ 1]; k1++) {

            /* reset this reachable flag */
            reachable[pieceLists[side ^ 1][k1] & 63] = false;

            /* iterate over all four piece directions */
            for (k2 = 0; k2 < 4; k2++)

                /* remove squares from the list of reachable squares */
                pruneSquare(pieceLists[side ^ 1][k1] & 63, directions[k2], side ^ 1);
        }

        // Side 1 advances toward row 7, so squares are swept from 55 downwards; each square's
        // forward neighbours are then settled before it is filtered, and row 7 keeps its first
        // value. Side 0 sweeps upward from 8 and leaves row 0 as it is. filterReachable receives
        // side as its direction argument, which selects directions 0 and 1 or 2 and 3.
        if (side != 0)

            /* iterate over all squares towards the promotion line of the opponent */
            for (k1 = 55; k1 >= 0; k1--) {

                /* if this square is reachable */
                if (((k1 & 1) > 0) == ((k1 & 8) > 0))

                    /* keep the flag only if a further square is reachable */
                    filterReachable(k1, side);
            }
        else

            /* iterate over all squares towards the promotion line of the opponent */
            for (k1 = 8; k1 < 64; k1++) {

                /* if this square is reachable */
                if (((k1 & 1) > 0) == ((k1 & 8) > 0))

                    /* keep the flag only if a further square is reachable */
                    filterReachable(k1, side);
            }

        /* iterate over all pieces */
        for (k1 = 0; k1 < pieceCounts[side]; k1++)

            /* if this piece is not a king and is un-blocked */
            if ((pieceLists[side][k1] & 256) == 0 && reachable[pieceLists[side][k1] & 63])

                /* add a score to the squares of this piece */
                score += (side != 0 ? ((pieceLists[side][k1] & 63) >> 3) : 7 - ((pieceLists[side][k1] & 63) >> 3)) << 1;

        return score;
    }

    /**
     * check whether a piece can step to a neighbouring empty square
     */
    private boolean isSimpleStep(int from, int to, int side) {
        // This checks a plain step. Masking with 255 turns a negative target into a large value
        // (-7 becomes 249), which the >= 64 test rejects. A column difference other than 1 rejects
        // wraps such as 7 + 9 = 16. Men move only forward, to a higher index for side 1, while
        // kings (bit 1 of the square byte) may move either way.
        int from1, to1;

        /* check if to is within bounds, empty and diagonal */
        if ((to1 = to & 255) < 0 || to1 >= 64 || squares[to1] != (byte) 0x80 || Math.abs((to1 & 7) - ((from1 = from & 255) & 7)) != 1 || Math.abs(to1 - from1) != directions[2] && Math.abs(to1 - from1) != directions[3]) return false;

            /* if this piece is a king or moves in a legal direction */
        else return (squares[from1] & 2) != 0 || ((to1 > from1) == (side != 0));
    }

    /**
     * helper method for exposing the rules of draughts
     */
    private boolean onSameDiagonal(int from, int to, int dir) {
        // Directions 1 and 3 (-9, 9) keep column minus row constant, and directions 0 and 2 (-7,
        // 7) keep column plus row constant; 9 and 18, for example, share column minus row = 0. A
        // wrapped step breaks the constant and is rejected. The test is also false on an occupied
        // target, which is what stops the king loops.
        int from1, to1;

        /* check if to is within bounds and empty */
        if ((to1 = to & 255) < 0 || to1 >= 64 || squares[to1] != (byte) 0x80) return false;

            /* the vertical direction is changing */
        else if (dir == 1 || dir == 3) {

            /* if this neighbour is not on the same diagonal line */
            if (((from1 = from & 255) & 7) - (from1 >> 3) != (to1 & 7) - (to1 >> 3)) return false;
            else return true;
        } else {

            /* if this neighbour is not on the same diagonal line */
            if (((from1 = from & 255) & 7) + (from1 >> 3) != (to1 & 7) + (to1 >> 3)) return false;
            else return true;
        }
    }

    /**
     * helper method for exposing the rules of draughts
     */
    private static boolean onSameDiagonalUnchecked(int from, int to, int dir) {
        // This is the same test without requiring an empty target.
        int from1, to1;

        /* check if to is within bounds */
        if ((to1 = to & 255) < 0 || to1 >= 64) return false;

            /* the vertical direction is changing */
        else if (dir == 1 || dir == 3) {

            /* if this neighbour is not on the same diagonal line */
            if (((from1 = from & 255) & 7) - (from1 >> 3) != (to1 & 7) - (to1 >> 3)) return false;
            else return true;
        } else {

            /* if this neighbour is not on the same diagonal line */
            if (((from1 = from & 255) & 7) + (from1 >> 3) != (to1 & 7) + (to1 >> 3)) return false;
            else return true;
        }
    }

    /**
     * helper method for exposing the rules of draughts
     */
    private boolean isJumpCapture(int from, int to, int side) {

        /* check if to is within bounds, empty and diagonal */
        if (((to & 255) < 0 || (to & 255) >= 64) || Math.abs(((to & 255) & 7) - ((from & 255) & 7)) != 2 || squares[to & 255] != (byte) 0x80 || (squares[(from & 255) + (to & 255) >> 1] & ~126) != (side ^ 1) || (squares[(from & 255) + (to & 255) >> 1] & (byte) 4) != 0 || (Math.abs((to & 255) - (from & 255)) != directions[2] << 1 && Math.abs((to & 255) - (from & 255)) != directions[3] << 1))
            return false;
        else return true;
    }

    /**
     * simple copy operation
     */
    private void replacePiece(int idx, int newPiece, int side) {
        // This moves a piece without promotion, score or king tracking. It is used to try landing
        // squares temporarily, so each call must be followed by one restoring the old entry.
        int cur;

        /* empty the square */
        squares[(cur = pieceLists[side][idx]) & 63] = (byte) 0x80;

        /* set a new piece to this list */
        pieceLists[side][idx] = newPiece;

        /* put a piece on the square */
        squares[newPiece & 63] = (byte) ((newPiece & 256) != 0 ? side + 2 : side);
    }

    /**
     * simple copy operation
     * promotes pieces and deals with the bookkeeping of king positions
     */
    private int movePiece(int idx, int newPiece, int side) {
        // kingSquare follows the one tracked king when that king moves. Any king of the other
        // colour that moves earns ±1 per axis by whether it gets closer: a side 1 king going from
        // column 2 to column 4 with the tracked king on column 6 adds 1. A man reaching its
        // promotion row gets the king bit, ±100 score and ±14 promotionScore.
        int old;

        /* empty the square */
        squares[(old = pieceLists[side][idx]) & 63] = (byte) 0x80;

        /* if a man reaches the promotion row */
        if ((old & 256) == 0 && (newPiece & 63) >> 3 == (side != 0 ? 7 : 0)) {

            /* update the score */
            score += (side != 0 ? 100 : -100);

            /* update the score */
            promotionScore += (side != 0 ? 14 : -14);

            /* set the bit that indicates that this is a king */
            newPiece |= 256;
        }

        /* if there is a king on the board and the moved piece was a king */
        if (kingSquare >= 0 && (old & 256) != 0) {

            /* if the tracked king, whose square is already empty, or a piece of its side moved */
            if ((old & 63) == kingSquare || (side > 0) == ((squares[kingSquare] & 1) > 0)) {

                /* if this piece is the king */
                if ((old & 63) == kingSquare)

                    /* set the new king square */
                    kingSquare = newPiece & 63;

            } else {

                /* update the score */
                if ((Math.abs((old & 7) - (kingSquare & 7)) > Math.abs((newPiece & 7) - (kingSquare & 7))) == (side > 0))
                    score++;
                else score--;

                /* update the score */
                if ((Math.abs(((old & 63) >> 3) - (kingSquare >> 3)) > Math.abs(((newPiece & 63) >> 3) - (kingSquare >> 3))) == (side > 0))
                    score++;
                else score--;
            }
        }

        /* a king turns back into a man, remove the promotion from the score */
        if ((newPiece & 256) == 0 && (old & 256) != 0) {
            // An entry without the king bit replacing a king takes back the promotion bonus, which
            // is how undoing a promotion restores the score.
            score -= (side != 0 ? 100 : -100);
            promotionScore -= (side != 0 ? 14 : -14);
        }

        /* set a new piece to this list */
        pieceLists[side][idx] = newPiece;

        /* put a piece on the square */
        squares[newPiece & 63] = (byte) ((newPiece & 256) != 0 ? side + 2 : side);

        return old;
    }

    /**
     * perform or undo a capture and return the index of the captured piece
     */
    private int toggleCapture(int idx, int newPiece, int side, int alternative) {
        // Captured pieces are parked just past the live count in the opponent's list, so the
        // search below scans all twelve slots, not only pieceCounts. Undo calls must come in
        // reverse order and pass the slot the capture returned as alternative, so each swap is
        // reversed exactly. The captured square is the midpoint: a jump from 18 to 36 takes the
        // piece on 27.
        int idx1, capPiece, jumpedSquare;

        /* execute the movement of the capture to get the square of the captured piece */
        jumpedSquare = ((newPiece & 63) + (movePiece(idx, newPiece, side) & 63)) >> 1;

        /* search for this position to update the piece list of the looser */
        for (idx1 = 0; idx1 < 12 && (pieceLists[side ^ 1][idx1] & 63) != jumpedSquare; idx1++)
            ;

            /* if we found a piece on this position */
        if (idx1 < 12) {

            /* toggle the capture mark of this piece */
            pieceLists[side ^ 1][idx1] ^= 0x80;
            // The first call on a piece sets 0x80 and takes the else branch, which is the capture.
            // The second call, the undo, clears it and restores the piece here.
            if (((capPiece = pieceLists[side ^ 1][idx1]) & 0x80) == 0) {
                // This rebuilds the full square byte from side and king bit, overwriting the
                // capture mark or the placeholder written by restoreMarked.
                squares[jumpedSquare] = (byte) ((side ^ 1) | (((capPiece & 256) != 0) ? 2 : 0));

                /* set the piece which due to this capture replaces the captured piece */
                pieceLists[side ^ 1][idx1] = pieceLists[side ^ 1][alternative];

                /* put the captured piece at the place of the piece which due to this capture replaces the captured piece */
                pieceLists[side ^ 1][alternative] = capPiece;

                /* increase the piece count */
                pieceCounts[side ^ 1]++;

                /* update the score */
                score += (side != 0 ? (pieceCounts[0] << 3) : -(pieceCounts[1] << 3));
                if ((capPiece & 0x100) != 0)
                    score -= (side != 0 ? 100 : -100);

            } else {

                /* set the capture bit */
                squares[jumpedSquare] |= 4;

                /* update the score */
                score -= (side != 0 ? (pieceCounts[0] << 3) : -(pieceCounts[1] << 3));

                /* decrease the piece count */
                pieceCounts[side ^ 1]--;
                // Score changes cancel across the pair. If side 0 holds 5 pieces, a capture by
                // side 1 subtracts 5 << 3 = 40 before the count drops to 4. The undo raises the
                // count back to 5 and then adds 40. The king term of ±100 is reversed the same
                // way.
                if ((capPiece & 0x100) != 0)
                    score += (side != 0 ? 100 : -100);

                /* swap pieces of the piece list */
                pieceLists[side ^ 1][idx1] = pieceLists[side ^ 1][pieceCounts[side ^ 1]];
                // The last live piece moves into the captured slot, and the captured entry goes to
                // the first slot past the count. Returning idx1 lets the undo swap them back.
                pieceLists[side ^ 1][pieceCounts[side ^ 1]] = capPiece;
            }

            return idx1;
        } else return 0;
    }

    /**
     * perform or undo a capture of the piece on a given square and return the index of the captured piece
     */
    private int toggleCaptureOn(int idx, int newPiece, int side, int alternative, int jumpedSquare) {
        // This does the same bookkeeping as toggleCapture, but the captured square is passed in,
        // because a king's long jump does not land directly behind the piece it takes.
        int idx1, capPiece;

        /* execute the movement of the capture */
        movePiece(idx, newPiece, side);

        /* for all possible captured pieces */
        for (idx1 = 0; idx1 < 12 && (pieceLists[side ^ 1][idx1] & 63) != jumpedSquare; idx1++)
            ;

        /* if we found a piece on this position */
        if (idx1 < 12) {

            /* toggle the capture mark of this piece */
            pieceLists[side ^ 1][idx1] ^= 0x80;
            if (((capPiece = pieceLists[side ^ 1][idx1]) & 0x80) == 0) {
                squares[jumpedSquare] = (byte) ((side ^ 1) | (((capPiece & 256) != 0) ? 2 : 0));

                /* set the piece which due to this capture replaces the captured piece */
                pieceLists[side ^ 1][idx1] = pieceLists[side ^ 1][alternative];

                /* put the captured piece at the place of the piece which due to this capture replaces the captured piece */
                pieceLists[side ^ 1][alternative] = capPiece;

                /* increase the piece count */
                pieceCounts[side ^ 1]++;

                /* update the score */
                score += (side != 0 ? (pieceCounts[0] << 3) : -(pieceCounts[1] << 3));
                if ((capPiece & 256) != 0)
                    score -= (side != 0 ? 100 : -100);

            } else {

                /* set the captured bit */
                squares[jumpedSquare] |= 4;

                /* update the score */
                score -= (side != 0 ? (pieceCounts[0] << 3) : -(pieceCounts[1] << 3));

                /* decrease the piece count */
                pieceCounts[side ^ 1]--;
                if ((capPiece & 256) != 0)
                    score += (side != 0 ? 100 : -100);

                /* swap pieces of the piece list */
                pieceLists[side ^ 1][idx1] = pieceLists[side ^ 1][pieceCounts[side ^ 1]];
                pieceLists[side ^ 1][pieceCounts[side ^ 1]] = capPiece;
            }

            return idx1;
        } else return 0;
    }

    /**
     * two stage alpha beta algorithm to find the best line
     */
    private int alphaBeta(int side, int ply, int state, int index, int sidePiece, int beta, boolean interruptedJump, int alpha, int devitation) {
        // A state of 0 starts a new move for side. A nonzero state continues a capture by the
        // piece at slot sidePiece and equals the number of line entries written so far. Scores are
        // from side's view, and -40000 means no move was found. Capture steps keep the same ply;
        // only handing the turn over increments it.
        int score, bestScore = -40000;
        int piece, origin, current, direction, savedScore, tempPiece, landing, stage;
        boolean flip;

        /* maximum search depth */
        if (ply > maxPly) return terminalScore(side);
        else savedScore = this.score;

        // Captures are generated first. Quiet moves follow only if no capture was taken, so a
        // capture is always compulsory.
        if (state == 0) {

            /* reset the line length of this ply */
            depthResults[ply] = 0;

            /* iterate over all directions */
            for (direction = 0; direction < 4; direction++) {

                /* iterate over all pieces */
                for (piece = 0; piece < pieceCounts[side]; piece++) {

                    /* get this piece */
                    origin = pieceLists[side][piece] & 63;

                    // A king scans its diagonal: empty squares are passed over, and the first
                    // occupied square or the edge ends the scan. Only an unmarked opponent piece
                    // there starts the landing loop.
                    if ((pieceLists[side][piece] & 256) != 0) {

                        /* start at the square of the king */
                        current = origin;

                        // The parameter state is reused here as the scan stage: 0 means still
                        // scanning, 2 means a piece to capture was found, 3 means done. It is
                        // reset for each piece.
                        for (state = 0; state < 3; ) {

                            /* get the next square */
                            current += directions[direction];

                            /* if this square is not an empty square on the diagonal */
                            if (!onSameDiagonal(origin, current, direction)) {

                                // onSameDiagonal is false at the edge, on a column wrap and on an
                                // occupied square. The range test below is what separates an
                                // occupied square from the other two cases.
                                if (state == 0)

                                    /* if this neighbour is an opponent piece not yet captured */
                                    if (current >= 0 && current < 64 && (squares[current] & ~126) == (side ^ 1) && ((squares[current] & 4) == 0))
                                        state = 2;
                                    else
                                        state = 3;

                                else
                                    state = 3;

                                if (state == 2) {
                                    flip = false;

                                    // The first pass hands true to the continuation, so a landing
                                    // counts only if the king can capture again from it there.
                                    // Only if no landing scores above -40000 does the second pass,
                                    // with false, let the sequence end after this capture.
                                    do {
                                        /* toggle the flag passed to the continued search */
                                        flip = !flip;

                                        /* iterate over the landing squares behind the captured piece */
                                        for (landing = current + directions[direction]; onSameDiagonal(origin, landing, direction); landing += directions[direction]) {

                                            /* execute this move */
                                            tempLine[index] = pieceLists[side][piece];
                                            // tempLine[index] keeps the entry from before the
                                            // jump, and the undo restores from it.
                                            tempPiece = toggleCaptureOn(piece, tempLine[index] + landing - origin, side, 0, current);

                                            /* continue the search */
                                            tempLine[index + 1] = pieceLists[side][piece];
                                            // The continuation stays at this ply with state 2,
                                            // since start and first landing are recorded.
                                            // bestScore is passed as the beta the continuation
                                            // must beat before it writes bestLine.
                                            score = alphaBeta(side, ply, 2, index + 2, piece, bestScore, flip, alpha, devitation);

                                            /* undo this move */
                                            toggleCaptureOn(piece, tempLine[index], side, tempPiece, current);

                                            /* if this move a new chance to update the bestLine */
                                            if (score > bestScore) {

                                                /* copy this move */
                                                if (ply == 0) {
                                                    // Only the root records the chosen line; deeper
                                                    // plies only return scores.
                                                    bestLine[index] = tempLine[index];
                                                    bestLine[index + 1] = tempLine[index + 1];
                                                }

                                                /* save the score */
                                                interruptedJump = true;
                                                bestScore = score;

                                                /* update the devitation value */
                                                devitation = Math.min(-score - 1, devitation);

                                                /* if this move crosses the ceiling */
                                                if (bestScore > alpha) return bestScore;
                                            }
                                        }
                                    }
                                    while (flip && bestScore <= -40000);

                                    /* do not search other moves */
                                    state = 3;
                                }
                            }
                        }
                    } else {

                        /* skip this piece if there is no capture */
                        if (isJumpCapture(origin, origin + 2 * directions[direction], side)) {

                            // Any legal jump by a man marks a capture as available, even if its
                            // score does not improve. After that no quiet move is generated.
                            interruptedJump = true;

                            /* execute this move */
                            tempLine[index] = pieceLists[side][piece];
                            tempPiece = toggleCapture(piece, origin + 2 * directions[direction], side, 0);

                            /* continue the search */
                            tempLine[index + 1] = pieceLists[side][piece];
                            // A man's landing is fixed, so false lets the continuation end after
                            // this jump if no further capture exists.
                            score = alphaBeta(side, ply, 2, index + 2, piece, bestScore, false, alpha, devitation);

                            /* undo this move */
                            toggleCapture(piece, origin, side, tempPiece);

                            /* if this move a new chance to update the bestLine */
                            if (score > bestScore) {

                                /* copy this move */
                                if (ply == 0) {
                                    bestLine[index] = tempLine[index];
                                    bestLine[index + 1] = tempLine[index + 1];
                                }

                                /* save the score */
                                bestScore = score;

                                /* update the devitation value */
                                devitation = Math.min(-score - 1, devitation);

                                /* if this move crosses the ceiling */
                                if (bestScore > alpha) return bestScore;
                            }
                        }
                    }
                }
            }

            /* if no jump has been executed */
            if (!interruptedJump) {

                /* if this depth is not reached */
                if (ply >= searchDepth)

                    /* terminate the search */
                    return terminalScore(side);

                    /* iterate over all pieces */
                else
                    for (piece = 0; piece < pieceCounts[side]; piece++) {

                        /* get this piece */
                        origin = pieceLists[side][piece] & 63;

                        if ((pieceLists[side][piece] & 256) != 0) {

                            /* iterate over all directions */
                            for (direction = 0; direction < 4; direction++)

                                /* iterate over all destinations on this diagonal */
                                for (current = origin + directions[direction]; onSameDiagonal(origin, current, direction); current += directions[direction]) {

                                    /* execute this move */
                                    tempLine[index] = pieceLists[side][piece];
                                    // movePiece returns the entry from before the move. The undo
                                    // passes it back to restore the square and to reverse a
                                    // promotion.
                                    tempPiece = movePiece(piece, current, side);

                                    /* continue the search */
                                    tempLine[index + 1] = pieceLists[side][piece];

                                    /* if the evaluation depth is reached */
                                    if (ply == checkDepth)

                                        /* add the positional evaluation */
                                        this.score += evaluate();

                                    // The window swaps for the opponent: this ply's devitation
                                    // becomes the child's cut-off. With a best score of 120 here,
                                    // devitation is at most -121, so the child returns once it
                                    // finds more than -121, because this ply would then see at
                                    // most 120 from that move and could not improve.
                                    score = -alphaBeta(side ^ 1, ply + 1, 0, index + 2, 0, 0, false, devitation, alpha);

                                    /* undo this move */
                                    movePiece(piece, tempPiece, side);
                                    // As in the capture branch, this resets any score drift left
                                    // by the move and its undo.
                                    this.score = savedScore;

                                    // A child with no move returns -40000, which arrives here as
                                    // 40000. It is stored as 31000, the value terminalScore gives
                                    // a won position.
                                    if (score > bestScore) {

                                        /* fix the score of win and lose positions */
                                        if (score >= 40000) score = 31000;

                                        /* copy this move */
                                        if (ply == 0) {
                                            bestLine[index] = tempLine[index];
                                            bestLine[index + 1] = tempLine[index + 1];
                                        }

                                        // A quiet move always fills two entries, start and
                                        // destination.
                                        depthResults[ply] = 2;

                                        /* save the score */
                                        bestScore = score;

                                        /* update the devitation value */
                                        devitation = Math.min(-score - 1, devitation);

                                        /* if this move crosses the ceiling */
                                        if (bestScore > alpha) return bestScore;
                                    }
                                }

                            /* iterate over all one step moves moves */
                        } else {
                            // Men step forward only: side 0 uses directions 0 and 1 (-7, -9), and
                            // side 1 uses 2 and 3 (7, 9).
                            for (direction = (side << 1); direction < (side << 1) + 2; direction++)
                                if (isSimpleStep(origin, origin + directions[direction], side)) {

                                    /* execute this move */
                                    tempLine[index] = pieceLists[side][piece];
                                    tempPiece = movePiece(piece, origin + directions[direction], side);

                                    /* continue the search */
                                    tempLine[index + 1] = pieceLists[side][piece];

                                    /* if the evaluation depth is reached */
                                    if (ply == checkDepth)

                                        /* add the positional evaluation */
                                        this.score += evaluate();

                                    score = -alphaBeta(side ^ 1, ply + 1, 0, index + 2, 0, 0, false, devitation, alpha);

                                    /* undo this move */
                                    movePiece(piece, tempPiece, side);
                                    this.score = savedScore;

                                    if (score > bestScore) {

                                        /* fix the score of win and lose positions */
                                        if (score >= 40000) score = 31000;

                                        /* copy this move */
                                        if (ply == 0) {
                                            bestLine[index] = tempLine[index];
                                            bestLine[index + 1] = tempLine[index + 1];
                                        }

                                        depthResults[ply] = 2;

                                        /* save the score */
                                        bestScore = score;

                                        /* if this move crosses the ceiling */
                                        if (bestScore > alpha) return bestScore;
                                    }
                                }
                        }
                    }
            }
        } else {

            /* iterate over all directions */
            for (direction = 0; direction < 4; direction++) {

                /* get the square of the capturing piece */
                origin = pieceLists[side][sidePiece] & 63;

                if ((pieceLists[side][sidePiece] & 256) != 0) {

                    /* start at the square of the king */
                    current = origin;

                    for (stage = 0; stage < 3; ) {

                        /* get the next square */
                        current += directions[direction];

                        /* if this square is not an empty square on the diagonal */
                        if (!onSameDiagonal(origin, current, direction)) {

                            if (stage == 0)

                                /* if this neighbour is an opponent piece not yet captured */
                                if (current >= 0 && current < 64 && (squares[current] & ~126) == (side ^ 1) && ((squares[current] & 4) == 0))
                                    stage = 2;
                                else
                                    stage = 3;

                            else
                                stage = 3;

                            if (stage == 2) {
                                flip = false;

                                // As in the new-move branch: the first pass demands a further
                                // capture from the landing square, and the second pass lets the
                                // sequence end here only if the first found nothing above -40000.
                                do {
                                    // The landing below is or-ed with 256 because movePiece treats
                                    // an entry without the king bit replacing a king as a demotion
                                    // and takes 100 off the score.
                                    flip = !flip;

                                    /* iterate over the landing squares behind the captured piece */
                                    for (landing = current + directions[direction]; onSameDiagonal(origin, landing, direction); landing += directions[direction]) {

                                        /* execute this move */
                                        tempPiece = toggleCaptureOn(sidePiece, landing | 256, side, 0, current);

                                        /* continue the search */
                                        tempLine[index] = pieceLists[side][sidePiece];
                                        // state + 1 counts the entry just written to
                                        // tempLine[index]. The undo restores from tempLine[index -
                                        // 1], which holds the king's entry before this step and
                                        // was written by the caller.
                                        score = alphaBeta(side, ply, state + 1, index + 1, sidePiece, beta, flip, alpha, devitation);

                                        /* undo this move */
                                        toggleCaptureOn(sidePiece, tempLine[index - 1], side, tempPiece, current);
                                        this.score = savedScore;

                                        // beta is the best complete sequence found so far at this
                                        // ply. bestLine and depthResults are rewritten only when
                                        // beta is beaten, so both always describe the same
                                        // sequence.
                                        if (score > bestScore) {

                                            /* update the beta */
                                            if (score > beta) {

                                                beta = score;

                                                /* copy this move */
                                                if (ply == 0)

                                                    bestLine[index] = tempLine[index];
                                            }

                                            /* save the score */
                                            interruptedJump = true;
                                            bestScore = score;

                                            /* update the devitation value */
                                            devitation = Math.min(-score - 1, devitation);

                                            /* if this move crosses the ceiling */
                                            if (bestScore > alpha) return bestScore;
                                        }
                                    }
                                }
                                while (flip && bestScore <= -40000);

                                /* do not search other moves */
                                stage = 3;
                            }
                        }
                    }
                } else {

                    /* skip this piece if there is no capture */
                    if (isJumpCapture(origin, origin + 2 * directions[direction], side)) {

                        interruptedJump = true;

                        /* execute this move */
                        tempPiece = toggleCapture(sidePiece, origin + 2 * directions[direction], side, 0);

                        /* continue the search */
                        tempLine[index] = pieceLists[side][sidePiece];
                        score = alphaBeta(side, ply, state + 1, index + 1, sidePiece, beta, false, alpha, devitation);

                        /* undo this move */
                        toggleCapture(sidePiece, origin, side, tempPiece);
                        this.score = savedScore;

                        /* if this move a new chance to update the bestLine */
                        if (score > bestScore) {

                            /* update the beta */
                            if (score > beta) {

                                beta = score;

                                /* copy this move */
                                if (ply == 0)

                                    bestLine[index] = tempLine[index];
                            }

                            /* save the score */
                            bestScore = score;

                            /* update the devitation value */
                            devitation = Math.min(-score - 1, devitation);

                            /* if this move crosses the ceiling */
                            if (bestScore > alpha) return bestScore;
                        }
                    }
                }
            }

            // This is reached only if no further capture was taken at this step, so the sequence
            // ends and the turn passes to the opponent.
            if (!interruptedJump) {
                // Twelve slots suffice because one side holds at most twelve pieces.
                byte[] marked = new byte[12];

                /* remove all captured pieces from the board */
                int markedCount = collectMarked(marked);

                if (ply == checkDepth)

                    /* add the positional evaluation */
                    this.score += evaluate();

                /* do not continue with searching for jumps */
                score = -alphaBeta(side ^ 1, ply + 1, 0, index, 0, 0, false, devitation, alpha);

                /* restore all captured pieces */
                restoreMarked(marked, markedCount);
                // This discards everything movePiece, toggleCapture and evaluate added during the
                // child search, so undo calls need not cancel every score change exactly. The line
                // length stored below is state, the number of entries written: a single jump ends
                // at state 2 (start and landing), and a double jump ends at state 3.
                this.score = savedScore;

                /* if this move a new chance to update the bestLine */
                if (score > bestScore) {

                    /* fix the score of win and lose positions */
                    if (score >= 40000) score = 31000;

                    /* store the length of the capture line */
                    if (score > beta)
                        depthResults[ply] = state;

                    /* save the score */
                    bestScore = score;
                }
            }
        }

        // This is still -40000 if no move was generated, and callers read that as no move.
        return bestScore;
    }

    /**
     * mirror a square vertically
     */
    private static int mirrorSquare(int square) {
        // This flips the row and keeps the column: 0 becomes 56, 9 becomes 49 and 63 becomes 7.
        // Applying it twice returns the original square.
        return 56 + (square & 7) - (square & 56);
    }

    /**
     * function to set the correct piece
     */
    private byte decodePiece(byte[] board, int square) {
        // External codes 1 to 4 become side 0 man, side 1 man, side 0 king and side 1 king. Any
        // other code becomes empty. Rows are read flipped.
        square = mirrorSquare(square);

        if (board[square] == (byte) 1)
            return 0;
        else if (board[square] == (byte) 2)
            return 1;
        else if (board[square] == (byte) 3)
            return 2;
        else if (board[square] == (byte) 4)
            return 3;
        else
            return (byte) 0x80;
    }

    /**
     * function to load a board to the internal representation
     */
    public final void loadBoard(int side, byte[] board, int orderKey) {
        // This rebuilds squares, both lists and both counts from the external board;
        // promotionScore is left unchanged. kingSquare becomes the first king, in square order, of
        // the side not moving, or -1 if there is none.
        // The moving side's list is bubble-sorted by square XOR orderKey. Because the search
        // keeps the first of equally scored moves, this order decides ties. With orderKey 5,
        // square 12 sorts as 9 and square 9 sorts as 12.
        int square, index, index1, piece;

        /* reset the piece counts */
        pieceCounts[0] = 0;
        pieceCounts[1] = 0;

        /* reset the score */
        score = 0;

        /* reset the line length */
        depthResults[0] = 0;

        /* initially no king is known */
        kingSquare = -1;

        /* iterate over all squares from 0 to 63 */
        for (square = 0; square < 64; square++) {

            /* decode a piece of the external board */
            squares[square] = decodePiece(board, square);

            /* if this is a piece of side 0 */
            if ((squares[square] & ~126) == 0) {

                /* set the square */
                pieceLists[0][pieceCounts[0]++] = square;

                /* if the piece is a king */
                if ((squares[square] & 2) != 0) {

                    /* adjust the king flag */
                    pieceLists[0][pieceCounts[0] - 1] |= 256;

                    /* if no king of the opponent is known yet */
                    if (side != 0 && kingSquare < 0)

                        /* set this position as the king square */
                        kingSquare = square;
                }

                /* if this is a piece of side 1 */
            } else if ((squares[square] & ~126) == 1) {
                // A thirteenth piece of one side would run past the twelve slots of pieceLists.
                pieceLists[1][pieceCounts[1]++] = square;

                /* if the piece is a king */
                if ((squares[square] & 2) != 0) {
                    pieceLists[1][pieceCounts[1] - 1] |= 256;

                    /* if no king of the opponent is known yet */
                    if (side == 0 && kingSquare < 0)
                        kingSquare = square;
                }
            }
        }

        /* sort the moving pieces according to a certain order */
        for (index = 1; index < pieceCounts[side]; index++)

            /* iterate over all previous elements and switch places */
            for (index1 = 0; index1 < pieceCounts[side] - index; index1++)

                /* if the first element is bigger than the last element */
                if ((pieceLists[side][index1] & 63 ^ orderKey) > (pieceLists[side][index1 + 1] & 63 ^ orderKey)) {

                    /* switch two elements in the order array */
                    piece = pieceLists[side][index1];
                    pieceLists[side][index1] = pieceLists[side][index1 + 1];
                    pieceLists[side][index1 + 1] = piece;
                }
    }

    /**
     * read a board; search; return the best array and write it to a board
     */
    public final int bestMove(int side, byte[] board, int[] bestMove, int[] length) {

        /* load the board into the internal representation */
        loadBoard(side, board, (int) ((System.currentTimeMillis() / 10) & 63));

        /* set the found length of the line to 0 */
        depthResults[0] = 0;

        /* calculate the maximum and allowed search depth */
        maxPly = searchDepth + 1 + searchDepth;

        /* execute the search */
        alphaBeta(side, 0, 0, 0, 0, 0, false, 64000, 64000);

        /* transcribe the search results */
        for (int k = 0; k < depthResults[0]; k++)

            /* transform the line into the board representation */
            bestMove[k] = mirrorSquare(bestLine[k] & 63);

        /* write the return values */
        length[0] = depthResults[0];

        // The return value is the number of entries in bestMove, 0 when no move was found, with
        // squares converted back by mirrorSquare. maxPly = 2 * searchDepth + 1, so 9 for depth 4;
        // captures may extend past searchDepth, while quiet moves stop there. A root window of
        // 64000 disables cut-offs at the root. The search uses searchDepth as last assigned, and
        // the checking methods below set it to 1.
        return depthResults[0];
    }

    /**
     * search whether the side has any move, capture or not
     */
    public final boolean canMove(int side) {

        /* maximum search depth */
        searchDepth = 1;
        // With maxPly 0, every reply at ply 1 returns at once, and checkDepth -1 never calls
        // evaluate, so only ply 0 is generated. searchDepth 1 allows quiet moves, so
        // depthResults[0] becomes nonzero once any move is recorded. The root stops at the first
        // move scoring above -20000.
        maxPly = 0;
        checkDepth = -1;

        /* reset the line length */
        depthResults[0] = 0;

        /* execute the search */
        alphaBeta(side, 0, 0, 0, 0, 0, false, -20000, 64000);

        if (depthResults[0] > 0)
            return true;

        return false;
    }

    /**
     * search whether the side has a capture
     */
    public final boolean hasCapture(int side) {

        /* maximum search depth */
        searchDepth = 1;
        // Passing true as interruptedJump skips quiet moves at ply 0, so a score above -40000 can
        // come only from a capture.
        maxPly = 0;
        checkDepth = -1;

        /* reset the line length */
        depthResults[0] = 0;

        /* search captures only */
        if (alphaBeta(side, 0, 0, 0, 0, 0, true, -20000, 64000) > -40000)
            return true;

        return false;
    }

    /**
     * search for a capture by the piece on the given square
     */
    private boolean canCaptureFrom(int side, int square) {
        // square is in external coordinates. The side comes from the piece found on that
        // square; an empty square reads as side 0 (-128 & 1 = 0) and then matches no piece.

        /* maximum search depth */
        searchDepth = 1;
        maxPly = 0;
        checkDepth = -1;

        /* reset the line length */
        depthResults[0] = 0;

        /* if the square is on the board */
        int piece = -1;
        int index, index1;
        if ((index = mirrorSquare(square)) >= 0 && index < 64) {

            /* get the side of the piece on this square */
            int sideToMove = squares[index] & 1;

            /* iterate over all pieces */
            for (index1 = 0; index1 < pieceCounts[sideToMove]; index1++)

                /* find one with a starting square */
                if ((pieceLists[sideToMove][index1] & 255) == ((byte) index))

                    /* get this piece */
                    piece = index1;

            // State 1 continues a capture by this piece alone. With true as interruptedJump a
            // sequence can never end at this step, so the score exceeds -40000 only if the piece
            // can capture.
            if (piece >= 0) {

                /* store this piece as the start of the current line */
                tempLine[0] = pieceLists[sideToMove][piece];

                /* search for this move specifically */
                if (alphaBeta(sideToMove, 0, 1, 1, piece, 0, true, -20000, 64000) > -40000)
                    return true;
            }
        }

        return false;
    }

    /**
     * helper method for exposing the rules of draughts
     */
    private int findDirection(int from, int to) {
        // This returns the direction from from toward to, or -1. to must be empty and on the same
        // diagonal, and the sign test separates -7 from 7 and -9 from 9.
        int direction;

        /* iterate over all directions */
        for (direction = 0; direction < 4; direction++)

            /* if to lies on this diagonal in this direction */
            if (onSameDiagonal(from, to, direction) && ((to > from) == (directions[direction] > 0)))

                /* return this direction */
                return direction;

        return -1;
    }

    /**
     * helper method for exposing the rules of draughts
     */
    private int findDirectionUnchecked(int from, int to) {
        // This is the same as findDirection, but to may be occupied.
        int direction;

        /* iterate over all directions */
        for (direction = 0; direction < 4; direction++)

            /* if to lies on this diagonal in this direction */
            if (onSameDiagonalUnchecked(from, to, direction) && ((to > from) == (directions[direction] > 0)))

                /* return this direction */
                return direction;

        return -1;
    }

    /**
     * provide move making logic for draughts
     */
    private int applyMove(int piece, int destination, int side, int altpiece, int jumpPartner) {

        /* if the piece is a king */
        if ((pieceLists[side][piece] & 256) != 0)

            /* execute this move */
            return toggleCaptureOn(piece, destination, side, altpiece, jumpPartner);

            /* if the piece is no king */
        else

            /* execute this move */
            return toggleCapture(piece, destination, side, altpiece);
    }

    /**
     * search routine for a capture between two neighbouring squares in a prefixed direction
     */
    private int findJumpedSquare(int piece, int destination, int side) {
        // This returns the internal square of the piece taken when moving to destination, or -1.
        // For a king, only empty squares may lie between it and an unmarked opponent piece, and
        // destination must be an empty square beyond that piece. For a man, the taken square is
        // the midpoint.
        int direction, current;

        /* if the piece is a king */
        if ((pieceLists[side][piece] & 256) != 0) {

            /* get the origin of this piece */
            int origin = (pieceLists[side][piece] & 63);

            /* find the direction of the next square */
            direction = findDirection(origin, destination & 63);

            /* start at the square of the king */
            current = origin;

            // A direction of -1 skips the scan entirely.
            for (int state = 0; state < 3 && direction >= 0; ) {

                /* get the next square */
                current += directions[direction];

                /* if this square is not an empty square on the diagonal */
                if (!onSameDiagonal(origin, current, direction)) {

                    if (state == 0)

                        /* if this neighbour is an opponent piece not yet captured */
                        if (current >= 0 && current < 64 && (squares[current] & ~126) == (side ^ 1) && ((squares[current] & 4) == 0))
                            state = 2;
                        else
                            state = 3;

                    else
                        state = 3;
                }

                if (state == 2) {

                    /* iterate over the landing squares behind the captured piece */
                    for (int next = current + directions[direction]; onSameDiagonal(origin, next, direction); next += directions[direction])

                        if (next == (destination & 63))
                            return current;

                    /* do not search other moves */
                    state = 3;
                }
            }

        } else {

            /* skip this piece if there is no capture */
            if (isJumpCapture(pieceLists[side][piece], destination, side))

                return ((pieceLists[side][piece] & 63) + (destination & 63)) >> 1;
        }

        return -1;
    }

    /**
     * contains a recursive solution search algorithm
     */
    private int continueCapture(int depth, int piece, int side, int[] path, int length) {
        // This replays path from step depth, applying each jump and undoing it after the recursive
        // call, so the board is unchanged on return. It returns 0 if a step is not a capture, 1 if
        // the piece can still capture after the last square, and 2 if the sequence is complete.
        int result = 0;
        int shift, index, direction;
        int jumpedSquare;

        /* if the last step of the path is reached */
        if (depth >= length - 1) {

            /* if the piece is a king */
            if ((pieceLists[side][piece] & 256) != 0) {

                /* if the king can still capture from the last square */
                if (canCaptureFrom(side, path[length - 1] & 63))

                    return 1;

                    /* check the other landing squares on this diagonal */
                else {

                    /* get the old position of this piece */
                    int oldSquare = pieceLists[side][piece];

                    /* find the orientation */
                    direction = findDirectionUnchecked(mirrorSquare(path[length - 2]), mirrorSquare(path[length - 1]));
                    // Even if a king cannot capture from its final square, it may have stopped on
                    // the wrong landing. If any other empty landing on the same line, in either
                    // direction, allows a further capture, the path is rejected. Landings are
                    // tried with replacePiece, so the score is not touched.
                    for (shift = (oldSquare & 63) + directions[direction]; onSameDiagonal(oldSquare, shift, direction) && ((squares[shift] & 4) == 0); shift += directions[direction]) {

                        /* set a new position */
                        replacePiece(piece, shift | 256, side);

                        /* if a further capture is possible from there */
                        if (canCaptureFrom(side, mirrorSquare(shift))) {

                            /* restore the position and reject this path */
                            replacePiece(piece, oldSquare, side);
                            // The board must be as before this check when the caller undoes its
                            // own jump.
                            return 0;
                        }

                        /* undo this position change */
                        replacePiece(piece, oldSquare, side);
                    }

                    /* find the opposite orientation */
                    direction = findDirectionUnchecked(mirrorSquare(path[length - 1]), mirrorSquare(path[length - 2]));
                    for (shift = (oldSquare & 63) + directions[direction]; onSameDiagonal(oldSquare, shift, direction) && ((squares[shift] & 4) == 0); shift += directions[direction]) {

                        /* set a new position */
                        replacePiece(piece, shift | 256, side);

                        /* if a further capture is possible from there */
                        if (canCaptureFrom(side, mirrorSquare(shift))) {

                            /* restore the position and reject this path */
                            replacePiece(piece, oldSquare, side);
                            return 0;
                        }

                        /* undo this position change */
                        replacePiece(piece, oldSquare, side);
                    }
                }
            }

            /* if the piece can still capture from the last square */
            if (canCaptureFrom(side, path[length - 1] & 63))

                return 1;

            else
                /* the capture is complete */
                return 2;

        } else {

            /* find the square which will be passed during the movement */
            jumpedSquare = findJumpedSquare(piece, mirrorSquare(path[depth + 1] & 63), side);

            /* if there is a jumped square */
            if (jumpedSquare >= 0) {

                /* get the old position of this piece */
                int oldSquare = pieceLists[side][piece];

                /* apply a move */
                index = applyMove(piece, mirrorSquare(path[depth + 1] & 63) | (oldSquare & 256), side, 0, jumpedSquare);

                /* calculate the validity of the move */
                result = continueCapture(depth + 1, piece, side, path, length);

                /* undo the last move */
                applyMove(piece, oldSquare, side, index, jumpedSquare);
            }

            return result;
        }
    }

    /**
     * check a path on the board; returns 0 if this path is incorrect
     */
    public final int checkPath(int[] path, int length) {

        /* an empty path is not valid */
        if (length <= 0)
            return 0;

        // This returns 0 for an illegal path, 1 for a legal but unfinished one and 2 for a
        // complete move. path holds external squares. If the side has any capture, the path must
        // be a capture by this piece. Otherwise a man may only take one forward step, and a longer
        // path gives 0.
        int index, index1, piece, side, start = mirrorSquare(path[0]);

        /* maximum search depth */
        searchDepth = 1;
        maxPly = 0;
        checkDepth = -1;

        /* reset the line length */
        depthResults[0] = 0;

        /* if the starting square is on the board */
        piece = -1;
        if (start >= 0 && start < 64) {

            /* get the side of the piece on this square */
            side = squares[start] & 1;

            /* iterate over all pieces */
            for (index1 = 0; index1 < pieceCounts[side]; index1++)

                /* find one with a starting square */
                if ((pieceLists[side][index1] & 255) == ((byte) start))

                    /* get this piece */
                    piece = index1;

            // hasCapture overwrites searchDepth, maxPly and checkDepth, just as set above.
            if (piece >= 0) {

                /* if capture is forced */
                if (hasCapture(side)) {

                    /* if this piece cannot capture */
                    if (!canCaptureFrom(side, path[0]))

                        /* this move is not legal */
                        return 0;

                    else {

                        /* if only the starting square is given */
                        if (length == 1)

                            return 1;

                        else {

                            /* if the last step lies on a diagonal */
                            if (findDirection(mirrorSquare(path[length - 2]), mirrorSquare(path[length - 1])) >= 0)

                                /* recursively search for a solution */
                                return continueCapture(0, piece, side, path, length);

                            else

                                /* this move is forced to be a capture */
                                return 0;
                        }
                    }

                    /* if no capture is forced */
                } else {

                    /* if this piece is no king */
                    if ((pieceLists[side][piece] & 256) == 0) {

                        /* if only the starting square is given */
                        if (length == 1) {

                            /* iterate over all directions to search for a step */
                            for (index1 = 0; index1 < 4; index1++)

                                /* if this step is possible */
                                if (isSimpleStep(start, start + directions[index1], side))

                                    return 1;
                        }

                        /* if the path is a single step */
                        if (length == 2 && isSimpleStep(start, mirrorSquare(path[1]), side))

                            return 2;

                        else
                            /* this move is not permitted */
                            return 0;

                        /* if this piece is a king */
                    } else {

                        /* if only the starting square is given */
                        if (length == 1) {

                            /* iterate over all directions */
                            for (index1 = 0; index1 < 4; index1++)

                                /* if the neighbouring square is free */
                                if (onSameDiagonal(start, start + directions[index1], index1))

                                    return 1;

                            /* this move is not permitted */
                            return 0;

                        } else {

                            /* find the direction of this piece */
                            if ((index = findDirection(mirrorSquare(path[0]), mirrorSquare(path[1]))) >= 0) {

                                /* iterate over all possible landing squares */
                                for (index1 = start + directions[index]; onSameDiagonal(start, index1, index); index1 += directions[index])

                                    /* if the destination is reached */
                                    if (index1 == mirrorSquare(path[1]))

                                        return 2;

                                /* the destination is not reachable */
                                return 0;
                            }
                        }
                    }

                    /* unacceptable */
                    return 0;
                }

                /* if there is no piece on this square */
            } else
                /* this move is invalid */
                return 0;

            /* if the square is not on the board */
        } else
            /* this move is invalid */
            return 0;
    }

    /**
     * execute a capture path and write the captured squares; returns their number
     */
    public final int getCaptureSteps(int[] path, int length, int[] capturedSquares) {

        /* an empty path is not valid */
        if (length <= 0)
            return -1;

        // This returns -1 for an empty path or an empty start square, 0 if no capture is forced or
        // this piece has none, and otherwise the number of steps up to the first one that takes no
        // piece, length - 1 for a whole capture path. The jumps are applied and left on the
        // board: the piece ends on the last square, and the captured pieces stay marked rather
        // than removed. capturedSquares needs room for length - 1 entries.
        int index, index1, piece, side, start = mirrorSquare(path[0]), capCounter = -1;

        /* maximum search depth */
        searchDepth = 1;
        maxPly = 0;
        checkDepth = -1;

        /* reset the line length */
        depthResults[0] = 0;

        /* if the starting square is on the board */
        piece = -1;
        if (start >= 0 && start < 64) {

            /* get the side of the piece on this square */
            side = squares[start] & 1;

            /* iterate over all pieces */
            for (index1 = 0; index1 < pieceCounts[side]; index1++)

                /* find one with a starting square */
                if ((pieceLists[side][index1] & 255) == ((byte) start))

                    /* get this piece */
                    piece = index1;

            if (piece >= 0) {

                capCounter = 0;

                /* if capture is forced */
                if (hasCapture(side)) {

                    /* if this piece cannot capture */
                    if (!canCaptureFrom(side, path[0]))
                        return 0;

                    else
                        /* execute the capture to find the positions of the captured pieces */
                        for (index = 0; index < length - 1; index++) {

                            /* find the square which will be passed during the movement, or stop at a step without one */
                            if ((capturedSquares[capCounter] = findJumpedSquare(piece, mirrorSquare(path[index + 1]), side)) < 0)
                                break;

                            /* execute this jump */
                            applyMove(piece, mirrorSquare(path[index + 1]) | (pieceLists[side][piece] & 256), side, 0, capturedSquares[capCounter]);
                            capCounter++;
                        }

                    // findJumpedSquare and applyMove work on internal squares, so the captured
                    // squares are converted to external ones only after all jumps are done.
                    for (index = 0; index < capCounter; index++)
                        capturedSquares[index] = mirrorSquare(capturedSquares[index]);
                }
            }
        }

        return capCounter;
    }
}
