// Stand-in for iFlytek ys-core's TaskUtils: a task's files live in a folder named by its id;
// clear() empties that folder.
package com.iflytek.ys.core.util.task;

import com.iflytek.ys.core.util.file.FileUtils;

import java.io.File;

public class TaskUtils {
    public static void clear(String taskDir) {
        File[] files = taskDir == null ? null : new File(taskDir).listFiles();
        if (files != null) {
            for (File file : files) {
                FileUtils.delete(file.getPath());
            }
        }
    }
}
