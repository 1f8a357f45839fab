/*
 * Stand-in backend: Displays calls (see Stub.java).
 */
final class Displays {
    static void register() {
    }
}
