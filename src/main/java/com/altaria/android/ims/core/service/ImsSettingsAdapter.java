/*
 * Fills the persisted IMS settings with built-in defaults once for each defaults hash. It also
 * copies those settings into the runtime framework store and the AKA credential holder, and
 * decides whether later edits need a restart. initSettings saves every default item, then records
 * the defaults hash that isInitDone compares against. loadSettings picks either the full reload or
 * the reduced NGN reload, and both open a settings database client that a finally block closes.
 * Each reload helper reads through the shared ImsSettingsHandler and writes typed values keyed by
 * an enabler name and a numeric key id. isRestartRequired compares persisted values with what the
 * store and the credentials currently hold.
 */
package com.altaria.android.ims.core.service;

import android.content.Context;

import auth.AkaAuthenticator;
import app.voip.bridge.ImsServiceLauncher;
import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.IntentActions;
import checks.NgnChecker;
import checks.SettingsChecker;
import app.device.ObjectCache;
import ims.info.ImsFramework;
import app.net.HeaderParseException;
import app.brabevik.AccessModes;
import app.brabevik.NetworkMonitor;
import app.register.CoreConfig;
import app.register.FeatureMode;
import app.register.MediaType;
import app.notification.ResourceRegistry;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsContract;
import ims.settings.SettingsDatabase;
import sip.core2.FrameworkNotice;
import sip.core2.FrameworkException;
import sip.core2.FrameworkSettingNames;
import sip.core2.PrefValueParser;
import sip.core2.ProfileParams;
import sip.core2.ProfileRegistry;
import net.oblafen.AudioRoute;
import app.util.IntentExtras;
import app.util.LogLevels;
import app.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Copies persisted settings from {@link SettingsDatabase} into the typed
 * {@link ImsFramework} store.
 */
class ImsSettingsAdapter implements SettingsContract, IntentActions {

    /** Fixed-size key buffer used when a secret hex string cannot be decoded. */
    private static final byte[] ZERO_KEY = new byte[16];

    /**
     * Target of every reload. It is not final because release() sets it to null; after that, any
     * method here that reads or writes the store throws NullPointerException.
     */
    private ImsFramework store;
    /**
     * Receives the username, realm, key and OPc bytes from reloadIds or reloadCredentials.
     * isRestartRequired reads the realm and key bytes back from here to compare them against the
     * persisted beagle values.
     */
    private final AkaAuthenticator credentials;
    /**
     * The only path to persisted settings and bundled resources: it reads string, int, boolean,
     * address and range values, saves items and overwrites single strings.
     */
    private final ImsSettingsHandler settingsReader;
    /**
     * Supplies the Context for the database client, the package version lookup and the restart
     * item list. It also receives the push on/off restart flag from isRestartRequired.
     */
    private final ImsService service;

    /**
     * Creates an adapter around the target framework store and shared service
     * context.
     */
    ImsSettingsAdapter( ImsFramework netConfig, AkaAuthenticator auth,
            ImsService service ) {

        this.store = netConfig;
        this.credentials = auth;
        this.service = service;
        // The handler is built from the same service the adapter passes to SettingsDatabase, so
        // reads and database client calls share one context.
        this.settingsReader = new ImsSettingsHandler( service );
    }

    /**
     * Parses a hexadecimal key string and falls back to the supplied default key
     * when the input is malformed or has an unexpected length.
     */
    private static byte[] hexToBytes( String hex, byte[] defaultKey ) {

        // Rejects null and any string whose length, after integer division by two, differs from
        // the fallback key length. With the 16-byte fallback used in this class, a 32-character
        // hex string yields exactly 16 bytes.
        if( hex == null || hex.length() / 2 != defaultKey.length ) {
            return defaultKey;
        }

        try {
            // Each output byte comes from two hex characters at offset 2*i. For i = 0, the
            // substring "ff" parses to 255, and the byte cast stores it as -1.
            byte [] b = new byte[ hex.length() / 2 ];
            for( int i = 0; i < b.length; i++ ) {
                b[ i ] = (byte) Integer.parseInt(
                        hex.substring( 2 * i, 2 * i + 2 ), 16 );
            }
            return b;

        } catch( Throwable t ) {
            // A pair that is not valid hex makes parseInt throw. The catch returns the fallback
            // array itself, not a partly filled buffer.
            return defaultKey;
        }
    }

    /**
     * Indicates whether the NGN registration module is enabled.
     */
    private boolean isNgnEnabled() {
        // Asks NgnChecker on every call instead of caching the answer, so loadSettings,
        // reloadIdentities and reloadUuid each evaluate the mode afresh.
        return NgnChecker.isEnabled();
    }

    /**
     * Checks whether the startup settings bootstrap has already completed for
     * the current default-resource hash.
     */
    boolean isInitDone() {

        boolean done = false;
        try {
            // Reads the hash bundled with the default resources. setInitDone saves this same
            // resource value under beagle key 1245192, which is read back on the next line.
            String defaultHash = settingsReader.getStringResource(
                    ResourceRegistry.StringIds.defValHash() );
            String hash = settingsReader.getStringValue(
                    "beagle",
                    1245192 );
            // Once the bundled defaults change, the two hashes no longer match, and initSettings
            // repopulates every item instead of skipping.
            done = SettingsChecker.matches( defaultHash, hash, false );

            Logger.debug( "ImsSettingsAdapter", "isInitDone: done=[" + done + "]" );
            Logger.verbose( "ImsSettingsAdapter", "isInitDone: defval.xml=[" + defaultHash + "], settings=[" + hash + "]" );

        } catch( Exception e ) {
            // Any failure reading either hash counts as not initialised, so the fallback is to
            // repopulate the defaults rather than to skip.
            done = false;
            Logger.debug( "ImsSettingsAdapter", "isInitDone got exception: done=[" + done + "]" );
        }

        return done;
    }

    /**
     * Releases references that must not outlive the service instance.
     */
    void release() {
        // Must be the last call on this adapter: every reload, check and restart comparison
        // dereferences the store.
        store = null;
    }

    /**
     * Determines whether the supplied key is currently ignored because the
     * active profile/transport should not honor that setting.
     */
    private boolean isIgnoredKey( final int specMode, final String enablerId, final int keyId ) {

        // The first rule applies only to NCOM FMC spec modes whose profile index is at least the
        // offset from NCOM_FMC_B to NCOM_FMC_B_PLUS_7.
        if( ProfileRegistry.isNcomFmc( specMode ) ) {
            if( ProfileRegistry.NCOM_FMC_B_PLUS_7 - ProfileRegistry.NCOM_FMC_B <= ProfileRegistry.getIndex( specMode ) ) {

                // vpn
                String media = store.getString( 196617 );
                // The stored string for 196617 is lower-cased before the prefix test, so both
                // "VPN" and "Vpn1" match, and a null value skips the rule. The key list below does
                // not look at enablerId, so a listed number is ignored under any enabler.
                if( media != null && media.toLowerCase().startsWith( "vpn" ) ) {
                    switch ( keyId ) {
                    case 65555:
                    case 131084:
                    case 131085:
                    case 131089:
                    case 131090:
                    case 131100:
                    case 262147:
                        return true;
                    }
                }
            }
        }

        // For IMS spec modes, beagle keys 1245187 and 1245188 (saved by initSettings as
        // S_APP_MILENAGE_K and S_APP_MILENAGE_OP) and four framework.core keys never count as
        // restart triggers. The same numbers under other enablers are not skipped by this block.
        if( ProfileRegistry.isIms( specMode ) ) {
            if( "beagle".equals( enablerId ) ) {
                switch ( keyId ) {
                case 1245187:
                case 1245188:
                    return true;
                }

            } else if( "framework.core".equals( enablerId ) ) {
                switch ( keyId ) {
                case 65547:
                case 65548:
                case 196617:
                case 196625:
                    return true;
                }
            }
        }

        // Any key not matched by the rules above takes part in the restart comparison.
        return false;
    }

