/*
 * Stand-in for the outside class org.brileria.wbem.cimxml.NodeTreeWalker, which can't be had: it
 * hands on to the JDK's DOM traversal. It starts on the node it is built on and walks that node's
 * subtree in document order.
 */
package org.brileria.wbem.cimxml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class NodeTreeWalker {

    private final TreeWalker walker;

    public NodeTreeWalker(Node root) {
        Document doc = root instanceof Document ? (Document) root : root.getOwnerDocument();
        walker = ((DocumentTraversal) doc).createTreeWalker(root, NodeFilter.SHOW_ALL, null, true);
    }

    public Node getCurrentNode() {
        return walker.getCurrentNode();
    }

    /**
     * The next node of the subtree in document order, or null past its end.
     */
    public Node nextNode() {
        return walker.nextNode();
    }
}
