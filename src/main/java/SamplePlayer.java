/*
 * Plays a sample kept in the record store: invoke opens the store for the given name, takes the
 * first record the enumeration yields as the whole clip and starts it, while perform stops the
 * current clip and drops it.
 */
import com.samsung.util.AudioClip;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SamplePlayer extends Action {
    private AudioClip clip;

    public final void invoke(String sampleName) throws Exception {
        byte[] wavData = null;
        int dataLength = 0;
        int playbackOffset = 0;
        RecordStore store = RecordStore.openRecordStore(RmsStorage.toStoreName(sampleName), false);
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // With no records, wavData stays null and the length stays 0 when the clip is built.
            if (records.hasNextElement()) {
                wavData = store.getRecord(records.nextRecordId());
                dataLength = wavData.length;
            }
        } finally {
            store.closeRecordStore();
        }
        this.clip = new AudioClip(3, wavData, playbackOffset, dataLength);
        this.clip.play(1, 100);
    }

    public final void perform() {
        if (this.clip != null) {
            this.clip.stop();
        }

        this.clip = null;
    }
}
