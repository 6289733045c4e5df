/* Stand-in for the Mono runtime's mono.android.IGCUserPeer: the peer interface of Java objects it manages. */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
