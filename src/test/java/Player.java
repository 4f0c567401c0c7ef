import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/** Starts the real GMIDlet in the headless emulator and plays it with the phone's keys. */
class Player {
    final GMIDlet midlet;

    Player(){
        Headless.main(new String[]{"--appclassloader", "system", "GMIDlet"});
        midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    Displayable current(){
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for a screen of this type, and with this title unless it is null. */
    <T extends Displayable> T waitFor(Class<T> type, String title){
        await(type.getName() + " " + title, () -> type.isInstance(current())
                && (title == null || title.equals(current().getTitle())));
        return type.cast(current());
    }

    /** Waits for the list that starts with this entry. */
    List waitForList(String firstEntry){
        await("list " + firstEntry, () -> current() instanceof List && ((List) current()).size() > 0
                && firstEntry.equals(((List) current()).getString(0)));
        return (List) current();
    }

    /** From the brand form through the splash to the season list. */
    List seasonList(){
        waitFor(Form.class, null);
        key(-7);
        waitFor(PokerCanvas.class, null);
        return waitForList("Spring");
    }

    /** Chooses a season from the list and waits until its first round may be dealt. */
    void startSeason(int index){
        seasonList();
        choose(index);
        waitForTable();
    }

    /** Presses and releases the phone's button with this key code, as the emulator's window does. */
    void key(int code){
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for(Object button : DeviceFactory.getDevice().getButtons()){
            if(((J2SEButton) button).getKeyCode() == code){
                input.buttonPressed((J2SEButton) button, '\0');
                input.buttonReleased((J2SEButton) button, '\0');
                return;
            }
        }
        fail("no button " + code);
    }

    /** Moves the shown list to entry index and presses select. */
    void choose(int index){
        pause(500);
        ((List) current()).setSelectedIndex(index, true);
        key(-5);
    }

    /** A key on the game canvas, waited for until its game loop has handled it. */
    void play(int code){
        key(code);
        AtomicBoolean delivered = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> delivered.set(true));
        await("key " + code + " delivered", delivered::get);
        await("key " + code + " handled", () -> !(Boolean) get("keyPending"));
    }

    /** Waits until a season has been (re)loaded or a round has ended, and a new round may be dealt. */
    void waitForTable(){
        await("loading", () -> !(Boolean) get("canRestart"));
        await("table", () -> (Boolean) get("canRestart"));
    }

    Object get(String name){
        try{
            return field(name).get(screen());
        }catch(Exception e){
            throw new AssertionError(e);
        }
    }

    void set(String name, int value){
        try{
            field(name).setInt(screen(), value);
        }catch(Exception e){
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException{
        Field f = PokerCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    PokerCanvas screen(){
        try{
            Field f = GMIDlet.class.getDeclaredField("screen");
            f.setAccessible(true);
            return (PokerCanvas) f.get(midlet);
        }catch(Exception e){
            throw new AssertionError(e);
        }
    }

    static void await(String what, BooleanSupplier condition){
        long end = System.currentTimeMillis() + 20000;
        while(!condition.getAsBoolean()){
            if(System.currentTimeMillis() > end){
                fail("timed out waiting for " + what);
            }
            pause(10);
        }
    }

    static void pause(long millis){
        try{
            Thread.sleep(millis);
        }catch(InterruptedException e){
            throw new AssertionError(e);
        }
    }
}
