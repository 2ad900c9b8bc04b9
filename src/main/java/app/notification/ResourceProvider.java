/*
 * Hands out Android resource ids through small inner accessor objects grouped by kind: colors,
 * drawables, layouts, strings, a dimension, a theme and notification icons. Each get method on
 * ResourceProvider builds a fresh inner instance tied to this provider. ResourceRegistry.register
 * calls these methods and keeps the results in static fields. Most accessor methods return a
 * constant from a package-level ids class or from the generated R class. Several return the fixed
 * value -1, and four in UnusedIdSource throw instead of returning.
 */
package app.notification;

/**
 * Holds no state of its own, so any instance yields the same ids. ResourceRegistry.register takes
 * one and caches an accessor of each kind from it.
 */
public class ResourceProvider {

    /**
     * Despite the name, its only method returns a dimension id from DimenIds, not an animation id.
     * Both getAnimIds and ResourceRegistry.animIdsHolder lead here.
     */
    public class AnimIdAccessor{
        /**
         * Reads DimenIds.dimenPadding, which that class's static initializer sets before the first
         * read, so every call returns the same value.
         */
        public int dimenPadding() {
            return DimenIds.dimenPadding;
        }
    }

    /**
     * Like every accessor here, this is an inner class rather than a static nested one, so
     * creating one needs a ResourceProvider; getColorIds does that. Its methods read ColorIds
     * fields one for one: uppercase A to R first, then lowercase a to z.
     */
    public class ColorIdAccessor{
        /**
         * Each method in this class is a plain field read with no fallback. The letter after
         * colorId matches the field suffix with its case kept, so colorIdA and colorIda return
         * different fields.
         */
        public int colorIdA() {
            return ColorIds.colorA;
        }
        public int colorIdB() {
            return ColorIds.colorB;
        }
        public int colorIdC() {
            return ColorIds.colorC;
        }
        public int colorIdD() {
            return ColorIds.colorD;
        }
        public int colorIdE() {
            return ColorIds.colorE;
        }
        public int colorIdF() {
            return ColorIds.colorF;
        }
        public int colorIdG() {
            return ColorIds.colorG;
        }
        public int colorIdH() {
            return ColorIds.colorH;
        }
        public int colorIdI() {
            return ColorIds.colorI;
        }
        public int colorIdJ() {
            return ColorIds.colorJ;
        }
        public int colorIdK() {
            return ColorIds.colorK;
        }
        public int colorIdL() {
            return ColorIds.colorL;
        }
        public int colorIdM() {
            return ColorIds.colorM;
        }
        public int colorIdN() {
            return ColorIds.colorN;
        }
        public int colorIdO() {
            return ColorIds.colorO;
        }
        public int colorIdP() {
            return ColorIds.colorP;
        }
        public int colorIdQ() {
            return ColorIds.colorQ;
        }
        public int colorIdR() {
            return ColorIds.colorR;
        }
        /**
         * The lowercase set starts here. Callers must keep the case exact, because both sets use
         * the letters a to r and Java names are case-sensitive.
         */
        public int colorIda() {
            return ColorIds.colora;
        }
        public int colorIdb() {
            return ColorIds.colorb;
        }
        public int colorIdc() {
            return ColorIds.colorc;
        }
        public int colorIdd() {
            return ColorIds.colord;
        }
        public int colorIde() {
            return ColorIds.colore;
        }
        public int colorIdf() {
            return ColorIds.colorf;
        }
        public int colorIdg() {
            return ColorIds.colorg;
        }
        public int colorIdh() {
            return ColorIds.colorh;
        }
        public int colorIdi() {
            return ColorIds.colori;
        }
        public int colorIdj() {
            return ColorIds.colorj;
        }
        public int colorIdk() {
            return ColorIds.colork;
        }
        public int colorIdl() {
            return ColorIds.colorl;
        }
        public int colorIdm() {
            return ColorIds.colorm;
        }
        public int colorIdn() {
            return ColorIds.colorn;
        }
        public int colorIdo() {
            return ColorIds.coloro;
        }
        public int colorIdp() {
            return ColorIds.colorp;
        }
        public int colorIdq() {
            return ColorIds.colorq;
        }
        public int colorIdr() {
            return ColorIds.colorr;
        }
        public int colorIds() {
            return ColorIds.colors;
        }
        public int colorIdt() {
            return ColorIds.colort;
        }
        public int colorIdu() {
            return ColorIds.coloru;
        }
        public int colorIdv() {
            return ColorIds.colorv;
        }
        public int colorIdw() {
            return ColorIds.colorw;
        }
        public int colorIdx() {
            return ColorIds.colorx;
        }
        public int colorIdy() {
            return ColorIds.colory;
        }
        public int colorIdz() {
            return ColorIds.colorz;
        }
    }

