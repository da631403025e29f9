// Stands in for the publisher's dictionary build, which made the database zip the app downloads
// (db_zip_name "engpol.zip"). It turns the word list stubs/data/words.txt (resource
// /stubdata/words.txt; its format is described at its top) into the files that
// com.mibetia.dict.search2.DictionaryDatabase opens, laid out the way that reader and WordSearcher
// read them. The reader runs on Java 17, where RandomAccessFile.readInt() reads 4 bytes as stored
// while byte runs go through XorRandomAccessFile's XOR: so ints are written plain, texts XOR-ed.
package standin;

import com.mibetia.dict.text.Normalizer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DictionaryWriter {

	public static final String WORDS_RESOURCE = "/stubdata/words.txt";

	// Browsing order: the Polish alphabet (English letters are part of it); other characters such
	// as the space sort before letters.
	private static final String ALPHABET = "aąbcćdeęfghijklłmnńoópqrsśtuvwxyzźż";

	private static class Word {
		String prefix;
		String word;
		String phonetic;
		String[] translations;
		TreeSet<Integer> related = new TreeSet<>();
	}

	/**
	 * The zip the download server serves: every file under "data/", so that unzipping it beside
	 * the zip gives the app's .../mibetia/engpol/data directory.
	 */
	public static byte[] buildZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, byte[]> file : build().entrySet()) {
			zip.putNextEntry(new ZipEntry("data/" + file.getKey()));
			zip.write(file.getValue());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * Writes the files straight into dir, the directory DictionaryDatabase(dir) opens.
	 */
	public static void writeFiles(File dir) throws IOException {
		dir.mkdirs();
		for (Map.Entry<String, byte[]> file : build().entrySet()) {
			OutputStream out = new FileOutputStream(new File(dir, file.getKey()));
			try {
				out.write(file.getValue());
			} finally {
				out.close();
			}
		}
	}

	private static Map<String, byte[]> build() throws IOException {
		List<List<Word>> sections = readWords();
		link(sections);

		Map<String, byte[]> files = new LinkedHashMap<>();
		for (int section = 0; section < 2; section++) {
			List<Word> words = sections.get(section);
			byte[][] text = writeText(words, section == 0 ? 0xDF : 0xC1);
			byte[][] tokens = writeTokens(words, section == 0 ? 167 : 0x47);
			// The names DictionaryDatabase opens, per section.
			files.put(section == 0 ? "l1" : "l2", text[0]);
			files.put(section == 0 ? "l11" : "l22", text[1]);
			files.put(section == 0 ? "l12" : "l21", writeFanout(words));
			files.put(section == 0 ? "l13" : "l23", writeSections(words, section == 0 ? 0x4F : 0x2F));
			files.put(section == 0 ? "l14" : "l24", writeKeys(words));
			files.put(section == 0 ? "l31" : "l41", tokens[0]);
			files.put(section == 0 ? "l33" : "l44", tokens[1]);
			files.put(section == 0 ? "l3" : "l4", tokens[2]);
		}
		return files;
	}

	/**
	 * Both sections in browsing order; a record's index there is its rank.
	 */
	private static List<List<Word>> readWords() throws IOException {
		List<List<Word>> sections = new ArrayList<>();
		sections.add(new ArrayList<Word>());
		sections.add(new ArrayList<Word>());

		InputStream in = DictionaryWriter.class.getResourceAsStream(WORDS_RESOURCE);
		if (in == null) {
			throw new FileNotFoundException(WORDS_RESOURCE + " is not on the classpath");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\\|", -1);
				if (fields.length != 5 || !fields[0].equals("en") && !fields[0].equals("pl")) {
					throw new IOException("words.txt: bad line: " + line);
				}
				Word word = new Word();
				word.prefix = fields[1];
				word.word = fields[2];
				word.phonetic = fields[3];
				word.translations = fields[4].split(";");
				sections.get(fields[0].equals("en") ? 0 : 1).add(word);
			}
		} finally {
			reader.close();
		}

		for (List<Word> words : sections) {
			words.sort(new Comparator<Word>() {
				@Override
				public int compare(Word a, Word b) {
					int result = collate(a.word, b.word);
					return result != 0 ? result : a.word.compareTo(b.word);
				}
			});
		}
		return sections;
	}

	/**
	 * Links each headword with its translations, both ways, by rank.
	 */
	private static void link(List<List<Word>> sections) throws IOException {
		for (int section = 0; section < 2; section++) {
			List<Word> words = sections.get(section);
			List<Word> others = sections.get(1 - section);
			for (int rank = 0; rank < words.size(); rank++) {
				for (String translation : words.get(rank).translations) {
					translation = translation.trim();
					if (translation.isEmpty()) {
						continue;
					}
					int found = -1;
					for (int other = 0; other < others.size() && found < 0; other++) {
						if ((others.get(other).prefix + others.get(other).word).equals(translation)) {
							found = other;
						}
					}
					if (found < 0) {
						throw new IOException("words.txt: \"" + translation + "\" (a translation of \"" + words.get(rank).word + "\") is no headword of the other section");
					}
					words.get(rank).related.add(found);
					others.get(found).related.add(rank);
				}
			}
		}
		// DictionaryDatabase.lookupFanout searches until it finds the record: each needs a pair.
		for (List<Word> words : sections) {
			for (Word word : words) {
				if (word.related.isEmpty()) {
					throw new IOException("words.txt: \"" + word.word + "\" has no translation");
				}
			}
		}
	}

	/**
	 * The text file (WORD, PRE, PHONETIC, WORDNORM of each record, then one spare byte: the last
	 * field ends at the text length - 1) and the record file (the four start offsets per record; a
	 * field ends where the next offset starts).
	 */
	private static byte[][] writeText(List<Word> words, int key) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		DataOutputStream recordOut = new DataOutputStream(records);
		for (Word word : words) {
			for (String field : new String[] { word.word, word.prefix, word.phonetic, Normalizer.normalize(word.word) }) {
				recordOut.writeInt(text.size());
				text.write(xor(field.getBytes(StandardCharsets.UTF_8), key));
			}
		}
		text.write(0);
		return new byte[][] { text.toByteArray(), records.toByteArray() };
	}

	/**
	 * Pairs (record, related record of the other section), sorted by record.
	 */
	private static byte[] writeFanout(List<Word> words) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int rank = 0; rank < words.size(); rank++) {
			for (int related : words.get(rank).related) {
				out.writeInt(rank);
				out.writeInt(related);
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * One label per first letter: 1-based first position, word count, name length, name. The
	 * whole file is XOR-ed.
	 */
	private static byte[] writeSections(List<Word> words, int key) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int first = 0;
		for (int rank = 1; rank <= words.size(); rank++) {
			String name = words.get(first).word.substring(0, 1).toUpperCase();
			if (rank == words.size() || !words.get(rank).word.substring(0, 1).toUpperCase().equals(name)) {
				byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
				out.writeInt(first + 1);
				out.writeInt(rank - first);
				out.writeInt(nameBytes.length);
				out.write(nameBytes);
				first = rank;
			}
		}
		return xor(bytes.toByteArray(), key);
	}

	/**
	 * The key file for DictionaryDatabase.search(): it reads the k-th record in WORD order at
	 * byte k*8 and the k-th in WORDNORM order at k*8+12 (ColumnType.WORDNORM.stride is 12), and
	 * takes file length / 8 - 1 as the last index. So n records need n+1 entries: the WORD ranks
	 * at the even ints 0..2n-2, the WORDNORM ranks at the odd ints 3..2n+1, and -1 at int 1
	 * (never read) and at int 2n (read for a text beyond the last word: search() then keeps the
	 * last one).
	 */
	private static byte[] writeKeys(final List<Word> words) throws IOException {
		int n = words.size();
		int[] ints = new int[2 * n + 2];
		ints[1] = -1;
		ints[2 * n] = -1;
		List<Integer> byWord = ranks(n);
		byWord.sort(new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return lower(words.get(a).word).compareTo(lower(words.get(b).word));
			}
		});
		List<Integer> byNorm = ranks(n);
		byNorm.sort(new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Normalizer.normalize(words.get(a).word).compareTo(Normalizer.normalize(words.get(b).word));
			}
		});
		for (int k = 0; k < n; k++) {
			ints[2 * k] = byWord.get(k);
			ints[2 * k + 3] = byNorm.get(k);
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int value : ints) {
			out.writeInt(value);
		}
		return bytes.toByteArray();
	}

	/**
	 * The token index behind WordSearcher's smart, phrase and word-tap searches. Tokens are the
	 * lower-cased words of each headword, and a headword of several words also as a whole. Returns
	 * the word index (per entry: offset-table index in token order, then in normalized-token
	 * order), the offset table (per token: starts of the token, of its normalized form and of its
	 * ranks in the string file, then one closing int, the string file length, where the last run
	 * ends) and the string file (token and normalized token XOR-ed, the ranks of the records that
	 * hold the token plain).
	 */
	private static byte[][] writeTokens(List<Word> words, int key) throws IOException {
		TreeMap<String, TreeSet<Integer>> tokens = new TreeMap<>();
		for (int rank = 0; rank < words.size(); rank++) {
			String headword = lower(words.get(rank).word);
			String[] parts = headword.split("[^\\p{L}\\p{N}]+");
			for (String part : parts) {
				if (!part.isEmpty()) {
					addToken(tokens, part, rank);
				}
			}
			if (parts.length > 1) {
				addToken(tokens, headword, rank);
			}
		}

		final List<String> order = new ArrayList<>(tokens.keySet());
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		ByteArrayOutputStream offsets = new ByteArrayOutputStream();
		DataOutputStream offsetOut = new DataOutputStream(offsets);
		DataOutputStream stringOut = new DataOutputStream(strings);
		for (String token : order) {
			offsetOut.writeInt(strings.size());
			stringOut.write(xor(token.getBytes(StandardCharsets.UTF_8), key));
			offsetOut.writeInt(strings.size());
			stringOut.write(xor(Normalizer.normalize(token).getBytes(StandardCharsets.UTF_8), key));
			offsetOut.writeInt(strings.size());
			// The record whose headword is the token itself leads its run: a word tap takes the
			// first, and the phrase lists drop the first when it is the headword.
			for (boolean exact : new boolean[] {true, false}) {
				for (int rank : tokens.get(token)) {
					if (lower(words.get(rank).word).equals(token) == exact) {
						stringOut.writeInt(rank);
					}
				}
			}
		}
		offsetOut.writeInt(strings.size());

		List<Integer> byNorm = ranks(order.size());
		byNorm.sort(new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Normalizer.normalize(order.get(a)).compareTo(Normalizer.normalize(order.get(b)));
			}
		});
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream indexOut = new DataOutputStream(index);
		for (int k = 0; k < order.size(); k++) {
			indexOut.writeInt(k);
			indexOut.writeInt(byNorm.get(k));
		}
		return new byte[][] { index.toByteArray(), offsets.toByteArray(), strings.toByteArray() };
	}

	private static void addToken(TreeMap<String, TreeSet<Integer>> tokens, String token, int rank) {
		if (!tokens.containsKey(token)) {
			tokens.put(token, new TreeSet<Integer>());
		}
		tokens.get(token).add(rank);
	}

	private static List<Integer> ranks(int count) {
		List<Integer> ranks = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ranks.add(i);
		}
		return ranks;
	}

	/**
	 * Lower-cases char by char, as DictionaryDatabase.compareBytes does with the stored text
	 * before comparing it with a lower-cased query: String.compareTo of two results then orders
	 * like compareBytes (the data holds no hyphens, which compareBytes treats specially).
	 */
	private static String lower(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = Character.toLowerCase(chars[i]);
		}
		return new String(chars);
	}

	private static int collate(String a, String b) {
		a = lower(a);
		b = lower(b);
		for (int i = 0; i < Math.min(a.length(), b.length()); i++) {
			int result = weight(a.charAt(i)) - weight(b.charAt(i));
			if (result != 0) {
				return result;
			}
		}
		return a.length() - b.length();
	}

	private static int weight(char c) {
		int index = ALPHABET.indexOf(c);
		return index < 0 ? c : 0x10000 + index;
	}

	private static byte[] xor(byte[] bytes, int key) {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (bytes[i] ^ key);
		}
		return bytes;
	}
}
