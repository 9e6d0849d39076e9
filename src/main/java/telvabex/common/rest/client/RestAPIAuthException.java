/*
 * Checked exception that carries only a message, caught apart from other exceptions when
 * authentication fails.
 */
package telvabex.common.rest.client;

/**
 * Authentication Exception 
 */
public class RestAPIAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestAPIAuthException(String message) {
        super(message);
    }
    
}