    /**
     * Seven drawable ids, A to G, each read straight from DrawableIds. The notification icons in
     * UnusedIdSource and ResourceRegistry.Kinds come from the R class instead.
     */
    public class DrawableIdAccessor{
        public int drawableIdA() {
            return DrawableIds.drawableA;
        }

        public int drawableIdB() {
            return DrawableIds.drawableB;
        }

        public int drawableIdC() {
            return DrawableIds.drawableC;
        }

        public int drawableIdD() {
            return DrawableIds.drawableD;
        }

        public int drawableIdE() {
            return DrawableIds.drawableE;
        }

        public int drawableIdF() {
            return DrawableIds.drawableF;
        }

        public int drawableIdG() {
            return DrawableIds.drawableG;
        }
    }

    /**
     * Only layout ids live here, read from app.notification.LayoutIds. ResourceRegistry.LayoutIds
     * is a separate class holding other layouts.
     */
    public class MiscIdAccessor{
        /**
         * Both methods return constants set in the static block of LayoutIds, so they stay fixed
         * for the life of the process.
         */
        public int layoutMain() {
            return LayoutIds.layoutMain;
        }

        public int layoutItem() {
            return LayoutIds.layoutItem;
        }
    }

    /**
     * Mixes three kinds of method: ones that read StringIds, ones prefixed unset that return -1,
     * and, at the end, ones that read the R class directly or through ResourceRegistry.StringIds.
     * The order of the methods means nothing to the code; callers reach them by name.
     */
    public class StringIdAccessor{
        public int stringA() {
            return StringIds.stringA;
        }

        /**
         * The suffix letter and digit pick the StringIds field, so a method's place in the class
         * says nothing about the id it returns. Here stringz0 sits right after stringA.
         */
        public int stringz0() {
            return StringIds.stringz0;
        }

        /**
         * Returns -1 rather than a StringIds entry, while stringA1 further down does read
         * StringIds.stringA1, so the two are not interchangeable. A caller must test for -1 before
         * handing the result to a resource lookup.
         */
        public int unsetStringA1() {
            return -1;
        }

        /**
         * Gives -1, while stringB just below returns StringIds.stringB. Choose between them by the
         * result you need.
         */
        public int unsetStringB() {
            return -1;
        }

        public int stringA0() {
            return StringIds.stringA0;
        }

        public int unsetStringB1() {
            return -1;
        }

        public int stringB() {
            return StringIds.stringB;
        }

        public int stringB0() {
            return StringIds.stringB0;
        }

        public int unsetStringC1() {
            return -1;
        }

        public int stringC() {
            return StringIds.stringC;
        }

        public int stringC0() {
            return StringIds.stringC0;
        }

        public int unsetStringD1() {
            return -1;
        }

        public int stringD() {
            return StringIds.stringD;
        }

        public int stringD0() {
            return StringIds.stringD0;
        }

        /**
         * One-line methods like this one behave exactly like the multi-line ones: a direct read of
         * the StringIds field with the same suffix.
         */
        public int stringr1() { return StringIds.stringr1; }

        public int stringE() {
            return StringIds.stringE;
        }

        public int stringE0() {
            return StringIds.stringE0;
        }

        public int unsetStringF1() {
            return -1;
        }

        public int stringF() {
            return StringIds.stringF;
        }

        public int stringF0() {
            return StringIds.stringF0;
        }

        public int strings1() { return StringIds.strings1; }

        public int stringG() {
            return StringIds.stringG;
        }

        public int stringG0() {
            return StringIds.stringG0;
        }

        public int stringt1() { return StringIds.stringt1; }

        public int stringH() {
            return StringIds.stringH;
        }

        public int stringH0() {
            return StringIds.stringH0;
        }

        public int stringu1() { return StringIds.stringu1; }

        public int stringI() {
            return StringIds.stringI;
        }

        public int stringI0() {
            return StringIds.stringI0;
        }

        public int stringv1() { return StringIds.stringv1; }

        public int stringJ() {
            return StringIds.stringJ;
        }

        public int stringJ0() {
            return StringIds.stringJ0;
        }

        public int stringw1() { return StringIds.stringw1; }

        public int stringK() {
            return StringIds.stringK;
        }

        public int stringK0() {
            return StringIds.stringK0;
        }

        public int stringx1() { return StringIds.stringx1; }

        public int stringL() {
            return StringIds.stringL;
        }

