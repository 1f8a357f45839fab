/*
 * Stand-in backend: Print calls (see Stub.java).
 */
final class Print {
    static void register() {
    }
}
