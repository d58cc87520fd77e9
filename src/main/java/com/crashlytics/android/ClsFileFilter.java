/*
 * A file-name filter that accepts only names ending in ".cls".
 */
package com.crashlytics.android;

import java.io.File;
import java.io.FilenameFilter;

final class ClsFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String filename) {
        // The match is case-sensitive, so "report.CLS" is rejected.
        return filename.endsWith(".cls");
    }
}
