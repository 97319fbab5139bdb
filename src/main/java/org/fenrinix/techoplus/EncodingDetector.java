package org.fenrinix.techoplus;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class EncodingDetector {

	/**
	 * The charset of the file as juniversalchardet detects it. When it detects none (plain ASCII
	 * text, for one), names one the platform lacks, or the file cannot be read, this gives "UTF-8".
	 */
	public static String getFileCharacterEncoding(String path) {
		String encoding = null;
		UniversalDetector detector = new UniversalDetector(null);
		try {
			FileInputStream in = new FileInputStream(path);
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0 && !detector.isDone()) {
				detector.handleData(buffer, 0, length);
			}
			in.close();
			detector.dataEnd();
			encoding = detector.getDetectedCharset();
		}
		catch (IOException e) {
		}
		if (encoding == null || !Charset.isSupported(encoding)) {
			encoding = "UTF-8";
		}
		return encoding;
	}
}
