package com.galritro.songs.PrincessShahrzad;

import android.app.Service;
import android.os.Binder;

/**
 * Binder of a local service; bound clients get the service itself.
 */
class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
