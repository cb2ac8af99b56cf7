package br.com.telrevia.app.offline;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Mídia sensível guarda APENAS blocos AES-GCM, com chave derivada por escopo
 * e IV aleatório por bloco. Preview fica em arquivo separado, isolado do blob
 * principal. Upload parcial vive em staging temporário privado
 * ({@code <root>/<scope>/stage}) que nunca é lido por
 * {@link #listCommittedIds(String)} — só o commit atômico (bytes que batem
 * com expectedSize+expectedSha256) o promove e expõe como committed.
 */
public final class NativeEncryptedMediaStore {
  /**
   * Every part and committed file starts with this int followed by VERSION. Each record after them
   * is offset long, plaintext length int, block length int, then the block.
   */
  private static final int MAGIC = 0x464D4544;
  private static final byte VERSION = 1;
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;

  /**
   * This caps staged chunks, read windows and, with the 28-byte overhead, stored block lengths.
   */
  public static final int MAX_CHUNK_BYTES = 1024 * 1024;

  public static final long DEFAULT_MIN_FREE_BYTES = 8L * 1024L * 1024L;

  /**
   * The scope id is used directly as a directory name; 64 lowercase hex characters cannot contain
   * path separators.
   */
  private static final Pattern SCOPE_PATTERN = Pattern.compile("^[a-f0-9]{64}$");
  /**
   * Only the version-4 UUID layout is accepted, in either case.
   */
  private static final Pattern UUID_PATTERN = Pattern.compile(
      "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
      Pattern.CASE_INSENSITIVE);

  private final File rootDir;
  private final long minFreeHeadroomBytes;
  private final SecureRandom random = new SecureRandom();
  // In-memory registry of media ids currently being staged per scope
  // (populated by stageChunk, cleared at commitMedia/discardStaging), used to
  // tell active in-progress staging apart from a genuine orphan. It is not
  // persisted, so after a process restart it starts empty.
  private final Map<String, Set<String>> activeStagingByScope = new HashMap<>();

  public NativeEncryptedMediaStore(File parentDir) {
    this(new File(parentDir, "fielder-offline-v2/media"), DEFAULT_MIN_FREE_BYTES);
  }

  public NativeEncryptedMediaStore(File rootDir, long minFreeHeadroomBytes) {
    this.rootDir = rootDir;
    // A negative headroom is clamped to zero.
    this.minFreeHeadroomBytes = Math.max(0L, minFreeHeadroomBytes);
  }

  /**
   * Callers are all synchronized methods. The HashMap relies on that monitor.
   */
  private void markStagingActive(String scopeId, String mediaId) {
    Set<String> set = activeStagingByScope.get(scopeId);
    if (set == null) {
      set = new HashSet<>();
      activeStagingByScope.put(scopeId, set);
    }
    set.add(mediaId);
  }

  private void clearStagingActive(String scopeId, String mediaId) {
    Set<String> set = activeStagingByScope.get(scopeId);
    if (set == null) return;
    set.remove(mediaId);
    if (set.isEmpty()) activeStagingByScope.remove(scopeId);
  }

  /**
   * Whether any media is currently being staged under any scope in this
   * process.
   */
  public synchronized boolean hasActiveStaging() {
    return !activeStagingByScope.isEmpty();
  }

