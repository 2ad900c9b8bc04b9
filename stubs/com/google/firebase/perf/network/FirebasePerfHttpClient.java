package com.google.firebase.perf.network;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;

/**
 * Stands in for com.google.firebase.perf.network.FirebasePerfHttpClient of firebase-perf
 * (Firebase Performance Monitoring), which the registry does not serve. It runs the request on the
 * given client, as the real one does, and measures nothing.
 */
public class FirebasePerfHttpClient {
    private FirebasePerfHttpClient() {
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }
}
