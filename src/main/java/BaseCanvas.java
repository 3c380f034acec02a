/*
 * Runs a MIDP game canvas: a loop thread calls tick about every 50 ms, key events become public
 * flags, resources load from the jar, and 64 values plus 21 five-entry score tables persist in a
 * record store. A subclass supplies startGame, onTick and onPause. setMidlet must come before
 * resumeGame. The first resumeGame starts the loop, and later calls only show the canvas again.
 * The UI thread's key events and the tick share two bit masks under the object's lock, so a key
 * tapped between ticks is still seen by one onTick. Saved data is read once in setMidlet and
 * written only by saveProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas implements Runnable {

    public int screenWidth;
    public int screenHeight;
    public int state;
    /**
     * tick calls onTick only while this is true, so the subclass can hold back the game loop until
     * its first state is set up.
     */
    public boolean stateReady;

    public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyFire;
    public boolean keyOk;
    public boolean keyBack;
    public boolean keyZero;
    public boolean keyOne;
    public boolean keyTwo;
    public boolean keyThree;
    public boolean keyFour;
    public boolean keyFive;
    public boolean keySix;
    public boolean keySeven;
    public boolean keyEight;
    public boolean keyNine;
    public boolean keyStar;
    public boolean keyHash;

    /**
     * releaseResources releases this sound when the game stops or exits.
     */
    public SoundEffect currentSound;
    public String appVersion;

    private MIDlet midlet;
    private Thread loop;
    private boolean running;
    private Random random = new Random();

    // keys pressed since the last tick, and those released before a tick saw them
    private int freshKeys;
    private int releasedKeys;

    /**
     * Stored and read by index through saveValue and loadValue, and kept only in memory until
     * saveProgress writes them.
     */
    private int[] values = new int[64];
    /**
     * Twenty-one tables of five ranks, with entry (rank, table) at table * 5 + rank; for example
     * rank 2 of table 10 is index 52. names runs parallel to scores.
     */
    private int[] scores = new int[21 * 5];
    private String[] names = new String[21 * 5];

    public abstract void startGame();

    public abstract void onTick();

    public abstract void onPause();

    /**
     * Fills every name with five spaces first, so empty tables show blank names. Any exception
     * from a missing or short record is swallowed and leaves whatever was read before it. The read
     * order must match saveProgress: 64 ints, then an int and a UTF string for each score slot.
     */
    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
        appVersion = midlet.getAppProperty("MIDlet-Version");
        for (int i = 0; i < names.length; i++) {
            names[i] = "     ";
        }
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // saveProgress keeps everything in a single record with id 1, so only that one is
            // read.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = in.readInt();
                    names[i] = in.readUTF();
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void resumeGame() {
        // A null loop means this is the first call: the screen size is taken in full-screen mode
        // before startGame, so the game lays out against the real size.
        if (loop == null) {
            setFullScreenMode(true);
            screenWidth = getWidth();
            screenHeight = getHeight();
            startGame();
            Display.getDisplay(midlet).setCurrent(this);
            // running is set before start, otherwise run's while test could fail at once and the
            // thread would end.
            running = true;
            loop = new Thread(this);
            loop.start();
            return;
        }
        // On later calls, such as after a pause, the game's state is kept and the canvas is only
        // brought back to the front.
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void releaseResources() {
        // Clearing this makes run leave its loop after the tick in progress.
        running = false;
        if (currentSound != null) {
            currentSound.release();
        }
    }

    public final void exitGame() {
        releaseResources();
        midlet.notifyDestroyed();
    }

    /**
     * Aims for one tick per 50 ms: a tick that takes 12 ms is followed by a 38 ms sleep, and one
     * that overruns still sleeps 1 ms so other threads get time.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    // one step of the game loop; a paint never overlaps a tick
    private void tick() {
        if (stateReady) {
            onTick();
            // Deferred releases are applied only after onTick, so a key pressed and released
            // between two ticks reads as down for exactly one onTick.
            releaseSeenKeys();
            // after exitGame the MIDlet is gone, and nothing would service a repaint
            if (running) {
                repaint();
                serviceRepaints();
            }
        }
    }

    private synchronized void releaseSeenKeys() {
        // The 19 indices are the ones that keyIndex returns, 0 to 18.
        for (int key = 0; key < 19; key++) {
            if ((releasedKeys & (1 << key)) != 0) {
                setKey(key, false);
            }
        }
        releasedKeys = 0;
        freshKeys = 0;
    }

    /**
     * The flag goes down at once, and the key is marked fresh. Pressing it again cancels any
     * release still waiting for a tick.
     */
    protected synchronized void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        if (key != -1) {
            setKey(key, true);
            freshKeys |= 1 << key;
            releasedKeys &= ~(1 << key);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        if (key == -1) {
            return;
        }
        // A key released before any tick has seen it stays down until releaseSeenKeys. Otherwise a
        // quick tap would be lost.
        if ((freshKeys & (1 << key)) != 0) {
            releasedKeys |= 1 << key;
        } else {
            setKey(key, false);
        }
    }

    /**
     * The platform calls hideNotify when the canvas leaves the screen, so the game pauses there.
     */
    protected void hideNotify() {
        onPause();
    }

    /**
     * Number keys are tested before game actions, so 2, 4, 6 and 8 read as keyTwo and the like,
     * not as directions. KEY_NUM0 to KEY_NUM9 are consecutive codes, so the offset gives 0 to 9.
     * Codes -6 and -7 become 12 and 13, which setKey stores as keyOk and keyBack. A code with no
     * game action gives -1, and the callers ignore it.
     */
    private int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 10;
        }
        if (keyCode == KEY_POUND) {
            return 11;
        }
        if (keyCode == -6) {
            return 12;
        }
        if (keyCode == -7) {
            return 13;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 14;
            case DOWN:
                return 15;
            case LEFT:
                return 16;
            case RIGHT:
                return 17;
            case FIRE:
                return 18;
            default:
                return -1;
        }
    }

    /**
     * The default case takes index 18, which is FIRE from keyIndex.
     */
    private void setKey(int key, boolean down) {
        switch (key) {
            case 0: keyZero = down; break;
            case 1: keyOne = down; break;
            case 2: keyTwo = down; break;
            case 3: keyThree = down; break;
            case 4: keyFour = down; break;
            case 5: keyFive = down; break;
            case 6: keySix = down; break;
            case 7: keySeven = down; break;
            case 8: keyEight = down; break;
            case 9: keyNine = down; break;
            case 10: keyStar = down; break;
            case 11: keyHash = down; break;
            case 12: keyOk = down; break;
            case 13: keyBack = down; break;
            case 14: keyUp = down; break;
            case 15: keyDown = down; break;
            case 16: keyLeft = down; break;
            case 17: keyRight = down; break;
            default: keyFire = down; break;
        }
    }

    public final void resetInput() {
        for (int key = 0; key < 19; key++) {
            setKey(key, false);
        }
    }

    public final ResourceReader loadResource(String name) {
        return new ResourceReader(name, 0, 0);
    }

    /**
     * Looks up "/" + name + ".png" at the jar root and returns null instead of throwing when the
     * image can't be loaded.
     */
    public final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    // the picture with its PNG palette replaced by the colours of a data file
    public final Image loadImagePair(String name, String palette) {
        try {
            // The whole PNG is read into memory so that its palette chunk can be patched before it
            // is decoded.
            InputStream is = getClass().getResourceAsStream("/" + name + ".png");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                out.write(b);
            }
            is.close();
            byte[] png = out.toByteArray();
            byte[] colours = loadResource(palette).data;
            // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, its
            // data and a 4-byte CRC, hence the step of 12 + length; a 16-colour PLTE has length 48
            // and takes 60 bytes.
            int pos = 8;
            while (pos < png.length) {
                int length = readInt(png, pos);
                if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                    // The first length bytes of the colour file take the place of the palette
                    // data, at the same size.
                    System.arraycopy(colours, 0, png, pos + 8, length);
                    // The PNG CRC covers the type and the data, hence the start at pos + 4 and
                    // length + 4. It is stored big-endian right after the data.
                    int crc = crc32(png, pos + 4, length + 4);
                    png[pos + 8 + length] = (byte) (crc >>> 24);
                    png[pos + 9 + length] = (byte) (crc >>> 16);
                    png[pos + 10 + length] = (byte) (crc >>> 8);
                    png[pos + 11 + length] = (byte) crc;
                    // Only the first PLTE chunk is patched.
                    break;
                }
                pos += 12 + length;
            }
            return Image.createImage(png, 0, png.length);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * PNG stores chunk lengths as big-endian 32-bit ints.
     */
    private static int readInt(byte[] data, int pos) {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
    }

    /**
     * Standard reflected CRC-32 as PNG requires: the register starts at all ones, uses polynomial
     * 0xedb88320 bit by bit, and is inverted at the end.
     */
    private static int crc32(byte[] data, int offset, int length) {
        int crc = 0xffffffff;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xedb88320 : crc >>> 1;
            }
        }
        return ~crc;
    }

    public final SoundEffect loadSound(String name) {
        return new SoundEffect(this, name);
    }

    public final int nextRandom(int n) {
        // For n of zero or less this returns 0 rather than letting Random.nextInt throw.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    public final int loadValue(int index) {
        return values[index];
    }

    public final void saveValue(int index, int value) {
        values[index] = value;
    }

    /**
     * Rank 0 is the top of a table.
     */
    public final int getScore(int rank, int table) {
        return scores[table * 5 + rank];
    }

    public final String getName(int rank, int table) {
        return names[table * 5 + rank];
    }

    // puts the entry above the first one that it equals or beats; -1 when it is below all five
    public final int saveScore(int score, String name, int table) {
        int base = table * 5;
        for (int rank = 0; rank < 5; rank++) {
            // Ties rank above the older entry. In a table of 50, 40, 30, 20, 10, a new 30 takes
            // rank 2, the old 30 moves to rank 3, and 10 drops off.
            if (score >= scores[base + rank]) {
                // Copies run from the bottom up, so each entry is moved before the one above
                // overwrites it, and the fifth entry is lost.
                for (int i = 4; i > rank; i--) {
                    scores[base + i] = scores[base + i - 1];
                    names[base + i] = names[base + i - 1];
                }
                scores[base + rank] = score;
                names[base + rank] = name;
                return rank;
            }
        }
        return -1;
    }

    /**
     * Writes the same layout that setMidlet reads. If anything fails, the exception is swallowed
     * and the data stays only in memory.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            for (int i = 0; i < scores.length; i++) {
                out.writeInt(scores[i]);
                out.writeUTF(names[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first save creates record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
