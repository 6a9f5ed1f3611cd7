/*
 * Stores byte ranges of media content on disk, one directory per owner-and-key pair. Each
 * directory holds a checksummed "meta" file and fixed-size block files, and every block file
 * carries a presence bitmap marking which of its bytes are filled. Every entry point first goes
 * through initialize(), which scans the root once; lookups then go through entry(), which drops
 * stale entries before returning or creating one. Writes merge into a block and commit it through
 * atomic(), which enforces the budget and free-space reserve and renames a synced temporary file
 * into place. The entries map, diskBytes and blockCount are shared state, kept in step by
 * atomic(), readBlock() and remove().
 */
package com.altedex.app;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.TreeSet;

final class AppPlayedMediaDiskCache {
	/**
	 * Entries expire this long after creation, not after last access; current() measures age from
	 * created.
	 */
	static final long RETENTION_MS = 604_800_000L;
	static final int BLOCK_BYTES = 65_536;
	/**
	 * One bit per data byte: 8,192 bytes give 65,536 bits, matching BLOCK_BYTES.
	 */
	static final int MAP_BYTES = 8_192;
	/**
	 * Free space that must remain on the filesystem beyond each file written; atomic() checks it.
	 */
	static final long FREE_RESERVE_BYTES = 8L * 1_048_576L;
	static final long MAX_BYTES = Long.MAX_VALUE;
	static final int MAX_ENTRIES = 1_024;
	static final int MAX_BLOCKS = 1_048_576;
	interface Clock { long now(); }
	interface Space { long available(File root); }
	/**
	 * Magic (4 bytes), block index (8), set-bit count (4) and the 64-byte key, making 80.
	 */
	static final int BLOCK_HEADER_BYTES = 80;
	// Header, presence bitmap, data and the trailing 32-byte checksum.
	static final int BLOCK_FILE_BYTES = BLOCK_HEADER_BYTES + MAP_BYTES + BLOCK_BYTES + 32;
	private static final int META_MAGIC = 0x4C443731;
	private static final int BLOCK_MAGIC = 0x4C444231;
	/**
	 * Magic (4), owner (64), key (64), three longs (24) and checksum (32), making 188.
	 */
	static final int META_BYTES = 188;
	private final File root;
	private final Clock clock;
	private final long budget;
	private final Space space;
	/**
	 * Keyed by "owner-key", which is also the entry's directory name.
	 */
	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
	/**
	 * Running totals over all entries, adjusted wherever a file is committed, deleted or an entry
	 * is removed.
	 */
	private long diskBytes;
	private int blockCount;
	private long successfulBlockCommits;
	private long successfulBlockCommitBytes;
	/**
	 * Cleared in atomic() when a temporary file cannot be deleted, so the next call rescans the
	 * root.
	 */
	private boolean initialized;

	AppPlayedMediaDiskCache(File root, Clock clock) {
		this(root, clock, Long.MAX_VALUE, dir -> dir.getUsableSpace());
	}

	AppPlayedMediaDiskCache(File root, Clock clock, long budget, Space space) {
		// A negative budget becomes 0.
		this.root = root; this.clock = clock; this.budget = Math.min(Long.MAX_VALUE, Math.max(0, budget)); this.space = space;
	}

	/**
	 * Returns the number of contiguous cached bytes starting at position within one block, or 0.
	 * Example: position 70,000 gives block 1 and inBlock 4,464. If bits 4,464 to 4,999 are set and
	 * length is 1,000, count is first 1,000, then nextClearBit gives 5,000 - 4,464 = 536.
	 */
	synchronized int read(AppMediaContentIdentity id, long position, byte[] output, int offset, int length) throws IOException {
		if (length == 0) return 0;
		Entry entry = entry(id, false);
		if (entry == null || position < 0 || position >= entry.total) return 0;
		long block = position / BLOCK_BYTES; int inBlock = (int) (position % BLOCK_BYTES);
		byte[] blockData = readBlock(entry, block); if (blockData == null) return 0;
		BitSet bits = BitSet.valueOf(Arrays.copyOfRange(blockData, BLOCK_HEADER_BYTES, BLOCK_HEADER_BYTES + MAP_BYTES));
		if (!bits.get(inBlock)) return 0;
		int count = (int) Math.min(Math.min(length, BLOCK_BYTES - inBlock), entry.total - position);
		count = Math.min(count, bits.nextClearBit(inBlock) - inBlock);
		// Expiry is checked again after the block read; an expired entry is removed instead of
		// served.
		if (!current(entry)) { remove(entry); return 0; }
		System.arraycopy(blockData, BLOCK_HEADER_BYTES + MAP_BYTES + inBlock, output, offset, count);
		// If refreshing the access time fails, the entry is removed and 0 is returned even though
		// output was already filled.
		return touch(entry) && current(entry) ? count : 0;
	}

