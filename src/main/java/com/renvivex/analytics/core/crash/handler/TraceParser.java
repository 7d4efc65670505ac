/*
 * Reads an ANR trace file as lines and builds an AnrInfo from it. Each dump block opens with a pid
 * header, from which the pid and date come. A "Cmd line" entry gives the process name. When stacks
 * are wanted, each thread header is followed by three state lines and a stack block that runs up
 * to a blank line, and the block closes with an end marker. Every step calls readUntilMatch, which
 * skips forward to the next line matching a pattern, so the reader's position is shared state.
 * Results that fail AnrInfo.isValid are dropped in parse.
 */
package com.renvivex.analytics.core.crash.handler;

import com.renvivex.util.LogUtils;
import com.renvivex.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceParser {
    /**
     * Number of lines read after a thread header as that thread's state description.
     */
    private static final int LINES_PER_DUMP = 3;
    /**
     * Slot indices in the two-element array returned by readUntilMatch.
     */
    private static final int PATTERN_INDEX = 0;
    private static final int LINE_INDEX = 1;
    //----- pid 24235 at 2017-03-26 18:01:13 -----
    private Pattern pidHeaderPattern =
            Pattern.compile("-{5}\\spid\\s\\d+\\sat\\s\\d+-\\d+-\\d+\\s\\d{2}:\\d{2}:\\d{2}\\s-{5}");
    //----- end 24235 -----
    private Pattern endPattern = Pattern.compile("-{5}\\send\\s\\d+\\s-{5}");
    //Cmd line: <process name>
    private Pattern cmdLinePattern = Pattern.compile("Cmd\\sline:\\s(\\S+)");
    //--------Thread header--------"Binder_7" daemon prio=10 tid=9 Native
    //"Thread-321" prio=5 tid=328 WaitingInMainSignalCatcherLoop
    //"hb-executor-thread-0" prio=5 tid=12 Object.wait()
    private Pattern threadHeaderPattern =
            Pattern.compile("\".+\"\\s(daemon\\s){0,1}prio=\\d+\\stid=\\d+\\s.*");
    //"Binder_7" daemon prio=10 tid=9 Native
    private Pattern threadNamePattern = Pattern.compile("\".+\"");
    //"Binder_7" daemon prio=10 tid=9 Native
    private Pattern tidPattern = Pattern.compile("tid=\\d+");
    /**
     * Parses the header's date and time in the JVM's default time zone, giving epoch milliseconds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * @param traceFilePath 待解析的ANR文件路径
     */
    public AnrInfo parse(String traceFilePath, boolean parseStacks) {
        AnrInfo anrInfo = null;
        if (!StringUtils.isBlank(traceFilePath)) {
            anrInfo = parseFile(traceFilePath, parseStacks);
            if (anrInfo != null && anrInfo.isValid()) {
            } else {
                anrInfo = null;
                LogUtils.logError("Parse trace fail!");
            }
        }
        return anrInfo;
    }

    private AnrInfo parseFile(String traceFilePath, boolean parseStacks) {
        AnrInfo anrInfo = null;
        File traceFile = new File(traceFilePath);
        LogUtils.logDebug("Start to parse trace, file size:" + traceFile.length());
        if (traceFile.exists() && traceFile.canRead()) {
            try {
                anrInfo = parseReader(new FileReader(traceFile), parseStacks);
            } catch (IOException e) {
                LogUtils.logError("IO error", e);
            }
        } else {
            LogUtils.logError("File don't exist or can't read, exists:" + traceFile.exists()
                    + " read:" + traceFile.canRead());
        }

        return anrInfo;
    }

    /**
     * The outer loop moves from one pid block to the next, and the inner loop walks the threads of
     * one block. A non-matching end marker or the end of input sends control back to the outer
     * loop. That loop's next header search either starts a new AnrInfo or hits the end of the file
     * and returns the last one built.
     */
    private AnrInfo parseReader(Reader reader, boolean parseStacks) {
        BufferedReader lnr = null;
        AnrInfo anrInfo = null;
        try {
            lnr = new BufferedReader(reader);
            while (true) {
                Object[] readResult = readUntilMatch(lnr, pidHeaderPattern);
                if (readResult != null) {
                    String pidLine = readResult[LINE_INDEX].toString();
                    // Splitting the header on whitespace gives ["-----", "pid", "24235", "at",
                    // "2017-03-26", "18:01:13", "-----"]. That is why index 2 is the pid and
                    // indices 4 and 5 are the date and time.
                    String[] pidTokens = pidLine.split("\\s");
                    long pid = Long.parseLong(pidTokens[2]);
                    long pastTimeInMillis =
                            dateFormat.parse(pidTokens[4] + " " + pidTokens[5]).getTime();

                    // The search goes on from after the pid header. If no Cmd line follows
                    // anywhere, the result is null.
                    readResult = readUntilMatch(lnr, cmdLinePattern);
                    if (readResult != null) {
                        String cmdLineStr = readResult[LINE_INDEX].toString();
                        Matcher cmdLineMatcher = cmdLinePattern.matcher(cmdLineStr);
                        // The line was selected because the pattern matched in full, so find()
                        // succeeds and group 1 holds the process name.
                        cmdLineMatcher.find();
                        String processName = cmdLineMatcher.group(1);

                        anrInfo = new AnrInfo();
                        anrInfo.setPid(pid);
                        anrInfo.setTimestamp(pastTimeInMillis);
                        anrInfo.setProcessName(processName);

                        // Without stacks, only the first pid block in the file is used.
                        if (!parseStacks) {
                            LogUtils.logDebug("No need to parse stack traces and return");
                            break;
                        }

                        while (true) {
                            readResult = readUntilMatch(lnr, threadHeaderPattern, endPattern);
                            if (readResult != null) {
                                // Reference comparison works because readUntilMatch hands back the
                                // very Pattern instance that matched.
                                if (readResult[PATTERN_INDEX] == endPattern) {
                                    String endStr = readResult[LINE_INDEX].toString();
                                    String[] endTokens = endStr.split("\\s");
                                    // "----- end 24235 -----" splits into ["-----", "end",
                                    // "24235", "-----"], so index 2 holds the pid.
                                    long endPid = Long.parseLong(endTokens[2]);
                                    if (anrInfo.getPid() == endPid && anrInfo.isValid()) {
                                        LogUtils.logDebug(
                                                "ANR trace is valid and correct, return to client!");
                                        return anrInfo;
                                    }
                                    // Mismatched end marker: look for the next pid header
                                    break;
                                } else {
                                    String threadHeader = readResult[LINE_INDEX].toString();

                                    String threadName = null;
                                    Matcher threadNameMatcher = threadNamePattern.matcher(
                                            threadHeader);
                                    threadNameMatcher.find();
                                    // The group includes the surrounding quotes, which the
                                    // substring strips: "Binder_7" becomes Binder_7.
                                    String threadNameStr = threadNameMatcher.group();
                                    threadName = threadNameStr
                                            .substring(1, threadNameStr.length() - 1);

                                    Matcher tidMatcher = tidPattern.matcher(threadHeader);
                                    tidMatcher.find();
                                    String tidStr = tidMatcher.group();
                                    // For "tid=9" the text after '=' parses to 9.
                                    int tid = Integer.parseInt(
                                            tidStr.substring(tidStr.indexOf('=') + 1));
                                    String threadStateLine = readThreeLines(lnr);
                                    // Consumes lines up to and including the next blank line,
                                    // which leaves the reader positioned for the next thread
                                    // header.
                                    String stackTraceBlock = readBlock(lnr);
                                    if (anrInfo.isValid()) {
                                        if (anrInfo.getStacks() == null) {
                                            anrInfo.setStacks(new HashMap<String, String[]>());
                                        }
                                        // Stacks are keyed by thread name, so a later thread with
                                        // the same name replaces an earlier one.
                                        anrInfo.getStacks()
                                                .put(threadName, new String[]{threadStateLine,
                                                        stackTraceBlock, Integer.toString(tid)});
                                    }
                                }
                            } else {
                                break;
                            }
                        }

                    } else {
                        anrInfo = null;
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (IOException ioe) {
            LogUtils.logError("IO error", ioe);
        } catch (ParseException e) {
            LogUtils.logError("Paste error", e);
        } finally {
            if (lnr != null) {
                try {
                    lnr.close();
                } catch (IOException e) {
                    LogUtils.logError("Close reader error", e);
                }
            }
        }

        return anrInfo;
    }

    /**
     * Consumes lines until one matches any pattern in full, testing the patterns in the order
     * given. It returns {pattern, line}, or null at end of input, and every skipped line is lost.
     */
    private Object[] readUntilMatch(BufferedReader reader, Pattern... patterns) throws IOException {
        if (reader == null || patterns == null) {
            return null;
        }
        String line = null;
        while ((line = reader.readLine()) != null) {
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    return new Object[]{pattern, line};
                }
            }
        }

        return null;
    }

    /**
     * Returns null when the input ends before three lines are read. Otherwise it returns the three
     * lines, each ending in a newline.
     */
    private String readThreeLines(BufferedReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        String line = null;
        int count = 0;
        while (count < LINES_PER_DUMP && (line = reader.readLine()) != null) {
            builder.append(line).append("\n");
            count++;
        }
        return line != null ? builder.toString() : null;
    }

    /**
     * Stops at the first empty or whitespace-only line, or at end of input. It returns an empty
     * string if that line comes first.
     */
    private String readBlock(BufferedReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null && line.trim().length() > 0) {
            builder.append(line).append("\n");
        }
        return builder.toString();
    }
}
