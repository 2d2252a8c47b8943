import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Хранение файлов в RMS: каждый файл - отдельное хранилище записей,
 * содержимое файла - первая запись хранилища.
 */
public final class RmsStorage extends StorageConnection {
    /** Открытое хранилище записей */
    private RecordStore store = null;
    /** Поток чтения содержимого записи */
    private InputStream reader = null;
    /** Идентификатор прочитанной записи */
    private int recordId = 0;

    public final String[] listDirectory(String path) throws IOException {
        // The path is ignored; all record stores of the suite are listed, from a root with no name.
        name = "";
        return RecordStore.listRecordStores();
    }


    public final int write(byte[] b, int offset, int length) throws IOException {
        if (store == null) {
            throw new IOException("not opened");
        }
        try {
            // Each write adds a new record; openFile and openInputStream read only the first
            // record found.
            store.addRecord(b, offset, length);
        } catch(RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
        return 0;
    }
    public final int read(byte[] b, int offset, int length) throws IOException {
        if (store == null) {
            throw new IOException("not opened");
        }
        // Returns length no matter how many bytes were actually read.
        reader.read(b, offset, length);
        return length;
    }
    public final int close() throws IOException {
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
                // reader is cleared together with store so stale data cannot be read after close.
                reader = null;
            }
        } catch(RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
        return 0;
    }
    public final int getSize() throws IOException {
        int result = 0;
        if (store != null) {
            try {
                result = store.getRecordSize(this.recordId);
            } catch(RecordStoreException e) {
                throw new IOException(e.getMessage());
            }
        }
        return result;
    }
    /** @return 0, если хранилище существует, иначе -1. */
    public final int fileSize(String path) throws IOException {
        int result = -1;
        String recordName = toStoreName(path);
        RecordStore recordStore = null;
        try {
            // false: opening must not create the store just to check that it exists.
            recordStore = RecordStore.openRecordStore(recordName, false);
        } catch(RecordStoreException e) {
            recordStore = null;
        }
        if (recordStore != null) {
            result = 0;
            try {
                recordStore.closeRecordStore();
            } catch(RecordStoreException e) {}
            recordStore = null;
        }
        return result;
    }
    public final int openFile(String path, boolean writeMode) throws IOException {
        String recordName = toStoreName(path);
        this.name = recordName;
        try {
            // In write mode a missing store is created.
            store = RecordStore.openRecordStore(recordName, writeMode);
            if (store == null) throw new IOException("not found in RMS");
            if (!writeMode) {
                RecordEnumeration e = store.enumerateRecords(null, null, false);
                // Берется первая найденная запись
                if (e.hasNextElement()) {
                    recordId = e.nextRecordId();
                    reader = new ByteArrayInputStream(store.getRecord(recordId));
                } else {
                    // A store with no records reads as an empty file.
                    reader = new ByteArrayInputStream(new byte[0]);
                }
            }
        } catch(RecordStoreException rsex) {
            store = null;
            throw new IOException(rsex.toString() + " открыть");
        }
        return 0;
    }
    public final int delete(String path) throws IOException {
        String recordName = toStoreName(path);
        try {
            // A missing store is ignored; one that cannot be deleted, such as an open one, gives
            // -1.
            RecordStore.deleteRecordStore(recordName);
        } catch(RecordStoreNotFoundException rsex) {
        } catch(RecordStoreException rsex) {
            return -1;
        }
        return 0;
    }
    public final String getPath() {
        return this.name;
    }

    /** Сообщение об успешном сохранении. */
    public final String getSaveMessage() {
        return "RMS save ok";
    }
        
    /**
     * Преобразует путь в имя хранилища RMS.
     * @param path Путь к файлу.
     * @return Часть пути после последней косой черты
     * или весь путь, если косой черты после первого символа нет.
     */
    public static String toStoreName(String path) {
        String result = path;
        int slashPos = path.lastIndexOf('/');
        // Using > 0 keeps a path whose only slash is the first character whole, e.g. "/a" stays
        // "/a".
        if (slashPos > 0) {
            result = path.substring(slashPos + 1);
        }
        return result;
    }

    public final InputStream openInputStream(String name) throws IOException {
        String recordName = toStoreName(name);
        this.name = recordName;
        InputStream i = null;
        try {
            store = RecordStore.openRecordStore(recordName, false);
            if (store == null) throw new IOException("not found in RMS");
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            // Берется первая найденная запись
            if (e.hasNextElement()) {
                recordId = e.nextRecordId();
                // With no records, null is returned.
                i = new ByteArrayInputStream(store.getRecord(recordId));
            }
            // The record is copied, so the store is closed at once and can be deleted or written
            // again.
            store.closeRecordStore();
            store = null;
        } catch(RecordStoreException rsex) {
            store = null;
            throw new IOException(rsex.toString() + " открыть");
        }
        return i;
    }
}
