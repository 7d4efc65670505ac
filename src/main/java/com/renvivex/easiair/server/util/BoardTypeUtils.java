/*
 * Reads the board-id system property through the inherited getSystemProperty and maps the string
 * to one constant of a private enum. It caches that constant in a static field, so the property is
 * read and logged only on the first call. Every isXxx predicate goes through getBoardType and
 * compares by identity with one enum constant. Callers therefore only ever see booleans, and the
 * enum never leaves the class.
 */
package com.renvivex.easiair.server.util;

import com.renvivex.log.Logger;

/**
 * 平台
 * 查询系统的属性，确定当前系统属于哪个型号的主控
 *
 */
public class BoardTypeUtils extends SystemPropertyUtils{

    /* 主控 ic 的系统属性 */
    private static final String PROP_BOARD_ID = "ro.cvte.ic";
    /**
     * Each value must equal the property text exactly; the last five are bare numbers, so a
     * property that adds any prefix or suffix to 3288 does not match and falls to Other.
     */
    private static final String BOARD_MSD638 = "MSD638";
    private static final String BOARD_MSD608 = "MSD608";
    private static final String BOARD_MSD6369 = "MSD6369";
    private static final String BOARD_MTK5508 = "MTK5508";
    private static final String BOARD_RK3288 = "3288";
    private static final String BOARD_HISI_V510 = "510";
    private static final String BOARD_RK3399 = "3399";
    private static final String BOARD_HISI_V620 = "620";
    private static final String BOARD_HISI_V551 = "551";

    /**
     * Null until the first getBoardType call, then never reset, so a change of the property later
     * in the process is not seen.
     */
    private static BoardType sBoardType;

    /**
     * Resolves lazily: the first call always assigns a non-null constant, and every later call
     * returns it before touching the property.
     */
    public static BoardType getBoardType() {
        if (sBoardType != null) {
            return sBoardType;
        }

        // "unknown" is the fallback when the property is absent, and it maps to NOT_RENVIVEX.
        // Matching is exact and case-sensitive, and any unlisted value becomes Other.
        String boardId = getSystemProperty(PROP_BOARD_ID, "unknown");
        Logger.d("BoardTypeUtils", "getBoardType:" + boardId);

        if (boardId.equals("unknown")) {
            sBoardType = BoardType.NOT_RENVIVEX;
        } else if (boardId.equals(BOARD_MSD638)) {
            sBoardType = BoardType.MSD638;
        } else if (boardId.equals(BOARD_MSD608)) {
            sBoardType = BoardType.MSD608;
        } else if (boardId.equals(BOARD_MSD6369)) {
            sBoardType = BoardType.MSD6369;
        } else if (boardId.equals(BOARD_MTK5508)) {
            sBoardType = BoardType.MTK5508;
        } else if (boardId.equals(BOARD_RK3288)) {
            sBoardType = BoardType.RK3288;
        } else if (boardId.equals(BOARD_HISI_V510)) {
            sBoardType = BoardType.HISI_V510;
        } else if(boardId.equals(BOARD_RK3399)) {
            sBoardType = BoardType.RK3399;
        } else if(boardId.equals(BOARD_HISI_V620)) {
            sBoardType = BoardType.HISI_V620;
        } else if(boardId.equals(BOARD_HISI_V551)) {
            sBoardType = BoardType.HISI_V551;
        } else {
            sBoardType = BoardType.Other;
        }
        return sBoardType;
    }

    /**
     * Only NOT_RENVIVEX counts here. An unrecognised board reports Other and returns false.
     */
    public static boolean isThirdPartyBoard() {
        return BoardType.NOT_RENVIVEX == getBoardType();
    }

    public static boolean isMsd6369() {
        return BoardType.MSD6369 == getBoardType();
    }

    public static boolean isMsd608() {
        return BoardType.MSD608 == getBoardType();
    }

    public static boolean isRk3288() {
        return BoardType.RK3288 == getBoardType();
    }

    public static boolean isMsd638() {
        return BoardType.MSD638 == getBoardType();
    }

    public static boolean isHisiV510() {
        return BoardType.HISI_V510 == getBoardType();
    }

    public static boolean isHisiV620() {
        return BoardType.HISI_V620 == getBoardType();
    }

    public static boolean isMtk5508() {
        return BoardType.MTK5508 == getBoardType();
    }

    public static boolean isRk3399() {
        return BoardType.RK3399 == getBoardType();
    }

    public static boolean isHisiV551() {
        return BoardType.HISI_V551 == getBoardType();
    }

    /**
     * Private, so callers depend only on the predicates; a new board needs a string constant, a
     * branch in getBoardType and a predicate before it can be queried.
     */
    private enum BoardType {
        NOT_RENVIVEX, MSD608, MSD6369, MSD638, MTK5508, RK3288, HISI_V510, HISI_V620, RK3399,HISI_V551,Other
    }
}
