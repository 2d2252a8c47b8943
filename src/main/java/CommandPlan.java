public final class CommandPlan {
	public SortedEntryList forward = null;
	private SortedEntryList backward = null;
	private Step current;
	private int length = 0;
	private int offset;
	private int scale;
	private byte[] actions = new byte[3];
	private Song host;
	private byte layer;
	private boolean dirtyA;
	private boolean dirtyB;

	/**
	 * The lists are created up front so that addForward and addBackward work before any begin
	 * call.
	 */
	public CommandPlan(Song track) {
		this.host = track;
		initLists();
	}

	/**
	 * Recording a new action arms commitA and disarms commitB, so the next commitA replays the
	 * plan.
	 */
	public final void push(byte command) {
		this.actions[(this.length++)] = command;
		this.dirtyA = true;
		this.dirtyB = false;
	}

	private void reset() {
		this.forward = null;
		this.backward = null;
		this.length = 0;
	}

	public final void initLists() {
		this.actions[0] = 0;
		this.length = 0;
		this.forward = new SortedEntryList();
		this.backward = new SortedEntryList();
	}

	/**
	 * This drops both lists and any earlier actions, then records a code 5, which a flush turns
	 * into a removal.
	 */
	public final void beginForward(Step noteStart) {
		this.layer = noteStart.channel;
		reset();
		push((byte) 4);
		current = noteStart;
	}

	/**
	 * This records a code 4, which a flush turns into a re-insert of the note start and end.
	 */
	public final void beginBackward(Step noteEnd) {
		this.layer = noteEnd.channel;
		reset();
		push((byte) 5);
		current = noteEnd;
	}

	public final void addForward(int tick, byte channel, byte pitch, byte velocity, int length) {
		this.backward.insert(new Step(tick, channel, pitch, velocity, length));
	}

	public final void addBackward(int tick, byte channel, byte pitch, byte velocity, int length) {
		this.forward.insert(new Step(tick, channel, pitch, velocity, length));
	}

	public final void setPosition(int tick, int trackIndex, byte verticalOffset) {
		this.layer = verticalOffset;
		this.offset = tick;
		this.scale = trackIndex;
	}

	/**
	 * Actions replay from last to first. Codes 5 and 4 add or remove the current step plus, when
	 * length is nonzero, its end event at tick + length with velocity 0. Code 3 shifts by offset
	 * and -scale. Codes 2 and 1 remove or insert every entry of a list, taking the layer from that
	 * list's last entry.
	 */
	private void flush() {
		for (int i = this.length - 1; i >= 0; i--) {
			SortedEntryList nl;
			Step t;
			switch (this.actions[i]) {
				case 5:
					host.getTrack(layer).insert(new Step(current.tick, ((Step) current).channel, current.pitch, current.velocity, current.length));
					if (current.length != 0) {
						host.getTrack(layer).insert(new Step(current.tick + current.length, ((Step) current).channel, current.pitch, (byte) 0, current.length));
					}
					break;
				case 4:
					host.getTrack(layer).removeMatching(current.tick, ((Step) current).channel, current.pitch, current.velocity);
					if (current.length != 0) {
						host.getTrack(layer).removeMatching(current.tick + current.length, ((Step) current).channel, current.pitch, (byte) 0);
					}
					break;
				case 3:
					TrackEditor.shiftEvents(host.getTrack(layer), this.offset, -this.scale, null);
					break;
				case 2:
					if ((t = this.backward.last()) != null) {
						this.layer = t.channel;
					}
					nl = this.host.getTrack(this.layer);
					for (t = this.backward.last(); t != null; t = t.next) {
						nl.removeMatching(t.tick, t.channel, t.pitch, t.velocity);
						if (t.length != 0) {
							nl.removeMatching(t.tick + t.length, t.channel, t.pitch, (byte) 0);
						}
					}
					break;
				case 1:
					if ((t = this.forward.last()) != null) {
						this.layer = t.channel;
					}
					nl = this.host.getTrack(this.layer);
					for (t = this.forward.last(); t != null; t = t.next) {
						nl.insert(new Step(t.tick, t.channel, t.pitch, t.velocity, t.length));
						if (t.length != 0) {
							nl.insert(new Step(t.tick + t.length, t.channel, t.pitch, (byte) 0, t.length));
						}
					}
			}
		}
		// After replay the plan is turned into its own inverse, so the next flush undoes this one.
		invertActions();
		// Swapping the flags makes the other commit the live one. commitA and commitB then
		// alternate as apply and revert.
		this.dirtyA = (!this.dirtyA);
		this.dirtyB = (!this.dirtyB);
	}

	/**
	 * The order is reversed and each code is swapped for its opposite: 1 with 2, and 4 with 5.
	 * Code 3 stays but the sign of scale flips, so the shift runs back the same distance.
	 */
	private void invertActions() {
		byte[] newActions = new byte[3];
		SortedEntryList newBackward = this.backward;
		SortedEntryList newForward = this.forward;
		for (int i = 0; i < this.length; i++) {
			switch (this.actions[(this.length - 1 - i)]) {
				case 1:
					newActions[i] = 2;
					newBackward = this.forward;
					break;
				case 2:
					newActions[i] = 1;
					newForward = this.backward;
					break;
				case 3:
					newActions[i] = 3;
					this.scale = (-this.scale);
					break;
				case 5:
					newActions[i] = 4;
					break;
				case 4:
					newActions[i] = 5;
			}
		}
		this.backward = newBackward;
		this.forward = newForward;
		this.actions = newActions;
	}

	public final void commitA() {
		if (this.dirtyA) {
			flush();
		}
	}

	public final void commitB() {
		if (this.dirtyB) {
			flush();
		}
	}
}
