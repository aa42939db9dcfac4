/*
 * Bridges page JavaScript to native sound. The page registers sounds with startToLoadSounds as
 * comma-separated type:name:sum entries, then asks by name to play effects or switch background
 * music. Sounds live in a map keyed by URL and are downloaded and prepared through SoundBase.load;
 * progress and completion go back to the page as javascript: URLs loaded on the UI thread. Only
 * one BGM is current at a time, and switching fades out the old one before starting the new one;
 * the map is guarded by synchronized methods, while currentBGM is accessed without locking.
 */
package com.dorlabex.vampire.de.droid.sound;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.sound.SoundDownloader.SoundDownloadListener;

import java.util.Map;
import java.util.TreeMap;

public class SoundManager
{
    private static final String TAG = SoundManager.class.getSimpleName();
    /**
     * Keyed by sound URL, so iteration follows URL order and a URL holds at most one sound; a
     * later entry with the same URL but a different sum replaces the earlier one.
     */
    private final Map<String, SoundBase> soundMap = new TreeMap<String, SoundBase>();
    /**
     * Up to 10 simultaneous streams on the music stream; this constructor is deprecated, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    private SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC,
            0);
    private MainActivity mainActivity;
    /**
     * Gates the menu and decide effects; the page sets it through updateVsndParam.
     */
    private boolean isVsndONMypage = true;
    private SoundBase currentBGM;
    /**
     * Time of the last decide effect, used to limit it to one per 2 seconds.
     */
    private long lastDecideTimeMillis = 0;
    
    public SoundManager(final MainActivity mainActivity)
    {
        super();
        this.mainActivity = mainActivity;
    }
    
    /**
     * Starts the BGM fade, then drops all sounds and replaces the pool, so every sound has to be
     * registered and prepared again before it can play.
     */
    public synchronized void clear()
    {
        stopCurrentBGM(null);
        soundMap.clear();
        soundPool.release();
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }
    
    public void onResume()
    {
    }
    
    public void onPause()
    {
        stopBGM();
    }
    
    /**
     * Only "bgm" and "se" are recognized; any other type gives null and the entry is skipped.
     */
    private SoundBase createSound(final String type, final String name,
            final String sum)
    {
        SoundBase ret = null;
        if ("bgm".equals(type))
        {
            ret = new BgmSound(name, sum);
        } else if ("se".equals(type))
        {
            ret = new SeSound(name, sum);
        }
        return ret;
    }
    
    /**
     * Parses entries such as "se:/menu_on.ogg:" followed by a sum. An entry without exactly three
     * colon-separated parts is ignored, and an identical sound already in the map is kept along
     * with its download state.
     */
    private synchronized void addSoundsToMap(final String tsv)
    {
        final String[] sounds = tsv.split(",");
        for (final String entry : sounds)
        {
            final String[] param = entry.split(":");
            if (param.length == 3)
            {
                final SoundBase sound = createSound(param[0], param[1],
                        param[2]);
                if (sound != null && !isContainInSoundMap(sound))
                {
                    final String url = sound.getUrl();
                    soundMap.put(url, sound);
                    Log.v(TAG, "sound added: " + url + " -> " + sound);
                }
            }
        }
    }
    
    private boolean isContainInSoundMap(final SoundBase sound)
    {
        final String url = sound.getUrl();
        return sound.isSameAs(soundMap.get(url));
    }
    
    /**
     * Calls load on every registered sound: valid ones are prepared at once, others start or
     * continue downloading. Returns true if any result will arrive later, so false means every
     * sound was ready.
     */
    private synchronized boolean startDownload()
    {
        boolean downloadStarted = false;
        for (final String key : soundMap.keySet())
        {
            final SoundBase sound = soundMap.get(key);
            final boolean loadStarted = sound.load(soundPool,
                    new SoundDownloadListener() {
                        @Override
                        public void onProgress(final int progress)
                        {
                            // Reports the average progress across all sounds, not just this one.
                            final String js = "javascript:onSoundDownloadProgressUpdated("
                                    + calcTotalDownloadProgress() + ")";
                            MiscUtils
                                    .loadUrlOnUiThread(mainActivity, js);
                        }
                        
                        @Override
                        public void onComplete(final SoundBase sound)
                        {
                            // The page is told only once no sound is downloading; failed downloads
                            // count as finished.
                            final boolean all = isAllDownloadCompleted();
                            if (all)
                            {
                                Log.v(TAG, "all downloads completed.");
                                final String js = "javascript:onSoundDownloadCompleted()";
                                MiscUtils.loadUrlOnUiThread(
                                        mainActivity, js);
                            }
                        }
                    });
            // |= stays true once any sound reports a pending download.
            downloadStarted |= loadStarted;
        }
        
        Log.v(TAG, "startToLoadSounds returns " + downloadStarted);
        
        return downloadStarted;
    }
    
    @JavascriptInterface
    public void stopBGM()
    {
        Log.v(TAG, "stopBGM");
        stopCurrentBGM(null);
    }
    
    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread.
     */
    @JavascriptInterface
    public boolean startToLoadSounds(final String tsv)
    {
        Log.v(TAG, "startToLoadSounds: " + tsv);
        addSoundsToMap(tsv);
        return startDownload();
    }
    
