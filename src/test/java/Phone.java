import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * The MIDlet in MicroEmulator's headless device, in this process, with its record store in memory.
 * The game loop is stopped once the MIDlet has started; the test then takes its steps one tick at a
 * time, and presses keys through the canvas's key events.
 */
class Phone {
    /**
     * Written into the JAD as MIDlet-Version. The About screen must show it.
     */
    static final String VERSION = "9.8.7";

    /** One step of the game loop, as BaseCanvas.run takes it. */
    private static final Method TICK = loopStep();

    /** An equation as the games' font shows it, without its spaces and its "?". */
    private static final Pattern EQUATION = Pattern.compile("(\\d*)([-+*:])(\\d*)=(\\d*)");

    final start midlet;
    final SpeechGame game;

    private Phone(start midlet) throws Exception {
        this.midlet = midlet;
        game = (SpeechGame) field(midlet, "game");
        // the canvas is shown once the emulator's event thread has run setCurrent: its first paint comes with the first tick
        while (field(game, "loop") == null || !game.isShown()) {
            Thread.sleep(5);
        }
        // destroyApp stops the loop; its thread ends within one tick
        midlet.destroyApp(true);
        ((Thread) field(game, "loop")).join();
        // the test's ticks are the loop's from here on
        Field running = BaseCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        // running must be true again, because tick only repaints while running. loop stays set, so
        // resumeGame starts no second thread.
        running.setBoolean(game, true);
    }

