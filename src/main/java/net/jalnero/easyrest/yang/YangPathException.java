/*
 * Unchecked exception for malformed paths, unknown attributes, type mismatches and instantiation
 * failures.
 */
package net.jalnero.easyrest.yang;

public class YangPathException extends RuntimeException {
    public YangPathException(String errmsg) {
        super(errmsg);
    }
}
