/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.XMLNode.
 */
package com.orchestral.forms.api;

import org.w3c.dom.Node;

public interface XMLNode {

    Node getW3CNode();
}
