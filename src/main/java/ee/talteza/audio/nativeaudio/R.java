package ee.talteza.audio.nativeaudio;

public final class R {
    private R() {
        // empty
    }
    public static final class string {
        private string() {
            // empty
        }
        public static int my_string = 2132017615;
    }
}
