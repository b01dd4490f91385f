/*
 * Opens the third title item, checks its heading and that scrolling stops at the last page, then
 * closes it back to the title.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InfoTest {

    @Test
    void gameInfoScrollsAndClosesBackToTheTitle() throws Exception {
        Phone.start();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.CENTRE);
        Phone.awaitState(17);
        assertEquals("\u6e38\u620f\u4fe1\u606f", Phone.get("statusMessage"));
        Phone.sleep(200);
        // the line count comes from the machine's font widths: down stops where the text ends
        int end = Math.max(0, WineHouseCanvas.messageLines.size() - (Integer) Phone.get("visibleLines"));
        // One press more than needed shows that down is clamped at end.
        for (int i = 0; i <= end; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(end, Phone.get("scrollOffset"));
        Phone.key(Phone.UP);
        assertEquals(Math.max(0, end - 1), Phone.get("scrollOffset"));
        // The right soft key closes the text.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(3);
    }
}
