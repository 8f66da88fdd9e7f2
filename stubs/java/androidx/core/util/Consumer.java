// Stand-in for androidx.core (not served here): the one interface FoldKeyboardWindow uses.
package androidx.core.util;

public interface Consumer<T> {
    void accept(T t);
}
