/**
 * Holds a composition in memory: an event list per MIDI channel, a program for each channel (-127
 * unused, -1 percussion), volumes, solo flags, resolution and time signature. Note edits go into
 * the channel lists, and addNote and insertNote also record the change in commandPlan. Tempo and
 * time signature are kept as meta events in channel 0's list. Position helpers turn a percentage
 * of the song length into the static Settings.scrollStep that the editors scroll by, and back.
 */
public final class Song {
	public String name;
	private SortedEntryList[] channels;
	/**
	 * Result of the last removeRange in insertNote: -2 means nothing is recorded, -1 gives length
	 * 0.
	 */
	private int removedTick;
	private int resolution;
	private int[] instrumentMap;
	private byte[] volumes;
	private boolean[] solos;
	public boolean anySolo;
	public int numerator = 4;
	public int denominatorPower = 2;
	/**
	 * Inserted by the first setTimeSignature call, then edited in place.
	 */
	private MetaEvent timeSignatureMessage = null;
	public CommandPlan commandPlan;

	private Song(String name) {
		this.name = name;
		this.channels = new SortedEntryList[16];

		byte channel;
		for(channel = 0; channel < 16; ++channel) {
			this.channels[channel] = new SortedEntryList();
		}

		this.instrumentMap = new int[16];
		this.volumes = new byte[16];
		this.solos = new boolean[16];

		// -127 marks an unused channel
		for(channel = 0; channel < 16; ++channel) {
			this.instrumentMap[channel] = -127;
			this.volumes[channel] = 32;
			this.solos[channel] = false;
		}

		// Percussion counts as present from the start, so adding drums on a new song finds channel
		// 9 taken.
		this.instrumentMap[9] = -1;
		this.anySolo = false;
		// Also sets the global tick size to 240/8 = 30.
		this.setResolution(240);
		this.commandPlan = new CommandPlan(this);
	}

	public Song() {
		this("новый");
	}

	public final void clearChannels() {
		// After this, every method that reaches the channel lists throws NullPointerException.
		this.channels = null;
	}

	public final String[] getInstrumentNames() {
		String[] allNames = Constants.instrumentNames;
		byte count = 0;

		int channel;
		for(channel = 0; channel < 16; ++channel) {
			if(this.instrumentMap[channel] != -127) {
				++count;
			}
		}

		String[] names = new String[count];
		count = 0;

		for(channel = 0; channel < 16; ++channel) {
			if(this.instrumentMap[channel] != -127) {
				// Offset +1 so program -1 (percussion) maps to name index 0.
				names[count++] = allNames[this.instrumentMap[channel] + 1];
			}
		}

		return names;
	}

	public final byte allocateChannel(int instrument) {
		byte channel;
		if(instrument == -1) {
			if(this.instrumentMap[9] != -127) {
				return -1;
			}

			this.instrumentMap[9] = instrument;
			channel = 9;
		} else {
			// first free channel, skipping the percussion channel 9
			for(channel = 0; channel < 16 && this.instrumentMap[channel] != -127 || channel == 9; ++channel) {
				;
			}

			if(channel >= 16) {
				return -1;
			}

			this.instrumentMap[channel] = instrument;
		}

		return channel;
	}

	public final void setProgram(int channel, int instrument) {
		// Ignores the -1 a form gives when nothing is selected.
		if(channel >= 0) {
			this.instrumentMap[channel] = instrument;
		}

	}

	public final int[] getInstrumentMap() {
		// Returns a copy, so callers cannot change the map.
		int[] copy = new int[this.instrumentMap.length];

		for(int i = 0; i < this.instrumentMap.length; ++i) {
			copy[i] = this.instrumentMap[i];
		}

		return copy;
	}

	public final int getProgram(int channel) {
		return this.instrumentMap[channel];
	}

	public final void setVolume(int channel, byte volume) {
		this.volumes[channel] = volume;
	}

	public final byte[] getVolumes() {
		byte[] copy = new byte[this.volumes.length];

		for(int i = 0; i < this.volumes.length; ++i) {
			copy[i] = this.volumes[i];
		}

		return copy;
	}

	public final boolean[] getSolos() {
		boolean[] copy = new boolean[this.solos.length];
		System.arraycopy(this.solos, 0, copy, 0, this.solos.length);
		return copy;
	}

	public final void setSolo(int channel, boolean value) {
		this.solos[channel] = value;
	}

	/**
	 * Solo mode is on while any flag in solos is set. isTrackEnabled then passes only the flagged
	 * channels.
	 */
	public final void updateSolo() {
		boolean found = false;

		for(int i = 0; i < this.instrumentMap.length; ++i) {
			if(this.solos[i]) {
				found = true;
			}
		}

		this.anySolo = found;
	}

	public final boolean isTrackEnabled(int channel) {
		return !this.anySolo || this.solos[channel];
	}

	public final void addNote(int tick, byte channel, byte pitch, byte velocity, int length, boolean record) {
		this.channels[channel].insert(new Step(tick, channel, pitch, velocity, length));
		if(record) {
			this.commandPlan.beginAdded(new Step(tick, channel, pitch, velocity, length));
		}

	}

