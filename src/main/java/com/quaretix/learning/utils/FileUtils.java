/*
 * Gets a file's suffix from a URL and unpacks a zip into a folder beside it. The result of unZip
 * arrives through UnZipCallBack, not as a return value. unZip walks every entry: it creates the
 * folders and copies each file's bytes through an 8192-byte buffer. It calls success with the
 * folder's absolute path only after all entries are written and the zip is closed. It calls
 * failed, after logging, on any IOException, including one from opening the zip.
 */
package com.quaretix.learning.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

	public interface UnZipCallBack {
		void success(String outDir);

		void failed();
	}

	/**
	 * The file name's suffix with its dot ("http://h/a/b.zip?x=1" gives ".zip"), or "" when it has none.
	 */
	public static String getFileSuffix(String url) {
		String name = url;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	/**
	 * Unpacks the zip beside itself, into a folder named like it without ".zip", and reports that
	 * folder.
	 */
	public static void unZip(String zipPath, UnZipCallBack callBack) {
		// Example: /sd/a_101.zip unpacks into /sd/a_101, while /sd/a.rar unpacks into
		// /sd/a.rar_files.
		File outDir = new File(zipPath.endsWith(".zip") ? zipPath.substring(0, zipPath.length() - 4) : zipPath + "_files");
		try {
			ZipFile zip = new ZipFile(zipPath);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File out = new File(outDir, entry.getName());
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					// A zip may hold a file entry with no entry for its folder, so the parent is
					// created before the file is opened.
					out.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream os = new FileOutputStream(out);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
					os.close();
					in.close();
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			LogUtil.e("FileUtils", e.toString());
			callBack.failed();
			return;
		}
		callBack.success(outDir.getAbsolutePath());
	}
}
