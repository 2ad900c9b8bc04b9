/*
 * Pairs an integer index with an Acceptor; both are fixed once constructed.
 */
package sip.core;

import app.net.Acceptor;

public class EndpointRef {

    private final int index;
    private final Acceptor acceptor;

    protected EndpointRef(int index, Acceptor acceptor) {
        this.index = index;
        this.acceptor = acceptor;
    }
}
