/*
 * Five carrier categories: NONE, OTHER and three named carriers.
 */
package carrier;

public enum CarrierType {
    NONE,
    NTT_DOCOMO,
    AU,
    SOFTBANK,
    OTHER;
}
