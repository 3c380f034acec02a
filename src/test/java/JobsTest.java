/*
 * Drives the whole game through Phone, which runs the MIDlet in a headless emulator and steps its
 * loop one tick at a time. Each test presses keys to walk the menus, waits with until for a
 * numeric game state, and checks fields or the text a paint draws. Most tests begin with firstRun,
 * which answers the first-start questions. playMenu, gameMenu and training build on it to reach
 * deeper screens. restart starts the MIDlet again in the same emulator, so checks there see what
 * the first run saved. The menu indexes passed to choose follow each menu's item order and must
 * change with it.
 */
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One test for each job of the game, through the MIDlet as it starts on a phone. */
public class JobsTest {

    /** A first run to the main menu, in English, with the sound on. */
    static Phone firstRun() throws Exception {
        // A fresh boot passes through several screens before the language menu, state 2, so up to
        // 400 ticks are allowed.
        Phone phone = Phone.boot();
        phone.until(2, 400);
        // OK takes the first language item, which gives the English texts the other tests compare
        // against.
        phone.ok();
        phone.until(6, 50);
        // OK on the sound question, state 6, takes its first item, which leaves the sound on.
        phone.ok();
        // State 0x22 needs two OK presses before the main menu, state 8, appears.
        phone.until(0x22, 50);
        phone.ok();
        phone.ok();
        phone.until(8, 50);
        return phone;
    }

    @Test
    public void firstRunAsksTheLanguageAndASecondRunDoesNot() throws Exception {
        Phone phone = Phone.boot();
        List<Integer> seen = new ArrayList<Integer>();
        // Records each state the first time it is seen, and stops at the language menu or after
        // 400 ticks.
        for (int i = 0; i < 400 && phone.game.state != 2; i++) {
            if (!seen.contains(phone.game.state)) {
                seen.add(phone.game.state);
            }
            phone.tick(1);
        }
        // title, second title, loading, then the language menu
        assertEquals("[3, 4, 1]", seen.toString());
        assertEquals(2, phone.game.state);
        assertTrue(phone.screenText().contains("Français"));
        phone.ok();
        phone.until(6, 50);
        assertTrue(phone.screenText().contains("Sound"));
        phone.ok();
        phone.until(0x22, 50);
        phone.ok();
        phone.ok();
        phone.until(8, 50);
        assertArrayEquals(new String[] {"Play", "Options", "Help", "About", "Exit"}, (String[]) phone.get("menuItems"));

        Phone again = phone.restart();
        // A second run finds the stored language, so every tick until the sound question is
        // checked never to pass through state 2.
        for (int i = 0; i < 400 && again.game.state != 6; i++) {
            assertTrue(again.game.state != 2);
            again.tick(1);
        }
        assertEquals(6, again.game.state);
    }

    /** A first run, then an item of the play menu and the screen that it opens. */
    static Phone playMenu(int item, int state) throws Exception {
        // Main menu item 0 opens the play menu, state 0x14; item then picks the screen that state
        // should match.
        Phone phone = firstRun();
        phone.choose(0);
        phone.until(0x14, 50);
        phone.choose(item);
        phone.until(state, 50);
        return phone;
    }

    /** From the main menu to the game menu of training, for one or two players. */
    static void gameMenu(Phone phone, int players) throws Exception {
        phone.choose(0);
        phone.until(0x14, 50);
        phone.choose(1);
        phone.until(0x16, 50);
        // Item players - 1 of the player-count menu, state 0x16, reaches the list of games, state
        // 0x19.
        phone.choose(players - 1);
        phone.until(0x19, 50);
    }

    /** From the main menu to the round of a game in training. */
    static void training(Phone phone, int players, int game) throws Exception {
        gameMenu(phone, players);
        phone.choose(game);
        phone.startRound();
    }

