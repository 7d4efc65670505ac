/*
 * Holds one ANR record: the pid, process name and timestamp from a trace header, optional
 * per-thread stacks, and short and long messages. The messages are filled in later from the
 * activity manager's error state. AnrWatchDog and TraceParser create and fill these through plain
 * setters.
 */
package com.renvivex.analytics.core.crash.handler;

import com.renvivex.util.StringUtils;

import java.util.Map;

public class AnrInfo {
    /**
     * 进程id
     */
    private long pid;
    /**
     * 进程名
     */
    private String processName;
    /**
     * 发生ANR的时间戳
     */
    private long timestamp;

    /**
     * key:线程名
     * value:0:线程状态描述;1:调用堆栈;2:线程tid;
     */
    private Map<String, String[]> stacks;

    /**
     * 内容摘要
     */
    private String shortMsg;

    /**
     * 内容详细描述
     */
    private String longMsg;

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, String[]> getStacks() {
        return stacks;
    }

    public void setStacks(Map<String, String[]> stacks) {
        this.stacks = stacks;
    }

    public String getShortMsg() {
        return shortMsg;
    }

    public void setShortMsg(String shortMsg) {
        this.shortMsg = shortMsg;
    }

    public String getLongMsg() {
        return longMsg;
    }

    public void setLongMsg(String longMsg) {
        this.longMsg = longMsg;
    }

    /**
     * A record counts as valid only if the pid and timestamp are positive and the process name is
     * not blank. The stacks and messages are not checked, so a header-only parse can pass.
     */
    public boolean isValid() {
        return pid > 0 && timestamp > 0 && !StringUtils.isBlank(processName);
    }

    @Override
    public String toString() {
        // Prints only the three identifying fields; the stacks and messages are left out.
        return "pid:" + pid + " processName:" + processName + " timestamp:" + timestamp;
    }
}
