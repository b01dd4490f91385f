/*
 * Starts the host and checks that the 176 by 208 background image is loaded by the time the title
 * menu shows.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class StartTest {

    @Test
    void theHostStartsTheMidletOnTheTitleMenuWithItsImages() {
        Phone.start();
        assertNotNull(WineHouseCanvas.backgroundImage);
        assertEquals(176, WineHouseCanvas.backgroundImage.getWidth());
        assertEquals(208, WineHouseCanvas.backgroundImage.getHeight());
    }
}
