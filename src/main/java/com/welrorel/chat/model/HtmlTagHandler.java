/*
 * Handles the tags Html.fromHtml passes on while it builds the text. A strike-through opening
 * leaves a zero-length mark at the end of the output, and the closing tag swaps the newest mark
 * for a real span over the text written since. List tags add line breaks and a number or bullet,
 * and the two fields carry the numbering from one call to the next.
 */
package com.welrorel.chat.model;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Tags of the admin messages that Html.fromHtml leaves to a handler: strike-through (del, s,
 * strike) and numbered lists (ol with li).
 */
public class HtmlTagHandler implements Html.TagHandler {

    /**
     * Last number given inside the current ol; reset to 0 on both its opening and its closing tag.
     */
    private int _olIndex = 0;
    private boolean _inOl = false;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        String name = tag.toLowerCase();
        if (name.equals("del") || name.equals("s") || name.equals("strike")) {
            if (opening) {
                output.setSpan(new StrikethroughSpan(), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
            } else {
                StrikethroughSpan mark = lastMark(output);
                if (mark != null) {
                    int start = output.getSpanStart(mark);
                    output.removeSpan(mark);
                    // An empty range, as in <s></s>, gets no span.
                    if (start != output.length()) {
                        output.setSpan(new StrikethroughSpan(), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } else if (name.equals("ol")) {
            _inOl = opening;
            _olIndex = 0;
        } else if (name.equals("li")) {
            newLine(output);
            if (opening) {
                // Example: three li inside an ol give "1. ", "2. ", "3. "; outside an ol each item
                // gets a bullet.
                output.append(_inOl ? (++_olIndex) + ". " : "\u2022 ");
            }
        } else if (name.equals("ul")) {
            newLine(output);
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }

    private static StrikethroughSpan lastMark(Editable output) {
        StrikethroughSpan[] spans = output.getSpans(0, output.length(), StrikethroughSpan.class);
        // Scans from the end of the array and returns the first span still flagged as a mark; null
        // when none is open.
        for (int i = spans.length - 1; i >= 0; i--) {
            if (output.getSpanFlags(spans[i]) == Spanned.SPAN_MARK_MARK) {
                return spans[i];
            }
        }
        return null;
    }
}
