/*
 * Opens a firmware release zip, picks out its METJ image and change log by file extension, and
 * hands each one out as a new stream from the open zip. The zip stays open until close, so the
 * streams must be read before then.
 */
package com.braretec.lib.METJFlash;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A firmware release: a zip archive holding a METJ firmware image (*.metj) and its change log (*.txt).
 */
public class ReleaseArchive implements Closeable {
	private final ZipFile zip;
	private ZipEntry metj;
	private ZipEntry changeLog;

	public ReleaseArchive(File file) throws IOException {
		zip = new ZipFile(file);
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// Extensions are matched ignoring case, so DEMO.METJ counts. When several entries
			// match, the last one listed is kept.
			String name = entry.getName().toLowerCase();
			if (name.endsWith(".metj"))
				metj = entry;
			else if (name.endsWith(".txt"))
				changeLog = entry;
		}
		if (metj == null || changeLog == null) {
			// The zip is closed here because the caller never gets an object it could close.
			zip.close();
			throw new ZipException("The release archive holds no " + (metj == null ? "METJ firmware image (*.metj)." : "change log (*.txt)."));
		}
	}

	public InputStream getMetj() throws IOException {
		return zip.getInputStream(metj);
	}

	public InputStream getChangeLog() throws IOException {
		return zip.getInputStream(changeLog);
	}

	@Override
	public void close() throws IOException {
		zip.close();
	}
}
