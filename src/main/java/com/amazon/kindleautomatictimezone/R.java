package com.amazon.kindleautomatictimezone;

public final class R {
    public static final class anim {
        public static final int delay_fade_anim=0x7f040000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_website_amazon_dark=0x7f020001;
    }
    public static final class id {
        public static final int apparentlayout=0x7f060001;
        public static final int apimageview=0x7f060003;
        public static final int approgressbar=0x7f060004;
        public static final int apspinner_progressbar=0x7f060000;
        public static final int apwebview=0x7f060002;
    }
    public static final class layout {
        public static final int apwebviewlayout=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int notification_content_text=0x7f090002;
        public static final int notification_content_title=0x7f090001;
        public static final int user_preference_button_decline=0x7f090007;
        public static final int user_preference_button_ok=0x7f090006;
        public static final int user_preference_button_settings=0x7f090005;
        public static final int user_preference_content=0x7f090004;
        public static final int user_preference_title=0x7f090003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070001;
        public static final int AppTheme=0x7f070002;
        public static final int fullscreen=0x7f070000;
    }
    public static final class xml {
        public static final int sso_class_configuration=0x7f050000;
    }
}
