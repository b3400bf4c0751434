import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Each block fills two horizontally adjacent grid cells with the same value. In
 * cellGrid2[..][..][0], 0 means empty, -1 means marked for removal, and 14 deflects a falling
 * piece.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public static int[] effectX = new int[10];
    public static int[] effectY = new int[10];
    public static int[] comboCounts = new int[10];
    public static int animTick = 0;
    public static int baseCount = 8;
    public static int[] slotValues = new int[GameConfig.slotCount];
    public static Image spriteImage;
    public static int counter = 0;
    public static int mode;
    public static int[] speedTable = {40, 35, 35, 35, 30};
    public static int score;
    public static int countdown;
    public static int centerX;
    public static int centerY;
    public static int comboLevel;
    public static int baseFlash;
    public static long lastTick = 0L;
    public static int fallRateWhole;
    public static int fallRateFrac;
    public static int fallAccumWhole;
    public static int fallAccumFrac;
    public static boolean pawkier;
    public static boolean scoreModeOn;
    public static int scoreMode = 0;
    public static int targetColor = 0;
    public static int clearedCount;
    public static int clearedCells;
    public static int[] cx = new int[12];
    public static int[] cy = new int[12];
    public static boolean comboMode;
    public static int boardColumn;
    public static int pieceRow;
    public static int frameCounter = 0;
    public static int[][][] cellGrid2 = new int[GameConfig.boardCols][GameConfig.boardRows][2];
    public static int[] blockX2 = new int[320];
    public static int[] blockY = new int[320];
    public static int[] blockColor = new int[320];
    public static int[] gonna = new int[320];
    public static Image boardImage;
    public static int blockCount;
    public static int pieceStart;
    public static int scenery;
    public static boolean shown = false;
    public static int keyCode;
    public static int nextState;
    public static boolean dioxin;
    public int stepsLeft;
    public static int[][] foundCells = new int[3][2];
    public static int matchGroups;
    public static int clearedCount2;
    public static int currentType;
    public static int groupSize;
    public static int blocksLeft;
    public static int channelCount;
    public static int totalScore;
    public static int[][] alpha = new int[6][2];
    public static Font font;
    public Image bufferImage = null;

    private int stepDown(int currentDrops) {
        // Runs only every fourth frame; it clears colours 1..13 under the piece and kills blocks
        // touching a cleared cell.
        if ((frameCounter & 3) == 0) {
            if (cellGrid2[boardColumn][pieceRow][0] > 0 && cellGrid2[boardColumn][pieceRow][0] < 14) {
                cellGrid2[boardColumn][pieceRow][0] = -1;
            }
            if (cellGrid2[boardColumn + 1][pieceRow][0] > 0 && cellGrid2[boardColumn + 1][pieceRow][0] < 14) {
                cellGrid2[boardColumn + 1][pieceRow][0] = -1;
            }
            // The post-increment compares the row before the move, so the state changes once the
            // piece has reached boardRows-2.
            if (pieceRow++ >= GameConfig.boardRows - 2) {
                nextState = 4;
                frameCounter = 0;
                animTick = 0;
            }
            for (currentDrops = blockCount; --currentDrops >= 0;) {
                // A block covers cells x and x+1, so it dies if either cell was cleared.
                if ((cellGrid2[blockX2[currentDrops]][blockY[currentDrops]][0] < 0) || (cellGrid2[blockX2[currentDrops] + 1][blockY[currentDrops]][0] < 0)) {
                    blockColor[currentDrops] = -1;
                }
            }
        }
        return currentDrops;
    }

    private boolean tickFallTimer(boolean fallenStep) {
        if (!fallenStep) {
            if (scenery > 3) {
                fallAccumWhole += fallRateWhole + fallRateWhole >> 1;
                fallAccumFrac += fallRateFrac + fallRateFrac >> 1;
            } else {
                fallAccumWhole += fallRateWhole;
                fallAccumFrac += fallRateFrac;
            }
            // Fall speed is fixed point with 8 fraction bits. For example, frac 200 plus rate 100
            // gives 300, which carries 1 and leaves 44. Only one carry happens per call, so
            // fallRateFrac must stay below 256.
            if (fallAccumFrac >= 256) {
                fallAccumWhole += 1;
                fallAccumFrac -= 256;
            }
            // The piece drops one row per cellHeight of accumulated distance, and the remainder
            // carries into the next row.
            if (fallAccumWhole >= GameConfig.cellHeight) {
                fallenStep = true;
                fallAccumWhole -= GameConfig.cellHeight;
            }
        }
        return fallenStep;
    }

    private int dropPiece(int currentDrops, boolean fallenStep, int framesLeft) {
        if (fallenStep) {
            while (--framesLeft >= 0) {
                if (scenery == 5) { // 在上方留下一个随机颜色的块
                    int tempColor = randomInt(channelCount) + 1;
                    cellGrid2[boardColumn][pieceRow - 1][0] = tempColor;
                    cellGrid2[boardColumn + 1][pieceRow - 1][0] = tempColor;
                    blockX2[blockCount] = boardColumn;
                    blockY[blockCount] = pieceRow - 1;
                    blockColor[blockCount++] = tempColor;
                }
                int belowLeft = cellGrid2[boardColumn][pieceRow + 1][0];
                int belowRight = cellGrid2[boardColumn + 1][pieceRow + 1][0];
                if (belowLeft <= 0 && belowRight <= 0) {
                    pieceRow++;
                    if (!dioxin) {
                        countdown++;
                        // countdown cycles 0..channelCount-1 while the piece falls, and scenery 0
                        // clears colour countdown+1. channelCount must not be 0, because % by zero
                        // throws ArithmeticException.
                        countdown = countdown % channelCount;
                    }
                } else if (belowLeft != 14 && belowRight != 14) {
                    currentDrops = applyPieceEffect(currentDrops, belowLeft, belowRight);
                    frameCounter = 0;
                    if (comboMode) {
                        if (nextState != 16) {
                            nextState = 10;
                        }
                    } else if (nextState != 13) {
                        animTick = 0;
                        nextState = 4;
                    }
                    break;
                } else {
                    // 遇到14号块时横向滑开
                    int shiftDir = (belowRight == 14) ? -1 : 1;
                    while (belowLeft == 14 || belowRight == 14) {
                        boardColumn += shiftDir;
                        belowLeft = cellGrid2[boardColumn][pieceRow + 1][0];
                        belowRight = cellGrid2[boardColumn + 1][pieceRow + 1][0];
                    }
                }
            }
        }
        return currentDrops;
    }

    private int applyPieceEffect(int currentDrops, int belowLeft, int belowRight) {
        switch (scenery) {
            case 0:
                for (currentDrops = blockCount; --currentDrops >= 0;) {
                    if (blockColor[currentDrops] == countdown + 1) {
                        blockColor[currentDrops] = -1;
                    }
                }
                break;
            case 1:
                pieceRow++;
                frameCounter = 0;
                nextState = 13;
                break;
            case 2:
                // When both cells below are above 12, the effect is skipped and the piece still
                // lands.
                if (belowLeft > 12 && belowRight > 12) {
                    break;
                }
                int centerCol = boardColumn;
                int centerRow = pieceRow + 1;
                // The centre column is shifted so (column + row) is odd. The cleared area then
                // lines up with the staggered two-cell blocks.
                if ((centerCol + centerRow & 1) == 0) {
                    centerCol--;
                }
                for (int j = -1; j <= 1; j++) {
                    int cellRow = centerRow + j;
                    if (cellRow < 0 || cellRow >= GameConfig.boardRows) {
                        continue;
                    }
                    // The centre row spans 6 columns (centerCol-3 .. centerCol+2), and the rows
                    // above and below span 8. Only colours 1..12 are affected.
                    int span = ((j >= 0) ? j : -j) + 3;
                    for (int cellCol = centerCol - span; cellCol < centerCol + span; cellCol++) {
                        if (cellCol < 0 || cellCol >= GameConfig.boardCols || cellGrid2[cellCol][cellRow][0] <= 0 || cellGrid2[cellCol][cellRow][0] > 12) {
                            continue;
                        }
                        cellGrid2[cellCol][cellRow][0] = -1;
                    }
                }
                for (currentDrops = blockCount; --currentDrops >= 0;) {
                    if (cellGrid2[blockX2[currentDrops]][blockY[currentDrops]][0] < 0) {
                        blockColor[currentDrops] = -1;
                    }
                }
                break;
            case 3:
                if (belowLeft > 12 && belowRight > 12) {
                    break;
                }
                
                MusicPlayer.requestTrack(0);
                
                centerCol = boardColumn;
                centerRow = pieceRow + 1;
                if ((centerCol + centerRow & 1) == 0) {
                    centerCol--;
                }
                for (int j = -1; j <= 1; j++) {
                    int cellRow = centerRow + j;
                    if (cellRow < 0 || cellRow >= GameConfig.boardRows) {
                        continue;
                    }
                    int span = ((j >= 0) ? j : -j) + 3;
                    for (int cellCol = centerCol - span; cellCol < centerCol + span; cellCol++) {
                        if (cellCol < 0 || cellCol >= GameConfig.boardCols || cellGrid2[cellCol][cellRow][0] <= 0 || cellGrid2[cellCol][cellRow][0] > 12) {
                            continue;
                        }
                        // Cells are recoloured to 7 rather than cleared, and blocks standing on
                        // those cells take colour 7 to match.
                        cellGrid2[cellCol][cellRow][0] = 7;
                    }
                }
                for (currentDrops = blockCount; --currentDrops >= 0;) {
                    if (cellGrid2[blockX2[currentDrops]][blockY[currentDrops]][0] == 7) {
                        blockColor[currentDrops] = 7;
                    }
                }
                break;
            case 4:
                if (belowLeft > 12 && belowRight > 12) {
                    break;
                }
                frameCounter = 0;
                nextState = 16;
                break;
            default:
                break;
        }
        return currentDrops;
    }

    private void handleSideMove() {
        if (shown && (scenery == 0 || scenery == 1 || scenery == 2)) {
            switch (keyCode) {
                case -3:
                case 52:
                    // A side move checks both cells the piece would enter, in its row and the row
                    // above.
                    if (cellGrid2[boardColumn - 3][pieceRow - 1][0] == 0
                            && cellGrid2[boardColumn - 2][pieceRow - 1][0] == 0
                            && cellGrid2[boardColumn - 3][pieceRow][0] == 0
                            && cellGrid2[boardColumn - 2][pieceRow][0] == 0) {
                        boardColumn -= 2;
                    }
                    shown = false;
                    break;
                case -4:
                case 54:
                    if (cellGrid2[boardColumn + 1][pieceRow - 1][0] == 0
                            && cellGrid2[boardColumn + 2][pieceRow - 1][0] == 0
                            && cellGrid2[boardColumn + 1][pieceRow][0] == 0
                            && cellGrid2[boardColumn + 2][pieceRow][0] == 0) {
                        boardColumn += 2;
                    }
                    shown = false;
                    break;
                case -2:
                case 56:
                    // dioxin stops countdown from cycling in dropPiece; shown is not cleared here.
                    dioxin = true;
                    break;
            }
        }
    }

    private void spawnNextPiece() {
        dioxin = false;
        pieceRow = 2;
        scenery = 3 + randomInt(3);
        
        nextState = 12;
    }

    private void resetGame() {
        countdown = 0;
        dioxin = false;
        // The piece covers boardColumn and boardColumn + 1, so starting one left of centre puts it
        // across the middle.
        boardColumn = GameConfig.centerColumn - 1;
        pieceRow = 2;
        scenery = randomInt(3);
        MusicPlayer.requestTrack(13);
        frameCounter = 0;
        nextState = 12;
    }

    private int removeDeadBlocks(int currentDrops) {
        // Waits five ticks before removing, so the -1 marks stay visible; animTick still counts up
        // on each call.
        if (animTick++ < 5) {
            return currentDrops;
        }
        centerX = 0;
        centerY = 0;
        int removed = 0;
        clearedCount2 = 0;
        // Removal swaps the last block into the freed slot. Counting down means that last block
        // has already been checked and is live, so every block is examined once.
        for (currentDrops = blockCount; --currentDrops >= 0;) {
            int x = blockX2[currentDrops], y = blockY[currentDrops];
            if (blockColor[currentDrops] < 0) {
                centerX += x;
                centerY += y;
                ++removed;
                cellGrid2[x][y][0] = 0;
                cellGrid2[x + 1][y][0] = 0;
                // 用最后一个块填补空位
                --blockCount;
                int x2 = blockX2[blockCount], y2 = blockY[blockCount];
                blockX2[currentDrops] = x2;
                blockY[currentDrops] = y2;
                // The colour is reread from the grid with & 0xFF so the moved block drops any -1
                // mark left in its old slot.
                blockColor[currentDrops] = cellGrid2[x2][y2][0] & 0xFF;
                ++clearedCount2;
                if (scoreModeOn) {
                    switch (scoreMode) {
                        case 0:
                            --blocksLeft;
                            break;
                        case 1:
                            // In scoreMode 1, blocksLeft only falls while clearedCells from the
                            // last match remain.
                            if (clearedCells > 0) {
                                --clearedCells;
                                --blocksLeft;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    --blocksLeft;
                }
                MusicPlayer.requestTrack(14);
            }
        }
        if (removed > 0) {
            // The centre is the average grid cell of the removed blocks, converted to pixels.
            // Blocks at x 2 and 4 give 3*cellWidth + cellWidth + boardLeft.
            centerX /= removed;
            centerY /= removed;
            centerX *= GameConfig.cellWidth;
            centerY *= GameConfig.cellHeight;
            centerX += GameConfig.cellWidth + GameConfig.boardLeft;
            centerY += GameConfig.cellOffsetY + GameConfig.boardTop;
            baseFlash = 30;
        }
        // Removing n blocks adds 500*(n-3); five removed gives 1000. Below three removals the
        // addition is negative, and only totalScore guards against that.
        comboLevel = clearedCount2 - 3;
        int addition = 500 * comboLevel;
        if (addition > 0) {
            totalScore += addition;
        }
        if (score > 0) {
            score -= addition;
        }
        nextState = 2;
        return currentDrops;
    }

    private void showClearEffect() {
        if ((frameCounter & 1) == 0) {
            // Frame 0 marks the last block without dropping it; each later even frame drops one
            // block and marks the next.
            if (frameCounter != 0 && blockCount > 0) {
                --blockCount;
            }
            if (blockCount > 0) {
                blockColor[blockCount - 1] = -1;
                totalScore += 50;
                // Effect slots form a ring of ten, one per even frame. frameCounter 24 uses slot
                // 2.
                int effectIndex = (frameCounter >> 1) % 10;
                effectX[effectIndex] = GameConfig.cellWidth * blockX2[blockCount - 1] + GameConfig.boardLeft;
                effectY[effectIndex] = GameConfig.cellHeight * blockY[blockCount - 1] + GameConfig.boardTop - 15;
                comboCounts[effectIndex] = 10;
            }
        }
    }

    private int markMatches(int currentDrops) {
        for (; --currentDrops >= 0;) {
            int x = blockX2[currentDrops], y = blockY[currentDrops];
            // x + 1 is also written, so x must stop one short of boardCols.
            if (x < 0 || x >= GameConfig.boardCols - 1 || y < 0 || y >= GameConfig.boardRows) {
                continue;
            }
            int currentType = cellGrid2[x][y][0] & 0xFF;
            if ((currentType & 15) > 6) {
                continue;// 该位置没有普通颜色的块
            }
            final int FEROX_TYPE = 10;
            // The high nibble is a tag that scanMatches sets to 11 for groups of three or fewer.
            // (tag - 1) < 10 turns the cell into -1 for clearing. An untagged colour has tag 0,
            // and -1 < 10, so it is cleared. 0xB3 gives 11 - 1 = 10, so it keeps colour 3.
            int typeMark = (currentType >> 4) - 1 < FEROX_TYPE ? -1 : currentType & 15;
            cellGrid2[x][y][0] = typeMark;
            cellGrid2[x + 1][y][0] = typeMark;
            blockColor[currentDrops] = typeMark;
        }
        if (clearedCount > 0) {
            int pix = clearedCount;
            clearedCells = 0;
            while (--pix >= 0) {
                int x = cx[pix], y = cy[pix];
                if (x < 0 || x >= GameConfig.boardCols - 1 || y < 0 || y >= GameConfig.boardRows) {
                    continue;
                }
                if (cellGrid2[x][y][0] == -1) {
                    // The cx/cy list may hold the same cell twice; an already cleared cell is not
                    // counted again.
                    continue;// 防止重复计数
                }
                cellGrid2[x][y][0] = -1;
                cellGrid2[x + 1][y][0] = -1;
                ++clearedCells;
            }
            
            for (pix = blockCount; --pix >= 0;) {
                int x = blockX2[pix], y = blockY[pix];
                if (x < 0 || x >= GameConfig.boardCols - 1 || y < 0 || y >= GameConfig.boardRows) {
                    continue;
                }
                if (cellGrid2[x][y][0] < 0) {
                    blockColor[pix] = -1;
                }
            }

            if (!scoreModeOn) {
                pawkier = true;
            }
        }
        // Resets the per-block move kinds that placeBlock fills in for the next settling pass.
        for (currentDrops = blockCount; --currentDrops >= 0;) {
            gonna[currentDrops] = 0;
        }
        return currentDrops;
    }

    private void scanMatches(int currentDrops) {
        // 扫描所有的块，并标记需要消掉的块
        for (; --currentDrops >= 0;) {
            int x = blockX2[currentDrops], y = blockY[currentDrops];
            if (x < 0 || x >= GameConfig.boardCols || y < 0 || y >= GameConfig.boardRows) {
                continue;
            }
            int type = cellGrid2[x][y][0] & 0xFF;
            if (type > 6) {
                continue;// 该位置没有普通颜色的块
            }
            groupSize = 0;
            currentType = type;
            int oriCnt = clearedCount;
            floodFill(x, y);
            // floodFill fills groupSize; a group needs at least four cells to count. In scoreMode
            // 2 only groups of targetColor count down blocksLeft.
            if (groupSize > 3 && scoreModeOn && scoreMode == 2 && currentType == targetColor) {
                blocksLeft -= groupSize;
            }
            if (groupSize > 3) {// 超过3个连续的块表示有消除
                ++matchGroups;
            } else {
                // Restoring clearedCount discards the cells floodFill recorded for a group too
                // small to clear. foundCells has three rows, which fits because this branch only
                // runs when groupSize is at most 3.
                clearedCount = oriCnt;
                for (int i = groupSize; --i >= 0;) {
                    int cw = foundCells[i][0], ch = foundCells[i][1];
                    if (cw < 0 || cw >= GameConfig.boardCols || ch < 0 || ch >= GameConfig.boardRows) {
                        continue;
                    }
                    int colori = cellGrid2[cw][ch][0] & 0xF;
                    // The low nibble keeps the colour and the high nibble gets 11. The value is
                    // then above 6, so later scans in this pass skip the cell, and markMatches
                    // keeps it.
                    cellGrid2[cw][ch][0] = colori | (11 << 4);
                }
            }
        }
    }

    /**
     * Tries straight down (5), then down-left (1), then down-right (2). Only when (x1 + y1) is
     * even does it try a one-cell slide left (3) or right (4). Cells that receive the block get
     * [1] = 4. The grid must hold x1-1, x1+2 and y1+1.
     */
    private int placeBlock(int index, int moved) {
        int moveType = 0;
        int x1 = blockX2[index];
        int y1 = blockY[index];
        int color = blockColor[index];
        if (cellGrid2[x1][y1 + 1][0] == 0 && cellGrid2[x1 + 1][y1 + 1][0] == 0) {
            cellGrid2[x1][y1][0] = 0;
            cellGrid2[x1 + 1][y1][0] = 0;
            cellGrid2[x1][y1 + 1][0] = color;
            cellGrid2[x1 + 1][y1 + 1][0] = color;
            cellGrid2[x1][y1 + 1][1] = 4;
            cellGrid2[x1 + 1][y1 + 1][1] = 4;
            ++moved;
            moveType = 5;
        } else if (cellGrid2[x1 - 1][y1 + 1][0] == 0 && cellGrid2[x1][y1 + 1][0] == 0) {
            cellGrid2[x1][y1][0] = 0;
            cellGrid2[x1 + 1][y1][0] = 0;
            cellGrid2[x1 - 1][y1 + 1][0] = color;
            cellGrid2[x1][y1 + 1][0] = color;
            cellGrid2[x1 - 1][y1 + 1][1] = 4;
            cellGrid2[x1][y1 + 1][1] = 4;
            ++moved;
            moveType = 1;
        } else if (cellGrid2[x1 + 1][y1 + 1][0] == 0 && cellGrid2[x1 + 2][y1 + 1][0] == 0) {
            cellGrid2[x1][y1][0] = 0;
            cellGrid2[x1 + 1][y1][0] = 0;
            cellGrid2[x1 + 1][y1 + 1][0] = color;
            cellGrid2[x1 + 2][y1 + 1][0] = color;
            cellGrid2[x1 + 1][y1 + 1][1] = 4;
            cellGrid2[x1 + 2][y1 + 1][1] = 4;
            ++moved;
            moveType = 2;
        } else if (((x1 + y1) & 1) == 0 && cellGrid2[x1 - 1][y1][0] == 0) {
            cellGrid2[x1 + 1][y1][0] = 0;
            cellGrid2[x1 - 1][y1][0] = color;
            cellGrid2[x1 - 1][y1][1] = 4;
            ++moved;
            moveType = 3;
        } else if (((x1 + y1) & 1) == 0 && cellGrid2[x1 + 2][y1][0] == 0) {
            cellGrid2[x1][y1][0] = 0;
            cellGrid2[x1 + 2][y1][0] = color;
            cellGrid2[x1 + 2][y1][1] = 4;
            ++moved;
            moveType = 4;
        }
        gonna[index] = moveType;
        return moved;
    }

    /**
     * Replays each block's recorded move from placeBlock on its coordinates, from index through
     * blockCount-1. A stepsLeft of 0 ends the pass and switches to state 3.
     */
    private void moveBlocks(int index) {
        while (true) {
            int type = gonna[index];
            switch (type) {
                case 5:
                    ++blockY[index];
                    break;
                case 2:
                    ++blockX2[index];
                    ++blockY[index];
                    MusicPlayer.requestTrack(9);
                    break;
                case 1:
                    --blockX2[index];
                    ++blockY[index];
                    MusicPlayer.requestTrack(9);
                    break;
                case 4:
                    ++blockX2[index];
                    break;
                case 3:
                    --blockX2[index];
                    break;
            }
            if (stepsLeft == 0) {
                nextState = 3;
                MusicPlayer.stopSpecial();
                break;
            }
            ++index;
            if (index >= blockCount) {
                break;
            }
        }
    }

    private boolean checkLanding(boolean landed) {
        int index = pieceStart;// 检查落地
        // The loop body always runs once, so pieceStart must be below blockCount.
        do {
            int x = blockX2[index];
            // blockY is in half rows here, so it is shifted down one bit before indexing the grid.
            int y = blockY[index] >> 1;
            if (cellGrid2[x][y + 1][0] > 0
                    || cellGrid2[x + 1][y + 1][0] > 0) {
                landed = true;
                break;
            }
            ++index;
        } while (index < blockCount);
        if (!landed) {
            fallAccumWhole += fallRateWhole;
            fallAccumFrac += fallRateFrac;
            if (fallAccumFrac >= 256) {
                fallAccumWhole += 1;
                fallAccumFrac -= 256;
            }
            if (fallAccumWhole >= GameConfig.cellHeight) {
                landed = true;
                fallAccumWhole -= GameConfig.cellHeight;
            }
        }
        return landed;
    }

    private int tryShift(int index) {
        // 移动左右位置或旋转
        if (shown && !dioxin) {
            boolean s1 = true;
            switch (keyCode) {
                case 50:
                case -1:
                    // 判定是否可旋转
                    for (index = blockCount; --index >= pieceStart;) {
                        int vd = index - pieceStart;
                        // This is the position after a quarter turn, (a0, a1) to (-a1, a0). For
                        // example (1, 0) becomes (0, 1), then (-1, 0). All blocks must fit before
                        // any of them moves.
                        int ofx = boardColumn - alpha[vd][1];
                        int ofy = pieceRow + alpha[vd][0];
                        if (ofx < 0 || ofx >= GameConfig.boardCols || ofy < 0 || ofy >= GameConfig.maxRows) {
                            s1 = false;
                            break;
                        } else if (cellGrid2[ofx][ofy >> 1][0] > 0
                                || cellGrid2[ofx + 1][ofy >> 1][0] > 0) {
                            s1 = false;
                            break;
                        }
                    }
                    if (s1) {
                        for (index = blockCount; --index >= pieceStart;) {
                            int vd = index - pieceStart;
                            int rx = alpha[vd][0];
                            alpha[vd][0] = -alpha[vd][1];
                            alpha[vd][1] = rx;
                            blockX2[index] = boardColumn + alpha[vd][0];
                            blockY[index] = pieceRow + alpha[vd][1];
                        }
                    }
                    break;
                case 52:
                case -3:
                    for (index = blockCount; --index >= pieceStart;) {
                        // Moves are two cells, one block width; the checked cells are the two
                        // beside the block on that side.
                        if (cellGrid2[blockX2[index] - 2][blockY[index] >> 1][0] > 0
                                || cellGrid2[blockX2[index] - 1][blockY[index] >> 1][0] > 0) {
                            s1 = false;
                            break;
                        }
                    }
                    if (s1) {
                        for (index = blockCount; --index >= pieceStart;) {
                            blockX2[index] -= 2;
                        }
                        boardColumn -= 2;
                    }
                    break;
                case -4:
                case 54:
                    for (index = blockCount; --index >= pieceStart;) {
                        if (cellGrid2[blockX2[index] + 2][blockY[index] >> 1][0] > 0
                                || cellGrid2[blockX2[index] + 3][blockY[index] >> 1][0] > 0) {
                            s1 = false;
                            break;
                        }
                    }
                    if (s1) {
                        for (index = blockCount; --index >= pieceStart;) {
                            blockX2[index] += 2;
                        }
                        boardColumn += 2;
                    }
                    break;
                case 56:
                case -2:
                    dioxin = true;
                    break;
                default:
                    break;
            }
            // Any key press is used up, even a blocked move.
            shown = false;
        }
        return index;
    }
}
