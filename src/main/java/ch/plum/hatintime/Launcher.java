/*
 * Builds the start screen in code, then lets the user import the game data either from a picked
 * folder tree or from a zip pack. The pack is found in the app's external files dir or the shared
 * fallback dir, else picked by the user. Each import runs on a worker thread through a new
 * GameImporter, which reports progress back to the UI thread. refresh recomputes the status line
 * and which buttons are enabled from the game dir, the preferences and the running field. Play
 * starts HatActivity, and the JIT button empties the native user dir's jit folder.
 */
package ch.plum.hatintime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.function.Function;

/** Start screen: imports the game, shows whether it is ready, and starts it. */
public class Launcher extends Activity {
    /**
     * Request codes that tell onActivityResult which picker is answering.
     */
    private static final int PICK_FOLDER = 1, PICK_PACK = 2;

    private TextView status, message;
    private ProgressBar bar;
    /**
     * Kept as fields because refresh enables and disables them after every change.
     */
    private Button importFolder, importPack, play;
    /** The import that runs now, or null. */
    private GameImporter running;

    /** Where the game is imported. */
    static File gameDir(Context context) {
        return new File(context.getFilesDir(), "game");
    }

    /** The native side's user dir (saves, settings, JIT cache). */
    static File userDir(Context context) {
        return new File(context.getFilesDir(), "user");
    }

    /**
     * One preference file holds both keys this class uses: full_res, and source_hub, which records
     * where the data came from.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("hatintime", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; for example, a density of 2 gives 32 px of padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        text(column, R.string.app_name).setTextSize(24);
        text(column, BuildConfig.LAZY_JIT ? R.string.subtitle_lazy : R.string.subtitle_aot);
        status = text(column, R.string.status_no_data);
        // Starts empty (res 0) and later carries import progress, import results and JIT cache
        // messages.
        message = text(column, 0);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is kept in thousandths; runImport scales the done and total bytes to this
        // range.
        bar.setMax(1000);
        bar.setVisibility(View.GONE);
        column.addView(bar);
        // The tree the user picks comes back to onActivityResult under PICK_FOLDER.
        importFolder = button(column, R.string.btn_import_folder,
            v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER));
        importPack = button(column, R.string.btn_import_pack, v -> importPack());
        // Enabled only while refresh finds an installed game.
        play = button(column, R.string.btn_play, v -> startActivity(new Intent(this, HatActivity.class)));
        button(column, R.string.btn_clear_jit_cache, v -> clearJitCache());
        CheckBox fullRes = new CheckBox(this);
        fullRes.setText(R.string.cb_full_res);
        // HatActivity reads the same preferences and key.
        fullRes.setChecked(prefs().getBoolean("full_res", false));
        // Saved at once, so the next Play sees the new choice.
        fullRes.setOnCheckedChangeListener((v, on) -> prefs().edit().putBoolean("full_res", on).apply());
        column.addView(fullRes);
        text(column, R.string.help_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    private TextView text(LinearLayout column, int res) {
        TextView t = new TextView(this);
        if (res != 0) t.setText(res);
        column.addView(t);
        return t;
    }

    private Button button(LinearLayout column, int res, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(res);
        b.setOnClickListener(onClick);
        column.addView(b);
        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so a pack or install that appeared while the screen was away
        // is shown on return.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Asks an import still running to stop rather than let its worker outlive the screen.
        if (running != null) running.cancel();
        super.onDestroy();
    }

    /** A pack in the app's external files dir, else in the shared fallback dir, or null. */
    private File foundPack() {
        // The app's own dir is searched before the fallback dir.
        return GameImporter.findPack(getExternalFilesDir(null), GameImporter.HUB_FALLBACK);
    }

    private void refresh() {
        boolean ready = GameImporter.installed(gameDir(this));
        File pack;
        // Three cases: installed shows the recorded source, a found pack shows its path, and
        // otherwise no data.
        if (ready)
            status.setText(getString(R.string.status_ready_to_play, getString(
                prefs().getBoolean("source_hub", false) ? R.string.status_source_hub : R.string.status_source_imported)));
        else if ((pack = foundPack()) != null) status.setText(getString(R.string.status_data_found, pack.getPath()));
        else status.setText(R.string.status_no_data);
        play.setEnabled(ready);
        // Both import buttons stay disabled while running is set, so only one import runs at a
        // time.
        importFolder.setEnabled(running == null);
        importPack.setEnabled(running == null);
    }

