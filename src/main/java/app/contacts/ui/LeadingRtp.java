/*
 * Runs an RTP stream that starts ahead of call media, using settings read once at construction.
 * startLeadingRtp starts a worker thread that does the work in order. It checks the enabled flag
 * and gives up when the active network state reports type 1 (logged as Wi-Fi). It then resolves
 * the peer and local addresses, ends any earlier run, and opens the MediaSession with payload
 * types chosen by the primary flag and a fixed or random local port. stopLeadingRtp calls
 * startSending on the session and clears the started flag, which both the worker thread and
 * callers read and write. The four delay getters return configured values, or zero on a type-1
 * network.
 */
package app.contacts.ui;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.brabevik.CellularNetworkState;
import app.brabevik.MobileNetworkState;
import app.brabevik.NetworkInfo;
import app.brabevik.NetworkInfoUtils;
import app.brabevik.NetworkState;
import app.brabevik.WifiNetworkState;

import app.util.AddressHelper;
import app.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import app.call.SettingStore;
import sip.session.MediaSession;

/**
 * Starts RTP towards a configured peer ahead of the call media.
 */
public class LeadingRtp {
    private static final String TAG = "LeadingRtp";

    // source of random local port numbers
    private final static SecureRandom random = new SecureRandom();

    // peer host
    private String remoteHost;

    // peer RTP port
    private int remotePort;

    // fixed local host; when empty the address of the active network is used
    private String localHost;

    // fixed local port; zero or less means a random port from the range below
    private int localPort;
    /**
     * Payload types passed to MediaSession.open when startLeadingRtp is called with primary set to
     * true.
     */
    private int primaryPayloadA;
    private int primaryPayloadB;
    /**
     * Payload types used instead when primary is false.
     */
    private int secondaryPayloadA;
    private int secondaryPayloadB;
    /**
     * Delay settings: each is raised to at least zero at load time and forced to zero while
     * leading RTP is disabled, and each is read only through its getter.
     */
    private int delayA;
    private int delayB;
    private int delayC;
    private int delayD;

    // range for random local ports
    private int portRangeMin;
    /**
     * Exclusive upper bound of random ports: with min 10000 and max 10004 the picks are 10000 to
     * 10003. Both bounds are loaded only when no fixed local port is configured.
     */
    private int portRangeMax;

    private final Context context;

    /**
     * Session the worker thread opens and stopLeadingRtp tells to start sending.
     */
    private final MediaSession rtpEngine;

    // false when no peer host is configured
    private boolean enabled;

    /**
     * Set by the worker thread after its open step and cleared by stopLeadingRtp; a second start
     * while it is set ends the previous run first.
     */
    private boolean started;

    // true when the local host is taken from the active network
    private boolean localFromNetwork;

    /**
     * loadConfig is called only here, so setting changes are picked up only by a new instance.
     */
    public LeadingRtp(Context context, MediaSession rtpEngine) {
        Logger.info(TAG, "create LeadingRtp");
        this.context = context;
        this.rtpEngine = rtpEngine;

        loadConfig();
        started = false;
    }

    /**
     * Returns null when there is no active network, when no local address resolves, or for network
     * types other than 0, 1, 5 and 6; callers treat null as "not type 1".
     */
    private NetworkState getNetworkState() {
        // Update local address from active network connection.
        NetworkInfo nwi = NetworkInfoUtils.getActiveNetworkInfo(context);
        if (nwi == null) {
            // No connection available.
            return null;
        }
        String localAddr = NetworkInfoUtils.resolveLocalAddress(nwi.getInterfaceName(), nwi.getType(), remoteHost);

        NetworkState nstat = null;
        switch (nwi.getType()) {
            // mobiles
            case 0:
            case 5:
                TelephonyManager tm = (TelephonyManager)context.getSystemService(
                    Context.TELEPHONY_SERVICE);
                if (localAddr != null) {
                    nstat = new CellularNetworkState(nwi, localAddr, tm);
                }
                break;

            // Wifi
            case 1:
                if (localAddr != null) {
                    nstat = new WifiNetworkState(nwi, localAddr);
                }
                break;

            case 6:
                if (localAddr != null) {
                    nstat = new MobileNetworkState(nwi, localAddr);
                }
                break;

            default:
                Logger.warning(TAG, "invalid network info");
                break;
        }
        Logger.debug(TAG, "getNetworkState: localAddr=[" + localAddr + "], nstat=[" + nstat + "]");
        return nstat;
    }

