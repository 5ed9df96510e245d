/*
 * Stand-in for the Google map, used because Play services cannot run under Robolectric: the
 * SupportMapFragment inflates but getMapAsync never calls back, so ShowNearbyonEmergency.onMapReady
 * is never reached. newMap() gives a real com.google.android.gms.maps.GoogleMap over a recording
 * delegate (IGoogleMapDelegate of play-services-maps 19.0.0, made with java.lang.reflect.Proxy),
 * and first gives CameraUpdateFactory and BitmapDescriptorFactory recording delegates of their
 * own, which they need before use. The run or a test hands the map to the screen:
 *   activity.onMapReady(MapStandIn.newMap());
 * and reads back what the screen did with it: the markers added (markers(), markerOptions(),
 * iconResource()), the camera (cameraTarget(), cameraZoom(), cameraMoves()), setMyLocationEnabled
 * (isMyLocationEnabled()) and the listeners and adapters set on the map (listener(type)).
 * Nothing is drawn. Only the map made last is recorded. The library's obfuscated marker and icon
 * delegate interfaces are not named here: their types are taken from the public methods that use
 * them, and the marker delegate's methods are matched to Marker's public methods at first use.
 */
package stubs;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MapStandIn {

    private static MapStandIn current;
    private static boolean factoriesInstalled;
    // Marker delegate method name -> the Marker method that calls it (e.g. "getTitle").
    private static Map<String, String> markerRoles;

    private final List<Marker> markers = new ArrayList<>();
    private final List<MarkerOptions> markerOptions = new ArrayList<>();
    private final List<String> cameraMoves = new ArrayList<>();
    private final Map<String, Object> listeners = new HashMap<>();
    private LatLng cameraTarget;
    private float cameraZoom = 2f;
    private boolean myLocationEnabled;
    private int nextMarkerId;

    private MapStandIn() {
    }

    /** A GoogleMap over a new recording delegate; the factories get their delegates first. */
    public static synchronized GoogleMap newMap() {
        installFactories();
        current = new MapStandIn();
        IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, current::onMap);
        return new GoogleMap(delegate);
    }

    // ---- what tests and the host read ----

    /** The markers on the map made last, in the order added (their title, snippet and position read back). */
    public static synchronized List<Marker> markers() {
        return new ArrayList<>(current().markers);
    }

    /** The options each marker on the map was added with, in the same order as markers(). */
    public static synchronized List<MarkerOptions> markerOptions() {
        return new ArrayList<>(current().markerOptions);
    }

    /** The drawable resource id of a marker's icon made by BitmapDescriptorFactory.fromResource, else 0. */
    public static int iconResource(MarkerOptions options) {
        BitmapDescriptor icon = options.getIcon();
        if (icon == null) {
            return 0;
        }
        Object[] call = (Object[]) unwrap(wrapperOf(icon));
        Object[] args = (Object[]) call[1];
        return args.length == 1 && args[0] instanceof Integer ? (Integer) args[0] : 0;
    }

    /** Where the camera points after the moves so far (animations end at once); null before any. */
    public static synchronized LatLng cameraTarget() {
        return current().cameraTarget;
    }

    /** The camera zoom after the moves so far. */
    public static synchronized float cameraZoom() {
        return current().cameraZoom;
    }

    /** Each camera move, e.g. "moveCamera newLatLngZoom(31.52,74.35,13.0)", in order. */
    public static synchronized List<String> cameraMoves() {
        return new ArrayList<>(current().cameraMoves);
    }

    public static synchronized boolean isMyLocationEnabled() {
        return current().myLocationEnabled;
    }

    /**
     * The app's listener or adapter of that type last set on the map (e.g.
     * GoogleMap.InfoWindowAdapter.class, GoogleMap.OnInfoWindowClickListener.class), or null.
     */
    public static synchronized <T> T listener(Class<T> type) {
        for (Object wrapper : current().listeners.values()) {
            T found = fieldOfType(wrapper, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static MapStandIn current() {
        if (current == null) {
            throw new IllegalStateException("No map yet: call MapStandIn.newMap()");
        }
        return current;
    }

    // ---- the map delegate ----

    private Object onMap(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        synchronized (MapStandIn.class) {
            switch (name) {
                case "addMarker":
                    return addMarker((MarkerOptions) args[0], method.getReturnType());
                case "moveCamera":
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    moveCamera(name, (Object[]) unwrap((IObjectWrapper) args[0]));
                    return null;
                case "getCameraPosition":
                    return new CameraPosition(cameraTarget == null ? new LatLng(0, 0) : cameraTarget, cameraZoom, 0, 0);
                case "setMyLocationEnabled":
                    myLocationEnabled = (Boolean) args[0];
                    return null;
                case "isMyLocationEnabled":
                    return myLocationEnabled;
                case "clear":
                    markers.clear();
                    markerOptions.clear();
                    return null;
                default:
                    if (name.startsWith("set") && name.endsWith("Listener")
                            || name.equals("setInfoWindowAdapter") || name.equals("setOnMapLoadedCallback")) {
                        listeners.put(name, args[0]);
                        return null;
                    }
                    return nothing(method);
            }
        }
    }

    private Object addMarker(MarkerOptions options, Class<?> markerDelegateType) {
        Map<String, Object> state = new HashMap<>();
        state.put("getId", "m" + nextMarkerId++);
        state.put("getTitle", options.getTitle());
        state.put("getSnippet", options.getSnippet());
        state.put("getPosition", options.getPosition());
        state.put("isVisible", options.isVisible());
        state.put("isInfoWindowShown", false);
        Map<String, String> roles = markerRoles(markerDelegateType);
        Object[] self = new Object[1];
        self[0] = proxy(markerDelegateType, (proxy, method, args) -> {
            String role = roles.get(method.getName());
            if (role == null) {
                return nothing(method);
            }
            synchronized (MapStandIn.class) {
                switch (role) {
                    case "equals":
                        return args[0] == proxy;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "remove":
                        int index = indexOf(proxy);
                        if (index >= 0) {
                            markers.remove(index);
                            markerOptions.remove(index);
                        }
                        return null;
                    case "showInfoWindow":
                        state.put("isInfoWindowShown", true);
                        return null;
                    case "hideInfoWindow":
                        state.put("isInfoWindowShown", false);
                        return null;
                    default:
                        if (role.startsWith("set")) {
                            state.put((role.equals("setVisible") ? "is" : "get") + role.substring(3), args[0]);
                            return null;
                        }
                        return state.containsKey(role) ? state.get(role) : nothing(method);
                }
            }
        });
        markers.add(newMarker(self[0]));
        markerOptions.add(options);
        return self[0];
    }

    private int indexOf(Object markerDelegate) {
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).equals(newMarker(markerDelegate))) {
                return i;
            }
        }
        return -1;
    }

    private void moveCamera(String how, Object[] update) {
        String factoryMethod = (String) update[0];
        Object[] args = (Object[]) update[1];
        switch (factoryMethod) {
            case "newLatLngZoom":
                cameraTarget = (LatLng) args[0];
                cameraZoom = (Float) args[1];
                break;
            case "newLatLng":
                cameraTarget = (LatLng) args[0];
                break;
            case "newCameraPosition":
                cameraTarget = ((CameraPosition) args[0]).target;
                cameraZoom = ((CameraPosition) args[0]).zoom;
                break;
            case "newLatLngBounds":
            case "newLatLngBoundsWithSize":
                cameraTarget = ((LatLngBounds) args[0]).getCenter();
                break;
            case "zoomIn":
                cameraZoom += 1;
                break;
            case "zoomOut":
                cameraZoom -= 1;
                break;
            case "zoomTo":
                cameraZoom = (Float) args[0];
                break;
            case "zoomBy":
            case "zoomByWithFocus":
                cameraZoom += (Float) args[0];
                break;
            default:
                break;
        }
        StringBuilder text = new StringBuilder(how).append(' ').append(factoryMethod).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(args[i] instanceof LatLng
                    ? ((LatLng) args[i]).latitude + "," + ((LatLng) args[i]).longitude : String.valueOf(args[i]));
        }
        cameraMoves.add(text.append(')').toString());
    }

    // ---- the factories ----

    /**
     * CameraUpdateFactory and BitmapDescriptorFactory each take their delegate through a public
     * static one-argument method; the delegates wrap {factory method name, arguments}.
     */
    private static void installFactories() {
        if (factoriesInstalled) {
            return;
        }
        InvocationHandler recordCall = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class || method.getName().equals("asBinder")) {
                return nothing(method);
            }
            return wrap(new Object[]{method.getName(), args == null ? new Object[0] : args});
        };
        try {
            for (Class<?> factory : Arrays.asList(CameraUpdateFactory.class, BitmapDescriptorFactory.class)) {
                for (Method method : factory.getMethods()) {
                    Class<?>[] types = method.getParameterTypes();
                    if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
                            && types.length == 1 && types[0].isInterface()) {
                        method.invoke(null, proxy(types[0], recordCall));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Map factories could not be given their delegates", e);
        }
        factoriesInstalled = true;
    }

    // ---- reflection helpers ----

    /** Which delegate method each public Marker method calls, found by calling them on a probe. */
    private static synchronized Map<String, String> markerRoles(Class<?> markerDelegateType) {
        if (markerRoles != null) {
            return markerRoles;
        }
        Map<String, String> roles = new HashMap<>();
        String[] called = new String[1];
        Object probe = proxy(markerDelegateType, (proxy, method, args) -> {
            called[0] = method.getName();
            return nothing(method);
        });
        Marker marker = newMarker(probe);
        Object[][] calls = {
                {"getId"}, {"getTitle"}, {"getSnippet"}, {"getPosition"}, {"isVisible"}, {"isInfoWindowShown"},
                {"hashCode"}, {"remove"}, {"showInfoWindow"}, {"hideInfoWindow"},
                {"equals", Object.class, marker},
                {"setTitle", String.class, "probe"}, {"setSnippet", String.class, "probe"},
                {"setPosition", LatLng.class, new LatLng(0, 0)}, {"setVisible", boolean.class, true},
        };
        for (Object[] call : calls) {
            called[0] = null;
            try {
                if (call.length == 1) {
                    Marker.class.getMethod((String) call[0]).invoke(marker);
                } else {
                    Marker.class.getMethod((String) call[0], (Class<?>) call[1]).invoke(marker, call[2]);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                continue;
            }
            if (called[0] != null) {
                roles.put(called[0], (String) call[0]);
            }
        }
        markerRoles = roles;
        return roles;
    }

    /** A Marker over a marker delegate, through Marker's one public constructor. */
    private static Marker newMarker(Object delegate) {
        try {
            return (Marker) Marker.class.getConstructors()[0].newInstance(delegate);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        InvocationHandler withObjectMethods = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return type.getSimpleName() + " stand-in";
                }
            }
            if (method.getName().equals("asBinder")) {
                return null;
            }
            return handler.invoke(proxy, method, args);
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, withObjectMethods);
    }

    /** What a call the stand-in does not record answers: zero, false, null, or a do-nothing delegate. */
    private static Object nothing(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type.isInterface() && type != IObjectWrapper.class) {
            return proxy(type, (proxy, m, args) -> nothing(m));
        }
        return null;
    }

    private static final class Wrapped implements InvocationHandler {
        final Object value;

        Wrapped(Object value) {
            this.value = value;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IObjectWrapper stand-in";
            }
            return null;
        }
    }

    private static IObjectWrapper wrap(Object value) {
        return (IObjectWrapper) Proxy.newProxyInstance(IObjectWrapper.class.getClassLoader(),
                new Class<?>[]{IObjectWrapper.class}, new Wrapped(value));
    }

    private static Object unwrap(IObjectWrapper wrapper) {
        return ((Wrapped) Proxy.getInvocationHandler(wrapper)).value;
    }

    private static IObjectWrapper wrapperOf(BitmapDescriptor descriptor) {
        try {
            for (Method method : BitmapDescriptor.class.getMethods()) {
                if (method.getParameterCount() == 0 && method.getReturnType() == IObjectWrapper.class) {
                    return (IObjectWrapper) method.invoke(descriptor);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("BitmapDescriptor has no wrapper accessor");
    }

    /** The value of the first field of the wrapper (or its superclasses) holding a T. */
    private static <T> T fieldOfType(Object wrapper, Class<T> type) {
        if (wrapper == null) {
            return null;
        }
        for (Class<?> c = wrapper.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (type.isAssignableFrom(field.getType()) || field.getType() == Object.class) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(wrapper);
                        if (type.isInstance(value)) {
                            return type.cast(value);
                        }
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // not this field
                    }
                }
            }
        }
        return null;
    }
}
