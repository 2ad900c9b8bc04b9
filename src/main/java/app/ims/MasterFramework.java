/*
 * Bus through which the slave framework reads the master's attributes by numeric id and hands SIP
 * messages back to it. Every call except getIntProperty can fail with BusException.
 */
package app.ims;

import net.oblafen.AudioRoute;

import app.bus.BusException;

import java.net.InetAddress;

import messagebus.Bus;

import sip.core.SipMessage;

public interface MasterFramework extends Bus {
  String getStringProperty(int attrId) throws BusException;
  AudioRoute getHeaderValue(int attrId) throws BusException;
  InetAddress getInetAddress(int attrId) throws BusException;
  int getIntProperty(int attrId);
  Object getObjectProperty(int attrId) throws BusException;
  boolean getBooleanProperty(int attrId) throws BusException;
  void sendMessage(SipMessage msg) throws BusException;
}
