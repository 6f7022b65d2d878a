package ralremex.sign;

/**
 * A PKCS#12 file's store. Websigner holds a field of it and calls nothing on it yet.
 */
public class P12Store {
}
