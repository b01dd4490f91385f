/*
 * Runs a tavern-management game on a 176×208 area centred on a Nokia full-screen canvas. One
 * background thread in run steps a numeric state machine, reads keys, advances business days and
 * repaints each frame; paint draws whatever the current state and subState call for. Key callbacks
 * only record presses in shared static fields (keyHeld, pendingKey, lastKeyCode, waitingInput),
 * and the thread acts on them in its next frame. Money, visitors, popularity and the purchase flag
 * arrays are static fields that run, the menus and the drawing code share. Record store "para"
 * holds preferences and "game" holds a saved game. The constructor loads preferences; showNotify
 * then starts the thread, whose state 0 must allocate the flag arrays before any game code runs.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Canvas, frame loop and text-box listener in one object. Nearly all state is static, so the game
 * expects a single instance.
 */
public final class WineHouseCanvas extends FullCanvas implements Runnable, CommandListener {

    /**
     * Translucent fill for drawPopupBox. That method reads a 128×53 block with scan length 128
     * from offset 0, which needs 6784 entries; the array holds 7150.
     */
    static int pixels[];
    /**
     * Device screen size, read once in the constructor and used for full-screen clips and
     * centring.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Small plain system font. The constructor copies it into font and takes lineHeight from it,
     * so every text layout depends on its height.
     */
    private static final Font baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    /**
     * Left edge of the 176×208 play area, centred on the screen. On a 240-pixel-wide screen (240 −
     * 176) >> 1 gives 32; subtraction binds before the shift.
     */
    private static int originX;
    /**
     * Top edge of the play area, found the same way. drawGameScene moves it 10 pixels down for a
     * while and recomputes it from screenHeight afterwards.
     */
    private static int originY;
    /**
     * Created in state 0. randomInt fails if it runs before that.
     */
    private static Random random;
    private static SMIDlet midlet;
    /**
     * Difficulty menu labels. Index i is also the difficulty value, the winGoals entry and the
     * resetGame case.
     */
    private static final String difficultyNames[] = {
        "\u7b80\u5355", "\u5bb9\u6613", "\u56f0\u96be"
    };
    /**
     * Title-menu labels in the order handleMenuSelect's state-3 cases 0–4 expect. drawTitleMenu
     * overwrites element 3 in place with a label that shows the sound setting.
     */
    private static final String mainMenuItems[] = {
        "\u5f00\u59cb\u6e38\u620f", "\u8f7d\u5165\u8fdb\u5ea6", "\u6e38\u620f\u4fe1\u606f", "\u97f3\u6548:", "\u9000\u51fa\u6e38\u620f"
    };
    /**
     * Pause-menu labels matching state-22 cases 0–6 in handleMenuSelect. Entry 3 gets an on/off
     * suffix when drawn.
     */
    private static final String pauseMenuItems[] = {
        "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8f7d\u5165\u8fdb\u5ea6", "\u97f3\u6548:", "\u6e38\u620f\u4fe1\u606f", "\u7ed3\u675f\u6e38\u620f", "\u66f4\u591a\u7cbe\u5f69"
    };
    /**
     * 33 names reached only through the index tables below. drawBuildScreen draws a 20-pixel icon
     * column from iconImage for every index below 25, so entries 25–32 are menu headings without
     * icons.
     */
    private static final String itemNames[] = {
        "\u96c5\u5ea7", "\u5305\u95f4", "\u677e\u7af9\u6885\u5c45", "\u4eac\u57ce\u620f\u73ed", "\u6c11\u95f4\u620f\u73ed", "\u9999\u7389\u73ed", "\u666e\u901a\u8d26\u623f", "\u9ad8\u7ea7\u8d26\u623f", "\u8d85\u7ea7\u8d26\u623f", "\u666e\u901a\u821e\u5973",
        "\u5bab\u5ef7\u821e\u5973", "\u98de\u71d5\u821e\u5973", "\u5e10\u623f", "\u95e8\u7ae5", "\u6742\u5de5", "\u62a4\u9662", "\u5c0f\u5e7f\u544a", "\u8857\u5934\u62c9\u5ba2", "\u540d\u4eba\u5ba3\u4f20", "\u7f8e\u98df\u5927\u4f1a",
        "\u9648\u5706\u5706", "\u8463\u5c0f\u5b9b", "\u675c\u5341\u5a18", "\u674e\u5e08\u5e08", "\u82cf\u5c0f\u5c0f", "\u9152\u5e97\u8bbe\u5907", "\u7ea2\u724c\u6b4c\u5973", "\u5e2e\u624b", "\u5ba3\u4f20\u5e7f\u544a", "\u8d26\u623f",
        "\u821e\u5973", "\u620f\u73ed", "\u5305\u53a2"
    };
    /**
     * One row per singer slot, in the order of girlCosts and girlsHiredFlags. Column 0 is shown
     * while browsing the singer list; column 1 is shown once she is hired and her contract counter
     * is above 7.
     */
    private static final String girlStories[][] = {
        {
            "\u9887\u5177\u76db\u540d\u7684\u9752\u697c\u5973\u5b50", "\u7ee3\u5e55\u8299\u84c9\u4e00\u7b11\u5f00\uff0c\u773c\u6ce2\u624d\u52a8\u88ab\u4eba\u731c\u3002"
        }, {
            "\u5728\u94b1\u5858\u4e00\u5e26\u6781\u6709\u540d\u7684\u8bd7\u5993", "\u71d5\u5f15\u83ba\u62db\u67f3\u5939\u9053,\u7ae0\u53f0\u76f4\u5f15\u5230\u897f\u6e56\u3002"
        }, {
            "\u7f8e\u8c8c\u60ca\u52a8\u7687\u65cf\u7684\u79e6\u6dee\u540d\u5993", "\u68a6\u5e7b\u5c18\u7f18\uff0c\u4f24\u5fc3\u60c5\u52a8\uff0c\u83ba\u83ba\u8fdc\u53bb\uff0c\u76fc\u76fc\u697c\u7a7a\u3002"
        }, {
            "\u4f7f\u7687\u5e1d\u4e3a\u4e4b\u503e\u5012\u7684\u5973\u5b50", "\u968b\u5824\u4e0a\uff0c\u66fe\u89c1\u51e0\u756a\u62c2\u6c34\uff0c\u98d8\u7ef5\u9001\u884c\u8272\u3002"
        }, {
            "\u503e\u56fd\u503e\u57ce\uff0c\u8ff7\u5012\u4f17\u751f", "\u59bb\u5b50\u5c82\u5e94\u5173\u5927\u8ba1,\u82f1\u96c4\u65e0\u5948\u662f\u591a\u60c5\u3002"
        }
    };
    /**
     * Twelve descriptions in buildingsBuiltFlags order, grouped by three. showCategoryMessage adds
     * 0, 3, 6 or 9 for subStates 15–18.
     */
    private static final String facilityDescriptions[] = {
        "\u4e0d\u80fd\u5e94\u4ed8\u592a\u591a\u7684\u5ba2\u4eba", "\u53ef\u4ee5\u540c\u65f6\u63a5\u5f85\u5927\u91cf\u5ba2\u4eba", "\u518d\u591a\u5ba2\u4eba\u4e5f\u6ca1\u95ee\u9898", "\u5356\u827a\u4e3a\u751f\u7684\u4e00\u822c\u821e\u5973", "\u66fe\u7ecf\u4e3a\u7687\u4e0a\u732e\u821e", "\u7edd\u8272\u4f73\u4eba\uff0c\u821e\u6280\u582a\u79f0\u4eac\u57ce\u7b2c\u4e00", "\u666e\u901a\u7684\u620f\u73ed\u5b50\uff0c\u672c\u4e8b\u8fd8\u884c", "\u4eac\u57ce\u7684\u620f\u73ed\u5b50\uff0c\u636e\u8bf4\u7ed9\u7687\u4e0a\u6f14\u8fc7", "\u5929\u4e0b\u95fb\u540d\u7684\u620f\u73ed\u5b50", "\u7528\u5c4f\u98ce\u9694\u5f00\u7684\u5ea7\u4f4d", "\u72ec\u7acb\u5206\u5f00\u7684\u623f\u95f4\uff0c\u4e0d\u53d7\u5916\u754c\u5e72\u6270", "\u6709\u4e13\u4eba\u670d\u52a1\u7684\u8c6a\u534e\u5305\u53a2"
    };
    /**
     * One row per ad slot. Column 0 describes the ad in the list; column 1 is the result message
     * shown when eventCode is the slot number plus one.
     */
    private static final String adPromotions[][] = {
        {
            "\u5728\u96c6\u5e02\u4e0a\u6563\u53d1\u5c0f\u4f20\u5355", "\u4eba\u4eec\u6e10\u6e10\u77e5\u9053\u4e86\u8fd9\u4e2a\u9152\u697c"
        }, {
            "\u5728\u8857\u4e0a\u5bfb\u627e\u5ba2\u4eba\uff0c\u4ecb\u7ecd\u9152\u697c", "\u4eba\u4eec\u90fd\u77e5\u9053\u4e86\u8fd9\u4e2a\u9152\u697c"
        }, {
            "\u5229\u7528\u77e5\u540d\u4eba\u58eb\u4e3a\u9152\u697c\u5ba3\u4f20", "\u4eba\u4eec\u90fd\u770b\u5230\u4e86\u6d88\u606f,\u4eba\u8d8a\u6765\u8d8a\u591a"
        }, {
            "\u4e3e\u529e\u7f8e\u98df\u5927\u4f1a\uff0c\u5438\u5f15\u5929\u4e0b\u4eba", "\u4eba\u4eec\u6155\u540d\u800c\u6765"
        }
    };
    /**
     * Random events chosen by chooseEvent. Entries 0–9 pair with eventProfitPercents and get the
     * amount appended. Entries 10–11 get the departing helper's name put in front. The rest are
     * shown as they are.
     */
    private static final String eventMessages[] = {
        "\u4f60\u8fd9\u91cc\u592a\u810f\u592a\u4e71\uff0c\u5b98\u5e9c\u7f5a\u4f60", "\u5ba2\u4eba\u5acc\u4f60\u8fd9\u592a\u810f\uff0c\u4e0d\u4ed8\u94b1\uff0c\u4f60\u635f\u5931", "\u6709\u5c0f\u6d41\u6c13\u5728\u5e97\u91cc\u95f9\u4e8b\uff0c\u635f\u5931", "\u5c0f\u5077\u5077\u4e86\u5ba2\u4eba\u7684\u4e1c\u897f,\u4f60\u8d54\u5ba2\u4eba", "\u5b98\u5e9c\u7684\u4eba\u6765\u68c0\u67e5\uff0c\u4f60\u9001\u51fa", "\u5ba2\u4eba\u5bf9\u8fd9\u91cc\u7279\u522b\u6ee1\u610f\uff0c\u591a\u7ed9\u4e86\u996d\u94b1", "\u5ba2\u4eba\u4e22\u4e86\u4e00\u4e2a\u94b1\u5305\u5728\u4f60\u8fd9\u91cc\uff0c\u5f97\u5230", "\u6765\u4e86\u4e00\u4e2a\u5bcc\u7fc1,\u975e\u5e38\u6ee1\u610f\u9152\u697c,\u7ed9\u4f60", "\u5b98\u5458\u529e\u559c\u4e8b\u79df\u7528\u4f60\u7684\u573a\u5730\uff0c\u5f97\u5230", "\u4e00\u4f4d\u795e\u79d8\u4eba\u58eb\u5149\u4e34\uff0c\u5e76\u8d4f\u4e86\u4f60", "\u5acc\u8fd9\u91cc\u94b1\u5c11\uff0c\u8d70\u4e86", "\u6323\u591f\u94b1\u60f3\u56de\u5bb6\uff0c\u5411\u4f60\u8f9e\u884c", "\u5ba2\u4eba\u4eec\u975e\u5e38\u559c\u6b22\u4f60\u7684\u9152\u697c\uff01", "\u4f60\u5e94\u8be5\u591a\u96c7\u4f63\u51e0\u4e2a\u5e2e\u624b", "\u8981\u63d0\u9192\u5927\u5bb6\u5c0f\u5fc3\u6252\u624b", "\u6709\u6b4c\u821e\u76f8\u4f34\u5ba2\u4eba\u4f1a\u66f4\u5f00\u5fc3\u7684", "\u5927\u5bb6\u5fc3\u60c5\u597d\u4e86,\u81ea\u7136\u4eba\u6570\u5c31\u591a\u4e86", "\u6709\u5fc5\u8981\u65f6,\u4e3a\u9152\u697c\u505a\u505a\u5ba3\u4f20\u4e5f\u5f88\u5fc5\u8981", "\u96c7\u4f63\u62a4\u9662\u53ef\u4ee5\u51cf\u5c11\u5c0f\u5077\u548c\u6d41\u6c13\u7684\u51fa\u73b0", "\u9152\u697c\u7684\u6c1b\u56f4\u5438\u5f15\u4e86\u66f4\u591a\u7684\u4eba", "\u5ba2\u4eba\u5403\u5b8c\u996d\u8981\u53ca\u65f6\u6536\u62fe", "\u589e\u52a0\u8bbe\u5907\u80fd\u591f\u589e\u52a0\u5ba2\u4eba\u4e0a\u95e8", "\u6742\u5de5\u53ef\u4ee5\u8fc5\u901f\u6e05\u7406\u9152\u697c\u7684\u5783\u573e", "\u6b4c\u5973\u53ef\u4ee5\u63d0\u9ad8\u5927\u5bb6\u7684\u5fc3\u60c5"
    };
    /**
     * Guest mood lines, selected by eventCode − 10 for the codes 10–14 that advanceDay sets when
     * popularity crosses a threshold.
     */
    private static String guestComments[] = {
        "\u987e\u5ba2\u5f00\u59cb\u8ba8\u538c\u8fd9\u4e2a\u9152\u697c\u4e86", "\u987e\u5ba2\u5bf9\u9152\u697c\u6709\u70b9\u610f\u89c1", "\u987e\u5ba2\u6e10\u6e10\u559c\u6b22\u8fd9\u4e2a\u9152\u697c\u4e86", "\u987e\u5ba2\u5bf9\u8fd9\u4e2a\u9152\u697c\u6bd4\u8f83\u6ee1\u610f", "\u987e\u5ba2\u7231\u4e0a\u8fd9\u4e2a\u9152\u697c\u4e86"
    };
    /**
     * One-based index into eventMessages set by chooseEvent. Subtract one before indexing; 0 means
     * no event.
     */
    private static int eventIndex;
    /**
     * Staff slot that chooseEvent cleared, used to look up the helper's name in helperIndexes for
     * the message.
     */
    private static int leavingHelperSlot;
    /**
     * Signed money change of the last profit or loss event. The message shows its absolute value.
     */
    private static int eventProfit;
    /**
     * Percent of current money gained or lost for eventMessages 0–9. With 2000 money, entry 1
     * (−30) costs 600.
     */
    private static final int eventProfitPercents[] = {
        -10, -30, -30, -20, -10, 10, 10, 20, 20, 20
    };
    /**
     * Prices in buildingsBuiltFlags order: accounts 0–2, dancers 3–5, shows 6–8, private rooms
     * 9–11. The screens reach them as menuIndex plus 0, 3, 6 or 9.
     */
    private static final int buildCosts[] = {
        1000, 1500, 2500, 500, 1000, 1700, 100, 800, 1600, 700, 1200, 1500
    };
    /**
     * Capacity added by each built facility in maxCapacity. With all twelve built the cap is 150 +
     * 1200 = 1350.
     */
    private static final int buildingBonuses[] = {
        100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100
    };
    /**
     * Hiring price per singer slot, checked against money in handleBuildMenu and charged in
     * updateMainScreen.
     */
    private static final int girlCosts[] = {
        500, 1000, 2000, 3000, 5000
    };
    /**
     * Popularity added on each day that the slot's contract counter is above 0.
     */
    private static final int girlPopularityGains[] = {
        200, 300, 500, 600, 700
    };
    /**
     * Wage per staff slot. Slots 0–3 are also the staffHiredFlags indexes and the first four event
     * indexes, which a hired helper may block.
     */
    private static final int helperCosts[] = {
        300, 500, 700, 900
    };
    /**
     * Price per ad slot. Buying one cancels any ad already running.
     */
    private static final int adCosts[] = {
        300, 600, 1000, 1500
    };
    /**
     * Extra daily visitors per ad slot at full strength. advanceDay and the HUD scale them by how
     * far into its 20 days the ad is.
     */
    private static final short adBonuses[] = {
        100, 200, 300, 400
    };
    /**
     * Money needed to win, per difficulty. run checks it before each day is processed.
     */
    private static final int winGoals[] = {
        20000, 25000, 30000
    };
    /**
     * itemNames entries for the four top-level purchase categories of subState 10: facilities,
     * singers, helpers and ads.
     */
    private static final byte mainCategoryItems[] = {
        25, 26, 27, 28
    };
    /**
     * itemNames entries for the four facility groups of subState 11. Position i leads to subState
     * 15 + i.
     */
    private static final byte equipmentIndexes[] = {
        29, 30, 31, 32
    };
    /**
     * Names for the account-room group. Position i is building flag i.
     */
    private static final byte accountIndexes[] = {
        6, 7, 8
    };
    /**
     * Names for the dancer group. Position i is building flag 3 + i.
     */
    private static final byte danceIndexes[] = {
        9, 10, 11
    };
    /**
     * Names for the show group. Position i is building flag 6 + i, whatever order the names appear
     * in here.
     */
    private static final byte showIndexes[] = {
        4, 3, 5
    };
    /**
     * Names for the private-room group. Position i is building flag 9 + i.
     */
    private static final byte packageIndexes[] = {
        0, 1, 2
    };
    /**
     * Row i is singer slot i in girlCosts, girlPopularityGains, girlStories and girlsHiredFlags.
     */
    private static final byte singerIndexes[] = {
        22, 24, 21, 23, 20
    };
    /**
     * Names for staff slots 0–3, used in the helper list, the hire screen and the departure
     * message.
     */
    private static final byte helperIndexes[] = {
        14, 13, 12, 15
    };
    /**
     * Names and icon columns for ad slots 0–3.
     */
    private static final byte adIndexes[] = {
        16, 17, 18, 19
    };
    /**
     * Wrapped text lines that the drawing code reads. States 4, 8, 16, 17 and 18 and the
     * build-screen text box expect it to be non-null, and this class only ever sets it to null.
     */
    public static Vector messageLines;
    /**
     * Two meanings. In states 4 and 16 it is a pixel offset of text rising up the screen; in
     * states 9 and 17 it is the index of the first visible line.
     */
    private static int scrollOffset;
    /**
     * Height of one text line. Lists step by lineHeight + 1, menus by lineHeight + 8.
     */
    private static int lineHeight;
    /**
     * Cursor of whichever menu is active. Every menu shares it with menuSize and wraps at both
     * ends.
     */
    private static int menuIndex;
    private static int menuSize;
    /**
     * Top-level state number. run advances it each frame and paint picks its drawing from it.
     */
    public static int state;
    /**
     * State seen on the previous frame. States 0, 45 and 100 and the message states compare it to
     * state to run one-time setup on their first frame.
     */
    public static int previousState;
    /**
     * Inside state 40: 0 is the tavern view, 1 follows a message, 10–18 are purchase menus and
     * 20–26 are confirmation screens.
     */
    private static int subState;
    /**
     * Direction currently held: −2 up, −1 left, 1 right, 2 down. keyReleased sets it to 0; the
     * thread reads it for auto-repeat.
     */
    private static int keyHeld;
    /**
     * A direction press the thread has not used yet. Each reader clears it after acting, so a
     * quick tap counts once even if released before the next frame.
     */
    private static int pendingKey;
    /**
     * Set by hideNotify and exitGame. The frame loop exits when it sees it, and paint draws
     * nothing while it is set.
     */
    private static boolean paused;
    private static boolean needsRepaint;
    /**
     * Music on or off, saved in byte 0 of the preferences record.
     */
    private static boolean soundOn;
    /**
     * True while a game is running. The info screen uses it to return to the pause menu (22)
     * rather than the title (3).
     */
    private static boolean inGame;
    /**
     * True while a message waits for a key. keyPressed clears it and the message states then move
     * to returnState.
     */
    private static boolean waitingInput;
    /**
     * Target length of the current frame in ms. It also sets message timing (100 ms per tick) and
     * day speed (130 ms frames).
     */
    private static int frameDelay;
    /**
     * Auto-repeat throttle. Menus act on every second frame while a key is held; the tavern view
     * acts from the second frame on.
     */
    private static int repeatCounter;
    /**
     * Soft or select key kept as a small negative number (for example −7) from the byte cast in
     * keyPressed. Handlers reset it to 0 once they have acted.
     */
    private static int lastKeyCode;
    private static long frameStart;
    private static long frameElapsed;
    /**
     * Shared scratch counter for most loops, including maxCapacity. A loop over loopIndex must not
     * call maxCapacity inside its body, or the counter is overwritten.
     */
    private static int loopIndex;
    private static int lineIndex;
    /**
     * Shared scratch value that many methods overwrite. It holds nothing between calls.
     */
    private static int tempValue;
    /**
     * Scratch animation value. drawGameScene reuses it as a loop and phase variable, while
     * drawTitleMenu and subState 24 count it up.
     */
    private static int animTick = 0;
    private static int drawX;
    private static int drawY;
    private static int textX;
    private static int listY;
    /**
     * Clip window that setClipRect intersects with every sprite rectangle. During a transition it
     * is one 44×52 tile; otherwise it is the full play area.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Tiles left in the 16-step reveal. While it is above 0, updateMainScreen only advances the
     * tile and ignores input.
     */
    private static int transitionFrames;
    /**
     * Full-screen picture of the current screen, swapped per state (logo, title, tavern, ending).
     * Callers set it to null before loading the next one to free memory.
     */
    public static Image backgroundImage;
    /**
     * Icon strip: 20-pixel columns per itemNames index below 25, plus HUD symbols near x 500–534.
     */
    private static Image iconImage;
    /**
     * Sprite sheet for buildings, staff and guests. Every draw offsets the image so that the clip
     * window shows one cell.
     */
    private static Image resImage;
    private static Image portraitImage;
    private static Image peopleImage;
    private static Image girlImage;
    /**
     * Figure drawn at each guest seat, cut from res.png at (88, 75).
     */
    private static Image pedestrianImage;
    /**
     * Digit strip with 8-pixel cells for 0–9, read by drawNumber.
     */
    private static Image numberImage;
    private static Image yesNoImage;
    private static Image arrowImage;
    /**
     * Player name from the text box, at most 10 characters, so it fills the 20 bytes reserved in
     * both records.
     */
    private static String playerName;
    /**
     * Eleven-character number from the phone box, stored at preference bytes 30–51.
     */
    private static String contactPhone = "";
    /**
     * Days played. Every 30th day brings a random event, and calcScore takes days / 5 off the
     * score.
     */
    private static int days;
    /**
     * Milliseconds of play on the tavern view since the last day. run adds frameDelay instead of
     * the measured time.
     */
    private static int dayTimer;
    private static int money;
    /**
     * Daily visitor count, between 0 and maxCapacity(). It also gives the number of guests drawn
     * (one per 100, at most 9).
     */
    private static int reputation;
    /**
     * Popularity from 0 to 9999. Its thresholds move reputation up or down by 10 each day.
     */
    private static int popularity;
    /**
     * Frame counter for tavern and ending animations. It wraps to 0 past 0x3fffffff so that the
     * modulo phases stay non-negative.
     */
    private static int animCounter;
    private static int score;
    /**
     * Capacity notice flag: 0 not full, 1 just reached the cap (notice pending), 2 notice shown.
     * advanceDay sets it back to 0 when visitors drop below the cap.
     */
    private static int fullFlag;
    /**
     * 0, 1 or 2. It picks the win goal, the starting money and the income rate.
     */
    private static int difficulty;
    /**
     * 12 entries set to 1 when the facility is built, indexed as in buildCosts.
     */
    private static byte buildingsBuiltFlags[];
    private static byte staffHiredFlags[];
    /**
     * Days left on each singer's contract: a hire sets 10 and advanceDay subtracts 1 per day.
     * Values above 7 mark the first three days, when her portrait and story are shown.
     */
    private static byte girlsHiredFlags[];
    /**
     * Days left on each ad, from 20 down. Only the first non-zero slot counts.
     */
    private static byte adsActiveFlags[];
    /**
     * Message queued for the tavern view: 1–4 ad result, adPromotions.length + 1 a purchase notice
     * from statusMessage, 10–14 a guest comment. updateMainScreen shows it and sets it back to 0.
     */
    private static byte eventCode;
    /**
     * Horizontal pan of the tavern background, kept between 0 and image width − 176.
     */
    private static int scrollX;
    /**
     * Title of message boxes, or a short notice under the purchase menus. drawBuildScreen draws it
     * in place of messageLines when non-empty.
     */
    private static String statusMessage;
    /**
     * Frames of 100 ms left on a timed message; −1 means the message stays until a key is pressed.
     */
    private static int messageTimer;
    /**
     * Lines that fit in a message list, set in state 0. A 14-pixel font gives (208 − 34) / 15 =
     * 11.
     */
    private static int visibleLines;
    /**
     * State that a message or prompt returns to when it closes.
     */
    private static int returnState;
    /**
     * Text box used for both the name (state 11) and the phone number (state 14). commandAction
     * reads it according to state.
     */
    private static TextBox nameInput;
    private static Command okCommand;
    /**
     * −1 when no guest is selected. State 9 uses it to choose where to go next.
     */
    private static byte selectedGuest;
    /**
     * Instance copy of the small font, needed before the constructor runs because glyphSpan is
     * computed from it.
     */
    public Font instanceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Command backCommand;
    /**
     * MIDI player. Each time sound is re-enabled, it is closed and replaced through prepareMusic.
     */
    static Player musicPlayer;
    // Standing positions of the guests inside the tavern
    private static int guestXs[] = {53, 90, 126, 85, 122, 158, 117, 154, 190};
    /**
     * Pixel offsets matching guestXs; a seat number indexes both arrays.
     */
    private static int guestYs[] = {90, 117, 140, 76, 103, 126, 62, 89, 112};
    static int guestIndex = 0;
    /**
     * Seat number for each drawn guest. run fills the first reputation / 100 entries with random
     * seats 0–7 once per day.
     */
    static int guestSeats[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Four times the width of 'a'. drawTitleMenu uses it to place and size its label box.
     */
    public final int glyphSpan = instanceFont.charWidth('a') << 2;
    HttpConnection httpConnection;
    InputStream inputStream;

    /**
     * Prefixes "/res" to the path. On failure it prints the path and returns null, and callers use
     * the result without a check.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage((new StringBuffer("/res")).append(path).toString());
        } catch (Exception exception) {
            System.out.println((new StringBuffer("img error: ")).append(path).toString());
        }
        return image;
    }

    /**
     * Creates the looping MIDI player (loop count −1 repeats without end) and realizes it. If
     * anything fails, the exception is printed and musicPlayer keeps its old value.
     */
    private void prepareMusic() {
        try {
            InputStream music = getClass().getResourceAsStream("/res/music.mid");
            musicPlayer = Manager.createPlayer(music, "audio/midi");
            musicPlayer.setLoopCount(-1);
            musicPlayer.realize();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Order matters here. Preferences load before the sound check so the saved soundOn decides
     * whether music starts, and setCurrent comes last; showNotify then starts the frame thread.
     */
    public WineHouseCanvas(SMIDlet owner) {
        state = 0;
        previousState = -1;
        subState = 0;
        // paused and SMIDlet.loopStopped start true so that the first showNotify starts the loop.
        paused = true;
        SMIDlet.loopStopped = true;
        midlet = owner;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Centres the fixed 176×208 layout. A screen smaller than that gives a negative origin.
        originX = screenWidth - 176 >> 1;
        originY = screenHeight - 208 >> 1;
        font = baseFont;
        lineHeight = font.getHeight();
        needsRepaint = false;
        waitingInput = false;
        inGame = false;
        backgroundImage = loadImage("/first.png");
        // Each entry is ARGB with alpha 0x1c, so drawRGB with alpha processing lays a faint tint
        // over what is behind the popup.
        pixels = new int[7150];
        for (int ind = 0; ind < pixels.length; ind++) {
            pixels[ind] = 0x1c9ddbfb;
        }

        prepareMusic();
        // Fills soundOn, score, playerName and contactPhone if the record exists; otherwise the
        // defaults stay.
        loadPreferences();
        if (soundOn) {
            try {
                musicPlayer.start();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        SMIDlet.display.setCurrent(this);
    }

    /**
     * Makes run return on its next frame and raises the midlet's done flag for the midlet to act
     * on.
     */
    private static void exitGame() {
        paused = true;
        SMIDlet.done = true;
    }

    /**
     * Wraps body for the scrolling list of state 17 with title as the heading. Duration is in ms
     * and becomes 100 ms ticks, so 3000 waits 30 frames; a negative duration waits for a key. An
     * empty or null body goes straight to nextState.
     */
    private static void showMessage(String title, String body, int duration, int nextState) {
        if (body == null || body == "") {
            state = nextState;
            return;
        }
        statusMessage = title;
        SMIDlet.wrapText(body);
        if (duration >= 0) {
            // A duration under 100 rounds to 0, so the message closes on its first frame.
            // commandAction uses this with a duration of 1.
            messageTimer = duration / 100;
        } else {
            messageTimer = -1;
        }
        state = 17;
        scrollOffset = 0;
        returnState = nextState;
    }

    /**
     * Starts the rising text of state 16 at 156 pixels wide. It ends when the text has scrolled
     * past or key −7 is pressed, then goes to nextState.
     */
    private static void showPrompt(String text, int nextState) {
        SMIDlet.wrapTextToWidth(text, 156);
        state = 16;
        scrollOffset = 0;
        returnState = nextState;
    }

    /**
     * Same timing rules as showMessage, but shown as the portrait popup of state 18, wrapped to
     * 120 pixels and with no title.
     */
    private static void showTimedMessage(String text, int duration, int nextState) {
        if (text == null || text == "") {
            state = nextState;
            return;
        }
        SMIDlet.wrapTextToWidth(text, 120);
        if (duration >= 0) {
            messageTimer = duration / 100;
        } else {
            messageTimer = -1;
        }
        state = 18;
        returnState = nextState;
    }

    private static void showInfo() {
        String text = "\u6e38\u620f\u4e3b\u9875\u9762\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\u7cfb\u7edf\u83dc\u5355\uff1b\u4e2d\u95f4\u786e\u5b9a\u952e\uff0c\u65b9\u5411\u4e0b\u952e\u6216\u6570\u5b578\u952e\u547c\u51fa\u6e38\u620f\u9009\u9879\u83dc\u5355\uff0c\u65b9\u5411\u952e\u6216\u6570\u5b572\uff0c4\uff0c6\uff0c8\u952e\u79fb\u52a8\u5149\u6807\uff0c\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n \u5ba2\u670d\u4fe1\u606f:\n\u5ba2\u670d\u7535\u8bdd:\n (000)12345678\nEmail:\nservice@support.example\n";
        // Closes back to the pause menu during a game and to the title menu otherwise.
        showMessage("\u6e38\u620f\u4fe1\u606f", (new StringBuffer("\u6700\u7ea2\u706b\u7684\u9152\u697c-\u542b\u9999\u9601\u3002\u5728\u8fd9\u91cc\uff0c\u9187\u9152\u3001\u7f8e\u4eba\uff0c\u5e94\u6709\u5c3d\u6709\u3002\u8fd9\u662f\u4eba\u6240\u5411\u5f80\u7684\u4eba\u95f4\u5929\u5802\uff0c\u800c\u4f60\uff0c\u5c31\u662f\u9152\u697c\u7684\u7ecf\u8425\u8005\u3002\u6765\u4f53\u9a8c\u4e0b\u6210\u529f\u7684\u611f\u89c9\u5427\uff01\u5728\u4f60\u624b\u4e2d\u7684\uff0c\u5c06\u662f\u4eba\u95f4\u81f3\u798f\u7684\u4ed9\u5883\u5b9d\u5730\uff01\u6e38\u620f\u67093\u4e2a\u4e0d\u540c\u7684\u96be\u5ea6\u9009\u62e9\uff0c\u5f00\u59cb\u6311\u6218\u4f60\u7684\u7ecf\u5546\u6307\u6570\u5427\uff0c\u4e00\u8d77\u8fdb\u5165\u6211\u4eec\u7684\u60c5\u8ff7\u542b\u9999\u9601\u3002\n")).append(text).toString(), -1, inGame ? 22 : 3);
    }

    // Clips to the intersection of the given rectangle and the current transition window.
    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        // A rectangle wholly outside the window gets an empty clip, so the next drawImage draws
        // nothing.
        if (x + width < clipX || clipX + clipW < x || y + height < clipY || clipY + clipH < y) {
            g.setClip(0, 0, 0, 0);
            return;
        }
        // Cuts the left and right edges to the window. With clipX 44 and clipW 44, a sprite at x
        // 30 of width 15 becomes x 44 of width 1.
        if (x < clipX) {
            if ((width = (width + x) - clipX) > clipW) {
                width = clipW;
            }
            x = clipX;
        } else if (clipW + clipX < width + x) {
            width = (clipW + clipX) - x;
        }
        // Cuts the top and bottom in the same way; subtracting clipY − y is the same as adding y −
        // clipY.
        if (y < clipY) {
            if ((height -= clipY - y) > clipH) {
                height = clipH;
            }
            y = clipY;
        } else if (clipH + clipY < height + y) {
            height = (clipH + clipY) - y;
        }
        g.setClip(x, y, width, height);
    }

    /**
     * guestSeats holds seat numbers into guestXs and guestYs. Each guest is a 15×23 cell of
     * resImage drawn before a pedestrianImage figure at the same seat.
     */
    private static void drawGuests(Graphics g, int guestCount) {
        for (int i = 0; i < guestCount; i++) {
            guestIndex = guestSeats[i];
            setClipRect(g, originX - scrollX + guestXs[guestIndex] + 5, originY + guestYs[guestIndex] - 17, 15, 23);
            g.drawImage(resImage, (originX - scrollX + guestXs[guestIndex] + 5) - 75, (originY + guestYs[guestIndex] - 17) - 113, 20);
            setClipRect(g, originX, originY, 176, 208);
            g.drawImage(pedestrianImage, originX - scrollX + guestXs[guestIndex], originY + guestYs[guestIndex], 20);
        }
    }

    /**
     * Draws only in subStates 0, 26 and 37, and drawBuildScreen calls it only for 0. The layers go
     * back to front: background, seats, guests, private room, tables and waiters, shows, dancers,
     * staff, singer popup and HUD. Every sprite comes from a sheet through a clip window, so any
     * change to the sheet layout means changing these offsets.
     */
    private static void drawGameScene(Graphics g) {
        if (subState == 0 || subState == 26 || subState == 37) {
            g.drawImage(backgroundImage, originX - scrollX, originY, 20);
            if (reputation >= 0) {
                setClipRect(g, originX, originY, 176, 208);
                // The seated rows and guests draw 10 pixels lower; originY is set back below.
                originY += 10;
                for (animTick = 0; animTick < 3; animTick++) {
                    // Three rows of seated people, each placed 32 pixels right and 14 up from the
                    // last, along the tavern's diagonal.
                    g.drawImage(peopleImage, originX - scrollX + 90 + animTick * 32, originY + 117 - animTick * 14, 20);
                    g.drawImage(peopleImage, originX - scrollX + 53 + animTick * 32, originY + 90 - animTick * 14, 20);
                    g.drawImage(peopleImage, originX - scrollX + 126 + animTick * 32, originY + 140 - animTick * 14, 20);
                }
            }
            // At most 9 guests (reputation / 100) are drawn, one for each seat.
            drawGuests(g, Math.min(reputation, 900) / 100);
            originY = screenHeight - 208 >> 1;
            // Only the highest private-room tier built is drawn; tiers are 40-pixel columns of the
            // sheet at 0, 40 and 80.
            if (buildingsBuiltFlags[2] > 0) {
                setClipRect(g, originX - scrollX + 138, originY + 13, 40, 50);
                g.drawImage(resImage, (originX - scrollX + 138) - 80, originY + 13, 20);
            } else if (buildingsBuiltFlags[1] > 0) {
                setClipRect(g, originX - scrollX + 138, originY + 13, 40, 50);
                g.drawImage(resImage, (originX - scrollX) - 40 + 138, originY + 13, 20);
            } else if (buildingsBuiltFlags[0] > 0) {
                setClipRect(g, originX - scrollX + 138, originY + 13, 40, 50);
                g.drawImage(resImage, originX - scrollX + 138, originY + 13, 20);
            }
            // Tiers 11, 10 and 9 draw the same two figures and three tables at 42-pixel steps.
            // They differ only in the sheet row (y − 95, y − 47 or y) used for the tables.
            if (buildingsBuiltFlags[11] > 0) {
                setClipRect(g, originX - scrollX + 8, originY + 170, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 8) - 60, (originY + 170) - 112, 20);
                setClipRect(g, originX - scrollX + 36, originY + 185, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 36) - 60, (originY + 185) - 112, 20);
                for (animTick = 1; animTick < 4; animTick++) {
                    setClipRect(g, (originX - scrollX + 42 * animTick) - 60, originY + 96 + 26 * animTick, 66, 47);
                    g.drawImage(resImage, (originX - scrollX - 180 + 42 * animTick), (originY + 96) - 95 + 26 * animTick, 20);
                }
            } else if (buildingsBuiltFlags[10] > 0) {
                setClipRect(g, originX - scrollX + 8, originY + 170, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 8) - 60, (originY + 170) - 112, 20);
                setClipRect(g, originX - scrollX + 36, originY + 185, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 36) - 60, (originY + 185) - 112, 20);
                for (animTick = 1; animTick < 4; animTick++) {
                    setClipRect(g, (originX - scrollX + 42 * animTick) - 60, originY + 96 + 26 * animTick, 66, 47);
                    g.drawImage(resImage, (originX - scrollX - 180 + 42 * animTick), (originY + 96) - 47 + 26 * animTick, 20);
                }
            } else if (buildingsBuiltFlags[9] > 0) {
                setClipRect(g, originX - scrollX + 8, originY + 170, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 8) - 60, (originY + 170) - 112, 20);
                setClipRect(g, originX - scrollX + 36, originY + 185, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 36) - 60, (originY + 185) - 112, 20);
                for (animTick = 1; animTick < 4; animTick++) {
                    setClipRect(g, (originX - scrollX + 42 * animTick) - 60, originY + 96 + 26 * animTick, 66, 47);
                    g.drawImage(resImage, (originX - scrollX - 180 + 42 * animTick), originY + 96 + 26 * animTick, 20);
                }
            }
            // Any table tier sets seven fixed figures in place. With none, the two figures in the
            // else branch follow a 260-frame cycle: frames 0–110 walk up, 111–200 stand, 201–259
            // walk up and left. (animCounter >> 2 & 1) switches the walking frame every four
            // frames.
            if (buildingsBuiltFlags[11] > 0 || buildingsBuiltFlags[10] > 0 || buildingsBuiltFlags[9] > 0) {
                setClipRect(g, originX - scrollX + 15, originY + 110, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 15) - 45, (originY + 110) - 112, 20);
                setClipRect(g, originX - scrollX + 60, originY + 135, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 60) - 75, (originY + 135) - 112, 20);
                setClipRect(g, originX - scrollX + 100, originY + 162, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 100) - 45, (originY + 162) - 112, 20);
                setClipRect(g, originX - scrollX + 8, originY + 170, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 8) - 60, (originY + 170) - 112, 20);
                setClipRect(g, originX - scrollX + 36, originY + 185, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 36) - 60, (originY + 185) - 112, 20);
                setClipRect(g, originX - scrollX + 20, originY + 205 - 120, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 20) - 90, (originY + 205 - 120) - 142, 20);
                setClipRect(g, originX - scrollX + 10, originY + 202 - 120, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 10) - 105, (originY + 202 - 120) - 112, 20);
            } else {
                animTick = animCounter % 260;
                if (animTick <= 110) {
                    setClipRect(g, originX - scrollX + 20, originY + 205 - animTick, 15, 23);
                    g.drawImage(resImage, originX - scrollX + 20 - 75 - (animCounter >> 2 & 1) * 15, (originY + 205) - animTick - 142, 20);
                    setClipRect(g, originX - scrollX + 12, originY + 202 - animTick, 15, 23);
                    g.drawImage(resImage, originX - scrollX + 12 - 105 + (animCounter >> 2 & 1) * 15, (originY + 202) - animTick - 112, 20);
                } else if (animTick > 200) {
                    setClipRect(g, originX - scrollX + 20 - (animTick - 200), (originY + 205 - 110) - (animTick - 200), 15, 23);
                    g.drawImage(resImage, originX - scrollX + 20 - 75 - (animCounter >> 2 & 1) * 15 - (animTick - 200), ((originY + 205 - 110) - 142) - (animTick - 200), 20);
                    setClipRect(g, originX - scrollX + 10 - (animTick - 200), (originY + 202 - 110) - (animTick - 200), 15, 23);
                    g.drawImage(resImage, originX - scrollX + 10 - 105 + (animCounter >> 2 & 1) * 15 - (animTick - 200), ((originY + 202 - 110) - 112) - (animTick - 200), 20);
                } else {
                    setClipRect(g, originX - scrollX + 20, originY + 205 - 110, 15, 23);
                    g.drawImage(resImage, (originX - scrollX + 20) - 90, (originY + 205 - 110) - 142, 20);
                    setClipRect(g, originX - scrollX + 10, originY + 202 - 110, 15, 23);
                    g.drawImage(resImage, (originX - scrollX + 10) - 105, (originY + 202 - 110) - 112, 20);
                }
            }
            // Show tiers 8, 7 and 6 draw three, two and one 18×28 performers, each from the next
            // 18-pixel column of row 50.
            if (buildingsBuiltFlags[8] > 0) {
                setClipRect(g, originX - scrollX + 10, originY + 38, 18, 28);
                g.drawImage(resImage, originX - scrollX + 10, (originY + 38) - 50, 20);
                setClipRect(g, originX - scrollX + 48, originY + 15, 18, 28);
                g.drawImage(resImage, (originX - scrollX + 48) - 18, (originY + 15) - 50, 20);
                setClipRect(g, originX - scrollX + 25, originY + 20, 18, 28);
                g.drawImage(resImage, (originX - scrollX + 25) - 36, (originY + 20) - 50, 20);
            } else if (buildingsBuiltFlags[7] > 0) {
                setClipRect(g, originX - scrollX + 10, originY + 38, 18, 28);
                g.drawImage(resImage, originX - scrollX + 10, (originY + 38) - 50, 20);
                setClipRect(g, originX - scrollX + 48, originY + 15, 18, 28);
                g.drawImage(resImage, (originX - scrollX + 48) - 18, (originY + 15) - 50, 20);
            } else if (buildingsBuiltFlags[6] > 0) {
                setClipRect(g, originX - scrollX + 10, originY + 38, 18, 28);
                g.drawImage(resImage, originX - scrollX + 10, (originY + 38) - 50, 20);
            }
            // Dancer tiers 5 and 4 move two figures along a 31-frame loop: frames 0–15 go one way
            // and 16–30 come back. (animCounter >> 2) % 3 steps through three cells, and tier 5
            // adds a third dancer standing still. Tier 3 moves one figure along the same path.
            if (buildingsBuiltFlags[5] > 0) {
                animTick = animCounter % 31;
                if (animTick > 15) {
                    setClipRect(g, originX - scrollX + 30 + 15 - (animTick - 15), (originY + 50 - 15) + (animTick - 15), 15, 23);
                    g.drawImage(resImage, originX - scrollX + 30 + 15 - (animTick - 15) - (animCounter >> 2) % 3 * 15, ((originY + 50 - 15) + (animTick - 15)) - 84, 20);
                    setClipRect(g, (originX - scrollX + 90 - 35) + (animTick + 10 - 15), originY + 30, 15, 23);
                    g.drawImage(resImage, ((originX - scrollX + 90 - 35) + (animTick + 10 - 15)) - (animCounter >> 2) % 3 * 15, originY + 30 - 141, 20);
                } else {
                    setClipRect(g, originX - scrollX + 30 + animTick, originY + 50 - animTick, 15, 23);
                    g.drawImage(resImage, originX - scrollX + 30 + animTick - (animCounter >> 2) % 3 * 15, (originY + 50 - 84) - animTick, 20);
                    setClipRect(g, originX - scrollX + 90 - (animTick + 10), originY + 30, 15, 23);
                    g.drawImage(resImage, (originX - scrollX + 90 - (animTick + 10)) - (animCounter >> 2) % 3 * 15, originY + 30 - 141, 20);
                }
                setClipRect(g, originX - scrollX + 60, originY + 45, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 60) - (animCounter >> 2) % 3 * 15, (originY + 45) - 110, 20);
            } else if (buildingsBuiltFlags[4] > 0) {
                animTick = animCounter % 31;
                if (animTick > 15) {
                    setClipRect(g, originX - scrollX + 30 + 15 - (animTick - 15), (originY + 50 - 15) + (animTick - 15), 15, 23);
                    g.drawImage(resImage, originX - scrollX + 30 + 15 - (animTick - 15) - (animCounter >> 2) % 3 * 15, ((originY + 50 - 15) + (animTick - 15)) - 84, 20);
                    setClipRect(g, (originX - scrollX + 90 - 35) + (animTick + 10 - 15), originY + 30, 15, 23);
                    g.drawImage(resImage, ((originX - scrollX + 90 - 35) + (animTick + 10 - 15)) - (animCounter >> 2) % 3 * 15, originY + 30 - 141, 20);
                } else {
                    setClipRect(g, originX - scrollX + 30 + animTick, originY + 50 - animTick, 15, 23);
                    g.drawImage(resImage, originX - scrollX + 30 + animTick - (animCounter >> 2) % 3 * 15, (originY + 50 - 84) - animTick, 20);
                    setClipRect(g, originX - scrollX + 90 - (animTick + 10), originY + 30, 15, 23);
                    g.drawImage(resImage, (originX - scrollX + 90 - (animTick + 10)) - (animCounter >> 2) % 3 * 15, originY + 30 - 141, 20);
                }
            } else if (buildingsBuiltFlags[3] > 0) {
                animTick = animCounter % 31;
                if (animTick > 15) {
                    setClipRect(g, originX - scrollX + 40 + 15 - (animTick - 15), (originY + 46 - 15) + (animTick - 15), 15, 23);
                    g.drawImage(resImage, originX - scrollX + 40 + 15 - (animTick - 15) - (animCounter >> 2) % 3 * 15, ((originY + 46 - 15) + (animTick - 15)) - 84, 20);
                } else {
                    setClipRect(g, originX - scrollX + 40 + animTick, originY + 46 - animTick, 15, 23);
                    g.drawImage(resImage, originX - scrollX + 40 + animTick - (animCounter >> 2) % 3 * 15, (originY + 46 - 84) - animTick, 20);
                }
            }
            // Staff slot 3 walks a 64-frame loop: 32 frames diagonally one way and 32 back.
            if (staffHiredFlags[3] > 0) {
                animTick = animCounter % 64;
                if (animTick >= 32) {
                    setClipRect(g, originX - scrollX + 165 - 32 + animTick - 32, (originY + 151 + 32) - animTick + 32, 15, 23);
                    g.drawImage(resImage, (originX - scrollX - 32 + 165 + animTick - 32) - 105 - (animCounter >> 2 & 1) * 15, (originY + 8 + 32) - animTick + 32, 20);
                } else {
                    setClipRect(g, originX - scrollX + 165 - animTick, originY + 151 + animTick, 15, 23);
                    g.drawImage(resImage, (originX - scrollX - animTick + 165) - 105 - (animCounter >> 2 & 1) * 15, originY + 8 + animTick, 20);
                }
            }
            // Staff slot 0 walks back and forth on a 64-frame loop along the bottom when tables
            // exist. Otherwise it follows a 185-frame route that rises for the first 75 frames and
            // then moves along the bottom.
            if (staffHiredFlags[0] > 0) {
                if (buildingsBuiltFlags[11] > 0 || buildingsBuiltFlags[10] > 0 || buildingsBuiltFlags[9] > 0) {
                    animTick = animCounter % 64;
                    if (animTick >= 32) {
                        setClipRect(g, originX - scrollX + 165 - 32 + animTick - 32, originY + 174, 15, 23);
                        g.drawImage(resImage, (originX - scrollX - 32 + 165 + animTick - 32) - 45 - (animCounter >> 2 & 1) * 15, (originY + 174) - 142, 20);
                    } else {
                        setClipRect(g, originX - scrollX + 165 - animTick, originY + 174, 15, 23);
                        g.drawImage(resImage, (originX - scrollX - animTick + 165) - 45 - (animCounter >> 2 & 1) * 15, (originY + 174) - 142, 20);
                    }
                } else {
                    animTick = animCounter % 185;
                    if (animTick > 74) {
                        setClipRect(g, (originX - scrollX - 15) + (animTick + 15), originY + 174, 15, 23);
                        g.drawImage(resImage, ((originX - scrollX - 15) + animTick + 15) - 45 - (animCounter >> 2 & 1) * 15, (originY + 174) - 142, 20);
                    } else {
                        setClipRect(g, (originX - scrollX - 15) + (animTick + 15), originY + 110 + (animTick - 10), 15, 23);
                        g.drawImage(resImage, (originX - scrollX - 15) + (animTick + 15) - 45 - (animCounter >> 2 & 1) * 15, ((originY + 110) - 142) + animTick - 10, 20);
                    }
                }
            }
            // Staff slots 2 and 1 stand still, as one and two figures.
            if (staffHiredFlags[2] > 0) {
                setClipRect(g, originX - scrollX + 155, originY + 50, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 155) - 165, originY - 91, 20);
            }
            if (staffHiredFlags[1] > 0) {
                setClipRect(g, originX - scrollX + 96, originY + 6, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 96) - 135, (originY + 6) - 144, 20);
                setClipRect(g, originX - scrollX + 123, originY + 20, 15, 23);
                g.drawImage(resImage, (originX - scrollX + 123) - 150, (originY + 20) - 144, 20);
            }

            // Shows the portrait and story of a newly hired singer
            for (loopIndex = 0; loopIndex < girlsHiredFlags.length; loopIndex++) {
                // A counter above 7 means the singer was hired within the last three days. At most
                // one slot can be non-zero because hiring clears the rest, and the break ends the
                // loop after the first match.
                if (girlsHiredFlags[loopIndex] > 7) {
                    setClipRect(g, originX, originY, 176, 208);
                    // Maps singer slot to a 128-pixel column of girlImage; drawBuildScreen case 20
                    // uses the same mapping.
                    switch (loopIndex) {
                        case 1:
                            tempValue = 4;
                            break;

                        case 2:
                            tempValue = 1;
                            break;

                        case 3:
                            tempValue = 3;
                            break;

                        case 4:
                            tempValue = 0;
                            break;

                        default:
                            tempValue = 2;
                            break;
                    }
                    g.setClip(originX + 24, originY + 40, 128, 128);
                    g.drawImage(girlImage, (originX + 24) - tempValue * 128, originY + 40, 20);
                    g.setClip(originX, originY, 176, 208);
                    if (messageLines != null) {
                        listY = (originY + 208 - 2) - 60;
                        drawPopupBox(g, originX + 2, listY, false);
                        listY += (45 - messageLines.size() * (lineHeight + 1)) >> 1;
                        for (lineIndex = 0; lineIndex < messageLines.size(); lineIndex++) {
                            g.drawString(messageLines.elementAt(lineIndex).toString(), originX + 7, listY, 20);
                            listY += lineHeight + 1;
                        }
                    }
                    break;
                }
            }

            // HUD symbols taken from iconImage columns at 522, 500 and 510, placed beside the
            // three numbers that follow.
            setClipRect(g, originX + 7, originY + 1, 15, 10);
            g.drawImage(iconImage, (originX + 7) - 522, originY + 1, 20);
            setClipRect(g, originX + 65, originY + 1, 10, 10);
            g.drawImage(iconImage, (originX + 65) - 500, originY + 1, 20);
            setClipRect(g, originX + 115, originY + 1, 12, 10);
            g.drawImage(iconImage, (originX + 115) - 510, originY + 1, 20);
            // Repeats advanceDay's visitor formula without counting the ad down. Strength is 10 −
            // |10 − daysLeft|: 0 on day 20, 10 on day 10, 1 on day 1. With 15 days left, the 200
            // bonus adds 100.
            tempValue = reputation;
            for (loopIndex = 0; loopIndex < adsActiveFlags.length; loopIndex++) {
                if (adsActiveFlags[loopIndex] > 0) {
                    int strength = 10 - Math.abs(10 - adsActiveFlags[loopIndex]);
                    int bonus = adBonuses[loopIndex] * strength / 10;
                    tempValue += bonus;
                    break;
                }
            }

            if (tempValue < 0) {
                tempValue = 0;
            } else if (tempValue > maxCapacity()) {
                tempValue = maxCapacity();
            }
            // The HUD shows visitors / 10 and popularity / 100, but money and days in full.
            drawNumber(g, tempValue / 10, originX + 22, originY + 2, true);
            drawNumber(g, popularity / 100, originX + 77, originY + 2, true);
            drawNumber(g, money, originX + 127, originY + 2, true);
            drawNumber(g, days, originX + 5, (originY + 208) - 10, true);
            // Soft-key symbols in the bottom corners, cut from yesNoImage.
            setClipRect(g, (originX + 176) - 20, originY + 193, 15, 15);
            g.drawImage(yesNoImage, (originX + 176) - 20, originY + 193, 20);
            setClipRect(g, originX + 80, originY + 193, 15, 15);
            g.drawImage(yesNoImage, originX + 20, originY + 193, 20);
            setClipRect(g, 0, 0, screenWidth, screenHeight);
        }
        // Leaves a clip of 176×208 at the screen's top-left corner, not at the origin.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Runs one business day. Popularity drifts down by 34 and up by the gain of each singer under
     * contract. Reputation falls by 10 below 5000 popularity and rises by 10 otherwise. Money
     * grows from reputation plus the ad bonus. Returns −1 when that visitor total is 0, and the
     * caller then ends the game.
     */
    private static int advanceDay() {
        // Kept so that each guest comment fires only on the day popularity crosses a threshold,
        // not on every day it stays past it.
        int previousPopularity = popularity;
        // With no singer, popularity only falls, 34 a day. From the starting 6000 it drops below
        // 5000 after 30 days.
        popularity -= 34;
        for (loopIndex = 0; loopIndex < girlsHiredFlags.length; loopIndex++) {
            if (girlsHiredFlags[loopIndex] > 0) {
                popularity += girlPopularityGains[loopIndex];
                // The contract counter doubles as days left: a hire sets 10, so the singer adds
                // popularity for 10 days.
                girlsHiredFlags[loopIndex]--;
            }
        }

        if (popularity < 0) {
            popularity = 0;
        } else if (popularity > 9999) {
            popularity = 9999;
        }
        // Below 5000 visitors fall by 10 a day; from 5000 up they rise by 10. Example: 5020 falls
        // to 4986, and with previousPopularity at 5020 that sets eventCode 11.
        if (popularity < 4000) {
            reputation -= 10;
            if (previousPopularity >= 4000) {
                eventCode = 10;
            }
        } else if (popularity < 5000) {
            reputation -= 10;
            if (previousPopularity >= 5000) {
                eventCode = 11;
            }
        } else if (popularity >= 9100) {
            reputation += 10;
            if (previousPopularity < 9100) {
                eventCode = 14;
            }
        } else if (popularity >= 7100) {
            reputation += 10;
            if (previousPopularity < 7100) {
                eventCode = 13;
            }
        } else {
            reputation += 10;
        }
        // Reputation is clamped to the current cap. fullFlag becomes 1 only from 0, so a notice
        // that was already shown (2) is not queued again.
        if (reputation < 0) {
            reputation = 0;
        } else if (reputation >= maxCapacity()) {
            reputation = maxCapacity();
            if (fullFlag == 0) {
                fullFlag = 1;
            }
        }
        // Only the first running ad adds a bonus and loses a day; the break skips any later slot.
        tempValue = reputation;
        for (loopIndex = 0; loopIndex < adsActiveFlags.length; loopIndex++) {
            if (adsActiveFlags[loopIndex] > 0) {
                int strength = 10 - Math.abs(10 - adsActiveFlags[loopIndex]);
                int bonus = adBonuses[loopIndex] * strength / 10;
                tempValue += bonus;
                adsActiveFlags[loopIndex]--;
                break;
            }
        }

        if (tempValue < 0) {
            tempValue = 0;
        } else if (tempValue >= maxCapacity()) {
            tempValue = maxCapacity();
            if (fullFlag == 0) {
                fullFlag = 1;
            }
        } else {
            // Dropping below the cap rearms the capacity notice.
            fullFlag = 0;
        }
        if (tempValue == 0) {
            return -1;
        }
        // Income is 10, 8 or 6 percent of visitors by difficulty: 250 visitors bring 25, 20 or 15.
        if (difficulty == 0) {
            money += tempValue / 10;
        } else if (difficulty == 1) {
            money += (tempValue * 8) / 100;
        } else if (difficulty == 2) {
            money += (tempValue * 6) / 100;
        }
        return 0;
    }

    /**
     * Keeps drawing until it finds an event it can apply. It leaves eventIndex, and eventProfit or
     * leavingHelperSlot, ready for the message that run builds next.
     */
    private static void chooseEvent() {
        boolean selected = false;
        while (!selected) {
            // randomInt gives 0–23, so eventIndex is 1–24.
            eventIndex = 1 + randomInt(eventMessages.length);
            tempValue = 1;
            // a hired helper may prevent the matching mishap
            if (eventIndex - 1 < 4 && staffHiredFlags[eventIndex - 1] > 0) {
                // A hired helper in the matching slot gives the draw a one-in-two chance of 0,
                // which rejects it and draws again.
                tempValue = randomInt(2);
            }
            if (tempValue == 1) {
                if (eventIndex - 1 < eventProfitPercents.length) {
                    // Integer percent of current money: 1234 at −10 percent gives −123.
                    eventProfit = money * eventProfitPercents[eventIndex - 1] / 100;
                    money += eventProfit;
                    selected = true;
                } else if (eventIndex - 1 < eventProfitPercents.length + 2) {
                    // a hired helper leaves
                    int hiredCount = 0;
                    for (loopIndex = 0; loopIndex < staffHiredFlags.length; loopIndex++) {
                        if (staffHiredFlags[loopIndex] > 0) {
                            hiredCount++;
                        }
                    }

                    // With no helper hired nothing can leave, so selected stays false and the loop
                    // draws a new event.
                    if (hiredCount > 0) {
                        // Takes the k-th hired helper with 1 ≤ k ≤ hiredCount, so every hired
                        // helper is equally likely. leavingHelperSlot later picks the name from
                        // helperIndexes.
                        tempValue = randomInt(hiredCount) + 1;
                        int counted = 0;
                        for (loopIndex = 0; loopIndex < staffHiredFlags.length; loopIndex++) {
                            if (staffHiredFlags[loopIndex] > 0) {
                                counted++;
                                if (counted == tempValue) {
                                    staffHiredFlags[loopIndex] = 0;
                                    leavingHelperSlot = loopIndex;
                                    break;
                                }
                            }
                        }

                        selected = true;
                    }
                } else {
                    // Remaining indexes are tips with no effect.
                    selected = true;
                }
            }
        }
    }

    public final void run() {
        // Each pass is one frame: daily update, state step, repaint, then sleep until frameDelay
        // has passed.
        do {
            // Setting loopStopped before returning lets showNotify start a new thread without two
            // loops running at once.
            if (paused) {
                SMIDlet.loopStopped = true;
                return;
            }
            frameStart = System.currentTimeMillis();

            // one business day passes per second of play on the main screen
            if (state == 40 && subState == 0 && transitionFrames == 0 && dayTimer > 1000) {
                // Subtracting keeps the overshoot. At 130 ms frames dayTimer passes 1000 at 1040,
                // keeps 40, and the next day counts on from there.
                dayTimer -= 1000;
                // The win check comes before the day is processed. The big images are dropped and
                // collected before yh.png loads so that both are not in memory together.
                if (money >= winGoals[difficulty]) {
                    backgroundImage = null;
                    girlImage = null;
                    System.gc();
                    backgroundImage = loadImage("/yh.png");
                    score = calcScore();
                    animCounter = 0;
                    showTimedMessage((new StringBuffer("\u606d\u559c\u60a8,\u60a8\u7684\u8d44\u91d1\u5df2\u7ecf\u8d85\u8fc7")).append(winGoals[difficulty]).append("G!").toString(), -1, 45);
                    repaint();
                } else if (fullFlag == 1) {
                    showTimedMessage("\u9152\u697c\u4eba\u6570\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\uff0c\u8bf7\u589e\u52a0\u65b0\u7684\u8bbe\u5907\u3002", -1, 40);
                    fullFlag = 2;
                } else if (advanceDay() == -1) {
                    backgroundImage = null;
                    girlImage = null;
                    inGame = false;
                    System.gc();
                    backgroundImage = loadImage("/title.png");
                    score = 0;
                    showTimedMessage("\u5f88\u9057\u61be,\u7531\u4e8e\u6ca1\u6709\u4eba\u5149\u987e\u4f60\u7684\u9152\u697c,\u60a8\u7834\u4ea7\u4e86!", -1, 2);
                    repaint();
                } else {
                    days++;
                    // On days 30, 60, 90 … chooseEvent runs and subState becomes 1, so the return
                    // to the tavern view passes through updateMainScreen case 1.
                    if (days % 30 == 0) {
                        chooseEvent();
                        subState = 1;
                        String eventMsg = eventMessages[eventIndex - 1];
                        if (eventIndex - 1 < eventProfitPercents.length) {
                            eventMsg = (new StringBuffer(String.valueOf(eventMsg))).append(Math.abs(eventProfit)).append("G").toString();
                        } else if (eventIndex - 1 < eventProfitPercents.length + 2) {
                            eventMsg = (new StringBuffer(String.valueOf(itemNames[helperIndexes[leavingHelperSlot]]))).append(eventMsg).toString();
                        }
                        showTimedMessage(eventMsg, -1, 40);
                    }
                }
            }

            switch (state) {
                // The first frame in state 0 only records the state and paints first.png, loaded
                // by the constructor. The second frame sets up arrays, commands and the logo,
                // shown for 2.5 s.
                case 0:
                    if (previousState != 0) {
                        previousState = 0;
                        frameDelay = 1;
                        break;
                    }
                    // Every purchase array is created here. loadGame, resetGame and the drawing
                    // code index them and need this to have run.
                    buildingsBuiltFlags = new byte[12];
                    girlsHiredFlags = new byte[5];
                    staffHiredFlags = new byte[4];
                    adsActiveFlags = new byte[4];
                    score = 0;
                    visibleLines = (208 - (lineHeight + 20)) / (lineHeight + 1);
                    lastKeyCode = 0;
                    selectedGuest = -1;
                    playerName = "";
                    clipX = originX;
                    clipY = originY;
                    clipW = 176;
                    clipH = 208;
                    menuIndex = 0;
                    menuSize = mainMenuItems.length;
                    random = new Random();
                    okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
                    backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
                    backgroundImage = loadImage("/logo.png");
                    state = 1;
                    frameDelay = 2500;
                    break;

                // Passes straight to state 100, which loads the images.
                case 1:
                    frameDelay = 1;
                    state = 100;
                    previousState = 1;
                    break;

                // Goes straight on to the title menu.
                case 2:
                    previousState = 2;
                    frameDelay = 1;
                    state = 3;
                    break;

                // The title menu does nothing per frame, because keyPressed calls handleMenuSelect
                // for state 3 directly.
                case 3:
                    frameDelay = 200;
                    previousState = 3;
                    break;

                // Text rises 1 pixel every 100 ms and 3 more for each down press. It ends once
                // scrollOffset − 178 reaches the text's total height; a 10-line text at 15 pixels
                // a line ends at offset 328.
                case 4:
                case 16:
                    previousState = state;
                    if (pendingKey == 2 || keyHeld == 2) {
                        scrollOffset += 3;
                        pendingKey = 0;
                    }
                    frameDelay = 100;
                    scrollOffset++;
                    // Only state 16 also closes on key −7. State 4 always runs to the end and then
                    // shows end1.png.
                    if (scrollOffset - 208 + 30 >= messageLines.size() * (lineHeight + 1) || state == 16 && lastKeyCode == 0xFFFFFFF9) {
                        if (state == 16) {
                            state = returnState;
                            waitingInput = false;
                        } else {
                            backgroundImage = null;
                            backgroundImage = loadImage("/end1.png");
                            savePreferences();
                            state = 5;
                        }
                        frameDelay = 1;
                        scrollOffset = 0;
                        lastKeyCode = 0;
                    }
                    break;

                // Message and list states run at 100 ms per frame. Entering one sets waitingInput
                // so that a key, or a timer running out, closes it.
                case 9:
                case 17:
                case 18:
                case 19:
                    frameDelay = 100;
                    if (previousState != state && state != 8) {
                        waitingInput = true;
                    }
                    previousState = state;

                    // Only states 17 and up count a timer down. A −1 timer never reaches 0, so
                    // those messages close only on a key.
                    if (messageTimer > 0 && state >= 17) {
                        messageTimer--;
                    }

                    // States 9 and 17 let up and down scroll one line at a time. A held key steps
                    // on every second frame; state 9 stops at 10 lines, the others at the end of
                    // messageLines.
                    if (state <= 17) {
                        tempValue = 0;
                        if (pendingKey != 0) {
                            tempValue = pendingKey;
                            pendingKey = 0;
                            repeatCounter = 0;
                        } else if (keyHeld != 0) {
                            repeatCounter = repeatCounter + 1 & 1;
                            if (repeatCounter == 0) {
                                tempValue = keyHeld;
                            }
                        }

                        if (tempValue < 0) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        } else if (tempValue > 0 && scrollOffset + ((state == 8) ? (visibleLines - 1) : visibleLines) < ((state == 9) ? 10 : messageLines.size())) {
                            scrollOffset++;
                        }
                    }

                    // Exits when the timer reaches 0 or a key has cleared waitingInput. State 9
                    // goes to 24 or 2 depending on selectedGuest; the others go to returnState.
                    if (state >= 17 && messageTimer == 0 || !waitingInput) {
                        if (state == 9) {
                            if (selectedGuest < 0) {
                                state = 24;
                            } else {
                                selectedGuest = -1;
                                state = 2;
                            }
                        } else {
                            state = returnState;
                        }
                        waitingInput = false;
                        frameDelay = 1;
                        lastKeyCode = 0;
                    }
                    break;

                // States 11 and 14 wait while a text box is on screen. commandAction moves on;
                // state 11 also skips the repaint at the end of the frame.
                case 11:
                case 14:
                    frameDelay = 120;
                    previousState = state;
                    break;

                case 12: {
                    tempValue = 0;
                    String rules = "\u6700\u7ea2\u706b\u7684\u9152\u697c-\u542b\u9999\u9601\u3002\u5728\u8fd9\u91cc\uff0c\u9187\u9152\u3001\u7f8e\u4eba\uff0c\u5e94\u6709\u5c3d\u6709\u3002\u8fd9\u662f\u4eba\u6240\u5411\u5f80\u7684\u4eba\u95f4\u5929\u5802\uff0c\u800c\u4f60\uff0c\u5c31\u662f\u9152\u697c\u7684\u7ecf\u8425\u8005\u3002\u6765\u4f53\u9a8c\u4e0b\u6210\u529f\u7684\u611f\u89c9\u5427\uff01\u5728\u4f60\u624b\u4e2d\u7684\uff0c\u5c06\u662f\u4eba\u95f4\u81f3\u798f\u7684\u4ed9\u5883\u5b9d\u5730\uff01\u6e38\u620f\u67093\u4e2a\u4e0d\u540c\u7684\u96be\u5ea6\u9009\u62e9\uff0c\u5f00\u59cb\u6311\u6218\u4f60\u7684\u7ecf\u5546\u6307\u6570\u5427\uff0c\u4e00\u8d77\u8fdb\u5165\u6211\u4eec\u7684\u60c5\u8ff7\u542b\u9999\u9601\u3002\n\u6295\u8d44\u65b9\u8981\u6c42\u60a8\u76c8\u5229";
                    // Builds the intro with the win goal for the chosen difficulty and the
                    // player's name. It scrolls as a prompt and then continues to state 13.
                    showPrompt((new StringBuffer(String.valueOf(rules))).append(winGoals[difficulty]).append("G\u3002\u52a0\u6cb9\u5427\uff0c\u5c0a\u656c\u7684").append(playerName).append("\uff01\u8ba9\u6240\u6709\u4eba\u89c1\u8bc1\u4e00\u4e0b\u4f60\u7684\u624d\u80fd\u5427").toString(), 13);
                    break;
                }

                case 13:
                    // New-game path: resetGame sets starting values, then state 41 loads the
                    // tavern. A loaded game goes to 41 directly and keeps its saved values.
                    resetGame();
                    state = 41;
                    break;

                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    frameDelay = 120;
                    previousState = state;
                    // States 20–24 are the title, difficulty and pause menus, served by
                    // handleMenuSelect at 120 ms per frame.
                    handleMenuSelect();
                    break;

                case 40:
                    // 130 ms frames; updateMainScreen uses this for input, and the day timer at
                    // the end of the loop adds it.
                    frameDelay = 130;
                    previousState = 40;
                    updateMainScreen();
                    break;

                case 41:
                    // startGame loads the tavern images and starts a transition; the next frame
                    // shows it in state 40.
                    startGame();
                    frameDelay = 1;
                    subState = 0;
                    state = 40;
                    break;

                // Ending animation. The first frame sets waitingInput, frames then advance
                // animCounter, and the first key press shows the score and returns to the title.
                case 45:
                    frameDelay = 100;
                    if (previousState != 45) {
                        waitingInput = true;
                        previousState = 45;
                    } else if (!waitingInput) {
                        backgroundImage = null;
                        inGame = false;
                        System.gc();
                        backgroundImage = loadImage("/title.png");
                        showTimedMessage((new StringBuffer("\u60a8\u7684\u5f97\u5206:")).append(score).toString(), -1, 2);
                    } else {
                        animCounter++;
                        if (animCounter > 0x3fffffff) {
                            animCounter = 0;
                        }
                    }
                    break;

                case 61: {
                    previousState = state;
                    String reply = null;
                    try {
                        // Reads the download address from the application property Connect-URL.
                        // The request runs on this thread, so no frames advance until it returns.
                        reply = downloadText(midlet.getAppProperty("Connect-URL"));
                    } catch (IOException e) {
                    }
                    // A null reply makes showMessage go straight to the pause menu.
                    showMessage("\u66f4\u591a\u7cbe\u5f69", reply, -1, 22);
                    break;
                }

                case 100:
                    // First frame: loads all sprite sheets, paints the splash and waits 2.5 s.
                    // Second frame: swaps in the title image and goes to state 2.
                    if (previousState != 100) {
                        loadImages();
                        System.gc();
                        refresh((byte) 100);
                        repaint();
                        previousState = 100;
                        frameDelay = 2500;
                        break;
                    }

                    backgroundImage = null;
                    backgroundImage = loadImage("/title.png");
                    state = 2;
                    frameDelay = 1;
                    break;

                default:
                    break;
            }
            // serviceRepaints blocks until paint has run, so every frame draws the state this pass
            // just left. State 11 skips it because the text box covers the canvas.
            if (state != 11) {
                needsRepaint = true;
                repaint();
                serviceRepaints();
            }
            frameElapsed = System.currentTimeMillis() - frameStart;
            // Sleeps the rest of the frame. If drawing took longer than frameDelay, the frame ends
            // without sleeping.
            if (frameElapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameElapsed);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // The day clock adds frameDelay, not the measured time, so slow frames make game
                // days longer in real time.
                if (state == 40 && subState == 0 && transitionFrames == 0) {
                    dayTimer += frameDelay;
                    // reshuffle the guests' seats once per day
                    if (dayTimer / frameDelay == 8) {
                        for (loopIndex = 0; loopIndex < Math.min(reputation, 900) / 100; loopIndex++) {
                            guestIndex = randomInt(8);
                            guestSeats[loopIndex] = guestIndex;
                        }
                    }
                }
            } else if (state == 40 && subState == 0 && transitionFrames == 0) {
                dayTimer += frameDelay;
                if (dayTimer / frameDelay == 8) {
                    for (loopIndex = 0; loopIndex < Math.min(reputation, 900) / 100; loopIndex++) {
                        guestIndex = randomInt(8);
                        guestSeats[loopIndex] = guestIndex;
                    }
                }
            }
        } while (true);
    }

    /**
     * Handles the menu states. Key −7 goes back, keys −6, −10 and −5 choose the item, and anything
     * else moves the cursor. run calls it for states 20–24 and keyPressed calls it for state 3;
     * lastKeyCode is set to 0 on the way out.
     */
    private void handleMenuSelect() {
        // Back from 20 or 21 goes to the title, resetting the cursor for its five items when
        // leaving difficulty; back from 22 resumes the tavern. In other states the key is used up
        // with no effect.
        if (lastKeyCode == 0xFFFFFFF9) {
            switch (state) {
                case 20:
                    state = 2;
                    repaint();
                    break;

                case 21:
                    state = 2;
                    menuIndex = 0;
                    menuSize = mainMenuItems.length;
                    break;

                case 22:
                    state = 40;
                    break;

                default:
                    break;
            }
        } else if (lastKeyCode == 0xFFFFFFFA || lastKeyCode == 0xFFFFFFF6 || lastKeyCode == 0xFFFFFFFB) {
            switch (state) {
                // Reached only from keyPressed, which sets lastKeyCode before calling.
                case 3:
                    switch (menuIndex) {
                        case 0:
                            state = 21;
                            menuSize = difficultyNames.length;
                            menuIndex = 0;
                            break;

                        case 1:
                            // A saved game goes to state 41, skipping resetGame. Without a save a
                            // 3-second notice appears and the title menu returns.
                            if (loadGame()) {
                                backgroundImage = null;
                                System.gc();
                                state = 41;
                            } else {
                                showTimedMessage("\u6ca1\u6709\u8fdb\u5ea6", 3000, state);
                            }
                            menuIndex = 0;
                            break;

                        case 2:
                            showInfo();
                            repaint();
                            break;

                        // Turning sound on closes the player and builds a new one before starting
                        // it; turning it off only stops it. Either way, the setting is saved.
                        case 3:
                            soundOn = !soundOn;
                            if (soundOn) {
                                try {
                                    musicPlayer.close();
                                    prepareMusic();
                                    musicPlayer.start();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            } else {
                                try {
                                    musicPlayer.stop();
                                } catch (Exception exception1) {
                                    exception1.printStackTrace();
                                }
                            }
                            savePreferences();
                            break;

                        case 4:
                            try {
                                // The try has no effect, as exitGame throws nothing.
                                exitGame();
                            } catch (Exception exception2) {
                                exception2.printStackTrace();
                            }
                            break;

                        default:
                            break;
                    }
                    tempValue = 0;
                    break;

                // The cursor position becomes the difficulty. The name box allows 10 characters,
                // is filled with the current playerName, and waits in state 11 until commandAction
                // answers.
                case 21:
                    state = 11;
                    difficulty = menuIndex;
                    nameInput = new TextBox("\u8bf7\u8f93\u5165\u60a8\u7684\u540d\u5b57\uff1a", playerName, 10, TextField.ANY);
                    nameInput.addCommand(okCommand);
                    nameInput.addCommand(backCommand);
                    SMIDlet.display.setCurrent(nameInput);
                    nameInput.setCommandListener(this);
                    break;

                case 22:
                    switch (menuIndex) {
                        case 0:
                            // Resume works only while a game is running; otherwise the menu stays.
                            if (inGame) {
                                state = 40;
                            }
                            break;

                        case 1:
                            // A successful save shows a 3-second notice, and a failed one waits
                            // for a key; both return to the tavern.
                            if (saveGame()) {
                                showTimedMessage("\u4fdd\u5b58\u8fdb\u5ea6\u6210\u529f", 3000, 40);
                                break;
                            }
                            showTimedMessage("\u4fdd\u5b58\u8fdb\u5ea6\u5931\u8d25", -1, 40);
                            break;

                        case 2:
                            if (loadGame()) {
                                state = 41;
                            } else {
                                showTimedMessage("\u6ca1\u6709\u8fdb\u5ea6", 3000, state);
                            }
                            menuIndex = 0;
                            break;

                        case 3:
                            soundOn = !soundOn;
                            if (soundOn) {
                                try {
                                    musicPlayer.close();
                                    prepareMusic();
                                    musicPlayer.start();
                                } catch (Exception exception3) {
                                    exception3.printStackTrace();
                                }
                            } else {
                                try {
                                    musicPlayer.stop();
                                } catch (Exception exception4) {
                                    exception4.printStackTrace();
                                }
                            }
                            savePreferences();
                            break;

                        case 4:
                            showInfo();
                            break;

                        // Quits to the title menu: the game stops and the title image returns.
                        case 5:
                            inGame = false;
                            state = 2;
                            backgroundImage = null;
                            backgroundImage = loadImage("/title.png");
                            tempValue = 0;
                            menuIndex = 0;
                            menuSize = mainMenuItems.length;
                            break;

                        // Asks for an 11-character number. commandAction accepts only that exact
                        // length and then starts the download.
                        case 6:
                            state = 14;
                            nameInput = new TextBox("\u4e0a\u4f20\u6210\u7ee9", contactPhone, 11, TextField.PHONENUMBER);
                            nameInput.addCommand(okCommand);
                            nameInput.addCommand(backCommand);
                            SMIDlet.display.setCurrent(nameInput);
                            nameInput.setCommandListener(this);
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        } else {
            // Direction input: a new press acts at once, and a held key acts on every second frame
            // (240 ms at 120 ms frames). Negative values move up and wrap, so up at 0 in a
            // five-item menu lands on 4.
            tempValue = 0;

            if (pendingKey != 0) {
                tempValue = pendingKey;
                pendingKey = 0;
                repeatCounter = 0;
            } else if (keyHeld != 0) {
                repeatCounter = repeatCounter + 1 & 1;
                if (repeatCounter == 0) {
                    tempValue = keyHeld;
                }
            }

            if (tempValue < 0) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuSize - 1;
                }
            } else if (tempValue > 0) {
                menuIndex++;
                if (menuIndex >= menuSize) {
                    menuIndex = 0;
                }
            }
        }
        lastKeyCode = 0;
    }

    /**
     * Runs the purchase menus of subStates 10–18, using the same three key paths as
     * handleMenuSelect. Choosing an item moves one level down, or to a confirmation screen at
     * subState + 8 once price and ownership checks pass.
     */
    private void handleBuildMenu() {
        if (lastKeyCode == 0xFFFFFFF9) {
            statusMessage = null;
            switch (subState) {
                case 10:
                    // Back at the top level leaves the menu with a transition, and subState 1
                    // passes through updateMainScreen's post-message step.
                    startTransition();
                    subState = 1;
                    repaint();
                    break;

                case 11:
                case 12:
                case 13:
                case 14:
                    // Back from a category puts the cursor on that category: subState 13, the
                    // helpers, puts it on 2.
                    menuIndex = subState - 11;
                    menuSize = mainCategoryItems.length;
                    subState = 10;
                    break;

                case 15:
                case 16:
                case 17:
                case 18:
                    // Back from a facility group puts the cursor on that group in the equipment
                    // list.
                    menuIndex = subState - 15;
                    menuSize = equipmentIndexes.length;
                    subState = 11;
                    break;

                default:
                    break;
            }
        } else if (lastKeyCode == 0xFFFFFFFA || lastKeyCode == 0xFFFFFFF6 || lastKeyCode == 0xFFFFFFFB) {
            statusMessage = null;
            switch (subState) {
                case 10:
                    switch (menuIndex) {
                        case 0:
                            menuSize = equipmentIndexes.length;
                            menuIndex = 0;
                            subState = 11;
                            break;

                        case 1:
                            menuSize = singerIndexes.length;
                            menuIndex = 0;
                            subState = 12;
                            break;

                        case 2:
                            menuSize = helperIndexes.length;
                            menuIndex = 0;
                            subState = 13;
                            break;

                        case 3:
                            menuSize = adIndexes.length;
                            menuIndex = 0;
                            subState = 14;
                            break;

                        default:
                            break;
                    }
                    // Shows the description of the new list's first item.
                    showCategoryMessage();
                    break;

                case 11:
                    switch (menuIndex) {
                        case 0:
                            menuSize = accountIndexes.length;
                            menuIndex = 0;
                            subState = 15;
                            break;

                        case 1:
                            menuSize = danceIndexes.length;
                            menuIndex = 0;
                            subState = 16;
                            break;

                        case 2:
                            menuSize = showIndexes.length;
                            menuIndex = 0;
                            subState = 17;
                            break;

                        case 3:
                            menuSize = packageIndexes.length;
                            menuIndex = 0;
                            subState = 18;
                            break;

                        default:
                            break;
                    }
                    showCategoryMessage();
                    break;

                case 12:
                    // Only the price is checked for singers, so hiring one while another is under
                    // contract goes on to confirmation; the confirmation then clears all other
                    // contracts.
                    if (girlCosts[menuIndex] > money) {
                        statusMessage = "\u8d44\u91d1\u4e0d\u8db3";
                    } else {
                        subState = 20;
                    }
                    break;

                case 13:
                    // A helper already hired is refused before the price check.
                    if (staffHiredFlags[menuIndex] > 0) {
                        statusMessage = "\u5df2\u7ecf\u96c7\u4f63\u8be5\u4eba\u5458\u3002";
                    } else if (helperCosts[menuIndex] > money) {
                        statusMessage = "\u8d44\u91d1\u4e0d\u8db3";
                    } else {
                        subState = 21;
                    }
                    break;

                case 14:
                    if (adCosts[menuIndex] > money) {
                        statusMessage = "\u8d44\u91d1\u4e0d\u8db3";
                    } else {
                        subState = 22;
                    }
                    break;

                case 15:
                case 16:
                case 17:
                case 18:
                    // Group 15–18 times 3 plus the cursor gives the facility index: show group 17
                    // with cursor 2 is facility 8. Adding 8 gives confirmation subState 23–26.
                    if (buildingsBuiltFlags[menuIndex + (subState - 15) * 3] > 0) {
                        statusMessage = "\u5df2\u7ecf\u5efa\u9020\u8be5\u9879\u76ee\u3002";
                    } else if (buildCosts[menuIndex + (subState - 15) * 3] > money) {
                        statusMessage = "\u8d44\u91d1\u4e0d\u8db3";
                    } else {
                        subState += 8;
                    }
                    break;

                default:
                    break;
            }
        } else {
            tempValue = 0;

            if (pendingKey != 0) {
                tempValue = pendingKey;
                pendingKey = 0;
                repeatCounter = 0;
            } else if (keyHeld != 0) {
                repeatCounter = repeatCounter + 1 & 1;
                if (repeatCounter == 0) {
                    tempValue = keyHeld;
                }
            }
            // Each cursor move refreshes the description for the item under the cursor.
            if (tempValue != 0) {
                if (tempValue < 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = menuSize - 1;
                    }
                } else {
                    menuIndex++;
                    if (menuIndex >= menuSize) {
                        menuIndex = 0;
                    }
                }
                showCategoryMessage();
            }
        }
        lastKeyCode = 0;
    }

    /**
     * Clears the notice and text, then wraps the description for the current subState and cursor.
     * SubStates 10, 11 and 13 get no text here, and drawBuildScreen shows its default prompt for
     * them instead.
     */
    private static void showCategoryMessage() {
        statusMessage = null;
        messageLines = null;
        switch (subState) {
            case 12:
                SMIDlet.wrapTextToWidth(girlStories[menuIndex][0], 120);
                break;

            case 14:
                SMIDlet.wrapTextToWidth(adPromotions[menuIndex][0], 120);
                break;

            case 15:
                SMIDlet.wrapTextToWidth(facilityDescriptions[menuIndex], 120);
                break;

            case 16:
                SMIDlet.wrapTextToWidth(facilityDescriptions[menuIndex + 3], 120);
                break;

            case 17:
                SMIDlet.wrapTextToWidth(facilityDescriptions[menuIndex + 6], 120);
                break;

            case 18:
                SMIDlet.wrapTextToWidth(facilityDescriptions[menuIndex + 9], 120);
                break;

            default:
                break;
        }
    }

    /**
     * Takes the absolute value of nextInt and reduces it modulo bound, for indexes 0 to bound − 1.
     * bound must be positive.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    // Starts the 16-step tile reveal of the screen.
    private static void startTransition() {
        // The first tile is the top-left 44×52 cell. Sixteen such cells (4 across, 4 down) cover
        // 176×208 exactly.
        transitionFrames = 16;
        clipX = originX;
        clipY = originY;
        clipW = 44;
        clipH = 52;
        frameDelay = 30;
    }

    /**
     * While a transition runs (and subState is not 1) this only advances the tile window and
     * throws input away. Otherwise it runs the subState logic and then the key handling below.
     * Purchase subStates 10–18 return early through handleBuildMenu.
     */
    private void updateMainScreen() {
        if (transitionFrames <= 0 || subState == 1) {
            switch (subState) {
                case 0:
                    animCounter++;
                    if (animCounter > 0x3fffffff) {
                        animCounter = 0;
                    }
                    // A queued code becomes a popup that returns to state 40 with subState 1.
                    // Codes 10 and up are guest comments, codes above 4 show statusMessage, and
                    // codes 1–4 show the ad result.
                    if (eventCode > 0) {
                        subState = 1;

                        if (eventCode >= 10) {
                            showTimedMessage(guestComments[eventCode - 10], -1, 40);
                        } else if (eventCode > adPromotions.length) {
                            showTimedMessage(statusMessage, -1, 40);
                        } else {
                            showTimedMessage(adPromotions[eventCode - 1][1], -1, 40);
                        }
                        eventCode = 0;
                    }
                    break;

                case 1:
                    // After a popup closes: if a singer was hired in the last three days, her
                    // story is wrapped for the scene popup. fullFlag 2 keeps the capacity notice
                    // from appearing that day.
                    for (loopIndex = 0; loopIndex < girlsHiredFlags.length; loopIndex++) {
                        if (girlsHiredFlags[loopIndex] > 7) {
                            SMIDlet.wrapTextToWidth(girlStories[loopIndex][1], 170);
                            fullFlag = 2;
                            break;
                        }
                    }
                    subState = 0;
                    frameDelay = 1;
                    eventIndex = 0;
                    break;

                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    frameDelay = 120;
                    // Menu keys are handled inside handleBuildMenu. Returning here keeps the
                    // generic key handling below from acting on the same key.
                    handleBuildMenu();
                    lastKeyCode = 0;
                    return;

                case 24:
                    // Drives the three-frame dancer animation on the dancer confirmation screen;
                    // its keys are handled below.
                    animTick++;
                    if (animTick > 0x3fffffff) {
                        animTick = 0;
                    }
                    break;

                default:
                    break;
            }
            if (lastKeyCode == 0xFFFFFFF9) {
                if (subState == 0) {
                    state = 22;
                    menuSize = pauseMenuItems.length;
                    menuIndex = 0;
                }
                // Back from confirmation screens 20–26 returns to the list at subState − 8, so 20
                // → 12 and 26 → 18.
                if (subState >= 20 && subState <= 26) {
                    subState -= 8;
                }
            } else if (lastKeyCode == 0xFFFFFFFA || lastKeyCode == 0xFFFFFFF6 || lastKeyCode == 0xFFFFFFFB) {
                switch (subState) {
                    case 0:
                        // Keys −10 and −5 open the purchase menu from the tavern view; −6 does
                        // nothing here.
                        if (lastKeyCode != 0xFFFFFFFA) {
                            startTransition();
                            statusMessage = null;
                            subState = 10;
                            menuIndex = 0;
                            menuSize = mainCategoryItems.length;
                        }
                        break;

                    case 20:
                        for (loopIndex = 0; loopIndex < girlsHiredFlags.length; loopIndex++) {
                            girlsHiredFlags[loopIndex] = 0;
                        }
                        // Gives 10 days of popularity and 3 days of story.
                        girlsHiredFlags[menuIndex] = 10;
                        money -= girlCosts[menuIndex];
                        messageLines = null;
                        statusMessage = "\u5b8c\u6210\u96c7\u4f63!";
                        // Queues the purchase notice, which appears once the transition ends.
                        eventCode = (byte) (adPromotions.length + 1);
                        startTransition();
                        subState = 0;
                        break;

                    case 21:
                        staffHiredFlags[menuIndex] = 1;
                        money -= helperCosts[menuIndex];
                        statusMessage = "\u5b8c\u6210\u96c7\u4f63!";
                        eventCode = (byte) (adPromotions.length + 1);
                        startTransition();
                        subState = 0;
                        break;

                    case 22:
                        for (loopIndex = 0; loopIndex < adsActiveFlags.length; loopIndex++) {
                            adsActiveFlags[loopIndex] = 0;
                        }
                        // Only one ad runs at a time. Its strength curve, from 0 on day 20 to a
                        // peak on day 10, starts now.
                        adsActiveFlags[menuIndex] = 20;
                        money -= adCosts[menuIndex];
                        eventCode = (byte) (menuIndex + 1);
                        startTransition();
                        subState = 0;
                        break;

                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        // Same facility index as handleBuildMenu, counted from confirmation
                        // subState 23: 25 with cursor 1 is facility 7.
                        buildingsBuiltFlags[menuIndex + (subState - 23) * 3] = 1;
                        money -= buildCosts[menuIndex + (subState - 23) * 3];
                        statusMessage = "\u5b8c\u6210\u5efa\u9020!";
                        eventCode = (byte) (adPromotions.length + 1);
                        startTransition();
                        subState = 0;
                        break;

                    default:
                        break;
                }
            } else {
                tempValue = 0;
                if (pendingKey != 0) {
                    tempValue = pendingKey;
                    pendingKey = 0;
                    repeatCounter = 0;
                } else if (keyHeld != 0 && ++repeatCounter > 1) {
                    tempValue = keyHeld;
                }
                if (subState == 0) {
                    switch (tempValue) {
                        case -1:
                            scrollX -= 8;
                            if (scrollX < 0) {
                                scrollX = 0;
                            }
                            break;

                        case 1:
                            // Pans 8 pixels per step, capped so the right edge of the background
                            // never comes inside the play area.
                            scrollX += 8;
                            if (scrollX >= backgroundImage.getWidth() - 176) {
                                scrollX = backgroundImage.getWidth() - 176;
                            }
                            break;

                        // Down opens the purchase menu too; up has no effect in the tavern view.
                        case 2:
                            startTransition();
                            statusMessage = null;
                            subState = 10;
                            menuIndex = 0;
                            menuSize = mainCategoryItems.length;
                            break;

                        default:
                            break;
                    }
                }
            }
            lastKeyCode = 0;
        } else {
            // Moves the window to the next tile in reading order: with 15 frames left, tile 1 is
            // column 1, row 0, at x + 44. At 0 the full area returns, and what was drawn in
            // earlier tiles stays on screen.
            transitionFrames--;
            if (transitionFrames == 0) {
                clipX = originX;
                clipY = originY;
                clipW = 176;
                clipH = 208;
            } else {
                clipW = 44;
                clipH = 52;
                clipX = originX + ((16 - transitionFrames) % 4) * clipW;
                clipY = originY + ((16 - transitionFrames) / 4) * clipH;
            }
            frameDelay = 30;
            lastKeyCode = 0;
            // Input during a transition is discarded so that it does not act on the screen being
            // revealed.
            pendingKey = 0;
            repeatCounter = 0;
        }
    }

    /**
     * Paints at once and waits for the paint to finish, so the splash stays current while images
     * load. The progress argument is not read.
     */
    private void refresh(byte progress) {
        repaint();
        needsRepaint = true;
        serviceRepaints();
    }

    /**
     * Starts a game thread only after the previous one has returned. run sets loopStopped just
     * before it exits on pause and this clears it, so at most one loop runs.
     */
    public final void showNotify() {
        if (paused) {
            paused = false;
            if (SMIDlet.loopStopped) {
                System.gc();
                SMIDlet.loopStopped = false;
                keyHeld = 0;
                pendingKey = 0;
                lastKeyCode = 0;
                (new Thread(this)).start();
            }
        }
    }

    public final void hideNotify() {
        // run sees the flag at the start of its next frame and returns. showNotify starts a new
        // loop after that.
        paused = true;
    }

    /**
     * Shows only the current item, centred in a black rounded bar at the bottom. Item 3's text is
     * rewritten in the shared array to show the sound setting before it is drawn.
     */
    private void drawTitleMenu(Graphics g) {
        g.drawImage(backgroundImage, originX, originY, 20);
        tempValue = menuIndex;
        g.setColor(0);
        g.fillRoundRect((176 - glyphSpan * 4) / 2 + 25, originY + 190, glyphSpan * 4 - 30, 18, 10, 10);
        g.setColor(0x00ffffff);
        if (tempValue == 3) {
            mainMenuItems[tempValue] = soundOn ? "\u97f3\u6548:\u5f00" : "\u97f3\u6548:\u5173";
        }
        g.drawString(mainMenuItems[tempValue], 176 - glyphSpan * 4 + 15, originY + 191, 20);
        // Wraps the counter to 0 after 4194303 so that the values stay small.
        if (animTick > 4194303) {
            animTick = 0;
        } else {
            animTick++;
        }
    }

    public final void paint(Graphics g) {
        System.out.println("wait_key: " + waitingInput);
        System.out.println("state " + state);
        // Nothing is drawn while the loop is paused.
        if (paused) {
            needsRepaint = false;
            return;
        }

        g.setFont(font);
        g.setColor(0, 0, 0);
        g.setStrokeStyle(Graphics.SOLID);
        switch (state) {
            case 0:
                g.drawImage(backgroundImage, originX + 88, originY + 104, 3);
                break;

            case 2:
            case 3:
            case 5:
                drawTitleMenu(g);
                break;

            case 4:
            case 16:
                drawMessageList(g);
                break;

            case 8:
                drawEventList(g, "", messageLines.size());
                break;

            case 17:
                drawEventList(g, statusMessage, messageLines.size());
                break;

            case 18:
                drawNotice(g);
                break;

            // Menus are drawn on a black panel. States 21 and 22 get a heading, lines are
            // lineHeight + 8 apart, and an arrow marks the cursor. Difficulty starts 15 pixels
            // lower than the others.
            case 21:
            case 22:
            case 23:
            case 24:
                if (state == 20 || state == 22) {
                    drawHeaderPanel(g, "\u83dc    \u5355", 1);
                } else if (state == 21) {
                    drawHeaderPanel(g, "\u96be    \u5ea6", 1);
                }
                g.setColor(0xc69e6b);
                textX = originX + 88;
                g.setClip(0, 0, screenWidth, screenHeight);
                lineIndex = originY + (state == 21 ? 50 : 35);
                for (loopIndex = 0; loopIndex < menuSize; loopIndex++) {
                    if (menuIndex == loopIndex) {
                        g.drawImage(arrowImage, originX + 35, lineIndex - 4, 20);
                    }
                    if (state == 20) {
                        String label = null;
                        if (loopIndex == 3) {
                            label = mainMenuItems[loopIndex] + (soundOn ? "\u5f00" : "\u5173");
                        } else {
                            label = mainMenuItems[loopIndex];
                        }
                        g.drawString(label, textX, lineIndex, 17);
                    } else if (state == 21) {
                        g.drawString(difficultyNames[loopIndex], textX, lineIndex, 17);
                    } else if (state == 22) {
                        String label = null;
                        if (loopIndex == 3) {
                            label = pauseMenuItems[loopIndex] + (soundOn ? "\u5f00" : "\u5173");
                        } else {
                            label = pauseMenuItems[loopIndex];
                        }
                        g.drawString(label, textX, lineIndex, 17);
                    }
                    lineIndex += lineHeight + 8;
                }
                break;

            case 40:
                drawBuildScreen(g);
                break;

            case 41:
                g.setColor(0, 0, 0);
                g.fillRect(originX, originY, 176, 208);
                g.setColor(0xd6e318);
                g.drawString("\u8f7d\u5165\u6570\u636e...", originX + 88, originY + 104 - 8, 17);
                break;

            // Five animated sprites from yh.png, each with its own phase counter. A sprite is
            // drawn only while its phase is 0–2: 6 − (animCounter >> 1) % 7 runs 6…0, so the first
            // one is visible on 3 of every 7 steps.
            case 45:
                g.setColor(0, 0, 0);
                g.fillRect(originX, originY, 176, 208);
                tempValue = 6 - (animCounter >> 1) % 7;
                if (tempValue < 3) {
                    g.setClip(originX + 15, originY + 20, 50, 50);
                    g.drawImage(backgroundImage, (originX + 15) - tempValue * 50, originY + 20, 20);
                }
                tempValue = 3 - ((animCounter >> 1) + 1 & 3);
                if (tempValue < 3) {
                    g.setClip(originX + 90, originY + 35, 25, 25);
                    g.drawImage(backgroundImage, ((originX + 90) - 150) - tempValue * 25, originY + 35, 20);
                }
                tempValue = ((animCounter >> 2) + 2) % 6;
                if (tempValue < 3) {
                    g.setClip(originX + 30, originY + 75, 75, 75);
                    g.drawImage(backgroundImage, (originX + 30) - tempValue * 75, (originY + 75) - 50, 20);
                }
                tempValue = 4 - ((animCounter >> 1) + 3) % 5;
                if (tempValue < 3) {
                    g.setClip(originX + 100, originY + 95, 50, 50);
                    g.drawImage(backgroundImage, (originX + 100) - tempValue * 50, originY + 95, 20);
                }
                tempValue = 3 - ((animCounter >> 2) + 1 & 3);
                if (tempValue < 3) {
                    g.setClip(originX + 20, originY + 140, 25, 25);
                    g.drawImage(backgroundImage, ((originX + 20) - 150) - tempValue * 25, originY + 140, 20);
                }
                break;

            case 100:
                g.setColor(0x00ffffff);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                break;

            default:
                break;
        }
        g.setFont(font);
        g.setColor(0, 0, 0);
        g.setStrokeStyle(Graphics.SOLID);
        needsRepaint = false;
    }

    /**
     * Clears the play area and draws a centred title in yellow. A non-zero icons value adds both
     * soft-key symbols at the bottom.
     */
    private static void drawHeaderPanel(Graphics g, String title, int icons) {
        g.setColor(0);
        g.fillRect(originX, originY, 176, 208);
        if (icons != 0) {
            setClipRect(g, originX + 5, (originY + 208) - 20, 15, 15);
            g.drawImage(yesNoImage, (originX + 5) - 15, (originY + 208) - 20, 20);
            setClipRect(g, (originX + 176) - 20, (originY + 208) - 20, 15, 15);
            g.drawImage(yesNoImage, (originX + 176) - 20, (originY + 208) - 20, 20);
            setClipRect(g, 0, 0, screenWidth, screenHeight);
        }
        textX = originX + 88;
        g.setColor(0xd6e318);
        g.drawString(title, textX, originY + 6, 17);
    }

    /**
     * Draws the rising text of states 4 and 16. Lines start 178 pixels below the top, move up by
     * scrollOffset, and are cut to 10…166 horizontally.
     */
    private static void drawMessageList(Graphics g) {
        g.setColor(0);
        g.fillRect(originX, originY, 176, 208);
        g.setColor(0x00ffffff);
        g.setClip(10, 10, 156, 178);
        // Text starts at the bottom and rises with scrollOffset. first is the first line that has
        // reached the top edge and last the last that has come in, so only those are drawn.
        int first = (scrollOffset - 208 + 30) / (lineHeight + 1);
        if (first < 0) {
            first = 0;
        }
        int last = scrollOffset / (lineHeight + 1);
        if (last >= messageLines.size()) {
            last = messageLines.size() - 1;
        }
        drawY = originY + 10 + 208 - 30 - scrollOffset + first * (lineHeight + 1);
        for (loopIndex = first; loopIndex <= last; loopIndex++) {
            g.drawString(messageLines.elementAt(loopIndex).toString(), 10, drawY, 20);
            drawY += lineHeight + 1;
        }

        g.setClip((originX + 176) - 20, (originY + 208) - 20, 15, 15);
        g.drawImage(yesNoImage, (originX + 176) - 20, (originY + 208) - 20, 20);
        setClipRect(g, originX + 80, (originY + 208) - 20, 15, 15);
        g.drawImage(yesNoImage, (originX + 80) - 60, (originY + 208) - 20, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws up to visibleLines lines from scrollOffset under an empty or titled header. State 8
     * keeps one row free. Fewer lines are drawn when the text ends earlier.
     */
    private static void drawEventList(Graphics g, String header, int itemCount) {
        drawHeaderPanel(g, header, 0);
        if (state == 8) {
            loopIndex = 208 - lineHeight * 2 - 20;
        } else {
            loopIndex = 208 - lineHeight - 20;
        }
        drawY = originY + lineHeight + 11;
        textX = originX + 6;
        drawX = (originX + 176) - 8;
        if (state == 8) {
            tempValue = visibleLines - 1;
        } else {
            tempValue = visibleLines;
        }
        if (itemCount - scrollOffset < tempValue) {
            tempValue = itemCount - scrollOffset;
        }
        g.setColor(0xc69e6b);
        listY = originY + lineHeight + 11;
        for (loopIndex = 0; loopIndex < tempValue; loopIndex++) {
            String line = messageLines.elementAt(scrollOffset + loopIndex).toString();
            g.drawString(line, textX, listY, 20);
            listY += lineHeight + 1;
        }
    }

    /**
     * Three styles: translucent, drawn with the pixels tint; wide (171 pixels) when x is originX +
     * 2; otherwise 130 pixels. Each is 55 pixels tall with rounded corners, and the colour is set
     * back to black afterwards.
     */
    private static void drawPopupBox(Graphics g, int x, int y, boolean translucent) {
        if (translucent) {
            g.setColor(0x00ffffff);
            g.drawRoundRect(x, y - 6, 130, 55, 10, 10);
            g.drawRoundRect(x + 1, y - 5, 128, 53, 10, 10);
            g.drawRGB(pixels, 0, 128, x + 1, y - 5, 128, 53, true);
        } else if (x == originX + 2) {
            g.setColor(0x00ffffff);
            g.fillRoundRect(x, y, 171, 55, 10, 10);
            g.setColor(0x9ddbfb);
            g.fillRoundRect(x + 1, y + 1, 169, 53, 10, 10);
        } else {
            g.setColor(0x00ffffff);
            g.fillRoundRect(x, y, 130, 55, 10, 10);
            g.setColor(0x9ddbfb);
            g.fillRoundRect(x + 1, y + 1, 128, 53, 10, 10);
        }
        g.setColor(0);
    }

    /**
     * Timed popup of state 18: the portrait is centred vertically at the left, and up to three
     * lines sit centred in the translucent box beside it.
     */
    private static void drawNotice(Graphics g) {
        g.drawImage(portraitImage, originX + 8, originY + (208 - portraitImage.getHeight() >> 1), 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        listY = originY + 76;
        drawPopupBox(g, originX + 40, listY, true);
        g.setColor(0);
        listY += (45 - messageLines.size() * (lineHeight + 1)) >> 1;
        for (loopIndex = 0; loopIndex < messageLines.size(); loopIndex++) {
            g.drawString(messageLines.elementAt(loopIndex).toString(), originX + 45, listY, 20);
            listY += lineHeight + 1;
        }
    }

    /**
     * Draws state 40: the tavern view, purchase lists 10–18, or one of the confirmation screens
     * 20–26, each showing the chosen item's picture, name and price. Each picture cell is found by
     * sheet offset and must match the cells drawGameScene uses for the same item.
     */
    private static void drawBuildScreen(Graphics g) {
        setClipRect(g, originX, originY, 176, 208);
        switch (subState) {
            case 0:
                drawGameScene(g);
                break;

            case 20:
                g.setColor(0xcc99aa);
                g.fillRect(originX, originY, 176, 208);
                g.setColor(0);
                // Same mapping from singer slot to portrait column as drawGameScene.
                switch (menuIndex) {
                    case 1:
                        tempValue = 4;
                        break;

                    case 2:
                        tempValue = 1;
                        break;

                    case 3:
                        tempValue = 3;
                        break;

                    case 4:
                        tempValue = 0;
                        break;

                    default:
                        tempValue = 2;
                        break;
                }
                g.setClip(originX + 24, originY + 40, 128, 128);
                g.drawImage(girlImage, (originX + 24) - tempValue * 128, originY + 40, 20);
                g.setClip(originX, originY, 176, 208);
                g.drawString(itemNames[singerIndexes[menuIndex]], originX + 5, originY + 15, 20);
                g.drawString((new StringBuffer(String.valueOf(girlCosts[menuIndex]))).append(" G").toString(), originX + 5, originY + 15 + lineHeight + 2, 20);
                g.drawImage(portraitImage, originX + 5, originY + 148, 20);
                drawPopupBox(g, originX + 40, originY + 143, false);
                g.drawString("\u786e\u8ba4\u8981\u96c7\u4f63\u5417\uff1f", originX + 48, originY + 158, 20);
                setClipRect(g, originX + 5, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 5) - 15, (originY + 208) - 20, 20);
                setClipRect(g, (originX + 176) - 20, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 176) - 20, (originY + 208) - 20, 20);
                break;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: {
                // Chooses the names, prices and heading for the list. offset moves the shared
                // buildCosts to the group's three facilities.
                int costs[] = null;
                int offset = 0;
                byte items[];
                String header;
                String msg = statusMessage;
                switch (subState) {
                    case 11:
                        items = equipmentIndexes;
                        // Lists with no text of their own show a default prompt. The singer, ad
                        // and facility lists show the wrapped description of the item under the
                        // cursor.
                        if (msg == null || msg.compareTo("") == 0) {
                            msg = "\u8bf7\u9009\u62e9\u60a8\u7684\u64cd\u4f5c\u3002";
                        }
                        header = "\u9152\u697c\u8bbe\u5907";
                        break;

                    case 12:
                        items = singerIndexes;
                        header = "\u7ea2\u724c\u6b4c\u5973";
                        costs = girlCosts;
                        break;

                    case 13:
                        items = helperIndexes;
                        if (msg == null || msg.compareTo("") == 0) {
                            msg = "\u8bf7\u9009\u62e9\u60a8\u7684\u64cd\u4f5c\u3002";
                        }
                        header = "\u5e2e\u624b";
                        costs = helperCosts;
                        break;

                    case 14:
                        items = adIndexes;
                        header = "\u5e7f\u544a";
                        costs = adCosts;
                        break;

                    case 15:
                        items = accountIndexes;
                        header = "\u8d26    \u623f";
                        costs = buildCosts;
                        break;

                    case 16:
                        items = danceIndexes;
                        header = "\u821e    \u5973";
                        costs = buildCosts;
                        offset = 3;
                        break;

                    case 17:
                        items = showIndexes;
                        header = "\u620f    \u73ed";
                        costs = buildCosts;
                        offset = 6;
                        break;

                    case 18:
                        items = packageIndexes;
                        header = "\u5305    \u53a2";
                        costs = buildCosts;
                        offset = 9;
                        break;

                    default:
                        items = mainCategoryItems;
                        if (msg == null || msg.compareTo("") == 0) {
                            msg = "\u8bf7\u9009\u62e9\u60a8\u7684\u64cd\u4f5c\u3002";
                        }
                        header = "\u8d2d\u4e70";
                        break;
                }
                g.setColor(0xcc99aa);
                g.fillRect(originX, originY, 176, 208);
                g.setColor(0);
                g.drawImage(portraitImage, originX + 5, originY + 148, 20);
                drawPopupBox(g, originX + 40, originY + 143, false);
                g.drawString(header, originX + 88, originY + 4, 17);
                if (msg != null && msg.compareTo("") != 0) {
                    g.drawString(msg, originX + 45, originY + 159, 20);
                } else {
                    listY = originY + 143 + ((45 - messageLines.size() * (lineHeight + 1)) >> 1);
                    for (loopIndex = 0; loopIndex < messageLines.size(); loopIndex++) {
                        g.drawString(messageLines.elementAt(loopIndex).toString(), originX + 45, listY, 20);
                        listY += lineHeight + 1;
                    }
                }
                setClipRect(g, originX + 5, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 5) - 15, (originY + 208) - 20, 20);
                setClipRect(g, (originX + 176) - 20, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 176) - 20, (originY + 208) - 20, 20);
                setClipRect(g, 0, 0, screenWidth, screenHeight);
                drawY = originY + 25;
                // Rows are 24 pixels apart. Icons come from iconImage columns of 20 pixels at the
                // item's itemNames index, and only indexes below 25 have one.
                for (loopIndex = 0; loopIndex < menuSize; loopIndex++) {
                    g.drawString(itemNames[items[loopIndex]], originX + 55, drawY, 20);
                    if (items[loopIndex] < 25) {
                        g.setClip(originX + 35, drawY - 2, 20, 18);
                        g.drawImage(iconImage, (originX + 35) - items[loopIndex] * 20, drawY - 2, 20);
                        setClipRect(g, 0, 0, screenWidth, screenHeight);
                    }
                    if (menuIndex == loopIndex) {
                        g.drawImage(arrowImage, originX + 15, drawY - 2, 20);
                    }
                    drawY += 24;
                }

                if (costs != null) {
                    drawY = originY + 25;
                    for (loopIndex = 0; loopIndex < menuSize; loopIndex++) {
                        // Prices are right-aligned at the right edge: anchor 24 is TOP | RIGHT.
                        g.drawString((new StringBuffer(String.valueOf(costs[loopIndex + offset]))).append(" G").toString(), originX + 176 - 5, drawY, 24);
                        drawY += 24;
                    }
                }
                break;
            }

            case 21:
                g.setColor(0xcc99aa);
                g.fillRect(originX, originY, 176, 208);
                g.setColor(0);
                drawX = originX + 80;
                drawY = originY + 30;
                // Staff slot 1 is a 30-pixel double cell; the others are single 15-pixel figures
                // from row 142 of the sheet.
                switch (menuIndex) {
                    case 1:
                        setClipRect(g, drawX, drawY, 30, 23);
                        g.drawImage(resImage, drawX - 135, drawY - 142, 20);
                        break;

                    case 2:
                        setClipRect(g, drawX, drawY, 15, 23);
                        g.drawImage(resImage, drawX - 165, drawY - 142, 20);
                        break;

                    case 3:
                        setClipRect(g, drawX, drawY, 15, 23);
                        g.drawImage(resImage, drawX - 105, drawY - 142, 20);
                        break;

                    default:
                        setClipRect(g, drawX, drawY, 15, 23);
                        g.drawImage(resImage, drawX - 45, drawY - 142, 20);
                        break;
                }
                g.setClip(originX, originY, 176, 208);
                g.drawString(itemNames[helperIndexes[menuIndex]], drawX, drawY + 35, 20);
                g.drawString((new StringBuffer(String.valueOf(helperCosts[menuIndex]))).append(" G").toString(), drawX, drawY + 35 + lineHeight + 2, 20);
                g.drawImage(portraitImage, originX + 5, originY + 148, 20);
                drawPopupBox(g, originX + 40, originY + 143, false);
                g.drawString("\u786e\u8ba4\u8981\u96c7\u4f63\u5417\uff1f", originX + 48, originY + 158, 20);
                setClipRect(g, originX + 5, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 5) - 15, (originY + 208) - 20, 20);
                setClipRect(g, (originX + 176) - 20, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 176) - 20, (originY + 208) - 20, 20);
                break;

            case 22:
                g.setColor(0xcc99aa);
                g.fillRect(originX, originY, 176, 208);
                g.setColor(0);
                drawX = originX + 50;
                drawY = originY + 50;
                g.setClip(drawX, drawY, 20, 18);
                g.drawImage(iconImage, drawX - adIndexes[menuIndex] * 20, drawY, 20);
                g.setClip(originX, originY, 176, 208);
                g.drawString(itemNames[adIndexes[menuIndex]], drawX, drawY + 22, 20);
                g.drawString((new StringBuffer(String.valueOf(adCosts[menuIndex]))).append(" G").toString(), drawX, drawY + 22 + lineHeight + 2, 20);
                g.drawImage(portraitImage, originX + 5, originY + 148, 20);
                drawPopupBox(g, originX + 40, originY + 143, false);
                g.drawString("\u786e\u8ba4\u8981\u91c7\u7528\u5417\uff1f", originX + 48, originY + 158, 20);
                setClipRect(g, originX + 5, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 5) - 15, (originY + 208) - 20, 20);
                setClipRect(g, (originX + 176) - 20, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 176) - 20, (originY + 208) - 20, 20);
                break;

            case 23:
                g.setColor(0xcc99aa);
                g.fillRect(originX, originY, 176, 208);
                g.setColor(0);
                drawX = originX + 50;
                drawY = originY + 30;
                setClipRect(g, drawX, drawY, 40, 50);
                // Uses the same 40-pixel tier columns as the private-room sprite in drawGameScene.
                switch (menuIndex) {
                    case 1:
                        g.drawImage(resImage, drawX - 40, drawY, 20);
                        break;

                    case 2:
                        g.drawImage(resImage, drawX - 80, drawY, 20);
                        break;

                    default:
                        g.drawImage(resImage, drawX, drawY, 20);
                        break;
                }
                g.setClip(originX, originY, 176, 208);
                g.drawString(itemNames[accountIndexes[menuIndex]], drawX, drawY + 55, 20);
                g.drawString((new StringBuffer(String.valueOf(buildCosts[menuIndex]))).append(" G").toString(), drawX, drawY + 55 + lineHeight + 2, 20);
                g.drawImage(portraitImage, originX + 5, originY + 148, 20);
                drawPopupBox(g, originX + 40, originY + 143, false);
                g.drawString("\u786e\u8ba4\u8981\u5efa\u9020\u5417\uff1f", originX + 48, originY + 158, 20);
                setClipRect(g, originX + 5, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 5) - 15, (originY + 208) - 20, 20);
                setClipRect(g, (originX + 176) - 20, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 176) - 20, (originY + 208) - 20, 20);
                break;

            case 24:
                g.setColor(0xcc99aa);
                g.fillRect(originX, originY, 176, 208);
                g.setColor(0);
                drawX = originX + 50;
                drawY = originY + 30;
                setClipRect(g, drawX, drawY, 15, 25);
                // Shows one, two or three dancers for tiers 3, 4 and 5, stepping through three
                // frames every 4 ticks of animTick.
                switch (menuIndex) {
                    case 1:
                        g.drawImage(resImage, drawX - (animTick >> 2) % 3 * 15, drawY - 82, 20);
                        setClipRect(g, drawX + 25, drawY, 15, 25);
                        g.drawImage(resImage, (drawX + 25) - (animTick >> 2) % 3 * 15, drawY - 140, 20);
                        break;

                    case 2:
                        g.drawImage(resImage, drawX - (animTick >> 2) % 3 * 15, drawY - 82, 20);
                        setClipRect(g, drawX + 25, drawY, 15, 25);
                        g.drawImage(resImage, (drawX + 25) - (animTick >> 2) % 3 * 15, drawY - 140, 20);
                        setClipRect(g, drawX + 10, drawY + 15, 15, 25);
                        g.drawImage(resImage, (drawX + 10) - (animTick >> 2) % 3 * 15, (drawY + 15) - 110, 20);
                        break;

                    default:
                        g.drawImage(resImage, drawX - (animTick >> 2) % 3 * 15, drawY - 82, 20);
                        break;
                }
                g.setClip(originX, originY, 176, 208);
                g.drawString(itemNames[danceIndexes[menuIndex]], drawX, drawY + 70, 20);
                g.drawString((new StringBuffer(String.valueOf(buildCosts[menuIndex + 3]))).append(" G").toString(), drawX, drawY + 70 + lineHeight + 2, 20);
                g.drawImage(portraitImage, originX + 5, originY + 148, 20);
                drawPopupBox(g, originX + 40, originY + 143, false);
                g.drawString("\u786e\u8ba4\u8981\u96c7\u4f63\u5417\uff1f", originX + 48, originY + 158, 20);
                setClipRect(g, originX + 5, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 5) - 15, (originY + 208) - 20, 20);
                setClipRect(g, (originX + 176) - 20, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 176) - 20, (originY + 208) - 20, 20);
                break;

            case 25:
                g.setColor(0xcc99aa);
                g.fillRect(originX, originY, 176, 208);
                g.setColor(0);
                drawX = originX + 50;
                drawY = originY + 40;
                // Widens the clip to show 1, 2 or 3 performers from the same 18-pixel row,
                // matching show tiers 6–8.
                setClipRect(g, drawX, drawY, 18, 30);
                switch (menuIndex) {
                    case 1:
                        setClipRect(g, drawX, drawY, 36, 30);
                        g.drawImage(resImage, drawX, drawY - 50, 20);
                        break;

                    case 2:
                        setClipRect(g, drawX, drawY, 54, 30);
                        g.drawImage(resImage, drawX, drawY - 50, 20);
                        break;

                    default:
                        g.drawImage(resImage, drawX, drawY - 50, 20);
                        break;
                }
                g.setClip(originX, originY, 176, 208);
                g.drawString(itemNames[showIndexes[menuIndex]], drawX, drawY + 40, 20);
                g.drawString((new StringBuffer(String.valueOf(buildCosts[menuIndex + 6]))).append(" G").toString(), drawX, drawY + 40 + lineHeight + 2, 20);
                g.drawImage(portraitImage, originX + 5, originY + 148, 20);
                drawPopupBox(g, originX + 40, originY + 143, false);
                g.drawString("\u786e\u8ba4\u8981\u96c7\u4f63\u5417\uff1f", originX + 48, originY + 158, 20);
                setClipRect(g, originX + 5, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 5) - 15, (originY + 208) - 20, 20);
                setClipRect(g, (originX + 176) - 20, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 176) - 20, (originY + 208) - 20, 20);
                break;

            case 26:
                g.setColor(0xcc99aa);
                g.fillRect(originX, originY, 176, 208);
                g.setColor(0);
                drawX = originX + 50;
                drawY = originY + 30;
                setClipRect(g, drawX, drawY, 66, 47);
                // Table tiers are 47-pixel rows of the 66×47 cell at sheet column 120.
                switch (menuIndex) {
                    case 1:
                        g.drawImage(resImage, drawX - 120, drawY - 47, 20);
                        break;

                    case 2:
                        g.drawImage(resImage, drawX - 120, drawY - 94, 20);
                        break;

                    default:
                        g.drawImage(resImage, drawX - 120, drawY, 20);
                        break;
                }
                g.setClip(originX, originY, 176, 208);
                g.drawString(itemNames[packageIndexes[menuIndex]], drawX, drawY + 50, 20);
                g.drawString((new StringBuffer(String.valueOf(buildCosts[menuIndex + 9]))).append(" G").toString(), drawX, drawY + 50 + lineHeight + 2, 20);
                g.drawImage(portraitImage, originX + 5, originY + 148, 20);
                drawPopupBox(g, originX + 40, originY + 143, false);
                g.drawString("\u786e\u8ba4\u8981\u5efa\u9020\u5417\uff1f", originX + 48, originY + 158, 20);
                setClipRect(g, originX + 5, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 5) - 15, (originY + 208) - 20, 20);
                setClipRect(g, (originX + 176) - 20, (originY + 208) - 20, 15, 15);
                g.drawImage(yesNoImage, (originX + 176) - 20, (originY + 208) - 20, 20);
                break;

            default:
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
    }

    // Draws a number with the 8x8 digit strip, rightmost digit last.
    private static void drawNumber(Graphics g, long value, int x, int y, boolean leftAlign) {
        if (value == 0L) {
            if (!leftAlign) {
                x -= 8;
            }
            setClipRect(g, x, y, 8, 8);
            g.drawImage(numberImage, x, y, 20);
        } else {
            int digitCount = 0;
            int digit = 0;
            long remaining;
            long absValue = remaining = Math.abs(value);
            while (remaining > 0L) {
                remaining /= 10L;
                digitCount++;
            }

            if (leftAlign) {
                drawX = x + (digitCount - 1) * 8;
            } else {
                drawX = x - 8;
            }
            for (loopIndex = 0; loopIndex < digitCount; loopIndex++) {
                if (absValue == 0L) {
                    digit = 0;
                } else {
                    digit = (int) (absValue % 10L);
                    absValue /= 10L;
                }
                setClipRect(g, drawX, y, 8, 8);
                g.drawImage(numberImage, drawX - digit * 8, y, 20);
                drawX -= 8;
            }
        }
        setClipRect(g, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Title-menu keys act at once. In other states the press is stored for the frame thread: a
     * waiting message may close, soft keys go to lastKeyCode, and directions set keyHeld and
     * pendingKey.
     */
    public final void keyPressed(int keyCode) {
        System.out.println("wait_key: " + waitingInput);
        if (state == 3) {
            switch (getGameAction(keyCode)) {
                case UP:
                case LEFT:
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = mainMenuItems.length - 1;
                    }
                    break;

                case RIGHT:
                case DOWN:
                    menuIndex++;
                    if (menuIndex >= mainMenuItems.length) {
                        menuIndex = 0;
                    }
                    break;

                case FIRE:
                    // The byte cast keeps the small negative key codes (−5, −6, −7, −10)
                    // unchanged, so the int comparisons elsewhere still match.
                    lastKeyCode = (byte) keyCode;
                    handleMenuSelect();
                    // falls through
                default:
                    if (keyCode == 0xFFFFFFFA) {
                        lastKeyCode = (byte) keyCode;
                        handleMenuSelect();
                    }
                    break;
            }
            waitingInput = false;
            return;
        }
        // Messages other than 9 and 17 close on any key. State 17 scrolls with up or down and
        // closes only on −7; state 9 scrolls and closes on any other key.
        if (waitingInput) {
            if (state != 9 && state != 17) {
                waitingInput = false;
                lastKeyCode = 0;
                pendingKey = 0;
                keyHeld = 0;
                return;
            }
            int gameAction = getGameAction(keyCode);
            if ((gameAction == UP || keyCode == KEY_NUM2) && keyHeld != -2) {
                keyHeld = -2;
                pendingKey = -2;
            } else if ((gameAction == DOWN || keyCode == KEY_NUM8) && keyHeld != 2) {
                keyHeld = 2;
                pendingKey = 2;
            } else if (state == 17) {
                if (keyCode == 0xFFFFFFF9) {
                    waitingInput = false;
                    lastKeyCode = 0;
                    pendingKey = 0;
                    keyHeld = 0;
                }
            } else {
                waitingInput = false;
                lastKeyCode = 0;
                pendingKey = 0;
                keyHeld = 0;
            }
            return;
        }
        // Soft and select keys are only stored, never turned into directions, so the handlers see
        // them through lastKeyCode.
        if (keyCode == 0xFFFFFFFA || keyCode == 0xFFFFFFF6 || keyCode == 0xFFFFFFF9 || keyCode == 0xFFFFFFFB) {
            lastKeyCode = (byte) keyCode;
            return;
        }
        // Game actions are tried first, and the number keys 2, 4, 6 and 8 cover devices where
        // those keys map to no action. A direction is recorded only if it differs from the one
        // held, so key repeat does not count as new presses.
        if (state >= 7 && state <= 40 || state >= 60 || state == 4) {
            switch (getGameAction(keyCode)) {
                case UP:
                    if (keyHeld != -2) {
                        keyHeld = -2;
                        pendingKey = -2;
                    }
                    return;

                case LEFT:
                    if (keyHeld != -1) {
                        keyHeld = -1;
                        pendingKey = -1;
                    }
                    return;

                case RIGHT:
                    if (keyHeld != 1) {
                        keyHeld = 1;
                        pendingKey = 1;
                    }
                    return;

                case DOWN:
                    if (keyHeld != 2) {
                        keyHeld = 2;
                        pendingKey = 2;
                    }
                    return;

                default:
                    break;
            }
            switch (keyCode) {
                case KEY_NUM2:
                    if (keyHeld != -2) {
                        keyHeld = -2;
                        pendingKey = -2;
                    }
                    return;

                case KEY_NUM4:
                    if (keyHeld != -1) {
                        keyHeld = -1;
                        pendingKey = -1;
                    }
                    return;

                case KEY_NUM6:
                    if (keyHeld != 1) {
                        keyHeld = 1;
                        pendingKey = 1;
                    }
                    return;

                case KEY_NUM8:
                    if (keyHeld != 2) {
                        keyHeld = 2;
                        pendingKey = 2;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Any release stops the hold. pendingKey stays, so a tap released before the next frame still
     * counts once.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = 0;
    }

    /**
     * Loads the sprite sheets between splash repaints. The two figure crops load res.png again and
     * keep only a 31×25 region each.
     */
    private void loadImages() {
        iconImage = loadImage("/icon.png");
        refresh((byte) 50);
        resImage = loadImage("/res.png");
        refresh((byte) 60);
        peopleImage = loadSubImage("/res.png", 88, 50, 31, 25);
        pedestrianImage = loadSubImage("/res.png", 88, 75, 31, 25);
        numberImage = loadImage("/num.png");
        arrowImage = loadImage("/arrow.png");
        refresh((byte) 80);
        yesNoImage = loadImage("/yesno.png");
        portraitImage = loadImage("/mi.png");
    }

    /**
     * Layout of the 60-byte record: byte 0 sound, bytes 1–4 score, 10–29 name, 30–59 phone, each
     * character two bytes. Record 1 is replaced, or added on first run; any failure only prints a
     * line.
     */
    private static void savePreferences() {
        byte pref[];
        try {
            pref = new byte[60];
            pref[0] = (byte) (soundOn ? 1 : 0);
            SMIDlet.writeIntLittleEndian(pref, 1, score);
            // A name longer than 10 characters would run past byte 29 into the phone field; the
            // text box limit of 10 keeps it within range.
            System.arraycopy(SMIDlet.toUnicodeBytes(playerName), 0, pref, 10, playerName.length() << 1);
            for (loopIndex = 10 + (playerName.length() << 1); loopIndex < 30; loopIndex++) {
                pref[loopIndex] = 0;
            }

            System.arraycopy(SMIDlet.toUnicodeBytes(contactPhone), 0, pref, 30, contactPhone.length() << 1);
            for (loopIndex = 30 + (contactPhone.length() << 1); loopIndex < 60; loopIndex++) {
                pref[loopIndex] = 0;
            }

            RecordStore recordStore = RecordStore.openRecordStore("para", true);
            try {
                recordStore.setRecord(1, pref, 0, pref.length);
            } catch (InvalidRecordIDException invalidrecordidexception) {
                try {
                    recordStore.addRecord(pref, 0, pref.length);
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                }
            } catch (Exception exception3) {
                exception3.printStackTrace();
            }
            recordStore.closeRecordStore();
        } catch (Exception exception1) {
            System.out.println("savepara err");
        }
    }

    /**
     * Reads the record written by savePreferences. If it is missing or unreadable the exception is
     * caught and all four fields keep their current values.
     */
    private static void loadPreferences() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("para", true);
            byte pref[];
            try {
                pref = recordStore.getRecord(1);
            } finally {
                recordStore.closeRecordStore();
            }
            // Decoding the name and phone reads the fixed ranges and trims them, which drops
            // trailing padding.
            soundOn = (pref[0] & 1) > 0;
            score = SMIDlet.readIntLittleEndian(pref, 1);
            playerName = SMIDlet.readUnicodeString(pref, 10, 29).trim();
            contactPhone = SMIDlet.readUnicodeString(pref, 30, 59).trim();
        } catch (Exception exception) {
            System.out.println("readPara err");
        }
    }

    /**
     * Game record: 118 bytes in store "game", record 1. Ints sit at 0 money, 4 reputation, 20
     * popularity and 114 days. Flags occupy 48–59 buildings, 60–64 singers, 65–68 helpers and
     * 69–72 ads; byte 74 is difficulty. The name fills 90–109 at two bytes per character, and
     * other bytes stay 0. loadGame must read the same offsets.
     */
    private static boolean saveGame() {
        byte saveData[] = new byte[118];
        SMIDlet.writeIntLittleEndian(saveData, 0, money);
        SMIDlet.writeIntLittleEndian(saveData, 4, reputation);
        SMIDlet.writeIntLittleEndian(saveData, 20, popularity);
        System.arraycopy(buildingsBuiltFlags, 0, saveData, 48, 12);
        System.arraycopy(girlsHiredFlags, 0, saveData, 60, 5);
        System.arraycopy(staffHiredFlags, 0, saveData, 65, 4);
        System.arraycopy(adsActiveFlags, 0, saveData, 69, 4);
        saveData[74] = (byte) difficulty;
        // Two bytes per character; ten characters fill bytes 90–109 exactly.
        System.arraycopy(SMIDlet.toUnicodeBytes(playerName), 0, saveData, 90, playerName.length() << 1);
        for (loopIndex = 90 + (playerName.length() << 1); loopIndex < 110; loopIndex++) {
            saveData[loopIndex] = 0;
        }

        SMIDlet.writeIntLittleEndian(saveData, 114, days);
        try {
            RecordStore recordStore = RecordStore.openRecordStore("game", true);
            boolean saved = true;
            try {
                // Overwrites slot 1, or adds it when the store is new.
                recordStore.setRecord(1, saveData, 0, saveData.length);
            } catch (InvalidRecordIDException invalidrecordidexception) {
                try {
                    recordStore.addRecord(saveData, 0, saveData.length);
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                    saved = false;
                }
            } catch (Exception exception3) {
                exception3.printStackTrace();
                saved = false;
            }
            recordStore.closeRecordStore();
            // Returns true once the record is written and the store has closed.
            return saved;
        } catch (Exception exception1) {
            System.out.println("savegame err");
        }
        return false;
    }

    /**
     * Opens "game" (creating it if needed) and reads record 1. A missing record or any other
     * failure returns false and leaves the current values as they were. The flag arrays from state
     * 0 must already exist.
     */
    private static boolean loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("game", true);
            byte saveData[];
            try {
                saveData = recordStore.getRecord(1);
            } finally {
                recordStore.closeRecordStore();
            }
            // Rejects a record of any other length, so data written in another layout is never
            // applied.
            if (saveData.length != 118) {
                return false;
            }
            money = SMIDlet.readIntLittleEndian(saveData, 0);
            reputation = SMIDlet.readIntLittleEndian(saveData, 4);
            popularity = SMIDlet.readIntLittleEndian(saveData, 20);
            System.arraycopy(saveData, 48, buildingsBuiltFlags, 0, 12);
            System.arraycopy(saveData, 60, girlsHiredFlags, 0, 5);
            System.arraycopy(saveData, 65, staffHiredFlags, 0, 4);
            System.arraycopy(saveData, 69, adsActiveFlags, 0, 4);
            difficulty = saveData[74];
            playerName = SMIDlet.readUnicodeString(saveData, 90, 109).trim();
            days = SMIDlet.readIntLittleEndian(saveData, 114);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Starts from 150 and adds each built facility's bonus: three built gives 450. It reuses
     * loopIndex.
     */
    private static int maxCapacity() {
        int capacity = 150;
        for (loopIndex = 0; loopIndex < buildingsBuiltFlags.length; loopIndex++) {
            if (buildingsBuiltFlags[loopIndex] > 0) {
                capacity += buildingBonuses[loopIndex];
            }
        }

        return capacity;
    }

    /**
     * Clears all purchases and the day count. Every difficulty starts with 100 visitors and 6000
     * popularity; only the money differs.
     */
    private static void resetGame() {
        days = 0;
        for (loopIndex = 0; loopIndex < buildingsBuiltFlags.length; loopIndex++) {
            buildingsBuiltFlags[loopIndex] = 0;
        }

        for (loopIndex = 0; loopIndex < girlsHiredFlags.length; loopIndex++) {
            girlsHiredFlags[loopIndex] = 0;
        }

        for (loopIndex = 0; loopIndex < staffHiredFlags.length; loopIndex++) {
            staffHiredFlags[loopIndex] = 0;
        }

        for (loopIndex = 0; loopIndex < adsActiveFlags.length; loopIndex++) {
            adsActiveFlags[loopIndex] = 0;
        }

        switch (difficulty) {
            case 0:
                money = 5000;
                reputation = 100;
                popularity = 6000;
                break;

            case 1:
                money = 1500;
                reputation = 100;
                popularity = 6000;
                break;

            case 2:
                money = 1000;
                reputation = 100;
                popularity = 6000;
                break;

            default:
                break;
        }
    }

    /**
     * Enters the tavern: loads bg.png and girl.png and resets timers, pan, queued events and the
     * capacity flag. If a loaded game has a singer in her first three days, her story is
     * rewrapped. Music is closed before the loads and rebuilt afterwards.
     */
    private void startGame() {
        inGame = true;
        backgroundImage = null;
        if (soundOn) {
            try {
                musicPlayer.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        backgroundImage = loadImage("/bg.png");
        girlImage = loadImage("/girl.png");

        loopIndex = 0;
        while (loopIndex < girlsHiredFlags.length) {
            // Only loaded games reach this with a counter above 7. A new game has every counter
            // cleared by resetGame.
            if (girlsHiredFlags[loopIndex] > 7) {
                SMIDlet.wrapTextToWidth(girlStories[loopIndex][1], 170);
                break;
            }
            loopIndex++;
        }
        animCounter = 0;
        scrollX = 0;
        dayTimer = 0;
        eventIndex = 0;
        eventCode = 0;
        fullFlag = 0;
        clipX = originX;
        clipY = originY;
        clipW = 176;
        clipH = 208;
        // Starts the reveal. The window set just above is then replaced by the first tile.
        startTransition();
        scrollOffset = 0;
        lastKeyCode = 0;
        keyHeld = 0;
        if (soundOn) {
            try {
                prepareMusic();
                musicPlayer.start();
            } catch (Exception exception1) {
                exception1.printStackTrace();
            }
        }
    }

    /**
     * Fewer days mean a higher score: 600 days gives 50000 − 120 = 49880. The result is never
     * below 1.
     */
    private static int calcScore() {
        int i = 50000 - days / 5;
        if (i <= 0) {
            i = 1;
        }
        return i;
    }

    /**
     * Handles both text boxes by state. OK on the name box needs a non-empty name and saves it; OK
     * on the phone box needs exactly 11 characters and starts the download. Back returns to the
     * menu each box came from.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (state == 11) {
                if (nameInput.getString().compareTo("") != 0) {
                    playerName = nameInput.getString();
                    savePreferences();
                    state = 12;
                    SMIDlet.display.setCurrent(this);
                }
            } else if (state == 14 && nameInput.getString().length() == 11) {
                contactPhone = nameInput.getString();
                savePreferences();
                // The 1 ms duration becomes a timer of 0, so the connecting message lasts one
                // frame before state 61 starts the blocking download.
                showMessage("\u4e0a\u4f20\u6210\u7ee9", "\u6b63\u5728\u8fde\u63a5......", 1, 61);
                SMIDlet.display.setCurrent(this);
            }
        } else if (command == backCommand) {
            if (state == 11) {
                state = 21;
                SMIDlet.display.setCurrent(this);
            } else if (state == 14) {
                state = 22;
                SMIDlet.display.setCurrent(this);
            }
        }
    }

    /**
     * Opens the URL, reads the whole body as UTF-8 through the midlet, and closes the stream and
     * connection. Any failure prints the exception and returns a fixed fallback message.
     */
    public final String downloadText(String url)
            throws IOException {
        System.out.println("opening");
        try {
            httpConnection = (HttpConnection) Connector.open(url);
            inputStream = httpConnection.openInputStream();
            midlet.setInputStream(inputStream, "UTF8");
            String response = midlet.readAll();
            System.out.println((new StringBuffer("get=")).append(response).append("=get").toString());
            inputStream.close();
            httpConnection.close();
            return response;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return "\u7f51\u7edc\u5fd9\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5!";
    }

    /**
     * Crops a region from a freshly loaded image with no transform (0), then lets the full image
     * be collected.
     */
    public static final Image loadSubImage(String path, int x, int y, int width, int height) {
        Image sprite = Image.createImage(loadImage(path), x, y, width, height, 0);
        System.gc();
        return sprite;
    }
}
