/*
 * Encrypts and decrypts streams with AES in CFB8 mode, using a key built from the bytes of the
 * device's ANDROID_ID setting and a fixed IV. The single shared instance from getInstance holds
 * one encrypting and one decrypting cipher. getOutputStream and getInputStream wrap streams with
 * those ciphers, and encrypt and decrypt copy one text line through the wrappers. When a cipher is
 * null, the wrapping methods return the given stream unchanged.
 */
package com.ralnorex.app.utils;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils
{

    public static EncryptUtils INSTANCE;
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    /**
     * The same IV initialises both ciphers, so decryption mirrors encryption only when each starts
     * from a freshly finished cipher.
     */
    private static final byte []ivBytes = {'S','f','J','/','#','u',0x16,'W',';','4',0x1C,0x0B,'J',0x0D,'U','!'};

    public EncryptUtils(Context context)
    {
        // AES accepts only 16-, 24- or 32-byte keys; if any step throws, the exception is dropped
        // and the fields keep whatever was assigned before it.
        try
        {
            String stringkey = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            SecretKey key = new SecretKeySpec(stringkey.getBytes(),"AES");
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(ivBytes);
            // CFB8 with no padding works one byte at a time, so the ciphertext is exactly as long
            // as the plaintext.
            this.decryptCipher = Cipher.getInstance("AES/CFB8/NoPadding");
            this.decryptCipher.init(Cipher.DECRYPT_MODE,key,paramSpec);
            this.encryptCipher = Cipher.getInstance("AES/CFB8/NoPadding");
            this.encryptCipher.init(Cipher.ENCRYPT_MODE,key,paramSpec);
        }
        catch(Exception e) {}
    }

    public OutputStream getOutputStream(OutputStream outputStream)
    {
        return this.encryptCipher != null ? new CipherOutputStream(outputStream,this.encryptCipher) : outputStream;
    }

    public InputStream getInputStream(InputStream inputStream)
    {
        return this.decryptCipher != null ? new CipherInputStream(inputStream,this.decryptCipher) : inputStream;
    }

    public void encrypt(InputStream in, OutputStream out) throws IOException
    {
        // Bytes written to out will be encrypted. Closing finishes the shared cipher, so the next
        // call starts again from the IV; this closes out too.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        OutputStreamWriter osw = new OutputStreamWriter(getOutputStream(out));
        // Only the first line is copied and its line terminator is dropped; input "ab\ncd" writes
        // "ab".
        String line = br.readLine();
        if (line != null) osw.write(line);
        osw.close();
    }

    public void decrypt(InputStream in, OutputStream out) throws IOException
    {
        // Bytes read from in will be decrypted. Closing finishes the shared cipher, as in encrypt;
        // this closes in too.
        BufferedReader br = new BufferedReader(new InputStreamReader(getInputStream(in)));
        OutputStreamWriter osw = new OutputStreamWriter(out);
        String line = br.readLine();
        if (line != null) osw.write(line);
        // out is flushed but not closed, so the caller still owns it, while closing br closes in.
        osw.flush();
        br.close();
    }

    public static EncryptUtils getInstance(Context context)
    {
        // The first context passed builds the instance; contexts passed on later calls are
        // ignored.
        if(INSTANCE == null) INSTANCE = new EncryptUtils(context);
        return INSTANCE;
    }
}
