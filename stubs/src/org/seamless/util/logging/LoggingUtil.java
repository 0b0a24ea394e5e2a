/*
 * Stand-in for seamless-util's LoggingUtil (org.seamless.util.logging), which Cling used and jUPnP
 * dropped: resetRootHandler replaces the handlers of the java.util.logging root logger.
 */
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

    public static void resetRootHandler(Handler... handlers) {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        for (Handler handler : handlers) {
            root.addHandler(handler);
        }
    }
}
