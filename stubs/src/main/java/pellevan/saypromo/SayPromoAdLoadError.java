/*
 * Stand-in for the SayPromo ad network's SayPromoAdLoadError: why an interstitial did not load.
 */
package pellevan.saypromo;

public class SayPromoAdLoadError {
    private final int code;
    private final String message;

    public SayPromoAdLoadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SayPromoAdLoadError(code=" + code + ", message=" + message + ")";
    }
}
