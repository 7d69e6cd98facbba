/*
 * Interface with no members, so implementing it adds no behaviour.
 */
package pellevan.saykit.ads;

public interface MarkerInterface {

}
