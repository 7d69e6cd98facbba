/*
 * Stand-in for the SayPromo ad network's SayPromoTokenCallback: the bidding token, or why there is
 * none.
 */
package pellevan.saypromo;

public interface SayPromoTokenCallback {
    void onError(String errorMessage);

    void onSuccess(String token);
}
