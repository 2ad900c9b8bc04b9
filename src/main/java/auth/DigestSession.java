/*
 * Computes Digest credentials for one realm from the challenge last passed to setChallenge.
 * setChallenge picks the qop, makes a new cnonce, sets the nonce count to 1 and asks the subclass
 * for HA1. createAuthorization fills the credential fields and computes the response
 * MD5(HA1:nonce[:nc:cnonce:qop]:HA2), where HA2 hashes method, request URI and, for auth-int, the
 * body hash. It then lets the subclass add extras and raises the nonce count. setChallenge must
 * run first, because nonce, opaque and algorithm are read from the stored challenge.
 */
package auth;

import app.log2.LogSink;
import logging.LoggerFactory;
import common.NumberFormatter;
import sip.DigestChallenge;
import sip.DigestCredentials;
import sip.core.SipMethod;
import sip.core.SipRequest;
import auth.AuthConstants;
import crypto.CnonceGenerator;
import crypto.HashUtil;

/**
 * Base class of the Digest authenticators.
 */
public abstract class DigestSession implements AuthConstants {

    private static final LogSink LOG =
        LoggerFactory.getLogger(DigestSession.class);

    /** Authentication controller */
    private final AuthManager manager;

    private boolean proxy;

    /** nonce count */
    private long nonceCount;

    /** QOP */
    private int qop;

    /** HA1 value */
    private String ha1;

    /** error count */
    private int errorCount = 0;

    /** current challenge */
    private DigestChallenge challenge;

    /** client nonce */
    private String cnonce;


    /**
     * Session class constructor.
     */
    protected DigestSession(AuthManager manager, boolean isProxy) {
        this.manager = manager;
        this.proxy = isProxy;
    }


    //*******************************************************
    // Private methods
    //*******************************************************

    /**
     * response<br>
     * response = HA1 ":" nonce ":" nc-value ":" cnonce ":" qop-value ":"
     *        HA2, where nc-value denotes nonce count
     *
     */
    private String computeResponse(SipRequest request) {
        // Always puts the method into HA2 and uses the current qop, cnonce and nonce count.
        return computeDigest(true, getQop(), getCnonce(), getNonceCount(), request);
    }


    /**
     * HA2<br>
     * HA2 = MD5(method ":" digest-uri-value)
     *
     */
    private String computeHA2(boolean differentMethod, int qop, SipRequest request) {
        LOG.logInfo("calcHA2");

        StringBuffer buffer = new StringBuffer();
        // Without the method the hashed string starts with ":".
        if (differentMethod) {
            buffer.append(SipMethod.methodName(request.getMethod()));
        }
        buffer.append(":");
        buffer.append(getRequestUri(request));
        // Only auth-int (qop 2) appends the body hash, giving method:uri:bodyhash.
        if (qop == 2) {
            buffer.append(":");
            buffer.append(HashUtil.md5OfBody(request.getContent()));
        }

        return HashUtil.md5(buffer.toString());
    }


    /**
     * response digest from HA1
     */
    private String computeDigest(boolean differentMethod, int qop, String cnonce, long nonceCount,
                SipRequest request) {
        StringBuffer buffer = new StringBuffer();

        //"HA1:nonce:"
        buffer.append(ha1);
        buffer.append(":");
        buffer.append(getNonce());
        buffer.append(":");

        //qop auth or auth-int: "nonce-count:cnonce:qop:"
        if (qop == 1 ||
                qop == 2) {
            // The nc, cnonce and qop part appears only for qop 1 or 2; with qop 0 the digest is
            // MD5(HA1:nonce:HA2).
            buffer.append(NumberFormatter.toPaddedHex(nonceCount, 16, 8));
            buffer.append(":");
            buffer.append(cnonce);
            buffer.append(":");
            buffer.append(qop == 1 ?
                "auth" : "auth-int");
            buffer.append(":");
        }

        //"HA2"
        buffer.append(computeHA2(differentMethod, qop, request));

        return HashUtil.md5(buffer.toString());
    }


    /** request-URI */
    private String getRequestUri(SipRequest request) {
        return request.getRequestUri().toString();
    }

    //*******************************************************
    // Protected methods
    //*******************************************************

