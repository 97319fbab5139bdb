package org.fenrinix.techoplus;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Util {

	/**
	 * Today as "year-month-day" with Calendar's month, which counts from 0 (1 June 2024 gives
	 * "2024-5-1"). TechoLiteList adds 1 to the month when it shows the date.
	 */
	public static String getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-"
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The current time to the millisecond as digits only, so it can be part of a file name.
	 */
	public static String getCurrentTimeStamp() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}

	/**
	 * The whole file decoded with the given encoding. A file that cannot be read, or an encoding
	 * the platform does not know, gives "".
	 */
	public static String getStringFromFile(String encoding, String path) {
		try {
			return readBytes(path).toString(encoding);
		}
		catch (IOException e) {
			return "";
		}
	}

	/**
	 * Copies the file at from over the file at to. A failed copy is not reported.
	 */
	public static void copyFile(String from, String to) {
		try {
			ByteArrayOutputStream bytes = readBytes(from);
			FileOutputStream out = new FileOutputStream(to);
			bytes.writeTo(out);
			out.close();
		}
		catch (IOException e) {
		}
	}

	private static ByteArrayOutputStream readBytes(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		in.close();
		return out;
	}
}
