/*
 * Picks the title menu's item one step left of the start and checks that the MIDlet ends and its
 * host thread finishes.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ExitTest {

    @Test
    void exitOnTheTitleDestroysTheMidlet() throws Exception {
        Phone.start();
        Phone.key(Phone.LEFT);
        Phone.key(Phone.CENTRE);
        Phone.await(() -> SMIDlet.done && !Phone.host.isAlive(), 5000);
        assertTrue(SMIDlet.done);
    }
}
