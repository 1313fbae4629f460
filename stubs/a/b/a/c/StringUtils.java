// Stand-in for the consent SDK's internal string helper (a.b.a.c, the vendor SDK is not served here).
package a.b.a.c;

public final class StringUtils {
    private StringUtils() {}

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
