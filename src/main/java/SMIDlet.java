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
    private static WineHouseCanvas wrapper;
    private InputStream input;
    public String text;
    private int encoding;
    private int position = 0;
    public static boolean active;
    public static boolean done;

    public SMIDlet() {
        active = true;
        done = false;
    }


    protected final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (wrapper == null) {
            wrapper = new WineHouseCanvas(this);

        }
        // Polls every 200 ms and exits only once both done and active are true.
        while (true) {
            if (done && active)
                break;
            try {
                Thread.sleep(200);

            } catch (Exception e) {
            }
        }

        destroyApp(true);
    }

    protected final void destroyApp(boolean flag) {
        display.setCurrent(null);
        wrapper = null;
        notifyDestroyed();
    }

    protected final void pauseApp() {
    }

    public static final void wrapText(String s) {
        wrapTextToWidth(s, 161);
    }

    public static final void wrapTextToWidth(String s, int i) {
        WineHouseCanvas.messageLines = null;
        WineHouseCanvas.messageLines = new Vector<String>();
        int j;
        // A result of 0 means the rest fits, so it is added as the final line.
        while ((j = measureLineBreak(s, WineHouseCanvas.font, i, false)) != 0) {
            String s1;
            // The counted newline is dropped from the stored line.
            if (s.charAt(j - 1) == '\n') {
                s1 = s.substring(0, j - 1);
            } else {
                s1 = s.substring(0, j);
            }
            WineHouseCanvas.messageLines.addElement(s1);
            s = s.substring(j, s.length());
        }
        WineHouseCanvas.messageLines.addElement(s);
    }

    /**
     * Returns how many chars go on the first line, or 0 if all of s fits within width i. For a
     * newline at l, it returns l+1, so the newline is counted. For example, with 4px chars and
     * i=10, "abcd" overflows at 'c' and returns 2.
     */
    public static final int measureLineBreak(String s, Font font, int i, boolean flag) {
        int j = 0;
        int k = 0;
        for (int l = 0; l < s.length(); l++) {
            if (s.charAt(l) == '\n') {
                if (l == 0) {
                    j++;
                } else {
                    j += 2;
                }
                return j;
            }
            k += font.charWidth(s.charAt(l));
            if (k > i) {
                // With flag set, the break backs up to the last char below '0' or at/above 0x80,
                // such as a space.
                if (flag) {
                    for (int i1 = j; i1 >= 0; i1--) {
                        if (s.charAt(i1) < '0' || s.charAt(i1) >= '\200') {
                            j = i1;
                            break;
                        }
                    }
                }
                // Even when the first char alone overflows, at least 1 is returned, so the caller
                // always advances.
                j++;
                return j;
            }
            j = l;
        }
        return 0;
    }

    /**
     * Reads little-endian UTF-16 pairs from i up to j, stopping early at a 0x0000 pair.
     */
    public static final String readUnicodeString(byte[] abyte0, int i, int j) {
        StringBuffer stringbuffer = new StringBuffer();
        for (int k = i; k <= j && (abyte0[k] != 0 || abyte0[k + 1] != 0); k += 2) {
            int l = 0xff & abyte0[k];
            int i1 = 0xff & abyte0[k + 1];
            stringbuffer.append((char) (l | i1 << 8));
        }

        String result = new String(stringbuffer);
        return result;
    }

    /**
     * Writes two bytes per char, low byte first, matching readUnicodeString.
     */
    public static final byte[] toUnicodeBytes(String s) {
        int i = s.length();
        byte[] result = new byte[i << 1];
        int k = 0;
        for (int l = 0; l < i; l++) {
            char c = s.charAt(l);
            result[k++] = (byte) (c & 0xff);
            result[k++] = (byte) (c >> 8);
        }
        return result;
    }

    /**
     * 0x01020304 is stored as 04 03 02 01.
     */
    public static final void writeIntLittleEndian(byte[] abyte0, int i, int j) {
        abyte0[i] = (byte) (j & 0xff);
        abyte0[i + 1] = (byte) (j >> 8 & 0xff);
        abyte0[i + 2] = (byte) (j >> 16 & 0xff);
        abyte0[i + 3] = (byte) (j >> 24);
    }

    public static final int readIntLittleEndian(byte[] abyte0, int i) {
        int byte1 = abyte0[i];
        if (byte1 < 0) {
            byte1 += 256;
        }
        int byte2 = abyte0[i + 1];
        if (byte2 < 0) {
            byte2 += 256;
        }
        int j = byte1 + (byte2 << 8);
        int byte3 = abyte0[i + 2];
        if (byte3 < 0) {
            byte3 += 256;
        }
        j += byte3 << 16;
        int byte4 = abyte0[i + 3];
        if (byte4 < 0) {
            byte4 += 256;
        }
        // The top byte shifted by 24 sets the sign, so values of 0x80 and up give negative ints.
        j += byte4 << 24;
        return j;
    }

    public final void setInputStream(InputStream inputstream, String s) throws UnsupportedEncodingException {
        input = inputstream;
        text = null;
        position = 0;
        if ("UTF8".equals(s)) {
            encoding = 10;
        } else if ("Unicode".equals(s)) {
            encoding = 20;
        } else {
            throw new UnsupportedEncodingException(s);
        }
    }

    public final String readLine() throws IOException {
        if (text == null) {
            loadText();
        }
        // Returns null once all text is consumed.
        if (position >= text.length()) {
            return null;
        }
        int i = text.indexOf('\n', position);
        if (i == -1) {
            int j = position;
            position = text.length();
            return text.substring(j);
        } else {
            String s = text.substring(position, i);
            position = i + 1;
            // Removes the CR of a CRLF ending.
            if (s.endsWith("\r")) {
                return s.substring(0, s.length() - 1);
            } else {
                return s;
            }
        }
    }

    public final String readAll() throws IOException {
        if (text == null) {
            loadText();
        }
        if (position >= text.length()) {
            return null;
        }
        StringBuffer allTextBuff = new StringBuffer();
        String line = null;
        while ((line = readLine()) != null) {
            // Empty lines are skipped, and every kept line gets a trailing newline.
            if (!line.equals("")) {
                allTextBuff.append(line).append('\n');
            }
        }
        System.out.println("" + allTextBuff.toString());
        return allTextBuff.toString();
    }

    public final void loadText() throws IOException {
        try {
            byte[] arrByte = new byte[4096];
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            // Reserve two bytes for the length prefix expected by readUTF
            localByteArrayOutputStream.write(0);
            localByteArrayOutputStream.write(0);
            int i = 0;
            i = input.read(arrByte);
            while (i > 0) {
                localByteArrayOutputStream.write(arrByte, 0, i);
                i = input.read(arrByte);
            }
            localByteArrayOutputStream.close();
            arrByte = localByteArrayOutputStream.toByteArray();
            // The two reserved bytes become readUTF's length prefix, high byte first, holding the
            // body size (total minus 2).
            arrByte[0] = (byte) ((arrByte.length - 2 & 0xFF00) >> 8);
            arrByte[1] = (byte) (arrByte.length - 2);

            switch (encoding) {
                case 10:
                    DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrByte));
                    text = localDataInputStream.readUTF();
                    localDataInputStream.close();
                    break;
                case 20:
                    // Empty input is empty text.
                    if (arrByte.length == 2) {
                        text = "";
                        break;
                    }
                    int j = 0;
                    int k = 1;
                    StringBuffer localStringBuffer = new StringBuffer();
                    // The first two body bytes are checked as a byte-order mark. 0xFFFE means
                    // little-endian, so the byte offsets swap. 0xFEFF is big-endian and is
                    // dropped. Anything else is real text and is kept.
                    int m = (char) (arrByte[2] << 8 & 0xFF00 | arrByte[3] & 0xFF);
                    switch (m) {
                        case 65534:
                            j = 1;
                            k = 0;
                            break;
                        case 65279:
                            break;
                        default:
                            localStringBuffer.append((char) m);
                    }

                    // Starts at 4 because bytes 2 and 3 were already used as the mark or the first
                    // char.
                    for (int n = 4; n < arrByte.length; n += 2) {
                        localStringBuffer.append((char) (arrByte[(j + n)] << 8 & 0xFF00 | arrByte[(k + n)] & 0xFF));
                    }
                    text = localStringBuffer.toString();
                    System.out.println("str is " + text);
            }

            // readUTF keeps a leading U+FEFF from UTF-8 input, so it is stripped here.
            if (this.text.startsWith("\ufeff")) {
                text = text.substring(1);
            }

        } catch (Exception localException) {
            System.out.println("e is " + localException.toString());
            throw new IOException(localException.toString());
        }
    }

    static {
        System.gc();
    }
}
