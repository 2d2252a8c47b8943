/*
 * Builds the editor's main menu and carries out its choices: each entry is an Item whose default
 * command reaches commandAction, which picks the action by the command's priority. Continue, Save
 * and Save as join the menu when switchToFullMenu runs. Opening and saving go through FileChooser
 * callbacks that load or save the current Commands composition, and a new or loaded composition is
 * shown and then started on its own thread. FileChooser and SaveNameAction share the static
 * display, mainForm, commands and jsrEnabled, and showAlert(null) is the usual way back to the
 * menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet implements ItemCommandListener{

/**
 * Each command's priority doubles as its id: commandAction switches on getPriority(), so
 * priorities 0 to 10 must stay distinct and match the case labels there.
 */
public static Command newCommand = new Command("Новый", Command.SCREEN, 0);
public static Command continueCommand = new Command("Продолжить", Command.SCREEN, 1);
public static Command aboutCommand = new Command("О программе", Command.SCREEN, 2);
public static Command openCommand = new Command("Открыть", Command.SCREEN, 3);
public static Command saveCommand = new Command("Сохранить", Command.SCREEN, 4);
public static Command saveAsCommand = new Command("Сохранить как", Command.SCREEN, 5);
public static Command jsr75Command = new Command("JSR75", Command.SCREEN, 6);
public static Command rmsCommand = new Command("RMS", Command.SCREEN, 7);
public static Command exitCommand = new Command("Выход", Command.SCREEN, 8);
public static Command optionsCommand = new Command("Опции", Command.SCREEN, 9);
public static Command cancelCommand = new Command("Отмена", Command.CANCEL, 10);
private String pendingName;
private TextBox nameBox;
public static Display display;
public MidiPlayer appState;
public Commands composition;
public MIDlet midlet;
private FileChooser lastChooser;


/**
 * Flipped by the JSR75 and RMS menu commands and cleared by switchToFullMenu; FileChooser offers
 * its Up command only while it is false.
 */
public static boolean jsrEnabled = false;
public static Form mainForm = new Form(null);
public static Form aboutForm;
/**
 * 0 until switchToFullMenu inserts its three extra items, then 1; it stops a second insertion and
 * shifts the index of the storage toggle item.
 */
public static int extraMenuShown = 0;


public Item[] menuItems = {
        makeItem(newCommand, "0", this),
        makeItem(aboutCommand, "2", this),
        makeItem(openCommand, "3", this),
        makeItem(jsr75Command, "6", this),
	makeItem(optionsCommand, "7", this),
	makeItem(exitCommand, "8", this),
};

