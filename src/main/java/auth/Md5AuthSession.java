/*
 * Computes HA1 for the AKA Digest algorithms from the challenge nonce. computeHA1 hex-decodes the
 * nonce and hands its two 16-byte blocks to AuthManager.createAkaCredential. It then hashes the
 * username, the realm and an AKA-derived password into HA1. A type 1 result uses CK for algorithm
 * 3, or an HMAC-MD5 password for algorithm 4. A type 2 result uses an empty password and keeps the
 * AUTS, which addDigestExtras adds to each credential until a later type 1 result clears it.
 */
package auth;

import app.log2.LogSink;
import logging.LoggerFactory;
import sip.DigestCredentials;
import auth.AuthConstants;
import codec.ByteUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digest authenticator for the AKAv1-MD5 and AKAv2-MD5 algorithms.
 */
public class Md5AuthSession extends DigestSession {
    private static final LogSink LOG4 = LoggerFactory.getLogger(Md5AuthSession.class);
		
    private byte[] autsBytes;

    public Md5AuthSession(AuthManager manager, boolean isProxy)
    {
        super(manager, isProxy);
    }

   /**
     * Decodes the value and passes its first two 16 byte blocks to the AKA calculation.
     */
    private AkaParams credentialFromPassword(String password)
    {
        // Precondition: the decoded value needs at least 32 bytes, or arraycopy throws; bytes past
        // the first 32 are ignored.
        byte[] passwordByte = password.getBytes();
        byte[] encodedPass = ByteUtil.decodeHex(passwordByte);
        byte[] first = new byte[16];
        byte[] second = new byte[16];
        System.arraycopy(encodedPass, 0, first, 0, 16);
        System.arraycopy(encodedPass, 16, second, 0, 16);

        // The first block goes in as the random challenge and the second as the authentication
        // token.
        return getManager().createAkaCredential(first, second);
    }

   /**
     * AKAv2-MD5 password<br>
     * HMAC-MD5 keyed with the concatenated keys and random challenge over
     * "http-digest-akav2-password"
     */
    private byte[] computeAkav2Password(AkaParams params)
    {
        byte[] keyStr = null;
        byte[] ck = params.getSessionKey();
        byte[] rand = params.getRandomChallenge();
        byte[] ik = params.getIntegrityKey();
        // The key is CK, RAND and IK in that order, sized from the actual array lengths.
        keyStr = new byte[ck.length + rand.length + ik.length];
        System.arraycopy(ck, 0, keyStr, 0, ck.length);
        System.arraycopy(rand, 0, keyStr, ck.length, rand.length);
        System.arraycopy(ik, 0, keyStr, ck.length + rand.length, ik.length);

        try {
            Key key = new SecretKeySpec(keyStr, "HmacMD5");
            Mac mac = Mac.getInstance(key.getAlgorithm());
            mac.init(key);
            // The MAC is hex-encoded, and those hex bytes are hashed into HA1.
            return ByteUtil.encodeHex(mac.doFinal("http-digest-akav2-password".getBytes()));
        }
        catch (NoSuchAlgorithmException ex)
        {

            LOG4.logCritical("Failed to create akav2 password", ex);
            return null;
        }
        catch (InvalidKeyException e)
        {

            LOG4.logCritical("Failed to create akav2 password", e);
            return null;
        }
    }

    /**
     * HA1 from the AKA result for the current nonce.
     */
    @Override
    protected String computeHA1()
    {
        LOG4.logInfo("calcHA1");

        // The nonce, not a stored password, is the input, so HA1 changes with every challenge.
        return computeMd5HA1(credentialFromPassword(getNonce()));
    }

    /** Adds the AUTS after a resynchronisation. */
    @Override
    protected void addDigestExtras(DigestCredentials header) {
        // Only a pending resynchronisation adds anything; the AUTS is hex-encoded, then
        // Base64-encoded.
        if(autsBytes==null){
            return;
        }

        //RESYNC
        String encauts = new String(ByteUtil.encodeBase64(ByteUtil.encodeHex(autsBytes)));
        header.setAuts(encauts);
    }

   /**
    * Computes HA1 from the given authentication parameters.
    *
    * @param param authentication parameters
    * @return HA1 value
    */
    protected String computeMd5HA1(final AuthAlgorithm param) {
        LOG4.logInfo("resetHA1");

        // The cast holds because credentialFromPassword always yields AkaParams.
        final AkaParams akaParams = (AkaParams)param;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            //Concat name
            md.update(getUsername().getBytes());
            md.update(AuthConstants.COLON);

            //Concat realm
            md.update(getRealmName().getBytes());
            md.update(AuthConstants.COLON);

            //Concat digest
            switch (param.getType()) {
            case 1:
                switch (getAlgorithm()) {
                case 3:
                    LOG4.logInfo("resetHA1: AKAv1-MD5");
                    md.update(akaParams.getSessionKey());
                    break;
                case 4:
                    LOG4.logInfo("resetHA1: AKAv2-MD5");
                    md.update(computeAkav2Password(akaParams));
                    break;
                }

                // Clearing AUTS stops it from being sent once normal keys arrive.
                autsBytes = null;
                break;

            case 2:

                LOG4.logInfo("resetHA1: AKA_RESYNC");
                onSessionReset();
                // On resync the hook runs first, then HA1 is built with an empty password.
                md.update("".getBytes());

                // Kept until a type 1 result, so every credential from this challenge carries it.
                autsBytes = akaParams.getAuts();
                break;
            }

            // HA1 here is the lowercase hex of the raw digest.
            return new String(ByteUtil.encodeHex(md.digest())).toLowerCase();
        }
        catch (NoSuchAlgorithmException e)
        {

            LOG4.logException("MD5 not found", e);
            return null;
        }
    }
}
