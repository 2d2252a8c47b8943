import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/** Форма, показывающая ход длительной операции и занятую память. */
public final class MemoryForm extends Form implements Runnable,
        CommandListener {
    /** Индикатор хода операции в процентах */
    private Gauge progressGauge;
    /** Индикатор занятой памяти */
    private Gauge memoryGauge;
    /** Среда выполнения для запроса памяти */
    public Runtime runtime;
    /** Общий объем памяти */
    public int totalMemory;
    /** Текущее состояние в процентах */
    public int progress;
    /** Операция, ход которой показывает форма */
    public MidiFileWriter player;
    /** Экран, на который вернуться */
    public Displayable returnScreen;
    /** Проигрыватель, через дисплей которого переключаются экраны */
    public MidiPlayer navigator;

    /**
     * @param progressCaption Заголовок индикатора хода операции.
     * @param progressReporter Операция, сообщающая о ходе.
     * @param returnInto Экран возврата.
     * @param navigation Проигрыватель.
     */
    public MemoryForm(String progressCaption, MidiFileWriter progressReporter,
            Displayable returnInto, MidiPlayer navigation) {
        super("MidEdit");
        player = progressReporter;
        returnScreen = returnInto;
        navigator = navigation;
        runtime = Runtime.getRuntime();
        totalMemory = (int)runtime.totalMemory();
        progress = 0;
        progressGauge = new Gauge(progressCaption, false, 100, 0);
        memoryGauge = new Gauge("Память", false, 100,
            (totalMemory - (int)runtime.freeMemory()) * 100 / totalMemory);
        append(progressGauge);
        append(memoryGauge);
        addCommand(Commands.cancelCommand);
        setCommandListener(this);
    }

    /** Обновляет оба индикатора. */
    private void updateGauge(int newValue) {
        progressGauge.setValue(newValue);
        memoryGauge.setValue(
            (totalMemory - (int)runtime.freeMemory()) * 100 / totalMemory);
    }

    /** Раз в секунду обновляет индикаторы, пока операция не завершена. */
    public final void run() {
        try {
            // The first update is delayed by one second.
            Thread.sleep(1000);
            // The loop stops only when cancel sets progress to 100.
            while (progress < 100) {
                updateGauge(player.getProgress());
                Thread.sleep(1000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Любая команда прерывает операцию и возвращает на предыдущий экран.
     * @param c команда.
     * @param d экран, для которого вызвана команда.
     */
    public final void commandAction(Command c, Displayable d) {
        cancel();
        navigator.display.setCurrent(returnScreen);
    }

    /**
     * Прерывает операцию и останавливает обновление индикаторов.
     */
    public final void cancel() {
        // cancel sets progress to 100, which also ends run.
        player.cancel();
        progress = 100;
    }
}
