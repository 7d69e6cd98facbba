/*
 * Stateless singleton ConsentStatus whose text form is "Obtained". Any two instances compare equal
 * and share a fixed hash code, so comparisons do not depend on using INSTANCE.
 */
package pellevan.saykit.ads;

import org.jetbrains.annotations.NotNull;

public final class ObtainedState implements ConsentStatus {
    @NotNull
    public static final ObtainedState INSTANCE = new ObtainedState();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ObtainedState)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 1390986621;
    }

    @Override
    public final String toString() {
        return "Obtained";
    }

}