    @Test
    public void optionsChangeTheSoundAndTheLanguageAndTheLanguageIsKept() throws Exception {
        Phone phone = firstRun();
        // Options is main menu item 1, state 10. Its first item goes back to the sound question,
        // where item 1 turns the sound off and item 0 on again.
        phone.choose(1);
        phone.until(10, 50);
        assertEquals("Sound: On", ((String[]) phone.get("menuItems"))[0]);
        phone.choose(0);
        phone.until(6, 50);
        phone.choose(1);
        phone.until(10, 50);
        assertEquals("Sound: Off", ((String[]) phone.get("menuItems"))[0]);
        assertFalse(phone.game.soundOn);
        phone.choose(0);
        phone.until(6, 50);
        phone.choose(0);
        phone.until(10, 50);
        assertTrue(phone.game.soundOn);
        // Options item 1 opens the language menu, and its item 1 switches the texts to French.
        phone.choose(1);
        phone.until(2, 50);
        phone.choose(1);
        phone.until(10, 50);
        assertEquals("Son: Oui", ((String[]) phone.get("menuItems"))[0]);
        assertEquals("Langue", ((String[]) phone.get("menuItems"))[1]);

        // the sound question is asked at every start, now in French
        Phone again = phone.restart();
        again.until(6, 400);
        assertTrue(again.screenText().startsWith("Son\n"));
        assertArrayEquals(new String[] {"Oui", "Non"}, (String[]) again.get("menuItems"));
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        Phone phone = firstRun();
        // Help is main menu item 2, state 0x15. About is item 3, state 0x0e, whose version comes
        // from the MIDlet-Version property, Phone.VERSION.
        phone.choose(2);
        phone.until(0x15, 50);
        String help = phone.screenText().replace('\n', ' ');
        assertTrue(help, help.startsWith("Help Arrows or 2, 4, 6, 8 move, 5 or fire chooses."));
        phone.back();
        phone.until(8, 50);
        phone.choose(3);
        phone.until(0x0e, 50);
        String about = phone.screenText();
        assertTrue(about, about.contains("Version " + Phone.VERSION));
        assertFalse(about.contains("<VER>"));
    }

    @Test
    public void oneTrainingRoundCountsItsAnswersReplaysAndEntersTheHighScores() throws Exception {
        Phone phone = firstRun();
        training(phone, 1, 0);
        assertEquals(0, phone.puzzle().mode);
        phone.answer(true);
        phone.answer(true);
        phone.answer(false);
        // Two right and one wrong give 4 points, 2 per right answer with nothing taken for the
        // wrong one. Later, 17 right give 34 and 63 give 126 by the same rate.
        phone.endRound();
        assertEquals(0x1a, phone.game.state);
        // Spaces and the " | " column separators are removed, so the labels and values of
        // side-by-side texts compare as one string.
        String result = phone.screenText().replace(" | ", "").replace(" ", "");
        assertTrue(result, result.contains("Questions:3\nWrong:1\nRight:2\nPoints:4\nContinueReplay"));

        // Back on the result screen leads to a new round, state 13, of the same game with
        // introPending false, so startRound skips the instructions.
        phone.back();
        phone.until(13, 50);
        assertFalse((Boolean) phone.get("introPending"));
        phone.startRound();
        assertEquals(0, phone.puzzle().mode);
        for (int i = 0; i < 17; i++) {
            phone.answer(true);
        }
        phone.endRound();
        int points = phone.puzzle().getPoints();
        assertEquals(34, points);
        // OK after a score that makes the table opens 0x1d. Its OK leads to name entry, state 12,
        // where one FIRE turns the first letter from A to B, as the stored "B    " shows.
        phone.ok();
        assertEquals(0x1d, phone.game.state);
        assertTrue(phone.screenText().contains("New high score!"));
        phone.ok();
        phone.until(12, 50);
        phone.fire();
        phone.ok();
        phone.until(0x0b, 50);
        // highlightRank is the rank of the new entry on the high-score screen, 0x0b, here in table
        // 0 of the first game.
        int rank = (Integer) phone.get("highlightRank");
        assertEquals("B    ", phone.game.getName(rank, 0));
        assertEquals(points, phone.game.getScore(rank, 0));
    }

    @Test
    public void twoPlayersPlayTheSameGameInTurnAndTheBoardNamesTheWinner() throws Exception {
        Phone phone = firstRun();
        training(phone, 2, 9);
        phone.answer(true);
        phone.endRound();
        phone.ok();
        // The second player plays the same game, mode 9. The first answered right and the second
        // wrong, so the board, state 0x1e, gives the win to player 1.
        phone.startRound();
        assertEquals(9, phone.puzzle().mode);
        phone.answer(false);
        phone.endRound();
        phone.ok();
        phone.until(0x1e, 50);
        assertEquals(3, ((int[]) phone.get("playerScores"))[0]);
        assertEquals(0, ((int[]) phone.get("playerScores"))[1]);
        String board = phone.shownText();
        assertTrue(board, board.contains("Player 1 wins!"));
    }

