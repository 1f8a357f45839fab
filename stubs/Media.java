/*
 * Stand-in backend: Media calls (see Stub.java).
 */
final class Media {
    static void register() {
    }
}
