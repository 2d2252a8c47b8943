import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    @Test
    public void startShowsTheMainMenuAboutReturnsToItAndExitEndsTheMidlet() throws Exception {
        AppMidlet app = Host.start();
        Form menu = (Form) Host.current();
        String[] labels = { "Новый", "О программе", "Открыть", "JSR75", "Опции", "Выход" };
        assertEquals(labels.length, menu.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((StringItem) menu.get(i)).getText());
        }

        app.commandAction(AppMidlet.aboutCommand, menu.get(1));
        Host.waitFor(AppMidlet.aboutForm);
        Host.itemCommand(0, "Отмена");
        Host.waitFor(AppMidlet.mainForm);

        app.commandAction(AppMidlet.exitCommand, menu.get(5));
        assertNull(MIDletBridge.getMIDletContext(MixerMain.midlet));
    }
}
