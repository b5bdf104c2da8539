package com.lorrafen.rx;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

public class RxErrors {
    // installs the handler only if no error handler has been set yet
    public static void setErrorHandler(Consumer<? super Throwable> errorHandler) {
        if (!RxJavaPlugins.isLockdown() && RxJavaPlugins.getErrorHandler() == null) {
            RxJavaPlugins.setErrorHandler(errorHandler);
        }
    }
}