        public int stringL0() {
            return StringIds.stringL0;
        }

        public int stringy1() { return StringIds.stringy1; }

        public int stringM() {
            return StringIds.stringM;
        }

        public int stringM0() {
            return StringIds.stringM0;
        }

        public int stringz1() { return StringIds.stringz1; }

        public int stringN() {
            return StringIds.stringN;
        }

        /**
         * Both unsetStringO0 and unsetStringO1 return -1, while stringO0 further down reads
         * StringIds.stringO0.
         */
        public int unsetStringO0() {
            return -1;
        }

        public int unsetStringO1() {
            return -1;
        }

        public int stringO() {
            return StringIds.stringO;
        }

        public int stringN0() {
            return StringIds.stringN0;
        }

        /**
         * Returns StringIds.stringA1, unlike unsetStringA1 above, which returns -1.
         */
        public int stringA1() { return StringIds.stringA1; }

        public int stringP() {
            return StringIds.stringP;
        }

        public int stringO0() {
            return StringIds.stringO0;
        }

        public int stringB1() { return StringIds.stringB1; }

        public int stringQ() {
            return StringIds.stringQ;
        }

        /**
         * Gives -1, while stringR0 further down reads StringIds.stringR0.
         */
        public int unsetStringR0() {
            return -1;
        }

        public int stringC1() { return StringIds.stringC1; }

        public int stringR() {
            return StringIds.stringR;
        }

        public int stringP0() {
            return StringIds.stringP0;
        }

        public int stringD1() { return StringIds.stringD1; }

        public int stringS() {
            return StringIds.stringS;
        }

        public int stringQ0() {
            return StringIds.stringQ0;
        }

        public int stringE1() { return StringIds.stringE1; }

        public int stringT() {
            return StringIds.stringT;
        }

        public int stringR0() {
            return StringIds.stringR0;
        }

        public int stringF1() { return StringIds.stringF1; }

        public int stringU() {
            return StringIds.stringU;
        }

        public int stringS0() {
            return StringIds.stringS0;
        }

        public int stringG1() { return StringIds.stringG1; }

        public int stringV() {
            return StringIds.stringV;
        }

        public int stringT0() {
            return StringIds.stringT0;
        }

        public int stringH1() { return StringIds.stringH1; }

        public int stringW() {
            return StringIds.stringW;
        }

        public int stringU0() {
            return StringIds.stringU0;
        }

        public int stringX() {
            return StringIds.stringX;
        }

        public int stringV0() {
            return StringIds.stringV0;
        }

        public int stringY() {
            return StringIds.stringY;
        }

        public int stringW0() {
            return StringIds.stringW0;
        }

        /**
         * Here stringAppName is the first of three word-named entries, along with stringCancel and
         * stringOk. Like their neighbours, they are plain reads of StringIds.
         */
        public int stringAppName() {
            return StringIds.stringAppName;
        }

        public int stringZ() {
            return StringIds.stringZ;
        }

        public int stringX0() {
            return StringIds.stringX0;
        }

        public int stringCancel() {
            return StringIds.stringCancel;
        }

        public int stringa0() {
            return StringIds.stringa0;
        }

        public int stringY0() {
            return StringIds.stringY0;
        }

        public int stringOk() {
            return StringIds.stringOk;
        }

        public int stringb0() {
            return StringIds.stringb0;
        }

        public int stringZ0() {
            return StringIds.stringZ0;
        }

        public int stringd() {
            return StringIds.stringd;
        }

        public int stringc0() {
            return StringIds.stringc0;
        }

        public int stringa1() { return StringIds.stringa1; }

        public int stringe() {
            return StringIds.stringe;
        }

        public int stringd0() {
            return StringIds.stringd0;
        }

        public int stringb1() { return StringIds.stringb1; }

        public int stringf() {
            return StringIds.stringf;
        }

        public int stringe0() {
            return StringIds.stringe0;
        }

        public int stringc1() { return StringIds.stringc1; }

        public int stringg() {
            return StringIds.stringg;
        }

        public int stringf0() {
            return StringIds.stringf0;
        }

        public int stringd1() { return StringIds.stringd1; }

        public int stringh() {
            return StringIds.stringh;
        }

        public int stringg0() {
            return StringIds.stringg0;
        }

        public int stringe1() { return StringIds.stringe1; }

        public int stringi() {
            return StringIds.stringi;
        }

        public int stringh0() {
            return StringIds.stringh0;
        }

        public int stringf1() { return StringIds.stringf1; }

        public int stringj() {
            return StringIds.stringj;
        }

        public int stringi0() {
            return StringIds.stringi0;
        }

