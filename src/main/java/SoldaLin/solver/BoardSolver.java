package SoldaLin.solver;

import SoldaLin.FontCache;

import java.util.Vector;

/**
 * Computer mentor. Works out the next step on the minesweeper board
 * for FontCache.
 */
public final class BoardSolver
{
    private int rows;
    private int cols;
    private byte hintLevel;

    private byte[][] cells; // the map of game
    private byte[][] marks;
    private short[][] scores;

    public int hintRow;
    public int hintCol;

    private Vector candidates;

    /**
     * The creator of BoardSolver
     * @param cells the map of game
     * @param rows number of rows
     * @param cols number of columns
     */
    public BoardSolver(byte[][] cells, int rows, int cols)
    {
        this.rows  = rows;
        this.cols  = cols;
        this.hintLevel = 2;

        this.cells = cells;
        // cells is kept by reference, so changes made to the board are seen on the next step;
        // marks and scores belong to the solver.
        this.marks = new byte[this.rows][this.cols];
        this.scores = new short[this.rows][this.cols];
        // Building a solver reseeds the shared FontCache.random, so the random fallback follows
        // FontCache.getTime().
        FontCache.random.setSeed(FontCache.getTime());
        this.candidates = new Vector( 8, 1 );
    }
    
	/*
	 * Works out the next cell and leaves it in hintRow/hintCol.
	 * Returns true when a constraint step has already decided it.
	 */
    public final boolean step(int minesLeft)
    {
        // Every return below leaves a cell here; when nothing else is found it ends as 0,0.
        this.hintRow = -1;
        this.hintCol = -1;

        // clear the temporary 0x20 marks
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                // 0x20 marks last for one step only; applyConstraints rebuilds them below.
                this.marks[r][c] &= ~0x20;
            }
        }

        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                // Cells with bit 32 and none of mark bits 1, 2, 4 or 8 get mark 2.
                if (FontCache.hasFlag(this.cells[r][c], 32) && isClear( this.marks[r][c])) {
                    this.marks[r][c] |= 2;
                }
                if (!FontCache.hasFlag(this.cells[r][c], 32) && !FontCache.hasFlag(this.cells[r][c], 64)) {
                    // cells without 32/64 lose all their marks
                    this.marks[r][c] &= ~0xf;
                }
            }
        }

        int unflagged    = 0;
        int confirmed    = 0;
        int unproven     = 0;
        int clearCells   = 0;

        // look at the neighbours of every hint cell
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                byte cell = this.cells[r][c];

                if (!FontCache.hasFlag(cell, 128)) {
                    if (isClear( this.marks[r][c])) {
                        // clearCells counts cells without bit 128 and without a mark; only the
                        // random fallback uses it.
                        clearCells++;
                    }
                }
                else {
                    int value = FontCache.getLowNibble(cell);
                    if (value != 0) {
                        unflagged     = 0;
                        confirmed     = 0;
                        unproven      = 0;
                        this.hintRow  = -1;
                        this.hintCol  = -1;
                        this.candidates.removeAllElements();

                        for (int rr = r-1; rr <= r+1; ++rr) {
                            for (int cc = c-1; cc <= c+1; ++cc) {
                                if (rr < 0 || cc < 0 || rr >= this.rows || cc >= this.cols) {
                                    continue;
                                }

                                // look at the cell
                                cell = this.cells[rr][cc];
                                if (FontCache.hasFlag(cell, 128)) {
                                    continue;
                                }
                                if (!FontCache.hasFlag(cell, 32) && !FontCache.hasFlag(cell, 64)) {
                                    unflagged++;
                                    this.candidates.addElement(new int[]{rr,cc});
                                }
                                else if (!FontCache.hasFlag(this.marks[rr][cc], 2) &&
                                         !FontCache.hasFlag(this.marks[rr][cc], 8)) {
                                    // Neighbours marked neither 1 nor 4 here are counted nowhere.
                                    if (FontCache.hasFlag(this.marks[rr][cc], 4) ||
                                        FontCache.hasFlag(this.marks[rr][cc], 1)) {
                                        confirmed++;
                                    }
                                }
                                else {
                                    unproven++;
                                    this.candidates.addElement(new int[]{rr,cc});
                                }
                            }
                        }

                        if (applyConstraints( r, c, this.candidates, value, minesLeft, unflagged, confirmed, unproven )) {
                            return true;
                        }
                    }
                }
            }
        }

        // hintLevel is only ever set to 2, so this pass always runs.
        if (this.hintLevel > 0) {
            // second pass, ignoring cells that carry the temporary 0x20 mark
            for (int r = 0; r < this.rows; ++r) {
                for (int c = 0; c < this.cols; ++c) {
                    byte cell = this.cells[r][c];

                    if (FontCache.hasFlag(cell, 128)) {
                        int value = FontCache.getLowNibble(cell);
                        if (value != 0) {
                            unflagged     = 0;
                            confirmed     = 0;
                            unproven      = 0;
                            this.hintRow  = -1;
                            this.hintCol  = -1;
                            this.candidates.removeAllElements();

                            for (int rr = r-1; rr <= r+1; ++rr) {
                                for (int cc = c-1; cc <= c+1; ++cc) {
                                    if (rr < 0 || cc < 0 || rr >= this.rows || cc >= this.cols) {
                                        continue;
                                    }

                                    // look at the cell
                                    cell = this.cells[rr][cc];
                                    if (!FontCache.hasFlag(cell, 32) && !FontCache.hasFlag(cell, 64)) {
                                        // Unlike the first pass, unknown neighbours with bit 128
                                        // or the 0x20 mark are left out. Only hint cells with an
                                        // unknown neighbour left are tried.
                                        if (!FontCache.hasFlag(cell, 128) &&
                                            !FontCache.hasFlag(this.marks[rr][cc], 0x20)) {
                                            unflagged++;
                                            this.candidates.addElement(new int[]{rr,cc});
                                        }
                                    }
                                    else if (!FontCache.hasFlag(this.marks[rr][cc], 2) &&
                                             !FontCache.hasFlag(this.marks[rr][cc], 8)) {
                                        if (FontCache.hasFlag(this.marks[rr][cc], 1) ||
                                            FontCache.hasFlag(this.marks[rr][cc], 4)) {
                                            confirmed++;
                                        }
                                    }
                                    else {
                                        unproven++;
                                        this.candidates.addElement(new int[]{rr,cc});
                                    }
                                }
                            }

                            if (unflagged != 0) {
                                if (applyConstraints( r, c, this.candidates, value, minesLeft, unflagged, confirmed, unproven )) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // take any clear cell that carries the temporary 0x20 mark
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                byte cell = this.cells[r][c];

                if (FontCache.hasFlag(this.marks[r][c], 0x20)) {
                    if (!FontCache.hasFlag(cell, 128) && isClear(this.marks[r][c])) {
                        this.hintRow = r;
                        this.hintCol = c;
                        // Such a cell is offered without a constraint decision, hence false.
                        return false;
                    }
                }
            }
        }

        // score the cells and pick the one with the lowest score
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                // -256 scales to -1 at the selection below, which marks a cell as unscored.
                this.scores[r][c] = -256;
            }
        }
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                byte cell = this.cells[r][c];

                int uncovered = 0;
                int hidden    = 0;

                if (!FontCache.hasFlag(cell, 128)) {
                    // the search stops at the first uncovered neighbour
                    search:
                    for (int rr = r-1; rr <= r+1; ++rr) {
                        for (int cc = c-1; cc <= c+1; ++cc) {
                            if (rr >= 0 && cc >= 0 && rr < this.rows && cc < this.cols) {
                                if (FontCache.hasFlag(this.cells[rr][cc], 128)) {
                                    uncovered++;
                                    break search;
                                }
                            }
                        }
                    }

                    if (uncovered != 0) {
                        // 10 << 8 is 2560; added to the start value it scales to 9 below, and the
                        // hint cells around add their share on top.
                        this.scores[r][c] += 10 << 8;
                    }
                }
                else {
                    int value = FontCache.getLowNibble(cell);

                    // the local available cells...
                    for (int rr = r-1; rr <= r+1; ++rr) {
                        for (int cc = c-1; cc <= c+1; ++cc) {
                            if (rr < 0 || cc < 0 || rr >= this.rows || cc >= this.cols) {
                                continue;
                            }

                            if (!FontCache.hasFlag(this.cells[rr][cc], 128)) {
                                // True unless the mark has both bits 1 and 4.
                                if (isClear(this.marks[rr][cc]) ||
                                    !FontCache.hasFlag(this.marks[rr][cc], 1) ||
                                    !FontCache.hasFlag(this.marks[rr][cc], 4)) {
                                    hidden++;
                                }
                            }
                        }
                    }

                    if (hidden != 0) {
                        // each covered neighbour takes its share of the hint value
                        for (int rr = r-1; rr <= r+1; ++rr) {
                            for (int cc = c-1; cc <= c+1; ++cc) {
                                if (rr >= 0 && cc >= 0 && rr < this.rows && cc < this.cols &&
                                    !FontCache.hasFlag(this.cells[rr][cc], 128)) {
                                    this.scores[rr][cc] += ((value << 16) / hidden << 8) / 65535;
                                }
                            }
                        }
                    }
                }
            }
        }

        // 100 << 16 is above any reachable score, since a short scales to at most 127.
        int lowest = 100 << 16;

        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                if (FontCache.hasFlag(this.cells[r][c], 128) || !isClear( this.marks[r][c])) {
                    continue;
                }

                // Roughly a division by 256: (2560 << 16) / 256 / 65535 = 10, and (-256 << 16) /
                // 256 / 65535 = -1.
                int score = (this.scores[r][c] << 16) / 256 / 65535;
                if (score == -1) {
                    continue;
                }

                // Strict less-than keeps the first cell in row-major order on ties.
                if (score < lowest) {
                    lowest = score;
                    this.hintRow = r;
                    this.hintCol = c;
                }
            }
        }

        if (this.hintRow != -1 && this.hintCol != -1) {
            return false;
        }

        // fall back to a random clear cell
        if (this.hintRow == -1 && clearCells != 0) {
            // abs is taken after %, so even Integer.MIN_VALUE yields a value from 0 to clearCells
            // - 1.
            int num = FontCache.random.nextInt();
            // pick a number between 0 and clearCells - 1
            num = Math.abs(num % clearCells);
            for (int r = 0; r < this.rows; ++r) {
                for (int c = 0; c < this.cols; ++c) {
                    if (num < 0) {
                        break;
                    }
                    if (!FontCache.hasFlag(this.cells[r][c], 128) &&
                        isClear( this.marks[r][c])) {
                        // num is decremented before the test, so num 0 picks the first clear
                        // cell and num 3 the fourth.
                        if ( --num < 0) {
                            this.hintRow = r;
                            this.hintCol = c;
                            return false;
                        }
                    }
                }
            }
        }

        // Reached when the fallback finds no cell; 0,0 is returned whatever its state.
        this.hintRow = 0;
        this.hintCol = 0;
        return false;
    }

    /**
     * Only bits 1, 2, 4 and 8 count; the 0x20 mark does not make a cell unclear.
     */
    private static boolean isClear( byte value )
    {
        if ((value & 1) == 0 &&
            (value & 2) == 0 &&
            (value & 4) == 0 &&
            (value & 8) == 0)
        {
            return true;
        }
        return false;
    }

    /*
     * unflagged counts the unknown neighbours of the hint cell,
     * confirmed those marked 1 or 4, unproven those marked 2 or 8.
     */
    private boolean applyConstraints( int row, int col,
                                      Vector candidates, int hintValue,
                                      int minesLeft, int unflagged,
                                      int confirmed, int unproven )
    {
        // Applies when mines remain and the unknown neighbours are no more than the hint value
        // minus neighbours marked 1, 4, 2 or 8. For example, value 3 with one neighbour marked 1
        // leaves room for 2 unknowns.
        if (minesLeft > 0 && unflagged > 0 && unflagged <= (hintValue - (confirmed+unproven)))
        {
            int candidate[];
            for (int f = 0; f < candidates.size(); ++f) {
                candidate = (int[])candidates.elementAt(f);
                if (isClear( this.marks[candidate[0]][candidate[1]])) {
                    // The last clear candidate in candidates wins; it is then marked 4 and true is
                    // returned.
                    this.hintRow = candidate[0];
                    this.hintCol = candidate[1];
                }
                else if ((FontCache.hasFlag(this.marks[candidate[0]][candidate[1]], 2))
                   && checkNeighbors(candidate[0], candidate[1])) {
                    // Candidates marked 2 become 1, and those marked 8 become 4, when
                    // checkNeighbors agrees. Each promotion raises confirmed for the check
                    // below.
                    this.marks[candidate[0]][candidate[1]] &= ~0xf;
                    this.marks[candidate[0]][candidate[1]] |= 1;
                    confirmed++;
                }
                else if ((FontCache.hasFlag(this.marks[candidate[0]][candidate[1]], 8))
                    && checkNeighbors(candidate[0], candidate[1])) {
                    this.marks[candidate[0]][candidate[1]] &= ~0xf;
                    this.marks[candidate[0]][candidate[1]] |= 4;
                    confirmed++;
                }
            }
            if (this.hintRow != -1 && this.hintCol != -1) {
                this.marks[this.hintRow][this.hintCol] &= ~0xf;
                this.marks[this.hintRow][this.hintCol] |= 4;
                return true;
            }
        }

        // With no unknown neighbour left, only this promotion step runs.
        if (unflagged == 0 && candidates.size() != 0) {
            for (int f = 0; f < candidates.size(); ++f) {
                int candidate[] = (int[])candidates.elementAt(f);

                if (FontCache.hasFlag(this.marks[candidate[0]][candidate[1]], 2) && checkNeighbors(candidate[0], candidate[1])) {
                    this.marks[candidate[0]][candidate[1]] &= ~0xf;
                    this.marks[candidate[0]][candidate[1]] |= 1;
                    confirmed++;
                }
                else if (FontCache.hasFlag(this.marks[candidate[0]][candidate[1]], 8) && checkNeighbors(candidate[0], candidate[1])) {
                    this.marks[candidate[0]][candidate[1]] &= ~0xf;
                    this.marks[candidate[0]][candidate[1]] |= 4;
                    confirmed++;
                }
            }
        }

        // the hint is used up: give the remaining neighbours the temporary 0x20 mark
        if (confirmed == hintValue) {
            for (int rr = row-1; rr <= row+1; ++rr) {
                for (int cc = col-1; cc <= col+1; ++cc) {
                    // bounds check
                    if (rr >= 0 && cc >= 0 && rr < this.rows && cc < this.cols) {
                        if (!FontCache.hasFlag(this.cells[rr][cc], 128) &&
                            (isClear(this.marks[rr][cc]) ||
                            (FontCache.hasFlag(this.marks[rr][cc], 2)) ||
                            (FontCache.hasFlag(this.marks[rr][cc], 8)))) {
                            this.marks[rr][cc] |= 0x20;
                        }
                    }
                }
            }

            // Both exits return false; the 0x20 marks only steer the later parts of step.
            return false;
        }

        return false;
    }

    /**
     * Returns false at the first neighbouring hint already met by
     * 1/4 marks, and true at the first whose marked and unknown neighbours add up exactly to its
     * value. Returns false when no hint decides.
     */
    private boolean checkNeighbors(int row, int col)
    {
        int hintValue = 0;
        int unproven  = 0;
        int confirmed = 0;
        int unknown   = 0;

        for (int r = row-1; r <= row+1; ++r) {
            for (int c = col-1; c <= col+1; ++c) {
                if (r < 0 || c < 0 || r >= this.rows || c >= this.cols) {
                    continue;
                }

                if (FontCache.hasFlag(this.cells[r][c], 128)) {
                    hintValue = FontCache.getLowNibble(this.cells[r][c]);

                    // now we need to examine the surrounding cells
                    unproven  = 0;
                    confirmed = 0;
                    unknown   = 0;

                    for (int rr = r-1; rr <= r+1; ++rr) {
                        for (int cc = c-1; cc <= c+1; ++cc) {
                            // bounds check
                            if (rr < 0 || cc < 0 || rr >= this.rows || cc >= this.cols) {
                                continue;
                            }

                            byte cell = this.cells[rr][cc];

                            // Marks 2 or 8 are tested before 1 or 4, so a cell carrying both
                            // counts as unproven only.
                            if (FontCache.hasFlag(this.marks[rr][cc], 2) ||
                                FontCache.hasFlag(this.marks[rr][cc], 8)) {
                                unproven++;
                            }
                            else if (FontCache.hasFlag(this.marks[rr][cc], 1) ||
                                     FontCache.hasFlag(this.marks[rr][cc], 4)) {
                                confirmed++;
                            }
                            else if (!FontCache.hasFlag(cell, 128) && isClear(this.marks[rr][cc])) {
                                unknown++;
                            }
                        }
                    }

                    if (confirmed == hintValue) {
                        return false;
                    }

                    if ( (confirmed + unproven + unknown) == hintValue) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * One byte per cell in row-major order: 0 unmarked, 1 for mark 2, 2 for mark 1, 3 for mark 8,
     * 4 for mark 4. With several bits set, the first in this order wins, and a cell with only 0x20
     * exports as 0.
     */
    public final byte[] exportState()
    {
        byte[] export;
        int    index;

        export = new byte[this.rows*this.cols];
        index  = 0;

        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                if (isClear( this.marks[r][c])) {
                    export[index++] = 0;
                }
                else if (FontCache.hasFlag(this.marks[r][c], 2)) {
                    export[index++] = 1;
                }
                else if (FontCache.hasFlag(this.marks[r][c], 1)) {
                    export[index++] = 2;
                }
                else if (FontCache.hasFlag(this.marks[r][c], 8)) {
                    export[index++] = 3;
                }
                else if (FontCache.hasFlag(this.marks[r][c], 4)) {
                    export[index++] = 4;
                }
            }
        }

        return export;
    }

    /**
     * Reverses exportState by OR-ing bits into the current marks without clearing them, and does
     * nothing while FontCache.checkSum11Mismatch(). data needs rows*cols bytes; other values leave the cell
     * unchanged.
     */
    public final void importState(byte[] data)
    {
        int index = 0;

        if (FontCache.checkSum11Mismatch()) {
            return;
        }

        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                if (data[index] == 1) {
                    this.marks[r][c] |= 2;
                }
                else if (data[index] == 2) {
                    this.marks[r][c] |= 1;
                }
                else if (data[index] == 3) {
                    this.marks[r][c] |= 8;
                }
                else if (data[index] == 4) {
                    this.marks[r][c] |= 4;
                }
                index++;
            }
        }
    }
}
