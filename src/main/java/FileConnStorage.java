import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileConnStorage extends StorageConnection {

    private FileConnection connection = null;
    private InputStream input = null;
    private DataOutputStream output = null;
    private boolean writing = false;
    private String openedPath = null;

    /**
     * Read once when the object is made; later changes to OptionsScreen.tempDir do not reach an
     * existing instance.
     */
    public String tempDirName = OptionsScreen.tempDir;

    public final String[] listDirectory( String path ) throws IOException {
	name = path;

	Enumeration e = null;
	FileConnection dir = null;

        // Path "/" skips opening a connection; a missing or non-directory path also falls back to
        // listing the file roots, and name then records "/" so the chooser shows the root.
        if( path.equals("/") || !(dir = (FileConnection)Connector.open( rootUrl() + path )).exists() || !dir.isDirectory()) {
		name = "/";
		e = FileSystemRegistry.listRoots();
	} else {
		e = dir.list();
	}
	if( e == null) {
		throw new IOException("e==null");
	}

	Vector v = new Vector();
	while( e.hasMoreElements()){
		v.addElement( e.nextElement() );
	}
	if( dir != null ) dir.close();
	String[] strs = new String[ v.size() ];
	e = v.elements();
	for(int i=0;i<strs.length;i++){
		strs[i]=(String)e.nextElement();
	}
	return strs;
   }
    public final boolean isDirectory(String pathName) throws IOException {
	int step = -4;

  if( pathName==null )
    throw new IOException("step "+ ( step )+": pathName==null" );

	step++;

	FileConnection dir = (FileConnection)Connector.open( rootUrl() + pathName );
        if( dir==null )
		throw new IOException("step "+ ( step )+":" + rootUrl() + pathName );

	boolean isDirectory = dir.exists() && dir.isDirectory();
	dir.close();
	return isDirectory;
    }

    public final int write(byte[] data, int offset, int length) throws IOException {

        output.write(data, offset, length);
        return 0;
    }

    public final int read(byte[] data, int offset, int length) throws IOException {

        return input.read(data, offset, length);
    }

    /**
     * Closes the streams before the connection and nulls each field, so a second call does
     * nothing.
     */
    public final int close() throws IOException {
        int result = 0;


	if( input != null ) input.close();
	input = null;
	if( output != null ) output.close();
	output = null;
        if( connection != null ) connection.close();
        connection = null;

        return result;
    }

    public final int getSize() throws IOException {
	int result = 0;
       if( connection != null ) result = (int)connection.fileSize();

        return result;
    }
	    /**
	     * Returns -1 when nothing exists at the name and 0 when something does; the length itself
	     * is not read.
	     */
	    public final int fileSize(String name) throws IOException {
        FileConnection connection=null;

            connection = (FileConnection)Connector.open( rootUrl() + name );
	    if( !connection.exists() ){
                    connection.close();
		return -1;
	    }
            connection.close();

	    return 0;
    }
    public final int openFile(String name, boolean writing) throws IOException {

	if( name.charAt(0) != '/' ){
      // относительное имя: файл кладётся во временную папку
      try{
		Enumeration e = FileSystemRegistry.listRoots();
		if( e.hasMoreElements() ){
			// The same URL as the file's below.
			FileConnection dir = (FileConnection)Connector.open( rootUrl()+"/"+tempDirName );
			if( !dir.exists() ) dir.mkdir();
			dir.close();
		}
      }catch(Exception ex){
throw new IOException("Невозможно создать темп-директорию");
      }
		name = rootUrl()+"/"+tempDirName+name;
	} else {
		name = rootUrl()+name;
	}
	openedPath = name;


	this.writing = writing;
	connection = (FileConnection)Connector.open( name );

	// Writing creates the file or truncates it to empty, then opens an output stream; reading
	// opens an input stream, and the other stream field is set to null.
	if( writing ){
		if( !connection.exists() ) connection.create();
		else connection.truncate(0);
	}

        if (!this.writing){
        input = connection.openInputStream();
        output = null;
        } else{

            output = connection.openDataOutputStream();
            input = null;
        }

        return 0;
    }
    public final InputStream openInputStream(String pathName) throws IOException {
      InputStream stream = null;
      FileConnection dir;

        dir = (FileConnection)Connector.open( pathName );
                stream=dir.openInputStream();

      return stream;
    }
    public final int delete(String name) throws IOException {
      FileConnection dirFile =(FileConnection)Connector.open( rootUrl() + name );
       try{
         dirFile.delete();
       }finally{
         dirFile.close();
       }
       return 0;
     }
    private static String rootUrl() {
	     return "file://" ;
    }

    public final String getPath() {
	if( openedPath == null ) return null;

        return openedPath;
    }

    public final String getSaveMessage() {

	return "сохранено";
    }
}
