import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable{
	public static int gameState = 0;
	public static boolean bonusFlag2 = false;
	public static boolean clearFlag = false;
	public static boolean diagonalBonus = false;
	public static int scorePopupTimer = 0;
	public static int baseSpeed = 0;
	public static int matchColumn = 0;
	public static int matchRow = 0;
	public static int[] blockX = new int[Config.maxItems];
	public static int[] itemY = new int[Config.maxItems];
	public static int[] frameIndex = new int[Config.maxItems];
	public static int[] itemImageIndex = new int[Config.maxItems];
	public static int[] itemType = new int[Config.maxItems];
	public static int[] angles = new int[Config.maxItems];
	public static int[] lifetimes = new int[Config.maxItems];
	public static int blockCount2 = 0;
	public static int[][] cellFrame = new int[Config.rows][Config.columns];
	public static int[][] cellFlags = new int[Config.rows][Config.columns];
	public static int[][] cellState = new int[Config.rows][Config.columns];
	public static Image digitImage;
	public static int backgroundX = Config.backgroundStartX;
	public static int backgroundY = Config.backgroundStartY;
	public static boolean lastDir = false;
	public static boolean gameOver = false;
	public static int selectedIndex = -1;
	public static int comboTimer = 0;
	public static int gameTimer = 0;
	public static int bottomY = Config.bottomStartY;
	public static int gameMode = 0;
	public static int matchPoints = 0;
	public static int bonusTotal = 0;
	public static int levelStartBonus = 0;
	public static int comboCount = 0;
	public static int clearedCount = 0;
	public static int barWidth = 0;
	public static int dropsLeft = 5;
	public static int bonusCounter = 0;
	public static int chainState = 0;
	public static int animPhase = 0;
	public static int[][] cellScore = new int[Config.rows][Config.columns];
	public static int currentFrame;
	public static boolean canMove = false;
	public static boolean animating2 = false;
	public static long lastTick = 0L;
	public static Graphics graphics;

	// Cell flag 1 is a normal piece, flag 2 matches any color.
	public boolean matchAt(int col, int row) {
		int vCount = 0;
		int lastRow = row;
		int firstRow = row;
		boolean matched = false;
		boolean vHasColor = true;
		// Any exception, including an index past the board edge, ends the whole check at once and
		// returns what was matched so far; directions not yet reached are not checked.
		try {
			// Vertical line
			boolean vRetry = false;
			// A wildcard takes its vertical color from the piece above, or else from the piece
			// below; with neither, it starts no vertical run.
			int colorValue = cellFrame[row][col];
			if (cellFlags[row][col] == 2) {
				if (row > 0 && (cellFlags[row - 1][col] == 1 || cellFlags[row - 1][col] == 2)) {
					// The retry reads row + 1, so it is only enabled when that row exists.
					if (row < Config.rows - 1) {
						vRetry = true;
					}
					colorValue = cellFrame[row - 1][col];
				} else if (cellFlags[row + 1][col] != 1 && cellFlags[row + 1][col] != 2) {
					vHasColor = false;
				} else {
					colorValue = cellFrame[row + 1][col];
				}
			}
			if (vHasColor) {
				// A wildcard cell extends the run whatever its frame, while a normal cell must
				// match the chosen color. The start cell is counted once, by the second loop.
				for (int i = row + 1; i < Config.rows && (cellFrame[i][col] == colorValue && cellFlags[i][col] == 1 || cellFlags[i][col] == 2); i++) {
					vCount++;
					lastRow = i;
				}
				for (int i = row; i >= 0 && (cellFrame[i][col] == colorValue && cellFlags[i][col] == 1 || cellFlags[i][col] == 2); i--) {
					vCount++;
					firstRow = i;
				}
				// When the color above gives fewer than three, the column is recounted with the
				// color below, so a wildcard between two colors can complete either one.
				if (cellFlags[row][col] == 2 && vCount < 3 && vRetry) {
					vCount = 0;
					int otherColor = cellFrame[row + 1][col];
					for (int i = row + 1; i < Config.rows && (cellFrame[i][col] == otherColor && cellFlags[i][col] == 1 || cellFlags[i][col] == 2); i++) {
						vCount++;
						lastRow = i;
					}
					for (int i = row; i >= 0 && (cellFrame[i][col] == otherColor && cellFlags[i][col] == 1 || cellFlags[i][col] == 2); i--) {
						vCount++;
						firstRow = i;
					}
				}
				if (vCount >= 3) {
					matchColumn = col;
					matchRow = lastRow + 1;
					for (int i = lastRow; i >= firstRow; i--) {
						cellState[i][col] = 6;
						cellScore[i][col] = 0;
					}
					// A vertical run of exactly 3 scores 100, a run as long as Config.columns
					// scores 500, and any other length scores 1000.
					if (vCount == 3)
						matchPoints = 100;
					else if (vCount == Config.columns)
						matchPoints = 500;
					else
						matchPoints = 1000;
					if (gameMode == 4)
						clearFlag = true;
					scorePopupTimer = 10;
					// Each completed line adds to baseSpeed and bonusTotal, but overwrites
					// matchPoints, comboCount and chainState, so after several lines only the last
					// one's values remain.
					baseSpeed += matchPoints;
					// One more per piece beyond three: a run of 5 gives 3.
					comboCount = vCount - 3 + 1;
					bonusTotal += matchPoints;
					// Which modes set chainState to 1 instead of adding to clearedCount differs by
					// direction: 2 and 3 here, 1 and 2 for horizontal, 1 and 3 for the diagonal
					// scans below.
					if (gameMode != 2 && gameMode != 3) {
						chainState = 0;
						clearedCount += comboCount;
					} else {
						chainState = 1;
					}
					matched = true;
				}
			}

			// Horizontal line
			int hCount = 0;
			boolean hRetry = false;
			boolean hHasColor = true;
			int hColor = cellFrame[row][col];
			if (cellFlags[row][col] == 2) {
				// The right neighbor's color is tried first. hRetry needs col > 0, so the later
				// read of col - 1 stays on the board.
				if (col + 1 < Config.columns && (cellFlags[row][col + 1] == 1 || cellFlags[row][col + 1] == 2)) {
					if (col > 0) {
						hRetry = true;
					}
					hColor = cellFrame[row][col + 1];
				} else if (col > 0 && (cellFlags[row][col - 1] == 1 || cellFlags[row][col - 1] == 2)) {
					hColor = cellFrame[row][col - 1];
				} else {
					hHasColor = false;
				}
			}
			int firstCol = col;
			int lastCol = col;
			if (hHasColor) {
				for (int i = col; i >= 0 && (cellFrame[row][i] == hColor && cellFlags[row][i] == 1 || cellFlags[row][i] == 2); i--) {
					hCount++;
					firstCol = i;
				}
				for (int i = col + 1; i < Config.columns && (cellFrame[row][i] == hColor && cellFlags[row][i] == 1 || cellFlags[row][i] == 2); i++) {
					hCount++;
					lastCol = i;
				}
				// With pieces on both sides, a run in the right neighbor's color is scored here,
				// then the row is recounted in the left neighbor's color and may score again
				// below.
				if (cellFlags[row][col] == 2 && hRetry) {
					if (hCount >= 3) {
						matchColumn = firstCol + 1;
						matchRow = row;
						for (int i = firstCol; i <= lastCol; i++) {
							cellState[row][i] = 6;
							cellScore[row][i] = 0;
						}
						if (hCount == 3)
							matchPoints = 500;
						else if (hCount == Config.columns)
							matchPoints = 5000;
						else
							matchPoints = 2500;
						if (gameMode == 4)
							bonusFlag2 = true;
						comboCount = hCount - 3 + 1;
						bonusTotal += matchPoints;
						scorePopupTimer = 10;
						baseSpeed += matchPoints;
						if (gameMode != 1 && gameMode != 2) {
							chainState = 0;
							clearedCount += comboCount;
						} else {
							chainState = 1;
						}
						matched = true;
					}
					hCount = 0;
					firstCol = col;
					lastCol = col;
					int otherColor = cellFrame[row][col - 1];
					for (int i = col; i >= 0 && (cellFrame[row][i] == otherColor && cellFlags[row][i] == 1 || cellFlags[row][i] == 2); i--) {
						hCount++;
						firstCol = i;
					}
					for (int i = col + 1; i < Config.columns
							&& (cellFrame[row][i] == otherColor && cellFlags[row][i] == 1 || cellFlags[row][i] == 2); i++) {
						hCount++;
						lastCol = i;
					}
				}
				// matchColumn is one past the leftmost cell. Horizontal runs score 500 for 3, 5000
				// for a full row and 2500 otherwise.
				if (hCount >= 3) {
					matchColumn = firstCol + 1;
					matchRow = row;
					for (int i = firstCol; i <= lastCol; i++) {
						cellState[row][i] = 6;
						cellScore[row][i] = 0;
					}
					if (hCount == 3)
						matchPoints = 500;
					else if (hCount == Config.columns)
						matchPoints = 5000;
					else
						matchPoints = 2500;
					if (gameMode == 4)
						bonusFlag2 = true;
					comboCount = hCount - 3 + 1;
					bonusTotal += matchPoints;
					scorePopupTimer = 10;
					baseSpeed += matchPoints;
					if (gameMode != 1 && gameMode != 2) {
						chainState = 0;
						clearedCount += comboCount;
					} else {
						chainState = 1;
					}
					matched = true;
				}
			}

			// Diagonal line, top-left to bottom-right
			int dCount = 0;
			boolean dRetry = false;
			boolean dHasColor = true;
			int dColor = cellFrame[row][col];
			if (cellFlags[row][col] == 2) {
				if (col + 1 < Config.columns && row + 1 < Config.rows && (cellFlags[row + 1][col + 1] == 1 || cellFlags[row + 1][col + 1] == 2)) {
					if (col > 0 || row > 0) {
						dRetry = true;
					}
					dColor = cellFrame[row + 1][col + 1];
				} else if (col > 0 && row > 0 && (cellFlags[row - 1][col - 1] == 1 || cellFlags[row - 1][col - 1] == 2)) {
					dColor = cellFrame[row - 1][col - 1];
				} else {
					dHasColor = false;
				}
			}
			if (dHasColor) {
				int dFirstCol = col;
				int dLastCol = col;
				int dFirstRow = row;
				int dLastRow = row;
				for (int j = row, i = col; j >= 0 && i >= 0
						&& (cellFrame[j][i] == dColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j--, i--) {
					dCount++;
					dFirstCol = i;
					dFirstRow = j;
				}
				for (int j = row + 1, i = col + 1; j < Config.rows && i < Config.columns
						&& (cellFrame[j][i] == dColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j++, i++) {
					dCount++;
					dLastCol = i;
					dLastRow = j;
				}
				if (cellFlags[row][col] == 2 && dCount < 3 && dRetry) {
					if (dCount >= 3) {
						matchColumn = dFirstCol + 1;
						matchRow = row;
						for (int i = dFirstCol; i <= dLastCol; i++) {
							cellState[row][i] = 6;
							cellScore[row][i] = 0;
						}
						if (dCount == 3)
							matchPoints = 1000;
						else if (dCount == Config.columns)
							matchPoints = 7500;
						else
							matchPoints = 5000;
						if (gameMode == 4)
							diagonalBonus = true;
						comboCount = dCount - 3 + 1;
						bonusTotal += matchPoints;
						scorePopupTimer = 10;
						baseSpeed += matchPoints;
						if (gameMode != 1 && gameMode != 2) {
							chainState = 0;
							clearedCount += comboCount;
						} else {
							chainState = 1;
						}
						matched = true;
					}
					dFirstCol = col;
					dLastCol = col;
					dCount = 0;
					int otherColor = cellFlags[row + 1][col + 1];
					for (int j = row, i = col; j >= 0 && i >= 0
							&& (cellFrame[j][i] == otherColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j--, i--) {
						dCount++;
						dFirstCol = i;
						dFirstRow = j;
					}
					for (int j = row + 1, i = col + 1; j < Config.rows && i < Config.columns
							&& (cellFrame[j][i] == otherColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j++, i++) {
						dCount++;
						dLastCol = i;
						dLastRow = j;
					}
				}
				// matchColumn and matchRow are one past the upper-left end of the run.
				if (dCount >= 3) {
					matchColumn = dFirstCol + 1;
					matchRow = dFirstRow + 1;
					for (int j = dFirstRow, i = dFirstCol; j <= dLastRow && i <= dLastCol; j++, i++) {
						cellState[j][i] = 6;
						cellScore[j][i] = 0;
					}
					if (dCount == 3)
						matchPoints = 1000;
					else if (dCount == Config.columns)
						matchPoints = 7500;
					else
						matchPoints = 5000;
					if (gameMode == 4)
						diagonalBonus = true;
					comboCount = dCount - 3 + 1;
					bonusTotal += matchPoints;
					scorePopupTimer = 10;
					baseSpeed += matchPoints;
					if (gameMode != 1 && gameMode != 3) {
						chainState = 0;
						clearedCount += comboCount;
					} else {
						chainState = 1;
					}
					matched = true;
				}
			}

			// Diagonal line, bottom-left to top-right
			int aCount = 0;
			boolean aHasColor = true;
			int aColor = cellFrame[row][col];
			if (cellFlags[row][col] == 2) {
				if (col > 0 && row < Config.rows - 1 && (cellFlags[row + 1][col - 1] == 1 || cellFlags[row + 1][col - 1] == 2)) {
					aColor = cellFrame[row + 1][col - 1];
				} else if (row > 0 && col < Config.columns - 1 && (cellFlags[row - 1][col + 1] == 1 || cellFlags[row - 1][col + 1] == 2)) {
					aColor = cellFrame[row - 1][col + 1];
				} else {
					aHasColor = false;
				}
			}
			if (aHasColor) {
				int aFirstCol = col;
				int aLastCol = col;
				int aBottomRow = row;
				int aTopRow = row;
				// This scan walks up and right from the start cell and counts it; the next one
				// walks down and left.
				for (int j = row, i = col; j >= 0 && i < Config.columns
						&& (cellFrame[j][i] == aColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j--, i++) {
					aCount++;
					aLastCol = i;
					aTopRow = j;
				}
				for (int j = row + 1, i = col - 1; j < Config.rows && i >= 0
						&& (cellFrame[j][i] == aColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j++, i--) {
					aCount++;
					aFirstCol = i;
					aBottomRow = j;
				}
				if (cellFlags[row][col] == 2 && col + 1 < Config.columns && row - 1 >= 0 && aCount < 3) {
					if (aCount >= 3) {
						matchColumn = aFirstCol + 1;
						matchRow = row;
						for (int i = aFirstCol; i <= aLastCol; i++) {
							cellState[row][i] = 6;
							cellScore[row][i] = 0;
						}
						if (aCount == 3)
							matchPoints = 1000;
						else if (aCount == Config.columns)
							matchPoints = 7500;
						else
							matchPoints = 5000;
						if (gameMode == 4)
							diagonalBonus = true;
						comboCount = aCount - 3 + 1;
						bonusTotal += matchPoints;
						scorePopupTimer = 10;
						baseSpeed += matchPoints;
						if (gameMode != 1 && gameMode != 2) {
							chainState = 0;
							clearedCount += comboCount;
						} else {
							chainState = 1;
						}
						matched = true;
					}
					aCount = 0;
					int otherColor = cellFlags[row - 1][col + 1];
					aFirstCol = col;
					aLastCol = col;
					aBottomRow = row;
					aTopRow = row;
					for (int j = row, i = col; j >= 0 && i < Config.columns
							&& (cellFrame[j][i] == otherColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j--, i++) {
						aCount++;
						aLastCol = i;
						aTopRow = j;
					}
					for (int j = row + 1, i = col - 1; j < Config.rows && i >= 0
							&& (cellFrame[j][i] == otherColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j++, i--) {
						aCount++;
						aFirstCol = i;
						aBottomRow = j;
					}
				}
				if (aCount >= 3) {
					matchColumn = aFirstCol + 1;
					matchRow = aBottomRow + 1;
					// Marks from the bottom-left end up to the top-right end.
					for (int j = aBottomRow, i = aFirstCol; j >= aTopRow && i <= aLastCol; j--, i++) {
						cellState[j][i] = 6;
						cellScore[j][i] = 0;
					}
					if (aCount == 3)
						matchPoints = 1000;
					else if (aCount == Config.columns)
						matchPoints = 7500;
					else
						matchPoints = 5000;
					if (gameMode == 4)
						diagonalBonus = true;
					comboCount = aCount - 3 + 1;
					bonusTotal += matchPoints;
					scorePopupTimer = 10;
					baseSpeed += matchPoints;
					if (gameMode != 1 && gameMode != 3) {
						chainState = 0;
						clearedCount += comboCount;
					} else {
						chainState = 1;
					}
					matched = true;
				}
			}
		} catch (Exception e) {
		}
		return matched;
	}

	/**
	 * Empties every item slot and board cell for a new round. bonusTotal is kept, and
	 * levelStartBonus records its value at this point.
	 */
	public void resetBoard() {
		for (int i = 0; i < Config.maxItems; i++) {
			blockX[i] = -1;
			itemY[i] = -1;
			itemImageIndex[i] = -1;
			angles[i] = -1;
			itemType[i] = -1;
			lifetimes[i] = 0;
			frameIndex[i] = 0;
		}
		gameTimer = 0;
		blockCount2 = 0;
		currentFrame = 0;
		for (int r = 0; r < Config.rows; r++) {
			for (int c = 0; c < Config.columns; c++) {
				cellFrame[r][c] = 0;
				cellState[r][c] = -1;
				cellFlags[r][c] = 0;
				cellScore[r][c] = 0;
			}
		}
		backgroundX = Config.backgroundStartX;
		backgroundY = Config.backgroundStartY;
		lastDir = false;
		gameOver = false;
		comboTimer = 0;
		selectedIndex = -1;
		bottomY = Config.bottomStartY;
		comboCount = 0;
		clearedCount = 0;
		// Mode 5 starts barWidth at 100, every other mode at 5.
		if (gameMode != 5)
			barWidth = 5;
		else
			barWidth = 100;
		matchPoints = 0;
		levelStartBonus = bonusTotal;
		dropsLeft = 5;
		bonusCounter = 0;
		chainState = 0;
		animPhase = 0;
		canMove = false;
		animating2 = false;
	}

	// Draws the number centered on x, one digit at a time from the digit strip image.
	public void drawNumber(int number, int x, int y) {
		// Negative numbers are drawn as 0. The do-while loops give 0 one digit.
		if (number < 0)
			number = 0;
		int digits = 0;
		int rest = number;
		do {
			rest /= 10;
			digits++;
		} while (rest > 0);
		// Starts half the total width right of x and steps left per digit: with 305 and a width of
		// 8 the digits land at x+4, x-4 and x-12.
		int drawX = x + (Config.digitWidth * digits >> 1);
		do {
			drawX -= Config.digitWidth;
			int digit = number % 10;
			// Only one digit cell is visible; the strip is shifted left by digit × digitWidth so
			// that digit's glyph falls in the clip. The clip is left on the last digit when the
			// method returns.
			graphics.setClip(drawX, y, Config.digitWidth, Config.digitHeight);
			graphics.drawImage(digitImage,
					drawX - Config.digitWidth * digit, y, 0);
			number /= 10;
		} while (number > 0);
	}

	/**
	 * Fills exactly outArray.length entries. Each entry is an ignored length, a byte count, that
	 * many UTF-8 bytes, then 2 skipped bytes.
	 */
	public void loadStrings(String[] outArray, String resourcePath) {
		try {
			// A null array reads nothing. A missing resource gives a null stream, whose exception
			// is printed, leaving the array unchanged.
			if (outArray != null) {
				InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);
				// The first 3 bytes of the resource come before the first entry.
				inputStream.skip(3L);
				for (int i = 0; i < outArray.length; i++) {
					// The first length field of each entry is not used
					readLength(inputStream);
					byte[] bytes = new byte[readLength(inputStream)];
					inputStream.read(bytes);
					outArray[i] = new String(bytes, "UTF-8");
					inputStream.skip(2L);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Reads a length stored in one byte, or in two bytes when the first byte has its high bit set.
	public int readLength(InputStream stream) {
		try {
			byte[] data = new byte[1];
			stream.read(data);
			if (data[0] < 0) {
				data[0] &= 0x1F;
				int high = data[0] << 6;
				byte[] next = new byte[1];
				stream.read(next);
				next[0] &= 0x3F;
				return high + next[0];
			} else
				return data[0];
		} catch (IOException e) {
			// An IOException gives 0. At end of stream the byte stays 0, so 0 is returned too.
			return 0;
		}
	}
}
