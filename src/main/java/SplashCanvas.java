import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Заставка, показываемая на время создания приложения.
 */
public final class SplashCanvas extends Canvas implements Runnable {
    /** Логотип на заставке */
    private Image logo;
    /** Мидлет, чей дисплей используется */
    private MIDlet midlet;
    /** run() уже поставлен в очередь */
    private boolean started = false;

    public SplashCanvas(MIDlet startAppOwner) {
        midlet = startAppOwner;
        try {
            logo = Image.createImage("/img/MidEdit.png");
        } catch (IOException ioe) {
            // Логотип не загружен - показать ошибку.
            Alert alert = new Alert("Ошибка", ioe.toString(), null, null);
            // The splash keeps going without a logo; paint only skips drawing it.
            Display.getDisplay(midlet).setCurrent(alert);
        }
        // Полноэкранный режим может не поддерживаться.
        try {
            setFullScreenMode(true);
        } catch (Exception e) {}
    }

    /** Создает приложение.  */
    public final void run() {
        // Called again outside try; an exception here is not caught in run.
        setFullScreenMode(true);
        try {
            long initTime = System.currentTimeMillis();
            // Creating the application is the slow step this splash covers.
            new AppMidlet();
            // Заставка показывается не менее одной секунды.
            initTime = System.currentTimeMillis() - initTime;
            if (initTime < 1000) Thread.sleep(1000 - initTime);
        } catch (Exception e) {
            Alert alert = new Alert("Ошибка", e.toString(), null, null);
            Display.getDisplay(midlet).setCurrent(alert);
        }
    }

    /**
     * Рисует черный фон с логотипом в центре и при первой отрисовке ставит run() в очередь.
     * @param g графический контекст.
     */
    public final void paint(Graphics g) {
        Display display = Display.getDisplay(midlet);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (logo != null)
            g.drawImage(logo, getWidth() / 2, getHeight() / 2,
                Graphics.HCENTER | Graphics.VCENTER);
        // Queues run on the first paint only, so a repaint does not create the application again.
        if (!started) {
            started = true;
            display.callSerially(this);
        }
    }
}
