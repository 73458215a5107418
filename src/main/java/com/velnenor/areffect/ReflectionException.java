/*
 * Unchecked wrapper ReflectionUtil uses so reflective failures need no throws clauses.
 */
package com.velnenor.areffect;

final class ReflectionException extends RuntimeException {
    private static final long serialVersionUID = 409801478069552168L;

    public ReflectionException(Throwable throwable) {
        super(throwable);
    }
}
