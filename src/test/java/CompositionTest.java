/*
 * Drives the composition form through the emulator the way a user would, with a single app started
 * once for all tests. Each test opens a new song with Host.newSong, sends menu commands by their
 * Russian labels, and waits for the next screen by its title, its class or its object. It then
 * checks the Song, the static editor position or the bytes that playback wrote. The app and static
 * state such as Settings.scrollStep and the file storage stay shared between tests, so a test must
 * not rely on a fresh app.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The composition form's jobs, from the main menu of MixerMain in MicroEmulator. */
public class CompositionTest {
    /**
     * Shared by every test; only the song is new in each one.
     */
    private static AppMidlet app;

    @BeforeClass
    public static void start() throws Exception {
        app = Host.start();
    }

    /**
     * Item 0 of the composition form is the instrument list, and its selected value is the entry's
     * channel, e.g. 9 for the drums.
     */
    private static ByteChoiceGroup instruments(Commands composition) {
        return (ByteChoiceGroup) composition.get(0);
    }

    /** Добавить or Изменить инструмент, then OK on entry index of group group. */
    private static void pickInstrument(String command, int group, int index) throws Exception {
        // group is both the item index of the family's ChoiceGroup in the form and the item that
        // OK is pressed on.
        Host.command(command);
        Form form = (Form) Host.waitFor("Инструменты");
        ((ChoiceGroup) form.get(group)).setSelectedIndex(index, true);
        Host.itemCommand(group, "OK");
        // Returns only once the composition form is shown again, so the next step sees the change.
        Host.waitFor(app.composition);
    }

    @Test
    public void newShowsTheDrumsOnChannel9TheGaugeAndTheMenu() throws Exception {
        Commands composition = Host.newSong(app);
        assertEquals("Новый", composition.getTitle());
        // A new song lists one entry, the drums on channel 9.
        assertEquals(1, instruments(composition).size());
        assertEquals(9, instruments(composition).getSelectedValue());
        assertEquals(10, ((Gauge) composition.get(1)).getMaxValue());
        Host.command("Редактор");
        Host.waitFor(DrumTrack.class);
    }

    @Test
    public void instrumentsAreAddedChangedPreviewedAndDeleted() throws Exception {
        Commands composition = Host.newSong(app);
        Song song = Host.song(composition);
        // Family 0, entry 3 is program 3; it goes on channel 0, and its label is
        // instrumentNames[4].
        pickInstrument("Добавить инструмент", 0, 3);
        assertEquals(2, instruments(composition).size());
        assertEquals(3, song.getProgram(0));
        assertTrue(instruments(composition).getString(1).endsWith("Honky-tonk Piano"));

        instruments(composition).setSelectedIndex(1, true);
        // Family 1, entry 0 is program 1 * 8 + 0 = 8, replacing the instrument on channel 0.
        pickInstrument("Изменить инструмент", 1, 0);
        assertEquals(8, song.getProgram(0));

        // Проиграть on a group writes the selected channel with that instrument and plays it.
        song.addNote(0, (byte) 0, (byte) 60, (byte) 100, 240, false);
        Host.command("Изменить инструмент");
        Form groups = (Form) Host.waitFor("Инструменты");
        ((ChoiceGroup) groups.get(2)).setSelectedIndex(1, true);
        Host.itemCommand(2, "Проиграть");
        // Host.record returns the file that the preview wrote under that name.
        byte[] preview = Host.record("выход0.mid");
        // The 14-byte file header and the 8-byte track header put the first event's delta at
        // offset 22 and its status at 23; 0xC0 is a program change on channel 0, and 17 is family
        // 2, entry 1, i.e. 2 * 8 + 1.
        assertEquals(0xC0, preview[23] & 0xFF);
        assertEquals(17, preview[24]);
        Host.command("Отмена");
        Host.waitFor(composition);

        Host.command("Удалить инструмент");
        assertEquals(1, instruments(composition).size());
        // -127 marks channel 0 as unused, and its note is gone with it.
        assertEquals(-127, song.getProgram(0));
        assertEquals("only the tempo stays on channel 0", 1, song.getTrack(0).size);
    }

