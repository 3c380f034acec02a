/*
 * Runs a menu-driven quiz and puzzle game as a state machine on a canvas. setState drops the
 * previous screen's resources and loads the images, wrapped texts and menus that the new state
 * needs. onTick reads key flags and moves between states, and paint draws whatever the state field
 * selects. Text is drawn with a bitmap font built by loadFonts, from a per-language string table
 * built by loadStrings whose entries pack a text position with layout bytes. Rounds are run by
 * PuzzleScreen and SudokuBoard; their results feed score tables, three saved test slots and a bar
 * chart. Several fields, above all speechScroll and menuSelection, mean different things in
 * different states, so each state relies on setState or the previous state leaving them suitable.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses inherited members such as screenWidth, screenHeight, state, stateReady, the key flags,
 * resource and image loaders, saved values, score tables and nextRandom; none of them are declared
 * in this class.
 */
public final class SpeechGame extends BaseCanvas {

    /**
     * Playback switch that playSound checks together with soundChoice; the sound menu in state 6
     * sets it, and clears it whenever sound is turned off.
     */
    public boolean soundOn;
    /**
     * Saved as value 3 and compared with 1 in playSound, so only choice 1 lets effects play. With
     * a saved choice, state 6 sets it to the selection plus one; on the first-run branch it keeps
     * the 1 set on entry to state 6.
     */
    public int soundChoice;

    /**
     * Index into sounds of the effect now playing, or -1. playSound uses it to avoid restarting
     * the same effect, and releaseSound uses it to stop that effect.
     */
    private int soundIndex;
    /**
     * Four effects created at load step 5. Index 0 is started with play(-1) and the others with
     * play(1), so only the first is started differently from a single play.
     */
    private SoundEffect[] sounds;

    /**
     * State that state 7 switches to after its short pause; only the pendingTransition branch of
     * setState writes it.
     */
    private int returnState;
    /**
     * One-shot flag read by setState. When it is true, the requested state is parked in
     * returnState and the transition screen (state 7) is built instead. setState clears the flag
     * before returning, so the later setState(returnState) from onTick loads the real state.
     */
    private boolean pendingTransition;

    /**
     * Glyph sheet: glyphs sit in columns lineHeight tall and glyphWidth wide, and each byte code
     * is located through glyphX and glyphY.
     */
    private Image fontImage;

    /**
     * Alternate sheet picked by both text drawers for styles 0xc and 0x14; it is drawn with the
     * same glyphX and glyphY offsets as fontImage.
     */
    private Image fontImageBold;

    /**
     * Pen advance in pixels per byte code. Codes absent from resource FS stay 0 and do not move
     * the pen, and code 32 is forced to spaceWidth.
     */
    private byte[] charWidths;

    /**
     * Left edge of each glyph's column in the sheet; the drawers shift the whole sheet left by
     * this much so the glyph lands at the pen.
     */
    private short[] glyphX;

    /**
     * Width of one sheet column and of the clip box used for every glyph, so any part of a glyph
     * beyond it is cut off.
     */
    private byte glyphWidth;

    /**
     * First header byte of resource FS; loadFonts makes it the advance of the space character.
     */
    private byte spaceWidth;

    /**
     * Glyph cell height from resource FS. It is also the unit of almost all text layout, with rows
     * usually lineHeight + 2 or lineHeight + 3 apart.
     */
    public byte lineHeight;

    /**
     * Top of each glyph's cell in the sheet. Code 32 is pointed 8000 pixels down the sheet instead
     * of at a cell assigned by loadFonts, so a space mainly advances the pen.
     */
    private short[] glyphY;
    /**
     * Total horizontal margin subtracted from screenWidth when wrapping body text. Load step 3
     * sets it to 64, 40 or 32 according to the screen width.
     */
    private int sideMargin = 32;
    /**
     * Twenty-four strings from resource L, read once, four per language. Entry i<<2 is the
     * language's menu item and (i<<2)+1 is the header shown while that item is selected.
     */
    private String[] stringNames;

    /**
     * Picks which T_ resource loadStrings opens, 0 to 5. It is also the initial selection of the
     * language menu.
     */
    private int languageIndex;

    /**
     * Set to -1 at start-up when no language was saved, which makes state 2 act as the first-run
     * choice. Otherwise back in state 2 copies it into languageIndex.
     */
    private int savedLanguage;

    /**
     * One entry per string id. Bits 16 and up hold the reader position of the text; the low 16
     * bits hold the two layout bytes read with it. drawStringById reads alignment from bits 0-1
     * and style from bits 2-7; wrapStringById uses bits 8-15 as per-character spacing.
     */
    private int[] stringTable;

    /**
     * Reader over the current language resource. getString, drawStringById and wrapStringById set
     * its position before every read, so its position means nothing between calls.
     */
    private ResourceReader dataReader;

    /**
     * Header strip drawn by drawHeader; its height offsets menus, text pages and charts. The
     * splash states load other images into it (L1, L2).
     */
    private Image titleImage;

    /**
     * Image reused per state: the button background B0 in menus, the header on the splash screens,
     * or the two-frame OKBAD strip in the puzzle state.
     */
    private Image optionBackground;

    /**
     * Image reused per state: the selected-button overlay B1, the countdown strip 321GO in state
     * 13, or the HDOWN strip animated in state 5.
     */
    private Image optionHighlight;

    /**
     * Footer image. When it is null, paint falls back to a grey strip for a centred label.
     */
    private Image bottomBar;
    /**
     * Image reused per state: frames stacked vertically (STATSOKBAD, HUP) and shown one at a time
     * through a clip, or the image W on score and name screens.
     */
    private Image scoreBox;
    /**
     * Speaker overlays are vertical strips, three frames for the eyes and hand and five for the
     * mouth; drawMenu picks a frame by its offset.
     */
    private Image eyesImage;
    private Image handImage;

    /**
     * Palette read in this order from resource C at load step 3, which skips the second and the
     * eleventh int. drawHeader clears the screen with backgroundColor.
     */
    public int backgroundColor;
    public int textColor;
    public int borderColor;
    public int shadowColor;
    public int highlightColor;
    public int selectionColor;
    public int hintColor;
    public int scrollColor;
    public int counterColor;
    public int infoColor;

    /**
     * Shared scroll and cursor value. It is the first visible line of scrolling texts, the cursor
     * position 0-4 in name entry, and the first visible rank in the score table. setState resets
     * it, except that state 0x0b seeds it with highlightRank.
     */
    private int speechScroll;
    /**
     * Ticks since the last setState; onTick adds one per call. Tests such as (frameCounter & 7) >
     * 3 give a blink that is on for four ticks out of every eight.
     */
    public int frameCounter;
    /**
     * Boot step 0-12 in state 1; it also sets the width of the loading bar.
     */
    private int loadStep;

    /**
     * Footer soft-key texts set by setHeaderLabels or directly; an empty string shows nothing, and
     * a non-empty centerLabel replaces both side labels.
     */
    private String leftLabel;
    private String rightLabel;
    private String centerLabel;
    private boolean showFooter;
    /**
     * Five-character name edited in state 0x0c. It is created at load step 0 with setLength(5),
     * and is loaded from or saved to a slot's five name values.
     */
    private StringBuffer nameBuffer;
    /**
     * Rank that saveScore returned for the entry just made, or -1. That row blinks in the score
     * table, and in modes 5 and 8 it enables the code screen.
     */
    private int highlightRank;
    /**
     * Set when the score table is entered with a highlighted rank; paint clears it after scrolling
     * back once, so the highlighted row is in view.
     */
    private boolean scrollToSelection;
    /**
     * Wrapped lines for the current text screen. It is also reused for the category labels of the
     * summary and for the legend names of the bar chart.
     */
    private String[] bodyLines;
    /**
     * Ticks until the eyes change frame again: 16 to 47 after frame 0 is chosen, and 0 or 1 after
     * frame 1 or 2, so frames 1 and 2 stay up only briefly.
     */
    private int blinkDelay;
    /**
     * Puzzle engine for state 13; created in startGame and created again on every entry to state
     * 13.
     */
    private PuzzleScreen puzzle;
    /**
     * Sudoku board for state 0x26. Every setState clears it and entry to 0x26 builds it again, so
     * dialogs that must keep it switch state without setState.
     */
    private SudokuBoard sudoku;
    /**
     * Texts of the current menu; setList points this field at its own item array.
     */
    private String[] menuItems;
    /**
     * Selected item. Outside menus it doubles as a page number (100-103 in states 0x17 and 0x23),
     * or carries a choice into the next setup, such as the rounds menu choice read by state 13 and
     * the argument passed to sudoku.newGame.
     */
    private int menuSelection;
    /**
     * Index of the first visible row; moveCursor keeps the selection inside menuScrollTop to
     * menuScrollTop + menuVisibleRows - 1.
     */
    private int menuScrollTop;
    /**
     * Number of items; the bounds for moveCursor and for the down scroll marker.
     */
    private int menuCount;
    /**
     * Rows that fit on screen; setupMenu caps it at menuCount.
     */
    private int menuVisibleRows;
    /**
     * Vertical gap between buttons: a quarter of the row height plus one.
     */
    private int rowGap;
    /**
     * Button height, or lineHeight when there is no button image; setList sets it to its own row
     * step instead.
     */
    private int rowHeight;
    /**
     * Y of the first row, chosen so the visible rows are centred on the screen.
     */
    private int menuTopY;
    /**
     * Horizontal shift applied to buttons and their texts; every setupMenu case sets it to 0.
     */
    private int menuOffsetX;
    /**
     * Opening animation for buttons. Rows are spaced rowGap + rowHeight - pulseOffset apart, and
     * this starts at one full row step and drops by 2 per drawn frame, so the rows start stacked
     * at menuTopY and spread to full spacing.
     */
    private int pulseOffset;
    /**
     * Position of the hint text that scrolls through the header; hintY is the same height
     * drawHeader uses for the title text, which is why the title is hidden while a hint shows.
     */
    private int hintX;
    private int hintY;
    /**
     * Frames since the selection changed; the hint starts to move once this passes 30. drawChart
     * reuses it to move the legend every other frame.
     */
    private int hintTimer;
    /**
     * Pixel width of each hint text, used to restart the hint once it has left the screen. State
     * 0x1c stores the slot base offset of each item here instead, or -1 for the new-test item.
     */
    private int[] menuHintX;
    /**
     * Per-item hint strings in menus. It also holds the intro text typed before a puzzle or sudoku
     * round and the bonus text of the summary.
     */
    private String[] menuHints;
    /**
     * True only for menus built with hints, which are setupMenu cases 0x14 and 0x19.
     */
    private boolean hasHints;
    /**
     * Pixels per auto-scroll step of a long selected item; the sign gives the direction, and it is
     * flipped at each end.
     */
    private int scrollStep;
    /**
     * Horizontal offset of that item, 0 or negative; it is passed as the start x to wrapText.
     */
    private int scrollOffset;
    /**
     * Frames waited before the long item scrolls or turns back.
     */
    private int scrollDelay;
    /**
     * Play mode chosen in the menus; it decides score tables, round handling and where back leads.
     * Mode 8 uses sudoku table 20, mode 5 uses tables 10-19, and mode 6 is the saved test flow.
     */
    private int gameMode;
    /**
     * Level index 0-7 into levelThresholds. A new test starts at 0, and while it is 0 round points
     * also add to totalScore. advanceLevel raises it, and it is saved at slot offset +10.
     */
    private int scoreTier;
    /**
     * Current puzzle category 0-9; it is passed to setupPuzzle and added to 0x8d to pick the
     * category's intro text.
     */
    private int slotIndex;
    /**
     * Rounds still to play; the result screen decrements it after each round.
     */
    private int roundsLeft;
    /**
     * Points of the finished round from puzzle.getPoints; state 0x1b reuses it for the average of
     * the three test rounds.
     */
    private int roundPoints;
    /**
     * Categories of the three test rounds. Each comes from a different pair of categories 2p and
     * 2p+1.
     */
    private int slot1;
    private int slot2;

    private int slot3;

    /**
     * Running result whose meaning follows the mode: the test total, the sudoku time in seconds,
     * or a round's points.
     */
    private int totalScore;

    /**
     * Number typed in state 0x1b, default 15; it multiplies the average in the bonus tier
     * computation.
     */
    private int minutesPerDay;

    /**
     * Footer height, or 16 when there is no footer image.
     */
    public int bottomBarHeight;

    /**
     * Digit of the last digit key read; recordRound reuses it as the winning player index, -1 when
     * all scores are equal.
     */
    public int digitValue;

    /**
     * Number being typed, -1 for none; recordRound reuses it for the best score.
     */
    public int numberInput;
    /**
     * Points of the active test in each of the 10 categories; saved at slot offsets +17 to +26.
     */
    private int[] categoryScores;
    /**
     * Tier reached by the bonus computation in state 0x1b, or 0 when no bonus text is shown; a
     * positive value switches the summary to that text.
     */
    private int bonusTier;
    /**
     * Tier after bonusTier, or 0 when there is none to reach.
     */
    private int nextTier;
    /**
     * How much the typed number must grow to reach nextTier.
     */
    private int nextTierDelta;
    /**
     * State the confirmation dialog (state 0x1d) goes to on OK.
     */
    private int okTarget;
    /**
     * State the dialog goes to or resumes on back.
     */
    private int cancelTarget;
    /**
     * Player count of the multi-player modes: 2 in mode 3, or 2-16 chosen in state 0x1f for mode
     * 4.
     */
    private int playerCount;
    /**
     * Player whose turn it is; it indexes playerScores, playerExtras and playerNames.
     */
    private int currentPlayer;
    /**
     * Per-player point totals.
     */
    private int[] playerScores;
    /**
     * Wrong answers per player in mode 3; the final screen uses them as a tie-break, with fewer
     * winning.
     */
    private int[] playerExtras;
    /**
     * Five-character names in mode 4, defaulting to "P 1", "P 2" and so on.
     */
    private String[] playerNames;
    /**
     * Height of one frame of scoreBox: half of STATSOKBAD or a fifth of HUP.
     */
    private int scoreBoxHalf;
    /**
     * Height of one frame of the current strip: half of OKBAD in state 13, or a quarter of HDOWN
     * in state 5.
     */
    private int slideStep;
    /**
     * Pixels of the countdown strip already passed; the visible frame starts at this x in the
     * strip.
     */
    private int animOffset;
    /**
     * Frame index or offset: the countdown frame number in state 13, or the clip offset into
     * scoreBox in state 5 and into OKBAD during the result flash.
     */
    private int animFrame;
    /**
     * Offset into the HDOWN strip while it runs in state 5.
     */
    private int animY;
    /**
     * Left edge of the sliding element: the OKBAD flash in state 13, or the animated box in state
     * 5.
     */
    private int slideX;
    /**
     * Top edge of the same element; in state 3 it is the logo's y as it slides down.
     */
    private int slideY;
    /**
     * Sub-animation counter whose meaning follows the state: countdown timing, result flash frames
     * 1-16, the state 5 phase, or the mouth timer in drawMenu.
     */
    public int animPhase;
    /**
     * Pixels per tick for the state 5 slide; each tick takes slideFriction off it, but it never
     * drops below slideFriction.
     */
    private int slideSpeed;

    /**
     * Speed loss per tick in state 5; it also bounds the random shake of the box.
     */
    private int slideFriction;

    /**
     * puzzle.score when last checked; a change tells onTick the newest answer was right.
     */
    private int lastCorrect;
    /**
     * puzzle.roundCount when last checked; a change marks a new answer and starts the result
     * flash.
     */
    private int lastAttempts;
    /**
     * Table or category of the last game: 10 after a sudoku, otherwise puzzle.mode or the chosen
     * category.
     */
    private int scoreCategory;
    /**
     * Widths of the four countdown frames laid side by side in the 321GO strip; each set adds up
     * to one of the two strip widths, 35 or 108.
     */
    private int[] stepWidths;
    /**
     * True while the countdown runs; onTick ignores puzzle input until both it and the result
     * flash have ended.
     */
    public boolean animating;
    /**
     * True while an intro text is shown before play; the first OK reveals all of it and the second
     * starts the round.
     */
    private boolean introPending;
    /**
     * On screens narrower than 176, switches the summary between its text and its scrolling list.
     */
    private boolean showDetails;
    /**
     * Characters of the line being typed that are already shown; drawTextClipped advances it.
     */
    private int charIndex;
    /**
     * Set to 0 by both wrap methods; drawMenu shows mouth frame 0 whenever it is negative.
     */
    private int wrapIndex;
    /**
     * Lines of the current text that are fully typed; setting it to the line count shows the rest
     * at once.
     */
    private int revealedLines;
    /**
     * Y offset of the current mouth frame, a multiple of mouthFrameHeight.
     */
    private int mouthOffset;
    /**
     * Mouth strip height divided by its five frames.
     */
    private int mouthFrameHeight;
    /**
     * Left edge of the speaker image, 7 pixels in from the right edge.
     */
    private int speakerX;
    /**
     * Top of the speaker image: one line below the header or bottom bar height.
     */
    private int speakerY;
    /**
     * Y offsets of the hand and eyes frames, each a multiple of its frame height.
     */
    private int handOffset;
    private int eyesOffset;
    /**
     * Hand and eyes strips divided by their three frames.
     */
    private int handFrameHeight;
    private int eyesFrameHeight;
    /**
     * Ticks since the hand last changed frame; compared with a fresh random bound each tick.
     */
    private int handTimer;
    /**
     * Ticks since the eyes last changed frame; compared with blinkDelay.
     */
    private int eyesTimer;
    /**
     * Mouth strip and speaker body; drawMenu draws the speaker only while speakImage is loaded.
     */
    private Image mouthImage;
    private Image speakImage;
    /**
     * Base offset 0, 17 or 34 of the active saved test. From this base, +10 holds the tier (0
     * marks the slot empty), +11 the day number, +12 to +16 the name and +17 to +26 the category
     * scores.
     */
    private int saveSlot;
    /**
     * Bars fully drawn so far in the chart.
     */
    private int barsShown;
    /**
     * Current height of the bar that is still growing.
     */
    private int barGrowth;
    /**
     * Text under the x axis.
     */
    private String chartXLabel;
    /**
     * Text above the y axis.
     */
    private String chartYLabel;
    /**
     * X of the scrolling legend; it starts at screenWidth.
     */
    private int legendScroll;
    /**
     * Y of the legend row, written by drawChart.
     */
    private int legendY;
    /**
     * Front and back face colour of each bar by index; the legend squares use it as well.
     */
    private int[] chartColorsA = {16054017, 16187392, 3319, 63249, 16777215, 10485503, 16221696, 13157560, 14678404, 10879175};
    /**
     * Side fill colour of each bar, used by drawBlock.
     */
    private int[] chartColorsB = {11514113, 12451840, 2211, 1743872, 13158600, 8045508, 12084224, 9604998, 11453031, 5767273};
    /**
     * Colour of the lines across each bar's top, used by drawBlock.
     */
    private int[] chartColorsC = {16580353, 16711680, 8357367, 65298, 16777215, 15073279, 16230474, 14736590, 15663027, 13959423};
    /**
     * Percentages 0-100, one per bar.
     */
    private int[] chartValues;
    /**
     * Set by back on the result screen; the next setupPuzzle skips the intro and clears it.
     */
    private boolean returnToMenu;

    /**
     * Points each category needs at tier n, stored at index n. advanceLevel raises scoreTier while
     * every category reaches the entry for the current tier, and the result screen caps category
     * scores at index 6, which is 2700.
     */
    public static final int[] levelThresholds = {0, 1, 169, 338, 675, 1350, 2700, 5400};

    /**
     * Lower bounds used by computeScoreTier for tiers 2-7; 54000 (index 7) and above give tier 7.
     */
    public static final int[] scoreThresholds = {0, 0, 1688, 3375, 6750, 13500, 27000, 54000};

    /**
     * Left edge of the list built by setList; the list shares menuSelection, menuScrollTop,
     * menuVisibleRows and menuItems with the button menus.
     */
    private int listX;
    /**
     * Top edge of the list area.
     */
    private int listY;
    /**
     * Width items must fit in; wider items are cut or auto-scrolled.
     */
    private int listWidth;
    /**
     * Height of the list area.
     */
    private int listHeight;
    /**
     * Y of the first visible row, centred in the list area.
     */
    private int listTopY;
    /**
     * Extra gap between characters for list texts, passed as scale or spacing to the font
     * routines.
     */
    private int listStyle;
    /**
     * Style of the selected row.
     */
    private int listSelStyle;
    /**
     * Style of the other rows and of the scroll markers.
     */
    private int listItemStyle;
    /**
     * Extra pixels added to lineHeight to make the list row step.
     */
    private int listRowBase;
    /**
     * Alignment of the items: 1 centre, 2 right, anything else left.
     */
    private int listAlignMode;
    /**
     * Pad above and below the rows, set to lineHeight.
     */
    private int listRowPad;
    /**
     * Measured width of each item, before cutting.
     */
    private int[] itemWidths;
    /**
     * Start x of each item after alignment.
     */
    private int[] itemX;
    /**
     * Right-side slack kept while auto-scrolling; setList sets it to 0.
     */
    private int listScrollPad;
    /**
     * Pixels per auto-scroll step of a long list item.
     */
    private int listScrollDelayInit = 2;
    /**
     * Frames before the selected long item starts or reverses scrolling.
     */
    private int listScrollDelay = 12;

    /**
     * Starts at the logo slide (state 3). soundIndex must be -1 first: its default 0 would make
     * releaseSound touch the sounds array, which is created only at load step 5.
     */
    public final void startGame() {
        soundIndex = -1;
        puzzle = new PuzzleScreen(this);
        setState(3);
    }

    /**
     * Sets the footer labels from string ids, with -1 meaning no label. A centre id wins and
     * blanks both sides. Example: (4, -1, -1) gives only a left label, and (-1, -1, 11) a single
     * centred one.
     */
    private void setHeaderLabels(int leftId, int rightId, int centerId) {
        if (centerId == -1) {
            centerLabel = "";
            if (leftId == -1) {
                leftLabel = "";
            } else {
                leftLabel = getString(leftId);
            }
            if (rightId == -1) {
                rightLabel = "";
                return;
            }
            rightLabel = getString(rightId);
            return;
        }
        centerLabel = getString(centerId);
        leftLabel = "";
        rightLabel = "";
    }

    /**
     * Reads the font metrics from resource FS: space width, line height and column width. Then it
     * reads (code, width) byte pairs until a byte of -1, and places each listed glyph in the
     * sheet.
     */
    private void loadFonts() {
        fontImage = loadImage("FS1");
        fontImageBold = loadImagePair("FS1", "FS2");
        ResourceReader reader = loadResource("FS");
        spaceWidth = reader.readByte();
        lineHeight = reader.readByte();
        charWidths = new byte[256];
        glyphWidth = reader.readByte();
        glyphX = new short[256];
        int x = 0;
        glyphY = new short[256];
        // Codes that the file does not list keep width 0, so drawing them never moves the pen.
        for (int i = 0; i < 256; i++) {
            charWidths[i] = 0;
        }
        int code = 0;
        int y = 0;
        byte value;
        // Glyphs are placed in file order down one column. When y reaches the sheet height it
        // returns to 0 and x moves one column right. Example: lineHeight 10 and a 100-pixel sheet
        // give ten glyphs per column, and the eleventh sits at (glyphWidth, 0).
        while (code != -1 && (value = reader.readByte()) != -1) {
            // Masking turns the signed byte into a code from 0 to 255.
            code = value & 0xff;
            charWidths[code] = reader.readByte();
            glyphY[code] = (short) y;
            y += lineHeight;
            glyphX[code] = (short) x;
            if (y >= fontImage.getHeight()) {
                y = 0;
                x += glyphWidth;
            }
        }
        // The space always takes its width from the header, whatever the pairs said for code 32.
        charWidths[32] = spaceWidth;
        glyphY[32] = 8000;
    }

    /**
     * Builds the string table for languageIndex. The first call also reads the language names.
     * Later calls reuse the table and overwrite only the ids present in the new file.
     */
    private void loadStrings(boolean first) {
        if (first) {
            stringTable = new int[256];
            stringNames = new String[24];
            ResourceReader reader = loadResource("L");
            for (int i = 0; i < 24; i++) {
                stringNames[i] = reader.readString();
            }
        }
        // An index outside 0-5 leaves dataReader on the resource opened before.
        if (languageIndex == 0) {
            dataReader = loadResource("T_EN");
        }
        if (languageIndex == 1) {
            dataReader = loadResource("T_FR");
        }
        if (languageIndex == 2) {
            dataReader = loadResource("T_DE");
        }
        if (languageIndex == 3) {
            dataReader = loadResource("T_ES");
        }
        if (languageIndex == 4) {
            dataReader = loadResource("T_PT");
        }
        if (languageIndex == 5) {
            dataReader = loadResource("T_IT");
        }
        // Entry count, then per entry: low layout byte, string id, high layout byte, then the
        // text. After the three bytes the reader sits at the text, and its position is kept before
        // readString skips over it. Example: bytes 0x11, 7, 0x02 read at position 100 leave
        // position 103, so entry 7 becomes (103 << 16) | 0x0211.
        int count = dataReader.readByte() & 0xff;
        for (int i = 0; i < count; i++) {
            int low = dataReader.readByte() & 0xff;
            int index = dataReader.readByte() & 0xff;
            int packed = ((dataReader.readByte() & 0xff) << 8) | low;
            // string offset in the upper bits, layout data in the lower 16 bits
            stringTable[index] = packed | (dataReader.position << 16);
            dataReader.readString();
        }
    }

