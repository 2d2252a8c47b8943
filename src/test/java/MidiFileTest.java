/*
 * Saves songs with MidiFileWriter and loads them back, checks the bytes it writes and how it reads
 * or refuses hand-built files, and exercises RmsStorage and FileConnStorage directly. The write
 * and read helpers use the StorageConnection sequence openFile, write or read, close. The file
 * helper builds a standard MIDI file from hex text. All tests use the writer of one shared app,
 * whose storage is set once before the first test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** MIDI files written and read by MidiFileWriter through both storages of the host. */
public class MidiFileTest {
    private static AppMidlet app;
    private static MidiFileWriter writer;

    @BeforeClass
    public static void start() throws Exception {
        app = Host.start();
        writer = app.appState.writer;
        // Sets the storage flag and then has appState apply it. The writer and
        // MidiPlayer.getFileStorage() below are expected to use the same storage.
        MidiPlayer.setFileStorage(true);
        app.appState.applyFileStorage();
    }

    private static void write(StorageConnection storage, String name, byte[] data) throws Exception {
        storage.openFile(name, true);
        storage.write(data, 0, data.length);
        storage.close();
    }

    private static byte[] read(StorageConnection storage, String name) throws Exception {
        storage.openFile(name, false);
        // Sizes the buffer from getSize, which is only read after openFile.
        byte[] data = new byte[storage.getSize()];
        storage.read(data, 0, data.length);
        storage.close();
        return data;
    }

