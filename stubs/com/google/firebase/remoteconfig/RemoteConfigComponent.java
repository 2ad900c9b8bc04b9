package com.google.firebase.remoteconfig;

/**
 * Stands in for com.google.firebase.remoteconfig.RemoteConfigComponent of firebase-config
 * (Firebase Remote Config), which the registry does not serve.
 */
public class RemoteConfigComponent {
    private RemoteConfigComponent() {
    }
}
