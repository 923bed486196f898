// Stand-in for gomobile's go.Seq, the bridge into the Xray core (libv2ray), which no registry
// serves: it keeps the Android context the core is given.
package go;

public final class Seq {
    static volatile Object context;

    private Seq() {
    }

    public static void setContext(Object context) {
        Seq.context = context;
    }
}
