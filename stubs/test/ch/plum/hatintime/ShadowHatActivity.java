// Stand-in for the game engine (libmain), the natives of HatActivity: a Robolectric shadow that
// keeps the last pad state, the look and tap calls, and whether the game shows its cursor.
package ch.plum.hatintime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@Implements(HatActivity.class)
public class ShadowHatActivity extends ShadowActivity {
    /** buttons, lt, rt, sx, sy, rx, ry of the last nativeSetPad. */
    static int[] pad = new int[7];
    static final List<float[]> looks = new ArrayList<>();
    static final List<float[]> taps = new ArrayList<>();
    static boolean cursorShown;

    @Implementation
    protected static boolean nativeCursorShown() {
        return cursorShown;
    }

    @Implementation
    protected static void nativeLook(float lx, float ly) {
        looks.add(new float[] {lx, ly});
    }

    @Implementation
    protected static void nativeSetPad(int buttons, int lt, int rt, int sx, int sy, int rx, int ry) {
        pad = new int[] {buttons, lt, rt, sx, sy, rx, ry};
    }

    @Implementation
    protected static void nativeTap(float rx, float ry) {
        taps.add(new float[] {rx, ry});
    }
}
