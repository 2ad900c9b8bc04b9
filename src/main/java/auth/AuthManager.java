/*
 * Keeps one Digest authenticator per realm for 401 and 407 challenges and uses them to sign
 * outgoing requests. On a realm's first challenge handleChallenge creates an authenticator. Later
 * it refreshes the authenticator on a stale flag or new nonce, or removes it and throws
 * AuthException when the challenge repeats. addAuthorizationHeader then asks the stored
 * authenticator for credentials, or adds a blank credential before any challenge. Both maps are
 * keyed by "realm:" plus the realm name, and the isSeparateProxyRealms setting makes proxy
 * challenges use the target map. Behaviour flags come from SessionInfo, and AKA results come from
 * the framework's getFuser().
 */
package auth;

import app.log2.LogSink;
import logging.LoggerFactory;
import sip.DigestChallenge;
import sip.DigestCredentials;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core2.ImsFramework;
import sip.core2.SessionInfo;

import java.util.HashMap;

public class AuthManager

{

    private static final LogSink LOG =
            LoggerFactory.getLogger(AuthManager.class);

    /** default realm */
    private String realm;

    /** authenticators for WWW-Authenticate challenges, keyed by realm */
    private HashMap <String, DigestSession> targetAuthenticators
            = new HashMap<String, DigestSession>();

    /** authenticators for Proxy-Authenticate challenges, keyed by realm */
    private HashMap <String, DigestSession> proxyAuthenticators = new HashMap<String, DigestSession>();

    /** authentication configuration */
    private SessionInfo config;

    /** SIP Framework reference */
    private ImsFramework connection;


    public AuthManager(ImsFramework connection, SessionInfo config)
    {
        this.config = config;
        this.connection = connection;
    }


    private boolean isPreemptiveDisabled()
    {
        return config.isEnabled(131077);
    }


    private boolean isBlankCredentialDisabled()
    {
        return config.isEnabled(131076);
    }


    private boolean isProxyPreemptiveDisabled()
    {
        return config.isEnabled(131078);
    }


    /** when set, proxy challenges share the target authenticators */
    private boolean isSeparateProxyRealms()
    {
        return config.isEnabled(131079);
    }


    private boolean isStaleRetryEnabled()
    {
        return config.isEnabled(131075);
    }


    /**
     * Types 1 and 2 get DigestHa1Calc, and 3 and 4 get Md5AuthSession. Any other type returns
     * null, which handleChallenge turns into an AuthException.
     */
    private DigestSession createAuthenticator(boolean forProxy, DigestChallenge challenge) {

        int algorithmType = challenge.getAlgorithmType();

        DigestSession authenticator = null;
        switch (algorithmType) {

        case 1:
        case 2:
            authenticator = new DigestHa1Calc(this, forProxy);
            break;

        //AKA
        case 3:
        case 4:
            authenticator = new Md5AuthSession(this, forProxy);
            break;

        default:
            LOG.logNotice("unknown algorithm. algorithm=["
                    + challenge.getAlgorithm() + "]");
            break;
        }

        return authenticator;
    }

    /**
     * Empty nonce and response, with the username and getRealm(), so a request sent before any
     * challenge still carries an Authorization header.
     */
    private DigestCredentials createBlankCredential(SipRequest request) {
        DigestCredentials blankCredential = new DigestCredentials();
        blankCredential.setAuthScheme("Digest");
        blankCredential.setUsername(getUsername());
        blankCredential.setRealm(getRealm());
        blankCredential.setUri(request.getRequestUri().toString());
        blankCredential.setNonce("");
        blankCredential.setResponse("");

        return blankCredential;
    }

    /** Adds Authorization and Proxy-Authorization headers to the request. */
    public void addAuthorizationHeader(SipRequest request) {
        // Lookups use getRealm(), so an authenticator stored under a challenge realm other than
        // the current default is not used here.
        String realmKey = "realm:" + getRealm();
        DigestSession authenticator = targetAuthenticators.get(realmKey);

        //Authorization header
        DigestCredentials credential = null;

        if (authenticator == null) {
            if (! isBlankCredentialDisabled()) {
                LOG.logDebug("no active authneticators. generate blank credential");
                credential = createBlankCredential(request);
            } else {
                LOG.logInfo("skip adding blank credential");
                credential = null;
            }
        } else {
            int method = request.getMethod();
            // && binds tighter than ||: method 1 is always signed, and other methods are signed
            // unless preemptive signing is disabled or the method is 3. E.g. method 2 with
            // preemptive disabled gets no Authorization header.
            if (method == 1 || !isPreemptiveDisabled() && method != 3) {
                credential = authenticator.createAuthorization(request);
            } else {
                credential = null;
            }
        }

        if (credential != null) {
            request.setHeader(65546, credential);
        }

        //Proxy-Authorization header
        String proxyRealmKey = "realm:" + getRealm();
        // Proxy authenticators come from the target map when isSeparateProxyRealms is set,
        // matching the 407 path of handleChallenge.
        DigestSession proxyAuthenticator =
                (isSeparateProxyRealms() ? targetAuthenticators : proxyAuthenticators)
                .get(proxyRealmKey);

        if (proxyAuthenticator != null) {
            int method = request.getMethod();
            // Same rule as above with method 2 in place of method 1; no blank proxy credential is
            // ever added.
            if (method == 2 || !isProxyPreemptiveDisabled() && method != 3) {
                DigestCredentials proxyCredential = proxyAuthenticator.createAuthorization(request);
                request.setHeader(65590, proxyCredential);
            }
        }
    }


