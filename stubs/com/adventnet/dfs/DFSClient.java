/*
 * Stand-in for the outside distributed file store client (com.adventnet.dfs), which no registry
 * serves: reads and writes one user's files in a local folder. Files are grouped in numbered
 * blocks, <user folder>/<block>/<path>; a new block is opened once the newest one holds
 * BLOCK_LIMIT bytes.
 */
package com.adventnet.dfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DFSClient {

	/** Bytes a block may hold before writes go to a new block. */
	static final long BLOCK_LIMIT = 64L * 1024 * 1024;

	/** Suffix of files still being written; they are not part of the store yet. */
	private static final String PART_SUFFIX = ".dfspart";

	/** Serialises block allocation among all clients of this JVM. */
	private static final Object BLOCK_LOCK = new Object();

	private final File userDir;

	private final String serviceName;

	private final String userName;

	private String blockId;

	DFSClient(File userDir, String serviceName, String userName) {
		this.userDir = userDir;
		this.serviceName = serviceName;
		this.userName = userName;
	}

	String getServiceName() {
		return serviceName;
	}

	String getUserName() {
		return userName;
	}

	/** Forgets the block of the previous user of this client. */
	void reset() {
		blockId = null;
	}

	/**
	 * Opens path for writing. An existing file of that path is replaced in its own block when
	 * overwrite is set, and refused otherwise; a new file goes to the newest block with room.
	 * getBlockId() then names the block written to.
	 */
	public OutputStream write(String path, boolean overwrite) throws DFSException {
		String p = normalise(path);
		synchronized (BLOCK_LOCK) {
			String block = findBlockOf(p);
			if (block != null && !overwrite) {
				throw new DFSException("File already exists in DFS: " + p + " (block " + block + ")");
			}
			if (block == null) {
				block = blockWithRoom();
			}
			return open(p, block, overwrite);
		}
	}

	/** Opens path for writing inside the given block (created when missing). */
	public OutputStream writeFileForBlock(String path, String block, boolean overwrite) throws DFSException {
		String p = normalise(path);
		String b = checkBlock(block);
		synchronized (BLOCK_LOCK) {
			return open(p, b, overwrite);
		}
	}

	/** Block of the last write through this client, null before any. */
	public String getBlockId() {
		return blockId;
	}

	/** Opens the stored file; with no block given the newest block holding the path is used. */
	public InputStream read(String path, String block) throws DFSException {
		String p = normalise(path);
		File f = new File(new File(userDir, blockHolding(p, block)), p);
		try {
			return new FileInputStream(f);
		} catch (IOException e) {
			throw new DFSException("Cannot read DFS file " + path + ": " + e.getMessage(), e);
		}
	}

	/** Deletes the stored file; returns false when it did not exist. */
	public boolean delete(String path, String block) throws DFSException {
		String p = normalise(path);
		String b = checkBlock(block);
		File blockDir = new File(userDir, b);
		File f = new File(blockDir, p);
		if (!f.isFile()) {
			return false;
		}
		if (!f.delete()) {
			throw new DFSException("Cannot delete DFS file " + p + " in block " + b);
		}
		// drop folders the file leaves empty, but keep the block itself
		File dir = f.getParentFile();
		while (dir != null && !dir.equals(blockDir)) {
			String[] left = dir.list();
			if (left == null || left.length > 0 || !dir.delete()) {
				break;
			}
			dir = dir.getParentFile();
		}
		return true;
	}

	/** Deletes the folder path with everything below it, in every block. */
	public boolean deleteDirectory(String path) throws DFSException {
		String p = normalise(path);
		boolean found = false;
		for (String block : blockIds()) {
			File dir = new File(new File(userDir, block), p);
			if (dir.exists()) {
				found = true;
				deleteTree(dir);
			}
		}
		return found;
	}

	/** Deletes all files of the user. */
	public boolean deleteUser() throws DFSException {
		if (!userDir.exists()) {
			return false;
		}
		deleteTree(userDir);
		return true;
	}

	/** FileInfo of every file at or below path, in all blocks (path "" or "/" lists everything). */
	public List list(String path) throws DFSException {
		String p = normaliseOrEmpty(path);
		List<FileInfo> result = new ArrayList<FileInfo>();
		for (String block : blockIds()) {
			File blockDir = new File(userDir, block);
			File start = p.length() == 0 ? blockDir : new File(blockDir, p);
			collect(block, p, start, result);
		}
		return result;
	}

	/**
	 * With listFiles false one FileInfo per block (its folder); with listFiles true a FileInfo
	 * for every file of every block.
	 */
	public List getBlockList(boolean listFiles) throws DFSException {
		List<FileInfo> result = new ArrayList<FileInfo>();
		for (String block : blockIds()) {
			File blockDir = new File(userDir, block);
			if (listFiles) {
				collect(block, "", blockDir, result);
			} else {
				result.add(new FileInfo(block, "", blockDir));
			}
		}
		return result;
	}

	/** Details of the stored file; DFSException when it does not exist. */
	public FileInfo getDetail(String path, String block) throws DFSException {
		String p = normalise(path);
		String b = blockHolding(p, block);
		return new FileInfo(b, p, new File(new File(userDir, b), p));
	}

	public boolean exists(String path, String block) throws DFSException {
		String p = normalise(path);
		if (block == null || block.trim().length() == 0) {
			return findBlockOf(p) != null;
		}
		return new File(new File(userDir, checkBlock(block)), p).isFile();
	}

	private OutputStream open(String path, String block, boolean overwrite) throws DFSException {
		final File target = new File(new File(userDir, block), path);
		if (target.isDirectory()) {
			throw new DFSException("DFS path is a folder: " + path);
		}
		if (target.exists() && !overwrite) {
			throw new DFSException("File already exists in DFS: " + path + " (block " + block + ")");
		}
		File parent = target.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new DFSException("Cannot create DFS folder " + parent);
		}
		final File part = new File(parent, target.getName() + "." + System.nanoTime() + PART_SUFFIX);
		FileOutputStream fileOut;
		try {
			fileOut = new FileOutputStream(part);
		} catch (IOException e) {
			throw new DFSException("Cannot write DFS file " + path + ": " + e.getMessage(), e);
		}
		blockId = block;
		// readers see the file only once it is complete: the data goes to a part file that
		// replaces the target on close
		return new FilterOutputStream(fileOut) {
			private boolean closed;

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				if (closed) {
					return;
				}
				closed = true;
				try {
					super.close();
					Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					if (part.exists()) {
						part.delete();
					}
				}
			}
		};
	}

	/** The block holding path: the given one, or with none given the newest that has it. */
	private String blockHolding(String path, String block) throws DFSException {
		String b = block == null || block.trim().length() == 0 ? findBlockOf(path) : checkBlock(block);
		if (b == null || !new File(new File(userDir, b), path).isFile()) {
			throw new DFSException("File not found in DFS: " + path + (block == null ? "" : " (block " + block + ")"));
		}
		return b;
	}

	/** Newest block holding path as a file, or null. */
	private String findBlockOf(String path) {
		List<String> blocks = blockIds();
		for (int i = blocks.size() - 1; i >= 0; i--) {
			if (new File(new File(userDir, blocks.get(i)), path).isFile()) {
				return blocks.get(i);
			}
		}
		return null;
	}

	/** The newest block while it is below BLOCK_LIMIT, otherwise a new one. */
	private String blockWithRoom() throws DFSException {
		List<String> blocks = blockIds();
		long next = 1;
		if (!blocks.isEmpty()) {
			String last = blocks.get(blocks.size() - 1);
			if (size(new File(userDir, last)) < BLOCK_LIMIT) {
				return last;
			}
			next = numeric(last) + 1;
		}
		String block = String.valueOf(next);
		File dir = new File(userDir, block);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new DFSException("Cannot create DFS block " + dir);
		}
		return block;
	}

	/** Block ids of the user, oldest first (numeric ids in number order). */
	private List<String> blockIds() {
		List<String> blocks = new ArrayList<String>();
		File[] dirs = userDir.listFiles();
		if (dirs != null) {
			for (File d : dirs) {
				if (d.isDirectory()) {
					blocks.add(d.getName());
				}
			}
		}
		Collections.sort(blocks, new Comparator<String>() {
			public int compare(String a, String b) {
				long na = numeric(a);
				long nb = numeric(b);
				if (na != nb) {
					return na < nb ? -1 : 1;
				}
				return a.compareTo(b);
			}
		});
		return blocks;
	}

	private static long numeric(String block) {
		try {
			return Long.parseLong(block);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static long size(File f) {
		if (f.isFile()) {
			return f.length();
		}
		long total = 0;
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				total += size(c);
			}
		}
		return total;
	}

	private static void collect(String block, String path, File f, List<FileInfo> result) {
		if (f.isFile()) {
			if (!f.getName().endsWith(PART_SUFFIX)) {
				result.add(new FileInfo(block, path, f));
			}
			return;
		}
		File[] children = f.listFiles();
		if (children == null) {
			return;
		}
		List<File> sorted = new ArrayList<File>();
		Collections.addAll(sorted, children);
		Collections.sort(sorted);
		for (File c : sorted) {
			collect(block, path.length() == 0 ? c.getName() : path + "/" + c.getName(), c, result);
		}
	}

	private static void deleteTree(File f) throws DFSException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		if (f.exists() && !f.delete()) {
			throw new DFSException("Cannot delete " + f);
		}
	}

	private static String checkBlock(String block) throws DFSException {
		String b = block == null ? "" : block.trim();
		if (b.length() == 0 || b.equals(".") || b.equals("..") || b.indexOf('/') >= 0 || b.indexOf('\\') >= 0) {
			throw new DFSException("Invalid DFS block id: " + block);
		}
		return b;
	}

	/** path as '/'-separated segments; DFSException when empty or leaving the store. */
	private static String normalise(String path) throws DFSException {
		String p = normaliseOrEmpty(path);
		if (p.length() == 0) {
			throw new DFSException("Empty DFS path");
		}
		return p;
	}

	private static String normaliseOrEmpty(String path) throws DFSException {
		if (path == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String seg : path.replace('\\', '/').split("/")) {
			if (seg.length() == 0 || seg.equals(".")) {
				continue;
			}
			if (seg.equals("..")) {
				throw new DFSException("DFS path may not leave the store: " + path);
			}
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(seg);
		}
		return sb.toString();
	}
}
