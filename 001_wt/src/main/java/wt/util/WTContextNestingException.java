/*
 * Unchecked exception visible only inside wt.util that carries just a message.
 */
package wt.util;

class WTContextNestingException extends RuntimeException {
    private static final long serialVersionUID = -4160376263138321234L;

    WTContextNestingException(String msg) {
	super(msg);
    }
}
