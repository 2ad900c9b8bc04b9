/*
 * Wraps a SipAddress built from a given address, from text, or from a label and route, and prints
 * exactly what that address prints. clone replaces the shared address with its own clone, so
 * changing one copy's address leaves the other alone.
 */
package sip;

import net.oblafen.AudioRoute;
import sip.core.SipAddress;
import sip.errors.InvalidSyntaxException;

/**
 * Header based on SipAddress
 */
public class DelegatingHeader extends Header2 {
    private SipAddress delegate;

    public DelegatingHeader(SipAddress delegate) {
        this.delegate = delegate;
    }

    public DelegatingHeader(String address) throws InvalidSyntaxException {
        this(new SipAddress(address));
    }

    public DelegatingHeader(String label, AudioRoute route) {
        this(new SipAddress(label, route));
    }

    public SipAddress getDelegate() {
        return delegate;
    }

    @Override
    public Object clone() {
        DelegatingHeader obj = (DelegatingHeader) super.clone();
        obj.delegate = (SipAddress) delegate.clone();
        return obj;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
