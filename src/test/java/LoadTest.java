/*
 * Checks the notice for loading with no save, then that a save with several extra bytes set comes
 * back byte for byte when saved again.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class LoadTest {

    @Test
    void loadingWithoutASaveSaysSoThenASaveResumesWhereItWas() throws Exception {
        // The host keeps records in memory, so no save exists unless an earlier test in this JVM
        // made one.
        Phone.start();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.CENTRE);
        Phone.awaitState(18);
        assertEquals("\u6ca1\u6709\u8fdb\u5ea6", Phone.text());
        Phone.awaitState(3);

        byte[] saved = Phone.save(7777, 120, 6500, 12);
        saved[74] = 1;
        saved[50] = 1;
        saved[61] = 9;
        saved[66] = 1;
        saved[70] = 15;
        Phone.load(saved);
        byte[] resaved = Phone.saveFromPauseMenu();
        assertArrayEquals(saved, resaved);
    }
}
