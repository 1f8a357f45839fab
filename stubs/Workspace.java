/*
 * Stand-in backend: Workspace calls (see Stub.java).
 */
final class Workspace {
    static void register() {
    }
}
