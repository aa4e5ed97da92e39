package com.rentetro.phone;

public final class R {

    private R() {
    }

    public static final class color {
        public static int activityBackground = 2131099675;
        public static int colorPrimary = 2131099703;
        public static int iconBackground = 2131099770;
        public static int splashscreen_background = 2131100726;

        private color() {
        }
    }

    public static final class drawable {
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_arrow_down = 2131230760;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_arrow_right = 2131230761;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_checkmark = 2131230762;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_error = 2131230763;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_file = 2131230764;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_forward = 2131230765;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_pkg = 2131230766;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230767;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230768;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230769;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230770;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230771;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_sitemap = 2131230772;
        public static int __node_modules_pnpm_exporouter58023_c3f2e476875569d521accb59e8148039_node_modules_exporouter_assets_unmatched = 2131230773;
        public static int assets_applecontinueblack = 2131230853;
        public static int assets_applecontinuewhite = 2131230854;
        public static int assets_googleglogo = 2131230855;
        public static int assets_native_symbols_account_circle_filled = 2131230856;
        public static int assets_native_symbols_add = 2131230857;
        public static int assets_native_symbols_admin_panel_settings_filled = 2131230858;
        public static int assets_native_symbols_arrow_drop_down = 2131230859;
        public static int assets_native_symbols_arrow_drop_up = 2131230860;
        public static int assets_native_symbols_auto_delete_filled = 2131230861;
        public static int assets_native_symbols_badge_filled = 2131230862;
        public static int assets_native_symbols_block_filled = 2131230863;
        public static int assets_native_symbols_bluetooth = 2131230864;
        public static int assets_native_symbols_call = 2131230865;
        public static int assets_native_symbols_call_end_filled = 2131230866;
        public static int assets_native_symbols_call_filled = 2131230867;
        public static int assets_native_symbols_call_log_filled = 2131230868;
        public static int assets_native_symbols_call_made = 2131230869;
        public static int assets_native_symbols_call_received = 2131230870;
        public static int assets_native_symbols_cancel = 2131230871;
        public static int assets_native_symbols_chat = 2131230872;
        public static int assets_native_symbols_chat_filled = 2131230873;
        public static int assets_native_symbols_check = 2131230874;
        public static int assets_native_symbols_check_circle_filled = 2131230875;
        public static int assets_native_symbols_chevron_right = 2131230876;
        public static int assets_native_symbols_close = 2131230877;
        public static int assets_native_symbols_content_copy = 2131230878;
        public static int assets_native_symbols_content_copy_filled = 2131230879;
        public static int assets_native_symbols_delete_filled = 2131230880;
        public static int assets_native_symbols_devices_filled = 2131230881;
        public static int assets_native_symbols_dialpad = 2131230882;
        public static int assets_native_symbols_directions_car = 2131230883;
        public static int assets_native_symbols_directions_car_filled = 2131230884;
        public static int assets_native_symbols_do_not_disturb_on_filled = 2131230885;
        public static int assets_native_symbols_download = 2131230886;
        public static int assets_native_symbols_edit = 2131230887;
        public static int assets_native_symbols_edit_filled = 2131230888;
        public static int assets_native_symbols_edit_note = 2131230889;
        public static int assets_native_symbols_error_filled = 2131230890;
        public static int assets_native_symbols_event_filled = 2131230891;
        public static int assets_native_symbols_family_restroom = 2131230892;
        public static int assets_native_symbols_fiber_manual_record_filled = 2131230893;
        public static int assets_native_symbols_filter_list = 2131230894;
        public static int assets_native_symbols_flight = 2131230895;
        public static int assets_native_symbols_graphic_eq = 2131230896;
        public static int assets_native_symbols_group_filled = 2131230897;
        public static int assets_native_symbols_headphones = 2131230898;
        public static int assets_native_symbols_headphones_filled = 2131230899;
        public static int assets_native_symbols_hearing = 2131230900;
        public static int assets_native_symbols_help_filled = 2131230901;
        public static int assets_native_symbols_home_filled = 2131230902;
        public static int assets_native_symbols_info_filled = 2131230903;
        public static int assets_native_symbols_key_filled = 2131230904;
        public static int assets_native_symbols_lock_filled = 2131230905;
        public static int assets_native_symbols_logout = 2131230906;
        public static int assets_native_symbols_mail_filled = 2131230907;
        public static int assets_native_symbols_mic = 2131230908;
        public static int assets_native_symbols_mic_off = 2131230909;
        public static int assets_native_symbols_mic_off_filled = 2131230910;
        public static int assets_native_symbols_mobile = 2131230911;
        public static int assets_native_symbols_mobile_filled = 2131230912;
        public static int assets_native_symbols_more_horiz = 2131230913;
        public static int assets_native_symbols_more_vert = 2131230914;
        public static int assets_native_symbols_notifications_filled = 2131230915;
        public static int assets_native_symbols_open_in_new = 2131230916;
        public static int assets_native_symbols_person = 2131230917;
        public static int assets_native_symbols_person_add = 2131230918;
        public static int assets_native_symbols_person_check_filled = 2131230919;
        public static int assets_native_symbols_person_filled = 2131230920;
        public static int assets_native_symbols_phone_callback_filled = 2131230921;
        public static int assets_native_symbols_play_arrow_filled = 2131230922;
        public static int assets_native_symbols_priority_high = 2131230923;
        public static int assets_native_symbols_public = 2131230924;
        public static int assets_native_symbols_quickreply = 2131230925;
        public static int assets_native_symbols_quickreply_filled = 2131230926;
        public static int assets_native_symbols_radio_button_checked = 2131230927;
        public static int assets_native_symbols_radio_button_unchecked = 2131230928;
        public static int assets_native_symbols_record_voice_over_filled = 2131230929;
        public static int assets_native_symbols_repeat = 2131230930;
        public static int assets_native_symbols_schedule_filled = 2131230931;
        public static int assets_native_symbols_search = 2131230932;
        public static int assets_native_symbols_send = 2131230933;
        public static int assets_native_symbols_send_filled = 2131230934;
        public static int assets_native_symbols_settings_filled = 2131230935;
        public static int assets_native_symbols_share_filled = 2131230936;
        public static int assets_native_symbols_shield_filled = 2131230937;
        public static int assets_native_symbols_shopping_bag_filled = 2131230938;
        public static int assets_native_symbols_sim_card_filled = 2131230939;
        public static int assets_native_symbols_star = 2131230940;
        public static int assets_native_symbols_star_filled = 2131230941;
        public static int assets_native_symbols_stop_filled = 2131230942;
        public static int assets_native_symbols_storefront_filled = 2131230943;
        public static int assets_native_symbols_swap_horiz = 2131230944;
        public static int assets_native_symbols_task_alt = 2131230945;
        public static int assets_native_symbols_translate = 2131230946;
        public static int assets_native_symbols_verified_user_filled = 2131230947;
        public static int assets_native_symbols_visibility_off = 2131230948;
        public static int assets_native_symbols_volume_up = 2131230949;
        public static int assets_native_symbols_volume_up_filled = 2131230950;
        public static int assets_native_symbols_work_filled = 2131230951;
        public static int ic_launcher_background = 2131231086;
        public static int rn_edit_text_material = 2131231276;
        public static int splashscreen_logo = 2131231278;

