/*
 * Splits user input on runs of whitespace into a Tokenized, through one shared instance.
 */
package com.ralvinix.dpushell.service;

public final class Tokenizer {

    private static final Tokenizer instance = new Tokenizer ();

    public Tokenized tokenize(String userInput) {
        Tokenized tokenized = new Tokenized ();
        // Leading whitespace yields an empty first word, and that empty word is still added.
        String[] words = userInput.split ("\\s+");
        for (String eachWord : words) {
            tokenized.addWord (eachWord);
        }
        return tokenized;
    }

    public static Tokenizer instance() {
        return instance;
    }
}
