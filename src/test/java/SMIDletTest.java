/*
 * Calls the MIDlet's static text helpers with the running game's font, and feeds byte streams to
 * its reader through setInputStream before readLine or readAll. Widths come from the same
 * charWidth the game uses, not fixed numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The MIDlet's text helpers and its text reader, on the running game's font and MIDlet. */
class SMIDletTest {
    private static Font font;
    private static SMIDlet midlet;

    @BeforeAll
    static void start() {
        Phone.start();
        font = WineHouseCanvas.font;
        midlet = (SMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    private static int width(String s) {
        int width = 0;
        for (char c : s.toCharArray()) {
            width += font.charWidth(c);
        }
        return width;
    }

    private static String read(String encoding, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        // Each call gives the reader a new stream, so every read starts a new text.
        midlet.setInputStream(new ByteArrayInputStream(data), encoding);
        return midlet.readLine();
    }

    @Test
    void aLineBreaksWhereTheTextOverflowsOrAtANewline() {
        // The result is the index where the next line starts: 0 when all fits, 2 when only ab
        // fits, and just past a newline, 3 or 1.
        assertEquals(0, SMIDlet.measureLineBreak("abcd", font, width("abcd"), false));
        assertEquals(2, SMIDlet.measureLineBreak("abcd", font, width("ab"), false));
        assertEquals(3, SMIDlet.measureLineBreak("ab\ncd", font, 1000, false));
        assertEquals(1, SMIDlet.measureLineBreak("\nab", font, 1000, false));
        // With false the break falls inside the word, after "ab c"; with true it falls after the
        // space, at 3.
        assertEquals(4, SMIDlet.measureLineBreak("ab cd", font, width("ab c"), false));
        assertEquals(3, SMIDlet.measureLineBreak("ab cd", font, width("ab c"), true));
    }

    @Test
    void wrappingFillsMessageLinesWithoutTheNewlines() {
        SMIDlet.wrapTextToWidth("abcd\nef", width("ab"));
        assertEquals(Arrays.asList("ab", "cd", "ef"), WineHouseCanvas.messageLines);
    }

    @Test
    void aNegativeIntRoundTripsLowByteFirst() {
        byte[] bytes = new byte[6];
        SMIDlet.writeIntLittleEndian(bytes, 1, -2);
        // -2 becomes FE FF FF FF from offset 1; bytes 0 and 5 stay zero.
        assertArrayEquals(new byte[] {0, -2, -1, -1, -1, 0}, bytes);
        assertEquals(-2, SMIDlet.readIntLittleEndian(bytes, 1));
    }

    @Test
    void twoByteTextRoundTripsAndStopsAtAZeroPair() {
        byte[] field = new byte[20];
        byte[] text = SMIDlet.toUnicodeBytes("A\u9152");
        System.arraycopy(text, 0, field, 0, text.length);
        // Two bytes per character, low first, with no byte-order mark.
        assertArrayEquals(new byte[] {0x41, 0, 0x52, (byte) 0x91}, text);
        // The zero pair after the text ends the read before the bound of 19.
        assertEquals("A\u9152", SMIDlet.readUnicodeString(field, 0, 19));
    }

    @Test
    void utf8TextLosesItsMarkCarriageReturnsAndEmptyLines() throws Exception {
        byte[] data = "\ufeffone\r\n\r\n\u9152\nthree".getBytes("UTF-8");
        midlet.setInputStream(new ByteArrayInputStream(data), "UTF8");
        // The mark and carriage return are dropped; the blank line between the two line ends still
        // comes back as empty.
        assertEquals("one", midlet.readLine());
        assertEquals("", midlet.readLine());
        midlet.setInputStream(new ByteArrayInputStream(data), "UTF8");
        // readAll leaves out the empty line and ends every line, the last too, with a newline.
        assertEquals("one\n\u9152\nthree\n", midlet.readAll());
        assertNull(midlet.readLine());
    }

    @Test
    void unicodeTextFollowsItsByteOrderMark() throws Exception {
        // FE FF reads high byte first, FF FE low byte first, and no mark reads high byte first.
        assertEquals("ab", read("Unicode", 0xfe, 0xff, 0, 'a', 0, 'b'));
        assertEquals("ab", read("Unicode", 0xff, 0xfe, 'a', 0, 'b', 0));
        assertEquals("ab", read("Unicode", 0, 'a', 0, 'b'));
    }

    @Test
    void anotherEncodingIsRefused() {
        assertThrows(UnsupportedEncodingException.class,
                () -> midlet.setInputStream(new ByteArrayInputStream(new byte[0]), "ASCII"));
    }
}
