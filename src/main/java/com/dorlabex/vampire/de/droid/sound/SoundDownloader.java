/*
 * AsyncTask that downloads one sound into the app's private files directory on a background
 * thread, reports percentage progress and then verifies the MD5. Progress and the result reach the
 * listener on the main thread through onProgressUpdate and onPostExecute. The result is the sound
 * when its checksum matches, or null after the bad file is deleted. An AsyncTask instance can run
 * only once, so each download needs a new instance.
 */
package com.dorlabex.vampire.de.droid.sound;

import android.content.Context;
import android.os.AsyncTask;

import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SoundDownloader extends
        AsyncTask<SoundBase, Integer, SoundBase>
{
    public interface SoundDownloadListener
    {
        void onProgress(int progress);
        
        void onComplete(SoundBase sound);
    }
    
    private static final String TAG = SoundDownloader.class.getSimpleName();
    /**
     * Set by download before execution and cleared after onComplete, so the listener is told at
     * most once.
     */
    private SoundDownloadListener listener;
    
    @Override
    protected SoundBase doInBackground(final SoundBase... soundBases)
    {
        return downloadSound(soundBases);
    }
    
    @Override
    protected void onPostExecute(final SoundBase sound)
    {
        handleResult(sound);
    }
    
    @Override
    protected void onProgressUpdate(final Integer... values)
    {
        handleProgress(values);
    }
    
    public void download(final SoundBase sound,
            final SoundDownloadListener listener)
    {
        this.listener = listener;
        // AsyncTask requires execute to be called on the main thread, and only once per instance.
        this.execute(sound);
    }
    
    protected SoundBase downloadSound(final SoundBase... sounds)
    {
        SoundBase sound = sounds[0];
        
        try
        {
            final String url = sound.getUrl();
            // I/O errors are only logged; the checksum check below decides the outcome, so a
            // failed or partial download ends as null.
            saveToFile(new URL(url), sound.getFileName());
        } catch (final IOException e)
        {
            Logger.logVerboseThrowable(TAG, "", e);
        }
        
        if (!sound.isChecksumValid())
        {
            Logger.logVerbose(TAG, "checksum invalid. delete: " + sound);
            // With the mismatched file gone, isChecksumValid sees no file and a later load
            // downloads again.
            sound.getLocalFile().delete();
            sound = null;
        }
        
        return sound;
    }
    
    private void saveToFile(final URL url, final String filename)
            throws IOException
    {
        final URLConnection urlConnection = url.openConnection();
        urlConnection.connect();
        final int contentLength = urlConnection.getContentLength();
        
        final InputStream input = urlConnection.getInputStream();
        
        final MyApplication context = MyApplication.getInstance();
        // Any earlier file of that name is removed before a fresh private file is written.
        context.deleteFile(filename);
        final OutputStream output = context.openFileOutput(filename,
                Context.MODE_PRIVATE);
        
        final byte data[] = new byte[1024];
        long total = 0;
        int count;
        Logger.logVerbose(TAG, "downloading: " + url);
        try
        {
            while ((count = input.read(data)) != -1)
            {
                total += count;
                // getContentLength is -1 when the server sends no length, and then no progress is
                // published. 512 of 2048 bytes gives (int)(0.25 * 100) = 25.
                if (contentLength > 0)
                {
                    publishProgress((int) (total / (float) contentLength * 100));
                }
                
                output.write(data, 0, count);
            }
            
            output.flush();
        } finally
        {
            // Both streams are closed even when reading or writing fails.
            output.close();
            input.close();
        }
    }
    
    protected void handleResult(SoundBase sound)
    {
        super.onPostExecute(sound);
        Logger.logVerbose(TAG, "onPostExecute");
        
        if (listener != null)
        {
            listener.onComplete(sound);
            listener = null;
        }
    }
    
    protected void handleProgress(Integer... values)
    {
        super.onProgressUpdate(values);
        if (listener != null)
        {
            // publishProgress passes one value per call, so only the first is forwarded.
            listener.onProgress(values[0]);
        }
    }
}
