package java.com.chronon.apm;

/**
 * The agent's log, on standard error.
 */
public class Log {

    public static void exception(Throwable throwable) {
        throwable.printStackTrace();
    }
}
