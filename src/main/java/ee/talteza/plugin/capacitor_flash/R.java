package ee.talteza.plugin.capacitor_flash;

public final class R {
    private R() {
        // empty
    }
}
