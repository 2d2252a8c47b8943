import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/** Список событий смены темпа. */
public final class TempoList extends List implements CommandListener {
    /** Редактируемая мелодия */
    private Song song;
    /** Проигрыватель, через дисплей которого переключаются экраны */
    private MidiPlayer navigator;
    /** Экран, на который вернуться по команде "назад" */
    private Displayable returnScreen;
    /** События смены темпа в порядке списка */
    private Vector tempoEvents;

    /**Команда "Изменить темп". */
    private static Command editCommand =
        new Command("Изменить темп", Command.ITEM, 1);
    /**Команда "Удалить темп". */
    private static Command deleteCommand =
        new Command("Удалить темп", Command.ITEM, 1);

    /** Число тиков в такте */
    private int unitTicks = 0;
    /** Число долей в такте */
    private int beatUnits = 4;
    /** Длительность доли (знаменатель размера) */
    private int gridSize = 4;
    /** Индекс редактируемого события или -1 для нового */
    private int selectedIndex = -1;

/** @param selectedTrack Редактируемая мелодия.
* @param aNavigator Проигрыватель.
* @param callback Экран возврата. */
    public TempoList(Song selectedTrack,
            MidiPlayer aNavigator, Displayable callback) {
        super("Темп", Choice.IMPLICIT);
        song=selectedTrack;
        navigator=aNavigator;
        returnScreen=callback;
        tempoEvents=new Vector();
        beatUnits = song.numerator;
        // Denominator is stored as a power of two, e.g. 2 gives a quarter note.
        gridSize = 1 << song.denominatorPower;
        // Ticks per bar, e.g. resolution 96 in 3/4: 96*4*3/4 = 288.
        unitTicks = song.getResolution() * 4 * beatUnits / gridSize;
        addCommand(editCommand);
        addCommand(deleteCommand);
        addCommand(Commands.backCommand);
        setCommandListener(this);

        // Чтение событий смены темпа (FF 51) из дорожки 0.
        Step currEvent = song.getTrack(0).first();
        while (currEvent != null) {
            if (currEvent instanceof MetaEvent) {
                MetaEvent metaEvent = (MetaEvent)currEvent;
                // Bytes FF 51 as signed Java bytes mark a set-tempo meta event.
                if (metaEvent.data[0] == -1 && metaEvent.data[1] == 81) {
                    int n = 0;
                    // The tempo is a 24-bit big-endian value in data bytes 3..5.
                    for (int k = 3; k <= 5; k++)
                        n = (n << 8) | (0xFF & metaEvent.data[k]);
                    tempoEvents.addElement(metaEvent);
                    append(describeEvent(currEvent, n), null);
                }
            }
            currEvent = currEvent.next;
        }
    }

    /**
     * Описывает событие как строку.
     * @param event Событие смены темпа.
     * @param tempo Величина темпа в формате MIDI.
     * @return Строка вида такт:доля:тик - BPM
     */
    private String describeEvent(Step event, int tempo) {
        // Ticks per beat, e.g. 96 and power 3 give 48.
        int unitClocks = (song.getResolution() << 2) >> song.denominatorPower;
        int value = Song.tempoToBpm(tempo);
        return "" + event.tick / unitTicks
            + ":" + event.tick * beatUnits / unitTicks % beatUnits
            + ":" + event.tick % unitClocks
            + " - " + value;
    }

    /**
     * Показывает форму ввода позиции и величины темпа.
     * @param startPosition Номер такта.
     * @param tempo Значение темпа (BPM).
     */
    private void showEditForm(int startPosition, int tempo) {
        Form f = new Form("Изменить темп");
        final TextField startField = new TextField("Время начала", "" + startPosition,
                4, TextField.NUMERIC);
        f.append(startField);
        final TextField tempoField = new TextField("Темп", "" + tempo,
                4, TextField.NUMERIC);
        f.append(tempoField);
        f.addCommand(Commands.okCommand);
        f.addCommand(Commands.cancelCommand);
        f.setCommandListener(new CommandListener() {
            /** Заменяет редактируемое событие новым или добавляет новое. */
            public final void commandAction(Command c, Displayable d) {
                if (c == Commands.okCommand) try {
                    // An empty field throws NumberFormatException before anything changes.
                    final int tempoValue = Song.bpmToTempo(
                        Integer.parseInt(tempoField.getString(), 10));
                    final int startPosition = unitTicks *
                        Integer.parseInt(startField.getString(), 10);
                    // Editing works by deleting the old event and adding a new one.
                    if (selectedIndex >= 0)
                        removeTempo(selectedIndex);
                    selectedIndex = -1;
                    final MetaEvent newEvent =
                        song.setTempo(startPosition, tempoValue);
                    // Вставить в список с сохранением порядка позиций:
                    int i = 0;
                    while (i < tempoEvents.size()) {
                        final MetaEvent event =
                            (MetaEvent)tempoEvents.elementAt(i);
                        // Keeps tempoEvents and the visible list sorted by tick; an event at the
                        // same tick goes after existing ones.
                        if (event.tick > startPosition) break;
                        i++;
                    }
                    tempoEvents.insertElementAt(newEvent, i);
                    insert(i, describeEvent(newEvent, tempoValue), null);
                } catch (NumberFormatException e) {
                    // The list stays as it was.
                }
                // Вернуться к списку.
                navigator.display.setCurrent(TempoList.this);
            }
        });
        navigator.display.setCurrent(f);
    }

    /**
     * Удаляет событие смены темпа.
     * @param index Индекс события в списке.
     */
    private void removeTempo(int index) {
        song.removeTempo((MetaEvent)tempoEvents.elementAt(index));
        tempoEvents.removeElementAt(index);
        delete(index);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == editCommand) {
            selectedIndex = -1;
            showEditForm(0, 120);
        } else if (c == deleteCommand) {
            // At least one tempo event always stays.
            if (tempoEvents.size() > 1) // Последнее событие не удаляется.
                removeTempo(getSelectedIndex());
        } else if (c == Commands.backCommand) {
            navigator.display.setCurrent(returnScreen);
        } else {
            // Редактирование выбранного события.
            int selected = getSelectedIndex();
            MetaEvent selectedEvent =
                    (MetaEvent)tempoEvents.elementAt(selected);
            // Декодирование темпа из события.
            int tempo = 0;
            for (int i = 3; i <= 5; i++)
                tempo = (tempo<<8) | (0xFF & selectedEvent.data[i]);
            tempo = Song.tempoToBpm(tempo);
            // Номер такта события:
            int startPosition = selectedEvent.tick / unitTicks;
            selectedIndex = selected;
            showEditForm(startPosition, tempo);
        }
    }
}
