/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.client.MacServiceDetailsBashBuilder: the
 * details (the launchd label) of the Quantum service.
 */
package nz.co.orion.hms2.client;

public class MacServiceDetailsBashBuilder {

    public static String getQuantumServiceDetails() {
        return "nz.co.zalnoren.quantum";
    }
}
