package pellevan.saykit.ads;

/**
 * The advertising id source.
 */
public interface IdfaProvider {
}