    /**
     * Loads identity-related settings such as public/private IDs and AKA
     * credentials into the runtime framework store.
     */
    private void reloadIds() {

        AudioRoute puid = null;
        FrameworkException fe = null;

        try {
            // The public id is parsed from framework.core key 327681. On HeaderParseException,
            // puid stays null and the failure is stored instead of thrown, so the remaining
            // identity values still load.
            puid = settingsReader.getRange( "framework.core", 327681 );
        } catch( HeaderParseException e ) {
            Logger.error( "ImsSettingsAdapter", "Failed to parse PUID", e );
            fe = new FrameworkException( "framework.core", 327681 );
        }

        AudioRoute home = null;
        try {
            home = settingsReader.getRange( "framework", 327681 );
        } catch( HeaderParseException e ) {
            Logger.error( "ImsSettingsAdapter", "Failed to parse home domain network", e );
            // The home domain uses the same key number under the framework enabler. If both parses
            // fail, this exception replaces the earlier one, and only the home domain failure is
            // rethrown.
            fe = new FrameworkException( "framework", 327681 );
        }

        String impi = settingsReader.getStringValue( "framework", 196615 );

        Logger.debug( "ImsSettingsAdapter", "reloadIDs: puid=[" + puid + "], prid=[" + impi + "], home=[" + home + "]" );

        String realm = settingsReader.getStringValue( "beagle", 1245186 );
        String milenageK = settingsReader.getStringValue( "beagle", 1245187 );
        String milenageOp = settingsReader.getStringValue( "beagle", 1245188 );

        // Values are written even when parsing failed, so a bad public id or home domain reaches
        // the store as null.
        store.setPayloadFor( "framework.core", 327681, puid );
        store.setStringFor( "framework", 196615, impi );
        store.setPayloadFor( "framework", 327681, home );

        credentials.setUsername( impi );
        credentials.setRealm( realm );
        // A key string that is missing, or not 32 hex characters, comes back as ZERO_KEY instead
        // of raising an error. The same happens for OPc on the next line.
        credentials.setKey( hexToBytes( milenageK, ZERO_KEY ) );
        credentials.setOpc( hexToBytes( milenageOp, ZERO_KEY ) );

        // The throw is deferred, so the caller sees the parse failure only after the store and the
        // credentials hold everything that could be read.
        if( fe != null ) {
            throw fe;
        }
    }

    /**
     * Reloads the complete non-NGN settings set from the settings database into
     * the runtime store, including service-visible identity and timer
     * configuration.
     */
    private void reloadSettings( NetworkMonitor netMonitor ) {

        Logger.verbose( "ImsSettingsAdapter", "reloadSettings" );

        try {
            // Opened inside the try, so the finally releases the thread client even when
            // reloadStaticLocalAddr or reloadIds throws FrameworkException partway through.
            SettingsDatabase.openClient( this.service );

            // The log level goes first, so logging done by the later reload steps already follows
            // the configured level.
            reloadServiceSetting( 1114113 );

            reloadStaticLocalAddr( netMonitor );

            // Key 65537 is stored before reloadServiceSetting(1245190) runs, because that case
            // reads store.getInt(65537) to pick the timer profile.
            reloadFrameworkSetting( 65537 );
            reloadFrameworkSetting( 65552 );
            reloadFrameworkSetting( 65553 );
            reloadFrameworkSetting( 65554 );
            reloadFrameworkSetting( 262147 );
            reloadFrameworkSetting( 65555 );
            reloadServiceSetting( 1245189 );
            reloadFrameworkSetting( 65565 );
            // Writes framework timer keys 65539 to 65548 from the SIP timer profile. These writes
            // come after the framework ints above, so they are not overwritten by them in this
            // method.
            reloadServiceSetting( 1245190 );
            reloadFrameworkSetting( 65549 );
            reloadFrameworkSetting( 131084 );
            reloadFrameworkSetting( 131085 );
            reloadFrameworkSetting( 131086 );
            reloadFrameworkSetting( 131087 );
            reloadFrameworkSetting( 65564 );
            reloadFrameworkSetting( 196619 );
            reloadFrameworkSetting( 65558 );
            reloadFrameworkSetting( 65559 );
            reloadFrameworkSetting( 65560 );
            reloadFrameworkSetting( 65561 );
            reloadFrameworkSetting( 131088 );
            reloadFrameworkSetting( 131089 );
            reloadFrameworkSetting( 131090 );
            reloadFrameworkSetting( 131100 );
            reloadFrameworkSetting( 196620 );
            reloadFrameworkSetting( 131091 );
            reloadFrameworkSetting( 131092 );
            reloadFrameworkSetting( 131093 );
            reloadFrameworkSetting( 131094 );
            reloadFrameworkSetting( 131095 );
            reloadFrameworkSetting( 131096 );
            reloadFrameworkSetting( 131073 );
            reloadFrameworkSetting( 131075 );
            reloadFrameworkSetting( 131076 );
            reloadFrameworkSetting( 131077 );
            reloadFrameworkSetting( 131078 );
            reloadFrameworkSetting( 131079 );
            reloadFrameworkSetting( 131080 );
            reloadFrameworkSetting( 196612 );

            // Persists a new UUID for framework key 196613 when none is stored yet, and in non-NGN
            // mode copies it to the store. reloadFrameworkSetting is not called for that key here.
            reloadUuid();

            reloadFrameworkSetting( 131097 );
            reloadFrameworkSetting( 65562 );
            reloadFrameworkSetting( 65563 );
            reloadFrameworkSetting( 65566 );
            reloadFrameworkSetting( 65567 );

            // The framework.core block loads mode, timer and boolean keys. The same run of keys is
            // loaded a second time right after framework key 131098.
            reloadCoreSetting( 65538 );
            reloadCoreSetting( 131073 );
            reloadCoreSetting( 65539 );
            reloadCoreSetting( 65541 );
            reloadCoreSetting( 65542 );
            reloadCoreSetting( 131074 );
            reloadCoreSetting( 131075 );
            reloadCoreSetting( 65546 );

            reloadFrameworkSetting( 131098 );
            reloadCoreSetting( 65538 );
            reloadCoreSetting( 131073 );
            reloadCoreSetting( 65539 );
            reloadCoreSetting( 65541 );
            reloadCoreSetting( 65542 );
            reloadCoreSetting( 131074 );
            reloadCoreSetting( 131075 );
            reloadCoreSetting( 65546 );

            reloadCoreSetting( 65545 );
            reloadCoreSetting( 131076 );
            reloadCoreSetting( 131078 );
            reloadCoreSetting( 131077 );
            reloadCoreSetting( 196617 );
            reloadCoreSetting( 65547 );
            reloadCoreSetting( 65548 );
            // 196618 depends on framework.core flag 131077, which is reloaded a few lines above.
            // Moving this call earlier would test the flag value left over from the previous load.
            reloadCoreSetting( 196618 );
            reloadCoreSetting( 196625 );

            // framework.core key 65554 is an int read with getIntValue. It is also reloaded on the
            // NGN path.
            reloadCoreSetting( 65554 );

            // Identities load last. In non-NGN mode, reloadIds can throw FrameworkException after
            // writing its values; the exception leaves loadSettings once the finally has closed
            // the client.
            reloadIdentities();

        } finally {
            // Closes the client opened above on every exit, normal or exceptional.
            SettingsDatabase.closeThreadClient( this.service );
        }
    }

    /**
     * Reloads the reduced settings set used in NGN mode after stopping the
     * store; most transport settings are only reloaded while push calls are
     * disabled.
     */
    private void reloadNgnSettings( NetworkMonitor netMonitor ) {

        Logger.verbose( "ImsSettingsAdapter", "reloadSettings" );

        // stop before updating settings
        store.stop();

        try {
            // The NGN path opens and closes the client the same way as reloadSettings, after the
            // store has been stopped.
            SettingsDatabase.openClient( this.service );

            reloadServiceSetting( 1114113 );

            reloadStaticLocalAddr( netMonitor );

            // Keys 262147, 131098 and 65567 reload unconditionally in NGN mode. 131098 must be
            // stored before the isEnabledFor check below reads it.
            reloadFrameworkSetting( 262147 );
            reloadFrameworkSetting( 131098 );
            reloadFrameworkSetting( 65567 );

            reloadCoreSetting( 65554 );

            // Reads store.getInt(65537), which this path never reloads, so the timer profile is
            // chosen with the spec mode value the store already holds.
            reloadServiceSetting( 1245190 );

            reloadUuid();

            // Runs before the push call check. While NGN is still enabled it resolves to
            // reloadCredentials, which reads only the private id, realm and, for non-IMS modes,
            // the key strings.
            reloadIdentities();

            // When framework flag 131098 is true, every transport, timer and NGN core key in this
            // block keeps its previous store value instead of being reloaded.
            if( !store.isEnabledFor( "framework", 131098 ) ) {

                reloadFrameworkSetting( 65555 );

                reloadFrameworkSetting( 65558 );
                reloadFrameworkSetting( 65559 );
                reloadFrameworkSetting( 65560 );
                reloadFrameworkSetting( 65561 );
                reloadFrameworkSetting( 65562 );
                reloadFrameworkSetting( 65563 );
                reloadFrameworkSetting( 65564 );

                reloadFrameworkSetting( 131084 );
                reloadFrameworkSetting( 131085 );
                reloadFrameworkSetting( 131087 );
                reloadFrameworkSetting( 131089 );
                reloadFrameworkSetting( 131090 );
                reloadFrameworkSetting( 131100 );

                reloadFrameworkSetting( 196612 );
                reloadFrameworkSetting( 131095 );
                reloadCoreSetting( 65548 );
                reloadCoreSetting( 65547 );
                reloadCoreSetting( 196617 );
                reloadCoreSetting( 196625 );
            }

        } finally {
            SettingsDatabase.closeThreadClient( this.service );
        }
    }

