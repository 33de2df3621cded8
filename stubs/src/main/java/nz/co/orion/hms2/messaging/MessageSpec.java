/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.messaging.MessageSpec: the message
 * standard a processor handles, here HL7 v2 in ER7 encoding.
 */
package nz.co.orion.hms2.messaging;

public class MessageSpec {
}
