package stubserver;

/** The stub server's paths for one area (see MeServer). */
class ContactsApi {
    static void register(MeServer s) {
    }
}