    /**
     * @param username
     *    login name
     * @param password
     *    password
     * @param curRealm
     *    realm
     * @param isFullCred
     * @return AuthIdentity
     */
    public AuthIdentity createCredential(String username, String password,
            String curRealm, boolean isFullCred) {
        return connection.getFuser().getAuthIdentity(
                username, password, curRealm, isFullCred);
    }

    public AkaParams createAkaCredential(byte[] randomChallenge,
            byte[] authenticationToken) {
        // Md5AuthSession calls this with the two 16-byte blocks decoded from the nonce.
        return connection.getFuser().authenticate(
                randomChallenge, authenticationToken);
    }

    /** Clears all authenticators. */
    public void clearAuthenticators() {
        // After clearing, the next request carries a blank credential unless blank credentials are
        // disabled.
        targetAuthenticators.clear();
        proxyAuthenticators.clear();
    }


    /** realm */
    public String getRealm()
    {
        // The stored default realm counts only while the default-realm setting is on; otherwise,
        // or before one is set, config.getLabel() is used.
        if (isDefaultRealmEnabled() && realm != null) {
            return realm;
        }
        return config.getLabel();
    }


    /** login name */
    protected String getUsername()
    {
        return config.getTitle();
    }


    public boolean isDefaultRealmEnabled()
    {
        return config.isEnabled(131080);
    }


    /**
     * Checks whether a challenge for the given realm may be answered.
     */
    
    public boolean isAcceptableRealm(String newRealm, boolean isProxy) {

    	// Null is rejected before the key is built, since concatenation would otherwise give the
    	// key "realm:null".
    	if (newRealm == null) {
            LOG.logNotice("isAcceptableRealm; realm is null");
            return false;
        }

        if (isDefaultRealmEnabled()) {
            return true;
        }

        LOG.logInfo("isAcceptableRealm; realm=[" + newRealm
                + "], isProxy=[" + isProxy + "]");

        HashMap <String, DigestSession> targetAuth;


        // A proxy check uses the proxy map unless isSeparateProxyRealms is set; a non-proxy check
        // always uses the target map.
        if (isProxy && !isSeparateProxyRealms()) {
            targetAuth = proxyAuthenticators;
        } else {
            targetAuth = targetAuthenticators;
        }

        // An empty map accepts any realm, so the first challenge of each kind always passes.
        if (targetAuth == null || targetAuth.isEmpty()) {

            LOG.logInfo("isAcceptableRealm; no authenticators are available. maybe, "
                    + "the first challenge");
            return true;
        }

        String realmKey = "realm:" + newRealm;

        // Otherwise only realms that already hold an authenticator pass, e.g. "b" is refused when
        // only "realm:a" is stored.
        return targetAuth.containsKey(realmKey);
    }


    /** Resets the error counts except for the given status code. */
    public void resetErrorCounts(int statusCode) {

        //401
        if (statusCode != 401) {

            // A 401 resets only the proxy authenticator's count, a 407 resets only the target one,
            // and any other code, such as 200, resets both.
            String realmKey = "realm:" + getRealm();
            DigestSession authenticator = targetAuthenticators.get(realmKey);

            if (authenticator != null) {
                authenticator.resetErrorCount();
            }
        }

        //407
        if (statusCode != 407) {
            HashMap <String, DigestSession> resetRealms =
                    isSeparateProxyRealms() ? targetAuthenticators : proxyAuthenticators;

            String proxyRealmKey = "realm:" + getRealm();
            DigestSession proxyAuthenticator = resetRealms.get(proxyRealmKey);

            if (proxyAuthenticator != null) {
                proxyAuthenticator.resetErrorCount();
            }
        }
    }

