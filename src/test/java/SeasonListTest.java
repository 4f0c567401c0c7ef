/*
 * Checks the season list's entries, then plays a chosen season and checks its hint, credits and
 * table. It also reloads the same season data through a stream that delivers one byte per read.
 * The reload must report success and produce card images equal to the first load's.
 */
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: the season list holds the bundled seasons and the server entry; a choice is played. */
public class SeasonListTest {

    @Test
    public void aChosenSeasonShowsTheTableWithItsHintAndCredits() throws Exception{
        Player player = new Player();
        List seasons = player.seasonList();
        // There are two bundled seasons, and the last entry fetches more from the server.
        assertEquals(3, seasons.size());
        assertEquals("Spring", seasons.getString(0));
        assertEquals("Summer", seasons.getString(1));
        assertEquals("Seasons from the server", seasons.getString(2));
        player.choose(1);
        player.waitFor(PokerCanvas.class, null);
        // The hint is checked while screenState is 0, before the table is ready to deal.
        Player.await("hint", () -> (Boolean) player.get("showHint") && (Integer) player.get("screenState") == 0);
        assertEquals("Press 5 to deal", player.get("hintText"));
        assertEquals(60, player.get("credits"));
        player.waitForTable();
        assertTrue(player.current() instanceof PokerCanvas);

        // The same season again from a stream that hands out one byte a read.
        byte[][] images = (byte[][]) player.get("cardImages");
        Method load = PokerCanvas.class.getDeclaredMethod("loadServerData", DataInputStream.class, boolean.class);
        load.setAccessible(true);
        // Each bulk read returns at most one byte, so a loader that assumes read fills the buffer
        // would produce different images or fail.
        FilterInputStream slow = new FilterInputStream(PokerCanvas.class.getResourceAsStream("/Summer")){
            public int read(byte[] b, int off, int len) throws IOException{
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals(true, load.invoke(player.screen(), new DataInputStream(slow), false));
        // assertArrayEquals compares the nested byte arrays element by element.
        assertArrayEquals(images, (byte[][]) player.get("cardImages"));
    }
}