    @Test
    public void drumsComeBackOnChannel9AndNoFreeChannelShowsTheAlert() throws Exception {
        Commands composition = Host.newSong(app);
        Host.command("Удалить инструмент");
        // With the drums deleted, program 0 takes channel 0.
        pickInstrument("Добавить инструмент", 0, 0);
        Host.command("Добавить инструмент");
        Host.waitFor("Инструменты");
        // OK on item 16 adds the drums back, and the check below shows that they return to channel
        // 9.
        Host.itemCommand(16, "OK");
        Host.waitFor(composition);
        instruments(composition).setSelectedIndex(1, true);
        assertEquals(9, instruments(composition).getSelectedValue());
        // Two entries plus fourteen fill all 16 channels.
        for (int i = 0; i < 14; i++) {
            pickInstrument("Добавить инструмент", 0, 0);
        }
        assertEquals(16, instruments(composition).size());
        Host.command("Добавить инструмент");
        Host.waitFor("Инструменты");
        // OK is pressed on a second thread so that this thread is already waiting for the alert;
        // anything that thread throws is dropped, and only the asserts below decide the outcome.
        new Thread() {
            public void run() {
                try {
                    Host.itemCommand(0, "OK");
                } catch (Exception e) {
                }
            }
        }.start();
        assertEquals("Невыполнимо", ((Alert) Host.waitFor(Alert.class)).getString());
        Host.waitFor(composition);
        // The refused add leaves the list at 16 entries.
        assertEquals(16, instruments(composition).size());
    }

    @Test
    public void rmsAndJsr75SwitchTheStorageOfWhatFollows() throws Exception {
        Host.newSong(app);
        // A new song starts with the store in the record store; the command labelled RMS gives
        // FileConnStorage, and JSR_75 gives RmsStorage back.
        assertTrue(MidiPlayer.getFileStorage() instanceof RmsStorage);
        Host.command("RMS");
        assertTrue(MidiPlayer.getFileStorage() instanceof FileConnStorage);
        Host.command("JSR_75");
        assertTrue(MidiPlayer.getFileStorage() instanceof RmsStorage);
    }

    @Test
    public void playWritesTheSongToTheStoreAndStopEndsIt() throws Exception {
        Commands composition = Host.newSong(app);
        Host.song(composition).addNote(0, (byte) 9, (byte) 36, (byte) 100, 0, false);
        Host.command("Проиграть");
        byte[] file = Host.record("out.mid");
        assertEquals("MThd", new String(file, 0, 4));
        // Bytes 10 and 11 of the header hold the track count, here 2.
        assertEquals("tempo and drum tracks", 2, file[11]);
        Host.command("Стоп");
        try {
            // Host.command is expected to throw AssertionError when the menu has no such command.
            // The IllegalStateException is not caught, so the test fails if Стоп is still on the
            // menu.
            Host.command("Стоп");
            throw new IllegalStateException("Стоп stays on the menu");
        } catch (AssertionError e) {
        }
    }

