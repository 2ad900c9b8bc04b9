/*
 * Models a SIP message that is neither request nor response, reports type 0, writes no start line,
 * and prints as "CRLF".
 */
package sip.core;

import java.io.Writer;

public class CrlfBody
  extends SipMessage
{

  @Override
  public int getMessageType()
  {
    return 0;
  }

  @Override
  public boolean isRequest()
  {
    return false;
  }

  @Override
  public boolean isResponse()
  {
    return false;
  }

  @Override
  protected void writeStartLine(Writer byteBuffer)
  {
  }

  @Override
  public String toString()
  {
    return "CRLF";
  }

}
