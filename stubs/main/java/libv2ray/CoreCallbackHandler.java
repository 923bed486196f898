// Stand-in for the Xray core library (libv2ray), which no registry serves: the callbacks the core
// reports through.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