    /**
     * HA1<br>
     * HA1 = MD5(login name ":" realm ":" password)
     *
     */
    protected abstract String computeHA1();


    /** AUTH algorithm */
    protected int getAlgorithm()
    {
        // Like the other challenge getters, this needs a stored challenge.
        return challenge.getAlgorithmType();
    }


    /** client nonce */
    protected String getCnonce()
    {
        return cnonce;
    }


    /** Authentication controller */
    protected AuthManager getManager()
    {
        return manager;
    }


    /**
     * Returns the qop value.
     */
    protected int getQop()
    {
        return qop;
    }


    /**
     * nonce of the current challenge
     */
    protected String getNonce()
    {
        return challenge.getNonce();
    }


    /**
     * nonce count
     */
    protected long getNonceCount()
    {
        return nonceCount;
    }


    /**
     * opaque of the current challenge
     */
    protected String getOpaque()
    {
        return challenge.getOpaque();
    }


    /** realm */
    protected String getRealmName() {
        // realm of the challenge if there is one
        if (challenge != null && challenge.getRealm() != null) {
            // The challenge realm wins, so HA1 uses the realm the server asked for rather than the
            // default.
            return challenge.getRealm();
        }
        return manager.getRealm();
    }


    /** login name */
    protected String getUsername()
    {
        return manager.getUsername();
    }

    //*******************************************************
    // Exposed methods
    //*******************************************************

    /**
     * Creates the credentials answering the current challenge.
     */
    public DigestCredentials createAuthorization(SipRequest request)
    {
        DigestCredentials credential = new DigestCredentials();
        credential.setAuthScheme("Digest");
        credential.setUsername(getUsername());
        credential.setRealm(getRealmName());
        credential.setUri(getRequestUri(request));
        credential.setNonce(getNonce());
        credential.setAlgorithmType(getAlgorithm());
        credential.setOpaque(getOpaque());
        qop = getQop();
        switch (qop) {
        case 2:   //auth-int
            credential.setQop("auth-int");
            break;
        case 1:   //auth
            credential.setQop("auth");
            break;
        }
        
        // With qop 0 the cnonce and nonce count are left out, matching their absence from the
        // response.
        if (qop != 0) {
            credential.setCnonce(getCnonce());
            credential.setNonceCount(getNonceCount());
        }
        // Computed before the increment, so the first request after setChallenge uses count 1, the
        // next count 2.
        credential.setResponse(computeResponse(request));

        // The subclass hook runs after the response is set, so extras do not enter the digest.
        addDigestExtras(credential);

        //nonce count increase
        nonceCount++;

        return credential;
    }


    /**
     * Adds algorithm specific parameters to the credentials.
     */
    protected abstract void addDigestExtras(DigestCredentials header);


    /** error count */
    protected void resetErrorCount()
    {
        errorCount = 0;
        LOG.logInfo("resetErrorCount; realm=[" + getRealmName()
                + "], ecount=[" + errorCount + "]");
    }

   //*******************************************************
    // Overridden methods
    //*******************************************************

    /**
     * Stores the challenge, resets cnonce and nonce count and computes HA1.
     */
    public void setChallenge(DigestChallenge challenge) {
        this.challenge = challenge;

        //Set qop
        int qopOptions = challenge.getQopOptions();
        // Options 0, 1 and 2 are kept as they are, 3 maps to 1, and any other value logs and falls
        // back to 0, so qop is omitted.
        switch (qopOptions) {
        case 0:
        case 1:
        case 2:
            qop = qopOptions;
            break;

        case 3:
            qop = 1;
            break;

        default:
            LOG.logInfo("setChallenge: unexpected qop options. qop=["
                + challenge.getQop() + "]");
            qop = 0;
            break;
        }

        // Each challenge gets a new cnonce and a count of 1, since the count runs per nonce.
        cnonce = CnonceGenerator.generate();
        nonceCount = 1;
        LOG.logInfo("setChallenge: reset cnonce=["
            + cnonce + "], ncount=[" + nonceCount + "]");

        // Must come last, because subclasses read the new nonce and realm from the stored
        // challenge.
        ha1 = computeHA1();
    }

    /**
     * Empty hook; Md5AuthSession calls it on resynchronisation.
     */
    protected void onSessionReset() {}    
}
