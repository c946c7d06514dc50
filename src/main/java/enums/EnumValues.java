/* The 1-based codes of an int-coded enum with n entries: 1 to n. */
package enums;

public final class EnumValues {
    public static int[] ordinals(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = i + 1;
        return values;
    }
}
