import java.io.IOException;

public final class MidiFileWriter {
	private String fileName;
	public String outputPath;
	private static StorageConnection storage = null;
	private int writtenEvents = 0;
	private int totalSize = 1;
	private int maxTick = 0;
	private boolean cancelled;

	/**
	 * Fixed chunk tags and the end-of-track meta event copied byte by byte into the output. The
	 * note template is a complete one-track file whose byte offsets are patched in saveNoteSample.
	 */
	private static int[]
			MThd = {
					'M', 'T', 'h', 'd' },
			MTrk = {
					'M', 'T', 'r', 'k' },
			trackEnd = {
					0, 0xFF, 0x2F, 0 },
			note = {
					'M','T','h', 'd',			//header, length 6
					0, 0, 0, 6,
					0, 0,				//type 0
					0, 1,				//tracks 1
					0, 96,				//ticks per beat

					'M','T','r', 'k',			//track, length 38
					0, 0, 0, 38,

					0, (byte)255, 88, 4, 4, 2, 24, 8, //time signature 4/4

					0, (byte)255, 81, 3, 0x21, (byte)0xF2, (byte)0xF3, //tempo

					0, (byte)0xC0, 0x1A,		//program change
					0, (byte)0x90, 0x2E, 0x1, 8,//note on, note 46, velocity 1, next delta
					-103, 0x2E, 127, 127, //drum channel note on, note 46, velocity 127, next delta
					144, 0x2E, 1, 0x10,	//note on, note 46, velocity 1, next delta
					144, 0x2E, 1,	//note on, note 46, velocity 1
					0x00, (byte)255, 0x2F, 0// end
			};
	/**
	 * Shared output buffer for every save. It starts at 15000 bytes, is only grown by growBuffer
	 * and is never shrunk, so each call overwrites it from offset 0.
	 */
	private static byte[] buffer = new byte[15000];
	private static byte[] scratch = new byte[16];
	private static int len;

	public MidiFileWriter(MidiPlayer parent, StorageConnection storage) {
		this.storage = storage;
	}

