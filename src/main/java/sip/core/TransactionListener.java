/*
 * Callbacks for transaction lifecycle events; each one receives only the TransactionId of the
 * affected transaction.
 */
package sip.core;

public interface TransactionListener {
    void onRequest(TransactionId id);

    void onTimeout(TransactionId id);

    void onError(TransactionId id);

    void onCompleted(TransactionId id);

    void onCancel2(TransactionId id);

    void onProvisional(TransactionId id);

    void onFinal(TransactionId id);

    void onTerminated(TransactionId id);
}
