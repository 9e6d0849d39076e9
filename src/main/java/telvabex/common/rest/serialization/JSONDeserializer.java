/*
 * A recursive descent parser over one string. The cursor pos is the only state shared by the
 * readers. readValue picks a reader by the value's first character. Each reader starts with pos on
 * its opening character and leaves pos just past the value it returns, so the next reader resumes
 * where the last one stopped. Every failure is an Exception whose message ends with the cursor
 * position.
 */
package telvabex.common.rest.serialization;

/**
 * Parses strict JSON text into JSONObject, JSONArray, Long (numbers without fraction or exponent
 * that fit), Double, Boolean, String and null.
 */
public class JSONDeserializer {
    private final String text;
    /**
     * Index of the next unread character in text.
     */
    private int pos;

    public JSONDeserializer(String text) {
        this.text = text;
    }

    /**
     * The whole text must be one value, with only white space around it.
     */
    public Object deserialise() throws Exception {
        // Resetting the cursor lets the same instance parse its text again.
        pos = 0;
        Object value = readValue();
        skipWhiteSpace();
        // For "1 2" readValue returns 1 and stops at the '2', so this check throws.
        if (pos < text.length())
            throw error("Unexpected text after JSON value");
        return value;
    }

    /**
     * Leading white space is skipped here, so callers need not skip it before a value.
     */
    private Object readValue() throws Exception {
        skipWhiteSpace();
        if (pos >= text.length())
            throw error("Unexpected end of JSON text");
        char c = text.charAt(pos);
        switch (c) {
        case '{':
            return readObject();
        case '[':
            return readArray();
        case '"':
            return readString();
        case 't':
            // The whole literal must follow, so "tru" or "nul" throws "Unexpected text".
            return readWord("true", Boolean.TRUE);
        case 'f':
            return readWord("false", Boolean.FALSE);
        case 'n':
            return readWord("null", null);
        default:
            if (c == '-' || (c >= '0' && c <= '9'))
                return readNumber();
            throw error("Unexpected character '" + c + "'");
        }
    }

    private JSONObject readObject() throws Exception {
        JSONObject object = new JSONObject();
        pos++;
        skipWhiteSpace();
        // peek yields 0 at the end of the text, so a missing '}' fails on a check below rather
        // than indexing past the end.
        if (peek() == '}') {
            pos++;
            return object;
        }
        while (true) {
            skipWhiteSpace();
            if (peek() != '"')
                throw error("Member name expected");
            String name = readString();
            skipWhiteSpace();
            expect(':');
            object.put(name, readValue());
            skipWhiteSpace();
            // After a comma the loop demands a member name, so a trailing comma as in {"a":1,}
            // throws "Member name expected".
            if (peek() == ',') {
                pos++;
            } else {
                expect('}');
                return object;
            }
        }
    }

    private JSONArray readArray() throws Exception {
        JSONArray array = new JSONArray();
        pos++;
        skipWhiteSpace();
        if (peek() == ']') {
            pos++;
            return array;
        }
        while (true) {
            // In [1,] the comma leads here and readValue meets ']', which throws "Unexpected
            // character".
            array.add(readValue());
            skipWhiteSpace();
            if (peek() == ',') {
                pos++;
            } else {
                expect(']');
                return array;
            }
        }
    }

    private String readString() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Skips the opening quote; the loop consumes through the closing one.
        pos++;
        while (true) {
            if (pos >= text.length())
                throw error("Unterminated string");
            char c = text.charAt(pos++);
            if (c == '"')
                return sb.toString();
            // Raw characters below 0x20 must arrive escaped.
            if (c < 0x20)
                throw error("Control character in string");
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // A backslash at the very end yields 0, which falls to "Bad escape".
            char e = pos < text.length() ? text.charAt(pos++) : 0;
            switch (e) {
            case '"':
            case '\\':
            case '/':
                sb.append(e);
                break;
            case 'b':
                sb.append('\b');
                break;
            case 'f':
                sb.append('\f');
                break;
            case 'n':
                sb.append('\n');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 't':
                sb.append('\t');
                break;
            case 'u':
                if (pos + 4 > text.length())
                    throw error("Bad unicode escape");
                try {
                    // Exactly four hex digits make one UTF-16 unit. A surrogate pair arrives as
                    // two escapes and is rebuilt by appending both.
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                } catch (NumberFormatException nfe) {
                    throw error("Bad unicode escape");
                }
                pos += 4;
                break;
            default:
                throw error("Bad escape");
            }
        }
    }

    private Object readNumber() throws Exception {
        int start = pos;
        if (peek() == '-')
            pos++;
        int intStart = pos;
        skipDigits();
        // Rejects a sign with no digits ("-") and leading zeros ("012"); a lone "0" or "-0"
        // passes.
        if (pos == intStart || (text.charAt(intStart) == '0' && pos - intStart > 1))
            throw error("Bad number");
        boolean isInteger = true;
        if (peek() == '.') {
            isInteger = false;
            pos++;
            // A fraction needs at least one digit, so "1." throws.
            if (skipDigits() == 0)
                throw error("Bad number");
        }
        if (peek() == 'e' || peek() == 'E') {
            isInteger = false;
            pos++;
            if (peek() == '+' || peek() == '-')
                pos++;
            // The exponent needs digits after its optional sign, so "1e" and "1e+" throw.
            if (skipDigits() == 0)
                throw error("Bad number");
        }
        String number = text.substring(start, pos);
        if (isInteger) {
            try {
                // "42" gives Long 42. "1.0" stays a Double though whole, and "9223372036854775808"
                // overflows long and also becomes a Double.
                return Long.valueOf(number);
            } catch (NumberFormatException tooBig) {
                // Integers beyond the range of long fall back to Double below.
            }
        }
        return Double.valueOf(number);
    }

    private int skipDigits() {
        int start = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9')
            pos++;
        // Returns how many digits were consumed, so callers can reject an empty digit run.
        return pos - start;
    }

    private Object readWord(String word, Object value) throws Exception {
        if (!text.startsWith(word, pos))
            throw error("Unexpected text");
        pos += word.length();
        return value;
    }

    private void expect(char c) throws Exception {
        if (peek() != c)
            throw error("'" + c + "' expected");
        pos++;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skipWhiteSpace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Only the four JSON white space characters count.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
                break;
            pos++;
        }
    }

    private Exception error(String message) {
        // The position is the cursor at the moment of failure, which inside a string is just past
        // the offending character.
        return new Exception(message + " at position " + pos);
    }
}
