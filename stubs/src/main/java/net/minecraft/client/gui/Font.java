// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Measures and lays out text. */
public class Font {
    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** The text broken into lines that each fit in the width. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        throw new UnsupportedOperationException("not stood in yet");
    }
}