    /**
     * Returns the characters of text that fall in a window remaining pixels wide, starting from an
     * x that may be negative. Characters starting left of 0 are skipped but still advance x;
     * visible ones are added until the next would overflow. Example: widths 5, spacing 1, x -12,
     * remaining 20: characters at -12 and -6 are skipped, three fit (18 pixels), and the fourth
     * would need 24.
     */
    private String wrapText(String text, int x, int spacing, int style, int remaining) {
        byte[] widths = charWidths;
        int length = text.length();
        // An empty text gives an empty result at once.
        if (length <= 0) {
            return "";
        }
        String result = "";
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int advance = widths[ch & 0xff] + spacing;
            // Only characters whose start is at or right of 0 use up the remaining width.
            if (x >= 0) {
                if ((remaining -= advance) < 0) {
                    return result;
                }
                result = new StringBuffer().append(result).append(ch).toString();
            }
            x += advance;
        }
        return result;
    }

    /**
     * Reads string id in the current language by seeking to the position kept in the upper 16 bits
     * of its table entry.
     */
    private String getString(int id) {
        dataReader.position = stringTable[id] >> 16;
        return dataReader.readString();
    }

    /**
     * Draws wrapped lines as typed speech. When SPEAK is loaded, an animated speaker is drawn at
     * the top right first. Lines from speechScroll on follow: revealed lines whole, then the first
     * unrevealed one typed one step per call. The method returns right after that line, so nothing
     * below it shows until it completes. align 1 centres and 2 right-aligns each line, added to x.
     */
    private void drawMenu(Graphics graphics, String[] lines, int x, int y, int align) {
        if (speakImage != null) {
            int mouthX = 7;
            int mouthY = 14;
            int eyesX = 10;
            int eyesY = 8;
            // Mouth and eye positions inside the speaker image depend on which of three known
            // widths was loaded; any other width keeps the smallest offsets.
            if (speakImage.getWidth() == 103) {
                mouthX = 19;
                mouthY = 40;
                eyesX = 29;
                eyesY = 28;
            } else if (speakImage.getWidth() == 69) {
                mouthX = 14;
                mouthY = 30;
                eyesX = 21;
                eyesY = 20;
            } else if (speakImage.getWidth() == 52) {
                mouthX = 11;
                mouthY = 23;
                eyesX = 15;
                eyesY = 14;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(speakImage, speakerX, speakerY, Graphics.TOP | Graphics.LEFT);
            // Each overlay is cut from a vertical strip: the clip is one frame tall, and the strip
            // is drawn shifted up by the frame offset so only that frame shows.
            graphics.setClip(speakerX + mouthX, speakerY + mouthY, mouthImage.getWidth(), mouthFrameHeight);
            graphics.drawImage(mouthImage, speakerX + mouthX, (speakerY + mouthY) - mouthOffset, Graphics.TOP | Graphics.LEFT);
            // The hand sits left of the speaker, half a hand frame below its top.
            graphics.setClip((speakerX - handImage.getWidth()), (speakerY + (handFrameHeight >> 1)), handImage.getWidth(), handFrameHeight);
            graphics.drawImage(handImage, (speakerX - handImage.getWidth()), ((speakerY + (handFrameHeight >> 1)) - handOffset), Graphics.TOP | Graphics.LEFT);
            graphics.setClip((speakerX + eyesX), (speakerY + eyesY), eyesImage.getWidth(), eyesFrameHeight);
            graphics.drawImage(eyesImage, (speakerX + eyesX), ((speakerY + eyesY) - eyesOffset), Graphics.TOP | Graphics.LEFT);
            // Hand and mouth move only while a line is still unrevealed. The hand changes after a
            // random wait below 32 ticks; the mouth takes a random frame every fourth call, and an
            // offset outside the strip falls back to frame 0.
            if (revealedLines < lines.length) {
                if (handTimer++ > nextRandom(32)) {
                    handTimer = 0;
                    handOffset = nextRandom(3) * handFrameHeight;
                }
                animPhase++;
                if (animPhase > 3) {
                    animPhase = 0;
                    mouthOffset = nextRandom(5) * mouthFrameHeight;
                    mouthOffset = mouthOffset >= mouthImage.getHeight() ? 0 : mouthOffset;
                }
            }
            // The eyes keep changing even after all text is shown; blinkDelay decides how long
            // each frame stays.
            if (eyesTimer++ > blinkDelay) {
                eyesTimer = 0;
                eyesOffset = nextRandom(3) * eyesFrameHeight;
                if (eyesOffset == 0) {
                    blinkDelay = 16 + nextRandom(32);
                } else {
                    blinkDelay = nextRandom(2);
                }
            }
            if (wrapIndex < 0) {
                mouthOffset = 0;
            }
            // The text area starts below the speaker image.
            y += speakImage.getHeight();
        }
        // Rows are lineHeight + 3 apart. The space left is the screen minus twice the title
        // height, one row and the top. Example: screen 208, title 20, lineHeight 10, speaker 50
        // high: top 62, step 13, available 208 - 40 - 13 - 62 = 93. Seven rows fit, so ten lines
        // (127 pixels) scroll.
        int top = y + (lineHeight + 2);
        int step = lineHeight + 3;
        int count = lines.length;
        int shown = 0;
        int total = count * step - 3;
        int available = screenHeight - (titleImage != null ? titleImage.getHeight() << 1 : 0) - step - top;
        // The first baseline sits below the title, half a row into the text area.
        int baseY = top + ((titleImage != null ? titleImage.getHeight() : 0) + (step >> 1) - 2);
        int first;
        if (total > available) {
            if (keyUp) {
                --speechScroll;
                if (speechScroll < 0) {
                    speechScroll = 0;
                }
            }
            // shown keeps the visible row count for the auto-scroll further down; it stays 0 when
            // everything fits.
            int visible = shown = available / step;
            // Down scrolls only while speechScroll is below revealedLines, so the reader cannot
            // scroll ahead of the typing; it is clamped so the last page stays full.
            if (keyDown && speechScroll < revealedLines) {
                ++speechScroll;
                if (speechScroll >= lines.length - visible) {
                    speechScroll = lines.length - visible;
                }
            }
            // count becomes the end of the visible window instead of the line total.
            count = visible + speechScroll;
            first = speechScroll;
        } else {
            first = 0;
            speechScroll = 0;
        }
        // A centred "{" above the text marks lines hidden above.
        if (speechScroll > 0) {
            drawTextPlain(graphics, "{", 0, baseY - lineHeight - 1, 0, 0x10, 1, screenWidth - measureText("{", 0));
        }
        // Lines already revealed are drawn whole, one row step apart.
        while (first < count) {
            int lineX = x;
            if (align == 1) {
                lineX += screenWidth - measureText(lines[first], 1) >> 1;
            } else if (align == 2) {
                lineX += screenWidth - measureText(lines[first], 1);
            }
            if (first < revealedLines) {
                drawTextPlain(graphics, lines[first], lineX, baseY, 1, 0x10, 0, 0);
                baseY += step;
                ++first;
                continue;
            }
            // the current line is typed out one character per frame
            if (drawTextClipped(graphics, lines[revealedLines], lineX, baseY, 1, 0x10, 0, 0, 1)) {
                // When the typed line completes, the next call starts the following line. Reaching
                // the end of the visible window scrolls by one line, clamped so the last page
                // stays full.
                ++revealedLines;
                if (revealedLines >= count) {
                    ++speechScroll;
                    if (speechScroll >= lines.length - shown) {
                        speechScroll = lines.length - shown;
                    }
                }
            }
            // Returning here also skips the down marker while typing is in progress.
            return;
        }
        // The down marker "}" appears only when every visible line is revealed and lines remain
        // below the window.
        if (first != lines.length) {
            drawTextPlain(graphics, "}", 0, baseY, 0, 0x10, 1, screenWidth - measureText("}", 0));
        }
    }

    /**
     * Draws the first charIndex characters of text the same way drawTextPlain does. A blinking
     * cursor glyph (code 0x5f, on four ticks out of eight) follows at the pen, and charIndex grows
     * by advance. It returns true and resets charIndex when the line is done, so it must get the
     * same text until then; an empty text returns true at once.
     */
    private boolean drawTextClipped(Graphics graphics, String text, int x, int y, int scale, int style, int align, int extent, int advance) {
        Image fontImage = this.fontImage;
        byte[] widths = this.charWidths;
        short[] glyphYs = this.glyphY;
        int baseY = y;
        int length = text.length();
        if (length <= 0) {
            return true;
        }
        // Styles 0-4 are raised by 16: 0 becomes the plain 0x10 and 4 becomes 0x14, which picks
        // the alternate sheet.
        if (style <= 4) {
            style += 16;
        }
        if (style == 0xc || style == 0x14) {
            fontImage = fontImageBold;
        }
        // Pen positions carry 12 fractional bits. The gap is scale whole pixels plus, for align 3,
        // extent spread over the gaps. Example: extent 10 over 6 characters adds 10*4096/5 = 8192,
        // two pixels per gap; a negative total is clamped to 0.
        int spacing = scale << 12;
        // align 1 adds half of extent to x and align 2 all of it, so callers pass the free width
        // (screenWidth minus the text width) to centre or right-align.
        if (align == 1) {
            x += extent >> 1;
        } else if (align == 2) {
            x += extent;
        } else if (align == 3 && length > 1 && (spacing += ((extent << 12) / (length - 1))) < 0) {
            spacing = 0;
        }
        int cursorX = x << 12;

        // Each glyph is clipped to a glyphWidth by lineHeight box at the pen, and the whole sheet
        // is drawn offset so the glyph's cell lands in that box.
        for (int i = 0; i < charIndex; i++) {
            int code = text.charAt(i) & 0xff;
            int px = cursorX >> 12;
            graphics.setClip(px, y, glyphWidth, lineHeight);
            graphics.drawImage(fontImage, px - glyphX[code], baseY - glyphYs[code], Graphics.TOP | Graphics.LEFT);
            cursorX += (widths[code] << 12) + spacing;
        }
        if ((frameCounter & 7) > 3) {
            int px = cursorX >> 12;
            graphics.setClip(px, y, glyphWidth, lineHeight);
            graphics.drawImage(fontImage, px - glyphX[0x5f], baseY - glyphYs[0x5f], Graphics.TOP | Graphics.LEFT);
        }
        // charIndex is shared: both wrap methods reset it, and a line of length n is typed over
        // about n / advance calls.
        charIndex += advance;
        if (charIndex >= length) {
            charIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Draws text in the bitmap font, one clipped sheet draw per character. scale is the extra gap
     * between characters (-1 means 1); style and align work as in drawTextClipped. The clip is
     * left on the last glyph's box, so callers that draw shapes afterwards set it again.
     */
    public final void drawTextPlain(Graphics graphics, String text, int x, int y, int scale, int style, int align, int extent) {
        Image fontImage = this.fontImage;
        byte[] widths = this.charWidths;
        short[] glyphYs = this.glyphY;
        int baseY = y;
        int length = text.length();
        if (length <= 0) {
            return;
        }
        // scale -1 matches measureText's -1, a one-pixel gap.
        if (scale == -1) {
            scale = 1;
        }
        if (style <= 4) {
            style += 16;
        }
        if (style == 0xc || style == 0x14) {
            fontImage = fontImageBold;
        }
        int spacing = scale << 12;
        if (align == 1) {
            x += extent >> 1;
        } else if (align == 2) {
            x += extent;
        } else if (align == 3 && length > 1 && (spacing += ((extent << 12) / (length - 1))) < 0) {
            spacing = 0;
        }
        int cursorX = x << 12;

        for (int i = 0; i < length; i++) {
            int code = text.charAt(i) & 0xff;
            int px = cursorX >> 12;
            graphics.setClip(px, y, glyphWidth, lineHeight);
            graphics.drawImage(fontImage, px - glyphX[code], baseY - glyphYs[code], Graphics.TOP | Graphics.LEFT);
            cursorX += (widths[code] << 12) + spacing;
        }
    }

    /**
     * Draws string id using the layout byte of its table entry: bits 0-1 give the alignment and,
     * when style is -1, bits 2-7 give the style. An aligned string measures itself (character
     * widths plus one pixel per gap), so align 1 centres and align 2 right-aligns it on the
     * screen.
     */
    private void drawStringById(Graphics graphics, int id, int x, int y, int style) {
        int packed = stringTable[id];
        int align = packed & 3;
        if (style == -1) {
            style = packed & 0xfc;
        }
        // Shifting by 8 here and by 8 again below gives the entry's upper 16 bits, the text
        // position.
        int offset = packed >> 8;
        byte[] widths = charWidths;

        dataReader.position = offset >> 8;
        String text = dataReader.readString();

        if (align == 0) {
            drawTextPlain(graphics, text, x, y, 1, style, 0, 0);
            return;
        }

        // Example: three characters of widths 5, 6 and 5 measure 16 + 2 = 18 pixels. On a
        // 176-pixel screen extent is 158, so centring adds 79 to x.
        int length = text.length();
        int extent = length - 1;
        for (int i = 0; i < length; i++) {
            extent += widths[text.charAt(i) & 0xff];
        }
        drawTextPlain(graphics, text, x, y, 1, style, align, screenWidth - extent);
    }

    /**
     * Breaks text into lines no wider than maxWidth where a space allows, for the typed-text
     * screens; it also resets the typing state so drawMenu starts from the first character. A line
     * ends at the last space before the word that overflowed, a word with no earlier space stays
     * on its line, and backslash-N forces a break. Each character costs its width plus 1. Two
     * passes make the same decisions: one sizes the array, the other fills it.
     */
    private String[] wrapLines(String text, int maxWidth, int style) {
        speechScroll = 0;
        wrapIndex = 0;
        charIndex = 0;
        revealedLines = 0;
        animPhase = 0;
        animFrame = 0;
        byte[] widths = charWidths;
        int length = text.length();
        int lineWidth = 0;
        int breakIndex = -1;
        int breakWidth = 0;
        int lineCount = 0;
        int forced = 0;
        // first pass counts the lines
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            byte cw = widths[ch & 0xff];
            // At a space: if the width so far already exceeds maxWidth and an earlier space
            // exists, i jumps back to that space and the line closes there. Otherwise this space
            // becomes the break candidate.
            if (ch == ' ') {
                if (breakIndex != -1) {
                    if (lineWidth > maxWidth) {
                        forced = 1;
                        i = breakIndex;
                        lineWidth = breakWidth;
                        breakIndex = -1;
                    } else {
                        breakIndex = i;
                        breakWidth = lineWidth;
                    }
                } else {
                    breakIndex = i;
                    breakWidth = lineWidth;
                }
            } else if (i == length - 1) {
                if (breakIndex != -1 && lineWidth + cw > maxWidth) {
                    forced = 1;
                    i = breakIndex;
                    lineWidth = breakWidth;
                    breakIndex = -1;
                }
            } else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if (lineWidth > maxWidth && breakIndex != -1) {
                    forced = 1;
                    i = breakIndex;
                    lineWidth = breakWidth;
                    breakIndex = -1;
                } else {
                    forced = 1;
                    i++;
                    breakIndex = -1;
                }
            }
            // A line is counted when a break was taken or the text ends; the width then restarts,
            // and every character adds one pixel of spacing.
            int next;
            if (forced == 0 && i != length - 1) {
                next = lineWidth + cw;
            } else {
                lineCount++;
                next = 0;
                forced = 0;
            }
            lineWidth = next + 1;
        }

        // second pass builds the lines
        String[] result = new String[lineCount];
        int pos = 0;
        int lineStart = 0;
        int nextStart = 0;
        int breakIndex2 = -1;
        int breakWidth2 = 0;
        int lineNo = 0;
        String line = "";
        int forced2 = 0;

        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            byte cw = widths[ch & 0xff];
            if (ch == ' ') {
                if (breakIndex2 != -1) {
                    // Same decision as the first pass. line holds the characters since lineStart,
                    // so keeping breakIndex2 - lineStart characters keeps the text before the
                    // space, and the next line starts after it.
                    if (pos > maxWidth) {
                        forced2 = 1;
                        int cut = breakIndex2 - 1;
                        nextStart = breakIndex2 + 1;
                        i = breakIndex2;
                        pos = breakWidth2;
                        breakIndex2 = -1;
                        line = line.substring(0, cut - lineStart + 1);
                    } else {
                        breakIndex2 = i;
                        breakWidth2 = pos;
                    }
                } else {
                    breakIndex2 = i;
                    breakWidth2 = pos;
                }
            } else if (i == length - 1) {
                // Same last-character rule as the first pass; the cut drops the space and
                // everything after it.
                if (breakIndex2 != -1 && pos + cw > maxWidth) {
                    forced2 = 1;
                    int cut = breakIndex2 - 1;
                    nextStart = breakIndex2 + 1;
                    i = breakIndex2;
                    pos = breakWidth2;
                    breakIndex2 = -1;
                    line = line.substring(0, cut - lineStart + 1);
                }
            } else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if (pos > maxWidth && breakIndex2 != -1) {
                    forced2 = 1;
                    int cut = breakIndex2 - 1;
                    nextStart = breakIndex2 + 1;
                    i = breakIndex2;
                    pos = breakWidth2;
                    breakIndex2 = -1;
                    line = line.substring(0, cut - lineStart + 1);
                } else {
                    // A plain backslash-N drops both marker characters: nextStart skips past the
                    // N, and the backslash is not appended because the line closes first.
                    forced2 = 1;
                    nextStart = i + 2;
                    i++;
                    breakIndex2 = -1;
                }
            }
            int next;
            // A character is appended only while no break is pending; when the text ends normally,
            // the last character is added before the line is stored.
            if (forced2 == 0 && i != length - 1) {
                line = new StringBuffer().append(line).append(ch).toString();
                next = pos + cw;
            } else {
                if (forced2 == 0) {
                    line = new StringBuffer().append(line).append(ch).toString();
                }
                result[lineNo] = line;
                lineNo++;
                next = 0;
                forced2 = 0;
                lineStart = nextStart;
                line = "";
            }
            pos = next + 1;
        }
        return result;
    }

    /**
     * Works like wrapLines, but for string id, and with "<VER>" replaced by appVersion. The
     * per-character spacing comes from the entry's high layout byte instead of 1. The typing state
     * is reset the same way, so calling it while drawMenu is typing restarts the text.
     */
    private String[] wrapStringById(int id, int maxWidth, int style) {
        speechScroll = 0;
        wrapIndex = 0;
        charIndex = 0;
        revealedLines = 0;
        animPhase = 0;
        animFrame = 0;
        int offset = stringTable[id] >> 8;
        byte[] widths = charWidths;

        dataReader.position = offset >> 8;
        String raw = dataReader.readString();
        // offset & 0xff is bits 8-15 of the table entry, the high layout byte that loadStrings
        // read.
        int spaceAdv = offset & 0xff;

        // replace the <VER> tag
        String text = "";
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // Any other '<' is copied unchanged.
            if (ch == '<') {
                if (raw.charAt(i + 1) == 'V' && raw.charAt(i + 2) == 'E' && raw.charAt(i + 3) == 'R' && raw.charAt(i + 4) == '>') {
                    text = new StringBuffer().append(text).append(appVersion).toString();
                    i += 4;
                } else {
                    text = new StringBuffer().append(text).append(ch).toString();
                }
            } else {
                text = new StringBuffer().append(text).append(ch).toString();
            }
        }
        int length = text.length();

        int lineWidth = 0;
        int lineCount = 0;
        int breakIndex = -1;
        int breakWidth = 0;
        int forced = 0;

        // First pass counts lines exactly as wrapLines does, except that every character adds
        // spaceAdv instead of 1.
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            byte cw = widths[ch & 0xff];
            if (ch == ' ') {
                if (breakIndex != -1) {
                    if (lineWidth > maxWidth) {
                        forced = 1;
                        i = breakIndex;
                        lineWidth = breakWidth;
                        breakIndex = -1;
                    } else {
                        breakIndex = i;
                        breakWidth = lineWidth;
                    }
                } else {
                    breakIndex = i;
                    breakWidth = lineWidth;
                }
            } else if (i == length - 1) {
                if (breakIndex != -1 && lineWidth + cw > maxWidth) {
                    forced = 1;
                    i = breakIndex;
                    lineWidth = breakWidth;
                    breakIndex = -1;
                }
            } else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if (lineWidth > maxWidth && breakIndex != -1) {
                    forced = 1;
                    i = breakIndex;
                    lineWidth = breakWidth;
                    breakIndex = -1;
                } else {
                    forced = 1;
                    i++;
                    breakIndex = -1;
                }
            }
            int next;
            if (forced == 0 && i != length - 1) {
                next = lineWidth + cw;
            } else {
                lineCount++;
                next = 0;
                forced = 0;
            }
            lineWidth = next + spaceAdv;
        }

        // Second pass collects the lines with the same break decisions, so it fills the array
        // exactly to lineCount.
        String[] result = new String[lineCount];
        int pos = 0;
        int lineStart = 0;
        int nextStart = 0;
        int breakIndex2 = -1;
        int breakWidth2 = 0;
        int lineNo = 0;
        String line = "";
        int forced2 = 0;

        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            byte cw = widths[ch & 0xff];
            if (ch == ' ') {
                if (breakIndex2 != -1) {
                    if (pos > maxWidth) {
                        forced2 = 1;
                        int cut = breakIndex2 - 1;
                        nextStart = breakIndex2 + 1;
                        i = breakIndex2;
                        pos = breakWidth2;
                        breakIndex2 = -1;
                        line = line.substring(0, cut - lineStart + 1);
                    } else {
                        breakIndex2 = i;
                        breakWidth2 = pos;
                    }
                } else {
                    breakIndex2 = i;
                    breakWidth2 = pos;
                }
            } else if (i == length - 1) {
                if (breakIndex2 != -1 && pos + cw > maxWidth) {
                    forced2 = 1;
                    int cut = breakIndex2 - 1;
                    nextStart = breakIndex2 + 1;
                    i = breakIndex2;
                    pos = breakWidth2;
                    breakIndex2 = -1;
                    line = line.substring(0, cut - lineStart + 1);
                }
            } else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if (pos > maxWidth && breakIndex2 != -1) {
                    forced2 = 1;
                    int cut = breakIndex2 - 1;
                    nextStart = breakIndex2 + 1;
                    i = breakIndex2;
                    pos = breakWidth2;
                    breakIndex2 = -1;
                    line = line.substring(0, cut - lineStart + 1);
                } else {
                    forced2 = 1;
                    nextStart = i + 2;
                    i++;
                    breakIndex2 = -1;
                }
            }
            int next;
            if (forced2 == 0 && i != length - 1) {
                line = new StringBuffer().append(line).append(ch).toString();
                next = pos + cw;
            } else {
                if (forced2 == 0) {
                    line = new StringBuffer().append(line).append(ch).toString();
                }
                result[lineNo] = line;
                lineNo++;
                next = 0;
                forced2 = 0;
                lineStart = nextStart;
                line = "";
            }
            pos = next + spaceAdv;
        }
        return result;
    }

    /**
     * Pixel width of text: the sum of its character widths plus spacing for each of the length - 1
     * gaps, where spacing -1 means one pixel. Example: "ab" with widths 5 and 6 and spacing 1
     * measures 12. An empty text gives minus the spacing, or -1 for spacing -1.
     */
    public final int measureText(String text, int spacing) {
        int length = text.length();
        int width = (length - 1) * spacing;
        if (spacing == -1) {
            width = length - 1;
        }
        for (int i = 0; i < length; i++) {
            width += charWidths[text.charAt(i) & 0xff];
        }
        return width;
    }

    /**
     * Switches to newState and loads what it needs. Images, texts, menus and the sudoku board of
     * the previous state are dropped first, and gc runs twice around a 100 ms sleep, so a state
     * must reload everything it draws. Timers and speechScroll restart, and stateReady stays false
     * while loading. With pendingTransition set, only the transition screen is built, and newState
     * is applied later from onTick.
     */
    private void setState(int newState) {
        stateReady = false;
        state = newState;
        titleImage = null;
        optionBackground = null;
        optionHighlight = null;
        bottomBar = null;
        scoreBox = null;
        mouthImage = null;
        speakImage = null;
        handImage = null;
        eyesImage = null;
        bodyLines = null;
        menuItems = null;
        sudoku = null;
        resetInput();
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
        }
        runtime.gc();
        showFooter = true;
        frameCounter = 0;
        loadStep = 0;
        speechScroll = 0;
        // Transition screen: bottom bar with centred string 11. onTick waits five ticks in state
        // 7, then calls setState(returnState).
        if (pendingTransition) {
            pendingTransition = false;
            returnState = newState;
            state = 7;
            bottomBar = loadImage("BOTTOM");
            setHeaderLabels(-1, -1, 11);
            stateReady = true;
            return;
        }
        // Puzzle round. A fresh PuzzleScreen drops the previous round's progress. Mode 3 starts
        // two players. Mode 4 resets every player's score, takes the round count from the rounds
        // menu (selection 0, 1 or other gives 2, 5 or 10) and picks a random first category.
        if (state == 13) {
            puzzle = new PuzzleScreen(this);
            setHeaderLabels(-1, -1, -1);
            if (gameMode == 3) {
                currentPlayer = 0;
                playerCount = 2;
                playerScores = new int[playerCount];
                playerExtras = new int[playerCount];
                for (int i = 0; i < playerScores.length; i++) {
                    playerScores[i] = 0;
                }
            }
            if (gameMode == 4) {
                currentPlayer = 0;
                playerScores = new int[playerCount];
                for (int i = 0; i < playerScores.length; i++) {
                    playerScores[i] = 0;
                }
                if (menuSelection == 0) {
                    roundsLeft = 2;
                } else if (menuSelection == 1) {
                    roundsLeft = 5;
                } else {
                    roundsLeft = 10;
                }
                slotIndex = nextRandom(10);
            }
            // Mode 5 gives five times the puzzle's time limit.
            if (gameMode == 5) {
                puzzle.timeLimit = puzzle.timeLimit * 5;
            }
            optionBackground = loadImage("OKBAD");
            optionHighlight = loadImage("321GO");
            bottomBar = loadImage("BOTTOM");
            scoreBox = loadImage("STATSOKBAD");
            // STATSOKBAD holds two frames and OKBAD two halves, so each height is halved for its
            // clip box.
            scoreBoxHalf = scoreBox != null ? scoreBox.getHeight() >> 1 : 0;
            slideStep = optionBackground != null ? optionBackground.getHeight() >> 1 : 0;
            animOffset = 0;
            stepWidths = new int[4];
            // The countdown strip comes in two sizes. Its four frame widths add up to the strip
            // width (7+7+3+18 = 35, 22+22+13+51 = 108), so the countdown in paint ends after the
            // fourth frame.
            if (optionHighlight.getWidth() == 35) {
                stepWidths[0] = 7;
                stepWidths[1] = 7;
                stepWidths[2] = 3;
                stepWidths[3] = 18;
            } else {
                stepWidths[0] = 22;
                stepWidths[1] = 22;
                stepWidths[2] = 13;
                stepWidths[3] = 51;
            }
            // The result flash is centred on the screen.
            slideX = screenWidth - (optionBackground != null ? optionBackground.getWidth() : 0) >> 1;
            slideY = screenHeight - slideStep >> 1;
            animPhase = 0;
            bottomBarHeight = bottomBar != null ? bottomBar.getHeight() : 16;
            // bodyLines keeps string 0x5f, which the pause dialog shows without rewrapping.
            // menuHints holds the category intro typed before the round.
            bodyLines = wrapStringById(0x5f, screenWidth - sideMargin, 0);
            menuHints = wrapStringById(0x8d + slotIndex, screenWidth - sideMargin, 16);
            showFooter = true;
            // Speaker strips: the hand and eyes have three frames, the mouth five. The speaker's
            // top is the bottom bar height plus one line.
            speakImage = loadImage("SPEAK");
            if (speakImage != null) {
                mouthImage = loadImage("MOUNTH");
                handImage = loadImage("HAND");
                eyesImage = loadImage("EYES");
                handFrameHeight = handImage.getHeight() / 3;
                eyesFrameHeight = eyesImage.getHeight() / 3;
                handOffset = 0;
                eyesOffset = 0;
                handTimer = 0;
                eyesTimer = 0;
                mouthFrameHeight = mouthImage.getHeight() / 5;
                speakerX = screenWidth - speakImage.getWidth() - 7;
                speakerY = bottomBar.getHeight() + lineHeight;
                mouthOffset = 0;
            }
            // Loads the category's puzzle images; it needs the puzzle created above.
            setupPuzzle(slotIndex);
        } else if (state == 1) {
            showFooter = false;
        } else if (state == 2) {
            optionBackground = loadImage("B0");
            optionHighlight = loadImage("B1");
            titleImage = loadImage("CATEGORY");
            showFooter = true;
            // With a language already saved the menu also offers a right label; the first-run menu
            // shows only the left one.
            if (savedLanguage != -1) {
                bottomBar = loadImage("BOTTOM");
                setHeaderLabels(4, 6, -1);
            } else {
                bottomBar = loadImage("BOTTOM");
                setHeaderLabels(4, -1, -1);
            }
            setupMenu(2);
        } else if (state == 3) {
            showFooter = false;
            titleImage = loadImage("L1");
            // The logo starts just above the screen; paint slides it down.
            slideY = -titleImage.getHeight();
            // This first call plays nothing, because soundChoice is still 0.
            playSound(0);
        } else if (state == 4) {
            // The splash loads the font and the language 0 string table, which every later screen
            // needs.
            loadFonts();
            loadStrings(true);
            showFooter = false;
            titleImage = loadImage("L2");
            optionBackground = loadImage("CATEGORY");
            bodyLines = wrapStringById(0x40, screenWidth, 16);
        } else if (state == 6) {
            showFooter = false;
            optionBackground = loadImage("B0");
            optionHighlight = loadImage("B1");
            titleImage = loadImage("CATEGORY");
            setupMenu(6);
            // A saved sound choice preselects itself and allows back. Without one, soundChoice
            // starts at 1 and the first-run question is asked.
            if (loadValue(3) != 0) {
                soundChoice = loadValue(3);
                showFooter = true;
                bottomBar = loadImage("BOTTOM");
                setHeaderLabels(4, 6, -1);
            } else {
                soundChoice = 1;
                bottomBar = loadImage("BOTTOM");
                setHeaderLabels(4, -1, -1);
                showFooter = true;
            }
        } else if (state == 5) {
            showFooter = false;
            // HUP holds five frames stacked vertically. Without it the animation is skipped and
            // loading starts at once.
            scoreBox = loadImage("HUP");
            if (scoreBox == null) {
                setState(1);
                return;
            }
            titleImage = loadImage("L2");
            optionBackground = loadImage("CATEGORY");
            bodyLines = wrapStringById(0x40, screenWidth - sideMargin, 16);
            scoreBoxHalf = scoreBox.getHeight() / 5;
            // The box enters from the right edge, centred vertically, starting at 32 pixels a tick
            // and losing 4 each tick.
            slideX = screenWidth;
            slideY = screenHeight - scoreBoxHalf >> 1;
            animFrame = 0;
            animPhase = 0;
            slideSpeed = 32;
            slideFriction = 4;
            optionHighlight = loadImage("HDOWN");
            slideStep = optionHighlight.getHeight() >> 2;
        } else if (state == 0x22) {
            showFooter = false;
            titleImage = loadImage("CATEGORY");
            // Intro text typed by the speaker below the header.
            speakImage = loadImage("SPEAK");
            if (speakImage != null) {
                mouthImage = loadImage("MOUNTH");
                handImage = loadImage("HAND");
                eyesImage = loadImage("EYES");
                handFrameHeight = handImage.getHeight() / 3;
                eyesFrameHeight = eyesImage.getHeight() / 3;
                handOffset = 0;
                eyesOffset = 0;
                handTimer = 0;
                eyesTimer = 0;
                mouthFrameHeight = mouthImage.getHeight() / 5;
                speakerX = screenWidth - speakImage.getWidth() - 7;
                speakerY = (titleImage != null ? titleImage.getHeight() : 0) + lineHeight;
                mouthOffset = 0;
            }
            bodyLines = wrapStringById(0x9b, screenWidth - sideMargin, 16);
        } else if (state == 0x26) {
            titleImage = loadImage("CATEGORY");
            bottomBar = loadImage("BOTTOM");
            bottomBarHeight = bottomBar != null ? bottomBar.getHeight() : 16;
            menuHints = wrapStringById(0x8a, screenWidth - sideMargin, 16);
            introPending = true;
            showFooter = true;
            setHeaderLabels(4, 6, -1);
            // New board with a random first argument below 35 and the selection made in state
            // 0x27; any playing sound is released.
            sudoku = new SudokuBoard(this);
            sudoku.setImages(loadImage("BG"), loadImage("CL"), loadImage("R"), loadImage("FC"), loadImage("FD"), loadImagePair("FD", "FD2"), loadImage("H"));
            sudoku.newGame(nextRandom(35), menuSelection);
            releaseSound();
        } else if (state == 0x27) {
            optionBackground = loadImage("B0");
            optionHighlight = loadImage("B1");
            titleImage = loadImage("CATEGORY");
            bottomBar = loadImage("BOTTOM");
            bottomBarHeight = bottomBar != null ? bottomBar.getHeight() : 16;
            showFooter = true;
            setHeaderLabels(4, 6, -1);
            setupMenu(0x27);
        } else if (state == 8) {
            optionBackground = loadImage("B0");
            optionHighlight = loadImage("B1");
            titleImage = loadImage("CATEGORY");
            bottomBar = loadImage("BOTTOM");
            showFooter = true;
            setHeaderLabels(4, -1, -1);
            setupMenu(8);
            playSound(0);
        } else if (state == 0x14) {
            optionBackground = loadImage("B0");
            optionHighlight = loadImage("B1");
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showFooter = true;
            setHeaderLabels(4, 6, -1);
            setupMenu(0x14);
            playSound(0);
        } else if (state == 0x16) {
            optionBackground = loadImage("B0");
            optionHighlight = loadImage("B1");
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showFooter = true;
            setHeaderLabels(4, 6, -1);
            setupMenu(0x16);
        } else if (state == 0x0b) {
            // Score table. Entering with a highlighted rank starts scrolled to it and sets
            // scrollToSelection so paint pulls it into view. In modes 5 and 8 a left label (string
            // 0x86) is also offered, which leads to the code screen.
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            scoreBox = loadImage("W");
            setHeaderLabels(-1, 6, -1);
            if (highlightRank != -1) {
                speechScroll = highlightRank;
                scrollToSelection = true;
                if (gameMode == 5 || gameMode == 8) {
                    setHeaderLabels(0x86, 6, -1);
                }
            } else {
                scrollToSelection = false;
            }
            showFooter = true;
        }
        // A second chain of tests. States set up above fall into its branch for states other than
        // 0x1c and 0x24, where no inner test matches, so only those two reach the final menu
        // setup.
        if (state == 0x25) {
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            highlightRank = -1;
            setHeaderLabels(-1, 6, -1);
            showFooter = true;
            // The code from encodeCode appears below string 0x87 and two forced line breaks.
            String score = encodeCode(totalScore, scoreCategory);
            bodyLines = wrapLines(new StringBuffer().append(getString(0x87)).append("\\N\\N").append(score).toString(), screenWidth - sideMargin, 1);
        } else if (state == 0x0c) {
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            scoreBox = loadImage("W");
            showFooter = true;
            // Mode 4 names default to "P 1", "P 2" and so on, and entry restarts at the first
            // player with "AAAAA".
            if (gameMode == 4) {
                playerNames = new String[playerCount];
                for (int i = 0; i < playerCount; i++) {
                    playerNames[i] = new StringBuffer().append("P ").append(Integer.toString(i + 1)).toString();
                }
                currentPlayer = 0;
                for (int i = 0; i < 5; i++) {
                    nameBuffer.setCharAt(i, 'A');
                }
            }
            // Back does nothing here in mode 6 (see onTick), so only the left label is offered.
            if (gameMode == 6) {
                setHeaderLabels(4, -1, -1);
            } else {
                setHeaderLabels(4, 6, -1);
            }
        } else if (state == 0x0a) {
            optionBackground = loadImage("B0");
            optionHighlight = loadImage("B1");
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showFooter = true;
            setHeaderLabels(4, 6, -1);
            setupMenu(0x0a);
        } else if (state == 0x0e) {
            bodyLines = wrapStringById(140, screenWidth - sideMargin, 16);
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showFooter = true;
            setHeaderLabels(-1, 6, -1);
        } else if (state == 0x15) {
            bodyLines = wrapStringById(130, screenWidth - sideMargin, 16);
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showFooter = true;
            setHeaderLabels(-1, 6, -1);
        } else if (state == 0x17) {
            // Picks the first slot whose tier value is 0 for the new test; if none is free,
            // saveSlot keeps its previous value. The slot's category scores are then cleared and
            // saved.
            for (int i = 0; i < 3; i++) {
                if (loadValue(10 + i * 17) == 0) {
                    saveSlot = i * 17;
                    break;
                }
            }
            for (int i = 0; i < categoryScores.length; i++) {
                categoryScores[i] = 0;
                saveValue(saveSlot + 17 + i, categoryScores[i]);
            }
            totalScore = 0;
            roundPoints = 0;
            scoreTier = 0;
            speechScroll = 0;
            bodyLines = wrapStringById(0x97, screenWidth - sideMargin, 16);
            // Mode 6 is the guided test: text pages 100-103, then three rounds.
            gameMode = 6;
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showFooter = true;
            // Page 100 is the first text page; onTick steps through 101 to 103.
            menuSelection = 100;
            speakImage = loadImage("SPEAK");
            if (speakImage != null) {
                mouthImage = loadImage("MOUNTH");
                mouthFrameHeight = mouthImage.getHeight() / 5;
                handImage = loadImage("HAND");
                eyesImage = loadImage("EYES");
                handFrameHeight = handImage.getHeight() / 3;
                eyesFrameHeight = eyesImage.getHeight() / 3;
                handOffset = 0;
                eyesOffset = 0;
                handTimer = 0;
                eyesTimer = 0;
                speakerX = screenWidth - speakImage.getWidth() - 7;
                speakerY = (titleImage != null ? titleImage.getHeight() : 0) + lineHeight;
                mouthOffset = 0;
            }
            setHeaderLabels(4, 6, -1);
        } else if (state == 0x18) {
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            scoreBox = loadImage("W");
            showFooter = true;
            gameMode = 0;
            totalScore = 0;
            bodyLines = new String[categoryScores.length];
            showDetails = false;
            // Narrow screens put each score inside the category name and use the scrolling list.
            // Wider screens keep the names alone, and paint draws the scores in a second column.
            if (screenWidth < 176) {
                for (int i = 0; i < categoryScores.length; i++) {
                    totalScore += categoryScores[i];
                    bodyLines[i] = new StringBuffer().append(getString(categoryStringId(i))).append(" - ").append(categoryScores[i]).toString();
                }
                int rowH = lineHeight + 3;
                // The list fills the height left after the footer and four rows, and ends two rows
                // above the screen bottom.
                int listH = screenHeight - (bottomBar != null ? bottomBar.getHeight() : 0) - (rowH << 2);
                setList(5, screenHeight - listH - (rowH << 1), screenWidth - 10, listH, bodyLines, 2, 1, 0x10, 0x14, 0, 0);
            } else {
                for (int i = 0; i < categoryScores.length; i++) {
                    totalScore += categoryScores[i];
                    bodyLines[i] = getString(categoryStringId(i));
                }
            }
            // With a bonus tier, menuHints gets its text plus, after a forced break, how much more
            // is needed for the next tier.
            if (bonusTier > 0) {
                String text = new StringBuffer().append(getString(0x56)).append(" ").append(getRankText(bonusTier)).toString();
                if (nextTier > 0) {
                    text = new StringBuffer().append(text).append("\\N").append(getString(0x9c)).append(" ").append(Integer.toString(nextTierDelta)).append(" ")
                            .append(getString(0x9d)).append(" ").append(getRankText(nextTier)).toString();
                }
                menuHints = wrapLines(text, screenWidth - sideMargin, 0);
            }
            setHeaderLabels(4, 6, -1);
            // Promotes scoreTier as far as the current category scores allow.
            advanceLevel();
        } else if (state == 0x19) {
            optionBackground = loadImage("B0");
            optionHighlight = loadImage("B1");
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showFooter = true;
            setHeaderLabels(4, 6, -1);
            // Mode 5 shows an intro text (string 0x89) before the category list; other modes go
            // straight to the list.
            if (gameMode == 5) {
                bodyLines = wrapStringById(0x89, screenWidth - sideMargin, 16);
            } else {
                introPending = false;
            }
            setupMenu(0x19);
        } else if (state == 0x21) {
            optionBackground = loadImage("B0");
            optionHighlight = loadImage("B1");
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showFooter = true;
            setHeaderLabels(4, 6, -1);
            setupMenu(0x21);
        } else if (state != 0x1c && state != 0x24) {
            if (state == 0x23) {
                bottomBar = loadImage("BOTTOM");
                titleImage = loadImage("CATEGORY");
                showFooter = true;
                barsShown = 0;
                barGrowth = 0;
                menuSelection = 100;
                chartYLabel = new StringBuffer().append(getString(0x50)).append(" %").toString();
                chartXLabel = getString(0x4c);
                // Each bar shows a category's score as a percentage of the current tier's
                // requirement, capped at 100. Example: 250 points at tier 3 (338) give 73.
                chartValues = new int[10];
                for (int i = 0; i < chartValues.length; i++) {
                    chartValues[i] = (categoryScores[i] * 100) / levelThresholds[scoreTier];
                    chartValues[i] = chartValues[i] > 100 ? 100 : chartValues[i];
                }
                bodyLines = new String[chartValues.length];
                for (int i = 0; i < bodyLines.length; i++) {
                    bodyLines[i] = getString(0x1e + i);
                }
                // The legend starts at the right edge and scrolls left.
                legendScroll = screenWidth;
                setHeaderLabels(4, 6, -1);
            } else if (state == 0x1f) {
                optionBackground = loadImage("B0");
                optionHighlight = loadImage("B1");
                bottomBar = loadImage("BOTTOM");
                titleImage = loadImage("CATEGORY");
                showFooter = true;
                setHeaderLabels(4, 6, -1);
                setupMenu(0x1f);
            } else if (state == 0x20) {
                optionBackground = loadImage("B0");
                optionHighlight = loadImage("B1");
                bottomBar = loadImage("BOTTOM");
                titleImage = loadImage("CATEGORY");
                showFooter = true;
                setHeaderLabels(4, 6, -1);
                setupMenu(0x20);
            } else if (state == 0x1e) {
                bottomBar = loadImage("BOTTOM");
                titleImage = loadImage("CATEGORY");
                scoreBox = loadImage("W");
                showFooter = true;
                setHeaderLabels(0x1d, 0x69, -1);
            }
        } else {
            // Slot list (0x1c) and slot menu (0x24) share this setup.
            optionBackground = loadImage("B0");
            optionHighlight = loadImage("B1");
            bottomBar = loadImage("BOTTOM");
            titleImage = loadImage("CATEGORY");
            showFooter = true;
            setHeaderLabels(4, 6, -1);
            setupMenu(state);
        }
        stateReady = true;
    }

    /**
     * Releases the playing effect, if any, and marks that none is playing.
     */
    private void releaseSound() {
        if (soundIndex != -1) {
            sounds[soundIndex].release();
            soundIndex = -1;
        }
    }

    /**
     * Starts effect index unless it is already playing; any other playing effect is released
     * first. A new effect plays only when soundChoice is 1 and soundOn is true, and index -1 only
     * stops. Effect 0 is started with play(-1), the others with play(1).
     */
    private void playSound(int index) {
        if (index == soundIndex && index != -1) {
            return;
        }
        releaseSound();
        if (soundIndex == -1 && soundChoice == 1 && index != -1 && soundOn) {
            if (index == 0) {
                sounds[index].play(-1);
            } else {
                sounds[index].play(1);
            }
            soundIndex = index;
        }
    }

    /**
     * Sudoku solved. The seconds taken are kept in table 20 as 9999 minus the time, so a faster
     * solve ranks higher; 600 seconds become 9399. If that reaches the fifth entry, the dialog
     * opens with OK leading to name entry (12) and back to state 39. Otherwise state 39 follows
     * through the transition.
     */
    private void checkHighScore() {
        totalScore = sudoku.getElapsedSeconds();
        scoreCategory = 10;
        if ((9999 - totalScore) >= getScore(4, 20)) {
            state = 29;
            okTarget = 12;
            cancelTarget = 39;
            bodyLines = wrapStringById(40, screenWidth - sideMargin, 0);
            showFooter = true;
            setHeaderLabels(1, 2, -1);
            return;
        }
        pendingTransition = true;
        setState(39);
    }

    /**
     * Maps category 0-9 to its name string id 30-39; any other value gives id 0.
     */
    private static int categoryStringId(int index) {
        switch (index) {
            case 0:
                return 30;
            case 1:
                return 31;
            case 2:
                return 32;
            case 3:
                return 33;
            case 4:
                return 34;
            case 5:
                return 35;
            case 6:
                return 36;
            case 7:
                return 37;
            case 8:
                return 38;
            case 9:
                return 39;
            default:
                return 0;
        }
    }

    /**
     * Prepares a round of category mode. It resets answer tracking and starts the countdown with
     * the intro pending. Mode 5, and a replay after back on the result screen, skip the intro.
     * Each case gives the puzzle the header, the bar and that category's images through the loader
     * the case names.
     */
    private void setupPuzzle(int mode) {
        lastCorrect = 0;
        lastAttempts = 0;
        animFrame = 0;
        animating = true;
        animPhase = 0;
        introPending = true;
        speechScroll = 0;
        setHeaderLabels(4, 6, -1);
        if (gameMode == 5) {
            introPending = false;
            setHeaderLabels(-1, -1, -1);
        }
        if (returnToMenu) {
            introPending = false;
            returnToMenu = false;
            setHeaderLabels(-1, -1, -1);
        }
        titleImage = loadImage("CATEGORY");
        switch (mode) {
            case 0:
                puzzle.loadCellImages(titleImage, loadImage("BAR"), loadImagePair("DIGIT", "DIGITR"), loadImage("DIGIT"), 0);
                return;
            case 1:
                puzzle.loadCellImages(titleImage, loadImage("BAR"), loadImagePair("DIGIT", "DIGITR"), loadImage("DIGIT"), 1);
                return;
            case 2:
                puzzle.loadIconImages(titleImage, loadImage("BAR"), null, loadImage("DIGIT123"), loadImage("BUTTON123"), 2);
                return;
            case 3:
                puzzle.loadTileImages(titleImage, loadImage("BAR"), null, loadImage("SHAPESR"), null, null, 3);
                return;
            case 4:
                puzzle.loadIconImages(titleImage, loadImage("BAR"), null, loadImage("KEY_OFF"), loadImagePair("KEY_OFF", "KEY_ON"), 4);
                return;
            case 5:
                puzzle.loadTileImages(titleImage, loadImage("BAR"), null, loadImage("SHAPESR"), null, null, 5);
                return;
            case 6:
                puzzle.loadCellImages(titleImage, loadImage("BAR"), null, loadImage("CUBE"), 6);
                return;
            case 7:
                puzzle.loadCellImages(titleImage, loadImage("BAR"), null, loadImage("DIGIT"), 7);
                return;
            case 8:
                puzzle.loadCellImages(titleImage, loadImage("BAR"), loadImagePair("DIGIT", "DIGITR"), loadImage("DIGIT"), 8);
                return;
            case 9:
                puzzle.loadTileImages(titleImage, loadImage("BAR"), null, loadImage("DICEU"), loadImage("DICEL"), loadImage("DICER"), 9);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the menu selection with up or 2 and down or 8, clears the key, and restarts hint and
     * long-text scrolling. The selection stops at the ends instead of wrapping, and the window
     * follows it. Example: 6 items and 4 rows, selection 3 at top 0: down gives selection 4 with
     * top 1; down from 5 is clamped back to 5 with top 2.
     */
    private void moveCursor() {
        if (!keyUp && !keyTwo) {
            if (keyDown || keyEight) {
                keyDown = false;
                keyEight = false;
                hintTimer = 0;
                hintX = screenWidth;
                ++menuSelection;
                scrollOffset = 0;
                scrollDelay = 0;
                scrollStep = 4;
                if (menuSelection - menuScrollTop >= menuVisibleRows) {
                    ++menuScrollTop;
                }
                if (menuSelection >= menuCount) {
                    menuSelection = menuCount - 1;
                    menuScrollTop = menuCount - menuVisibleRows;
                }
                if (menuSelection >= (menuScrollTop + menuVisibleRows)) {
                    menuSelection = (menuScrollTop + menuVisibleRows) - 1;
                }
            }
        } else {
            keyUp = false;
            keyTwo = false;
            hintTimer = 0;
            hintX = screenWidth;
            --menuSelection;
            scrollOffset = 0;
            scrollDelay = 0;
            scrollStep = 4;
            if (menuSelection < menuScrollTop) {
                --menuScrollTop;
            }
            if (menuSelection < 0) {
                menuSelection = 0;
                menuScrollTop = 0;
            }
            if (menuSelection < menuScrollTop) {
                menuSelection = menuScrollTop;
                return;
            }
        }
    }

    /**
     * Builds menu kind and its geometry from the button image. Rows fit the height left after half
     * a row, one gap, the header and the footer (when shown), at rowGap + rowHeight each. Example:
     * screen 208, button 24 (gap 7), header 20, footer 16: 208-12-7-20-16 = 153, so 153/31 = 4
     * rows. The count is capped at the items, the rows are centred, and the selection is scrolled
     * into view.
     */
    private void setupMenu(int kind) {
        rowHeight = optionBackground == null ? lineHeight : optionBackground.getHeight();
        hintY = titleImage != null ? titleImage.getHeight() - lineHeight >> 1 : 2;
        rowGap = (rowHeight >> 2) + 1;
        menuVisibleRows = screenHeight - (rowHeight >> 1) - rowGap;
        menuVisibleRows -= titleImage != null ? titleImage.getHeight() : 0;
        menuVisibleRows -= showFooter && bottomBar != null ? bottomBar.getHeight() : 0;
        menuVisibleRows /= rowGap + rowHeight;
        pulseOffset = rowGap + rowHeight;
        hasHints = false;
        hintX = screenWidth;
        hintTimer = 0;
        switch (kind) {
            case 2:
                // Starts on the current language; each item is every fourth name from resource L.
                menuSelection = languageIndex;
                menuCount = 6;
                menuScrollTop = 0;
                menuOffsetX = 0;
                menuItems = new String[menuCount];
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = stringNames[i << 2];
                }
                break;
            case 6:
                menuCount = 2;
                menuScrollTop = 0;
                menuOffsetX = 0;
                // The starting selection depends on whether a choice is saved: without one it is 1
                // when sound is on, with one it is 0 when sound is on.
                if (loadValue(3) == 0) {
                    menuSelection = soundOn ? 1 : 0;
                    menuCount = 2;
                    menuItems = new String[menuCount];
                    menuItems[0] = getString(0x38);
                    menuItems[1] = getString(0x12);
                    break;
                }
                menuSelection = soundOn ? 0 : 1;
                menuCount = 2;
                menuItems = new String[menuCount];
                menuItems[0] = getString(0x38);
                menuItems[1] = getString(0x12);
                break;
            case 8:
                menuCount = 5;
                menuScrollTop = 0;
                menuOffsetX = 0;
                menuItems = new String[menuCount];
                menuItems[0] = getString(0x39);
                menuItems[1] = getString(0xe);
                menuItems[2] = getString(0x15);
                menuItems[3] = getString(0x16);
                menuItems[4] = getString(5);
                break;
            case 10:
                menuCount = 2;
                menuScrollTop = 0;
                menuOffsetX = 0;
                menuItems = new String[menuCount];
                // The sound item shows the current setting after a colon.
                menuItems[0] = new StringBuffer().append(getString(0xf)).append(": ").append(soundOn ? getString(0x38) : getString(0x12)).toString();
                menuItems[1] = getString(0x13);
                break;
            case 0x14:
                menuCount = 6;
                menuScrollTop = 0;
                menuOffsetX = 0;
                menuItems = new String[menuCount];
                menuItems[0] = getString(0x3a);
                menuItems[1] = getString(0x3b);
                menuItems[2] = getString(0x41);
                menuItems[3] = getString(0x3c);
                menuItems[4] = getString(0x88);
                menuItems[5] = getString(0xc);
                menuHints = new String[menuCount];
                menuHintX = new int[menuCount];
                for (int i = 0; i < menuHints.length; i++) {
                    menuHints[i] = getString(0x7c + i);
                    menuHintX[i] = measureText(menuHints[i], -1);
                }
                hasHints = true;
                break;
            case 0x16:
                // Keeps a carried-over selection of 0 or 1; anything larger starts at 0.
                menuSelection = menuSelection > 1 ? 0 : menuSelection;
                menuCount = 2;
                menuScrollTop = 0;
                menuOffsetX = 0;
                menuItems = new String[menuCount];
                menuItems[0] = getString(0x43);
                menuItems[1] = getString(0x44);
                break;
            case 0x19:
                menuCount = 10;
                menuScrollTop = 0;
                menuOffsetX = 0;
                menuItems = new String[menuCount];
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = getString(0x1e + i);
                }
                menuHints = new String[menuCount];
                menuHintX = new int[menuCount];
                for (int i = 0; i < menuHints.length; i++) {
                    menuHints[i] = getString(0x72 + i);
                    menuHintX[i] = measureText(menuHints[i], -1);
                }
                hasHints = true;
                break;
            // Lists saved tests by name, one item per slot whose tier value is nonzero. A new-test
            // item (string 0x60) follows while fewer than three slots are used. menuHintX holds
            // each item's slot base, or -1 for the new-test item.
            case 0x1c: {
                menuSelection = 0;
                menuCount = 3;
                menuScrollTop = 0;
                menuOffsetX = 0;
                for (int i = 0; i < 3; i++) {
                    if (loadValue(10 + i * 17) == 0) {
                        --menuCount;
                    }
                }
                menuCount = menuCount < 3 ? menuCount + 1 : menuCount;
                menuItems = new String[menuCount];
                menuHintX = new int[menuCount];
                int filled = 0;
                for (int i = 0; i < 3; i++) {
                    if (loadValue(10 + i * 17) > 0) {
                        for (int j = 0; j < 5; j++) {
                            // A slot's name is stored one character per value from slot offset
                            // +12.
                            nameBuffer.setCharAt(j, (char) loadValue(i * 17 + 12 + j));
                        }
                        menuItems[filled] = nameBuffer.toString();
                        menuHintX[filled] = i * 17;
                        ++filled;
                    }
                }
                if (filled < 3) {
                    menuItems[filled] = getString(0x60);
                    menuHintX[filled] = -1;
                }
                break;
            }
            case 0x1f:
                menuCount = 15;
                menuScrollTop = 0;
                menuOffsetX = 0;
                menuItems = new String[menuCount];
                for (int i = 0; i < menuItems.length; i++) {
                    // Player counts 2-16; onTick turns the selection back into playerCount =
                    // selection + 2.
                    menuItems[i] = Integer.toString(i + 2);
                }
                break;
            case 0x20:
                menuCount = 3;
                menuScrollTop = 0;
                menuOffsetX = 0;
                menuItems = new String[menuCount];
                // 2, 5 and 10 rounds, matching the counts the state 13 setup gives for selections
                // 0, 1 and 2.
                menuItems[0] = new StringBuffer().append(Integer.toString(2)).append(" ").append(getString(0x65)).toString();
                menuItems[1] = new StringBuffer().append(Integer.toString(5)).append(" ").append(getString(0x65)).toString();
                menuItems[2] = new StringBuffer().append(Integer.toString(10)).append(" ").append(getString(0x65)).toString();
                break;
            case 0x21:
                menuCount = 12;
                menuScrollTop = 0;
                menuOffsetX = 0;
                // Mode 5 lists only the ten categories. Otherwise the loop fills eleven items and
                // the last two are replaced, leaving ten categories plus the two extra items
                // onTick handles as selections 10 and 11.
                if (gameMode == 5) {
                    menuCount -= 2;
                    menuItems = new String[menuCount];
                    for (int i = 0; i < menuItems.length; i++) {
                        menuItems[i] = getString(0x1e + i);
                    }
                    break;
                }
                menuItems = new String[menuCount];
                for (int i = 0; i < menuItems.length - 1; i++) {
                    menuItems[i] = getString(0x1e + i);
                }
                menuItems[menuItems.length - 2] = getString(0x3c);
                menuItems[menuItems.length - 1] = getString(0x88);
                break;
            case 0x24:
                menuCount = 3;
                menuScrollTop = 0;
                menuOffsetX = 0;
                menuItems = new String[menuCount];
                menuItems[0] = getString(0x84);
                menuItems[1] = getString(0x83);
                menuItems[2] = getString(0x6a);
                break;
            case 0x27:
                menuCount = 3;
                menuScrollTop = 0;
                menuOffsetX = 0;
                menuItems = new String[menuCount];
                menuItems[0] = getString(0x29);
                menuItems[1] = getString(0x2a);
                menuItems[2] = getString(0x2b);
                break;
            default:
                break;
        }
        // If the selection lies beyond the first window, it becomes the top row, clamped so the
        // last window is full.
        menuVisibleRows = menuVisibleRows >= menuCount ? menuCount : menuVisibleRows;
        menuTopY = rowGap + (screenHeight - menuVisibleRows * (rowGap + rowHeight)) >> 1;
        if (menuSelection >= menuVisibleRows) {
            menuScrollTop = menuSelection;
            if (menuScrollTop + menuVisibleRows >= menuCount) {
                menuScrollTop = menuCount - menuVisibleRows;
            }
        }
    }

    /**
     * Draws the visible buttons bottom-up, with the overlay on the selected one and each text
     * centred. Texts wider than the button minus 15 pixels are cut with "..."; the selected one
     * instead scrolls after 30 frames and bounces between its ends. Blinking scroll markers
     * follow, and in menus with hints, the hint scrolling through the header.
     */
    private void drawMenuItems(Graphics graphics) {
        int i = menuVisibleRows - 1;
        while (i > -1) {
            int itemIndex = menuScrollTop + i;
            int itemY = menuTopY + (i * (rowGap + rowHeight - pulseOffset));
            String text = menuItems[itemIndex];
            if (optionBackground != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(optionBackground, menuOffsetX + (screenWidth - optionBackground.getWidth() >> 1), itemY, Graphics.TOP | Graphics.LEFT);
                if (itemIndex == menuSelection) {
                    graphics.drawImage(optionHighlight, menuOffsetX + (screenWidth - optionBackground.getWidth() >> 1), itemY, Graphics.TOP | Graphics.LEFT);
                }
                int maxW = optionBackground.getWidth() - 15;
                int textW = measureText(text, 1);
                if (textW > maxW) {
                    if (itemIndex == menuSelection) {
                        // The selected text stays cut until 30 frames have passed, then is drawn
                        // from scrollOffset. scrollStep flips when the text's end reaches the
                        // button edge or its start comes back, and the wait restarts. Example: a
                        // 140-pixel text in a 120-pixel box moves 4 pixels a frame and turns after
                        // 6 steps, at -24.
                        if (scrollDelay <= 0x1e && scrollOffset == 0) {
                            text = new StringBuffer().append(wrapText(text, 0, 1, 16, maxW - measureText("...", 1))).append("...").toString();
                        } else {
                            text = wrapText(menuItems[itemIndex], scrollOffset, 1, 16, maxW);
                        }
                        if (scrollDelay++ > 0x1e) {
                            scrollOffset -= scrollStep;
                            if (scrollStep > 0 && scrollOffset < -(textW - maxW) || scrollStep < 0 && scrollOffset > 0) {
                                scrollStep = -scrollStep;
                                scrollDelay = 0;
                            }
                        }
                    } else {
                        text = new StringBuffer().append(wrapText(text, 0, 1, 16, maxW - measureText("...", 1))).append("...").toString();
                    }
                }
                int textWidth = measureText(text, 1);
                drawTextPlain(graphics, text, menuOffsetX + (screenWidth - textWidth) >> 1, itemY + (rowHeight - lineHeight >> 1), 1, 0x10, 0, 0);
            }
            --i;
        }
        // pulseOffset shrinks by 2 per drawn frame until it is 0.
        if (pulseOffset > 0) {
            pulseOffset -= 2;
            pulseOffset = pulseOffset < 0 ? 0 : pulseOffset;
        }
        // The markers blink four ticks in eight: "{" above the rows when some are hidden above,
        // "}" below them when some are hidden below.
        if (menuScrollTop > 0 && (frameCounter & 7) > 3) {
            drawTextPlain(graphics, "{", menuOffsetX + (screenWidth - measureText("{", 1)) >> 1, menuTopY - lineHeight, 1, 0x10, 0, 0);
        }
        if ((menuScrollTop + menuVisibleRows) < menuCount && (frameCounter & 7) > 3) {
            drawTextPlain(graphics, "}", menuOffsetX + (screenWidth - measureText("}", 1)) >> 1, (menuTopY + (menuVisibleRows * (rowGap + rowHeight))) - rowGap, 1, 0x10, 0, 0);
        }
        // The hint waits 30 frames after a selection change, then moves 2 pixels a frame leftward
        // from the right edge. It restarts there once its full width has left on the left.
        if (hasHints) {
            ++hintTimer;
            if (hintTimer > 0x1e) {
                hintX -= 2;
                if (hintX < -menuHintX[menuSelection]) {
                    hintX = screenWidth;
                }
                drawTextPlain(graphics, menuHints[menuSelection], hintX, hintY, -1, 0, 0, 0);
            }
        }
    }

    /**
     * Clears the screen to backgroundColor. When a header image is loaded, it draws the image with
     * text centred in it; the text is skipped while a menu hint scrolls in the same place.
     */
    private void drawHeader(Graphics graphics, String text) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (titleImage == null) {
            return;
        }
        int y = 2;
        if (titleImage != null) {
            graphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            y = titleImage.getHeight() - lineHeight >> 1;
        }
        if (hasHints && hintTimer > 0x1e) {
            return;
        }
        drawTextPlain(graphics, text, 0, y, 1, 0x10, 1, screenWidth - measureText(text, 1));
    }

    /**
     * Maps a score to tier 1-7, using scoreThresholds as lower bounds; zero or less gives 1.
     * Example: 5000 lies between 3375 and 6750, so tier 3.
     */
    private static int computeScoreTier(int score) {
        if (score <= 0) {
            return 1;
        }
        if (score < scoreThresholds[2]) {
            return 1;
        }
        if (score < scoreThresholds[3]) {
            return 2;
        }
        if (score < scoreThresholds[4]) {
            return 3;
        }
        if (score < scoreThresholds[5]) {
            return 4;
        }
        if (score < scoreThresholds[6]) {
            return 5;
        }
        if (score < scoreThresholds[7]) {
            return 6;
        }
        return 7;
    }

    /**
     * Raises scoreTier one step at a time while every category reaches levelThresholds[scoreTier],
     * stopping at 7. Example: every score at least 338 but below 675, starting at tier 2: tier 2
     * needs 169 and tier 3 needs 338, then 675 fails, so it ends at 4.
     */
    private void advanceLevel() {
        if (scoreTier >= 7) {
            return;
        }
        for (int i = 0; i < categoryScores.length; i++) {
            if (categoryScores[i] < levelThresholds[scoreTier]) {
                return;
            }
        }
        scoreTier++;
        advanceLevel();
    }

    /**
     * Name string of tier rank: 2-7 map to 0x58-0x5d, and any other value to 0x57.
     */
    private String getRankText(int rank) {
        switch (rank) {
            case 2:
                return getString(0x58);
            case 3:
                return getString(0x59);
            case 4:
                return getString(0x5a);
            case 5:
                return getString(0x5b);
            case 6:
                return getString(0x5c);
            case 7:
                return getString(0x5d);
            default:
                return getString(0x57);
        }
    }

    /**
     * Appends digitValue to numberInput. A one-digit number (0-9) gets a second digit; -1 or a
     * two-digit number is replaced by the new digit. Example: 1 then 5 gives 15, and a following 3
     * gives 3.
     */
    private void appendDigit() {
        if (numberInput >= 0 && numberInput <= 9) {
            numberInput = (numberInput * 10) + digitValue;
            return;
        }
        numberInput = digitValue;
    }

    /**
     * Stores the first pressed digit key in digitValue, checking 0 first, and returns false. It
     * returns true when no digit key is down.
     */
    private boolean readKeyDigit() {
        if (keyZero) {
            digitValue = 0;
            return false;
        }
        if (keyOne) {
            digitValue = 1;
            return false;
        }
        if (keyTwo) {
            digitValue = 2;
            return false;
        }
        if (keyThree) {
            digitValue = 3;
            return false;
        }
        if (keyFour) {
            digitValue = 4;
            return false;
        }
        if (keyFive) {
            digitValue = 5;
            return false;
        }
        if (keySix) {
            digitValue = 6;
            return false;
        }
        if (keySeven) {
            digitValue = 7;
            return false;
        }
        if (keyEight) {
            digitValue = 8;
            return false;
        }
        if (keyNine) {
            digitValue = 9;
            return false;
        }
        return true;
    }

    /**
     * Ends a mode 2 or mode 5 game. The score is compared with the fifth entry of its table,
     * category + 10 in mode 5. Reaching it opens the dialog, with OK to name entry (12) and back
     * to the category list (25). Otherwise modes other than 2 and 5 go to state 0x27, and these
     * two to the category list.
     */
    private void finishRound(int score) {
        if (score >= getScore(4, gameMode == 5 ? (scoreCategory + 10) : scoreCategory)) {
            state = 29;
            okTarget = 12;
            cancelTarget = 25;
            bodyLines = wrapStringById(40, screenWidth - sideMargin, 0);
            showFooter = true;
            setHeaderLabels(1, 2, -1);
            return;
        }
        if (gameMode != 5 && gameMode != 2) {
            pendingTransition = true;
            setState(0x27);
            return;
        }
        pendingTransition = true;
        setState(0x19);
    }

    /**
     * Records a finished round and shows the result (state 0x1a) without setState, so the puzzle
     * images stay for painting. Mode 3 adds the points and keeps the round's wrong answers for the
     * tie-break. Mode 4 adds the points and, after the last player of the last round, picks the
     * winner and jumps to the final screen. The sound depends on reaching 5 points.
     */
    private void recordRound() {
        setHeaderLabels(4, -1, -1);
        if (gameMode == 3) {
            playerScores[currentPlayer] += roundPoints;
            playerExtras[currentPlayer] = puzzle.roundCount - puzzle.score;
        }
        if (gameMode == 4) {
            playerScores[currentPlayer] += roundPoints;
            if (roundsLeft == 1 && currentPlayer == playerCount - 1) {
                setHeaderLabels(0x1d, 0x69, -1);
                showFooter = true;
                // Winner search: digitValue stays -1 when all scores equal player 0's. Otherwise
                // it becomes the index of the first strictly highest score, or 0 when nobody beats
                // player 0; numberInput ends as the best score.
                digitValue = -1;
                for (int i = 1; i < playerCount; i++) {
                    if (playerScores[i] != playerScores[0]) {
                        digitValue = 0;
                        break;
                    }
                }
                numberInput = playerScores[0];
                for (int i = 1; i < playerCount; i++) {
                    if (playerScores[i] > numberInput) {
                        numberInput = playerScores[i];
                        digitValue = i;
                        totalScore = playerScores[i];
                    }
                }
                state = 0x1e;
                return;
            }
        }
        if (gameMode == 2 || gameMode == 0 || gameMode == 5) {
            setHeaderLabels(0x1d, 0x69, -1);
        }
        if (roundPoints < 5) {
            playSound(3);
        } else {
            playSound(2);
        }
        showFooter = true;
        state = 0x1a;
    }

    /**
     * Draws the chart frame: axes with arrowheads, axis labels, and a legend of coloured squares
     * with names scrolling left under the x axis. Ticks run along x, and percentage labels 0-100
     * on y with dashed grid lines. Each y step is a fifth of the height but at least lineHeight +
     * 1, so labels never overlap. Example: height 100 gives steps of 19.
     */
    private void drawChart(Graphics graphics, int x, int y, int width, int height, String xLabel, String yLabel, String[] legend) {
        int tickStep = width / 5;
        int tickGap = (height - 5) / 5;
        int stepH = tickGap < lineHeight ? lineHeight + 1 : tickGap;
        int axisTop = height + lineHeight;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.drawLine(x, y, x, y - axisTop);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x + width, y, x + width + 5, y);
        graphics.drawLine(x + width, y - 3, x + width + 5, y);
        graphics.drawLine(x + width, y + 3, x + width + 5, y);
        graphics.drawLine(x, y - axisTop, x, y - axisTop - 5);
        graphics.drawLine(x, y - axisTop - 5, x - 3, y - axisTop);
        graphics.drawLine(x, y - axisTop - 5, x + 3, y - axisTop);

        drawTextPlain(graphics, xLabel, (x + width + 8) - measureText(xLabel, 1), y + 5, 1, 0x10, 0, 0);
        int yLabelY = y - axisTop - 4 - lineHeight;
        // The y label is kept below the header image.
        drawTextPlain(graphics, yLabel, x + 8, yLabelY < titleImage.getHeight() ? titleImage.getHeight() + 1 : yLabelY, 1, 0x10, 0, 0);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        legendY = y + (lineHeight << 1) - 2;
        int legendX = 0;

        for (int i = 0; i < legend.length; i++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(chartColorsA[i]);
            graphics.fillRect(legendScroll + legendX, legendY + (lineHeight - 6 >> 1), 6, 6);
            graphics.setColor(0);
            graphics.drawRect(legendScroll + legendX, legendY + (lineHeight - 6 >> 1), 6, 6);
            drawTextPlain(graphics, new StringBuffer().append(" - ").append(legend[i]).append("  ").toString(), legendScroll + (lineHeight >> 1) + legendX, legendY, 1, 0x10, 0, 0);
            legendX += (lineHeight >> 1) + measureText(new StringBuffer().append(" - ").append(legend[i]).append("  ").toString(), 1);
        }

        // The legend moves 4 pixels every other frame and restarts at the right edge once its
        // whole width has left the screen.
        hintTimer++;
        if (hintTimer > 1) {
            hintTimer = 0;
            legendScroll -= 4;
            if (legendScroll < -legendX) {
                legendScroll = screenWidth;
            }
        }

        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int tickX = x; tickX < x + width - 5; tickX += tickStep) {
            graphics.drawLine(tickX, y - 1, tickX, y + 1);
        }

        int tickY = y;
        // Labels 0 to 100 in steps of 20, each with a tick; every level above the x axis also gets
        // a grey dashed line.
        for (int value = 0; value <= 100; value += 20) {
            drawTextPlain(graphics, Integer.toString(value), x - 2 - measureText(Integer.toString(value), 1), tickY - (lineHeight >> 1), 1, 0x10, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.drawLine(x - 1, tickY, x + 1, tickY);
            for (int dash = 0; 5 + dash < width && tickY != y; dash += 5) {
                graphics.setColor(0xcccccc);
                graphics.drawLine(x + 2 + dash, tickY, x + 5 + dash, tickY);
            }
            tickY -= stepH;
        }
    }

    /**
     * Draws the chart and then one 3D block per value, left to right. With growth 0 every bar
     * appears at once. Otherwise bars below barsShown are full, and the next grows by growth
     * pixels a frame until it reaches its target; then the next bar starts. Example: width 136 and
     * 10 values give 6-pixel bars 12 pixels apart.
     */
    private void drawBarChart(Graphics graphics, int x, int y, int width, int height, int[] values, int[] colorsA, int[] colorsB, int[] colorsC, int growth, String xLabel, String yLabel) {
        if (growth == 0 || barsShown > values.length) {
            barsShown = values.length;
        }
        drawChart(graphics, x, y + 2, width, height, xLabel, yLabel, bodyLines);

        int barGap = screenHeight <= 160 ? 2 : 8;

        x += 8;
        int baseY = y - barGap;
        int colW = (width - 5) / values.length >> 1;
        int slotW = colW;
        int rowStep = (height - 5) / 5;
        int maxBar = (rowStep < lineHeight ? lineHeight + 1 : rowStep) * 5 - barGap;

        for (int i = 0; i < barsShown; i++) {
            int barH;
            if (screenHeight <= 160) {
                // Bar heights scale the percentage to whole grid steps. Example: maxBar 90 makes
                // 50% a 45-pixel bar, never taller than maxBar.
                barH = values[i] * (maxBar / 5 * 5) / 100;
            } else {
                barH = values[i] * (maxBar / 5 * 5 - barGap) / 100;
            }
            drawBlock(graphics, (x + i * (colW + slotW)), baseY, colW, barH > maxBar ? maxBar : barH, colW >> 1, colorsA[i], colorsB[i], colorsC[i], 0);
        }

        // the next bar grows a little every frame
        if (barsShown < values.length) {
            int targetH;
            if (screenHeight <= 160) {
                targetH = values[barsShown] * (height / 5 * 5) / 100;
            } else {
                targetH = values[barsShown] * ((height - 5) / 5 * 5 - barGap) / 100;
            }
            drawBlock(graphics, (x + barsShown * (colW + slotW)), baseY, colW, barGrowth, colW >> 1, colorsA[barsShown], colorsB[barsShown], colorsC[barsShown], 0);
            barGrowth += growth;
            if (barGrowth >= targetH) {
                ++barsShown;
                barGrowth = 0;
            }
        }
    }

    /**
     * Draws a block in false 3D. A back face is shifted depth pixels up and right, the side is
     * filled by stacking the front shape at each offset, and lines run across the top. Then come
     * the front face and the edges linking front corners to back corners. The base sits at y and
     * the top at y - height.
     */
    private void drawBlock(Graphics graphics, int x, int y, int width, int height, int depth, int faceColor, int edgeColor, int shadeColor, int lineColor) {
        int top = y - height;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(faceColor);
        graphics.fillRect(x + depth, top - depth, width, height);
        graphics.setColor(lineColor);
        graphics.drawRect(x + depth, top - depth, width, height);

        graphics.setColor(edgeColor);
        for (int k = depth; k > 0; k--) {
            graphics.fillRect(x + k, (top - k), width, (height + 1));
        }

        graphics.setColor(shadeColor);
        for (int k = depth - 1; k > 0; k--) {
            graphics.drawLine(x + k + 1, (top - k), x + k + width - 1, (top - k));
        }

        graphics.setColor(faceColor);
        graphics.fillRect(x, top, width, height);
        graphics.setColor(lineColor);
        graphics.drawRect(x, top, width, height);

        graphics.drawLine(x + depth, (top - depth), (x + depth) + width, (top - depth));
        graphics.drawLine(x, top, x + depth, (top - depth));
        graphics.drawLine(x + width, top, (x + width) + depth, (top - depth));
        graphics.drawLine(x + width, (top + height), (x + width) + depth, (top - depth) + height);
    }

    /**
     * Turns a score and a 4-bit seed into an 8-character code. Only the low 20 bits of value are
     * kept, placed above the seed, and the count of set bits goes in from bit 24. The word is
     * XORed with a fixed constant, and its eight nibbles, lowest first, are looked up alternately
     * in the two 16-character tables. Example: value 3, seed 10 give 0x3A, which has four set
     * bits, so the word before the XOR is 0x0400003A.
     */
    private static String encodeCode(int value, int seed) {
        String table1 = "A19E45C7820B6D3F";
        String table2 = "0Z4CF5HA36GWX21L";
        String result = "";

        int packed;
        int mixed = ((packed = (value & 0xfffff) << 4)) | (seed & 0xf);

        int bits = 0;
        int shifted = mixed;
        for (int i = 0; i < 32; i++) {
            if ((shifted & 1) == 1) {
                ++bits;
            }
            shifted >>= 1;
        }
        int word;
        int scrambled = (word = (mixed | (bits << 24))) ^ 0xc4933a1;

        for (int i = 0; i < 8; i++) {
            int nibble = scrambled & 0xf;
            char ch;
            if ((i & 1) == 0) {
                ch = table1.charAt(nibble);
            } else {
                ch = table2.charAt(nibble);
            }
            result = new StringBuffer().append(result).append(ch).toString();
            scrambled >>= 4;
        }
        return result;
    }

    /**
     * On pause, a puzzle round or a sudoku game opens the confirmation dialog: back resumes the
     * same state and OK quits it. The puzzle dialog reuses bodyLines, which still holds string
     * 0x5f from the round setup; the sudoku one wraps the same id (95) itself.
     */
    public final void onPause() {
        resetInput();
        if (state == 13) {
            speechScroll = 0;
            state = 29;
            okTarget = 13;
            cancelTarget = 13;
            showFooter = true;
            setHeaderLabels(1, 2, -1);
            return;
        }
        if (state == 0x26) {
            speechScroll = 0;
            state = 29;
            okTarget = 38;
            cancelTarget = 38;
            showFooter = true;
            bodyLines = wrapStringById(95, screenWidth - sideMargin, 0);
            setHeaderLabels(1, 2, -1);
        }
    }

    /**
     * Per-tick logic: advances frameCounter, then handles the current state. Many handlers call
     * resetInput after acting on a key. Changes made with pendingTransition pass through state 7.
     * Plain assignments to state switch without setState and keep the loaded images and texts,
     * which the dialog and result screens rely on.
     */
    public final void onTick() {
        ++frameCounter;
        if (state == 13) {
            // The first OK shows the whole intro, and the second starts the countdown with sound
            // 1; back opens the quit dialog.
            if (introPending) {
                if (keyOk) {
                    resetInput();
                    if (revealedLines < menuHints.length) {
                        revealedLines = menuHints.length;
                        return;
                    }
                    leftLabel = "";
                    rightLabel = "";
                    keyOk = false;
                    introPending = false;
                    animPhase = 0;
                    playSound(1);
                    return;
                }
                if (keyBack) {
                    resetInput();
                    speechScroll = 0;
                    state = 29;
                    okTarget = 13;
                    cancelTarget = 13;
                    showFooter = true;
                    setHeaderLabels(1, 2, -1);
                    return;
                }
            }
            // No puzzle input while the countdown or the result flash runs; paint counts the flash
            // down in animPhase.
            if (animating || animPhase > 0) {
                return;
            }
            // When updateFrame returns false, resetInput is called and the tick ends.
            if (!puzzle.updateFrame(keyLeft, keyRight, keyUp, keyDown, keyFire, keyZero, keyOne, keyTwo, keyThree, keyFour, keyFive, keySix, keySeven, keyEight, keyNine)) {
                resetInput();
                return;
            }
            // A new answer starts the flash: the first half of OKBAD when the score rose, the
            // second half (offset slideStep) when it did not.
            if (puzzle.roundCount != lastAttempts) {
                animPhase = 1;
                lastAttempts = puzzle.roundCount;
                animFrame = lastCorrect != puzzle.score ? 0 : slideStep;
                lastCorrect = puzzle.score;
            }
            if (keyBack) {
                resetInput();
                speechScroll = 0;
                state = 29;
                okTarget = 13;
                cancelTarget = 13;
                showFooter = true;
                setHeaderLabels(1, 2, -1);
                return;
            }
            // Puzzle state 4 ends the round with its points, and the puzzle's mode becomes the
            // category.
            if (puzzle.state == 4) {
                roundPoints = puzzle.getPoints();
                scoreCategory = puzzle.mode;
                recordRound();
                return;
            }
        } else {
            if (state == 16) {
                return;
            }
            if (state == 17) {
                return;
            }
            // Loading runs one step every third tick, except that after step 11 it waits 61 ticks
            // before step 12.
            if (state == 1) {
                int delay = 2;
                if (loadStep == 11) {
                    delay = 60;
                }
                if (frameCounter > delay) {
                    frameCounter = 0;
                    if (loadStep == 0) {
                        languageIndex = 0;
                        nameBuffer = new StringBuffer("A");
                        nameBuffer.setLength(5);
                        // Value 0 marks save data as set up. On first run, default entries go into
                        // score tables 0-19 (tables 10-19 scaled by 4) and five sudoku entries
                        // into table 20. The three test slots are then emptied, each with a blank
                        // name.
                        if (loadValue(0) == 0) {
                            // first run: fill the default score tables and empty save slots
                            saveValue(0, 1);
                            int rowMul = 1;
                            for (int i = 0; i < 20; i++) {
                                if (i > 9) {
                                    rowMul = 4;
                                }
                                saveScore((0x37 + nextRandom(10)) * rowMul, "MIKE ", i);
                                saveScore((0x30 + nextRandom(10)) * rowMul, "ANNE ", i);
                                saveScore((0x27 + nextRandom(10)) * rowMul, "TIM  ", i);
                                saveScore((0x19 + nextRandom(10)) * rowMul, "TERRY", i);
                                saveScore((0x16 + nextRandom(10)) * rowMul, "KATE ", i);
                            }
                            // Sudoku defaults use the same 9999-minus-seconds form as real
                            // results.
                            saveScore(9999 - (0x1e0 + nextRandom(50)), "MIKE ", 20);
                            saveScore(9999 - (0x258 + nextRandom(50)), "ANNE ", 20);
                            saveScore(9999 - (0x2d0 + nextRandom(50)), "TIM  ", 20);
                            saveScore(9999 - (0x348 + nextRandom(50)), "TERRY", 20);
                            saveScore(9999 - (900 + nextRandom(50)), "KATE ", 20);
                            // The blank slot name is "A" followed by four spaces.
                            for (int i = 1; i < 5; i++) {
                                nameBuffer.setCharAt(i, ' ');
                            }
                            for (int i = 0; i < 3; i++) {
                                saveValue(10 + i * 17, 0);
                                for (int j = 0; j < 5; j++) {
                                    saveValue(i * 17 + 12 + j, nameBuffer.charAt(j));
                                }
                                for (int j = 0; j < 10; j++) {
                                    saveValue(i * 17 + 17 + j, 0);
                                }
                            }
                            saveProgress();
                        } else {
                            saveValue(3, 0);
                            saveProgress();
                            for (int i = 0; i < 5; i++) {
                                nameBuffer.setCharAt(i, (char) loadValue(12 + i));
                            }
                        }
                    }
                    if (loadStep == 3) {
                        ResourceReader reader = loadResource("C");
                        backgroundColor = reader.readInt();
                        reader.readInt();
                        textColor = reader.readInt();
                        borderColor = reader.readInt();
                        shadowColor = reader.readInt();
                        highlightColor = reader.readInt();
                        selectionColor = reader.readInt();
                        hintColor = reader.readInt();
                        scrollColor = reader.readInt();
                        counterColor = reader.readInt();
                        reader.readInt();
                        infoColor = reader.readInt();
                        setHeaderLabels(-1, -1, -1);
                        // sideMargin is 64 above 176 pixels of width, 40 above 128, else 32.
                        if (screenWidth > 176) {
                            sideMargin = 64;
                        } else if (screenWidth > 128) {
                            sideMargin = 40;
                        } else {
                            sideMargin = 32;
                        }
                    }
                    if (loadStep == 5) {
                        sounds = new SoundEffect[4];
                        sounds[0] = loadSound("MMENU");
                        sounds[1] = loadSound("321GO");
                        sounds[2] = loadSound("SGOOD");
                        sounds[3] = loadSound("SBAD");
                    }
                    // Last step: with no saved language the language menu comes first; otherwise
                    // the saved language loads and the sound menu opens.
                    if (loadStep == 12) {
                        if (loadValue(1) == 0) {
                            savedLanguage = -1;
                            setState(2);
                            return;
                        }
                        languageIndex = loadValue(2);
                        loadStrings(false);
                        setState(6);
                    }
                    ++loadStep;
                    return;
                }
            } else if (state == 2) {
                moveCursor();
                // Choosing a language saves it and reloads the strings. On first run it continues
                // to the sound menu; otherwise it returns to the options with the language item
                // selected.
                if (keyFire || keyOk) {
                    resetInput();
                    languageIndex = menuSelection;
                    saveValue(1, 1);
                    saveValue(2, languageIndex);
                    saveProgress();
                    loadStrings(false);
                    if (savedLanguage == -1) {
                        savedLanguage = languageIndex;
                        pendingTransition = true;
                        setState(6);
                    } else {
                        menuSelection = 1;
                        setState(10);
                    }
                }
                if (keyBack && savedLanguage != -1) {
                    languageIndex = savedLanguage;
                    menuSelection = 1;
                    setState(10);
                    return;
                }
            } else if (state == 3) {
                // Fire skips the logo only once it has slid to the centre; after 50 ticks the
                // splash moves on anyway.
                if (frameCounter > 50 || (keyFire && slideY >= (screenHeight - titleImage.getHeight() >> 1))) {
                    setState(4);
                    return;
                }
            } else if (state == 4) {
                if (frameCounter > 50 || keyFire) {
                    setState(5);
                    return;
                }
            } else if (state == 6) {
                moveCursor();
                if (keyOk || keyFire) {
                    resetInput();
                    pendingTransition = true;
                    // First-run branch: selection 0 turns sound on and starts effect 0, and the
                    // other turns sound off. soundChoice, still 1 from the setup, is saved and the
                    // intro text (state 0x22) follows.
                    if (loadValue(3) == 0) {
                        if (menuSelection == 0) {
                            soundOn = true;
                            playSound(0);
                        } else {
                            releaseSound();
                            soundOn = false;
                        }
                        saveValue(3, soundChoice);
                        saveProgress();
                        setState(0x22);
                    } else {
                        // With a saved choice, selection 0 or 1 becomes choice 1 or 2, and only
                        // choice 1 keeps sound on.
                        if (menuSelection != 0 && menuSelection != 1) {
                            releaseSound();
                            soundOn = false;
                        } else {
                            soundChoice = menuSelection + 1;
                            saveValue(3, soundChoice);
                            saveProgress();
                            soundOn = true;
                            if (soundChoice == 1) {
                                playSound(0);
                            } else {
                                releaseSound();
                                soundOn = false;
                            }
                        }
                        menuSelection = 0;
                        setState(10);
                    }
                }
                if (keyBack && loadValue(3) != 0) {
                    menuSelection = 0;
                    setState(10);
                    return;
                }
            } else if (state == 5) {
                // Box animation in six phases. It slides in while slowing, steps through the box
                // frames every 4 ticks, and runs the HDOWN strip down and, after 60 ticks, back
                // up. Then it steps the frames back and slides out left. Example: speed 32 and
                // friction 4 move 32, 28, 24 and so on, down to 4 pixels a tick.
                if (animPhase == 0) {
                    slideX -= slideSpeed;
                    if (slideX <= (screenWidth - scoreBox.getWidth() >> 1)) {
                        ++animPhase;
                        slideSpeed = 32;
                    }
                    slideSpeed -= slideFriction;
                    slideSpeed = slideSpeed < slideFriction ? slideFriction : slideSpeed;
                } else if (animPhase == 1) {
                    if (frameCounter % 4 == 0) {
                        animFrame += scoreBoxHalf;
                        if (animFrame >= scoreBox.getHeight() - scoreBoxHalf) {
                            animFrame = scoreBox.getHeight() - scoreBoxHalf;
                            animY = 0;
                            ++animPhase;
                            frameCounter = 0;
                        }
                    }
                } else if (animPhase == 2) {
                    if (frameCounter % 2 == 0) {
                        animY += slideStep;
                        if (animY >= optionHighlight.getHeight()) {
                            animY = optionHighlight.getHeight() - slideStep;
                            if (frameCounter > 60) {
                                ++animPhase;
                            }
                        }
                    }
                } else if (animPhase == 3) {
                    if (frameCounter % 2 == 0) {
                        animY -= slideStep;
                        if (animY < 0) {
                            animFrame = scoreBox.getHeight() - (scoreBoxHalf << 1);
                            animY = 0;
                            ++animPhase;
                        }
                    }
                } else if (animPhase == 4) {
                    if (frameCounter % 2 == 0) {
                        animFrame -= scoreBoxHalf;
                        if (animFrame < 0) {
                            animFrame = 0;
                            ++animPhase;
                        }
                    }
                } else if (animPhase == 5) {
                    slideX -= slideSpeed;
                    if (slideX < -(scoreBox.getWidth() << 1)) {
                        ++animPhase;
                    }
                    slideSpeed -= slideFriction >> 1;
                    slideSpeed = slideSpeed < slideFriction ? slideFriction : slideSpeed;
                }
                // OK or fire skips to loading, which also follows once phase 5 ends.
                if (keyOk || keyFire || animPhase > 5) {
                    setState(1);
                    return;
                }
            } else if (state == 0x22) {
                // OK shows the whole intro; a second OK opens the main menu.
                if (keyOk || keyFire) {
                    resetInput();
                    if (revealedLines < bodyLines.length) {
                        revealedLines = bodyLines.length;
                        return;
                    }
                    pendingTransition = true;
                    menuSelection = 0;
                    setState(8);
                    return;
                }
            } else if (state == 7) {
                if (frameCounter > 4) {
                    setState(returnState);
                    return;
                }
            } else if (state == 0x0b) {
                // Back returns to the score list with the table's item selected, or 11 for the
                // sudoku table.
                if (keyBack) {
                    menuSelection = scoreCategory;
                    if (gameMode == 8) {
                        menuSelection = 11;
                    }
                    pendingTransition = true;
                    highlightRank = -1;
                    setState(0x21);
                }
                // In modes 5 and 8, OK on a just-entered score shows its code.
                if ((keyOk || keyFire) && (gameMode == 5 || gameMode == 8) && highlightRank != -1) {
                    pendingTransition = true;
                    setState(0x25);
                    return;
                }
            } else if (state == 0x25) {
                if (keyBack) {
                    pendingTransition = true;
                    setState(0x0b);
                    return;
                }
            } else {
                if (state == 0x12) {
                    return;
                }
                // Name entry: left and right move the cursor over five positions with wrapping,
                // and up or fire and down cycle the letter. The first position cycles A-Z only;
                // the others also pass a space between Z and A. Example: at position 2, up turns Z
                // into a space and a space into A.
                if (state == 0x0c) {
                    if (keyLeft) {
                        keyLeft = false;
                        speechScroll--;
                        if (speechScroll < 0) {
                            speechScroll = 4;
                        }
                    }
                    if (keyRight) {
                        keyRight = false;
                        speechScroll++;
                        if (speechScroll >= 5) {
                            speechScroll = 0;
                        }
                    }
                    char ch = nameBuffer.charAt(speechScroll);
                    if (keyUp || keyFire) {
                        keyUp = false;
                        keyFire = false;
                        if (ch == ' ') {
                            ch = 'A';
                        } else if (++ch > 'Z') {
                            if (speechScroll == 0) {
                                ch = 'A';
                            } else {
                                ch = ' ';
                            }
                        }
                    }
                    if (keyDown) {
                        keyDown = false;
                        if (ch == ' ') {
                            ch = 'Z';
                        } else if ((--ch) < 'A') {
                            if (speechScroll == 0) {
                                ch = 'Z';
                            } else {
                                ch = ' ';
                            }
                        }
                    }
                    nameBuffer.setCharAt(speechScroll, ch);
                    if (keyOk) {
                        resetInput();
                        // Mode 4 collects one name per player, then asks for the rounds. Mode 6
                        // saves the name in the slot and asks for the number (state 0x1b). Other
                        // modes keep the name as the last used (values 5-9) and enter the score.
                        if (gameMode == 4) {
                            playerNames[currentPlayer] = nameBuffer.toString();
                            ++currentPlayer;
                            if (currentPlayer >= playerCount) {
                                menuSelection = 0;
                                setState(0x20);
                                return;
                            }
                            for (int i = 0; i < 5; i++) {
                                nameBuffer.setCharAt(i, 'A');
                            }
                        } else {
                            if (gameMode == 6) {
                                for (int i = 0; i < 5; i++) {
                                    saveValue(saveSlot + 12 + i, nameBuffer.charAt(i));
                                }
                                saveProgress();
                                numberInput = -1;
                                minutesPerDay = 15;
                                bodyLines = wrapStringById(0x49, screenWidth - sideMargin, 16);
                                state = 0x1b;
                                speechScroll = 0;
                                setHeaderLabels(4, 6, -1);
                                return;
                            }
                            for (int i = 0; i < 5; i++) {
                                saveValue(5 + i, nameBuffer.charAt(i));
                            }
                            int score;
                            String name;
                            int table;
                            if (gameMode == 8) {
                                // Sudoku times go into table 20 as 9999 minus the seconds; mode 5
                                // uses tables 10-19.
                                score = 9999 - totalScore;
                                name = nameBuffer.toString();
                                table = 20;
                            } else {
                                score = totalScore;
                                name = nameBuffer.toString();
                                table = gameMode == 5 ? scoreCategory + 10 : scoreCategory;
                            }
                            highlightRank = saveScore(score, name, table);
                            saveProgress();
                            pendingTransition = true;
                            setState(0x0b);
                        }
                        return;
                    }
                    // Back does nothing in mode 6, returns to the player count in mode 4, and
                    // otherwise goes to the game menu with item 3 selected.
                    if (keyBack) {
                        if (gameMode == 6) {
                            return;
                        }
                        if (gameMode == 4) {
                            pendingTransition = true;
                            setState(0x1f);
                            return;
                        }
                        pendingTransition = true;
                        menuSelection = 3;
                        setState(0x14);
                        return;
                    }
                } else if (state == 0x1b) {
                    // Digits build the number, and it takes effect as it is typed.
                    if (!readKeyDigit()) {
                        resetInput();
                        appendDigit();
                        if (numberInput > -1) {
                            minutesPerDay = numberInput;
                        }
                    }
                    if (keyOk || keyFire || keyFive) {
                        resetInput();
                        // The three-round total becomes an average. Example: average 5 and number
                        // 15: tier from 50 is 1, and bonus from 5*15*90 = 6750 is tier 4. Tier 5
                        // needs 13500 / 450 = 30, so 15 more.
                        roundPoints = totalScore / 3;
                        scoreTier = computeScoreTier(roundPoints * 10);
                        bonusTier = computeScoreTier(roundPoints * minutesPerDay * 90);
                        nextTier = 0;
                        if (bonusTier < 7 && roundPoints > 0) {
                            nextTier = bonusTier + 1;
                            nextTierDelta = scoreThresholds[nextTier] / (roundPoints * 90);
                            nextTierDelta -= minutesPerDay;
                        }
                        // The day number (milliseconds / 86400000) goes to slot +11 for the 90-day
                        // check in the slot menu.
                        int today = (int) (System.currentTimeMillis() / 86400000L);
                        saveValue(saveSlot + 11, today);
                        for (int i = 0; i < categoryScores.length; i++) {
                            categoryScores[i] = 0;
                        }
                        pendingTransition = true;
                        setState(0x18);
                        return;
                    }
                    if (keyBack) {
                        pendingTransition = true;
                        setState(0x0c);
                        return;
                    }
                } else if (state == 0x26) {
                    // Sudoku intro: OK shows it all and then starts play with new labels; back
                    // returns to state 0x27.
                    if (introPending) {
                        if (keyOk) {
                            resetInput();
                            if (revealedLines < menuHints.length) {
                                revealedLines = menuHints.length;
                                return;
                            }
                            leftLabel = "";
                            rightLabel = "";
                            introPending = false;
                            animPhase = 0;
                            setHeaderLabels(45, 6, -1);
                        }
                        if (keyBack) {
                            pendingTransition = true;
                            setState(0x27);
                            return;
                        }
                        return;
                    }
                    // Once solved, OK checks the time against the sudoku table.
                    if (sudoku.done) {
                        if (keyOk) {
                            resetInput();
                            checkHighScore();
                            return;
                        }
                        setHeaderLabels(4, -1, -1);
                        return;
                    }
                    // OK during play opens a dialog (string 44): confirming starts the next level
                    // and back resumes. Back opens the quit dialog (string 95).
                    if (keyOk) {
                        resetInput();
                        state = 29;
                        okTarget = 39;
                        cancelTarget = 38;
                        showFooter = true;
                        bodyLines = wrapStringById(44, screenWidth - sideMargin, 0);
                        setHeaderLabels(1, 2, -1);
                        return;
                    }
                    if (keyBack) {
                        resetInput();
                        state = 29;
                        okTarget = 38;
                        cancelTarget = 38;
                        showFooter = true;
                        bodyLines = wrapStringById(95, screenWidth - sideMargin, 0);
                        setHeaderLabels(1, 2, -1);
                        return;
                    }
                    // When processInput returns false, resetInput is called and the tick ends.
                    if (!sudoku.processInput(keyLeft, keyRight, keyUp, keyDown, keyFire, keyZero, keyOne, keyTwo, keyThree, keyFour, keyFive, keySix, keySeven, keyEight, keyNine, keyHash, keyStar)) {
                        resetInput();
                        return;
                    }
                } else if (state == 0x27) {
                    // The selection stays in menuSelection for the state 0x26 setup; mode 8 marks
                    // sudoku scoring.
                    moveCursor();
                    if (keyOk || keyFire) {
                        resetInput();
                        pendingTransition = true;
                        gameMode = 8;
                        setState(0x26);
                    }
                    if (keyBack) {
                        resetInput();
                        menuSelection = 4;
                        setState(0x14);
                        return;
                    }
                } else if (state == 8) {
                    moveCursor();
                    if (keyOk || keyFire) {
                        resetInput();
                        // Main menu: game menu, options, the two text pages, and exit.
                        switch (menuSelection) {
                            case 0:
                                pendingTransition = true;
                                menuSelection = 0;
                                setState(0x14);
                                return;
                            case 1:
                                pendingTransition = true;
                                menuSelection = 0;
                                setState(10);
                                return;
                            case 2:
                                pendingTransition = true;
                                setState(0x15);
                                return;
                            case 3:
                                pendingTransition = true;
                                setState(0x0e);
                                return;
                            case 4:
                                exitGame();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                } else if (state == 0x14) {
                    moveCursor();
                    if (keyBack) {
                        menuSelection = 0;
                        setState(8);
                        return;
                    }
                    if (keyOk || keyFire) {
                        resetInput();
                        switch (menuSelection) {
                            // With no used slot a new test starts (0x17); otherwise the slot list
                            // (0x1c) opens.
                            case 0: {
                                categoryScores = new int[10];
                                int found = 0;
                                for (int i = 0; i < 3; i++) {
                                    if (loadValue(10 + i * 17) > 0) {
                                        found = 1;
                                        break;
                                    }
                                }
                                if (found == 0) {
                                    pendingTransition = true;
                                    setState(0x17);
                                    return;
                                }
                                pendingTransition = true;
                                setState(0x1c);
                                return;
                            }
                            // Item 1 opens the choice between modes 2 and 3. Items 2 to 5 lead to
                            // the player count (mode 4), the mode 5 categories with their intro,
                            // the sudoku menu, and the score tables (mode 7).
                            case 1:
                                gameMode = 1;
                                pendingTransition = true;
                                menuSelection = 0;
                                setState(0x16);
                                return;
                            case 2:
                                gameMode = 4;
                                pendingTransition = true;
                                menuSelection = 0;
                                setState(0x1f);
                                return;
                            case 3:
                                gameMode = 5;
                                pendingTransition = true;
                                introPending = true;
                                menuSelection = 0;
                                setState(0x19);
                                return;
                            case 4:
                                pendingTransition = true;
                                menuSelection = 0;
                                setState(0x27);
                                return;
                            case 5:
                                pendingTransition = true;
                                highlightRank = -1;
                                menuSelection = 0;
                                gameMode = 7;
                                setState(0x21);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                } else if (state == 0x16) {
                    moveCursor();
                    if (keyBack) {
                        menuSelection = 1;
                        setState(0x14);
                        return;
                    }
                    if (keyOk || keyFire) {
                        resetInput();
                        switch (menuSelection) {
                            case 0:
                                gameMode = 2;
                                menuSelection = 0;
                                setState(0x19);
                                return;
                            case 1:
                                gameMode = 3;
                                menuSelection = 0;
                                setState(0x19);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                } else if (state == 0x17) {
                    // Test intro pages 100 to 103. OK shows the page in full, then moves to the
                    // next text; back goes to the previous page, or from the first page to the
                    // game menu.
                    if (menuSelection == 100) {
                        if (keyBack) {
                            menuSelection = 0;
                            setState(0x14);
                            return;
                        }
                        if (keyOk || keyFire) {
                            resetInput();
                            if (revealedLines < bodyLines.length) {
                                revealedLines = bodyLines.length;
                                return;
                            }
                            bodyLines = wrapStringById(0x98, screenWidth - sideMargin, 16);
                            menuSelection = 101;
                            return;
                        }
                    } else if (menuSelection == 101) {
                        if (keyBack) {
                            resetInput();
                            bodyLines = wrapStringById(0x97, screenWidth - sideMargin, 16);
                            menuSelection = 100;
                            speechScroll = 0;
                        }
                        if (keyOk || keyFire) {
                            resetInput();
                            if (revealedLines < bodyLines.length) {
                                revealedLines = bodyLines.length;
                                return;
                            }
                            bodyLines = wrapStringById(0x99, screenWidth - sideMargin, 16);
                            menuSelection = 102;
                            speechScroll = 0;
                            return;
                        }
                    } else if (menuSelection == 102) {
                        if (keyBack) {
                            resetInput();
                            bodyLines = wrapStringById(0x98, screenWidth - sideMargin, 16);
                            menuSelection = 101;
                            speechScroll = 0;
                        }
                        if (keyOk || keyFire) {
                            resetInput();
                            if (revealedLines < bodyLines.length) {
                                revealedLines = bodyLines.length;
                                return;
                            }
                            bodyLines = wrapStringById(0x9a, screenWidth - sideMargin, 16);
                            menuSelection = 103;
                            speechScroll = 0;
                            return;
                        }
                    } else if (menuSelection == 103) {
                        if (keyBack) {
                            resetInput();
                            bodyLines = wrapStringById(0x99, screenWidth - sideMargin, 16);
                            menuSelection = 102;
                            speechScroll = 0;
                        }
                        if (keyOk || keyFire) {
                            resetInput();
                            if (revealedLines < bodyLines.length) {
                                revealedLines = bodyLines.length;
                                return;
                            }
                            // three distinct category pairs for the test
                            int pair1 = nextRandom(5);
                            // Pair p covers categories 2p and 2p+1, and a random bit picks one.
                            // Example: pairs 3, 0, 4 with bits 1, 0, 0 give categories 7, 0, 8.
                            // The first round uses slot1, and the result screen picks slot2 and
                            // slot3.
                            slot1 = (pair1 << 1) + nextRandom(2);
                            int pair2 = nextRandom(5);
                            while (pair2 == pair1) {
                                pair2 = nextRandom(5);
                            }
                            slot2 = (pair2 << 1) + nextRandom(2);
                            int pair3 = nextRandom(5);
                            while (pair3 == pair1 || pair3 == pair2) {
                                pair3 = nextRandom(5);
                            }
                            slot3 = (pair3 << 1) + nextRandom(2);
                            slotIndex = slot1;
                            roundsLeft = 3;
                            pendingTransition = true;
                            setState(13);
                            return;
                        }
                    }
                } else if (state == 0x1a) {
                    // Back replays the same category in modes 0, 2 and 5, skipping the intro.
                    if (keyBack) {
                        resetInput();
                        releaseSound();
                        if (gameMode == 2 || gameMode == 0 || gameMode == 5) {
                            returnToMenu = true;
                            pendingTransition = true;
                            setState(13);
                        }
                    }
                    if (keyOk || keyFire) {
                        resetInput();
                        releaseSound();
                        setHeaderLabels(-1, -1, -1);
                        // Modes 6 and 0 add the round to its category, capped at
                        // levelThresholds[6]; the test total grows only while scoreTier is 0.
                        if (gameMode == 6 || gameMode == 0) {
                            if (scoreTier == 0) {
                                totalScore += roundPoints;
                            }
                            categoryScores[slotIndex] += roundPoints;
                            if (categoryScores[slotIndex] > levelThresholds[6]) {
                                categoryScores[slotIndex] = levelThresholds[6];
                            }
                        }
                        // Mode 4: the next player gets the same category. After the last player,
                        // the next round moves to the next category (wrapping after 9), or to the
                        // final ranking when no rounds remain.
                        if (gameMode == 4) {
                            ++currentPlayer;
                            if (currentPlayer >= playerCount) {
                                currentPlayer = 0;
                                --roundsLeft;
                                ++slotIndex;
                                if (slotIndex >= 10) {
                                    slotIndex = 0;
                                }
                                if (roundsLeft <= 0) {
                                    state = 0x1e;
                                    setHeaderLabels(4, -1, -1);
                                    return;
                                }
                                menuHints = wrapStringById(0x8d + slotIndex, screenWidth - sideMargin, 16);
                                setupPuzzle(slotIndex);
                                state = 13;
                                animating = true;
                                animPhase = 0;
                                animFrame = 0;
                                return;
                            }
                            puzzle.setState(0);
                            lastCorrect = 0;
                            lastAttempts = 0;
                            state = 13;
                            animating = true;
                            animPhase = 0;
                            animFrame = 0;
                            return;
                        }
                        // When no rounds remain, the mode decides: name entry in mode 6, the
                        // category list in mode 0, or the table check in modes 2 and 5. In mode 3
                        // the second player then plays, and after that the final screen follows.
                        --roundsLeft;
                        if (roundsLeft <= 0) {
                            if (gameMode == 6) {
                                setState(12);
                                return;
                            }
                            if (gameMode == 0) {
                                setState(25);
                                return;
                            }
                            if (gameMode == 2) {
                                totalScore = puzzle.getPoints();
                                finishRound(totalScore);
                                return;
                            }
                            if (gameMode == 5) {
                                totalScore = puzzle.getPoints();
                                finishRound(totalScore);
                                return;
                            }
                            if (gameMode == 3 && currentPlayer >= playerCount - 1) {
                                setState(0x1e);
                                return;
                            }
                            ++currentPlayer;
                            puzzle.setState(0);
                            lastCorrect = 0;
                            lastAttempts = 0;
                            state = 13;
                            animating = true;
                            animPhase = 0;
                            animFrame = 0;
                            return;
                        }
                        // Otherwise the next category is random and differs from the last, except
                        // in the test, which takes slot2 and then slot3.
                        int next;
                        while ((next = nextRandom(10)) == slotIndex) {
                        }
                        slotIndex = next;
                        if (gameMode == 6) {
                            slotIndex = roundsLeft == 2 ? slot2 : slot3;
                        }
                        menuHints = wrapStringById(0x8d + slotIndex, screenWidth - sideMargin, 16);
                        setupPuzzle(slotIndex);
                        lastCorrect = 0;
                        lastAttempts = 0;
                        state = 13;
                        animating = true;
                        animPhase = 0;
                        animFrame = 0;
                        return;
                    }
                } else if (state == 0x1e) {
                    // On the final screen back plays again (modes 3 and 4), and OK returns to the
                    // menu the mode came from.
                    if (keyBack) {
                        resetInput();
                        pendingTransition = true;
                        if (gameMode == 3) {
                            setState(13);
                        }
                        if (gameMode == 4) {
                            setState(13);
                        }
                    }
                    if (keyOk) {
                        resetInput();
                        pendingTransition = true;
                        if (gameMode == 3) {
                            menuSelection = 1;
                            setState(0x16);
                        }
                        if (gameMode == 4) {
                            menuSelection = 2;
                            setState(0x14);
                            return;
                        }
                    }
                } else if (state == 0x1f) {
                    moveCursor();
                    if (keyBack) {
                        resetInput();
                        pendingTransition = true;
                        menuSelection = 2;
                        setState(20);
                        return;
                    }
                    if (keyOk || keyFire) {
                        resetInput();
                        pendingTransition = true;
                        // Player count from the menu: selection 0 means two players.
                        playerCount = menuSelection + 2;
                        setState(12);
                        return;
                    }
                } else if (state == 0x20) {
                    moveCursor();
                    if (keyBack) {
                        resetInput();
                        pendingTransition = true;
                        menuSelection = playerCount - 2;
                        setState(31);
                        return;
                    }
                    if (keyOk || keyFire) {
                        resetInput();
                        pendingTransition = true;
                        setState(13);
                        return;
                    }
                } else if (state == 0x18) {
                    // On narrow screens the detail list scrolls with up and down.
                    if (screenWidth < 176 && showDetails && bonusTier == 0) {
                        scrollMenuStep();
                    }
                    if (keyBack) {
                        resetInput();
                        // Back first leaves the details. Otherwise it saves the tier and category
                        // scores into the slot and opens the slot menu.
                        if (showDetails && screenWidth < 176) {
                            showDetails = false;
                            return;
                        }
                        pendingTransition = true;
                        menuSelection = 0;
                        saveValue(saveSlot + 10, scoreTier);
                        for (int i = 0; i < categoryScores.length; i++) {
                            saveValue(saveSlot + 17 + i, categoryScores[i]);
                        }
                        saveProgress();
                        setState(0x24);
                        return;
                    }
                    // OK first opens the details on narrow screens. A bonus text is shown in full
                    // and then dismissed by setting bonusTier to 0; otherwise the category list
                    // follows. When OK returns without a setState, pendingTransition stays set for
                    // the next one.
                    if (keyOk || keyFire) {
                        resetInput();
                        if (!showDetails && screenWidth < 176 && bonusTier == 0) {
                            showDetails = true;
                            return;
                        }
                        pendingTransition = true;
                        menuSelection = 0;
                        if (bonusTier > 0) {
                            if (revealedLines < menuHints.length) {
                                revealedLines = menuHints.length;
                                return;
                            }
                            bonusTier = 0;
                            return;
                        }
                        menuSelection = 0;
                        setState(0x19);
                        return;
                    }
                } else if (state == 0x19) {
                    // The cursor is frozen while mode 5's intro text is shown.
                    if (!introPending) {
                        moveCursor();
                    }
                    if (keyBack) {
                        resetInput();
                        pendingTransition = true;
                        if (gameMode == 0) {
                            setState(0x18);
                        }
                        if (gameMode == 2) {
                            menuSelection = 0;
                            setState(0x16);
                        }
                        if (gameMode == 3) {
                            menuSelection = 1;
                            setState(0x16);
                        }
                        if (gameMode == 5) {
                            menuSelection = 3;
                            setState(0x14);
                        }
                        return;
                    }
                    if (keyOk || keyFire) {
                        if (gameMode == 5 && introPending) {
                            if (keyOk || keyFire) {
                                resetInput();
                                if (revealedLines < bodyLines.length) {
                                    revealedLines = bodyLines.length;
                                    return;
                                }
                                introPending = false;
                            }
                            return;
                        }
                        // Starts one round of the selected category.
                        roundsLeft = 1;
                        slotIndex = menuSelection;
                        pendingTransition = true;
                        setState(13);
                        return;
                    }
                } else if (state == 0x21) {
                    moveCursor();
                    // Back from the mode 5 list returns to the full list at item 10; from the full
                    // list it goes to the game menu.
                    if (keyBack) {
                        pendingTransition = true;
                        if (gameMode == 5) {
                            gameMode = 7;
                            menuSelection = 10;
                            setState(0x21);
                            return;
                        }
                        menuSelection = 5;
                        setState(0x14);
                        return;
                    }
                    if (keyOk || keyFire) {
                        pendingTransition = true;
                        // Item 10 switches the list to the mode 5 tables and item 11 shows the
                        // sudoku table; any other item shows that category's table.
                        if (menuSelection == 10) {
                            menuSelection = 0;
                            gameMode = 5;
                            setState(0x21);
                            return;
                        }
                        if (menuSelection == 11) {
                            gameMode = 8;
                            setState(0x0b);
                            return;
                        }
                        if (gameMode != 5) {
                            gameMode = 7;
                        }
                        scoreCategory = menuSelection;
                        setState(0x0b);
                        return;
                    }
                } else if (state == 0x0a) {
                    moveCursor();
                    if (keyBack) {
                        pendingTransition = true;
                        menuSelection = 1;
                        setState(8);
                        return;
                    }
                    if (keyOk || keyFire) {
                        resetInput();
                        switch (menuSelection) {
                            case 0:
                                pendingTransition = true;
                                setState(6);
                                return;
                            case 1:
                                pendingTransition = true;
                                setState(2);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                } else if (state != 0x0e && state != 0x15) {
                    if (state == 0x1c) {
                        moveCursor();
                        if (keyBack) {
                            keyBack = false;
                            pendingTransition = true;
                            menuSelection = 0;
                            setState(0x14);
                            return;
                        }
                        if (keyOk || keyFire) {
                            resetInput();
                            // menuHintX maps the item to its slot base, where -1 is the new-test
                            // item.
                            if (menuHintX[menuSelection] == -1) {
                                pendingTransition = true;
                                setState(23);
                                return;
                            }
                            saveSlot = menuHintX[menuSelection];
                            pendingTransition = true;
                            setState(0x24);
                            return;
                        }
                    } else if (state == 0x24) {
                        moveCursor();
                        if (keyBack) {
                            keyBack = false;
                            pendingTransition = true;
                            menuSelection = 0;
                            setState(0x1c);
                            return;
                        }
                        // Slot menu: 0 continues unless the test is over 90 days old, 1 shows
                        // charts, and 2 asks about deleting. Both dialogs lead on OK to the slot
                        // list, or to the game menu when this was the only used slot.
                        if (keyOk || keyFire) {
                            resetInput();
                            int filled = 0;
                            for (int i = 0; i < 3; i++) {
                                if (loadValue(10 + i * 17) != 0) {
                                    filled++;
                                }
                            }
                            switch (menuSelection) {
                                case 0: {
                                    int today;
                                    // a saved test expires after 90 days
                                    if ((today = (int) (System.currentTimeMillis() / 86400000L)) > loadValue(saveSlot + 11) + 90) {
                                        state = 29;
                                        menuSelection = 0;
                                        okTarget = 28;
                                        if (filled == 1) {
                                            okTarget = 20;
                                        }
                                        cancelTarget = 36;
                                        bodyLines = wrapStringById(108, screenWidth - sideMargin, 0);
                                        showFooter = true;
                                        setHeaderLabels(4, 6, -1);
                                        return;
                                    }
                                    // Restores the tier, scores and name from the slot and shows
                                    // the summary.
                                    scoreTier = loadValue(saveSlot + 10);
                                    for (int i = 0; i < categoryScores.length; i++) {
                                        categoryScores[i] = loadValue(saveSlot + 17 + i);
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        nameBuffer.setCharAt(i, (char) loadValue(saveSlot + 12 + i));
                                    }
                                    bonusTier = 0;
                                    pendingTransition = true;
                                    setState(0x18);
                                    return;
                                }
                                case 1:
                                    scoreTier = loadValue(saveSlot + 10);
                                    for (int i = 0; i < categoryScores.length; i++) {
                                        categoryScores[i] = loadValue(saveSlot + 17 + i);
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        nameBuffer.setCharAt(i, (char) loadValue(saveSlot + 12 + i));
                                    }
                                    pendingTransition = true;
                                    setState(0x23);
                                    return;
                                case 2:
                                    state = 29;
                                    menuSelection = 0;
                                    okTarget = 28;
                                    if (filled == 1) {
                                        okTarget = 20;
                                    }
                                    cancelTarget = 36;
                                    bodyLines = wrapStringById(94, screenWidth - sideMargin, 0);
                                    showFooter = true;
                                    setHeaderLabels(1, 2, -1);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                    } else if (state == 0x23) {
                        // Chart pages. Back from any page returns to the slot menu. OK steps page
                        // 100 (each category against the current tier), 101 (against tier 7) and
                        // 102 (pairs averaged, five bars), then back to 100. Example for 102: pair
                        // scores 200 and 100 average 150, which at tier 3 (338) is 44%.
                        if (keyBack) {
                            menuSelection = 1;
                            pendingTransition = true;
                            setState(0x24);
                            return;
                        }
                        if (menuSelection == 100) {
                            if (keyBack) {
                                menuSelection = 1;
                                pendingTransition = true;
                                setState(0x24);
                                return;
                            }
                            if (keyOk || keyFire) {
                                resetInput();
                                bodyLines = new String[chartValues.length];
                                for (int i = 0; i < bodyLines.length; i++) {
                                    bodyLines[i] = getString(0x1e + i);
                                }
                                for (int i = 0; i < chartValues.length; i++) {
                                    chartValues[i] = (categoryScores[i] * 100) / levelThresholds[7];
                                    chartValues[i] = chartValues[i] > 100 ? 100 : chartValues[i];
                                }
                                chartYLabel = new StringBuffer().append(getRankText(7)).append(" %").toString();
                                chartXLabel = getString(0x4c);
                                legendScroll = screenWidth;
                                barsShown = 0;
                                resetInput();
                                menuSelection = 101;
                                return;
                            }
                        } else if (menuSelection == 101) {
                            if (keyBack) {
                                bodyLines = new String[chartValues.length];
                                for (int i = 0; i < bodyLines.length; i++) {
                                    bodyLines[i] = getString(0x1e + i);
                                }
                                for (int i = 0; i < chartValues.length; i++) {
                                    chartValues[i] = (categoryScores[i] * 100) / levelThresholds[scoreTier];
                                    chartValues[i] = chartValues[i] > 100 ? 100 : chartValues[i];
                                }
                                chartYLabel = new StringBuffer().append(getString(0x50)).append(" %").toString();
                                chartXLabel = getString(0x4c);
                                legendScroll = screenWidth;
                                barsShown = 0;
                                resetInput();
                                menuSelection = 100;
                                return;
                            }
                            if (keyOk || keyFire) {
                                resetInput();
                                chartValues = null;
                                chartValues = new int[5];
                                bodyLines = new String[chartValues.length];
                                for (int i = 0; i < bodyLines.length; i++) {
                                    bodyLines[i] = getString(0x6d + i);
                                }
                                for (int i = 0; i < chartValues.length; i++) {
                                    int pair = (categoryScores[i << 1] + categoryScores[(i << 1) + 1]) >> 1;
                                    chartValues[i] = (pair * 100) / levelThresholds[scoreTier];
                                    chartValues[i] = chartValues[i] > 100 ? 100 : chartValues[i];
                                }
                                chartYLabel = new StringBuffer().append(getString(0x50)).append(" %").toString();
                                chartXLabel = getString(0x85);
                                legendScroll = screenWidth;
                                barsShown = 0;
                                resetInput();
                                menuSelection = 102;
                                return;
                            }
                        } else if (menuSelection == 102) {
                            if (keyBack) {
                                chartValues = null;
                                chartValues = new int[10];
                                bodyLines = new String[chartValues.length];
                                for (int i = 0; i < bodyLines.length; i++) {
                                    bodyLines[i] = getString(0x1e + i);
                                }
                                for (int i = 0; i < chartValues.length; i++) {
                                    chartValues[i] = (categoryScores[i] * 100) / levelThresholds[7];
                                    chartValues[i] = chartValues[i] > 100 ? 100 : chartValues[i];
                                }
                                chartYLabel = new StringBuffer().append(getRankText(7)).append(" %").toString();
                                chartXLabel = getString(0x4c);
                                legendScroll = screenWidth;
                                barsShown = 0;
                                resetInput();
                                menuSelection = 101;
                                return;
                            }
                            if (keyOk || keyFire) {
                                resetInput();
                                chartValues = null;
                                chartValues = new int[10];
                                bodyLines = new String[chartValues.length];
                                for (int i = 0; i < bodyLines.length; i++) {
                                    bodyLines[i] = getString(0x1e + i);
                                }
                                for (int i = 0; i < chartValues.length; i++) {
                                    chartValues[i] = (categoryScores[i] * 100) / levelThresholds[scoreTier];
                                    chartValues[i] = chartValues[i] > 100 ? 100 : chartValues[i];
                                }
                                chartYLabel = new StringBuffer().append(getString(0x50)).append(" %").toString();
                                chartXLabel = getString(0x4c);
                                legendScroll = screenWidth;
                                barsShown = 0;
                                resetInput();
                                menuSelection = 100;
                                return;
                            }
                        }
                    } else if (state == 0x1d) {
                        // Dialog back: targets 25 and 39 are rebuilt with setState; any other
                        // target resumes as it was. A resumed puzzle skips its current question
                        // and resyncs lastAttempts so no flash starts; a resumed sudoku gets its
                        // labels back.
                        if (keyBack) {
                            resetInput();
                            if (cancelTarget != 25 && cancelTarget != 39) {
                                if (cancelTarget == 13) {
                                    setHeaderLabels(introPending ? 4 : -1, 6, -1);
                                    lastCorrect = 0;
                                    puzzle.nextQuestion();
                                    lastAttempts = puzzle.roundCount;
                                    if (gameMode == 4) {
                                        leftLabel = playerNames[currentPlayer];
                                    }
                                }
                                if (cancelTarget == 0x26) {
                                    setHeaderLabels(45, 6, -1);
                                }
                                state = cancelTarget;
                                return;
                            }
                            pendingTransition = true;
                            setState(cancelTarget);
                            return;
                        }
                        // Dialog OK by target: 12 opens name entry; 28 and 20 clear the slot's
                        // tier, which marks it empty, and open the slot list or game menu. 13
                        // quits a round to the mode's menu, 38 quits sudoku to the game menu, and
                        // 39 starts the next sudoku level.
                        if (keyOk) {
                            resetInput();
                            if (okTarget == 12) {
                                pendingTransition = true;
                                setState(12);
                            }
                            if (okTarget == 28 || okTarget == 20) {
                                pendingTransition = true;
                                saveValue(saveSlot + 10, 0);
                                saveProgress();
                                setState(okTarget);
                            }
                            if (okTarget == 13) {
                                pendingTransition = true;
                                if (gameMode == 6) {
                                    setState(23);
                                }
                                if (gameMode == 0) {
                                    setState(25);
                                }
                                if (gameMode == 2) {
                                    setState(25);
                                }
                                if (gameMode == 5) {
                                    setState(25);
                                }
                                if (gameMode == 3) {
                                    setState(25);
                                }
                                if (gameMode == 4) {
                                    menuSelection = 2;
                                    setState(0x14);
                                }
                            }
                            if (okTarget == 0x26) {
                                pendingTransition = true;
                                menuSelection = 4;
                                setState(0x14);
                            }
                            if (okTarget == 0x27) {
                                sudoku.newGame(sudoku.level + 1, sudoku.difficulty);
                                setHeaderLabels(45, 6, -1);
                                state = cancelTarget;
                            }
                        }
                    }
                } else if (keyBack) {
                    pendingTransition = true;
                    menuSelection = state == 0x15 ? 2 : 3;
                    setState(8);
                    return;
                }
            }
        }
    }

    /**
     * Draws the current state. Some branches also advance animations (countdown, result flash,
     * logo slide) or read up and down keys for scrolling, so they expect one call per frame. One
     * chain covers game, splash and menu states and a second the other screens, and the footer
     * comes last.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (state == 13) {
            // The puzzle stays hidden while the result flash runs, unless the intro is shown.
            if (animPhase <= 0 || introPending) {
                puzzle.paint(graphics);
            }
            if (introPending) {
                drawMenu(graphics, menuHints, 0, 0, 1);
            } else if (animating) {
                // countdown before the round starts
                int x = screenWidth - stepWidths[animFrame] >> 1;
                int y = screenHeight - optionHighlight.getHeight() >> 1;
                // Each countdown frame shows for 9 paints, and after 21 the strip advances one
                // frame. When the offset reaches the strip width, the countdown ends, any sound is
                // released, and the round's labels appear.
                ++animPhase;
                if (animPhase < 10) {
                    graphics.setClip(x, y, stepWidths[animFrame], optionHighlight.getHeight());
                    graphics.drawImage(optionHighlight, x - animOffset, y, Graphics.TOP | Graphics.LEFT);
                }
                if (animPhase > 20) {
                    animOffset += stepWidths[animFrame];
                    ++animFrame;
                    if (animOffset >= optionHighlight.getWidth()) {
                        animating = false;
                        animOffset = 0;
                        releaseSound();
                        if (gameMode == 4) {
                            setHeaderLabels(98, 6, -1);
                            leftLabel = playerNames[currentPlayer];
                        } else {
                            setHeaderLabels(-1, 6, -1);
                        }
                    }
                    animPhase = 0;
                }
                byte lh = lineHeight;
                int textY = y - (lh << 1);
                // String 102 sits above the countdown, with the current player above it in modes 3
                // and 4.
                drawTextPlain(graphics, getString(102), (screenWidth - measureText(getString(102), 1)) >> 1, textY, 1, 0, 0, 0);
                if (gameMode == 3) {
                    textY -= (lh << 1);
                    String s = new StringBuffer().append(getString(98)).append(" ").append(Integer.toString(currentPlayer + 1)).toString();
                    drawTextPlain(graphics, s, (screenWidth - measureText(s, 1)) >> 1, textY, 1, 0, 0, 0);
                }
                if (gameMode == 4) {
                    drawTextPlain(graphics, playerNames[currentPlayer], (screenWidth - measureText(playerNames[currentPlayer], 1)) >> 1, textY - (lh << 1), 1, 0, 0, 0);
                }
            } else if (animPhase > 0) {
                // Result flash: OKBAD's half chosen by animFrame shows for 16 paints; without the
                // image the flash ends at once.
                if (optionBackground != null) {
                    graphics.setClip(slideX, slideY, optionBackground.getHeight(), slideStep);
                    graphics.drawImage(optionBackground, slideX, slideY - animFrame, Graphics.TOP | Graphics.LEFT);
                } else {
                    animPhase += 16;
                }
                ++animPhase;
                animPhase = animPhase > 16 ? 0 : animPhase;
            }
        } else if (state == 1) {
            // Loading bar: (loadStep + 1) twelfths of the width. Example: step 5 fills half.
            graphics.setColor(0xcb0228);
            int width = loadStep + 1;
            if (width > 12) {
                width = 12;
            }
            graphics.fillRect(0, screenHeight - 5, screenWidth * width / 12, 3);
        } else if (state == 2) {
            drawHeader(graphics, stringNames[(menuSelection << 2) + 1]);
            drawMenuItems(graphics);
        } else if (state == 3) {
            graphics.setColor(0xcccccc);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The logo moves down 8 pixels per paint and stops at the vertical centre.
            graphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, slideY, Graphics.TOP | Graphics.LEFT);
            slideY += 8;
            if (slideY > ((screenHeight - titleImage.getHeight()) >> 1)) {
                slideY = (screenHeight - titleImage.getHeight()) >> 1;
            }
        } else if (state == 4) {
            graphics.setColor(0xe6e6e6);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (optionBackground != null) {
                graphics.drawImage(optionBackground, screenWidth - optionBackground.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
                // Header text string 0x3d, placed by its own alignment byte.
                drawStringById(graphics, 0x3d, 0, optionBackground.getHeight() - lineHeight >> 1, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int y = (screenHeight - titleImage.getHeight()) >> 1;
            graphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, y, Graphics.TOP | Graphics.LEFT);
            int lineY = y + (titleImage.getHeight() + lineHeight);
            for (int i = 0; i < bodyLines.length; i++) {
                String s = bodyLines[i];
                drawTextPlain(graphics, s, (screenWidth - measureText(s, 1)) >> 1, lineY, 1, 8, 1, 0);
                lineY += lineHeight + 2;
            }
        } else if (state == 6) {
            drawHeader(graphics, getString(15));
            drawMenuItems(graphics);
        } else if (state == 5) {
            graphics.setColor(0xe6e6e6);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(optionBackground, screenWidth - optionBackground.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            drawStringById(graphics, 0x3d, 0, optionBackground.getHeight() - lineHeight >> 1, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int y = (screenHeight - titleImage.getHeight()) >> 1;
            graphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, y, Graphics.TOP | Graphics.LEFT);
            int lineY = y + (titleImage.getHeight() + lineHeight);
            for (int i = 0; i < bodyLines.length; i++) {
                String s = bodyLines[i];
                drawTextPlain(graphics, s, (screenWidth - measureText(s, 1)) >> 1, lineY, 1, 8, 1, 0);
                lineY += lineHeight + 2;
            }
            // The box shakes by up to slideFriction pixels in phases 0 and 3. scoreBox shows the
            // frame at animFrame, and in phases 2 and 3 the HDOWN strip runs at the box's bottom
            // edge.
            int ballY = slideY + ((animPhase != 0 && animPhase != 3) ? 0 : nextRandom(slideFriction));
            graphics.setClip(slideX, ballY, scoreBox.getWidth(), scoreBoxHalf);
            graphics.drawImage(scoreBox, slideX, ballY - animFrame, Graphics.TOP | Graphics.LEFT);
            if (animPhase == 2 || animPhase == 3) {
                int stripY = ballY + (scoreBoxHalf - slideStep);
                int stripX = (scoreBox.getWidth() - optionHighlight.getWidth()) >> 1;
                graphics.setClip(slideX + stripX, stripY, optionHighlight.getWidth(), slideStep);
                graphics.drawImage(optionHighlight, slideX + stripX, stripY - animY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (state == 0x22) {
            drawHeader(graphics, getString(61));
            drawMenu(graphics, bodyLines, 0, 0, 1);
        } else if (state == 0x27) {
            drawHeader(graphics, getString(136));
            drawMenuItems(graphics);
        } else if (state == 0x26) {
            if (introPending) {
                drawHeader(graphics, getString(136));
                drawMenu(graphics, menuHints, 0, 0, 1);
            } else {
                sudoku.paint(graphics);
                // When solved, string 99 sits on a grey band and alternates between the two
                // styles.
                if (sudoku.done) {
                    String s = getString(99);
                    int x = (screenWidth - measureText(s, 1)) >> 1;
                    int y = screenHeight - lineHeight >> 1;
                    int style;
                    if ((frameCounter & 7) < 3) {
                        style = 16;
                    } else {
                        style = 20;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0x666666);
                    graphics.fillRect(0, y - 2, screenWidth, 4 + lineHeight);
                    drawTextPlain(graphics, s, x, y, 1, style, 0, 0);
                }
            }
        } else if (state == 8) {
            drawHeader(graphics, getString(62));
            drawMenuItems(graphics);
        } else if (state == 0x14) {
            drawHeader(graphics, getString(63));
            drawMenuItems(graphics);
        } else if (state == 0x16) {
            drawHeader(graphics, getString(66));
            drawMenuItems(graphics);
        } else if (state != 0x1c && state != 0x24) {
            if (state == 0x19) {
                // Mode 5 shows its intro text before the list.
                if (gameMode == 5 && introPending) {
                    drawHeader(graphics, getString(60));
                    drawMenu(graphics, bodyLines, 0, 0, 1);
                } else {
                    // The header names the pair of the selected category (0x6d + selection / 2).
                    drawHeader(graphics, getString(0x6d + (menuSelection >> 1)));
                    drawMenuItems(graphics);
                }
            }
        } else {
            // Reached by the slot list and slot menu (0x1c, 0x24).
            drawHeader(graphics, getString(0x61));
            drawMenuItems(graphics);
        }
        // Second chain, for screens not drawn above.
        if (state == 0x21) {
            drawHeader(graphics, getString(12));
            drawMenuItems(graphics);
        } else if (state == 0x1f) {
            drawHeader(graphics, getString(100));
            drawMenuItems(graphics);
        } else if (state == 0x20) {
            drawHeader(graphics, getString(101));
            drawMenuItems(graphics);
        } else if (state == 0x17) {
            drawHeader(graphics, getString(71));
            drawMenu(graphics, bodyLines, 5, 0, 0);
        } else if (state != 0x0e && state != 0x15) {
            // Dialog: lines centred under the lower frame of scoreBox, scrolling when taller than
            // the space between header, box and footer.
            if (state == 0x1d) {
                drawHeader(graphics, " ");
                int rowH = lineHeight + 3;
                int total = bodyLines.length;
                int tallyY = total * rowH - 3;
                int avail = screenHeight - (scoreBox != null ? scoreBoxHalf : 0) - (bottomBar != null ? bottomBar.getHeight() : 0)
                        - (titleImage != null ? titleImage.getHeight() : 0) - rowH;
                int startY;
                if (tallyY > avail) {
                    // The block of rows is centred vertically with the box frame above it; when
                    // the rows do not fit, only those that do are counted.
                    startY = screenHeight - ((avail / rowH) * rowH) - rowH - (scoreBox != null ? scoreBoxHalf : 0) >> 1;
                } else {
                    startY = screenHeight - tallyY - rowH - (scoreBox != null ? scoreBoxHalf : 0) >> 1;
                }
                if (scoreBox != null) {
                    graphics.setClip(screenWidth - scoreBox.getWidth() >> 1, startY, scoreBox.getWidth(), scoreBoxHalf);
                    graphics.drawImage(scoreBox, screenWidth - scoreBox.getWidth() >> 1, startY - scoreBoxHalf, Graphics.TOP | Graphics.LEFT);
                    startY += scoreBoxHalf;
                }
                int lineY = startY + (rowH >> 1);
                int first;
                if (tallyY > avail) {
                    if (keyUp) {
                        speechScroll--;
                        if (speechScroll < 0) {
                            speechScroll = 0;
                        }
                    }
                    int visible = avail / rowH;
                    if (keyDown) {
                        speechScroll++;
                        if (speechScroll >= bodyLines.length - visible) {
                            speechScroll = bodyLines.length - visible;
                        }
                    }
                    total = visible + speechScroll;
                    first = speechScroll;
                } else {
                    first = 0;
                    speechScroll = 0;
                }
                if (speechScroll > 0) {
                    drawTextPlain(graphics, "{", 0, lineY - lineHeight - 1, -1, 0, 1, screenWidth - measureText("{", -1));
                }
                while (first < total) {
                    drawTextPlain(graphics, bodyLines[first], 0, lineY, -1, 0, 1, screenWidth - measureText(bodyLines[first], -1));
                    lineY += rowH;
                    first++;
                }
                if (first != bodyLines.length) {
                    drawTextPlain(graphics, "}", 0, lineY, -1, 0, 1, screenWidth - measureText("}", -1));
                }
            } else if (state == 0x0b) {
                if (gameMode == 5) {
                    drawHeader(graphics, getString(60));
                } else if (gameMode == 8) {
                    drawHeader(graphics, getString(136));
                } else {
                    drawHeader(graphics, getString(0x1e + scoreCategory));
                }
                int category = gameMode == 5 ? scoreCategory + 10 : scoreCategory;
                int table = gameMode == 8 ? 20 : category;
                int barHeight = 0;
                // Score table: ranks from speechScroll to 5, each with number, name (blinking when
                // highlighted) and score, until the bottom margin. Up and down scroll here and
                // clear their key flags.
                int topY = titleImage != null ? titleImage.getHeight() + 5 : 12;
                if (scoreBox != null) {
                    if (screenHeight >= 160) {
                        barHeight = bottomBar != null ? bottomBar.getHeight() : 0;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(scoreBox, screenWidth - scoreBox.getWidth() >> 1, screenHeight - scoreBox.getHeight() - 5 - barHeight, Graphics.TOP | Graphics.LEFT);
                }
                int rowH = 1 + lineHeight;
                int bottomY = screenHeight - 14;
                int tableWidth = screenWidth - 6;
                graphics.setClip(0, 11, screenWidth, screenHeight);
                graphics.setColor(0);
                int marginX = screenWidth - tableWidth >> 1;
                String s = getString(6);
                drawTextPlain(graphics, s, screenWidth - 3 - measureText(s, 1), screenHeight - lineHeight - 3, 1, 0x10, 0, 0);
                if (speechScroll > 0) {
                    if (keyUp) {
                        keyUp = false;
                        speechScroll--;
                    }
                    drawTextPlain(graphics, "{", 0, topY, 0, 0x14, 1, screenWidth - measureText("{", 0));
                }
                int rowY = topY + rowH;
                marginX += 4;
                // The first paint after entering with a highlighted rank scrolls back by the rows
                // that fit. Example: rank 4 with three fitting rows starts the list at rank index
                // 1.
                if (speechScroll > 0 && scrollToSelection) {
                    scrollToSelection = false;
                    int rows = (bottomY - rowY) / rowH;
                    speechScroll -= rows;
                    if (speechScroll < 0) {
                        speechScroll = 0;
                    }
                }
                int rank = speechScroll;
                while (rank < 5) {
                    String number = new StringBuffer().append(Integer.toString(rank + 1)).append(".").toString();
                    drawTextPlain(graphics, number, marginX + 10 - measureText(number, 1), rowY, 1, 0x10, 0, 0);
                    if (highlightRank == rank) {
                        if ((frameCounter & 7) < 3) {
                            drawTextPlain(graphics, getName(rank, table), marginX + 12, rowY, 1, 0x14, 0, 0);
                        }
                    } else {
                        drawTextPlain(graphics, getName(rank, table), marginX + 12, rowY, 1, 0x10, 0, 0);
                    }
                    String value = Integer.toString(getScore(rank, table));
                    if (gameMode == 8) {
                        // sudoku times are stored as 9999 minus the seconds taken
                        int taken = 9999 - getScore(rank, table);
                        // Example: a stored 9399 means 600 seconds, shown as 00:10:00.
                        int hours = taken / 3600;
                        int minutes = (taken - hours * 60 * 60) / 60;
                        int seconds = taken - hours * 60 * 60 - minutes * 60;
                        String time = hours < 10 ? new StringBuffer().append("0").append(Integer.toString(hours)).toString()
                                : Integer.toString(hours);
                        time = new StringBuffer().append(time).append(":")
                                .append(minutes < 10
                                ? new StringBuffer().append("0").append(Integer.toString(minutes)).toString()
                                : Integer.toString(minutes)).toString();
                        value = new StringBuffer().append(time).append(":")
                                .append(seconds < 10
                                ? new StringBuffer().append("0").append(Integer.toString(seconds)).toString()
                                : Integer.toString(seconds)).toString();
                    }
                    drawTextPlain(graphics, value, screenWidth - marginX - measureText(value, 1), rowY, 1, 0x14, 0, 0);
                    rowY += rowH;
                    if (rowY >= bottomY) {
                        break;
                    }
                    rank++;
                }
                // While ranks remain below the last drawn row, down scrolls and the "}" marker
                // shows.
                if (++rank < 5) {
                    if (keyDown) {
                        keyDown = false;
                        speechScroll++;
                    }
                    drawTextPlain(graphics, "}", 0, rowY, 0, 0x14, 1, screenWidth - measureText("}", 0));
                }
            } else if (state == 0x25) {
                drawHeader(graphics, getString(134));
                int rowH = lineHeight + 3;
                int total = bodyLines.length;
                int tallyY = total * rowH - 3;
                int avail = screenHeight - (scoreBox != null ? scoreBoxHalf : 0) - (bottomBar != null ? bottomBar.getHeight() : 0)
                        - (titleImage != null ? titleImage.getHeight() : 0) - rowH;
                int startY;
                if (tallyY > avail) {
                    startY = screenHeight - ((avail / rowH) * rowH) - rowH - (scoreBox != null ? scoreBoxHalf : 0) >> 1;
                } else {
                    startY = screenHeight - tallyY - rowH - (scoreBox != null ? scoreBoxHalf : 0) >> 1;
                }
                if (scoreBox != null) {
                    graphics.setClip(screenWidth - scoreBox.getWidth() >> 1, startY, scoreBox.getWidth(), scoreBoxHalf);
                    graphics.drawImage(scoreBox, screenWidth - scoreBox.getWidth() >> 1, startY - scoreBoxHalf, Graphics.TOP | Graphics.LEFT);
                    startY += scoreBoxHalf;
                }
                int lineY = startY + (rowH >> 1);
                int first;
                if (tallyY > avail) {
                    if (keyUp) {
                        speechScroll--;
                        if (speechScroll < 0) {
                            speechScroll = 0;
                        }
                    }
                    int visible = avail / rowH;
                    if (keyDown) {
                        speechScroll++;
                        if (speechScroll >= bodyLines.length - visible) {
                            speechScroll = bodyLines.length - visible;
                        }
                    }
                    total = visible + speechScroll;
                    first = speechScroll;
                } else {
                    first = 0;
                    speechScroll = 0;
                }
                if (speechScroll > 0) {
                    drawTextPlain(graphics, "{", 0, lineY - lineHeight - 1, -1, 0, 1, screenWidth - measureText("{", -1));
                }
                while (first < total) {
                    drawTextPlain(graphics, bodyLines[first], 0, lineY, -1, 0, 1, screenWidth - measureText(bodyLines[first], -1));
                    lineY += rowH;
                    first++;
                }
                if (first != bodyLines.length) {
                    drawTextPlain(graphics, "}", 0, lineY, -1, 0, 1, screenWidth - measureText("}", -1));
                }
            } else if (state == 12) {
                drawHeader(graphics, getString(20));
                // Name entry: the name sits about 30/65 down the screen, below the W image when
                // loaded, and never above 20.
                int nameY = 30 * screenHeight / 65;
                if (scoreBox != null) {
                    int boxBottom = nameY + (scoreBox.getHeight() >> 1);
                    int boxY = boxBottom - scoreBox.getHeight() - (lineHeight >> 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(scoreBox, screenWidth - scoreBox.getWidth() >> 1, boxY, Graphics.TOP | Graphics.LEFT);
                    nameY = boxBottom + lineHeight;
                }
                if (nameY < 20) {
                    nameY = 20;
                }
                if (gameMode == 4) {
                    String s = new StringBuffer().append(getString(98)).append(" ").append(Integer.toString(currentPlayer + 1)).toString();
                    drawTextPlain(graphics, s, screenWidth - measureText(s, 1) >> 1, nameY - (lineHeight >> 1), 1, 0x14, 0, 0);
                    nameY += lineHeight + 3;
                }
                // Positions carry 8 fractional bits: the first is at 20 pixels and the rest spread
                // over screenWidth - 40. Example: width 176 gives 20, 54, 88, 122, 156.
                int charX = 5120;
                int nameWidth = screenWidth - 40;
                int charStep = (nameWidth << 8) / 4;
                for (int i = 0; i < 5; i++) {
                    char ch = nameBuffer.charAt(i);
                    int px = charX >> 8;
                    // The cursor position gets markers above and below and blinks; a space shows
                    // as a short 7-pixel line.
                    if (i == speechScroll) {
                        drawTextPlain(graphics, "{", px - (measureText("{", 0) >> 1), nameY - 6, 0, 0x10, 0, 0);
                        drawTextPlain(graphics, "}", px - (measureText("}", 0) >> 1), nameY + 8, 0, 0x10, 0, 0);
                        if ((frameCounter & 7) < 3) {
                            px = -1;
                        }
                    }
                    if (px != -1) {
                        if (ch == ' ') {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0xffff00);
                            graphics.fillRect((px - 4) + 1, ((nameY + lineHeight) - 2) + 1, 7, 1);
                        } else {
                            String s = new StringBuffer().append("").append(ch).toString();
                            drawTextPlain(graphics, s, px - (measureText(s, 0) >> 1), nameY, 1, 0x10, 0, 0);
                        }
                    }
                    charX += charStep;
                }
            } else if (state == 0x1b) {
                // Number entry: the prompt scrolls like other text pages, and the typed number
                // blinks beside string 75 below it.
                drawHeader(graphics, getString(72));
                int rowH = lineHeight + 3;
                int total = bodyLines.length;
                int tallyY = total * rowH - 3;
                int avail = screenHeight - (bottomBar != null ? bottomBar.getHeight() : 0) - (titleImage != null ? titleImage.getHeight() : 0)
                        - ((lineHeight + 2) << 2);
                int startY = lineHeight + (titleImage != null ? titleImage.getHeight() : 0);
                int first;
                if (tallyY > avail) {
                    if (keyUp) {
                        speechScroll--;
                        if (speechScroll < 0) {
                            speechScroll = 0;
                        }
                    }
                    int visible = avail / rowH;
                    if (keyDown) {
                        speechScroll++;
                        if (speechScroll >= bodyLines.length - visible) {
                            speechScroll = bodyLines.length - visible;
                        }
                    }
                    total = visible + speechScroll;
                    first = speechScroll;
                } else {
                    first = 0;
                    speechScroll = 0;
                    startY = screenHeight - tallyY >> 1;
                }
                if (speechScroll > 0) {
                    drawTextPlain(graphics, "{", 0, startY - lineHeight - 1, 0, 0x10, 1, screenWidth - measureText("{", 0));
                }
                while (first < total) {
                    drawTextPlain(graphics, bodyLines[first], 0, startY, 1, 0x10, 1, screenWidth - measureText(bodyLines[first], 1));
                    startY += rowH;
                    first++;
                }
                if (first != bodyLines.length) {
                    drawTextPlain(graphics, "}", 0, startY, 0, 0x10, 1, screenWidth - measureText("}", 0));
                }
                if ((frameCounter & 7) < 3) {
                    drawTextPlain(graphics, getString(75), measureText("000", 0), startY + lineHeight, 1, 0x10, 1, screenWidth - measureText(getString(75), 0) >> 1);
                } else {
                    drawTextPlain(graphics, Integer.toString(minutesPerDay), 0, startY + lineHeight, 1, 0x14, 1, screenWidth - measureText(getString(75), 0) >> 1);
                    drawTextPlain(graphics, getString(75), measureText("000", 0), startY + lineHeight, 1, 0x10, 1, screenWidth - measureText(getString(75), 0) >> 1);
                }
            } else if (state == 10) {
                drawHeader(graphics, getString(14));
                drawMenuItems(graphics);
            } else if (state != 7) {
                if (state == 0x1a) {
                    puzzle.paint(graphics);
                    // Result screen: the columns fit the widest label plus "999". scoreBox shows
                    // its first frame for 5 points or more and its second for fewer.
                    int margin = screenWidth - measureText(new StringBuffer().append(getString(78)).append(":  ").toString(), 1) - measureText("999", 1) >> 1;
                    int columnX = margin <= 0 ? 2 : margin;
                    int rowH = lineHeight + 2;
                    int y = screenHeight - (rowH * 5) - (scoreBox != null ? scoreBoxHalf : 0) >> 1;
                    if (gameMode != 4 && scoreBox != null) {
                        graphics.setClip(screenWidth - scoreBox.getWidth() >> 1, y, scoreBox.getWidth(), scoreBoxHalf);
                        graphics.drawImage(scoreBox, screenWidth - scoreBox.getWidth() >> 1, y - (roundPoints < 5 ? scoreBoxHalf : 0), Graphics.TOP | Graphics.LEFT);
                        y += scoreBoxHalf;
                    }
                    if (gameMode == 3) {
                        y += rowH >> 1;
                        String s = new StringBuffer().append(getString(98)).append(" ").append(Integer.toString(currentPlayer + 1)).toString();
                        drawTextPlain(graphics, s, screenWidth - measureText(s, 1) >> 1, y, 1, 0x14, 0, 0);
                    }
                    if (gameMode == 4) {
                        // Mode 4: names the next player, or after the last player lists everyone's
                        // score.
                        if (currentPlayer + 1 < playerCount) {
                            if ((frameCounter & 7) > 3) {
                                String s = new StringBuffer().append(playerNames[currentPlayer + 1]).append(", ").append(getString(104)).toString();
                                int textY = screenHeight - lineHeight >> 1;
                                drawTextPlain(graphics, s, screenWidth - measureText(s, 1) >> 1, textY, 1, 0x14, 0, 0);
                            }
                        } else {
                            int total = playerCount;
                            int tallyY = total * rowH - 3;
                            int avail = screenHeight - (scoreBox != null ? scoreBoxHalf : 0) - (bottomBar != null ? bottomBar.getHeight() : 0)
                                    - (titleImage != null ? titleImage.getHeight() : 0) - (rowH << 1);
                            int lineY;
                            if (tallyY > avail) {
                                lineY = screenHeight - ((avail / rowH) * rowH) - (rowH << 1) - (scoreBox != null ? scoreBoxHalf : 0) >> 1;
                            } else {
                                lineY = screenHeight - tallyY - (rowH << 1) - (scoreBox != null ? scoreBoxHalf : 0) >> 1;
                            }
                            if (scoreBox != null) {
                                graphics.setClip(screenWidth - scoreBox.getWidth() >> 1, lineY, scoreBox.getWidth(), scoreBoxHalf);
                                graphics.drawImage(scoreBox, screenWidth - scoreBox.getWidth() >> 1, lineY, Graphics.TOP | Graphics.LEFT);
                                lineY += scoreBoxHalf + rowH;
                            }
                            int first;
                            if (tallyY > avail) {
                                if (keyUp) {
                                    speechScroll--;
                                    if (speechScroll < 0) {
                                        speechScroll = 0;
                                    }
                                }
                                int visible = avail / rowH;
                                if (keyDown) {
                                    speechScroll++;
                                    if (speechScroll >= playerCount - visible) {
                                        speechScroll = playerCount - visible;
                                    }
                                }
                                total = visible + speechScroll;
                                first = speechScroll;
                            } else {
                                first = 0;
                                speechScroll = 0;
                            }
                            if (speechScroll > 0) {
                                drawTextPlain(graphics, "{", 0, lineY - lineHeight - 1, 0, 0x10, 1, screenWidth - measureText("{", 0));
                            }
                            while (first < total) {
                                drawTextPlain(graphics, playerNames[first], columnX, lineY, 1, 0x10, 1, 0);
                                String s = Integer.toString(playerScores[first]);
                                drawTextPlain(graphics, s, -columnX, lineY, 1, 0x14, 2, screenWidth - measureText(s, 1));
                                lineY += rowH;
                                first++;
                            }
                            if (first != playerNames.length) {
                                drawTextPlain(graphics, "}", 0, lineY, 0, 0x10, 1, screenWidth - measureText("}", 0));
                            }
                        }
                    } else {
                        // Other modes: round count, round count minus score, score, and points,
                        // with the numbers right-aligned.
                        int questionsY = y + rowH;
                        drawTextPlain(graphics, new StringBuffer().append(getString(77)).append(": ").toString(), columnX, questionsY, 1, 8, 0, 0);
                        String questions = Integer.toString(puzzle.roundCount);
                        drawTextPlain(graphics, questions, -columnX, questionsY, 1, 8, 2, screenWidth - measureText(questions, 1));
                        int wrongY = questionsY + rowH;
                        drawTextPlain(graphics, new StringBuffer().append(getString(78)).append(": ").toString(), columnX, wrongY, 1, 8, 0, 0);
                        String wrong = Integer.toString(puzzle.roundCount - puzzle.score);
                        drawTextPlain(graphics, wrong, -columnX, wrongY, 1, 8, 2, screenWidth - measureText(wrong, 1));
                        int rightY = wrongY + rowH;
                        drawTextPlain(graphics, new StringBuffer().append(getString(79)).append(": ").toString(), columnX, rightY, 1, 8, 0, 0);
                        String right = Integer.toString(puzzle.score);
                        drawTextPlain(graphics, right, -columnX, rightY, 1, 8, 2, screenWidth - measureText(right, 1));
                        int pointsY = rightY + rowH;
                        drawTextPlain(graphics, new StringBuffer().append(getString(80)).append(": ").toString(), columnX, pointsY, 1, 8, 0, 0);
                        String points = Integer.toString(puzzle.getPoints());
                        drawTextPlain(graphics, points, -columnX, pointsY, 1, 8, 2, screenWidth - measureText(points, 1));
                    }
                } else if (state == 0x1e) {
                    if (gameMode == 4) {
                        puzzle.paint(graphics);
                        int rowH = lineHeight + 2;
                        int total = playerCount;
                        int tallyY = total * rowH - 3;
                        int avail = screenHeight - (scoreBox != null ? scoreBoxHalf : 0) - (bottomBar != null ? bottomBar.getHeight() : 0)
                                - (titleImage != null ? titleImage.getHeight() : 0) - (rowH << 2);
                        int startY;
                        if (tallyY > avail) {
                            startY = screenHeight - ((avail / rowH) * rowH) - (rowH << 2) - (scoreBox != null ? scoreBoxHalf : 0) >> 1;
                        } else {
                            startY = screenHeight - tallyY - (rowH << 2) - (scoreBox != null ? scoreBoxHalf : 0) >> 1;
                        }
                        if (scoreBox != null) {
                            graphics.setClip(screenWidth - scoreBox.getWidth() >> 1, startY, scoreBox.getWidth(), scoreBoxHalf);
                            graphics.drawImage(scoreBox, screenWidth - scoreBox.getWidth() >> 1, startY, Graphics.TOP | Graphics.LEFT);
                            startY += scoreBoxHalf + (rowH >> 1);
                        }
                        // Mode 4 final: string 107 when all tied, else the winner's name with
                        // string 99.
                        if ((frameCounter & 7) > 3) {
                            String s;
                            if (digitValue < 0) {
                                s = getString(107);
                            } else {
                                s = new StringBuffer().append(playerNames[digitValue]).append(" ").append(getString(99)).toString();
                            }
                            drawTextPlain(graphics, s, screenWidth - measureText(s, -1) >> 1, startY, -1, 4, 0, 0);
                        }
                        int lineY = startY + (rowH << 1);
                        int first;
                        if (tallyY > avail) {
                            if (keyUp) {
                                speechScroll--;
                                if (speechScroll < 0) {
                                    speechScroll = 0;
                                }
                            }
                            int visible = avail / rowH;
                            if (keyDown) {
                                speechScroll++;
                                if (speechScroll >= playerCount - visible) {
                                    speechScroll = playerCount - visible;
                                }
                            }
                            total = visible + speechScroll;
                            first = speechScroll;
                        } else {
                            first = 0;
                            speechScroll = 0;
                        }
                        if (speechScroll > 0) {
                            drawTextPlain(graphics, "{", 0, lineY - lineHeight - 1, 0, 0x10, 1, screenWidth - measureText("{", 0));
                        }
                        while (first < total) {
                            drawTextPlain(graphics, playerNames[first], 5, lineY, 1, 0x10, 1, 0);
                            String s = Integer.toString(playerScores[first]);
                            drawTextPlain(graphics, s, -5, lineY, 1, 0x14, 2, screenWidth - measureText(s, 1));
                            lineY += rowH;
                            first++;
                        }
                        if (first != playerNames.length) {
                            drawTextPlain(graphics, "}", 0, lineY, 0, 0x10, 1, screenWidth - measureText("}", 0));
                        }
                    }
                    if (gameMode == 3) {
                        drawHeader(graphics, getString(68));
                        int margin = (screenWidth - measureText(new StringBuffer().append(getString(78)).append(":  ").toString(), 1)
                                - measureText("999", 1) >> 1) >> 1;
                        int columnX = margin <= 0 ? 2 : margin;
                        int rowH = lineHeight + 2;
                        int startY = screenHeight - (5 * rowH) - (scoreBox != null ? scoreBoxHalf : 0) >> 1;
                        if (scoreBox != null) {
                            graphics.setClip(screenWidth - scoreBox.getWidth() >> 1, startY, scoreBox.getWidth(), scoreBoxHalf);
                            graphics.drawImage(scoreBox, screenWidth - scoreBox.getWidth() >> 1, startY, Graphics.TOP | Graphics.LEFT);
                            startY += scoreBoxHalf + (rowH >> 1);
                        }
                        // Mode 3 winner by points, then by fewer wrong answers (playerExtras);
                        // when both match, string 107.
                        if ((frameCounter & 7) > 3) {
                            totalScore = playerScores[0] > playerScores[1] ? playerScores[0] : playerScores[1];
                            String s;
                            if (playerScores[0] == playerScores[1]) {
                                if (playerExtras[0] == playerExtras[1]) {
                                    s = getString(107);
                                } else {
                                    s = new StringBuffer().append(getString(98)).append(" ")
                                            .append(playerExtras[0] < playerExtras[1] ? "1" : "2").append(" ").append(getString(99)).toString();
                                }
                            } else {
                                s = new StringBuffer().append(getString(98)).append(" ").append(playerScores[0] > playerScores[1] ? "1" : "2")
                                        .append(" ").append(getString(99)).toString();
                            }
                            drawTextPlain(graphics, s, screenWidth - measureText(s, -1) >> 1, startY, -1, 4, 0, 0);
                        }
                        int playersY = startY + (rowH << 1);
                        drawTextPlain(graphics, new StringBuffer().append(getString(98)).append(" 1").toString(), columnX, playersY, 1, 8, 0, 0);
                        String s = new StringBuffer().append(getString(98)).append(" 2").toString();
                        drawTextPlain(graphics, s, -columnX, playersY, 1, 8, 2, screenWidth - measureText(s, 1));
                        int pointsY = playersY + rowH;
                        String points = getString(80);
                        drawTextPlain(graphics, points, (screenWidth - measureText(points, 1)) >> 1, pointsY, 1, 8, 0, 0);
                        drawTextPlain(graphics, Integer.toString(playerScores[0]), columnX, pointsY, 1, 8, 0, 0);
                        String score2 = Integer.toString(playerScores[1]);
                        drawTextPlain(graphics, score2, -columnX, pointsY, 1, 8, 2, screenWidth - measureText(score2, 1));
                    }
                } else if (state == 0x18) {
                    // Summary: name, total and tier, then the category list (on demand on narrow
                    // screens), or the typed bonus text when bonusTier is set.
                    drawHeader(graphics, getString(bonusTier > 0 ? 103 : 72));
                    int top = titleImage != null ? titleImage.getHeight() : 2;
                    int lineStep = lineHeight + 2;
                    int textY = top + lineStep;
                    if (bonusTier > 0) {
                        drawMenu(graphics, menuHints, 5, 0, 0);
                    } else {
                        if (screenWidth > 132 || !showDetails) {
                            drawTextPlain(graphics,
                                    new StringBuffer().append(getString(82)).append(" ").append(nameBuffer.toString()).append(",")
                                    .toString(), 5, textY, 1, 8, 0, 0);
                            int scoredY = textY + (lineStep << 1);
                            drawTextPlain(graphics, new StringBuffer().append(getString(83)).append(" ").toString(), 5, scoredY, 1, 8, 0, 0);
                            int scoreY = scoredY + lineStep;
                            String s = Integer.toString(totalScore);
                            drawTextPlain(graphics, s, 5, scoreY, 1, 0x14, 0, 0);
                            drawTextPlain(graphics, new StringBuffer().append(" ").append(getString(84)).append(".").toString(),
                                    5 + measureText(s, 1), scoreY, 1, 8, 0, 0);
                            textY = scoreY + (lineStep << 1);
                            drawTextPlain(graphics, new StringBuffer().append(getString(85)).append(":").toString(), 5, textY, 1, 8, 0, 0);
                            drawTextPlain(graphics, getRankText(scoreTier), 5, textY + lineStep, 1, 0x14, 0, 0);
                        }
                        if (screenWidth < 176 && showDetails) {
                            int rowH = lineHeight + 3;
                            int barHeight = bottomBar != null ? bottomBar.getHeight() : 0;
                            int lineY = screenHeight - (screenHeight - barHeight - textY - (rowH << 1) - rowH) - (rowH << 1);
                            drawStringById(graphics, 0x51, (screenWidth - measureText(getString(0x51), 1)) >> 1, lineY - (rowH << 1), 0x10);
                            drawListItems(graphics);
                        } else if (screenWidth > 132 || showDetails) {
                            if (showDetails) {
                                textY -= (lineStep << 1);
                            }
                            int rowH = lineHeight + 3;
                            int length = bodyLines.length;
                            int listTop = textY + (lineStep << 1);
                            int tallyY = length * rowH - 3;
                            int avail = screenHeight - (bottomBar != null ? bottomBar.getHeight() : 0) - listTop - (rowH << 1) - rowH;
                            int lineY = screenHeight - avail - (rowH << 1);
                            drawStringById(graphics, 0x51, (screenWidth - measureText(getString(0x51), 1)) >> 1, lineY - (rowH << 1), 0x10);
                            int first;
                            if (tallyY > avail) {
                                if (keyUp) {
                                    speechScroll--;
                                    if (speechScroll < 0) {
                                        speechScroll = 0;
                                    }
                                }
                                int visible = avail / rowH;
                                if (keyDown) {
                                    speechScroll++;
                                    if (speechScroll >= bodyLines.length - visible) {
                                        speechScroll = bodyLines.length - visible;
                                    }
                                }
                                length = visible + speechScroll;
                                first = speechScroll;
                            } else {
                                first = 0;
                                speechScroll = 0;
                            }
                            if (speechScroll > 0) {
                                drawTextPlain(graphics, "{", 0, lineY - lineHeight - 1, 0, 0x10, 1, screenWidth - measureText("{", 0));
                            }
                            while (first < length) {
                                drawTextPlain(graphics, bodyLines[first], 5, lineY, 1, 0x10, 1, 0);
                                String s = Integer.toString(categoryScores[first]);
                                drawTextPlain(graphics, s, -5, lineY, 1, 0x14, 2, screenWidth - measureText(s, 1));
                                lineY += rowH;
                                first++;
                            }
                            if (first != bodyLines.length) {
                                drawTextPlain(graphics, "}", 0, lineY, 0, 0x10, 1, screenWidth - measureText("}", 0));
                            }
                        }
                    }
                } else if (state == 0x23) {
                    drawHeader(graphics, getString(131));
                    int chartHeight = screenHeight >> 1;
                    int chartMargin = 64;
                    if (screenHeight <= 160) {
                        chartHeight = screenHeight / 3;
                    }
                    if (screenWidth <= 176) {
                        chartMargin = 40;
                    }
                    // Chart size: half the height (a third on screens 160 high or less) and the
                    // width minus 64 (40 up to 176 wide). Bars grow 8 pixels a frame.
                    int chartY = chartHeight - 8 + ((screenHeight - chartHeight + 8) >> 1);
                    drawBarChart(graphics, screenWidth - (screenWidth - chartMargin) >> 1, chartY, screenWidth - chartMargin, chartHeight, chartValues, chartColorsA, chartColorsB, chartColorsC, 8, chartXLabel, chartYLabel);
                }
            }
        } else {
            // Text pages: centred lines that scroll when they do not fit between header and
            // footer.
            if (state == 0x0e) {
                drawHeader(graphics, getString(22));
            }
            if (state == 0x15) {
                drawHeader(graphics, getString(21));
            }
            int gap = lineHeight + 2;
            int rowH = lineHeight + 3;
            int length = bodyLines.length;
            int tallyY = length * rowH - 3;
            int avail = screenHeight - (bottomBar != null ? bottomBar.getHeight() : 0) - (titleImage != null ? titleImage.getHeight() : 0) - (gap << 1);
            int lineY = gap + (titleImage != null ? titleImage.getHeight() : 0);
            int first;
            if (tallyY > avail) {
                if (keyUp) {
                    speechScroll--;
                    if (speechScroll < 0) {
                        speechScroll = 0;
                    }
                }
                int visible = avail / rowH;
                if (keyDown) {
                    speechScroll++;
                    if (speechScroll >= bodyLines.length - visible) {
                        speechScroll = bodyLines.length - visible;
                    }
                }
                length = visible + speechScroll;
                first = speechScroll;
            } else {
                first = 0;
                // When everything fits, the block is centred vertically.
                lineY = rowH + (screenHeight - tallyY) >> 1;
                speechScroll = 0;
            }
            if (speechScroll > 0) {
                drawTextPlain(graphics, "{", 0, lineY - lineHeight - 1, 0, 0x10, 1, screenWidth - measureText("{", 0));
            }
            while (first < length) {
                drawTextPlain(graphics, bodyLines[first], 0, lineY, 1, 0x10, 1, screenWidth - measureText(bodyLines[first], 1));
                lineY += rowH;
                first++;
            }
            if (first != bodyLines.length) {
                drawTextPlain(graphics, "}", 0, lineY, 0, 0x10, 1, screenWidth - measureText("}", 0));
            }
        }
        // Footer: the bottom bar, or a grey strip when a centred label has no bar image. Then
        // either the side labels or the centred one, vertically centred in the bar.
        if (showFooter) {
            if (bottomBar != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(bottomBar, screenWidth - bottomBar.getWidth() >> 1, screenHeight - bottomBar.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else if (centerLabel != "") {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x666666);
                graphics.fillRect(0, screenHeight - 10, screenWidth, 10);
            }
            if (centerLabel == "") {
                int y = screenHeight - lineHeight - 1;
                if (bottomBar != null) {
                    y = (screenHeight - bottomBar.getHeight()) + (bottomBar.getHeight() - lineHeight >> 1) + 1;
                }
                if (leftLabel != "") {
                    drawTextPlain(graphics, leftLabel, 1, y, 1, 0x10, 0, 0);
                }
                if (rightLabel != "") {
                    drawTextPlain(graphics, rightLabel, -1, y, 1, 0x10, 2, screenWidth - measureText(rightLabel, 1));
                    return;
                }
            } else {
                int y = screenHeight - lineHeight - 1;
                int labelW = measureText(centerLabel, 1);
                int labelY = bottomBar != null ? (screenHeight - bottomBar.getHeight()) + (bottomBar.getHeight() - lineHeight >> 1) + 1 : y;
                drawTextPlain(graphics, centerLabel, (screenWidth - labelW) >> 1, labelY, 1, 0x10, 0, 0);
            }
        }
    }

    /**
     * Sets up the scrolling list used on narrow summary screens. It stores the layout, measures
     * every item, cuts wider ones with "..." for alignment, and computes the rows that fit (height
     * minus two pads, over the row step). When exactly one item would be hidden, all are shown. An
     * out-of-range selection resets to 0, and the selection is scrolled into view.
     */
    private void setList(int listX, int listY, int listWidth, int listHeight, String[] items, int listRowBase, int listStyle, int listItemStyle, int listSelStyle, int listAlignMode, int selected) {
        this.listX = listX;
        this.listY = listY;
        this.listWidth = listWidth;
        this.listHeight = listHeight;
        this.listStyle = listStyle;
        this.listItemStyle = listItemStyle;
        this.listSelStyle = listSelStyle;
        this.listRowBase = listRowBase;
        this.menuItems = items;
        this.listAlignMode = listAlignMode;
        itemX = null;
        itemWidths = null;
        listRowPad = lineHeight;
        rowHeight = listRowPad + this.listRowBase;
        listScrollPad = 0;
        scrollStep = listScrollDelayInit;
        scrollOffset = 0;
        scrollDelay = 0;
        menuSelection = selected;
        menuVisibleRows = 0;
        menuScrollTop = 0;
        itemX = new int[menuItems.length];
        itemWidths = new int[menuItems.length];
        menuVisibleRows = this.listHeight - (listRowPad << 1);
        menuVisibleRows /= rowHeight;
        menuVisibleRows = menuVisibleRows >= menuItems.length ? menuItems.length : menuVisibleRows;
        if (menuVisibleRows + 1 == menuItems.length) {
            menuVisibleRows = menuItems.length;
        }
        // The rows are centred in the list height.
        listTopY = this.listY + (this.listHeight - (menuVisibleRows * rowHeight) + this.listRowBase >> 1);
        for (int index = 0; index < menuItems.length; index++) {
            String text = menuItems[index];
            int dotsW = measureText("...", this.listStyle);
            itemWidths[index] = measureText(text, this.listStyle);
            if (itemWidths[index] >= this.listWidth) {
                text = new StringBuffer().append(wrapText(text, 0, this.listStyle, this.listItemStyle, this.listWidth - dotsW)).append("...").toString();
            }
            if (this.listAlignMode == 1) {
                itemX[index] = this.listX + (this.listWidth - measureText(text, this.listStyle) >> 1);
            } else if (this.listAlignMode == 2) {
                itemX[index] = this.listX + this.listWidth - measureText(text, this.listStyle);
            } else {
                itemX[index] = this.listX;
            }
        }
        if (menuSelection >= menuItems.length) {
            menuSelection = 0;
        }
        if (menuSelection >= menuVisibleRows) {
            menuScrollTop = menuSelection;
            if (menuScrollTop + menuVisibleRows >= menuItems.length) {
                menuScrollTop = menuItems.length - menuVisibleRows;
            }
        }
    }

    /**
     * Moves the list selection with up or 2 and down or 8, wrapping at both ends. A selected item
     * wider than the list auto-scrolls back and forth after listScrollDelay frames. Example: 10
     * items, 4 rows, selection 9: down wraps to selection 0 with the window at the top.
     */
    private void scrollMenuStep() {
        if (!keyUp && !keyTwo) {
            if (keyDown || keyEight) {
                keyDown = false;
                keyEight = false;
                menuSelection++;
                scrollDelay = 0;
                scrollOffset = 0;
                scrollStep = listScrollDelayInit;
                if (menuSelection - menuScrollTop >= menuVisibleRows) {
                    ++menuScrollTop;
                }
                if (menuSelection >= menuItems.length) {
                    menuSelection = 0;
                    menuScrollTop = 0;
                }
                if (menuSelection >= (menuScrollTop + menuVisibleRows)) {
                    menuSelection = (menuScrollTop + menuVisibleRows) - 1;
                }
            }
        } else {
            keyUp = false;
            keyTwo = false;
            menuSelection--;
            scrollDelay = 0;
            scrollOffset = 0;
            scrollStep = listScrollDelayInit;
            if (menuSelection < menuScrollTop) {
                --menuScrollTop;
            }
            if (menuSelection < 0) {
                menuSelection = menuItems.length - 1;
                menuScrollTop = menuItems.length - menuVisibleRows;
            }
            if (menuSelection < menuScrollTop) {
                menuSelection = menuScrollTop;
            }
        }
        if (itemWidths[menuSelection] > listWidth && scrollDelay++ > listScrollDelay) {
            scrollOffset -= scrollStep;
            if (scrollStep > 0 && scrollOffset < -(itemWidths[menuSelection] - listWidth - listScrollPad) || scrollStep < 0 && scrollOffset > 0) {
                scrollStep = -scrollStep;
                scrollDelay = 0;
            }
        }
    }

    /**
     * Draws the visible rows. The selected long item is drawn from its scroll offset, shifted
     * right by findCharOffset so partly scrolled characters start at the right pixel. Other long
     * items are cut with "...", and blinking markers show hidden rows.
     */
    private void drawListItems(Graphics graphics) {
        for (int index = 0; index < menuVisibleRows; index++) {
            int itemIndex = menuScrollTop + index;
            int rowY = listTopY + index * rowHeight;
            String text = menuItems[itemIndex];
            int textOffset = 0;
            if (itemWidths[itemIndex] > listWidth) {
                if (itemIndex == menuSelection) {
                    textOffset = findCharOffset(text, scrollOffset, listStyle, listItemStyle);
                    text = wrapText(menuItems[itemIndex], scrollOffset, listStyle, listItemStyle, listWidth - listScrollPad);
                } else {
                    text = new StringBuffer().append(wrapText(text, 0, listStyle, listItemStyle, listWidth - measureText("...", listStyle))).append("...").toString();
                }
            }
            if (itemIndex == menuSelection) {
                drawTextPlain(graphics, text, itemX[itemIndex] + textOffset, rowY, listStyle, listSelStyle, 0, 0);
            } else {
                drawTextPlain(graphics, text, itemX[itemIndex], rowY, listStyle, listItemStyle, 0, 0);
            }
        }
        if (menuScrollTop > 0 && (frameCounter & 7) > 3) {
            drawTextPlain(graphics, "{", listX + (listWidth - measureText("{", listStyle) >> 1), listTopY - listRowPad, 0, listItemStyle, 0, 0);
        }
        if ((menuScrollTop + menuVisibleRows) < menuItems.length && (frameCounter & 7) > 3) {
            drawTextPlain(graphics, "}", listX + (listWidth - measureText("{", listStyle) >> 1), (listTopY + (menuVisibleRows * rowHeight)) - listRowBase, 0, listItemStyle, 0, 0);
        }
    }

    /**
     * Returns the x where the first character starting at or right of 0 begins, given a start x
     * that may be negative. Example: widths 5, scale 1, x -8: characters start at -8, -2 and 4, so
     * it returns 4. It returns 0 for empty text or when no character starts at 0 or later.
     */
    private int findCharOffset(String text, int x, int scale, int style) {
        byte[] widths = charWidths;
        int length = text.length();
        if (length <= 0) {
            return 0;
        }
        for (int i = 0; i < length; i++) {
            int advance = widths[text.charAt(i) & 0xff] + scale;
            if (x >= 0) {
                return x;
            }
            x += advance;
        }
        return 0;
    }
}
