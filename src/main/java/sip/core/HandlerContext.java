/*
 * Lets a transaction handler read the shared local addresses and find the next handler for an
 * event or message.
 */
package sip.core;

import java.util.Set;
import net.oblafen.SipUri;

public interface HandlerContext {
   Set<SipUri> getTransactions();

   TransactionHandler getNextHandler(SipEvent event, TransactionHandler currentHandler);

   TransactionHandler getRouteHandler(boolean request, SipMessage msg, TransactionHandler currentHandler);
}
