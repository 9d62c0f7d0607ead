import java.util.Vector;

public final class TextWrapper {

    /**
     * Breaks the text at spaces into lines no wider than width. A single word wider than that
     * keeps a line of its own.
     */
    public static String[] wrap(String text, BitmapFont font, int width) {
        Vector lines = new Vector();
        String line = "";
        // The loop runs while start <= length, so a trailing space, or empty text, still yields a
        // last empty word. end + 1 skips the space.
        for (int start = 0, end; start <= text.length(); start = end + 1) {
            end = text.indexOf(' ', start);
            if (end < 0) end = text.length();
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // Only a non-empty line is broken, so an overlong word starts a line and keeps it.
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else line = joined;
        }
        // The last line is always added, so empty text gives one empty line.
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
