/*
 * Turns a string into one token per char. Han characters are transliterated to upper-case Latin
 * through an ICU Transliterator; every other char is copied as it is. A single shared instance,
 * created on the first getInstance call, holds the transliterator.
 */
package com.obdefen.ephone.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits a name into one token a character: a Han character becomes a pinyin token (type 2) through
 * the platform's ICU transliteration, any other character a token of its own.
 */
public class HanziToPinyin {

	private static HanziToPinyin instance = null;

	/**
	 * Han-Latin gives toned pinyin, and Latin-ASCII then strips the tone marks, so the target is
	 * plain ASCII.
	 */
	private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;

		public int type;
		public String source;
		public String target;
	}

	public static synchronized HanziToPinyin getInstance() {
		if (instance == null) {
			instance = new HanziToPinyin();
		}
		return instance;
	}

	/**
	 * A null input gives an empty list. Example: "Li 明" gives tokens L, i and a space (LATIN),
	 * then MING (PINYIN).
	 */
	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null) {
			return tokens;
		}
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			Token token = new Token();
			token.source = String.valueOf(c);
			// The test runs per char. A character outside the Basic Multilingual Plane is seen as
			// two surrogate chars, and each becomes a LATIN token.
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				token.type = Token.PINYIN;
				token.target = transliterator.transliterate(token.source).toUpperCase();
			} else {
				token.type = Token.LATIN;
				token.target = token.source;
			}
			tokens.add(token);
		}
		return tokens;
	}
}