    /**
     * Handles a 401 or 407 challenge.
     */
    public void handleChallenge(SipResponse response)
            throws AuthException {

        HashMap <String, DigestSession> targetAuth;

        // Codes other than 401 and 407 are ignored.
        switch (response.getStatusCode()) {

        case 401:
            /**Error-Response:WWW-Authenticate*/
            DigestChallenge challenge = (DigestChallenge) response.getFirstHeader(
                    65626);

            String realm = challenge.getRealm();
            String realmKey = "realm:" + realm;

            DigestSession authenticator = targetAuthenticators.get(realmKey);
            // A new realm gets a fresh authenticator; an existing one is refreshed or rejected by
            // the branches below.
            if (authenticator == null) {
                if (getRealm().equals(realm)) {
                    LOG.logInfo("create new authenticator. default-realm=[" + realm + "]");
                } else {
                    LOG.logDebug("create new authenticator. realm=[" + realm + "]");
                }
                authenticator = createAuthenticator(false, challenge);
                if (authenticator == null) {
                    throw new AuthException("unsupported algorithm. realm=[" + realm + "]");
                }
                targetAuthenticators.put(realmKey, authenticator);

            } else if (isStaleRetryEnabled()) {

                // With stale retry on, only a stale=true challenge may refresh an existing
                // authenticator; any other repeat removes it and fails.
                if (!challenge.isStale()) {
                    targetAuthenticators.remove(realmKey);
                    String errMessage = "challenges failed for a realm. realm=["
                            + realm + "]";
                    LOG.logNotice(errMessage);

                    throw new AuthException(errMessage);
                }
                LOG.logInfo("received stale=TRUE. update auth info. realm=[" + realm + "]");

            } else if (authenticator.getNonce() != null
                    // the same nonce again means the previous answer failed
                    && authenticator.getNonce().equals(challenge.getNonce())) {
                // Removing the entry lets a later challenge for this realm create a new
                // authenticator instead of failing again.
                targetAuthenticators.remove(realmKey);
                String errMessage = "challenges failed for a realm. realm=["
                            + realm + "]";
                LOG.logNotice(errMessage);

                throw new AuthException(errMessage);
            } else {
                LOG.logInfo("new nonce. update auth info. nonce=["
                        + authenticator.getNonce() + "]->["
                        + challenge.getNonce() + "]");
            }
            // Every path that reaches here stores the challenge, which also resets cnonce and
            // nonce count and recomputes HA1.
            authenticator.setChallenge(challenge);
            break;

        case 407:
            // Proxy challenges follow the same steps, using the map chosen by
            // isSeparateProxyRealms.
            targetAuth = isSeparateProxyRealms() ?
                    targetAuthenticators : proxyAuthenticators;

            DigestChallenge proxyChallenge
                = (DigestChallenge) response.getFirstHeader(
                    65589);

            String proxyRealm = proxyChallenge.getRealm();
            String proxyRealmKey = "realm:" + proxyRealm;

            DigestSession proxyAuthenticator
                = targetAuth.get(proxyRealmKey);

            if (proxyAuthenticator == null) {
                if (getRealm().equals(proxyRealm)) {
                    LOG.logInfo("create new authenticator. default-realm=["
                            + proxyRealm + "]");
                } else {
                    LOG.logDebug("create new authenticator. realm=["
                            + proxyRealm + "]");
                }
                proxyAuthenticator = createAuthenticator(true, proxyChallenge);
                if (proxyAuthenticator == null) {
                    throw new AuthException("unsupported algorithm. realm=[" + proxyRealm + "]");
                }
                targetAuth.put(proxyRealmKey, proxyAuthenticator);

            } else if (isStaleRetryEnabled()) {
                if (!proxyChallenge.isStale()) {
                    targetAuth.remove(proxyRealmKey);
                    String errMessage =  "challenges failed for a realm. realm=["
                            + proxyRealm + "]";
                    LOG.logNotice(errMessage);

                    throw new AuthException(errMessage);
                }
                LOG.logInfo("stale=TRUE. update auth info. realm=["
                        + proxyRealm + "]");

            } else if (proxyAuthenticator.getNonce() != null
                    // the same nonce again means the previous answer failed
                    && proxyAuthenticator.getNonce().equals(proxyChallenge.getNonce())) {
                targetAuth.remove(proxyRealmKey);
                String errMessage = "challenges failed for a realm. realm=["
                            + proxyRealm + "]";
                LOG.logNotice(errMessage);

                throw new AuthException(errMessage);
            } else {
                LOG.logInfo("received new nonce. update auth info. nonce=["
                        + proxyAuthenticator.getNonce() + "]->["
                        + proxyChallenge.getNonce() + "]");
            }
            proxyAuthenticator.setChallenge(proxyChallenge);

            break;

        default:
            break;
        }

    }


    /** default realm */
    public void setDefaultRealm(String newRealm)
    {
        // The realm is stored even when the setting is off; getRealm ignores it until the setting
        // is on.
        if (!isDefaultRealmEnabled()) {
            LOG.logNotice("setting read-only default realm. realm=[" + newRealm+"]");
        } else {
            LOG.logDebug("set default realm. realm=[" + newRealm + "]");
        }
        this.realm = newRealm;
    }

}
