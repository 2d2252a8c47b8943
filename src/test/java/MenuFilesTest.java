/*
 * Drives the running app's main menu, file chooser and options screen through Host, the way a user
 * would, and checks the results on screen and in storage. Each test finds widgets by label or
 * position and acts on them. The helpers poll the display rather than sleeping a fixed time,
 * because screens change on the display thread. All tests share the one AppMidlet started before
 * the first of them. They also share static state, such as the chosen storage,
 * AppMidlet.jsrEnabled and OptionsScreen.settings, which later tests then see.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's storage toggle, Back and Continue, Save, Save as, Open and Options. */
public class MenuFilesTest {
    /**
     * Started once for the whole class and shared by every test.
     */
    private static AppMidlet app;

    @BeforeClass
    public static void start() throws Exception {
        app = Host.start();
    }

    /** Presses the main menu's item with this label. */
    private static void menu(String label) throws Exception {
        // Casts every menu item to StringItem, so the main form is expected to hold only
        // StringItems.
        Form menu = (Form) Host.waitFor(AppMidlet.mainForm);
        for (int i = 0; i < menu.size(); i++) {
            if (((StringItem) menu.get(i)).getText().equals(label)) {
                Host.itemCommand(i, null);
                return;
            }
        }
        // Reached only when no item's text equals the label exactly.
        throw new AssertionError("no item " + label);
    }

    /** Picks the entry with this name in the chooser shown. */
    private static void choose(String name) throws Exception {
        Host.pick(listed(name));
    }

    /** Waits for the chooser to list this name; returns its index. */
    private static int listed(String name) throws Exception {
        // Polls for up to about 10 s (1000 rounds of 10 ms). The current chooser is fetched again
        // in every round, so entries that show up later are still found.
        for (int wait = 0; wait < 1000; wait++) {
            List chooser = (List) Host.waitFor(FileChooser.class);
            for (int i = 0; i < chooser.size(); i++) {
                if (chooser.getString(i).equals(name)) {
                    return i;
                }
            }
            Thread.sleep(10);
        }
        // On timeout, the failure message lists every entry the chooser shows and adds its ticker
        // text.
        List chooser = (List) Host.current();
        String names = "";
        for (int i = 0; i < chooser.size(); i++) {
            names += chooser.getString(i) + ", ";
        }
        throw new AssertionError("no " + name + " in the chooser: " + names + chooser.getTicker().getString());
    }

    /**
     * After the chooser appears, waits 200 ms more before the caller sends its next command.
     */
    private static void saveAs() throws Exception {
        menu("Сохранить как");
        Host.waitFor(FileChooser.class);
        Thread.sleep(200);
    }

    /**
     * "Сохранить здесь" opens a TextBox for the name, and "Сохранить" saves it. The alert that
     * follows must carry a non-empty message, which dismiss returns.
     */
    private static void nameAndSave(String name) throws Exception {
        Host.command("Сохранить здесь");
        TextBox box = (TextBox) Host.waitFor(TextBox.class);
        box.setString(name);
        Host.command("Сохранить");
        assertTrue(Host.dismiss().length() > 0);
    }

