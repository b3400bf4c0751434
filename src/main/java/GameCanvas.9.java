import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Any loop over the board uses ScreenLayout.scoreX for columns and ScreenLayout.scoreY for
     * rows, so neither may exceed 9.
     */
    public static int board[][] = new int[9][9]; // game board, indexed as [row][col]
    public static int cursorX = 0, cursorY = 0;
    public static int bestFromY = -1, bestFromX = -1, aimCol = -1, activeSlot = -1; 
    public static boolean animating = false, actionPending = false, paused = false, bonusRound;
    public static int gameState, previousState = -1, loadedBonusRound = -1;
    public static int mode = 0, loadedRank = 0, bottomY = 0, bestLevel = 0;
    public static int defaultRank;
    public static long bestTimeMs = 0, bestScoreMs = 0, lastTick = 0, pauseTimestamp = 0, gameStartTime = 0, pausedDuration = 0;
    public static int retryLimit = 5, queueHead = 0, bonusPoints = 0;
    public static int bestStreak = 0;
    public static int levelBest = 0;
    /**
     * These 4 bytes are the first bytes of the saved record. Byte 0 defaults from
     * AcornAvalanche.defaultSound.
     */
    public static byte[] storagePackage = {0, 0, 0, 0};
    public static MenuScreen keys;
    /**
     * The load, save and reset code always touches slots 0 to 14, so ScreenLayout.lineSpacing must
     * be at least 15.
     */
    public static String[] names = new String [ScreenLayout.lineSpacing];
    public static int[] highScores = new int [ScreenLayout.lineSpacing];
    public static boolean paused2;
    public static Image hiddenImage, boardImage;
    public Image offscreenImage = null;
    public static int frame = 0;

    // Moves the cursor one step in the given direction; cells holding -4 are skipped over.
    private void moveSelection(int col, int row, int kx, int ky) {
        // The recursion keeps stepping the same way across -4 cells. If it hits the edge before
        // reaching another cell, the cursor stays where it was. Depth is bounded by the board
        // size.
        switch (kx) { 
            case -1:
                switch(ky) {
                    case -1:
                        col--;
                        row--;
                        if(col < 0 || row < 0) return;
                        if(board[row][col] == -4) {
                            moveSelection(col, row, kx, ky);
                            break;
                        }
                        cursorX = col;
                        cursorY = row;
                        break;
                    case 0:
                        col--;
                        if(col < 0) return;
                        if(board[row][col] == -4) {
                            moveSelection(col, row, kx, ky);
                            break;
                        }
                        cursorX = col;
                        break;
                    case 1:
                        col--;
                        row++;
                        // The column limit is ScreenLayout.scoreX and the row limit is
                        // ScreenLayout.scoreY. Both must be at most 9 to stay inside board.
                        if(col < 0 || row >= ScreenLayout.scoreY) return;
                        if(board[row][col] == -4) {
                            moveSelection(col, row, kx, ky);
                            break;
                        }
                        cursorX = col;
                        cursorY = row;
                        break;
                }
                break;
            case 0:
                switch(ky) {
                    case -1:
                        row--;
                        if(row < 0) return;
                        if(board[row][col] == -4) {
                            moveSelection(col, row, kx, ky);
                            break;
                        }
                        cursorY = row;
                        break;
                    case 1:
                        row++;
                        if(row >= ScreenLayout.scoreY) return;
                        if(board[row][col] == -4) {
                            moveSelection(col, row, kx, ky);
                            break;
                        }
                        cursorY = row;
                        break;
                }
                break;
            case 1:
                switch(ky) {
                    case -1:
                        col++;
                        row--;
                        if(col >= ScreenLayout.scoreX || row < 0) return;
                        if(board[row][col] == -4) {
                            moveSelection(col, row, kx, ky);
                            break;
                        }
                        cursorX = col;
                        cursorY = row;
                        break;
                    case 0:
                        col++;
                        if(col >= ScreenLayout.scoreX) return;
                        if(board[row][col] == -4) {
                            moveSelection(col, row, kx, ky);
                            break;
                        }
                        cursorX = col;
                        break;
                    case 1:
                        col++;
                        row++;
                        if(col >= ScreenLayout.scoreX || row >= ScreenLayout.scoreY) return;
                        if(board[row][col] == -4) {
                            moveSelection(col, row, kx, ky);
                            break;
                        }
                        cursorX = col;
                        cursorY = row;
                        break;
                }
                break;
        }
    }

    // Picks a move for the given color: an empty target near one of its pieces, scored by
    // closeness and by the number of opposing pieces around the target.
    private void findBestMove(int color) {
        // uj holds the score of the move accepted so far. It starts at 0, so a first candidate
        // scoring 0 is taken only on the random tie-break.
        int uj = 0, uk = 0;

        for (int j = 0; j < ScreenLayout.scoreX; j++)
            for(int k=0;k < ScreenLayout.scoreY;k++)
                if (board[k][j] == color) {
                    int mj = 0;
                    for (int u = 0; u < ScreenLayout.scoreX; u++)
                        for (int v = 0; v < ScreenLayout.scoreY; v++)
                            if ( ((j-u)*(j-u) + (k-v)*(k-v) < 8) && (board[v][u] == 0) ) {
                                int m = 0;
                                // A squared distance below 4 means the target is one of the 8
                                // cells touching the piece, and that earns one bonus point.
                                if( (j-u)*(j-u) + (k-v)*(k-v) < 4 ) m++;

                                for(int l=0;l<ScreenLayout.scoreX;l++)
                                    for(int o=0;o<ScreenLayout.scoreY;o++)
                                          if( ((u-l)*(u-l) + (v-o)*(v-o) < 4) && ( board[o][l] == -color) )
                                          {
                                               m ++;
                                               // mj is set per source piece and stays 1 for all
                                               // later targets of that same piece.
                                               mj = 1;
                                          }

                                // A higher score always wins. A tie wins when mj is set, or
                                // otherwise when randomInt(10) returns 1. A score of 8 or more can
                                // also win on that same random draw, even against a higher uj.
                                if( ((m >= 8) && (randomInt(10) == 1)) || (uj < m) || ((uj == m) && (mj != 0))
                                        || ((uj == m) && (randomInt(10) == 1) && (mj == 0)) )
                                {
                                       uj = m;
                                       bestFromX = j;
                                       bestFromY = k;
                                       aimCol = u;
                                       activeSlot = v;
                                }
                            }
                }

        return;
    }

    public static void persistRecords(boolean retrieve) {
        int recOffset = 0;
        // The buffer holds 4 header bytes, then 15 entries of ScreenLayout.hoverOffset name bytes
        // plus a 4-byte score, then 71 more bytes. That makes 135 + 15 * hoverOffset bytes in all,
        // so hoverOffset can be at most 11 to fit in 300.
        byte rec[] = new byte[300];
        RecordStore store = null;
        if (retrieve) {
            try {
                store = RecordStore.openRecordStore("hs4", false);
                // The record is read into a fixed 300-byte buffer. A missing store, a missing
                // record 1 or a longer record throws and falls through to the defaults below.
                store.getRecord(1, rec, 0);
                storagePackage[0] = rec[recOffset];
                recOffset++;
                storagePackage[1] = rec[recOffset];
                recOffset++;
                storagePackage[2] = rec[recOffset];
                recOffset++;
                storagePackage[3] = rec[recOffset];
                recOffset++;
                for (int rp = 0; rp < 15; rp++) {
                    names[rp] = new String(rec, recOffset, ScreenLayout.hoverOffset);
                    recOffset += ScreenLayout.hoverOffset;
                    // Multi-byte values are little-endian, lowest byte first. For example, a score
                    // of 1500 (0x05DC) is stored as DC 05 00 00.
                    highScores[rp] = (int)(rec[recOffset] & 0xff);
                    recOffset++;
                    highScores[rp] |= (int)(rec[recOffset] & 0xff) << 8;
                    recOffset++;
                    highScores[rp] |= (int)(rec[recOffset] & 0xff) << 16;
                    recOffset++;
                    highScores[rp] |= (int)(rec[recOffset] & 0xff) << 24;
                    recOffset ++;
                }
                loadedBonusRound = rec[recOffset];
                recOffset++;
                mode = rec[recOffset];
                recOffset++;
                loadedRank = (int)(rec[recOffset] & 0xff);
                recOffset++;
                loadedRank |= (int)(rec[recOffset] & 0xff) << 8;
                recOffset++;
                loadedRank |= (int)(rec[recOffset] & 0xff) << 16;
                recOffset++;
                loadedRank |= (int)(rec[recOffset] & 0xff) << 24;
                recOffset++;
                animating = (rec[recOffset] == 1);
                recOffset++;
                for (int rp = 0; rp < 6; rp++) {
                    MenuScreen.disabled[rp] = (rec[recOffset] == 1);
                    recOffset++;
                }
                bestLevel = rec[recOffset];
                recOffset++;
                bottomY = rec[recOffset];
                recOffset++;
                bestTimeMs = (long)(rec[recOffset] & 0xff);
                recOffset++;
                bestTimeMs |= (rec[recOffset] & 0xff) << 8;
                recOffset++;
                bestTimeMs |= (rec[recOffset] & 0xff) << 16;
                recOffset++;
                bestTimeMs |= (rec[recOffset] & 0xff) << 24;
                recOffset++;
                bestTimeMs |= (rec[recOffset] & 0xff) << 32;
                recOffset++;
                bestTimeMs |= (rec[recOffset] & 0xff) << 40;
                recOffset++;
                bestTimeMs |= (rec[recOffset] & 0xff) << 48;
                recOffset++;
                bestTimeMs |= (rec[recOffset] & 0xff) << 56;
                recOffset++;
                bestScoreMs = (long)(rec[recOffset] & 0xff);
                recOffset++;
                bestScoreMs |= (rec[recOffset] & 0xff) << 8;
                recOffset++;
                bestScoreMs |= (rec[recOffset] & 0xff) << 16;
                recOffset++;
                bestScoreMs |= (rec[recOffset] & 0xff) << 24;
                recOffset++;
                bestScoreMs |= (rec[recOffset] & 0xff) << 32;
                recOffset++;
                bestScoreMs |= (rec[recOffset] & 0xff) << 40;
                recOffset++;
                bestScoreMs |= (rec[recOffset] & 0xff) << 48;
                recOffset++;
                bestScoreMs |= (rec[recOffset] & 0xff) << 56;
                recOffset++;
                pauseTimestamp = (long)(rec[recOffset] & 0xff);
                recOffset++;
                pauseTimestamp |= (rec[recOffset] & 0xff) << 8;
                recOffset++;
                pauseTimestamp |= (rec[recOffset] & 0xff) << 16;
                recOffset++;
                pauseTimestamp |= (rec[recOffset] & 0xff) << 24;
                recOffset++;
                pauseTimestamp |= (rec[recOffset] & 0xff) << 32;
                recOffset++;
                pauseTimestamp |= (rec[recOffset] & 0xff) << 40;
                recOffset++;
                pauseTimestamp |= (rec[recOffset] & 0xff) << 48;
                recOffset++;
                pauseTimestamp |= (rec[recOffset] & 0xff) << 56;
                recOffset++;
                levelBest = (int)(rec[recOffset] & 0xff);
                recOffset++;
                levelBest |= (int)(rec[recOffset] & 0xff) << 8;
                recOffset++;
                levelBest |= (int)(rec[recOffset] & 0xff) << 16;
                recOffset++;
                levelBest |= (int)(rec[recOffset] & 0xff) << 24;
                recOffset++;
                queueHead = (int)(rec[recOffset] & 0xff);
                recOffset++;
                queueHead |= (int)(rec[recOffset] & 0xff) << 8;
                recOffset++;
                queueHead |= (int)(rec[recOffset] & 0xff) << 16;
                recOffset++;
                queueHead |= (int)(rec[recOffset] & 0xff) << 24;
                recOffset++;
                gameStartTime = (long)(rec[recOffset] & 0xff);
                recOffset++;
                gameStartTime |= (rec[recOffset] & 0xff) << 8;
                recOffset++;
                gameStartTime |= (rec[recOffset] & 0xff) << 16;
                recOffset++;
                gameStartTime |= (rec[recOffset] & 0xff) << 24;
                recOffset++;
                gameStartTime |= (rec[recOffset] & 0xff) << 32;
                recOffset++;
                gameStartTime |= (rec[recOffset] & 0xff) << 40;
                recOffset++;
                gameStartTime |= (rec[recOffset] & 0xff) << 48;
                recOffset++;
                gameStartTime |= (rec[recOffset] & 0xff) << 56;
                recOffset++;
                pausedDuration = (long)(rec[recOffset] & 0xff);
                recOffset++;
                pausedDuration |= (rec[recOffset] & 0xff) << 8;
                recOffset++;
                pausedDuration |= (rec[recOffset] & 0xff) << 16;
                recOffset++;
                pausedDuration |= (rec[recOffset] & 0xff) << 24;
                recOffset++;
                pausedDuration |= (rec[recOffset] & 0xff) << 32;
                recOffset++;
                pausedDuration |= (rec[recOffset] & 0xff) << 40;
                recOffset++;
                pausedDuration |= (rec[recOffset] & 0xff) << 48;
                recOffset++;
                pausedDuration |= (rec[recOffset] & 0xff) << 56;
                recOffset++;
                lastTick = (long)(rec[recOffset] & 0xff);
                recOffset++;
                lastTick |= (rec[recOffset] & 0xff) << 8;
                recOffset++;
                lastTick |= (rec[recOffset] & 0xff) << 16;
                recOffset++;
                lastTick |= (rec[recOffset] & 0xff) << 24;
                recOffset++;
                lastTick |= (rec[recOffset] & 0xff) << 32;
                recOffset++;
                lastTick |= (rec[recOffset] & 0xff) << 40;
                recOffset++;
                lastTick |= (rec[recOffset] & 0xff) << 48;
                recOffset++;
                lastTick |= (rec[recOffset] & 0xff) << 56;
                recOffset++;
                bestStreak = (int)(rec[recOffset] & 0xff);
                recOffset++;
                bestStreak |= (int)(rec[recOffset] & 0xff) << 8;
                recOffset++;
                bestStreak |= (int)(rec[recOffset] & 0xff) << 16;
                recOffset++;
                bestStreak |= (int)(rec[recOffset] & 0xff) << 24;
                recOffset++;
                bonusPoints = (int)(rec[recOffset] & 0xff);
                recOffset++;
                bonusPoints |= (int)(rec[recOffset] & 0xff) << 8;
                recOffset++;
                bonusPoints |= (int)(rec[recOffset] & 0xff) << 16;
                recOffset++;
                bonusPoints |= (int)(rec[recOffset] & 0xff) << 24;
                recOffset++;
            } catch(Exception e) {
                // The first setting byte becomes 0 when the default sound flag is set and 2 when
                // it is not.
                storagePackage[0] = (byte)(AcornAvalanche.defaultSound? 0 : 2);
                storagePackage[1] = 0;
                storagePackage[2] = 0;
                storagePackage[3] = 0;
                initHighScores();
                animating = false;
            }
        } else {
            // The write order below must match the read order above field for field, because the
            // record has no tags or lengths. Inserting, removing or resizing one field shifts
            // every later offset.
            rec[recOffset] = storagePackage[0];
            recOffset++;
            rec[recOffset] = storagePackage[1];
            recOffset++;
            rec[recOffset] = storagePackage[2];
            recOffset++;
            rec[recOffset] = storagePackage[3];
            recOffset++;
            for (int rp = 0; rp < 15; rp++) {
                // Each name must encode to at least hoverOffset bytes, or the copy below runs past
                // tempBuf. The default names set by initHighScores are 8 characters long.
                byte tempBuf[] = names[rp].getBytes();
                for (int rcp = 0; rcp < ScreenLayout.hoverOffset; rcp++) {
                    rec[recOffset] = tempBuf[rcp];
                    recOffset++;
                }
                rec[recOffset] = (byte)(highScores[rp] & (1 << 8) - 1);
                recOffset++;
                rec[recOffset] = (byte)((highScores[rp] & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
                recOffset++;
                rec[recOffset] = (byte)((highScores[rp] & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
                recOffset++;
                rec[recOffset] = (byte)((highScores[rp] & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
                recOffset ++;
            }
            // This byte is written from bonusRound but restored into loadedBonusRound.
            rec[recOffset] = (byte)(bonusRound ? 1 : 0);
            recOffset++;
            rec[recOffset] = (byte)mode;
            recOffset++;
            // This int is written from defaultRank but restored into loadedRank.
            rec[recOffset] = (byte)(defaultRank & (1 << 8) - 1);
            recOffset++;
            rec[recOffset] = (byte)((defaultRank & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((defaultRank & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((defaultRank & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
            recOffset++;
            rec[recOffset] = (byte)(animating ? 1 : 0);
            recOffset++;
            for (int rp = 0; rp < 6; rp++) {
                rec[recOffset] = (byte)(MenuScreen.disabled[rp] ? 1 : 0);
                recOffset++;
            }
            rec[recOffset] = (byte)bestLevel;
            recOffset++;
            rec[recOffset] = (byte)retryLimit;
            recOffset++;
            rec[recOffset] = (byte)(bestTimeMs & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((bestTimeMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((bestTimeMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((bestTimeMs & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
            recOffset++;
            rec[recOffset] = (byte)(bestTimeMs & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((bestTimeMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
            recOffset++;
            rec[recOffset] = (byte)((bestTimeMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
            recOffset++;
            rec[recOffset] = (byte)((bestTimeMs & ~(((long)1 << 24) - 1)) >> 56);
            recOffset++;
            rec[recOffset] = (byte)(bestScoreMs & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((bestScoreMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((bestScoreMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((bestScoreMs & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
            recOffset++;
            rec[recOffset] = (byte)(bestScoreMs & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((bestScoreMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
            recOffset++;
            rec[recOffset] = (byte)((bestScoreMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
            recOffset++;
            rec[recOffset] = (byte)((bestScoreMs & ~(((long)1 << 24) - 1)) >> 56);
            recOffset++;
            rec[recOffset] = (byte)(pauseTimestamp & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((pauseTimestamp & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((pauseTimestamp & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((pauseTimestamp & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
            recOffset++;
            rec[recOffset] = (byte)(pauseTimestamp & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((pauseTimestamp & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
            recOffset++;
            rec[recOffset] = (byte)((pauseTimestamp & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
            recOffset++;
            rec[recOffset] = (byte)((pauseTimestamp & ~(((long)1 << 24) - 1)) >> 56);
            recOffset++;
            rec[recOffset] = (byte)(levelBest & (1 << 8) - 1);
            recOffset++;
            rec[recOffset] = (byte)((levelBest & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((levelBest & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((levelBest & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
            recOffset++;
            rec[recOffset] = (byte)(queueHead & (1 << 8) - 1);
            recOffset++;
            rec[recOffset] = (byte)((queueHead & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((queueHead & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((queueHead & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
            recOffset++;
            rec[recOffset] = (byte)(gameStartTime & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((gameStartTime & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((gameStartTime & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((gameStartTime & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
            recOffset++;
            rec[recOffset] = (byte)(gameStartTime & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((gameStartTime & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
            recOffset++;
            rec[recOffset] = (byte)((gameStartTime & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
            recOffset++;
            rec[recOffset] = (byte)((gameStartTime & ~(((long)1 << 24) - 1)) >> 56);
            recOffset++;
            rec[recOffset] = (byte)(pausedDuration & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((pausedDuration & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((pausedDuration & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((pausedDuration & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
            recOffset++;
            rec[recOffset] = (byte)(pausedDuration & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((pausedDuration & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
            recOffset++;
            rec[recOffset] = (byte)((pausedDuration & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
            recOffset++;
            rec[recOffset] = (byte)((pausedDuration & ~(((long)1 << 24) - 1)) >> 56);
            recOffset++;
            rec[recOffset] = (byte)(lastTick & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((lastTick & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((lastTick & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((lastTick & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
            recOffset++;
            rec[recOffset] = (byte)(lastTick & ((long)(1 << 8) - 1));
            recOffset++;
            rec[recOffset] = (byte)((lastTick & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
            recOffset++;
            rec[recOffset] = (byte)((lastTick & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
            recOffset++;
            rec[recOffset] = (byte)((lastTick & ~(((long)1 << 24) - 1)) >> 56);
            recOffset++;
            rec[recOffset] = (byte)(bestStreak & (1 << 8) - 1);
            recOffset++;
            rec[recOffset] = (byte)((bestStreak & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((bestStreak & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((bestStreak & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
            recOffset++;
            rec[recOffset] = (byte)(bonusPoints & (1 << 8) - 1);
            recOffset++;
            rec[recOffset] = (byte)((bonusPoints & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((bonusPoints & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((bonusPoints & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
            recOffset++;
            try {
                // Deleting and recreating the store keeps the single record at id 1, the id the
                // reader asks for. Any failure here is ignored, so a save can be lost without
                // notice.
                try {
                    RecordStore.deleteRecordStore("hs4");
                } catch(Exception e) {}
                store = RecordStore.openRecordStore("hs4", true);
                store.addRecord(rec, 0, 300);
            } catch (Exception e) { }
        }
        // store is still null if opening failed or if neither branch opened it. The resulting
        // exception is swallowed here.
        try {
            store.closeRecordStore();
        } catch(Exception e) { }
        rec = null;
        store = null;
        // rec and store are nulled before the collection request so that neither the 300-byte
        // buffer nor the store keeps the request from reclaiming them.
        System.gc();
    }

    public static void initHighScores() {
        names[0] = "XXX.....";
        names[1] = "XXX.....";
        names[2] = "XXX.....";
        names[3] = "XXX.....";
        names[4] = "XXX.....";
        names[5] = "XXX.....";
        names[6] = "XXX.....";
        names[7] = "XXX.....";
        names[8] = "XXX.....";
        names[9] = "XXX.....";
        names[10] = "XXX.....";
        names[11] = "XXX.....";
        names[12] = "XXX.....";
        names[13] = "XXX.....";
        names[14] = "XXX.....";
        // Slots 0 to 9 get 1000 up to 10000, and slots 10 to 14 get 100 up to 500. For example, v
        // = 10 gives 100 and v = 14 gives 500.
        for (int v = 0; v < 15; v++) {
            int value = (v + 1) * 1000;
            if (v >= 10)
                value = (v - 9) * 100;
            highScores[v] = value;
        }
    }

    public void hideNotify() {
        // Hiding stops both music channels and sets paused2. Any pending action is dropped rather
        // than run while hidden.
        actionPending = false;
        paused2 = true;
        MusicPlayer.stopMusic();
        MusicPlayer.stopSpecial();
    }

    public void showNotify() {
        paused2 = false;
        // When the canvas comes back in states 7 to 11, music stays off, the state is saved in
        // previousState, and the game switches to menu screen 1 in state 2.
        if(gameState >= 7 && gameState < 12) {
            MusicPlayer.stopMusic();
            previousState = gameState;
            keys.setScreen(1);
            gameState = 2;
        }
    }


}
