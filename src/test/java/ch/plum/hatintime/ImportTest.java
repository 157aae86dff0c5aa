/*
 * Robolectric tests that drive the real launcher through its buttons and picker answers. Picked
 * documents are served by FolderDocumentsProvider, rooted at a temporary folder. The zip helper
 * builds packs, and result polls until the import buttons come back enabled, then reads the
 * screen. The tests cover folder copying and refusal, packs found or picked, the exe checks, an
 * unreadable pick and cancelling on destroy.
 */
package ch.plum.hatintime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Paths relative to the game root. LauncherTest.install writes these three files to count as
     * an install.
     */
    static final String EXE = "Binaries/Win64/HatinTimeGame.exe";
    static final String STARTUP = "HatinTimeGame/CookedPC/Startup.upk";
    static final String SHADERS = "HatinTimeGame/CookedPC/RefShaderCache-PC-D3D-SM3.upk";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<? extends Activity> controller;
    private Activity launcher;
    private File game;

    @Before
    public void start() throws Exception {
        // Free space is registered before the launch, so any free-space check the launcher makes
        // sees the host's disk.
        Start.registerFreeSpace();
        // Tree and document URIs built with this authority resolve to files under the temporary
        // folder.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        FolderDocumentsProvider.root = tmp.getRoot();
        controller = Start.launch();
        launcher = controller.get();
        game = Launcher.gameDir(launcher);
    }

    /** Answers the picker that the button started with the given document. */
    private void pick(int button, Uri picked) {
        // The click starts the picker, which is taken from the started intents and answered with
        // RESULT_OK. The answer reaches onActivityResult as a real pick would.
        Start.view(launcher, button).performClick();
        Intent asked = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Waits for the import to end and returns what the launcher shows then. */
    private String result() throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, idling the main looper so the worker's posted UI
        // updates run. It stops when the pack button is enabled again.
        for (int i = 0; i < 1000 && !Start.view(launcher, R.string.btn_import_pack).isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The folder button must be enabled too, which tells an ended import apart from a timeout.
        assertTrue(Start.view(launcher, R.string.btn_import_folder).isEnabled());
        return Start.screen(launcher);
    }

    /** A zip of name and content pairs: the exe stored, the rest deflated. */
    private File zip(File file, Object... entries) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = (byte[]) entries[i + 1];
                ZipEntry e = new ZipEntry((String) entries[i]);
                // A STORED entry needs its size and CRC before it is written. The other entries
                // use the default, deflated.
                if (entries[i].equals(EXE)) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                out.putNextEntry(e);
                out.write(data);
            }
        }
        return file;
    }

    private static byte[] bytes(String s) {
        return s.getBytes();
    }

    @Test
    public void folderImportCopiesTheGameRootAndSkipsUnneededFiles() throws Exception {
        // The game root lies one folder below the picked tree, and a Win32 file is added that must
        // not be copied.
        File root = new File(tmp.getRoot(), "pick/install");
        LauncherTest.write(new File(root, STARTUP), bytes("startup"));
        LauncherTest.write(new File(root, SHADERS), bytes("shaders"));
        LauncherTest.write(new File(root, "Binaries/Win32/old.dll"), bytes("old"));
        pick(R.string.btn_import_folder, DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "pick"));

        // Two files of 7 bytes each make 14 bytes; the 3-byte Win32 file is neither counted nor
        // copied.
        assertTrue(result().contains(launcher.getString(R.string.imp_done, 2, 14 / 1e9)));
        assertArrayEquals(bytes("startup"), Files.readAllBytes(new File(game, STARTUP).toPath()));
        assertTrue(new File(game, SHADERS).isFile());
        assertFalse(new File(game, "Binaries/Win32").exists());
    }

    @Test
    public void folderWithoutTheGameIsRefused() throws Exception {
        LauncherTest.write(new File(tmp.getRoot(), "pick/Other/file.txt"), bytes("x"));
        pick(R.string.btn_import_folder, DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "pick"));
        assertTrue(result().contains(launcher.getString(R.string.imp_missing_dirs)));
    }

    @Test
    public void foundPackResumesOverAnExeOfItsSize() throws Exception {
        // The pack lies in the app's external files dir, so the pack button uses it without a
        // picker.
        zip(new File(launcher.getExternalFilesDir(null), "pack.zip"), EXE, bytes("not the real exe"),
            STARTUP, bytes("startup startup startup"), SHADERS, bytes("shaders"), "Binaries/Win32/old.dll", bytes("old"));
        // An exe of the same 16 bytes already exists, and the test expects it to be kept
        // unchanged.
        LauncherTest.write(new File(game, EXE), bytes("resumed exe 16 b"));
        Start.view(launcher, R.string.btn_import_pack).performClick();

        String screen = result();
        // 46 bytes is the exe's 16 plus 23 plus 7. The skipped 3-byte dll is not counted.
        assertTrue(screen.contains(launcher.getString(R.string.imp_pack_done, 46 / 1e9)));
        // A pack found in the app's own dir counts as imported, not as the hub's.
        assertTrue(screen.contains(launcher.getString(R.string.status_ready_to_play, launcher.getString(R.string.status_source_imported))));
        assertArrayEquals(bytes("startup startup startup"), Files.readAllBytes(new File(game, STARTUP).toPath()));
        assertArrayEquals(bytes("resumed exe 16 b"), Files.readAllBytes(new File(game, EXE).toPath()));
        assertFalse(new File(game, "Binaries/Win32").exists());
    }

    @Test
    public void wrongExeVersionStopsTheImportBeforeTheRest() throws Exception {
        // The startup file comes before the exe in the zip, yet no file may be written; the exe
        // check must therefore end the import before anything is extracted.
        zip(new File(launcher.getExternalFilesDir(null), "pack.zip"), STARTUP, bytes("startup"), EXE, bytes("another version"));
        Start.view(launcher, R.string.btn_import_pack).performClick();
        assertTrue(result().contains(launcher.getString(R.string.imp_extract_failed, launcher.getString(R.string.imp_wrong_version, EXE))));
        assertEquals(0, Files.walk(game.toPath()).filter(Files::isRegularFile).count());
    }

    @Test
    public void packWithoutTheExeIsRefused() throws Exception {
        zip(new File(launcher.getExternalFilesDir(null), "pack.zip"), STARTUP, bytes("startup"));
        Start.view(launcher, R.string.btn_import_pack).performClick();
        assertTrue(result().contains(launcher.getString(R.string.imp_pack_no_exe)));
    }

    @Test
    public void pickedPackIsExtractedWhenNoneIsFound() throws Exception {
        // No pack is in the external files dir, so the click opens the picker and this document
        // answers it.
        zip(new File(tmp.getRoot(), "picked.zip"), EXE, bytes("exe"), STARTUP, bytes("startup"), SHADERS, bytes("shaders"));
        LauncherTest.write(new File(game, EXE), bytes("EXE"));
        pick(R.string.btn_import_pack, DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "picked.zip"));
        // 17 bytes is 3 for the exe plus 7 and 7; the existing game exe is 3 bytes as well.
        assertTrue(result().contains(launcher.getString(R.string.imp_pack_done, 17 / 1e9)));
        assertTrue(GameImporter.installed(game));
    }

    @Test
    public void unreadablePickIsReported() throws Exception {
        // The document does not exist, so opening fails and no import starts; the screen is read
        // at once, without polling.
        pick(R.string.btn_import_pack, DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "gone.zip"));
        assertTrue(Start.screen(launcher).contains(launcher.getString(R.string.status_pack_unreadable_err, "")));
    }

    @Test
    public void closingTheLauncherCancelsTheImport() throws Exception {
        // Five hundred files make the copy last long enough for destroy to arrive during it. With
        // both top dirs present, the folder is accepted.
        for (int i = 0; i < 500; i++) LauncherTest.write(new File(tmp.getRoot(), "pick/HatinTimeGame/f" + i), bytes("x"));
        new File(tmp.getRoot(), "pick/Binaries").mkdirs();
        pick(R.string.btn_import_folder, DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "pick"));
        // Destroy cancels the import, and the worker's result still reaches the screen as the
        // cancelled message.
        controller.pause().stop().destroy();
        assertTrue(result().contains(launcher.getString(R.string.imp_cancelled)));
    }
}