	/**
	 * Returns the first cached byte position in [position, min(windowEnd, total)), or windowEnd if
	 * there is none.
	 */
	synchronized long nextCachedPosition(AppMediaContentIdentity id, long position, long windowEnd) throws IOException {
		Entry entry = entry(id, false);
		if (entry == null || position < 0 || position >= windowEnd || position >= entry.total) return windowEnd;
		long limit = Math.min(windowEnd, entry.total);
		File[] names = entry.dir.listFiles(); if (names == null) throw new IOException("Cache entry unreadable.");
		// The TreeSet orders block indexes so that blocks are searched from lowest to highest.
		TreeSet<Long> indexes = new TreeSet<>();
		for (File name : names) {
			String fileName = name.getName();
			if (!fileName.matches("[0-9]{1,12}\\.blk")) continue;
			long block = Long.parseLong(fileName.substring(0, fileName.length() - 4));
			if (block >= position / BLOCK_BYTES && block <= (limit - 1) / BLOCK_BYTES) indexes.add(block);
			if (indexes.size() > MAX_BLOCKS) throw new IOException("Cache block inventory exceeds budget.");
		}
		for (long block : indexes) {
			byte[] data = readBlock(entry, block); if (data == null) continue;
			BitSet bits = BitSet.valueOf(Arrays.copyOfRange(data, BLOCK_HEADER_BYTES, BLOCK_HEADER_BYTES + MAP_BYTES));
			long blockStart = block * BLOCK_BYTES;
			// Only the first block searched starts at an offset. Example: position 70,000 starts
			// block 1 at 4,464, while block 2 gives max(0, 70,000 - 131,072) = 0.
			int local = bits.nextSetBit((int) Math.max(0, position - blockStart));
			if (local >= 0 && blockStart + local < limit) {
				if (!current(entry)) { remove(entry); return windowEnd; }
				return blockStart + local;
			}
		}
		if (!current(entry)) remove(entry); return windowEnd;
	}

	synchronized void write(AppMediaContentIdentity id, long position, byte[] source, int offset, int length) throws IOException {
		// Writes that fall outside id.totalBytes are ignored without error.
		if (length <= 0 || position < 0 || position >= id.totalBytes || length > id.totalBytes - position) return;
		Entry entry = entry(id, true); if (entry == null) return;
		// Splits the range at block boundaries. Example: position 65,000 with length 1,000 puts
		// 536 bytes into block 0 at 65,000 and 464 bytes into block 1 at offset 0.
		for (int copied = 0; copied < length;) {
			if (!current(entry)) { remove(entry); return; }
			long absolute = position + copied; long block = absolute / BLOCK_BYTES;
			int inBlock = (int) (absolute % BLOCK_BYTES), count = Math.min(length - copied, BLOCK_BYTES - inBlock);
			// A missing or corrupt block (readBlock deletes it) starts again from a zeroed buffer.
			byte[] data = readBlock(entry, block); if (data == null) data = new byte[BLOCK_FILE_BYTES];
			BitSet bits = BitSet.valueOf(Arrays.copyOfRange(data, BLOCK_HEADER_BYTES, BLOCK_HEADER_BYTES + MAP_BYTES));
			System.arraycopy(source, offset + copied, data, BLOCK_HEADER_BYTES + MAP_BYTES + inBlock, count);
			bits.set(inBlock, inBlock + count);
			ByteBuffer.wrap(data).putInt(BLOCK_MAGIC).putLong(block)
				.putInt(bits.cardinality()).put(entry.key.getBytes(StandardCharsets.US_ASCII));
			// toByteArray omits trailing zero bytes, so the bitmap region is cleared first to
			// leave only the new map.
			Arrays.fill(data, BLOCK_HEADER_BYTES, BLOCK_HEADER_BYTES + MAP_BYTES, (byte) 0);
			byte[] map = bits.toByteArray(); System.arraycopy(map, 0, data, BLOCK_HEADER_BYTES, map.length);
			// Must follow every header, bitmap and data change, because it hashes everything
			// before the last 32 bytes.
			checksum(data);
			File name = new File(entry.dir, block + ".blk"); boolean existed = name.exists();
			// When a new file would exceed MAX_BLOCKS and no other entry can be evicted, the write
			// stops silently; blocks already committed in this call stay.
			if (!existed && blockCount >= MAX_BLOCKS && !evictOne(entry)) return;
			// Byte totals are updated inside atomic(); only the file counts are updated here, and
			// only for new files.
			atomic(entry, name, data); if (!existed) { entry.blocks++; blockCount++; }
			copied += count;
		}
		touch(entry);
	}

