/*
 * Stand-in for the Xamarin.Android (Mono) runtime's Java side (the runtime is a host program, not
 * a library): Runtime.register records, for each Java peer class, the managed type it belongs to
 * and its method table ("n_name:signature:handler:invoker" lines). Without the managed runtime no
 * native n_* method gets bound, so calling one still ends in UnsatisfiedLinkError.
 */
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Runtime {

    /** One registered Java peer class. */
    public static final class Registration {
        public final String managedType;
        public final Class<?> javaClass;
        public final List<String> methods;

        Registration(String managedType, Class<?> javaClass, List<String> methods) {
            this.managedType = managedType;
            this.javaClass = javaClass;
            this.methods = methods;
        }
    }

    private static final Map<String, Registration> registrations = new HashMap<String, Registration>();

    private Runtime() {
    }

    public static synchronized void register(String managedType, Class<?> javaClass, String methods) {
        List<String> table = new ArrayList<String>();
        for (String line : methods.split("\n")) {
            if (!line.isEmpty()) {
                table.add(line);
            }
        }
        registrations.put(managedType, new Registration(managedType, javaClass, Collections.unmodifiableList(table)));
    }

    /** The registration of a managed type name, or null. */
    public static synchronized Registration getRegistration(String managedType) {
        return registrations.get(managedType);
    }
}
