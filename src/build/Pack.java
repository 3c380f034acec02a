/*
 * Converts each text source in the input directory into a packed binary file in the output
 * directory, picking the encoding from the text after the source name's last dot. main drops blank
 * and // lines, pack encodes the remaining lines into a byte buffer, and main writes that buffer
 * behind a three-byte length. writeString gives the strings and list formats their shared text
 * encoding. For sudoku sources, solve and fits finish each puzzle by backtracking, so the packed
 * grid holds both the answer and which cells were given.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

// Packs the readable sources of src/main/data into the game's data files: NAME.EXT becomes NAME.vth,
// a 24-bit little-endian length followed by the bytes that the game reads (see README, "What is in it").
public class Pack {

    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        for (File source : new File(args[0]).listFiles()) {
            String name = source.getName();
            int dot = name.lastIndexOf('.');
            List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
            // Comment and blank lines are removed before packing, so the line count written by the
            // strings format covers only real entries.
            lines.removeIf(line -> line.isEmpty() || line.startsWith("//"));
            byte[] data = pack(name.substring(dot + 1), lines);
            try (FileOutputStream file = new FileOutputStream(new File(out, name.substring(0, dot) + ".vth"))) {
                // Low byte first, for example 70000 bytes (0x011170) gives 0x70, 0x11, 0x01.
                file.write(new byte[] {(byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16)});
                file.write(data);
            }
        }
    }

    static byte[] pack(String format, List<String> lines) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        switch (format) {
            case "strings":
                // "ID text", or "IDc text" for a centred string: flags (alignment), id, spacing, text
                data.write(lines.size());
                for (String line : lines) {
                    int space = line.indexOf(' ');
                    String id = line.substring(0, space);
                    // For example "12c Hello" gives flags 1, id 12, spacing 1, then the encoded
                    // "Hello".
                    boolean centred = id.endsWith("c");
                    data.write(centred ? 1 : 0);
                    data.write(Integer.parseInt(centred ? id.substring(0, id.length() - 1) : id));
                    data.write(1);
                    writeString(data, line.substring(space + 1));
                }
                break;
            case "list":
                for (String line : lines) {
                    writeString(data, line);
                }
                break;
            case "ints":
                // one colour or number a line, hex, then a comment
                for (String line : lines) {
                    // Parsed as a long so values such as ffffffff fit before the cast, then
                    // written low byte first: ff00ff00 becomes 00 ff 00 ff.
                    int value = (int) Long.parseLong(line.split(" ")[0], 16);
                    for (int shift = 0; shift < 32; shift += 8) {
                        data.write(value >> shift);
                    }
                }
                break;
            case "rgb":
                for (String line : lines) {
                    int value = Integer.parseInt(line.split(" ")[0], 16);
                    // Unlike ints, colours are written high byte first as red, green, blue.
                    data.write(value >> 16);
                    data.write(value >> 8);
                    data.write(value);
                }
                break;
            case "hex":
                for (String line : lines) {
                    for (String value : line.trim().split("\\s+")) {
                        data.write(Integer.parseInt(value, 16));
                    }
                }
                break;
            case "font":
                // "space line-height cell-width", then "character width" in the glyph sheet's order
                for (String value : lines.get(0).split(" ")) {
                    data.write(Integer.parseInt(value));
                }
                for (String line : lines.subList(1, lines.size())) {
                    data.write(line.charAt(0));
                    // The width starts after the character and its separating space.
                    data.write(Integer.parseInt(line.substring(2)));
                }
                // 0xff marks the end of the glyph entries.
                data.write(0xff);
                break;
            case "sudoku":
                // a grid a line, row by row: the given digits, '.' for the cells to find
                for (String line : lines) {
                    int[] grid = new int[81];
                    for (int i = 0; i < 81; i++) {
                        grid[i] = line.charAt(i) == '.' ? 0 : line.charAt(i) - '0';
                    }
                    if (!solve(grid, 0)) {
                        throw new IllegalArgumentException("no solution: " + line);
                    }
                    for (int i = 0; i < 81; i++) {
                        // Bit 128 marks a given digit, and the low bits hold the solved digit, so
                        // a given 5 is stored as 133 and a found 5 as 5.
                        data.write(grid[i] | (line.charAt(i) == '.' ? 0 : 128));
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown data format: " + format);
        }
        return data.toByteArray();
    }

    // each character as 255 - c, then 0, as ResourceReader.readString reads it
    static void writeString(ByteArrayOutputStream data, String text) {
        for (char c : text.toCharArray()) {
            // 255 is rejected because 255 - 255 would be 0, the terminator, and 0 is rejected
            // because it would encode to 255.
            if (c == 0 || c > 254) {
                throw new IllegalArgumentException("not a Latin-1 character in: " + text);
            }
            data.write(255 - c);
        }
        data.write(0);
    }

    /**
     * Fills empty cells in order from cell onward, trying digits 1 to 9 and returning true once
     * cell 81 is reached, leaving the solution in grid.
     */
    static boolean solve(int[] grid, int cell) {
        if (cell == 81) {
            return true;
        }
        if (grid[cell] != 0) {
            return solve(grid, cell + 1);
        }
        for (int digit = 1; digit <= 9; digit++) {
            if (fits(grid, cell, digit)) {
                grid[cell] = digit;
                if (solve(grid, cell + 1)) {
                    return true;
                }
            }
        }
        // Clearing the cell before backtracking keeps fits from seeing a digit that earlier cells
        // no longer depend on.
        grid[cell] = 0;
        return false;
    }

    static boolean fits(int[] grid, int cell, int digit) {
        int row = cell / 9;
        int column = cell % 9;
        // Index of the box's top-left cell, for example cell 40 gives row 4, column 4, box 30, and
        // i then visits 30, 31, 32, 39, 40, 41, 48, 49, 50.
        int box = row / 3 * 27 + column / 3 * 3;
        for (int i = 0; i < 9; i++) {
            if (grid[row * 9 + i] == digit || grid[i * 9 + column] == digit || grid[box + i / 3 * 9 + i % 3] == digit) {
                return false;
            }
        }
        return true;
    }
}
