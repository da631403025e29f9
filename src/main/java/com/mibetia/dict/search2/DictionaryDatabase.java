/*
 * Reads a dictionary split into two sections (index 0 or 1), each stored as a set of files opened
 * through XorRandomAccessFile with a byte value of its own per file. Field text is found through a
 * record file of 16-byte entries that hold start and end positions in a header text file. search
 * binary-searches a key file of record indices expected in field-text order. findMatchRange
 * binary-searches a word file, then follows offset-file spans into a string file to collect record
 * numbers, and fetchRecord adds related records found through the fanout file. Each seek and its
 * reads run under a static per-section lock, because every open file has a single file pointer.
 */
package com.mibetia.dict.search2;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class DictionaryDatabase {
	private static final String TAG = DictionaryDatabase.class.getName();
	private static final byte[][] readBuffers = { new byte[512], new byte[512] };

	// @formatter:off
	private static final String[] headerFileNames = { "l1",  "l2"  };
	/**
	 * Record files hold 16 bytes per record, whose ints give the start and end positions of each
	 * field in the section's header text file.
	 */
	private static final String[] recordFileNames = { "l11", "l22" };
	/**
	 * Fanout files hold 8-byte key/value pairs that map a record index to related record indices.
	 */
	private static final String[] fanoutFileNames = { "l12", "l21" };
	/**
	 * Data files are only ever read whole, by readFileBytes.
	 */
	private static final String[] dataFileNames   = { "l13", "l23" };
	/**
	 * Offset files hold 12-byte entries of string-file positions; the INDICES stride gives a span
	 * of record numbers.
	 */
	private static final String[] offsetFileNames = { "l33", "l44" };
	private static final String[] stringFileNames = { "l3",  "l4"  };
	/**
	 * Key files hold 8-byte entries of record indices, which search binary-searches by field text.
	 */
	private static final String[] keyFileNames    = { "l14", "l24" };
	/**
	 * Word files hold 8-byte entries of offset-entry indices, which findMatchRange
	 * binary-searches.
	 */
	private static final String[] wordFileNames    = { "l31", "l41" };
	// @formatter:on

	private static final Object[] indexLocks = { new Object(), new Object() };
	/**
	 * The lock arrays are static and indexed by section, so all instances share them. Each one
	 * guards the file pointer of one file type across its seek and reads, and textLocks also
	 * guards readBuffers.
	 */
	private static final Object[] textLocks = { new Object(), new Object() };
	private static final Object[] offsetLocks = { new Object(), new Object() };
	private static final Object[] stringLocks = { new Object(), new Object() };
	private static final Object[] fanoutLocks = { new Object(), new Object() };
	private static final Object[] searchLocks = { new Object(), new Object() };
	private static final Object[] wordLocks = { new Object(), new Object() };

	private String directory;

	private XorRandomAccessFile[] textFiles;
	private XorRandomAccessFile[] recordFiles;

	private XorRandomAccessFile[] keyFiles;
	private XorRandomAccessFile[] fanoutFiles;

	private XorRandomAccessFile[] stringFiles;
	private XorRandomAccessFile[] offsetFiles;
	private XorRandomAccessFile[] wordFiles;

	/**
	 * These lengths are cached at open and used to turn reads past a file's end into -1 or into an
	 * end-of-file fallback.
	 */
	private long[] recordLengths;
	private long[] offsetLengths;
	private long[] keyLengths;
	private long[] wordLengths;

	/**
	 * Holds 17 sampled fanout keys per section, built on the first lookupFanout call for that
	 * section.
	 */
	private int[][] fanoutCache;

	/**
	 * Every array has two slots, one per section, matching the two entries of each file-name
	 * array.
	 */
	public DictionaryDatabase(String path) throws IOException {
		textFiles = new XorRandomAccessFile[2];
		recordFiles = new XorRandomAccessFile[2];
		keyFiles = new XorRandomAccessFile[2];
		fanoutFiles = new XorRandomAccessFile[2];

		stringFiles = new XorRandomAccessFile[2];
		offsetFiles = new XorRandomAccessFile[2];
		wordFiles = new XorRandomAccessFile[2];

		recordLengths = new long[2];
		offsetLengths = new long[2];
		keyLengths = new long[2];
		wordLengths = new long[2];

		fanoutCache = new int[2][];

		directory = path;

		try {
			for (int i = 0; i < headerFileNames.length; i++) {
				textFiles[i] = new XorRandomAccessFile(directory + "/" + headerFileNames[i], "r", ((i == 0) ? 0xDF : 0xC1));
				recordFiles[i] = new XorRandomAccessFile(directory + "/" + recordFileNames[i], "r", ((i == 0) ? 0x17 : 0x9D));
				recordLengths[i] = recordFiles[i].length();

				keyFiles[i] = new XorRandomAccessFile(directory + "/" + keyFileNames[i], "r", ((i == 0) ? 0xB3 : 0x6B));
				keyLengths[i] = keyFiles[i].length();
				fanoutFiles[i] = new XorRandomAccessFile(directory + "/" + fanoutFileNames[i], "r", ((i == 0) ? 0x97 : 0xEF));

				stringFiles[i] = new XorRandomAccessFile(directory + "/" + stringFileNames[i], "r", ((i == 0) ? 167 : 0x47));
				offsetFiles[i] = new XorRandomAccessFile(directory + "/" + offsetFileNames[i], "r", ((i == 0) ? 199 : 0x89));
				offsetLengths[i] = offsetFiles[i].length();

				wordFiles[i] = new XorRandomAccessFile(directory + "/" + wordFileNames[i], "r", ((i == 0) ? 0xF1 : 0x59));
				wordLengths[i] = wordFiles[i].length();

				// The data file is opened and closed at once, so a missing one fails construction
				// with an IOException before readFileBytes is ever called.
				FileInputStream temp = new FileInputStream(directory + "/" + dataFileNames[i]);
				temp.close();
			}
		} catch (IOException e) {
			// Closes the files opened before the failure.
			for (XorRandomAccessFile[] files : new XorRandomAccessFile[][] { textFiles, recordFiles, keyFiles, fanoutFiles, stringFiles, offsetFiles, wordFiles }) {
				for (XorRandomAccessFile file : files) {
					if (file != null) {
						file.close();
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Call this only once all reads are finished, since it closes every file of both sections.
	 */
	public void close() throws IOException {
		for (int i = 0; i < headerFileNames.length; i++) {
			textFiles[i].close();
			recordFiles[i].close();
			keyFiles[i].close();
			fanoutFiles[i].close();
			stringFiles[i].close();
			offsetFiles[i].close();
			wordFiles[i].close();
		}
	}

	/**
	 * Opens the section's data file again on each call and returns its whole contents from a
	 * single read.
	 */
	protected byte[] readFileBytes(int section) throws IOException {
		XorRandomAccessFile raf = new XorRandomAccessFile(directory + "/" + dataFileNames[section], "r", ((section == 0) ? 0x4F : 0x2F));
		byte[] buffer = new byte[(int) raf.length()];
		raf.read(buffer);
		raf.close();

		return buffer;
	}

	/**
	 * Binary-searches the key file, comparing each entry's field through fetchFields and
	 * compareBytes. type.stride both picks the int inside each key entry and the field inside each
	 * record. On an exact hit it walks left to the first equal entry, so duplicates give the
	 * earliest one. The whole search holds searchLocks because readKeyValue takes no lock.
	 */
	public int search(String text, ColumnType type, boolean ignoreCase, int section) throws IOException {
		int start = 0;

		if (type != ColumnType.WORD && type != ColumnType.WORDNORM) {
			throw new IllegalArgumentException("Searching for this field is not supported:" + type);
		}

		// This is the last key-entry position: an 800-byte key file holds 100 entries, so end is
		// 99.
		int end = (int) keyLengths[section] / 8 - 1;
		int current, value = -1;

		char[] array = text.toCharArray();

		synchronized (searchLocks[section]) {
			while (true) {
				current = start + (end - start) / 2;

				int offset = readKeyValue(current, section, type.stride);
				byte[] buffer = (byte[]) fetchFields(offset, section, type)[0];
				int result = compareBytes(buffer, array, ignoreCase);

				if (result == 0) {
					while (--current >= 0) {
						offset = readKeyValue(current, section, type.stride);
						buffer = (byte[]) fetchFields(offset, section, type)[0];
						if (compareBytes(buffer, array, ignoreCase) != 0) {
							break;
						}
					}
					// The walk stops one before the first equal entry, or at -1, so current + 1 is
					// that entry. Its record index is returned, not its key position.
					value = readKeyValue(current + 1, section, type.stride);
					return value;
				}

				// Moving to current rather than one past it keeps both bounds as candidates until
				// they are adjacent.
				if (result < 0) {
					start = current;
				} else {
					end = current;
				}

				if ((end - start) == 1) {
					// Prefer the left neighbour if it matches, otherwise take the right one.
					offset = readKeyValue(start, section, type.stride);
					buffer = (byte[]) fetchFields(offset, section, type)[0];
					if (compareBytes(buffer, array, ignoreCase) == 0) {
						value = offset;
					} else {
						value = readKeyValue(end, section, type.stride);
						// readKeyValue gives -1 when end lies past the key file; the left record
						// is returned in that case.
						if (value == -1) {
							value = offset;
						}
					}
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Returns the int at byte offset * 8 + stride of the key file, or -1 past the cached length.
	 * For example, offset 5 with stride 4 reads at byte 44.
	 */
	private int readKeyValue(int offset, int section, int stride) throws IOException {
		int position = offset * 8 + stride;
		int value = -1;

		if (position < keyLengths[section]) {
			keyFiles[section].seek(position);
			value = keyFiles[section].readInt();
		}

		return value;
	}

	/**
	 * Uses the same 8-byte layout as readKeyValue, but on the word file, and takes wordLocks
	 * itself.
	 */
	private int readWordValue(int offset, int section, int stride) throws IOException {
		int position = offset * 8 + stride;
		int value = -1;

		if (position < wordLengths[section]) {
			synchronized (wordLocks[section]) {
				wordFiles[section].seek(position);
				value = wordFiles[section].readInt();
			}
		}

		return value;
	}

	/**
	 * This per-section flag is read by findMatchRange. A set flag is consumed by the first check
	 * that sees it, which clears it and returns null.
	 */
	private volatile boolean[] cancelled = { false, false };

	/**
	 * Any section outside 0..1, such as -1, flags both sections.
	 */
	protected void cancelSearch(int section) {
		if (section >= 0 && section < 2) {
			cancelled[section] = true;
		} else {
			cancelled[0] = true;
			cancelled[1] = true;
		}
	}

	protected void resumeSearch(int section) {
		if (section >= 0 && section < 2) {
			cancelled[section] = false;
		} else {
			cancelled[0] = false;
			cancelled[1] = false;
		}
	}

	/**
	 * Runs two binary searches over the word file, one for start and one for end, reading each
	 * entry's bytes through readWordValue and readWordBytes. range[0] becomes the first entry at
	 * or after start, and range[1] the last entry before end, with -1 where no such entry is
	 * found. The entries between them are expanded into record numbers from the string file, at
	 * most maxMatches of them unless maxMatches is -1.
	 */
	protected int[] findMatchRange(String start, String end, IndexKind type, int section, int maxMatches) throws IOException {
		int[] range = new int[2];

		for (int i = 0; i < range.length; i++) {
			int lower = 0;
			// Word entries are 8 bytes, so a 4000-byte word file gives upper 499.
			int upper = (int) wordFiles[section].length() / 8 - 1;
			char[] key;

			if (i == 0) {
				key = start.toCharArray();
			} else {
				key = end.toCharArray();
			}

			while (true) {
				int mid = lower + (upper - lower) / 2;

				int index = readWordValue(mid, section, type.stride);
				byte[] bytes = (byte[]) readWordBytes(index, type, section);

				// Passing false makes compareBytes lower-case each stored char before comparing.
				int result = compareBytes(bytes, key, false);

				if (result == 0) {
					while (--mid >= 0) {
						index = readWordValue(mid, section, type.stride);
						bytes = (byte[]) readWordBytes(index, type, section);

						result = compareBytes(bytes, key, false);
						if (result != 0) {
							break;
						}
					}

					// After the walk, mid sits one before the first equal entry. The start bound
					// is therefore that first equal entry, and the end bound the entry just before
					// it, which leaves matches of end outside the range.
					if (i == 0) {
						range[0] = mid + 1;
					} else {
						range[1] = mid;
					}

					break;
				}

				if (result < 0) {
					lower = mid;
				} else {
					upper = mid;
				}

				// When the window is two entries wide, lower == mid means the key sorts after
				// lower, so only upper is checked. Otherwise the key sorts before upper, and only
				// lower is checked.
				if (upper - lower == 1) {
					if (lower == mid) {
						result = compareBytes((byte[]) readWordBytes(readWordValue(upper, section, type.stride), type, section), key, false);

						if (i == 0) {
							if (result >= 0) {
								range[0] = upper;
							} else {
								range[0] = -1;
							}
						} else {
							if (result >= 0) {
								range[1] = lower;
							} else {
								range[1] = upper;
							}
						}
					} else {
						result = compareBytes((byte[]) readWordBytes(readWordValue(lower, section, type.stride), type, section), key, false);

						if (i == 0) {
							if (result < 0) {
								range[0] = upper;
							} else {
								range[0] = lower;
							}
						} else {
							if (result < 0) {
								range[1] = lower;
							} else {
								range[1] = -1;
							}
						}
					}
					break;
				}
			}
		}

		// Cancellation is checked here once both searches are done, and again before every read
		// below.
		if (cancelled[section]) {
			Log.d("DatabaseHandler", "Search has been cancelled");
			cancelled[section] = false;
			return null;
		}

		// If both bounds are missing, or start lies after end, no entry falls in the range.
		if (range[0] < 0 && range[1] < 0 || range[0] > range[1]) {
			return null;
		}

		// Converts the bounds to a half-open range. For example, range[0] = 3 and range[1] = 5
		// become end 6, covering entries 3 to 5; a missing bound leaves just the one entry found.
		if (range[0] < 0) {
			range[0] = range[1];
			range[1] = range[1] + 1;
		} else if (range[1] < 0) {
			range[1] = range[0] + 1;
		} else {
			range[1] = range[1] + 1;
		}

		int count = 0;
		int[][] offsets = new int[range[1] - range[0]][2];
		for (int index = range[0]; index < range[1]; index++) {
			synchronized (offsetLocks[section]) {
				// Each word entry's value names a 12-byte offset entry, whose INDICES pair is a
				// byte span of 4-byte record numbers. A span of 40 to 52 therefore adds 3 to
				// count.
				offsetFiles[section].seek(readWordValue(index, section, type.stride) * 12 + IndexKind.INDICES.stride);
				offsets[index - range[0]][0] = offsetFiles[section].readInt();
				offsets[index - range[0]][1] = offsetFiles[section].readInt();
				count += (offsets[index - range[0]][1] - offsets[index - range[0]][0]) / 4;
			}
		}

		int[] result;
		// A maxMatches of -1 keeps every number. Otherwise the array is cut to maxMatches, and the
		// loop below returns as soon as it is full.
		if (maxMatches == -1) {
			result = new int[count];
		} else {
			result = new int[Math.min(maxMatches, count)];
		}

		int counter = 0;
		for (int j = 0; j < offsets.length; j++) {
			synchronized (stringLocks[section]) {
				stringFiles[section].seek(offsets[j][0]);

				for (int k = 0; k < (offsets[j][1] - offsets[j][0]) / 4; k++) {
					if (cancelled[section]) {
						Log.d("DatabaseHandler", "Search has been cancelled");
						cancelled[section] = false;
						return null;
					}

					if (counter >= result.length) {
						return result;
					}

					result[counter] = stringFiles[section].readInt();

					// Mark duplicates with -1.
					for (int l = 0; l < counter; l++) {
						if (result[l] == result[counter]) {
							result[counter] = -1;
							break;
						}
					}

					// Duplicates still take up a slot, so the array can hold -1 entries and fewer
					// distinct numbers than its length.
					counter++;
				}
			}
		}

		return result;
	}

	/**
	 * Decodes the stored UTF-8 bytes one char at a time and returns the first nonzero char
	 * difference, whose sign gives the order. For example, stored "e-mail" against query "email":
	 * '-' meets 'm', so the hyphen is skipped and length drops from 6 to 5. The rest matches, and
	 * 5 - 5 gives 0.
	 */
	public int compareBytes(byte[] bytes, char[] array, boolean ignoreCase) {
		// Starts as the byte count and loses one per continuation byte, so it ends as the decoded
		// char count. For example, "é" is 2 bytes, giving length 1. A skipped stored hyphen is taken
		// off it and a skipped query hyphen added to it, so neither counts in the final difference.
		int length = bytes.length;
		int left = 0, right = 0;
		char temp = 0;

		while (left < bytes.length && right < array.length) {
			// Read a (potential) multi-byte UTF-8 character.
			byte b = bytes[left++];
			if ((b & 0xC0) == 0xC0) { // 11000000 - Start Byte
				length -= 1;
				if ((b & 0xE0) == 0xE0) { // 11100000
					length -= 1;
					if ((b & 0xF0) == 0xF0) { // 11110000
						length -= 1;
						Log.e("ERROR!", "Implement me!!!!!!!");
					} else {
						temp = (char) (((b & 0x0F/* 00001111 */) << 12) | ((bytes[left++] & 0x3F/* 00111111 */) << 6) | (bytes[left++] & 0x3F/* 00111111 */));
					}
				} else {
					// Two-byte form: five bits from the lead byte and six from the next. For
					// example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
					temp = (char) (((b & 0x1F/* 00011111 */) << 6) | (bytes[left++] & 0x3F/* 00111111 */));
				}
			} else {
				temp = (char) b;
			}

			// With ignoreCase false, only the stored char is lower-cased; the query chars are
			// compared as given.
			if (!ignoreCase) {
				temp = Character.toLowerCase(temp);
			}

			int result = temp - array[right++];
			if (result != 0) {
				if (temp == '-') {
					right--;
					result = 0;
					length--;
				} else if (array[right - 1] == '-' && right < array.length) {
					result = temp - array[right++];
					length++;
				}

				if (result != 0) {
					return result;
				}
			}
		}

		// When one side runs out, the result is the difference in char counts without the skipped
		// hyphens, so a stored word that is a prefix of the query sorts first.
		return length - array.length;
	}

	/**
	 * Returns records from start up to end - 1 through fetchRecord, with end cut to the record
	 * count. For example, a 1600-byte record file caps end at 100. An empty or reversed range
	 * gives null rather than an empty array.
	 */
	protected Object[] fetchRecords(int start, int end, int section, int related, ColumnType[][] types) throws IOException {
		Object[] result;
		if (end * 16 > recordFiles[section].length()) {
			end = (int) recordFiles[section].length() / 16;
		}

		if (end <= start) {
			result = null;
		} else {
			result = new Object[end - start];

			for (int i = start; i < end; i++) {
				result[i - start] = fetchRecord(i, section, related, types);
			}
		}

		return result;
	}

	/**
	 * Reads each column of types[section] as a String for record offset. It then appends, as the
	 * last element, one row of types[related] columns for each related record that lookupFanout
	 * lists. The result has types[section].length + 1 elements.
	 */
	protected Object[] fetchRecord(int offset, int section, int related, ColumnType[][] types) throws IOException {
		int index = 0;

		Object[] temp = new Object[types[section].length + 1];

		for (ColumnType type : types[section]) {
			int start, end;

			synchronized (indexLocks[section]) {
				// The field's start is the int at its stride. Its end is the next int, or one
				// before the text file's end when that int lies past the record file.
				int read = type.stride + offset * 16;
				recordFiles[section].seek(read);
				start = recordFiles[section].readInt();

				if (read + 4 < recordLengths[section]) {
					end = recordFiles[section].readInt();
				} else {
					end = (int) textFiles[section].length() - 1;
				}
			}

			// An empty or reversed span gives an empty String without reading.
			if (end <= start) {
				temp[index++] = "";
			} else {
				synchronized (textLocks[section]) {
					textFiles[section].seek(start);
					// readBuffers starts at 512 bytes per section and is shared, so a longer field
					// first grows it. The buffer is used only while textLocks is held.
					if (end - start > readBuffers[section].length) {
						readBuffers[section] = new byte[end - start];
					}
					textFiles[section].read(readBuffers[section], 0, end - start);
					// The bytes are decoded in the platform default charset.
					temp[index++] = new String(readBuffers[section], 0, end - start);
				}
			}
		}

		// Each related index is read from section related with the same 16-byte layout, under that
		// section's locks.
		int[] related_fields = lookupFanout(section, offset);
		Object[][] related_array = new Object[related_fields.length][types[related].length];

		temp[index++] = related_array;
		int related_index = 0;
		for (int r : related_fields) {
			index = 0;
			for (ColumnType type : types[related]) {
				int start, end;

				synchronized (indexLocks[related]) {
					int read = type.stride + r * 16;
					recordFiles[related].seek(read);
					start = recordFiles[related].readInt();

					if (read + 4 < recordLengths[related]) {
						end = recordFiles[related].readInt();
					} else {
						end = (int) textFiles[related].length() - 1;
					}
				}

				if (end <= start) {
					related_array[related_index][index++] = "";
				} else {
					synchronized (textLocks[related]) {
						textFiles[related].seek(start);
						if (end - start > readBuffers[related].length) {
							readBuffers[related] = new byte[end - start];
						}
						textFiles[related].read(readBuffers[related], 0, end - start);

						related_array[related_index][index++] = new String(readBuffers[related], 0, end - start);
					}
				}
			}

			related_index++;
		}

		return temp;
	}

	/**
	 * Returns the related record indices that the fanout file stores for the
	 * given record offset.
	 */
	private int[] lookupFanout(int section, int offset) throws IOException {
		// Fanout entries are 8 bytes, a key int then a value int, expected in key order. A
		// 1288-byte file gives lastEntry 160 and step 10.
		int lastEntry = (int) fanoutFiles[section].length() / 8 - 1;
		int start, end, current, value;

		double step = lastEntry / 16d;

		// Build a small table of values to speed up the search.
		synchronized (fanoutLocks[section]) {
			// The 17 sampled keys, at entries 0, 10, ... 160 in that example, are read once per
			// section and kept for later calls.
			if (fanoutCache[section] == null) {
				fanoutCache[section] = new int[17];

				for (int j = 0; j < fanoutCache[section].length; j++) {
					fanoutFiles[section].seek((int) (j * step) * 8);
					fanoutCache[section][j] = fanoutFiles[section].readInt();
				}
			}
		}

		// Perform the search on the sampled values.
		start = 0;
		end = fanoutCache[section].length;
		current = end / 2;

		// Bisects the samples until one equals offset or the bracket is under two samples wide.
		outer: while (true) {
			value = fanoutCache[section][current];

			if (value < offset) {
				start = current;
			} else if (value > offset) {
				end = current;
			} else {
				break outer;
			}

			current = start + ((end - start) / 2);

			if ((end - start) < 2) {
				value = fanoutCache[section][current];
				break outer;
			}
		}

		// Narrow down to an entry holding the value inside the sampled range.
		int probe = (int) (current * step), upper = (int) (step * end), mid;
		int previousProbe = (int) (start * step);
		// Bisects the file entries inside the sampled bracket until it reads a key equal to
		// offset, so offset must occur in the file for this loop to end.
		while (value != offset) {
			if (value >= offset) {
				upper = probe;
				probe = previousProbe;
			}

			mid = probe + (upper - probe) / 2;

			synchronized (fanoutLocks[section]) {
				fanoutFiles[section].seek(8 * mid);
				value = fanoutFiles[section].readInt();
				previousProbe = probe;
				probe = mid;
			}
		}

		// Scans out from the found entry to the first and last entries with the same key, because
		// several related records can share one key.
		int left, right;

		// Look to the left...
		synchronized (fanoutLocks[section]) {
			int look = probe - 1;
			for (; look != -1; look--) {
				fanoutFiles[section].seek(8 * look);

				if (fanoutFiles[section].readInt() != offset) {
					break;
				}
			}

			left = look + 1;
		}

		// Look to the right...
		synchronized (fanoutLocks[section]) {
			int look = probe + 1;
			for (; look <= lastEntry; look++) {
				fanoutFiles[section].seek(8 * look);

				if (fanoutFiles[section].readInt() != offset) {
					break;
				}
			}

			right = look - 1;
		}

		int[] array = new int[right - left + 1];

		synchronized (fanoutLocks[section]) {
			fanoutFiles[section].seek(left * 8);

			for (int look = 0; look < array.length; look++) {
				// Skips each entry's key int and keeps its value, the related record index.
				fanoutFiles[section].skipBytes(4);
				array[look] = fanoutFiles[section].readInt();
			}
		}

		return array;
	}

	/**
	 * Reads the string-file bytes of the 12-byte offset entry at offset. type.stride picks the
	 * start int, and the following int is the end, or one before the string file's end when that
	 * int lies past the offset file. The declared type is Object, but both branches return a
	 * byte[].
	 */
	protected Object readWordBytes(int offset, IndexKind type, int section) throws IOException {
		int start, end;
		Object temp;

		synchronized (offsetLocks[section]) {
			int read = offset * 12 + type.stride;
			offsetFiles[section].seek(read);
			start = offsetFiles[section].readInt();

			if (read + 4 < offsetLengths[section]) {
				end = offsetFiles[section].readInt();
			} else {
				end = (int) stringFiles[section].length() - 1;
			}
		}

		if (end <= start) {
			temp = "".getBytes();
		} else {
			synchronized (stringLocks[section]) {
				stringFiles[section].seek(start);
				temp = new byte[end - start];
				stringFiles[section].read((byte[]) temp);
			}
		}

		return temp;
	}

	/**
	 * Returns one raw byte array per requested field of record offset, using the same record
	 * layout as fetchRecord but without decoding. This lets search compare bytes directly through
	 * compareBytes.
	 */
	public Object[] fetchFields(int offset, int section, ColumnType... fields) throws IOException {
		int index = 0;

		byte[][] temp = new byte[fields.length][];

		for (ColumnType field : fields) {
			int start, end;

			synchronized (indexLocks[section]) {
				int read = field.stride + offset * 16;
				recordFiles[section].seek(read);
				start = recordFiles[section].readInt();

				if (read + 4 < recordLengths[section]) {
					end = recordFiles[section].readInt();
				} else {
					end = (int) textFiles[section].length() - 1;
				}
			}

			if (end <= start) {
				temp[index++] = "".getBytes();
				continue;
			}

			synchronized (textLocks[section]) {
				textFiles[section].seek(start);
				temp[index] = new byte[end - start];
				textFiles[section].read(temp[index++]);
			}
		}

		return temp;
	}

	/**
	 * Uses the first section's header file. File.lastModified gives 0 when that time can't be
	 * read, which turns into the epoch.
	 */
	public Date getLastModified() {
		File dictionaryBin = new File(directory + "/" + headerFileNames[0]);
		return new Date(dictionaryBin.lastModified());
	}
}
