/*
 * Supplies fixed protocol parameters for one of two named profiles. ofName turns the name into
 * profile index 0 or 1, and each getter switches on that index to return its bandwidth or timer
 * value.
 */
package sip.core2;

public class ProfileParams {

    private int profile;
    private int value;

    private ProfileParams(int profile, int value) {
        this.profile = profile;
        this.value = value;
    }

    /**
     * Names are matched exactly and case-sensitively. Any other name, including null, returns null
     * instead of a default profile.
     */
    public static ProfileParams ofName(String name, int value) {
        if ("rfc3261".equals(name)) {
            return new ProfileParams(0, value);
        } else if ("3gpp".equals(name)) {
            return new ProfileParams(1, value);
        } else {
            return null;
        }
    }

    public int getFixedA() {
        return 0;
    }

    /**
     * The -1 default cannot be reached through ofName, since the private constructor is only
     * called there with profile 0 or 1.
     */
    public int getBandwidth() {
        switch (this.profile) {
            case 0:
                return 32000;
            case 1:
                return 128000;
            default:
                return -1;
        }
    }

    public int getFixedC() {
        return 0;
    }

    public int getFixedD() {
        return 0;
    }

    public int getFixedE() {
        return 0;
    }

    public int getFixedG() {
        return 0;
    }

    /**
     * For 3gpp, T1 and T2 are four times the rfc3261 values (500 to 2000, 4000 to 16000), while T4
     * goes from 5000 to 17000.
     */
    public int getTimerT1() {
        switch (this.profile) {
            case 0:
                return 500;
            case 1:
                return 2000;
            default:
                return -1;
        }
    }

    public int getTimerT2() {
        switch (this.profile) {
            case 0:
                return 4000;
            case 1:
                return 16000;
            default:
                return -1;
        }
    }

    public int getTimerT4() {
        switch (this.profile) {
            case 0:
                return 5000;
            case 1:
                return 17000;
            default:
                return -1;
        }
    }
}