    @Test
    public void aPartyOfThreePlaysTwoGamesInTurnsAndTheBoardShowsTheWinner() throws Exception {
        // Play menu item 2 opens the party screen, 0x1f. The FIRE and OK presses in name entry
        // give the names that the final board shows as BAAAA and CAAAA.
        Phone phone = playMenu(2, 0x1f);
        phone.choose(1);
        phone.until(12, 50);
        phone.fire();
        phone.ok();
        phone.fire();
        phone.fire();
        phone.ok();
        phone.ok();
        phone.until(0x20, 50);
        phone.choose(0);
        phone.startRound();
        int first = phone.puzzle().mode;
        // turn / 3 picks the game and turn % 3 the player: turn 4 is player 1 on game (first + 1)
        // % 10.
        for (int turn = 0; turn < 6; turn++) {
            if (turn > 0) {
                phone.startRound();
            }
            assertEquals((first + turn / 3) % 10, phone.puzzle().mode);
            assertEquals(turn % 3, phone.get("currentPlayer"));
            // Only player 1 answers once on turn 1, so players 0 and 2 end with 0 and player 1
            // wins.
            if (turn == 1) {
                phone.answer(true);
            }
            phone.endRound();
            // The last round goes straight to the final board, 0x1e, so no OK follows it.
            if (turn < 5) {
                phone.ok();
            }
        }
        assertEquals(0x1e, phone.game.state);
        int[] scores = (int[]) phone.get("playerScores");
        assertTrue(scores[1] > 0 && scores[0] == 0 && scores[2] == 0);
        String board = phone.shownText();
        assertTrue(board, board.contains("CAAAA wins!"));
        assertTrue(board, board.contains("CAAAA | " + scores[1]));
        assertTrue(board, board.contains("BAAAA | 0"));
    }

    @Test
    public void theChallengeHasLongerRoundsItsOwnHighScoresAndACode() throws Exception {
        // Play menu item 3 opens the challenge in the game list, 0x19, after two pages of its
        // introduction.
        Phone phone = playMenu(3, 0x19);
        phone.ok();
        assertTrue(phone.screenText().replace('\n', ' ').contains("five times longer"));
        phone.ok();
        phone.choose(0);
        phone.startRound();
        assertEquals(5 * 60, phone.puzzle().timeLimit);
        // 63 right answers at 2 points each give 126, which goes into table 10, the challenge's
        // own.
        for (int i = 0; i < 63; i++) {
            phone.answer(true);
        }
        phone.endRound();
        assertEquals(126, phone.puzzle().getPoints());
        phone.ok();
        phone.ok();
        phone.until(12, 50);
        phone.ok();
        phone.until(0x0b, 50);
        int rank = (Integer) phone.get("highlightRank");
        assertEquals(126, phone.game.getScore(rank, 10));
        assertTrue(phone.screenText().startsWith("Challenge\n"));
        phone.ok();
        // The code screen, 0x25, shows eight characters from digits and capital letters.
        phone.until(0x25, 50);
        String code = phone.screenText();
        assertTrue(code, code.matches("(?s)Code\nYour score code:\n[0-9A-Z]{8}\n.*"));
        // decoded by the rule of encodeCode: the score, the game played (0, Sums) and the count of their bits
        String letters = code.split("\n")[2];
        // Characters are read from last to first, each as a 4-bit digit found in one of two
        // alphabets by even or odd position, so the first character ends up in the lowest 4 bits.
        int word = 0;
        for (int i = 7; i >= 0; i--) {
            word = word << 4 | (i % 2 == 0 ? "A19E45C7820B6D3F" : "0Z4CF5HA36GWX21L").indexOf(letters.charAt(i));
        }
        word ^= 0xc4933a1;
        // The low 24 bits hold the score shifted by 4 with game 0 below it: 126 << 4 is 2016. The
        // top 8 bits hold its count of set bits, 6, since 126 is 1111110 in binary.
        assertEquals(126 << 4 | 0, word & 0xffffff);
        assertEquals(Integer.bitCount(126 << 4), word >>> 24);
    }

