import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas whose game state lives in static fields shared with the rest of the
 * program.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	public static GameData gameData;
	public static int[] effectX = new int[10];
	public static int[] effectY = new int[10];
	public static int[] comboCounts = new int[10];
	public static int tickCount = 0;
	public static boolean ready;
	public static int moveCount = 0;
	public static int animTick = 0;
	public static boolean keyPressed = false;
	public static boolean keyReleased = false;
	public static int barHeight = 0;
	public static int speed = 8;
	/**
	 * Block slots are parallel arrays of 320 entries, so blockCount must not exceed 320.
	 */
	public static int[] stickerColor = new int[320];
	public static int[][] grid = new int[ScreenLayout.gridColumns][ScreenLayout.gridRows];
	public static boolean paused;
	public static int[][] table = new int[9][9];
	public static boolean firstRun = true;
	public static int startX = 0;
	public static int startY = 0;
	public static boolean dragging = false;
	public static boolean selecting = false;
	public static boolean locked;
	public static int swapCount = 0;
	public static int limit = 16;
	public static int cellSize = 8;
	public static Image logoImage;
	public static int posX = 0;
	public static int posY = 0;
	public static boolean soundEnabled = false;
	public static int chainState = 0;
	public static int selection;
	public static boolean waiting = false;
	public static boolean started = false;
	public static Image popupImage;
	public static short[] values = { 585, 512, 683 };
	public static boolean isFinished;
	public static int cellsX;
	public static int pieceFrame;
	public static int centerX;
	public static int centerY;
	public static int comboLevel;
	public static int flashTimer2;
	public static int levelIndex = 0;
	public static int flashTimer = 0;
	public static int hoverIndex = 0;
	public static int focusIndex;
	public static int hintTimer = 0;
	public static long lastTime = 0L;
	public int bestScore = 0;
	public static int bonusCount = 0;
	public static int stage;
	public static int fallAccumWhole;
	public static int rating = 0;
	public static boolean chainEnabled;
	public static int difficulty = 0;
	public static int[] stats = new int[12];
	public static boolean showFoxy;
	public static boolean isTouchScreen;
	public static String[] messages;
	public static SoftKeys keys;
	public static boolean soundPlaying = false;
	public static int gameState;
	public static Image crossImage;
	public static Image blowImage;
	public static Image boardImage2;
	public static Image gameOverImage;
	public static Image hitEffectImage;
	public static Image altSpriteSheet;
	public static Image baseballImage;
	public static Image foxyPfImage;
	public static Image foxyImage;
	public static Image badgeImage;
	public static Image bcImage;
	public static Image frameImage;
	public static Image boardBackground;
	public static Image boardOverlay;
	public static Graphics graphics;
	public static int boardColumn;
	public static int pieceRow;
	public static int currentLevel;
	public static int frameCounter = 0;
	public static int[][][] cellGrid2 = new int[ScreenLayout.gridColumns][ScreenLayout.gridRows][2];
	public static int[] blockX2 = new int[320];
	public static int[] blockY = new int[320];
	public static int[] blockColor = new int[320];
	public static int[] moveType = new int[320];
	public static int[] bonusX2 = new int[16];
	public static int[] bonusY = new int[16];
	public static int[] bitTable = { 0, 1, 2, 1, 3, 2, 3, 2, 3, 1, 4, 5 };
	public static Image iconImage;
	public static int blockCount;
	public static int firstBlock;
	public static int cycleIndex;
	public static int scoreMode;
	public static int nextState;
	public static Image acornsImage;
	public static Image backBuffer;
	public static boolean interactDone;
	public int offY;
	public static int bonusTimer;
	public static int bonusValue;
	public static int targetScore;
	public static int[][] posArrow = new int[6][2];
	public static int currentMap = -1;
	public static int dragTimer;
	public static int[] enemyFrames = new int[10];
	public static int[] fruit_postion = { 2, 3, 4, 3, 4, 6 };
	public static BitmapFont screenLayout;
	public static Font largeFont;
	public static Font smallFont;
	public static IndexDisplay chickenSpecies;
	public Image imgBuffer = null;

	@Override
	public void paint(Graphics g) {
		if (paused) {
			return;
		}
		graphics = g;
		// while the main game is finished, the previous screen is painted instead
		int paintState = gameState;
		// State 14 is an overlay, and cellsX holds the screen beneath it. Screens 10 and 11 are
		// painted here directly, so the switch must not paint them again through case 14.
		if (gameState == 14) {
			if (isFinished) {
				paintState = cellsX;
			}
			if (cellsX == 11) {
				paintBoard(g);
			}
			if (cellsX == 10) {
				render(g);
			}
		}

		switch (paintState) {
		case -1:
			paintSplash(g);
			break;
		case 0:
			paintLoading(g);
			break;
		case 1:
		case 2:
			paintMenu(g);
			break;
		// For any other cellsX, this falls through on purpose, so the game board is drawn under
		// the overlay.
		case 14:
			if (cellsX == 11 || cellsX == 10) {
				break;
			}
		case 4:
		case 5:
		case 6:
		case 7: {
			g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
			// vẽ back buffer ra MH
			g.drawImage(backBuffer, 0, 0, 0);
			updateBanner();
			updateBoss();
			updateActors();
			// This draws indices dragTimer-1 down to 0; zero draws nothing. currentMap starts at
			// -1, so it must be a valid map before dragTimer becomes positive.
			int arrowIndex = dragTimer;
			while (--arrowIndex >= 0) {
				int destX = ScreenLayout.titleRight + ScreenLayout.cellHalfWidth * neighborDirs[currentMap][arrowIndex][0] - 5;
				int destY = ScreenLayout.buttonWidth + ScreenLayout.cellHalfHeight * neighborDirs[currentMap][arrowIndex][1];
				g.setClip(destX, destY, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
				// Sprite strips are drawn shifted left inside a one-cell clip. With enemyFrames 2,
				// frame 7 shows, offset by 7 * cellWidth.
				g.drawImage(acornsImage, destX - ScreenLayout.cellWidth * (enemyFrames[arrowIndex] + 5), destY, 0);
			}
			paintCounters(g);
			paintTimer(g);

			g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
			g.drawImage(boardImage2, ScreenLayout.trackX, ScreenLayout.trackStep, Graphics.HCENTER | Graphics.TOP);
			drawNumber2(this.bestScore, ScreenLayout.trackX, ScreenLayout.trackHeight);
			// The same IndexDisplay also paints chainState in the overlay, so its index is set
			// before every paint.
			chickenSpecies.currentIndex = levelIndex;
			chickenSpecies.paint();

			// bitTable gives the number of bonus markers for each cycleIndex. cycleIndex must stay
			// in 0..11, and the largest entry, 5, fits the 16 bonus slots.
			arrowIndex = bitTable[cycleIndex];
			g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
			while (--arrowIndex >= 0) {
				// Bonus and block x values are stored in half-cell units starting at 2, so an x of
				// 2 lands on boardLeft.
				g.drawImage(bcImage, 1 + ScreenLayout.boardLeft + ScreenLayout.cellHalfWidth * (bonusX2[arrowIndex] - 2) + ScreenLayout.cellQuarterWidth, 1
						+ ScreenLayout.boardBottom + ScreenLayout.cellHeight * bonusY[arrowIndex] + ScreenLayout.cellQuarterHeight, 0);
			}
			if (gameState != 5 && gameState != 6) {
				// The flash is hidden when chains are enabled at difficulty 2.
				if (flashTimer > 0 && (!chainEnabled || difficulty != 2)) {
					g.setClip(ScreenLayout.buttonY, ScreenLayout.buttonRowY, ScreenLayout.gridSize, ScreenLayout.gridSpan);
					g.drawImage(boardBackground, ScreenLayout.buttonY - ScreenLayout.gridSize * levelIndex, ScreenLayout.buttonRowY, 0);
					g.drawImage(boardOverlay, ScreenLayout.lifeX, ScreenLayout.lifeY, 0);
				}

				// A value of -1 means there is no blow sprite. Only scoreMode 5 sets it, and it is
				// drawn after the blocks so it stays on top.
				int blowX = -1;
				int blowY = -1;
				if (nextState == 9 || nextState == 10 || nextState == 11 || nextState == 12 || nextState == 13) {
					int x = ScreenLayout.cellHalfWidth * (boardColumn - 1) + ScreenLayout.boardLeft - ScreenLayout.ballRadius;
					int y = ScreenLayout.cellHeight * (pieceRow - 1) + ScreenLayout.boardBottom;
					if (showFoxy) {
						g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						int yy = frameCounter;
						if (nextState == 10) {
							// State 10 plays the foxy frames in reverse: frameCounter 2 becomes 9,
							// which shows the badge. Values below 3 show the pf image, 3..5 the
							// foxy image, and 6 or more add the badge.
							yy = 11 - yy;
						}
						if (yy < 3) {
							g.drawImage(foxyPfImage, x + ScreenLayout.scrollOffset, ScreenLayout.scrollStep, 0);
						} else {
							g.drawImage(foxyImage, x + ScreenLayout.scrollMin, ScreenLayout.direction, 0);
							if (yy >= 6) {
								g.drawImage(badgeImage, x + ScreenLayout.zeroOffset, ScreenLayout.tileWidthHalf, 0);
							}
						}
					}
					// States 9..11 draw only foxy. States 12 and 13 also draw the moving piece.
					if (nextState != 9 && nextState != 10 && nextState != 11) {
						if (nextState == 12) {
							y += fallAccumWhole;
							// Score modes 3, 4 and 5 fall at twice the accumulated distance.
							if (scoreMode == 4 || scoreMode == 5 || scoreMode == 3) {
								y += fallAccumWhole;
							}
						} else {
							// State 13 bobs the piece through 0..3 quarter cells.
							y += ScreenLayout.cellQuarterHeight * (frameCounter & 3);
						}
						switch (scoreMode) {
						case 0:
							x += 2;
							y += 2;
							g.setClip(x, y, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
							g.drawImage(acornsImage, x - ScreenLayout.cellWidth * pieceFrame, y, 0);
							break;
						case 4:
							g.setClip(x, y, ScreenLayout.bubbleSize, ScreenLayout.ballSize);
							g.drawImage(hitEffectImage, x - ScreenLayout.bubbleSize * 6, y, 0);
							break;
						case 5:
							blowX = x + 2;
							blowY = y - 3;
							break;
						default:
							g.setClip(x, y, ScreenLayout.bubbleSize, ScreenLayout.ballSize);
							// The shift applies to (scoreMode - 1). Modes 1..3 alternate between
							// frame pairs 0-1, 2-3 and 4-5 by frameCounter parity, so scoreMode 3
							// on an odd tick uses frame 5. Mode 4 uses the fixed frame 6 above.
							g.drawImage(hitEffectImage, x - ScreenLayout.bubbleSize * ((scoreMode - 1 << 1) + (frameCounter & 1)), y, 0);
							break;
						}
					}
				}

				int i = 0;
				// This guard is needed because both block loops are do-while and would otherwise
				// touch slot 0 when blockCount is 0.
				if (blockCount > 0) {
					do {
						int type = moveType[i];
						int x = ScreenLayout.boardLeft + ScreenLayout.cellHalfWidth * (blockX2[i] - 2);
						int y = ScreenLayout.boardBottom + ScreenLayout.cellHeight * blockY[i];

						int zoomIndex = 1;
						// Blocks from firstBlock onward are new. Before state 2 they sit at half
						// their y, and in state 1 they fall by fallAccumWhole until interactDone.
						if (i >= firstBlock && nextState < 2) {
							zoomIndex = 1;
							y >>= 1;
							if (nextState == 1 && !interactDone) {
								y += fallAccumWhole;
							}
						}
						// In state 2, moving blocks shake by type. Types 3 and 4 only shift
						// sideways by half steps, odd types shift the other way, and zoomIndex
						// picks the sprite row.
						if (nextState == 2 && type > 0) {
							int num = frameCounter & 3;
							if (type != 3 && type != 4) {
								y += ScreenLayout.cellQuarterHeight * num;
							}
							if (type < 5) {
								if ((type & 1) != 0) {
									num = -num;
								}
								if (type < 3) {
									zoomIndex = (num & 3) + 1;
								} else {
									num /= 2;
								}
								if (type != 3 && type != 4) {
									if ((type & 1) == 0) {
										if (zoomIndex == 4) {
											zoomIndex = 5;
										} else if (zoomIndex == 1) {
											zoomIndex = 1;
										} else if (zoomIndex == 2) {
											zoomIndex = 0;
										} else if (zoomIndex == 3) {
											zoomIndex = 3;
										}
									} else if (zoomIndex == 4) {
										zoomIndex = 5;
									} else if (zoomIndex == 1) {
										zoomIndex = 4;
									} else if (zoomIndex == 2) {
										zoomIndex = 0;
									} else if (zoomIndex == 3) {
										zoomIndex = 2;
									}
								} else if (zoomIndex == 1) {
									zoomIndex = 0;
								}
								x += ScreenLayout.cellQuarterWidth * num;
							}
						}

						g.setClip(x, y, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
						int fx = 35;
						if (nextState != 13) {
							int animatedFx = fx + (frameCounter & 1);
						}
						Image imgToDraw = acornsImage;
						if (blockColor[i] >= 0) {
							// Each sprite row holds six colours. With zoomIndex 1 and colour 3,
							// the frame is 8. Colours above 6 use one-frame images instead, and
							// colour 13 uses the baseball image.
							int frame = 6 * zoomIndex + blockColor[i] - 1;
							if (blockColor[i] > 6) {
								imgToDraw = altSpriteSheet;
								if (blockColor[i] == 13) {
									imgToDraw = baseballImage;
								}
								frame = 0;
							}
							// Settled blocks showing a row-1 frame (6..11) flash while their
							// cellGrid2 counter is positive: odd counts add 18 frames. Painting
							// decrements the counter every third frameCounter tick, so how long
							// the flash lasts depends on how often paint runs.
							if (i < firstBlock && frame > 5 && frame < 12 && cellGrid2[blockX2[i]][blockY[i]][1] > 0) {
								frame += (cellGrid2[blockX2[i]][blockY[i]][1] & 1) * 18;
								if (frameCounter % 3 == 0) {
									cellGrid2[blockX2[i]][blockY[i]][1]--;
								}
							}
							g.drawImage(imgToDraw, x - ScreenLayout.cellWidth * frame, y, 0);
						}
						// In state 16, frame 11 is drawn one pixel taller than the sticker, so a
						// one-pixel line of it shows below the growing bar. A negative sticker
						// colour uses frame 30.
						if (nextState == 16) {
							boolean isBoss = false;
							int stickerFrame = 30;
							if (stickerColor[i] >= 0) {
								stickerFrame = 6 * zoomIndex + stickerColor[i] - 1;
								if (stickerColor[i] > 6) {
									isBoss = true;
								}
							}
							if (!isBoss) {
								g.setClip(x, y, ScreenLayout.cellWidth, barHeight + 1);
								g.drawImage(imgToDraw, x - ScreenLayout.cellWidth * (11 + (cellGrid2[blockX2[i]][blockY[i]][1] & 1) * 18), y, 0);
								g.setClip(x, y, ScreenLayout.cellWidth, barHeight);
								g.drawImage(imgToDraw, x - ScreenLayout.cellWidth * stickerFrame, y, 0);
							}
						}
						i++;
					} while (i < blockCount);

					// Crosses are drawn in a second pass so that, being larger than a cell and
					// offset by 5, they overlap neighbouring blocks already drawn.
					i = 0;
					do {
						if (blockColor[i] < 0) {
							int x = ScreenLayout.boardLeft + ScreenLayout.cellHalfWidth * (blockX2[i] - 2) - 5;
							int y = ScreenLayout.boardBottom + ScreenLayout.cellHeight * blockY[i] - 5;
							g.setClip(x, y, ScreenLayout.thumbSize, ScreenLayout.thumbHeight);
							int fx = 35;
							if (nextState != 13) {
								fx += animTick;
							}
							g.drawImage(crossImage, x - ScreenLayout.thumbSize * (fx - 35), y, 0);
						}
						i++;
					} while (i < blockCount);
				}

				if (hoverIndex > 0) {
					int x = ScreenLayout.cellHalfWidth * (blockX2[focusIndex] - 2) + ScreenLayout.boardLeft;
					int y = ScreenLayout.cellHeight * blockY[focusIndex] + ScreenLayout.boardBottom;
					g.setClip(x, y, ScreenLayout.frameRight, ScreenLayout.cursorY);
					// When bit 1 is clear, the image shifts left so the second half of the popup
					// shows in the clip.
					if ((hoverIndex & 2) == 0) {
						x -= ScreenLayout.frameRight;
					}
					g.drawImage(popupImage, x, y, 0);
				}

				if (flashTimer2 > 0 && comboLevel > 1) {
					g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
					// The combo text rises as flashTimer2 counts down, and only from x2 upward.
					int drawY = centerY + flashTimer2 - 30;
					String comboStr = 'x' + String.valueOf(comboLevel);
					g.setFont(smallFont);
					g.setColor(0xffff00);
					// Yellow, then red one pixel down and right, gives the two-tone text used
					// throughout.
					g.drawString(comboStr, centerX, drawY, Graphics.HCENTER | Graphics.TOP);
					g.setColor(0xff0000);
					g.drawString(comboStr, centerX + 1, drawY + 1, Graphics.HCENTER | Graphics.TOP);
				}

				if (nextState == 14) {
					g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
					g.setFont(smallFont);
					int index = 10;
					String comboStr = "+10";
					while (--index >= 0) {
						int soffset = comboCounts[index];
						if (comboCounts[index] != 0) {
							// Effect positions are kept in the low byte, 0..255. A zero
							// comboCounts entry marks a free slot.
							int x = effectX[index] & 0xFF;
							int y = (effectY[index] & 0xFF) + soffset;
							g.setColor(0xffff00);
							g.drawString(comboStr, x, y, Graphics.HCENTER | Graphics.TOP);
							g.setColor(0xff0000);
							g.drawString(comboStr, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
						}
					}
				}

				if (blowY >= 0) {
					g.setClip(blowX, blowY, ScreenLayout.shotWidth, ScreenLayout.shotHeight);
					// cellSize works as an 8-step countdown for the blow sprite, one step per
					// paint: values 8..5 show the first frame and 4..1 the second, then it resets
					// to 8.
					if (cellSize > 4) {
						g.drawImage(blowImage, blowX, blowY, 0);
						cellSize--;
					} else {
						g.drawImage(blowImage, blowX - ScreenLayout.shotWidth, blowY, 0);
						cellSize--;
					}
					if (cellSize <= 0) {
						cellSize = 8;
					}
				}

				if (isTouchScreen) {
					boolean plainFont = false;
					String title = messages[27].concat(String.valueOf(currentLevel));
					int firstLine = 28;
					int lineCount = 3;
					int lineHeight = screenLayout.lineHeight;
					if (plainFont) {
						int textY = ScreenLayout.messageY;
						g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						g.setFont(largeFont);
						g.setColor(0xFFDF00);
						g.drawString(title, ScreenLayout.messageX, textY, Graphics.HCENTER | Graphics.TOP);
						g.setColor(0xFF1000);
						g.drawString(title, ScreenLayout.messageX + 1, textY + 1, Graphics.HCENTER | Graphics.TOP);
						int lineY = textY + (3 * lineHeight >> 1);
						int line = 0;
						do {
							String text = messages[firstLine + line];
							g.setColor(0xFFDF00);
							g.drawString(text, ScreenLayout.messageX, lineY, Graphics.HCENTER | Graphics.TOP);
							g.setColor(0xFF1000);
							g.drawString(text, ScreenLayout.messageX + 1, lineY + 1, Graphics.HCENTER | Graphics.TOP);
							lineY += lineHeight;
						} while (++line < lineCount);
					} else {
						g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
						int lineStep = 25;
						// This centres the text: a width of 60 gives drawX = messageX - 30.
						screenLayout.drawX = ScreenLayout.messageX - (screenLayout.measureString(title) >> 1);
						screenLayout.drawY = ScreenLayout.messageY;
						screenLayout.drawString(title);
						// 3 * 25 >> 1 = 37 pixels, leaving a gap of one and a half lines after the
						// title.
						screenLayout.drawY += 3 * lineStep >> 1;
						int line = 0;
						do {
							String text = messages[firstLine + line];
							// Only the first line carries the bonus value.
							if (line == 0) {
								text = text.concat(String.valueOf(bonusValue));
							}
							screenLayout.drawX = ScreenLayout.messageX - (screenLayout.measureString(text) >> 1);
							screenLayout.drawString(text);
							screenLayout.drawY += lineStep;
						} while (++line < lineCount);
					}
				}
			} else {
				int lineHeight = screenLayout.lineHeight;
				String title = "";
				int firstLine = 0;
				int lineCount = 0;
				boolean plainFont = false;
				switch (gameState) {
				case 5:
					if ((!SoftKeys.flags[2] && !SoftKeys.flags[4] && rating < 4)
							| !(SoftKeys.flags[2] && SoftKeys.flags[4] || rating >= 2)) {
						title = messages[45];
						plainFont = true;
						firstLine = 34;
						lineCount = 2;
						break;
					}
					title = messages[45];
					plainFont = true;
					firstLine = 36;
					lineCount = 3;
					break;
				case 6:
					title = messages[46];
					plainFont = true;
					firstLine = 39;
					lineCount = 2;
					break;
				default:
					break;
				}
				if (plainFont) {
					int textY = ScreenLayout.messageY;
					if (gameState == 5 || gameState == 6) {
						textY = ScreenLayout.resultMessageY;
					}
					g.setFont(largeFont);
					g.setColor(0xFFDF00);
					g.drawString(title, ScreenLayout.messageX, textY, Graphics.HCENTER | Graphics.TOP);
					g.setColor(0xFF1000);
					g.drawString(title, ScreenLayout.messageX + 1, textY + 1, Graphics.HCENTER | Graphics.TOP);
					int lineStep = 20;
					int lineY = textY + lineStep;
					int line = 0;
					do {
						String text = messages[firstLine + line];
						g.setColor(0xFFDF00);
						g.drawString(text, ScreenLayout.messageX, lineY, Graphics.HCENTER | Graphics.TOP);
						g.setColor(0xFF1000);
						g.drawString(text, ScreenLayout.messageX + 1, lineY + 1, Graphics.HCENTER | Graphics.TOP);
						lineY += lineStep;
					} while (++line < lineCount);
				} else {
					screenLayout.drawX = ScreenLayout.messageX - (screenLayout.measureString(title) >> 1);
					screenLayout.drawY = ScreenLayout.messageY;
					screenLayout.drawString(title);
					screenLayout.drawY += 3 * lineHeight >> 1;
					int line = 0;
					do {
						String text = messages[firstLine + line];
						if (line == 0) {
							text = text.concat(String.valueOf(bonusValue));
						}
						screenLayout.drawX = ScreenLayout.messageX - (screenLayout.measureString(text) >> 1);
						screenLayout.drawString(text);
						screenLayout.drawY += lineHeight;
					} while (++line < lineCount);
				}
			}
			break;
		}
		case 10:
			render(g);
			break;
		case 11:
			paintBoard(g);
			break;
		case 12:
			g.setColor(0xff0000);
			g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
			g.drawImage(gameOverImage, (ScreenLayout.screenWidth - gameOverImage.getWidth()) / 2,
					(ScreenLayout.screenHeight - gameOverImage.getHeight()) / 2, 0);
			break;
		case 13:
			paintHelp(g);
			break;
		default:
			break;
		}

		// Two brown outlines at insets 0 and 2 with a yellow one at inset 1 make a three-line
		// border.
		if (gameState == 14) {
			g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
			g.setColor(0x66A0D2);
			g.fillRoundRect(ScreenLayout.pad, ScreenLayout.padTop, ScreenLayout.frameWidth, ScreenLayout.frameHeight, 8, 8);

			g.setColor(0x68521C);
			g.drawRoundRect(ScreenLayout.pad, ScreenLayout.padTop, ScreenLayout.frameWidth, ScreenLayout.frameHeight, 8, 8);
			g.drawRoundRect(ScreenLayout.pad + 2, ScreenLayout.padTop + 2, ScreenLayout.frameWidth - 4, ScreenLayout.frameHeight - 4, 8, 8);

			g.setColor(0xF0EE02);
			g.drawRoundRect(ScreenLayout.pad + 1, ScreenLayout.padTop + 1, ScreenLayout.frameWidth - 2, ScreenLayout.frameHeight - 2, 8, 8);

			g.drawImage(frameImage, ScreenLayout.frameBottom, ScreenLayout.frameImageY, 0);
			if (cellsX != 7) {
				chickenSpecies.currentIndex = chainState;
				chickenSpecies.paint();
			}
			// isFinished lasts for one paint only. Later paints take the case 14 path again.
			isFinished = false;
		}

		if (gameState == 14) {
			g.setColor(0x66A0D2);
			g.fillRect(ScreenLayout.innerLeft, ScreenLayout.innerTop, ScreenLayout.innerWidth + 8, ScreenLayout.innerHeight);
			g.setColor(0x66A0D2);
			g.fillRect(ScreenLayout.pad + ScreenLayout.frameWidth / 2 - 5, ScreenLayout.padTop + 5, 10, 10);
			// Soft keys go last so they sit on top of the overlay.
			keys.paint(g);
			return;
		}
	}
}
