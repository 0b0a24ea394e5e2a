/*
 * Runs one jUPnP service for the whole process and turns its discovery callbacks into
 * route-provider updates. For one chosen device, it looks up the AVTransport, ConnectionManager
 * and RenderingControl services and keeps event subscriptions on them. getInstance builds and
 * starts the stack once, and the registry listener posts each MediaRenderer add, update or removal
 * to the main thread. initialize(device) must run before the service getters or capability checks
 * give anything but null or false for that device: it stores the device, resolves the services,
 * records seek and mute support, and subscribes. release() stops the stack and clears the
 * singleton, so the next getInstance builds a new helper.
 */
package com.nordeto.simplecast.upnp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.ModelUtils;
import com.nordeto.simplecast.utils.UpnpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidRouter;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableTypeDetails;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.support.model.SeekMode;
import org.jupnp.transport.Router;

/**
 * Process-wide owner of the jUPnP stack: discovers MediaRenderer devices, resolves the
 * services of the selected device, and keeps one GENA subscription per service id.
 */
public final class UpnpCoreHelper {

    /**
     * Subscription duration asked of the renderer, in seconds (600 s is ten minutes); every
     * SubscriptionCallback made here uses it.
     */
    private static final int DEFAULT_SUBSCRIPTION_DURATION_SECONDS = 600;
    private static final String TAG = LogHelper.makeLogTag(UpnpCoreHelper.class);

    /**
     * Created lazily under the class lock in getInstance and set back to null by release().
     */
    private static UpnpCoreHelper INSTANCE;

    private UpnpService mUpnpService;

    private Context mAppContext;

    private UpnpRegistryListener mUpnpRegistryListener;

    private final UpnpRouteProvider mUpnpRouteProvider;

    /**
     * One active subscription per service id string such as "AVTransport". It is a
     * ConcurrentHashMap because the subscription callbacks add and remove entries while
     * initialize() reads them.
     */
    private final Map<String, SubscriptionCallback> mSubscriptionCallbacks;

    /**
     * Whether a device's AVTransport Seek accepts REL_TIME. It is filled by findServiceByDevice,
     * and a device that has never been initialized has no entry, which reads as false.
     */
    private final Map<Device, Boolean> mRelTimeSeekModeCapability;

    /**
     * Whether a device's RenderingControl has both a SetMute action and a Mute state variable. It
     * is filled and defaulted the same way as the seek map.
     */
    private final Map<Device, Boolean> mSetMuteCapability;

    /**
     * Device from the last initialize(). The three service fields below belong to it and are null
     * where that device lacks the service or is not a UPnP device.
     */
    private Device mDevice;

    private org.jupnp.model.meta.Service mAVTransportService;

    private org.jupnp.model.meta.Service mConnectionManagerService;

    private org.jupnp.model.meta.Service mRenderingControlService;

    /**
     * Only the first caller's context is used, reduced to the application context so the singleton
     * holds no Activity; later callers get the existing instance.
     */
    public static synchronized UpnpCoreHelper getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new UpnpCoreHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public org.jupnp.model.meta.Service getAVTransportService() {
        return mAVTransportService;
    }

    public org.jupnp.model.meta.Service getConnectionManagerService() {
        return mConnectionManagerService;
    }

    public org.jupnp.model.meta.Service getRenderingControlService() {
        return mRenderingControlService;
    }

    /**
     * The device initialize() was last called for, or null.
     */
    public Device getDevice() {
        return mDevice;
    }

    /**
     * False when no device is set or when its AVTransport was never found, because the map entry
     * is only written once that service has been resolved.
     */
    public boolean hasRelTimeSeekModeCapability() {
        if (mDevice == null) {
            return false;
        }
        else if (mRelTimeSeekModeCapability.containsKey(mDevice)) {
            return mRelTimeSeekModeCapability.get(mDevice).booleanValue();
        }
        else {
            return false;
        }
    }

