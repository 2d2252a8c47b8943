/*
 * Drum-editing view built on Settings, whose rows stand for drum notes from 35 up to 35 plus the
 * number of Constants.drumNames entries minus one. The constructor sets that layout first, then
 * loads a 16-entry note table from the record store, falling back to notes 35 to 50, and builds a
 * reverse lookup from note to table position.
 */
import javax.microedition.lcdui.Graphics;

public final class DrumTrack extends Settings {
    private byte[] drumTable = null;
    private byte[] indexByNote = null;

    public DrumTrack(AppMidlet app, Song song) {
        super(app, song, 9);
        configureLayout();
        try {
            this.drumTable = RecordStoreReader.readRecord("drumsTable");
        } catch (Exception e) {
            String err = e.toString();
            // Shows only the last 25 characters of the error, or all of a shorter one.
            this.showMessage(new StringBuffer().append("no read tabel\n").append(err.substring(Math.max(0, err.length() - 25))).toString());
            // Fallback table: entry i holds note 35 + i, so the 16 entries cover notes 35 to 50.
            byte[] defaultTable = new byte[16];
            for (int i = 0; i < 16; i++) {
                defaultTable[i] = (byte) (35 + i);
            }

            this.drumTable = defaultTable;
        }

        buildIndex();
    }

    private void configureLayout() {
        // Never shows more rows than there are drum names.
        if (super.visibleRows > Constants.drumNames.length) {
            super.visibleRows = Constants.drumNames.length;
        }

        super.gridLeft = 4;
        super.minNote = 35;
        // If there were 47 drum names, maxNote would be 81.
        super.maxNote = super.minNote + Constants.drumNames.length - 1;
        super.firstNote = super.minNote;
        super.cursorRow = 0;
    }

    public final boolean update() {
        if (!super.update()) {
            // When the base update removed nothing, a drum hit is placed under the cursor at the
            // current volume.
            super.sequencer.addNote(this.getCursorTick(), (byte) super.channel, (byte) this.getCursorPosition(), this.getVolume(), 0,
                    true);

        }

        return true;
    }

    public final void scroll() {
        // Defers to the base scroll only while the cursor note is below maxNote, so the last drum
        // row stops further scrolling.
        if (super.firstNote + super.cursorRow < super.maxNote) {
            super.scroll();
        }
    }

    // Maps a MIDI note number back to its position in the drum table, -1 if absent
    private void buildIndex() {
        this.indexByNote = new byte[127];

        for (int i = 0; i < 127; i++) {
            this.indexByNote[i] = -1;
        }

        for (int i = 0; i < 16; i++) {
            // Each of the first 16 table bytes is used as an index: an entry of 37 at position 2
            // sets indexByNote[37] to 2, and a later duplicate note overwrites the earlier
            // position.
            this.indexByNote[this.drumTable[i]] = (byte) i;
        }

    }

    public final String getTitle() {
        return super.title;
    }

    public final void drawGrid(Graphics g) {
        for (int y = super.gridTop; y < super.gridTop + super.gridHeight; y += super.rowHeight) {
            g.fillRect(4, y, super.gridWidth - 5, 1);
        }
    }

    public final byte toRelative(int note) {
        return (byte) (note - super.firstNote);
    }

    public final int getCursorPosition() {
        // firstNote 35 and cursorRow 2 give note 37.
        return (byte) (super.firstNote + super.cursorRow);
    }
}
