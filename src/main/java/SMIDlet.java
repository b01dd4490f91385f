/*
 * A MIDlet whose startApp creates the display and canvas, then blocks until the static flags done
 * and loopStopped are both true, and then destroys itself. Static helpers split text into
 * WineHouseCanvas.messageLines by pixel width and convert between strings, little-endian UTF-16
 * bytes and little-endian ints. The instance reader needs setInputStream first. The first readLine
 * or readAll then calls loadText, which reads the whole stream into text, and later calls walk
 * position through it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class SMIDlet extends MIDlet {
    public static Display display;
    private static WineHouseCanvas canvas;
    private InputStream input;
    public String text;
    /**
     * 10 means UTF8 and 20 means Unicode; set by setInputStream and switched on in loadText.
     */
    private int encoding;
    /**
     * Index in text where the next readLine starts.
     */
    private int position = 0;
    /**
     * The constructor sets this true, so setting done alone is enough to end startApp unless other
     * code clears loopStopped.
     */
    public static boolean loopStopped;
    public static boolean done;

    public SMIDlet() {
        loopStopped = true;
        done = false;
    }


    /**
     * The null checks keep the same display and canvas across repeated startApp calls.
     */
    protected final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (canvas == null) {
            canvas = new WineHouseCanvas(this);

        }
        // Polls every 200 ms and exits only once done is set and the game loop has stopped.
        while (true) {
            if (done && loopStopped)
                break;
            try {
                Thread.sleep(200);

            } catch (Exception e) {
            }
        }

        // Runs on the same thread that was polling, once the loop breaks.
        destroyApp(true);
    }

    protected final void destroyApp(boolean flag) {
        // Clearing the current screen and dropping the canvas lets it be collected before the
        // MIDlet reports itself destroyed.
        display.setCurrent(null);
        canvas = null;
        notifyDestroyed();
    }

    protected final void pauseApp() {
    }

    public static final void wrapText(String text) {
        // Fixed wrap width of 161 pixels.
        wrapTextToWidth(text, 161);
    }

    public static final void wrapTextToWidth(String text, int width) {
        // A fresh Vector replaces the old lines. Each pass cuts off the count chars
        // measureLineBreak reports, dropping a trailing newline. For "ab\ncd" the first pass
        // returns 3 and gives "ab", then 0 leaves "cd" as the last line. So the Vector always gets
        // at least one element, possibly an empty string.
        WineHouseCanvas.messageLines = new Vector<String>();
        int count;
        while ((count = measureLineBreak(text, WineHouseCanvas.font, width, false)) != 0) {
            String line;
            if (text.charAt(count - 1) == '\n') {
                line = text.substring(0, count - 1);
            } else {
                line = text.substring(0, count);
            }
            WineHouseCanvas.messageLines.addElement(line);
            text = text.substring(count, text.length());
        }
        WineHouseCanvas.messageLines.addElement(text);
    }

    /**
     * Returns how many chars go on the first line, or 0 if all of text fits within width. For a
     * newline at index, it returns index+1, so the newline is counted. For example, with 4px chars
     * and width=10, "abcd" overflows at 'c' and returns 2.
     */
    public static final int measureLineBreak(String text, Font font, int width, boolean breakAtSeparator) {
        int count = 0;
        int lineWidth = 0;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '\n') {
                // count is still 0 here, so the result is 1 and only the newline is consumed.
                if (index == 0) {
                    count++;
                } else {
                    // count holds index-1 for a non-zero index, so adding 2 yields index+1.
                    count += 2;
                }
                return count;
            }
            lineWidth += font.charWidth(text.charAt(index));
            if (lineWidth > width) {
                // With breakAtSeparator set, the break backs up to the last char below '0' or
                // at/above 0x80, such as a space.
                if (breakAtSeparator) {
                    // When a separator is found, count moves onto it and the increment below keeps
                    // the separator on the first line.
                    for (int back = count; back >= 0; back--) {
                        if (text.charAt(back) < '0' || text.charAt(back) >= '\200') {
                            count = back;
                            break;
                        }
                    }
                }
                // count held the index of the last char that fit, so adding 1 turns it into a char
                // count.
                count++;
                return count;
            }
            count = index;
        }
        return 0;
    }

    /**
     * Reads little-endian UTF-16 pairs from start up to end, stopping early at a 0x0000 pair.
     */
    public static final String readUnicodeString(byte[] data, int start, int end) {
        StringBuffer stringbuffer = new StringBuffer();
        // end is the inclusive index of the last pair's first byte, and data[end+1] must exist.
        // The bytes 0x41 0x00 give 'A'.
        for (int index = start; index <= end && (data[index] != 0 || data[index + 1] != 0); index += 2) {
            int low = 0xff & data[index];
            int high = 0xff & data[index + 1];
            stringbuffer.append((char) (low | high << 8));
        }

        return stringbuffer.toString();
    }

    public static final byte[] toUnicodeBytes(String text) {
        int length = text.length();
        // Two bytes per char, low byte first, with no terminator, which is the layout
        // readUnicodeString reads back.
        byte[] result = new byte[length << 1];
        int position = 0;
        for (int index = 0; index < length; index++) {
            char c = text.charAt(index);
            result[position++] = (byte) (c & 0xff);
            result[position++] = (byte) (c >> 8);
        }
        return result;
    }

    public static final void writeIntLittleEndian(byte[] data, int offset, int value) {
        data[offset] = (byte) (value & 0xff);
        data[offset + 1] = (byte) (value >> 8 & 0xff);
        data[offset + 2] = (byte) (value >> 16 & 0xff);
        data[offset + 3] = (byte) (value >> 24);
    }

    public static final int readIntLittleEndian(byte[] data, int offset) {
        // Each byte is lifted to 0..255 before shifting. The top byte shifted by 24 lands in the
        // sign bit, so any int written by writeIntLittleEndian reads back unchanged; 0x01 0x02
        // 0x00 0x00 gives 513.
        int byte1 = data[offset];
        if (byte1 < 0) {
            byte1 += 256;
        }
        int byte2 = data[offset + 1];
        if (byte2 < 0) {
            byte2 += 256;
        }
        int value = byte1 + (byte2 << 8);
        int byte3 = data[offset + 2];
        if (byte3 < 0) {
            byte3 += 256;
        }
        value += byte3 << 16;
        int byte4 = data[offset + 3];
        if (byte4 < 0) {
            byte4 += 256;
        }
        value += byte4 << 24;
        return value;
    }

    public final void setInputStream(InputStream inputStream, String encodingName) throws UnsupportedEncodingException {
        input = inputStream;
        // Clearing text forces the next read to load from the new stream. input and text are reset
        // even when the name is rejected below.
        text = null;
        position = 0;
        if ("UTF8".equals(encodingName)) {
            encoding = 10;
        } else if ("Unicode".equals(encodingName)) {
            encoding = 20;
        } else {
            throw new UnsupportedEncodingException(encodingName);
        }
    }

    public final String readLine() throws IOException {
        if (text == null) {
            loadText();
        }
        // Returns null once every line has been handed out.
        if (position >= text.length()) {
            return null;
        }
        // A "\r\n" ending loses its '\r', and a last line without '\n' is returned whole. For
        // "a\r\nb" the calls give "a", then "b", then null.
        int end = text.indexOf('\n', position);
        if (end == -1) {
            int start = position;
            position = text.length();
            return text.substring(start);
        } else {
            String line = text.substring(position, end);
            position = end + 1;
            if (line.endsWith("\r")) {
                return line.substring(0, line.length() - 1);
            } else {
                return line;
            }
        }
    }

    public final String readAll() throws IOException {
        if (text == null) {
            loadText();
        }
        // Returns null rather than an empty string when nothing is left.
        if (position >= text.length()) {
            return null;
        }
        StringBuffer allTextBuff = new StringBuffer();
        String line = null;
        while ((line = readLine()) != null) {
            // Empty lines are dropped and every kept line gets '\n', so the remaining "a\n\nb"
            // becomes "a\nb\n".
            if (!line.equals("")) {
                allTextBuff.append(line).append('\n');
            }
        }
        System.out.println(allTextBuff.toString());
        return allTextBuff.toString();
    }

    public final void loadText() throws IOException {
        try {
            byte[] data = new byte[4096];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reserve two bytes for the length prefix expected by readUTF
            buffer.write(0);
            buffer.write(0);
            int count = input.read(data);
            while (count > 0) {
                buffer.write(data, 0, count);
                count = input.read(data);
            }
            buffer.close();
            data = buffer.toByteArray();
            // Writes the body length big-endian into the two reserved bytes, keeping only its low
            // 16 bits.
            data[0] = (byte) ((data.length - 2 & 0xFF00) >> 8);
            data[1] = (byte) (data.length - 2);

            switch (encoding) {
                case 10:
                    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
                    // readUTF decodes the body as modified UTF-8 using that prefix.
                    text = dataInput.readUTF();
                    dataInput.close();
                    break;
                case 20:
                    // Empty input is empty text.
                    if (data.length == 2) {
                        text = "";
                        break;
                    }
                    // By default each pair is big-endian, with the high byte first.
                    int highOffset = 0;
                    int lowOffset = 1;
                    StringBuffer stringbuffer = new StringBuffer();
                    // The first pair is read big-endian. 0xFFFE is a byte-swapped BOM, so the
                    // offsets switch to little-endian. 0xFEFF is a BOM in order and is skipped.
                    // Any other value is kept as the first char.
                    int mark = (data[2] << 8 & 0xFF00 | data[3] & 0xFF);
                    switch (mark) {
                        case 65534:
                            highOffset = 1;
                            lowOffset = 0;
                            break;
                        case 65279:
                            break;
                        default:
                            stringbuffer.append((char) mark);
                    }

                    for (int index = 4; index < data.length; index += 2) {
                        stringbuffer.append((char) (data[highOffset + index] << 8 & 0xFF00 | data[lowOffset + index] & 0xFF));
                    }
                    text = stringbuffer.toString();
                    System.out.println("str is " + text);
            }

            // The UTF8 path can still start with a BOM char, which is removed here.
            if (text.startsWith("\ufeff")) {
                text = text.substring(1);
            }

        } catch (Exception exception) {
            System.out.println("e is " + exception.toString());
            // Any failure, including a bad UTF-8 sequence, reaches the caller as an IOException
            // carrying the original message.
            throw new IOException(exception.toString());
        }
    }

    static {
        // Runs a garbage collection request once, when the class is loaded.
        System.gc();
    }
}
