import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class VolumeForm extends Form implements CommandListener {
    /** Переключатели соло каналов */
    private ChoiceGroup[] soloGroups;
    /** Шкалы громкости каналов */
    private Gauge[] volumeGauges;
    /** Номера показываемых каналов */
    private Vector trackIds = null;
    /** Редактируемая мелодия */
    private Song song;
    /** Экран, на который вернуться */
    private Displayable returnScreen;
    /** Проигрыватель, которым прослушиваем мелодию */
    private MidiPlayer navigator;
    /** Число делений шкалы громкости */
    private byte levelScale = 16;
    /** Громкости каналов до открытия формы */
    private byte[] savedVolumes = null;
    /** Флаги соло каналов до открытия формы */
    private boolean[] savedSolos = null;

    public VolumeForm(Song thatSong, Vector selected,
            MidiPlayer parent, Displayable previous) {
        super("Громкость");
        song=thatSong;
        trackIds = selected;
        navigator=parent;
        returnScreen=previous;
        // Сохраняем текущие значения громкости и соло:
        savedVolumes = song.getVolumes();
        savedSolos = song.getSolos();
        buildItems();
    }

    /** Создает элементы формы для каждого канала. */
    private void buildItems() {
        int tracks = trackIds.size();
        soloGroups = new ChoiceGroup[tracks];
        volumeGauges = new Gauge[tracks];
        String[] soloLabel = new String[1];
        soloLabel[0] = "Соло";
        String no = "";
        boolean[] soloFlags = song.getSolos();
        for (int i = 0; i < tracks; i++) {
            byte track = ((Byte)trackIds.elementAt(i)).byteValue();
            // Номер канала и название инструмента:
            soloGroups[i] = new ChoiceGroup("Трек #" + track
                + ":\n" + Constants.instrumentNames[song.getProgram(track) + 1],
                Choice.MULTIPLE, soloLabel, null);
            // soloFlags is indexed by channel number, not by form row.
            soloGroups[i].setSelectedIndex(0, soloFlags[track]);
            volumeGauges[i] = new Gauge(no, true, levelScale,
                toGaugeValue(savedVolumes[track]));
            append(soloGroups[i]);
            append(volumeGauges[i]);
            // Spacer string between channel rows.
            append("     ");
        }
        addCommand(Commands.playCommand);
        addCommand(Commands.originalCommand);
        addCommand(Commands.okCommand);
        addCommand(Commands.cancelCommand);
        setCommandListener(this);
    }

    /**
     * Обработчик команд формы
     */
    public final void commandAction(Command command, Displayable screen) {
        if (command == Commands.okCommand) {
            // Применяем изменения и возвращаемся
            applyChanges();
            AppMidlet.getDisplay().setCurrent(returnScreen);
            return;
        }
        if (command == Commands.cancelCommand) {
            // Восстанавливаем сохраненные значения и возвращаемся
            restoreSaved();
            AppMidlet.getDisplay().setCurrent(returnScreen);
            return;
        }
        if (command == Commands.playCommand) {
            // Применяем изменения и прослушиваем.
            applyChanges();
            try {
                navigator.playSong(song,
                        Settings.startPosition * Constants.stepTicks);
                // The Stop command is added only after play returns without an exception.
                addCommand(Commands.stopCommand);
            } catch (Exception e) {
                AppMidlet.getDisplay().setCurrent(new Alert("Ошибка", "Msg:\n" + e, null, null), this);
            }
            return;
        }
        if (command == Commands.originalCommand) {
            // Восстанавливаем сохраненные значения и прослушиваем
            restoreSaved();
            try {
                navigator.playSong(song,
                        Settings.startPosition * Constants.stepTicks);
                addCommand(Commands.stopCommand);
            } catch (Exception e) {
                AppMidlet.getDisplay().setCurrent(new Alert("Ошибка", "Msg:\n" + e, null, null), this);
            }
            return;
        }
        if (command == Commands.stopCommand) {
            // Останавливаем проигрывание и убираем команду.
            navigator.stopPlayback();
            removeCommand(Commands.stopCommand);
        }
    }

    /** Переносит значения громкости и соло из формы в мелодию. */
    private void applyChanges() {
        // The return value of this first call is not used.
        anySelected();
        for (int i = 0; i < trackIds.size(); i++) {
            byte track = ((Byte)trackIds.elementAt(i)).byteValue();
            song.setVolume(track, toLevel(volumeGauges[i].getValue()));
            song.setSolo(track, soloGroups[i].isSelected(0));
        }
        // Solo mode is on if any shown channel has solo; channels not shown in the form do not
        // count.
        song.anySolo = anySelected() ;
    }

    /**
     * @return true, если хотя бы у одного канала включено соло.
     */
    private boolean anySelected() {
        boolean result = false;
        for (int i = 0; i < trackIds.size(); i++) {
            if (soloGroups[i].isSelected(0)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Восстанавливает громкость и соло всех каналов, сохраненные при открытии формы.
     */
    private void restoreSaved() {
        // Restores all 16 channels, so savedVolumes and savedSolos must hold at least 16 entries.
        for (int i = 0; i < 16; i++) {
            song.setVolume(i, savedVolumes[i]);
            song.setSolo(i, savedSolos[i]);
        }
        // Called after the restore so the channels take the restored values.
        song.updateSolo();
    }

    /** @return Уровень громкости канала для значения шкалы. */
    private byte toLevel(int gaugeValue) {
        // Gauge 0..levelScale maps to 0..64, e.g. 8 of 16 gives 32.
        return (byte)(gaugeValue * 64 / levelScale);
    }

    /** @return Значение шкалы для уровня громкости канала. */
    private int toGaugeValue(byte level) {
        // Integer division: level 30 with scale 16 gives 7, so a round trip can lower the level.
        return level * levelScale / 64;
    }
}
