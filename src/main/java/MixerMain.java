/*
 * MIDlet entry point: startApp stores itself in the static midlet field that AppMidlet's
 * constructor reads, then shows the splash canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MixerMain extends MIDlet
{
	public static MIDlet midlet = null;
	private SplashCanvas launcher;

	public void startApp() {
		midlet = this;
		launcher = new SplashCanvas(this);
		Display.getDisplay(this).setCurrent(launcher);
	}

	public void destroyApp(boolean arg0) {notifyDestroyed();}

	public void pauseApp() {}

}
