/*
 * One stage of the message chain that sends messages, handles events and holds the context that
 * picks the next stage.
 */
package sip.core;

import java.io.IOException;

public interface TransactionHandler {
   void send(boolean request, SipRequest sipRequest, SipResponse sipResponse) throws SipParseException, IOException;

   void setContext(HandlerContext context);

   HandlerContext getContext();

   void handleEvent(SipEvent event);
}
