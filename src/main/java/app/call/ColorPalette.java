/*
 * Maps a palette index to a color resource id and picks black or white as a contrasting foreground
 * for that color. The table holds 140 entries, indices 0 to 139, in the order of the ResourceIds
 * accessors. getContrastColor looks the index up in the same table, reads the resource as text and
 * judges its brightness.
 */
package app.call;

import android.content.Context;
import android.graphics.Color;

import com.altaria.android.ims.call.ResourceIds;

public class ColorPalette {
    /**
     * Callers address colors by position, so inserting or reordering entries changes which color
     * an existing index yields. An index outside 0..139 throws ArrayIndexOutOfBoundsException in
     * both methods.
     */
    public static final Integer[] colorResIds = {
            ResourceIds.paletteColor0(),
            ResourceIds.paletteColor1(),
            ResourceIds.paletteColor2(),
            ResourceIds.paletteColor3(),
            ResourceIds.paletteColor4(),
            ResourceIds.paletteColor5(),
            ResourceIds.paletteColor6(),
            ResourceIds.paletteColor7(),
            ResourceIds.paletteColor8(),
            ResourceIds.paletteColor9(),
            ResourceIds.paletteColor10(),
            ResourceIds.paletteColor11(),
            ResourceIds.paletteColor12(),
            ResourceIds.paletteColor13(),
            ResourceIds.paletteColor14(),
            ResourceIds.paletteColor15(),
            ResourceIds.paletteColor16(),
            ResourceIds.paletteColor17(),
            ResourceIds.paletteColor18(),
            ResourceIds.paletteColor19(),
            ResourceIds.paletteColor20(),
            ResourceIds.paletteColor21(),
            ResourceIds.paletteColor22(),
            ResourceIds.paletteColor23(),
            ResourceIds.paletteColor24(),
            ResourceIds.paletteColor25(),
            ResourceIds.paletteColor26(),
            ResourceIds.paletteColor27(),
            ResourceIds.paletteColor28(),
            ResourceIds.paletteColor29(),
            ResourceIds.paletteColor30(),
            ResourceIds.paletteColor31(),
            ResourceIds.paletteColor32(),
            ResourceIds.paletteColor33(),
            ResourceIds.paletteColor34(),
            ResourceIds.paletteColor35(),
            ResourceIds.paletteColor36(),
            ResourceIds.paletteColor37(),
            ResourceIds.paletteColor38(),
            ResourceIds.paletteColor39(),
            ResourceIds.paletteColor40(),
            ResourceIds.paletteColor41(),
            ResourceIds.paletteColor42(),
            ResourceIds.paletteColor43(),
            ResourceIds.paletteColor44(),
            ResourceIds.paletteColor45(),
            ResourceIds.paletteColor46(),
            ResourceIds.paletteColor47(),
            ResourceIds.paletteColor48(),
            ResourceIds.paletteColor49(),
            ResourceIds.paletteColor50(),
            ResourceIds.paletteColor51(),
            ResourceIds.paletteColor52(),
            ResourceIds.paletteColor53(),
            ResourceIds.paletteColor54(),
            ResourceIds.paletteColor55(),
            ResourceIds.paletteColor56(),
            ResourceIds.paletteColor57(),
            ResourceIds.paletteColor58(),
            ResourceIds.paletteColor59(),
            ResourceIds.paletteColor60(),
            ResourceIds.paletteColor61(),
            ResourceIds.paletteColor62(),
            ResourceIds.paletteColor63(),
            ResourceIds.paletteColor64(),
            ResourceIds.paletteColor65(),
            ResourceIds.paletteColor66(),
            ResourceIds.paletteColor67(),
            ResourceIds.paletteColor68(),
            ResourceIds.paletteColor69(),
            ResourceIds.paletteColor70(),
            ResourceIds.paletteColor71(),
            ResourceIds.paletteColor72(),
            ResourceIds.paletteColor73(),
            ResourceIds.paletteColor74(),
            ResourceIds.paletteColor75(),
            ResourceIds.paletteColor76(),
            ResourceIds.paletteColor77(),
            ResourceIds.paletteColor78(),
            ResourceIds.paletteColor79(),
            ResourceIds.paletteColor80(),
            ResourceIds.paletteColor81(),
            ResourceIds.paletteColor82(),
            ResourceIds.paletteColor83(),
            ResourceIds.paletteColor84(),
            ResourceIds.paletteColor85(),
            ResourceIds.paletteColor86(),
            ResourceIds.paletteColor87(),
            ResourceIds.paletteColor88(),
            ResourceIds.paletteColor89(),
            ResourceIds.paletteColor90(),
            ResourceIds.paletteColor91(),
            ResourceIds.paletteColor92(),
            ResourceIds.paletteColor93(),
            ResourceIds.paletteColor94(),
            ResourceIds.paletteColor95(),
            ResourceIds.paletteColor96(),
            ResourceIds.paletteColor97(),
            ResourceIds.paletteColor98(),
            ResourceIds.paletteColor99(),
            ResourceIds.paletteColor100(),
            ResourceIds.paletteColor101(),
            ResourceIds.paletteColor102(),
            ResourceIds.paletteColor103(),
            ResourceIds.paletteColor104(),
            ResourceIds.paletteColor105(),
            ResourceIds.paletteColor106(),
            ResourceIds.paletteColor107(),
            ResourceIds.paletteColor108(),
            ResourceIds.paletteColor109(),
            ResourceIds.paletteColor110(),
            ResourceIds.paletteColor111(),
            ResourceIds.paletteColor112(),
            ResourceIds.paletteColor113(),
            ResourceIds.paletteColor114(),
            ResourceIds.paletteColor115(),
            ResourceIds.paletteColor116(),
            ResourceIds.paletteColor117(),
            ResourceIds.paletteColor118(),
            ResourceIds.paletteColor119(),
            ResourceIds.paletteColor120(),
            ResourceIds.paletteColor121(),
            ResourceIds.paletteColor122(),
            ResourceIds.paletteColor123(),
            ResourceIds.paletteColor124(),
            ResourceIds.paletteColor125(),
            ResourceIds.paletteColor126(),
            ResourceIds.paletteColor127(),
            ResourceIds.paletteColor128(),
            ResourceIds.paletteColor129(),
            ResourceIds.paletteColor130(),
            ResourceIds.paletteColor131(),
            ResourceIds.paletteColor132(),
            ResourceIds.paletteColor133(),
            ResourceIds.paletteColor134(),
            ResourceIds.paletteColor135(),
            ResourceIds.paletteColor136(),
            ResourceIds.paletteColor137(),
            ResourceIds.paletteColor138(),
            ResourceIds.paletteColor139()
    };


    /**
     * Unboxes the stored Integer; no range check beyond the array's own.
     */
    public static int getColorResId(int i) {
        return colorResIds[i];
    }

    /**
     * The resource is fetched with getString and parsed by Color.parseColor, so its text must be a
     * form that method accepts, such as #RRGGBB or #AARRGGBB; otherwise an
     * IllegalArgumentException is thrown. Only the HSV value is compared: the largest of the red,
     * green and blue channels scaled to 0..1. Hue and saturation are ignored.
     */
    public static int getContrastColor(int i, Context context) {


        int color = Color.parseColor(context.getString(colorResIds[i]));
        float[] hsv = new float[3];

        Color.colorToHSV(color, hsv);
        // Example: #808080 gives a value of 128/255 ≈ 0.50, so white is returned; #A0A0A0 gives
        // 160/255 ≈ 0.63, so black. Pure #0000FF has a value of 1.0 and also gets black, since
        // saturation is not considered.
        if (hsv[2] > 0.6d) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }


}
