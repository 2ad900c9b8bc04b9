/*
 * Builds the stack from a configuration, three handlers and a context that links them into a
 * chain. Requests pass from clientTransactions to serverTransactions to connections, and responses
 * run the other way, as ContextAdapter decides. The public methods open and close listening
 * points, set routes and proxies, register callbacks and clear state. After any change to local
 * addresses, notifyTransactions pushes the new address set to every handler that connections
 * holds. The create methods are protected so a subclass can replace any part.
 */
package sip.core;

import app.log2.LogSink;
import app.net.Acceptor;
import app.net.Connector;
import app.net.ConnectorKey;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import logging.LoggerFactory;
import net.oblafen.SipUri;

public class SipStack {
   private static LogSink log = LoggerFactory.getLogger(SipStack.class);
   private static Timer timer = new Timer("sipstacktimer", true);
   private StackConfig config = null;
   private SipOutboundManager clientTransactions;
   private TransactionManager serverTransactions;
   private TransactionLayer connections;
   private HandlerContext context;

   /**
    * Each create method calls getConfig, so the first one builds the configuration and the others
    * reuse it. The context is set on each handler only after all three exist, because it refers to
    * all of them.
    */
   public SipStack() {
      log.logDebug("creating SIP stack");
      this.clientTransactions = this.createClientTransactions();
      this.serverTransactions = this.createServerTransactions();
      this.connections = this.createConnections();
      this.context = this.createContext();
      this.clientTransactions.setContext(this.context);
      this.serverTransactions.setContext(this.context);
      this.connections.setContext(this.context);
   }

   /**
    * Every element of connections.getHandlers must be a SipSession2, or the cast throws; each one
    * receives the current local addresses of clientTransactions.
    */
   private synchronized void notifyTransactions() {
      Iterator it = this.connections.getHandlers().iterator();

      while(it.hasNext()) {
         SipSession2 connection = (SipSession2)it.next();
         connection.setSubscriptions(this.clientTransactions.getLocalAddresses());
      }

   }

   protected TransactionLayer createConnections() {
      return new DialogManager(this.getConfig());
   }

   protected TransactionManager createServerTransactions() {
      return new TransactionManager(this.getConfig());
   }

   /**
    * The acceptor is started before the addresses are pushed out, and the returned EndpointRef
    * wraps it with the given type.
    */
   public synchronized EndpointRef openConnection(int type, String host, int port, int backlog) throws IOException {
      Acceptor acceptor = this.clientTransactions.addListeningPoint(host, port, backlog);
      acceptor.start();
      this.notifyTransactions();
      return new EndpointRef(type, acceptor);
   }

   protected SipOutboundManager createClientTransactions() {
      return new SipOutboundManager(this.getConfig());
   }

   /**
    * Lazy and not synchronized; it is first reached from the constructor, before the object is
    * shared.
    */
   public StackConfig getConfig() {
      if (this.config == null) {
         this.config = this.createConfig();
      }

      return this.config;
   }

   protected synchronized TransactionLayer getConnections() {
      return this.connections;
   }

   protected synchronized TransactionManager getServerTransactions() {
      return this.serverTransactions;
   }

   protected synchronized SipOutboundManager getClientTransactions() {
      return this.clientTransactions;
   }

   /**
    * A type of -1 matches every connector and acceptor. Sockets from getTlsSockets are closed
    * whatever the type, and errors on close are ignored.
    */
   public synchronized void closePort(int type) {
      Iterator it = this.clientTransactions.getConnectors().iterator();

      while(it.hasNext()) {
         Connector connector = (Connector)it.next();
         if (type == -1 || connector.getType() == type) {
            this.clientTransactions.closeConnector(connector);
         }
      }

      it = this.clientTransactions.getAcceptors().iterator();

      while(it.hasNext()) {
         Acceptor acceptor = (Acceptor)it.next();
         if (type == -1 || acceptor.getTransportType() == type) {
            this.clientTransactions.closeAcceptor(acceptor);
         }
      }

      it = this.clientTransactions.getTlsSockets().iterator();

      while(it.hasNext()) {
         Socket socket = (Socket)it.next();
         if (log.isDebugEnabled()) {
            log.logInfo("closing socket,socket=[" + socket + "]");
         }

         try {
            socket.close();
         } catch (Exception ignored) {
         }
      }

      this.notifyTransactions();
   }

