/*
 * Copies the game's files into a destination directory from either a user-picked document tree or
 * a zip pack, passing every path through the same skip rule. Both importTree and extractPack run
 * the same sequence: collect entries, sort listed modules first, total the sizes and check free
 * space, then copy each missing or size-mismatched file through copy. copy writes a .part file,
 * checks listed modules by SHA-256, then renames it into place. The progress counters and the 1
 * MiB buffer are instance fields shared by these methods, so overlapping imports on one instance
 * would mix their counts. The zip path reads the central directory itself with positional
 * FileChannel reads, handling stored and deflated entries and ZIP64 fields.
 */
package ch.plum.hatintime;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** Imports a Hat in Time install into the app's files dir — either from a user-picked folder
 *  via SAF, or from a prepared pack zip — skipping files the game doesn't need. */
final class GameImporter {

    /**
     * Receives the module-relative path being worked on, bytes done, total bytes and throughput in
     * bytes per second, as reported by tick.
     */
    interface Progress {
        void update(String file, long done, long total, long bytesPerSec);
    }

    /**
     * Outcome of an import: the ok flag plus a localized message built from string resources.
     */
    static final class Result {
        final boolean ok;
        final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    /**
     * Pairs of module-relative path and expected lowercase hex SHA-256; moduleHash uses them to
     * verify a copied file, and order uses them to sort these paths first.
     */
    static final String[][] MODULES = {
        {"Binaries/Win64/HatinTimeGame.exe", "0197f98641c2150c5e90e5e911f4464e38527c241e50817736ca7072c0b99892"},
    };

    /** Extra directory searched for packs; only zips named `hatintime*` are taken from it. */
    static final File HUB_FALLBACK = new File("/sdcard/recomp");

    private final ContentResolver cr;
    private final File dest;
    private final Progress progress;
    private final Context ctx;
    /**
     * One reusable copy buffer per importer, used by copy for every file.
     */
    private final byte[] buf = new byte[1 << 20];
    /**
     * Volatile so a cancel call from another thread is seen by the import loop, which checks it
     * before each file and after each buffer read.
     */
    private volatile boolean cancelled;
    /**
     * Byte totals, start time and last UI update time; total and done are reset at the start of
     * each import, lastUi is not.
     */
    private long total, done, t0, lastUi;

    GameImporter(Context context, File destination, Progress progressCallback) {
        // Keeps the application context rather than the caller's, so the importer does not hold an
        // activity reference.
        ctx = context.getApplicationContext();
        cr = ctx.getContentResolver();
        dest = destination;
        progress = progressCallback;
    }

    /**
     * Cancelling mid-file makes copy throw and leaves that file's .part behind; skipped() ignores
     * .part paths, and the file is copied again on the next run.
     */
    void cancel() {
        cancelled = true;
    }

    /** Skip rules shared by SAF import and pack extraction (both work in module-relative
     *  paths under the game root). */
    static boolean skipped(String path) {
        // Lowercases and turns backslashes into slashes so paths from either source match;
        // directories are passed with a trailing slash, so a "Binaries/Win32" folder becomes
        // "binaries/win32/" and list prunes its whole subtree.
        String rel = path.toLowerCase(Locale.ROOT).replace('\\', '/');
        return rel.startsWith("binaries/win32/")
            || rel.startsWith("_commonredist/")
            || rel.equals("binaries/win64/ue3shadercompileworker.exe")
            || rel.equals("binaries/win64/curl.exe")
            || rel.equals("binaries/win64/dxvk.dll")
            || rel.equals("binaries/win64/crashreportclient.exe")
            || rel.endsWith(".part");
    }

    /** True if all the files the game boots from are present. */
    static boolean installed(File root) {
        // Only checks that the three files exist; sizes and hashes are not checked here.
        return new File(root, "Binaries/Win64/HatinTimeGame.exe").isFile()
            && new File(root, "HatinTimeGame/CookedPC/Startup.upk").isFile()
            && new File(root, "HatinTimeGame/CookedPC/RefShaderCache-PC-D3D-SM3.upk").isFile();
    }

