/*
 * Runs the MIDlet in MicroEmulator's headless host on a daemon thread and drives it by pressing
 * keys and choosing commands, waiting on WineHouseCanvas.state between steps. The host loads the
 * game with the system class loader, so get, set and call reach the very static fields the game
 * uses. Records live in the host's in-memory store, so storeSave before a load and record after a
 * save see the game's data. Helpers assume a starting screen: load needs the title menu,
 * saveFromPauseMenu and quit the play field.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The game in MicroEmulator's headless host, started once per test JVM and driven like a phone.
 */
final class Phone {
    static final int RIGHT_SOFT = -7;
    static final int CENTRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /**
     * Set once and reused, so all tests in a JVM share one running game.
     */
    static Thread host;

    /** Starts the MIDlet (startApp blocks until the game exits) and waits for the title menu. */
    static void start() {
        if (host == null) {
            host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SMIDlet", "--propertiesjad", "stubs/local.jad"}));
            host.setDaemon(true);
            host.start();
        }
        // Also waits when the host already runs, so a test needing the title must be left there by
        // the one before.
        await(() -> WineHouseCanvas.state == 3, 20000);
    }

    /** From the title menu: 开始游戏, the difficulty, a name, past the rules text onto the play field. */
    static void newGame(int difficulty) {
        key(CENTRE);
        awaitState(21);
        for (int i = 0; i < difficulty; i++) {
            key(DOWN);
        }
        key(CENTRE);
        textBox().setString("Ann");
        command(Command.OK);
        awaitState(16);
        key(RIGHT_SOFT);
        awaitState(40);
        // the reveal that starts play drops keys for about half a second
        sleep(800);
    }

    /** A saved game in the game's 118-byte layout: difficulty 0, name "Ann", nothing bought. */
    static byte[] save(int money, int reputation, int popularity, int days) {
        // Ints take four bytes, low first; "Ann" takes six bytes at 90, two per character.
        byte[] record = new byte[118];
        SMIDlet.writeIntLittleEndian(record, 0, money);
        SMIDlet.writeIntLittleEndian(record, 4, reputation);
        SMIDlet.writeIntLittleEndian(record, 20, popularity);
        System.arraycopy(SMIDlet.toUnicodeBytes("Ann"), 0, record, 90, 6);
        SMIDlet.writeIntLittleEndian(record, 114, days);
        return record;
    }

    /** Stores the record as record 1 of "game", where the game keeps its save. */
    static void storeSave(byte[] record) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore("game", true);
        // A new store's first record gets ID 1, so later saves overwrite it with setRecord.
        if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(record, 0, record.length);
        } else {
            recordStore.setRecord(1, record, 0, record.length);
        }
        recordStore.closeRecordStore();
    }

    /** Stores the record as the save and loads it with 载入进度 on the title menu. */
    static void load(byte[] record) throws Exception {
        storeSave(record);
        awaitState(3);
        // At most five presses, so a menu that never reaches index 1 fails in the wait below
        // instead of looping.
        for (int i = 0; i < 5 && (Integer) get("menuIndex") != 1; i++) {
            key(RIGHT);
        }
        key(CENTRE);
        awaitState(40);
        sleep(800);
    }

    /** From the play field: the pause menu's 保存进度, then back to play; returns the record. */
    static byte[] saveFromPauseMenu() throws Exception {
        key(RIGHT_SOFT);
        awaitState(22);
        // Down from the first item, which resumes play, picks the save item.
        key(DOWN);
        key(CENTRE);
        awaitState(18);
        // Read while the save notice is up; the caller waits it out or dismisses it.
        return record("game");
    }

    /** From the play field: the pause menu's 结束游戏, back on the title menu. */
    static void quit() {
        key(RIGHT_SOFT);
        awaitState(22);
        // Two presses up from the first item wrap round to the end-game item.
        key(UP);
        key(UP);
        key(CENTRE);
        awaitState(3);
    }

    /**
     * Reads a static field of WineHouseCanvas, private or not; a name that does not match throws
     * NoSuchFieldException.
     */
    static Object get(String name) throws Exception {
        Field field = WineHouseCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = WineHouseCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls one of the game's own methods that take no arguments. */
    static Object call(String name) throws Exception {
        Method method = WineHouseCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        // The method runs on the canvas the MIDlet keeps in its static canvas field, on the test
        // thread.
        Field canvas = SMIDlet.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        return method.invoke(canvas.get(null));
    }

    static String text() {
        // Lines are joined with nothing between, so a match does not depend on where wrapping
        // broke the text.
        return String.join("", WineHouseCanvas.messageLines);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key as the phone's keypad does. */
    static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // The pause gives the game's loop time to see the key before the next one.
        sleep(300);
    }

    /** Chooses the current screen's command of this type, as a soft key would. */
    static void command(int commandType) {
        Displayable current = display().getCurrent();
        Vector<?> commands = display().getCurrentUI().getCommandsUI();
        for (Object ui : commands) {
            Command command = ((CommandUI) ui).getCommand();
            // The first command of the type is chosen, passed to commandAction as a soft key would
            // pass it.
            if (command.getCommandType() == commandType) {
                display().commandAction(command, current);
                sleep(300);
                return;
            }
        }
        throw new AssertionError("no command of type " + commandType);
    }

    static TextBox textBox() {
        await(() -> display().getCurrent() instanceof TextBox, 5000);
        return (TextBox) display().getCurrent();
    }

    static void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // A timeout fails the test naming the state reached, which tells on which screen it
            // stuck.
            assertTrue(System.currentTimeMillis() < end, "timed out, state " + WineHouseCanvas.state);
            sleep(20);
        }
    }

    static void awaitState(int state) {
        await(() -> WineHouseCanvas.state == state, 10000);
    }

    /** Closes a notice once it waits for a key, and waits for the state it leads to. */
    static void dismiss(int nextState) {
        // Pressed before the notice waits for a key, the key could be lost.
        sleep(200);
        key(CENTRE);
        awaitState(nextState);
    }

    static byte[] record(String store) throws Exception {
        // Creating the store when absent lets a store the game never wrote read as null.
        RecordStore recordStore = RecordStore.openRecordStore(store, true);
        try {
            return recordStore.getNumRecords() == 0 ? null : recordStore.getRecord(1);
        } finally {
            recordStore.closeRecordStore();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
