package com.calvodex.eum.url.httpclient;

import java.io.File;

/**
 * A file part of a multipart/form-data request: the part name and the file whose content is sent
 * (the file name of the part is the file's own name).
 */
public class MultipartNVPair {
	/**
	 * Either field may be null. PostMultipart skips parts whose file is null.
	 */
	private final String partName;
	private final File file;

	public MultipartNVPair(String partName, File file) {
		this.partName = partName;
		this.file = file;
	}

	public String getPartName() {
		return partName;
	}

	public File getFile() {
		return file;
	}
}
