package sip.core;

/**
 * Implemented by objects that report a TransactionId through getId.
 */
public interface HasId {
   TransactionId getId();
}
