package me.drakeet.library;

public final class R {

    public static final class attr {
        public static final int layoutManager = 2130772249;

        public static final int reverseLayout = 2130772251;

        public static final int spanCount = 2130772250;

        public static final int stackFromEnd = 2130772252;
    }

    public static final class string {
        public static final int cw_default_page_name = 2131296302;
        public static final int cw_hello_woodpecker = 2131296303;
        public static final int cw_action_settings = 2131296279;
        public static final int cw_action_download = 2131296277;
        public static final int cw_action_restart = 2131296278;
        public static final int cw_error_message = 2131296280;
        public static final int cw_error_title = 2131296281;
        public static final int cw_share = 2131296282;
    }

    public static final class layout {
        public static final int cw_activity_catch = 2130968626;
        public static final int cw_item_trace = 2130968627;
    }

    public static final class drawable {
        public static final int cw_bg_item_crash = 2130837610;
        public static final int cw_ic_error = 2130837611;
        public static final int cw_ic_share_white_24dp = 2130837612;
    }

    public static final class mipmap {
        public static final int cw_ic_woodpecker = 2130903040;
    }

    public static final class style {
        public static final int Base_Theme_Pecker = 2131427369;
        public static final int CWLineTextAppearance = 2131427547;
        public static final int Theme_Pecker = 2131427633;
        public static final int Theme_Pecker_Dialog = 2131427634;
        public static final int Theme_Pecker_NoTitleBar = 2131427379;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361821;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131361939;
        public static final int item_touch_helper_swipe_escape_velocity = 2131361941;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131361940;
    }

    public static final class id {
        public static final int crashes = 2131689808;
        public static final int share_action = 2131689915;
        public static final int space = 2131689809;
        public static final int trace = 2131689810;
        public static final int item_touch_helper_previous_elevation = 2131689477;
    }

    public static final class color {
        public static final int cw_trace_text = 2131623971;
        public static final int cw_item_crash = 2131623968;
        public static final int cw_item_crash_selected = 2131623969;
        public static final int cw_windowBackground = 2131623972;
        public static final int cw_my_fault = 2131623970;
    }

    public static final class styleable {
        public static final int[] RecyclerView = {
                16842948, 16842993, me.drakeet.library.R.attr.layoutManager,
                me.drakeet.library.R.attr.spanCount, me.drakeet.library.R.attr.reverseLayout,
                me.drakeet.library.R.attr.stackFromEnd
        };
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int RecyclerView_reverseLayout = 4;
    }

    public static final class menu {
        public static final int menu_catch = 2131755008;
    }
}
