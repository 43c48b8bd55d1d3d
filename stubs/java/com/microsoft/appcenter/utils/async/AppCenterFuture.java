// Stand-in for App Center's AppCenterFuture: a value that is already known.
package com.microsoft.appcenter.utils.async;

public class AppCenterFuture<T> {
    private final T value;

    public AppCenterFuture(T value) {
        this.value = value;
    }

    public void thenAccept(AppCenterConsumer<T> consumer) {
        consumer.accept(value);
    }
}
