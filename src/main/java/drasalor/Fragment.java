package drasalor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A piece of code that may be a clone: an AST subtree, or a window of consecutive statements of a
 * block (type 6), with its vector of node-type grams. The id-to-fragment maps are shared:
 * VectorVisitor files new fragments in addeds, modifieds and unchangeds, the detection keeps the
 * current ones in all.
 */
public class Fragment implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A gram (a node type in the top byte, or codes packed 4 bits each below) and its index in the
	 * vectors; VectorVisitor keeps the two in step.
	 */
	public static HashMap<Integer, Integer> gram2Index = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Integer> index2Gram = new HashMap<Integer, Integer>();
	/** The largest n-gram; the codes are packed into 24 bits, so at most 6. */
	public static int maxSizeOfGram = 4;
	/** The most consecutive statements that a window takes. */
	public static int mergeWindowSize = 4;

	public static HashMap<Integer, Fragment> all = new HashMap<Integer, Fragment>();
	public static HashMap<Integer, Fragment> addeds = new HashMap<Integer, Fragment>();
	public static HashMap<Integer, Fragment> modifieds = new HashMap<Integer, Fragment>();
	public static HashMap<Integer, Fragment> unchangeds = new HashMap<Integer, Fragment>();
	public static HashMap<Integer, Fragment> deleteds = new HashMap<Integer, Fragment>();
	public static HashMap<Integer, Fragment> prev = new HashMap<Integer, Fragment>();

	public static int nextID = 1;

	private int id;
	private SourceFile sourceFile;
	private String code;
	private int startChar;
	private int length;
	/** 0-based lines */
	private int startLine;
	private int endLine;
	private HashMap<Integer, Integer> gramVector = new HashMap<Integer, Integer>();
	private int vectorLength;
	private byte type;
	private HashSet<Bucket> buckets = new HashSet<Bucket>();
	/** the ids of its clone partners */
	private HashSet<Integer> clones = new HashSet<Integer>();

	public Fragment() {
		this.id = nextID++;
	}

	/**
	 * Keeps the id of an earlier revision's fragment.
	 */
	public Fragment(int id) {
		this.id = id;
	}

	/**
	 * The distance between the two gram vectors: the sum of the count differences over the sum of
	 * all counts, from 0 (the same vector) to 1 (nothing shared). Fragments that overlap in one
	 * file are never clones.
	 */
	public double clonedTo(Fragment other) {
		if (match(other)[0] > 0)
			return 1;
		int difference = 0;
		for (int index : gramVector.keySet())
			difference += Math.abs(gramVector.get(index) - other.gramVector.getOrDefault(index, 0));
		for (int index : other.gramVector.keySet())
			if (!gramVector.containsKey(index))
				difference += other.gramVector.get(index);
		int total = vectorLength + other.vectorLength;
		return total == 0 ? 1 : difference * 1.0 / total;
	}

	/**
	 * [0] the characters that both cover, [1] those of their union; nothing shared when the files
	 * differ.
	 */
	public int[] match(Fragment other) {
		int[] matches = new int[2];
		int end = startChar + length, otherEnd = other.startChar + other.length;
		if (sourceFile.equals(other.sourceFile))
			matches[0] = Math.max(0, Math.min(end, otherEnd) - Math.max(startChar, other.startChar));
		matches[1] = length + other.length - matches[0];
		return matches;
	}

	/**
	 * Same file, and this range holds the other's.
	 */
	public boolean encloses(Fragment other) {
		return sourceFile.equals(other.sourceFile) && startChar <= other.startChar
				&& startChar + length >= other.startChar + other.length;
	}

	public String toString() {
		return sourceFile.fileLocation + ": " + (startLine + 1) + " - " + (endLine + 1) + "\r\n"
				+ (Main.doReport && code != null ? code + "\r\n" : "");
	}

	public void setVectorLength() {
		vectorLength = 0;
		for (int count : gramVector.values())
			vectorLength += count;
	}

	public int getVectorLength() {
		return vectorLength;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public SourceFile getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(SourceFile sourceFile) {
		this.sourceFile = sourceFile;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getStartChar() {
		return startChar;
	}

	public void setStartChar(int startChar) {
		this.startChar = startChar;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getStartLine() {
		return startLine;
	}

	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	public int getEndLine() {
		return endLine;
	}

	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	public HashMap<Integer, Integer> getGramVector() {
		return gramVector;
	}

	public void setGramVector(HashMap<Integer, Integer> gramVector) {
		this.gramVector = gramVector;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public HashSet<Bucket> getBuckets() {
		return buckets;
	}

	public void setBuckets(HashSet<Bucket> buckets) {
		this.buckets = buckets;
	}

	public HashSet<Integer> getClones() {
		return clones;
	}

	public void setClones(HashSet<Integer> clones) {
		this.clones = clones;
	}
}
