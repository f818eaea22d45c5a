package com.valnero;

import org.robolectric.shadows.ShadowLog;

/**
 * What the app and the stand-ins logged in this test.
 */
public final class TestLogs {
    /** Every message logged under the tag, one a line. */
    public static String of(String tag) {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }
}
