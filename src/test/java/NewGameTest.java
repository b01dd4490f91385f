/*
 * Walks the new-game path: the difficulty list and its way back, a refused empty name, then a name
 * onto the rules text and the play field, and checks the starting save.
 */
import javax.microedition.lcdui.Command;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NewGameTest {

    @Test
    void aNewGameGoesThroughDifficultyAndNameToPlayWithItsStartingMoney() throws Exception {
        Phone.start();
        Phone.key(Phone.CENTRE);
        Phone.awaitState(21);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(3);

        Phone.key(Phone.CENTRE);
        Phone.awaitState(21);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.CENTRE);
        Phone.textBox().setString("");
        Phone.command(Command.OK);
        // An empty name is refused: the state stays at 11 and BACK still reaches the difficulty
        // list.
        assertEquals(11, WineHouseCanvas.state);
        Phone.command(Command.BACK);
        Phone.awaitState(21);

        Phone.key(Phone.CENTRE);
        Phone.textBox().setString("Ann");
        Phone.command(Command.OK);
        Phone.awaitState(16);
        assertTrue(Phone.text().contains("30000G"));
        assertTrue(Phone.text().contains("Ann"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(40);
        Phone.sleep(800);

        byte[] record = Phone.saveFromPauseMenu();
        // Byte 74 reads 2: the list kept the third difficulty across BACK, which starts with 1000
        // money on day 0.
        assertEquals(0, SMIDlet.readIntLittleEndian(record, 114));
        assertEquals(1000, SMIDlet.readIntLittleEndian(record, 0));
        assertEquals(2, record[74]);
    }
}
