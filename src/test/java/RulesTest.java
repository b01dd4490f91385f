/*
 * Calls the game's day, event, build-menu, purchase and save methods through Phone on the running
 * canvas and checks the static fields they change. The game waits in the name box with its loop
 * stopped, freshGame resets the lists and counters before each test, and Script fixes the event
 * draws. Fields freshGame leaves alone, such as random, subState or days, carry from one test to
 * the next unless a test sets them.
 */
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The day, event, buy and save rules, called on the running game while it waits in the name box,
 * where its loop is stopped.
 */
class RulesTest {
    private static final int CONFIRM = -5;

    /** Stands in for the game's Random so that events can be chosen. */
    static final class Script extends Random {
        /**
         * Only nextInt() is scripted; other Random methods keep their normal draws, and a draw
         * past the last value throws ArrayIndexOutOfBoundsException.
         */
        private final int[] values;
        private int next;

        Script(int... values) {
            this.values = values;
        }

        @Override
        public int nextInt() {
            return values[next++];
        }
    }

    @BeforeAll
    static void parkInTheNameBox() {
        Phone.start();
        Phone.key(Phone.CENTRE);
        Phone.awaitState(21);
        Phone.key(Phone.CENTRE);
        Phone.textBox();
        // The pause lets the game settle in the name box before fields are set.
        Phone.sleep(500);
    }

    @BeforeEach
    void freshGame() throws Exception {
        // New arrays each test; tests fetch them with Phone.get afterwards, so they edit the ones
        // the game now holds.
        Phone.set("buildingsBuiltFlags", new byte[12]);
        Phone.set("girlsHiredFlags", new byte[5]);
        Phone.set("staffHiredFlags", new byte[4]);
        Phone.set("adsActiveFlags", new byte[4]);
        Phone.set("difficulty", 0);
        Phone.set("money", 0);
        Phone.set("reputation", 90);
        Phone.set("popularity", 6000);
        Phone.set("eventCode", (byte) 0);
        Phone.set("fullFlag", 0);
        Phone.set("transitionFrames", 0);
    }

    private static int money() throws Exception {
        return (Integer) Phone.get("money");
    }

    /**
     * eventCode is zeroed first, so 0 afterwards means this day set no comment; reputation is not
     * reset and carries into the next call.
     */
    private static byte eventCodeAfterADayFrom(int popularity) throws Exception {
        Phone.set("popularity", popularity);
        Phone.set("eventCode", (byte) 0);
        Phone.call("advanceDay");
        return (Byte) Phone.get("eventCode");
    }