	synchronized void cleanup() throws IOException {
		// Drops expired entries and entries whose on-disk metadata differs, then evicts until
		// within the limits, stopping if an eviction fails.
		initialize(); for (Entry entry : new ArrayList<>(entries.values())) if (!current(entry) || !metadataValid(entry)) remove(entry);
		while (diskBytes > budget || entries.size() > MAX_ENTRIES || blockCount > MAX_BLOCKS) if (!evictOne(null)) break;
	}
	synchronized void retainOwner(String ownerHash) throws IOException {
		// remove() failures are ignored, so an entry that cannot be erased stays.
		initialize(); for (Entry entry : new ArrayList<>(entries.values())) if (!entry.owner.equals(ownerHash)) remove(entry);
	}
	synchronized void discard(AppMediaContentIdentity id) throws IOException {
		initialize(); Entry entry = entries.get(id.ownerHash + "-" + id.key); if (entry != null) remove(entry);
	}
	synchronized long storedBytes() throws IOException { initialize(); return diskBytes; }
	synchronized long[] blockWriteCounters() { return new long[] { successfulBlockCommits, successfulBlockCommitBytes }; }
	synchronized long createdAt(AppMediaContentIdentity id) throws IOException {
		// Returns -1 when no valid entry exists; the lookup may also remove a stale one.
		Entry entry = entry(id, false); return entry == null ? -1 : entry.created;
	}

	private Entry entry(AppMediaContentIdentity id, boolean create) throws IOException {
		initialize(); if (id == null) return null; String name = id.ownerHash + "-" + id.key; Entry entry = entries.get(name);
		// Re-reads meta from disk on every lookup. An entry is dropped if it is expired, its disk
		// copy differs, or the requested total size changed.
		if (entry != null && (!current(entry) || !metadataValid(entry) || entry.total != id.totalBytes)) { remove(entry); entry = null; }
		if (entry != null || !create) return entry;
		// Bounds now so that created + RETENTION_MS cannot overflow, matching the test in
		// current().
		long now = clock.now(); if (now <= 0 || now > Long.MAX_VALUE - RETENTION_MS) return null;
		while (entries.size() >= MAX_ENTRIES) if (!evictOne(null)) return null;
		entry = new Entry(); entry.owner = id.ownerHash; entry.key = id.key; entry.last = entry.created = now; entry.total = id.totalBytes;
		// mkdir fails if the directory already exists, for example after remove() could not erase
		// it.
		entry.dir = new File(root, name); if (!entry.dir.mkdir()) throw new IOException("Cache entry unavailable.");
		// A failed metadata write erases the new directory, so no entry exists without its meta
		// file.
		try { atomic(entry, new File(entry.dir, "meta"), metadata(entry)); } catch (IOException | RuntimeException exception) {
			erase(entry.dir); throw exception;
		}
		entries.put(name, entry); return entry;
	}

