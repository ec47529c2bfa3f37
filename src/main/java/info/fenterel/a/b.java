package info.fenterel.a;

/**
 * CryptTask's callback: b gets the decrypted text, c the error text.
 */
public interface b {
    void b(String result);

    void c(String error);
}