    @Test
    void incomeIsTenEightOrSixPercentOfVisitorsByDifficulty() throws Exception {
        int[] incomes = {10, 8, 6};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            Phone.set("difficulty", difficulty);
            Phone.set("money", 0);
            Phone.set("reputation", 90);
            // With popularity 6000 a day lifts reputation by ten, so 90 becomes 100 visitors and
            // the three rates pay 10, 8 and 6; advanceDay returns 0 here.
            assertEquals(0, Phone.call("advanceDay"));
            assertEquals(incomes[difficulty], money());
        }
    }

    @Test
    void crossingAPopularityBandSetsItsGuestCommentOnce() throws Exception {
        // Without a singer popularity falls over a day (by 34 from 6000 below), so 4020 and 5020
        // end below 4000 and 5000 and set codes 10 and 11, while 3900 and 6000 set none; that
        // first day also cut reputation from 90 to 80.
        assertEquals(10, eventCodeAfterADayFrom(4020));
        assertEquals(80, Phone.get("reputation"));
        assertEquals(0, eventCodeAfterADayFrom(3900));
        assertEquals(11, eventCodeAfterADayFrom(5020));
        assertEquals(0, eventCodeAfterADayFrom(6000));
        ((byte[]) Phone.get("girlsHiredFlags"))[1] = 10;
        assertEquals(13, eventCodeAfterADayFrom(6900));
        assertEquals(14, eventCodeAfterADayFrom(8900));
    }

    @Test
    void visitorsStopAtCapacityWhichEachBuildingRaises() throws Exception {
        Phone.set("reputation", 145);
        Phone.call("advanceDay");
        // 145 plus the day's ten stops at 150 and fullFlag is set; with building slot 5 built it
        // reaches 155 and is not full.
        assertEquals(150, Phone.get("reputation"));
        assertEquals(1, Phone.get("fullFlag"));

        Phone.set("fullFlag", 0);
        ((byte[]) Phone.get("buildingsBuiltFlags"))[5] = 1;
        Phone.set("reputation", 145);
        Phone.call("advanceDay");
        assertEquals(155, Phone.get("reputation"));
        assertEquals(0, Phone.get("fullFlag"));
    }

    @Test
    void anAdsBonusRisesAndFallsOverItsTwentyDays() throws Exception {
        ((byte[]) Phone.get("buildingsBuiltFlags"))[0] = 1;
        ((byte[]) Phone.get("buildingsBuiltFlags"))[1] = 1;
        byte[] ads = (byte[]) Phone.get("adsActiveFlags");
        // Buildings 0 and 1 make room past the 150 cap. With 15 days left the ad adds 150 to the
        // 100 visitors, paying 25, and counts down to 14; with 20 left it adds 10, paying 11.
        ads[2] = 15;
        Phone.call("advanceDay");
        assertEquals((100 + 150) / 10, money());
        assertEquals(14, ads[2]);

        Phone.set("money", 0);
        ads[2] = 20;
        Phone.call("advanceDay");
        assertEquals(110 / 10, money());
    }

    @Test
    void aSingersContractRunsOutAfterItsDays() throws Exception {
        byte[] girls = (byte[]) Phone.get("girlsHiredFlags");
        // A count of 1 lasts one day: it adds 200 against the day's 34 loss, reaches 0, and the
        // next day only loses 34.
        girls[0] = 1;
        Phone.call("advanceDay");
        assertEquals(6000 - 34 + 200, Phone.get("popularity"));
        assertEquals(0, girls[0]);
        Phone.call("advanceDay");
        assertEquals(6000 - 34 + 200 - 34, Phone.get("popularity"));
    }

    @Test
    void aMoneyEventChangesMoneyByItsPercentUnlessItsHelperPreventsIt() throws Exception {
        Phone.set("money", 2000);
        // Draw 1 picks an event that takes 30 percent: 2000 drops by 600 and eventProfit holds the
        // loss.
        Phone.set("random", new Script(1));
        Phone.call("chooseEvent");
        assertEquals(1400, money());
        assertEquals(-600, Phone.get("eventProfit"));

        ((byte[]) Phone.get("staffHiredFlags"))[1] = 1;
        // With helper slot 1 hired that event is refused and money stays; the draws 0 and 12 end
        // on event index 13.
        Phone.set("random", new Script(1, 0, 12));
        Phone.call("chooseEvent");
        assertEquals(1400, money());
        assertEquals(13, Phone.get("eventIndex"));
    }

    @Test
    void aLeavingHelperIsOneOfThoseHired() throws Exception {
        // Draw 10 needs a hired helper; with none it draws again and 12 gives index 13 as above.
        Phone.set("random", new Script(10, 12));
        Phone.call("chooseEvent");
        assertEquals(13, Phone.get("eventIndex"));

        byte[] staff = (byte[]) Phone.get("staffHiredFlags");
        staff[0] = 1;
        staff[2] = 1;
        // With slots 0 and 2 hired, the second draw, 1, ends on slot 2, which is cleared.
        Phone.set("random", new Script(10, 1));
        Phone.call("chooseEvent");
        assertArrayEquals(new byte[] {1, 0, 0, 0}, staff);
        assertEquals(2, Phone.get("leavingHelperSlot"));
    }

    private static void confirmInList(int subState, int menuIndex) throws Exception {
        // Cleared so that a message found afterwards was set by this call.
        Phone.set("statusMessage", null);
        Phone.set("subState", subState);
        Phone.set("menuIndex", menuIndex);
        // handleBuildMenu takes the key from lastKeyCode, so no key press is needed.
        Phone.set("lastKeyCode", CONFIRM);
        Phone.call("handleBuildMenu");
    }

    @Test
    void aListRefusesWhatCostsTooMuchOrIsAlreadyOwned() throws Exception {
        Phone.set("money", 500);
        confirmInList(15, 0);
        // 500 is too little for item 0 of list 15: the refusal shows and the list stays open.
        assertEquals("\u8d44\u91d1\u4e0d\u8db3", Phone.get("statusMessage"));
        assertEquals(15, Phone.get("subState"));

        Phone.set("money", 5000);
        ((byte[]) Phone.get("buildingsBuiltFlags"))[4] = 1;
        // Item 1 of list 16 is building slot 4, so it is refused as built; item 2 is free and
        // moves on to sub-state 24.
        confirmInList(16, 1);
        assertEquals("\u5df2\u7ecf\u5efa\u9020\u8be5\u9879\u76ee\u3002", Phone.get("statusMessage"));
        confirmInList(16, 2);
        assertEquals(24, Phone.get("subState"));

        ((byte[]) Phone.get("staffHiredFlags"))[3] = 1;
        confirmInList(13, 3);
        assertEquals("\u5df2\u7ecf\u96c7\u4f63\u8be5\u4eba\u5458\u3002", Phone.get("statusMessage"));
    }

    private static void confirmPurchase(int subState, int menuIndex) throws Exception {
        Phone.set("subState", subState);
        Phone.set("menuIndex", menuIndex);
        Phone.set("transitionFrames", 0);
        Phone.set("lastKeyCode", CONFIRM);
        Phone.call("updateMainScreen");
    }

    @Test
    void aBuildingTakesTheSlotAndCostOfItsListAndTier() throws Exception {
        Phone.set("money", 5000);
        // Item 1 of sub-state 25 builds slot 7 for 800, closes the menus (sub-state 0) and sets
        // event code 5.
        confirmPurchase(25, 1);
        assertEquals(1, ((byte[]) Phone.get("buildingsBuiltFlags"))[7]);
        assertEquals(4200, money());
        assertEquals(0, Phone.get("subState"));
        assertEquals((byte) 5, Phone.get("eventCode"));
    }

    @Test
    void aNewSingerOrAdReplacesThePreviousOne() throws Exception {
        Phone.set("money", 6000);
        byte[] girls = (byte[]) Phone.get("girlsHiredFlags");
        girls[2] = 6;
        // Item 4 hires a singer for 5000 and ten days; the one in slot 2 with six days left is
        // dropped.
        confirmPurchase(20, 4);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 10}, girls);
        assertEquals(1000, money());

        byte[] ads = (byte[]) Phone.get("adsActiveFlags");
        ads[1] = 7;
        confirmPurchase(22, 3);
        assertArrayEquals(new byte[] {0, 0, 0, 20}, ads);
        // The ad costs 1500 from 1000, leaving -500: this step does not check funds, which the
        // list does.
        assertEquals(-500, money());
        assertEquals((byte) 4, Phone.get("eventCode"));
    }

    @Test
    void aSaveLoadsBackEveryValueAndARecordOfAnotherLengthIsNoSave() throws Exception {
        Phone.set("money", 12345);
        Phone.set("reputation", 321);
        Phone.set("popularity", 7654);
        Phone.set("difficulty", 2);
        Phone.set("playerName", "Ann");
        Phone.set("days", 77);
        byte[] built = (byte[]) Phone.get("buildingsBuiltFlags");
        built[11] = 1;
        ((byte[]) Phone.get("girlsHiredFlags"))[4] = 8;
        ((byte[]) Phone.get("staffHiredFlags"))[3] = 1;
        ((byte[]) Phone.get("adsActiveFlags"))[0] = 19;
        // saveGame writes record 1 of store game and returns true.
        assertTrue((Boolean) Phone.call("saveGame"));
        byte[] record = Phone.record("game");
        assertEquals(12345, SMIDlet.readIntLittleEndian(record, 0));
        assertEquals(77, SMIDlet.readIntLittleEndian(record, 114));

        // freshGame and these two sets clear every saved value, so the asserts below prove
        // loadGame restored them.
        freshGame();
        Phone.set("playerName", "");
        Phone.set("days", 0);
        assertTrue((Boolean) Phone.call("loadGame"));
        assertEquals(12345, money());
        assertEquals(321, Phone.get("reputation"));
        assertEquals(7654, Phone.get("popularity"));
        assertEquals(2, Phone.get("difficulty"));
        assertEquals("Ann", Phone.get("playerName"));
        assertEquals(77, Phone.get("days"));
        assertEquals(1, ((byte[]) Phone.get("buildingsBuiltFlags"))[11]);
        assertEquals(8, ((byte[]) Phone.get("girlsHiredFlags"))[4]);
        assertEquals(1, ((byte[]) Phone.get("staffHiredFlags"))[3]);
        assertEquals(19, ((byte[]) Phone.get("adsActiveFlags"))[0]);

        // A 117-byte record is refused: loadGame returns false and leaves money as it was.
        Phone.storeSave(new byte[117]);
        Phone.set("money", 1);
        assertFalse((Boolean) Phone.call("loadGame"));
        assertEquals(1, money());
    }
}