    /**
     * Same lookup as hasRelTimeSeekModeCapability, against the mute map. It stays false until a
     * RenderingControl service has been resolved for the current device.
     */
    public boolean hasSetMuteCapability() {
        if (mDevice == null) {
            return false;
        }
        else if (mSetMuteCapability.containsKey(mDevice)) {
            return mSetMuteCapability.get(mDevice).booleanValue();
        }
        else {
            return false;
        }
    }

    private UpnpCoreHelper(final Context context) {
        mAppContext = context;
        mUpnpService = createUpnpService();
        mUpnpService.startup();
        mUpnpRegistryListener = new UpnpRegistryListener();
        getRegistry().addListener(mUpnpRegistryListener);

        mUpnpRouteProvider = UpnpRouteProvider.getInstance(mAppContext);

        // These initial capacities are sizing hints only; the maps grow past them.
        mSubscriptionCallbacks = new ConcurrentHashMap<>(3);
        mRelTimeSeekModeCapability = new HashMap<>(5);
        mSetMuteCapability = new HashMap<>(5);
    }

    /**
     * Limits the services jUPnP processes to the three used here.
     */
    private UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration() {
            @Override
            public ServiceType[] getExclusiveServiceTypes() {
                return new ServiceType[] {
                        new UDAServiceType("AVTransport"),      //$NON-NLS-1$
                        new UDAServiceType("ConnectionManager"),//$NON-NLS-1$
                        new UDAServiceType("RenderingControl")  //$NON-NLS-1$
                };
            }
        };
    }

    /**
     * Called from the UpnpServiceImpl subclass below, which passes the configuration captured in
     * createUpnpService together with the application context.
     */
    private AndroidRouter createRouter(final UpnpServiceConfiguration configuration,
            final ProtocolFactory protocolFactory,
            final Context context) {
        return new AndroidRouter(configuration, protocolFactory, context);
    }

    /**
     * The single configuration object is used both for the service and, through the createRouter
     * override, for the Android router, so the router follows the same exclusive service types.
     */
    private UpnpService createUpnpService() {
        final UpnpServiceConfiguration configuration = createConfiguration();
        return new UpnpServiceImpl(configuration) {

            @Override
            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                return UpnpCoreHelper.this.createRouter(configuration, protocolFactory,
                        mAppContext);
            }

            @Override
            public synchronized void shutdown() {
                // The router's broadcast receiver has to be unregistered explicitly on Android
                ((AndroidRouter)getRouter()).unregisterBroadcastReceiver();

                super.shutdown(true);
            }
        };
    }

    /**
     * jUPnP calls these methods on its own threads, so changes to the route provider are posted to
     * the main thread.
     */
    private class UpnpRegistryListener extends DefaultRegistryListener {

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry,
                org.jupnp.model.meta.RemoteDevice device) {
            LogHelper.d(TAG, "Started discovering remote device "
                    + device.getDisplayString());
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry,
                org.jupnp.model.meta.RemoteDevice device,
                Exception ex) {
            LogHelper.e(TAG, "Failed discovering remote device "
                    + device.getDisplayString() + ": " + ex.getMessage());
        }

        /**
         * Only devices whose type is MediaRenderer reach the route provider; other device types in
         * the registry are ignored here.
         */
        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            if ("MediaRenderer".equals(device.getType().getType())) {
                deviceAdded(registry, device);
            }
        }

        /**
         * A known renderer that answers a search or announces itself again is reported again, so
         * a route provider released meanwhile gets its route back.
         */
        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
            remoteDeviceAdded(registry, device);
        }

        @Override
        public void deviceAdded(Registry registry, org.jupnp.model.meta.Device device) {
            LogHelper.d(TAG, "deviceAdded - " + device);
            // A new main-looper Handler is made on each call, and ModelUtils.toDevice runs inside
            // the posted runnable, so the conversion also happens on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                mUpnpRouteProvider.addDevice(ModelUtils.toDevice(device));
            });
        }

        /**
         * Unlike additions, removals are forwarded for every device type, converted the same way
         * as on add.
         */
        @Override
        public void deviceRemoved(final Registry registry,
                org.jupnp.model.meta.Device device) {
            LogHelper.d(TAG, "deviceRemoved - " + device);
            new Handler(Looper.getMainLooper()).post(() -> {
                mUpnpRouteProvider.removeDevice(ModelUtils.toDevice(device));
            });
        }

    }

    /**
     * These pass-throughs need a running service, because release() sets mUpnpService to null.
     */
    private Registry getRegistry() {
        return mUpnpService.getRegistry();
    }

    public ControlPoint getControlPoint() {
        return mUpnpService.getControlPoint();
    }

    public void resumeRegistry() {
        getRegistry().resume();
    }

    public void pauseRegistry() {
        getRegistry().pause();
    }

    /**
     * Sends a search on the network; devices that answer come back through the registry listener
     * as added or updated.
     */
    public void searchControlPoints() {
        getControlPoint().search();
    }

    /**
     * The control point runs the callback asynchronously; results arrive through the callback's
     * own methods, not through this method.
     */
    public void executeAction(ActionCallback action) {
        getControlPoint().execute(action);
    }

    private void executeSubscription(SubscriptionCallback subscription) {
        getControlPoint().execute(subscription);
    }

    /**
     * Order matters: subscribing reads the service fields that findServicesByDevice sets, so the
     * services must be resolved first.
     */
    public void initialize(final com.nordeto.simplecast.model.Device routeInfo) {
        findServicesByDevice(routeInfo);
        subscribeToServicesEventsIfNeeded();
    }

    /**
     * Each lookup overwrites its field even with null, so services of a previously initialized
     * device never remain.
     */
    private void findServicesByDevice(com.nordeto.simplecast.model.Device routeInfo) {
        mDevice = routeInfo;

        org.jupnp.model.meta.Service service =
                findServiceByDevice(new UDAServiceId("AVTransport"), routeInfo);
        mAVTransportService = service;
        if (service == null) {
            LogHelper.w(TAG, "AVTransport service was not found.");
        }
        else {
            LogHelper.d(TAG, "Found AVTransport service: " + service.toString());
        }

        service = findServiceByDevice(new UDAServiceId("ConnectionManager"), routeInfo);
        mConnectionManagerService = service;
        if (service == null) {
            LogHelper.w(TAG, "ConnectionManager service was not found.");
        }
        else {
            LogHelper.d(TAG, "Found ConnectionManager service: " + service.toString());
        }

        service = findServiceByDevice(new UDAServiceId("RenderingControl"), routeInfo);
        mRenderingControlService = service;
        if (service == null) {
            LogHelper.w(TAG, "RenderingControl service was not found.");
        }
        else {
            LogHelper.d(TAG, "Found RenderingControl service: " + service.toString());
        }
    }

    /**
     * Returns null for non-UPnP devices and for devices missing from the registry; the identifier
     * is used as the UDN, and the true argument limits the lookup to root devices. When the found
     * service is AVTransport or RenderingControl, this method also records that capability for the
     * device as a side effect.
     */
    private org.jupnp.model.meta.Service findServiceByDevice(
            final ServiceId serviceId,
            final com.nordeto.simplecast.model.Device routeInfo) {
        if (!DeviceType.UPNP.equals(routeInfo.getDeviceType())) {
            return null;
        }

        final String udn = routeInfo.getIdentifier();
        final org.jupnp.model.meta.Device device =
                getRegistry().getRemoteDevice(new UDN(udn), true);
        // A device chosen earlier may have left the registry since; in that case no capability is
        // written and the old value stays.
        if (device == null) {
            LogHelper.e(TAG, "No remote device " + routeInfo.getIdentifier()
                    + " found on service " + serviceId.getId());
            return null;
        }
        LogHelper.d(TAG, "Search service " + serviceId.getId()
                + " on remote device " + device.getDisplayString());

        final org.jupnp.model.meta.Service service = device.findService(serviceId);
        if (service == null) {
            LogHelper.w(TAG, "Service " + serviceId.getId() + " was not found.");
        }
        else {
            LogHelper.d(TAG, "Found service: " + service.toString());

            // The REL_TIME flag starts false and stays false if the Seek action, the
            // A_ARG_TYPE_SeekMode variable, its type details or its allowed-value list is missing.
            if ("AVTransport".equals(service.getServiceId().getId())) {
                boolean hasRelTimeSeekMode = false;
                Action action = service.getAction("Seek");
                if (action == null) {
                    LogHelper.w(TAG, "Seek action was not found in AVTransport service for device "
                            + device.getDetails().getFriendlyName());
                }
                else {
                    StateVariable var = service.getStateVariable("A_ARG_TYPE_SeekMode");
                    if (var == null) {
                        LogHelper.w(TAG, "StateVariable A_ARG_TYPE_SeekMode was not found"
                                + " in AVTransport service for device "
                                + device.getDetails().getFriendlyName());
                    }
                    else {
                        StateVariableTypeDetails typeDetails = var.getTypeDetails();
                        if (typeDetails != null) {
                            String[] allowedValues = typeDetails.getAllowedValues();
                            if (allowedValues == null) {
                                LogHelper.w(TAG, "No allowed values were found"
                                        + " in AVTransport service for device "
                                        + device.getDetails().getFriendlyName()
                                        + " and StateVariable A_ARG_TYPE_SeekMode.");
                            }
                            else {
                                // Example: allowed values {"TRACK_NR", "REL_TIME"} set the flag,
                                // while {"ABS_TIME"} leaves it false. The comparison is exact and
                                // case-sensitive against the enum name.
                                for (final String value : allowedValues) {
                                    if (SeekMode.REL_TIME.name().equals(value)) {
                                        hasRelTimeSeekMode = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // Written on every resolution, so a stale value for the same device is replaced.
                mRelTimeSeekModeCapability.put(routeInfo, Boolean.valueOf(hasRelTimeSeekMode));
            }
            else if ("RenderingControl".equals(service.getServiceId().getId())) {
                // Mute support needs both the SetMute action and the Mute state variable; if
                // either is missing, false is stored.
                boolean hasSetMute = false;
                Action action = service.getAction("SetMute");
                if (action == null) {
                    LogHelper.w(TAG, "SetMute action was not found in RenderingControl service"
                            + " for device " + device.getDetails().getFriendlyName());
                }
                else if (service.getStateVariable("Mute") == null) {
                    LogHelper.w(TAG, "StateVariable Mute was not found"
                            + " in RenderingControl service for device "
                            + device.getDetails().getFriendlyName());
                }
                else {
                    hasSetMute = true;
                }
                mSetMuteCapability.put(routeInfo, Boolean.valueOf(hasSetMute));
            }
        }

        return service;
    }

    /**
     * Null fields are skipped inside the call, so a device with none of the three services makes
     * no subscriptions.
     */
    private void subscribeToServicesEventsIfNeeded() {
        subscribeToServiceEventsIfNeeded(getAVTransportService());
        subscribeToServiceEventsIfNeeded(getConnectionManagerService());
        subscribeToServiceEventsIfNeeded(getRenderingControlService());
    }

    /**
     * Null services are skipped. At most one subscription per service type is tracked: one to the
     * same service is kept, one to another device's is ended and replaced.
     */
    private void subscribeToServiceEventsIfNeeded(final org.jupnp.model.meta.Service service) {
        if (service == null) {
            return;
        }

        // Because the key is the service id alone, the AVTransport of device A and that of device
        // B share one slot.
        SubscriptionCallback subscribed = mSubscriptionCallbacks.get(service.getServiceId().getId());
        if (subscribed != null) {
            // Service references are compared rather than the Service objects, so the same service
            // on the same device matches even when it is a different instance.
            if (subscribed.getService().getReference().equals(service.getReference())) {
                return;
            }
            // end() cancels the old subscription; its ended() callback removes the map entry only
            // while that entry still points to it.
            subscribed.end();
        }

        // The new callback is stored only once the subscription is established, and a failure
        // stores nothing, so a later initialize() tries again.
        executeSubscription(new SubscriptionCallback(service,
                DEFAULT_SUBSCRIPTION_DURATION_SECONDS) {

            @Override
            public void established(GENASubscription sub) {
                LogHelper.d(TAG, "Established subscription "
                        + sub.getSubscriptionId() + " on service " + service.getServiceId());
                // Keyed the same way as the lookup above, so the next call for this service type
                // finds this callback.
                mSubscriptionCallbacks.put(service.getServiceId().getId(), this);
            }

            @Override
            protected void failed(GENASubscription subscription, UpnpResponse responseStatus,
                    Exception exception, String defaultMsg) {
                LogHelper.e(TAG, "Failed subscribing to service " + service.getServiceId()
                        + ": " + defaultMsg);
            }

            @Override
            public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
                LogHelper.d(TAG, "Ended subscription "
                        + sub.getSubscriptionId() + " on service " + service.getServiceId()
                        + ", reason: " + reason);
                // Removing the entry lets the next initialize() subscribe to this service again. An
                // entry that another device's subscription took meanwhile stays.
                if (mSubscriptionCallbacks.get(service.getServiceId().getId()) == this) {
                    mSubscriptionCallbacks.remove(service.getServiceId().getId());
                }
            }

            @Override
            public void eventReceived(GENASubscription sub) {
                LogHelper.d(TAG, "Event for subscription "
                        + sub.getSubscriptionId() + " on service " + service.getServiceId()
                        + ": " + sub.getCurrentSequence().getValue());

                // Read as a raw map from state-variable name to StateVariableValue; null values
                // are skipped.
                @SuppressWarnings("rawtypes")
                final Map mapValues = sub.getCurrentValues();
                for (final Object key : mapValues.keySet()) {
                    final StateVariableValue value = (StateVariableValue) mapValues.get(key);
                    if (value != null) {
                        LogHelper.d(TAG, key + ": " + value.toString());
                        // Only LastChange values are handed on, as the XML string, to
                        // UpnpUtils.handleLastChangeEvent with the application context; other
                        // variables are only logged.
                        if ("LastChange".equals(value.getStateVariable().getName())
                                && value.getValue() != null) {
                            final String xmlData = (String) value.getValue();
                            UpnpUtils.handleLastChangeEvent(mAppContext, xmlData);
                        }
                    }
                }
            }

            @Override
            public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                LogHelper.d(TAG, "Missed events for subscription "
                        + sub.getSubscriptionId() + ": " + numberOfMissedEvents);
            }

            @Override
            protected void invalidMessage(RemoteGENASubscription sub,
                    UnsupportedDataException ex) {
                LogHelper.e(TAG, "Invalid message for subscription "
                        + sub.getSubscriptionId() + ": " + ex.getMessage());
            }
        });
    }

    /**
     * The listener is removed first so the registry stops calling it, then the stack is shut down
     * through the override above, then the singleton is cleared. The route provider, the maps and
     * the service fields are left untouched.
     */
    public void release() {
        LogHelper.d(TAG, "Release resources");
        // removing registry listener
        if (getRegistry() != null) {
            getRegistry().removeListener(mUpnpRegistryListener);
        }
        mUpnpRegistryListener = null;

        if (mUpnpService != null) {
            mUpnpService.shutdown();
        }
        mUpnpService = null;

        mAppContext = null;

        INSTANCE = null;
    }
}
