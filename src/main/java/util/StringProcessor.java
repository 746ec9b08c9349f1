package util;

import java.util.ArrayList;

/**
 * Splits identifiers into words and aligns the words of two identifiers.
 */
public class StringProcessor {
	/**
	 * The words of an identifier, split at case changes, underscores and digits, each word's
	 * letters kept as written: getFooBar gives get, Foo, Bar; HTTPServer gives HTTP, Server. Runs
	 * of underscores and of digits are tokens of their own (MAX_SIZE2 gives MAX, _, SIZE, 2), so
	 * the tokens joined give the identifier back.
	 */
	public static ArrayList<String> serialize2(String identifier) {
		ArrayList<String> tokens = new ArrayList<String>();
		int start = 0;
		for (int i = 1; i <= identifier.length(); i++) {
			if (i == identifier.length() || isBoundary(identifier, i)) {
				tokens.add(identifier.substring(start, i));
				start = i;
			}
		}
		return tokens;
	}

	// a word ends before position i
	private static boolean isBoundary(String s, int i) {
		char prev = s.charAt(i - 1), c = s.charAt(i);
		if (kind(prev) != kind(c))
			return !(Character.isUpperCase(prev) && Character.isLowerCase(c));
		// the last capital of a run of capitals starts the next word: HTTPServer
		return Character.isUpperCase(prev) && Character.isUpperCase(c) && i + 1 < s.length()
				&& Character.isLowerCase(s.charAt(i + 1));
	}

	// 0 underscore, 1 digit, 2 capital, 3 other letter; a capital followed by small letters is one word
	private static int kind(char c) {
		if (c == '_')
			return 0;
		if (Character.isDigit(c))
			return 1;
		return Character.isUpperCase(c) ? 2 : 3;
	}

	/**
	 * One entry per token of tokens2: the index of the token of tokens1 that it is aligned with by a
	 * longest common subsequence of equal tokens, or -1.
	 */
	public static ArrayList<Integer> match(ArrayList<String> tokens1, ArrayList<String> tokens2) {
		int n1 = tokens1.size(), n2 = tokens2.size();
		int[][] lcs = new int[n1 + 1][n2 + 1];
		for (int i = n1 - 1; i >= 0; i--)
			for (int j = n2 - 1; j >= 0; j--)
				lcs[i][j] = tokens1.get(i).equals(tokens2.get(j)) ? lcs[i + 1][j + 1] + 1
						: Math.max(lcs[i + 1][j], lcs[i][j + 1]);
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (int j = 0; j < n2; j++)
			result.add(-1);
		for (int i = 0, j = 0; i < n1 && j < n2;) {
			if (tokens1.get(i).equals(tokens2.get(j))) {
				result.set(j, i);
				i++;
				j++;
			} else if (lcs[i + 1][j] >= lcs[i][j + 1])
				i++;
			else
				j++;
		}
		return result;
	}

	/**
	 * The replacement written in the letter case of the original: (Foo, bar) gives Bar, (FOO, bar)
	 * gives BAR, (foo, bar) gives bar.
	 */
	public static String getToken(String original, String replacement) {
		if (original.isEmpty() || replacement.isEmpty() || !Character.isUpperCase(original.charAt(0)))
			return replacement.toLowerCase();
		if (original.length() > 1 && original.equals(original.toUpperCase()))
			return replacement.toUpperCase();
		return Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1).toLowerCase();
	}
}
