/*
 * Checks that an uncaught exception on any thread is written to the logs folder and ends the
 * process with status 2. Creating the player service installs the crash handler as the default for
 * all threads. The test replaces the security manager so that the exit call is recorded and
 * refused instead of stopping the test JVM. It then restores the previous handler and manager in a
 * finally block before it checks the exit status and the single log file.
 */
package club.cyvenix.mobile.android.objects;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import club.cyvenix.mobile.android.services.CyveNixPlayerService;
import club.cyvenix.mobile.android.utils.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsWrittenToTheLogsFolderThenTheProcessEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The previous handler and security manager are saved here so that later tests run with
        // them again.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager security = System.getSecurityManager();
        // A one-element array lets the anonymous security manager record the exit status.
        int[] exit = {-1};
        // The player service makes the crash handler the one for every thread.
        Robolectric.buildService(CyveNixPlayerService.class).create();
        // The host keeps the test's process alive: ending it is refused and recorded.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only the exit is intercepted.
            public void checkPermission(Permission permission) { }
            // Throwing here makes System.exit return by exception after its status has been
            // recorded.
            public void checkExit(int status) { exit[0] = status; throw new SecurityException(); }
        });
        try {
            Thread thread = new Thread(() -> { throw new IllegalStateException("radio crashed"); });
            thread.start();
            // The handler runs on the failing thread, so joining it waits until the log and the
            // exit attempt are done.
            thread.join();
        } finally {
            System.setSecurityManager(security);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The handler asked for exit status 2.
        assertEquals(2, exit[0]);
        File[] logs = AppSettings.from(app).getFolder(50).listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: radio crashed"));
        // The stack trace names the lambda inside this test class, so the log holds the trace as
        // well as the message.
        assertTrue(log, log.contains("CrashHandlerTest"));
    }
}