    /** A new emulator with an empty record store, running the MIDlet as its launcher does. */
    static Phone boot() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Brain Trainer\nMIDlet-Version: " + VERSION + "\n");
        out.close();
        // Waits for a MIDlet other than the one running before, so a second boot does not take the
        // old one.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--propertiesjad", jad.getAbsolutePath(), "--usesystemclassloader", "start"});
        Object midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == before || !(midlet instanceof start)) {
            Thread.sleep(5);
        }
        return new Phone((start) midlet);
    }

    /** The MIDlet started again in the same emulator: it finds the data that the last run saved. */
    Phone restart() throws Exception {
        // A new instance in the same emulator, so it reads the in-memory store that the last run
        // saved.
        start again = new start();
        again.startApp();
        return new Phone(again);
    }

    void tick(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            TICK.invoke(game);
        }
    }

    /** Ticks until the game is in the state, and fails if it does not get there. */
    void until(int state, int maxTicks) throws Exception {
        for (int i = 0; i < maxTicks && game.state != state; i++) {
            tick(1);
        }
        assertEquals("state", state, game.state);
    }

    void key(int keyCode) throws Exception {
        // The tick sees the key down. The release comes after the tick has cleared freshKeys, so
        // the key goes up at once.
        game.keyPressed(keyCode);
        tick(1);
        game.keyReleased(keyCode);
    }

    void ok() throws Exception {
        // keyIndex maps -6 to keyOk and -7 to keyBack.
        key(-6);
    }

    void back() throws Exception {
        key(-7);
    }

    void fire() throws Exception {
        key(game.getKeyCode(Canvas.FIRE));
    }

    void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(game.getKeyCode(Canvas.DOWN));
        }
    }

    void digits(int number) throws Exception {
        String text = Integer.toString(number);
        for (int i = 0; i < text.length(); i++) {
            key(Canvas.KEY_NUM0 + text.charAt(i) - '0');
        }
    }

    /** Chooses the item of the current menu, from its top. */
    void choose(int item) throws Exception {
        // Presses up at most 20 times to reach the top item.
        for (int i = 0; i < 20 && (Integer) get("menuSelection") > 0; i++) {
            key(game.getKeyCode(Canvas.UP));
        }
        down(item);
        ok();
    }

    Object get(String name) throws Exception {
        return field(game, name);
    }

    PuzzleScreen puzzle() throws Exception {
        return (PuzzleScreen) get("puzzle");
    }

    /** Starts the round on screen: its instructions, if shown, then the countdown. */
    void startRound() throws Exception {
        until(13, 100);
        if ((Boolean) get("introPending")) {
            ok();
            ok();
        }
        for (int i = 0; i < 200 && game.animating; i++) {
            tick(1);
        }
        // 20 ticks, one second of game time at 50 ms a tick.
        tick(20);
    }

    /** Answers the current question of the round, right or wrong, and waits for the next one. */
    void answer(boolean right) throws Exception {
        PuzzleScreen puzzle = puzzle();
        // Copied before the row moves, since answering counts what passed by.
        int[] row = puzzle.mode == 5 ? ((int[]) field(puzzle, "cells")).clone() : null;
        // the key memory shows its keys first, the counting game moves its row first
        for (int i = 0; i < 400 && (puzzle.mode == 4 && (Integer) field(puzzle, "cursor") < (Integer) field(puzzle, "cellCount")
                || puzzle.mode == 5 && (Integer) field(puzzle, "animTicks") > 0); i++) {
            tick(1);
        }
        String keys = keys(puzzle, right, row);
        if (keys == null) {
            // two digits at the most can be typed, and "? * 0 = 0" has no single answer: this question is passed over
            answer(false);
            answer(true);
            return;
        }
        int asked = puzzle.roundCount;
        for (int i = 0; i < keys.length(); i++) {
            key(Canvas.KEY_NUM0 + keys.charAt(i) - '0');
        }
        // Waits for the next question, then for its animation to end.
        for (int i = 0; i < 100 && puzzle.roundCount == asked; i++) {
            tick(1);
        }
        for (int i = 0; i < 50 && (Integer) get("animPhase") > 0; i++) {
            tick(1);
        }
    }

    /** The keys of the right answer, from what the screen shows or the game's own fields, or of a wrong one; null where the right one can't be typed. */
    private String keys(PuzzleScreen puzzle, boolean right, int[] row) throws Exception {
        int target = (Integer) field(puzzle, "targetValue");
        int[] cells = (int[]) field(puzzle, "cells");
        int answer = target;
        switch (puzzle.mode) {
            case 0:
            case 1:
                answer = solve();
                break;
            case 2:
                int color = (Integer) field(puzzle, "targetColor");
                answer = color == (Integer) field(puzzle, "colorFirst") ? 1 : color == (Integer) field(puzzle, "colorSecond") ? 2 : 3;
                return Integer.toString(right ? answer : answer % 3 + 1);
            case 4:
                int count = (Integer) field(puzzle, "cellCount");
                StringBuilder sequence = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    sequence.append(cells[i]);
                }
                return right ? sequence.toString() : Integer.toString(cells[0] % 9 + 1);
            case 5:
                // every symbol of the row that passed by
                answer = 0;
                for (int i = 0; i < row.length; i++) {
                    if (row[i] % 8 == (Integer) field(puzzle, "cursor")) {
                        answer++;
                    }
                }
                break;
            case 7:
                return Integer.toString(right ? target : target % 4 + 1);
            case 9:
                // opposite faces add up to 7: the hidden faces of the three that show
                answer = 21 - (Integer) field(puzzle, "tier") - (Integer) field(puzzle, "valueA") - (Integer) field(puzzle, "valueB");
                break;
            default:
                break;
        }
        // A wrong answer is (answer + 1) % 10, always different: 27 gives "8", and 9 gives "0". A
        // right answer outside 0 to 99, including solve's -1, returns null.
        return right && (answer < 0 || answer > 99) ? null : Integer.toString(right ? answer : (answer + 1) % 10);
    }

    /** The number that the equation on screen asks for ("?", or its blank while it blinks), or -1 where more than one fits. */
    private int solve() throws Exception {
        for (String line : screen()) {
            Matcher equation = EQUATION.matcher(line.replace(" ", "").replace("?", ""));
            if (equation.matches()) {
                char operator = equation.group(2).charAt(0);
                int answer = -1;
                int fits = 0;
                // Tries 0 to 99 in the blank. Division is checked as a == b * c, so 12 : ? = 4
                // fits only 3, while ? * 0 = 0 fits all 100.
                for (int x = 0; x < 100; x++) {
                    int a = equation.group(1).isEmpty() ? x : Integer.parseInt(equation.group(1));
                    int b = equation.group(3).isEmpty() ? x : Integer.parseInt(equation.group(3));
                    int c = equation.group(4).isEmpty() ? x : Integer.parseInt(equation.group(4));
                    if (operator == '+' ? a + b == c : operator == '-' ? a - b == c : operator == '*' ? a * b == c : a == b * c) {
                        answer = x;
                        fits++;
                    }
                }
                return fits == 1 ? answer : -1;
            }
        }
        throw new AssertionError("no equation on screen: " + screen());
    }

    /** Ticks until the round's time is up and its result (or a party's final board) shows. */
    void endRound() throws Exception {
        // 6100 ticks: 300 seconds at 20 ticks a second, plus 100.
        for (int i = 0; i < 20 * 60 * 5 + 100 && game.state == 13; i++) {
            tick(1);
        }
    }

    /** The lines of text that one paint of the screen draws with the game's font, top to bottom. */
    List<String> screen() throws Exception {
        TextRecorder recorder = new TextRecorder();
        // Paints straight into the recorder, outside the loop.
        game.paint(recorder);
        return recorder.lines();
    }

    String screenText() throws Exception {
        return String.join("\n", screen());
    }

    /** What the screen shows over eight ticks, blinking texts included, each line once. */
    String shownText() throws Exception {
        List<String> shown = new ArrayList<String>();
        // Eight ticks catch texts that are hidden on some ticks.
        for (int i = 0; i < 8; i++) {
            tick(1);
            for (String line : screen()) {
                if (!shown.contains(line)) {
                    shown.add(line);
                }
            }
        }
        return String.join("\n", shown);
    }

    private static Method loopStep() {
        try {
            Method tick = BaseCanvas.class.getDeclaredMethod("tick");
            tick.setAccessible(true);
            return tick;
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // Walks up the class chain, so private fields of BaseCanvas are found from a subclass
        // instance.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads back the characters that drawTextPlain draws: each glyph is a clip and an offset into the font sheet. */
    class TextRecorder extends Graphics {
        private final Map<Integer, Character> glyphs = new HashMap<Integer, Character>();
        private final TreeMap<Integer, TreeMap<Integer, Character>> rows = new TreeMap<Integer, TreeMap<Integer, Character>>();
        private final Image font;
        private final Image bold;
        private final Map<Integer, Character> digits = new HashMap<Integer, Character>();
        private final Image digitFont;
        private final Image digitHighlight;
        private int clipX;
        private int clipY;

        TextRecorder() throws Exception {
            short[] glyphX = (short[]) get("glyphX");
            short[] glyphY = (short[]) get("glyphY");
            byte[] widths = (byte[]) get("charWidths");
            // Runs downwards, so where two codes share a glyph position, the lowest code is kept.
            for (int code = 255; code >= 32; code--) {
                if (widths[code] > 0) {
                    // The key packs the sheet x in the high 16 bits and y in the low 16.
                    glyphs.put(glyphX[code] << 16 | glyphY[code] & 0xffff, (char) code);
                }
            }
            font = (Image) get("fontImage");
            bold = (Image) get("fontImageBold");
            // the games' own font of digits and signs: each glyph is an offset into its one row
            PuzzleScreen puzzle = puzzle();
            short[] offsets = (short[]) field(puzzle, "charOffsets");
            byte[] digitWidths = (byte[]) field(puzzle, "charWidths");
            for (int code = 32; code < 128; code++) {
                if (digitWidths[code] > 0) {
                    digits.put((int) offsets[code], (char) code);
                }
            }
            digitFont = (Image) field(puzzle, "glyphImage");
            digitHighlight = (Image) field(puzzle, "highlightImage");
        }

        /**
         * Only the clip origin is needed: it is the glyph's screen position.
         */
        public void setClip(int x, int y, int width, int height) {
            clipX = x;
            clipY = y;
        }

        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawString(String text, int x, int y, int anchor) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            Character c = null;
            if (image == font || image == bold) {
                // Clip origin minus draw position is the glyph's offset in the sheet.
                c = glyphs.get((clipX - x) << 16 | (clipY - y) & 0xffff);
            } else if (image != null && (image == digitFont || image == digitHighlight)) {
                c = digits.get(clipX - x);
            }
            if (c != null) {
                if (!rows.containsKey(clipY)) {
                    rows.put(clipY, new TreeMap<Integer, Character>());
                }
                rows.get(clipY).put(clipX, c);
            }
        }

        List<String> lines() {
            List<String> lines = new ArrayList<String>();
            for (TreeMap<Integer, Character> row : rows.values()) {
                StringBuilder line = new StringBuilder();
                int lastX = Integer.MIN_VALUE;
                for (Map.Entry<Integer, Character> glyph : row.entrySet()) {
                    // texts drawn side by side on one row are kept apart
                    if (lastX != Integer.MIN_VALUE && glyph.getKey() - lastX > 20) {
                        line.append(" | ");
                    }
                    line.append(glyph.getValue());
                    lastX = glyph.getKey();
                }
                lines.add(line.toString().trim());
            }
            return lines;
        }
    }
}
