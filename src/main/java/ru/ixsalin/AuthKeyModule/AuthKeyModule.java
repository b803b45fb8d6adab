/*
 * Exposes key-store operations to React Native JavaScript as callback methods: device
 * fingerprinting, clearing the store, reading, deleting and saving client keys, and computing a
 * MAC over data. Each bridged method initializes the AuthKey library with a fresh driver, works
 * through the KeyStore singleton and then calls AuthKey.finish. If initialization fails, it
 * replies with an empty string. The store password comes from the package name plus the caller's
 * device id, hashed by sha256Hash into hex. Results reach JavaScript only through the callback.
 */
package ru.ixsalin.AuthKeyModule;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import ru.daltevan.authkey.Algorithms;
import ru.daltevan.authkey.AuthKey;
import ru.daltevan.authkey.AuthenticatedData;
import ru.daltevan.authkey.ClientKey;
import ru.daltevan.authkey.KeyStore;
import ru.daltevan.authkey.Utils;
import ru.daltevan.authkey.driver.AuthKeyDriver;
import ru.daltevan.authkey.logger.LogLevel;

public class AuthKeyModule extends ReactContextBaseJavaModule {

    /**
     * Used on every call to build an AuthKeyDriver and to read the package name that goes into the
     * store password.
     */
    private final ReactApplicationContext context;
    private final String keyPass = "password";
    private static final String TAG = "Unisab";

