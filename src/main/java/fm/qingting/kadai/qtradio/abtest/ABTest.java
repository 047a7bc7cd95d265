package fm.qingting.kadai.qtradio.abtest;

import java.util.Random;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * Puts this install in one option of each test, drawn once and then kept in the database.
 */
public class ABTest {
    private static ABTest sInstance;

    public static synchronized ABTest getInstance() {
        if (sInstance == null) {
            sInstance = new ABTest();
        }
        return sInstance;
    }

    public synchronized String getOption(String test) {
        String key = "abtest_" + test;
        // A null value means this install has not drawn yet. Once stored, the option never
        // changes.
        String option = DBManager.getInstance().getValue(key);
        if (option == null) {
            // A fair coin between A and B, stored at once so that later calls get the same answer.
            option = new Random().nextBoolean() ? ABTestConfig.homePage.OptionA : ABTestConfig.homePage.OptionB;
            DBManager.getInstance().setValue(key, option);
        }
        return option;
    }
}