  /**
   * The result is always 32 bytes, HMAC-SHA256 of a fixed label plus the scope id keyed by a
   * 32-byte master, so each scope gets its own key.
   */
  public static byte[] deriveScopeKey(String scopeId, byte[] master) throws Exception {
    validateScopeId(scopeId);
    if (master == null || master.length != 32) throw OfflineGrant.failure("OFFLINE_SCOPE_LOCKED");
    javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
    mac.init(new javax.crypto.spec.SecretKeySpec(master, "HmacSHA256"));
    return mac.doFinal(("fielder-offline-media-v1:" + scopeId).getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  private static void validateScopeId(String scopeId) {
    if (scopeId == null || !SCOPE_PATTERN.matcher(scopeId).matches()) {
      throw OfflineGrant.failure("INVALID_OFFLINE_SCOPE");
    }
  }

  private static String validateMediaId(String id) {
    if (id == null || !UUID_PATTERN.matcher(id).matches()) {
      throw OfflineGrant.failure("MEDIA_ID_INVALID");
    }
    // Files are named by the lowercase id, so different casings address the same media and
    // registry entry.
    return id.toLowerCase(Locale.ROOT);
  }

  private File scopeDir(String scopeId) throws Exception {
    validateScopeId(scopeId);
    File scope = new File(rootDir, scopeId);
    if (!scope.exists() && !scope.mkdirs()) throw OfflineGrant.failure("MEDIA_STORAGE_UNAVAILABLE");
    return scope;
  }

  private File stageDir(String scopeId) throws Exception {
    File stage = new File(scopeDir(scopeId), "stage");
    if (!stage.exists() && !stage.mkdirs()) throw OfflineGrant.failure("MEDIA_STORAGE_UNAVAILABLE");
    return stage;
  }

  private File committedDir(String scopeId) throws Exception {
    File committed = new File(scopeDir(scopeId), "committed");
    if (!committed.exists() && !committed.mkdirs()) throw OfflineGrant.failure("MEDIA_STORAGE_UNAVAILABLE");
    return committed;
  }

  private void ensureFreeSpace(File anyDirOnVolume, long needed) {
    long usable = anyDirOnVolume.getUsableSpace();
    // A zero reading is not treated as full. The check fails only when a positive free-space
    // figure is below needed plus headroom: a 1 MiB chunk needs 1048576 + 1024 + 8388608 bytes.
    if (usable > 0 && usable < needed + minFreeHeadroomBytes) {
      throw OfflineGrant.failure("INSUFFICIENT_STORAGE");
    }
  }

  private byte[] encryptBlock(SecretKey key, String scopeId, String mediaId, String kind, long offset, byte[] plain) throws Exception {
    byte[] iv = new byte[IV_BYTES];
    random.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
    // The AAD binds each block to its kind, scope, media id and plaintext offset, for example
    // "blob:<scope>:<id>:1048576". A block copied to another offset, another media or between blob
    // and preview fails the tag check.
    cipher.updateAAD((kind + ":" + scopeId + ":" + mediaId + ":" + offset).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    byte[] cipherText = cipher.doFinal(plain);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(cipherText.length + IV_BYTES);
    out.write(iv);
    out.write(cipherText);
    return out.toByteArray();
  }

  private byte[] decryptBlock(SecretKey key, String scopeId, String mediaId, String kind, long offset, byte[] block) throws Exception {
    // The block must be longer than 28 bytes (12 IV + 16 tag), so empty plaintext is rejected.
    // Staged chunks and previews are never empty.
    if (block == null || block.length <= IV_BYTES + (TAG_BITS / 8)) throw OfflineGrant.failure("MEDIA_DECRYPT_FAILED");
    byte[] iv = Arrays.copyOfRange(block, 0, IV_BYTES);
    byte[] cipherText = Arrays.copyOfRange(block, IV_BYTES, block.length);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    try {
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      cipher.updateAAD((kind + ":" + scopeId + ":" + mediaId + ":" + offset).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      return cipher.doFinal(cipherText);
    } catch (Exception error) {
      throw OfflineGrant.failure("MEDIA_DECRYPT_FAILED");
    }
  }

  public static String sha256Hex(byte[] data) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
    StringBuilder hex = new StringBuilder(64);
    for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return hex.toString();
  }

  /**
   * Appends one encrypted chunk to the staging part file for this media.
   * Each chunk is stored as an independent encrypted block record keyed by
   * its plaintext byte offset. Offset 0 starts a fresh part file (dropping
   * any prior attempt); any other offset must equal the total plaintext
   * already staged, otherwise MEDIA_CHUNK_OFFSET_CONFLICT is thrown. Returns
   * the staged plaintext size after this chunk.
   */
  public synchronized long stageChunk(String scopeId, SecretKey key, String mediaId, long offset, byte[] chunk, String expectedChunkSha256) throws Exception {
    mediaId = validateMediaId(mediaId);
    if (offset < 0 || chunk == null || chunk.length == 0 || chunk.length > MAX_CHUNK_BYTES) {
      throw OfflineGrant.failure("MEDIA_CHUNK_INVALID");
    }
    // A null expected hash skips this check.
    if (expectedChunkSha256 != null && !expectedChunkSha256.equalsIgnoreCase(sha256Hex(chunk))) {
      throw OfflineGrant.failure("MEDIA_CHUNK_SHA256_MISMATCH");
    }

    File stageDir = stageDir(scopeId);
    // The 1024 extra bytes cover the record header, IV and tag.
    ensureFreeSpace(stageDir, chunk.length + 1024L);
    File part = new File(stageDir, mediaId + ".part");
    // Mark active before touching the part file, so orphan cleanup in this
    // process never deletes a part that is being written.
    markStagingActive(scopeId, mediaId);

    if (offset == 0) {
      // First write: start a fresh part file (drops any prior attempt).
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part, false)))) {
        out.writeInt(MAGIC);
        out.writeByte(VERSION);
        byte[] block = encryptBlock(key, scopeId, mediaId, "blob", 0L, chunk);
        out.writeLong(0L);
        out.writeInt(chunk.length);
        out.writeInt(block.length);
        out.write(block);
        out.flush();
      }
      return chunk.length;
    }

