/*
 * Stand-in for the protector's loader. The real one loaded a protected native library that held
 * the bodies of MyNativeActivity's native methods; that library is not part of this source, so
 * there is nothing to load and stub() does nothing.
 */
package np.dcc.protect;

public class EntryPoint {
    public static void stub(int id) {
    }
}
