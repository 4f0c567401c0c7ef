import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Job 1: the brand form, then OK through the splash to the season list; Exit ends the MIDlet. */
public class StartTest {

    @Test
    public void okLeadsThroughTheSplashToTheSeasonList(){
        Player player = new Player();
        Form brand = player.waitFor(Form.class, "Video Poker");
        assertEquals(2, brand.size());
        List seasons = player.seasonList();
        assertEquals("Video Poker", seasons.getTitle());
    }

    @Test
    public void exitOnTheBrandFormEndsTheMidlet(){
        Player player = new Player();
        player.waitFor(Form.class, null);
        player.key(-6);
        Player.await("the end", () -> MIDletBridge.getMIDletContext(player.midlet) == null);
    }
}
