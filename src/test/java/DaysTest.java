/*
 * Loads hand-made saves into the running game and watches the play field over the next days:
 * income, notices in state 18, the event on day 30, the win and the bankruptcy. Each test starts
 * from the title menu and ends back on it, by quitting or by the notice that ends the game, so the
 * next test's load finds the title.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The play field as it runs: days, notices, the 30th-day event, the win and the bankruptcy. */
class DaysTest {

    @BeforeAll
    static void start() {
        Phone.start();
    }

    @Test
    void daysPassAndBringIncome() throws Exception {
        Phone.load(Phone.save(5000, 100, 6000, 0));
        Phone.sleep(3500);
        byte[] record = Phone.saveFromPauseMenu();
        int days = SMIDlet.readIntLittleEndian(record, 114);
        assertTrue(days >= 2, "days " + days);
        // Reputation 100 at popularity 6000 rises by ten a day (145 to 155 in RulesTest), so each
        // day pays at least 11 at difficulty 0, above the 10 a day this bound allows.
        assertTrue(SMIDlet.readIntLittleEndian(record, 0) > 5000 + days * 10);
        // The save notice returns to play by itself.
        Phone.awaitState(40);
        Phone.quit();
    }

    @Test
    void popularityFallingBelowABandShowsAGuestComment() throws Exception {
        // As RulesTest shows, a day from 4020 sets event code 10, which appears here as a notice.
        Phone.load(Phone.save(5000, 100, 4020, 0));
        Phone.awaitState(18);
        assertEquals("\u987e\u5ba2\u5f00\u59cb\u8ba8\u538c\u8fd9\u4e2a\u9152\u697c\u4e86", Phone.text());
        Phone.dismiss(40);
        Phone.quit();
    }

    @Test
    void aFullHouseIsAnnouncedOnce() throws Exception {
        Phone.load(Phone.save(5000, 150, 6000, 0));
        Phone.awaitState(18);
        assertEquals("\u9152\u697c\u4eba\u6570\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\uff0c\u8bf7\u589e\u52a0\u65b0\u7684\u8bbe\u5907\u3002", Phone.text());
        Phone.dismiss(40);
        // Play still running after 2.5 more seconds shows the full-house notice did not come back.
        Phone.sleep(2500);
        assertEquals(40, WineHouseCanvas.state);
        Phone.quit();
    }

    @Test
    void everyThirtiethDayBringsAnEvent() throws Exception {
        // Day 29 becomes day 30 on the first tick; the message is matched on its start, since more
        // text may follow it.
        Phone.load(Phone.save(5000, 100, 6000, 29));
        Phone.awaitState(18);
        String text = Phone.text();
        boolean known = false;
        for (String message : (String[]) Phone.get("eventMessages")) {
            known |= text.startsWith(message);
        }
        assertTrue(known, text);
        Phone.dismiss(40);
        Phone.quit();
    }

    @Test
    void reachingTheGoalWinsAndShowsTheScore() throws Exception {
        Phone.load(Phone.save(20000, 100, 6000, 100));
        Phone.awaitState(18);
        assertTrue(Phone.text().contains("20000G!"));
        // Dismissing the win notice leads to state 45, where select shows the score notice.
        Phone.dismiss(45);
        Phone.sleep(300);
        Phone.key(Phone.CENTRE);
        Phone.awaitState(18);
        assertEquals("\u60a8\u7684\u5f97\u5206:49980", Phone.text());
        Phone.dismiss(3);
    }

    @Test
    void noVisitorsMeansBankruptcy() throws Exception {
        Phone.load(Phone.save(5000, 0, 3000, 0));
        Phone.awaitState(18);
        assertTrue(Phone.text().startsWith("\u5f88\u9057\u61be"));
        Phone.dismiss(3);
    }
}