    /**
     * Produces an MThd header whose division is 0x0060, that is 96 ticks a quarter, followed by
     * the same track repeated for each count. The length text of each MTrk comes from 0x100 + n:
     * for 13 bytes, "10d" becomes "0d" once its first digit is dropped. This works only for a
     * format and track count below 16 and a track of at most 255 bytes.
     */
    private static byte[] file(int format, int tracks, String trackBytes) {
        String hex = "4D546864 00000006 000" + format + " 000" + tracks + " 0060";
        for (int i = 0; i < tracks; i++) {
            hex += " 4D54726B 000000" + Integer.toHexString(0x100 + trackBytes.replace(" ", "").length() / 2).substring(1) + trackBytes;
        }
        hex = hex.replace(" ", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    @Test
    public void aSavedSongLoadsBackWithItsNotesProgramTempoAndTimeSignature() throws Exception {
        Song song = new Song();
        song.setTempo(0, 400000);
        song.setTimeSignature(3, 3);
        song.setProgram(2, 5);
        song.addNote(0, (byte) 2, (byte) 60, (byte) 100, 120, false);
        song.addNoteAt(120, (byte) 2, (byte) 60, 120);
        song.addNote(240, (byte) 9, (byte) 36, (byte) 90, 0, false);
        writer.save(song, 0, false, "song.mid");

        byte[] data = read(MidiPlayer.getFileStorage(), "song.mid");
        // Bytes 8 to 13 are the header's format, track count and division. 0x00F0 is 240.
        assertArrayEquals("format 1, three tracks, 240 a quarter",
                new byte[] { 0, 1, 0, 3, 0, (byte) 240 }, new byte[] { data[8], data[9], data[10], data[11], data[12], data[13] });

        Song loaded = writer.load("song.mid");
        assertEquals(240, loaded.getResolution());
        assertEquals(5, loaded.getProgram(2));
        assertEquals(3, loaded.numerator);
        assertEquals(3, loaded.denominatorPower);
        assertEquals("0:60:100:120", EditorTest.notes(loaded, 2));
        assertEquals("240:36:90:0", EditorTest.notes(loaded, 9));
        // The first event of track 0 is the tempo. Bytes 3 to 5 of its data hold the 24-bit
        // microseconds per quarter.
        MetaEvent tempo = (MetaEvent) loaded.getTrack(0).first();
        assertEquals(400000, (tempo.data[3] & 0xFF) << 16 | (tempo.data[4] & 0xFF) << 8 | tempo.data[5] & 0xFF);
    }

    @Test
    public void eachTempoIsSavedOnceAndPlayingFromATickBeginsWithTheTempoInForce() throws Exception {
        Song song = new Song();
        song.setTempo(0, 500000);
        song.setTempo(960, 400000);
        song.setTempo(1920, 600000);
        writer.save(song, 0, false, "tempo.mid");
        assertArrayEquals(new int[] { 0, 960, 1920 }, CompositionTest.tempoTicks(writer.load("tempo.mid")));

        // From tick 1200 the track starts after a quiet half note (480 ticks) with the tempo of 960.
        writer.save(song, 1200, true);
        Song played = writer.load("out.mid");
        assertArrayEquals(new int[] { 480, 1200 }, CompositionTest.tempoTicks(played));
        // The tempo at 480 is the second event of track 0, so another event comes first.
        MetaEvent tempo = (MetaEvent) played.getTrack(0).first().next;
        assertEquals(400000, (tempo.data[3] & 0xFF) << 16 | (tempo.data[4] & 0xFF) << 8 | tempo.data[5] & 0xFF);
    }

    @Test
    public void runningStatusNoteOnsOfVelocity0AndChannelPressureAreRead() throws Exception {
        // Note on 60 at velocity 100. Channel pressure D0 40. After a delta of 0x60, note on 60 at
        // velocity 0 ends the first note at length 96. Running status then gives 3E 50, a note on
        // 62 at velocity 80, and after 0x10 ticks 80 3E 40 ends it: "96:62:80:16".
        write(MidiPlayer.getFileStorage(), "running.mid", file(0, 1, "00 903C64 00 D040 60 903C00 00 3E50 10 80 3E40 00 FF2F00"));
        Song song = writer.load("running.mid");
        assertEquals(96, song.getResolution());
        assertEquals("0:60:100:96 96:62:80:16", EditorTest.notes(song, 0));
        assertEquals("an unset program becomes 0", 0, song.getProgram(0));
    }

    @Test
    public void otherFormatsAndFilesAreRefused() throws Exception {
        StorageConnection storage = MidiPlayer.getFileStorage();
        // Paired with names by index: format 2, two tracks declared in format 0, bytes that are
        // not MIDI, and a file that does not exist.
        String[] expected = { "Этот формат не поддерживается", "ntrk=2", "Файл не читается", "Файл не найден" };
        write(storage, "format2.mid", file(2, 1, "00FF2F00"));
        write(storage, "tracks.mid", file(0, 2, "00FF2F00"));
        write(storage, "text.mid", "RIFF....WAVE".getBytes());
        String[] names = { "format2.mid", "tracks.mid", "text.mid", "none.mid" };
        for (int i = 0; i < names.length; i++) {
            try {
                writer.load(names[i]);
                // Thrown inside the try, so the catch also gets it. Its message lacks the expected
                // text, so a file that loads anyway fails the assert.
                throw new IllegalStateException(names[i] + " loaded");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf(expected[i]) >= 0);
            }
        }
    }

    @Test
    public void rmsKeepsAFileInAStoreNamedAfterIt() throws Exception {
        RmsStorage rms = new RmsStorage();
        // Only the last part of the path names the store, so "/e/dir/a.mid" is read back as
        // "a.mid".
        write(rms, "/e/dir/a.mid", new byte[] { 1, 2, 3 });
        // fileSize returns 0 for an existing store of 3 bytes and -1 once it is deleted.
        assertEquals(0, rms.fileSize("a.mid"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, read(rms, "a.mid"));
        assertEquals("RMS save ok", rms.getSaveMessage());
        assertEquals("as the player reads it", 3, rms.openInputStream("a.mid").available());
        assertTrue(java.util.Arrays.asList(rms.listDirectory("/")).contains("a.mid"));
        assertEquals("the chooser's path", "", rms.name);
        rms.delete("a.mid");
        assertEquals(-1, rms.fileSize("a.mid"));
    }

    @Test
    public void fileConnectionWritesUnderTheRootsAndTheTempFolder() throws Exception {
        FileConnStorage files = new FileConnStorage();
        write(files, "/e/b.mid", new byte[] { 4, 5 });
        File onDisk = new File(Host.home, ".microemulator/filesystem/e/b.mid");
        assertEquals(2, onDisk.length());
        // As with RMS, fileSize gives 0 for an existing file and -1 after deletion.
        assertEquals(0, files.fileSize("/e/b.mid"));
        assertArrayEquals(new byte[] { 4, 5 }, read(files, "/e/b.mid"));
        assertTrue(files.isDirectory("/e/"));
        assertFalse(files.isDirectory("/e/b.mid"));
        assertTrue(java.util.Arrays.asList(files.listDirectory("/")).contains("e/"));
        assertEquals("/", files.name);
        files.delete("/e/b.mid");
        assertEquals(-1, files.fileSize("/e/b.mid"));

        // A bare name such as "out.mid" is written into tempDirName. Both "/e/other/" and
        // "e/new/", without the leading slash, land under the same root.
        files.tempDirName = "/e/other/";
        write(files, "out.mid", new byte[] { 6 });
        assertEquals(1, new File(Host.home, ".microemulator/filesystem/e/other/out.mid").length());
        assertArrayEquals(new byte[] { 6 }, read(files, "out.mid"));
        files.tempDirName = "e/new/";
        write(files, "out.mid", new byte[] { 7 });
        assertEquals(1, new File(Host.home, ".microemulator/filesystem/e/new/out.mid").length());
    }
}