    /**
     * Applies the access mode and static-address flag to the network monitor and
     * pushes the static local address to the framework storage when enabled.
     */
    private void reloadStaticLocalAddr( NetworkMonitor netMonitor ) {

        // The access mode string comes from beagle key 1245185, which initSettings saves as
        // S_APP_ACCESS_MODE, and is converted by AccessModes before reaching the monitor.
        netMonitor.setAccessMode( AccessModes.parseAccessMode(
                settingsReader.getStringValue( "beagle", 1245185 ) ) );

        // The override flag is set on the monitor first, because the logging and the store write
        // below both read it back through isOverrideEnabled.
        netMonitor.setOverrideEnabled( settingsReader.getBoolean(
                "beagle", 1179649 ) );

        InetAddress address = null;
        try {
            // An unresolvable address is not swallowed: it becomes a FrameworkException naming the
            // beagle key, which aborts the rest of the reload.
            address = settingsReader.getAddress( "beagle", 1310721 );

        } catch( UnknownHostException e ) {
            throw new FrameworkException( "beagle", 1310721 );
        }

        // Logs at debug level when there is an address or the override is on; otherwise at info
        // level as blank.
        if( address != null || netMonitor.isOverrideEnabled() ) {
            Logger.debug( "ImsSettingsAdapter", "static local addr=[" + address + "]" );
        } else {
            Logger.info( "ImsSettingsAdapter", "static local addr is blank" );
        }

        // Only the override flag decides the write. With the flag set and no address configured,
        // null is written to framework key 262145; with it clear, the store is not touched.
        if( netMonitor.isOverrideEnabled() ) {
            Logger.info( "ImsSettingsAdapter", "set static local addr=[" + address + "]" );
            store.setAddressFor( "framework", 262145, address );
        }
    }

    /**
     * Loads a single framework-scoped setting based on its key identifier.
     */
    private void reloadFrameworkSetting( int keyId ) {

        // Each case group fixes the value type read from the handler and the store setter used. A
        // key missing from every group falls to the default, which only logs a warning and leaves
        // the store value unchanged.
        switch( keyId ) {

        case 131073:
        case 131075:
        case 131076:
        case 131077:
        case 131078:
        case 131079:
        case 131080:
        case 131084:
        case 131085:
        case 131086:
        case 131087:
        case 131088:
        case 131089:
        case 131090:
        case 131091:
        case 131092:
        case 131093:
        case 131094:
        case 131095:
        case 131096:
        case 131097:
        case 131098:
        case 131100:
        {
            boolean b = settingsReader.getBoolean( "framework", keyId );
            store.setFlagFor( "framework", keyId, b );
            break;
        }

        case 262147:
        {
            InetAddress inet = null;
            try {
                // On UnknownHostException the error is logged and FrameworkNotice(1) is forwarded
                // through the store. inet stays null and is still written, so a failed lookup
                // stores a null P-CSCF address instead of aborting the reload.
                inet = settingsReader.getAddress( "framework", keyId );

            } catch( UnknownHostException e ) {
                Logger.error( "ImsSettingsAdapter", "failed to resolve P-CSCF address", e );
                store.forwardEvent( new FrameworkNotice( 1 ) );
            }

            store.setAddressFor( "framework", keyId, inet );
            break;
        }

        case 65549:
        case 65552:
        case 65553:
        case 65554:
        case 65555:
        case 65558:
        case 65559:
        case 65560:
        case 65561:
        case 65562:
        case 65563:
        case 65564:
        case 65565:
        case 65566:
        case 65567:
        {
            int i = settingsReader.getIntValue( "framework", keyId );
            store.setIntFor( "framework", keyId, i );
            break;
        }

        case 65537:
        {
            String s = settingsReader.getStringValue( "framework", keyId );
            // The spec mode is persisted as a string and stored as the int code from
            // ProfileRegistry.parseCode. isRestartRequired parses the persisted value the same way
            // before comparing, so both sides use one encoding.
            int i = ProfileRegistry.parseCode( s );
            store.setIntFor( "framework", keyId, i );
            break;
        }

        case 196613:
        case 196619:
        case 196620:
        {
            String s = settingsReader.getStringValue( "framework", keyId );
            store.setStringFor( "framework", keyId, s );
            break;
        }

        case 196612:
        {
            String s = settingsReader.getStringValue( "framework", keyId );
            // 196612 is stored after $versionName$ substitution. isRestartRequired applies the
            // same substitution to the persisted value, so an unchanged template does not count as
            // a change.
            String version = replaceVersionName( this.service, s );
            store.setStringFor( "framework", keyId, version );
            break;
        }

        default:
            Logger.warn( "ImsSettingsAdapter", "reloadFrameworkSetting: unexpected keyId=[" + keyId + "], keyName=[" + FrameworkSettingNames.getName( keyId ) + "]" );
        }
    }

    /**
     * Loads a single framework core setting based on its key identifier.
     */
    private void reloadCoreSetting( int keyId ) {

        // Shared by the int-valued cases below; each case assigns it before use.
        int i;
        switch( keyId ) {

        case 131073:
        case 131074:
        case 131075:
        case 131076:
        case 131077:
        case 131078:
        {
            boolean b = settingsReader.getBoolean( "framework.core", keyId );
            store.setFlagFor( "framework.core", keyId, b );
            break;
        }
        case 65538:
        {
            String s = settingsReader.getStringValue( "framework.core", keyId );
            // Mode key 65538 is persisted as a string and converted by FeatureMode.parseMode
            // before it is stored as an int.
            i = FeatureMode.parseMode( s );
            store.setIntFor( "framework.core", keyId, i );
            break;
        }

        case 65539:
        case 65546:
        case 65547:
        case 65554:
        {
            i = settingsReader.getIntValue( "framework.core", keyId );
            store.setIntFor( "framework.core", keyId, i );
            break;
        }

        case 65541:
        case 65542:
        {
            String s = settingsReader.getStringValue( "framework.core", keyId );
            // Keys 65541 and 65542 are persisted as strings (I_PREF_TAG and I_PATH_TAG in
            // initSettings) and turned into ints by PrefValueParser.
            i = PrefValueParser.parseValue( s );
            store.setIntFor( "framework.core", keyId, i );
            break;
        }

        case 65545:
        {
            i = settingsReader.getIntValue( "framework.core", keyId );
            store.setIntFor( "framework.core", keyId, i );
            Logger.debug( "ImsSettingsAdapter", "use recovery timer=[" + i + "]" );
            break;
        }

        case 65548:
        {
            // The persisted string is converted by MediaType.parseMediaType. isRestartRequired
            // converts the persisted value the same way for key 65548.
            i = MediaType.parseMediaType( settingsReader.getStringValue( "framework.core", keyId ) );
            store.setIntFor( "framework.core", keyId, i );
            break;
        }

        case 196617:
        case 196625:
        {
            String s = settingsReader.getStringValue( "framework.core", keyId );
            store.setStringFor( "framework.core", keyId, s );
            break;
        }

        case 196618:
        {
            // A UUID is generated only while framework.core flag 131077 is set; otherwise key
            // 196618 keeps whatever the store held. A new random value is produced on each reload
            // rather than read from persistence.
            if( store.isEnabledFor( "framework.core", 131077 ) ) {
                try {
                    String uuid = UUID.randomUUID().toString();
                    // UUID derives [a-f0-9] and '-' only.
                    store.setStringFor( "framework.core", keyId, uuid );
                    Logger.warn( "ImsSettingsAdapter", "reloadCoreSetting: UUID keyId=[" + keyId + "], keyName=[" + CoreConfig.keyName( keyId ) + "]" );

                } catch( Throwable t ) {
                    Logger.error( "ImsSettingsAdapter", "Failed to get UUID for NGN HGW", t );
                    // If generation fails, the fixed literal is stored instead of leaving the key
                    // unset, and the break skips the warning-free path.
                    store.setStringFor( "framework.core", keyId, "000000000000" );
                    break;
                }
            }
            break;
        }

        default:
            Logger.warn( "ImsSettingsAdapter", "reloadCoreSetting: unexpected keyId=[" + keyId + "], keyName=[" + CoreConfig.keyName( keyId ) + "]" );
        }
    }

