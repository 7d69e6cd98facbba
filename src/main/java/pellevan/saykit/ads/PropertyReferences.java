package pellevan.saykit.ads;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Kotlin property handles for Java classes, built the way the Kotlin compiler builds them for delegated properties.
 */
public abstract class PropertyReferences {
    public static KProperty of(Class<?> owner, String name, String signature, int flags) {
        return Reflection.property1(new PropertyReference1Impl(owner, name, signature, flags));
    }
}
