/*
 * Short sound effect loaded into the shared SoundPool and played once per play call; stop does
 * nothing because the stream id returned by play is not kept.
 */
package com.dorlabex.vampire.de.droid.sound;

import android.media.SoundPool;

import com.dorlabex.vampire.de.droid.misc.Logger;

public class SeSound extends SoundBase
{
    private static final String TAG = BgmSound.class.getSimpleName();
    private int soundId;
    
    public SeSound(String name, String sum)
    {
        super(name, sum);
    }
    
    @Override
    protected String getType()
    {
        return "se";
    }
    
    @Override
    public void prepare(SoundPool soundPool)
    {
        // The returned sample id is used by play; SoundPool decodes asynchronously, so playing
        // right after load can fail until decoding finishes.
        soundId = soundPool.load(getLocalPath(), 1);
        Logger.logVerbose(TAG, "prepared: " + soundId);
    }
    
    @Override
    public boolean play(SoundPool soundPool)
    {
        // SoundPool returns a stream id, or 0 on failure, which becomes the boolean result;
        // priority 0, no loop, normal rate.
        return soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f) != 0;
    }
    
    @Override
    public void stop(Runnable onStop)
    {
        // no operation
    }
}
