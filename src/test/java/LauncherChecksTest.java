import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The launcher checks, each started in a JVM of its own as a launcher starts it.
 */
class LauncherChecksTest {

    @Test
    void versionCheckAcceptsTheRuntimeThatRunsIt() throws Exception {
        String classes = new File(VersionCheck.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "VersionCheck").start();
        assertEquals(0, p.waitFor());
    }
}
