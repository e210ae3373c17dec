package lecho.lib.hellocharts;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, R.attr.font, R.attr.fontStyle, R.attr.fontWeight};

        private styleable() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131558666;
        public static final int TextAppearance_Compat_Notification_Info = 2131558667;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558668;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558669;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558670;
        public static final int TextAppearance_Compat_Notification_Media = 2131558671;
        public static final int TextAppearance_Compat_Notification_Time = 2131558672;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558673;
        public static final int TextAppearance_Compat_Notification_Title = 2131558674;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558675;
        public static final int Widget_Compat_NotificationActionContainer = 2131558781;
        public static final int Widget_Compat_NotificationActionText = 2131558782;

        private style() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131493283;

        private string() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131361897;
        public static final int notification_action_tombstone = 2131361898;
        public static final int notification_media_action = 2131361899;
        public static final int notification_media_cancel_action = 2131361900;
        public static final int notification_template_big_media = 2131361901;
        public static final int notification_template_big_media_custom = 2131361902;
        public static final int notification_template_big_media_narrow = 2131361903;
        public static final int notification_template_big_media_narrow_custom = 2131361904;
        public static final int notification_template_custom_big = 2131361905;
        public static final int notification_template_icon_group = 2131361906;
        public static final int notification_template_lines_media = 2131361907;
        public static final int notification_template_media = 2131361908;
        public static final int notification_template_media_custom = 2131361909;
        public static final int notification_template_part_chronometer = 2131361910;
        public static final int notification_template_part_time = 2131361911;

        private layout() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296258;
        public static final int status_bar_notification_info_maxnum = 2131296261;

        private integer() {
        }
    }

    public static final class id {
        public static final int action0 = 2131230727;
        public static final int action_container = 2131230735;
        public static final int action_divider = 2131230737;
        public static final int action_image = 2131230738;
        public static final int action_text = 2131230744;
        public static final int actions = 2131230747;
        public static final int async = 2131230771;
        public static final int blocking = 2131230774;
        public static final int cancel_action = 2131230787;
        public static final int chronometer = 2131230807;
        public static final int end_padder = 2131230865;
        public static final int forever = 2131230868;
        public static final int icon = 2131230873;
        public static final int icon_group = 2131230874;
        public static final int info = 2131230884;
        public static final int italic = 2131230885;
        public static final int line1 = 2131230892;
        public static final int line3 = 2131230893;
        public static final int media_actions = 2131230896;
        public static final int normal = 2131230904;
        public static final int notification_background = 2131230905;
        public static final int notification_main_column = 2131230911;
        public static final int notification_main_column_container = 2131230912;
        public static final int right_icon = 2131231040;
        public static final int right_side = 2131231041;
        public static final int status_bar_latest_event_content = 2131231103;
        public static final int text = 2131231120;
        public static final int text2 = 2131231121;
        public static final int time = 2131231128;
        public static final int title = 2131231164;

        private id() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165372;
        public static final int notification_bg = 2131165373;
        public static final int notification_bg_low = 2131165374;
        public static final int notification_bg_low_normal = 2131165375;
        public static final int notification_bg_low_pressed = 2131165376;
        public static final int notification_bg_normal = 2131165377;
        public static final int notification_bg_normal_pressed = 2131165378;
        public static final int notification_icon_background = 2131165379;
        public static final int notification_template_icon_bg = 2131165380;
        public static final int notification_template_icon_low_bg = 2131165381;
        public static final int notification_tile_bg = 2131165382;
        public static final int notify_panel_notification_icon_bg = 2131165383;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099725;
        public static final int compat_button_inset_vertical_material = 2131099726;
        public static final int compat_button_padding_horizontal_material = 2131099727;
        public static final int compat_button_padding_vertical_material = 2131099728;
        public static final int compat_control_corner_material = 2131099729;
        public static final int notification_action_icon_size = 2131099749;
        public static final int notification_action_text_size = 2131099750;
        public static final int notification_big_circle_margin = 2131099751;
        public static final int notification_content_margin_start = 2131099752;
        public static final int notification_large_icon_height = 2131099753;
        public static final int notification_large_icon_width = 2131099754;
        public static final int notification_main_column_padding_top = 2131099755;
        public static final int notification_media_narrow_margin = 2131099756;
        public static final int notification_right_icon_size = 2131099757;
        public static final int notification_right_side_padding_top = 2131099758;
        public static final int notification_small_icon_background_padding = 2131099759;
        public static final int notification_small_icon_size_as_large = 2131099760;
        public static final int notification_subtext_size = 2131099761;
        public static final int notification_top_pad = 2131099762;
        public static final int notification_top_pad_large_text = 2131099763;

        private dimen() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034199;
        public static final int notification_icon_bg_color = 2131034200;
        public static final int notification_material_background_media_default_color = 2131034201;
        public static final int primary_text_default_material_dark = 2131034208;
        public static final int ripple_material_light = 2131034215;
        public static final int secondary_text_default_material_dark = 2131034216;
        public static final int secondary_text_default_material_light = 2131034217;

        private color() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class attr {
        public static final int font = 2130903158;
        public static final int fontProviderAuthority = 2130903161;
        public static final int fontProviderCerts = 2130903162;
        public static final int fontProviderFetchStrategy = 2130903163;
        public static final int fontProviderFetchTimeout = 2130903164;
        public static final int fontProviderPackage = 2130903165;
        public static final int fontProviderQuery = 2130903166;
        public static final int fontStyle = 2130903167;
        public static final int fontWeight = 2130903168;

        private attr() {
        }
    }
}
