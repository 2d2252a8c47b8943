import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Note editor of one channel: TrackPanel on top, the grid of notes below it with the cursor.
 * The base draws a piano roll with drum hits as notes; Marker draws notes as bars and DrumTrack
 * draws one row per drum.
 */
public abstract class Settings extends Canvas implements CommandListener {
	/** Left edge of the view in grid steps, shared by all editors and the position gauge. */
	public static short scrollStep = 0;
	/** The cursor's distance from the left edge, in grid steps. */
	public static int cursorOffset = 0;
	/** Where the editor stands, in grid steps: playback from the editor starts there. */
	public static int startPosition = 0;

	/** Panel images: four 25-pixel cells over a 9-pixel bar. */
	public static Image panelImage = loadImage("panel"), selectorImage = loadImage("selector"),
			selectorEditImage = loadImage("selectorEdit"), headerImage = loadImage("header"),
			headerEditImage = loadImage("headerEdit"), dottedImage = loadImage("dotted"),
			tripletImage = loadImage("triplet");

	/** Rows count down from this key: with firstNote 60 the top row is key 71. */
	static final int TOP_KEY = 131;

	public Song sequencer;
	public int channel;
	public String title;
	public int panelY = 0;
	public int panelWidth;
	/** TrackPanel's 11-pixel header over its 9-pixel bar. */
	public int panelHeight = 20;
	public boolean editing = false;
	/** Room above the grid, where notes above the view leave a mark. */
	public int headerHeight = 0;
	/** Left edge of the grid. */
	public int gridLeft = 0;
	public int gridTop;
	public int gridHeight;
	public int gridWidth;
	public int rowHeight;
	/** Pixels per grid step. */
	public int scaleX;
	public int visibleRows;
	public int minNote = 0;
	public int maxNote = 127;
	/** The vertical scroll: the row index of the top row. */
	public int firstNote = 60;
	public int cursorRow = 0;

	private AppMidlet app;
	private TrackPanel panel;
	private Step currentStep = null;
	private Step previewStep = null;
	private boolean redraw = false;
	private String message = null;
	/** Start of a selection being marked, or -1. */
	private int markTick = -1;
	private int selectionFrom = 0;
	private int selectionTo = 0;
	/** Cursor step and note where the edit began; the cursor's moves from there are the deltas. */
	private int editStep;
	private int editNote;

	private Command selectCommand = new Command("Выделить", Command.SCREEN, 1);
	private Command clearCommand = new Command("Снять выделение", Command.SCREEN, 2);
	private Command copyCommand = new Command("Копировать", Command.SCREEN, 3);
	private Command pasteCommand = new Command("Вставить поверх", Command.SCREEN, 4);
	private Command replaceCommand = new Command("Вставить с заменой", Command.SCREEN, 5);
	private Command insertCommand = new Command("Вставить со сдвигом", Command.SCREEN, 6);
	private Command deleteCommand = new Command("Удалить выделенное", Command.SCREEN, 7);
	private Command cutCommand = new Command("Вырезать", Command.SCREEN, 8);
	private Command editCommand = new Command("Правка", Command.SCREEN, 9);
	private Command undoCommand = new Command("Отменить", Command.SCREEN, 10);
	private Command redoCommand = new Command("Повторить", Command.SCREEN, 11);
	private Command playTrackCommand = new Command("Играть дорожку", Command.SCREEN, 12);
	private Command playAllCommand = new Command("Играть всё", Command.SCREEN, 13);

	public Settings(AppMidlet app, Song song, int channel) {
		this.app = app;
		this.sequencer = song;
		this.channel = channel;
		addCommand(Commands.backCommand);
		addCommand(editCommand);
		addCommand(selectCommand);
		addCommand(clearCommand);
		addCommand(copyCommand);
		addCommand(pasteCommand);
		addCommand(replaceCommand);
		addCommand(insertCommand);
		addCommand(deleteCommand);
		addCommand(cutCommand);
		addCommand(undoCommand);
		addCommand(redoCommand);
		addCommand(playTrackCommand);
		addCommand(playAllCommand);
		addCommand(Commands.stopCommand);
		setCommandListener(this);
		panel = new TrackPanel(this);
		layout();
	}