    static int[] tempoTicks(Song song) {
        java.util.Vector ticks = new java.util.Vector();
        for (Step step = song.getTrack(0).first(); step != null; step = step.next) {
            // data[0] is 0xFF and data[1] is the meta type; 0x51 is Set Tempo. The ticks come out
            // in list order.
            if (step instanceof MetaEvent && ((MetaEvent) step).data[1] == 0x51) {
                ticks.addElement(new Integer(step.tick));
            }
        }
        int[] result = new int[ticks.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) ticks.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * Fills the bar and the tempo fields, presses OK, and waits until the tempo list is back.
     */
    private static void tempoForm(String bar, String bpm) throws Exception {
        Form form = (Form) Host.waitFor("Изменить темп");
        ((TextField) form.get(0)).setString(bar);
        ((TextField) form.get(1)).setString(bpm);
        Host.command("OK");
        Host.waitFor("Темп");
    }

    @Test
    public void tempoEventsAreAddedChangedAndDeletedInTheSong() throws Exception {
        Commands composition = Host.newSong(app);
        Song song = Host.song(composition);
        Host.command("Темп");
        List list = (List) Host.waitFor("Темп");
        assertEquals("0:0:0 - 120", list.getString(0));
        Host.command("Изменить темп");
        tempoForm("2", "60");
        // A bar of 4/4 at 240 ticks a quarter is 960 ticks.
        assertEquals("2:0:0 - 60", list.getString(1));
        Host.command("Изменить темп");
        tempoForm("1", "90");
        // Bar n starts at tick n * 960, so bar 1 is at 960 and bar 2 at 1920.
        assertArrayEquals(new int[] { 0, 960, 1920 }, tempoTicks(song));

        // The event at bar 2 goes although bar 1 was added after it.
        Host.pick(2);
        tempoForm("3", "100");
        assertArrayEquals(new int[] { 0, 960, 2880 }, tempoTicks(song));
        Host.pick(2);
        tempoForm("3", "");
        assertArrayEquals("an empty field changes nothing", new int[] { 0, 960, 2880 }, tempoTicks(song));
        assertEquals(3, list.size());
        // Removes 2880, then 960; the third delete cannot take the event at 0.
        list.setSelectedIndex(2, true);
        Host.command("Удалить темп");
        list.setSelectedIndex(1, true);
        Host.command("Удалить темп");
        Host.command("Удалить темп");
        assertArrayEquals("the last one stays", new int[] { 0 }, tempoTicks(song));
        assertEquals(1, list.size());
        Host.command("Назад");
        Host.waitFor(composition);
    }

    @Test
    public void trackVolumesAreKeptByOkAndRestoredByCancel() throws Exception {
        Commands composition = Host.newSong(app);
        Song song = Host.song(composition);
        Host.command("Громкость дорожек");
        Form form = (Form) Host.waitFor("Громкость");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((Gauge) form.get(1)).setValue(16);
        Host.command("OK");
        Host.waitFor(composition);
        // Gauge 16 gives volume 64, four per unit; gauge 4 below gives 16.
        assertEquals(64, song.getVolumes()[9]);
        assertTrue(song.getSolos()[9] && song.anySolo);

        Host.command("Громкость дорожек");
        form = (Form) Host.waitFor("Громкость");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        ((Gauge) form.get(1)).setValue(4);
        // Проиграть applies the form's values at once, so Отмена has to put back 64 and the solo.
        Host.command("Проиграть");
        assertEquals("Проиграть plays the new values", 16, song.getVolumes()[9]);
        Host.command("Отмена");
        Host.waitFor(composition);
        assertEquals(64, song.getVolumes()[9]);
        assertTrue(song.getSolos()[9]);
    }

    @Test
    public void timeSignatureSetsTheSongsEvent() throws Exception {
        Commands composition = Host.newSong(app);
        Song song = Host.song(composition);
        Host.command("Деление таблицы");
        Form form = (Form) Host.waitFor("Деление таблицы");
        assertEquals("4", ((TextField) form.get(0)).getString());
        ((TextField) form.get(0)).setString("3");
        ((TextField) form.get(1)).setString("3");
        Host.command("OK");
        Host.waitFor(composition);
        assertEquals(3, song.numerator);
        assertEquals(3, song.denominatorPower);
        Step event = song.getTrack(0).first();
        while (((MetaEvent) event).data[1] != 0x58) {
            event = event.next;
        }
        // FF 58 04 followed by numerator, power of two of the denominator, 24 clocks per click and
        // 8 32nds per quarter.
        assertArrayEquals(new byte[] { -1, 0x58, 4, 3, 3, 24, 8 }, ((MetaEvent) event).data);

        Host.command("Деление таблицы");
        ((TextField) ((Form) Host.waitFor("Деление таблицы")).get(0)).setString("");
        Host.command("OK");
        Host.waitFor(composition);
        assertEquals("an empty field changes nothing", 3, song.numerator);
    }

    @Test
    public void theGaugeMovesTheEditorAndComesBackFromIt() throws Exception {
        Commands composition = Host.newSong(app);
        Song song = Host.song(composition);
        // The drum hit at 960 is the song's last event.
        song.addNote(960, (byte) 9, (byte) 36, (byte) 100, 0, false);
        ((Gauge) composition.get(1)).setValue(5);
        Host.command("Редактор");
        // Half of the song is tick 480; the drums' next event is at 960, step 32.
        assertEquals(32, Settings.scrollStep);
        Settings editor = (Settings) Host.waitFor(DrumTrack.class);
        assertEquals(32, Settings.startPosition);
        Host.command("Назад");
        Host.waitFor(composition);
        // Step 32 is tick 960, the end of the song, so the gauge comes back full.
        assertEquals(10, ((Gauge) composition.get(1)).getValue());

        // Drums with no notes yet open at the gauge's tick itself: 960 * 70% is step 22.
        composition = Host.newSong(app);
        Host.song(composition).addNote(960, (byte) 0, (byte) 60, (byte) 100, 0, false);
        ((Gauge) composition.get(1)).setValue(7);
        Host.editor(composition, 0);
        // 672 / 30 is 22.4, and integer division leaves step 22.
        assertEquals(22, Settings.scrollStep);
    }
}
