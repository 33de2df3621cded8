/*
 * Stand-in for the HL7 engine's com.orion.symphonia3.MessageElement: a parsed ER7 message (its
 * segments), a segment (its fields, the segment name being field 0) or a field (its value).
 */
package com.orion.symphonia3;

import java.util.ArrayList;
import java.util.List;

import nz.co.orion.hms2.exception.ProcessingException;

public class MessageElement {

    private final String value;
    private final List<MessageElement> children = new ArrayList<MessageElement>();

    public MessageElement(String value) {
        this.value = value;
    }

    public void add(MessageElement child) {
        children.add(child);
    }

    public String getValue() {
        return value;
    }

    /** The first child whose value (segment name) is this name. */
    public MessageElement getElementAt(String name) throws ProcessingException {
        for (MessageElement child : children) {
            if (child.value.equals(name)) {
                return child;
            }
        }
        throw new ProcessingException("No " + name + " segment in the message");
    }

    /** The child at this index; an absent field is empty. */
    public MessageElement getElementAt(int index) {
        return index < children.size() ? children.get(index) : new MessageElement("");
    }

    public String toString() {
        return value;
    }
}
