/*
 * Manages camera capture files inside one private subdirectory. Names must match a fixed
 * random-UUID pattern, and every path is checked against its canonical form so links are refused.
 * Two static markers span all instances: the single in-flight capture, which cleanup and discards
 * skip, and the set of names issued in this process. Captures leave the directory in three ways:
 * release and discardVerified delete them only after a CustodyProof confirms their size and
 * SHA-256 digest, discardSessionIssued deletes names from this session, and cleanupZeroByteOrphans
 * removes empty leftovers. readChunk and audit only read, streaming a capture in at most 512 KiB
 * pieces and counting the directory contents.
 */
package br.com.telrevia.app.offline;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKey;

final class CameraCaptureFiles {
    /**
     * Absolute path of the capture subdirectory, which the constructor has checked to be a real
     * directory directly under the canonical root.
     */
    private final File directory;

    /**
     * The hyphen grouping admits only lowercase hex, which matches UUID.toString() as used by
     * create.
     */
    private static final String CAPTURE_NAME_REGEX =
        "fielder-camera-[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\\.jpg";

    /** Owned capture name currently in flight; it is excluded from cleanup and discards. */
    private static volatile String activeInFlightCaptureName;

    /** Owned capture names issued during this process session. */
    private static final Set<String> sessionIssuedCaptures =
        Collections.synchronizedSet(new HashSet<String>());

    static boolean isOwnedCaptureName(String value) {
        return value != null && value.matches(CAPTURE_NAME_REGEX);
    }

    /**
     * A name outside the owned pattern clears the marker instead of being stored.
     */
    static void setActiveInFlightCapture(String fileName) {
        activeInFlightCaptureName = isOwnedCaptureName(fileName) ? fileName : null;
    }

    /**
     * Passing null clears the marker unconditionally. A non-null name clears it only if it is
     * still the current marker, so finishing an older capture cannot clear a newer one.
     */
    static void clearActiveInFlightCapture(String expectedFileName) {
        if (expectedFileName == null || expectedFileName.equals(activeInFlightCaptureName)) {
            activeInFlightCaptureName = null;
        }
    }

    static String activeInFlightCapture() { return activeInFlightCaptureName; }

    static void recordSessionIssuedCapture(String fileName) {
        if (isOwnedCaptureName(fileName)) sessionIssuedCaptures.add(fileName);
    }

    static boolean isSessionIssuedCapture(String fileName) {
        return isOwnedCaptureName(fileName) && sessionIssuedCaptures.contains(fileName);
    }

    static void clearSessionIssuedCaptures() { sessionIssuedCaptures.clear(); }

