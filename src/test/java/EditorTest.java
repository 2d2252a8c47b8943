/*
 * Opens the note editor for the piano, entry 1, or the drums, entry 0, and checks it through key
 * presses, the song's notes and the pixels it paints into an off-screen image. Each test sets
 * OptionsScreen.settings first, because the editor's scale, row height and controls follow it, and
 * the pixel positions below depend on those values. EditOperationsTest also uses the static
 * helpers press, notes, paint and count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The note editor (Settings, Marker, DrumTrack, TrackPanel), opened by Редактор. */
public class EditorTest {
    private static AppMidlet app;
    private Commands composition;
    private Song song;

    @BeforeClass
    public static void start() throws Exception {
        app = Host.start();
    }

    @Before
    public void newSong() throws Exception {
        // These options give 3 pixels per 30-tick step and let the joystick move the cursor, which
        // the other tests' coordinates rest on.
        OptionsScreen.settings = new byte[] { 5, 6, 0, 0, 0 };
        composition = Host.pianoSong(app);
        song = Host.song(composition);
    }

    private Settings editor(int index) throws Exception {
        return Host.editor(composition, index);
    }

    static void press(Settings editor, int gameAction) {
        // getKeyCode turns the game action into the device's key code that keyPressed takes.
        editor.keyPressed(editor.getKeyCode(gameAction));
    }

    /** The note-ons of a channel as tick:note:velocity:length. */
    static String notes(Song song, int channel) {
        String text = "";
        for (Step step = song.getTrack(channel).first(); step != null; step = step.next) {
            // The channel check drops steps of other channels, and the velocity check drops
            // note-offs.
            if (step.velocity != 0 && step.channel == channel) {
                text += step.tick + ":" + step.pitch + ":" + step.velocity + ":" + step.length + " ";
            }
        }
        return text.trim();
    }

