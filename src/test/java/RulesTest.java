/*
 * Checks the game's rules through a Phone harness that boots the game, presses keys, runs ticks
 * and reads or writes named private fields by reflection. The rules covered are answer scoring in
 * the ten games, the high-score tables, saved values across a restart, palette recolouring, key
 * latching, Sudoku clash marks with undo, hints and completion, and the score and level
 * thresholds. The Sudoku tests share the nested Board helper, which drives a SudokuBoard directly,
 * one tick per key.
 */
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on: the games' answers, the saved data, the keys, the Sudoku, the levels. */
public class RulesTest {

    @Test
    public void eachGameCountsARightAnswerAndNotAWrongOne() throws Exception {
        Phone phone = JobsTest.firstRun();
        JobsTest.gameMenu(phone, 1);
        // Each pass must end back on the game menu, so the next choose(mode) starts from the same
        // place as the first one did.
        for (int mode = 0; mode < 10; mode++) {
            phone.choose(mode);
            phone.startRound();
            assertEquals(mode, phone.puzzle().mode);
            phone.answer(true);
            assertEquals("right answer in game " + mode, 1, phone.puzzle().score);
            int asked = phone.puzzle().roundCount;
            // A wrong answer must leave the score at 1 and still move on, which the rising
            // roundCount shows.
            phone.answer(false);
            assertEquals("wrong answer in game " + mode, 1, phone.puzzle().score);
            assertTrue("next question after a wrong answer in game " + mode, phone.puzzle().roundCount > asked);
            // leave the round for the game menu
            phone.back();
            // Back, then ok, then waiting for that state is the same three-step return used after
            // every round in this class.
            phone.ok();
            phone.until(0x19, 50);
        }
    }

    @Test
    public void theAnswerOfPatternsPairsAndCountingIsWhatTheScreenShows() throws Exception {
        Phone phone = JobsTest.firstRun();
        JobsTest.training(phone, 1, 7);
        PuzzleScreen puzzle = phone.puzzle();
        // 500 draws are checked because each question is drawn afresh, and one draw would cover
        // few layouts.
        for (int question = 0; question < 500; question++) {
            puzzle.nextQuestion();
            int[] cells = (int[]) Phone.field(puzzle, "cells");
            // the choice of the right key (1 to 4) repeats the hidden fourth box
            int target = (Integer) Phone.field(puzzle, "targetValue");
            assertTrue(target >= 1 && target <= 4);
            for (int i = 0; i < 16; i++) {
                // The hidden box is cells 48 to 63, and choice k is the 16 cells from 64 + (k - 1)
                // * 16, so target 2 starts at 80. Only filled against empty is compared, not the
                // stored value.
                assertEquals(cells[48 + i] > 0, cells[64 + (target - 1) * 16 + i] > 0);
            }
        }
        phone.back();
        phone.ok();
        phone.until(0x19, 50);
        phone.choose(3);
        phone.startRound();
        puzzle = phone.puzzle();
        for (int question = 0; question < 500; question++) {
            puzzle.nextQuestion();
            int[] cells = (int[]) Phone.field(puzzle, "cells");
            int pairs = 0;
            // Nine cells hold shapes 0 to 7, and each shape adds count / 2 pairs. For example,
            // three cells of shape 2 give one pair and four give two.
            for (int shape = 0; shape < 8; shape++) {
                int count = 0;
                for (int i = 0; i < 9; i++) {
                    count += cells[i] == shape ? 1 : 0;
                }
                pairs += count / 2;
            }
            assertEquals(pairs, Phone.field(puzzle, "targetValue"));
        }
        // the first symbol of the counting game's row is the one asked for, and it counts
        phone.back();
        phone.ok();
        phone.until(0x19, 50);
        phone.choose(5);
        phone.startRound();
        puzzle = phone.puzzle();
        ((int[]) Phone.field(puzzle, "cells"))[0] = (Integer) Phone.field(puzzle, "cursor");
        phone.answer(true);
        assertEquals(1, puzzle.score);
    }

