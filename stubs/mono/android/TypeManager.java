/*
 * Stand-in for the Xamarin.Android (Mono) runtime's Java side (the runtime is a host program, not
 * a library): TypeManager.Activate binds a freshly constructed Java peer to its managed type. Here
 * it checks that the peer's class registered that managed type through Runtime.register; there is
 * no managed object to create.
 */
package mono.android;

public final class TypeManager {

    private TypeManager() {
    }

    public static void Activate(String managedType, String constructorSignature, Object instance, Object[] parameters) {
        Runtime.Registration registration = Runtime.getRegistration(managedType);
        if (registration == null || !registration.javaClass.isInstance(instance)) {
            throw new IllegalStateException("Managed type not registered for " + instance.getClass().getName() + ": " + managedType);
        }
    }
}
