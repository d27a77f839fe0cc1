package stubserver;

/** The stub server's paths for one area (see MeServer). */
class ImApi {
    static void register(MeServer s) {
    }
}
