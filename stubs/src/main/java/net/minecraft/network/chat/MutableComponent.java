// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<ChatFormatting> styles = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        styles.add(style);
        return this;
    }

    /** The translation key, or null for a literal. */
    public String getKey() {
        return key;
    }

    @Override
    public String getString() {
        if (key == null) return text;
        String pattern = net.minecraft.locale.Language.getInstance().getOrDefault(key, null);
        if (pattern != null) return format(pattern);
        // Real Minecraft, finding no translation, formats the key itself as the pattern and
        // appends no arguments; this stub appends each argument after the key, separated by
        // spaces.
        if (args.length == 0) return key;
        StringBuilder builder = new StringBuilder(key);
        for (Object arg : args) builder.append(' ').append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        return builder.toString();
    }

    /** Fills %s (the next argument), %n$s (the n-th) and %% in the translated text. */
    private String format(String pattern) {
        StringBuilder builder = new StringBuilder();
        int next = 0;
        for (int index = 0; index < pattern.length(); index++) {
            char character = pattern.charAt(index);
            if (character != '%' || index + 1 >= pattern.length()) {
                builder.append(character);
                continue;
            }
            int end = index + 1;
            while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) end++;
            if (pattern.charAt(index + 1) == '%') {
                builder.append('%');
                index++;
            } else if (end == index + 1 && pattern.charAt(end) == 's') {
                builder.append(argument(next++));
                index = end;
            } else if (end > index + 1 && pattern.startsWith("$s", end)) {
                builder.append(argument(Integer.parseInt(pattern.substring(index + 1, end)) - 1));
                index = end + 1;
            } else {
                builder.append(character);
            }
        }
        return builder.toString();
    }

    private String argument(int index) {
        if (index < 0 || index >= args.length) return "";
        return args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
    }

    @Override
    public boolean equals(Object other) {
        // Real Minecraft counts the style in equality; here equals and hashCode ignore the styles
        // added by withStyle.
        return other instanceof MutableComponent component && Objects.equals(component.text, text)
                && Objects.equals(component.key, key) && Arrays.equals(component.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key) * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return getString();
    }
}
