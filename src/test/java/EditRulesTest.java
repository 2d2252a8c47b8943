/*
 * Checks the rules under the editor's commands without the emulator. These cover SortedEntryList's
 * tick order, seek and removeRange, and TrackEditor's copy, paste, range removal and shifting,
 * with undo through the song's commandPlan. Lists are built from channel-0 Steps in which a
 * velocity-0 step is the note-off after a note-on. They are read back through steps().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The list, clipboard and undo rules that the editor's operations rest on. */
public class EditRulesTest {
    /**
     * Channel 0; length is the note's length in ticks, passed also to the note-offs here.
     */
    private static Step note(int tick, int note, int velocity, int length) {
        return new Step(tick, (byte) 0, (byte) note, (byte) velocity, length);
    }

    /** tick:note:velocity of each step, from the lowest tick. */
    private static String steps(SortedEntryList list) {
        String text = "";
        for (Step step = list.first(); step != null; step = step.next) {
            text += step.tick + ":" + step.pitch + ":" + step.velocity + " ";
        }
        return text.trim();
    }

    @Test
    public void theListKeepsTickOrderAndSeeksTheFirstStepAtATickFromEitherSide() {
        SortedEntryList list = new SortedEntryList();
        list.insert(note(200, 1, 90, 0));
        list.insert(note(0, 2, 90, 0));
        list.insert(note(100, 3, 90, 0));
        list.insert(note(100, 4, 0, 0));
        list.insert(note(100, 5, 90, 0));
        // At one tick the velocity-0 step goes first and the note-ons keep their insertion order,
        // 3 before 5.
        assertEquals("0:2:90 100:4:0 100:3:90 100:5:90 200:1:90", steps(list));
        assertEquals(5, list.size);

        // seek returns the first step at or after the tick, walking from the last position:
        // forward from 0 to 200 for 150, then back from there to 100 for 50.
        list.seek(0);
        assertEquals("forward from below", 200, list.seek(150).tick);
        assertEquals("back from above", 100, list.seek(50).tick);
        // The first step at tick 100 is the note-off 4, which sorts before the note-ons.
        assertEquals(4, list.seek(100).pitch);
        assertEquals("past the end, the last", 200, list.seek(1000).tick);
    }

    @Test
    public void removeRangeTakesTheNoteOffsBeyondTheRangeInASecondPass() {
        SortedEntryList list = new SortedEntryList();
        list.insert(note(0, 60, 90, 300));
        list.insert(note(300, 60, 0, 300));
        list.insert(note(200, 62, 90, 200));
        list.insert(note(400, 62, 0, 200));
        // The note-on at 0 lies in 0 to 100; its note-off at 300, beyond the range, goes in the
        // second pass and gives the result 300, while the 62 from 200 stays.
        assertEquals(300, list.removeRange(0, 100, (byte) 0, (byte) -1, (byte) 127, null));
        assertEquals("200:62:90 400:62:0", steps(list));
        // Nothing lies in 500 to 600, which gives -2.
        assertEquals(-2, list.removeRange(500, 600, (byte) 0, (byte) -1, (byte) 127, null));
        // A note that ends inside the range: the second pass finds nothing and the end stays.
        list.insert(note(500, 64, 90, 20));
        list.insert(note(520, 64, 0, 20));
        // Both steps of the 64 lie in 500 to 529, so the result is its note-off's tick, 520.
        assertEquals(520, list.removeRange(500, 529, (byte) 0, (byte) 64, (byte) 127, null));
    }

    @Test
    public void anEmptyCopyPastesNothingAndACutThatEmptiesTheChannelUndoes() {
        Song song = new Song();
        song.getTrack(0).insert(note(0, 60, 90, 240));
        song.getTrack(0).insert(note(240, 60, 0, 240));
        TrackEditor clipboard = new TrackEditor();
        // Only the first of the two initialize calls a copy takes elsewhere, so the clipboard
        // holds nothing.
        clipboard.initialize(song, (byte) 0, 0, 480, true);
        // Pasting the empty copy gives 0, and the next paste leaves the track as it was.
        assertEquals(0, clipboard.paste(song, (byte) 0, 0, 2));
        clipboard.paste(song, (byte) 0, 0, 1);
        assertEquals("0:60:90 240:60:0", steps(song.getTrack(0)));
        // Removing 0 to 480 takes both steps and empties the channel, and the undo still restores
        // them.
        TrackEditor.removeRange(song, (byte) 0, 0, 480);
        assertEquals("", steps(song.getTrack(0)));
        song.commandPlan.undo();
        assertEquals("0:60:90 240:60:0", steps(song.getTrack(0)));
    }

    @Test
    public void shiftingBackClampsAtTheStartPointAndShortensCrossingNotes() {
        SortedEntryList list = new SortedEntryList();
        list.insert(note(100, 60, 90, 100));
        list.insert(note(200, 60, 0, 100));
        list.insert(note(220, 62, 90, 10));
        // Steps from 150 on move 100 back but stop at 150: the note-off at 200 and the 62 at 220
        // both land on 150, note-off first.
        TrackEditor.shiftEvents(list, 150, -100, null);
        assertEquals("100:60:90 150:60:0 150:62:90", steps(list));
        // The note at 100 now ends at 150, so its length drops from 100 to 50.
        assertEquals(50, list.first().length);
    }

    @Test
    public void pasteRescalesACopyToTheSongsResolution() {
        Song song = new Song();
        song.getTrack(0).insert(note(0, 60, 90, 120));
        song.getTrack(0).insert(note(120, 60, 0, 120));
        TrackEditor clipboard = new TrackEditor();
        // The initialize calls with true, then false, take the copy of 0 to 240.
        clipboard.initialize(song, (byte) 0, 0, 240, true);
        clipboard.initialize(song, (byte) 0, 0, 0, false);
        // Doubling the resolution doubles the pasted ticks: the 120-tick note becomes 240 long and
        // its note-off lands at 480 + 240 = 720.
        song.setResolution(480);
        clipboard.paste(song, (byte) 1, 480, 0);
        assertEquals("480:60:90 720:60:0", steps(song.getTrack(1)));
        assertEquals(240, song.getTrack(1).first().length);
    }

    @Test
    public void undoRedoUndoOfAnInsertingPasteGiveTheSameGrids() {
        Song song = new Song();
        // Pitches 60 + tick / 120: 60, 62 and 64 at 0, 240 and 480.
        for (int tick = 0; tick < 720; tick += 240) {
            song.addNote(tick, (byte) 0, (byte) (60 + tick / 120), (byte) 90, 240, false);
            song.addNoteAt(tick + 240, (byte) 0, (byte) (60 + tick / 120), 240);
        }
        String before = steps(song.getTrack(0));
        TrackEditor clipboard = new TrackEditor();
        clipboard.initialize(song, (byte) 0, 0, 240, true);
        clipboard.initialize(song, (byte) 0, 0, 0, false);
        // Inserting the 240-tick copy at 240 pushes 62 and 64 to 480 and 720, so the last note-off
        // moves from 720 to 960.
        clipboard.paste(song, (byte) 0, 240, 2);
        String after = steps(song.getTrack(0));
        assertTrue("the copy at 240, the 64 moved", after.contains("240:60:90") && after.endsWith("960:64:0"));
        song.commandPlan.undo();
        String undone = steps(song.getTrack(0));
        assertEquals(before, undone);
        song.commandPlan.redo();
        assertEquals(after, steps(song.getTrack(0)));
        // The second undo, after the redo, must give the same list as the first.
        song.commandPlan.undo();
        assertEquals(undone, steps(song.getTrack(0)));
    }
}
