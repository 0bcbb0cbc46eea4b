/*
 * Reads and writes whole files as UTF-8 text. Both reads go through readStream, and every stream
 * is closed through IoUtils.close in a finally block. Only readFromAssets swallows IOException;
 * the others pass it to the caller.
 */
package com.iflytek.pushclient.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * Returns null when the asset cannot be read.
	 */
	public static String readFromAssets(Context context, String fileName) {
		// Declared outside the try so the finally block can close it; it stays null if open fails.
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			return readStream(in);
		} catch (IOException e) {
			PushLog.warnWithThrowable("FileUtils", "readFromAssets | " + fileName, e);
			return null;
		} finally {
			IoUtils.close(in);
		}
	}

	public static String readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readStream(in);
		} finally {
			IoUtils.close(in);
		}
	}

	/**
	 * Creates the folder and an empty file when missing; true when the file exists afterwards.
	 */
	public static boolean createFile(String dir, String fileName) throws IOException {
		File folder = new File(dir);
		// An existing folder skips mkdirs.
		if (!folder.exists() && !folder.mkdirs()) {
			return false;
		}
		File file = new File(folder, fileName);
		// False when createNewFile finds the file was made in between.
		return file.exists() || file.createNewFile();
	}

	public static void writeFile(File file, String content) throws IOException {
		// Opening this way replaces any earlier content rather than appending.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			IoUtils.close(out);
		}
	}

	private static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}
}
