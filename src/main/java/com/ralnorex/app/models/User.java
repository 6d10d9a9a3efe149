/*
 * Keeps a user's language, login name, password, phone number, client and type, together with the
 * attached session and settings. The whole object is stored in app-private files through Java
 * serialization. Both writes and reads pass the file stream through
 * EncryptUtils.getInstance(context) before the object stream is built, so a file must be read back
 * with the same wrapping it was written with. Two files are used: usr.dat for the current user and
 * usr_offline.dat for a copy kept for offline use, each with its own save and load methods.
 */
package com.ralnorex.app.models;

import android.content.Context;

import com.ralnorex.app.utils.EncryptUtils;
import com.ralnorex.app.utils.L;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class User implements Serializable {

    /**
     * Fixed at 1, so stored files stay readable as long as field changes keep serialization
     * compatibility.
     */
    private static final long serialVersionUID = 1L;

    private static final String USER_OFFLINE = "usr_offline.dat";

    private static final String USER_FILE = "usr.dat";

    public static final String LABEL_ANONYMOUS = "anonymous";

    public static final int TYPE_ANONYMOUS = 0;

    public static final int TYPE_NORMAL = 1;

    private String lang;

    private String user;

    private String pass;

    private String client;

    private String phoneNumber;

    private UserSession userSession;

    private UserSettings userSettings;


    public void setClient(String client) {
        this.client = client;
    }


    private int type;

    public User(String lang, String user, String pass, String client, int type) {
        super();
        this.lang = lang;
        this.user = user;
        this.pass = pass;
        this.client = client;
        this.type = type;
    }

    public User(String lang, String user, String pass, String phoneNumber, String client, int type) {
        super();
        this.lang = lang;
        this.user = user;
        this.pass = pass;
        this.phoneNumber = phoneNumber;
        this.client = client;
        this.type = type;
    }

    /**
     * Replaces usr.dat on each call, since MODE_PRIVATE truncates the file. Returns true only
     * after writeObject completes; otherwise any exception is passed to L.e and false is returned.
     */
    public static boolean saveToInternalStorage(Context context, User user) {
        boolean success = false;
        // Resources close in reverse order, the object stream before the file stream.
        try (FileOutputStream fos_1 = context.openFileOutput(USER_FILE, Context.MODE_PRIVATE);
             ObjectOutputStream os_1 = new ObjectOutputStream(EncryptUtils.getInstance(context).getOutputStream(fos_1))) {
            os_1.writeObject(user);
            os_1.close();
            success = true;
        } catch (Exception ex) {
            L.e(ex);
        }
        return success;
    }

    /**
     * Works like saveToInternalStorage but writes usr_offline.dat, which deleteFromInternalStorage
     * leaves in place.
     */
    public static boolean saveUserForOffline(Context context, User user) {
        boolean success = false;
        try (FileOutputStream fos_1 = context.openFileOutput(USER_OFFLINE, Context.MODE_PRIVATE);
             ObjectOutputStream os_1 = new ObjectOutputStream(EncryptUtils.getInstance(context).getOutputStream(fos_1))) {
            os_1.writeObject(user);
            os_1.close();
            success = true;
        } catch (Exception ex) {
            L.e(ex);
        }
        return success;
    }

    /**
     * Returns null when usr_offline.dat is missing or empty, cannot be read back, or holds an
     * object that is not a User.
     */
    public static User loadOfflineUserFromInternalStorage(Context context) {
        User user = null;
        try (FileInputStream fis = context.openFileInput(USER_OFFLINE);
             ObjectInputStream is = new ObjectInputStream(EncryptUtils.getInstance(context).getInputStream(fis))) {
            Object object = null;
            object = is.readObject();

            if (object != null && object instanceof User) {
                user = (User) object;
            }
        } catch (Exception ex) {
            L.e(ex);
        }
        return user;
    }

    public static void deleteFromInternalStorage(Context context) {
        context.deleteFile(USER_FILE);
    }

    /**
     * Counterpart of saveToInternalStorage, which yields null on the same failures as
     * loadOfflineUserFromInternalStorage.
     */
    public static User loadFromInternalStorage(Context context) {
        User user = null;
        try (FileInputStream fis = context.openFileInput(USER_FILE);
             ObjectInputStream is = new ObjectInputStream(EncryptUtils.getInstance(context).getInputStream(fis))) {
            Object object = null;
            object = is.readObject();

            if (object != null && object instanceof User) {
                user = (User) object;
            }
        } catch (Exception ex) {
            L.e(ex);
        }
        return user;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getClient() {
        return client;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public int getType() {
        return type;
    }

    /**
     * Writes to usr.dat and returns nothing, so callers that need to know whether the write worked
     * should call saveToInternalStorage directly.
     */
    public void save(Context c) {
        saveToInternalStorage(c, this);
    }

    public void load(Context c) {
    }

}
