/*
 * Starts the application through Host and walks the main menu. It checks the six entries, opens
 * the about form and returns from it, and checks that the splash builds the application only once.
 * Exit should then end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    @Test
    public void startShowsTheMainMenuAboutReturnsToItAndExitEndsTheMidlet() throws Exception {
        AppMidlet app = Host.start();
        Form menu = (Form) Host.current();
        // Each entry is a StringItem, in this order.
        String[] labels = { "Новый", "О программе", "Открыть", "JSR75", "Опции", "Выход" };
        assertEquals(labels.length, menu.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((StringItem) menu.get(i)).getText());
        }

        app.commandAction(AppMidlet.aboutCommand, menu.get(1));
        Host.waitFor(AppMidlet.aboutForm);
        // Отмена on the about form's first item returns to the main menu.
        Host.itemCommand(0, "Отмена");
        Host.waitFor(AppMidlet.mainForm);

        // The splash builds the application on its first paint only, not again on a repaint.
        SplashCanvas splash = new SplashCanvas(MixerMain.midlet);
        // The repaint must leave AppMidlet.mainForm the same object; currentAfterQueue lets any
        // queued build run first.
        Graphics g = Image.createImage(8, 8).getGraphics();
        splash.paint(g);
        Host.currentAfterQueue();
        Form built = AppMidlet.mainForm;
        splash.paint(g);
        Host.currentAfterQueue();
        assertSame(built, AppMidlet.mainForm);

        app.commandAction(AppMidlet.exitCommand, menu.get(5));
        // Exit leaves no MIDlet context for the midlet.
        assertNull(MIDletBridge.getMIDletContext(MixerMain.midlet));
    }
}
