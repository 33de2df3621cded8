/*
 * Reads one X.509 certificate from a fixed file path, prints the Java version and the certificate
 * text, and returns the certificate, or null on any failure.
 */
package nz.co.zalnoren.hmsonline.util;

import java.io.FileInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * A utility to load and print a hardcoded X.509 certificate.
 */
public class CertificateUtil {

    public static void main(String[] args) {
        loadHardcodedCertificate();
    }
  
    private static Certificate loadHardcodedCertificate() {
        try {
            System.out.println("java versioin: " + System.getProperty("java.version"));
            Certificate cert;
            try (FileInputStream fis = new FileInputStream("D:\\projects\\docs\\fromHealthPac\\hadie.moh.govt.nz.cer")) {
                // Asking for the SUN provider by name makes getInstance throw if that provider is
                // absent; the catch below then turns this into a null result.
                CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
                cert = cf.generateCertificate(fis);
            }
            System.out.println("hardcoded cert is: " + cert.toString());
            return cert;
        } catch (Exception e) {
            System.out.println(e.getClass().getName() + " occurred when getting hardcoded cert");
            e.printStackTrace();
            return null;
        }
    }
}
