import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Main canvas and game thread for every mode. All state is static and read by the rest of the
 * game; gameState picks the mode, nextState the step inside it, and state 15 or higher ends the
 * thread.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	public static int[] slotValues = new int[10];
	public static int[] effectX = new int[10];
	public static boolean bonusRound;
	public static boolean gameJustStarted = false;
	public static boolean playMoveSound;
	public static boolean isFinished = false;
	// Key codes of the cheat sequence: '*', '#', '1', '3'
	public static int[] cheatKeys = {42, 35, 49, 51};
	public static int codeIndex = 0;
	public static int codeValue = 0;
	public static int selectedLevel = 0;
	public static int animTick = 0;
	/**
	 * Rest position of the banner; the loop counts any larger value down by one per frame until it
	 * gets back here.
	 */
	public static int bannerOffset = -40;
	public static int extraCount = 0;
	public static int gridStep = 8;
	public static boolean suspended;
	/**
	 * Indexed [row][column], unlike board, which is [column][row].
	 */
	public static int[][] puzzleBoard = new int[9][9];
	public static boolean puzzleReset = true;
	public static boolean editorReset = true;
	public static int viewShift = 0;
	public static boolean altMoveMode = false;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int spawnTimer = 0;
	public static int scoreDisplay = 0;
	public static int moveCount = 0;
	public static int stepCount = 0;
	public static boolean turnToggle = false;
	public static int turnCount = 0;
	public static boolean jumpMove = false;
	public static boolean placeMode = false;
	public static boolean fastMode;
	public static int markerCount = 0;
	public static int pieceTotal = 0;
	public static int selectedX = -1;
	public static int selectedY = -1;
	public static int targetX = -1;
	public static int targetY = -1;
	public static boolean soundEnabled = true;
	public static boolean helpShown = false;
	public static int cellOffsetX = 16;
	public static Image spriteImage;
	public static Image backgroundImage;
	public static int cellSize = 8;
	public static int moveAnimFrame = 0;
	public static boolean selectionActive = false;
	public static boolean confirmShown = false;
	public static boolean saveRequested = false;
	public static int loadProgress = 0;
	public static int menuOffset = 0;
	/**
	 * One entry per save slot, sized from ScreenLayout.slotCount.
	 */
	public static int[] levelStates = new int[ScreenLayout.slotCount];
	public static Image tilesImage;
	public static Image boardImage;
	public static boolean leftHeld = false;
	public static boolean rightHeld = false;
	public static int scrollPos = 0;
	public static int loadCounter = 0;
	public static int menuIndex = 0;
	public static int pageIndex = 0;
	public static int shownValue = 0;
	public static int flashTimer = 0;
	public static int[][] tileMap = new int[ScreenLayout.tileMapRows][ScreenLayout.tileMapColumns];
	public static int selectionColor;
	public static boolean redrawAll = false;
	public static int[] columnWidths = {40, 35, 35, 35, 30};
	/**
	 * Indexed by settings[2], so that setting must stay in 0..2. Each is a per-quarter speed
	 * factor in 8.8 fixed point, turned into a fall rate in prepareLevel.
	 */
	public static short[] speedFactors = {585, 512, 683};
	public static boolean hintPending = true;
	public static boolean aborted = false;
	public static boolean messagePending;
	public static int penalty;
	public static int bonusCooldown;
	public static int messageMode;
	public static int dropStep;
	public static int lastAction;
	public static int trackedValue = 0;
	public static int dropDelay = 0;
	public static int previousState = -1;
	public static long previousFrameTime;
	public static long levelTime;
	public static long runTime;
	public static int savedMode = -1;
	public static int savedLevel = 0;
	public static int savedScore = 0;
	public static int savedRounds = 0;
	public static long bestNormalTime = 0L;
	public static long totalNormalTime = 0L;
	public static long bestBonusTime = 0L;
	public static long totalBonusTime = 0L;
	/**
	 * The table is split into thirds: the first third holds normal games, the second bonus-round
	 * games. With a count of 9, normal uses 0..2 and bonus uses 3..5.
	 */
	public static String[] highScoreNames = new String[ScreenLayout.highScoreCount];
	public static int[] highScores = new int[ScreenLayout.highScoreCount];
	public int bestScore = 0;
	public static int speedScale;
	public static int fallRateWhole;
	public static int fallRateFrac;
	public static int dropCounter;
	public static int dropTicks;
	public static int unlockState = 0;
	public static boolean specialPending;
	public static int roundsLeft = 5;
	public static int targetWarnLevel;
	public static boolean specialLevel;
	public static int specialLevelType = 0;
	public static int comboCount;
	public static boolean bonusActive;
	/**
	 * settings[1] offsets the in-game music track, settings[2] selects the speed factor, and
	 * settings[3] non-zero suppresses the first-bonus hint.
	 */
	public static byte[] settings = {0, 0, 0, 0};
	public static MenuScreen menu;
	public static int gameState;
	public static Image iconImage;
	public static Image menuImage;
	public static Image bannerImage;
	public static Image cursorImage;
	public static Image fontImage;
	public static int bonusColumn;
	public static int pieceDropY;
	public static int swapCount;
	public static int currentLevel;
	public long frameStart;
	public static int frameCounter = 0;
	/**
	 * Cell content is in [x][y][0]. 15 marks a wall and 14 a bonus item. Each piece block covers
	 * two adjacent columns, x and x+1.
	 */
	public static int[][][] board = new int[ScreenLayout.boardColumns][ScreenLayout.boardRows][2];
	/**
	 * Loose blocks share these parallel arrays up to blockCount. While a piece falls, its blockY
	 * is in half rows; when it lands it is halved to board rows.
	 */
	public static int[] blockX = new int[320];
	public static int[] blockY = new int[320];
	public static int[] blockColor = new int[320];
	public static int[] blockFlags = new int[320];
	public static int[] bonusX = new int[16];
	public static int[] bonusY = new int[16];
	/**
	 * Indexed by levelKind, so it allows levelKind 0..11. Kind 0 places no items, which keeps
	 * spawnTable from being read at index -1.
	 */
	public static int[] bonusCounts = {0, 1, 2, 1, 3, 2, 3, 2, 3, 1, 4, 5};
	public static Image pieceImage;
	public static int blockCount;
	public static int firstBlock;
	public static int levelKind;
	public static int pieceShape;
	public static boolean actionPending = false;
	public static int keyCode;
	public static int nextState;
	public static boolean fastDrop;
	public int blocksMoving;
	public static int matchCount;
	public static int targetsLeft;
	public static int levelTargets;
	public static int valueRange;
	public static int patternCount;
	public static int score;
	public static int patternIndex = -1;
	public static int patternLength;
	public static int[] patternValues = new int[10];
	/**
	 * Indexed by patternIndex, so patternIndex must stay below 6.
	 */
	public static int[] patternLengths = {2, 3, 4, 3, 4, 6};
	public static Font font;
	public static Sprite actorSprite;
	public Image offscreenImage = null;

	/**
	 * Main game loop: runs the current state once per frame until the exit state is reached.
	 */
	public void run()
	{
		// A suspended game sleeps and skips whole frames without drawing or counting them.
		while (gameState < 15)
		{
			if (suspended)
			{
				try
				{
					Thread.sleep(50L);
				}
				catch (Exception e)
				{
				}
				continue;
			}
			if (gameState == 7)
				MusicPlayer.requestTrack(18 + settings[1]);

			MusicPlayer.startPending();

			previousFrameTime = frameStart;
			frameStart = System.currentTimeMillis();

			// Play time is counted only while the previous and current states are both 7.
			if (previousState == 7 && gameState == 7)
			{
				long elapsed = frameStart - previousFrameTime;
				levelTime += elapsed;
				runTime += elapsed;
				if (bonusRound)
				{
					if (runTime > bestBonusTime)
						bestBonusTime = runTime;
				}
				else if (runTime > bestNormalTime)
				{
					bestNormalTime = runTime;
				}
				if (bonusRound)
					totalBonusTime += elapsed;
				else
					totalNormalTime += elapsed;
			}

			if (bannerOffset > -40)
			{
				bannerOffset--;
			}

			switch (gameState)
			{
				case 0:
					updateSplash();
					break;

				case 1:
				{
					if (actionPending)
					{
						// Cheat entry: four code keys, then a two-digit start level
						if (codeIndex < 4)
						{
							if (keyCode == cheatKeys[codeIndex])
							{
								codeIndex++;
								actionPending = false;
							}
						}
						else if (codeIndex < 6 && keyCode >= '0' && keyCode <= '9')
						{
							codeValue *= 10;
							codeValue += keyCode - '0';
							// Two digits end the entry. "07" selects level index 6, and the result
							// must fall in 01..55. Anything else, including "00", falls back to
							// level 0, and "00" also sets unlockState to 4.
							if (++codeIndex == 6)
							{
								if (codeValue == 0)
								{
									unlockState = 4;
									if (MenuScreen.screen == 13)
									{
										menu.setScreen(13);
									}
								}
								selectedLevel = codeValue - 1;
								if (selectedLevel < 0 || selectedLevel >= 55)
								{
									selectedLevel = 0;
								}
								codeIndex = 0;
							}
							actionPending = false;
						}
					}

					int action = menu.handleInput();
					resetState();
					MusicPlayer.reset();

					// Actions 10 and 11 start a new game. 13 opens the puzzle mode (state 10), 12
					// opens the side-scrolling mode (state 11), 2 continues the saved game, and
					// 999 ends the loop.
					if (action != 10 && action != 11)
					{
						resetState();
						if (action == 13)
						{
							moveAnimFrame = 0;
							for (int row = 0; row < ScreenLayout.puzzleRows; row++)
							{
								for (int col = 0; col < ScreenLayout.puzzleColumns; col++)
								{
									puzzleBoard[row][col] = 0;
								}
							}
							puzzleReset = true;
							viewShift = 0;
							cursorX = 0;
							cursorY = 0;
							spawnTimer = 0;
							scoreDisplay = 0;
							moveCount = 0;
							stepCount = 0;
							turnToggle = false;
							turnCount = 0;
							jumpMove = false;
							placeMode = false;
							fastMode = false;
							markerCount = 0;
							pieceTotal = 0;
							selectedX = -1;
							selectedY = -1;
							targetX = -1;
							targetY = -1;
							soundEnabled = true;
							helpShown = false;
							cellOffsetX = 16;
							cellSize = 8;
							puzzleReset = true;
							gameState = 10;
							nextState = 0;
							frameCounter = 0;
							break;
						}

						resetState();
						if (action == 12)
						{
							editorReset = true;
							actorSprite.posY = ScreenLayout.spriteStartY;
							actorSprite.posX = ScreenLayout.spriteStartX;
							gameState = 11;
							nextState = 7;
							loadCounter = 0;
							frameCounter = 0;
							saveRequested = false;
							confirmShown = false;
							selectionActive = false;
							break;
						}

						resetState();
						if (action == 2)
						{
							// Continue a saved game
							bonusRound = savedMode == 1;
							currentLevel = savedLevel;
							score = savedScore;
							roundsLeft = savedRounds;
							gameJustStarted = true;
							gameState = 3;
						}

						resetState();
						if (action == 999)
						{
							gameState = 15;
						}
						break;
					}

					// New game in one of the two modes
					bonusRound = action == 11;
					currentLevel = selectedLevel;
					score = 0;
					runTime = 0L;
					frameCounter = 0;
					blockCount = 0;
					gameJustStarted = true;
					gameState = 3;
					break;
				}

				case 2:
					updatePauseMenu();
					break;

				case 3:
				{
					actorSprite.posY = ScreenLayout.spriteStartY;
					actorSprite.posX = ScreenLayout.spriteStartX;
					bestScore = 0;
					if (bonusRound)
					{
						// Bonus rounds compare against the second third of the table, and normal
						// games against the first.
						for (int index = highScores.length / 3; index < highScores.length * 2 / 3; index++)
						{
							if (bestScore < highScores[index])
								bestScore = highScores[index];
						}
					}
					else
					{
						for (int index = 0; index < highScores.length / 3; index++)
						{
							if (bestScore < highScores[index])
								bestScore = highScores[index];
						}
					}
					codeIndex = 0;
					levelTime = 0L;
					specialPending = false;
					penalty = 0;
					bonusCooldown = 0;
					dropDelay = 25;
					comboCount = 0;
					bonusActive = false;
					blockFlags = new int[320];
					blockX = new int[320];
					blockY = new int[320];
					for (int row = 0; row < ScreenLayout.boardRows; row++)
					{
						for (int col = 0; col < ScreenLayout.boardColumns; col++)
						{
							board[col][row][0] = 0;
						}
					}
					board = new int[ScreenLayout.boardColumns][ScreenLayout.boardRows][2];

					// Wall cells along the bottom row and the two outer columns on each side
					int col = ScreenLayout.boardColumns;
					while (--col >= 0)
					{
						board[col][ScreenLayout.boardRows - 1][0] = 15;
					}
					int row = ScreenLayout.boardRows;
					while (--row >= 0)
					{
						board[0][row][0] = 15;
						board[1][row][0] = 15;
						board[ScreenLayout.boardColumns - 2][row][0] = 15;
						board[ScreenLayout.boardColumns - 1][row][0] = 15;
					}
					speedScale = 0;

					// Every fifth level is followed by a special level
					specialLevel = !gameJustStarted && currentLevel > 0 && currentLevel % 5 == 0 && !specialLevel;
					if (specialLevel)
						specialLevelType = randomInt(3);
					gameJustStarted = false;

					if (specialLevel)
					{
						setupSpecialLevel();
					}
					else
					{
						currentLevel++;
						// Finishing level 55 ends the game. The break skips prepareLevel.
						if (currentLevel > 55)
						{
							gameState = 14;
							messageMode = 7;
							menu.setScreen(22);
							isFinished = true;
							messagePending = true;
							aborted = false;
							break;
						}
						updateLevelParams();
					}
					prepareLevel();
					break;
				}

				case 4:
					updateLevelIntro();
				case 5:
					updateLevelSuccess();
					break;

				case 6:
					updateLevelFailure();
					break;

				case 7:
					// The same key sequence during play skips straight to the next level setup,
					// and state 3 resets codeIndex.
					if (actionPending && codeIndex < 4 && keyCode == cheatKeys[codeIndex] && ++codeIndex == 4)
					{
						gameState = 3;
					}

					updateFrame();

					switch (nextState)
					{
						case 0:
						{
							// A true result means the next piece cannot enter. The state then
							// moves to 15, which clears the board and leads to game over.
							if (advancePiece())
							{
								frameCounter = 0;
								nextState = 15;
								if (specialLevel)
								{
									actionPending = false;
									gameState = 6;
									MusicPlayer.requestTrack(15);
								}
								break;
							}
							waitForSpawn(0);
							break;
						}

						case 1:
						{
							if (attemptPlacement(fastDrop))
							{
								int block = firstBlock;
								boolean landed = false;
								// The piece drops two half rows, one board row, per step. It lands
								// when the cell under either of its two columns is occupied.
								pieceDropY += 2;
								// This do-while assumes the current piece has at least one block
								// (firstBlock < blockCount).
								do
								{
									int x = blockX[block];
									int y = blockY[block] >> 1;
									resetState();
									if (board[x][y + 1][0] > 0 || board[x + 1][y + 1][0] > 0)
									{
										landed = true;
										break;
									}
									block++;
								}
								while (block < blockCount);
								resetState();
								if (landed)
								{
									// Commit the piece to the board
									int placed = firstBlock;
									do
									{
										blockY[placed] >>= 1;
										board[blockX[placed]][blockY[placed]][0] = blockColor[placed];
										board[blockX[placed] + 1][blockY[placed]][0] = blockColor[placed];
										placed++;
									}
									while (placed < blockCount);
									blocksMoving = 1;
									nextState = 2;
									break;
								}
								int falling = firstBlock;
								do
								{
									blockY[falling] += 2;
									falling++;
								}
								while (falling < blockCount);
							}
							tryShift(0);
							break;
						}

						case 2:
							if (blockCount == 0)
							{
								firstBlock = blockCount;
								nextState = 0;
								if (specialPending)
								{
									nextState = 8;
									specialPending = false;
								}
								break;
							}
							// Loose blocks settle every fourth frame
							if ((frameCounter & 3) == 0)
							{
								int moving = 0;
								if (blockCount > 0)
								{
									swapCount = 0;
									quickSort(0, blockCount - 1);
									moveBlocks(0);
									if (blocksMoving == 0)
									{
										nextState = 3;
									}
									else
									{
										int block = 0;
										do
										{
											moving = placeBlock(block, moving);
											block++;
										}
										while (block < blockCount);
										blocksMoving = moving;
									}
								}
								else
								{
									nextState = 3;
								}
							}
							break;

						case 3:
						{
							matchCount = 0;
							int count = blockCount;
							comboCount = 0;
							scanMatches(count);
							markMatches(blockCount);
							frameCounter = 0;
							blocksMoving = 1;
							animTick = 0;
							nextState = 4;
							if (matchCount == 0)
							{
								firstBlock = blockCount;
								nextState = 0;
								// Matches are resolved first, so the level counts as cleared only
								// once the board has settled with no matches left.
								if (targetsLeft <= 0)
								{
									nextState = 14;
									frameCounter = 0;
									if (specialLevel)
									{
										actionPending = false;
										gameState = 5;
										MusicPlayer.requestTrack(16);
									}
								}
								else if (specialPending)
								{
									nextState = 8;
									specialPending = false;
								}
								else
								{
									resetState();
									if (!specialLevel && currentLevel >= 4 && bonusCooldown <= 0)
									{
										frameCounter = 0;
										// Doubling and adding 2 keeps the column even and past the
										// two left wall columns; a random 3 gives column 8.
										bonusColumn = (randomInt(ScreenLayout.bonusColumnRange) << 1) + 2;
										bonusActive = true;
										nextState = 9;
										MusicPlayer.requestTrack(0);
										bonusCooldown = 400;
										// One-time hint the first time the bonus appears
										if (hintPending && settings[3] == 0 && currentLevel == 4)
										{
											menu.setScreen(16);
											gameState = 14;
											messageMode = 7;
											messagePending = true;
											hintPending = false;
										}
									}
								}
							}
							break;
						}

						case 4:
						{
							removeDeadBlocks(0);
							break;
						}

						case 8:
							updateCellAges();
							break;

						case 9:
							updateBlocks();
							break;

						case 10:
							updateActors();
							break;

						case 11:
							updateBoardFill();
							break;

						case 12:
						{
							boolean dropped = tickFallTimer(fastDrop);
							int steps = 1;
							resetState();
							// Shapes 3, 4 and 5 move two steps per frame instead of one.
							if (pieceShape == 4 || pieceShape == 5 || pieceShape == 3)
							{
								resetState();
								steps++;
							}
							dropPiece(0, dropped, steps);
							handleSideMove();
							break;
						}

						case 13:
						{
							processTasks(0);
							break;
						}

						case 14:
						{
							int active = 0;
							int index = 10;
							while (--index >= 0)
							{
								if (effectX[index] > 0)
								{
									effectX[index]--;
									active++;
								}
							}
							// The level ends only when the board is empty and all ten effect
							// countdowns have reached zero.
							if (blockCount == 0 && active == 0)
							{
								gameState = 3;
								roundsLeft--;
								frameCounter = 0;
								break;
							}
							showClearEffect();
							MusicPlayer.requestTrack(4);
							break;
						}

						case 15:
							if (blockCount == 0)
							{
								gameState = 12;
								frameCounter = 0;
								break;
							}
							// Remove one block every other frame
							if ((frameCounter & 1) == 0)
							{
								MusicPlayer.requestTrack(14);
								if (frameCounter != 0)
									blockCount--;
								if (blockCount != 0)
									blockColor[blockCount - 1] = -1;
							}
							break;

						case 16:
							updateBonusEffect();
							break;

						default:
							break;
					}
					break;

				case 10:
					if (actionPending && codeIndex < 4 && keyCode == cheatKeys[codeIndex] && ++codeIndex == 4)
					{
						nextState = 4;
						MusicPlayer.requestTrack(14);
						jumpMove = false;
						placeMode = false;
					}
					// Soft keys open the in-game menus
					if (actionPending && (keyCode == -7 || keyCode == -11))
					{
						MusicPlayer.stopMusic();
						// Remembered so the menu can return to this mode.
						previousState = gameState;
						menu.setScreen(1);
						gameState = 2;
					}
					if (actionPending && keyCode == -6)
					{
						MusicPlayer.stopMusic();
						previousState = gameState;
						menu.setScreen(10);
						gameState = 2;
					}

					// Keep the cursor on screen by shifting the view
					if (ScreenLayout.puzzleOriginX + (cursorX - cursorY) * ScreenLayout.puzzleCellStep + viewShift < 20)
					{
						viewShift += 6;
						if (viewShift > 42)
							viewShift = 42;
					}
					if (ScreenLayout.puzzleOriginX + (cursorX - cursorY) * ScreenLayout.puzzleCellStep + viewShift > ScreenLayout.screenWidth - 30)
					{
						viewShift -= 6;
						if (viewShift < -42)
							viewShift = -42;
					}

					switch (nextState)
					{
						case 0:
						{
							handlePuzzleInput(0);
							break;
						}

						case 1:
							MusicPlayer.requestTrack(18 + settings[1]);
							if (placeMode)
							{
								setHighlight(3);
								puzzleBoard[targetY][targetX] = 3;
								repaint();
								spreadMarks(cursorX, cursorY, -3);
								nextState = 3;
							}
							else
							{
								fastMode = false;
								computerMove();
							}
							turnToggle = true;
							break;

						case 2:
							MusicPlayer.requestTrack(18 + settings[1]);
							if (altMoveMode)
							{
								if (jumpMove)
								{
									setHighlight(-3);
									puzzleBoard[selectedY][selectedX] = -3;
									repaint();
									puzzleBoard[targetY][targetX] = -3;
									turnToggle = false;
									nextState = 3;
								}
								else
								{
									altMove();
								}
								turnToggle = false;
								break;
							}
							if (jumpMove)
							{
								setHighlight(-3);
								puzzleBoard[selectedY][selectedX] = -2;
								repaint();
								if (!fastMode)
								{
									// These sleeps run on the game thread and lengthen the frame
									// beyond frameMillis.
									try
									{
										Thread.sleep(200L);
									}
									catch (Exception e)
									{
									}
								}
								puzzleBoard[selectedY][selectedX] = -3;
								puzzleBoard[targetY][targetX] = 4;
								repaint();
								if (!fastMode)
								{
									try
									{
										Thread.sleep(100L);
									}
									catch (Exception e)
									{
									}
								}
								puzzleBoard[targetY][targetX] = -3;
								turnToggle = false;
								nextState = 3;
								break;
							}
							// Animated move: start, midpoint and end frames
							if (moveAnimFrame == 0)
							{
								setHighlight(-3);
								spreadMarks(selectedX, selectedY, 1);
								cursorX = selectedX;
								cursorY = selectedY;
							}
							if (moveAnimFrame == 15)
							{
								puzzleBoard[selectedY][selectedX] = -3;
								puzzleBoard[targetY][targetX] = 4;
							}
							if (moveAnimFrame == 25)
							{
								puzzleBoard[selectedY][selectedX] = -2;
								puzzleBoard[targetY][targetX] = -5;
								spreadMarks(targetX, targetY, -2);
								turnToggle = false;
								nextState = 7;
								moveAnimFrame = -1;
							}
							moveAnimFrame++;
							repaint();
							break;

						case 3:
							MusicPlayer.requestTrack(18 + settings[1]);
							endTurn();
							break;

						case 4:
							MusicPlayer.requestTrack(16);
							repaint();
							checkPuzzleEnd();
							break;

						case 5:
							updatePuzzleResult();
							break;

						case 7:
							playMoveSound = false;
							MusicPlayer.requestTrack(18 + settings[1]);
							animatePuzzleMove();
							cellOffsetX -= 2;
							if (playMoveSound)
								MusicPlayer.requestTrack(13);
							break;

						default:
							break;
					}
					break;

				case 11:
					// A failure in this mode only skips the rest of the frame
					try
					{
						resetState();
						// The flash stays on while the two values differ and for 24 frames after
						// they match.
						if (shownValue != trackedValue)
							flashTimer = 25;
						if (flashTimer > 0)
							flashTimer--;
						updateCamera();
						switch (nextState)
						{
							case 0:
								loadProgress = 0;
								loadCounter++;
								// loadStep runs for counts 1 through 5, then the mode moves on.
								if (loadCounter > 5)
								{
									nextState = 5;
									break;
								}
								loadStep();
								break;

							case 1:
							case 6:
								actionPending = false;
								frameCounter = 0;
								break;

							case 2:
							{
								MusicPlayer.requestTrack(18 + settings[1]);
								if (leftHeld)
									moveLeft();
								else if (rightHeld)
									moveRight();
								applyGravity();
								updateActorMotion();
								checkCollisions();
								updateScroll();
								break;
							}

							case 4:
							{
								updateDeath();
								break;
							}

							case 7:
								updateIntro();
								break;

							default:
								break;
						}
					}
					catch (Exception e)
					{
					}
					break;

				case 12:
				{
					updateGameOver(0);
					break;
				}

				case 13:
				{
					updateEnding(0);
					break;
				}

				case 14:
				{
					menu.handleInput();
					break;
				}

				default:
					break;
			}

			repaint();
			serviceRepaints();
			frameCounter++;

			// Sleeps for the rest of the frame budget. With a 60 ms budget and 45 ms of work, it
			// sleeps 15 ms; a frame that overran does not sleep at all.
			long sleepTime = ScreenLayout.frameMillis - System.currentTimeMillis() + frameStart;
			if (sleepTime > 0L)
			{
				try
				{
					Thread.sleep(sleepTime);
				}
				catch (Exception e)
				{
				}
			}
		}

		MusicPlayer.stopMusic();
		// Records are written once, after the loop ends.
		persistRecords(false);
		AcornAvalanche.quit();
	}

	/**
	 * Resets the drop timing, targets and bonus cooldown for a level and places its bonus items.
	 * It always returns -1, the value left by the item loop.
	 */
	private int prepareLevel()
	{
		dropTicks = 0;
		dropCounter = 0;

		// Fall speed in 8.8 fixed point
		int fallRate = speedFactors[settings[2]] * speedScale / 4;
		fallRateWhole = fallRate >> 8;
		fallRateFrac = fallRate & 0xff;

		targetsLeft = levelTargets;
		// Four fifths of the targets; 20 targets give 16.
		targetWarnLevel = (targetsLeft << 2) / 5;
		bonusCooldown = 400;

		// A pattern is picked only when none is set, so it carries over between levels. Each of
		// its values lies in 1..valueRange.
		if (patternIndex < 0)
		{
			patternIndex = randomInt(patternCount);
			if (patternIndex >= 0)
			{
				patternLength = patternLengths[patternIndex];
				int slot = patternLength;
				while (--slot >= 0)
				{
					patternValues[slot] = randomInt(valueRange) + 1;
				}
			}
		}

		nextState = 0;

		// Place the level's bonus items on the board
		int kindIndex = levelKind - 1;
		int item = bonusCounts[levelKind];
		while (--item >= 0)
		{
			int x = spawnTable[kindIndex][item][0];
			int y = spawnTable[kindIndex][item][1];
			bonusX[item] = x;
			bonusY[item] = y;
			board[x][y][0] = 14;
			board[x + 1][y][0] = 14;
		}

		frameCounter = 0;
		actionPending = false;
		// Leaves a pending message screen (state 14) in place instead of starting the intro.
		if (gameState != 14)
			gameState = 4;
		dropStep = 0;
		return item;
	}
}
