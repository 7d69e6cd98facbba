/*
 * Stateless singleton ConsentStatus whose text form is "Required". Any two instances compare equal
 * and share a fixed hash code, so comparisons do not depend on using INSTANCE.
 */
package pellevan.saykit.ads;

import org.jetbrains.annotations.NotNull;

public final class RequiredState implements ConsentStatus {
    @NotNull
    public static final RequiredState INSTANCE = new RequiredState();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RequiredState)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 624580888;
    }

    @Override
    public final String toString() {
        return "Required";
    }

}