    /**
     * Creates the subdirectory if needed. It then requires the subdirectory to be a directory
     * whose canonical path equals its absolute path and whose parent is the canonical root, which
     * rules out a link in its place.
     */
    CameraCaptureFiles(File rootDirectory) throws IOException {
        File parent = rootDirectory.getCanonicalFile();
        directory = new File(parent, "fielder-camera-captures-v1").getAbsoluteFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("MEDIA_CAMERA_CACHE_UNAVAILABLE");
        }
        if (!directory.isDirectory()
            || !directory.equals(directory.getCanonicalFile())
            || !directory.getParentFile().equals(parent)) {
            throw new IOException("MEDIA_CAMERA_CACHE_INVALID");
        }
    }

    /**
     * createNewFile fails rather than reuse an existing file, so each returned file is new and
     * empty.
     */
    File create() throws IOException {
        File output = owned("fielder-camera-" + UUID.randomUUID() + ".jpg");
        if (!output.createNewFile()) throw new IOException("MEDIA_CAMERA_CACHE_UNAVAILABLE");
        return output;
    }

    /**
     * Resolves a name inside the capture directory. The canonical check rejects an entry that
     * resolves somewhere else, such as through a symbolic link.
     */
    private File owned(String name) throws IOException {
        if (!isOwnedCaptureName(name)) throw new IOException("MEDIA_CAMERA_REFERENCE_INVALID");
        File file = new File(directory, name);
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            throw new IOException("MEDIA_CAMERA_REFERENCE_INVALID");
        }
        return file;
    }

    void cancel(File file) throws IOException {
        if (file == null) return;
        File owned = owned(file.getName());
        // The caller's file must be exactly the owned path, not just carry the same name in
        // another directory.
        if (!owned.equals(file.getAbsoluteFile())) throw new IOException("MEDIA_CAMERA_REFERENCE_INVALID");
        sessionIssuedCaptures.remove(owned.getName());
        clearActiveInFlightCapture(owned.getName());
        if (owned.exists() && !owned.delete()) throw new IOException("MEDIA_CAMERA_CACHE_UNAVAILABLE");
    }

    /** Deletes an owned capture by name unless it is the capture currently in flight. */
    boolean cancelByName(String fileName) throws IOException {
        if (!isOwnedCaptureName(fileName)) return false;
        // The in-flight capture is never discarded by name.
        if (fileName.equals(activeInFlightCaptureName)) return false;
        File owned = owned(fileName);
        // Refuse to delete through a symbolic link.
        if (Files.isSymbolicLink(owned.toPath())) throw new IOException("MEDIA_CAMERA_REFERENCE_INVALID");
        sessionIssuedCaptures.remove(fileName);
        return owned.exists() && owned.delete();
    }

    /** Confirms that a capture's size and SHA-256 match a sealed copy. */
    interface CustodyProof {
        boolean matches(long expectedBytes, String expectedSha256) throws Exception;
    }

    /**
     * Streams the sealed copy back in chunks of at most 524288 bytes and hashes them. For example,
     * expectedBytes 1,200,000 asks for 524288, 524288 and then 151424 bytes. Any empty chunk, any
     * overshoot, or a missing end-of-file flag at exactly expectedBytes yields false. Each chunk
     * buffer is zeroed after hashing.
     */
    static boolean sealedMatches(
        NativeEncryptedMediaStore store, String scopeId, SecretKey key,
        String mediaId, long expectedBytes, String expectedSha256
    ) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long offset = 0L;
        while (offset < expectedBytes) {
            NativeEncryptedMediaStore.ChunkReadResult part = store.readChunk(
                scopeId, key, mediaId, offset,
                (int) Math.min(524288L, expectedBytes - offset)
            );
            try {
                if (part.data.length == 0 || part.nextOffset > expectedBytes) return false;
                digest.update(part.data);
                offset = part.nextOffset;
                if (offset == expectedBytes && !part.eof) return false;
            } finally {
                Arrays.fill(part.data, (byte) 0);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return expectedSha256.equals(hex.toString());
    }

    /**
     * Returns the lowercase hex SHA-256 digest of the whole file, read in 64 KiB blocks, and
     * zeroes the buffer afterwards.
     */
    private static String sha256File(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    /**
     * Deletes the capture only when the proof confirms its size and digest. A missing file is
     * forgotten and reported as false. A wrong size or a failed proof keeps the file and returns
     * false.
     */
    boolean release(String name, CustodyProof proof) throws Exception {
        File file = owned(name);
        if (!file.exists()) {
            sessionIssuedCaptures.remove(name);
            return false;
        }
        long fileSize = file.length();
        // Captures are limited to 10 MiB.
        if (fileSize <= 0L || fileSize > 10485760L) return false;
        if (!proof.matches(fileSize, sha256File(file))) return false;
        if (!file.delete()) throw new IOException("MEDIA_CAMERA_CACHE_UNAVAILABLE");
        sessionIssuedCaptures.remove(name);
        return true;
    }

    /**
     * Like release, but it also refuses the in-flight capture and throws for a symbolic link or a
     * non-regular file before hashing.
     */
    boolean discardVerified(String name, CustodyProof proof) throws Exception {
        File file = owned(name);
        if (name.equals(activeInFlightCaptureName)) return false;
        if (!file.exists()) {
            sessionIssuedCaptures.remove(name);
            return false;
        }
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile()) {
            throw new IOException("MEDIA_CAMERA_REFERENCE_INVALID");
        }
        long fileSize = file.length();
        if (fileSize <= 0L || fileSize > 10485760L) return false;
        if (!proof.matches(fileSize, sha256File(file))) return false;
        if (!file.delete()) throw new IOException("MEDIA_CAMERA_CACHE_UNAVAILABLE");
        sessionIssuedCaptures.remove(name);
        return true;
    }

    /**
     * Deletes without a custody proof, but only for a name recorded in this process session that
     * is not in flight.
     */
    boolean discardSessionIssued(String name) throws IOException {
        File file = owned(name);
        if (name.equals(activeInFlightCaptureName)
            || !sessionIssuedCaptures.contains(name)) return false;
        if (!file.exists()) {
            sessionIssuedCaptures.remove(name);
            return false;
        }
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile()) {
            throw new IOException("MEDIA_CAMERA_REFERENCE_INVALID");
        }
        if (!file.delete()) throw new IOException("MEDIA_CAMERA_CACHE_UNAVAILABLE");
        sessionIssuedCaptures.remove(name);
        return true;
    }

    /** Removes owned, empty, non-symlink captures that are not in flight. */
    int cleanupZeroByteOrphans() throws IOException {
        File[] entries = directory.listFiles();
        if (entries == null) return 0;
        int removed = 0;
        // The in-flight marker is read once, so one scan tests all entries against the same value.
        String inFlight = activeInFlightCaptureName;
        for (File entry : entries) {
            String name = entry.getName();
            if (isOwnedCaptureName(name)
                && !name.equals(inFlight)
                && !Files.isSymbolicLink(entry.toPath())
                && entry.isFile()
                && entry.getCanonicalFile().equals(entry.getAbsoluteFile())
                && entry.length() == 0L
                && entry.delete()) {
                sessionIssuedCaptures.remove(name);
                removed++;
            }
        }
        return removed;
    }

    static final class AuditSnapshot {
        final int totalFiles;
        final long totalBytes;
        /** Owned, non-symlink captures that are empty. */
        final int zeroByteCount;
        /** Owned, non-symlink captures with a non-zero payload. */
        final int nonEmptyOwnedCount;
        final int foreignCount;

        AuditSnapshot(int totalFiles, long totalBytes, int zeroByteCount,
            int nonEmptyOwnedCount, int foreignCount) {
            this.totalFiles = totalFiles;
            this.totalBytes = totalBytes;
            this.zeroByteCount = zeroByteCount;
            this.nonEmptyOwnedCount = nonEmptyOwnedCount;
            this.foreignCount = foreignCount;
        }
    }

    /**
     * Counts only entries for which isFile() is true. foreignCount covers names outside the owned
     * pattern and symbolic links, while totalBytes sums the lengths of all counted entries,
     * foreign ones included.
     */
    AuditSnapshot audit() throws IOException {
        File[] entries = directory.listFiles();
        if (entries == null) return new AuditSnapshot(0, 0L, 0, 0, 0);
        int files = 0, zero = 0, nonZero = 0, foreign = 0;
        long bytes = 0L;
        for (File entry : entries) {
            if (entry.isFile()) {
                files++;
                long length = entry.length();
                bytes += length;
                if (!isOwnedCaptureName(entry.getName()) || Files.isSymbolicLink(entry.toPath())) {
                    foreign++;
                } else if (length == 0L) {
                    zero++;
                } else {
                    nonZero++;
                }
            }
        }
        return new AuditSnapshot(files, bytes, zero, nonZero, foreign);
    }

    /**
     * One slice of a capture plus its position, an end-of-file flag and the slice's own lowercase
     * hex SHA-256 digest.
     */
    static final class CaptureChunkRead {
        final boolean exists;
        final byte[] data;
        final long offset;
        final long nextOffset;
        final boolean eof;
        final String chunkSha256;

        private CaptureChunkRead(
            boolean exists, byte[] data, long offset, long nextOffset,
            boolean eof, String chunkSha256
        ) {
            this.exists = exists;
            this.data = data;
            this.offset = offset;
            this.nextOffset = nextOffset;
            this.eof = eof;
            this.chunkSha256 = chunkSha256;
        }

        /**
         * Used when the capture file does not exist: no data, exists false and eof true.
         */
        static CaptureChunkRead missing() {
            return new CaptureChunkRead(false, new byte[0], 0L, 0L, true, "");
        }

        static CaptureChunkRead of(
            byte[] data, long offset, long nextOffset,
            boolean eof, String chunkSha256
        ) {
            return new CaptureChunkRead(true, data, offset, nextOffset, eof, chunkSha256);
        }
    }

    /**
     * Reads the slice at offset. The file length must equal expectedBytes, which must be between 1
     * and 10485760. The slice length is min(maxLength, 524288, fileSize - offset). For example,
     * fileSize 1,000,000, offset 524288 and maxLength 1,000,000 give 475712 bytes, nextOffset
     * 1,000,000 and eof true. An offset equal to the size yields an empty final slice.
     */
    CaptureChunkRead readChunk(
        String fileName, long offset, int maxLength, long expectedBytes
    ) throws Exception {
        if (offset < 0L || maxLength <= 0
            || expectedBytes <= 0L
            || expectedBytes > 10485760L
            || offset > expectedBytes) {
            throw new IOException("MEDIA_NUMERIC_INVALID");
        }
        File file = owned(fileName);
        if (!file.exists()) return CaptureChunkRead.missing();
        long fileSize = file.length();
        if (fileSize != expectedBytes) throw new IOException("MEDIA_CAMERA_CAPTURE_MISMATCH");
        int length = (int) Math.min(Math.min(maxLength, 524288), fileSize - offset);
        byte[] data = new byte[length];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(offset);
            int total = 0;
            // A single read may return fewer bytes, so reading repeats until the slice is full or
            // the file ends.
            while (total < length) {
                int read = input.read(data, total, length - total);
                if (read < 0) break;
                total += read;
            }
            if (total != length) throw new IOException("MEDIA_CAMERA_CAPTURE_UNAVAILABLE");
        } catch (Exception failure) {
            Arrays.fill(data, (byte) 0);
            throw failure;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data);
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        long next = offset + length;
        return CaptureChunkRead.of(
            data, offset, next, next >= fileSize, hex.toString()
        );
    }
}