	public final void updateNoteLength(int tick, byte channel, byte pitch) {
		Step step;
		if((step = this.channels[channel].find(channel, pitch)) != null) {
			// Example: an open note starting at tick 480 ended at tick 720 gets length 240; a
			// velocity-0 step with that length is added at 720. Without a match the added step has
			// length 0.
			step.length = tick - step.tick;
			this.channels[channel].insert(new Step(tick, channel, pitch, (byte)0, step.length));
		} else {
			this.channels[channel].insert(new Step(tick, channel, pitch, (byte)0, 0));
		}

	}

	public final void addNoteAt(int tick, byte channel, byte pitch, int length) {
		this.channels[channel].insert(new Step(tick, channel, pitch, (byte)0, length));
	}

	public final void insertNote(int tick, byte channel, byte pitch, byte velocity) {
		// Clears one step's worth of ticks for this pitch.
		this.removedTick = this.channels[channel].removeRange(tick, tick + Constants.stepTicks - 1, channel, pitch, velocity, null);
		if(this.removedTick == -2) {
			return;
		}

		int length = this.removedTick == -1? 0:this.removedTick - tick;
		this.commandPlan.beginRemoved(new Step(tick, channel, pitch, velocity, length));
	}

	public final void deleteNotes(int from, int to, byte channel, byte pitch, byte velocity) {
		// channel -1 means all channels
		if(channel == -1) {
			for(int index = 0; index < 16; ++index) {
				this.channels[index].removeRange(from, to, channel, pitch, velocity, null);
			}

		} else {
			this.channels[channel].removeRange(from, to, channel, pitch, velocity, null);
		}
	}

	public final Step getEvent(int tick, int channel) {
		return this.channels[channel].seek(tick);
	}

	public final MetaEvent setTempo(int tick, int value) {
		// FF 51 03 is the MIDI set-tempo meta event; the last three bytes are overwritten below.
		byte[] data = new byte[]{-1, 81, 3, 3, 4, 5};

		// low three bytes of the value, big-endian
		for(int i = 5; i >= 3; --i) {
			// Example: 500000 microseconds per quarter (120 bpm) is 0x07A120, stored as 07, A1,
			// 20.
			data[i] = (byte)(value & 255);
			value >>= 8;
		}

		MetaEvent event = new MetaEvent(tick, data);
		this.channels[0].insert(event);
		return event;
	}

	public final void removeTempo(Step node) {
		this.channels[0].removeNode(node);
	}

	public static int bpmToTempo(int bpm) {
		// 120 bpm gives 500000 microseconds per quarter note; the same formula converts both ways,
		// and zero input throws ArithmeticException.
		return 60000000 / bpm;
	}

	public static int tempoToBpm(int tempo) {
		return 60000000 / tempo;
	}

	public final void setResolution(int value) {
		this.resolution = value;
		Constants.setTickSize(this.getTickSize());
	}

	public final short getResolution() {
		// The cast truncates values above 32767.
		return (short)this.resolution;
	}

	private int getTickSize() {
		return this.resolution / 8;
	}

	public final SortedEntryList getTrack(int channel) {
		return this.channels[channel];
	}

	public final void setPositionPercent(int percent, byte channel) {
		int tick = 0;
		if(percent != 0) {
			// Example: last tick 4800 at 50% aims at tick 2400, then moves to the event getEvent
			// returns there. Percent 0 keeps tick 0 and leaves cursorOffset untouched.
			Step event = this.getEvent(tick = this.getLastTick() * percent / 100, channel);
			// A channel with no events yet keeps that tick itself.
			if(event != null) tick = event.tick;
			Settings.cursorOffset = 0;
		}

		Settings.scrollStep = (short)(tick / Constants.stepTicks);
	}

	public final int getPositionPercent() {
		int length;
		// An empty song has length 0, so the raw product is returned instead of dividing.
		return (length = this.getLastTick()) > 0? Settings.scrollStep * Constants.stepTicks * 100 / length:(Settings.scrollStep * Constants.stepTicks * 100);
	}

	private int getLastTick() {
		int last = 0;

		for(byte channel = 0; channel < 16; ++channel) {
			Step step;
			int end;
			// Each channel's end is the tick plus length of the event getEvent returns for
			// Integer.MAX_VALUE; the largest end over all 16 channels is the song length.
			if((step = this.getEvent(Integer.MAX_VALUE, channel)) != null && (end = step.tick + step.length) > last) {
				last = end;
			}
		}

		return last;
	}

	public final void setTimeSignature(int numerator, int denominatorPower) {
		this.numerator = numerator;
		this.denominatorPower = denominatorPower;
		byte[] data;
		MetaEvent event;
		if(this.timeSignatureMessage == null) {
			// FF 58 04 is the MIDI time-signature meta event; 24 and 8 are its clocks-per-click
			// and 32nds-per-quarter bytes, and bytes 3 and 4 take the numerator and the
			// denominator's exponent.
			data = new byte[]{-1, 88, 4, 4, 2, 24, 8};
			data[3] = (byte)numerator;
			data[4] = (byte)denominatorPower;
			event = new MetaEvent(0, data);
			this.channels[0].insert(event);
			this.timeSignatureMessage = event;
		} else {
			this.timeSignatureMessage.data[3] = (byte)numerator;
			this.timeSignatureMessage.data[4] = (byte)denominatorPower;
		}

	}
}
