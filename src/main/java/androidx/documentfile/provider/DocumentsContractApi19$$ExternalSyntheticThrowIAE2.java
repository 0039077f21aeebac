/*
 * Throws IllegalArgumentException with String.valueOf of the argument as its message, so null
 * gives "null".
 */
package androidx.documentfile.provider;

public final class DocumentsContractApi19$$ExternalSyntheticThrowIAE2 {
    public static void m(Object obj) {
        throw new IllegalArgumentException(String.valueOf(obj));
    }
}