    /**
     * Precondition: portRangeMax must exceed portRangeMin, or nextInt throws
     * IllegalArgumentException. The result lies in [min, max), e.g. min 5000 and max 5010 give
     * 5000 to 5009.
     */
    private int randomLocalPort() {
        return portRangeMin + random.nextInt(portRangeMax - portRangeMin);
    }

    /**
     * Reads peer, local, payload, port-range and delay settings from the call store, then derives
     * the enabled and localFromNetwork flags from which hosts are empty.
     */
    private void loadConfig() {
        SettingStore dataset = new SettingStore(context, "spitz.call", 1);

        SettingStore properties =
            new SettingStore(context, "framework", 1);
        // This flag only chooses which key supplies delayC below.
        boolean viva = properties.getBooleanSetting(131098);

        //get the values for configuration
        remoteHost = dataset.getStringValue(1245186);
        remotePort = dataset.getIntValue(1114119);
        localHost = dataset.getStringValue(1245187);
        localPort = dataset.getIntValue(1114120);
        primaryPayloadA = dataset.getIntValue(1114121);
        primaryPayloadB = dataset.getIntValue(1114122);
        secondaryPayloadA = dataset.getIntValue(1114125);
        secondaryPayloadB = dataset.getIntValue(1114126);

        // The range is needed only for random ports, so it stays zero when a fixed port is set.
        if (localPort <= 0) {
          portRangeMin = dataset.getIntValue(65549);
          portRangeMax = dataset.getIntValue(65550);
        }

        delayA = dataset.getIntValue(1114123);
        // Negative values clamp to zero, e.g. -200 becomes 0.
        if (delayA <= 0) {
            delayA = 0;
        }
        delayB = dataset.getIntValue(1114124);
        if (delayB <= 0) {
            delayB = 0;
        }
        delayC = dataset.getIntValue(viva ? 1114169 : 1114127);
        if (delayC <= 0) {
            delayC = 0;
        }
        delayD = dataset.getIntValue(1114128);
        if (delayD <= 0) {
            delayD = 0;
        }

        // without a peer host leading RTP is disabled
        if (remoteHost == null || remoteHost.length() == 0) {
            enabled = false;
            // Zeroing the delays makes every getter return 0 while disabled, whatever the network.
            delayA = delayB = delayC = delayD = 0;
        } else {
            enabled = true;
        }

        // without a fixed local host the network address is used
        if (localHost == null || localHost.length() == 0) {
            localFromNetwork = true;
        } else {
            localFromNetwork = false;
        }
    }

