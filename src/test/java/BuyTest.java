/*
 * Starts a new game at the first difficulty and buys a first building through the menus, then
 * checks the finished-build notice, the flag in the save and the charge.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuyTest {

    @Test
    void buildingTheFirstCountingHouseChargesItAndShowsTheNotice() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Phone.key(Phone.CENTRE);
        Phone.sleep(700);
        Phone.key(Phone.CENTRE);
        Phone.key(Phone.CENTRE);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.CENTRE);
        Phone.key(Phone.CENTRE);
        Phone.key(Phone.CENTRE);
        Phone.awaitState(18);
        assertEquals("\u5b8c\u6210\u5efa\u9020!", Phone.text());
        Phone.dismiss(40);

        byte[] record = Phone.saveFromPauseMenu();
        // Byte 48 of the record is the flag this build sets; the money range leaves room for the
        // income of the days that pass during the keys.
        assertEquals(1, record[48]);
        int money = SMIDlet.readIntLittleEndian(record, 0);
        assertTrue(money >= 4000 && money < 4100, "money " + money);
    }
}
