import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;


import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MixerMain in MicroEmulator with no window, set up as org.microemu.app.Headless does, with
 * RMS in memory and the FileConnection roots c/ and e/ under a fresh folder.
 */
public final class Host {
    public static File home;

    public static AppMidlet start() throws Exception {
        new File("target").mkdirs();
        // createTempFile only reserves a fresh name. Deleting the file frees that name for the
        // emulator's folder under user.home.
        home = File.createTempFile("home", "", new File("target"));
        home.delete();
        System.setProperty("user.home", home.getPath());
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are read through the running MIDlet's class.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        // RMS is kept in memory, and FileSystem provides the FileConnection roots. The last entry
        // is the MIDlet class to start.
        java.util.List params = new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--usesystemclassloader",
                "--impl", "org.microemu.cldc.file.FileSystem", "MixerMain" }));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // The splash queues its run() from paint, which no window calls here: run it as it would.
        ((Runnable) waitFor(SplashCanvas.class)).run();
        waitFor(Form.class);
        // Item has no public getter for its listener, so it is read by reflection. The first
        // item's listener is the midlet.
        return (AppMidlet) call(AppMidlet.mainForm.get(0), Item.class, "getItemCommandListener");
    }

    /** Presses the command with this label on the screen shown, as its menu would. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        CommandListener listener = (CommandListener) call(screen, Displayable.class, "getCommandListener");
        // The listener is called directly on the test's thread, not through the display's event
        // queue.
        listener.commandAction(find((Vector) call(screen, Displayable.class, "getCommands"), label), screen);
    }

    /** Waits for an alert and dismisses it as its Done key would; returns its text. */
    public static String dismiss() throws Exception {
        Alert alert = (Alert) waitFor(Alert.class);
        ((CommandListener) call(alert, Displayable.class, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, alert);
        return alert.getString();
    }

    /** Picks entry index of the list shown, as its select key would. */
    public static void pick(int index) throws Exception {
        List list = (List) current();
        // The entry is selected before SELECT_COMMAND is sent, because the listener reads the
        // selection.
        list.setSelectedIndex(index, true);
        ((CommandListener) call(list, Displayable.class, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
    }

    /** Presses the command with this label, or with null the default one, on an item of the form shown. */
    public static void itemCommand(int index, String label) throws Exception {
        Item item = ((Form) current()).get(index);
        // The default command is tried first. Any other label is looked up in the item's command
        // list.
        Command command = (Command) field(item, "defaultCommand");
        if (label != null && (command == null || !command.getLabel().equals(label))) {
            command = find((Vector) field(item, "commands"), label);
        }
        ((ItemCommandListener) call(item, Item.class, "getItemCommandListener")).commandAction(command, item);
    }

    /** A new song with a piano, the first of the instruments, on channel 0 beside the drums. */
    public static Commands pianoSong(AppMidlet app) throws Exception {
        Commands composition = newSong(app);
        command("Добавить инструмент");
        waitFor("Инструменты");
        // OK on the first item adds the first instrument.
        itemCommand(0, "OK");
        return (Commands) waitFor(composition);
    }

    /** Редактор on entry index of the composition's instrument list. */
    public static Settings editor(Commands composition, int index) throws Exception {
        // Редактор is on the composition form, so an open editor is left first.
        if (current() instanceof Settings) {
            command("Назад");
            waitFor(composition);
        }
        ((javax.microedition.lcdui.ChoiceGroup) composition.get(0)).setSelectedIndex(index, true);
        command("Редактор");
        return (Settings) waitFor(Settings.class);
    }

    /** The first record of a record store: a file that the program wrote to RMS. */
    public static byte[] record(String store) throws Exception {
        // Opening with false throws if the program never wrote this store. The enumeration throws
        // if the store holds no record.
        javax.microedition.rms.RecordStore records = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        byte[] data = records.getRecord(records.enumerateRecords(null, null, false).nextRecordId());
        records.closeRecordStore();
        return data;
    }

    /** The song a composition form edits. */
    public static Song song(Commands composition) throws Exception {
        // score is private, so it is read by reflection.
        Field f = Commands.class.getDeclaredField("score");
        f.setAccessible(true);
        return (Song) f.get(composition);
    }

    private static Command find(Vector commands, String label) {
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return (Command) commands.elementAt(i);
            }
        }
        // A missing label fails the test right here instead of sending null to the listener.
        throw new AssertionError("no command " + label);
    }

    private static Object call(Object target, Class type, String method) throws Exception {
        Method m = type.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static Object field(Item item, String name) throws Exception {
        Field f = Item.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(item);
    }

    /** Waits up to ten seconds for the display to show this screen, one of this class or title. */
    public static Displayable waitFor(Object screen) throws InterruptedException {
        // 1000 tries of 10 ms make the ten seconds.
        for (int i = 0; i < 1000; i++) {
            // MixerMain.midlet stays null until the emulator has started the MIDlet.
            Displayable shown = MixerMain.midlet == null ? null : current();
            // A screen matches by identity, by its title when a String is given, or by class.
            if (shown != null && (shown == screen || screen.equals(shown.getTitle())
                    || screen instanceof Class && ((Class) screen).isInstance(shown))) {
                return shown;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not shown: " + screen + ", but " + current());
    }

    /** Новый on the main menu; returns once the composition form is built and shown. */
    public static Commands newSong(AppMidlet app) throws Exception {
        if (current() instanceof Settings) {
            command("Назад");
            waitFor(app.composition);
        }
        app.commandAction(AppMidlet.newCommand, AppMidlet.mainForm.get(0));
        return loaded(app.composition);
    }

    /** Waits for a composition to be built and shown again after its wait form. */
    public static Commands loaded(Commands composition) throws InterruptedException {
        // A queued switch may still be pending, so current() is read after the queue has run. A
        // form with no items yet is not built.
        for (int i = 0; i < 1000 && (composition.size() == 0 || currentAfterQueue() != composition); i++) {
            Thread.sleep(10);
        }
        return (Commands) waitFor(composition);
    }

    public static Displayable current() {
        return Display.getDisplay(MixerMain.midlet).getCurrent();
    }

    /**
     * The screen shown once the display has run the events queued so far: MicroEmulator's
     * setCurrent only queues the switch, but its setCurrent with an alert switches at once.
     */
    static Displayable currentAfterQueue() throws InterruptedException {
        final CountDownLatch ran = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch falls once they are
        // done.
        Display.getDisplay(MixerMain.midlet).callSerially(new Runnable() {
            public void run() {
                ran.countDown();
            }
        });
        // After ten seconds the screen is returned as it stands.
        ran.await(10, TimeUnit.SECONDS);
        return current();
    }
}
