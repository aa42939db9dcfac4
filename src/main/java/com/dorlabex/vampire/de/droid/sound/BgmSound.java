/*
 * Background music track played through its own looping MediaPlayer; the SoundPool argument is
 * ignored. prepare builds the player once from the downloaded local file, play restarts it from
 * the beginning at full volume, and stop fades it out over one second, pauses it and then runs the
 * callback. The player stays allocated after stopping, so a later play reuses it.
 */
package com.dorlabex.vampire.de.droid.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MyApplication;

import java.io.IOException;

public class BgmSound extends SoundBase
{
    private static final String TAG = BgmSound.class.getSimpleName();
    
    @Override
    protected String getType()
    {
        return "bgm";
    }
    
    public BgmSound(String name, String sum)
    {
        super(name, sum);
    }
    
    /**
     * Null until prepare succeeds; play and stop do nothing while it is null.
     */
    private MediaPlayer mediaPlayer;
    
    @Override
    public void prepare(SoundPool soundPool)
    {
        // Once a player exists, further prepare calls do nothing.
        if (mediaPlayer == null)
        {
            final MediaPlayer mediaPlayer = new MediaPlayer();
            try
            {
                mediaPlayer.setLooping(true);
                mediaPlayer.setDataSource(getLocalPath());
                mediaPlayer.prepare();
                this.mediaPlayer = mediaPlayer;
                Logger.logVerbose(TAG, "prepared: " + getUrl());
            } catch (final IllegalArgumentException e)
            {
                Logger.logVerboseThrowable(TAG, "", e);
            } catch (final SecurityException e)
            {
                Logger.logVerboseThrowable(TAG, "", e);
            } catch (final IllegalStateException e)
            {
                Logger.logVerboseThrowable(TAG, "", e);
            } catch (final IOException e)
            {
                Logger.logVerboseThrowable(TAG, "", e);
            } finally
            {
                // The field is assigned only after prepare succeeds. On any failure the local
                // player differs from the field and is released; on success both refer to the same
                // player and it is kept.
                if (this.mediaPlayer != mediaPlayer)
                {
                    mediaPlayer.release();
                }
            }
        }
    }
    
    @Override
    public boolean play(final SoundPool soundPool)
    {
        boolean ret = false;
        if (mediaPlayer != null)
        {
            // A previous fade-out leaves the volume at zero, so it is reset to full before
            // restarting.
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            Logger.logVerbose(TAG, "started: " + getUrl());
            ret = true;
        }
        return ret;
    }
    
    @Override
    public void stop(Runnable onStop)
    {
        if (mediaPlayer != null)
        {
            // With no prepared player nothing happens, and onStop is then never run.
            fadeOut(1000, onStop);
        }
    }
    
    /**
     * A Handler task runs every 100 ms and lowers the volume linearly from the system ratio to
     * zero. With 1000 ms that is 10 steps; the first step sets 0.9 times the ratio and the tenth
     * sets 0, then pauses.
     */
    private void fadeOut(final int fadeOutTimeMillis, final Runnable onFinish)
    {
        Logger.logVerbose(TAG, "fadeOut start: " + fadeOutTimeMillis);
        
        final float systemVolume = getSystemVolumeRatio();
        
        // new Handler() binds to the calling thread's Looper, so stop must be called on a Looper
        // thread; each fade step runs on that thread.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            private float remain = fadeOutTimeMillis;
            private float v = 0.0f;
            
            @Override
            public void run()
            {
                // a player that is not playing ends the fade at once
                remain = mediaPlayer.isPlaying() ? remain - 100.0f : 0.0f;
                // The volume scales from the music stream's ratio: with the stream at half volume,
                // a remaining 500 of 1000 ms gives 0.25.
                v = systemVolume * remain / fadeOutTimeMillis;
                mediaPlayer.setVolume(v, v);
                
                if (remain > 0.0f)
                {
                    h.postDelayed(this, 100);
                } else
                {
                    // Pause rather than stop keeps the player prepared, so play can seekTo(0) and
                    // start it again.
                    mediaPlayer.pause();
                    if (onFinish != null)
                    {
                        onFinish.run();
                    }
                    Logger.logVerbose(TAG, "fadeOut end: " + fadeOutTimeMillis);
                }
            }
        }, 100);
    }
    
    /**
     * Current music stream volume as a fraction of its maximum; 5 of 15 gives about 0.33.
     */
    private static float getSystemVolumeRatio()
    {
        final AudioManager service = (AudioManager) MyApplication.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        final float current = service
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        final float max = service.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return current / max;
    }
}