    /**
     * Each call spawns a new thread. Every failed check or resolution logs and returns before any
     * earlier run is touched.
     */
    private void startOnWorkerThread(final boolean primary, final InetAddress peerAddr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //check enabled
                Logger.info(TAG, "startLeadingRtpOnWorkerThread: caller=[" + primary + "]");
                // Checked on the worker thread, so a disabled instance still starts a thread that
                // exits at once.
                if (! enabled) {
                    Logger.info(TAG, "Disabled leading RTP");
                    return;
                }

                NetworkState nstat = getNetworkState();
                // Only type 1 cancels here; a null state passes but later ends the run when the
                // local address comes from the network.
                if (nstat != null && nstat.getType() == 1) {
                    Logger.info(TAG, "Cancel start leading RTP because connecting wifi");
                    return;
                }

                // peer address
                InetAddress dstAddr = peerAddr;
                // A caller-supplied address wins; otherwise the configured host is resolved, and
                // an unknown host ends the run.
                if (dstAddr == null) {
                    try {
                        dstAddr = AddressHelper.resolve(remoteHost);
                    } catch (UnknownHostException ex) {
                        Logger.warning(TAG, "UnknownHostException: remote host=" + remoteHost);
                        return;
                    }
                }

                // local address
                InetAddress localAddress;
                if (localFromNetwork) {
                    if (nstat == null) {
                        Logger.warning(TAG, "NetworkState is null");
                        return;
                    }
                    try {
                        localAddress = AddressHelper.resolve(nstat.getLocalAddress());
                    } catch (UnknownHostException ex) {
                        Logger
                            .warning(TAG, "UnknownHostException: local addr=" + nstat.getLocalAddress());
                        return;
                    }
                } else {
                    try {
                        localAddress = AddressHelper.resolve(localHost);
                    } catch (UnknownHostException ex) {
                        Logger.warning(TAG, "UnknownHostException: local host=" + localHost);
                        return;
                    }
                }

                // Reached only after both addresses resolved, so a failed resolution leaves an
                // earlier run in place.
                if (started) {
                    Logger.info(TAG, "already started");
                    stopLeadingRtp();
                }

                // payload types depend on the caller flag
                int payloadTypeA;
                int payloadTypeB;
                if (primary) {
                    payloadTypeA = primaryPayloadA;
                    payloadTypeB = primaryPayloadB;
                } else {
                    payloadTypeA = secondaryPayloadA;
                    payloadTypeB = secondaryPayloadB;
                }

                // without a fixed local port try random ports
                if (localPort <= 0) {
                    // Up to four attempts, each with a fresh random port; the loop stops at the
                    // first open that returns true.
                    int retry = 0;
                    do {
                        // This local variable hides the localPort field, which stays zero or less.
                        int localPort = randomLocalPort();
                        Logger.debug(TAG, "random local port=[" + localPort + "]");
                        if (rtpEngine.open(localAddress, localPort, dstAddr, remotePort,
                            payloadTypeA, payloadTypeB)) {
                            break;
                        }
                        retry += 1;
                        Logger.info(TAG, "retry leading RTP with another port. retry=[" + retry + "]");
                    } while (retry < 4);
                } else {
                    // With a fixed port there is a single attempt.
                    rtpEngine.open(localAddress, localPort, dstAddr, remotePort, payloadTypeA,
                        payloadTypeB);
                }
                // Set after the open step whatever open returned, so stopLeadingRtp will act on
                // this run.
                started = true;
            }
        }).start();
    }

    /**
     * Looks up the network state on every call, so the result follows the current connection; a
     * type-1 state yields 0.
     */
    public int getDelayA() {
        NetworkState nstat = getNetworkState();
        if (nstat != null && nstat.getType() == 1) {
            // Ignore the timer setting on connecting Wifi.
            return 0;
        } else {
            return delayA;
        }
    }

    /**
     * Same rule as getDelayA, for the second delay.
     */
    public int getDelayB() {
        NetworkState nstat = getNetworkState();
        if (nstat != null && nstat.getType() == 1) {
            // Ignore the timer setting on connecting Wifi.
            return 0;
        } else {
            return delayB;
        }
    }

    /**
     * Same rule; the stored value came from one of two keys chosen by the framework flag at load
     * time.
     */
    public int getDelayC() {
        NetworkState nstat = getNetworkState();
        if (nstat != null && nstat.getType() == 1) {
            // Ignore the timer setting on connecting Wifi.
            return 0;
        } else {
            return delayC;
        }
    }

    /**
     * Same rule, for the fourth delay.
     */
    public int getDelayD() {
        NetworkState nstat = getNetworkState();
        if (nstat != null && nstat.getType() == 1) {
            // Ignore the timer setting on connecting Wifi.
            return 0;
        } else {
            return delayD;
        }
    }

    /**
     * Starts leading RTP on a worker thread.
     *
     * @param primary selects the primary or the secondary payload types
     * @param peerAddr peer address, or null to resolve the configured peer host
     */
    public void startLeadingRtp(boolean primary, InetAddress peerAddr) {
        Logger.verbose(TAG, "startLeadingRtp: caller=[" + primary + "]");
        // Returns at once; every check and the open run on the new thread.
        startOnWorkerThread(primary, peerAddr);
    }

    /**
     * Only logs when disabled or not started, so a repeated call has no further effect; otherwise
     * it calls startSending on the session before clearing started.
     */
    public void stopLeadingRtp() {
        Logger.verbose(TAG, "stopLeadingRtp");

        if (! enabled) {
            Logger.info(TAG, "Disabled leading RTP");
            return;
        }
        if (! started) {
            Logger.info(TAG, "already stopped");
            return;
        }

        rtpEngine.startSending();
        started = false;
    }

}
