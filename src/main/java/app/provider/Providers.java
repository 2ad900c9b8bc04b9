/*
 * Builds new primary and fallback Service instances for the two providers.
 */
package app.provider;

public abstract class Providers {

    static Service createPrimary() {
        return new CallResult();
    }

    static Service createFallback() {
        return new FreeCallColumns();
    }
}