	/**
	 * Doubles the buffer while it is at most 32000 bytes and adds 32000 after that, for example
	 * 15000 to 30000 to 60000 to 92000. Returns false when the allocation throws, so the caller
	 * can stop appending events instead of failing.
	 */
	private static boolean growBuffer() {
		int len = buffer.length;
		if (len > 32000) {
			len += 32000;
		} else {
			len *= 2;
		}
		try {
			byte[] bArr = new byte[len];
			System.arraycopy(buffer, 0, bArr, 0, buffer.length);
			buffer = bArr;
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Installs a new static storage and returns the old one. This affects every writer instance,
	 * because the constructor also writes the same static field.
	 */
	public static StorageConnection swapStorage(StorageConnection storage) {
		StorageConnection temp = MidiFileWriter.storage;
		MidiFileWriter.storage = storage;
		return temp;
	}

	public final String save(Song sequence, int startTick, boolean brief) throws Exception {
		return save(sequence, startTick, brief, "out.mid", -1, -1);
	}

	public final String save(Song sequence, int startTick, boolean brief, String fileName) throws Exception {
		return save(sequence, startTick, brief, fileName, -1, -1);
	}

	/**
	 * Builds the whole file in memory and only then writes it to storage. A solo value of -1
	 * writes every non-empty channel; any other value writes just that channel. The events are
	 * written from startTick on.
	 */
	public final String save(Song sequence, int startTick, boolean brief, String fileName, int solo, int instrument) throws Exception {
		System.gc();
		this.fileName = fileName;

		//write header
		int bufferPos = 0, trackStart, i;
		for (i = 0; i < MThd.length; i++) {
			buffer[bufferPos++] = (byte) MThd[i];
		}
		//write header's length
		buffer[bufferPos++] = 0;
		buffer[bufferPos++] = 0;
		buffer[bufferPos++] = 0;
		buffer[bufferPos++] = 6;
		//write format
		buffer[bufferPos++] = 0;
		buffer[bufferPos++] = 1;

		//write number of tracks
		int trackCount = 0, track = 0;
		// Starting both counters at 1 keeps getProgress from dividing by zero and makes it report
		// about 100% for a song with no events.
		totalSize = 1;
		writtenEvents = 1;
		if (solo == -1) {
			for (i = 0; i < 16; i++) {
				SortedEntryList trackEvents = sequence.getTrack(i);
				totalSize += trackEvents.size;
				if (trackEvents.size > 0 && (!brief || sequence.isTrackEnabled(i))) {
					trackCount++;
					track = i;
				}
			}
		} else {
			SortedEntryList trackEvents = sequence.getTrack(solo);
			totalSize += trackEvents.size;
			if (trackEvents.size > 0 && (!brief || sequence.isTrackEnabled(solo))) {
				trackCount++;
				track = 0;
			}
		}
		buffer[bufferPos++] = 0;
		// Only the low byte of the track count is written, which is enough for at most 16
		// channels.
		buffer[bufferPos++] = (byte) trackCount;

		//write division
		int division = sequence.getResolution();
		// The division is split into its high and low bytes, for example 96 gives 0 and 96, and
		// 480 gives 1 and 224.
		buffer[bufferPos++] = (byte) (division / 256);
		buffer[bufferPos++] = (byte) (division % 256);

		//write tracks
		cancelled = false;
		maxTick = 0;
		boolean flag = false;
		if (solo == -1) {
			for (int channel = 0; channel < 16; channel++) {
				SortedEntryList trackEvents;
				if ((trackEvents = sequence.getTrack(channel)).size > 0 && (!brief || sequence.isTrackEnabled(channel))) {
					// Once the last chosen channel is reached the flag stays true, so only that
					// final track gets the closing drum note.
					if (channel == track) {
						flag = true;
					}
					trackStart = writeTrack(sequence, channel, startTick, bufferPos, brief, flag, instrument);
					bufferPos += trackStart;
				}
			}
		} else {
			SortedEntryList trackEvents;
			if ((trackEvents = sequence.getTrack(solo)).size > 0 && (!brief || sequence.isTrackEnabled(solo))) {
				trackStart = writeTrack(sequence, solo, startTick, bufferPos, brief, true, instrument);
				bufferPos += trackStart;
			}
		}

		try {
			try {
				// Any existing file is removed first, and failures while deleting are ignored so
				// that the new file can still be opened.
				if (storage.fileSize(this.fileName) >= 0) {
					storage.delete(this.fileName);
				}
			} catch (Exception e) {}
			storage.openFile(this.fileName, true);
			outputPath = storage.getPath();
			storage.write(buffer, 0, bufferPos);
			storage.close();
			return storage.getSaveMessage();
		} catch (IOException e) {
			throw new Exception("Не записано " + fileName);
		} finally {
			// Forces the progress to 100% whether the write succeeded or failed.
			writtenEvents = totalSize;
		}
	}

	/**
	 * Writes one MTrk chunk starting at bufferPos and returns the number of bytes it used. The
	 * 4-byte length is left blank at first and filled in after the track data is complete.
	 */
	private int writeTrack(Song sequence, int channel, int startTick, int bufferPos, boolean brief, boolean lastTrack, int switchInstrument) throws Exception {
		int track, trackTicks, trackLength, i, j, k;
		byte[] data;
		MetaEvent metaEvent = null;
		//write track header
		int trackStart = bufferPos;

		//write track command
		for (i = 0; i < MTrk.length; i++) {
			buffer[bufferPos++] = (byte) MTrk[i];
		}
		//length position
		int lengthOffset = bufferPos;
		bufferPos += 4;
		int dataStart = bufferPos;

		//write track data
		if (switchInstrument == -1) {
			switchInstrument = sequence.getProgram(channel);
		}
		// A program of -127 or -1 means no program change event is written.
		if (switchInstrument != -127 && switchInstrument != -1) {
			buffer[bufferPos++] = 0;
			int command = 0xc0 | (0xf & channel);
			buffer[bufferPos++] = (byte) command;
			buffer[bufferPos++] = (byte) switchInstrument;
		}
		byte[] noteTable = sequence.getVolumes();
		int lastTick = startTick;

		if (brief) {
			//quiet two-quarter note at the start of the track
			track = 2 * Constants.quarterTicks;
			data = encodeVarLength(0); //delta
			for (i = data.length - 1; i >= 0; i--) {
				buffer[bufferPos++] = data[i];
			}
			buffer[bufferPos++] = (byte) (0x90 | channel);
			buffer[bufferPos++] = (byte)46;			//note
			buffer[bufferPos++] = (byte)1;	//velocity
			data = encodeVarLength(track); //delta
			for (i = data.length - 1; i >= 0; i--) {
				buffer[bufferPos++] = data[i];
			}
			buffer[bufferPos++] = (byte) (0x80 | channel);
			buffer[bufferPos++] = (byte)46;			//note
			buffer[bufferPos++] = (byte)0;	//velocity
		}

		// Walks backwards through previous to find the closest tempo meta event before the start
		// tick. That event is written with delta 0 so the track begins at the right tempo; one at
		// the start tick is written with the track's events.
		Step step = sequence.getEvent(startTick, channel);

		//write tempo
		while (step != null) {
			if(step instanceof MetaEvent){
			metaEvent = (MetaEvent) step;
			if (metaEvent.data[0] == -1 && metaEvent.data[1] == 0x51 && step.tick < startTick) {
				buffer[bufferPos++] = 0;
				for (j = 0; j < metaEvent.data.length; j++) {
					buffer[bufferPos++] = metaEvent.data[j];
				}
				break;
			}}
			step = step.previous;
		}

		//write track notes
		step = sequence.getEvent(startTick, channel);

		while (step != null) {
			if (cancelled) {
				throw new Exception("Отмена");
			}

			// Keeps at least 400 bytes free before each event. If the buffer cannot grow, the
			// track is cut short but still gets a valid end marker.
			if (bufferPos < buffer.length - 400) {
			} else {
				if (!growBuffer()) {
					break;
				}
			}

			//remember the latest tick
			if (step.tick > maxTick) {
				maxTick = step.tick;
			}

			//calculate note's delta
			data = encodeVarLength(step.tick - lastTick); //delta
			if (data.length == 0) {
				throw new Exception("len=="+data.length);
			}

			for (i = data.length - 1; i >= 0; i--) {
				buffer[bufferPos++] = data[i];
			}
			if (step instanceof MetaEvent) {
				metaEvent = (MetaEvent) step;
								for (j = 0; j < metaEvent.data.length; j++) {
									buffer[bufferPos++] = metaEvent.data[j];
								}
			} else {
				// Note events get status 0x90 when the velocity is nonzero and 0x80 when it is zero,
				// ORed with the step's channel.
				buffer[bufferPos++] = (byte) (step.channel | (step.velocity == 0 ? 0x80 : 0x90)); //note off / note on
				buffer[bufferPos++] = step.pitch;
				if ((step.velocity & 0x80) != 0) {
					step.velocity = 127;
				}
				// The note-table entry shifts the value by 4 for each step away from 32, and the
				// result is clamped to 0..127. For example, velocity 100 with an entry of 30 gives
				// 92.
				k = step.velocity+4*(noteTable[step.channel]-32);
				buffer[bufferPos++] = (byte) ((k > 127 ? 127 : (k < 0 ? 0 : k)));
			}

			lastTick = step.tick;

			writtenEvents++;
			Thread.yield();

			step = step.next;
		}
		if(brief && lastTrack){
			//closing note on the drum channel
			trackTicks = maxTick;
			// Places the closing drum note two quarters after the latest tick seen in any written
			// track, measured from this track's last event.
			trackLength = (Constants.quarterTicks * 2 + trackTicks) - lastTick;
			data = encodeVarLength(trackLength); //delta
			for (i = data.length - 1; i >= 0; i--) {
				buffer[bufferPos++] = data[i];
			}
			buffer[bufferPos++] = (byte) 0x99;	//-103
			buffer[bufferPos++] = 46;					//note
			buffer[bufferPos++] = 1;		//velocity
		}
		//write end of track
		for (i = 0; i < trackEnd.length; i++) {
			buffer[bufferPos++] = (byte) trackEnd[i];
		}

		//write track length
		writeBigEndian(buffer, lengthOffset, bufferPos - dataStart, 4);

		return bufferPos - trackStart;
	}

	/**
	 * Stores the lowest length bytes of value in big-endian order starting at offset. For example,
	 * 300 with a length of 4 gives 00 00 01 2C.
	 */
	private static int writeBigEndian(byte[] data, int offset, int value, int length) {
		for (int i = offset + length - 1; i >= offset; i--) {
			data[i] = (byte) value;
			value >>= 8;
		}
		return length;
	}

	/**
	 * Returns the variable-length bytes least-significant group first, so callers copy them in
	 * reverse. The continuation bit is preset on every group except the least significant one.
	 * Values above 2^28-1 return an empty array, and values below 0 are encoded as 0. For example,
	 * 200 gives {0x48, 0x81}, which is written as 81 48.
	 */
	private static byte[] encodeVarLength(int value) {
		if (value < 0) {
			value = 0;
		}

		byte[] splitRegister = new byte[]{0, (byte) 0x80, (byte) 0x80, (byte) 0x80};
		int length = 0;
		int counter;
		for (counter = 0; counter < 4; ++counter) {
			splitRegister[counter] = (byte) (splitRegister[counter] | value & 127);
			value >>= 7;
			if (value == 0) {
				length = counter + 1;
				break;
			}
		}

		byte[] delta = new byte[length];

		for (counter = 0; counter < delta.length; ++counter) {
			delta[counter] = splitRegister[counter];
		}

		return delta;
	}

	/**
	 * Загрузка  документа
	 */
	public final Song load(String name) throws Exception {
		int section = 0;
		System.gc();
		Song loadedSequence = new Song();

		int tracks, id, eventDelta, trackCounter, format, length, status, value, runningStatus;
		try {
			//begin reading file
			if (storage.fileSize(name) < 0) {
				throw new IOException("Файл не найден");
			}
			int fileConnection = storage.openFile(name,false);
			// The file size from getSize is used as the progress total, and each read adds the
			// number of bytes it consumed.
			totalSize = storage.getSize();
			writtenEvents = 0;
			cancelled = false;

			//read header
			if (readBigEndian(fileConnection, 4) != (('M' << 24) | ('T' << 16) | ('h' << 8) | 'd')) {
				throw new IOException("Файл не читается");
			}
			//read length
			if ((length = readBigEndian(fileConnection, 4)) != 6) {
				throw new IOException("len MThd=" + length);
			}
			//read format
			if ((format = readBigEndian(fileConnection, 2)) > 1) {
				throw new IOException("Format=" + format + "\nЭтот формат не поддерживается");
			}
			//read track count
			tracks = readBigEndian(fileConnection, 2);
			if (format == 0 && tracks != 1) {
				throw new IOException("ntrk=" + tracks);
			}
			//read division
			loadedSequence.setResolution(readBigEndian(fileConnection, 2));
			//read tracks

			for (int trackIndex = 0; trackIndex < tracks; trackIndex++) {
				if (readBigEndian(fileConnection, 4) != (('M' << 24) | ('T' << 16) | ('r' << 8) | 'k')) {
					throw new IOException("Трек не найден");
				}

				//read length
				readBigEndian(fileConnection, 4);
				//read events data
				eventDelta = 0;
				trackCounter = 1;
				runningStatus = 0;
				while (trackCounter != 0) {
					if (cancelled) {
						throw new Exception("Отмена");
					}

					// Runs a garbage collection every 3000 events (a multiple of both 150 and 1000) to
					// keep the heap low on small devices.
					if (++section % 150 == 0) {
						if (section % 1000 == 0) {
							System.gc();
						}
					}
					//read event's delta
					eventDelta += readVarLength(fileConnection); //delta

					//read event's command, a data byte means running status
					status = readBigEndian(fileConnection, 1);
					// A data byte in the status position reuses the previous status and counts as
					// the first data byte. It is only valid once a status byte has been seen.
					if ((status & 0x80) == 0) {
						if (runningStatus == 0) {
							throw new IOException("Файл поврежден");
						}
						value = status;
						status = runningStatus;
					} else {
						value = readBigEndian(fileConnection, 1);
					}
					//read event's data
					switch (status & 0xF0) {
						case 0x80:
						case 0x90: {
							byte channel = (byte) (status & 0x0F);
							byte pitch = (byte) value;
							byte velocity = (byte) readBigEndian(fileConnection, 1);
							// A note-on with velocity 0 is treated as a note-off. The first note
							// on a channel with no program set defaults that channel to program 0.
							if ((status & 0xF0) == 0x90 && velocity != 0) {
								if (loadedSequence.getProgram(channel) == -127) {
									loadedSequence.setProgram(channel, 0);
								}
								loadedSequence.addNote(eventDelta, channel, pitch, velocity, 0, false);
							} else {
								loadedSequence.updateNoteLength(eventDelta, channel, pitch);
							}
							break;
						}
						case 0xA0:
							skipBytes(fileConnection, 0x01);                  //pressure
							break;
						case 0xB0:
							skipBytes(fileConnection, 0x01);                 //controller value
							break;
						case 0xC0: {
							byte channel = (byte) (0x0f & status);
							byte patch = (byte) value;                  //patch number
							// Program changes on channel 9, the drum channel, are ignored.
							if (channel != 0x09) {
								loadedSequence.setProgram(channel, patch);
							}
							break;
						}
						case 0xD0:
							break;                  //channel pressure, its one byte is value
						case 0xE0:
							skipBytes(fileConnection, 0x01);                  //bend
							break;
						case 0xF0:
							switch (status) {
								// Sysex data is skipped by scanning for 0xF7 without reading the
								// length prefix.
								case 0xF0:    	//sysex
									while (true){//skip until 0xf7 command
										if ((readBigEndian(fileConnection, 1))==0xf7) break;
									}
									break;
								case 0xFF://meta events
									//read type
									id = value;
									switch (id) {
										case 0x2F:
											//end of track
											skipBytes(fileConnection, 1);
											trackCounter = 0;
											break;
										case 0x51:
											//set tempo
											skipBytes(fileConnection, 1);
											loadedSequence.setTempo(eventDelta, readBigEndian(fileConnection, 3));
											break;
										case 0x58:
											//time signature
											readBigEndian(fileConnection, 1);
											loadedSequence.setTimeSignature(readBigEndian(fileConnection, 1), readBigEndian(fileConnection, 1));
											skipBytes(fileConnection, 0x02);
											break;
										default:
											// The meta length is read as a single byte, so lengths
											// of 128 or more are not decoded correctly.
											int len = readBigEndian(fileConnection, 1);
											skipBytes(fileConnection, len);
									}
									break;
								default:
									skipBytes(fileConnection, value);
									break;
							}
							break;
						default:
							throw new IOException("Файл поврежден");
					}
					runningStatus = status;
					Thread.yield();
				}
			}
		} catch (IOException e) {
			throw new Exception("Can't read:\n" + e.getMessage());
		} finally {
			storage.close();
			writtenEvents = totalSize;
		}
		return loadedSequence;
	}

	/**
	 * Decodes a variable-length number, most significant group first, until it reads a byte with
	 * the high bit clear. For example, 81 48 gives 200.
	 */
	private int readVarLength(int fileConnection) throws IOException {
		int value = 0;
		byte[] callResult = new byte[1];

		do {
			storage.read(callResult, 0, 1);
			value = (value << 7) + (callResult[0] & 127);
			++writtenEvents;
		} while ((callResult[0] & -128) != 0);

		return value;
	}

	private int readBigEndian(int fileConnection, int byteCount) throws IOException {
		int result = 0;

		for (int index = 0; index < byteCount; ++index) {
			storage.read(scratch, 0, 1);
			result = result << 8 | 255 & scratch[0];
		}

		writtenEvents += byteCount;
		return result;
	}


	private void skipBytes(int fileConnection, int bytesToSkip) throws IOException {

		while (bytesToSkip > 0) {
			len = bytesToSkip > scratch.length ? scratch.length : bytesToSkip;
			storage.read(scratch, 0, len);
			bytesToSkip -= len;

			writtenEvents += len;
		}
	}

	public final int getProgress() {
		// Returns a percentage. totalSize must be nonzero, which the save, load and reset paths
		// all ensure.
		return writtenEvents * 100 / totalSize;
	}

	public final void reset() {
		writtenEvents = 0;
		totalSize = 4;
		cancelled = false;
	}

	public final void cancel() {
		cancelled = true;
	}

	public final void saveNoteSample(byte instrument, byte pitch) {
		fileName = "note.mid";

		byte[] buf = new byte[note.length];
		for (int i = 0; i < note.length; i++) {
			buf[i] = (byte)note[i];
		}
		if (instrument >= 0) {
			// Patches the template at fixed offsets: byte 39 is the program number, 45 and 49
			// change the two notes to channel 0 on and off, and 46 and 50 are their note numbers.
			buf[39] = instrument;//program
			buf[45] = (byte)0x90;
			buf[49] = (byte)0x80;
		}
		buf[46] = pitch;//note
		buf[50] = pitch;

		//write to file
		try {
			try {
				if (storage.fileSize(fileName) >= 0) {
					storage.delete(fileName);
				}
			} catch (Exception e) {

			}
			storage.openFile(fileName, true);
			outputPath = storage.getPath();
			storage.write(buf, 0, buf.length);
		} catch (IOException e){

		} finally {
			try {
				storage.close();
			} catch (IOException e) {
			}
		}
	}
}