    /**
     * Rebuilds identity-related settings using either the legacy credential
     * path or the NGN-specific registration path.
     */
    private void reloadIdentities() {

        // Selects one of two identity loaders. reloadIds can throw after loading, while
        // reloadCredentials has no deferred throw.
        if( isNgnEnabled() ) {
            reloadCredentials();

        } else {
            reloadIds();
        }
    }

    /**
     * Loads the private ID and credentials in NGN mode; the AKA keys are only
     * reloaded when the spec mode does not use credentials.
     */
    private void reloadCredentials() {

        // The private id goes to both the store and the credentials. Unlike reloadIds, this path
        // loads no public id or home domain payload.
        String impi = settingsReader.getStringValue( "framework", 196615 );
        store.setStringFor( "framework", 196615, impi );

        if( Logger.isVerbose() ) {
            Logger.verbose( "ImsSettingsAdapter", "reloadIDs: prid=[" + impi + "]" );
        }

        String realm = settingsReader.getStringValue( "beagle", 1245186 );
        credentials.setUsername( impi );
        credentials.setRealm( realm );

        // When store.getInt(65537) is an IMS spec mode, the key and OPc bytes stay as they were.
        // For any other mode they are reloaded from beagle keys 1245187 and 1245188 through
        // hexToBytes.
        if( !ProfileRegistry.isIms( this.store.getInt( 65537 ) ) ) {
            String milenageK = settingsReader.getStringValue( "beagle", 1245187 );
            String milenageOp = settingsReader.getStringValue( "beagle", 1245188 );
            credentials.setKey( hexToBytes( milenageK, ZERO_KEY ) );
            credentials.setOpc( hexToBytes( milenageOp, ZERO_KEY ) );
        }
    }