    /** sha256 of an on-disk file, as lowercase hex. */
    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            // Reads in 64 KiB chunks until read stops returning a positive count.
            for (int n; (n = in.read(b)) > 0; ) digest.update(b, 0, n);
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two hex digits, e.g. 0x0a gives "0a", for a 64-character
            // string.
            for (byte x : digest.digest()) sb.append(String.format(Locale.ROOT, "%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers deal with a single exception type.
            throw new IOException(e);
        }
    }

    static long freeBytes(File path) {
        // Creates the directory first so StatFs has an existing path to query.
        path.mkdirs();
        return new StatFs(path.getAbsolutePath()).getAvailableBytes();
    }

    // --- source: SAF tree over /sdcard ---

    private static final class Doc { String id, rel; long size; }

    /**
     * Column order matters: callers read index 0 as the document id, 1 as the name, 2 as the MIME
     * type and 3 as the size. The query can return null.
     */
    private Cursor children(Uri treeUri, String parentId) {
        return cr.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId),
            new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
            }, null, null, null);
    }

    /** Finds the folder that holds Binaries/ and HatinTimeGame/ (the game root, possibly up to
     *  two levels below the picked tree). */
    private String findRoot(Uri treeUri, String docId, int depth) {
        // Depth 0 is the picked tree itself, so the search covers it and at most two levels below,
        // depth first, returning the first match in cursor order.
        List<String> dirs = new ArrayList<>();
        boolean binaries = false, game = false;
        try (Cursor c = children(treeUri, docId)) {
            if (c == null) return null;
            while (c.moveToNext()) {
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    String name = c.getString(1);
                    // Folder names match case-insensitively, so "binaries" also counts.
                    if ("Binaries".equalsIgnoreCase(name)) binaries = true;
                    if ("HatinTimeGame".equalsIgnoreCase(name)) game = true;
                    dirs.add(c.getString(0));
                }
            }
        }
        // The root is the first folder holding both directories; a folder with only one of them
        // keeps the search going into its subfolders.
        if (binaries && game) return docId;
        if (depth >= 2) return null;
        for (String d : dirs) {
            String r = findRoot(treeUri, d, depth + 1);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Appends every non-skipped file under docId to out with a path relative to the game root.
     * Subfolders are recursed only after the cursor is closed, so one cursor is open at a time.
     */
    private void list(Uri treeUri, String docId, String rel, List<Doc> out) {
        List<String[]> subdirs = new ArrayList<>();
        try (Cursor c = children(treeUri, docId)) {
            if (c == null) return;
            while (c.moveToNext()) {
                String id = c.getString(0), name = c.getString(1), mime = c.getString(2);
                String childRel = rel + name;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    if (!skipped(childRel + "/")) subdirs.add(new String[] {id, childRel + "/"});
                } else if (!skipped(childRel)) {
                    Doc d = new Doc();
                    d.id = id;
                    d.rel = childRel;
                    // A missing size counts as 0, so that file adds nothing to the total or to the
                    // space check.
                    d.size = c.isNull(3) ? 0 : c.getLong(3);
                    out.add(d);
                }
            }
        }
        for (String[] s : subdirs) list(treeUri, s[0], s[1], out);
    }

    Result importTree(Uri treeUri) {
        try {
            // The tree's own document id is where the root search starts.
            String rootId = findRoot(treeUri, DocumentsContract.getTreeDocumentId(treeUri), 0);
            if (rootId == null)
                return new Result(false, ctx.getString(R.string.imp_missing_dirs));
            List<Doc> docs = new ArrayList<>();
            list(treeUri, rootId, "", docs);
            // List.sort is stable: listed modules come first and the other files keep their
            // listing order, so a wrong-version module fails before the bulk copy.
            docs.sort((a, b) -> Integer.compare(order(a.rel), order(b.rel)));

            total = 0;
            long needed = 0;
            for (Doc d : docs) {
                total += d.size;
                File dst = new File(dest, d.rel);
                // Only files that are absent or have a different length count toward the space
                // needed; existing files are not hashed.
                if (!dst.isFile() || dst.length() != d.size) needed += d.size;
            }
            // Keeps a 500 MiB margin: with 10 GB free, at most about 9.48 GB may be needed. The
            // message reports decimal gigabytes.
            if (needed > freeBytes(dest) - (500L << 20))
                return new Result(false, ctx.getString(R.string.imp_low_space,
                    needed / 1e9, freeBytes(dest) / 1e9));

            t0 = System.nanoTime();
            done = 0;
            for (Doc d : docs) {
                if (cancelled) return new Result(false, ctx.getString(R.string.imp_cancelled));
                File dst = new File(dest, d.rel);
                // A file already present at the same size is counted as done and reported, but not
                // copied again.
                if (dst.isFile() && dst.length() == d.size) {
                    done += d.size;
                    tick(d.rel);
                    continue;
                }
                try (InputStream in = cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(treeUri, d.id))) {
                    copy(in, dst, d.rel);
                }
            }
            // The count includes files skipped because they were already present.
            return new Result(true, ctx.getString(R.string.imp_done, docs.size(), total / 1e9));
        } catch (Exception e) {
            // Any exception, runtime ones included, becomes a failed Result; a null message is
            // shown as "null".
            return new Result(false, ctx.getString(R.string.imp_failed, String.valueOf(e.getMessage())));
        }
    }

    // --- source: prepared pack zip (storage or SAF) ---

    /** Finds a readable `*.zip` in the given directories (in the Hub-fallback dir, only names
     *  starting with `hatintime`). */
    static File findPack(File... dirs) {
        // Returns the first match, in the order the directories are given and the order listFiles
        // returns their files.
        for (File dir : dirs) {
            File[] files = dir != null ? dir.listFiles() : null;
            if (files == null) continue;
            for (File f : files) {
                String name = f.getName().toLowerCase(Locale.ROOT);
                if (f.isFile() && f.canRead() && name.endsWith(".zip")
                    && (dir != HUB_FALLBACK || name.startsWith("hatintime")))
                    return f;
            }
        }
        return null;
    }

    // --- zip pack extraction (stored and DEFLATE entries) ---

    private static final class ZEntry {
        /**
         * size is the uncompressed length, compSize the stored length, localOff the offset of the
         * entry's local header.
         */
        String name;
        int method;
        long size, compSize, localOff;
    }

    /**
     * Positional reads leave the channel's own position unchanged; the loop repeats until the
     * buffer is full, and end of file becomes an IOException.
     */
    private void readFully(FileChannel ch, long pos, ByteBuffer b) throws IOException {
        while (b.hasRemaining()) {
            int n = ch.read(b, pos);
            if (n < 0) throw new IOException(ctx.getString(R.string.imp_zip_eof));
            pos += n;
        }
    }

    /** Parses the central directory from the tail of the zip (ZIP64-aware). */
    private List<ZEntry> readZipCentralDir(FileChannel ch) throws IOException {
        long size = ch.size();
        // 22 bytes is the smallest end-of-central-directory record.
        if (size < 22) throw new IOException(ctx.getString(R.string.imp_zip_too_small));
        // The record may be followed by a comment of up to 0xFFFF bytes, so at most 22 + 65535
        // tail bytes are read; a 100-byte file is read whole, with tailStart 0.
        int tailLen = (int) Math.min(size, 22 + 0xFFFF);
        ByteBuffer tail = ByteBuffer.allocate(tailLen).order(ByteOrder.LITTLE_ENDIAN);
        long tailStart = size - tailLen;
        readFully(ch, tailStart, tail);
        int eocd = -1;
        // Scans backwards from the last position where a 22-byte record fits, so the signature
        // nearest the end wins.
        for (int i = tailLen - 22; i >= 0; i--) {
            if (tail.getInt(i) == 0x06054b50) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) throw new IOException(ctx.getString(R.string.imp_zip_no_cd));

        // Offsets 10, 12 and 16 hold the total entry count, directory size and directory offset;
        // the masks read them as unsigned.
        long entries = tail.getShort(eocd + 10) & 0xffff;
        long cdSize = tail.getInt(eocd + 12) & 0xffffffffL;
        long cdOff = tail.getInt(eocd + 16) & 0xffffffffL;

        long eocdPos = tailStart + eocd;
        // The 20-byte ZIP64 locator, when present, carries the ZIP64 end record's position at
        // offset 8.
        if (eocdPos >= 20) { // ZIP64 locator sits right before the EOCD
            ByteBuffer loc = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            readFully(ch, eocdPos - 20, loc);
            if (loc.getInt(0) == 0x07064b50) {
                long z64Pos = loc.getLong(8);
                ByteBuffer z64 = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
                readFully(ch, z64Pos, z64);
                if (z64.getInt(0) != 0x06064b50)
                    throw new IOException(ctx.getString(R.string.imp_zip_bad_z64));
                // From the 56-byte ZIP64 record, offsets 32, 40 and 48 replace the 32-bit count,
                // size and offset.
                entries = z64.getLong(32);
                cdSize = z64.getLong(40);
                cdOff = z64.getLong(48);
            }
        }
        // Caps the directory at 64 MiB so the int cast and the allocation below stay bounded.
        if (cdSize <= 0 || cdSize > (64L << 20))
            throw new IOException(ctx.getString(R.string.imp_zip_cd_too_large, cdSize));

        ByteBuffer cd = ByteBuffer.allocate((int) cdSize).order(ByteOrder.LITTLE_ENDIAN);
        readFully(ch, cdOff, cd);
        // The initial capacity is capped at 4096 so a large declared count does not preallocate a
        // huge list.
        List<ZEntry> out = new ArrayList<>((int) Math.min(entries, 4096));
        int pos = 0;
        for (long i = 0; i < entries; i++) {
            // Stops early when the next 46-byte fixed header would run past the directory buffer.
            if (pos + 46 > cd.capacity()) break;
            if (cd.getInt(pos) != 0x02014b50)
                throw new IOException(ctx.getString(R.string.imp_zip_bad_entry, pos));
            // Fixed central-header fields: method at 10, sizes at 20 and 24, name, extra and
            // comment lengths at 28 to 32, local header offset at 42.
            int method = cd.getShort(pos + 10) & 0xffff;
            long compSize = cd.getInt(pos + 20) & 0xffffffffL;
            long uncompSize = cd.getInt(pos + 24) & 0xffffffffL;
            int nameLen = cd.getShort(pos + 28) & 0xffff;
            int extraLen = cd.getShort(pos + 30) & 0xffff;
            int commentLen = cd.getShort(pos + 32) & 0xffff;
            long localOff = cd.getInt(pos + 42) & 0xffffffffL;

            byte[] nameBytes = new byte[nameLen];
            cd.position(pos + 46);
            cd.get(nameBytes);
            String name = new String(nameBytes, StandardCharsets.UTF_8);

            int extra = pos + 46 + nameLen, extraEnd = extra + extraLen, p = extra;
            // Extra fields are 2-byte id plus 2-byte length; id 1 supplies 8-byte values only for
            // fields stored as 0xFFFFFFFF, in the order uncompressed, compressed, offset.
            while (p + 4 <= extraEnd) { // ZIP64 extended info
                int id = cd.getShort(p) & 0xffff, flen = cd.getShort(p + 2) & 0xffff;
                if (id == 0x0001 && p + 4 + flen <= extraEnd) {
                    int q = p + 4;
                    if (uncompSize == 0xFFFFFFFFL && q + 8 <= p + 4 + flen) { uncompSize = cd.getLong(q); q += 8; }
                    if (compSize == 0xFFFFFFFFL && q + 8 <= p + 4 + flen) { compSize = cd.getLong(q); q += 8; }
                    if (localOff == 0xFFFFFFFFL && q + 8 <= p + 4 + flen) localOff = cd.getLong(q);
                }
                p += 4 + flen;
            }
            // Moves on by the fixed header plus the name, extra and comment lengths before any
            // filtering, so skipped entries still advance pos.
            pos += 46 + nameLen + extraLen + commentLen;
            // Directory entries are dropped, as are names containing ".." or starting with "/", so
            // only relative file paths remain.
            if (name.endsWith("/") || name.contains("..") || name.startsWith("/")) continue;
            if (skipped(name)) continue;
            ZEntry e = new ZEntry();
            e.name = name;
            e.method = method;
            e.size = uncompSize;
            e.compSize = compSize;
            e.localOff = localOff;
            out.add(e);
        }
        return out;
    }

    /**
     * Returns a stream over one entry's data, decompressed when needed.
     */
    private InputStream openEntryStream(FileChannel ch, ZEntry e) throws IOException {
        ByteBuffer lh = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
        readFully(ch, e.localOff, lh);
        if (lh.getInt(0) != 0x04034b50)
            throw new IOException(ctx.getString(R.string.imp_zip_bad_local, e.name));
        // The local header's own name and extra lengths, at offsets 26 and 28, decide where the
        // data starts, since they can differ from the central directory's.
        long dataPos = e.localOff + 30 + (lh.getShort(26) & 0xffff) + (lh.getShort(28) & 0xffff);

        // Single-element arrays let the anonymous stream update its position and remaining count.
        final long[] pos = {dataPos};
        final long[] rem = {e.compSize};
        InputStream raw = new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                if (rem[0] <= 0) return -1;
                // Reads are capped at the remaining stored length, so the stream ends exactly at
                // the entry's end.
                ByteBuffer bb = ByteBuffer.wrap(b, off, (int) Math.min(len, rem[0]));
                int n = ch.read(bb, pos[0]);
                if (n < 0) return -1;
                pos[0] += n;
                rem[0] -= n;
                return n;
            }
        };
        // Method 0 is stored, returned as is; method 8 is DEFLATE; any other method fails the
        // import.
        switch (e.method) {
        case 0:
            return raw;
        case 8: {
            // nowrap: zip deflated data has no zlib header.
            Inflater inf = new Inflater(true);
            // close is overridden to end the Inflater because InflaterInputStream does not end an
            // inflater the caller supplied, which would leave its native memory held.
            return new InflaterInputStream(raw, inf, 64 << 10) {
                @Override public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        inf.end();
                    }
                }
            };
        }
        default:
            throw new IOException(ctx.getString(R.string.imp_zip_bad_method, e.method, e.name));
        }
    }

    Result extractPack(File zip, Runnable afterSuccess) {
        // Closing the stream also closes its channel when extraction returns.
        try (FileInputStream fis = new FileInputStream(zip)) {
            return extractPack(fis.getChannel(), afterSuccess);
        } catch (Exception e) {
            return new Result(false, ctx.getString(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
        }
    }

    /** Skips files already present at the right size, so resuming after an interrupt
     *  re-extracts nothing else. Not hashed. */
    Result extractPack(FileChannel ch, Runnable afterSuccess) {
        try {
            List<ZEntry> entries = readZipCentralDir(ch);
            boolean hasExe = false;
            // The pack must contain the game executable, matched case-insensitively, before
            // anything is written.
            for (ZEntry e : entries) hasExe |= "Binaries/Win64/HatinTimeGame.exe".equalsIgnoreCase(e.name);
            if (!hasExe) return new Result(false, ctx.getString(R.string.imp_pack_no_exe));
            entries.sort((a, b) -> Integer.compare(order(a.name), order(b.name)));

            total = 0;
            long needed = 0;
            for (ZEntry e : entries) {
                total += e.size;
                File dst = new File(dest, e.name);
                // Same size rule as the tree import: files present at the entry's uncompressed
                // size are neither counted as needed nor extracted.
                if (!dst.isFile() || dst.length() != e.size) needed += e.size;
            }
            if (needed > freeBytes(dest) - (500L << 20))
                return new Result(false, ctx.getString(R.string.imp_low_space_extract,
                    needed / 1e9, freeBytes(dest) / 1e9));

            t0 = System.nanoTime();
            done = 0;
            for (ZEntry e : entries) {
                if (cancelled) return new Result(false, ctx.getString(R.string.imp_extract_cancelled));
                File dst = new File(dest, e.name);
                if (dst.isFile() && dst.length() == e.size) {
                    done += e.size;
                    tick(e.name);
                    continue;
                }
                try (InputStream in = openEntryStream(ch, e)) {
                    copy(in, dst, e.name);
                }
            }
            // Even after every entry is written, the pack fails unless the three boot files now
            // exist.
            if (!installed(dest))
                return new Result(false, ctx.getString(R.string.imp_pack_incomplete));
        } catch (Exception e) {
            return new Result(false, ctx.getString(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
        }
        // Runs only after a successful extraction; failures return earlier.
        if (afterSuccess != null) {
            try {
                afterSuccess.run();
            } catch (RuntimeException e) {
                // The import already succeeded; a failing callback doesn't undo it.
            }
        }
        return new Result(true, ctx.getString(R.string.imp_pack_done, total / 1e9));
    }

    /**
     * Returns null for paths not in MODULES, and copy then skips the hash check.
     */
    private static String moduleHash(String rel) {
        for (String[] m : MODULES)
            if (m[0].equalsIgnoreCase(rel)) return m[1];
        return null;
    }

    /** Listed modules sort first, in list order; everything else after them. */
    private static int order(String rel) {
        // The executable gets 0; every other path gets MODULES.length, which is 1.
        for (int i = 0; i < MODULES.length; i++)
            if (MODULES[i][0].equalsIgnoreCase(rel)) return i;
        return MODULES.length;
    }

    private void copy(InputStream in, File dst, String rel) throws IOException {
        // The .part suffix is one of the skip rules, so a leftover partial file is never listed or
        // extracted as game content.
        dst.getParentFile().mkdirs();
        File part = new File(dst.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                if (cancelled) throw new IOException(ctx.getString(R.string.imp_cancelled));
                out.write(buf, 0, n);
                // Progress advances per buffer, so done can include bytes of a file later rejected
                // by the hash check.
                done += n;
                tick(rel);
            }
        }
        // A listed module must be the supported version; a wrong one is dropped before it counts.
        String want = moduleHash(rel);
        // The hash is taken from the finished .part file, so a wrong version never reaches its
        // final name.
        if (want != null && !want.equals(sha256(part))) {
            part.delete();
            throw new IOException(ctx.getString(R.string.imp_wrong_version, rel));
        }
        // If the rename fails, the existing target is deleted and the rename tried once more; a
        // second failure fails the import.
        if (!part.renameTo(dst)) {
            dst.delete();
            if (!part.renameTo(dst))
                throw new IOException(ctx.getString(R.string.imp_write_failed, dst.getPath()));
        }
    }

    private void tick(String file) {
        long now = System.nanoTime();
        // Updates are throttled to one per 200 ms, except once done reaches total, so the final
        // update is always sent.
        if (now - lastUi < 200_000_000L && done < total) return;
        lastUi = now;
        double secs = (now - t0) / 1e9;
        // Throughput is reported as 0 for the first half second; e.g. 300 MB after 2 s gives
        // 150,000,000 bytes per second.
        progress.update(file, done, total, secs > 0.5 ? (long) (done / secs) : 0);
    }
}
