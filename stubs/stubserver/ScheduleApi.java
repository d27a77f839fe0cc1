package stubserver;

/** The stub server's paths for one area (see MeServer). */
class ScheduleApi {
    static void register(MeServer s) {
    }
}