   public synchronized void addStaticRoute(String host, int port, int transportType) {
      this.clientTransactions.setLocalAddress(host, port, transportType);
      this.notifyTransactions();
   }

   public synchronized void addListener(ConnectorKey key, String host, int port) {
      this.clientTransactions.registerFlow(key, host, port);
   }

   public synchronized void sendViaTcp(SipUri uri) {
      SipUri copy = (SipUri)uri.clone();
      // Adds lr to a clone rather than to the caller's URI; a secure URI also gets transport=tcp
      // before it becomes the outbound proxy.
      copy.setParameter("lr", "");
      if (uri.isSecure()) {
         copy.setParameter("transport", "tcp");
      }

      this.connections.setOutboundProxy(copy);
   }

   public synchronized void sendViaTls(SipUri uri) {
      SipUri tmp = (SipUri)uri.clone();
      tmp.setParameter("lr", "");
      // A URI that is not secure gets transport=tls; a secure one is used with only lr added.
      if (!uri.isSecure()) {
         tmp.setParameter("transport", "tls");
      }

      this.connections.setSecureOutboundProxy(tmp);
   }

   public void sendMessage(SessionListener listener) {
      this.clientTransactions.setCallback(listener);
   }

   public void handleResponse(TransactionListener listener) {
      this.serverTransactions.setListener(listener);
   }

   public void reset() {
      this.clearAll();
      this.getConnections().shutdown();
      this.getServerTransactions().stop();
      this.getClientTransactions().closeAllConnectors();
   }

   /**
    * Each handler is null-checked before it is cleared, and then the address set is pushed out
    * again.
    */
   public void clearAll() {
      TransactionLayer serverHandler = this.getConnections();
      if (serverHandler != null) {
         serverHandler.clear();
      }

      this.clearServerTransactions();
      SipOutboundManager uacHandler = this.getClientTransactions();
      if (uacHandler != null) {
         uacHandler.clear();
      }

      this.notifyTransactions();
   }

   public void clearServerTransactions() {
      TransactionManager serverHandler = this.getServerTransactions();
      if (serverHandler != null) {
         serverHandler.clear();
      }

   }

   protected StackConfig createConfig() {
      return new DefaultStackConfig();
   }

   protected HandlerContext createContext() {
      return new SipStack.ContextAdapter();
   }

   private class ContextAdapter implements HandlerContext {
      @Override
      public Set<SipUri> getTransactions() {
         return SipStack.this.getClientTransactions().getLocalAddresses();
      }

      @Override
      public TransactionHandler getNextHandler(SipEvent event, TransactionHandler currentHandler) {
         // getNextHandler follows only the request direction: clientTransactions, then
         // serverTransactions, then connections. It returns null after that, or for any other
         // handler.
         if (currentHandler == SipStack.this.getClientTransactions()) {
            return SipStack.this.getServerTransactions();
         } else {
            return currentHandler == SipStack.this.getServerTransactions() ? SipStack.this.getConnections() : null;
         }
      }

      @Override
      public TransactionHandler getRouteHandler(boolean request, SipMessage msg, TransactionHandler currentHandler) {
         // Requests move from client to server to connections, and responses move from connections
         // to server to client. The end of each chain and any unknown handler both give null.
         if (request) {
            if (currentHandler == SipStack.this.getClientTransactions()) {
               return SipStack.this.getServerTransactions();
            } else {
               return currentHandler == SipStack.this.getServerTransactions() ? SipStack.this.getConnections() : null;
            }
         } else if (currentHandler == SipStack.this.getConnections()) {
            return SipStack.this.getServerTransactions();
         } else {
            return currentHandler == SipStack.this.getServerTransactions() ? SipStack.this.getClientTransactions() : null;
         }
      }
   }
}
