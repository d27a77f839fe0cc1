package stubserver;

/** The stub server's paths for one area (see MeServer). */
class AppsApi {
    static void register(MeServer s) {
    }
}
