/*
 * Unchecked exception that carries only a message.
 */
package net.jalnero.easyrest.yang;

public class YangListKeyException extends RuntimeException {

    public YangListKeyException(String errmsg) {
        super(errmsg);
    }

}