    @Test
    public void aBrainTestIsSavedTrainedOnChartedAndDeleted() throws Exception {
        // Play menu item 0 opens the brain test, 0x17. Each of its four intro pages takes two OK
        // presses.
        Phone phone = playMenu(0, 0x17);
        for (int page = 0; page < 4; page++) {
            phone.ok();
            assertTrue(page > 0 || phone.screenText().replace('\n', ' ').contains("The brain test measures how fit your brain is"));
            phone.ok();
        }
        int[] areas = new int[3];
        for (int round = 0; round < 3; round++) {
            phone.startRound();
            // Modes pair up into areas by mode / 2, so modes 4 and 5 are both area 2.
            areas[round] = phone.puzzle().mode / 2;
            phone.answer(true);
            phone.endRound();
            phone.ok();
        }
        // three games of three different areas
        assertTrue(areas[0] != areas[1] && areas[1] != areas[2] && areas[0] != areas[2]);
        phone.until(12, 50);
        phone.ok();
        phone.until(0x1b, 50);
        // On the number screen, 0x1b, the digits 2 and 0 are typed before OK goes on to the
        // forecast and results.
        phone.digits(20);
        assertTrue(phone.shownText().contains("20"));
        phone.ok();
        phone.until(0x18, 50);
        phone.ok();
        String forecast = phone.screenText().replace('\n', ' ');
        assertTrue(forecast, forecast.startsWith("Forecast Training this much, your level will be "));
        assertTrue(forecast, forecast.contains("more minutes a day to reach"));
        phone.ok();
        String results = phone.screenText().replace('\n', ' ');
        // a few points, under the second level's, are the first level; under it, the games and their points, not the forecast's lines
        assertTrue(results, results.contains("Well done A    , you scored 0 points. Your level: Beginner Score per game Sums | 0"));
        phone.back();
        phone.until(0x24, 50);
        // Stored value 10 reads 1 while a test is saved, and the saved-test menu, 0x24, offers
        // Continue, Progress and Delete.
        assertEquals(1, phone.game.loadValue(10));
        assertArrayEquals(new String[] {"Continue", "Progress", "Delete"}, (String[]) phone.get("menuItems"));

        // Continue: the results, then training on a game adds its points
        phone.choose(0);
        phone.until(0x18, 50);
        phone.ok();
        phone.until(0x19, 50);
        phone.choose(0);
        phone.startRound();
        phone.answer(true);
        phone.endRound();
        phone.ok();
        phone.until(0x19, 50);
        phone.back();
        phone.until(0x18, 50);
        phone.back();
        phone.until(0x24, 50);
        // One right answer in Sums, worth 2 points, leaves stored value 17 at 2.
        assertEquals(2, phone.game.loadValue(17));

        phone.choose(1);
        phone.until(0x23, 50);
        String chart = phone.screenText();
        assertTrue(chart, chart.startsWith("Progress\nPoints %") && chart.contains("Games"));
        phone.ok();
        phone.ok();
        assertTrue(phone.screenText().contains("Areas"));
        phone.back();
        phone.until(0x24, 50);

        // a test over 90 days old asks to be taken again; No keeps it
        phone.game.saveValue(11, (int) (System.currentTimeMillis() / 86400000L) - 91);
        phone.choose(0);
        // Continue now asks at 0x1d before going on. Back answers no and returns to the menu,
        // 0x24.
        assertEquals(0x1d, phone.game.state);
        assertTrue(phone.screenText().replace('\n', ' ').contains("This test is over 90 days old."));
        phone.back();
        assertEquals(0x24, phone.game.state);
        phone.choose(2);
        assertTrue(phone.screenText().replace('\n', ' ').contains("Delete this test?"));
        // Confirming Delete returns to the play menu, 0x14, and sets value 10 back to 0.
        phone.ok();
        phone.until(0x14, 50);
        assertEquals(0, phone.game.loadValue(10));
    }

