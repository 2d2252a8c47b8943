/*
 * Lets the user browse a StorageConnection and pick a file or, in folder mode, a folder, reporting
 * the outcome through the callback. Each listing runs on its own thread: showLoading puts up a
 * wait form, and run refills the list, shows the folder path in a ticker and puts the list back on
 * screen. Choosing a directory descends into it, Up climbs one level, and Cancel clears
 * currentPath so that getSelectedPath, the folder plus selectedName, returns null.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public final class FileChooser
  extends List
  implements CommandListener, Runnable{

    private Command upCommand = new Command("Вверх", Command.BACK, 1);
    private Command deleteCommand = new Command("Удалить", Command.ITEM, 1);
    private Command saveHereCommand;

    private Form waitForm;
    private StorageConnection storage;

    private String[] entries;
    private String initialPath;
    public String currentPath;
    private String selectedName;

    private boolean folderMode = false;

    public ChangeListener callback = null;
    private Displayable parentDisplayable;


    public FileChooser(Displayable parentDisplayable, String path, boolean folderMode, StorageConnection storage){
	// IMPLICIT, so picking an entry sends List.SELECT_COMMAND, which lands in the last branch of
	// commandAction.
	super( (folderMode)?"Открыть папку":"Открыть", List.IMPLICIT );

	this.storage = storage;
	this.folderMode = folderMode;
	this.parentDisplayable = parentDisplayable;
       currentPath = path;
	initialPath = path;

	selectedName = "";

	// соорудим форму ожидания
	waitForm = new Form( "Подожди..." );
	waitForm.append( "\n\nОбновление списка.." );

	// добавим команды
	if (!AppMidlet.jsrEnabled) this.addCommand( upCommand );
	if( folderMode ) {
		saveHereCommand = new Command("Сохранить здесь", Command.SCREEN, 0);
		this.addCommand( saveHereCommand );
       }

        this.addCommand( AppMidlet.cancelCommand );
	this.setCommandListener( this );

	// The constructor itself starts the first listing; callers only attach a callback.
	showLoading();
    }
    public final void commandAction(Command c, Displayable d) {

try{


	if( c==upCommand ){
		int pos;

		// Example of the climb: "/a/b/" searches for '/' from index 3, finds it at 2 and keeps
		// "/a/"; paths under 3 characters such as "/" stay as they are.
		if( currentPath.length() < 3){
			// из корня подняться выше нельзя
		} else {
			// "/mydir/" -> "/"
			pos = currentPath.lastIndexOf( '/', currentPath.length()-2 );
			if( pos >= 0 ){
				currentPath = currentPath.substring( 0, pos+1 );
			} else {
				currentPath = "/";
			}
		}
		showLoading();

	} else if (c == deleteCommand){
		{
                        {
	                        int selected = this.getSelectedIndex();
                                if( currentPath.length() > 0 ){
                                        char lastChar = currentPath.charAt( currentPath.length() - 1 );
                                        if( lastChar != '/' && lastChar != '\\' ) currentPath += '/';
                                }
                                selectedName = currentPath+entries[selected];
				selectedName = entries[selected];
                                // само действие
                                   if (callback!=null) storage.delete(selectedName);
                        }

		}

	} else if( c == AppMidlet.cancelCommand ){
		// выбор отменён
		currentPath = null;
		// спец код окончания действия
		if (callback!=null) callback.notifyChanged();

	} else if( c == saveHereCommand ){
		// Save here reports the folder on screen: selectedName is reset on each descent and no
		// file sets it in folder mode, so getSelectedPath gives the folder path.
		if (callback!=null) callback.notifyChanged();

	} else {

		int selected = this.getSelectedIndex();

		// перед добавлением имени важно проверить на "/"
		if( currentPath.length() > 0 ){
			char lastChar = currentPath.charAt( currentPath.length() - 1 );
			if( lastChar != '/' && lastChar != '\\' ) currentPath += '/';
		}

		// Example: "/a/" plus entry "b/" gives "/a/b/", and a file entry "x.mid" gives "/a/x.mid".
		String p = currentPath+entries[selected];

		// isDirectory is true only for existing directories, so files fall through to the else branch.
		if( storage.isDirectory(p) ){
			selectedName = "";
			currentPath = p;
			// если имя папки, там тоже +"/"

			if( currentPath.charAt( currentPath.length() - 1 ) != '/') currentPath += '/';
			showLoading();
		} else {
			// это просто значит, что мы выбрали файл и
			// теперь есть полное имя
			if( !folderMode ){
				// Folder mode ignores files, so only Save here or Cancel can finish it.
				selectedName = entries[selected];
				if (callback!=null) callback.notifyChanged();
			}
		}
	}
}catch(Exception e){
 // Errors while handling a command are shown over the parent screen, which the alert returns to.
 Alert error = new Alert("Chooser: Error", e.getMessage(), null, null);
AppMidlet.display.setCurrent(error,parentDisplayable);
}
    }
    public final void reload() {

	// перезагрузка списка через очередь событий дисплея
	AppMidlet.display.callSerially(new Runnable(){
              public void run() {
                startLoading( FileChooser.this );
              }
            });
    }
    private void showLoading(){
AppMidlet.display.setCurrent( waitForm );
	// список читается в отдельном потоке
	new Thread(this).start();
    }
    // загружает список фалов в дирректории
    public final void run() {

try{

	// After Cancel or a failed listing the path is null, so the next listing starts again from the
	// initial path.
	if( currentPath == null ) currentPath = initialPath;

	entries = storage.listDirectory( currentPath );
	// The storage may replace the path, for example with "/" when it falls back to listing the
	// roots.
	currentPath = storage.name;

	// удалим текущий список
	for( int i=size()-1;i>=0;i--) delete(i);
	if( entries != null ){
		for( int i=0;i<entries.length;i++){
			insert( i, entries[i], null );
		}
	}
      this.setTicker(new Ticker(currentPath));
	AppMidlet.display.setCurrent( this );
}catch(Exception e){
 Alert error = new Alert("FileChooser: Error", "Update error:"+e.getMessage()+"\npath="+currentPath, null, null);
 AppMidlet.display.setCurrent( error, parentDisplayable );
    // Clearing the path makes getSelectedPath return null, just as Cancel does.
    currentPath = null;
    selectedName = "";
}


    }

    // возвращает полный адрес файла
    public final String getSelectedPath(){
    if( currentPath == null ) return null;


	return currentPath+selectedName;


    }
   public static void startLoading(FileChooser f)
    {
f.showLoading();
    }

}
