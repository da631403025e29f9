/*
 * Reads a file like RandomAccessFile, but XORs each byte that lands in a caller's array with the
 * key's low eight bits, undoing the stored encoding.
 */
package com.mibetia.dict.search2;

import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class XorRandomAccessFile extends RandomAccessFile {
	private int key;

    public XorRandomAccessFile(String name, String mode, int key) throws FileNotFoundException {
		super(name, mode);
		this.key = key;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		// From Android N on, whole-array reads go through the three-argument override.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return super.read(buffer);
		}
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		final int result = super.read(buffer, offset, length);
		// At end of file result is -1, so the loop runs zero times and -1 returns unchanged.
		for (int i = offset; i < offset + result; i++) {
			byte b = buffer[i];

			// undo the XOR applied to each stored byte.
            b = (byte)(b ^ key);

			buffer[i] = b; // this will write back to original array passed
		}
		return result;
	}
}