    /** Moves the Sudoku cursor to a cell, the shortest way right and down. */
    static void moveTo(Phone phone, SudokuBoard board, int x, int y) throws Exception {
        // Only the RIGHT and DOWN keys are pressed, so reaching a smaller column or row relies on
        // the cursor wrapping around.
        while ((Integer) Phone.field(board, "curColumn") != x) {
            phone.key(phone.game.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
        }
        while ((Integer) Phone.field(board, "curRow") != y) {
            phone.down(1);
        }
    }

    @Test
    public void sudokuEntersErasesUndoesHintsRenewsAndSolves() throws Exception {
        // Play menu item 4 opens the Sudoku menu, 0x27. Item 0 leads to the grid, 0x26, after two
        // OK presses.
        Phone phone = playMenu(4, 0x27);
        phone.choose(0);
        phone.until(0x26, 50);
        phone.ok();
        phone.ok();
        SudokuBoard board = (SudokuBoard) phone.get("sudoku");
        // The board is indexed [x][y]. The low 4 bits hold the digit, 0 is an empty cell, and bit
        // 64 is set on the clashing entry below.
        byte[][] cells = (byte[][]) Phone.field(board, "board");
        byte[][] solution = (byte[][]) Phone.field(board, "solution");
        List<int[]> empty = new ArrayList<int[]>();
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (cells[x][y] == 0) {
                    empty.add(new int[] {x, y});
                }
            }
        }
        int given = 81 - empty.size();
        int level = board.level;

        // an empty cell, and a digit of its row to clash with
        int[] cell = null;
        int clash = 0;
        // Empty cells are tried in order until one lies in a row holding a digit. That digit,
        // entered in the cell, repeats one already in its row.
        for (int e = 0; clash == 0; e++) {
            cell = empty.get(e);
            for (int x = 0; x < 9 && clash == 0; x++) {
                clash = cells[x][cell[1]] & 15;
            }
        }
        empty.remove(cell);
        moveTo(phone, board, cell[0], cell[1]);
        phone.digits(clash);
        assertEquals(clash, cells[cell[0]][cell[1]] & 15);
        assertTrue((cells[cell[0]][cell[1]] & 64) != 0);
        // # erases the cell, and * then brings back the erased digit.
        phone.key(javax.microedition.lcdui.Canvas.KEY_POUND);
        assertEquals(0, cells[cell[0]][cell[1]] & 15);
        phone.key(javax.microedition.lcdui.Canvas.KEY_STAR);
        assertEquals(clash, cells[cell[0]][cell[1]] & 15);

        // Key 0 on an empty cell fills in its solution digit, used here as a hint on the first
        // three cells still empty.
        for (int hint = 1; hint <= 3; hint++) {
            int[] next = empty.get(hint - 1);
            moveTo(phone, board, next[0], next[1]);
            phone.digits(0);
            assertEquals(solution[next[0]][next[1]], cells[next[0]][next[1]] & 15);
        }

        phone.ok();
        assertTrue(phone.screenText().replace('\n', ' ').contains("Leave this grid for a new one?"));
        phone.ok();
        assertEquals(0x26, phone.game.state);
        // A new grid raises the level by one, wrapping at 30 so that 29 becomes 0, and the filled
        // count matches the givens again.
        assertEquals((level + 1) % 30, board.level);
        assertEquals(given, 81 - countEmpty(cells));
        phone.back();
        assertTrue(phone.screenText().contains("Leave the game?"));
        // A second Back answers no to leaving, so the grid stays at 0x26.
        phone.back();
        assertEquals(0x26, phone.game.state);

