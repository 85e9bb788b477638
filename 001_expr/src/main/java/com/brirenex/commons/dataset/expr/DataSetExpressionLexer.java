/*
 * Turns the characters of a dataset expression into tokens, one per call to mTokens. The first
 * character picks the rule: whitespace and line breaks are consumed and skipped, quotes start a
 * string, digits make an integer, and letters or underscore make a word. Anything else is looked
 * up as a one- or two-character literal. Keywords and symbols get their type from their position
 * in DataSetExpressionParser.tokenNames, so this lexer and that array must stay in step.
 */
package com.brirenex.commons.dataset.expr;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;

/**
 * The lexer for the dataset expression language. It emits the token types of
 * DataSetExpressionParser: the literals take their index in the parser's tokenNames, and
 * whitespace and newlines are skipped.
 */
public class DataSetExpressionLexer extends Lexer {
    public static final int ID=4;
    public static final int NEGATIVE=5;
    public static final int INT=6;
    public static final int QUOTED_STRING=7;
    public static final int BOOLEAN=8;
    public static final int NULL=9;
    public static final int NEWLINE=10;
    public static final int WS=11;
    /**
     * Token types below this index are the named ones above, and literal lookup starts here so a
     * literal can never be mistaken for one of them.
     */
    private static final int FIRST_LITERAL=12;

    public DataSetExpressionLexer(CharStream input) {
        super(input);
    }

    public String getGrammarFileName() {
        return "DataSetExpression.g";
    }

    public void mTokens() throws RecognitionException {
        int c = input.LA(1);
        if (c == ' ' || c == '\t' || c == '\f') {
            consumeWhile(" \t\f");
            type = WS;
            skip();
        } else if (c == '\r' || c == '\n') {
            consumeWhile("\r\n");
            type = NEWLINE;
            skip();
        } else if (c == '\'') {
            quotedString();
        } else if (c == '-') {
            // The minus sign is always its own one-character token, so a negative number arrives
            // as NEGATIVE followed by INT.
            input.consume();
            type = NEGATIVE;
        } else if (Character.isDigit(c)) {
            while (Character.isDigit(input.LA(1))) {
                input.consume();
            }
            type = INT;
        } else if (Character.isLetter(c) || c == '_') {
            StringBuilder word = new StringBuilder();
            while (Character.isLetterOrDigit(input.LA(1)) || input.LA(1) == '_') {
                word.append((char) input.LA(1));
                input.consume();
            }
            // The word is read up to the first character that is not a letter, digit or
            // underscore, so "sales" and "city" in "sales.city" are separate words.
            type = wordType(word.toString());
        } else {
            // Only "==" and "!=" are two characters long; for "!=" the text is "!=", and any other
            // character is looked up alone.
            String text = (c == '=' || c == '!') && input.LA(2) == '=' ? (char) c + "=" : String.valueOf((char) c);
            type = literalType(text);
            if (type < 0) {
                throw new NoViableAltException("unexpected character", 0, 0, input);
            }
            // Characters are consumed only after the lookup succeeds, so a failed lookup throws
            // with the stream still on the bad character.
            for (int i = 0; i < text.length(); i++) {
                input.consume();
            }
        }
    }

    private void consumeWhile(String chars) {
        // At end of input LA(1) returns EOF, which indexOf never finds, so the loop stops there.
        while (chars.indexOf(input.LA(1)) >= 0) {
            input.consume();
        }
    }

    // a quote inside a string is written twice
    private void quotedString() throws RecognitionException {
        match('\'');
        while (true) {
            int c = input.LA(1);
            if (c == CharStream.EOF) {
                throw new NoViableAltException("unterminated string", 0, 0, input);
            }
            input.consume();
            // For 'Zoë''s', the first inner quote is followed by a second quote, so both are
            // consumed as content. The quote after s is followed by another character, which ends
            // the string.
            if (c == '\'') {
                if (input.LA(1) != '\'') {
                    break;
                }
                input.consume();
            }
        }
        type = QUOTED_STRING;
    }

    private static int wordType(String word) {
        // These checks come first and are case-sensitive, so "true", "false" and "null" never
        // resolve as literals, while "True" falls through to the literal lookup or ID.
        if (word.equals("true") || word.equals("false")) {
            return BOOLEAN;
        }
        if (word.equals("null")) {
            return NULL;
        }
        int literal = literalType(word);
        return literal < 0 ? ID : literal;
    }

    private static int literalType(String text) {
        String[] names = DataSetExpressionParser.tokenNames;
        for (int i = FIRST_LITERAL; i < names.length; i++) {
            // tokenNames holds literals in quoted form, so the word "and" is compared against
            // "'and'". The match's index is returned as the token type, and -1 means there was no
            // match.
            if (names[i].equals("'" + text + "'")) {
                return i;
            }
        }
        return -1;
    }
}
