/*
 * Stores poster image bytes on disk, one AtomicFile per participant segment, named by the
 * segment's hash. Each file holds a magic number, the write time, the length, a SHA-256 checksum
 * and the image. read returns an Entry only when every field checks out and deletes the file
 * otherwise; write replaces the file atomically and then prunes. One static lock serializes all
 * instances, and last-modified times give the recency order used for pruning.
 */
package com.altedex.app;

import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

final class AppPosterDiskCache {
    static final long DEFAULT_BYTES = 64L * 1024L * 1024L;
    static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;
    /**
     * 8-byte magic, 8-byte write time, 4-byte length and 32-byte SHA-256: 8 + 8 + 4 + 32 = 52.
     */
    private static final int HEADER_BYTES = 52;

    private static final long MAGIC = 5495605746929512497L;
    private static final Object LOCK = new Object();
    private final File directory;
    private final long limit;
    private final long maxAge;

    AppPosterDiskCache(File directory) { this(directory, DEFAULT_BYTES, MAX_AGE_MS); }
    AppPosterDiskCache(File directory, long limit, long maxAge) {
        this.directory = directory;
        // The limit never drops below 53 bytes, room for the header plus one image byte.
        this.limit = Math.max(HEADER_BYTES + 1L, limit);
        this.maxAge = maxAge;
    }

    File file(String participantSegment) {
        return new File(directory, AppPosterCacheKey.hash(participantSegment) + ".poster");
    }

    Entry read(String participantSegment, long now) {
        synchronized (LOCK) {
            File file = file(participantSegment);
            File backup = new File(file.getPath() + ".bak");
            // A lone .bak file still counts, because AtomicFile.openRead restores the backup.
            if (!file.isFile() && !backup.isFile()) return null;
            AtomicFile atomic = new AtomicFile(file);
            try (DataInputStream input = new DataInputStream(atomic.openRead())) {
                if (input.readLong() != MAGIC) throw new IllegalStateException("Image cache header");
                long writtenAt = input.readLong();
                int length = input.readInt();
                // Rejects lengths outside 1 byte to 5 MiB, entries older than maxAge, and entries
                // stamped more than 300000 ms (five minutes) after now.
                if (length <= 0 || length > MAX_IMAGE_BYTES
                        || now - writtenAt > maxAge || writtenAt > now + 300000L) {
                    throw new IllegalStateException("Image cache expired or invalid");
                }
                byte[] expected = new byte[32]; input.readFully(expected);
                byte[] bytes = new byte[length]; input.readFully(bytes);
                // Trailing bytes after the image also invalidate the file.
                if (input.read() != -1 || !MessageDigest.isEqual(expected, checksum(bytes))) {
                    throw new IllegalStateException("Image cache checksum");
                }
                // Touching the file on a hit moves it back in the oldest-first pruning order.
                file.setLastModified(now);
                return new Entry(bytes, writtenAt);
            } catch (Exception error) {
                delete(participantSegment);
                return null;
            }
        }
    }

    void write(String participantSegment, byte[] bytes, long now) {
        // Images over 5 MiB, or too large to fit the limit with their header, are not cached at
        // all.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES
                || bytes.length + HEADER_BYTES > limit) return;
        synchronized (LOCK) {
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            AtomicFile atomic = new AtomicFile(file(participantSegment));
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                DataOutputStream writer = new DataOutputStream(output);
                writer.writeLong(MAGIC); writer.writeLong(now);
                writer.writeInt(bytes.length); writer.write(checksum(bytes));
                writer.write(bytes); writer.flush();
                // output is cleared right after finishWrite so that a failure in setLastModified
                // or prune does not call failWrite on a committed file.
                atomic.finishWrite(output); output = null;
                file(participantSegment).setLastModified(now);
                prune();
            } catch (Exception error) {
                if (output != null) atomic.failWrite(output);
            }
        }
    }

    void delete(String participantSegment) {
        synchronized (LOCK) { new AtomicFile(file(participantSegment)).delete(); }
    }

    private void prune() {
        // This first pass deals with leftover AtomicFile files. A .bak whose poster cannot be
        // opened through AtomicFile is deleted along with the poster, and stray .new files are
        // removed.
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".poster.bak")) {
                // Strips the trailing ".bak" (4 characters) to get the poster file's path.
                File target = new File(file.getPath().substring(0, file.getPath().length() - 4));
                try {
                    AtomicFile atomicFile = new AtomicFile(target);
                    FileInputStream validated = atomicFile.openRead();
                    if (validated != null) {
                        validated.close();
                    }
                } catch (Exception discarded) {
                    new AtomicFile(target).delete();
                }
            } else if (name.endsWith(".poster.new")) {
                file.delete();
            }
        }
        files = directory.listFiles((dir, name) -> name.endsWith(".poster"));
        if (files == null) return;
        // Deletes the oldest-touched posters first until the total size is within limit and at
        // most 512 files remain. For example, 600 small files under the byte limit lose their 88
        // oldest. A failed delete leaves the totals unchanged, so the loop moves on to the next
        // file.
        Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
        long used = 0L;
        for (File file : files) used += file.length();
        int fileCount = files.length;
        for (File file : files) {
            if (used <= limit && fileCount <= 512) break;
            long length = file.length();
            if (file.delete()) {
                used -= length;
                fileCount--;
            }
        }
    }

    private static byte[] checksum(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static final class Entry {
        final byte[] bytes;
        final long writtenAt;
        Entry(byte[] bytes, long writtenAt) { this.bytes = bytes; this.writtenAt = writtenAt; }
    }
}
