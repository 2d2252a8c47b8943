public final class CommandPlan {
	public SortedEntryList removed = null;
	private SortedEntryList added = null;
	private Step current;
	private int length = 0;
	private int shiftFrom;
	private int distance;
	private byte[] actions = new byte[3];
	private Song host;
	private byte channel;
	private boolean undoable;
	private boolean redoable;

	/**
	 * The lists are created up front so that recordAdded and recordRemoved work before any begin
	 * call.
	 */
	public CommandPlan(Song track) {
		this.host = track;
		initLists();
	}

	/**
	 * Recording a new action arms undo and disarms redo, so the next undo replays the
	 * plan.
	 */
	public final void push(byte command) {
		this.actions[(this.length++)] = command;
		this.undoable = true;
		this.redoable = false;
	}

	private void reset() {
		this.removed = null;
		this.added = null;
		this.length = 0;
	}

	public final void initLists() {
		this.actions[0] = 0;
		this.length = 0;
		this.removed = new SortedEntryList();
		this.added = new SortedEntryList();
	}

	/**
	 * This drops both lists and any earlier actions, then records a code 4, which a flush turns
	 * into a removal.
	 */
	public final void beginAdded(Step noteStart) {
		this.channel = noteStart.channel;
		reset();
		push((byte) 4);
		current = noteStart;
	}

	/**
	 * This records a code 5, which a flush turns into a re-insert of the note start and end.
	 */
	public final void beginRemoved(Step noteEnd) {
		this.channel = noteEnd.channel;
		reset();
		push((byte) 5);
		current = noteEnd;
	}

	public final void recordAdded(int tick, byte channel, byte pitch, byte velocity, int length) {
		this.added.insert(new Step(tick, channel, pitch, velocity, length));
	}

	public final void recordRemoved(int tick, byte channel, byte pitch, byte velocity, int length) {
		this.removed.insert(new Step(tick, channel, pitch, velocity, length));
	}

	public final void setShift(int tick, int distance, byte channel) {
		this.channel = channel;
		this.shiftFrom = tick;
		this.distance = distance;
	}

	/**
	 * Actions replay from last to first. Codes 5 and 4 add or remove the current step plus, when
	 * length is nonzero, its end event at tick + length with velocity 0. Code 3 shifts from shiftFrom
	 * by -distance. Codes 2 and 1 remove or insert every entry of a list, taking the channel from that
	 * list's first entry.
	 */
	private void flush() {
		for (int i = this.length - 1; i >= 0; i--) {
			SortedEntryList nl;
			Step t;
			switch (this.actions[i]) {
				case 5:
					host.getTrack(channel).insert(new Step(current.tick, current.channel, current.pitch, current.velocity, current.length));
					if (current.length != 0) {
						host.getTrack(channel).insert(new Step(current.tick + current.length, current.channel, current.pitch, (byte) 0, current.length));
					}
					break;
				case 4:
					host.getTrack(channel).removeMatching(current.tick, current.channel, current.pitch, current.velocity);
					if (current.length != 0) {
						host.getTrack(channel).removeMatching(current.tick + current.length, current.channel, current.pitch, (byte) 0);
					}
					break;
				case 3:
					TrackEditor.shiftEvents(host.getTrack(channel), this.shiftFrom, -this.distance, null);
					break;
				case 2:
					if ((t = this.added.first()) != null) {
						this.channel = t.channel;
					}
					nl = this.host.getTrack(this.channel);
					for (t = this.added.first(); t != null; t = t.next) {
						nl.removeMatching(t.tick, t.channel, t.pitch, t.velocity);
						if (t.length != 0) {
							nl.removeMatching(t.tick + t.length, t.channel, t.pitch, (byte) 0);
						}
					}
					break;
				case 1:
					if ((t = this.removed.first()) != null) {
						this.channel = t.channel;
					}
					nl = this.host.getTrack(this.channel);
					for (t = this.removed.first(); t != null; t = t.next) {
						nl.insert(new Step(t.tick, t.channel, t.pitch, t.velocity, t.length));
						if (t.length != 0) {
							nl.insert(new Step(t.tick + t.length, t.channel, t.pitch, (byte) 0, t.length));
						}
					}
			}
		}
		// After replay the plan is turned into its own inverse, so the next flush undoes this one.
		invertActions();
		// Swapping the flags makes the other of undo and redo the live one. They then
		// alternate as apply and revert.
		this.undoable = (!this.undoable);
		this.redoable = (!this.redoable);
	}

	/**
	 * The order is reversed and each code is swapped for its opposite: 1 with 2, and 4 with 5.
	 * Code 3 stays but the sign of scale flips, so the shift runs back the same distance.
	 */
	private void invertActions() {
		byte[] newActions = new byte[3];
		SortedEntryList newAdded = this.added;
		SortedEntryList newRemoved = this.removed;
		for (int i = 0; i < this.length; i++) {
			switch (this.actions[(this.length - 1 - i)]) {
				case 1:
					newActions[i] = 2;
					newAdded = this.removed;
					break;
				case 2:
					newActions[i] = 1;
					newRemoved = this.added;
					break;
				case 3:
					newActions[i] = 3;
					this.distance = (-this.distance);
					break;
				case 5:
					newActions[i] = 4;
					break;
				case 4:
					newActions[i] = 5;
			}
		}
		this.added = newAdded;
		this.removed = newRemoved;
		this.actions = newActions;
	}

	public final void undo() {
		if (this.undoable) {
			flush();
		}
	}

	public final void redo() {
		if (this.redoable) {
			flush();
		}
	}
}
