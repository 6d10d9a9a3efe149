/*
 * Persists Java-serialized objects as private files in the app's internal storage, keyed by file
 * name, and reads them back. Every call goes through the application context, and the class keeps
 * no state between calls. write serializes the object, then deletes the file if any step throws,
 * so a half-written file is not left behind. read deserializes the file and deletes it when
 * decoding fails, so a bad file is not read again. A missing file is only logged.
 */
package com.ralnorex.app.services.download;

import android.content.Context;

import com.ralnorex.app.utils.L;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectToFile {

    public static boolean delete(Context context, String filename) {
        return context.getApplicationContext().deleteFile(filename);
    }

    /**
     * Existence is tested by opening the file for reading, so any failure to open, not only
     * absence, reports false.
     */
    public static boolean exists(Context context, String filename) {
        try {
            FileInputStream fis = context.getApplicationContext().openFileInput(filename);
            fis.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null object writes nothing and returns false. MODE_PRIVATE replaces any existing file of
     * that name rather than appending to it.
     */
    public static boolean write(Context context, Object object, String filename) {
        boolean result = false;
        if (object != null) {
            ObjectOutputStream output = null;
            FileOutputStream fos = null;
            try {
                fos = context.getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
                output = new ObjectOutputStream(fos);
                output.writeObject(object);
                fos.getFD().sync();
                result = true;
            } catch (Exception e) {
                // drop the partially written file
                L.e(e);
                delete(context, filename);
            } finally {
                // Closing the object stream flushes its buffer into fos. Close failures are
                // swallowed, so the returned flag reflects only the write steps above.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a missing file, for an undecodable file, or when the stored object was
     * itself null, so callers cannot tell these apart from the result alone. The result must be
     * cast by the caller.
     */
    public static Object read(Context context, String filename) {
        Object result = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.getApplicationContext().openFileInput(filename);
            ois = new ObjectInputStream(fis);
            result = ois.readObject();
        } catch (FileNotFoundException e) {
            L.i("ObjectToFile: File not found: " + filename);
        } catch (Exception e) {
            // unreadable file, remove it
            L.e(e);
            delete(context, filename);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Lists every name in the app files directory, including files not written here. File.list
     * returns null if the directory cannot be read.
     */
    public static String[] listFiles(Context context) {
        return context.getApplicationContext().getFilesDir().list();
    }
}
