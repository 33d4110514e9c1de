package com.selrovik.nassdk;

public final class R {

    public static final class color {
        public static final int primary_text_default_material_dark = 2130837519;
        public static final int ripple_material_light = 2130837520;
        public static final int secondary_text_default_material_dark = 2130837522;
        public static final int secondary_text_default_material_light = 2130837523;

        private color() {
        }
    }

    public static final class dimen {
        public static final int notification_large_icon_height = 2130903053;
        public static final int notification_large_icon_width = 2130903054;
        public static final int notification_subtext_size = 2130903061;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_template_icon_bg = 2130968608;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131034112;
        public static final int action_divider = 2131034114;
        public static final int cancel_action = 2131034127;
        public static final int chronometer = 2131034131;
        public static final int end = 2131034135;
        public static final int end_padder = 2131034136;
        public static final int icon = 2131034141;
        public static final int info = 2131034144;
        public static final int line1 = 2131034148;
        public static final int line3 = 2131034149;
        public static final int media_actions = 2131034150;
        public static final int none = 2131034151;
        public static final int normal = 2131034152;
        public static final int status_bar_latest_event_content = 2131034161;
        public static final int text = 2131034165;
        public static final int text2 = 2131034166;
        public static final int time = 2131034168;
        public static final int title = 2131034169;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131099648;
        public static final int status_bar_notification_info_maxnum = 2131099650;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_media_action = 2131165188;
        public static final int notification_media_cancel_action = 2131165189;
        public static final int notification_template_big_media = 2131165190;
        public static final int notification_template_big_media_narrow = 2131165192;
        public static final int notification_template_media = 2131165197;
        public static final int notification_template_part_chronometer = 2131165199;
        public static final int notification_template_part_time = 2131165200;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131296257;
        public static final int status_bar_notification_info_overflow = 2131296290;

        private string() {
        }
    }

    private R() {
    }
}