    /**
     * A missing file also has length 0, so this waits for the file to be created and filled, for
     * up to about 10 s.
     */
    private static void waitForFile(File file) throws InterruptedException {
        for (int i = 0; i < 1000 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(file + " written", file.length() > 0);
    }

    @Test
    public void savedSongsOpenAgainFromRmsAndFromTheFileSystem() throws Exception {
        // One drum note on channel 9. Leaving with "Назад" brings back a menu of 9 items whose
        // item 1 is "Продолжить".
        Commands composition = Host.newSong(app);
        Song song = Host.song(composition);
        song.addNote(0, (byte) 9, (byte) 38, (byte) 100, 0, false);
        Host.command("Назад");
        Form menu = (Form) Host.waitFor(AppMidlet.mainForm);
        assertEquals(9, menu.size());
        assertEquals("Продолжить", ((StringItem) menu.get(1)).getText());
        assertTrue("Назад leaves the file system on", MidiPlayer.getFileStorage() instanceof FileConnStorage);

        // JSR75 switches to RMS; Save as asks for a name once.
        menu("JSR75");
        assertTrue(MidiPlayer.getFileStorage() instanceof RmsStorage);
        saveAs();
        nameAndSave("song");
        Host.waitFor(AppMidlet.mainForm);
        // With createIfNecessary false, openRecordStore throws if no store is named "song.MID", so
        // this asserts that Save as created it.
        RecordStore.openRecordStore("song.MID", false).closeRecordStore();
        // Save rewrites the same file without asking.
        song.addNote(240, (byte) 9, (byte) 40, (byte) 100, 0, false);
        // The second note was added after Save as. A track size of 2 on reopening therefore shows
        // that Save wrote the file again without a name prompt.
        menu("Сохранить");
        Host.dismiss();
        menu("Открыть");
        choose("song.MID");
        // The opened composition's screen has the file name as its title. On the file system it is
        // the full path, as with "/e/disk.MID" below.
        Commands opened = Host.loaded((Commands) Host.waitFor("song.MID"));
        assertEquals(2, Host.song(opened).getTrack(9).size);

        // The same on the file system, in e/.
        Host.command("Назад");
        saveAs();
        choose("e/");
        Thread.sleep(200);
        nameAndSave("disk");
        // Host.home stands for the emulator user's home. The JSR 75 roots live under
        // .microemulator/filesystem.
        File file = new File(Host.home, ".microemulator/filesystem/e/disk.MID");
        waitForFile(file);
        menu("Открыть");
        choose("e/");
        choose("disk.MID");
        Commands fromDisk = Host.loaded((Commands) Host.waitFor("/e/disk.MID"));
        assertEquals(2, Host.song(fromDisk).getTrack(9).size);
        Host.command("Назад");
        // "Продолжить" must return to the composition opened last, not to the one first created.
        menu("Продолжить");
        Host.waitFor(fromDisk);
    }

    @Test
    public void openRefusesAFileThatIsNotMidiAndCancelReturns() throws Exception {
        File text = new File(Host.home, ".microemulator/filesystem/e/text.mid");
        text.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(text);
        out.write("not a song".getBytes());
        out.close();
        // The file system, as the JSR75 item offers it when nothing was toggled.
        MidiPlayer.setFileStorage(false);
        AppMidlet.jsrEnabled = false;
        menu("Открыть");
        choose("e/");
        // The display lags, as on a busy machine: the error still comes after the screens queued before it.
        AppMidlet.display.callSerially(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
        });
        choose("text.mid");
        Thread.sleep(600);
        String error = Host.dismiss();
        assertTrue(error, error.indexOf("Файл не читается") >= 0);

        // A second visit: "Вверх" goes from e/ back to the root list, which contains "e/" again.
        // "Отмена" then leaves the chooser for the main form.
        menu("Открыть");
        choose("e/");
        listed("text.mid");
        Host.command("Вверх");
        listed("e/");
        Host.command("Отмена");
        Host.waitFor(AppMidlet.mainForm);
    }

    @Test
    public void aWaitFormCancelledInItsFirstSecondStopsUpdating() throws Exception {
        MidiFileWriter writer = new MidiFileWriter(app.appState, MidiPlayer.getFileStorage());
        // The form is run on its own thread and cancelled at once. The join waits at most 3 s, and
        // the thread must have ended by then.
        MemoryForm wait = new MemoryForm("Подожди...", writer, AppMidlet.getMainForm(), app.appState);
        Thread updates = new Thread(wait);
        updates.start();
        wait.cancel();
        updates.join(3000);
        assertFalse(updates.isAlive());
    }

    @Test
    public void optionsAreStoredByOkAndReadBackAtTheNextStart() throws Exception {
        menu("Опции");
        // Positions 0, 1, 2 and 4 are the two choice groups, the note length gauge and the temp
        // folder field.
        Form form = (Form) Host.waitFor("Опции");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((Gauge) form.get(2)).setValue(9);
        ((TextField) form.get(4)).setString("/e/other/");
        Host.command("OK");
        Host.waitFor(AppMidlet.mainForm);

        // Changes the gauge to 1 but leaves with "Назад". The asserts below expect 9, so Back must
        // not store the change.
        menu("Опции");
        ((Gauge) ((Form) Host.waitFor("Опции")).get(2)).setValue(1);
        Host.command("Назад");
        Host.waitFor(AppMidlet.mainForm);

        // settings is overwritten before a fresh screen is built. The asserts still expect the
        // values stored by OK (index 1, gauge 9, "/e/other/"), not these bytes.
        OptionsScreen.settings = new byte[] { 5, 6, 0, 0, 0 };
        OptionsScreen next = new OptionsScreen(app);
        assertEquals(1, next.instrumentGroup.getSelectedIndex());
        assertEquals(1, next.controlGroup.getSelectedIndex());
        assertEquals(9, next.noteLengthGauge.getValue());
        assertEquals("/e/other/", OptionsScreen.tempDir);
        // The Constants constructor runs before instrumentNames is read. Entry 1 carries its
        // number as a prefix.
        new Constants();
        assertEquals("1 Акустический рояль", Constants.instrumentNames[1]);
    }
}
