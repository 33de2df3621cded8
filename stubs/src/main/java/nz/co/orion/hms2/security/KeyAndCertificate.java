/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.security.KeyAndCertificate: a private key
 * with its certificate.
 */
package nz.co.orion.hms2.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyAndCertificate {

    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    public KeyAndCertificate(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
