/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.httpclient.HttpSenderUtils: the HMS HTTPS
 * key and trust stores, read from the files and passwords that the system profile names
 * (https.keyStoreFile, https.keyStorePass, https.trustStoreFile, https.trustStorePass).
 */
package nz.co.orion.hms2.httpclient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import nz.co.orion.hms2.FileUtils;
import nz.co.orion.hms2.SystemProfile;
import nz.co.orion.hms2.exception.SecurityException;

public class HttpSenderUtils {

    private static KeyStore load(String fileKey, String passKey) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        String pass = SystemProfile.getProfileSetting(passKey);
        try (InputStream in = new FileInputStream(FileUtils.getFixedPath(SystemProfile.getProfileSetting(fileKey)))) {
            store.load(in, pass == null ? null : pass.toCharArray());
        }
        return store;
    }

    public static KeyStore getHttpsKeyStore() throws GeneralSecurityException, SecurityException {
        try {
            return load("https.keyStoreFile", "https.keyStorePass");
        } catch (IOException | RuntimeException e) {
            throw new SecurityException("Cannot read the HTTPS key store", e);
        }
    }

    /** The trust store, or null when it cannot be read. */
    public static KeyStore getHttpsTrustStore() {
        try {
            return load("https.trustStoreFile", "https.trustStorePass");
        } catch (Exception e) {
            return null;
        }
    }
}