    public AuthKeyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds this module among the native modules by this name.
        return "AuthKeyModule";
    }

    /**
     * Replies with Utils.makeDigest of the device id's bytes in the platform default charset. The
     * digest is taken while the library is initialized, and finish runs only after the callback
     * has been invoked.
     */
    @ReactMethod
    public void getDeviceFingerprint(String almDeviceId, Callback callback) {
        AuthKey.initialize(new AuthKeyDriver(context, LogLevel.DEBUG));
        Log.d(TAG, "AuthKey.isInitialized() = " + AuthKey.isInitialized());
        if (AuthKey.isInitialized()) {
            String fingerprint = Utils.makeDigest(almDeviceId.getBytes());
            callback.invoke(fingerprint);
            AuthKey.finish();
            return;
        }

        callback.invoke("");
    }


    /**
     * Erases the store only if it exists; erase takes no password. The reply is isCreated() as
     * read after the erase, or an empty string if initialization fails.
     */
    @ReactMethod
    public void clearKeystore(Callback callback) {
        AuthKey.initialize(new AuthKeyDriver(context, LogLevel.DEBUG));
        Log.d(TAG, "AuthKey.isInitialized() = " + AuthKey.isInitialized());
        if (AuthKey.isInitialized()) {
            KeyStore keyStore = KeyStore.getInstance();

            if(keyStore.isCreated()) {
                keyStore.erase();
            }
            callback.invoke(keyStore.isCreated());
            AuthKey.finish();
        } else {
            callback.invoke("");
        }
    }


    /**
     * Opens the store and replies with a four-element array: the key's client id, the requested
     * key id, then its not-before and not-after times pushed as doubles. A missing store or a
     * failed open gives an empty string.
     */
    @ReactMethod
    public void getClientKey(String clientKeyId, String almDeviceId, Callback callback) {

        // The password is the package name followed directly by the device id; for example
        // "com.example" and "42" hash the string "com.example42" to 64 hex characters.
        String pass = context.getPackageName() + almDeviceId;
        String passHash = sha256Hash(pass);

        AuthKey.initialize(new AuthKeyDriver(context, LogLevel.DEBUG));
        Log.d(TAG, "AuthKey.isInitialized() = " + AuthKey.isInitialized());
        if (AuthKey.isInitialized()) {
            KeyStore keyStore = KeyStore.getInstance();

            if(keyStore.isCreated()) {
                // Whether the open worked is checked only through isOpen on the next line.
                keyStore.open(passHash);

                if(keyStore.isOpen()) {
                    ClientKey clientKey = keyStore.getClientKey(clientKeyId);
                    // The store is closed before the array is built, so the ClientKey getters are
                    // read after the close.
                    keyStore.close();
                    WritableArray result = Arguments.createArray();
                    result.pushString(clientKey.getClientId());
                    result.pushString(clientKeyId);
                    result.pushDouble(clientKey.getNotBeforeTime());
                    result.pushDouble(clientKey.getNotAfterTime());
                    callback.invoke(result);
                } else {
                    callback.invoke("");
                }
            } else {
                callback.invoke("");
            }
            AuthKey.finish();
        } else {
            callback.invoke("");
        }
    }

    /**
     * Closes any session that is already open, so the store is reopened with this call's password.
     * The reply is "success", "key_not_found" when deleteClientKey throws for any reason, or an
     * empty string when the store is missing or will not open. Every branch after initialization
     * calls finish itself.
     */
    @ReactMethod
    public void deleteClientKey(String clientKeyId, String almDeviceId, Callback callback) {

        String pass = context.getPackageName() + almDeviceId;
        String passHash = sha256Hash(pass);

        AuthKey.initialize(new AuthKeyDriver(context, LogLevel.DEBUG));
        if (AuthKey.isInitialized()) {
            KeyStore keyStore = KeyStore.getInstance();

            if(keyStore.isCreated()) {
                if(keyStore.isOpen()) {
                    keyStore.close();
                }
                keyStore.open(passHash);

                if(keyStore.isOpen()) {
                    try {
                        keyStore.deleteClientKey(clientKeyId);
                        callback.invoke("success");
                    } catch (Exception ex) {
                        callback.invoke("key_not_found");
                    } finally {
                        // The finally block closes the store and finishes the library after both
                        // the success and the exception reply.
                        keyStore.close();
                        AuthKey.finish();
                    }
                } else {
                    callback.invoke("");
                    AuthKey.finish();
                }
            } else {
                callback.invoke("");
                AuthKey.finish();
            }

        } else {
            callback.invoke("");
        }
    }


    /**
     * Each element of keyId is Base64 (DEFAULT) key data, saved under one alias. The store is
     * created with the derived password if it does not exist, otherwise opened unless it is
     * already open.
     */
    @ReactMethod
    public void saveKey(String clientKeyId, String almDeviceId, ReadableArray keyId, Callback callback) {

        String pass = context.getPackageName() + almDeviceId;
        String passHash = sha256Hash(pass);
        String [] keyArray = new String[keyId.size()];

        for(int i = 0; i < keyId.size(); i++) {
            keyArray[i] = keyId.getString(i);
        }

        AuthKey.initialize(new AuthKeyDriver(context, LogLevel.DEBUG));
        Log.d(TAG, "AuthKey.isInitialized() = " + AuthKey.isInitialized());
        if (AuthKey.isInitialized()) {
            KeyStore keyStore = KeyStore.getInstance();
            // The alias is the 64-character hex SHA-256 of clientKeyId, not the id itself.
            String hashedAlias = sha256Hash(clientKeyId);
            if(keyStore.isCreated()) {
                if(!keyStore.isOpen()) {
                    keyStore.open(passHash);
                }
            } else {
                keyStore.create(passHash);
            }
            List<Object> storedKeys = new ArrayList<>();
            for (int i = 0; i < keyArray.length; i++) {
                storedKeys.add(keyStore.saveClientKey(Base64.decode(keyArray[i],Base64.DEFAULT), hashedAlias));
            }
            // Every element is saved, but only the first save's result is passed back.
            callback.invoke(storedKeys.get(0));
            keyStore.close();
            AuthKey.finish();
        } else {
            callback.invoke("");
        }
    }


    /**
     * Computes an AuthenticatedData with the stored client key, using HMAC_GOSTR3411_2012_256, the
     * server nonce and the digested fingerprint. It includes the signing time, client key id,
     * client id and sequence number, with attached set to false, and replies with the result in
     * Base64.
     */
    @ReactMethod
    public void sign(String clientKeyId, String almDeviceId, String deviceFingerprint, String serverNonce, String dataToSign, Callback callback) {

        String pass = context.getPackageName() + almDeviceId;
        String passHash = sha256Hash(pass);

        AuthKey.initialize(new AuthKeyDriver(context, LogLevel.DEBUG));
        Log.d(TAG, "AuthKey.isInitialized() = " + AuthKey.isInitialized());
        if (AuthKey.isInitialized()) {
            KeyStore keyStore = KeyStore.getInstance();
            // The fingerprint passes through the same Utils.makeDigest that getDeviceFingerprint
            // applies to the device id.
            String fingerprint = Utils.makeDigest(deviceFingerprint.getBytes());
            if(keyStore.isCreated()) {
                if(!keyStore.isOpen()) {
                    keyStore.open(passHash);
                }
                ClientKey clientKey = keyStore.getClientKey(clientKeyId);
                AuthenticatedData ad = new AuthenticatedData(clientKey);
                ad.setServerNonceValue(serverNonce.getBytes());
                ad.setSigningTimeInclude(true);
                ad.setClientKeyIdInclude(true);
                ad.setClientIdInclude(true);
                ad.setSequenceNumberInclude(true);
                ad.setAttached(false);
                ad.setDeviceFingerprint(fingerprint);
                ad.setMacAlgorithm(Algorithms.HMAC_GOSTR3411_2012_256);
                byte[] signature;
                try {
                    // The MAC covers the windows-1251 bytes of the data; getBytes replaces
                    // characters outside that charset, so the MAC covers the replacement bytes.
                    signature = ad.sign(dataToSign.getBytes("windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    callback.invoke("");
                    keyStore.close();
                    AuthKey.finish();
                    return;
                }
                // Base64.DEFAULT wraps lines every 76 characters and ends with a newline, so the
                // caller gets the string with those breaks.
                String beas64_sign_data = Base64.encodeToString(signature,Base64.DEFAULT);
                callback.invoke(beas64_sign_data);
                keyStore.close();
                AuthKey.finish();
            } else {
                callback.invoke("");
                AuthKey.finish();
            }
        } else {
            callback.invoke("");
        }

    }

    /**
     * Hashes the windows-1251 bytes of the string with SHA-256 and renders the 32-byte digest as
     * 64 lowercase hex characters. It returns null only if SHA-256 is unavailable.
     */
    public static String sha256Hash(String secretString)
    {
        try
        {
            byte[] bytesOfMessage = secretString.getBytes(Charset.forName("windows-1251"));
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(bytesOfMessage);
            String hex_hash;
            StringBuilder sb = new StringBuilder();
            //конвертируем полученный хэш в 16-ричное представление, добивая незначащие нули
            for (byte b : digest) {
                // Masking with 0xFF maps a signed byte to 0..255, so -1 becomes 255 and "ff"
                // rather than a negative value; with padding, each byte always takes two
                // characters.
                String hex_em = Integer.toHexString(b & 0xFF);
                if (hex_em.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex_em);
            }
            hex_hash = sb.toString();
            return hex_hash;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
