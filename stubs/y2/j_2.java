// Stand-in for the Firebase Remote Config settings class (kept under the obfuscated name the app
// uses), which no registry here serves. The app sets nothing on it, so it holds no values.
package y2;

/** Remote-config settings, made by {@link b_2}. */
public class j_2 {

    private j_2() {
    }

    /** Builder of the settings. */
    public static class b_2 {

        public j_2 c() {
            return new j_2();
        }
    }
}
