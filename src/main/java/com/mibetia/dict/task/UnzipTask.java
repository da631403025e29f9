package com.mibetia.dict.task;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip into the directory that holds it, keeping the entries' paths: the dictionary
 * zip's "data/l1" lands beside the zip in "data/l1".
 */
public class UnzipTask extends BackgroundTask {

	private String zipPath;

	public void setZipPath(String zipPath) {
		this.zipPath = zipPath;
	}

	@Override
	protected void run() throws IOException {
		// Entry paths are taken relative to the zip's own directory.
		File dir = new File(zipPath).getParentFile();
		ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				file.getParentFile().mkdirs();
				// An existing file at the entry's path is overwritten.
				OutputStream out = new FileOutputStream(file);
				try {
					int read;
					// zip.read returns -1 at the end of the current entry, so each file gets only
					// its own entry's bytes.
					while ((read = zip.read(buffer)) != -1)
						out.write(buffer, 0, read);
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
