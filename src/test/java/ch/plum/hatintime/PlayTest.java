/*
 * Robolectric tests of the running game: the launcher installs and plays, and the touch pad
 * overlay is then found in the game's layout. ShadowHatActivity records the native calls: the last
 * pad state in seven ints, camera looks, taps and whether the cursor is shown. The touch helper
 * builds multi-pointer MotionEvents and dispatches them straight to the pad view.
 */
package ch.plum.hatintime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h900dp-land")
public class PlayTest {
    private HatActivity game;
    private PadView pad;

    @Before
    public void start() throws Exception {
        Start.registerFreeSpace();
        SDLActivity.env.clear();
        // The recorders are reset before each test so that no earlier test's calls remain.
        ShadowHatActivity.pad = new int[7];
        ShadowHatActivity.looks.clear();
        ShadowHatActivity.taps.clear();
        ShadowHatActivity.cursorShown = false;
        Activity launcher = Start.launch().get();
        LauncherTest.install(launcher);
        game = LauncherTest.play(launcher);
        // The overlay lies over the game surface in SDL's layout.
        ViewGroup layout = (ViewGroup) game.findViewById(android.R.id.content);
        // The pad is taken as the second child of the content's first child; a change to that
        // layout makes this cast fail.
        pad = (PadView) ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
    }

    /** A touch event whose pointers, ids 0, 1, …, stand at the given x, y pairs. */
    private void touch(int action, int index, float... xy) {
        // Each x, y pair is one pointer, and pointer ids equal their indexes.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The pointer index is shifted into the action, so a pointer down or up names the finger
        // that changed.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
            n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void gameGetsItsDirs() {
        // The game is started with the game dir and the user dir as its arguments, in that order.
        assertArrayEquals(new String[] {Launcher.gameDir(game).getAbsolutePath(), Launcher.userDir(game).getAbsolutePath()},
            SDLActivity.arguments);
    }

    @Test
    public void buttonsAndStickMakeOnePadState() {
        // Control 0 is A and control 10 is the stick.
        float ax = pad.cx[0], ay = pad.cy[0], sx = pad.cx[10], sy = pad.cy[10], r = pad.r[10];
        touch(MotionEvent.ACTION_DOWN, 0, sx, sy);
        // The finger ends 2r from the stick's centre, past the rim, so the offset is scaled back
        // to length 1. That gives 0.6 and 0.8 of 32767, rounded to 19660 and 26214, with y flipped
        // so up is positive.
        touch(MotionEvent.ACTION_MOVE, 0, sx + 1.2f * r, sy - 1.6f * r);
        assertArrayEquals(new int[] {0, 0, 0, 19660, 26214, 0, 0}, ShadowHatActivity.pad);
        // The second finger goes down on A, adding its mask to the same pad state.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, sx + 1.2f * r, sy - 1.6f * r, ax, ay);
        assertArrayEquals(new int[] {0x1000, 0, 0, 19660, 26214, 0, 0}, ShadowHatActivity.pad);
        // The finger on A slides off it and still holds A; lifting it lets go of A alone.
        touch(MotionEvent.ACTION_MOVE, 0, sx + 1.2f * r, sy - 1.6f * r, ax - 3 * r, ay);
        assertEquals(0x1000, ShadowHatActivity.pad[0]);
        touch(MotionEvent.ACTION_POINTER_UP, 1, sx + 1.2f * r, sy - 1.6f * r, ax - 3 * r, ay);
        assertArrayEquals(new int[] {0, 0, 0, 19660, 26214, 0, 0}, ShadowHatActivity.pad);
        // With both fingers lifted, every value returns to zero.
        touch(MotionEvent.ACTION_UP, 0, sx, sy);
        assertArrayEquals(new int[7], ShadowHatActivity.pad);
        // Fingers that went down on controls never turn the camera.
        assertTrue(ShadowHatActivity.looks.isEmpty());
    }

    @Test
    public void dragOffTheControlsLooks() {
        // The centre of the landscape screen lies on no control, so this drag turns the camera.
        touch(MotionEvent.ACTION_DOWN, 0, 800, 450);
        touch(MotionEvent.ACTION_MOVE, 0, 830, 440);
        touch(MotionEvent.ACTION_UP, 0, 830, 440);
        assertEquals(1, ShadowHatActivity.looks.size());
        // One look call carries the move's difference: 30 to the right and 10 up.
        assertArrayEquals(new float[] {30, -10}, ShadowHatActivity.looks.get(0), 0);
        assertArrayEquals(new int[7], ShadowHatActivity.pad);
    }

    @Test
    public void tapClicksOnlyWhileTheCursorShows() {
        // While the cursor is hidden, a tap on no control sends no click.
        touch(MotionEvent.ACTION_DOWN, 0, 800, 450);
        touch(MotionEvent.ACTION_UP, 0, 800, 450);
        assertTrue(ShadowHatActivity.taps.isEmpty());
        ShadowHatActivity.cursorShown = true;
        touch(MotionEvent.ACTION_DOWN, 0, 800, 450);
        touch(MotionEvent.ACTION_UP, 0, 800, 450);
        // The tap position is divided by the view's width and height, so the screen centre gives
        // 0.5 and 0.5.
        assertArrayEquals(new float[] {0.5f, 0.5f}, ShadowHatActivity.taps.get(0), 1e-6f);
    }
}
