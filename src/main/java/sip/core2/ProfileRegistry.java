/*
 * Converts between profile spec names such as ncom-fmc-b_3 and integer codes. In a code, the upper
 * 24 bits name a base profile from the entries table and the low byte carries a version number.
 * parseCode and formatCode walk that table in opposite directions. The is* predicates mask off the
 * version before comparing against the base constants. Those constants are read from entries by
 * index during static initialisation, which works because entries is declared above them.
 */
package sip.core2;

public class ProfileRegistry {

    private static final class ProfileEntry {

        String name;
        int code;

        ProfileEntry(String name, int code) {
            this.name = name;
            this.code = code;
        }
    }

    /**
     * Clears the low byte, so 0x02020503 becomes 0x02020500.
     */
    public static final int getBase(int code) {
        return (code & 0xffffff00);
    }

    /**
     * Keeps only the low byte, so 0x02020503 gives 3.
     */
    public static final int getIndex(int code) {
        return (code & 0x000000ff);
    }

    /**
     * The argument may be a full code with a version, because it is reduced to its base before the
     * comparison.
     */
    public static final boolean isAccessVoip(int base) {
        return (getBase(base) == ACCESS_VOIP);
    }

    public static final boolean isSaxaAcsVoip(int base) {
        return (getBase(base) == SAXA_ACS_VOIP);
    }

    public static final boolean isDocomoPbx(int base) {
        return (getBase(base) == DOCOMO_PBX);
    }

    public static final boolean isIms(int base) {
        return (getBase(base) == IMS);
    }

    /**
     * True for either FMC base, 0x02020400 or 0x02020500, whatever version sits in the low byte.
     */
    public static final boolean isNcomFmc(int base) {
        base = getBase(base);
        return ((base == NCOM_FMC_C) || (base == NCOM_FMC_B));
    }

    public static final boolean isNcomFmcB(int base) {
        return (getBase(base) == NCOM_FMC_B);
    }

    public static final boolean isNcomFmcC(int base) {
        return (getBase(base) == NCOM_FMC_C);
    }

    /**
     * Same test as isSaxaAcsVoip. It does not match SAXA_VOIP, whose base 0x02020800 is different.
     */
    public static final boolean isSaxaAcs(int base) {
        return isSaxaAcsVoip(base);
    }

    /**
     * Order matters: parseCode returns the first row whose name matches, and the public constants
     * below pick rows by array index, so reordering or inserting rows changes their values. Every
     * code here has a zero low byte.
     */
    private static final ProfileEntry[] entries = {
        new ProfileEntry("none", 0x01000000),
        new ProfileEntry("sip", 0x01020000),
        new ProfileEntry("ims", 0x01010000),
        new ProfileEntry("docomo-volte", 0x01010100),
        new ProfileEntry("ntt-ngn-hgw", 0x02030200),
        new ProfileEntry("ncom-fmc-c", 0x02020400),
        new ProfileEntry("ncom-fmc-b", 0x02020500),
        new ProfileEntry("asterisk", 0x02020300),
        new ProfileEntry("docomo-pbx", 0x02020600),
        new ProfileEntry("saxa-acs-voip", 0x02020700),
        new ProfileEntry("saxa-voip", 0x02020800),
        new ProfileEntry("access-voip", 0x02020900)
    };

    /**
     * An exact name returns the base code, and name_N adds N to it, so ncom-fmc-b_3 gives
     * 0x02020503. A suffix that does not parse as an integer counts as 0, and a name matching no
     * row gives -1.
     */
    public static final int parseCode(String specName) {
        int size = entries.length;
        for (int i = 0; i < size; ++i) {
            if (specName.equals(entries[i].name)) {
                return entries[i].code;
            }
            if (specName.startsWith(entries[i].name + "_")) {
                int ver = 0;
                try {
                    ver = Integer.parseInt(
                            specName.substring(entries[i].name.length() + 1));
                } catch (Exception e) {
                // 数値でない場合は 0 として扱う
                }
                return entries[i].code + ver;
            }
        }
        return -1;
    }

    public static final int NONE = entries[0].code;
    public static final int SIP = entries[1].code;
    public static final int IMS = entries[2].code;

    public static final int DOCOMO_VOLTE = entries[3].code;
    public static final int NTT_NGN_HGW = entries[4].code;
    public static final int NCOM_FMC_C = entries[5].code;
    public static final int NCOM_FMC_B = entries[6].code;
    public static final int ASTERISK = entries[7].code;
    public static final int DOCOMO_PBX = entries[8].code;
    public static final int SAXA_ACS_VOIP = entries[9].code;
    public static final int SAXA_VOIP = entries[10].code;
    public static final int ACCESS_VOIP = entries[11].code;
    
    /**
     * Named versions are the base plus the low-byte version, so NCOM_FMC_B_PLUS_3 is 0x02020503
     * and formats back as ncom-fmc-b_3.
     */
    public static final int NCOM_FMC_B_PLUS_1 = NCOM_FMC_B + 1;
    public static final int NCOM_FMC_B_PLUS_2 = NCOM_FMC_B + 2;
    public static final int NCOM_FMC_B_PLUS_3 = NCOM_FMC_B + 3;
    public static final int NCOM_FMC_B_PLUS_4 = NCOM_FMC_B + 4;
    public static final int NCOM_FMC_B_PLUS_5 = NCOM_FMC_B + 5;
    public static final int NCOM_FMC_B_PLUS_6 = NCOM_FMC_B + 6;
    public static final int NCOM_FMC_B_PLUS_7 = NCOM_FMC_B + 7;
    
    public static final int NCOM_FMC_C_PLUS_3 = NCOM_FMC_C + 3;
    public static final int NCOM_FMC_C_PLUS_5 = NCOM_FMC_C + 5;    
    
    public static final int SAXA_ACS_VOIP_PLUS_1 = SAXA_ACS_VOIP + 1;
    
    public static final int SAXA_VOIP_PLUS_1 = SAXA_VOIP + 1;
    
    public static final int DOCOMO_PBX_PLUS_1 = DOCOMO_PBX + 1;
    
    public static final int ACCESS_VOIP_PLUS_1 = ACCESS_VOIP + 1;
    
    /**
     * Finds the row whose code equals the masked base and appends the difference as the version,
     * so a bare base such as 0x02020500 yields ncom-fmc-b_0, not the bare name. A code whose base
     * is not in the table returns <UnknownSpec(0x...)> with the whole code in hex, so -1 gives
     * <UnknownSpec(0xffffffff)>.
     */
    public static final String formatCode(int code) {
        int size = entries.length;
        for (int i = 0; i < size; ++i) {
            if (entries[i].code == getBase(code)) {
                return entries[i].name + "_" + (code - entries[i].code);
            }
        }
        return "<UnknownSpec(0x" + Integer.toHexString(code) + ")>";
    }
}
