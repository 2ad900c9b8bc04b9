package com.garrebex.voip.android.com050plus.service;

/**
 * IpphoneService の外部との取り決め: バインドのアクションと契約状態。
 */
public interface IpphoneServiceContract {
    /** Action that binds the service's remote interface (IpphoneRemote). */
    String SERVICE_ACTION = "com.garrebex.voip.android.com050plus.action.IPPHONE_SERVICE";
    String REMOTE_BIND = SERVICE_ACTION;

    /**
     * 契約状態。The settings store keeps the constant name.
     */
    enum ContractState {
        /** No contract. */
        NONE,
        /** Registered, number authentication not done. */
        PRE_CONTRACT_NOT_AUTHORIZED,
        /** Registered, number authentication in progress. */
        PRE_CONTRACT_AUTHORIZING,
        /** Contracted. */
        CONTRACTED,
        /** Contracted and the account has been authenticated on this terminal. */
        AUTHORIZED
    }
}
