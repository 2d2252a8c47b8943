/*
 * Drives the note editor's menu commands through Host on a new three-note piano song, and checks
 * the results in track 0, channel 9 for the drums, and in the editor's painted pixels. Each press
 * of the cursor moves it one quarter, which is 240 ticks. A range is marked by a pair of Выделить
 * commands. Отменить between steps restores the three original notes, but the cursor stays where
 * it was, so each later step counts from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The note editor's menu: selection, clipboard, cut, edit by deltas, undo and redo, playback. */
public class EditOperationsTest {
    private static AppMidlet app;
    /**
     * The composition form built for each test; Host.editor reopens editors from its instrument
     * list.
     */
    private Commands composition;
    private Song song;
    /**
     * The editor shown: entry 1 is the piano, entry 0 the drums on channel 9.
     */
    private Settings editor;

    @BeforeClass
    public static void start() throws Exception {
        app = Host.start();
    }

    /** A piano on channel 0 with three quarter notes, 60, 62 and 64, and its editor shown. */
    @Before
    public void newSong() throws Exception {
        composition = Host.pianoSong(app);
        song = Host.song(composition);
        for (int i = 0; i < 3; i++) {
            // Notes at ticks 0, 240 and 480 with pitches 60, 62 and 64, each ending where the next
            // starts.
            quarter(song, 0, i * 240, 60 + 2 * i);
        }
        editor = open(1);
    }

    private Settings open(int index) throws Exception {
        return Host.editor(composition, index);
    }

    static void quarter(Song song, int channel, int tick, int note) {
        // addNote puts in the note-on with velocity 90 and length 240; addNoteAt then adds the
        // velocity-0 step at tick + 240, which the notes helpers leave out.
        song.addNote(tick, (byte) channel, (byte) note, (byte) 90, 240, false);
        song.addNoteAt(tick + 240, (byte) channel, (byte) note, 240);
    }

    /** Moves the cursor by quarters, back when negative. */
    private void right(int quarters) {
        // Math.abs gives the number of presses and the sign picks the direction, so zero presses
        // nothing.
        for (int i = 0; i < Math.abs(quarters); i++) {
            EditorTest.press(editor, quarters > 0 ? Canvas.RIGHT : Canvas.LEFT);
        }
    }

    /** Selects from the cursor to quarters further on. */
    private void select(int quarters) throws Exception {
        // The range runs from where the cursor stands at the first Выделить to where it stands at
        // the second.
        Host.command("Выделить");
        right(quarters);
        Host.command("Выделить");
    }

    private String selected() {
        String text = "";
        for (Step step = song.getTrack(0).first(); step != null; step = step.next) {
            // flag 1 marks a selected step; velocity-0 steps are note-offs and are skipped, so
            // only the selected notes' pitches are listed, or an empty string.
            if (step.flag == 1 && step.velocity != 0) {
                text += step.pitch + " ";
            }
        }
        return text.trim();
    }

    @Test
    public void selectMarksTheNotesOfARangeAndClearUnmarksThem() throws Exception {
        // From tick 0, two quarters reach 480, so the 64 there stays out and the cursor ends at
        // 480.
        select(2);
        assertEquals("60 62", selected());
        // Selected notes are painted in 0xD00000.
        assertTrue(EditorTest.count(EditorTest.paint(editor), 0xD00000) > 0);
        Host.command("Снять выделение");
        assertEquals("", selected());
    }

    @Test
    public void copyAndPasteOverReplacingAndInserting() throws Exception {
        select(2);
        Host.command("Копировать");
        // Cursor from 480 to 720: pasting over puts 60 and 62 at 720 and 960 and leaves the three
        // originals.
        right(1);
        Host.command("Вставить поверх");
        assertEquals("0:60:90:240 240:62:90:240 480:64:90:240 720:60:90:240 960:62:90:240",
                EditorTest.notes(song, 0));
        Host.command("Отменить");
        // Back to 480: replacing puts 60 over the 64 there and 62 at 720.
        right(-1);
        Host.command("Вставить с заменой");
        assertEquals("0:60:90:240 240:62:90:240 480:60:90:240 720:62:90:240", EditorTest.notes(song, 0));
        Host.command("Отменить");
        // Back to 240, where the shifting paste inserts the copy before 62 and 64.
        right(-2);
        Host.command("Вставить со сдвигом");
        // The copy is 480 ticks long: what stood from the cursor on moves 480 later.
        assertEquals("0:60:90:240 240:62:90:240 480:60:90:240 720:62:90:240 960:64:90:240",
                EditorTest.notes(song, 0));
    }

