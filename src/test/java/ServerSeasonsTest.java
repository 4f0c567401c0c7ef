/*
 * Tests seasons fetched over HTTP from SeasonServer. The system proxy properties point the
 * MIDlet's connections at that local server, or at a closed port. The tests cover a season that is
 * listed, played and stored; an unreachable server; and a season the server refuses, after which
 * play must still go on.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;

/** Job 7: seasons from the season server's stand-in, reached through the JVM's HTTP proxy setting. */
public class ServerSeasonsTest {
    /**
     * Set only by serve, and stopped after each test when it was set.
     */
    private HttpServer server;

    private void serve(File folder) throws Exception{
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        server = SeasonServer.start(0, folder);
        proxy(server.getAddress().getPort());
    }

    private static void proxy(int port){
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void stop(){
        if(server != null){
            server.stop(0);
        }
    }

    @Test
    public void aSeasonFromTheServerIsListedPlayedAndKept() throws Exception{
        serve(new File("stubs/server/seasons"));
        Player player = new Player();
        // The last entry of the season list is the server entry. The server sorts its file names,
        // so Autumn comes before Winter.
        player.choose(player.seasonList().size() - 1);
        assertEquals("Winter", player.waitForList("Autumn").getString(1));
        player.choose(0);
        player.waitForTable();
        assertEquals(80, player.get("credits"));
        // The fetched season is kept in store "Obr", whose first record starts with the season's
        // name as UTF.
        RecordStore store = RecordStore.openRecordStore("Obr", false);
        assertEquals("Autumn", new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF());
        store.closeRecordStore();
    }

    @Test
    public void withNoServerTheConnectionErrorIsShown() throws Exception{
        // Binding and closing a socket yields a port that nothing listens on, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        proxy(closed.getLocalPort());
        Player player = new Player();
        player.choose(player.seasonList().size() - 1);
        assertEquals("Connection error", player.waitFor(Alert.class, null).getString());
        player.waitForList("New game");
        player.choose(0);
        player.waitForTable();
    }

    @Test
    public void aRefusedSeasonShowsTheServersMessageAndTheGameGoesOn() throws Exception{
        File folder = Files.createTempDirectory("seasons").toFile();
        File autumn = new File(folder, "Autumn");
        Files.copy(new File("stubs/server/seasons/Autumn").toPath(), autumn.toPath());
        serve(folder);
        Player player = new Player();
        player.choose(player.seasonList().size() - 1);
        player.waitForList("Autumn");
        // The file is deleted after the list was fetched, so the server still lists Autumn but
        // answers its request with a refusal carrying the message checked below.
        autumn.delete();
        player.choose(0);
        assertEquals("This server has no season Autumn", player.waitFor(Alert.class, null).getString());
        player.waitForList("New game");
        player.choose(0);
        player.waitForTable();
    }
}
