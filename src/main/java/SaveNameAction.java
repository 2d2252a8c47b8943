/*
 * Serves as the folder chooser's callback for saving: once a folder is chosen it offers the song's
 * current file name, without folder or extension, in a text box, and saving writes the song into
 * that folder with a ".MID" extension. Cancel at either step returns to the main menu.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SaveNameAction implements ChangeListener {
	        private final FileChooser chooser;
	        private final AppMidlet owner;

	        public SaveNameAction(AppMidlet owner, FileChooser chooser){
	                this.owner = owner;
	                this.chooser = chooser;
	        }
	        public final void notifyChanged(){
	                        // currentPath is null after Cancel or a failed listing, which goes to
	                        // the else branch.
	                        if (chooser.currentPath!=null){

                                owner.setPendingName(owner.composition.getName());
                                // Example: "/e/music/song.mid" has its last '/' at 8 and '.' at
                                // 13, giving "song"; with no '.' the name runs to its end, and
                                // with no '/' it starts at 0.
                                int startindex=owner.getPendingName().lastIndexOf('/');
                                int endindex=owner.getPendingName().lastIndexOf('.');
                                if (endindex==-1) endindex=owner.getPendingName().length();
                                owner.setPendingName(owner.getPendingName().substring(startindex+1,endindex));
                                
	                                owner.setNameBox(new TextBox("Сохранить как ..", owner.getPendingName(), 32, TextField.ANY));
	                                owner.getNameBox().addCommand(owner.saveCommand);
	                                owner.getNameBox().addCommand(owner.cancelCommand);
	                                owner.getNameBox().setCommandListener( new CommandListener(){
	                                public final void commandAction(Command command,  Displayable d){
	                                        if(command == owner.saveCommand ) {
	                                                try
							{

	                                                    // Example: folder "/e/music/" and text " song2 "
	                                                    // give "/e/music/song2.MID".
	                                                    owner.setPendingName(chooser.getSelectedPath()+owner.getNameBox().getString().trim()+".MID");
                                                            owner.composition. saveAs(owner.getPendingName());
                                                             owner.composition.setTitle( owner.getPendingName() );//заголовок
                                                            // With newProject false, the menu's Save writes to
                                                            // this name without the chooser.
                                                            owner.composition.newProject = false;

							}catch(Exception e){
								Alert error = new Alert( e.getMessage(), null, AppMidlet.loadIcon("error"), null);
								AppMidlet.display.setCurrent(error);
							}

	                                                }else {
	                                                     // Any other command, here Cancel, returns to the
	                                                     // main menu.
	                                                     owner.showAlert(null);
	                                                }
	                                }
	                         });

	                               AppMidlet.display.setCurrent(owner.getNameBox());

                                        }
	                                 else
	                                {
	                                        owner.showAlert(null);
	                                }

	                }
	    }