    @Test
    public void aScoreGoesAboveTheFirstItEqualsOrBeatsAndBelowAllFiveIsNotKept() throws Exception {
        BaseCanvas game = Phone.boot().game;
        // In table 3, each entry goes above the first score it equals or beats. The trace runs 50
        // at 0, then 70 at 0, then the second 50 at 1, above the older 50, which leaves ANNE
        // third.
        assertEquals(0, game.saveScore(50, "ANNE ", 3));
        assertEquals(0, game.saveScore(70, "BOB  ", 3));
        assertEquals(1, game.saveScore(50, "CARL ", 3));
        assertEquals("ANNE ", game.getName(2, 3));
        assertEquals(3, game.saveScore(10, "DORA ", 3));
        // With 70, 50, 50, 10 and 5 the table's five places are full, so 4 is refused with -1.
        assertEquals(4, game.saveScore(5, "EMMA ", 3));
        assertEquals(-1, game.saveScore(4, "FRED ", 3));
        // 5 equals EMMA's 5, so GINA goes above it at index 4 and EMMA falls out. getName and
        // getScore take the place first, then the table.
        assertEquals(4, game.saveScore(5, "GINA ", 3));
        assertEquals("GINA ", game.getName(4, 3));
        assertEquals(10, game.getScore(3, 3));
        // the other tables are untouched
        assertEquals(0, game.getScore(0, 4));
    }

    @Test
    public void savedValuesAndScoresComeBackAfterARestartOnlyOnceSaved() throws Exception {
        Phone phone = Phone.boot();
        // Value 60 is written before saveProgress and value 61 after it. After the restart only 60
        // comes back, and 61 reads as 0.
        phone.game.saveValue(60, 1234);
        phone.game.saveScore(99, "ZOE  ", 20);
        phone.game.saveProgress();
        phone.game.saveValue(61, 5);
        Phone again = phone.restart();
        assertEquals(1234, again.game.loadValue(60));
        assertEquals(0, again.game.loadValue(61));
        assertEquals("ZOE  ", again.game.getName(0, 20));
        assertEquals(99, again.game.getScore(0, 20));
    }

    @Test
    public void aPaletteFileRecoloursAPicture() throws Exception {
        BaseCanvas game = Phone.boot().game;
        Image plain = game.loadImage("FS1");
        Image recoloured = game.loadImagePair("FS1", "FS2");
        assertEquals(plain.getWidth(), recoloured.getWidth());
        int[] before = new int[plain.getWidth() * plain.getHeight()];
        int[] after = new int[before.length];
        // The recoloured image is read with the plain image's height, so both pictures are taken
        // to have the same size.
        plain.getRGB(before, 0, plain.getWidth(), 0, 0, plain.getWidth(), plain.getHeight());
        recoloured.getRGB(after, 0, plain.getWidth(), 0, 0, plain.getWidth(), plain.getHeight());
        int text = 0;
        for (int i = 0; i < before.length; i++) {
            // Every opaque pixel of the plain picture must carry the single colour 0x102040 and
            // become 0xc01818. Transparent pixels must stay fully transparent.
            if ((before[i] >>> 24) == 0xff) {
                assertEquals(0x102040, before[i] & 0xffffff);
                assertEquals(0xc01818, after[i] & 0xffffff);
                text++;
            } else {
                assertEquals(0, after[i] >>> 24);
            }
        }
        // Requiring more than 1000 opaque pixels keeps the loop from passing on an almost empty
        // picture.
        assertTrue(text > 1000);
    }

    @Test
    public void aPressIsSeenByOneTickAndAHeldKeyStaysUntilReleased() throws Exception {
        Phone phone = Phone.boot();
        BaseCanvas game = phone.game;
        game.keyPressed(Canvas.KEY_NUM7);
        game.keyReleased(Canvas.KEY_NUM7);
        // A press that is released before any tick still sets the flag, and exactly one tick
        // clears it.
        assertTrue(game.keySeven);
        phone.tick(1);
        assertFalse(game.keySeven);

        game.keyPressed(Canvas.KEY_POUND);
        phone.tick(2);
        // A held key survives ticks, and its release clears the flag at once, without waiting for
        // a tick.
        assertTrue(game.keyHash);
        game.keyReleased(Canvas.KEY_POUND);
        assertFalse(game.keyHash);

        game.keyPressed(-6);
        game.keyPressed(-7);
        game.keyPressed(Canvas.KEY_STAR);
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        // The two negative codes, star and the code for the LEFT action set keyOk, keyBack,
        // keyStar and keyLeft, while keyRight stays clear.
        assertTrue(game.keyOk && game.keyBack && game.keyStar && game.keyLeft && !game.keyRight);
        game.resetInput();
        assertFalse(game.keyOk || game.keyBack || game.keyStar || game.keyLeft);
    }

    /** A Sudoku board of the game, on the first easy grid, and a way to press its keys. */
    static class Board {
        final SudokuBoard board;
        /**
         * This is the board's own array, read after newGame, so presses made later are seen
         * through it. The low four bits hold the digit, bit 128 marks a given and bit 64 a clash.
         */
        final byte[][] cells;
        final byte[][] solution;

