/*
 * Adds no members to AdProvider; it is the same contract under another name.
 */
package pellevan.saykit.ads;

public interface AdPlatform extends AdProvider {

}
