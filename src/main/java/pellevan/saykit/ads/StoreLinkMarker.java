/*
 * Declares no methods; StoreLinksBuilder implements it as a marker type.
 */
package pellevan.saykit.ads;

public interface StoreLinkMarker {
}
