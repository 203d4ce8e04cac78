package com.galritro.songs.PrincessShahrzad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the part of the host that Android does on a device and Robolectric only records: a
 * started service's intent reaches that service's onStartCommand (the service is created first if
 * it is not running), a bind gets the service's onBind binder, an IntentService's worker is let
 * finish, and a service that stopped itself is destroyed.
 */
final class Host {
    private static Application application;
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static final Set<String> bindable = new HashSet<>();
    private static int startId;

    /** The app; each test gets a new one, and with it a new process: its statics start empty. */
    static Application app() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            bindable.clear();
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "caches_by_file", null);
            ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
            Audio521004_PlaylistManager.setLastPlaylist(null);
        }
        return application;
    }

    /** The running instance of the service, created as Android creates it. */
    static <T extends Service> T service(Class<T> type) {
        app();
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /** Lets bindService() for the service connect to its onBind binder. */
    static void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(app(), type);
        bindable.add(type.getName());
        shadowOf(app()).setComponentNameAndServiceForBindService(
                intent.getComponent(), service(type).onBind(intent));
    }

    /** Records the app's local broadcasts of the named actions, each the prefix and a name. */
    static List<Intent> listen(String prefix, String... names) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The broadcasts' action names, without their prefix. */
    static List<String> names(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** Runs started services, their workers and the main looper until nothing is left to do. */
    static void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            // Robolectric records a bind among the started services: it is no start.
            if (intent != null && intent.getAction() == null
                    && bindable.contains(intent.getComponent().getClassName())) {
                continue;
            }
            if (intent != null) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                continue;
            }
            boolean stopped = false;
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
                if (shadowOf(service).isStoppedBySelf()) {
                    running.values().remove(controller);
                    controller.destroy();
                    stopped = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!stopped && shadowOf(app()).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Runs the host until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