        private drawable() {
        }
    }

    public static final class font {
        public static int google_sans_flex_bold = 2131296256;
        public static int google_sans_flex_medium = 2131296257;
        public static int google_sans_flex_regular = 2131296258;
        public static int google_sans_flex_semi_bold = 2131296259;
        public static int xml_google_sans_flex = 2131296261;
        public static int xml_google_sans_flex_bold = 2131296262;
        public static int xml_google_sans_flex_medium = 2131296263;
        public static int xml_google_sans_flex_regular = 2131296264;
        public static int xml_google_sans_flex_semi_bold = 2131296265;

        private font() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427402;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0447_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820544;
        public static int __node_modules_pnpm_expovectoricons1511_expofont5808_reactnative0880_babelcore7297_reac_187b48908e002d0088ca36ce0ce59303_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820545;
        public static int __node_modules_pnpm_expovectoricons1511_expofont5808_reactnative0880_babelcore7297_reac_187b48908e002d0088ca36ce0ce59303_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820546;
        public static int assets_voicepreviews_cedarcalmen = 2131820547;
        public static int assets_voicepreviews_cedarconciseen = 2131820548;
        public static int assets_voicepreviews_cedarprofessionalen = 2131820549;
        public static int assets_voicepreviews_cedarwarmen = 2131820550;
        public static int assets_voicepreviews_marincalmen = 2131820551;
        public static int assets_voicepreviews_marinconciseen = 2131820552;
        public static int assets_voicepreviews_marinprofessionalen = 2131820553;
        public static int assets_voicepreviews_marinwarmen = 2131820554;
        public static int keep = 2131820556;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886111;
        public static int default_web_client_id = 2131886196;
        public static int expo_runtime_version = 2131886270;
        public static int expo_splash_screen_resize_mode = 2131886271;
        public static int expo_system_ui_user_interface_style = 2131886272;
        public static int gcm_defaultSenderId = 2131886287;
        public static int google_api_key = 2131886291;
        public static int google_app_id = 2131886292;
        public static int google_crash_reporting_api_key = 2131886293;
        public static int google_storage_bucket = 2131886294;
        public static int project_id = 2131886502;
        public static int react_native_dev_server_ip = 2131886506;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951629;
        public static int PhoneTopBar = 2131951987;
        public static int PhoneTopBarNavigation = 2131951988;
        public static int Theme_App_SplashScreen = 2131952269;

        private style() {
        }
    }
}
