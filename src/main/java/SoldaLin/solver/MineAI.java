package SoldaLin.solver;

import SoldaLin.JAgamecanvas;

import java.util.Vector;

/**
 * Chooses the computer's next move. mineField bits: the low four hold the adjacent mine count, 32
 * and 64 are the flags of player 1 and 2, and 128 marks an uncovered cell. Flags chosen here are
 * stored as FLAG2C.
 */
public final class MineAI {

    private int rows, cols;
    private byte level;  // 0 = basic play, >0 = also run the extended pass
    private static final int ADJ_MINES = 15, // 00001111
            FLAGP1 = 32, // 00100000
            FLAGP2 = 64, // 01000000
            UNCOVERED = 128; // 10000000 

    byte[][] mineField;
    //status of each cell
    private static final int NOFLAG = 15, // 00001111
            FLAG1C = 1, // 0000 0001 (1) certain flag, player 1
            FLAG1U = 2, // 0000 0010 (2) uncertain flag, player 1
            FLAG2C = 4, // 0000 0100 (4) certain flag, player 2
            FLAG2U = 8, // 0000 1000 (8) uncertain flag, player 2
            SAFE = 32; // 00100000  
    byte[][] status;
    /**
     * 8.8 fixed point, so 256 stands for 1.0.
     */
    short[][] riskProbs;
    //next move
    public int x, y;

    /**
     * Holds {row, col} pairs of neighbour cells handed to checkMoves.
     */
    Vector moves;

    public MineAI(byte[][] pMineField, int pRows, int pCols, byte pLevel) {

        rows = pRows;
        cols = pCols;
        level = pLevel;
        mineField = pMineField;

        status = new byte[rows][cols];
        riskProbs = new short[rows][cols];

        //Random seed 
        JAgamecanvas.rand.setSeed(JAgamecanvas.getTime());
        // Capacity 8 covers the full set of neighbours of one cell.
        moves = new Vector(8, 1);
    }

