/*
 * Builds XML text by appending to one buffer. A stack of open element names lets writeEndTag close
 * the right element. startTagOpen records that the last start tag still lacks its '>', which is
 * why attributes must come right after writeStartTag. It also lets an element with no content
 * collapse to "/>". Calls run as writeStartTag, then any writeAttribute, then text or children,
 * then writeEndTag.
 */
package telvabex.common.rest.serialization;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds escaped XML text into a StringBuffer. A start tag stays open for writeAttribute until
 * text, a child or its end tag follows; writeEndTag closes the innermost open element.
 */
public class XMLWriter {
    private final StringBuffer out;
    private final Deque<String> openTags = new ArrayDeque<String>();
    /**
     * True between writeStartTag and the next write, child tag or end tag.
     */
    private boolean startTagOpen = false;

    public XMLWriter() {
        this(new StringBuffer());
    }

    public XMLWriter(StringBuffer out) {
        this.out = out;
    }

    public void writeStartDocument() {
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    }

    public void writeStartTag(String name) {
        // Finishing the pending tag first makes the new element a child of the one still open.
        closeStartTag();
        out.append('<').append(name);
        openTags.push(name);
        startTagOpen = true;
    }

    public void writeAttribute(String name, String value) {
        if (!startTagOpen)
            throw new IllegalStateException("Attribute '" + name + "' written outside a start tag");
        out.append(' ').append(name).append("=\"").append(escape(value, true)).append('"');
    }

    public void write(String text) {
        closeStartTag();
        out.append(escape(text, false));
    }

    public void writeCompleteTag(String name, String text) {
        writeStartTag(name);
        if (text != null)
            write(text);
        writeEndTag();
    }

    public void writeEndTag() {
        // ArrayDeque.pop throws NoSuchElementException when no element is open.
        String name = openTags.pop();
        // Nothing was written inside, so writeCompleteTag("a", null) gives "<a/>".
        if (startTagOpen) {
            out.append("/>");
            startTagOpen = false;
        } else
            out.append("</").append(name).append('>');
    }

    /**
     * Finishes a pending start tag so that the buffer holds well-formed text so far.
     */
    public void flush() {
        closeStartTag();
    }

    /**
     * Closes every element still open and returns the whole text.
     */
    public String getXMLString() {
        // Each end tag is written by innermost first, so nested output stays balanced.
        while (!openTags.isEmpty())
            writeEndTag();
        return out.toString();
    }

    private void closeStartTag() {
        if (startTagOpen) {
            out.append('>');
            startTagOpen = false;
        }
    }

    private static String escape(String s, boolean attribute) {
        // A null value adds nothing, though write(null) still finishes a pending start tag.
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                // Attribute values are delimited by double quotes, so a quote needs escaping only
                // there.
                sb.append(attribute ? "&quot;" : "\"");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
