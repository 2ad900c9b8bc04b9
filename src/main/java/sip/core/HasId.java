package sip.core;

/**
 * Implemented by objects that report a StackId through getId.
 */
public interface HasId {
   StackId getId();
}
