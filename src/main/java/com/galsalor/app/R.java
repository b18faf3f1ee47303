package com.galsalor.app;

/** 本包内的资源（layout/drawable/string/...）id 索引 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0d001e;

        // 说明页
        public static final int disclaimer_title = 0x7f0d0024;
        public static final int disclaimer_body = 0x7f0d0021;
        public static final int disclaimer_entry = 0x7f0d0023;
        public static final int disclaimer_close = 0x7f0d0022;

        // 权限引导页（首次）
        public static final int guide_title = 0x7f0d0033;
        public static final int guide_subtitle = 0x7f0d0032;
        public static final int guide_warning_title = 0x7f0d0035;
        public static final int guide_warning_body = 0x7f0d0034;
        public static final int guide_can_do_title = 0x7f0d0029;
        public static final int guide_can_do_1 = 0x7f0d0026;
        public static final int guide_can_do_2 = 0x7f0d0027;
        public static final int guide_can_do_3 = 0x7f0d0028;
        public static final int guide_wont_do_title = 0x7f0d003a;
        public static final int guide_wont_do_1 = 0x7f0d0036;
        public static final int guide_wont_do_2 = 0x7f0d0037;
        public static final int guide_wont_do_3 = 0x7f0d0038;
        public static final int guide_wont_do_4 = 0x7f0d0039;
        public static final int guide_go_enable = 0x7f0d002b;
        public static final int guide_later = 0x7f0d002d;
        public static final int guide_enter_main = 0x7f0d002a;
        public static final int guide_back_to_main = 0x7f0d0025;

        // 主页
        public static final int main_title = 0x7f0d0052;
        public static final int main_version_format = 0x7f0d0055;
        public static final int main_status_running = 0x7f0d0051;
        public static final int main_status_not_enabled = 0x7f0d004f;
        public static final int main_status_restricted = 0x7f0d0050;
        public static final int main_hint_enable = 0x7f0d0049;
        public static final int main_hint_restricted = 0x7f0d004a;
        public static final int main_rules_format = 0x7f0d004e;
        public static final int main_toggle_on = 0x7f0d0054;
        public static final int main_toggle_off = 0x7f0d0053;
        public static final int main_count_format = 0x7f0d0046;
        public static final int main_count_sub = 0x7f0d0047;
        public static final int main_last_skip_format = 0x7f0d004b;
        public static final int main_last_skip_none = 0x7f0d004c;
        public static final int main_log_entry = 0x7f0d004d;
        public static final int main_hint_after_fix = 0x7f0d0048;
        public static final int btn_fix_restricted = 0x7f0d001f;
        // 引导页受限提示文案
        public static final int btn_go_accessibility = 0x7f0d0020;
        public static final int guide_status_not_enabled = 0x7f0d0030;
        public static final int guide_status_enabled = 0x7f0d002f;
        public static final int guide_status_restricted = 0x7f0d0031;
        public static final int guide_restricted_hint = 0x7f0d002e;
        public static final int guide_hint_restricted_action = 0x7f0d002c;

        // 无障碍服务描述
        public static final int accessibility_service_description = 0x7f0d001b;
        public static final int accessibility_service_summary = 0x7f0d001c;

        // 无障碍设置页跳转失败提示
        public static final int toast_goto_settings_hint = 0x7f0d0061;

        // 重连恢复引导
        public static final int reconnect_title = 0x7f0d005d;
        public static final int reconnect_body = 0x7f0d005a;
        public static final int reconnect_hint = 0x7f0d005c;
        public static final int reconnect_button = 0x7f0d005b;
        // 手动引导用户前往设置
        public static final int toast_goto_settings_manual = 0x7f0d0062;

        // 一键修复受限
        public static final int toast_fix_restricted = 0x7f0d0060;

        // 日志页
        public static final int log_title = 0x7f0d0045;
        public static final int log_back = 0x7f0d003b;
        public static final int log_clear = 0x7f0d003c;
        public static final int log_empty = 0x7f0d003d;
        public static final int log_group_today = 0x7f0d0040;
        public static final int log_group_yesterday = 0x7f0d0041;
        public static final int log_group_earlier = 0x7f0d003f;
        public static final int log_result_success = 0x7f0d0043;
        public static final int log_result_failed = 0x7f0d0042;
        public static final int log_result_unknown = 0x7f0d0044;
        public static final int log_footer = 0x7f0d003e;

        // 通知文案
        public static final int notify_title = 0x7f0d0059;
        public static final int notify_text = 0x7f0d0058;
        public static final int notify_channel_name = 0x7f0d0057;
        public static final int notify_channel_desc = 0x7f0d0056;
    }

    public static final class style {
        private style() {}
        public static final int TextTitle = 0x7f0e00f6;
        public static final int TextBody = 0x7f0e00f4;
        public static final int TextHint = 0x7f0e00f5;
        // 应用主题
        public static final int Theme_GalsaLor = 0x7f0e010d;
    }

    public static final class color {
        private color() {}
        public static final int bg_page = 0x7f050022;
        public static final int bg_card = 0x7f050021;
        public static final int brand_primary = 0x7f050023;
        public static final int brand_primary_light = 0x7f050025;
        public static final int status_ok_bg = 0x7f05005a;
        public static final int status_ok_text = 0x7f05005b;
        public static final int status_warn_bg = 0x7f05005c;
        public static final int status_warn_text = 0x7f05005d;
        public static final int status_error_text = 0x7f050059;
        public static final int status_error_bg = 0x7f050058;
        public static final int brand_primary_dark = 0x7f050024;
        public static final int ic_launcher_background = 0x7f050039;
        public static final int ic_launcher_foreground_tint = 0x7f05003a;
        public static final int text_primary = 0x7f050066;
        public static final int text_secondary = 0x7f050067;
        public static final int text_on_brand = 0x7f050065;
        public static final int text_tertiary = 0x7f050068;
        public static final int text_hint = 0x7f050064;
        public static final int divider = 0x7f050032;
        public static final int ripple_gray = 0x7f050051;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f0c0000;
        public static final int ic_launcher_round = 0x7f0c0002;
        public static final int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class layout {
        private layout() {}
        public static final int activity_main = 0x7f0b001e;
        public static final int activity_log = 0x7f0b001d;
        public static final int item_log = 0x7f0b0021;
        public static final int dialog_reconnect = 0x7f0b0020;
        public static final int activity_guide = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static final int titlebar = 0x7f08012b;
        public static final int tv_app_name = 0x7f080133;
        public static final int tv_version = 0x7f080145;
        public static final int tv_last_skip = 0x7f08013a;
        public static final int tv_time = 0x7f080143;
        public static final int tv_result = 0x7f08013f;
        // main 页 id
        public static final int btn_reconnect_restore = 0x7f080064;
        public static final int ll_toggle = 0x7f0800be;
        public static final int toggle_circle = 0x7f08012d;
        public static final int tv_toggle = 0x7f080144;
        public static final int tv_status = 0x7f080141;
        public static final int tv_status_hint = 0x7f080142;
        public static final int btn_back_to_main = 0x7f08005d;
        public static final int tv_count = 0x7f080134;
        public static final int btn_log = 0x7f080063;
        public static final int btn_fix_restricted = 0x7f08005f;
        public static final int btn_go_enable = 0x7f080061;
        public static final int btn_go_accessibility = 0x7f080060;
        public static final int btn_later = 0x7f080062;
        public static final int tv_hint = 0x7f080139;
        public static final int tv_restricted_hint = 0x7f08013e;
        public static final int tv_disclaimer = 0x7f080135;
        public static final int tv_rules = 0x7f080140;

        // 重连引导弹窗 id
        public static final int tv_reconnect_title = 0x7f08013d;
        public static final int tv_reconnect_body = 0x7f08013b;
        public static final int tv_reconnect_hint = 0x7f08013c;
        public static final int rv_log = 0x7f0800e6;
        public static final int btn_clear = 0x7f08005e;
        public static final int btn_back = 0x7f08005c;
        public static final int tv_empty = 0x7f080136;
        public static final int tv_group = 0x7f080138;
        public static final int tv_footer = 0x7f080137;
    }

    public static final class drawable {
        private drawable() {}
        public static final int bg_card = 0x7f070053;
        public static final int bg_titlebar = 0x7f07005a;
        public static final int bg_toggle_on = 0x7f07005c;
        public static final int bg_toggle_off = 0x7f07005b;
        public static final int bg_group_header = 0x7f070056;
        public static final int bg_divider = 0x7f070055;
        public static final int bg_status_ok = 0x7f070058;
        public static final int bg_status_warn = 0x7f070059;
        public static final int bg_status_error = 0x7f070057;
        public static final int bg_btn_primary = 0x7f070051;
        public static final int bg_btn_primary_pressed = 0x7f070052;
        public static final int bg_btn_danger = 0x7f07004f;
        public static final int bg_btn_danger_pressed = 0x7f070050;
        public static final int bg_warning_box = 0x7f07005d;
        public static final int bg_dialog_card = 0x7f070054;
        // 通知图标
        public static final int ic_notify_guard = 0x7f070066;
    }

    public static final class dimen {
        private dimen() {}
        public static final int page_padding = 0x7f060078;
        public static final int card_padding = 0x7f060052;
        public static final int toggle_size = 0x7f06007c;
        public static final int block_gap = 0x7f060051;
        public static final int titlebar_height = 0x7f06007b;
        public static final int radius_card = 0x7f06007a;
        public static final int radius_button = 0x7f060079;
    }

    public static final class xml {
        private xml() {}
        public static final int accessibility_service_config = 0x7f100000;
    }
}