    // A non-zero offset requires an existing part, for example not one removed by discardStaging.
    if (!part.exists()) throw OfflineGrant.failure("MEDIA_STAGE_NOT_FOUND");

    // Walk the existing records without decrypting them, checking that they
    // are contiguous (MEDIA_CORRUPT otherwise), to find the next expected
    // offset.
    long staged = 0;
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(part)))) {
      if (in.readInt() != MAGIC || in.readByte() != VERSION) throw OfflineGrant.failure("MEDIA_CORRUPT");
      while (true) {
        long recordOffset;
        try {
          recordOffset = in.readLong();
        } catch (EOFException e) {
          break;
        }
        int blockSize = in.readInt();
        int blockLength = in.readInt();
        // The walk checks contiguity and positive lengths only. Block tags are verified later, at
        // commit.
        if (blockSize <= 0 || blockLength <= 0 || recordOffset != staged) throw OfflineGrant.failure("MEDIA_CORRUPT");
        long skipped = 0;
        while (skipped < blockLength) {
          // skip may move fewer bytes than asked. A non-positive result means the file ended
          // mid-block.
          long n = in.skip(blockLength - skipped);
          if (n <= 0) throw OfflineGrant.failure("MEDIA_CORRUPT");
          skipped += n;
        }
        staged += blockSize;
      }
    }

    // Re-sending a chunk that is already staged lands here as a conflict and does not overwrite
    // it. After two full 1 MiB chunks, staged is 2097152, and only that offset is accepted next.
    if (offset != staged) throw OfflineGrant.failure("MEDIA_CHUNK_OFFSET_CONFLICT");

    // Append the new record; the stream is opened in append mode so it lands
    // at the end of the part file.
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part, true)))) {
      byte[] block = encryptBlock(key, scopeId, mediaId, "blob", offset, chunk);
      out.writeLong(offset);
      out.writeInt(chunk.length);
      out.writeInt(block.length);
      out.write(block);
      out.flush();
    }
    return offset + chunk.length;
  }

  // Info shared with the commit caller:
  // mediaId|byteSize|sha256 (64 hex)|hasPreview.
  public static final class CommitResult {
    public final String mediaId;
    public final long byteSize;
    public final String sha256;
    public final boolean hasPreview;

    CommitResult(String mediaId, long byteSize, String sha256, boolean hasPreview) {
      this.mediaId = mediaId;
      this.byteSize = byteSize;
      this.sha256 = sha256;
      this.hasPreview = hasPreview;
    }
  }

  /**
   * Atomic commit: reads the staged records ({@code <mediaId>.part})
   * sequentially, rejects any offset gap or misalignment (a missing
   * chunk never commits as success), then confirms, streaming, the total
   * byte size AND SHA-256 of the full reassembled plaintext match
   * expectedByteSize+expectedSha256 -- only
   * then optionally writes a separate encrypted preview file and promotes
   * the staged file to committed ({@code <mediaId>.enc}, atomic rename --
   * the only file {@link #listCommittedIds(String)} ever exposes). A
   * mismatch discards nothing committed (the previous committed version, if
   * any, stays intact).
   */
  public synchronized CommitResult commitMedia(String scopeId, SecretKey key, String mediaId,
      long expectedByteSize, String expectedSha256, byte[] previewJpeg) throws Exception {
    mediaId = validateMediaId(mediaId);
    File part = new File(stageDir(scopeId), mediaId + ".part");
    if (!part.exists()) throw OfflineGrant.failure("MEDIA_STAGE_NOT_FOUND");

    // Walk the staged chunks sequentially (block i must be [prev,
    // prev+clear) exactly), decrypt it alone, and stream its plaintext
    // into an incremental SHA-256 -- never holding the entire file in
    // memory.
    long total = 0;
    MessageDigest overall = MessageDigest.getInstance("SHA-256");
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(part)))) {
      if (in.readInt() != MAGIC || in.readByte() != VERSION) throw OfflineGrant.failure("MEDIA_CORRUPT");
      while (true) {
        long offset;
        try {
          offset = in.readLong();
        } catch (EOFException e) {
          break;
        }
        int clearLength = in.readInt();
        int blobLength = in.readInt();
        // An encrypted block is 12 IV bytes plus the plaintext plus a 16-byte tag, so a valid
        // chunk needs at most MAX_CHUNK_BYTES + 28. The +128 bound stops a corrupt length field
        // from forcing a huge allocation.
        if (offset != total || clearLength <= 0 || blobLength <= 0 || blobLength > MAX_CHUNK_BYTES + 128) {
          throw OfflineGrant.failure("MEDIA_CORRUPT");
        }
        byte[] blob = new byte[blobLength];
        in.readFully(blob);
        // The record's own offset goes into the AAD, so a record that is reordered or duplicated
        // fails decryption rather than hashing as valid data.
        byte[] plain = decryptBlock(key, scopeId, mediaId, "blob", offset, blob);
        try {
          // The decrypted length must equal the length written in the record header.
          if (plain.length != clearLength) throw OfflineGrant.failure("MEDIA_CORRUPT");
          overall.update(plain);
          total += plain.length;
        } finally {
          // Each plaintext chunk is zeroed once it has been hashed.
          Arrays.fill(plain, (byte) 0);
        }
      }
    }

    StringBuilder overallHex = new StringBuilder(64);
    for (byte b : overall.digest()) overallHex.append(String.format(Locale.ROOT, "%02x", b & 0xff));

    String overallSha = overallHex.toString();
    // A null expectedSha256 never matches, because equalsIgnoreCase(null) is false. On a mismatch
    // the part file and its active mark stay in place until discardStaging or cleanup.
    if (total != expectedByteSize || !overallSha.equalsIgnoreCase(expectedSha256)) {
      throw OfflineGrant.failure("MEDIA_INTEGRITY_MISMATCH");
    }

    File committedDir = committedDir(scopeId);
    File committedFile = new File(committedDir, mediaId + ".enc");
    File previewFile = new File(committedDir, mediaId + ".prev.enc");
    boolean hasPreview = previewJpeg != null && previewJpeg.length > 0;

    // Write the encrypted preview FIRST (invisible to listCommittedIds under
    // the .prev.enc suffix), via a staging temp + rename so a crash mid-write
    // never leaves a half-written preview file behind. The raw preview size
    // is capped before any disk work, so an oversized preview fails before
    // the blob is promoted.
    if (hasPreview) {
      // The preview is a single block read whole by readPreview, so it is capped at 512 KiB.
      if (previewJpeg.length > 512 * 1024) {
        throw OfflineGrant.failure("MEDIA_PREVIEW_TOO_LARGE");
      }
      ensureFreeSpace(committedDir, previewJpeg.length + 256L);
      // The "preview" kind in the AAD keeps this block from ever decrypting as blob block 0.
      byte[] encryptedPreview = encryptBlock(key, scopeId, mediaId, "preview", 0L, previewJpeg);
      File previewTmp = new File(stageDir(scopeId), mediaId + ".prev.tmp");
      try {
        try (FileOutputStream out = new FileOutputStream(previewTmp, false)) {
          out.write(encryptedPreview);
          // The sync runs before the rename, so the renamed preview has durable contents.
          out.getFD().sync();
        }
        // The temp file sits under the same scope directory as the committed one. ATOMIC_MOVE
        // throws rather than falling back to a copy when an atomic rename is impossible.
        Files.move(previewTmp.toPath(), previewFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (Exception previewError) {
        // The temp file is removed and the original error is rethrown. The blob is still staged.
        previewTmp.delete();
        throw previewError;
      }
    } else {
      // A commit without a preview drops the preview that an earlier commit of this id stored.
      Files.deleteIfExists(previewFile.toPath());
    }

    // Final promotion: a single atomic rename of the staged blob into the
    // committed location -- this is the only moment the media becomes
    // visible to listCommittedIds(String); everything up to here was already
    // verified.
    Files.move(part.toPath(), committedFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    // This runs only after the move succeeds. A failed commit leaves the id marked active.
    clearStagingActive(scopeId, mediaId);
    return new CommitResult(mediaId, total, overallSha, hasPreview);
  }

  // Decriptografia por demanda do preview; null se não houver preview.
  public synchronized byte[] readPreview(String scopeId, SecretKey key, String mediaId) throws Exception {
    mediaId = validateMediaId(mediaId);
    File encryptedPreview = new File(committedDir(scopeId), mediaId + ".prev.enc");
    if (!encryptedPreview.exists()) return null;
    byte[] bytes = Files.readAllBytes(encryptedPreview.toPath());
    return decryptBlock(key, scopeId, mediaId, "preview", 0L, bytes);
  }

  // --- Streaming media read ------------------------------------------------
  // A chunked-decrypt API: decrypts ONLY the blocks overlapping the requested
  // plaintext range and copies just that slice -- exactly one block is
  // resident plaintext at a time, and like every other path here it runs
  // inside the synchronized store boundary.

  // A decrypted plaintext slice of the committed blob. nextOffset is the
  // exclusive end of the actually covered range (eof == true means the read
  // reached the end of the committed media).
  public static final class ChunkReadResult {
    public final byte[] data;
    public final long offset;
    public final long nextOffset;
    public final boolean eof;
    public final String chunkSha256;

    ChunkReadResult(byte[] data, long offset, long nextOffset, boolean eof, String chunkSha256) {
      this.data = data;
      this.offset = offset;
      this.nextOffset = nextOffset;
      this.eof = eof;
      this.chunkSha256 = chunkSha256;
    }
  }

  /**
   * Decrypts at most maxPlaintextBytes (<= MAX_CHUNK_BYTES) of committed
   * plaintext starting at fromOffset, spanning consecutive encrypted blocks
   * as needed. Blocks ending at or before fromOffset are skipped without
   * decryption; a fromOffset past the end yields empty data.
   */
  public synchronized ChunkReadResult readChunk(String scopeId, SecretKey key, String mediaId, long fromOffset, int maxPlaintextBytes) throws Exception {
    mediaId = validateMediaId(mediaId);
    if (fromOffset < 0 || maxPlaintextBytes <= 0 || maxPlaintextBytes > MAX_CHUNK_BYTES) {
      throw OfflineGrant.failure("MEDIA_READ_INVALID");
    }
    File committed = new File(committedDir(scopeId), mediaId + ".enc");
    if (!committed.exists()) throw OfflineGrant.failure("MEDIA_NOT_FOUND");

    // The initial capacity is capped at 64 KiB so small reads do not allocate a full MiB up front.
    java.io.ByteArrayOutputStream window = new java.io.ByteArrayOutputStream(Math.min(maxPlaintextBytes, 64 * 1024));
    boolean eof = true; // fully consumed unless the output window filled
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(committed)))) {
      if (in.readInt() != MAGIC || in.readByte() != VERSION) throw OfflineGrant.failure("MEDIA_CORRUPT");
      long expectedOffset = 0L;
      while (true) {
        long blockOffset;
        try {
          blockOffset = in.readLong();
        } catch (EOFException e) {
          break; // clean end of the committed blob
        }
        int clearLength = in.readInt();
        int blobLength = in.readInt();
        if (blockOffset != expectedOffset || clearLength <= 0 || blobLength <= 0
            || blobLength > MAX_CHUNK_BYTES + 128) {
          throw OfflineGrant.failure("MEDIA_CORRUPT");
        }
        long blockEnd = blockOffset + clearLength;
        // Skipped blocks are not decrypted, so their tags are not checked on this read.
        if (blockEnd <= fromOffset) {
          // Entirely before the requested range: skip without decrypting
          // or allocating.
          long skipped = 0;
          while (skipped < blobLength) {
            long n = in.skip(blobLength - skipped);
            if (n <= 0) throw OfflineGrant.failure("MEDIA_CORRUPT");
            skipped += n;
          }
        } else {
          // This is checked before reading the next block. When the window fills exactly at the
          // last block, the next header read hits EOF first and eof stays true.
          if (window.size() >= maxPlaintextBytes) {
            eof = false; // more committed bytes remain beyond the window
            break;
          }
          byte[] blob = new byte[blobLength];
          in.readFully(blob);
          byte[] plain = decryptBlock(key, scopeId, mediaId, "blob", blockOffset, blob);
          try {
            // Only the first overlapping block has a non-zero start. The int cast holds because
            // the difference is below clearLength. With 1 MiB blocks and fromOffset 1572864, the
            // second block starts at 1048576, so start is 524288.
            int start = (int) Math.max(0L, fromOffset - blockOffset);
            // take is limited by both what is left in this block and what is left in the window.
            // With max 65536 and an empty window, take is 65536.
            int take = Math.min(plain.length - start, maxPlaintextBytes - window.size());
            window.write(plain, start, take);
            if (take < plain.length - start) {
              // Window filled mid-block: truncated range, more remains
              eof = false;
              break;
            }
          } finally {
            Arrays.fill(plain, (byte) 0);
          }
        }
        expectedOffset = blockEnd;
      }
    }
    byte[] data = window.toByteArray();
    // A fromOffset at or past the end returns empty data with eof true and nextOffset equal to
    // fromOffset.
    return new ChunkReadResult(data, fromOffset, fromOffset + data.length, eof, sha256Hex(data));
  }

  public synchronized void discardStaging(String scopeId, String mediaId) throws Exception {
    mediaId = validateMediaId(mediaId);
    // Deletes ignore missing files, so calling this twice or with nothing staged is harmless.
    clearStagingActive(scopeId, mediaId);
    File stage = stageDir(scopeId);
    new File(stage, mediaId + ".part").delete();
    new File(stage, mediaId + ".prev.tmp").delete();
  }

  /**
   * Orphan cleanup: deletes staging files never promoted to committed,
   * EXCEPT media ids tracked as actively staging in this process. Files not
   * matching the {@code <uuid>.part} / {@code <uuid>.prev.tmp} naming are
   * ignored entirely so an unrelated file in the stage directory is never
   * deleted.
   */
  public synchronized int cleanupOrphanStaging(String scopeId) throws Exception {
    return cleanupOrphanStaging(scopeId, false);
  }

  /**
   * forgetActive=true also clears this process's active media id set for the
   * scope before cleaning, so staging files of media still marked active are
   * deleted too.
   */
  public synchronized int cleanupOrphanStaging(String scopeId, boolean forgetActive) throws Exception {
    validateScopeId(scopeId);
    // This drops the protection for ids still being written in this process.
    if (forgetActive) activeStagingByScope.remove(scopeId);
    File scope = new File(rootDir, scopeId);
    File stage = new File(scope, "stage");
    // A planted symlink must never cause deleting files OUTSIDE the app
    // directory: fail-closed -- only real directories, without symlinks in
    // the path.
    if (!stage.exists() || !stage.isDirectory() || Files.isSymbolicLink(stage.toPath())) return 0;
    File canonicalStage = stage.getCanonicalFile();
    File canonicalScope = scope.getCanonicalFile();
    // The stage directory must resolve to exactly the "stage" child of the resolved scope
    // directory.
    if (!canonicalStage.equals(new File(canonicalScope, "stage"))) return 0;
    File[] files = canonicalStage.listFiles();
    if (files == null) return 0;
    Set<String> active = activeStagingByScope.get(scopeId);
    int removed = 0;
    for (File file : files) {
      // Never follow symlinks, even to regular files: they are not our
      // artifacts. Same for non-canonical names (traversal attempt).
      if (!file.isFile() || Files.isSymbolicLink(file.toPath())
          || !file.getCanonicalFile().equals(file.getAbsoluteFile())) {
        continue;
      }
      String name = file.getName();
      String mediaId = null;
      if (name.endsWith(".part")) {
        mediaId = name.substring(0, name.length() - ".part".length());
      } else if (name.endsWith(".prev.tmp")) {
        mediaId = name.substring(0, name.length() - ".prev.tmp".length());
      }
      if (mediaId == null || !UUID_PATTERN.matcher(mediaId).matches()) continue;
      // Ids are lowercased so the lookup matches the registry, which holds validateMediaId output.
      String normalizedId = mediaId.toLowerCase(Locale.ROOT);
      if (active != null && active.contains(normalizedId)) continue;
      if (file.delete()) removed++;
    }
    return removed;
  }

  /** Committed encrypted file count/bytes + the staging files awaiting commit. */
  public static final class ScopeAudit {
    public final int committedCount;
    public final long committedBytes;
    public final int stagingPartCount;
    public final long stagingPartBytes;

    ScopeAudit(int committedCount, long committedBytes, int stagingPartCount, long stagingPartBytes) {
      this.committedCount = committedCount;
      this.committedBytes = committedBytes;
      this.stagingPartCount = stagingPartCount;
      this.stagingPartBytes = stagingPartBytes;
    }
  }

  /** Local scope-usage audit: committed encrypted file bytes and staging footprint. */
  public synchronized ScopeAudit auditScope(String scopeId) throws Exception {
    validateScopeId(scopeId);
    File scope = new File(rootDir, scopeId);
    long committedBytes = 0;
    int committedCount = 0;
    File committed = new File(scope, "committed");
    if (committed.isDirectory()) {
      File[] files = committed.listFiles();
      if (files != null) for (File file : files) {
        // ".prev.enc" also ends with ".enc", so previews are counted and summed here as well.
        if (file.isFile() && file.getName().endsWith(".enc")) {
          committedCount++;
          committedBytes += file.length();
        }
      }
    }
    int stagingPartCount = 0;
    long stagingPartBytes = 0;
    File stage = new File(scope, "stage");
    if (stage.isDirectory()) {
      File[] files = stage.listFiles();
      if (files != null) for (File file : files) {
        if (!file.isFile()) continue;
        String name = file.getName();
        String mediaId = null;
        if (name.endsWith(".part")) mediaId = name.substring(0, name.length() - ".part".length());
        else if (name.endsWith(".prev.tmp")) mediaId = name.substring(0, name.length() - ".prev.tmp".length());
        if (mediaId != null && UUID_PATTERN.matcher(mediaId).matches()) {
          stagingPartCount++;
          stagingPartBytes += file.length();
        }
      }
    }
    return new ScopeAudit(committedCount, committedBytes, stagingPartCount, stagingPartBytes);
  }

  public synchronized boolean purgeMedia(String scopeId, String mediaId) throws Exception {
    mediaId = validateMediaId(mediaId);
    // This also clears the active mark for the id.
    discardStaging(scopeId, mediaId);
    File committedDir = committedDir(scopeId);
    boolean blob = new File(committedDir, mediaId + ".enc").delete();
    boolean blobPreview = new File(committedDir, mediaId + ".prev.enc").delete();
    // Returns true if either the blob or the preview was deleted.
    return blob || blobPreview;
  }

  public synchronized List<String> listCommittedIds(String scopeId) throws Exception {
    // Listing creates the committed directory if it is absent.
    File dir = committedDir(scopeId);
    String[] names = dir.list();
    if (names == null) return Collections.emptyList();
    List<String> ids = new ArrayList<>();
    for (String name : names) {
      // Preview files are excluded. Ids are returned as stored, sorted lexicographically.
      if (!name.endsWith(".enc") || name.endsWith(".prev.enc")) continue;
      ids.add(name.substring(0, name.length() - ".enc".length()));
    }
    Collections.sort(ids);
    return ids;
  }
}
