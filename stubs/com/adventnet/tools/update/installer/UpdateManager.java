/*
 * Stand-in for the outside patch (PPM) installer library, which no registry serves: installs a
 * PPM, a zip archive, by unpacking it over the home folder. Arguments: -ppmPath <file> names the
 * PPM, -h <folder> the home folder (default UpdateManagerUtil.getHomeDirectory()); other options
 * of the original command line (-u, -c, -option) are accepted and ignored.
 */
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.UpdateManagerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateManager {

	private static final Logger LOG = Logger.getLogger("AGENT");

	private String ppmPath;

	private String home;

	public UpdateManager(String[] args) {
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length - 1; i++) {
			if ("-ppmPath".equals(args[i])) {
				ppmPath = args[++i];
			} else if ("-h".equals(args[i])) {
				home = args[++i];
			}
		}
	}

	/** Installs the PPM; the outcome is UpdateManagerUtil.getExitStatus(), 0 success, 1 failure. */
	public void init() {
		String homeDir = home != null ? home : UpdateManagerUtil.getHomeDirectory();
		try {
			if (ppmPath == null) {
				throw new IOException("no -ppmPath given");
			}
			File ppm = new File(ppmPath);
			if (!ppm.isFile()) {
				throw new IOException("PPM file not found: " + ppm.getAbsolutePath());
			}
			int count = unpack(ppm, new File(homeDir));
			LOG.info("[ UpdateManager ] installed " + ppm.getName() + ": " + count + " files into "
					+ new File(homeDir).getAbsolutePath());
			UpdateManagerUtil.setExitStatus(0);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "[ UpdateManager ] installing " + ppmPath + " failed", e);
			UpdateManagerUtil.setExitStatus(1);
		}
	}

	private static int unpack(File ppm, File homeDir) throws IOException {
		File base = homeDir.getCanonicalFile();
		int count = 0;
		ZipFile zip = new ZipFile(ppm);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] buf = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(base, entry.getName()).getCanonicalFile();
				if (!out.getPath().startsWith(base.getPath() + File.separator) && !out.equals(base)) {
					throw new IOException("PPM entry outside the home folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!out.isDirectory() && !out.mkdirs()) {
						throw new IOException("Cannot create " + out);
					}
					continue;
				}
				File parent = out.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Cannot create " + parent);
				}
				InputStream in = zip.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					while ((n = in.read(buf)) != -1) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
					in.close();
				}
				if (entry.getTime() > 0) {
					out.setLastModified(entry.getTime());
				}
				count++;
			}
		} finally {
			zip.close();
		}
		return count;
	}
}
