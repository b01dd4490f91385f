/*
 * Toggles the title menu's fourth item and waits until the game's para store holds a 60-byte
 * record with bit 0 of its first byte set.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SoundTest {

    @Test
    void turningTheSoundOnAtTheTitleKeepsItInPara() throws Exception {
        Phone.start();
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.CENTRE);
        Phone.await(() -> {
            try {
                byte[] para = Phone.record("para");
                return para != null && (para[0] & 1) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        assertEquals(60, Phone.record("para").length);
    }
}
