/*
 * Starts a game at the second difficulty, resumes from the pause menu's first item, saves, then
 * quits to the title.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class PauseTest {

    @Test
    void thePauseMenuSavesResumesAndEndsTheGame() throws Exception {
        Phone.start();
        Phone.newGame(1);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(22);
        Phone.key(Phone.CENTRE);
        Phone.awaitState(40);

        assertNotNull(Phone.saveFromPauseMenu());
        assertEquals("\u4fdd\u5b58\u8fdb\u5ea6\u6210\u529f", Phone.text());
        // The save notice goes back to play on its own.
        Phone.await(() -> WineHouseCanvas.state == 40, 6000);
        Phone.quit();
    }
}
