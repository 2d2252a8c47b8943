/*
 * Plays a MIDI file through MMAPI: invoke closes any earlier player, opens the URL through the
 * current file storage and starts a new "audio/midi" player, and perform stops playback by closing
 * and dropping it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayerImpl extends Action{

    private Player player = null;

    public MidiPlayerImpl(){}
    public final void invoke(String url) throws Exception{
	if( player != null ) player.close();

     InputStream stream = MidiPlayer.getFileStorage().openInputStream(url);
        player = Manager.createPlayer(stream, "audio/midi");
      player.start();


   }

   public final void perform(){
      if(player != null) player.close();
      player = null;

   }

   }
