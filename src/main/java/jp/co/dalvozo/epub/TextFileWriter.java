/*
 * Writes text to a file as UTF-16LE through a buffered writer, creating missing parent directories
 * and replacing any existing content. getFile and toString flush the writer first so the file
 * holds everything written so far; toString then reads the whole file back and decodes it with the
 * same charset. The writer, channel, position and text fields are package-visible for use by other
 * code.
 */
package jp.co.dalvozo.epub;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

public final class TextFileWriter {
	
	TextFileWriter(final File file) throws FileNotFoundException,
			UnsupportedEncodingException {
		this.file = file;
		final File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// false truncates an existing file instead of appending.
		fileStream = new FileOutputStream(file, false);
		fileChannel = fileStream.getChannel();
		writer = new BufferedWriter(new OutputStreamWriter(fileStream, "UTF-16LE"));
	}

	/**
	 * 
	 * @return {@link #file}
	 */
	public final File getFile() {
		// Flush failures are ignored and the file is returned anyway.
		try {
			writer.flush();
		} catch (final IOException e) {
		}
		return file;
	}

	@Override
	public final String toString() {
		try {
			writer.flush();
		} catch (final IOException e) {
		}
		FileInputStream fileInput = null;
		FileChannel fileCh = null;
		String result = null;
		try {
			fileInput = new FileInputStream(file);
			fileCh = fileInput.getChannel();
			// The size is cast to int; reading stops when read returns 0 or less, and any
			// IOException leaves the result null.
			final int sz = (int) fileCh.size();
			final byte[] bytes = new byte[sz];
			int index = 0;
			while (true) {
				final int length = fileInput.read(bytes, index, sz - index);
				if (length <= 0) {
					break;
				}
				index += length;
			}
			result = new String(bytes, "UTF-16LE");
		} catch (IOException e) {
		} finally {
			ViewerUtils.closeQuietly(fileInput);
			ViewerUtils.closeQuietly(fileCh);
		}
		return result;
	}

	final FileChannel fileChannel;
	final Writer writer;
	int position = 0;

	String text = "";

	private final File file;
	private final FileOutputStream fileStream;
	
}