        public int stringg1() { return StringIds.stringg1; }

        public int stringk() {
            return StringIds.stringk;
        }

        public int stringj0() {
            return StringIds.stringj0;
        }

        public int stringh1() { return StringIds.stringh1; }

        public int stringl() {
            return StringIds.stringl;
        }

        public int stringk0() {
            return StringIds.stringk0;
        }

        public int stringi1() { return StringIds.stringi1; }

        public int stringm() {
            return StringIds.stringm;
        }

        public int stringl0() {
            return StringIds.stringl0;
        }

        public int stringj1() { return StringIds.stringj1; }

        public int stringn() {
            return StringIds.stringn;
        }

        public int stringm0() {
            return StringIds.stringm0;
        }

        public int stringk1() { return StringIds.stringk1; }

        public int stringo() {
            return StringIds.stringo;
        }

        public int stringn0() {
            return StringIds.stringn0;
        }

        public int stringl1() { return StringIds.stringl1; }

        public int stringp() {
            return StringIds.stringp;
        }

        public int stringo0() {
            return StringIds.stringo0;
        }

        public int stringm1() { return StringIds.stringm1; }

        public int stringq() {
            return StringIds.stringq;
        }

        public int stringp0() {
            return StringIds.stringp0;
        }

        public int stringn1() { return StringIds.stringn1; }

        public int stringr() {
            return StringIds.stringr;
        }

        public int stringq0() {
            return StringIds.stringq0;
        }

        public int stringo1() { return StringIds.stringo1; }

        public int strings() {
            return StringIds.strings;
        }

        public int stringr0() {
            return StringIds.stringr0;
        }

        public int stringp1() { return StringIds.stringp1; }

        public int stringt() {
            return StringIds.stringt;
        }

        public int strings0() {
            return StringIds.strings0;
        }

        public int stringq1() { return StringIds.stringq1; }

        public int stringu() {
            return StringIds.stringu;
        }

        public int stringt0() {
            return StringIds.stringt0;
        }

        /**
         * From unsetStringu1 to unsetStringz1, every third method returns -1. The methods stringu1
         * to stringz1 further up read real ids, so callers must not swap the two forms.
         */
        public int unsetStringu1() {
            return -1;
        }

        public int stringv() {
            return StringIds.stringv;
        }

        public int stringu0() {
            return StringIds.stringu0;
        }

        public int unsetStringv1() {
            return -1;
        }

        public int stringw() {
            return StringIds.stringw;
        }

        public int stringv0() {
            return StringIds.stringv0;
        }

        public int unsetStringw1() {
            return -1;
        }

        public int stringx() {
            return StringIds.stringx;
        }

        public int stringw0() {
            return StringIds.stringw0;
        }

        public int unsetStringx1() {
            return -1;
        }

        public int stringy() {
            return StringIds.stringy;
        }

        public int stringx0() {
            return StringIds.stringx0;
        }

        public int unsetStringy1() {
            return -1;
        }

        public int stringz() {
            return StringIds.stringz;
        }

        public int stringy0() {
            return StringIds.stringy0;
        }

        public int unsetStringz1() {
            return -1;
        }

