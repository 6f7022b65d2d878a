package ralremex.sign;

/**
 * On a Mac the token is read as on Linux, through SunPKCS11.
 */
public class MACStore extends LinuxStore {
}
