/*
 * Stand-in backend: Updates calls (see Stub.java).
 */
final class Updates {
    static void register() {
    }
}
