/*
 * Runtime exception carrying only a message, thrown when a startup check fails.
 */
package com.af.v4.system.common.core.exception;

/**
 * 服务启动等检查未通过时抛出的异常
 */
public class CheckedException extends RuntimeException {

    public CheckedException(String message) {
        super(message);
    }
}
