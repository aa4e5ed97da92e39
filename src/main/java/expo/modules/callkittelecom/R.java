package expo.modules.callkittelecom;

public final class R {
    public static final class string {
        public static int expo_callkit_telecom_hang_up = 2131886269;

        private string() {
        }
    }

    private R() {
    }
}
