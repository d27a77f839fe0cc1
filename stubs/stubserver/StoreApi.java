package stubserver;

/** The stub server's paths for one area (see MeServer). */
class StoreApi {
    static void register(MeServer s) {
    }
}