    /**
     * Registers the built-in settings items with their default values unless
     * this has already been done for the current defaults.
     */
    void initSettings() {

        // A matching defaults hash skips everything, including the reload at the end, so edits the
        // user made to persisted values survive a restart.
        if( isInitDone() ) {
            Logger.info( "ImsSettingsAdapter", "skip initSettings" );
            return;
        }

        Logger.debug( "ImsSettingsAdapter", "initSettings" );

        // Every item below follows one pattern: read the bundled resource default, build an item
        // keyed by enabler name and key id, then save it. One number can name separate settings
        // under different enablers; for example, 327681 is both framework.core U_PUBLIC_UID and
        // framework U_HOME_DOMAIN.
        String s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.appAccessMode() );
        // Builder-built items set the restart flag explicitly through setRestart and the default
        // through a typed setter. The other items pass both to the constructor directly.
        ImsSettingsItem item_00 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1245185,
                "S_APP_ACCESS_MODE",
                11 )
                .setRestart( false )
                .setDefaultString( s_value ).build();
        settingsReader.save( item_00 );

        boolean b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.appStaticFlag() );
        ImsSettingsItem item_01 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1179649,
                "B_APP_STATIC_FLAG",
                3 )
                .setRestart( false )
                .setDefaultBool( b_value ).build();
        settingsReader.save( item_01 );

        String ipv4 = settingsReader.getStringResource(
                ResourceRegistry.StringIds.appLocalAddr() );
        // Saved as a string resource; reloadStaticLocalAddr later reads it back under beagle key
        // 1310721 with getAddress, which can fail with UnknownHostException.
        ImsSettingsItem item_02 = new ImsSettingsItem(
                "beagle",
                1,
                1310721,
                "A_APP_LOCAL_ADDR",
                12, false, ipv4 );
        settingsReader.save( item_02 );

        // Int resources take an explicit second argument as their fallback, here 5060. Later items
        // pass values such as 1300, 3600, 840000 or -1.
        int i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.sipLastPort(), 5060 );
        ImsSettingsItem item_03 = new ImsSettingsItem(
                "framework",
                2,
                65552,
                "I_SIP_LAST_PORT",
                1, true, i_value );
        settingsReader.save( item_03 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.pcscfIpv4Addr() );
        ImsSettingsItem item_04 = new ImsSettingsItem(
                "framework",
                2,
                262147,
                "A_PCSCF_IPV4_ADDR",
                12, true, s_value );
        settingsReader.save( item_04 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.pcscfPort(), 5060 );
        ImsSettingsItem item_05 = new ImsSettingsItem(
                "framework",
                2,
                65555,
                "I_PCSCF_PORT",
                1, true, i_value );
        settingsReader.save( item_05 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.appDisplay() );
        ImsSettingsItem item_06 = new ImsSettingsItem(
                "beagle",
                1,
                1245189,
                "S_APP_DISPLAY",
                11, false, s_value );
        settingsReader.save( item_06 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.publicUid() );
        // reloadIds parses this value back with getRange. A value that cannot be parsed there
        // makes that method throw FrameworkException.
        ImsSettingsItem item_07 = new ImsSettingsItem(
                "framework.core",
                2,
                327681,
                "U_PUBLIC_UID",
                31, true, s_value );
        settingsReader.save( item_07 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.privateUid() );
        ImsSettingsItem item_08 = new ImsSettingsItem(
                "framework",
                2,
                196615,
                "S_PRIVATE_UID",
                11, true, s_value );
        settingsReader.save( item_08 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.homeDomain() );
        ImsSettingsItem item_09 = new ImsSettingsItem(
                "framework",
                2,
                327681,
                "U_HOME_DOMAIN",
                31, true, s_value );
        settingsReader.save( item_09 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.appDigestPasswd() );
        ImsSettingsItem item_10 = new ImsSettingsItem(
                "beagle",
                1,
                1245186,
                "S_APP_DIGEST_PASSWD",
                11, true, s_value );
        settingsReader.save( item_10 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.appMilenageK() );
        // Read back as hex by hexToBytes, so only a 32-character hex string becomes a 16-byte key;
        // anything else falls back to ZERO_KEY. The OPc item below follows the same rule.
        ImsSettingsItem item_11 = new ImsSettingsItem(
                "beagle",
                1,
                1245187,
                "S_APP_MILENAGE_K",
                11, true, s_value );
        settingsReader.save( item_11 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.appMilenageOp() );
        ImsSettingsItem item_12 = new ImsSettingsItem(
                "beagle",
                1,
                1245188,
                "S_APP_MILENAGE_OP",
                11, true, s_value );
        settingsReader.save( item_12 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.appSipTimer() );
        ImsSettingsItem item_13 = new ImsSettingsItem(
                "beagle",
                1,
                1245190,
                "S_APP_SIP_TIMER",
                11, false, s_value );
        settingsReader.save( item_13 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.tcpThreshold(), 1300 );
        ImsSettingsItem item_14 = new ImsSettingsItem(
                "framework",
                2,
                65549,
                "I_TCP_THRESHOLD",
                1, false, i_value );
        settingsReader.save( item_14 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.enableSipOutbound() );
        ImsSettingsItem item_15 = new ImsSettingsItem(
                "framework",
                2,
                131084,
                "B_ENABLE_SIP_OUTBOUND",
                3, true, b_value );
        settingsReader.save( item_15 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.forceSipOutbound() );
        ImsSettingsItem item_16 = new ImsSettingsItem(
                "framework",
                2,
                131085,
                "B_FORCE_SIP_OUTBOUND",
                3, true, b_value );
        settingsReader.save( item_16 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.quickFlowRecovery() );
        ImsSettingsItem item_17 = new ImsSettingsItem(
                "framework", 2,
                131087,
                "B_QUICK_FLOW_RECOVERY",
                3, true, b_value );
        settingsReader.save( item_17 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.pingInterval(), 840000 );
        ImsSettingsItem item_18 = new ImsSettingsItem(
                "framework",
                2,
                65558,
                "I_PING_INTERVAL",
                1, true, i_value );
        settingsReader.save( item_18 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.pongExpires(), 10000 );
        ImsSettingsItem item_19 = new ImsSettingsItem(
                "framework",
                2,
                65559,
                "I_PONG_EXPIRES",
                1, true, i_value );
        settingsReader.save( item_19 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.useUdp3g() );
        ImsSettingsItem item_20 = new ImsSettingsItem(
                "framework",
                2,
                131088,
                "B_USE_UDP_3G",
                3, false, b_value );
        settingsReader.save( item_20 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.tlsTransport3g() );
        ImsSettingsItem item_21 = new ImsSettingsItem(
                "framework",
                2,
                131089,
                "B_TLS_TRANSPORT_3G",
                3, true, b_value );
        settingsReader.save( item_21 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.tlsTransportWifi() );
        ImsSettingsItem item_22 = new ImsSettingsItem(
                "framework",
                2,
                131090,
                "B_TLS_TRANSPORT_WIFI",
                3, true, b_value );
        settingsReader.save( item_22 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.randomUsrinfo() );
        ImsSettingsItem item_23 = new ImsSettingsItem(
                "framework", 2,
                131091,
                "B_RANDOM_USRINFO",
                3, false, b_value );
        settingsReader.save( item_23 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.globalLocation() );
        ImsSettingsItem item_24 = new ImsSettingsItem(
                "framework", 2,
                131092,
                "B_GLOBAL_LOCATION",
                3, false, b_value );
        settingsReader.save( item_24 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.regInfoMode() );
        ImsSettingsItem item_25 = new ImsSettingsItem(
                "framework.core",
                2,
                65538, "I_REGINFO_MODE",
                11, false, s_value );
        settingsReader.save( item_25 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.clearReg() );
        ImsSettingsItem item_26 = new ImsSettingsItem(
                "framework.core",
                2,
                131073,
                "B_CLEAR_REG",
                3, false, b_value );
        settingsReader.save( item_26 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.enableAuth() );
        ImsSettingsItem item_27 = new ImsSettingsItem(
                "framework",
                2,
                131073,
                "B_ENABLE_AUTH",
                3, false, b_value );
        settingsReader.save( item_27 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.enableStaleCheck() );
        ImsSettingsItem item_28 = new ImsSettingsItem(
                "framework",
                2,
                131075,
                "B_ENABLE_STALE_CHECK",
                3, false, b_value );
        settingsReader.save( item_28 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.authRegOnly() );
        ImsSettingsItem item_29 = new ImsSettingsItem(
                "framework",
                2,
                131077,
                "B_AUTH_REG_ONLY",
                3, false, b_value );
        settingsReader.save( item_29 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.pauthInvOnly() );
        ImsSettingsItem item_30 = new ImsSettingsItem(
                "framework",
                2,
                131078,
                "B_PAUTH_INV_ONLY",
                3, false, b_value );
        settingsReader.save( item_30 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.sharedCredential() );
        ImsSettingsItem item_31 = new ImsSettingsItem(
                "framework",
                2,
                131079,
                "B_SHARED_CREDENTIAL",
                3, false, b_value );
        settingsReader.save( item_31 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.acceptAnyRealm() );
        ImsSettingsItem item_32 = new ImsSettingsItem(
                "framework",
                2,
                131080,
                "B_ACCEPT_ANY_REALM",
                3, false, b_value );
        settingsReader.save( item_32 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.regExpires(), 3600 );
        ImsSettingsItem item_33 = new ImsSettingsItem(
                "framework.core",
                2,
                65539,
                "I_REG_EXPIRES",
                1, false, i_value );
        settingsReader.save( item_33 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.prefTag() );
        ImsSettingsItem item_34 = new ImsSettingsItem(
                "framework.core",
                2,
                65541,
                "I_PREF_TAG",
                11, false, s_value );
        settingsReader.save( item_34 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.pathTag() );
        ImsSettingsItem item_35 = new ImsSettingsItem(
                "framework.core",
                2,
                65542,
                "I_PATH_TAG",
                11, false, s_value );
        settingsReader.save( item_35 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.daemonRecovery(), 1800 );
        ImsSettingsItem item_36 = new ImsSettingsItem(
                "framework.core",
                2,
                65545,
                "I_DAEMON_RECOVERY",
                1, false, i_value );
        settingsReader.save( item_36 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.useAllow() );
        ImsSettingsItem item_37 = new ImsSettingsItem(
                "framework.core",
                2,
                131074,
                "B_USE_ALLOW",
                3, false, b_value );
        settingsReader.save( item_37 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.useExpires() );
        ImsSettingsItem item_38 = new ImsSettingsItem(
                "framework.core",
                2,
                131075,
                "B_USE_EXPIRES",
                3, false, b_value );
        settingsReader.save( item_38 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.noOutboundTags() );
        ImsSettingsItem item_39 = new ImsSettingsItem(
                "framework",
                2,
                131086,
                "B_NO_OUTBOUND_TAGS",
                3, false, b_value );
        settingsReader.save( item_39 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.noBlankAuth() );
        ImsSettingsItem item_40 = new ImsSettingsItem(
                "framework",
                2,
                131076,
                "B_NO_BLANK_AUTH",
                3, false, b_value );
        settingsReader.save( item_40 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.autoBoot() );
        ImsSettingsItem item_41 = new ImsSettingsItem(
                "framework.core",
                2,
                131076,
                "B_AUTO_BOOT",
                3, false, b_value );
        settingsReader.save( item_41 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.wifiLock() );
        ImsSettingsItem item_42 = new ImsSettingsItem(
                "framework.core",
                2,
                131078,
                "B_WIFI_LOCK",
                3, false, b_value );
        settingsReader.save( item_42 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.defaultRetry(), 300 );
        ImsSettingsItem item_43 = new ImsSettingsItem(
                "framework.core",
                2,
                65546,
                "I_DEFAULT_RETRY",
                1, false, i_value );
        settingsReader.save( item_43 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.terminalProduct() );
        ImsSettingsItem item_44 = new ImsSettingsItem(
                "framework",
                2,
                196612,
                "S_TERMINAL_PRODUCT",
                11, true, s_value );
        settingsReader.save( item_44 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.specMode() );
        // The spec mode is saved as a string item. The loaders and isRestartRequired convert it
        // with ProfileRegistry.parseCode before storing or comparing.
        ImsSettingsItem item_45 = new ImsSettingsItem(
                "framework",
                2,
                65537,
                "I_SPEC_MODE",
                11, true, s_value );
        settingsReader.save( item_45 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.pingMode() );
        ImsSettingsItem item_46 = new ImsSettingsItem(
                "framework", 2,
                196619,
                "S_PING_MODE",
                11, false, s_value );
        settingsReader.save( item_46 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.sipMaxPort(), 5060 );
        ImsSettingsItem item_47 = new ImsSettingsItem(
                "framework",
                2,
                65554,
                "I_SIP_MAX_PORT",
                1, true, i_value );
        settingsReader.save( item_47 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.sipMinPort(), 5060 );
        ImsSettingsItem item_48 = new ImsSettingsItem(
                "framework",
                2,
                65553,
                "I_SIP_MIN_PORT",
                1, true, i_value );
        settingsReader.save( item_48 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.flowRecoverBase(), 30 );
        ImsSettingsItem item_49 = new ImsSettingsItem(
                "framework",
                2,
                65560,
                "I_FLOW_RECOVER_BASE",
                1, true, i_value );
        settingsReader.save( item_49 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.flowRecoverMax(), 1800 );
        ImsSettingsItem item_50 = new ImsSettingsItem(
                "framework",
                2,
                65561,
                "I_FLOW_RECOVER_MAX",
                1, true, i_value );
        settingsReader.save( item_50 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.tlsConfirmServerCert() );
        ImsSettingsItem item_51 = new ImsSettingsItem(
                "framework",
                2,
                131093,
                "B_TLS_CONFIRM_SERVER_CERT",
                3, false, b_value );
        settingsReader.save( item_51 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.tlsConfirmServerCertCn() );
        ImsSettingsItem item_52 = new ImsSettingsItem(
                "framework",
                2,
                131094,
                "B_TLS_CONFIRM_SERVER_CERT_CN",
                3, false, b_value );
        settingsReader.save( item_52 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.ngnMode() );
        // This flag gates UUID generation in reloadCoreSetting(196618), which runs only while it
        // is true.
        ImsSettingsItem item_53 = new ImsSettingsItem(
                "framework.core",
                2,
                131077,
                "B_NGN_MODE",
                3, false, b_value );
        settingsReader.save( item_53 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.ngnHttpAddr() );
        ImsSettingsItem item_54 = new ImsSettingsItem(
                "framework.core",
                2,
                196617,
                "S_NGN_HTTP_ADDR",
                11, true, s_value );
        settingsReader.save( item_54 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.ngnHttpPort(), 80 );
        ImsSettingsItem item_55 = new ImsSettingsItem(
                "framework.core",
                2,
                65547,
                "I_NGN_HTTP_PORT",
                1, true, i_value );
        settingsReader.save( item_55 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.ngnTerminalType() );
        ImsSettingsItem item_56 = new ImsSettingsItem(
                "framework.core",
                2,
                65548,
                "I_NGN_TERMINAL_TYPE",
                11, true, s_value );
        settingsReader.save( item_56 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.ngnHgwTelnum() );
        ImsSettingsItem item_57 = new ImsSettingsItem(
                "framework.core",
                2,
                196625,
                "S_NGN_HGW_TELNUM",
                11, true, s_value );
        settingsReader.save( item_57 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.logLevel() );
        ImsSettingsItem item_58 = new ImsSettingsItem.Builder(
                "beagle", 1,
                1114113,
                "I_LOG_LEVEL",
                11 )
                .setRestart( false )
                .setDefaultString( s_value ).build();
        settingsReader.save( item_58 );

        // The restart time default is the literal 0L, with no resource lookup behind it.
        long l_value = 0L;
        ImsSettingsItem item_59 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1507329,
                "L_RESTART_TIME",
                2 )
                .setRestart( false )
                .setDefaultLong( l_value ).build();
        settingsReader.save( item_59 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.delayRetransInvite() );
        ImsSettingsItem item_60 = new ImsSettingsItem(
                "framework", 2,
                131095,
                "B_DELAY_RETRANS_200INVITE",
                3, false, b_value );
        settingsReader.save( item_60 );

        s_value = settingsReader.getStringResource(
                ResourceRegistry.StringIds.tlsCipherSuite() );
        ImsSettingsItem item_61 = new ImsSettingsItem(
                "framework", 2,
                196620,
                "S_TLS_CIPHER_SUITE",
                11, false, s_value );
        settingsReader.save( item_61 );

        // Runs right after item_61 is saved. A non-empty persisted cipher suite is overwritten
        // with the bundled default, while a null or empty one is left alone.
        updateSipTlsCipherSuite( item_61 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.batterySaveMode() );
        ImsSettingsItem item_62 = new ImsSettingsItem(
                "framework", 2,
                131096,
                "B_BATTERY_SAVE_MODE",
                3, false, b_value );
        settingsReader.save( item_62 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.enableNwprof() );
        ImsSettingsItem item_63 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1179650,
                "B_ENABLE_NWPROF",
                3 )
                .setRestart( false )
                .setDefaultBool( b_value ).build();
        settingsReader.save( item_63 );

        // The network profile ping and pong items, one pair for each of profiles 1 to 8, all pass
        // -1 as the fallback default.
        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof1PingInterval(), -1 );
        ImsSettingsItem item_64 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114116,
                "I_NWPROF_1_PING_INTERVAL",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_64 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof1PongExpires(), -1 );
        ImsSettingsItem item_65 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114117,
                "I_NWPROF_1_PONG_EXPIRES",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_65 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof2PingInterval(), -1 );
        ImsSettingsItem item_66 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114118,
                "I_NWPROF_2_PING_INTERVAL",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_66 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof2PongExpires(), -1 );
        ImsSettingsItem item_67 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114119,
                "I_NWPROF_2_PONG_EXPIRES",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_67 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof3PingInterval(), -1 );
        ImsSettingsItem item_68 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114120,
                "I_NWPROF_3_PING_INTERVAL",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_68 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof3PongExpires(), -1 );
        ImsSettingsItem item_69 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114121,
                "I_NWPROF_3_PONG_EXPIRES",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_69 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof4PingInterval(), -1 );
        ImsSettingsItem item_70 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114122,
                "I_NWPROF_4_PING_INTERVAL",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_70 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof4PongExpires(), -1 );
        ImsSettingsItem item_71 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114123,
                "I_NWPROF_4_PONG_EXPIRES",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_71 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof5PingInterval(), -1 );
        ImsSettingsItem item_72 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114124,
                "I_NWPROF_5_PING_INTERVAL",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_72 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof5PongExpires(), -1 );
        ImsSettingsItem item_73 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114125,
                "I_NWPROF_5_PONG_EXPIRES",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_73 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof6PingInterval(), -1 );
        ImsSettingsItem item_74 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114126,
                "I_NWPROF_6_PING_INTERVAL",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_74 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof6PongExpires(), -1 );
        ImsSettingsItem item_75 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114127,
                "I_NWPROF_6_PONG_EXPIRES",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_75 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof7PingInterval(), -1 );
        ImsSettingsItem item_76 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114128,
                "I_NWPROF_7_PING_INTERVAL",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_76 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof7PongExpires(), -1 );
        ImsSettingsItem item_77 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114129,
                "I_NWPROF_7_PONG_EXPIRES",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_77 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof8PingInterval(), -1 );
        ImsSettingsItem item_78 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114130,
                "I_NWPROF_8_PING_INTERVAL",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_78 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.nwprof8PongExpires(), -1 );
        ImsSettingsItem item_79 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114131,
                "I_NWPROF_8_PONG_EXPIRES",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_79 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.regRecoveryGuardTimer(), -1 );
        ImsSettingsItem item_80 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1114132,
                "I_REG_RECOVERY_GUARD_TIMER",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_80 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.enableUdpPing() );
        ImsSettingsItem item_81 = new ImsSettingsItem(
                "framework", 2,
                131097,
                "B_ENABLE_UDP_PING",
                3, false, b_value );
        settingsReader.save( item_81 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.udpPingInterval(), 5060 );
        ImsSettingsItem item_82 = new ImsSettingsItem(
                "framework",
                2,
                65562,
                "I_UDP_PING_INTERVAL",
                1, true, i_value );
        settingsReader.save( item_82 );

        // Saved with a null default and no resource lookup; this method reads nothing back from
        // it.
        ImsSettingsItem item_83 = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1245193,
                "S_LOCAL_IPV4_ADDR",
                11 )
                .setRestart( false )
                .setDefaultString( null ).build();
        settingsReader.save( item_83 );

        // The null default matters: reloadUuid treats a null persisted value as missing, then
        // creates and persists a random UUID.
        ImsSettingsItem item_84 = new ImsSettingsItem.Builder(
                "framework",
                2,
                196613,
                "S_GRUU_UUID",
                11 )
                .setRestart( false )
                .setDefaultString( null ).build();
        settingsReader.save( item_84 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.tcpConnectTimeout(), 25000 );
        ImsSettingsItem item_85 = new ImsSettingsItem.Builder(
                "framework",
                2,
                65563,
                "I_TCP_CONNECT_TIMEOUT",
                1 )
                .setRestart( true )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_85 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.daemonWait(), 180 );
        ImsSettingsItem item_86 = new ImsSettingsItem.Builder(
                "framework.core",
                2,
                65554,
                "I_DAEMON_WAIT",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_86 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.quickFlowRecoveryTimer(), 3 );
        ImsSettingsItem item_87 = new ImsSettingsItem.Builder(
                "framework",
                2,
                65564,
                "I_QUICK_FLOW_RECOVERY_TIMER",
                1 )
                .setRestart( true )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_87 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.retransmission2xxTimeout(), 0 );
        ImsSettingsItem item_88 = new ImsSettingsItem.Builder(
                "framework",
                2,
                65565,
                "I_2XX_RETRANSMISSION_TIMEOUT",
                1 )
                .setRestart( false )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_88 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.optionsReqTimeout(), 9000000 );
        ImsSettingsItem item_89 = new ImsSettingsItem.Builder(
                "framework",
                2,
                65566,
                "I_OPTIONS_REQ_TIMEOUT",
                1 )
                .setRestart( true )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_89 );

        i_value = settingsReader.getIntResource(
                ResourceRegistry.StringIds.ipHeaderTos(), 0 );
        ImsSettingsItem item_90 = new ImsSettingsItem.Builder(
                "framework",
                2,
                65567,
                "I_IP_HEADER_TOS",
                1 )
                .setRestart( true )
                .setDefaultInt( i_value ).build();
        settingsReader.save( item_90 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.enablePushCall() );
        // The push call flag gets special handling in isRestartRequired: a change is written
        // straight to the store and flagged on the service.
        ImsSettingsItem item_91 = new ImsSettingsItem.Builder(
                "framework",
                2,
                131098,
                "B_ENABLE_PUSH_CALL",
                3 )
                .setRestart( true )
                .setDefaultBool( b_value ).build();
        settingsReader.save( item_91 );

        b_value = settingsReader.getBooleanResource(
                ResourceRegistry.StringIds.extraFlag() );
        // The key name comes from FrameworkSettingNames, which is the same lookup
        // reloadFrameworkSetting uses in its warning text.
        ImsSettingsItem item_92 = new ImsSettingsItem(
                "framework", 2,
                131100,
                FrameworkSettingNames.getName( 131100 ),
                3, true, b_value );
        settingsReader.save( item_92 );

        Logger.debug( "ImsSettingsAdapter", "initSettings: done" );

        // The hash is recorded only after every save has returned. A failure partway through
        // leaves isInitDone false, so the next call repeats the whole population.
        setInitDone();
        // force loading the new values
        this.settingsReader.reload();
    }

    /**
     * Records that the initial settings population has completed for the
     * current set of built-in defaults.
     */
    private void setInitDone() {

        Logger.debug( "ImsSettingsAdapter", "setInitDone" );

        // Uses the same resource as isInitDone, under the same beagle key 1245192, so the two
        // values compare equal until the bundled defaults change.
        String md5 = settingsReader.getStringResource( ResourceRegistry.StringIds.defValHash() );
        ImsSettingsItem item = new ImsSettingsItem.Builder(
                "beagle",
                1,
                1245192,
                "S_DEFVAL_HASH",
                11 )
                .setRestart( false )
                .setDefaultString( md5 ).build();
        settingsReader.save( item );
    }

    /**
     * Overwrites a non-empty persisted SIP TLS cipher suite with the default
     * value of the built-in item.
     */
    private void updateSipTlsCipherSuite( ImsSettingsItem item ) {

        String value = settingsReader.getStringValue(
                "framework", 196620 );
        // For example, a persisted value "X" is replaced by the bundled default, while null or ""
        // leaves the persisted value untouched.
        if( value != null && value.length() != 0 ) {
            Logger.info( "ImsSettingsAdapter", "updateSipTlsCipherSuite" );
            // The overwrite uses the item's default string, which is the tlsCipherSuite resource
            // read in initSettings just before.
            settingsReader.setString( "framework",
                    196620,
                    item.getDefaultStringValue() );
        }
    }

    /**
     * Reloads a single service-level setting into the logger or the framework
     * store.
     *
     * @param keyId service setting identifier
     */
    private void reloadServiceSetting( int keyId ) {

        switch( keyId ) {

        case 1245190:

            String s = settingsReader.getStringValue( "beagle", keyId );
            try {
                // The profile is looked up by the persisted name together with the stored spec
                // mode. Its nine values go to framework keys 65539 to 65547, in the order of the
                // getters.
                ProfileParams cache = ProfileParams.ofName( s, store.getInt( 65537 ) );

                store.setIntFor( "framework", 65539, cache.getTimerT1() );
                store.setIntFor( "framework", 65540, cache.getTimerT2() );
                store.setIntFor( "framework", 65541, cache.getTimerT4() );
                store.setIntFor( "framework", 65542, cache.getFixedA() );
                store.setIntFor( "framework", 65543, cache.getBandwidth() );
                store.setIntFor( "framework", 65544, cache.getFixedC() );
                store.setIntFor( "framework", 65545, cache.getFixedD() );
                store.setIntFor( "framework", 65546, cache.getFixedE() );
                store.setIntFor( "framework", 65547, cache.getFixedG() );

                // Read directly from persisted framework key 65565 rather than from the store. For
                // example, 32000 is copied to 65548, while 0 or -5 both store 0.
                int option = settingsReader.getIntValue( "framework", 65565 );
                if( option > 0 ) {
                    store.setIntFor( "framework", 65548, option );

                } else {
                    store.setIntFor( "framework", 65548, 0 );
                }

            } catch ( Exception e ) {
                // Any exception, including an unknown profile name, is only logged. Setters that
                // already ran keep their new values, so the timer keys can end up partly updated.
                Logger.warn( "ImsSettingsAdapter", "Unexpected SIP Timer Set value. value=[" + s + "]" );
            }

            break;

        case 1245189:
            // do nothing at this time
            break;

        case 1114113:
            String level = settingsReader.getStringValue( "beagle", keyId );
            // The persisted level string is parsed by LogLevels and applied to the shared Logger,
            // not to the store.
            Logger.setLogLevel( LogLevels.parseLogLevel( level ) );

            break;

        default:
            // Unknown service keys are only logged, with the name resolved through
            // IntentActions.KeyNames.
            Logger.warn( "ImsSettingsAdapter", "reloadServiceSetting: unexpected keyId=[" + keyId + "], keyName=[" + IntentActions.KeyNames.nameOf( keyId ) + "]" );
        }
    }

    /**
     * Ensures that GRUU support has a stable UUID and copies it into the
     * runtime framework store when not using NGN mode.
     */
    private void reloadUuid() {

        String i_uuid = this.settingsReader.getStringValue(
                "framework", 196613 );
        // Null means no UUID has been persisted yet; an empty string is kept as it is. The
        // generated value is saved, so later reloads reuse it instead of creating another.
        if( i_uuid == null ) {
            Logger.debug( "ImsSettingsAdapter", "reloadUuid: no uuid, creating..." );
            i_uuid = UUID.randomUUID().toString();
            this.settingsReader.setString( "framework", 196613, i_uuid );
        }

        // In NGN mode the UUID is persisted but not copied into the store.
        if( !isNgnEnabled() ) {
            this.store.setStringFor( "framework", 196613, i_uuid );
        }
    }

    /**
     * Compares the persisted restart-relevant settings with the values in use
     * and reports whether any of them changed.
     */
    boolean isRestartRequired() {

        boolean is_restart_required = false;
        // The spec mode is read once and used for every isIgnoredKey check in the loop.
        int specMode = store.getInt( 65537 );

        // Every restart item is checked even after a change has been found. Each change is logged,
        // and the push call side effects below still run.
        for( ImsSettingsItem item : SettingsDatabase.getRestartItems( this.service ) ) {

            String enablerId = item.getEnablerId();
            int keyId = item.getKeyId();

            // Ignored keys are skipped before any value is read, so their persisted and stored
            // values are never compared.
            if( isIgnoredKey( specMode, enablerId, keyId ) ) {
                continue;
            }

            boolean fw = "framework".equals( enablerId );
            if( fw ) {

                AudioRoute route = null;
                AudioRoute cached = null;
                switch( keyId ) {

                case 196612:

                    String s1 = this.store.getStringFor( enablerId, keyId );
                    // The persisted template gets the same $versionName$ substitution as
                    // reloadFrameworkSetting applies before storing, so equal templates compare
                    // equal.
                    String s2 = replaceVersionName( this.service, item.getStringValue() );
                    if( !SettingsChecker.matches( s1, s2, true ) ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + s1 + "]->[" + s2 + "]" );
                        is_restart_required = true;
                    }
                    break;

                // The private id and GRUU UUID cases compare the stored string with the raw
                // persisted string, with no conversion.
                case 196615:
                    s1 = this.store.getStringFor( enablerId, keyId );
                    s2 = item.getStringValue();
                    if( !SettingsChecker.matches( s1, s2, true ) ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + s1 + "]->[" + s2 + "]" );
                        is_restart_required = true;
                    }
                    break;

                case 196613:
                    s1 = this.store.getStringFor( enablerId, keyId );
                    s2 = item.getStringValue();
                    if( !SettingsChecker.matches( s1, s2, true ) ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + s1 + "]->[" + s2 + "]" );
                        is_restart_required = true;
                    }
                    break;

                case 65537:
                    int i1 = this.store.getIntFor( enablerId, keyId );
                    // The persisted spec mode string is converted with ProfileRegistry.parseCode
                    // so it compares against the int code the store holds.
                    int i2 = ProfileRegistry.parseCode( item.getStringValue() );
                    if( i1 != i2 ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + i1 + "]->[" + i2 + "]" );
                        is_restart_required = true;
                    }
                    break;

                case 65552:
                case 65553:
                case 65554:
                case 65555:
                case 65558:
                case 65559:
                case 65560:
                case 65561:
                case 65562:
                case 65563:
                case 65564:
                case 65566:
                case 65567:
                    i1 = this.store.getIntFor( enablerId, keyId );
                    i2 = item.getIntValue();
                    if( i1 != i2 ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + i1 + "]->[" + i2 + "]" );
                        is_restart_required = true;
                    }
                    break;

                case 131084:
                case 131085:
                case 131087:
                case 131089:
                case 131090:
                case 131100:
                    boolean f1 = this.store.isEnabledFor( enablerId, keyId );
                    boolean f2 = item.getBoolValue();
                    if( f1 != f2 ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + f1 + "]->[" + f2 + "]" );
                        is_restart_required = true;
                    }
                    break;

                case 131098:
                    f1 = this.store.isEnabledFor( enablerId, keyId );
                    f2 = item.getBoolValue();
                    if( f1 != f2 ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + f1 + "]->[" + f2 + "]" );
                        // This is not a read-only check. A changed push call flag is written to
                        // the store at once and the service is told a push on/off restart is
                        // pending, so a second call finds no change for this key.
                        is_restart_required = true;

                        try {
                            this.store.setFlagFor( "framework",
                                    keyId, f2 );

                        } catch( FrameworkException e ) {
                            // A failed store write is only logged. The restart flag and the
                            // service notification below still happen.
                            Logger.error( "ImsSettingsAdapter", "failed to set B_ENABLE_PUSH_CALL", e );
                        }

                        this.service.setPushOnOffRestarting( true );
                        break;
                    }

                    break;

                case 327681:
                    cached = this.store.getPayloadFor( enablerId, keyId );
                    try {
                        // A persisted URI that cannot be parsed leaves route null, so
                        // SettingsChecker.sameRoute compares the cached payload against null.
                        route = item.getImsUriValue();

                    } catch( HeaderParseException e ) {
                        // an unparsable value is compared as no value
                    }

                    if( !SettingsChecker.sameRoute( cached, route ) ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + cached + "]->[" + route + "]" );
                        is_restart_required = true;
                    }

                    break;

                case 262147:

                    InetAddress inet = this.store.getAddressFor( enablerId, keyId );
                    InetAddress addr = null;
                    try {
                        // A persisted address that cannot be resolved leaves addr null, so the
                        // cached address is compared against null.
                        addr = item.getInetAddressValue();

                    } catch( UnknownHostException e ) {
                        // an unresolvable value is compared as no value
                    }

                    if( !SettingsChecker.sameAddress( inet, addr ) ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + inet + "]->[" + addr + "]" );
                        is_restart_required = true;
                    }
                    break;

                default:
                    // Framework keys outside these cases are logged and never request a restart.
                    Logger.warn( "ImsSettingsAdapter", "isRestartRequired: unsupported restart item. enablerId=[" + enablerId + "], keyName=[" + item.getKeyName() + "]" );
                }

            } else if( "framework.core".equals( enablerId ) ) {
                String s1;
                String s2;
                switch( keyId ) {
                case 196617:
                case 196625:
                    s1 = this.store.getStringFor( enablerId, keyId );
                    s2 = item.getStringValue();
                    if( !SettingsChecker.matches( s1, s2, true ) ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + s1 + "]->[" + s2 + "]" );
                        is_restart_required = true;
                    }
                    break;

                case 65547:
                    int i1 = this.store.getIntFor( enablerId, keyId );
                    int i2 = item.getIntValue();
                    if( i1 != i2 ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + i1 + "]->[" + i2 + "]" );
                        is_restart_required = true;
                    }
                    break;

                case 65548:
                    i1 = this.store.getIntFor( enablerId, keyId );
                    // The persisted string is converted with MediaType.parseMediaType, as in
                    // reloadCoreSetting(65548), before the int comparison.
                    i2 = MediaType.parseMediaType( item.getStringValue() );
                    if( i1 != i2 ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + i1 + "]->[" + i2 + "]" );
                        is_restart_required = true;
                    }
                    break;

                case 327681:
                    AudioRoute cached = this.store.getPayloadFor( enablerId, keyId );
                    AudioRoute route = null;
                    try {
                        route = item.getImsUriValue();

                    } catch( HeaderParseException e ) {
                        // an unparsable value is compared as no value
                    }

                    if( !SettingsChecker.sameRoute( cached, route ) ) {
                        Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                                + "], keyName=[" + item.getKeyName() + "] is updated. ["
                                + cached + "]->[" + route + "]" );
                        is_restart_required = true;
                    }

                    break;

                default:
                    Logger.warn( "ImsSettingsAdapter", "isRestartRequired: unsupported restart item. enablerId=[" + enablerId + "], keyName=[" + item.getKeyName() + "]" );
                }

            } else if( "beagle".equals( enablerId ) ) {

                boolean flag;
                switch( keyId ) {
                case 1245186:
                    // Beagle values are compared with what the credentials object holds, not with
                    // the store. Here flag true means the value is unchanged.
                    String realm = this.credentials.getRealm();
                    flag = SettingsChecker.matches( realm, item.getStringValue(), true );
                    break;

                case 1245187:
                case 1245188:
                    byte[] bs = keyId == 1245187 ? this.credentials.getKey() : this.credentials.getOpc();
                    // The persisted hex goes through hexToBytes with the same fallback used when
                    // loading, so a malformed value compares equal to a credential loaded from
                    // that same malformed value.
                    byte[] value = hexToBytes( item.getStringValue(), ZERO_KEY );
                    flag = SettingsChecker.matchesBytes( bs, value );
                    break;

                default:
                    Logger.warn( "ImsSettingsAdapter", "isRestartRequired: unsupported restart item. enablerId=[" + enablerId + "], keyName=[" + item.getKeyName() + "]" );
                    // continue skips the flag test below, where flag would otherwise be
                    // unassigned. Unknown beagle keys therefore never request a restart.
                    continue;
                }

                if( !flag ) {
                    Logger.info( "ImsSettingsAdapter", "isRestartRequired: enablerId=[" + enablerId
                            + "], keyName=[" + item.getKeyName() + "] is updated." );
                    is_restart_required = true;
                }

            } else {
                // Items for any other enabler are handed to the launcher fetched with
                // ObjectCache.get(1) and cast. Its handleCommand result, computed against the
                // store, decides whether a restart is needed.
                ImsServiceLauncher launcher = (ImsServiceLauncher) ObjectCache.get( 1 );
                if( launcher.handleCommand( keyId, item, store ) ) {
                    is_restart_required = true;
                }
            }
        }

        return is_restart_required;
    }

    /**
     * Loads persisted settings into the store, using the reduced set in NGN
     * mode.
     */
    void loadSettings( NetworkMonitor netMonitor ) {

        // The NGN check is made here once. The helpers check it again through reloadIdentities and
        // reloadUuid.
        if( isNgnEnabled() ) {
            reloadNgnSettings( netMonitor );

        } else {
            reloadSettings( netMonitor );
        }
    }

    /**
     * Replaces the $versionName$ token in a setting value with the current
     * application version name.
     */
    static String replaceVersionName( Context context, String value ) {

        // value must be non-null, since indexOf is called on it directly. String.replace swaps
        // every occurrence of the token for the package's versionName.
        if( value.indexOf( "$versionName$" ) >= 0 ) {
            try {
                value = value.replace( "$versionName$",
                        IntentExtras.getPackageInfo( context.getPackageManager(), context.getPackageName(), 0 ).versionName );

            } catch( Exception e ) {
                // On failure the error is logged and the unmodified value, token included, is
                // returned.
                Logger.error( "ImsSettingsAdapter", "failed to replace version name", e );
            }
        }

        return value;
    }
}
