package stubserver;

/** The stub server's paths for one area (see MeServer). */
class CaApi {
    static void register(MeServer s) {
    }
}
