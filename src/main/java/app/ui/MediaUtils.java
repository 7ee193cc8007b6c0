/*
 * Measures how long a media clip lasts by preparing a temporary MediaPlayer on it.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;

class MediaUtils
{
    /**
     * Accepts a raw resource id as Integer, a path String or a File, matched by exact class, and
     * returns milliseconds. A null source, a failed setDataSource or prepare, or any other type
     * gives 0.
     */
    static long getDuration(Context context, Object source)
    {
        long dur = 0;
        MediaPlayer player = new MediaPlayer();
        try 
        {
            if (source.getClass() == Integer.class) 
            {
                AssetFileDescriptor fd = context.getResources().openRawResourceFd((Integer) source);
                try
                {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally
                {
                    // The descriptor is closed whether or not setDataSource succeeds.
                    fd.close();
                }
            }
            else if (source.getClass() == String.class) player.setDataSource((String)source);
            else if (source.getClass() == File.class) player.setDataSource(((File)source).getAbsolutePath());
            player.prepare();
            dur = player.getDuration();
        } 
        catch (Exception e) {dur = 0;} 
        finally {player.release();}
        return dur;
    }

}
