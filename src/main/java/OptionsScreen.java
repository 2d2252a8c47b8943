/*
 * Options form that edits five byte settings and a temp-directory path, held in static fields that
 * every instance shares. The constructor loads saved values from the record store named Настройки,
 * or keeps the built-in defaults, then builds choice groups, gauges and a text field seeded from
 * them. OK copies the widgets back into the settings array and tempDir and rewrites the store, and
 * then both OK and Back call AppMidlet.showAlert(null).
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class OptionsScreen implements CommandListener {
	public AppMidlet app;

	public String[] languageNames = { "English", "Русский" };
	public String[] controlNames = { "Джойстик", "Клавиатура" };
	public Image[] languageIcons;
	public Image[] controlIcons;
	public ChoiceGroup languageGroup, controlGroup;
	public ChoiceGroup instrumentGroup;
	public TextField tempDirField;
	public Form form;

	/**
	 * Slots 0 and 1 feed the note length and note width gauges (0 to 10), and slots 2 to 4 are the
	 * selected indexes of the language, instrument-name and control groups; loadSettings replaces
	 * the whole array with stored record 1.
	 */
	public static byte[] settings = { 5, 6, 0, 0, 0 };
	public static String tempDir = "e:/other/";
	public Gauge noteLengthGauge;
	public Gauge noteWidthGauge;

	public OptionsScreen(AppMidlet app) {

		// loadImage yields null for an image that fails to load, so the choice groups may be built
		// with null icons.
		languageIcons = new Image[] { loadImage("/img/eng.png"), loadImage("/img/rus.png"), };
		controlIcons = new Image[] { loadImage("/img/keyPad.png"), loadImage("/img/nums.png"), };

		languageGroup = new ChoiceGroup("Язык", Choice.EXCLUSIVE, languageNames, languageIcons);
		instrumentGroup = new ChoiceGroup("Название инструментов", Choice.EXCLUSIVE, languageNames, languageIcons);
		controlGroup = new ChoiceGroup("Управление", Choice.EXCLUSIVE, controlNames, controlIcons);
		this.app = app;

		// Must run before the text field and gauges are built, since they are seeded from tempDir
		// and settings.
		loadSettings();

		tempDirField = new TextField("Темп-директория", tempDir, 30, TextField.URL);

		noteLengthGauge = new Gauge("Длина ноты", true, 10, settings[0]);
		noteWidthGauge = new Gauge("Ширина ноты", true, 10, settings[1]);

		Item[] items = new Item[] { instrumentGroup, controlGroup, noteLengthGauge, noteWidthGauge, tempDirField };

		form = new Form("Опции", items);

		languageGroup.setSelectedIndex(settings[2], true);
		instrumentGroup.setSelectedIndex(settings[3], true);
		controlGroup.setSelectedIndex(settings[4], true);

		form.addCommand(Commands.backCommand);
		form.addCommand(Commands.okCommand);
		form.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == Commands.okCommand) {
			saveSettings();
		}

		AppMidlet.showAlert(null);
	}

	private void saveSettings() {
		settings[0] = (byte) noteLengthGauge.getValue();
		settings[1] = (byte) noteWidthGauge.getValue();
		settings[2] = (byte) languageGroup.getSelectedIndex();
		settings[3] = (byte) instrumentGroup.getSelectedIndex();
		settings[4] = (byte) controlGroup.getSelectedIndex();
		tempDir = tempDirField.getString();

		// Order fixes the record IDs: the store is recreated empty, so the settings bytes become
		// record 1 and the path record 2, which is how loadSettings reads them back.
		byte records[][] = { settings, tempDir.getBytes() };
		writeRecords(records);
	}

	private static Image loadImage(String path) {
		Image image = null;

		try {
			image = Image.createImage(path);
		} catch (IOException ioexception) {
		}

		return image;
	}

	private static void writeRecords(byte[][] records) {
		try {
			// Deleting first leaves the store holding only the records written below, and a store
			// that does not exist yet is not treated as an error.
			try {
				RecordStore.deleteRecordStore("Настройки");
			} catch (RecordStoreNotFoundException re) {
			}

			RecordStore recordStore = RecordStore.openRecordStore("Настройки", true);

			try {
				for (int i = 0; i < records.length; i++) {
					recordStore.addRecord(records[i], 0, records[i].length);
				}
			} finally {
				recordStore.closeRecordStore();
			}

		} catch (RecordStoreException recordstoreexception) {
		}
	}

	private static boolean loadSettings() {
		try {
			// Opening with false throws when the store does not exist, which reaches the catch
			// that returns false and keeps the defaults.
			RecordStore recordStore = RecordStore.openRecordStore("Настройки", false);

			if (recordStore == null) {
				return false;
			}

			try {
				settings = recordStore.getRecord(1);
				// Bytes are decoded with the platform default encoding, matching getBytes() in
				// saveSettings.
				tempDir = new String(recordStore.getRecord(2));
			} finally {
				recordStore.closeRecordStore();
			}

		} catch (RecordStoreException recordstoreexception) {
			return false;
		}

		return true;
	}
}