	/**
	 * Expired if the clock ran backwards past last. Example: created 1,000 and now 604,801,000
	 * give an age of exactly RETENTION_MS, which is not below it.
	 */
	private boolean current(Entry entry) {
		long now = clock.now();
		return entry.created > 0 && entry.created <= Long.MAX_VALUE - RETENTION_MS
			&& entry.last >= entry.created && now >= entry.last && now - entry.created < RETENTION_MS;
	}
	private boolean touch(Entry entry) {
		// Skips the metadata rewrite when the timestamp is unchanged.
		long now = clock.now(); if (now == entry.last) return true;
		if (!current(entry)) { remove(entry); return false; }
		entry.last = now; try { atomic(entry, new File(entry.dir, "meta"), metadata(entry)); return true; }
		catch (IOException | RuntimeException e) { remove(entry); return false; }
	}
	private byte[] metadata(Entry entry) {
		byte[] data = new byte[META_BYTES]; ByteBuffer.wrap(data).putInt(META_MAGIC)
			.put(entry.owner.getBytes(StandardCharsets.US_ASCII)).put(entry.key.getBytes(StandardCharsets.US_ASCII))
			.putLong(entry.created).putLong(entry.last).putLong(entry.total);
		checksum(data); return data;
	}
	/**
	 * Checks the checksum and magic, then requires the directory name to equal owner-key as 64
	 * lowercase hex digits each side, a total from 1 to 9,007,199,254,740,991, and an unexpired
	 * entry.
	 */
	private Entry decode(File dir) throws IOException {
		byte[] data = readExact(new File(dir, "meta"), META_BYTES);
		if (!checksumValid(data)) throw new IOException("Cache metadata checksum.");
		ByteBuffer buffer = ByteBuffer.wrap(data); if (buffer.getInt() != META_MAGIC) throw new IOException("Cache metadata version.");
		Entry entry = new Entry(); entry.dir = dir; byte[] three = new byte[64];
		buffer.get(three); entry.owner = new String(three, StandardCharsets.US_ASCII); buffer.get(three); entry.key = new String(three, StandardCharsets.US_ASCII);
		entry.created = buffer.getLong(); entry.last = buffer.getLong(); entry.total = buffer.getLong();
		if (!dir.getName().equals(entry.owner + "-" + entry.key) || !dir.getName().matches("[a-f0-9]{64}-[a-f0-9]{64}")
			|| entry.total <= 0 || entry.total > 9_007_199_254_740_991L || !current(entry))
			throw new IOException("Cache metadata invalid.");
		return entry;
	}
	private boolean metadataValid(Entry entry) { try { Entry disk = decode(entry.dir); return disk.created == entry.created && disk.last == entry.last && disk.total == entry.total; } catch (IOException | RuntimeException e) { return false; } }
	/**
	 * Returns the whole block file, or null. Any failed check deletes the file. Set bits may not
	 * pass the content's end: with total 100,000, block 1 holds 34,464 bytes, so map.length() must
	 * be at most 34,464.
	 */
	private byte[] readBlock(Entry entry, long block) {
		File name = new File(entry.dir, block + ".blk"); if (!name.exists()) return null;
		try {
			byte[] data = readExact(name, BLOCK_FILE_BYTES); ByteBuffer header = ByteBuffer.wrap(data);
			if (header.getInt() != BLOCK_MAGIC || header.getLong() != block) throw new IOException("Cache block header.");
			int bits = header.getInt(); byte[] owner = new byte[64]; header.get(owner);
			BitSet map = BitSet.valueOf(Arrays.copyOfRange(data, BLOCK_HEADER_BYTES, BLOCK_HEADER_BYTES + MAP_BYTES));
			if (!entry.key.equals(new String(owner, StandardCharsets.US_ASCII)) || !checksumValid(data) || bits <= 0 || bits != map.cardinality()
				|| block < 0 || block > (entry.total - 1) / BLOCK_BYTES || map.length() > Math.min(BLOCK_BYTES, entry.total - block * BLOCK_BYTES)) throw new IOException("Cache block integrity.");
			return data;
		} catch (IOException | RuntimeException corrupt) {
			// Counters drop only if the delete succeeded.
			if (name.delete()) { entry.bytes -= BLOCK_FILE_BYTES; diskBytes -= BLOCK_FILE_BYTES; entry.blocks--; blockCount--; }
			return null;
		}
	}
	private void initialize() throws IOException {
		// Runs once. Any failure to erase a bad child throws before initialized is set, so the
		// next call repeats the scan.
		if (initialized) return; if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cache root unavailable.");
		// plain() requires the canonical and absolute paths to match, rejecting symlinked or
		// ".."-containing paths.
		if (!root.getCanonicalFile().equals(root.getAbsoluteFile())) throw new IOException("Cache root alias.");
		File[] children = root.listFiles(); if (children == null) throw new IOException("Cache root unreadable.");
		// Totals are rebuilt from scratch because a rescan can follow an earlier one.
		entries.clear(); diskBytes = 0; blockCount = 0;
		for (File child : children) {
			if (!plain(child) || !child.isDirectory() || !child.getName().matches("[a-f0-9]{64}-[a-f0-9]{64}")) {
				if (!erase(child)) throw new IOException("Cache orphan cleanup."); continue;
			}
			try {
				Entry entry = decode(child); File[] files = child.listFiles(); if (files == null) throw new IOException("Cache entry unreadable.");
				for (File fileName : files) {
					if (plain(fileName) && fileName.isFile() && (fileName.getName().equals("meta") || fileName.getName().matches("[0-9]{1,12}\\.blk"))) {
						// Block files of the wrong length are deleted; meta length was already
						// enforced by decode().
						if (!fileName.getName().equals("meta") && fileName.length() != BLOCK_FILE_BYTES) {
							if (!fileName.delete()) throw new IOException("Cache corrupt cleanup.");
						} else { entry.bytes += fileName.length(); if (!fileName.getName().equals("meta")) entry.blocks++; }
					} else if (!erase(fileName)) throw new IOException("Cache orphan cleanup.");
				}
				entries.put(child.getName(), entry);
				diskBytes += entry.bytes; blockCount += entry.blocks;
			} catch (IOException | RuntimeException corrupt) {
				if (!erase(child)) throw new IOException("Cache cleanup unavailable.");
			}
		}
		initialized = true;
		while (diskBytes > budget || entries.size() > MAX_ENTRIES || blockCount > MAX_BLOCKS) if (!evictOne(null)) break;
	}
	/**
	 * Prefers expired entries, then the least recently touched, skipping preserve; returns false
	 * if nothing can be erased.
	 */
	private boolean evictOne(Entry preserve) {
		Entry victim = null;
		for (Entry entry : entries.values()) if (entry != preserve && (victim == null
			|| (!current(entry) && current(victim)) || (current(entry) == current(victim) && entry.last < victim.last))) victim = entry;
		return victim != null && remove(victim);
	}
	private boolean remove(Entry entry) {
		// If the directory cannot be erased, the entry stays mapped and the counters are
		// unchanged.
		if (!erase(entry.dir)) return false; entries.remove(entry.owner + "-" + entry.key);
		diskBytes -= entry.bytes; blockCount -= entry.blocks; return true;
	}
	/**
	 * Order matters: quota eviction, free-space check, synced temporary write, residency check,
	 * then rename. Counters change by the size difference, so a new block adds 73,840 bytes and a
	 * rewrite adds 0.
	 */
	private void atomic(Entry entry, File destination, byte[] data) throws IOException {
		while (diskBytes + data.length > budget) if (!evictOne(entry)) throw new IOException("Cache quota.");
		if (space.available(root) < data.length + FREE_RESERVE_BYTES) throw new IOException("Cache disk reserve.");
		File temporary = new File(destination.getPath() + ".tmp"); long oldLength = destination.length();
		try {
			if (!plain(entry.dir) || !plain(destination) || !plain(temporary)) throw new IOException("Cache path alias.");
			try (FileOutputStream stream = new FileOutputStream(temporary)) { stream.write(data); stream.getFD().sync(); }
			if (!current(entry)) throw new IOException("Cache residency expired.");
			replaceAtomically(temporary, destination);
			long delta = data.length - oldLength; entry.bytes += delta; diskBytes += delta;
			if (destination.getName().endsWith(".blk")) { successfulBlockCommits++; successfulBlockCommitBytes += data.length; }
		} finally { if (temporary.exists() && !temporary.delete()) initialized = false; }
	}
	private static byte[] readExact(File file, int length) throws IOException {
		if (!plain(file) || !file.isFile() || file.length() != length) throw new IOException("Cache file length.");
		byte[] data = new byte[length];
		try (FileInputStream stream = new FileInputStream(file)) {
			int read = 0, count; while (read < length && (count = stream.read(data, read, length - read)) > 0) read += count;
			// Rejects a file that grew after the length check.
			if (read != length || stream.read() != -1) throw new IOException("Cache file truncated.");
			return data;
		}
	}
	private static void replaceAtomically(File source, File destination) throws IOException {
		// Files.move requires API 26; before that, Os.rename replaces the destination in one step.
		if (Build.VERSION.SDK_INT >= 26) Api26.replace(source, destination);
		else try { Os.rename(source.getPath(), destination.getPath()); }
		catch (ErrnoException e) { throw new IOException("Cache commit failed.", e); }
	}
	private static final class Api26 {
		static void replace(File source, File destination) throws IOException {
			Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}
	}
	private static boolean plain(File file) throws IOException { return file.getCanonicalFile().equals(file.getAbsoluteFile()); }
	/**
	 * The last 32 bytes hold the digest of all preceding bytes.
	 */
	private static void checksum(byte[] data) { System.arraycopy(AppMediaContentIdentity.digest(Arrays.copyOf(data, data.length - 32)), 0, data, data.length - 32, 32); }
	private static boolean checksumValid(byte[] data) { return MessageDigest.isEqual(AppMediaContentIdentity.digest(Arrays.copyOf(data, data.length - 32)), Arrays.copyOfRange(data, data.length - 32, data.length)); }
	private static boolean erase(File value) {
		// Deletes only direct children, not nested directories. A path that is not plain has no
		// children listed, and only the path itself is deleted; an absent path counts as success.
		try { if (plain(value) && value.isDirectory()) { File[] children = value.listFiles(); if (children == null) return false; for (File child : children) if (!child.delete()) return false; }
			return !value.exists() || value.delete(); }
		catch (IOException | RuntimeException cleanupFailure) { return false; }
	}
	/**
	 * bytes counts disk use including meta; blocks counts only block files.
	 */
	private static final class Entry { File dir; String owner, key; long last, created, total, bytes; int blocks; }
}
