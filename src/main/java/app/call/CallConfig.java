package app.call;

import android.content.Context;

import sip.session.MediaSession;

public class CallConfig {

    private final String host;
    private final String localAddress;

    private final int port;
    private final int protocol;
    private final int timeout;
    private final int options;

    /**
     * Only the host and port come from the "spitz.call" store (mode 1). Protocol, local address,
     * timeout and options are fixed.
     */
    public CallConfig(Context ctx) {
        SettingStore dp = new SettingStore(ctx, "spitz.call", 1);
        this.host = dp.getStringValue(1245188);
        this.port = dp.getIntValue(1114184);

        this.protocol = 0;
        this.localAddress = "0.0.0.0";
        // 60000 ms is 60 seconds.
        this.timeout = 60000;
        this.options = 0;
    }

    public MediaSession.CodecInfo toConfig() {
        // Argument order must match the CodecInfo constructor: host, port, protocol, localAddress,
        // timeout, options.
        return new MediaSession.CodecInfo(host, port, protocol, localAddress, timeout, options);
    }

    /**
     * get IP address for local interface
     *
     * @return IP address
     */
    public String getLocalAddress() {
        return localAddress;
    }

    /**
     * get options
     *
     * @return options
     */
    public int getOptions() {
        return options;
    }

    /**
     * get timeout
     *
     * @return timeout value in msec
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * get remote host to establish communication with
     *
     * @return address or hostname
     */
    public String getHost() {
        return host;
    }

    /**
     * get protocol to use for the communications
     *
     * @return the media protocol id
     */
    public int getProtocol() {
        return protocol;
    }

    /**
     * get remote host port to establish communication on
     *
     * @return the remote port number
     */
    public int getPort() {
        return port;
    }

}