	/**
	 * A missing or unreadable image leaves the field null instead of failing the class's loading.
	 */
	private static Image loadImage(String name) {
		try {
			return Image.createImage("/img/edit/" + name + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/** Sizes the grid from the screen and the options "Длина ноты" and "Ширина ноты". */
	private void layout() {
		panelWidth = getWidth();
		// Option value 3 gives 2 pixels per step.
		scaleX = OptionsScreen.settings[0] / 2 + 1;
		// Two pixels are added to the option's value.
		rowHeight = OptionsScreen.settings[1] + 2;
		gridTop = panelY + panelHeight + headerHeight;
		gridWidth = getWidth();
		// One row stays free under the grid for the marks of notes below the view.
		visibleRows = Math.min((getHeight() - gridTop) / rowHeight - 1, maxNote - minNote + 1);
		gridHeight = visibleRows * rowHeight;
		// Keeps the cursor in view after the rows get taller or the screen smaller.
		if (cursorRow >= visibleRows) {
			cursorRow = visibleRows - 1;
		}
	}

	/** Called each time the editor is shown: takes the title, the options and the position. */
	public void refresh() {
		// The + 1 skips the drums entry of instrumentNames.
		title = Constants.instrumentNames[sequencer.getProgram(channel) + 1];
		setTitle(title);
		layout();
		startPosition = scrollStep + cursorOffset;
		// The next paint draws the grid as well, not only the panel.
		redraw = false;
		repaint();
	}

	public static Step getCurrentStep(Settings editor) {
		return editor.currentStep;
	}

	public static void setCurrentStep(Settings editor, Step step) {
		editor.currentStep = step;
	}

	public static Step getPreviewStep(Settings editor) {
		return editor.previewStep;
	}

	public static void setPreviewStep(Settings editor, Step step) {
		editor.previewStep = step;
	}

	/** The step whose values the panel shows. */
	public static Step getInfoStep(Settings editor) {
		return editor.previewStep;
	}

	public static void setRedraw(Settings editor, boolean redraw) {
		editor.redraw = redraw;
	}

	/** Shows a line over the grid until the next key. */
	public void showMessage(String text) {
		message = text;
		repaint();
	}

	public int getCursorTick() {
		// Step 10 at 30 ticks with a panel offset of 5 is tick 305.
		return (scrollStep + cursorOffset) * Constants.stepTicks + panel.getOffset();
	}

	/** The note under the cursor. */
	public int getCursorPosition() {
		// With firstNote 60 and cursorRow 0 this is key 71.
		return TOP_KEY - firstNote - cursorRow;
	}

	/** The row of a note, counted from the top of the grid. */
	public byte toRelative(int note) {
		// The inverse of getCursorPosition. Notes above the view give negative rows, and those
		// below give rows of visibleRows or more.
		return (byte) (TOP_KEY - note - firstNote);
	}

	/** The volume of the next note. */
	public byte getVolume() {
		return panel.getVolume();
	}

	/** The length of the next note in ticks. */
	public int span() {
		return panel.getSpeed();
	}

	/** The x of a tick within the grid. */
	public int tickToX(int tick) {
		return (tick - scrollStep * Constants.stepTicks) * scaleX / Constants.stepTicks;
	}

	/** Removes the note under the cursor, recorded for undo; true when there was one. */
	public boolean update() {
		SortedEntryList notes = sequencer.getTrack(channel);
		int size = notes.size;
		sequencer.insertNote(getCursorTick(), (byte) channel, (byte) getCursorPosition(), getVolume());
		// The result compares the track's size before and after, so any change of count, either
		// way, reads as true.
		return notes.size != size;
	}

	/** Moves the cursor one row down, the view following it. */
	public void scroll() {
		// Past the last visible row the view moves instead. This sets no bound; act undoes a move
		// out of minNote..maxNote.
		if (cursorRow < visibleRows - 1) {
			cursorRow++;
		} else {
			firstNote++;
		}
	}

	/** Draws a drum hit moved by the two offsets. */
	public void paint(Graphics g, Step step, int tickOffset, int noteOffset) {
		int row = toRelative(step.pitch + noteOffset);
		int x = tickToX(step.tick + tickOffset);
		// Only cells inside the grid are drawn. The square is one row high whatever the note's
		// length, with a one-pixel gap.
		if (row >= 0 && row < visibleRows && x >= 0 && x < gridWidth) {
			g.fillRect(x + 1, row * rowHeight + 1, rowHeight - 1, rowHeight - 1);
		}
	}

	/** Piano roll: black keys shaded, beats and bars as lines. */
	public void drawGrid(Graphics g) {
		g.setColor(0xE8E8E8);
		for (int row = 0; row < visibleRows; row++) {
			// Note % 12 of 1, 3, 6, 8 and 10 are the black keys, with 0 as C.
			int key = (TOP_KEY - firstNote - row) % 12;
			if (key == 1 || key == 3 || key == 6 || key == 8 || key == 10) {
				g.fillRect(gridLeft, gridTop + row * rowHeight, gridWidth, rowHeight);
			}
		}
		// Resolution 240 in 4/4 (power 2) gives 960 >> 2 = 240 ticks a beat. With eighths (power
		// 3) a beat is 120 ticks.
		int beat = (sequencer.getResolution() << 2) >> sequencer.denominatorPower;
		int bar = beat * sequencer.numerator;
		// Starts at the beat at or before the left edge: step 10 of 30 ticks is tick 300, which
		// gives 240.
		for (int tick = scrollStep * Constants.stepTicks / beat * beat; tickToX(tick) < gridWidth; tick += beat) {
			// bar > 0 keeps the modulo from dividing by zero when the numerator is 0.
			g.setColor(bar > 0 && tick % bar == 0 ? 0x808080 : 0xC8C8C8);
			g.fillRect(gridLeft + tickToX(tick), gridTop, 1, gridHeight);
		}
	}

	protected void paint(Graphics g) {
		// Read before panel.draw, since the flag decides whether the grid is drawn at all.
		boolean panelOnly = redraw;
		panel.draw(g);
		// The panel marks the first frame of an edit with a current step; once drawn it is
		// dropped, so that the panel's edit values can change.
		currentStep = null;
		if (panelOnly) {
			return;
		}
		// Drops any translation left over, so the grid is placed from the screen's origin.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, panelY + panelHeight, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.fillRect(0, panelY + panelHeight, getWidth(), getHeight());
		g.setColor(0xC8C8C8);
		drawGrid(g);
		g.translate(gridLeft, gridTop);
		// The clip reaches headerHeight above the grid and one row below it, where marks for notes
		// outside the view go.
		g.setClip(0, -headerHeight, gridWidth - gridLeft, gridHeight + rowHeight + headerHeight);
		for (Step step = sequencer.getTrack(channel).first(); step != null; step = step.next) {
			// Only events with a velocity on this channel are drawn; the track may hold other
			// events.
			if (step.velocity != 0 && step.channel == channel) {
				g.setColor(step.flag == 1 ? 0xD00000 : 0x0000A0);
				paint(g, step, 0, 0);
			}
		}
		CommandPlan plan = sequencer.commandPlan;
		if (editing && plan.removed != null) {
			// The selection taken out for the edit, where the deltas would put it.
			g.setColor(0xE08040);
			for (Step step = plan.removed.first(); step != null; step = step.next) {
				if (step.velocity != 0 && step.channel == channel) {
					paint(g, step, editTicks(), editNotes());
				}
			}
		}
		g.setColor(0xFF0000);
		// At least 2 pixels wide. A span of 120 ticks at 30 ticks a step and 2 pixels a step is 8
		// pixels.
		g.drawRect(tickToX(getCursorTick()), cursorRow * rowHeight,
				Math.max(span() * scaleX / Constants.stepTicks, 2), rowHeight);
		g.translate(-gridLeft, -gridTop);
		if (message != null) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setFont(AppMidlet.smallFont);
			g.setColor(0x000000);
			g.drawString(message, 2, gridTop, Graphics.TOP | Graphics.LEFT);
		}
	}

	private int editTicks() {
		int offset = previewStep == null ? 0 : previewStep.tick;
		// Steps moved since the edit began, in ticks, plus the preview's offset. From step 10 to
		// step 14 at 30 ticks, with no preview, that is 120.
		return (scrollStep + cursorOffset - editStep) * Constants.stepTicks + offset;
	}

	private int editNotes() {
		// Positive when the cursor moved up to higher notes.
		return getCursorPosition() - editNote;
	}

	/**
	 * Number keys 1 field, 3 dotted / triplet, 7 and 9 lower and raise it, 0 offset to zero,
	 * * and # volume. The cursor moves by the game actions ("Джойстик") or by 2, 4, 6, 8 and 5
	 * ("Клавиатура").
	 */
	protected void keyPressed(int keyCode) {
		message = null;
		boolean panelOnly = true;
		switch (keyCode) {
			case KEY_NUM1:
				panel.cycleSelection();
				break;
			case KEY_NUM0:
				panel.resetOffset();
				break;
			case KEY_STAR:
				panel.decreaseVolume();
				break;
			case KEY_POUND:
				panel.increaseVolume();
				break;
			case KEY_NUM3:
				// These keys can change span(), which sizes the cursor box and the cursor's steps,
				// so the whole screen is repainted.
				panelOnly = false;
				panel.toggleTriplet();
				break;
			case KEY_NUM7:
				panelOnly = false;
				panel.decrease();
				break;
			case KEY_NUM9:
				panelOnly = false;
				panel.increase();
				break;
			default:
				panelOnly = false;
				// Option 4 at 0 uses the device's game actions. A key with no action returns with
				// no repaint.
				if (!act(OptionsScreen.settings[4] == 0 ? getGameAction(keyCode) : keyAction(keyCode))) {
					return;
				}
		}
		// Tells paint whether to draw the panel only.
		redraw = panelOnly;
		if (panelOnly) {
			repaint(0, panelY, panelWidth, panelHeight);
		} else {
			repaint();
		}
		// Draws now, with this redraw value, before another key can change the single flag.
		serviceRepaints();
	}

	private static int keyAction(int keyCode) {
		switch (keyCode) {
			case KEY_NUM2:
				return UP;
			case KEY_NUM8:
				return DOWN;
			case KEY_NUM4:
				return LEFT;
			case KEY_NUM6:
				return RIGHT;
			case KEY_NUM5:
				return FIRE;
		}
		// 0 falls to act's default and is ignored.
		return 0;
	}

	/** Acts on a game action; false when there is none. */
	private boolean act(int action) {
		// Kept so a move that leaves minNote..maxNote can be undone.
		int note = getCursorPosition();
		int top = firstNote;
		int row = cursorRow;
		// The cursor moves by the note's length, and at least one step.
		int steps = Math.max(span() / Constants.stepTicks, 1);
		switch (action) {
			case LEFT:
				cursorOffset -= steps;
				if (cursorOffset < 0) {
					// The overshoot scrolls the view, which stops at 0. At scrollStep 5, offset 1
					// and 4 steps, the view goes to 2 and the offset to 0.
					scrollStep = (short) Math.max(scrollStep + cursorOffset, 0);
					cursorOffset = 0;
				}
				break;
			case RIGHT:
				cursorOffset += steps;
				// The view follows when the cursor's note would leave it.
				int over = cursorOffset + steps - (gridWidth - gridLeft) / scaleX;
				// over <= cursorOffset keeps the offset from going negative. A note wider than the
				// view does not scroll it.
				if (over > 0 && over <= cursorOffset) {
					scrollStep += over;
					cursorOffset -= over;
				}
				break;
			case UP:
				if (cursorRow > 0) {
					cursorRow--;
				} else {
					firstNote--;
				}
				break;
			case DOWN:
				scroll();
				break;
			case FIRE:
				if (!editing) {
					update();
				}
				break;
			default:
				return false;
		}
		startPosition = scrollStep + cursorOffset;
		// Only the vertical move is undone. A horizontal move stays, and startPosition has already
		// followed it.
		if (getCursorPosition() < minNote || getCursorPosition() > maxNote) {
			firstNote = top;
			cursorRow = row;
		} else if (getCursorPosition() != note) {
			// Sounds only when the note changed. Channel 9 plays as instrument -1, the drums.
			app.appState.playNoteSample((byte) (channel == 9 ? -1 : sequencer.getProgram(channel)),
					(byte) getCursorPosition());
		}
		return true;
	}

	public void commandAction(Command c, Displayable d) {
		message = null;
		byte index = (byte) channel;
		MidiPlayer player = app.appState;
		try {
			// Any other command ends an edit first, so the edit is one step of undo.
			if (editing) {
				// Puts the moved notes back as one change. Velocity 0 is passed when there is no
				// preview step.
				TrackEditor.adjustNotes(sequencer, index, editTicks(), editNotes(),
						previewStep == null ? 0 : previewStep.velocity);
				editing = false;
				if (c == editCommand) {
					// Pressing Правка while editing only ends the edit; it does not start a new
					// one.
					c = null;
				}
			}
			if (c == Commands.backCommand) {
				app.composition.applyPosition();
			} else if (c == editCommand) {
				// While editing, paint draws plan.removed moved by the cursor's deltas from this
				// step and note.
				TrackEditor.deleteSelected(sequencer, index);
				editStep = scrollStep + cursorOffset;
				editNote = getCursorPosition();
				editing = true;
				previewStep = null;
			} else if (c == selectCommand) {
				// The first press marks and the second closes the range. The ends may be marked in
				// either order.
				if (markTick < 0) {
					markTick = getCursorTick();
					message = "Выделить до ...";
				} else {
					selectionFrom = Math.min(markTick, getCursorTick());
					selectionTo = Math.max(markTick, getCursorTick());
					markTick = -1;
					player.track.initialize(sequencer, index, selectionFrom, selectionTo, true);
				}
			} else if (c == clearCommand) {
				markTick = -1;
				TrackEditor.clearSelection(sequencer, index);
			} else if (c == copyCommand) {
				player.track.initialize(sequencer, index, 0, 0, false);
			} else if (c == pasteCommand) {
				player.track.paste(sequencer, index, getCursorTick(), 0);
			} else if (c == replaceCommand) {
				player.track.paste(sequencer, index, getCursorTick(), 1);
			} else if (c == insertCommand) {
				player.track.paste(sequencer, index, getCursorTick(), 2);
			} else if (c == deleteCommand) {
				TrackEditor.deleteSelected(sequencer, index);
			} else if (c == cutCommand) {
				// Uses the range of the last completed selection, and does nothing while it is
				// empty.
				if (selectionTo > selectionFrom) {
					TrackEditor.removeRange(sequencer, index, selectionFrom, selectionTo);
				}
			} else if (c == undoCommand) {
				sequencer.commandPlan.undo();
			} else if (c == redoCommand) {
				sequencer.commandPlan.redo();
			} else if (c == playTrackCommand) {
				player.exportTrack2(sequencer, 0, getCursorTick(), channel);
			} else if (c == playAllCommand) {
				player.playSong(sequencer, getCursorTick());
			} else if (c == Commands.stopCommand) {
				player.stopPlayback();
			}
		} catch (Exception e) {
			// Any failure shows as the message instead of leaving the listener.
			message = e.toString();
		}
		// Every command repaints the whole screen.
		redraw = false;
		repaint();
	}
}
