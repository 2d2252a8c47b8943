
/*
 * Shows one composition as a form with a choice of the channels in use and a 10-step position
 * gauge, and a menu for playing, editing, instruments, tempo, track volumes, time signature and
 * storage. run must come first: it fetches the Display, loads the score behind a wait screen and
 * calls initForm, and both commandAction methods rely on the fields it fills. Those handlers share
 * state: addMode, set by the add and change commands, decides what OK on the instruments form
 * does, and savedPosition, set by applyPosition, decides whether the gauge is written back to the
 * score. Editors and the instruments form are built on first use and then reused.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class Commands extends Form implements CommandListener, ItemCommandListener, Runnable {
	private AppMidlet host;
	private MidiPlayer song;
	private Display display;
	private Marker noteEditor;
	private DrumTrack drumEditor;
	/**
	 * Whichever of the two editors the edit command opened last.
	 */
	private Settings activeEditor;
	private ByteChoiceGroup instrumentChoice;
	private Gauge positionGauge;
	private Form instrumentsForm;
	private Song score;
	private String fileName;
	/**
	 * Tracks whether stopCommand is on the menu, so repeated play adds it only once.
	 */
	private boolean stopAdded;
	public boolean newProject;
	/**
	 * Set by the add or change command before the shared instruments form is shown; OK on that
	 * form reads it.
	 */
	private boolean addMode;
	private Command addCommand;
	private Command editCommand;
	private Command changeCommand;
	private Command deleteCommand;
	private Command tempoCommand;
	private Command volumeCommand;
	private Command divisionCommand;
	private Command rmsCommand;
	private Command jsrCommand;
	/**
	 * Gauge step last set by applyPosition; a gauge value other than this one means the user moved
	 * it.
	 */
	private byte savedPosition;
	public static Command playCommand = new Command("Проиграть", 5, 1);
	public static Command originalCommand = new Command("Оригинал", 8, 1);
	public static Command stopCommand = new Command("Стоп", 2, 0);
	public static Command backCommand = new Command("Назад", 2, 2);
	public static Command cancelCommand = new Command("Отмена", 2, 1);
	public static Command okCommand = new Command("OK", 8, 1);
	/**
	 * Set at the end of every constructor, so it holds the most recently built form.
	 */
	public static Commands instance;

	/**
	 * Delegates with a null name, which gives the title "Новый", then sets newProject; the
	 * two-argument constructor clears that flag first, so this order is what leaves it true.
	 */
	public Commands(AppMidlet midlet) throws Exception {
		this(midlet, null);
		this.newProject = true;
	}

	/**
	 * Only stores the midlet, its shared MidiPlayer and the file name; the score is not loaded
	 * until run, and a null name is passed on to loadSequence.
	 */
	public Commands(AppMidlet midlet, String name) throws Exception {
		super(name != null? name:"Новый");
		this.newProject = false;
		this.addCommand = new Command("Добавить инструмент", 2, 1);
		this.editCommand = new Command("Редактор", 8, 1);
		this.changeCommand = new Command("Изменить инструмент", 8, 1);
		this.deleteCommand = new Command("Удалить инструмент", 8, 2);
		this.tempoCommand = new Command("Темп", 8, 3);
		this.volumeCommand = new Command("Громкость дорожек", 8, 4);
		this.divisionCommand = new Command("Деление таблицы", 8, 5);
		this.rmsCommand = new Command("RMS", 8, 6);
		this.jsrCommand = new Command("JSR_75", 8, 7);
		this.savedPosition = 0;
		this.host = midlet;
		this.song = this.host.appState;
		this.fileName = name;
		instance = this;
	}

	/**
	 * Maps the score percentage onto the 10-step gauge, rounding to the nearest step (47% gives
	 * (47+5)/10 = 5). savedPosition records it so a later command only pushes the gauge back when
	 * the user moved it.
	 */
	public final void applyPosition() {
		this.positionGauge.setValue((this.score.getPositionPercent() + 5) / 10);
		this.savedPosition = (byte)this.positionGauge.getValue();
		this.display.setCurrent(this);
	}

	/**
	 * Runs on its own thread while a MemoryForm shows progress on another. On success the form is
	 * shown through callSerially, so the switch happens on the UI thread after initForm has built
	 * it. On failure the wait form is cancelled and an alert stays until dismissed.
	 */
	public final void run() {
		this.display = Display.getDisplay(this.host.midlet);
		MemoryForm waitForm = new MemoryForm("Подожди...", this.song.writer, AppMidlet.getMainForm(), this.song);
		this.display.setCurrent(waitForm);
		this.song.reset();
		(new Thread(waitForm)).start();

		try {
			this.score = this.song.loadSequence(this.fileName);
			this.initForm();
			this.display.callSerially(new Runnable() {
				public final void run() {
					Commands.this.display.setCurrent(Commands.this);
				}
			});
		} catch (Exception ex) {
			Alert alert;
			(alert = new Alert("Ошибка", "Открыть:\n" + ex, null, null)).setTimeout(Alert.FOREVER);
			waitForm.cancel();
			AppMidlet.showAlert(alert);
		}

	}

	/**
	 * Releases the score's channel lists through clearChannels; the null check covers a form whose
	 * load never produced a score.
	 */
	public final void stopPlayback() {
		if(this.score != null) {
			this.score.clearChannels();
		}

	}

	/**
	 * Resets both editors and the shared Settings scroll state, so a newly loaded score starts at
	 * the top with fresh editors.
	 */
	private void initForm() throws Exception {
		new Constants();
		this.noteEditor = null;
		this.drumEditor = null;
		this.activeEditor = null;
		Settings.scrollStep = 0;
		Settings.cursorOffset = 0;

		String[] names;
		if((names = this.score.getInstrumentNames()) == null) {
			throw new Exception("instruments==null");
		} else {
			// Names and channels both come from the instrument map in ascending channel order, so
			// they line up. Example: channel 0 with program 24 and channel 9 with -1 give names
			// instrumentNames[25] and instrumentNames[0] with values 0 and 9.
			this.instrumentChoice = new ByteChoiceGroup("Инструменты:", names, this.getActiveChannels());
			if(this.instrumentChoice == null) {
				throw new Exception("choiseInstrument==null");
			} else {
				this.append(this.instrumentChoice);
				this.positionGauge = new Gauge("Прогрессбар", true, 10, 0);
				this.append(this.positionGauge);
				this.addCommand(this.editCommand);
				this.addCommand(playCommand);
				this.stopAdded = false;
				this.addCommand(this.volumeCommand);
				this.addCommand(this.tempoCommand);
				this.addCommand(this.divisionCommand);
				this.addCommand(this.addCommand);
				this.addCommand(this.changeCommand);
				this.addCommand(this.deleteCommand);
				this.addCommand(backCommand);
				// Only RMS goes on the menu here, paired with file storage turned on next;
				// jsrCommand appears once RMS is chosen.
				this.addCommand(this.rmsCommand);
				MidiPlayer.setFileStorage(true);
				this.setCommandListener(this);
			}
		}
	}

	/**
	 * Two passes over a copy of the instrument map: the first counts channels not marked -127, the
	 * second fills an array of exactly that size with their numbers in ascending order.
	 */
	private byte[] getActiveChannels() {
		int[] map = this.score.getInstrumentMap();
		byte count = 0;

		for(byte channel = 0; channel < 16; ++channel) {
			if(map[channel] != -127) {
				++count;
			}
		}

		byte[] result = new byte[count];
		count = 0;

		for(byte channel = 0; channel < 16; ++channel) {
			if(map[channel] != -127) {
				result[count++] = channel;
			}
		}

		return result;
	}

	/**
	 * Handles play and OK from the items of the instruments form. Playback is stopped first, then
	 * the instrument number is read from the start of the selected label.
	 */
	public final void commandAction(Command command, Item item) {
		this.song.stopPlayback();

		String label;
		int number;
		try {
			// the selected label starts with a one- to three-digit instrument number
			number = 0;
			if(((label = (((ChoiceGroup)item).getString(((ChoiceGroup)item).getSelectedIndex())))).charAt(1) == 32) {
				// Example: a label "7 ..." has a space at index 1, so the number is 7; "25 ..."
				// has its space at index 2, giving 2*10+5 = 25; "101 ..." gives 1*100+0*10+1 =
				// 101.
				number = label.charAt(0) - 48;
			} else {
				char lastDigit;
				if(label.charAt(2) == 32) {
					number = (label.charAt(0) - 48) * 10;
					lastDigit = label.charAt(1);
				} else {
					number = ((label.charAt(0) - 48) * 100 + (label.charAt(1) - 48) * 10);
					lastDigit = label.charAt(2);
					}

				number += lastDigit - 48;
			}
		} catch (ClassCastException e) {
			// the drums item is a StringItem, not a ChoiceGroup
			label = Constants.instrumentNames[0];
			number = 0;
		}

		byte channel;
		if(command == playCommand) {
			channel = this.instrumentChoice.getSelectedValue();

			try {
				// number-1 turns the 1-based label number into a program; the drums item gives 0,
				// so -1. Any failure returns without changing the screen.
				this.song.exportTrack(this.score, 0, channel, number - 1);
			} catch (Exception e) {
				return;
			}
		} else if(command == okCommand) {
			if(this.addMode) {
				// allocateChannel treats program -1 as percussion and returns -1 when no channel
				// can be used, which brings up the alert below.
				if((channel = this.score.allocateChannel(number - 1)) != -1) {
					this.instrumentChoice.appendValue(label, channel);
				} else {
					Alert alert = new Alert("Список инструментов", "Невыполнимо", null, null);
					this.display.setCurrent(alert);

					try {
						// Keeps the alert on screen for a second before the form is shown again.
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						;
					}
				}
			} else if((channel = this.instrumentChoice.getSelectedValue()) != -1 && channel != 9) {
				// Skipped with no selection (-1) and for channel 9, so the percussion channel
				// never gets a melodic program; otherwise the entry keeps its channel and only its
				// label and program change.
				this.instrumentChoice.replaceValue(this.instrumentChoice.getSelectedIndex(), label, channel);
				this.score.setProgram(channel, number - 1);
			}

			this.display.setCurrent(this);
		}
	}

	/**
	 * Handles this form's menu and Cancel from the instruments form. Before any command is
	 * dispatched, a moved gauge is written back to the score.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		int value;
		// The gauge is written back to the score only if it moved since applyPosition. Step 7
		// becomes 70%.
		if((value = this.positionGauge.getValue()) != this.savedPosition) {
			byte selected = this.instrumentChoice.getSelectedValue();
			this.score.setPositionPercent(this.positionGauge.getValue() * 100 / 10, selected);
		}

		// Only the form's own menu counts here; play pressed on an instrument item goes to the
		// item handler.
		if(command == playCommand && displayable == this) {
			try {
				this.song.playSong(this.score);
				if(!this.stopAdded) {
					this.addCommand(stopCommand);
					this.stopAdded = true;
				}
			} catch (Exception e) {
				this.showError(e + "");
			}

		} else if(command == cancelCommand) {
			this.display.setCurrent(this);
		} else if(command == stopCommand) {
			this.stopAdded = false;
			this.song.stopPlayback();
			this.removeCommand(stopCommand);
		} else {
			byte channel;
			if(command == this.editCommand) {
				// getSelectedValue gives -1 when no entry is selected.
				if((channel = this.instrumentChoice.getSelectedValue()) == -1) {
					Alert alert = new Alert("CompositionForm", "getChannelFromInstrumName=" + channel, null, null);
					this.display.setCurrent(alert);
					return;
				}

				// channel 9 holds the percussion
				if(channel == 9) {
					// One drum editor serves the whole form; the note editor is also kept and just
					// pointed at the new channel.
					if(this.drumEditor == null) {
						this.drumEditor = new DrumTrack(this.host, this.score);
					}

					this.activeEditor = this.drumEditor;
				} else {
					if(this.noteEditor == null) {
						this.noteEditor = new Marker(this.host, this.score, channel);
					} else {
						this.noteEditor.setChannel(channel);
					}

					this.activeEditor = this.noteEditor;
				}

				this.display.setCurrent(this.activeEditor);
				// Refreshes the editor after it is made current.
				this.activeEditor.refresh();
			} else if(command == this.addCommand) {
				if(this.instrumentsForm == null) {
					this.instrumentsForm = this.buildInstrumentsForm();
				}

				this.addMode = true;
				this.display.setCurrent(this.instrumentsForm);
			} else if(command == this.changeCommand) {
				if(this.instrumentsForm == null) {
					this.instrumentsForm = this.buildInstrumentsForm();
				}

				this.addMode = false;
				this.display.setCurrent(this.instrumentsForm);
			} else if(command == this.deleteCommand) {
				// Removes the entry, marks its channel unused (-127), then clears that channel's
				// notes from tick 0 to Integer.MAX_VALUE.
				channel = this.instrumentChoice.getSelectedValue();
				this.instrumentChoice.removeAt(this.instrumentChoice.getSelectedIndex());
				this.score.setProgram(channel, -127);
				this.score.deleteNotes(0, Integer.MAX_VALUE, channel, (byte)-1, (byte)127);
			} else if(command == this.tempoCommand) {
				TempoList tempoListScreen = new TempoList(this.score, this.song, this);
				this.display.setCurrent(tempoListScreen);
			} else if(command == this.volumeCommand) {
				VolumeForm volumeFormScreen = new VolumeForm(this.score, this.instrumentChoice.values, this.song, this);
				this.display.setCurrent(volumeFormScreen);
			} else {
				if(command == backCommand) {
					// Leaves this form for the full menu; no further handling follows.
					this.host.switchToFullMenu();
					return;
				}

				if(command == this.divisionCommand) {
					Form divisionForm = new Form("Деление таблицы");
					// The numerator takes up to two digits and the denominator one digit, both
					// prefilled from the score; the denominator is the power-of-two exponent MIDI
					// uses, so 2 means quarter notes.
					final TextField numeratorField = new TextField("числитель", this.score.numerator + "", 2, TextField.NUMERIC);
					divisionForm.append(numeratorField);
					final TextField denominatorField = new TextField("знаменатель(лучше четный)", this.score.denominatorPower + "", 1, TextField.NUMERIC);
					divisionForm.append(denominatorField);
					divisionForm.addCommand(okCommand);
					divisionForm.addCommand(cancelCommand);
					divisionForm.setCommandListener(new CommandListener() {
						public final void commandAction(Command command, Displayable displayable) {
							if(command == Commands.okCommand) {
								try {
									Commands.this.score.setTimeSignature(Integer.parseInt(numeratorField.getString(), 10), Integer.parseInt(denominatorField.getString(), 10));
								} catch (NumberFormatException e) {
									// An empty field leaves the time signature as it was.
								}
							}

							Commands.this.display.setCurrent(Commands.this);
						}
					});
					this.song.display.setCurrent(divisionForm);
				} else if(command == this.rmsCommand) {
					// RMS and JSR_75 swap places, so only one of the two is on the menu at a time: it
					// names the storage in use, as on the main menu, and choosing it switches to the other.
					MidiPlayer.setFileStorage(false);
					this.removeCommand(this.rmsCommand);
					this.addCommand(this.jsrCommand);
				} else if(command == this.jsrCommand) {
					MidiPlayer.setFileStorage(true);
					this.removeCommand(this.jsrCommand);
					this.addCommand(this.rmsCommand);
				}
			}
		}
	}

	/**
	 * The title changes at once; saving runs on a new thread behind a wait form. The score name is
	 * set before saveTo, so getName returns the new name during and after the save. Success shows
	 * the message saveTo returns, and failure cancels the wait form and shows the error, both in
	 * alerts that stay until dismissed.
	 */
	public final void saveAs(final String newName) throws Exception {
		this.setTitle(newName);
		(new Thread() {
			public final void run() {
				MemoryForm waitForm = new MemoryForm("Сохранение...", Commands.this.song.writer, AppMidlet.getMainForm(), Commands.this.song);
				Commands.this.display.setCurrent(waitForm);
				Commands.this.song.reset();
				(new Thread(waitForm)).start();
				Commands.this.score.name = newName;

				try {
					String message = Commands.this.song.saveTo(Commands.this.score, newName);
					Alert alert;
					(alert = new Alert("Сохранить", message, null, null)).setTimeout(Alert.FOREVER);
					AppMidlet.showAlert(alert);
				} catch (Exception e) {
					Alert alert;
					(alert = new Alert("Сохранить", "Ошибка:\n" + e.getMessage(), null, null)).setTimeout(Alert.FOREVER);
					waitForm.cancel();
					AppMidlet.showAlert(alert);
				}

			}
		}).start();
	}

	public final String getName() {
		return this.score.name;
	}

	public final void showError(String message) {
		Alert alert = new Alert("Ошибка", "Msg:\n" + message, null, null);
		this.display.setCurrent(alert);
	}

	/**
	 * Builds 16 popup groups of 8 names each, then a drums item. Play and OK on the items go to
	 * the item handler, and Cancel to this form's listener, which returns to this form.
	 */
	private Form buildInstrumentsForm() {
		Item[] items = new Item[16];
		String[] names = new String[8];

		// 16 groups of 8 instruments each
		for(byte group = 0; group < 16; ++group) {
			for(byte index = 0; index < 8; ++index) {
				// Index 0 of instrumentNames is the drums name, hence the +1; group 2, index 3
				// takes instrumentNames[3 + 16 + 1] = instrumentNames[20].
				names[index] = Constants.instrumentNames[index + group * 8 + 1];
			}

			items[group] = new ChoiceGroup(Constants.groupNames[group], Choice.POPUP, names, null);
			items[group].addCommand(playCommand);
			items[group].addCommand(okCommand);
			items[group].setItemCommandListener(this);
		}

		Form form = new Form("Инструменты", items);
		Item drumsItem;
		(drumsItem = new StringItem("Ударные", null)).addCommand(okCommand);
		drumsItem.setItemCommandListener(this);
		form.append(drumsItem);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		return form;
	}

}
