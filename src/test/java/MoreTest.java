/*
 * Serves stubs/server over HTTP on a local port with Python, then drives the pause menu's last
 * item: a text box for a number, which BACK cancels and a short number fails, and a full number
 * that fetches the server's text into the scrolling message screen, twice.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MoreTest {

    @Test
    void thePhoneBoxFetchesTheServersTextTwiceAndReturnsToThePauseMenu() throws Exception {
        Process server = new ProcessBuilder("python3", "-m", "http.server", "18080", "--bind", "127.0.0.1",
                "--directory", "stubs/server").start();
        try {
            // The server needs a moment to bind; a connection that opens proves it listens.
            Phone.await(() -> {
                try (Socket socket = new Socket("127.0.0.1", 18080)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }, 10000);
            Phone.start();
            Phone.newGame(0);
            Phone.key(Phone.RIGHT_SOFT);
            Phone.awaitState(22);
            // Up from the pause menu's first item wraps to its last.
            Phone.key(Phone.UP);

            Phone.key(Phone.CENTRE);
            Phone.textBox();
            Phone.command(Command.BACK);
            Phone.awaitState(22);

            Phone.key(Phone.CENTRE);
            TextBox box = Phone.textBox();
            box.setString("1380013");
            Phone.command(Command.OK);
            // Seven digits are refused: the state stays at 14 and the text box stays up.
            assertEquals(14, WineHouseCanvas.state);
            assertTrue(Phone.display().getCurrent() instanceof TextBox);

            box.setString("13800138000");
            for (int i = 0; i < 2; i++) {
                if (i == 1) {
                    // The second time, the box opens with the number entered before.
                    Phone.key(Phone.CENTRE);
                    assertEquals("13800138000", Phone.textBox().getString());
                }
                Phone.command(Command.OK);
                Phone.await(() -> WineHouseCanvas.state == 17
                        && String.join("", WineHouseCanvas.messageLines).contains("No news today."), 10000);
                // Still being on state 17 half a second later shows the fetched text does not
                // close by itself.
                Phone.sleep(500);
                assertEquals(17, WineHouseCanvas.state);
                Phone.key(Phone.RIGHT_SOFT);
                Phone.awaitState(22);
            }
        } finally {
            server.destroy();
        }
    }
}