        /** Titles and texts of the IMS service's notices, by the service state they show. */
        public int appTitleId() { return com.garrebex.voip.android.com050plus.R.string.ims_app_title; }
        /**
         * Title and text are separate string ids for each state, so a notice built from them takes
         * one id of each kind for the same state.
         */
        public int startingTitleId() { return com.garrebex.voip.android.com050plus.R.string.ims_starting_title; }
        public int startingTextId() { return com.garrebex.voip.android.com050plus.R.string.ims_starting_text; }
        public int readyTitleId() { return com.garrebex.voip.android.com050plus.R.string.ims_ready_title; }
        public int readyTextId() { return com.garrebex.voip.android.com050plus.R.string.ims_ready_text; }
        public int eventTitleId() { return com.garrebex.voip.android.com050plus.R.string.ims_event_title; }
        public int eventTextId() { return com.garrebex.voip.android.com050plus.R.string.ims_event_text; }
        public int downTitleId() { return com.garrebex.voip.android.com050plus.R.string.ims_down_title; }
        public int downTextId() { return com.garrebex.voip.android.com050plus.R.string.ims_down_text; }
        public int settingsErrorTitleId() { return com.garrebex.voip.android.com050plus.R.string.ims_settings_error_title; }
        public int settingsErrorTextId() { return com.garrebex.voip.android.com050plus.R.string.ims_settings_error_text; }
        public int errorTitleId() { return com.garrebex.voip.android.com050plus.R.string.ims_error_title; }
        public int errorTextId() { return com.garrebex.voip.android.com050plus.R.string.ims_error_text; }
        public int connectingTitleId() { return com.garrebex.voip.android.com050plus.R.string.ims_connecting_title; }
        public int connectingTextId() { return com.garrebex.voip.android.com050plus.R.string.ims_connecting_text; }
        public int registeringTitleId() { return com.garrebex.voip.android.com050plus.R.string.ims_registering_title; }
        public int registeringTextId() { return com.garrebex.voip.android.com050plus.R.string.ims_registering_text; }
        public int waitingTitleId() { return com.garrebex.voip.android.com050plus.R.string.ims_waiting_title; }
        public int waitingTextId() { return com.garrebex.voip.android.com050plus.R.string.ims_waiting_text; }
        /**
         * Names a string resource, so a delay read through it arrives as text and must be parsed
         * before it is used as a number.
         */
        public int quickStartDelayId() { return com.garrebex.voip.android.com050plus.R.string.quick_start_delay; }
        public int restartToastId() { return com.garrebex.voip.android.com050plus.R.string.ims_restart_toast; }
        /**
         * Qualified with ResourceRegistry because a plain StringIds in this class names the
         * package-level class the other methods read. Returns the same id as
         * ResourceRegistry.StringIds.tlsCipherSuite, since it calls that method.
         */
        public int getCipherSuiteDefault() { return ResourceRegistry.StringIds.tlsCipherSuite(); }
        /**
         * Takes the same route for regRecoveryGuardTimer, so both access paths give one id and a
         * change to the resource reaches both.
         */
        public int getRegRecoveryGuardDefault() { return ResourceRegistry.StringIds.regRecoveryGuardTimer(); }
    }

    /**
     * Holds the ids that fit no other accessor: the -1 from noneId and the preference screen
     * theme.
     */
    public class NoIdAccessor{
        /**
         * Returns -1 with no lookup of any kind.
         */
        public int noneId(){
            return -1;
        }

        /** The theme of the preference screens, which show an action bar. */
        public int getThemeId() {
            return com.garrebex.voip.android.com050plus.R.style.PreferenceScreenTheme;
        }
    }

    // Sub Accessors
    public ColorIdAccessor getColorIds() {
        // Each call makes a new ColorIdAccessor bound to this provider. The accessor holds no
        // state, so a caller may keep one, as ResourceRegistry does.
        return new ColorIdAccessor();
    }

    /**
     * Follows the same pattern as getColorIds: repeated calls give distinct objects that return
     * equal ids.
     */
    public MiscIdAccessor getMiscIds() { return new MiscIdAccessor();
    }

    /**
     * Returns the accessor for the padding dimension id, despite the anim name.
     */
    public AnimIdAccessor getAnimIds() {
        return new AnimIdAccessor();
    }

    /**
     * Makes a new StringIdAccessor on each call. The -1 results come from that accessor's own
     * methods, not from this one.
     */
    public StringIdAccessor getStringIds(){
        return new StringIdAccessor();
    }

    /**
     * Each of the remaining getters also builds a fresh inner instance and keeps no reference to
     * it.
     */
    public NoIdAccessor getNoIds() {
        return new NoIdAccessor();
    }

    public DrawableIdAccessor getDrawableIds() { return new DrawableIdAccessor(); }

    // Accessors without a body; every call fails
    public class UnusedIdSource{
        /**
         * The methods unusedIdA to unusedIdD throw NullPointerException on every call, so nothing
         * may call them. The defaultIcon methods after them in the same class return ids normally.
         */
        public int unusedIdA() { throw new NullPointerException(); }
        public int unusedIdB() { throw new NullPointerException(); }
        public int unusedIdC() { throw new NullPointerException(); }
        public int unusedIdD() { throw new NullPointerException(); }
        /** The IMS service's notification icons: ready, starting or error, connecting, down. */
        public int defaultIcon0() { return com.garrebex.voip.android.com050plus.R.drawable.ic_ims_ready; }
        public int defaultIcon1() { return com.garrebex.voip.android.com050plus.R.drawable.ic_ims_starting; }
        public int defaultIcon2() { return com.garrebex.voip.android.com050plus.R.drawable.ic_ims_connecting; }
        public int defaultIcon3() { return com.garrebex.voip.android.com050plus.R.drawable.ic_ims_down; }
    }

    /**
     * ResourceRegistry.register stores the result in unusedIdsHolder, from which defaultIcon0 to
     * defaultIcon3 can be read.
     */
    public UnusedIdSource unusedSourceA() { return new UnusedIdSource(); }
}
