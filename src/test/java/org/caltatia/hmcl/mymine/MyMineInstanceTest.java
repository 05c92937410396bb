/*
 * Checks the instance settings: the shipped values, and how MyMineInstance's static initializer
 * treats other properties. It does this by loading the class anew in an isolated class loader
 * whose first entry is a temporary folder holding a replacement mymine-instance.properties.
 */
package org.caltatia.hmcl.mymine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyMineInstanceTest {
    @TempDir
    Path folder;

    @Test
    void shippedSettingsLoad() {
        assertEquals("classic", MyMineInstance.EDITION);
        assertEquals("http://localhost:8080/auth/", MyMineInstance.AUTH_URL);
        assertEquals("MyMine", MyMineInstance.SERVER_NAME);
        assertEquals("localhost:25565", MyMineInstance.SERVER_ADDRESS);
    }

    @Test
    void rules() throws Exception {
        Class<?> loaded = load("auth.url=http://localhost/auth\nserver.name=A\nserver.address=localhost\nedition=engineering\n");
        assertEquals("http://localhost/auth/", loaded.getField("AUTH_URL").get(null));
        assertEquals("engineering", loaded.getField("EDITION").get(null));

        // Without server.name, initialization fails, and Class.forName reports it as
        // ExceptionInInitializerError.
        assertThrows(ExceptionInInitializerError.class, () -> load("auth.url=http://localhost/\nserver.address=localhost\n"));
        // A server.address made of only a space counts as missing.
        assertThrows(ExceptionInInitializerError.class,
                () -> load("auth.url=http://localhost/\nserver.name=A\nserver.address= \n"));
        // Edition values are case-sensitive, so Classic with a capital letter is rejected.
        assertThrows(ExceptionInInitializerError.class,
                () -> load("auth.url=http://localhost/\nserver.name=A\nserver.address=localhost\nedition=Classic\n"));
    }

    /** Loads MyMineInstance afresh, with the given properties ahead of the shipped ones. */
    private Class<?> load(String properties) throws Exception {
        Files.writeString(folder.resolve("mymine-instance.properties"), properties);
        URL classes = MyMineInstance.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent keeps the already initialized MyMineInstance on the test class path from
        // being reused, so the static initializer runs again on each call.
        URLClassLoader loader = new URLClassLoader(new URL[] {folder.toUri().toURL(), classes}, null);
        // Passing true forces initialization at once, so a bad properties file fails inside load.
        return Class.forName(MyMineInstance.class.getName(), true, loader);
    }
}
