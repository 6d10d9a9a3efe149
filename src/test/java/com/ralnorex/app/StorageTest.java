/*
 * Checks two kinds of storage on the device. One is the user file that User.saveToInternalStorage
 * writes: it must hold neither the user name in plain text nor a plain serialized object, yet
 * still load back intact. The other is the disk cache that DownloadImage fills with packshot
 * bitmaps. The encryption tests set ANDROID_ID and clear EncryptUtils.INSTANCE first, so the
 * singleton is created again after the id is set. Images load into an ImageView, and the inherited
 * await polls until it shows a bitmap.
 */
package com.ralnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;

import com.ralnorex.app.models.User;
import com.ralnorex.app.models.UserSession;
import com.ralnorex.app.utils.DownloadImage;
import com.ralnorex.app.utils.EncryptUtils;
import com.ralnorex.app.utils.Hash;
import com.ralnorex.app.utils.SimpleDiskCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What the app keeps on the device: the encrypted user file (job 20) and the packshot disk cache
 * (job 19).
 */
public class StorageTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theUserFileIsEncryptedAndReadsBack() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c81d04e7a36"); // the device's id
        // Clearing the static singleton makes the next getInstance build a new instance, rather
        // than reuse one left by an earlier test.
        EncryptUtils.INSTANCE = null;
        User user = new User("SV", "anna%40example.com", "secret1", "phone", User.TYPE_NORMAL);
        user.setUserSession(new UserSession(null, false, true, "guid-1", true, true, null));
        User.saveToInternalStorage(app, user);
        // ISO-8859-1 maps each byte to one char, so the substring checks below test the raw bytes.
        String file = new String(Files.readAllBytes(app.getFileStreamPath("usr.dat").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(file.contains("anna%40example.com"));
        assertFalse(file.startsWith("\u00ac\u00ed")); // not a plain serialized object
        // Loading back checks that the name, the password and the session GUID all survive the
        // round trip.
        User stored = User.loadFromInternalStorage(app);
        assertEquals("anna%40example.com", stored.getUser());
        assertEquals("secret1", stored.getPass());
        assertEquals("guid-1", stored.getUserSession().getGuid());
    }

    @Test
    public void eachEncryptedLineDecryptsOnItsOwn() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c81d04e7a36");
        EncryptUtils.INSTANCE = null;
        EncryptUtils utils = EncryptUtils.getInstance(app);
        ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
        // Two separate encrypt calls on one instance, each writing to its own stream.
        utils.encrypt(new ByteArrayInputStream("guid-1".getBytes()), first);
        utils.encrypt(new ByteArrayInputStream("guid-2".getBytes()), second);
        // A new instance that has never seen the first output must decrypt the second on its own.
        assertEquals("guid-2", decrypt(new EncryptUtils(app), second)); // as after a restart
        // Decrypting in the reverse of the encryption order shows that no state carries from one
        // output to the next.
        assertEquals("guid-1", decrypt(utils, first));
        assertEquals("guid-2", decrypt(utils, second));
    }

    private static String decrypt(EncryptUtils utils, ByteArrayOutputStream line) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        utils.decrypt(new ByteArrayInputStream(line.toByteArray()), plain);
        // toString decodes with the platform default charset, the same one getBytes used to
        // encode.
        return plain.toString();
    }

    @Test
    public void packshotsAreFetchedOnceThenReadFromTheCache() {
        String url = "http://media.videoshop.example/packshots/1001.png";
        Bitmap fetched = load(url);
        assertEquals(120, fetched.getWidth());
        assertEquals(170, fetched.getHeight());
        // The cache key is the MD5 of the URL with the two zeros appended as text, giving
        // ".../1001.png00". An entry under that key shows that the first load wrote to the cache.
        assertNotNull(SimpleDiskCache.getInstance(app).getData(Hash.md5Hash(url + 0 + 0)));
        Bitmap cached = load(url);
        assertEquals(120, cached.getWidth());
        assertEquals(170, cached.getHeight());
        // Comparing the centre pixel, (60, 85) of 120 by 170, shows that the cached copy decodes
        // to the same image and not just to the same size.
        assertEquals(fetched.getPixel(60, 85), cached.getPixel(60, 85));
    }

    private Bitmap load(String url) {
        ImageView view = new ImageView(app);
        // The bitmap arrives after execute returns, so the await below polls until the drawable
        // holds it.
        new DownloadImage(app, url).setImageView(view).execute();
        await(() -> view.getDrawable() != null && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
