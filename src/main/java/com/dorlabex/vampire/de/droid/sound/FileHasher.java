/*
 * Computes the MD5 of a file as 32 uppercase hex characters, reading 1024 bytes at a time;
 * SoundBase compares it with the expected checksum. An Exception while opening or reading closes
 * the stream and returns the result so far, which is null unless the digest was finished, so a
 * missing file gives null. Other Throwables are rethrown after closing.
 */
package com.dorlabex.vampire.de.droid.sound;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileHasher
{
    public static String computeMd5(String filePath)
    {
        final int BUF_SIZE = 1024;
        String result = null;
        int numRead = 0;
        InputStream in = null;
        try
        {
            in = new FileInputStream(filePath);
            final byte[] buffer = new byte[BUF_SIZE];
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Reads until read returns -1; a read of zero bytes adds nothing to the digest.
            while (numRead != -1)
            {
                numRead = in.read(buffer);
                if (numRead > 0)
                {
                    md5.update(buffer, 0, numRead);
                }
            }
            result = bytesToHex(md5.digest());
            if (in == null)
            {
                return result;
            }
        } catch (final Exception e)
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (final Exception ignored)
                {
                }
            }
            return result;
        } catch (final Throwable e)
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (final Exception ignored)
                {
                }
            }
            throw e;
        }
        try
        {
            in.close();
        } catch (final Exception ignored)
        {
        }
        return result;
    }
    
    private static String bytesToHex(byte[] b)
    {
        String ret = "";
        for (int i = 0; i < b.length; i++)
        {
            // Adding 0x100 forces three hex digits, so substring(1) keeps two digits with a
            // leading zero: byte 0x0A becomes "10a" and then "0a".
            ret += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return ret.toUpperCase();
    }
}
