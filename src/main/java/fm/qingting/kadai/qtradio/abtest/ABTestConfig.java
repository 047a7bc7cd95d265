package fm.qingting.kadai.qtradio.abtest;

/**
 * The A/B tests and their options.
 */
public class ABTestConfig {
    /** Whether the app opens on the content page. */
    public static class homePage {
        /**
         * The test name to pass to ABTest.getOption; it is stored under "abtest_homePage".
         */
        public static String OptionName = "homePage";
        public static String OptionA = "A";
        public static String OptionB = "B";
    }
}
