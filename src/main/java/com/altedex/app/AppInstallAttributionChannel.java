package com.altedex.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Reads the per-download token that the download server writes into the base APK as one ID-value
 * pair of the APK Signing Block (v2+ signature verification skips pairs with unknown IDs, so the
 * APK stays validly signed), together with the SHA-256 of the installed base APK file.
 */
final class AppInstallAttributionChannel {
    /** ID of the download token pair; its value is the token in ASCII. */
    private static final int DOWNLOAD_TOKEN_ID = 0x64746b31;
    /** "APK Sig Block 42" read as two little-endian longs. */
    private static final long MAGIC_LO = 0x20676953204b5041L;
    private static final long MAGIC_HI = 0x3234206b636f6c42L;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** A token and the hash of the APK that carries it. */
    static final class Payload {
        final String downloadToken;
        final String baseApkSha256;

        Payload(String downloadToken, String baseApkSha256) {
            this.downloadToken = downloadToken;
            this.baseApkSha256 = baseApkSha256;
        }
    }

    static final class Result {
        /** Null when there is no readable base APK or it carries no valid token. */
        final Payload payload;

        Result(Payload payload) {
            this.payload = payload;
        }
    }

    private AppInstallAttributionChannel() {
    }

    /**
     * An I/O failure throws, so a transient error leaves the scan to a later start instead of
     * recording "no token".
     */
    static Result readInstalled(Context appContext) throws IOException {
        ApplicationInfo info = appContext == null ? null : appContext.getApplicationInfo();
        String path = info == null ? null : info.sourceDir;
        File apk = path == null || path.isEmpty() ? null : new File(path);
        if (apk == null || !apk.isFile()) return new Result(null);
        String token;
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            token = readToken(file);
        }
        return token == null ? new Result(null) : new Result(new Payload(token, sha256(apk)));
    }

    /** Null when the file is not a zip, has no signing block, or has no valid token pair. */
    private static String readToken(RandomAccessFile file) throws IOException {
        long length = file.length();
        long eocd = findEocd(file, length);
        if (eocd < 0L) return null;
        long centralDirectory = read(file, eocd + 16L, 4).getInt() & 0xffffffffL;
        if (centralDirectory < 32L || centralDirectory > eocd) return null;
        ByteBuffer footer = read(file, centralDirectory - 24L, 24);
        long blockSize = footer.getLong();
        if (footer.getLong() != MAGIC_LO || footer.getLong() != MAGIC_HI) return null;
        long blockStart = centralDirectory - blockSize - 8L;
        if (blockSize < 24L || blockStart < 0L) return null;
        if (read(file, blockStart, 8).getLong() != blockSize) return null;
        long position = blockStart + 8L;
        long end = centralDirectory - 24L;
        while (position + 12L <= end) {
            ByteBuffer header = read(file, position, 12);
            long pairLength = header.getLong();
            if (pairLength < 4L || pairLength > end - position - 8L) return null;
            if (header.getInt() == DOWNLOAD_TOKEN_ID) {
                if (pairLength - 4L > 256L) return null;
                ByteBuffer value = read(file, position + 12L, (int) (pairLength - 4L));
                String token = new String(value.array(), StandardCharsets.US_ASCII);
                return token.matches("[A-Za-z0-9_-]{32,256}") ? token : null;
            }
            position += 8L + pairLength;
        }
        return null;
    }

    private static long findEocd(RandomAccessFile file, long length) throws IOException {
        if (length < EOCD_SIZE) return -1L;
        int tailSize = (int) Math.min(length, EOCD_SIZE + 0xffffL);
        ByteBuffer tail = read(file, length - tailSize, tailSize);
        for (int index = tailSize - EOCD_SIZE; index >= 0; index -= 1) {
            if (
                    tail.getInt(index) == EOCD_SIGNATURE
                            && (tail.getShort(index + 20) & 0xffff) == tailSize - index - EOCD_SIZE
            ) {
                return length - tailSize + index;
            }
        }
        return -1L;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String sha256(File apk) throws IOException {
        try (InputStream input = new FileInputStream(apk)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
            byte[] bytes = digest.digest();
            char[] encoded = new char[bytes.length * 2];
            for (int index = 0; index < bytes.length; index += 1) {
                encoded[index * 2] = HEX[(bytes[index] & 0xff) >>> 4];
                encoded[index * 2 + 1] = HEX[bytes[index] & 0x0f];
            }
            return new String(encoded);
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable.", error);
        }
    }
}
