/*
 * Runs shell commands through su and reports whether root access is available. execRootCommand
 * feeds the command and an exit line to a su process, waits for it, and returns its exit value, or
 * -1 on any exception. haveRoot runs a harmless echo through it and treats only exit value 0 as
 * root.
 */
package com.renvivex.commons.utils;

import java.io.DataOutputStream;

public class RootUtils {
	private RootUtils() {
	}
	
    /**
     * Command strings for callers of execRootCommand: the first opens the framebuffer device to
     * all users, and the second restores mode 660.
     */
    public static final String FB0_READ_COMMAND   = "chmod 777 /dev/graphics/fb0";
    public static final String FB0_RESUME_COMMAND = "chmod 660 /dev/graphics/fb0";
    public static final String TEST_COMMAND = "echo rootCommand";

    private static final int RESULT_ROOT     = 0;
    private static final int RESULT_NOT_RROT = 1;
    private static final int RESULT_DEFAULT  = -1;

    private static final String TAG = RootUtils.class.getSimpleName();
	
	/**
     * 通过 su 执行命令
     * @param cmd
     * @return -- 进程的退出值, 0 表示执行成功<BR>
     *         -- -1 表示执行失败, 出现异常时的默认返回值
     */
    public static int execRootCommand(String cmd) {
        Process process = null;
        DataOutputStream os = null;
        int rev = RESULT_DEFAULT;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // The trailing exit makes the shell end after the command so that waitFor returns; the
            // exit value then comes from the last command the shell ran.
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            rev = process.exitValue();
        } catch (Exception e) {
            RLog.e(TAG, e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                RLog.e(TAG, e);
            }
        }
        return rev;
    }
    
    
    /**
     * 检测是否已经获得ROOT权限<BR>
     * @return
     */
    public static boolean haveRoot() {
        boolean ret = false;
        int rev = execRootCommand(TEST_COMMAND);
        
        // Values other than the three listed fall to default and also leave ret false, so only 0
        // counts as root.
        switch (rev) {
        case RESULT_ROOT:
            ret = true;
            break;

        case RESULT_DEFAULT:
        case RESULT_NOT_RROT:
            ret = false;
            break;

        default:
            break;
        }
        return ret;
    }
}