public static javax.microedition.lcdui.Font smallFont;
static {
smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
public OptionsScreen settings;

/**
 * MixerMain.startApp must have stored the MIDlet before this runs, since the display is looked up
 * from it.
 */
public AppMidlet() {
settings = new OptionsScreen(this);

this.midlet= MixerMain.midlet;
display = Display.getDisplay(midlet);
buildMainForm();
}
public  static Display getDisplay() 
{
return display;
} 
private void buildMainForm() {

// Appended one by one: MicroEmulator's Form cannot insert into a form built from a full array,
// which switchToFullMenu does.
mainForm = new Form(null);
for (int i = 0; i < menuItems.length; i++) mainForm.append(menuItems[i]);

display.setCurrent(mainForm);

appState = new MidiPlayer(midlet, this);
}
public static Image loadIcon(String name){
	Image icon = null;
	try{

		icon = Image.createImage( "/img/main/"+name+".png" );
	}catch(IOException e){}
	return icon;
}

/**
 * With an icon the entry is an ImageItem, otherwise a small-font text button with the command's
 * label; either way cmd becomes its default command, so selecting it calls commandAction with cmd
 * and this item.
 */
private Item makeItem( Command cmd, String icon, ItemCommandListener listener ){
	Image image = null;
	Item item = null;
	if( (image=loadIcon(icon)) == null){
		item = makeLabel(cmd.getLabel(), Item.BUTTON, cmd);
	} else {
		item = new ImageItem(null, image, Item.LAYOUT_2, null);
		item.setItemCommandListener( listener );
	}
	item.setDefaultCommand( cmd );
	return item;
}
private Item makeLabel(String str, int kind, Command cmd){
	StringItem item = new StringItem( null, str, kind );
	item.setFont( smallFont );
	item.setDefaultCommand( cmd );
	item.setItemCommandListener( this );
	return item;
}
public final void showError(final String full) {

composition.showError(full);

}
/**
 * A null alert means go straight back to the menu, and several handlers call showAlert(null) for
 * just that.
 */
public static void showAlert(final Alert alert){
	if( alert != null ){
		// Queued behind the wait form's switch: MicroEmulator shows an alert at once, so the
		// wait form would cover it.
		display.callSerially(new Runnable(){ public void run(){ display.setCurrent(alert, mainForm); } });
		return;
	}
	display.setCurrent(mainForm);
}
public static Displayable getMainForm(){
	return mainForm;
}

/**
 * Holds the name or full path of the song being opened or saved; SaveNameAction reads and rewrites
 * it through these accessors.
 */
void setPendingName(String name){
	pendingName = name;
}
String getPendingName(){
	return pendingName;
}
void setNameBox(TextBox box){
	nameBox = box;
}
TextBox getNameBox(){
	return nameBox;
}

/**
 * The folder-mode chooser shows its wait form and starts listing as soon as it is built;
 * SaveNameAction then handles Save here and Cancel.
 */
private void openSaveChooser(){
	appState.applyFileStorage();
	final FileChooser fc = new FileChooser(mainForm, "/",true, MidiPlayer.getFileStorage());

	fc.callback = new SaveNameAction(this, fc);
}
private void openLoadChooser(){
	appState.applyFileStorage();
	if (lastChooser==null||lastChooser.getSelectedPath()==null) {
		final FileChooser fc = new FileChooser(mainForm, "/", false, MidiPlayer.getFileStorage());
		fc.callback = new ChangeListener(){
		public void notifyChanged(){
			// A null path means the chooser was cancelled or its listing failed, and the else
			// branch just returns to the menu.
			if(fc.getSelectedPath()!= null){
				try

{

				// stop old song
				if( composition != null ) composition.stopPlayback();
				composition = null;
				// The old song is stopped and its reference dropped before gc, so its memory can
				// be reclaimed before the new one is loaded.
				System.gc();

                                display.setCurrent( mainForm );
				pendingName=fc.getSelectedPath();
				
				// new song
				composition =  new Commands(AppMidlet.this, pendingName);
				// The new composition is put on screen first and then run on its own thread; the
				// catch stops whatever was built and shows the error.
				display.setCurrent(composition);
				new Thread( composition  ).start();
				}catch(Exception e){ Alert error = new Alert( "Ошибка при открытии"+e.getMessage(), null, loadIcon("error"), null); display.setCurrent(error); 
				// stop old song
				if( composition != null ) composition.stopPlayback();
				composition = null;
                                }

			}else{
				showAlert(null);
			}
		}
	};
		}else{

		lastChooser.reload();
		display.setCurrent(lastChooser);
	}
}//конец функции

/**
 * Adds Continue, Save and Save as on the first call only, then resets the storage toggle. Example:
 * New, About, Open, JSR75, Options, Exit becomes New, Continue, About, Open, Save, Save as, JSR75,
 * Options, Exit after the three inserts.
 */
public final void switchToFullMenu(){
	if( extraMenuShown == 0 ){
		mainForm.insert( 1, makeItem(continueCommand, "1", this) );
		mainForm.insert( 4, makeItem(saveCommand, "4", this) );
		mainForm.insert( 5, makeItem(saveAsCommand, "5", this) );
	}
	extraMenuShown = 1;
	jsrEnabled = false;
	MidiPlayer.setFileStorage(false);
	// The toggle item sits at index 3 in the short menu and at 3+1*3 = 6 in the full one; removing
	// both commands before setting jsr75Command leaves it offering JSR75, matching the false flags
	// set above.
	mainForm.get(3+extraMenuShown*3).removeCommand( rmsCommand );
	mainForm.get(3+extraMenuShown*3).removeCommand( jsr75Command );
	mainForm.get(3+extraMenuShown*3).setDefaultCommand( jsr75Command );
	showAlert(null);
}

public final void commandAction(Command cmd, Item item) {


final int id = cmd.getPriority();

switch( id ){
	case 0: // new

		MidiPlayer.newSequence();
		try{
			if(composition != null) composition.stopPlayback();

			composition = null;

			System.gc();

			pendingName = "newmix";

			MidiPlayer.setFileStorage(true);
			composition = new Commands( this );
			if( composition == null )
				throw new Exception( "compositionForm == null" );

			display.setCurrent( composition );
		      
       			new Thread( composition ).start();
			return;
		}catch(Exception e){
			Alert error = new Alert( e.getMessage(), null, loadIcon("error"), null);
			display.setCurrent(error);
		}
	return;
	case 1:
		MidiPlayer.setFileStorage(true);
		display.setCurrent( composition );
		return;
	case 2: // about
		// Rebuilt on each visit; every label carries cancelCommand as its default, so selecting
		// one comes back to the menu through case 10.
		Item[] it = {
			makeLabel( "Midedit - mobile midi editor\nAuthor - Sample Dev\n", StringItem.PLAIN, cancelCommand ),
			makeLabel( "http://author.example\n", StringItem.BUTTON, cancelCommand ),
			makeLabel( "Mods - Sample Modder\n", StringItem.PLAIN, cancelCommand ),
			makeLabel( "http://editor.example", StringItem.BUTTON, cancelCommand ),
			new TextField( "Forum seclub.org", "http://seclub.org/forum/index.php?tid=6551", 60, TextField.ANY ),
			makeLabel( "Thanks to:", StringItem.BUTTON, cancelCommand ),
			makeLabel( "UserOne - adapted for Nokia\nUserTwo - adapted for Sony Erricson\nUserThree\nUserFour - ideas, beta-testing\nUserFive - graphics", StringItem.PLAIN, cancelCommand )
		};
		aboutForm = new Form( "О программе", it);

		display.setCurrent( aboutForm );
		return;
	case 3:
		openLoadChooser();
		return;
	case 4:

		// A song never saved before goes through the folder chooser; otherwise it is written again
		// under its own name and the title is refreshed.
		if (composition.newProject)
		openSaveChooser();
                else {
                	pendingName=composition.getName();
                try{
                appState.applyFileStorage();
		composition.saveAs( pendingName );
		composition.setTitle( pendingName );
                }catch(Exception e){
			Alert error = new Alert( e.getMessage(), null, loadIcon("error"), null);
			display.setCurrent(error);
		}

                }

return;
	case 5:

		openSaveChooser();

		return;
	case 6:
	      // The JSR75 and RMS cases mirror each other: each flips jsrEnabled, sets the storage
	      // flag and swaps the item's default command, so the item offers the other choice next
	      // time.
	      jsrEnabled = !jsrEnabled;

                MidiPlayer.setFileStorage(true);
	      item.removeCommand( cmd );
              item.setDefaultCommand( rmsCommand );

		return;

	case 7:
               jsrEnabled = !jsrEnabled;

                MidiPlayer.setFileStorage(false);
	      item.removeCommand( cmd );
              item.setDefaultCommand( jsr75Command );

		return;
	case 8:
		midlet.notifyDestroyed();
		return;
  		case 9: // Options screen
 display.setCurrent(settings.form);
break;
	case 10: // cancel


		showAlert(null);

break;
}
}
}//end class
