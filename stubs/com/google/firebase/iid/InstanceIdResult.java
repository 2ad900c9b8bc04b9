package com.google.firebase.iid;

/**
 * Stands in for com.google.firebase.iid.InstanceIdResult of firebase-iid (Firebase Instance ID):
 * the instance id and the registration token that a token request yields.
 */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
