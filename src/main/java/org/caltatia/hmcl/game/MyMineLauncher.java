package org.caltatia.hmcl.game;

import java.nio.file.Path;

import org.caltatia.hmcl.mymine.MyMineInstance;
import org.caltatia.hmcl.util.logging.Logger;

/**
 * Prepares a run directory for launch: the game itself is started by its host.
 */
public final class MyMineLauncher {
    private MyMineLauncher() {
    }

    public static void main(String[] args) {
        Path runDirectory = Path.of(args.length > 0 ? args[0] : ".minecraft");
        Logger.LOG.info("MyMine " + MyMineInstance.EDITION + " edition, server " + MyMineInstance.SERVER_NAME
                + " at " + MyMineInstance.SERVER_ADDRESS + ", auth " + MyMineInstance.AUTH_URL);
        MyMineClientPacks.ensure(runDirectory);
    }
}
