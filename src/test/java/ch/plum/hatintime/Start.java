package ch.plum.hatintime;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The start: does the host's part and opens the app's launcher screen, then prints what it
 *  shows. Not in the suite; run it with `mvn -q test -Dtest=Start`. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Robolectric's StatFs knows no space until told: give it the machine's. */
    static void registerFreeSpace() {
        File root = new File("/");
        ShadowStatFs.registerStats(root, blocks(root.getTotalSpace()), blocks(root.getFreeSpace()), blocks(root.getUsableSpace()));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** Starts the activity that the package names as its launcher. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Each visible text of the screen, and whether each button is enabled. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView t : texts(activity.getWindow().getDecorView()))
            out.append(t.getText()).append(t.isClickable() ? t.isEnabled() ? "  [enabled]\n" : "  [disabled]\n" : "\n");
        return out.toString();
    }

    /** The visible view that shows the given string. */
    static TextView view(Activity activity, int res) {
        for (TextView t : texts(activity.getWindow().getDecorView()))
            if (t.getText().toString().equals(activity.getString(res))) return t;
        throw new AssertionError("not on screen: " + activity.getString(res));
    }

    private static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void start() throws Exception {
        registerFreeSpace();
        System.out.print(screen(launch().get()));
    }
}
