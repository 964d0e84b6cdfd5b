/**
 * Keypad text entry, the multi-tap way: a digit key types its first letter, and the same key
 * pressed again within a second of being let go turns that letter into its next one.
 */
public final class Selector {

    /**
     * Fixes the pending letter; GameScreen sets it on LEFT or the clear key.
     */
    public static boolean confirmed;
    public static StringBuffer text = new StringBuffer();
    private static final String[] LETTERS = { " 0", ".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    private static int lastKey = -1;
    private static long releaseTime;

    public static void release() {
        releaseTime = System.currentTimeMillis();
    }

    public static void type(int key) {
        String letters = LETTERS[key - '0'];
        int last = text.length() - 1;
        if (key == lastKey && !confirmed && System.currentTimeMillis() - releaseTime < 1000) {
            text.setCharAt(last, letters.charAt((letters.indexOf(text.charAt(last)) + 1) % letters.length()));
        } else {
            text.append(letters.charAt(0));
        }
        lastKey = key;
        confirmed = false;
    }

    /**
     * Removes the last letter; the next key starts a new one.
     */
    public static void delete() {
        if (text.length() > 0) {
            text.setLength(text.length() - 1);
        }
        lastKey = -1;
        confirmed = false;
    }
}
