/*
 * Tests the in-play options menu, saving and the main menu by driving the real MIDlet through
 * Player with key presses and list choices. Each test waits for the expected screen before its
 * next input, because the game reacts on its own threads. Results are read from alerts, from
 * private PokerCanvas fields through reflection, and from the record store the save writes. The
 * main-menu tests reach that menu through the in-play menu, with the mainMenu helper.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 4, 5 and 6: the options menu in play, saving, and the main menu. */
public class MenuTest {

    @Test
    public void theOptionsMenuOpensStatsAndHelpAndGoesBackToTheGame(){
        Player player = new Player();
        player.startSeason(0);
        player.play(-6);
        player.waitForList("Menu");
        // Entry 2 of the in-play menu opens Stats, and entry 3 opens Help. After each screen, -7
        // returns to the list whose first entry is "Menu", and one more -7 returns to the canvas.
        player.choose(2);
        Form stats = player.waitFor(Form.class, "Stats");
        // "Full house: 8" matches the value of 8 that RoundTest's PAYS gives rank 6.
        assertTrue(((StringItem) stats.get(0)).getText().contains("Full house: 8"));
        player.key(-7);
        player.waitForList("Menu");
        player.choose(3);
        player.waitFor(Form.class, "Help");
        player.key(-7);
        player.waitForList("Menu");
        player.key(-7);
        player.waitFor(PokerCanvas.class, null);
    }

    @Test
    public void saveGameKeepsTheSeasonAndCredits() throws Exception{
        Player player = new Player();
        player.startSeason(1);
        player.play(-6);
        player.waitForList("Menu");
        // Entry 1 saves. It is tried three times: once with credits as they are, once with no
        // credits, and once with a store that reports no free space.
        player.choose(1);
        assertEquals("Game saved", player.waitFor(Alert.class, null).getString());
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(savedGame()));
        assertEquals("Summer", saved.readUTF());
        assertEquals(false, saved.readBoolean());
        // The saved record holds the season name as UTF, a boolean, and a short of 60, which is
        // Summer's starting credits in SeasonListTest.
        assertEquals(60, saved.readShort());
        player.waitForList("Menu");
        player.set("credits", 0);
        player.choose(1);
        assertEquals("Game not saved", player.waitFor(Alert.class, null).getString());
        player.waitForList("Menu");
        player.set("credits", 40);
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager(){
            public int getSizeAvailable(RecordStoreImpl store){
                return 0;
            }
        });
        player.choose(1);
        assertEquals("Game not saved", player.waitFor(Alert.class, null).getString());
    }

    @Test
    public void theMainMenuStartsANewGameAndLoadsTheSavedOne() throws Exception{
        Player player = new Player();
        player.startSeason(1);
        mainMenu(player);
        player.choose(1);
        // The load entry is expected to find no saved game at this point.
        assertEquals("No saved game", player.waitFor(Alert.class, null).getString());
        player.waitForList("New game");
        player.choose(0);
        player.waitForTable();
        assertEquals(100, player.get("credits"));
        player.play(53);
        player.play(53);
        player.play(53);
        player.waitForTable();
        // Credits are read after play, so the assertion after loading checks the saved value and
        // not the new game's 100.
        int credits = (Integer) player.get("credits");
        player.play(-6);
        player.waitForList("Menu");
        player.choose(1);
        player.waitFor(Alert.class, null);
        player.waitForList("Menu");
        player.choose(0);
        player.waitForList("New game");
        player.choose(1);
        player.waitForTable();
        assertEquals(credits, player.get("credits"));
        // The new game was started on Spring, so the loaded season must be Spring and not the
        // Summer the test began on.
        assertEquals("Spring", ((String[]) player.get("names"))[(Short) player.get("selectedIndex")]);
    }

    @Test
    public void theMainMenuShowsHelpAndAboutAndExits(){
        Player player = new Player();
        player.startSeason(0);
        mainMenu(player);
        player.choose(2);
        player.waitFor(Form.class, "Help");
        player.key(-7);
        player.waitForList("New game");
        player.choose(3);
        player.waitFor(Form.class, "About");
        player.key(-7);
        player.waitForList("New game");
        player.choose(4);
        // Entry 4 exits, and the test passes once the emulator has dropped the MIDlet's context.
        Player.await("the end", () -> MIDletBridge.getMIDletContext(player.midlet) == null);
    }

    /**
     * Entry 0 of the in-play menu leads to the main menu, which is the list that starts with "New
     * game".
     */
    private static void mainMenu(Player player){
        player.play(-6);
        player.waitForList("Menu");
        player.choose(0);
        player.waitForList("New game");
    }

    private static byte[] savedGame() throws Exception{
        // Passing false opens the store only if it already exists, so a missing save makes this
        // throw instead of creating an empty store.
        RecordStore store = RecordStore.openRecordStore("Options", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
