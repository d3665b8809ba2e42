/*
 * Holds parsing state: a list of items, a position and a state byte. It also holds two shared
 * splitters built on single-character matchers for ':' and '*'.
 */
package unnamed;

import java.util.ArrayList;

public final class TokenParser {

    /**
     * These are static, so every TokenParser shares the same two splitter instances.
     */
    public static final TextSplitter colonParser = new TextSplitter( new Delegate( new SingleCharMatcher(':') ) );
    public static final TextSplitter starParser = new TextSplitter( new Delegate( new SingleCharMatcher('*') ) );

    // ====================================================

    public final ArrayList items;

    public int position;
    public byte state;

    // ====================================================

    public TokenParser() {
        items = new ArrayList();
        // position starts at the default int value, 0.
        state = 0;
    } // TokenParser

} // TokenParser
