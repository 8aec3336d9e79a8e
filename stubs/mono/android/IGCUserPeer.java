/*
 * Stand-in for the Xamarin.Android (Mono) runtime's Java side (the runtime is a host program, not
 * a library): the interface every Java peer of a managed object implements. The managed garbage
 * collector keeps Java objects reachable from the peer through these two calls.
 */
package mono.android;

public interface IGCUserPeer {

    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
