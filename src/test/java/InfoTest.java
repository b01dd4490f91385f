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
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(2, Phone.get("scrollOffset"));
        Phone.key(Phone.UP);
        assertEquals(1, Phone.get("scrollOffset"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(3);
    }
}
