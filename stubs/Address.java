/*
 * Stand-in backend: Address calls (see Stub.java).
 */
final class Address {
    static void register() {
    }
}
