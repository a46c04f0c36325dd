package com.bridavo;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class string {
        public static final int action_settings=0x7f060000;
        public static final int app_name=0x7f060001;
        public static final int hello_world=0x7f060002;
        public static final int strBtnLocation=0x7f060003;
        public static final int strLatitude=0x7f060004;
        public static final int strLink=0x7f060005;
        public static final int strLongitude=0x7f060006;
    }
    public static final class menu {
        public static final int main=0x7f050000;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
    }
    public static final class id {
        public static final int action_settings=0x7f030000;
        public static final int btnLocation=0x7f030001;
        public static final int tVDeviceIdText=0x7f030002;
        public static final int tvDeviceId=0x7f030003;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int buttonoff=0x7f020001;
        public static final int buttonon=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int ic_stat_onesignal_default=0x7f020004;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f010000;
        public static final int activity_vertical_margin=0x7f010001;
    }
}