    private synchronized boolean isAllDownloadCompleted()
    {
        boolean completed = true;
        for (final String key : soundMap.keySet())
        {
            final SoundBase soundBase = soundMap.get(key);
            if (soundBase.isDownloading())
            {
                completed = false;
                break;
            }
        }
        return completed;
    }
    
    private synchronized int calcTotalDownloadProgress()
    {
        int ret;
        // An empty map counts as complete. Otherwise the result is an integer average: progresses
        // 100, 50 and 0 give 150 / 3 = 50.
        if (soundMap.size() == 0)
        {
            ret = 100;
        } else
        {
            int accum = 0;
            for (final String key : soundMap.keySet())
            {
                final SoundBase soundBase = soundMap.get(key);
                accum += soundBase.getProgress();
            }
            ret = accum / soundMap.size();
        }
        return ret;
    }
    
    /**
     * currentBGM is cleared and onStopped runs only after the fade finishes; with no current BGM
     * nothing happens and onStopped never runs.
     */
    private void stopCurrentBGM(final Runnable onStopped)
    {
        if (currentBGM != null)
        {
            currentBGM.stop(new Runnable() {
                @Override
                public void run()
                {
                    Log.v(TAG, "stopped, currentBGM = null;");
                    currentBGM = null;
                    if (onStopped != null)
                    {
                        onStopped.run();
                    }
                }
            });
        }
    }
    
    private synchronized SoundBase findSoundFromMap(final String category, final String name)
    {
        SoundBase ret = null;
        // A throwaway sound is built only to compute the URL key; the sum does not affect the URL.
        final SoundBase sound = createSound(category, name, null);
        if (sound != null)
        {
            final String url = sound.getUrl();
            ret = soundMap.get(url);
        }
        return ret;
    }
    
    @JavascriptInterface
    public void updateBGM(final String name)
    {
        Log.v(TAG, "updateBGM: " + name);
        final SoundBase bgm = findSoundFromMap("bgm", name);
        if (bgm != null)
        {
            final Runnable startBGM = new Runnable() {
                @Override
                public void run()
                {
                    // play returns false when the player was never prepared, for example while the
                    // file is still downloading, and currentBGM is then left unchanged.
                    final boolean started = bgm.play(soundPool);
                    if (started)
                    {
                        currentBGM = bgm;
                    }
                }
            };
            // When a BGM is already playing, the new one starts only after the old one's fade
            // ends.
            if (currentBGM == null)
            {
                startBGM.run();
            } else
            {
                stopCurrentBGM(startBGM);
            }
        }
    }
    
    @JavascriptInterface
    public void updateSE(final String name)
    {
        Log.v(TAG, "updateSE: " + name);
        final SoundBase se = findSoundFromMap("se", name);
        if (se != null)
        {
            se.play(soundPool);
        }
    }
    
    private boolean isCurrentBGM(final String name)
    {
        boolean ret;
        if (currentBGM == null)
        {
            ret = false;
        } else
        {
            final SoundBase sound = findSoundFromMap("bgm", name);
            if (sound == null)
            {
                ret = false;
            } else
            {
                // SoundBase does not override equals, so this compares references; it matches
                // because findSoundFromMap returns the map's own instance.
                ret = currentBGM.equals(sound);
            }
        }
        return ret;
    }
    
    @JavascriptInterface
    public void updateVsndBGM(final String name)
    {
        Log.v(TAG, "updateVsndBGM: " + name);
        
        // "stop" is a command that fades out the current BGM rather than a track name; name must
        // be non-null.
        if (name.equals("stop"))
        {
            stopBGM();
        } else
        {
            // A request for the track already playing leaves it running instead of fading it out
            // and restarting it.
            if (isCurrentBGM(name))
            {
                Log.v(TAG, "same BGM: " + name);
            } else
            {
                updateBGM(name);
            }
        }
    }
    
    @JavascriptInterface
    public void updateVsndParam(String vsndParam)
    {
        Log.v(TAG, "updateVsndParam: " + vsndParam);
        // Only a three-character value is accepted. A middle character of '1' turns menu effects
        // on and anything else turns them off, so "010" enables them.
        if (vsndParam != null && vsndParam.length() == 3)
        {
            isVsndONMypage = vsndParam.charAt(1) == '1';
            Log.v(TAG, "update: isVsndONMypage = " + isVsndONMypage);
        }
    }
    
    private void playSE(String name)
    {
        if (isVsndONMypage)
        {
            updateSE(name);
        }
    }
    
    public void playSEMenuOpen()
    {
        playSE("/menu_on.ogg");
    }
    
    public void playSEMenuClose()
    {
        playSE("/menu_off.ogg");
    }
    
    public void playSEDecide()
    {
        final long timeMillis = System.currentTimeMillis();
        // A decide effect within 2000 ms of the last one is dropped; the timestamp is updated even
        // when effects are switched off.
        if (timeMillis - lastDecideTimeMillis >= 2000)
        {
            playSE("/decision_mypage.ogg");
            lastDecideTimeMillis = timeMillis;
        }
    }
}