        Board(Phone phone) throws Exception {
            SpeechGame game = phone.game;
            // The first setImages argument is null, and the sixth image is FD recoloured by FD2.
            board = new SudokuBoard(game);
            board.setImages(null, game.loadImage("CL"), game.loadImage("R"), game.loadImage("FC"), game.loadImage("FD"),
                    game.loadImagePair("FD", "FD2"), game.loadImage("H"));
            board.newGame(0, 0);
            cells = (byte[][]) Phone.field(board, "board");
            solution = (byte[][]) Phone.field(board, "solution");
        }

        /** One tick with a key: 0-9 a digit, 10 the hint, 11 erase, 12 undo, 13 right, 14 down. */
        void press(int key) {
            // The seventeen flags of processInput are filled by position. Right is second, down
            // fourth and the hint sixth, digits 1 to 9 follow, and erase and undo come last. Key 0
            // sets no flag, so press(0) is a tick with nothing pressed.
            board.processInput(false, key == 13, false, key == 14, false, key == 10, key == 1, key == 2, key == 3, key == 4,
                    key == 5, key == 6, key == 7, key == 8, key == 9, key == 11, key == 12);
        }

        void moveTo(int x, int y) throws Exception {
            // The cursor moves only right and down, column first. The loops end only if repeated
            // moves reach every column and row.
            while ((Integer) Phone.field(board, "curColumn") != x) {
                press(13);
            }
            while ((Integer) Phone.field(board, "curRow") != y) {
                press(14);
            }
        }

