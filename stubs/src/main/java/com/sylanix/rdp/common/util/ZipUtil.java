// Stand-in for the maker's platform class com.sylanix.rdp.common.util.ZipUtil, written from its callers in this tree:
// gzip of cached page text, and unpacking zip files (uploaded resources, downloaded bills).
package com.sylanix.rdp.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
	/** The UTF-8 text, gzipped. */
	public static byte[] compress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write((str == null ? "" : str).getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	/** The text of bytes made by compress. */
	public static String uncompress(byte[] data) throws IOException {
		if (data == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Unpacks the zip file into destDir (created when missing), overwriting files of the same name. */
	public static void unzipFile(String zipPath, String destDir) throws IOException {
		unzip(zipPath, destDir, false);
	}

	/**
	 * Unpacks the zip file into destDir; with ownFolder, into destDir/&lt;zip name without .zip&gt;
	 * (where the bill reader looks for the unpacked files). Entry names are read as UTF-8, or as GBK
	 * when they are not valid UTF-8; entries that would leave the target folder are refused.
	 */
	public static void unzip(String zipPath, String destDir, boolean ownFolder) throws IOException {
		File zip = new File(zipPath);
		File target = new File(destDir);
		if (ownFolder) {
			String name = zip.getName();
			int dot = name.lastIndexOf('.');
			target = new File(target, dot > 0 ? name.substring(0, dot) : name);
		}
		try {
			unzip(zip, target, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			unzip(zip, target, Charset.forName("GBK"));
		}
	}

	private static void unzip(File zip, File target, Charset charset) throws IOException {
		String root = target.getCanonicalPath() + File.separator;
		try (ZipFile zipFile = new ZipFile(zip, charset)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(target, entry.getName());
				if (!(file.getCanonicalPath() + File.separator).startsWith(root)) {
					throw new IOException("zip entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
