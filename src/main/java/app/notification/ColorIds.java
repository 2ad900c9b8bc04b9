package app.notification;

import com.garrebex.voip.android.com050plus.R;

/**
 * Colour ids read by ResourceProvider.ColorIdAccessor, assigned in the static block as DimenIds and
 * LayoutIds are. The original table's values are not in the tree and nothing reads these accessors,
 * so each names the one placeholder colour.
 */
public final class ColorIds {
    public static final int colorA;
    public static final int colorB;
    public static final int colorC;
    public static final int colorD;
    public static final int colorE;
    public static final int colorF;
    public static final int colorG;
    public static final int colorH;
    public static final int colorI;
    public static final int colorJ;
    public static final int colorK;
    public static final int colorL;
    public static final int colorM;
    public static final int colorN;
    public static final int colorO;
    public static final int colorP;
    public static final int colorQ;
    public static final int colorR;
    public static final int colora;
    public static final int colorb;
    public static final int colorc;
    public static final int colord;
    public static final int colore;
    public static final int colorf;
    public static final int colorg;
    public static final int colorh;
    public static final int colori;
    public static final int colorj;
    public static final int colork;
    public static final int colorl;
    public static final int colorm;
    public static final int colorn;
    public static final int coloro;
    public static final int colorp;
    public static final int colorq;
    public static final int colorr;
    public static final int colors;
    public static final int colort;
    public static final int coloru;
    public static final int colorv;
    public static final int colorw;
    public static final int colorx;
    public static final int colory;
    public static final int colorz;

    static {
        colorA = R.color.notify_placeholder;
        colorB = R.color.notify_placeholder;
        colorC = R.color.notify_placeholder;
        colorD = R.color.notify_placeholder;
        colorE = R.color.notify_placeholder;
        colorF = R.color.notify_placeholder;
        colorG = R.color.notify_placeholder;
        colorH = R.color.notify_placeholder;
        colorI = R.color.notify_placeholder;
        colorJ = R.color.notify_placeholder;
        colorK = R.color.notify_placeholder;
        colorL = R.color.notify_placeholder;
        colorM = R.color.notify_placeholder;
        colorN = R.color.notify_placeholder;
        colorO = R.color.notify_placeholder;
        colorP = R.color.notify_placeholder;
        colorQ = R.color.notify_placeholder;
        colorR = R.color.notify_placeholder;
        colora = R.color.notify_placeholder;
        colorb = R.color.notify_placeholder;
        colorc = R.color.notify_placeholder;
        colord = R.color.notify_placeholder;
        colore = R.color.notify_placeholder;
        colorf = R.color.notify_placeholder;
        colorg = R.color.notify_placeholder;
        colorh = R.color.notify_placeholder;
        colori = R.color.notify_placeholder;
        colorj = R.color.notify_placeholder;
        colork = R.color.notify_placeholder;
        colorl = R.color.notify_placeholder;
        colorm = R.color.notify_placeholder;
        colorn = R.color.notify_placeholder;
        coloro = R.color.notify_placeholder;
        colorp = R.color.notify_placeholder;
        colorq = R.color.notify_placeholder;
        colorr = R.color.notify_placeholder;
        colors = R.color.notify_placeholder;
        colort = R.color.notify_placeholder;
        coloru = R.color.notify_placeholder;
        colorv = R.color.notify_placeholder;
        colorw = R.color.notify_placeholder;
        colorx = R.color.notify_placeholder;
        colory = R.color.notify_placeholder;
        colorz = R.color.notify_placeholder;
    }
}
