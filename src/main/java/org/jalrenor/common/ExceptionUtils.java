package org.jalrenor.common;

import org.apache.commons.lang3.function.FailableSupplier;

/**
 * Turns calls that throw checked exceptions, such as reflective invocations, into calls that
 * throw a runtime exception of the caller's choice.
 */
public abstract class ExceptionUtils {

    private ExceptionUtils() {
        // empty constructor
    }

    /**
     * Runs the call, rethrowing any failure as an IllegalStateException
     */
    public static <T> T wrapException(FailableSupplier<T, Exception> call) {
        return wrapException(call, IllegalStateException.class);
    }

    /**
     * Runs the call, rethrowing any failure as exceptionClass with the failure as its cause
     */
    public static <T, E extends RuntimeException> T wrapException(FailableSupplier<T, Exception> call, Class<E> exceptionClass) {
        return wrapException(call, exceptionClass, null, null);
    }

    /**
     * Runs the call, rethrowing any failure as exceptionClass with the failure as its cause
     *
     * @param call           The call to run
     * @param exceptionClass Runtime exception type to throw, it must have a (String, Throwable) constructor
     * @param message        Message of the thrown exception, the failure itself when null
     * @param signature      "Class#method" of the call, appended to the message when not null
     * @param <T>            Call result type
     * @param <E>            Thrown exception type
     *
     * @return The call's result
     */
    public static <T, E extends RuntimeException> T wrapException(FailableSupplier<T, Exception> call, Class<E> exceptionClass,
            String message, String signature) {
        try {
            return call.get();
        } catch (Exception e) {
            String text = (message != null ? message : e.toString()) + (signature != null ? " [" + signature + "]" : "");
            E wrapped;
            try {
                wrapped = exceptionClass.getConstructor(String.class, Throwable.class).newInstance(text, e);
            } catch (ReflectiveOperationException reflectionException) {
                throw new IllegalStateException(text, e);
            }
            throw wrapped;
        }
    }
}
