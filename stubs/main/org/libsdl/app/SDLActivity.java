// Stand-in for SDL's Java shim (org.libsdl.app.SDLActivity) and native SDL, which no registry
// serves: only what HatActivity uses. It lays the game surface in a layout and keeps the
// arguments and the environment settings that the native side would get, for a run to read.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class SDLActivity extends Activity {
    /** What nativeSetenv was given, by name. */
    public static final Map<String, String> env = new HashMap<>();
    /** What getArguments returned when the activity was created. */
    public static String[] arguments;

    protected static SurfaceView mSurface;
    protected static RelativeLayout mLayout;

    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    public static void nativeSetenv(String name, String value) {
        env.put(name, value);
    }
}
