/*
 * Checks that a string holds exactly one complete JSON value, using a recursive-descent scan that
 * only moves the shared cursor `at` forward and builds nothing. validate skips whitespace, reads
 * one value, skips whitespace again and then rejects anything left over. value looks at the first
 * character and dispatches to a string, object, array, literal or number. Every failure throws an
 * IOException that carries the one-based character position, and nesting beyond a fixed depth is
 * refused.
 */
package com.qualetro.manager;

import java.io.IOException;

final class StrictJson {
    private final String text;
    private int at;

    private StrictJson(final String text) { this.text = text; }

    /**
     * Trailing text is rejected here. For "{} x" the value ends at 2 and space moves to 3, but the
     * length is 4, so bad is called.
     */
    static void validate(final String text) throws IOException {
        final StrictJson parser = new StrictJson(text);
        parser.space();
        parser.value(0);
        parser.space();
        if (parser.at != text.length()) parser.bad();
    }

    private void bad() throws IOException { throw new IOException("Ungültiges JSON bei Zeichen " + (at + 1) + "."); }
    private void space() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }
    private boolean take(final char expected) {
        if (at < text.length() && text.charAt(at) == expected) { at++; return true; }
        return false;
    }
    private void string() throws IOException {
        if (!take('"')) bad();
        while (at < text.length()) {
            final char character = text.charAt(at++);
            if (character == '"') return;
            if (character < 0x20) bad();
            if (character == '\\') {
                if (at >= text.length()) bad();
                final char escaped = text.charAt(at++);
                if (escaped == 'u') {
                    for (int i = 0; i < 4; i++) {
                        if (at >= text.length() || Character.digit(text.charAt(at++), 16) < 0) bad();
                    }
                } else if ("\"\\/bfnrt".indexOf(escaped) < 0) {
                    bad();
                }
            }
        }
        bad();
    }
    private void value(final int depth) throws IOException {
        // The top-level value has depth 0, and each container passes depth + 1 to its children. A
        // value reached at depth 49 is refused.
        if (depth > 48) throw new IOException("JSON ist zu tief verschachtelt.");
        space();
        if (at >= text.length()) bad();
        final char first = text.charAt(at);
        if (first == '"') { string(); return; }
        if (take('{')) {
            space();
            if (take('}')) return;
            // Each member needs a string key, a colon and a value, with commas between members. A
            // trailing comma fails because string then demands a quote where '}' stands.
            for (;;) {
                space(); string(); space();
                if (!take(':')) bad();
                value(depth + 1); space();
                if (take('}')) return;
                if (!take(',')) bad();
            }
        }
        if (take('[')) {
            space();
            if (take(']')) return;
            for (;;) {
                value(depth + 1); space();
                if (take(']')) return;
                if (!take(',')) bad();
            }
        }
        // Literals are matched by prefix only. "trues" consumes "true", and the leftover "s" is
        // then rejected by the caller.
        for (final String literal : new String[] {"true", "false", "null"}) {
            if (text.startsWith(literal, at)) { at += literal.length(); return; }
        }
        // Numbers follow the JSON grammar: an optional minus, then either 0 or a nonzero digit
        // with more digits, then an optional fraction and exponent, each needing at least one
        // digit. "01" reads 0 and stops, leaving "1" for validate to reject. A lone "-" fails at
        // the digit check.
        final int start = at;
        take('-');
        if (!take('0')) {
            if (at >= text.length() || text.charAt(at) < '1' || text.charAt(at) > '9') bad();
            while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
        }
        if (take('.')) {
            final int digits = at;
            while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
            if (digits == at) bad();
        }
        if (take('e') || take('E')) {
            if (!take('+')) take('-');
            final int digits = at;
            while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
            if (digits == at) bad();
        }
        if (at == start) bad();
    }
}
