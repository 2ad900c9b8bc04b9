package app.net;

import app.log2.LogSink;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import logging.LoggerFactory;

/**
 * The pool of open connectors, found by key text. Each added connector is read on a pool thread by a handler from the
 * factory; when the handler returns or fails, the connector is closed and leaves the pool.
 */
public class ConnectorManager {

    private static LogSink log = LoggerFactory.getLogger(ConnectorManager.class);

    private final Map<String, Connector> connectors = new LinkedHashMap<String, Connector>();
    private final HandlerFactory factory;
    private final ThreadPoolExecutor executor;

    /**
     * @param maxPending -1 for no queue: a connector finds a free thread or a new one
     */
    public ConnectorManager(int maxPoolSize, int corePoolSize, int maxPending, long waitTimeoutInSeconds,
            HandlerFactory factory) {
        this.factory = factory;
        BlockingQueue<Runnable> queue = maxPending < 0 ? new SynchronousQueue<Runnable>()
                : new ArrayBlockingQueue<Runnable>(Math.max(1, maxPending));
        int max = Math.max(maxPoolSize, corePoolSize);
        // With a queue, threads are added only once it is full, so each connector up to max gets its own core thread.
        executor = new ThreadPoolExecutor(maxPending < 0 ? 0 : max, max, waitTimeoutInSeconds, TimeUnit.SECONDS, queue, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "connector");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void addConnector(final Connector connector) {
        synchronized (connectors) {
            connectors.put(connector.getId().getKey(), connector);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    factory.createHandler().handle(connector);
                } catch (Throwable t) {
                    if (log.isDebugEnabled()) {
                        log.logInfo("connector ended,id=[" + connector.getId() + "],cause=[" + t + "]");
                    }
                } finally {
                    removeConnector(connector);
                    connector.close();
                }
            }
        });
    }

    public void removeConnector(Connector connector) {
        synchronized (connectors) {
            String key = connector.getId().getKey();
            if (connectors.get(key) == connector) {
                connectors.remove(key);
            }
        }
    }

    public Connector getConnector(ConnectorKey key) {
        synchronized (connectors) {
            return connectors.get(key.getKey());
        }
    }

    public List<Connector> getConnectors() {
        synchronized (connectors) {
            return new ArrayList<Connector>(connectors.values());
        }
    }

    /**
     * Closes every connector and stops the reading threads.
     */
    public void stop() {
        for (Connector connector : getConnectors()) {
            removeConnector(connector);
            connector.close();
        }
        executor.shutdownNow();
    }
}