        // the new grid, solved
        cells = (byte[][]) Phone.field(board, "board");
        solution = (byte[][]) Phone.field(board, "solution");
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (cells[x][y] == 0) {
                    moveTo(phone, board, x, y);
                    phone.digits(solution[x][y]);
                }
            }
        }
        assertTrue(board.done);
        assertTrue(phone.shownText().contains("wins!"));
        int seconds = board.getElapsedSeconds();
        phone.ok();
        assertTrue(phone.screenText().contains("New high score!"));
        phone.ok();
        phone.until(12, 50);
        phone.ok();
        phone.until(0x0b, 50);
        int rank = (Integer) phone.get("highlightRank");
        // Sudoku scores go into table 20 as 9999 minus the seconds, so faster is higher. At 75
        // seconds the score is 9924 and the time shows as 00:01:15, a format this check builds
        // only for under ten minutes.
        assertEquals(9999 - seconds, phone.game.getScore(rank, 20));
        String time = "00:0" + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        assertTrue(phone.shownText().contains(time));
    }

    /**
     * Counts the cells whose whole byte is 0.
     */
    static int countEmpty(byte[][] cells) {
        int empty = 0;
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                empty += cells[x][y] == 0 ? 1 : 0;
            }
        }
        return empty;
    }

    @Test
    public void theHighScoresShowAGameTheChallengeAndTheSudoku() throws Exception {
        // High-score menu item 3 shows the Pairs table, 3. Item 10 opens a second list whose item
        // 0 is the challenge, table 10. Item 11 is the Sudoku table.
        Phone phone = playMenu(5, 0x21);
        phone.choose(3);
        phone.until(0x0b, 50);
        String pairs = phone.screenText();
        assertTrue(pairs, pairs.startsWith("Pairs\n1." + phone.game.getName(0, 3) + " | " + phone.game.getScore(0, 3)));
        phone.back();
        phone.until(0x21, 50);
        phone.choose(10);
        phone.until(0x21, 50);
        phone.choose(0);
        phone.until(0x0b, 50);
        String challenge = phone.screenText();
        assertTrue(challenge, challenge.startsWith("Challenge\n1." + phone.game.getName(0, 10) + " | " + phone.game.getScore(0, 10)));
        phone.back();
        phone.until(0x21, 50);
        phone.back();
        phone.until(0x21, 50);
        phone.choose(11);
        phone.until(0x0b, 50);
        String sudoku = phone.screenText();
        assertTrue(sudoku, sudoku.startsWith("Sudoku\n1.MIKE  | 00:08:"));
    }

    @Test
    public void aPauseInARoundAsksToLeaveAndGoesOnWithAFreshQuestion() throws Exception {
        Phone phone = firstRun();
        training(phone, 1, 8);
        // hideNotify calls onPause in the middle of a round. Back at the leave question returns to
        // the round, state 13, with roundCount one higher, so a new question is asked. One right
        // answer then scores 1 in mode 8.
        int asked = phone.puzzle().roundCount;
        phone.game.hideNotify();
        assertEquals(0x1d, phone.game.state);
        assertTrue(phone.screenText().contains("Leave the game?"));
        phone.back();
        assertEquals(13, phone.game.state);
        assertEquals(asked + 1, phone.puzzle().roundCount);
        phone.answer(true);
        assertEquals(1, phone.puzzle().score);
    }

    static com.samsung.util.AudioClip clip(Phone phone) throws Exception {
        // Reads the emulator's AudioClip behind the current sound, or null when none is set.
        return phone.game.currentSound == null ? null : (com.samsung.util.AudioClip) Phone.field(phone.game.currentSound, "clip");
    }

    @Test
    public void withTheSoundOnTheMenuAndTheRoundPlayTheirSoundsAndWithItOffNothing() throws Exception {
        Phone phone = firstRun();
        SoundEffect[] sounds = (SoundEffect[]) phone.get("sounds");
        // The menu sound, sounds[0], loops with count 0xff. The end of a round plays sounds[3]
        // once.
        assertTrue(phone.game.currentSound == sounds[0] && clip(phone).playing && clip(phone).loops == 0xff);
        training(phone, 1, 0);
        phone.endRound();
        assertTrue(phone.game.currentSound == sounds[3] && clip(phone).playing && clip(phone).loops == 1);

        Phone quiet = Phone.boot();
        quiet.until(2, 400);
        quiet.ok();
        quiet.until(6, 50);
        // Item 1 of the sound question turns the sound off, and then no sound is ever set, even at
        // the end of a round.
        quiet.choose(1);
        quiet.until(0x22, 50);
        quiet.ok();
        quiet.ok();
        quiet.until(8, 50);
        training(quiet, 1, 0);
        quiet.endRound();
        assertEquals(null, quiet.game.currentSound);
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        Phone phone = firstRun();
        // Exit is main menu item 4. The emulator's current MIDlet is then no longer this one, and
        // no sound remains set.
        phone.choose(4);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertEquals(null, phone.game.currentSound);
    }
}
