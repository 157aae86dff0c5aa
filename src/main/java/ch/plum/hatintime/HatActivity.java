package ch.plum.hatintime;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import org.libsdl.app.SDLActivity;

public class HatActivity extends SDLActivity {
    static final int RENDER_MAX = 1280;

    @Override
    protected String[] getLibraries() {
        // SDL3 loads before main.
        return new String[] {"SDL3", "main"};
    }

    /** Passes the game and user directories to the native side. */
    @Override
    protected String[] getArguments() {
        // The native side receives the game directory first and the user directory second.
        return new String[] {Launcher.gameDir(this).getAbsolutePath(), Launcher.userDir(this).getAbsolutePath()};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a surface, there is nothing to put the overlay on or resize.
        if (mSurface == null) return;
        // Touch/pad overlay on top of the game surface.
        if (mLayout != null) mLayout.addView(new PadView(this),
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Unless full resolution is requested, cap the render surface's long edge at RENDER_MAX.
        if (getSharedPreferences("hatintime", MODE_PRIVATE).getBoolean("full_res", false)) return;
        DisplayMetrics full = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(full);
        int longEdge = Math.max(full.widthPixels, full.heightPixels);
        int shortEdge = Math.min(full.widthPixels, full.heightPixels);
        if (longEdge <= RENDER_MAX) return;
        // Keep the display's aspect, with the short edge rounded to a multiple of 16.
        int other = Math.round(shortEdge * (float) RENDER_MAX / longEdge / 16) * 16;
        Log.i("HatInTime", "render surface " + RENDER_MAX + "x" + other + " (display " + longEdge + "x" + shortEdge + ")");
        // The view still fills the screen, so the smaller fixed-size buffer is scaled up to the
        // display.
        mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mSurface.getHolder().setFixedSize(RENDER_MAX, other);
        // Tells the native side the reduced render size.
        nativeSetenv("W64_RENDER_SIZE", RENDER_MAX + "x" + other);
    }

    /** True while the game's mouse cursor is on screen. */
    static native boolean nativeCursorShown();

    static native void nativeLook(float lx, float ly);
    static native void nativeSetPad(int buttons, int lt, int rt, int sx, int sy, int rx, int ry);
    /** Sends a tap at the given position on the surface. */
    static native void nativeTap(float rx, float ry);
}
