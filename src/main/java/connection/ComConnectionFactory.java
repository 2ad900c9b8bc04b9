package connection;

import android.content.Context;

import com.garrebex.voip.android.net.ConnectionFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.voip.bridge.ImsSettingsHandler;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

/**
 * Connects to the app's SIP server, as the call settings name it (host and port), so the network
 * monitor measures the way to that server.
 */
public class ComConnectionFactory implements ConnectionFactory {
    private final Context context;

    public ComConnectionFactory(Context context) {
        this.context = context;
    }

    @Override
    public Socket connect(int timeoutMillis) throws IOException {
        String host = ImsSettingsHandler.loadString(context, ImsConstants.LABEL, PrefKeys.SIP_SERVER);
        if (host == null) {
            throw new IOException("no SIP server set");
        }
        int port = ImsSettingsHandler.loadInt(context, ImsConstants.LABEL, PrefKeys.SIP_PORT);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
