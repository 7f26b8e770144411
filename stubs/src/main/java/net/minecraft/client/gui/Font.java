// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures and lays out text in a plain fixed-width font: every character is 6 pixels wide (5 of
 * glyph and 1 of space) and a line is 9 pixels high.
 */
public class Font {
    /** Width of one character, its spacing included. */
    static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, chars);
    }

    /**
     * The text broken into lines that each fit in the width: at spaces where possible, inside a
     * word longer than the width, and at every line break.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        String plain = text instanceof Component component ? component.getString() : String.valueOf(text);
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : plain.split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    lines.add(new Line(rest.substring(0, perLine)));
                    rest = rest.substring(perLine);
                } else {
                    lines.add(new Line(rest.substring(0, cut)));
                    rest = rest.substring(cut + 1);
                }
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    /** The plain text of a laid-out line. */
    static String text(FormattedCharSequence sequence) {
        return sequence instanceof Line line ? line.text() : String.valueOf(sequence);
    }

    /** One laid-out line of text. */
    record Line(String text) implements FormattedCharSequence {
        @Override
        public String toString() {
            return text;
        }
    }
}
