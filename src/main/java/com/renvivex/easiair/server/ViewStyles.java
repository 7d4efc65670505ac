package com.renvivex.easiair.server;

import com.renvivex.screensharepro.server.R;

/**
 * Attribute arrays of the custom views, taken from the declare-styleables in res/values/attrs.xml.
 * The views read them by index, in the order the attributes are declared there.
 */
public final class ViewStyles {

    private ViewStyles() {
    }

    public static final class styleable {
        /** [0] icon */
        public static final int[] CenterIconView = R.styleable.CenterIconView;
        /** [0] text, [1] icon */
        public static final int[] IconText = R.styleable.IconText;
    }

    public static final class Styleable {
        /** [0] roundColor, [1] roundProgressColor, [2] roundWidth, [3] max, [4] roundStyle (0 stroke, 1 fill) */
        public static final int[] RoundProgressBar = R.styleable.RoundProgressBar;
    }
}
