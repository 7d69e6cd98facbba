/*
 * Stateless singleton ConsentStatus whose text form is "NotRequired". Any two instances compare
 * equal and share a fixed hash code, so comparisons do not depend on using INSTANCE.
 */
package pellevan.saykit.ads;

import org.jetbrains.annotations.NotNull;

public final class NotRequiredState implements ConsentStatus {
    @NotNull
    public static final NotRequiredState INSTANCE = new NotRequiredState();

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NotRequiredState)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 753757049;
    }

    @Override
    public final String toString() {
        return "NotRequired";
    }

}
