/*
 * Plain int codes rather than an enum: GRANTED, DENIED and TIMEOUT are the distinct values 0 to 2.
 */
package remote.control.tv;

/**
 * The TV's possible answers to an authentication request.
 */
public final class AuthResult {

    public static final int GRANTED = 0;
    public static final int DENIED = 1;
    public static final int TIMEOUT = 2;
}
