/*
 * Shows notes as bars on a pitch-by-time grid and adds a note at the cursor, relying on Settings
 * for cursor position, scaling and the sequencer.
 */
import javax.microedition.lcdui.Graphics;

public final class Marker extends Settings {
	public Marker(AppMidlet display, Song song, int targetIndex) {
		super(display, song, targetIndex);
		super.maxNote = 127;
		super.firstNote = 60;
		super.headerHeight = 11;
	}

	public final void setChannel(int channel) {
		this.channel = channel;
	}

	public final boolean update() {
		// Only when the inherited update returns false does it add a note at the cursor and a
		// second event span ticks later; it always returns true.
		if(!super.update()){
			int scaledLength = span();
			byte column_id = (byte) this.getSlot();
			int now = this.getCursorTick();
			super.sequencer.addNote(now, (byte) this.channel, column_id, super.getVolume(), scaledLength, true);
			super.sequencer.addNoteAt(now + scaledLength, (byte) this.channel, column_id, scaledLength);
		}
		return true;
	}

	public final String getTitle() {
		return super.title;
	}

	public final void paint(Graphics g, Step freezeEvent, int tickOffset, int noteOffset) {
		int startTick = this.tickToX(freezeEvent.tick + tickOffset);
		byte note = this.rowOf(freezeEvent.pitch + noteOffset);
		int length = freezeEvent.length * this.scaleX / Constants.stepTicks;
		// A zero-length step would vanish, so it gets a two-pixel width.
		if (length == 0) {
			length = 2;
		}
		if ((startTick + length >= 0) && (startTick < this.gridWidth)) {
			if ((note >= 0) && (note < this.visibleRows)) {
				g.fillRect(startTick + 1, note * this.rowHeight + 1, length - 1, this.rowHeight - 1);
			} else {
				// Rows outside the view get a two-pixel mark on the row just above or just below
				// the grid.
				g.fillRect(startTick + 1, (note < 0 ? -1 : this.visibleRows) * this.rowHeight + 1, 2, this.rowHeight - 1);
			}
		}
	}

	public final byte rowOf(int key) {
		return (byte) (TOP_KEY - key - this.firstNote);
	}

	public final int getSlot() {
		return (byte) getCursorPosition();
	}
}
