/*
 * Stand-in for the outside distributed file store client (com.adventnet.dfs), which no registry
 * serves: describes one stored file (or, from DFSClient.getBlockList(false), one block).
 */
package com.adventnet.dfs;

import java.io.File;
import java.util.Date;

public class FileInfo {

	private final String blockId;

	private final String path;

	private final String fileName;

	private final File file;

	/**
	 * @param blockId block the file lives in
	 * @param path    store path inside the block, '/'-separated ("" for a block entry)
	 * @param file    the local file or block folder holding it
	 */
	FileInfo(String blockId, String path, File file) {
		this.blockId = blockId;
		this.path = path;
		int slash = path.lastIndexOf('/');
		this.fileName = path.length() == 0 ? blockId : path.substring(slash + 1);
		this.file = file;
	}

	/** Location of the data on the local disk. */
	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public String getFileName() {
		return fileName;
	}

	public String getBlockId() {
		return blockId;
	}

	/** Store path of the file inside its block, e.g. "1234/screenshot.png". */
	public String getPath() {
		return path;
	}

	public String toString() {
		return "FileInfo[block=" + blockId + ", path=" + path + ", name=" + fileName
				+ (file.isDirectory() ? ", directory" : ", size=" + file.length())
				+ ", modified=" + new Date(file.lastModified()) + ", location=" + file.getAbsolutePath() + "]";
	}
}