    /**
     * Returns true when (x,y) was just marked FLAG2C as a mine. Returns false when (x,y) is the
     * chosen cell: a SAFE cell, the first risk candidate, a random covered cell, or (0,0) when
     * nothing else is found.
     */
    public boolean play(int pRemainingMines) {
        x = -1;
        y = -1;

        //clear the SAFE marks
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // SAFE is recomputed on every call, so marks from an earlier call must not carry
                // over.
                status[i][j] &= (~SAFE);
            }
        }


        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // A player 1 flag not yet known here starts as uncertain until verifyFlag promotes
                // it.
                if (JAgamecanvas.testFlag(mineField[i][j], FLAGP1)) {
                    if (noFlag(status[i][j])) {
                        status[i][j] |= FLAG1U;

                    }

                }

                // Cells with neither field flag lose every status flag, so flags removed from the
                // field are dropped here as well.
                if ((JAgamecanvas.testFlag(mineField[i][j], FLAGP1)) ||
                        (JAgamecanvas.testFlag(mineField[i][j], FLAGP2))) {
                } else {

                    status[i][j] &= (~(FLAG1C | FLAG1U | FLAG2C | FLAG2U));

                }
            }
        }

        int adjMines = 0, adjCertainFlags = 0, adjUncertainFlags = 0, adjEmptyCells = 0, adjSafeCells = 0;
        //values of the current cell and of a neighbour
        byte curValue = 0, curSubValue = 0;
        //empty covered/uncertain cells, used for picking random move
        int globalEmptyCells = 0;

        // check for uncovered cells (they might have neighbouring mines)
        // if they are found and the surrounding cells holding mines
        // are only covered, then we mark them as mines
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {

                //current cell
                curValue = mineField[i][j];

                if (!JAgamecanvas.testFlag(curValue, UNCOVERED)) {
                    if (noFlag(status[i][j])) {
                        // Counts every covered cell with no status flag; this bounds the random
                        // pick at the end.
                        globalEmptyCells++;
                    }
                    continue;
                }
                //get adj mines for this cell
                adjMines = JAgamecanvas.getAdjMines(curValue);
                //ignore cells with 0 adj mines
                if (adjMines == 0) {
                    continue;
                }
                // get the adj flagged cells
                adjEmptyCells = 0;
                adjCertainFlags = 0;
                adjUncertainFlags = 0;
                moves.removeAllElements();

                //random selection
                x = -1;
                y = -1;

                //scan adjacent cells
                for (int r = i - 1; r <= i + 1; r++) {
                    for (int c = j - 1; c <= j + 1; c++) {
                        if (r >= 0 && c >= 0 && r < rows && c < cols) { //within battlefield borders

                            //get value of current surrounding cell
                            curSubValue = mineField[r][c];
                            if (JAgamecanvas.testFlag(curSubValue, UNCOVERED)) {
                                continue;
                            }

                            // Uncertain flags go into moves for verification; certain flags reduce
                            // the mines still unaccounted for. A field flag with no status flag
                            // counts as neither.
                            if (JAgamecanvas.testFlag(curSubValue, FLAGP1) || JAgamecanvas.testFlag(curSubValue, FLAGP2)) {
                                // this is an flagged cell
                                // check whether the flag is uncertain
                                if ((JAgamecanvas.testFlag(status[r][c], FLAG1U) || JAgamecanvas.testFlag(status[r][c], FLAG2U))) {
                                    // this is an "uncertain" cell, treat is as empty
                                    adjUncertainFlags++;
                                    moves.addElement(new int[]{r, c});

                                } else if (JAgamecanvas.testFlag(status[r][c], FLAG1C) || JAgamecanvas.testFlag(status[r][c], FLAG2C)) {
                                    // this is a certain flag
                                    adjCertainFlags++;
                                }
                            } else {
                                // covered unflagged cell, save a reference to it
                                adjEmptyCells++;
                                moves.addElement(new int[]{r, c});

                            }
                        }
                    }
                }
                //easy play
                if (checkMoves(i, j, moves, adjMines, pRemainingMines, adjEmptyCells, adjCertainFlags, adjUncertainFlags)) {
                    return true;
                }

            }

        }

        //level=1
        if (level > 0) {

            // Like the first pass, but covered cells already marked SAFE are not counted as
            // possible mines, and cells with no other covered neighbour are skipped.
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    curValue = mineField[i][j];
                    if (!JAgamecanvas.testFlag(curValue, UNCOVERED)) {
                        continue;
                    }


                    adjMines = JAgamecanvas.getAdjMines(curValue);
                    if (adjMines == 0) {
                        continue;
                    }

                    adjEmptyCells = 0;
                    adjCertainFlags = 0;
                    adjUncertainFlags = 0;
                    moves.removeAllElements();
                    x = -1;
                    y = -1;

                    //scan adjacent cells
                    for (int r = i - 1; r <= i + 1; r++) {
                        for (int c = j - 1; c <= j + 1; c++) {
                            if (r >= 0 && c >= 0 && r < rows && c < cols) {
                                curSubValue = mineField[r][c];
                                if ((JAgamecanvas.testFlag(curSubValue, FLAGP1)) ||
                                        (JAgamecanvas.testFlag(curSubValue, FLAGP2))) {
                                    if ((!JAgamecanvas.testFlag(status[r][c], FLAG1U)) &&
                                            (!JAgamecanvas.testFlag(status[r][c], FLAG2U))) {
                                        if ((JAgamecanvas.testFlag(status[r][c], FLAG1C)) ||
                                                (JAgamecanvas.testFlag(status[r][c], FLAG2C))) {
                                            adjCertainFlags++;
                                        }
                                    } else {
                                        adjUncertainFlags++;
                                        //level 1
                                        moves.addElement(new int[]{r, c});
                                    }
                                } else {
                                    //empty cell
                                    if (!JAgamecanvas.testFlag(curSubValue, UNCOVERED) && !JAgamecanvas.testFlag(status[r][c], SAFE)) {

                                        //covered cell not known to be safe, save a reference to it
                                        adjEmptyCells++;
                                        //level 1
                                        moves.addElement(new int[]{r, c});

                                    } else if (!JAgamecanvas.testFlag(curSubValue, UNCOVERED)) {
                                        adjSafeCells++;
                                    }
                                }
                            }
                        }
                    }


                    //only try grand algorithm if there are available neighbour cells to handle
                    if (adjEmptyCells == 0) {
                        continue;
                    }
                    //level 1
                    if (checkMoves(i, j, moves, adjMines, pRemainingMines, adjEmptyCells, adjCertainFlags, adjUncertainFlags)) {
                        return true;
                    }



                }
            }



        }

        // escaping obvious choices
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                curValue = mineField[i][j];
                // A SAFE cell found by checkMoves is returned before any risk guess.
                if (JAgamecanvas.testFlag(status[i][j], SAFE) && !JAgamecanvas.testFlag(curValue, UNCOVERED)) {
                    // got cell marked as safe, never uncovered and not flagged
                    if (noFlag(status[i][j])) {
                        x = i;
                        y = j;
                        return false;
                    }
                }
            }
        }

        //---------------------------------------

        // if nothing more has been tried, better spend some time analyzing our options
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                riskProbs[i][j] = -256; // -1 in 8.8 fixed point, no risk defined
            }
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                adjSafeCells = 0;
                adjEmptyCells = 0;
                adjCertainFlags = 0;
                adjUncertainFlags = 0;
                curValue = mineField[i][j];
                if (!JAgamecanvas.testFlag(curValue, UNCOVERED)) {
                    //this is an empty cell
                    //check whether any neighbour inside the field is uncovered

                    //scan adjacent cells
                    outterLoop:
                    for (int r = i - 1; r <= i + 1; r++) {
                        for (int c = j - 1; c <= j + 1; c++) {
                            if (r >= 0 && c >= 0 && r < rows && c < cols) {

                                curSubValue = mineField[r][c];
                                if (JAgamecanvas.testFlag(curSubValue, UNCOVERED)) {
                                    adjSafeCells++;
                                    break outterLoop;
                                }

                            }
                        }
                    }

                    // 2560 is 10.0 in 8.8 fixed point; added to -256 it gives 9.0, and the uncovered
                    // neighbours add their risk on top.
                    if (adjSafeCells != 0) {
                        riskProbs[i][j] += 2560; // makes this cell a candidate for the selection below
                    }
                } else {

                    adjMines = JAgamecanvas.getAdjMines(curValue);

                    //scan adjacent cells and count covered/uncertain ones
                    for (int r = i - 1; r <= i + 1; r++) {
                        for (int c = j - 1; c <= j + 1; c++) {
                            if (r >= 0 && c >= 0 && r < rows && c < cols) {

                                curSubValue = mineField[r][c];
                                // This holds for every covered neighbour except one carrying both
                                // FLAG1C and FLAG2C.
                                if (!JAgamecanvas.testFlag(curSubValue, UNCOVERED) &&
                                        (noFlag(status[r][c]) ||
                                        !JAgamecanvas.testFlag(status[r][c], FLAG1C) ||
                                        !JAgamecanvas.testFlag(status[r][c], FLAG2C))) {
                                    adjEmptyCells++;
                                }
                            }
                        }
                    }
                    if (adjEmptyCells != 0) {
                        // Example: 2 mines over 4 covered cells: 131072 / 4 = 32768, times 256 =
                        // 8388608, / 65535 = 128, which is 0.5, added to each covered neighbour.
                        for (int r = i - 1; r <= i + 1; r++) {
                            for (int c = j - 1; c <= j + 1; c++) {
                                if (r >= 0 && c >= 0 && r < rows && c < cols && !JAgamecanvas.testFlag(mineField[r][c], UNCOVERED)) {
                                    riskProbs[r][c] += (adjMines << 16) / adjEmptyCells * 256 / 65535; // probability: higher is riskier!!
                                }
                            }
                        }
                    }
                }
            }
        }

        // Larger than any prob computed below.
        int min = 6553600;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (!JAgamecanvas.testFlag(mineField[i][j], UNCOVERED) && noFlag(status[i][j])) { // no-flag covered cell
                    // Truncates toward zero: 2560 gives 10 and -256 gives -1, so this picks the
                    // first covered unflagged cell in row-major order with the lowest risk.
                    int prob = (riskProbs[i][j] << 16) / 256 / 65535;
                    // -1 means no risk is defined for this cell
                    if (prob != -1 && prob < min) {
                        // find best selections to make (low probability -> safe selection)
                        min = prob;
                        x = i;
                        y = j;
                    }
                }
            }
        }

        if (x != -1 && y != -1) { // found minimum from best candidates
            return false;
        } else if (x == -1 && globalEmptyCells != 0) { // random selection to perform
            // r lies in 0..globalEmptyCells-1. The scan takes the r-th covered unflagged cell
            // counting from 0.
            int r = Math.abs(JAgamecanvas.rand.nextInt() % globalEmptyCells);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (r < 0) {
                        break; // outta here
                    }
                    curValue = mineField[i][j];
                    if (JAgamecanvas.testFlag(curValue, UNCOVERED) || !noFlag(status[i][j])) {
                        continue;
                    }
                    if (--r < 0) {
                        x = i;
                        y = j;
                        return false;
                    }
                }
            }
        }
        // Fallback when nothing above chose a cell.
        x = 0; // first cell
        y = 0;
        return false;
    }

    private boolean noFlag(byte value) {
        if ((value & FLAG1C) == 0 && (value & FLAG1U) == 0 && (value & FLAG2C) == 0 && (value & FLAG2U) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counting rules for the uncovered cell (i,j). If the covered neighbours number no more than
     * the mines not yet matched by flags of either kind, each one is a mine: a 3 with one certain
     * flag and two covered cells gives 2 <= 3 - 1.
     */
    private boolean checkMoves(int i, int j, Vector moves, int adjMines, int pRemainingMines, int adjEmptyCells, int adjCertainFlags, int adjUncertainFlags) {
        if ((pRemainingMines > 0) &&
                (adjEmptyCells > 0) &&
                (adjEmptyCells <=
                adjMines - (adjCertainFlags + adjUncertainFlags))) {
            //determine whether there are any uncertain cells
            for (int m = 0; m < moves.size(); m++) {
                int[] curMove = (int[]) moves.elementAt(m);
                if (noFlag(status[curMove[0]][curMove[1]])) {
                    x = curMove[0];
                    y = curMove[1];
                } //there are uncertain cells (but which are corectly marked), verify them
                else if ((JAgamecanvas.testFlag(status[curMove[0]][curMove[1]], FLAG1U)) && (verifyFlag(curMove[0], curMove[1]))) {
                    // Clears both uncertain bits before the certain bit is set.
                    status[curMove[0]][curMove[1]] &= (~NOFLAG);
                    status[curMove[0]][curMove[1]] |= FLAG1C;
                    adjCertainFlags++;
                } else if ((JAgamecanvas.testFlag(status[curMove[0]][curMove[1]], FLAG2U)) && (verifyFlag(curMove[0], curMove[1]))) {
                    status[curMove[0]][curMove[1]] &= (~NOFLAG);
                    status[curMove[0]][curMove[1]] |= FLAG2C;
                    adjCertainFlags++;
                }
            }
            //now that we have verified the uncertain cells
            //we can take the last unflagged cell of the moves vector
            if (x != -1 && y != -1) {//we selected a cell
                //mark this cell as holding a mine
                status[x][y] &= (~NOFLAG);
                status[x][y] |= FLAG2C;
                return true;
            }
        }
//no mines to be found, verify the uncertain cells
        if (adjEmptyCells == 0 && moves.size() != 0) {
            //verify the uncertain cells
            for (int m = 0; m < moves.size(); m++) {
                int[] curMove = (int[]) moves.elementAt(m);
                //verify flag 
                if ((JAgamecanvas.testFlag(status[curMove[0]][curMove[1]], FLAG1U)) && (verifyFlag(curMove[0], curMove[1]))) {
                    status[curMove[0]][curMove[1]] &= (~NOFLAG); //clean the uncertain status
                    status[curMove[0]][curMove[1]] |= FLAG1C; //set to certain
                    adjCertainFlags++;
                } else if ((JAgamecanvas.testFlag(status[curMove[0]][curMove[1]], FLAG2U)) && (verifyFlag(curMove[0], curMove[1]))) {
                    status[curMove[0]][curMove[1]] &= (~NOFLAG); //clean the uncertain status
                    status[curMove[0]][curMove[1]] |= FLAG2C; //set to certain
                    adjCertainFlags++;
                }
            }
        }
        // adjCertainFlags includes the promotions above. When certain flags match the number, every
        // other covered neighbour, uncertain-flagged ones included, is marked SAFE: for example a
        // 2 with two certain flags.
        if (adjCertainFlags == adjMines) {
            //scan adjacent cells
            for (int r = i - 1; r <= i + 1; r++) {
                for (int c = j - 1; c <= j + 1; c++) {
                    if (r >= 0 && c >= 0 && r < rows && c < cols) { //within battlefield borders
                        //get value of current surrounding cell
                        byte curSubValue = mineField[r][c];
                        //if uncovered cell, continue
                        if (JAgamecanvas.testFlag(curSubValue, UNCOVERED)) {
                            continue;
                        }
                        // a covered cell without flag or with an uncertain flag
                        if (noFlag(status[r][c]) || JAgamecanvas.testFlag(status[r][c], FLAG1U) || JAgamecanvas.testFlag(status[r][c], FLAG2U)) {
                            status[r][c] |= SAFE; //this cell is known to be SAFE !!!
                        }
                    }
                }
            }
            // Marking SAFE is not a move; play returns SAFE cells after the passes.
            return false;
        }
        return false;
    }

    /**
     * Checks the uncovered cells around (fX,fY) to decide whether
     * the uncertain flag at (fX,fY) can be treated as certain.
     */
    private boolean verifyFlag(int fX, int fY) {
        int adjMines = 0;
        for (int r = fX - 1; r <= fX + 1; r++) {
            for (int c = fY - 1; c <= fY + 1; c++) {
                if (r >= 0 && c >= 0 && r < rows && c < cols) {
                    byte value = mineField[r][c];
                    if (JAgamecanvas.testFlag(value, UNCOVERED)) {
                        //this is a uncovered cell, count its neighbouring flags
                        adjMines = JAgamecanvas.getAdjMines(value);
                        int cFlags = 0,  uFlags = 0,  eCells = 0;
                        //scan neighbouring flags
                        for (int sr = r - 1; sr <= r + 1; sr++) {
                            for (int sc = c - 1; sc <= c + 1; sc++) {
                                if (sr >= 0 && sc >= 0 && sr < rows && sc < cols) {
                                    byte subValue = mineField[sr][sc];
                                    if (JAgamecanvas.testFlag(status[sr][sc], FLAG1U) || JAgamecanvas.testFlag(status[sr][sc], FLAG2U)) {
                                        // this is a uncertain flag
                                        uFlags++;
                                    } else if (JAgamecanvas.testFlag(status[sr][sc], FLAG1C) || JAgamecanvas.testFlag(status[sr][sc], FLAG2C)) {
                                        // this is a certain flag
                                        cFlags++;
                                    } //covered cells without flag count as empty cells
                                    else {
                                        if (!JAgamecanvas.testFlag(subValue, UNCOVERED) && noFlag(status[sr][sc])) {
                                            eCells++;
                                        }
                                    }
                                }
                            }
                        }
                        //all mines already marked by certain flags
                        if (cFlags == adjMines) {
                            return false;
                        } else if (cFlags + uFlags + eCells == adjMines) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    //encodes the flag of each cell:
    //0 none, 1 FLAG1U, 2 FLAG1C, 3 FLAG2U, 4 FLAG2C
    public byte[] getStatus() {
        // One byte per cell in row-major order. A cell with several flag bits reports the first
        // match below, and SAFE is not stored.
        byte[] data = new byte[rows * cols];
        int pos = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (noFlag(status[i][j])) {
                    data[pos++] = 0;
                } else if (JAgamecanvas.testFlag(status[i][j], FLAG1U)) {
                    data[pos++] = 1;
                } else if (JAgamecanvas.testFlag(status[i][j], FLAG1C)) {
                    data[pos++] = 2;
                } else if (JAgamecanvas.testFlag(status[i][j], FLAG2U)) {
                    data[pos++] = 3;
                } else if (JAgamecanvas.testFlag(status[i][j], FLAG2C)) {
                    data[pos++] = 4;
                }
            }
        }
        return data;
    }

    /**
     * data must hold rows*cols bytes in getStatus order. Codes are ORed into the current status,
     * so existing flags are kept; 0 or unknown codes leave a cell unchanged.
     */
    public void setStatus(byte[] data) {
        int pos = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (data[pos] == 1) {
                    status[i][j] |= FLAG1U;
                } else if (data[pos] == 2) {
                    status[i][j] |= FLAG1C;
                } else if (data[pos] == 3) {
                    status[i][j] |= FLAG2U;
                } else if (data[pos] == 4) {
                    status[i][j] |= FLAG2C;
                }
                pos++;
            }
        }
    }

    /**
     * After this, status and moves are null, so the instance cannot be used for play again.
     */
    public void clean() {
        status = null;
        riskProbs = null;
        moves.removeAllElements();
        moves.trimToSize();
        moves = null;
    }
}