    @Test
    public void theClipboardPastesIntoTheDrums() throws Exception {
        select(1);
        Host.command("Копировать");
        // The drum editor keeps the cursor at 240 from select(1), so the copied note lands on
        // channel 9 at 240 with its length unchanged.
        editor = open(0);
        Host.command("Вставить поверх");
        assertEquals("240:60:90:240", EditorTest.notes(song, 9));
    }

    @Test
    public void deleteTakesTheSelectionOutAndCutPullsTheRestBack() throws Exception {
        select(1);
        // Deleting leaves the gap: 62 and 64 keep their ticks.
        Host.command("Удалить выделенное");
        assertEquals("240:62:90:240 480:64:90:240", EditorTest.notes(song, 0));
        Host.command("Отменить");
        // The selection of 60 still holds after the undo, so cutting it moves what follows back by
        // its 240 ticks.
        Host.command("Вырезать");
        assertEquals("0:62:90:240 240:64:90:240", EditorTest.notes(song, 0));
    }

    @Test
    public void anEditMovesTransposesAndLoudensTheSelectionUndoAndRedo() throws Exception {
        select(1);
        // select(1) left the cursor at 240; this returns it to the selected note at 0.
        right(-1);
        Host.command("Правка");
        EditorTest.paint(editor);
        assertEquals("the selection is out while edited", "240:62:90:240 480:64:90:240", EditorTest.notes(song, 0));
        // While editing, the keys change the lifted note instead: RIGHT moves it 30 ticks, UP
        // raises it by one and each # adds one to the velocity, which gives 30:61:92.
        EditorTest.press(editor, Canvas.RIGHT);
        EditorTest.press(editor, Canvas.UP);
        editor.keyPressed(Canvas.KEY_POUND);
        editor.keyPressed(Canvas.KEY_POUND);
        assertTrue("drawn where it goes", EditorTest.count(EditorTest.paint(editor), 0xE08040) > 0);
        // The second Правка puts the changed note back as one step that Отменить and Повторить
        // undo and redo.
        Host.command("Правка");
        String edited = "30:61:92:240 240:62:90:240 480:64:90:240";
        assertEquals(edited, EditorTest.notes(song, 0));
        Host.command("Отменить");
        assertEquals("0:60:90:240 240:62:90:240 480:64:90:240", EditorTest.notes(song, 0));
        Host.command("Повторить");
        assertEquals(edited, EditorTest.notes(song, 0));
    }

    @Test
    public void playFromTheCursorWritesTheChannelOrTheSongFromThere() throws Exception {
        // Cursor at 480, on the 64.
        right(2);
        Host.command("Играть дорожку");
        // Each play command writes its own record store, and both hold the 64 but not the notes
        // before the cursor.
        byte[] track = Host.record("выход0.mid");
        assertTrue(contains(track, (byte) 64) && !contains(track, (byte) 60));
        Host.command("Играть всё");
        byte[] all = Host.record("out.mid");
        assertTrue(contains(all, (byte) 64) && !contains(all, (byte) 62));
        Host.command("Стоп");
    }

    /** Whether a note-on of channel 0 for this note is in the file. */
    private static boolean contains(byte[] file, byte note) {
        // i + 1 < length keeps file[i + 1] in the array; 0x90 is the note-on status for channel 0,
        // and a file under two bytes gives false.
        for (int i = 0; i + 1 < file.length; i++) {
            if (file[i] == (byte) 0x90 && file[i + 1] == note) {
                return true;
            }
        }
        return false;
    }

}