    /** Records where the installed data came from. */
    private void source(boolean hub) {
        prefs().edit().putBoolean("source_hub", hub).apply();
    }

    private void importPack() {
        File pack = foundPack();
        if (pack == null) {
            // No pack lies in either dir, so the user picks a zip; the answer arrives as
            // PICK_PACK.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), PICK_PACK);
            return;
        }
        // A pack counts as the hub's only when its parent dir is the fallback dir; a pack in the
        // app's own dir counts as imported.
        boolean hub = GameImporter.HUB_FALLBACK.equals(pack.getParentFile());
        // The source is handed over as a callback, so extractPack decides when it is recorded.
        runImport(R.string.progress_extracting, imp -> imp.extractPack(pack, () -> source(hub)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or an answer without a document, changes nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == PICK_FOLDER) {
            runImport(R.string.progress_copying, imp -> {
                GameImporter.Result r = imp.importTree(uri);
                // The source is recorded only when the tree import succeeded.
                if (r.ok) source(false);
                return r;
            });
        } else if (requestCode == PICK_PACK) {
            ParcelFileDescriptor fd;
            try {
                // Opening can fail, for instance when the picked document no longer exists; the
                // error text is shown. String.valueOf turns a null message into the word null.
                fd = getContentResolver().openFileDescriptor(uri, "r");
            } catch (Exception e) {
                message.setText(getString(R.string.status_pack_unreadable_err, String.valueOf(e.getMessage())));
                return;
            }
            // The resolver may also return no descriptor without throwing.
            if (fd == null) {
                message.setText(R.string.status_pack_unreadable);
                return;
            }
            // The descriptor is opened here on the UI thread, but the worker reads and closes it.
            // Closing this stream also closes the descriptor.
            FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
            runImport(R.string.progress_extracting, imp -> {
                GameImporter.Result r = imp.extractPack(in.getChannel(), () -> source(false));
                // Closed once extraction returns, whatever its result.
                try {
                    in.close();
                } catch (IOException ignored) {
                    // Nothing was written through it.
                }
                return r;
            });
        }
    }

    /** Runs an import on a worker thread, showing its progress and then its result. */
    private void runImport(int progressText, Function<GameImporter, GameImporter.Result> job) {
        // A new importer is made for each run. Its progress callback fires on the worker, so the
        // UI update is posted to the UI thread. Bytes are shown in GB and speed in MB/s. The bar
        // gets thousandths: 3e9 done of 4e9 gives 750, and a total of 0 shows 0 instead of
        // dividing by zero.
        GameImporter importer = new GameImporter(this, gameDir(this), (file, done, total, bytesPerSec) ->
            runOnUiThread(() -> {
                message.setText(getString(progressText, file, done / 1e9, total / 1e9, bytesPerSec / 1e6));
                bar.setProgress(total > 0 ? (int) (done * 1000 / total) : 0);
            }));
        // Set before refresh, so the import buttons go disabled at once.
        running = importer;
        bar.setVisibility(View.VISIBLE);
        refresh();
        new Thread(() -> {
            GameImporter.Result r = job.apply(importer);
            runOnUiThread(() -> {
                // Cleared before refresh, so the import buttons come back enabled; the tests take
                // this as the sign that an import has ended.
                running = null;
                bar.setVisibility(View.GONE);
                message.setText(r.message);
                refresh();
            });
        }).start();
    }

    private void clearJitCache() {
        // Returns the count of files removed, which picks between the cleared and the empty
        // message.
        int removed = deleteUnder(new File(userDir(this), "jit"));
        message.setText(removed > 0 ? getString(R.string.status_jit_cache_cleared, removed)
            : getString(R.string.status_jit_cache_empty));
        refresh();
    }

    /** Deletes what lies under dir and returns how many files went. */
    private static int deleteUnder(File dir) {
        int removed = 0;
        // listFiles gives null for a missing dir, and then the count is 0.
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            // A subdirectory adds the files under it but not itself. For a.bin and mod/b.bin the
            // count is 2. The jit dir itself is kept.
            removed += f.isDirectory() ? deleteUnder(f) : 1;
            // A directory is deleted only after its contents have gone, since an occupied
            // directory cannot be deleted.
            f.delete();
        }
        return removed;
    }
}
