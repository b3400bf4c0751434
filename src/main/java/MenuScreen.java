/*
 * Drives the game's menus. setScreen fills the shared static lines, itemCount, lineType,
 * layoutMode and option tables, parsing them from GameCanvas.messages[screen] or, for HIGH_SCORE,
 * building them from the high-score tables. handleInput acts on the pending key on each call: it
 * moves the cursor and scroll state, or switches screens and returns a code to the caller. paint
 * and paintItems draw the rows, cursor icon, scroll arrows, soft-key labels, stats page and save
 * flash from that same state. screen is only assigned inside setScreen, which also resets cursor
 * and scroll and clears lines; it waits while the rendering flag that paint sets is up.
 * handleInput returns 0 when it handles a key inside the menu, 1 after returning to an earlier
 * screen, and 2, 10 and up, 13, 100 or 999 for the caller to act on.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
    /**
     * Screen ids. For every id except HIGH_SCORE, setScreen uses the id as the index into
     * GameCanvas.messages, so each number must match the message table. RESET_SCORES and
     * GAME_STATUS sit at 66 and 67, and the stats page uses the bare id 1000.
     */
    public static final int MAIN = 0;
    public static final int PAUSE_MENU = 1;
    public static final int HELP_MENU = 2;
    public static final int HOW_TO_PLAY = 3;
    public static final int MM_SELECT = 4;
    public static final int MM_SELECT_ONLINE = 5;
    public static final int MM_SELECT_DOUBLE = 6;
    public static final int MM_CUSTOM_BATTLE = 7;
    public static final int MM_HELP = 8;
    public static final int STATISTICS = 9;
    public static final int OPTIONS = 10;
    public static final int ABOUT = 11;
    public static final int MM_MUSIC = 12;
    public static final int NEW_GAME = 13;
    public static final int GAME_OVER = 14;
    public static final int MM_SELECT_MYSCORES = 15;
    public static final int MM_SELECT_MYSCORES_WEEK = 16;
    public static final int MM_SELECT_MYSCORES_WORLDWIDE = 17;
    public static final int MM_SELECT_MYSCORES_WORLDWIDE_WEEK = 18;
    public static final int BOARD_GAME_SETUP = 19;
    public static final int EXIT_CONFIRM = 20;
    public static final int HIGH_SCORE = 21;
    public static final int RESET_SCORES = 66;
    public static final int GAME_STATUS = 67;
    /**
     * Indexed by layoutMode 0..3, so layoutMode must stay in that range. Each entry is the gap
     * from the list top to the first row. It is used in handleInput's scroll tests, and paintItems
     * uses it as the margin above top within which a row is still drawn.
     */
    public static final int ITEM_OFFSETS[] = {
        ScreenLayout.menuLineHeight,
        ScreenLayout.menuIconSize,
        ScreenLayout.menuLineHeight,
        ScreenLayout.cardWidth
    };

    /**
     * Row spacing per layoutMode. paintItems advances y by it (doubled on BOARD_GAME_SETUP),
     * handleInput scrolls by one step of it, and paintItems divides frameHeight by it to get
     * visibleCount.
     */
    public static final int ITEM_STEPS[] = {
        ScreenLayout.menuLineHeight,
        ScreenLayout.menuItemHeight,
        ScreenLayout.menuLineHeight,
        ScreenLayout.pieceSize
    };

    /**
     * Enable flags for NEW_GAME rows 0..5. Rows 2/3 and 4/5 are pairs where picking the paid row
     * reveals its partner. Rows 0 and 1 are never disabled here.
     */
    public static boolean itemEnabled[] = {true, true, false, false, false, false};
    /**
     * Countdowns that drop by one on each handleInput call. Up and down moves need repeatDelay at
     * 0; back and confirm need actionDelay at 0, though the RESET_SCORES keys do not check it.
     * setScreen reloads both, so a new screen ignores moves and actions until they run down.
     */
    public int repeatDelay, actionDelay;
    /**
     * Third header digit of the message. Modes 1 and 2 draw rows with GameCanvas.font (mode 2
     * left-aligned from headerX) and clip to the list area; modes 0 and 3 draw with textPainter.
     * The mode also picks the ITEM_OFFSETS and ITEM_STEPS entries.
     */
    public static int layoutMode;
    /**
     * Selects the high-score block (1..3) read for HIGH_SCORE and the stat set (1 or 2) read for
     * page 1000. handleInput sets it just before opening either screen.
     */
    public static int level = MAIN;
    /**
     * On selectable lists this is the highlighted row. On lineType 2 pages it is a scroll
     * position, which paint's arrows compare with 0 and itemCount - 1.
     */
    public static int cursor;
    /**
     * Counts rows from lines[1] onwards; message entry 0, kept in lines[0], is not counted.
     */
    public static int itemCount;
    /**
     * First header digit. Value 2 marks a read-only page and 5 a page whose rows carry option
     * labels. Value 4 marks a text page whose entry 1 is word-wrapped, after which lineType is set
     * to 2.
     */
    public static int lineType;
    /**
     * lines[0] holds message entry 0, which paintItems never draws, and rows follow from lines[1].
     * It is cleared on every screen change, and paintItems stops at the first null slot.
     */
    public static String lines[] = new String[100];
    /**
     * Option label lists, indexed by row and then by GameCanvas.optionValues. optionCounts holds
     * each list's length and serves as the wrap modulus when an option is cycled.
     */
    public static String optionLabels[][] = new String[10][];
    public byte optionCounts[] = new byte[10];
    /**
     * The scroll offset paintItems draws with; paint eases it one menuScrollSpeed step per frame
     * towards scrollTarget. handleInput subtracts ITEM_STEPS from scrollTarget to scroll down and
     * adds it to scroll up.
     */
    public static int scrollPos;
    public static int scrollTarget;
    /**
     * Current screen id. It starts at OPTIONS, so a first setScreen to any other id counts as a
     * change and clears the list.
     */
    public static int screen = OPTIONS;
    /**
     * The screen setScreen left most recently. handleInput's back moves return to it and sometimes
     * overwrite it afterwards to fix the next back target.
     */
    public int prevScreen;
    public static boolean active = true;
    /**
     * Set by setScreen when it skips message entry 2 and cleared at the start of every setScreen.
     */
    public static boolean rowDropped = false;
    /**
     * True while paint runs. setScreen busy-waits on it, and a paint that finds it already set
     * returns without drawing.
     */
    public boolean rendering = false;
    /**
     * One-byte holder for the header character read after a digit, so setScreen can tell a second
     * digit from a '/'.
     */
    public byte scratch[] = new byte[1];
    public byte tmpBytes[] = new byte[2];
    /**
     * Holds one '/'-terminated message entry or option label at a time. An entry longer than 1500
     * chars throws inside setScreen's try block and ends the parse.
     */
    public char lineBuffer[] = new char[1500];
    /**
     * Bitmap font for layoutModes 0 and 3, the soft-key labels and the save flash. It keeps the
     * object that GameCanvas.screenFont referred to when this class was initialised.
     */
    public static BitmapFont textPainter = GameCanvas.screenFont;
    public static int firstVisible = 0;
    /**
     * Alternates 1, 2, 1, ... on each paint; the scroll arrows are drawn only on frames where it
     * is 1.
     */
    public int blinkTimer = 1;
    public static long flashStart = 0; // Time when the "saved" message flash begins
    public String hint;
    /**
     * Time of the last up or down move. On NEW_GAME the next move waits until 400 ms have passed
     * since it.
     */
    public long lastKeyTime = 0L;
    /**
     * First visible row of the framed list shown while gameState is GAME_OVER.
     */
    public static int listTopRow = 0;
    /**
     * Number of rows that fit the frame and total number of rows. paintItems writes both while
     * gameState is GAME_OVER, and handleInput clamps listTopRow with them in layoutMode 1.
     */
    public static int visibleCount = 0;
    public static int listLength = 0;
    /**
     * Reference time for the 500 ms blink of the framed-list arrows; confirm resets it to 0.
     */
    public static long blinkEpoch = 0L;

    /**
     * Switches to scr and rebuilds its rows. A message starts with the header "T/N/L/" (T is
     * lineType, N a one- or two-digit entry count, L is layoutMode), followed by N '/'-terminated
     * entries. For example, "2/12/0/" gives lineType 2, itemCount 12 and layoutMode 0 before the
     * final decrement. A header separator other than '/' makes the method return early, before the
     * key delays are reloaded.
     */
    public void setScreen(int scr)
    {
        if(scr == NEW_GAME)
        {
            // Rows 3 and 5 of NEW_GAME are offered only when bestLevel is at least 2, and each
            // only while its partner row (2 for 3, 4 for 5) is hidden. Picking 3 or 5 in
            // handleInput shows the partner and spends 2 of bestLevel.
            if(GameCanvas.bestLevel >= 2)
            {
                if(!itemEnabled[2])
                {
                    itemEnabled[3] = true;
                }

                if(!itemEnabled[4])
                {
                    itemEnabled[5] = true;
                }
            } else
            {
                itemEnabled[3] = false;
                itemEnabled[5] = false;
            }
        }

        if(scr == MAIN)
        {
            GameCanvas.codeIndex = 0;
            GameCanvas.codeValue = 0;
            GameCanvas.selectedLevel = 0;
        }
        // Cleared so the drop is decided afresh for this screen. The busy-wait after it holds off
        // clearing lines until any paint in progress has finished.
        rowDropped = false;
        while(rendering) ;
        // PAUSE_MENU is rebuilt from scratch even when already showing, so its cursor and scroll
        // return to the top.
        if(scr != screen || scr == PAUSE_MENU)
        {
            // prevScreen is taken before screen changes, so it names the screen being left. A
            // repeat call for PAUSE_MENU stores PAUSE_MENU itself. When scr equals screen on any
            // other id, cursor, scroll and lines are kept, and the parse below overwrites rows in
            // place.
            prevScreen = screen;
            screen = scr;
            scrollPos = 0;
            scrollTarget = 0;
            cursor = 0;
            for(int i = 0; i < 100; i++)
            {
                lines[i] = null;
            }

        }
        // i is the read position in the message string, shared by the header, entry and option
        // parsing below.
        int i = 0;
        // HIGH_SCORE is built from GameCanvas.names and highScores instead of a message. It holds
        // five name/score/blank triples for slots level * 5 - 1 down to level * 5 - 5, so level 2
        // lists slots 9, 8, 7, 6 and 5 in that order.
        if(scr == HIGH_SCORE)
        {
            lineType = 2;
            layoutMode = 0;
            lines[0] = "HighScore";
            int max = (level * 5) - 1;
            // k moves by 3 per pass (the loop step plus two ++k), taking the values 1, 4, 7, 10
            // and 13. At the name and at the score, (k - 1) / 3 and (k - 2) / 3 both give the
            // triple number 0..4.
            for(int k = 1; k <= 15; k++)
            {
                lines[(k)] = GameCanvas.names[max - (((k - 1) / 3))];
                // Removes as many characters from the end as the name contains '.', so a name
                // padded as "ABC.." shows as "ABC".
                int dotCount = 0;
                for(int z = lines[(k)].length() - 1; z >= 0; z--)
                {
                    if(lines[(k)].charAt(z) == '.')
                    {
                        dotCount++;
                    }
                }
                lines[(k)] = lines[(k)].substring(0, lines[(k)].length() - dotCount);
                lines[(++k)] = "" + GameCanvas.highScores[max - (((k - 2) / 3))];
                lines[(++k)] = " ";
            }
            // Stays 15 with no decrement, because the message parse below is skipped for
            // HIGH_SCORE.
            itemCount = 15;
            firstVisible = 0;
        }

        // These screens start as a read-only page with no rows. The message parse below still runs
        // for them and overwrites whatever fields it reaches.
        if(scr == EXIT_CONFIRM || scr == 1000 || scr == RESET_SCORES)
        {
            lineType = 2;
            layoutMode = 0;
            lines[0] = "HighScore";
            itemCount = 0;
            firstVisible = 0;
        }
        if(scr != HIGH_SCORE)
        {
            try
            {
                // Digits are read as char - 48, so '0'..'9' give 0..9.
                lineType = GameCanvas.messages[screen].charAt(i++) - 48;
                if(GameCanvas.messages[screen].charAt(i++) != '/')
                {
                    return;
                }
                // A second digit makes a two-digit count: '1' then '2' gives 1 * 10 + 2 = 12, and
                // the i++ that follows skips the '/' after the second digit.
                itemCount = GameCanvas.messages[screen].charAt(i++) - 48;
                scratch[0] = (byte)GameCanvas.messages[screen].charAt(i++);
                if(scratch[0] != '/')
                {
                    itemCount *= 10;
                    itemCount += scratch[0] - 48;
                    i++;
                }
                layoutMode = GameCanvas.messages[screen].charAt(i++) - 48;
                scratch[0] = (byte)GameCanvas.messages[screen].charAt(i++);
                if(scratch[0] != '/')
                {
                    return;
                }

                // Entry 0 goes to lines[0] and entries 1..N-1 to lines[1..]. Each entry is copied
                // into lineBuffer up to its closing '/'.
                for(int j = 0; j < itemCount; j++)
                {
                    char ch = GameCanvas.messages[screen].charAt(i++);
                    int pos = 0;
                    for(; ch != '/'; ch = GameCanvas.messages[screen].charAt(i++))
                    {
                        lineBuffer[pos] = ch;
                        pos++;
                    }

                    // Word-wrap the text entry into lines; '|' forces a break, '^' a break plus an empty line
                    if(lineType == 4 && j == 1)
                    {
                        // Width limit is textWrapWidth by default, the full screen width in layoutMode 1,
                        // and innerWidth on screens from MM_SELECT_MYSCORES up, except
                        // GAME_STATUS.
                        int maxWidth = ScreenLayout.textWrapWidth;
                        if(layoutMode == 1)
                        {
                            maxWidth = ScreenLayout.screenWidth;
                        }
                        if(scr >= MM_SELECT_MYSCORES && scr != GAME_STATUS)
                        {
                            maxWidth = ScreenLayout.innerWidth;
                        }
                        // start is where the current output line begins, len is the candidate
                        // length and fitLen the longest length known to fit. breakKind is 1 for a
                        // plain break and 2 for a break plus a blank line. Output starts at
                        // lines[1], replacing entry 1.
                        boolean wrapping = true;
                        int len = 1;
                        int start = 0;
                        int fitLen = 0;
                        int lineIndex = 1;
                        int breakKind = 0;
                        while(wrapping)
                        {
                            // next is the character right after the candidate. A '|' or '^' there
                            // schedules a break after the current text, and start++ skips the
                            // marker when that line is emitted.
                            char next = lineBuffer[start + len];
                            String part = new String(lineBuffer, start, len);
                            int width;
                            // The measure must match the font paintItems draws with for this
                            // layoutMode, or wrapped lines would not fit when drawn.
                            if(layoutMode != 0 && layoutMode != 3)
                            {
                                width = GameCanvas.font.stringWidth(part);
                            } else
                            {
                                width = textPainter.measureString(part);
                            }
                            // A candidate wider than maxWidth forces a break at fitLen, the last
                            // length that fitted. Text is therefore cut between characters rather
                            // than at spaces, and the next line starts with the character that
                            // overflowed.
                            boolean tooWide = width > maxWidth;
                            if(tooWide)
                            {
                                breakKind = 1;
                            }
                            if(breakKind == 0)
                            {
                                fitLen = len;
                                len++;
                                if(next == '|')
                                {
                                    breakKind = 1;
                                } else if(next == '^')
                                {
                                    breakKind = 2;
                                }
                            } else
                            {
                                lines[lineIndex] = new String(lineBuffer, start, fitLen);
                                len = 1;
                                start += fitLen;
                                if(!tooWide)
                                {
                                    start++;
                                }
                                fitLen = 0;
                                lineIndex++;
                                if(breakKind == 2)
                                {
                                    lines[lineIndex++] = "";
                                }
                                breakKind = 0;
                            }
                            // The text ends when start + len reaches pos, and the last line takes
                            // len - 1 chars. Setting j past itemCount ends the entry loop, so
                            // later entries are not read, and lineType 2 makes the page read-only.
                            // With three wrapped lines, lineIndex ends at 4 and itemCount becomes
                            // 3 after the final decrement.
                            if(start + len >= pos)
                            {
                                lines[lineIndex] = new String(lineBuffer, start, len - 1);
                                lineIndex++;
                                wrapping = false;
                                itemCount = lineIndex;
                                j = itemCount + 2;
                                lineType = 2;
                            }
                        }

                    } else
                    {
                        // Entry 2 (displayed row 1) is dropped once: on MAIN while
                        // GameCanvas.savedGameExists is false, or on PAUSE_MENU unless
                        // GameCanvas.previousState is 7. The next entry then reuses slot 2.
                        // rowDropped records the drop so handleInput can shift rows above 0 back to
                        // their message numbers.
                        if(rowDropped || (j != 2 || GameCanvas.savedGameExists ||
                                scr != MAIN) && (screen != PAUSE_MENU ||
                                GameCanvas.previousState == 7 ||
                                j != 2))
                        {
                            lines[j] = new String(lineBuffer, 0, pos);
                        } else
                        {
                            rowDropped = true;
                            j--;
                            itemCount--;
                        }
                    }
                    if(lineType == 5 && j > 0)
                    {
                        // For lineType 5, each row entry is followed by "<count digit>/" and that
                        // many '/'-terminated option labels. They are stored at row index j - 1 to
                        // match paintItems and the OPTIONS cycling in handleInput. A row holds at
                        // most 9 options, and only rows 0..9 fit optionCounts and optionLabels.
                        int optionCount = GameCanvas.messages[screen].charAt(i++) - 48;
                        optionCounts[j - 1] = (byte)optionCount;
                        optionLabels[j - 1] = new String[optionCount];
                        if(GameCanvas.messages[screen].charAt(i++) != '/')
                        {
                            return;
                        }

                        for(int option = 0; option < optionCount; option++)
                        {
                            char optionChar = GameCanvas.messages[screen].charAt(i++);
                            int optionLen;
                            for(optionLen = 0; optionChar != '/'; optionChar = GameCanvas.messages[screen].charAt(i++))
                            {
                                lineBuffer[optionLen++] = optionChar;
                            }

                            optionLabels[j - 1][option] = new String(lineBuffer, 0, optionLen);
                        }

                    }
                }

                // Drops entry 0 from the count, leaving the number of rows in lines[1..].
                itemCount--;
            }
            catch(Exception exception)
            {
                // A message shorter than its header promises ends here through charAt's
                // StringIndexOutOfBoundsException. Rows parsed so far stay, and itemCount keeps
                // its undecremented value.
                exception.printStackTrace();
            }
        }
        // ABOUT shows row 1 (lines[2]) blank.
        if(screen == ABOUT)
        {
            lines[2] = "";
        }
        // handleInput's cursor and scroll limits then allow one row past those parsed; paintItems
        // still stops at the first null line.
        if(screen == MM_SELECT_MYSCORES_WORLDWIDE_WEEK)
        {
            itemCount++;
        }
        // Reloading both delays makes the new screen ignore moves and actions for a few
        // handleInput calls.
        actionDelay = ScreenLayout.keyActionDelay;
        repeatDelay = ScreenLayout.keyRepeatDelay;
    }

    // Key handling - returns new state or 0
    public int handleInput()
    {
        // The scroll band matches the area paintItems draws in: the inner frame while gameState is
        // GAME_OVER, and a lowered top on the GAME_OVER, STATISTICS and BOARD_GAME_SETUP screens.
        int contentTop = ScreenLayout.menuTop;
        int contentBottom = ScreenLayout.menuBottom;
        if(GameCanvas.gameState == GAME_OVER)
        {
            contentTop = ScreenLayout.innerTop;
            contentBottom = ScreenLayout.innerBottom;
        } else if(screen == GAME_OVER || screen == STATISTICS ||
                screen == BOARD_GAME_SETUP)
        {
            contentTop = ScreenLayout.loweredMenuTop;
        }
        // Both delays count handleInput calls, not elapsed time.
        if(repeatDelay > 0)
        {
            repeatDelay--;
        }
        if(actionDelay > 0)
        {
            actionDelay--;
        }

        // Stop flash after 1 second
        if(flashStart > 0 && System.currentTimeMillis() - flashStart > 1000)
        {
            flashStart = 0;
        }

        // Everything below runs only while a key is pending. Up and down moves leave actionPending
        // set, so while it stays set they repeat each time repeatDelay reaches 0.
        if(GameCanvas.actionPending)
        {
            // On RESET_SCORES every one of these keys returns to the previous screen. Only the confirm
            // keys call GameCanvas.initHighScores first.
            if(screen == RESET_SCORES)
            {
                GameCanvas.actionPending = false;
                if(GameCanvas.keyCode == -6 || GameCanvas.keyCode == -7 || GameCanvas.keyCode == -5 ||
                GameCanvas.keyCode == 53 || GameCanvas.keyCode == -11)
                {
                    if(GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 ||
                    GameCanvas.keyCode == 53)
                    {
                        GameCanvas.initHighScores();
                    }
                    // setScreen records RESET_SCORES as prevScreen, so replacing it with MAIN
                    // keeps the next back from reopening RESET_SCORES.
                    setScreen(prevScreen);
                    prevScreen = MAIN;
                    return 1;
                }
            }

            // Back keys are -7 and -11. They are ignored on MAIN and on screens from
            // MM_SELECT_MYSCORES up, except those listed.
            if((GameCanvas.keyCode == -7 || GameCanvas.keyCode == -11) &&
                screen != MAIN &&
                (screen < MM_SELECT_MYSCORES || screen == EXIT_CONFIRM ||
                screen == HIGH_SCORE || screen == 1000 ||
                 screen == BOARD_GAME_SETUP || screen == GAME_STATUS ) &&
                actionDelay == 0)
            {
                GameCanvas.actionPending = false;
                actionDelay = ScreenLayout.keyActionDelay;
                // From PAUSE_MENU, back returns 100 to the caller unless gameState is 2.
                if(screen == PAUSE_MENU)
                {
                    if(GameCanvas.gameState != 2)
                    {
                        if(screen == OPTIONS)
                        {
                            GameCanvas.persistRecords(false);
                        }
                        return 100;
                    }
                } else if(screen == MM_SELECT || screen == MM_SELECT_ONLINE || screen == MM_SELECT_DOUBLE)
                {
                    // The three how-to-play pages go back and leave HELP_MENU as the next
                    // back target.
                    setScreen(prevScreen);
                    prevScreen = HELP_MENU;
                    return 1;
                } else if(screen == BOARD_GAME_SETUP || screen == 1000 ||
                screen == HIGH_SCORE || screen == HOW_TO_PLAY ||
                screen == MM_CUSTOM_BATTLE || screen == MM_HELP ||
                screen == GAME_STATUS)
                {
                    setScreen(prevScreen);
                    // setScreen left the page just closed in prevScreen; MAIN replaces it so a
                    // second back leaves the menu tree instead of reopening that page.
                    prevScreen = MAIN;
                    return 1;
                } else if(GameCanvas.gameState == 2 && screen != EXIT_CONFIRM)
                {
                    // With gameState 2, any screen other than EXIT_CONFIRM hands 10 to the caller
                    // instead of changing screen.
                    return 10;
                } else
                {
                    setScreen(prevScreen);
                    return 1;
                }
            }
            // Confirm keys are 53, -5 and -6. While actionDelay is still running they fall through
            // to the move checks, which ignore these codes.
            if((GameCanvas.keyCode == 53 ||
                    GameCanvas.keyCode == -5 ||
                    GameCanvas.keyCode == -6) &&
                    actionDelay == 0)
            {
                // Confirm does nothing on the stats page 1000. EXIT_CONFIRM hands 999 to the caller.
                if(screen == 1000)
                {
                    return 0;
                }
                if(screen == EXIT_CONFIRM)
                {
                    return 999;
                }
                // Resets the scroll state of the framed list drawn while gameState is GAME_OVER.
                if(GameCanvas.gameState == GAME_OVER)
                {
                    listTopRow = 0;
                    listLength = 0;
                    blinkEpoch = 0;
                }
                // Read-only pages (lineType 2) never act on the cursor. Only the score lists from
                // MM_SELECT_MYSCORES up, except HIGH_SCORE and GAME_STATUS, change gameState on
                // confirm.
                if(lineType == 2)
                {
                    if(screen >= MM_SELECT_MYSCORES && screen != HIGH_SCORE && screen != GAME_STATUS)
                    {
                        GameCanvas.gameState = GameCanvas.stateUnderOverlay;
                        // allLevelsCleared is used once here. The rank scan decides between state
                        // 13 and a return to MAIN with state 1, then the flag is cleared.
                        if(GameCanvas.allLevelsCleared)
                        {
                            int i;
                            if(!GameCanvas.bonusRound)
                            {
                                // Counts leading scores in slots 0..4 below score, stopping
                                // at the first that is not. Any such score leads to state 13; none
                                // stops the music and goes to state 1. Bonus rounds scan slots
                                // 5..9, so the threshold there is 5.
                                for(i = 0; i < 5 && GameCanvas.highScores[i] < GameCanvas.score; i++) ;
                                // With score 50 and slots 0 and 1 holding 40 and 60, the scan
                                // stops at i = 1, so rankCount is 1 and the state becomes 13.
                                GameCanvas.rankCount = i;
                                if(GameCanvas.rankCount > 0)
                                {
                                    GameCanvas.gameState = 13;
                                } else
                                {
                                    MusicPlayer.stopMusic();
                                    GameCanvas.menuScreen.setScreen(MAIN);
                                    GameCanvas.gameState = 1;
                                }
                            } else
                            {
                                for(i = 5; i < 10 && GameCanvas.highScores[i] < GameCanvas.score; i++) ;
                                // rankCount keeps the absolute slot index here: 5 means no slot
                                // was passed, and 7 means slots 5 and 6 held lower scores.
                                GameCanvas.rankCount = i;
                                if(GameCanvas.rankCount > 5)
                                {
                                    GameCanvas.gameState = 13;
                                } else
                                {
                                    MusicPlayer.stopMusic();
                                    GameCanvas.menuScreen.setScreen(MAIN);
                                    GameCanvas.gameState = 1;
                                }
                            }
                            GameCanvas.allLevelsCleared = false;
                        }
                        if(GameCanvas.stateUnderOverlay == 10)
                        {
                            // When stateUnderOverlay is 10, chickenSprite starts centred and 7 px above the
                            // top. A 176 px screen and spriteHeight 20 give posX 78.
                            GameCanvas.chickenSprite.posX = (ScreenLayout.screenWidth >> 1) - (ScreenLayout.spriteHeight >> 1);
                            GameCanvas.chickenSprite.posY = -7;
                        }
                        GameCanvas.actionPending = false;
                        GameCanvas.frameCounter = 0;
                        return 0;
                    } else
                    {
                        // Other read-only pages ignore confirm and leave actionPending set.
                        return 0;
                    }
                }
                // From here the press is consumed, and actionDelay restarts before the
                // screen-specific action.
                GameCanvas.actionPending = false;
                actionDelay = ScreenLayout.keyActionDelay;
                if(screen == OPTIONS)
                {
                    MusicPlayer.stopMusic();
                    // Confirm on an OPTIONS row cycles its option: optionValues[cursor] steps to the
                    // next label and wraps to 0 after optionCounts[cursor] - 1.
                    int i = GameCanvas.optionValues[cursor];
                    i++;
                    // With optionCounts 3, value 2 steps to 3 % 3 = 0.
                    i %= optionCounts[cursor];
                    GameCanvas.optionValues[cursor] = (byte)i;
                    if(cursor == 2)
                    {
                        // Row 2's value picks a speed factor. rate is split into a whole part and
                        // an 8-bit fraction, so rate 640 gives fallRateWhole 2 and fallRateFrac
                        // 128.
                        int rate = GameCanvas.speedFactors[GameCanvas.optionValues[2]] * GameCanvas.tempo / 4;
                        GameCanvas.fallRateWhole = rate >> 8;
                        GameCanvas.fallRateFrac = rate & 0xff;
                    }
                }
                if(screen == BOARD_GAME_SETUP)
                {
                    // Row 0 clears twoPlayerMode and row 1 sets it. Any other row leaves it unchanged
                    // and still returns 13.
                    if(cursor == 0)
                    {
                        GameCanvas.twoPlayerMode = false;
                    }
                    if(cursor == 1)
                    {
                        GameCanvas.twoPlayerMode = true;
                    }
                    return 13;
                }
                if(screen == GAME_OVER)
                {
                    // Rows 0..2 pick level 1..3 and open HIGH_SCORE, which reads the slot block
                    // ending at level * 5 - 1. Row 3 opens RESET_SCORES.
                    level = cursor + 1;
                    if(level == 4)
                    {
                        setScreen(RESET_SCORES);
                    } else
                    {
                        // Level 1 reads slots 4..0 and level 3 reads slots 14..10.
                        setScreen(HIGH_SCORE);
                    }
                    return 0;
                }
                // Navigation skips row 1 of STATISTICS. Rows 0 and 2 open the stats page 1000 for
                // level 1 or 2.
                if(screen == STATISTICS)
                {
                    if(cursor == 0)
                    {
                        level = 1;
                        setScreen(1000);
                        return 0;
                    }
                    if(cursor == 2)
                    {
                        level = 2;
                        setScreen(1000);
                        return 0;
                    }
                }
                // Opening a sub-page stores the menu being left as prevScreen. Back then walks the
                // chain: MM_SELECT returns to HOW_TO_PLAY and sets prevScreen to HELP_MENU,
                // HOW_TO_PLAY returns to HELP_MENU and sets MAIN, and HELP_MENU returns to MAIN.
                if(screen == HELP_MENU)
                {
                    if(cursor == 0)
                    {
                        setScreen(HOW_TO_PLAY);
                        return 0;
                    }
                    if(cursor == 1)
                    {
                        setScreen(GAME_STATUS);
                        return 0;
                    }
                    if(cursor == 2)
                    {
                        setScreen(MM_HELP);
                        return 0;
                    }
                    if(cursor == 3)
                    {
                        setScreen(MM_CUSTOM_BATTLE);
                        return 0;
                    }
                } else if(screen == HOW_TO_PLAY)
                {
                    if(cursor == 0)
                    {
                        setScreen(MM_SELECT);
                        return 0;
                    }
                    if(cursor == 1)
                    {
                        setScreen(MM_SELECT_ONLINE);
                        return 0;
                    }
                    if(cursor == 2)
                    {
                        setScreen(MM_SELECT_DOUBLE);
                        return 0;
                    }
                } else if(screen == MAIN)
                {
                    int i = cursor;
                    // Undoes the row dropped in setScreen. With rowDropped set, displayed rows from
                    // 1 up map one number higher, so the numbers below always refer to the full
                    // message list.
                    if(rowDropped && i > 0)
                    {
                        i++;
                    }
                    // Without isCompleted, rows 4..6 open screens 9..11 (STATISTICS, OPTIONS,
                    // ABOUT) through i + 5. With it, an extra row 3 comes first, so rows
                    // 5..7 reach the same screens through i + 4, and EXIT_CONFIRM moves from row 7 to
                    // 8.
                    if(!GameCanvas.isCompleted)
                    {
                        if(i == 0)
                        {
                            setScreen(NEW_GAME);
                            return 0;
                        }
                        if(i == 1)
                        {
                            return 2;
                        }
                        if(i == 2)
                        {
                            setScreen(HELP_MENU);
                            return 0;
                        }
                        if(i == 3)
                        {
                            setScreen(GAME_OVER);
                            return 0;
                        }
                        if(i == 7)
                        {
                            setScreen(EXIT_CONFIRM);
                            return 0;
                        }
                        if(i > 3)
                        {
                            setScreen((i + STATISTICS) - 4);
                        }
                    } else
                    {
                        if(i == 0)
                        {
                            setScreen(NEW_GAME);
                            return 0;
                        }
                        if(i == 1)
                        {
                            return 2;
                        }
                        if(i == 2)
                        {
                            setScreen(HELP_MENU);
                            return 0;
                        }
                        if(i == 3)
                        {
                            // The extra row that isCompleted adds does nothing and stays on MAIN.
                            doNothing();
                            return 0;
                        }
                        if(i == 4)
                        {
                            setScreen(GAME_OVER);
                            return 0;
                        }
                        if(i == 8)
                        {
                            setScreen(EXIT_CONFIRM);
                            return 0;
                        }
                        if(i > 4)
                        {
                            setScreen((i + STATISTICS) - 4 - 1);
                        }
                    }
                } else if(screen == NEW_GAME)
                {
                    // Row 4 opens BOARD_GAME_SETUP and falls through to return 0. Rows 0..2 hand
                    // 10..12 to the caller.
                    if(cursor == 4)
                    {
                        setScreen(BOARD_GAME_SETUP);
                    } else
                    {
                        if(cursor < 3)
                        {
                            return cursor + 10;
                        }
                        // Rows 3 and 5 each buy their partner row for 2 of bestLevel. With
                        // bestLevel 3, the first purchase leaves 1, which also disables the other
                        // paid row. cursor goes back to row 0, which is always enabled.
                        if(cursor == 3)
                        {
                            itemEnabled[2] = true;
                            itemEnabled[3] = false;
                            GameCanvas.bestLevel -= 2;
                            if(GameCanvas.bestLevel < 2)
                            {
                                itemEnabled[5] = false;
                            }
                            cursor = 0;
                        }
                        if(cursor == 4)
                        {
                            return 13;
                        }
                        if(cursor == 5)
                        {
                            itemEnabled[4] = true;
                            itemEnabled[5] = false;
                            GameCanvas.bestLevel -= 2;
                            if(GameCanvas.bestLevel < 2)
                            {
                                itemEnabled[3] = false;
                            }
                            cursor = 0;
                        }
                    }
                } else if(screen == PAUSE_MENU)
                {
                    int idx = cursor;
                    // These two checks run before the rowDropped shift. On PAUSE_MENU with
                    // previousState 7, setScreen drops no row, so idx already equals the message
                    // row here.
                    if(idx == 1 && GameCanvas.previousState == 7)
                    {
                        // The save stores currentLevel - 1 and the bonus flag as 0 or 1, writes
                        // them through persistRecords and starts the flash of messages[63].
                        GameCanvas.savedBonusRound = GameCanvas.bonusRound ? 1 : 0;
                        GameCanvas.savedLevel = GameCanvas.currentLevel - 1;
                        GameCanvas.savedScore = GameCanvas.score;
                        GameCanvas.savedRetryLimit = GameCanvas.retryLimit;
                        GameCanvas.savedGameExists = true;
                        GameCanvas.persistRecords(false);
                        flashStart = System.currentTimeMillis(); // Start the "saved" flash
                        hint = GameCanvas.messages[63];
                    }
                    if(idx == 2 && GameCanvas.previousState == 7)
                    {
                        GameCanvas.retryLimit = 5;
                    }
                    if(rowDropped && idx > 0)
                    {
                        idx++;
                    }
                    // The caller gets 10 plus the message row. With a dropped row, displayed row 2
                    // maps to message row 3 and returns 13.
                    return idx + 10;
                }
            }

            // Navigation down
            if((GameCanvas.keyCode == -2 || GameCanvas.keyCode == 56) && repeatDelay == 0 && (screen != EXIT_CONFIRM || screen != 1000)
            && (screen != NEW_GAME || System.currentTimeMillis() - lastKeyTime > 400L || screen != NEW_GAME))
            {
                // lastKeyTime feeds the 400 ms gate that NEW_GAME applies to both directions;
                // other screens wait only for repeatDelay.
                lastKeyTime = System.currentTimeMillis();
                repeatDelay = ScreenLayout.keyRepeatDelay;
                // In layoutMode 1, listTopRow is the first visible row, kept in 0..listLength -
                // visibleCount. For example, 12 rows with 5 visible stop at 7.
                if(layoutMode == 1 && visibleCount < listLength)
                {
                    listTopRow++;
                    if(listTopRow > listLength - visibleCount)
                    {
                        listTopRow = listLength - visibleCount;
                    }
                }
                // In selectable lists the cursor wraps from the last row to 0, and STATISTICS skips
                // row 1. NEW_GAME keeps stepping past disabled rows; rows 0 and 1 stay enabled,
                // so a stop is always found, and itemEnabled must cover every NEW_GAME row.
                if(lineType != 2)
                {
                    boolean settled = false;
                    while(settled == false)
                    {
                        cursor++;
                        if(screen == STATISTICS && cursor == 1)
                        {
                            cursor++;
                        }
                        // itemCount must be above 0 here, because the modulo divides by it. The
                        // MAIN branch for a saved or completed game wraps by comparison instead.
                        if(screen != MAIN || !GameCanvas.savedGameExists && !GameCanvas.isCompleted)
                        {
                            cursor %= itemCount;
                        } else
                        {
                            if(cursor >= itemCount)
                            {
                                cursor = 0;
                            }
                        }
                        settled = true;
                        if(screen == NEW_GAME && !itemEnabled[cursor])
                        {
                            settled = false;
                        }
                    }
                } else
                {
                    // On read-only pages cursor is a scroll position, not a highlight. It advances
                    // until the middle of row cursor - 1 lies below contentBottom, then the page
                    // scrolls up one step. At the last row it stops. paint's arrows follow cursor.
                    boolean scrolling = true;
                    while(scrolling)
                    {
                        if(cursor < itemCount - 1)
                        {
                            cursor++;
                            // With contentTop 20, offset 10, step 12, scrollTarget 0 and cursor 5,
                            // the row midpoint is 20 + 10 + 48 + 0 + 6 = 84. That lies below a
                            // contentBottom of 80, so the page scrolls by one step.
                            int itemY = contentTop + ITEM_OFFSETS[layoutMode] + ((cursor - 1) * ITEM_STEPS[layoutMode]) + scrollTarget + (ITEM_STEPS[layoutMode] >> 1);
                            if(itemY > contentBottom)
                            {
                                scrollTarget -= ITEM_STEPS[layoutMode];
                                scrolling = false;
                            }
                        } else
                        {
                            scrolling = false;
                        }
                    }
                }
            }

            // Navigation up
            if((GameCanvas.keyCode == -1 || GameCanvas.keyCode == 50) && repeatDelay == 0 && (screen != NEW_GAME || System.currentTimeMillis() - lastKeyTime > 400L || screen != NEW_GAME))
            {
                lastKeyTime = System.currentTimeMillis();
                if(layoutMode == 1 && visibleCount < listLength)
                {
                    listTopRow--;
                    if(listTopRow < 0)
                    {
                        listTopRow = 0;
                    }
                }
                repeatDelay = ScreenLayout.keyRepeatDelay;
                if(lineType != 2)
                {
                    boolean settled = false;
                    while(settled == false)
                    {
                        cursor--;
                        if(screen == STATISTICS && cursor == 1)
                        {
                            cursor--;
                        }
                        // Both branches wrap to the last row. Only MAIN with a saved or completed
                        // game also checks whether the list must scroll back.
                        if(screen != MAIN || !GameCanvas.savedGameExists && !GameCanvas.isCompleted)
                        {
                            if(cursor < 0)
                            {
                                cursor = itemCount - 1;
                            }
                        } else
                        {
                            if(cursor < 0)
                            {
                                cursor = itemCount - 1;
                            }
                            // On MAIN with a saved or completed game, the list scrolls back down one
                            // step when the row lies above menuTop.
                            int itemY = ScreenLayout.menuTop + ITEM_OFFSETS[layoutMode] + ((cursor - 1) * ITEM_STEPS[layoutMode]) + scrollTarget + (ITEM_STEPS[layoutMode] >> 1);
                            if(itemY < ScreenLayout.menuTop)
                            {
                                scrollTarget += ITEM_STEPS[layoutMode];
                            }
                        }
                        settled = true;
                        if(screen == NEW_GAME && !itemEnabled[cursor])
                        {
                            settled = false;
                        }
                    }
                } else
                {
                    // Mirror of the read-only down move, with menuTop as the top limit.
                    boolean scrolling = true;
                    while(scrolling)
                    {
                        if(cursor > 0)
                        {
                            cursor--;
                            int itemY = ScreenLayout.menuTop + ITEM_OFFSETS[layoutMode] + ((cursor - 1) * ITEM_STEPS[layoutMode]) + scrollTarget + (ITEM_STEPS[layoutMode] >> 1);
                            if(itemY < ScreenLayout.menuTop)
                            {
                                scrollTarget += ITEM_STEPS[layoutMode];
                                scrolling = false;
                            }
                        } else
                        {
                            scrolling = false;
                        }
                    }
                }
            }
        }
        // With gameState at 2, these two keys are swallowed even if nothing above handled them.
        if(GameCanvas.gameState == 2)
        {
            if(GameCanvas.keyCode == -6 ||
                    GameCanvas.keyCode == -7)
            {
                GameCanvas.actionPending = false;
            }
        }
        return 0;
    }

    /**
     * Draws one frame of the menu: scroll easing, scroll arrows, soft-key labels and titles, then
     * paintItems. Exceptions from paintItems are caught, so a failed draw still clears rendering.
     */
    public void paint(Graphics g)
    {
        // A call made while another paint is drawing returns at once without drawing.
        if(rendering)
        {
            return;
        }
        rendering = true;
        // Ease the drawn scroll position towards the target
        if(scrollTarget > scrollPos)
        {
            // Moves by menuScrollSpeed per frame and clamps so it never overshoots. From 0 towards -20
            // with step 8 it goes -8, -16, -20.
            scrollPos += ScreenLayout.menuScrollSpeed;
            if(scrollTarget < scrollPos)
            {
                scrollPos = scrollTarget;
            }
        } else if(scrollTarget < scrollPos)
        {
            scrollPos -= ScreenLayout.menuScrollSpeed;
            if(scrollTarget > scrollPos)
            {
                scrollPos = scrollTarget;
            }
        }
        // Both arrows are 8 px wide and start at the screen centre. The up arrow spans 9..5 px
        // above menuTop, and the down arrow 5..1 px above the screen bottom.
        int upArrowY = ScreenLayout.menuTop - 9;
        int bottomY = ScreenLayout.screenHeight;
        int arrowX = ScreenLayout.screenWidth >> 1;
        // Arrows appear on HIGH_SCORE, MM_MUSIC and screens MM_SELECT..MM_HELP, only on frames
        // where blinkTimer is 1. The up arrow shows while cursor is above row 0 and the down arrow
        // while it is before the last row. Each is a yellow triangle with a smaller red one
        // inside.
        if((screen == HIGH_SCORE || screen == MM_MUSIC ||
                screen >= MM_SELECT && screen < STATISTICS) &&
                blinkTimer == 1)
        {
            if(cursor > 0)
            {
                g.setColor(16776960);
                g.drawLine(arrowX, upArrowY + 4, arrowX + 8, upArrowY + 4);
                g.drawLine(arrowX, upArrowY + 4, arrowX + 4, upArrowY);
                g.drawLine(arrowX + 4, upArrowY, arrowX + 8, upArrowY + 4);
                g.setColor(16711680);
                g.drawLine(arrowX + 2, upArrowY + 3, arrowX + 6, upArrowY + 3);
                g.drawLine(arrowX + 2, upArrowY + 3, arrowX + 4, upArrowY + 1);
                g.drawLine(arrowX + 4, upArrowY + 1, arrowX + 6, upArrowY + 3);
            }
            if(cursor < itemCount - 1)
            {
                g.setColor(16776960);
                g.drawLine(arrowX, bottomY - 5, arrowX + 8, bottomY - 5);
                g.drawLine(arrowX, bottomY - 5, arrowX + 4, bottomY - 1);
                g.drawLine(arrowX + 4, bottomY - 1, arrowX + 8, bottomY - 5);
                g.setColor(16711680);
                g.drawLine(arrowX + 2, bottomY - 4, arrowX + 6, bottomY - 4);
                g.drawLine(arrowX + 2, bottomY - 4, arrowX + 4, bottomY - 2);
                g.drawLine(arrowX + 4, bottomY - 2, arrowX + 6, bottomY - 4);
            }
        }
        blinkTimer++;
        if(blinkTimer > 2)
        {
            blinkTimer = 1;
        }
        // Message 23 is drawn at the bottom-left on pages with a selectable cursor.
        if(lineType != 2)
        {
            textPainter.drawX = 5;
            textPainter.drawY = ScreenLayout.screenHeight - ScreenLayout.menuItemHeight;
            textPainter.drawString(GameCanvas.messages[23]);
        }
        // Message 24 is right-aligned at the bottom-right with a 5 px margin, found by subtracting
        // its measured width. It shows on screens 2..14 and on the listed pages.
        if(screen > PAUSE_MENU && screen < MM_SELECT_MYSCORES || screen == HIGH_SCORE || screen == 1000 ||
                screen == BOARD_GAME_SETUP || screen == GAME_STATUS)
        {
            textPainter.drawX = ScreenLayout.screenWidth - textPainter.measureString(GameCanvas.messages[24]) - 5;
            textPainter.drawY = ScreenLayout.screenHeight - ScreenLayout.menuItemHeight;
            textPainter.drawString(GameCanvas.messages[24]);
        }
        // EXIT_CONFIRM and RESET_SCORES get messages 25 and 26 at the two bottom corners, 5 px
        // higher than the other labels.
        if(screen == EXIT_CONFIRM || screen == RESET_SCORES)
        {
            textPainter.drawX = 5;
            textPainter.drawY = ScreenLayout.screenHeight - ScreenLayout.menuItemHeight - 5;
            textPainter.drawString(GameCanvas.messages[25]);
            textPainter.drawX = ScreenLayout.screenWidth - textPainter.measureString(GameCanvas.messages[26]) - 5;
            textPainter.drawY = ScreenLayout.screenHeight - ScreenLayout.menuItemHeight - 5;
            textPainter.drawString(GameCanvas.messages[26]);
        }
        // Resets the clip and selects the font used by the titles and by layoutModes 1 and 2.
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        g.setFont(GameCanvas.font);
        // Titles are drawn twice, the second 1 px down-right, giving a shadow.
        if(screen == HELP_MENU || screen == HOW_TO_PLAY)
        {
            g.setColor(16768768);
            g.drawString(GameCanvas.messages[64], ScreenLayout.centerX, ScreenLayout.menuTop, Graphics.HCENTER | Graphics.TOP);
            g.setColor(16715776);
            g.drawString(GameCanvas.messages[64], ScreenLayout.centerX + 1, ScreenLayout.menuTop + 1, Graphics.HCENTER | Graphics.TOP);
        }
        if(screen == BOARD_GAME_SETUP)
        {
            g.setColor(16768768);
            g.drawString(GameCanvas.messages[65], ScreenLayout.centerX, ScreenLayout.menuTop, Graphics.HCENTER | Graphics.TOP);
            g.setColor(16715776);
            g.drawString(GameCanvas.messages[65], ScreenLayout.centerX + 1, ScreenLayout.menuTop + 1, Graphics.HCENTER | Graphics.TOP);
        }
        try
        {
            paintItems(g);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        rendering = false;
    }

    /**
     * Draws lines[1..itemCount] from top + scrollPos, stepping by ITEM_STEPS[layoutMode], then the
     * framed-list arrows, the stats page and the save flash. Rows more than ITEM_OFFSETS above top
     * are stepped over without drawing, and drawing stops past bottom or at the first null line.
     */
    public static void paintItems(Graphics g)
    {
        int top = ScreenLayout.menuTop;
        if(screen == PAUSE_MENU)
        {
            // PAUSE_MENU is centred vertically: a height of 208 with 4 rows at step 20 gives top
            // (208 - 80) / 2 = 64.
            top = (ScreenLayout.screenHeight - (itemCount * ITEM_STEPS[layoutMode])) / 2;
        }
        if(screen == HELP_MENU || screen == HOW_TO_PLAY)
        {
            top = ScreenLayout.titledMenuTop;
        }
        int bottom = ScreenLayout.menuBottom;
        int left = 0;
        int width = ScreenLayout.screenWidth;
        int height = ScreenLayout.menuHeight;
        // While gameState is GAME_OVER, the inner frame overrides every top chosen above.
        if(GameCanvas.gameState == GAME_OVER)
        {
            top = ScreenLayout.innerTop;
            bottom = ScreenLayout.innerBottom;
            left = ScreenLayout.innerLeft;
            width = ScreenLayout.innerWidth;
            height = ScreenLayout.innerHeight;
        } else if(screen == GAME_OVER || screen == STATISTICS ||
                screen == BOARD_GAME_SETUP)
        {
            top = ScreenLayout.loweredMenuTop;
        }
        // layoutModes 1 and 2 clip to the list area, which is 5 px shorter than the inner frame
        // while gameState is GAME_OVER.
        if(layoutMode > 0 && layoutMode < 3)
        {
            if(GameCanvas.gameState == GAME_OVER)
            {
                g.setClip(left, top, width, ScreenLayout.innerHeight - 5);
            } else
            {
                g.setClip(left, top, width, height);
            }
        }
        // y is the running row top, shifted by the eased scrollPos.
        int y = top + scrollPos;
        int minY = top - ITEM_OFFSETS[layoutMode];
        String s;
        for(int index = 0; index < itemCount && y <= bottom; index++)
        {
            s = lines[index + 1];
            if(s == null)
            {
                break;
            }
            if(y > minY)
            {
                // The cursor icon marks only selectable rows. On OPTIONS it moves right by
                // headerPad and down by optionLineOffset to sit beside the option label.
                if(index == cursor && lineType != 2)
                {
                    int cx = ScreenLayout.cursorIconX;
                    int cy = y;
                    if(screen == OPTIONS)
                    {
                        cx += ScreenLayout.headerPad;
                        cy += ScreenLayout.optionLineOffset;
                    }
                    // The cursor icon is cell 8 of acornsImage. The clip shows one cell and the
                    // image is shifted left by 8 cell widths: cellWidth 16 puts it 128 px left of
                    // cx.
                    g.setClip(cx, cy, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                    g.drawImage(GameCanvas.acornsImage, cx - (ScreenLayout.cellWidth << 3), cy, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                }
                if(layoutMode > 0 && layoutMode < 3)
                {
                    int x = ScreenLayout.centerX;
                    // Score lists from MM_SELECT_MYSCORES up centre on the inner frame;
                    // EXIT_CONFIRM, RESET_SCORES and GAME_STATUS keep the screen centre.
                    if(screen >= MM_SELECT_MYSCORES && screen != EXIT_CONFIRM &&
                    screen != RESET_SCORES && screen != GAME_STATUS)
                    {
                        x = ScreenLayout.innerCenterX;
                    }
                    int textY = y;
                    int anchor = Graphics.HCENTER | Graphics.TOP;
                    int color = 16715776;
                    g.setFont(GameCanvas.font);
                    // Layout 2 draws left-aligned from headerX, 3 px lower. On NEW_GAME, disabled
                    // rows use colour 255.
                    if(layoutMode == 2)
                    {
                        x = ScreenLayout.headerX;
                        textY += 3;
                        if(screen == NEW_GAME)
                        {
                            g.setColor(16768768);
                            // The bestLevel line is redrawn for each visible NEW_GAME row, always
                            // at the same spot 50 px above the bottom.
                            g.drawString(GameCanvas.helpLines[0] + GameCanvas.bestLevel + GameCanvas.helpLines[1], ScreenLayout.centerX, ScreenLayout.screenHeight - 50, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(color);
                            g.drawString(GameCanvas.helpLines[0] + GameCanvas.bestLevel + GameCanvas.helpLines[1], ScreenLayout.centerX + 1, ScreenLayout.screenHeight - 49, Graphics.HCENTER | Graphics.TOP);
                            if(!itemEnabled[index])
                            {
                                color = 255;
                            }
                        }
                        anchor = Graphics.TOP | Graphics.LEFT;
                    }
                    // Like the titles, each row is drawn twice with a 1 px offset, and only the
                    // offset copy uses color.
                    g.setColor(16768768);
                    g.drawString(s, x, textY, anchor);
                    g.setColor(color);
                    g.drawString(s, x + 1, textY + 1, anchor);
                } else
                {
                    textPainter.drawX = ScreenLayout.headerX;
                    if(screen == OPTIONS)
                    {
                        textPainter.drawX += ScreenLayout.headerPad;
                    } else if(lineType == 2 || lineType == 4)
                    {
                        // Shift binds looser than subtraction, so this is (screenWidth - width) /
                        // 2: a width of 176 and text of 60 give 58.
                        textPainter.drawX = ScreenLayout.screenWidth - textPainter.measureString(s) >> 1;
                    }
                    textPainter.drawY = y;
                    // HIGH_SCORE and MAIN clip text to the band from y 11 to 11 px above the
                    // bottom, hiding rows scrolled into the edges.
                    if(screen == HIGH_SCORE)
                    {
                        g.setClip(0, 11, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 22);
                    }
                    if(screen == MAIN){
                        g.setClip(0, 11, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 22);
                    }
                    textPainter.drawString(s);
                    // Separator line after every name/score/blank triple
                    if((screen == HIGH_SCORE) && index % 3 == 0 && index > 0 && index < itemCount)
                    {
                        // Drawn at index 3, 6, 9 and 12, 10 px above the row text: a red line with
                        // a yellow one 1 px below it.
                        g.setClip(0, 11, ScreenLayout.screenWidth, ScreenLayout.screenHeight - 22);
                        g.setColor(255, 0, 0);
                        g.drawLine(10, textPainter.drawY - 10, ScreenLayout.screenWidth - 10, textPainter.drawY - 10);
                        g.setColor(255, 255, 0);
                        g.drawLine(10, textPainter.drawY - 10 + 1, ScreenLayout.screenWidth - 10, textPainter.drawY - 10 + 1);
                    }
                    // OPTIONS rows show their chosen option label optionLineOffset below the row name.
                    if(screen == OPTIONS)
                    {
                        // Row index reads optionLabels[index], the j - 1 slot that setScreen
                        // filled while parsing lines[index + 1].
                        s = optionLabels[index][GameCanvas.optionValues[index]];
                        textPainter.drawY += ScreenLayout.optionLineOffset;
                        textPainter.drawString(s);
                    }
                }
            }
            int step = ITEM_STEPS[layoutMode];
            // BOARD_GAME_SETUP rows are twice as far apart.
            if(screen == BOARD_GAME_SETUP)
            {
                step <<= 1;
            }
            y += step;
        }

        if(GameCanvas.gameState == GAME_OVER)
        {
            // These values drive the listTopRow clamping in handleInput. The arrows below blink 250
            // ms on and 250 ms off.
            visibleCount = ScreenLayout.frameHeight / ITEM_STEPS[layoutMode];
            listLength = itemCount;
            g.setColor(16777215);
            // With 12 rows and 5 visible, the up arrow can show once listTopRow is above 0, and
            // the down arrow until listTopRow reaches 7.
            if(listLength > visibleCount)
            {
                if(listTopRow > 0 &&
                        (System.currentTimeMillis() - blinkEpoch) % 500L > 250L)
                {
                    int x = ScreenLayout.frameLeft + (ScreenLayout.frameWidth / 2) - 5;
                    int arrowY = ScreenLayout.frameTop + 5;
                    g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                    g.setColor(16776960);
                    g.drawLine(x, arrowY + 4, x + 8, arrowY + 4);
                    g.drawLine(x, arrowY + 4, x + 4, arrowY);
                    g.drawLine(x + 4, arrowY, x + 8, arrowY + 4);
                    g.setColor(16711680);
                    g.drawLine(x + 2, arrowY + 3, x + 6, arrowY + 3);
                    g.drawLine(x + 2, arrowY + 3, x + 4, arrowY + 1);
                    g.drawLine(x + 4, arrowY + 1, x + 6, arrowY + 3);
                }
                if(listTopRow < listLength - visibleCount &&
                        (System.currentTimeMillis() - blinkEpoch) % 500L > 250L)
                {
                    int x = ScreenLayout.frameLeft + (ScreenLayout.frameWidth / 2) - 5;
                    int arrowY = ScreenLayout.frameTop + ScreenLayout.frameHeight - 5;
                    g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                    g.setColor(16776960);
                    g.drawLine(x, arrowY - 5, x + 8, arrowY - 5);
                    g.drawLine(x, arrowY - 5, x + 4, arrowY - 1);
                    g.drawLine(x + 4, arrowY - 1, x + 8, arrowY - 5);
                    g.setColor(16711680);
                    g.drawLine(x + 2, arrowY - 4, x + 6, arrowY - 4);
                    g.drawLine(x + 2, arrowY - 4, x + 4, arrowY - 2);
                    g.drawLine(x + 4, arrowY - 2, x + 6, arrowY - 4);
                }
            }
        }

        // Stats page. Level 1 and level 2 read different GameCanvas fields into the same four
        // lines. Anchor 0 is treated as TOP | LEFT.
        if(screen == 1000)
        {
            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            int x = 15;
            int textY = 10;
            g.setFont(GameCanvas.font);
            g.setColor(16768768);
            g.drawString(GameCanvas.helpLines[2], x, textY, 0);
            g.setColor(16715776);
            g.drawString(GameCanvas.helpLines[2], x + 1, textY + 1, 0);
            int rightX = ScreenLayout.screenWidth - 6;
            long value;
            if(level == 1)
            {
                value = GameCanvas.bestLevelReached;
            } else
            {
                value = GameCanvas.bestBonusLevel;
            }
            g.setColor(16768768);
            g.drawString("" + value, rightX - 1, textY, Graphics.TOP | Graphics.RIGHT);
            g.setColor(16715776);
            g.drawString("" + value, rightX, textY + 1, Graphics.TOP | Graphics.RIGHT);
            textY += 25;
            g.setColor(16768768);
            g.drawString(GameCanvas.helpLines[3], x, textY, 0);
            g.setColor(16715776);
            g.drawString(GameCanvas.helpLines[3], x + 1, textY + 1, 0);
            if(level == 1)
            {
                value = GameCanvas.piecesDropped;
            } else
            {
                value = GameCanvas.bonusPiecesDropped;
            }
            g.setColor(16768768);
            g.drawString("" + value, rightX - 1, textY, Graphics.TOP | Graphics.RIGHT);
            g.setColor(16715776);
            g.drawString("" + value, rightX, textY + 1, Graphics.TOP | Graphics.RIGHT);
            textY += 25;
            if(level == 1)
            {
                value = GameCanvas.longestGameMs;
            } else
            {
                value = GameCanvas.longestBonusGameMs;
            }
            // Milliseconds are split into hours, minutes and seconds: 3725000 ms is 3725 s, giving
            // 1 h, 2 min and 5 s.
            value /= 1000L;
            long hours = (int)value / 3600;
            long minutes = (value % 3600L) / 60;
            long seconds = value % 60L;
            g.setColor(16768768);
            g.drawString(GameCanvas.helpLines[4], x, textY, 0);
            g.setColor(16715776);
            g.drawString(GameCanvas.helpLines[4], x + 1, textY + 1, 0);
            textY += 20;
            // The time value sits on its own line, 20 px under its label and indented to x 40; x
            // then goes back to 15 for the next label.
            x = 40;
            g.setColor(16768768);
            g.drawString("" + hours + GameCanvas.helpLines[6] + minutes + GameCanvas.helpLines[7] + seconds + GameCanvas.helpLines[8], x, textY, 0);
            g.setColor(16715776);
            g.drawString("" + hours + GameCanvas.helpLines[6] + minutes + GameCanvas.helpLines[7] + seconds + GameCanvas.helpLines[8], x + 1, textY + 1, 0);
            textY += 25;
            x = 15;
            if(level == 1)
            {
                value = GameCanvas.totalPlayMs;
            } else
            {
                value = GameCanvas.totalBonusPlayMs;
            }
            value /= 1000L;
            long totalHours = (int)value / 3600;
            long totalMinutes = (value % 3600L) / 60;
            long totalSeconds = value % 60L;
            g.setColor(16768768);
            g.drawString(GameCanvas.helpLines[5], x, textY, 0);
            g.setColor(16715776);
            g.drawString(GameCanvas.helpLines[5], x + 1, textY + 1, 0);
            textY += 20;
            x = 40;
            g.setColor(16768768);
            g.drawString("" + totalHours + GameCanvas.helpLines[6] + totalMinutes + GameCanvas.helpLines[7] + totalSeconds + GameCanvas.helpLines[8], x, textY, 0);
            g.setColor(16715776);
            g.drawString("" + totalHours + GameCanvas.helpLines[6] + totalMinutes + GameCanvas.helpLines[7] + totalSeconds + GameCanvas.helpLines[8], x + 1, textY + 1, 0);
        }
        // The flash stays until handleInput clears flashStart about a second after the save. The
        // text is centred 70 px above the bottom: a centre of 88 and a width of 40 give drawX 68.
        if(flashStart > 0)
        {
            textPainter.drawX = ScreenLayout.centerX;
            textPainter.drawY = ScreenLayout.screenHeight - 70;
            textPainter.drawX -= textPainter.measureString(
                    GameCanvas.messages[63]) / 2;
            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            textPainter.drawString(GameCanvas.messages[63]);
        }
    }

    /**
     * Empty. MAIN's extra row 3 under isCompleted calls it and stays on MAIN.
     */
    public static void doNothing()
    {
    }
}
