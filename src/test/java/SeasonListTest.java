import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: the season list holds the bundled seasons and the server entry; a choice is played. */
public class SeasonListTest {

    @Test
    public void aChosenSeasonShowsTheTableWithItsHintAndCredits(){
        Player player = new Player();
        List seasons = player.seasonList();
        assertEquals(3, seasons.size());
        assertEquals("Spring", seasons.getString(0));
        assertEquals("Summer", seasons.getString(1));
        assertEquals("Seasons from the server", seasons.getString(2));
        player.choose(1);
        player.waitFor(PokerCanvas.class, null);
        Player.await("hint", () -> (Boolean) player.get("showHint") && (Integer) player.get("screenState") == 0);
        assertEquals("Press 5 to deal", player.get("hintText"));
        assertEquals(60, player.get("credits"));
        player.waitForTable();
        assertTrue(player.current() instanceof PokerCanvas);
    }
}
