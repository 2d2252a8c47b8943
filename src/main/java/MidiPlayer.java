/*
 * Connects the app to a MIDI writer and a device player. The constructor probes at run time for
 * optional APIs to choose a storage and a player. Each play or export call writes a song to
 * storage and hands the resulting path to the player. Every such call runs in the same order:
 * perform on the player, then applyFileStorage, then the writer's save, then invoke with the
 * writer's outputPath. The storage in use is a static field shared by all instances, and the
 * writer's storage is static too, so setFileStorage reaches the writer only at the next
 * applyFileStorage.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MidiPlayer extends Thread{
	private MIDlet midlet = null;
	private AppMidlet app;
	public MidiFileWriter writer;
	public final Display display;
	public TrackEditor track;
	private static StorageConnection fileStorage;

	private static StorageConnection rmsStorageDefault = new RmsStorage();
	private static StorageConnection fileConnStorage = new FileConnStorage();

	private Action player=new Action();

	public MidiPlayer(MIDlet midlet, AppMidlet app){
		this.midlet = midlet;
		this.app = app;

		display = Display.getDisplay(this.midlet);
		Alert alert;
		Class playerClass;
		Class fileConnectionClass=null;
		try {
			try {
				// Looking the class up by name lets the code run on devices without the
				// file-connection API, falling back to record-store storage.
				fileConnectionClass = Class.forName("javax.microedition.io.file.FileConnection");
			} catch (ClassNotFoundException e) {
			}
			if (fileConnectionClass != null) {
				fileStorage = new FileConnStorage();
			} else {
				fileStorage = new RmsStorage();
			}

			try {
				playerClass = Class.forName("javax.microedition.media.Player");
			} catch (ClassNotFoundException e) {
				playerClass = null;
			}
			// Chooses the Mobile Media API player if it is present, otherwise the vendor audio
			// clip class. If neither exists, player stays an Action that plays nothing.
			if (playerClass != null) {
				player = new MidiPlayerImpl();
			} else {
				Class audioClipClass;
				try {
					audioClipClass = Class.forName("com.samsung.util.AudioClip");
				} catch (ClassNotFoundException e) {
					audioClipClass = null;
				}
				if (audioClipClass != null) {
					player = new SamplePlayer();
				}
			}
		}
		catch (Exception e) {
			alert = new Alert("Ошибка", e.getMessage(), null, null);
			Display.getDisplay(this.midlet).setCurrent(alert);
		}
		if (fileStorage == null) {
			this.midlet.notifyPaused();
		}
		writer = new MidiFileWriter(this, fileStorage);
		track = new TrackEditor();
	}

	public final void playSong(Song song) throws Exception {
		this.playSong(song, 0);
	}

	public final void playSong(Song song, int startTick) throws Exception {
		player.perform();
		// Pushes the current storage choice into the writer before saving, since setFileStorage
		// only changes this class's field. Brief mode writes only enabled channels, with a quiet
		// lead-in note, to out.mid.
		applyFileStorage();
		writer.save(song, startTick, true);
		String outputPath = writer.outputPath;
		player.invoke(outputPath);

	}

	public final void playNoteSample(byte instrument, byte pitch) {
		try {
			player.perform();
			applyFileStorage();
			writer.saveNoteSample(instrument, pitch);
			String outputPath = writer.outputPath;
			player.invoke(outputPath);
		} catch (Exception e) {
			app.showError("играть "+e);
		}
	}

	/**
	 * выгрузка канала
	 */
	public final void exportTrack(Song sequence, int startTick, int channel, int program) throws Exception {
		player.perform();
        applyFileStorage();
		String name = "выход" + channel + ".mid";
		// Passing the channel as solo writes just that one track. A program of -1 makes the writer
		// use the channel's own program.
		writer.save(sequence, startTick, true, name, channel, program);

        String outputPath = writer.outputPath;
		player.invoke(outputPath);
	}

    /**
     * Plays one channel from startTick with the channel's own program; the second argument is
     * not used.
     */
    public final void exportTrack2(Song sequence, int unused, int startTick, int channel) throws Exception {
        exportTrack(sequence, startTick, channel, -1);
    }

	public final void stopPlayback() {
		player.perform();
	}

	public final void run() {
	}

	public final Song loadSequence(String filePath) throws Exception{
		Song sequence;
		if(filePath!=null){
				sequence = writer.load(filePath);
				sequence.name = filePath;
		} else {
			sequence = new Song();
			// A new song gets tempo 500000 at tick 0, in the same unit the loader passes to
			// setTempo from a tempo meta event.
			sequence.setTempo(0, 500000);
		}
		return sequence;
	}

	public final String saveTo(Song song, String fileName) throws Exception {
		// Not brief: every non-empty channel is written from tick 0 whether enabled or not, with
		// no lead-in or closing note.
		return writer.save(song, 0, false, fileName);
	}

	public final void reset() {
		writer.reset();
	}

	public static Song newSequence() {
		Song song = new Song();
		return song;
	}

	public static void setFileStorage(boolean rms) {
		fileStorage = rms ? rmsStorageDefault : fileConnStorage;
	}

	public final void applyFileStorage() {
		MidiFileWriter.swapStorage(fileStorage);
	}

	public static StorageConnection getFileStorage() {
		return fileStorage;
	}
}
