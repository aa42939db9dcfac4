/*
 * Base class for downloadable sounds identified by a type prefix, a name and an expected MD5 sum.
 * load either prepares a local file whose checksum already matches or starts a single
 * SoundDownloader, tracks its progress and prepares the sound once the download passes the
 * checksum. Subclasses supply the type and the prepare, play and stop behavior; both the URL and
 * the local file name are built from type plus name.
 */
package com.dorlabex.vampire.de.droid.sound;

import android.content.Context;
import android.media.SoundPool;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.misc.MyApplication;
import com.dorlabex.vampire.de.droid.sound.SoundDownloader.SoundDownloadListener;

import java.io.File;

public abstract class SoundBase
{
    private static final String TAG = SoundBase.class.getSimpleName();
    private String name;
    private String sum;
    /**
     * Starts true with progress 100 until load decides: a valid cached file clears downloading,
     * and a new download resets progress to 0.
     */
    private boolean downloading = true;
    private int progress = 100;
    /**
     * Non-null only while a download runs, which keeps a second load call from starting another.
     */
    private SoundDownloader downloader;
    
    protected abstract String getType();
    
    public SoundBase(final String name, final String sum)
    {
        this.name = name;
        this.sum = sum;
    }
    
    /**
     * Returns false when the file was already valid and prepared synchronously; the listener is
     * then never called. Returns true when the result comes later. During a running download the
     * new listener is not attached; only the listener from the first call is told.
     */
    public boolean load(final SoundPool soundPool,
            final SoundDownloader.SoundDownloadListener listener)
    {
        boolean loadInvoked = false;
        if (isChecksumValid())
        {
            prepare(soundPool);
            this.downloading = false;
            Logger.logVerbose(TAG, "checksum valid, already downloaded: "
                    + this);
        } else if (downloader != null)
        {
            // the running download reports its completion
            loadInvoked = true;
        } else
        {
            loadInvoked = true;
            this.downloading = true;
            this.progress = 0;
            downloader = new SoundDownloader();
            Logger.logVerbose(TAG, "starting download: " + this);
            downloader.download(this, new SoundDownloadListener() {
                @Override
                public void onProgress(final int progress)
                {
                    SoundBase.this.progress = progress;
                    listener.onProgress(progress);
                }
                
                @Override
                public void onComplete(final SoundBase sound)
                {
                    // sound is null when the download failed its checksum. downloading is cleared
                    // in both cases so overall completion can be reached, and downloader is
                    // cleared so a later load retries.
                    downloading = false;
                    downloader = null;
                    
                    if (sound != null)
                    {
                        prepare(soundPool);
                    }
                    
                    listener.onComplete(sound);
                }
            });
        }
        return loadInvoked;
    }
    
    public abstract void prepare(SoundPool soundPool);
    
    public String getUrl()
    {
        // Name is appended directly, so type "bgm" and name "/x.ogg" give soundUrl +
        // "project/cmnsnds/bgm/x.ogg".
        return MainActivity.soundUrl + "project/cmnsnds/" + getType() + name;
    }
    
    public String getLocalPath()
    {
        return getFilesDirPath() + "/" + getFileName();
    }
    
    public String getFileName()
    {
        // Slashes become "__" so the name is a single file in the files directory, which
        // openFileOutput requires: "bgm" + "/x.ogg" becomes "bgm__x.ogg".
        return getType() + name.replaceAll("/", "__");
    }
    
    private static String getFilesDirPath()
    {
        return getContext().getFilesDir().getAbsolutePath();
    }
    
    protected static Context getContext()
    {
        return MyApplication.getInstance();
    }
    
    public abstract boolean play(final SoundPool soundPool);
    
    public boolean isDownloading()
    {
        return downloading;
    }
    
    public int getProgress()
    {
        return progress;
    }
    
    public abstract void stop(Runnable onStop);
    
    public File getLocalFile()
    {
        return new File(getLocalPath());
    }
    
    /**
     * A null or empty sum, or a missing file, gives false, so a sound without a checksum never
     * counts as downloaded. Otherwise the sum is compared case-sensitively with FileHasher's
     * uppercase hex.
     */
    public boolean isChecksumValid()
    {
        boolean ret = false;
        if (!MiscUtils.isEmpty(sum))
        {
            final File file = getLocalFile();
            if (file.exists())
            {
                final String calculated = FileHasher.computeMd5(file
                        .getAbsolutePath());
                ret = sum.equals(calculated);
            }
        }
        return ret;
    }
    
    @Override
    public String toString()
    {
        return "Sound [name=" + name + ", sum=" + sum + ", type="
                + this.getType() + "]";
    }
    
    /**
     * True when name, sum and type all match; a null other gives false.
     */
    public boolean isSameAs(SoundBase other)
    {
        boolean ret = false;
        if (other != null)
        {
            return other.name.equals(name) && other.sum.equals(sum)
                    && other.getType().equals(this.getType());
        }
        return ret;
    }
}
