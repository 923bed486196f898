/* Stand-in for the AmneziaWG native backend library (libwg-go), which no registry serves: an empty
 * library, built by the build with gcc for this machine, so that System.loadLibrary("wg-go")
 * succeeds; the GoBackend stand-in in Java does the rest. */
int wg_go_stand_in;
