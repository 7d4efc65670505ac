/*
 * Callbacks taken by Dongle.updateFirmware for one update run, plus eight int constants, 0 through
 * 7, each naming a distinct failure step.
 */
package com.renvivex.dongle.inter;

public interface IUpdateListener {
    int ENTER_RW_MODE_ERROR = 0;
    int EXIT_RW_MODE_ERROR = 1;
    int UPDATE_FOLDER_NOT_FOUND = 2;
    int UPDATE_SCRIPT_NOT_FOUND = 3;
    int READ_UPDATE_SCRIPT_FAIL = 4;
    int EXEC_CMD_FAILED = 5;
    int SEND_FILE_FAILED = 6;
    int UNZIP_PACKAGE_FAILED = 7;

    void OnProgressChanged(int progress);
    void OnErrorOccurred(int errorCode);
    void OnUpdateCompleted();
}
