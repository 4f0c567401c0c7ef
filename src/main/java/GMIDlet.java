/*
 * Runs a MIDP draw-poker game. A splash form leads into a main menu, an in-game options menu and a
 * selection list, all of which drive a PokerCanvas. commandAction is the listener for every screen
 * built here, and it works out which screen is active from which of the nullable fields form,
 * optionsMenu, listMenu and backCommand are set. Menu text comes from the /st resource, and help,
 * about and stats text from other resources that hold a count followed by UTF strings. One saved
 * position (name, flag, credits) is read from a record store at first start and rewritten from the
 * canvas's snapshot on demand. startApp must run before the other methods, since it sets display,
 * strings, mainMenu and screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GMIDlet extends MIDlet implements CommandListener{
    public byte startLevel = 1;
    public byte maxLevel = 4;
    // пункты главного меню
    private final int ITEM_NEW_GAME = 0;
    private final int ITEM_LOAD_GAME = 1;
    private final int ITEM_HELP = 2;
    private final int ITEM_ABOUT = 3;
    private final int ITEM_LEAVE = 4;
    
    // пункты меню опций
    private final int OPTION_SAVE = 1;
    private final int OPTION_MAIN_MENU = 0;
    private final int OPTION_STATS = 2;
    private final int OPTION_HELP = 3;
    
    // индексы строк ресурса /st
    public final int MAIN_MENU_TITLE = 0;
    public final int NEW_GAME = 1;
    public final int TEXT_2 = 2;
    public final int HELP_CONTROLS = 3;
    public final int ABOUT_GAME = 4;
    public final int LEAVE_GAME = 5;
    public final int GO_BACK = 6;
    public final int OVERFLOW_MENU = 7;
    public final int STATS = 8;
    public final int TEXT_9 = 9;
    public final int TEXT_10 = 10;
    public final int TEXT_11 = 11;
    public final int TEXT_12 = 12;
    public final int TEXT_13 = 13;
    public final int TEXT_14 = 14;
    public final int LOAD_GAME = 15;
    public final int SAVE_GAME = 16;
    public final int TEXT_17 = 17;
    public final int TEXT_18 = 18;
    public final int TEXT_19 = 19;
    public final int TEXT_20 = 20;
    public final int TEXT_21 = 21;
    public final int TEXT_22 = 22;
    public final int TEXT_23 = 23;
    public final int TEXT_24 = 24;
    public final int TEXT_25 = 25;
    public final int TEXT_26 = 26;
    public final int TEXT_27 = 27;
    public final int GAME_SAVED = 28;
    public final int START = 29;
    public final int TEXT_30 = 30;
    public final int TEXT_31 = 31;
    public final int TEXT_32 = 32;
    public final int TEXT_33 = 33;
    public final int GAME_NOT_SAVED = 34;
    private final int NO_SAVED_GAMES = 35;
    private final int BRAND_TEXT = 36;
    private final int BRAND = 37;
    private final int OK = 38;
    private final int EXIT = 39;
    private final int CONTINUE = 40;
    
    /**
     * Set by showMainList; tells commandAction that the last entry of listMenu is the one
     * showMainList added, not one of the canvas names.
     */
    private boolean hasExtraOption = false;
    
    /**
     * Indexed by the int constants above and filled by loadStrings, so any constant at or beyond
     * the count stored in /st has no entry.
     */
    public String[] strings;
    // игровой экран
    private PokerCanvas screen;
    
    // дисплей мидлета
    private Display display;
    
    /**
     * mainMenu is built once in loadResources; optionsMenu and listMenu are rebuilt whenever they
     * have been set back to null.
     */
    private List mainMenu;
    private List optionsMenu;
    public List listMenu;
    /**
     * Shared by the splash, help, about and stats screens; commandAction uses whether it is null
     * to decide where Back leads and whether the splash is still up.
     */
    private Form form;
    
    /**
     * Created on first need and shared by the forms and the options menu; setting it to null makes
     * the next showForm or showOptionsMenu create a new one.
     */
    private Command backCommand;
    private Command optionsCommand;
    private Command startCommand;
    private Command okCommand;
    private Command exitCommand;
    
    // сохраненная позиция
    private short savedCredits = 0;
    private String savedName = "";
    private boolean savedFlag = false;
    
    /**
     * Holds a single record, ID 1, written by saveState and read by loadState.
     */
    private final String RECORD_STORE_NAME = "Options";
    
    public GMIDlet(){
    }
    
    public void startApp(){
        // getCurrent() is null only on the first start, and a resumed MIDlet just shows its last
        // screen again.
        Displayable d = Display.getDisplay(this).getCurrent();
        if(d == null){
            // обеспечим вызов startApp() лишь при первом запуске
            // дисплей мидлета
            display = Display.getDisplay(this);
            
            loadResources();
            
            // The splash reuses the form field, so commandAction can tell it apart from the other
            // forms only by okCommand being set.
            form = new Form(strings[BRAND]);
            
            boolean brandSupported = true;
            try{ // создание имиджа
                // форма
                ImageItem image = new ImageItem(null, Image.createImage("/brand"), Item.LAYOUT_CENTER, null);
                form.append(image);
            }catch(Exception e){
                brandSupported = false;
            }
                    
            // Three outcomes: brand text gives OK and Exit commands; no text and no image skips
            // the splash and starts the game at once; an image alone gets a single Continue
            // command.
            if(!strings[BRAND_TEXT].equals("")){
                // форма
                form.append(strings[BRAND_TEXT]);
                // commandAction ends the app on any splash command other than okCommand, so the
                // Exit command needs no branch of its own.
                okCommand = new Command(strings[OK], Command.OK, 1);
                exitCommand = new Command(strings[EXIT], Command.BACK, 2);
                form.addCommand(exitCommand);
            }else if(brandSupported == false){
                form = null; // заставки нет, сразу начнем игру
                // screen was created in loadResources above, so it is set when the thread starts
                // here.
                new Thread(screen).start();
                display.setCurrent(screen);
                return;
            }else{
                okCommand = new Command(strings[CONTINUE], Command.OK, 1);
            }
            form.addCommand(okCommand);
            form.setCommandListener(this);
            // дисплей
            display.setCurrent(form);
        }else
          display.setCurrent(d);
    }//startApp()
    
    private void loadResources(){
        strings = loadStrings();
        // создание главного меню
        // менюшка
        mainMenu = new List(strings[MAIN_MENU_TITLE], Choice.IMPLICIT);
        // If any image cannot be created, the exception ends the appends at that entry, and the
        // menu then holds only the entries before it.
        try{ // изображения
            // менюшка
            mainMenu.append(strings[NEW_GAME], Image.createImage("/s"));
            mainMenu.append(strings[LOAD_GAME], Image.createImage("/l"));
            mainMenu.append(strings[HELP_CONTROLS], Image.createImage("/p"));
            mainMenu.append(strings[ABOUT_GAME], Image.createImage("/h"));
            mainMenu.append(strings[LEAVE_GAME], Image.createImage("/e"));
        }catch(Exception e){}
        // создание игрового экрана
        // игровой экран
        screen = new PokerCanvas(this);
        // Fills savedName, savedFlag and savedCredits from the record store, or leaves the credits
        // at 0 when there is no save.
        loadState();
    }
    
    public void destroyApp(boolean unconditional){
        // Ends the MIDlet whatever the value of unconditional.
        notifyDestroyed();
    }// destroyApp()
    
    public void pauseApp(){}
    
    /**
     * Shows text for 2000 ms, then the next screen; a null next goes to the main menu and puts
     * this listener back on it.
     */
    public void showAlert(String text, Displayable next){
        Alert alert = new Alert("");
        alert.setTimeout(2000);
        alert.setString(text);
        if(next == null){
            next = mainMenu;
            mainMenu.setCommandListener(this);
        }
        display.setCurrent(alert, next);
    }//showAlert()
    
    /**
     * A form is built only when form is null, so if one is still open its content is kept and the
     * title and fileName passed in are ignored; the Back branch in commandAction clears form so
     * the next call builds a fresh one.
     */
    private void showForm(String title, String fileName){
        if(backCommand == null){
            backCommand = new Command(strings[GO_BACK], Command.ITEM, 1);
        }
        if(form == null){
            form = new Form(title);
            form.append(readText(fileName));
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }//showForm()
    
    /**
     * Returns null if the stream is missing or the count cannot be read; if reading fails
     * part-way, the slots after the failure stay null. For a count of 3 the array has exactly 3
     * strings.
     */
    private String[] loadStrings(){
        String[] temp = null;
        DataInputStream dis = null;
        try{
            // ресурс: число строк, затем сами строки в UTF
            dis = new DataInputStream(getClass().getResourceAsStream("/st"));
            
            short stringsCount = dis.readShort();
            temp = new String[stringsCount];
            for(int i = 0; i < stringsCount; i++){
                temp[i] = dis.readUTF();
            }
        }catch(Exception e){
        }finally{
            if(dis != null){
                try{
                    dis.close();
                }catch(IOException e){
                }
            }
        }
        return temp;
    }//loadStrings()
    
    /**
     * Joins the lines with a newline after each one, so a count of 2 with "a" and "b" gives
     * "a\nb\n"; on failure it returns whatever was read, or "" if nothing was.
     */
    private String readText(String fileName){
        String temp = "";
        DataInputStream dis = null;
        try{
            // ресурс: число строк, затем сами строки в UTF
            dis = new DataInputStream(getClass().getResourceAsStream("/" + fileName));

            short linesCount = dis.readShort();
            for(int i = 0; i < linesCount; i++){
                temp += dis.readUTF() + "\n";
            }
        }catch(Exception e){
        }finally{
            if(dis != null){
                try{
                    dis.close();
                }catch(IOException e){
                }
            }
        }
        return temp;
    }//readText()
    
    /**
     * The Start and options commands go onto the canvas, not the menu, and startCommand being null
     * guards against adding them again on later calls.
     */
    public void showMainMenu(){
        if(startCommand == null){
            startCommand = new Command(strings[START], Command.OK, 1);
            optionsCommand = new Command(strings[OVERFLOW_MENU], Command.ITEM, 3);
            screen.addCommand(startCommand);
            screen.addCommand(optionsCommand);
        }
        mainMenu.setCommandListener(this);
        display.setCurrent(mainMenu);
    }
    
    /**
     * The list is kept while optionsMenu stays non-null; the Back branch and the main-menu option
     * set it to null, which makes the next call build it again.
     */
    public void showOptionsMenu(){
        if(optionsMenu == null){
            optionsMenu = new List(strings[MAIN_MENU_TITLE], Choice.IMPLICIT);
            try{
                optionsMenu.append(strings[OVERFLOW_MENU], Image.createImage("/m"));
                optionsMenu.append(strings[SAVE_GAME], Image.createImage("/k"));
                optionsMenu.append(strings[STATS], Image.createImage("/o"));
                optionsMenu.append(strings[HELP_CONTROLS], Image.createImage("/p"));
            }catch(Exception e){}
        }
        // команда возврата
        if(backCommand == null){
            backCommand = new Command(strings[GO_BACK], Command.ITEM, 1);
        }
        optionsMenu.addCommand(backCommand);
        optionsMenu.setCommandListener(this);
        display.setCurrent(optionsMenu);
    }
    
    /**
     * Reuses the canvas's names when it already has them and loads them otherwise. With 3 names,
     * indexes 0 to 2 choose a name and index 3 is the TEXT_30 entry appended after them.
     */
    public void showMainList(){
        String[] names = screen.names;
        if(names == null){
            names = screen.loadNames();
        }
        listMenu = new List(strings[MAIN_MENU_TITLE], Choice.IMPLICIT, names, null);
        listMenu.append(strings[TEXT_30], null);
        hasExtraOption = true;
        listMenu.setCommandListener(this);
        display.setCurrent(listMenu);
    }
    
    /**
     * The branches are checked in order and the first match handles the command. The splash block
     * has no return, so the chain below still runs, but okCommand matches none of its tests.
     */
    public void commandAction(Command c, Displayable d){
        if(okCommand != null && form != null && form.isShown()){
            if(c != okCommand){
                destroyApp(true);
                return;
            }
            form = null;
            okCommand = null;
            exitCommand = null;
            new Thread(screen).start();
            display.setCurrent(screen);
        }
        if(mainMenu.isShown() && (c == List.SELECT_COMMAND)){
            // The ITEM_ constants follow the order of items appended in loadResources.
            switch(mainMenu.getSelectedIndex()){
                case ITEM_NEW_GAME:
                    try{
                        // If loadNames throws, the exception is swallowed before setCurrent and
                        // the main menu stays shown.
                        screen.loadNames();
                        screen.setSelectedIndex((short)0);
                        screen.setCommandListener(this);
                        display.setCurrent(screen);
                        new Thread(screen).start();
                    }catch(Exception e){}
                    break;
                case ITEM_LOAD_GAME:
                    // Saved credits of 0 mean there is no saved position.
                    if(savedCredits > 0){
                        // savedFlag chooses how the saved name is matched: through setName's
                        // boolean result, or through findNameIndex, where a result of 77 leads to
                        // the same alert. Credits are set after the canvas is made current and
                        // before its thread starts.
                        if(savedFlag){
                            if(screen.setName(savedName)){
                                screen.setSelectedIndex((short)0);
                                screen.setCommandListener(this);
                                display.setCurrent(screen);
                                screen.setCredits(savedCredits);
                                new Thread(screen).start();
                            }else{
                                showAlert(strings[NO_SAVED_GAMES], mainMenu);
                            }
                        }else{
                            short index = screen.findNameIndex(savedName);
                            if(index != 77){
                                screen.setSelectedIndex(index);
                                screen.setCommandListener(this);
                                display.setCurrent(screen);
                                screen.setCredits(savedCredits);
                                new Thread(screen).start();
                            }else{
                                showAlert(strings[NO_SAVED_GAMES], mainMenu);
                            }
                        }
                    }else{
                        showAlert(strings[NO_SAVED_GAMES], mainMenu);
                    }
                    break;
                case ITEM_HELP:
                    showForm(strings[HELP_CONTROLS], "he");
                    break;
                case ITEM_ABOUT:
                    showForm(strings[ABOUT_GAME], "ab");
                    break;
                case ITEM_LEAVE:
                    destroyApp(true);
                    break;
            }
        }else if(backCommand != null && c == backCommand){
            if(optionsMenu != null && form != null){
                // форма, открытая из меню опций
                optionsMenu.setCommandListener(this);
                display.setCurrent(optionsMenu);
            }else if(optionsMenu != null){
                // возврат из меню опций в игру
                optionsMenu = null;
                backCommand = null;
                display.setCurrent(screen);
            }else{
                // форма, открытая из главного меню
                showMainMenu();
                backCommand = null;
            }
            // Clearing form makes the next showForm build a new form with its own title and text.
            listMenu = null;
            form = null;
        }else if(optionsMenu != null && c == List.SELECT_COMMAND){
            switch(optionsMenu.getSelectedIndex()){
                // The OPTION_ constants follow the order of items appended in showOptionsMenu.
                case OPTION_MAIN_MENU:
                    // Setting optionsMenu to null before showMainMenu makes a later Back take the
                    // main-menu path and a later showOptionsMenu rebuild the list.
                    optionsMenu = null;
                    screen.stopThread();
                    showMainMenu();
                    break;
                case OPTION_SAVE:
                    // saveState shows its alert with optionsMenu as the next screen, so the player
                    // stays in the options menu.
                    saveState();
                    break;
                case OPTION_STATS:
                    showForm(strings[STATS], "ovl");
                    break;
                case OPTION_HELP:
                    showForm(strings[HELP_CONTROLS], "he");
                    break;
            }
        }else if(listMenu != null && c == List.SELECT_COMMAND){
            // When hasExtraOption is set, the last entry of the list starts extra mode instead of
            // selecting a season.
            if(hasExtraOption && listMenu.getSelectedIndex() == listMenu.size() - 1){
                listMenu = null;
                screen.restartGame();
                display.setCurrent(screen);
                // новый поток
                new Thread(screen).start();
            }else{
                // Any other entry passes its index to the canvas before the game thread starts.
                screen.setSelectedIndex((short)listMenu.getSelectedIndex());
                display.setCurrent(screen);
                new Thread(screen).start();
                listMenu = null;
            }
        }else if(c == optionsCommand && screen.isLocked() == false){
            showOptionsMenu();
        }else if(c == startCommand){
            // Start does not change the screen; it is passed to the canvas's own key handling as
            // key code -7.
            screen.keyPressed(-7);
        }
    }//commandAction()
    
    /**
     * Record layout is a UTF name, a boolean flag and short credits. If the data is cut short,
     * fields read before the failure keep their new values and the rest keep their old ones.
     */
    private void restoreState(byte[] stateData){
        ByteArrayInputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try{
            inputStream = new ByteArrayInputStream(stateData);
            dataInputStream = new DataInputStream(inputStream);
            savedName = dataInputStream.readUTF();
            savedFlag = dataInputStream.readBoolean();
            savedCredits = dataInputStream.readShort();
        }catch(IOException ioe){}
        finally{
            // Both streams are closed separately so that an error on one does not skip the other.
            try{
                if(inputStream != null){
                    inputStream.close();
                }
            }catch(Exception e){}
            try{
                if(dataInputStream != null){
                    dataInputStream.close();
                }
            }catch(Exception e){}
        }
    }
    
    /**
     * The snapshot is parsed into the saved fields first; credits of 0 mean there is nothing to
     * save, and the previous name, flag and credits are put back.
     */
    private void saveState(){
        RecordStore recordStore = null;
        String oldSavedName = savedName;
        short oldSavedCredits = savedCredits;
        boolean oldSavedFlag = savedFlag;
        // These bytes are both parsed here and written as they are, so the stored record always
        // has the layout restoreState reads.
        byte[] stateData = screen.saveState();
        restoreState(stateData);
        if(savedCredits == 0){
            savedName = oldSavedName;
            savedCredits = oldSavedCredits;
            savedFlag = oldSavedFlag;
            // сообщение что ничего не сохранено
            showAlert(strings[GAME_NOT_SAVED], optionsMenu);
        }else{
            try{
                recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
                // Record 1 is overwritten once the store has a record; otherwise addRecord creates
                // the first one, which gets ID 1 in a new store and is the record loadState reads.
                if(recordStore.getNumRecords() > 0){
                    recordStore.setRecord(1, stateData, 0, stateData.length);
                }else{
                    recordStore.addRecord(stateData, 0, stateData.length);
                }
                // сообщение что сохранено
                showAlert(strings[GAME_SAVED], optionsMenu);
            }catch(RecordStoreException rse){
                showAlert(strings[GAME_NOT_SAVED], optionsMenu);
            }finally{
                if(recordStore != null){
                    try{
                        recordStore.closeRecordStore();
                    }catch(RecordStoreException rse){}
                }
            }
        }
    }//saveState()
    
    private void loadState(){
        RecordStore recordStore = null;
        byte[] stateData = null;
        try{
            // Opening without create throws when the store does not exist, and getRecord(1) throws
            // when it has no record; both leave stateData null.
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            stateData = recordStore.getRecord(1);
        }catch(RecordStoreException rse){
        }finally{
            if(recordStore != null){
                try{
                    recordStore.closeRecordStore();
                }catch(RecordStoreException rse){}
            }
        }
        if(stateData != null) restoreState(stateData);
        else{
            // Zero credits is the value the load-game branch reads as no saved position.
            savedCredits = 0;
            savedName = "";
        }
    }//loadState()
}
