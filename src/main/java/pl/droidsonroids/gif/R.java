package pl.droidsonroids.gif;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha = 2130837553;
        public static final int font = 2130837646;
        public static final int fontProviderAuthority = 2130837648;
        public static final int fontProviderCerts = 2130837649;
        public static final int fontProviderFetchStrategy = 2130837650;
        public static final int fontProviderFetchTimeout = 2130837651;
        public static final int fontProviderPackage = 2130837652;
        public static final int fontProviderQuery = 2130837653;
        public static final int fontStyle = 2130837654;
        public static final int fontWeight = 2130837655;
        public static final int freezesAnimation = 2130837656;
        public static final int gifSource = 2130837658;
        public static final int isOpaque = 2130837677;
        public static final int loopCount = 2130837744;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968662;
        public static final int notification_icon_bg_color = 2130968663;
        public static final int notification_material_background_media_default_color = 2130968664;
        public static final int primary_text_default_material_dark = 2130968672;
        public static final int ripple_material_light = 2130968718;
        public static final int secondary_text_default_material_dark = 2130968719;
        public static final int secondary_text_default_material_light = 2130968720;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034186;
        public static final int compat_button_inset_vertical_material = 2131034187;
        public static final int compat_button_padding_horizontal_material = 2131034188;
        public static final int compat_button_padding_vertical_material = 2131034189;
        public static final int compat_control_corner_material = 2131034190;
        public static final int notification_action_icon_size = 2131034221;
        public static final int notification_action_text_size = 2131034222;
        public static final int notification_big_circle_margin = 2131034223;
        public static final int notification_content_margin_start = 2131034224;
        public static final int notification_large_icon_height = 2131034225;
        public static final int notification_large_icon_width = 2131034226;
        public static final int notification_main_column_padding_top = 2131034227;
        public static final int notification_media_narrow_margin = 2131034228;
        public static final int notification_right_icon_size = 2131034229;
        public static final int notification_right_side_padding_top = 2131034230;
        public static final int notification_small_icon_background_padding = 2131034231;
        public static final int notification_small_icon_size_as_large = 2131034232;
        public static final int notification_subtext_size = 2131034233;
        public static final int notification_top_pad = 2131034234;
        public static final int notification_top_pad_large_text = 2131034235;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131099859;
        public static final int notification_bg = 2131099860;
        public static final int notification_bg_low = 2131099861;
        public static final int notification_bg_low_normal = 2131099862;
        public static final int notification_bg_low_pressed = 2131099863;
        public static final int notification_bg_normal = 2131099864;
        public static final int notification_bg_normal_pressed = 2131099865;
        public static final int notification_icon_background = 2131099866;
        public static final int notification_template_icon_bg = 2131099867;
        public static final int notification_template_icon_low_bg = 2131099868;
        public static final int notification_tile_bg = 2131099869;
        public static final int notify_panel_notification_icon_bg = 2131099870;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131165206;
        public static final int action_container = 2131165214;
        public static final int action_divider = 2131165216;
        public static final int action_image = 2131165217;
        public static final int action_text = 2131165223;
        public static final int actions = 2131165230;
        public static final int async = 2131165246;
        public static final int blocking = 2131165252;
        public static final int bottom = 2131165254;
        public static final int cancel_action = 2131165266;
        public static final int chronometer = 2131165286;
        public static final int end = 2131165347;
        public static final int end_padder = 2131165348;
        public static final int forever = 2131165363;
        public static final int icon = 2131165432;
        public static final int icon_group = 2131165433;
        public static final int info = 2131165441;
        public static final int italic = 2131165443;
        public static final int left = 2131165464;
        public static final int line1 = 2131165466;
        public static final int line3 = 2131165467;
        public static final int media_actions = 2131165476;
        public static final int none = 2131165487;
        public static final int normal = 2131165488;
        public static final int notification_background = 2131165489;
        public static final int notification_main_column = 2131165490;
        public static final int notification_main_column_container = 2131165491;
        public static final int right = 2131165589;
        public static final int right_icon = 2131165592;
        public static final int right_side = 2131165593;
        public static final int start = 2131165640;
        public static final int status_bar_latest_event_content = 2131165643;
        public static final int text = 2131165656;
        public static final int text2 = 2131165657;
        public static final int time = 2131165667;
        public static final int title = 2131165668;
        public static final int top = 2131165671;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230722;
        public static final int status_bar_notification_info_maxnum = 2131230724;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131296338;
        public static final int notification_action_tombstone = 2131296339;
        public static final int notification_media_action = 2131296340;
        public static final int notification_media_cancel_action = 2131296341;
        public static final int notification_template_big_media = 2131296342;
        public static final int notification_template_big_media_custom = 2131296343;
        public static final int notification_template_big_media_narrow = 2131296344;
        public static final int notification_template_big_media_narrow_custom = 2131296345;
        public static final int notification_template_custom_big = 2131296346;
        public static final int notification_template_icon_group = 2131296347;
        public static final int notification_template_lines_media = 2131296348;
        public static final int notification_template_media = 2131296349;
        public static final int notification_template_media_custom = 2131296350;
        public static final int notification_template_part_chronometer = 2131296351;
        public static final int notification_template_part_time = 2131296352;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131558792;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624254;
        public static final int TextAppearance_Compat_Notification_Info = 2131624255;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131624256;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624257;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624258;
        public static final int TextAppearance_Compat_Notification_Media = 2131624259;
        public static final int TextAppearance_Compat_Notification_Time = 2131624260;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131624261;
        public static final int TextAppearance_Compat_Notification_Title = 2131624262;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131624263;
        public static final int Widget_Compat_NotificationActionContainer = 2131624373;
        public static final int Widget_Compat_NotificationActionText = 2131624374;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {android.R.attr.color, android.R.attr.alpha, R.attr.alpha};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
        public static final int[] GifView = {R.attr.freezesAnimation, R.attr.loopCount};
        public static final int GifView_freezesAnimation = 0;
        public static final int GifView_loopCount = 1;
        public static final int[] GifTextureView = {R.attr.gifSource, R.attr.isOpaque};

        private styleable() {
        }
    }
}
