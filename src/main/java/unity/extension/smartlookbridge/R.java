package unity.extension.smartlookbridge;

public final class R {
    private R() {
        // The construction is intentionally private
    }
}
