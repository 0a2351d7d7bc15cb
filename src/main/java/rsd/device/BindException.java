/*
 * Checked exception for bind-flow failures, with or without a message.
 */
package rsd.device;

public class BindException extends Exception {
    public BindException() {
        super();
    }

    public BindException(String message) {
        super(message);
    }
}
