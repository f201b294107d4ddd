package mellevex.exception;

/**
 * General checked exception of the mellevex code.
 */
public class IMException extends Exception {
    /**
     * The class adds no fields beyond those of Exception.
     */
    private static final long serialVersionUID = 1L;

    public IMException(String message) {
        super(message);
    }
}