    static int[] paint(Settings editor) {
        Image image = Image.createImage(editor.getWidth(), editor.getHeight());
        editor.paint(image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            // The mask drops the alpha byte that getRGB returns.
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void thePianoRollDrawsTheChannelsNotesAndThePanel() throws Exception {
        // Note 71, 240 ticks long from tick 0.
        song.addNote(0, (byte) 0, (byte) 71, (byte) 90, 240, false);
        Settings editor = editor(1);
        assertTrue(editor instanceof Marker);
        assertEquals("1 Acoustic Grand Piano", editor.getTitle());
        int[] pixels = paint(editor);
        int width = editor.getWidth();
        // Key 71 is the top row: a bar 240 ticks (8 steps of 3 pixels) long.
        int y = editor.gridTop + editor.rowHeight / 2;
        // x = 13 lies inside the 24-pixel bar that starts at x = 1; x = 27 is past its end.
        assertEquals(0x0000A0, pixels[y * width + 1 + 12] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[y * width + 1 + 8 * 3 + 2] & 0xFFFFFF);
        assertTrue("the panel's digits", count(pixels, 0x000000) > 20);
    }

    @Test
    public void theDrumEditorDrawsHitsRowByRowFromNote35() throws Exception {
        // A drum hit of note 37 at tick 90, with length 0.
        song.addNote(90, (byte) 9, (byte) 37, (byte) 90, 0, false);
        Settings drums = editor(0);
        assertEquals("Drums", drums.getTitle());
        // The drum cursor starts on note 35, the first row.
        assertEquals(35, drums.getCursorPosition());
        int[] pixels = paint(drums);
        // Note 37 is two rows below 35; tick 90 is three 30-tick steps, 9 pixels, and + 2 lands
        // inside that step.
        int y = drums.gridTop + 2 * drums.rowHeight + drums.rowHeight / 2;
        assertEquals(0x0000A0, pixels[y * drums.getWidth() + drums.gridLeft + 3 * 3 + 2] & 0xFFFFFF);
        // The grid lines start at x = 4.
        assertEquals(0xFFFFFF, pixels[drums.gridTop * drums.getWidth() + 3] & 0xFFFFFF);
    }

    @Test
    public void theCursorMovesFollowedByTheViewAndAuditionsEachRow() throws Exception {
        Settings editor = editor(1);
        press(editor, Canvas.RIGHT);
        // One RIGHT moves one quarter, 240 ticks.
        assertEquals("one quarter", 240, editor.getCursorTick());
        for (int i = 0; i < 20; i++) {
            press(editor, Canvas.RIGHT);
        }
        assertTrue("the view follows", Settings.scrollStep > 0);
        // After 21 quarters the view starts at 21 * 8 = 168 steps, at 8 steps of 30 ticks a
        // quarter.
        assertEquals(21 * 8, Settings.startPosition);
        press(editor, Canvas.DOWN);
        // On the piano DOWN lowers the key from 71 to 70, and the change writes a one-note sample
        // to the record store note.mid, holding 70 at byte 46.
        assertEquals(70, editor.getCursorPosition());
        byte[] sample = Host.record("note.mid");
        assertEquals(0, sample[39]);
        assertEquals(70, sample[46]);

        Settings drums = editor(0);
        // 21 quarters are 5040 ticks.
        assertEquals("the drums keep the time position", 21 * 240, drums.getCursorTick());
        for (int i = 0; i < 60; i++) {
            press(drums, Canvas.DOWN);
        }
        // On the drums DOWN raises the note, and 60 presses from 35 stop at 81.
        assertEquals(81, drums.getCursorPosition());
        sample = Host.record("note.mid");
        // 0x99 is the note-on status for channel 9, followed by the note 81.
        assertEquals((byte) 0x99, sample[45]);
        assertEquals(81, sample[46]);
    }

    @Test
    public void withTheFileSystemARowChangeWritesTheNoteIntoTheTempFolder() throws Exception {
        // After RMS the sample is written as a file under tempDirName, in the emulator's file
        // system below Host.home, instead of to the record store.
        Host.command("RMS");
        ((FileConnStorage) MidiPlayer.getFileStorage()).tempDirName = "/e/other/";
        Settings editor = editor(1);
        press(editor, Canvas.DOWN);
        byte[] sample = java.nio.file.Files.readAllBytes(
                new java.io.File(Host.home, ".microemulator/filesystem/e/other/note.mid").toPath());
        assertEquals(0, sample[39]);
        assertEquals(70, sample[46]);
    }

    @Test
    public void fireTogglesTheNoteUnderTheCursorWithThePanelsValues() throws Exception {
        Settings editor = editor(1);
        // FIRE adds a note at the cursor with the panel's values, pitch 71, velocity 90 and 240
        // ticks; a second FIRE on it removes it.
        press(editor, Canvas.FIRE);
        assertEquals("0:71:90:240", notes(song, 0));
        press(editor, Canvas.FIRE);
        assertEquals("", notes(song, 0));

        // Length field: one step up doubles the quarter, dotted makes it 3/2; # raises the volume.
        editor.keyPressed(Canvas.KEY_NUM1);
        editor.keyPressed(Canvas.KEY_NUM1);
        // 240 doubled is 480 and dotted 720; the velocity goes from 90 to 91.
        editor.keyPressed(Canvas.KEY_NUM9);
        editor.keyPressed(Canvas.KEY_NUM3);
        editor.keyPressed(Canvas.KEY_POUND);
        press(editor, Canvas.FIRE);
        assertEquals("0:71:91:720", notes(song, 0));

        Settings drums = editor(0);
        press(drums, Canvas.FIRE);
        // A drum hit gets length 0.
        assertEquals("0:35:90:0", notes(song, 9));
    }

    @Test
    public void theControlsAndSizesFollowTheOptions() throws Exception {
        // These options give 5 pixels per step, 4-pixel rows and keypad control.
        OptionsScreen.settings = new byte[] { 9, 2, 0, 0, 1 };
        Settings editor = editor(1);
        assertEquals(5, editor.scaleX);
        assertEquals(4, editor.rowHeight);
        press(editor, Canvas.RIGHT);
        assertEquals("Клавиатура ignores the joystick", 0, editor.getCursorTick());
        // With keypad control 6 moves right a quarter and 5 places a note.
        editor.keyPressed(Canvas.KEY_NUM6);
        assertEquals(240, editor.getCursorTick());
        editor.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, notes(song, 0).split(" ").length);
    }

    @Test
    public void backShowsThePositionOnTheGauge() throws Exception {
        // Ending at 1900 + 20 = 1920, this note sets the song's length.
        song.addNote(1900, (byte) 0, (byte) 60, (byte) 90, 20, false);
        Settings editor = editor(1);
        for (int i = 0; i < 10; i++) {
            press(editor, Canvas.RIGHT);
        }
        // The gauge shows the view's left edge in tenths of the song, 1920 ticks long.
        int tenths = (Settings.scrollStep * 30 * 100 / 1920 + 5) / 10;
        assertTrue(tenths > 0);
        Host.command("Назад");
        Host.waitFor(composition);
        // Item 1 of the composition form is the gauge.
        assertEquals(tenths, ((Gauge) composition.get(1)).getValue());
    }
}
