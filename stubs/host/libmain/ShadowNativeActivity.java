/*
 * Stand-in for the native engine (libmain) that NativeActivity loads in onCreate. Robolectric cannot
 * run NativeActivity.onCreate (it casts the class loader to BaseDexClassLoader and loads the
 * engine's library), so this shadow runs Activity.onCreate alone; NativeActivity's other native
 * calls are no-ops under Robolectric. Registered in src/test/resources/robolectric.properties.
 */
package libmain;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
