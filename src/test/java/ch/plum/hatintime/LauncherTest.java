/*
 * Robolectric tests of the launcher screen in a 1600x900 dp landscape configuration. They check
 * the status line and Play against the data on disk, the full-resolution option and the JIT cache
 * button. Its write, install and play helpers are shared with ImportTest and PlayTest.
 */
package ch.plum.hatintime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h900dp-land")
public class LauncherTest {
    private ActivityController<? extends Activity> controller;
    private Activity launcher;

    @Before
    public void start() throws Exception {
        Start.registerFreeSpace();
        // The env recorder is shared across launches, so it is emptied to hold only what this
        // test's game sets.
        SDLActivity.env.clear();
        controller = Start.launch();
        launcher = controller.get();
    }

    /**
     * Creates missing parent folders before writing.
     */
    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Puts the files the game boots from under the game dir. */
    static void install(Activity activity) throws IOException {
        File game = Launcher.gameDir(activity);
        // Ten zero bytes per file are enough for the launcher to show ready and enable Play.
        write(new File(game, ImportTest.EXE), new byte[10]);
        write(new File(game, ImportTest.STARTUP), new byte[10]);
        write(new File(game, ImportTest.SHADERS), new byte[10]);
    }

    /** Starts the game with Play, as the launcher does. */
    static HatActivity play(Activity launcher) {
        // Clicks Play and checks that the started intent targets HatActivity. It then builds that
        // activity from the same intent and runs it up to resumed.
        Start.view(launcher, R.string.btn_play).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HatActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(HatActivity.class, started).setup().get();
    }

    @Test
    public void statusFollowsTheDataAndPlayNeedsAnInstall() throws Exception {
        assertTrue(Start.screen(launcher).contains(launcher.getString(R.string.status_no_data)));
        assertFalse(Start.view(launcher, R.string.btn_play).isEnabled());

        File pack = new File(launcher.getExternalFilesDir(null), "game.zip");
        // Any file ending in .zip in the external files dir is enough for the status to show it as
        // found.
        write(pack, new byte[22]);
        // Pause and resume run refresh again, as a user returning to the screen would.
        controller.pause().resume();
        assertTrue(Start.screen(launcher).contains(launcher.getString(R.string.status_data_found, pack.getPath())));
        assertFalse(Start.view(launcher, R.string.btn_play).isEnabled());

        install(launcher);
        controller.pause().resume();
        assertTrue(Start.screen(launcher).contains(launcher.getString(R.string.status_ready_to_play,
            launcher.getString(R.string.status_source_imported))));
        play(launcher);
    }

    @Test
    public void fullResolutionReachesTheGame() throws Exception {
        install(launcher);
        controller.pause().resume();
        play(launcher);
        // With the checkbox off, the game gets a 1280x720 render size.
        assertEquals("1280x720", SDLActivity.env.get("W64_RENDER_SIZE"));

        SDLActivity.env.clear();
        // The click toggles the checkbox, whose listener saves full_res; with it on, no render
        // size is set.
        Start.view(launcher, R.string.cb_full_res).performClick();
        play(launcher);
        assertNull(SDLActivity.env.get("W64_RENDER_SIZE"));
    }

    @Test
    public void clearJitCacheEmptiesTheFolder() throws Exception {
        File jit = new File(Launcher.userDir(launcher), "jit");
        write(new File(jit, "a.bin"), new byte[1]);
        write(new File(jit, "mod/b.bin"), new byte[1]);
        Start.view(launcher, R.string.btn_clear_jit_cache).performClick();
        // One file at the top and one in a subfolder make a count of 2.
        assertTrue(Start.screen(launcher).contains(launcher.getString(R.string.status_jit_cache_cleared, 2)));
        // Only the contents go; the jit folder itself remains, empty.
        assertEquals(0, jit.list().length);

        Start.view(launcher, R.string.btn_clear_jit_cache).performClick();
        assertTrue(Start.screen(launcher).contains(launcher.getString(R.string.status_jit_cache_empty)));
    }
}
