package ee.talteza.capacitor.shake;

public final class R {
    private R() {
        // empty
    }
}
