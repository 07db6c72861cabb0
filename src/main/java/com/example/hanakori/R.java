package com.example.hanakori;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f040002;
        public static int purple_200 = 0x7f04001b;
        public static int purple_500 = 0x7f04001c;
        public static int purple_700 = 0x7f04001d;
        public static int teal_200 = 0x7f04001f;
        public static int teal_700 = 0x7f040020;
        public static int white = 0x7f040023;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_account_box = 0x7f06006c;
        public static int ic_favorite = 0x7f060073;
        public static int ic_home = 0x7f060074;
        public static int ic_launcher_background = 0x7f060075;
        public static int ic_launcher_foreground = 0x7f060076;
        public static int title_bottom_bg = 0x7f060084;

        private drawable() {
        }
    }

    public static final class id {
        public static int player_view = 0x7f080099;

        private id() {
        }
    }

    public static final class layout {
        public static int player_view_texture = 0x7f0a001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f0d0001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e0003;
        public static int auth_claim_error = 0x7f0e0004;
        public static int auth_logout_error = 0x7f0e0005;
        public static int auth_open_vk = 0x7f0e0006;
        public static int auth_open_vk_error = 0x7f0e0007;
        public static int auth_open_vk_hint = 0x7f0e0008;
        public static int auth_required = 0x7f0e0009;
        public static int auth_tv_expired = 0x7f0e000a;
        public static int auth_tv_loading = 0x7f0e000b;
        public static int auth_tv_pairing_error = 0x7f0e000c;
        public static int auth_tv_retry = 0x7f0e000d;
        public static int auth_tv_scan_hint = 0x7f0e000e;
        public static int auth_tv_scan_title = 0x7f0e000f;
        public static int auth_tv_title = 0x7f0e0010;
        public static int auth_tv_waiting = 0x7f0e0011;
        public static int auth_web_hint = 0x7f0e0012;
        public static int auth_web_title = 0x7f0e0013;
        public static int catalog_empty_message = 0x7f0e001b;
        public static int catalog_empty_title = 0x7f0e001c;
        public static int catalog_filters_title = 0x7f0e001d;
        public static int catalog_results_count = 0x7f0e001e;
        public static int catalog_search_action = 0x7f0e001f;
        public static int catalog_search_dialog_action = 0x7f0e0020;
        public static int catalog_search_dialog_title = 0x7f0e0021;
        public static int catalog_search_hint = 0x7f0e0022;
        public static int catalog_selected_filters_title = 0x7f0e0023;
        public static int catalog_sort_title = 0x7f0e0024;
        public static int catalog_title = 0x7f0e0025;
        public static int catalog_tv_search_hint = 0x7f0e0026;
        public static int catalog_unavailable_title = 0x7f0e0027;
        public static int comments_send_error = 0x7f0e002a;
        public static int common_back = 0x7f0e002b;
        public static int common_cancel = 0x7f0e002c;
        public static int common_close = 0x7f0e002d;
        public static int common_done = 0x7f0e002e;
        public static int common_later = 0x7f0e003e;
        public static int common_now = 0x7f0e003f;
        public static int common_open_search = 0x7f0e0041;
        public static int common_refresh = 0x7f0e0042;
        public static int common_repeat = 0x7f0e0043;
        public static int common_reset = 0x7f0e0044;
        public static int common_search = 0x7f0e0045;
        public static int error_load_data = 0x7f0e004b;
        public static int favorites_empty_message = 0x7f0e0080;
        public static int favorites_empty_title = 0x7f0e0081;
        public static int favorites_hero_body = 0x7f0e0082;
        public static int favorites_hero_title = 0x7f0e0083;
        public static int favorites_title = 0x7f0e0084;
        public static int favorites_total = 0x7f0e0085;
        public static int gcm_defaultSenderId = 0x7f0e0087;
        public static int google_api_key = 0x7f0e0088;
        public static int google_app_id = 0x7f0e0089;
        public static int google_crash_reporting_api_key = 0x7f0e008a;
        public static int google_storage_bucket = 0x7f0e008b;
        public static int home_hero_body = 0x7f0e008c;
        public static int home_hero_title = 0x7f0e008d;
        public static int home_load_error_title = 0x7f0e008e;
        public static int nav_catalog = 0x7f0e00d3;
        public static int nav_favorites = 0x7f0e00d4;
        public static int nav_profile = 0x7f0e00d5;
        public static int nav_settings = 0x7f0e00d6;
        public static int playback_selection_choose_episode = 0x7f0e00d9;
        public static int playback_selection_dubbing_unavailable = 0x7f0e00da;
        public static int playback_selection_empty_message = 0x7f0e00db;
        public static int playback_selection_empty_title = 0x7f0e00dc;
        public static int playback_selection_episode_menu = 0x7f0e00dd;
        public static int playback_selection_order_end = 0x7f0e00de;
        public static int playback_selection_order_start = 0x7f0e00df;
        public static int playback_selection_subtitle = 0x7f0e00e0;
        public static int playback_selection_title = 0x7f0e00e1;
        public static int playback_selection_watched = 0x7f0e00e2;
        public static int player_check_now = 0x7f0e00e3;
        public static int player_episode_switcher_title = 0x7f0e00e4;
        public static int player_next_episode = 0x7f0e00e5;
        public static int player_next_episode_short = 0x7f0e00e6;
        public static int player_open_error = 0x7f0e00e7;
        public static int player_playback_failed = 0x7f0e00e8;
        public static int player_position = 0x7f0e00e9;
        public static int player_previous_episode = 0x7f0e00ea;
        public static int player_previous_episode_short = 0x7f0e00eb;
        public static int player_processing_message = 0x7f0e00ec;
        public static int player_processing_message_tv = 0x7f0e00ed;
        public static int player_processing_title = 0x7f0e00ee;
        public static int player_quality = 0x7f0e00ef;
        public static int player_quality_not_supported_retrying = 0x7f0e00f0;
        public static int player_quality_not_supported_switched = 0x7f0e00f1;
        public static int player_save_frame = 0x7f0e00f2;
        public static int player_save_frame_auth_required = 0x7f0e00f3;
        public static int player_save_frame_auth_required_short = 0x7f0e00f4;
        public static int player_save_frame_short = 0x7f0e00f5;
        public static int player_screenshot_error = 0x7f0e00f6;
        public static int player_screenshot_queued = 0x7f0e00f7;
        public static int player_screenshot_saved = 0x7f0e00f8;
        public static int player_skip_intro = 0x7f0e00f9;
        public static int player_title = 0x7f0e00fa;
        public static int profile_sign_in_hint = 0x7f0e00fb;
        public static int profile_subtitle = 0x7f0e00fc;
        public static int profile_title = 0x7f0e00fd;
        public static int project_id = 0x7f0e00fe;
        public static int settings_account_guest = 0x7f0e0102;
        public static int settings_account_signed_in_as = 0x7f0e0103;
        public static int settings_account_sync_hint = 0x7f0e0104;
        public static int settings_account_title = 0x7f0e0105;
        public static int settings_catalog_tabs_subtitle = 0x7f0e0106;
        public static int settings_catalog_tabs_title = 0x7f0e0107;
        public static int settings_clear_local_data = 0x7f0e0108;
        public static int settings_favorites_count = 0x7f0e0109;
        public static int settings_hero_body = 0x7f0e010a;
        public static int settings_hero_body_v2 = 0x7f0e010b;
        public static int settings_hero_headline = 0x7f0e010c;
        public static int settings_hero_kicker = 0x7f0e010d;
        public static int settings_hero_title = 0x7f0e010e;
        public static int settings_login = 0x7f0e010f;
        public static int settings_logout = 0x7f0e0110;
        public static int settings_mode_phone = 0x7f0e0111;
        public static int settings_mode_tv = 0x7f0e0112;
        public static int settings_playback_body = 0x7f0e0113;
        public static int settings_playback_title = 0x7f0e0114;
        public static int settings_progress_count = 0x7f0e0115;
        public static int settings_refresh_data = 0x7f0e0116;
        public static int settings_secondary_body = 0x7f0e0117;
        public static int settings_secondary_title = 0x7f0e0118;
        public static int settings_show_anime_tab = 0x7f0e0119;
        public static int settings_show_donghua_tab = 0x7f0e011a;
        public static int settings_stat_favorites = 0x7f0e011b;
        public static int settings_stat_progress = 0x7f0e011c;
        public static int settings_title = 0x7f0e011d;
        public static int settings_update_body = 0x7f0e011e;
        public static int settings_update_check = 0x7f0e011f;
        public static int settings_update_none = 0x7f0e0120;
        public static int settings_update_open = 0x7f0e0121;
        public static int settings_update_subtitle = 0x7f0e0122;
        public static int settings_update_title = 0x7f0e0123;
        public static int settings_version_label = 0x7f0e0124;
        public static int state_favorites_progress = 0x7f0e0127;
        public static int title_all_seasons = 0x7f0e012e;
        public static int title_comments_compact_title = 0x7f0e012f;
        public static int title_comments_empty_message = 0x7f0e0130;
        public static int title_comments_empty_title = 0x7f0e0131;
        public static int title_comments_input_hint = 0x7f0e0132;
        public static int title_comments_login_prompt = 0x7f0e0133;
        public static int title_comments_send = 0x7f0e0134;
        public static int title_comments_subtitle = 0x7f0e0135;
        public static int title_comments_title = 0x7f0e0136;
        public static int title_continue_episode = 0x7f0e0137;
        public static int title_continue_episode_default = 0x7f0e0138;
        public static int title_continue_watch = 0x7f0e0139;
        public static int title_cover_gallery = 0x7f0e013a;
        public static int title_description_empty = 0x7f0e013b;
        public static int title_download = 0x7f0e013c;
        public static int title_dubbing_title = 0x7f0e013d;
        public static int title_episode_description_empty = 0x7f0e013e;
        public static int title_episodes_available = 0x7f0e013f;
        public static int title_episodes_header = 0x7f0e0140;
        public static int title_fact_episodes = 0x7f0e0141;
        public static int title_fact_popularity = 0x7f0e0142;
        public static int title_fact_rating = 0x7f0e0143;
        public static int title_gallery_count = 0x7f0e0144;
        public static int title_gallery_position = 0x7f0e0145;
        public static int title_grid_view = 0x7f0e0146;
        public static int title_latest_episode = 0x7f0e0147;
        public static int title_latest_episode_meta = 0x7f0e0148;
        public static int title_list_view = 0x7f0e0149;
        public static int title_load_error = 0x7f0e014a;
        public static int title_mark_watched = 0x7f0e014b;
        public static int title_metadata_title = 0x7f0e014c;
        public static int title_open_gallery = 0x7f0e014d;
        public static int title_other_episodes_subtitle = 0x7f0e014e;
        public static int title_other_episodes_title = 0x7f0e014f;
        public static int title_playback_restricted = 0x7f0e0150;
        public static int title_remove_from_watched = 0x7f0e0151;
        public static int title_resume_episode_meta = 0x7f0e0152;
        public static int title_screen_title = 0x7f0e0153;
        public static int title_screenshot_gallery = 0x7f0e0154;
        public static int title_screenshot_gallery_subtitle = 0x7f0e0155;
        public static int title_season_title = 0x7f0e0156;
        public static int title_season_unassigned = 0x7f0e0157;
        public static int title_selector_episodes = 0x7f0e0158;
        public static int title_share = 0x7f0e0159;
        public static int title_sort_newest_first = 0x7f0e015a;
        public static int title_sort_oldest_first = 0x7f0e015b;
        public static int title_sort_order = 0x7f0e015c;
        public static int title_watch = 0x7f0e015d;
        public static int ui_add_to_favorites = 0x7f0e0160;
        public static int ui_description_coming_soon = 0x7f0e0161;
        public static int ui_episode_count = 0x7f0e0162;
        public static int ui_episode_number = 0x7f0e0163;
        public static int ui_episode_rating = 0x7f0e0164;
        public static int ui_episode_rating_label = 0x7f0e0165;
        public static int ui_remove_from_favorites = 0x7f0e0166;
        public static int ui_title_status_completed = 0x7f0e0167;
        public static int ui_title_status_ongoing = 0x7f0e0168;
        public static int update_dialog_body = 0x7f0e0169;
        public static int update_dialog_download = 0x7f0e016a;
        public static int update_dialog_title = 0x7f0e016b;
        public static int update_download_downloading = 0x7f0e016c;
        public static int update_download_empty_body = 0x7f0e016d;
        public static int update_download_failed_body = 0x7f0e016e;
        public static int update_download_failed_reason = 0x7f0e016f;
        public static int update_download_failed_title = 0x7f0e0170;
        public static int update_download_file = 0x7f0e0171;
        public static int update_download_http_error = 0x7f0e0172;
        public static int update_download_missing = 0x7f0e0173;
        public static int update_download_not_apk = 0x7f0e0174;
        public static int update_download_notification_body = 0x7f0e0175;
        public static int update_download_progress = 0x7f0e0176;
        public static int update_download_progress_unknown = 0x7f0e0177;
        public static int update_download_ready_body = 0x7f0e0178;
        public static int update_download_ready_title = 0x7f0e0179;
        public static int update_download_title = 0x7f0e017a;
        public static int update_install = 0x7f0e017b;
        public static int update_open_error = 0x7f0e017c;
        public static int update_open_external = 0x7f0e017d;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Hanakori = 0x7f0f002e;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
        public static int network_security_config = 0x7f110003;

        private xml() {
        }
    }
}