        /**
         * Scans row by row and returns {x, y} of the first cell whose low four bits are 0, or null
         * when the grid is full.
         */
        int[] firstEmpty() {
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    if ((cells[x][y] & 15) == 0) {
                        return new int[] {x, y};
                    }
                }
            }
            return null;
        }
    }

    @Test
    public void aDigitThatClashesInItsRowColumnOrBlockIsMarkedUntilTheClashGoes() throws Exception {
        Board sudoku = new Board(Phone.boot());
        int[] cell = sudoku.firstEmpty();
        int x = cell[0];
        int y = cell[1];
        sudoku.moveTo(x, y);
        for (int kind = 0; kind < 3; kind++) {
            // a given digit of the row, of the column, then of the block (outside the row and the column)
            int ox = -1;
            int oy = -1;
            for (int i = 0; i < 9 && ox == -1; i++) {
                // For the block, i walks the 3 by 3 block from its corner. For x = 4, y = 7 the
                // corner is (3, 6), and i = 5 gives (5, 7).
                int cx = kind == 0 ? i : kind == 1 ? x : x / 3 * 3 + i % 3;
                int cy = kind == 0 ? y : kind == 1 ? i : y / 3 * 3 + i / 3;
                // A block clash only counts outside the cell's row and column, so the third case
                // is a clash that the block rule alone produces.
                if ((sudoku.cells[cx][cy] & 128) != 0 && (kind < 2 || cx != x && cy != y)) {
                    ox = cx;
                    oy = cy;
                }
            }
            assertTrue("a given digit to clash with", ox != -1);
            int digit = sudoku.cells[ox][oy] & 15;
            sudoku.press(digit);
            assertEquals(digit, sudoku.cells[x][y] & 15);
            assertTrue("entered digit marked, clash " + kind, (sudoku.cells[x][y] & 64) != 0);
            assertTrue("other digit marked, clash " + kind, (sudoku.cells[ox][oy] & 64) != 0);
            // Erasing the entered digit must clear the mark on both cells.
            sudoku.press(11);
            assertEquals(0, sudoku.cells[x][y] & 15);
            assertEquals("clash " + kind + " gone", 0, sudoku.cells[ox][oy] & 64);
        }
        // The solution digit clashes with nothing, so it stays unmarked.
        sudoku.press(sudoku.solution[x][y]);
        assertEquals(0, sudoku.cells[x][y] & 64);
    }

    @Test
    public void undoTakesBackTheLastThreeChangesOnly() throws Exception {
        Board sudoku = new Board(Phone.boot());
        int[] cell = sudoku.firstEmpty();
        sudoku.moveTo(cell[0], cell[1]);
        // Four digits in the same cell make four changes, 1, 2, 3 and 4.
        for (int digit = 1; digit <= 4; digit++) {
            sudoku.press(digit);
        }
        sudoku.press(12);
        assertEquals(3, sudoku.cells[cell[0]][cell[1]] & 15);
        sudoku.press(12);
        sudoku.press(12);
        assertEquals(1, sudoku.cells[cell[0]][cell[1]] & 15);
        // After three undos the cell holds 1, and a fourth undo changes nothing, so only the last
        // three changes are kept.
        sudoku.press(12);
        assertEquals(1, sudoku.cells[cell[0]][cell[1]] & 15);
    }

    @Test
    public void theGridIsDoneWhenFullWithoutAClashAndHintsStopAfterThree() throws Exception {
        Board sudoku = new Board(Phone.boot());
        int[] last = null;
        int hints = 0;
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if ((sudoku.cells[x][y] & 15) == 0) {
                    sudoku.moveTo(x, y);
                    last = new int[] {x, y};
                    if (hints < 4) {
                        sudoku.press(10);
                        // The first three hints write the solution digit. The fourth leaves the
                        // cell empty, and the solution is then typed into every empty cell anyway.
                        assertEquals(hints < 3 ? sudoku.solution[x][y] : 0, sudoku.cells[x][y] & 15);
                        hints++;
                    }
                    sudoku.press(sudoku.solution[x][y]);
                }
            }
        }
        assertTrue(sudoku.board.done);
        sudoku.moveTo(last[0], last[1]);
        // solution % 9 + 1 is always another digit from 1 to 9. For example, 9 gives 1 and 4 gives
        // 5.
        sudoku.press(sudoku.solution[last[0]][last[1]] % 9 + 1);
        assertFalse("a clash in a full grid", sudoku.board.done);
        sudoku.press(11);
        assertFalse("a cell left", sudoku.board.done);
        // The first undo brings back the wrong digit and the second brings back the right one,
        // which completes the grid again.
        sudoku.press(12);
        sudoku.press(12);
        assertTrue(sudoku.board.done);
    }

    @Test
    public void theScoreGivesTheLevelByItsThresholds() throws Exception {
        Method tier = SpeechGame.class.getDeclaredMethod("computeScoreTier", int.class);
        tier.setAccessible(true);
        int[] scores = {0, 1, 1688, 3374, 3375, 6749, 6750, 13500, 26999, 27000, 54000};
        int[] tiers = {1, 1, 2, 2, 3, 3, 4, 5, 5, 6, 7};
        for (int i = 0; i < scores.length; i++) {
            // The method is invoked on null, so it is static. Tier 2 starts by 1688, then 3375,
            // 6750, 13500, 27000 and 54000 each raise the tier by one.
            assertEquals("score " + scores[i], tiers[i], tier.invoke(null, scores[i]));
        }
    }

    @Test
    public void theLevelRisesWhileEveryGameReachesItsThreshold() throws Exception {
        Phone phone = Phone.boot();
        Method advance = SpeechGame.class.getDeclaredMethod("advanceLevel");
        advance.setAccessible(true);
        int[] games = new int[10];
        // The same array is stored in categoryScores, so the later fills change the game's scores
        // without another set.
        java.util.Arrays.fill(games, 338);
        set(phone, "categoryScores", games);
        set(phone, "scoreTier", 2);
        // One call raises the tier from 2 to 4, so a single call can climb several levels.
        advance.invoke(phone.game);
        assertEquals(4, phone.get("scoreTier"));
        // nine games pass the next threshold, the last one does not
        java.util.Arrays.fill(games, 675);
        games[9] = 674;
        advance.invoke(phone.game);
        assertEquals(4, phone.get("scoreTier"));
        java.util.Arrays.fill(games, 5400);
        advance.invoke(phone.game);
        // With every game at 5400 one call takes the tier from 4 to 7.
        assertEquals(7, phone.get("scoreTier"));
    }

    @Test
    public void theMinutesADayGiveTheForecast() throws Exception {
        Phone phone = JobsTest.firstRun();
        // as after the three games of a brain test that scored 30 points
        set(phone, "gameMode", 6);
        set(phone, "categoryScores", new int[10]);
        set(phone, "totalScore", 30);
        Method setState = SpeechGame.class.getDeclaredMethod("setState", int.class);
        setState.setAccessible(true);
        // setState is private, so it is reached by reflection. The state number is passed as it
        // stands.
        setState.invoke(phone.game, 12);
        phone.ok();
        phone.until(0x1b, 50);
        // The daily minutes start at 15 before any digits are entered.
        assertEquals(15, phone.get("minutesPerDay"));
        phone.digits(20);
        phone.ok();
        phone.until(0x18, 50);
        assertEquals(1, phone.get("scoreTier"));
        phone.ok();
        String forecast = phone.screenText().replace('\n', ' ');
        assertTrue(forecast, forecast.contains("your level will be Expert Train 10 more minutes a day to reach Master"));
    }

    /**
     * Writes a private SpeechGame field of the running game. Reflection unboxes an Integer into an
     * int field.
     */
    static void set(Phone phone, String name, Object value) throws Exception {
        java.lang.reflect.Field field = SpeechGame.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(phone.game, value);
    }
}
