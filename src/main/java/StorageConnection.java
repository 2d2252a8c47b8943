/*
 * Provides a storage interface in which every method does nothing: lists and streams come back
 * null, counts and sizes zero, isDirectory false and strings empty.
 */
import java.io.IOException;
import java.io.InputStream;

public class StorageConnection {
	public String name = "";

	/**
	 * Callers receive null here, not an empty array, so a listing must be null-checked.
	 */
	public String[] listDirectory(String s) throws IOException {
		return null;
	}

	public boolean isDirectory(String s) throws IOException {
		return false;
	}

	public int read(byte[] bytes, int i, int len) throws IOException {
		return 0;
	}

	public int write(byte[] bytes, int i, int len) throws IOException {
		return 0;
	}

	public int close() throws IOException {
		return 0;
	}

	public int getSize() throws IOException {
		return 0;
	}

	public int fileSize(String s) throws IOException {
		return 0;
	}

	public int openFile(String name, boolean write) throws IOException {
		return 0;
	}

	public InputStream openInputStream(String s) throws IOException {
		return null;
	}

	public int delete(String s) throws IOException {
		return 0;
	}

	public String getPath() {
		return "";
	}

	public String getSaveMessage() {
		return "";
	}
}
