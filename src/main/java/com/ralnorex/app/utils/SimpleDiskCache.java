/*
 * Caches byte arrays by string key in two layers: an in-memory LRU map limited by total bytes, and
 * files under a cache directory whose relative path is the key. getInstance picks the directory
 * once: the internal cache if it has more than minStorageCapacityMegabytes free, else the external
 * cache, else the cache is disabled and every instance method returns at once. purge deletes files
 * older than PURGEAFTER, and disk reads refresh a file's modification time so that files still in
 * use survive.
 */
package com.ralnorex.app.utils;

import android.content.Context;
import android.os.StatFs;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimpleDiskCache
{
    // 5 days in milliseconds(_PURGEAFTER = (24 h * 60 min * 60 sec * 1000 ms) * 5)
    public static final long PURGEAFTER = ((24 * 60 * 60) * 1000) * 5;

    private static String cachepath;
    private static SimpleDiskCache self;
    private static boolean enabled = true;

    /**
     * Capacity is a quarter of the maximum heap, and sizeOf counts array bytes; a 256 MB heap
     * allows 64 MB of data before the least recently used entries are evicted.
     */
    LruCache<String, byte[]> cache = new LruCache<String, byte[]>((int)(Runtime.getRuntime().maxMemory() / 4)) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    private SimpleDiskCache(Context context)
    {
    }

    public static SimpleDiskCache getInstance(Context context)
    {
        if(self == null) {
            // Free space is compared in megabytes; with 300 MB free internally the external
            // directory is used, and if that is null the cache is disabled with cachepath left
            // null.
            if(getFreeSpace(context.getCacheDir().getAbsolutePath()) > minStorageCapacityMegabytes)
            {
                cachepath = context.getCacheDir().getAbsolutePath() + File.separator;
            }
            else if(context.getExternalCacheDir() != null)
            {
                cachepath = context.getExternalCacheDir().getAbsolutePath() + File.separator;
            }
            else
            {
                enabled = false;
            }
            self = new SimpleDiskCache(context);
        }
        return self;
    }

    public void purge()
    {
        if(!enabled) return;
        File folder = new File(cachepath);
        // Only plain files directly in the folder are examined; subdirectories made by putData are
        // not entered.
        for(File file : folder.listFiles())
        {
            if(file.isFile())
            {
                if(System.currentTimeMillis() - file.lastModified() > PURGEAFTER)
                {
                    file.delete();
                }
            }
        }
    }

    public void forcePurge()
    {
        if(!enabled) return;
        File folder = new File(cachepath);
        for(File file : folder.listFiles())
        {
            // File.delete fails on a non-empty directory, so nested key directories and their
            // files stay.
            file.delete();
        }
    }

    public byte[] getData(String url)
    {
        if(!enabled) return null;
        // Memory is checked first; a hit on disk is returned but not put into the memory cache.
        byte[] out = cache.get(url);
        if(out == null)
        {
            File file = new File(cachepath + url);
            if(file.exists())
            {
                // Touching the file on read restarts its PURGEAFTER clock.
                file.setLastModified(System.currentTimeMillis());
                FileInputStream fis = null;

                try
                {
                    out = new byte[(int)file.length()];
                    fis = new FileInputStream(file);
                    fis.read(out);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // A read failure returns null, the same result as a miss.
                    out = null;
                }
                finally
                {
                    try
                    {
                        if(fis != null)
                        {
                            fis.close();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return out;
    }

    public void putData(String url, byte[] data)
    {
        if(!enabled) return;
        // Memory always takes the new data, even when the disk write below is skipped.
        cache.put(url, data);
        File file = new File(cachepath + url);
        // Keys may contain separators, so the parent directories are created first.
        file.getParentFile().mkdirs();
        FileOutputStream fos = null;
        try
        {
            // createNewFile returns false for an existing file, so the old bytes stay on disk
            // while memory holds the new data.
            if(!file.createNewFile())
            {
                // already created, or failed
                return;
            }
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(fos != null)
                {
                    fos.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    public static final long minStorageCapacityMegabytes = 512;

    @SuppressWarnings("deprecation")
    public static long getFreeSpace(String path)
    {
        StatFs stat = new StatFs(path);
        // 4096-byte blocks × 262,144 available blocks = 1,073,741,824 bytes / 1,048,576 = 1024 MB;
        // casting to long before multiplying avoids int overflow.
        long megAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / 1048576;
        return megAvailable;
    }

    @SuppressWarnings("deprecation")
    public static long getFreeSpaceInBytes(String path)
    {
        StatFs stat = new StatFs(path);
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        return bytesAvailable;
    }
}
