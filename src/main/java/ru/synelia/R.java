package ru.synelia;

public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }
        public static int in_app_updater_enabled = 0x7f030003;
    }

    public static final class color {
        private color() {
        }
        public static int launcher_background = 0x7f040034;
    }

    public static final class drawable {
        private drawable() {
        }
        public static int account_hero = 0x7f060056;
        public static int avatar_female = 0x7f060057;
        public static int avatar_male = 0x7f060058;
        public static int cover_coast = 0x7f060061;
        public static int ic_account = 0x7f060062;
        public static int ic_launcher = 0x7f060069;
        public static int ic_launcher_foreground = 0x7f06006a;
        public static int ic_prepared_voice = 0x7f06006b;
        public static int ic_wave = 0x7f06006c;
    }

    public static final class id {
        private id() {
        }
        public static int add_character = 0x7f07003b;
        public static int audio_more = 0x7f07003f;
        public static int auto_add_characters = 0x7f070040;
        public static int camera_action_row = 0x7f070045;
        public static int camera_compact_stats = 0x7f070046;
        public static int camera_diagnostics = 0x7f070047;
        public static int camera_next_phrase = 0x7f070048;
        public static int camera_options = 0x7f070049;
        public static int camera_options_drawer = 0x7f07004a;
        public static int camera_panel_scroll = 0x7f07004b;
        public static int camera_preview = 0x7f07004c;
        public static int camera_region = 0x7f07004d;
        public static int camera_status = 0x7f07004e;
        public static int camera_workspace_header = 0x7f07004f;
        public static int camera_workspace_v2 = 0x7f070050;
        public static int camera_zoom = 0x7f070051;
        public static int camera_zoom_bar = 0x7f070052;
        public static int camera_zoom_in = 0x7f070053;
        public static int camera_zoom_label = 0x7f070054;
        public static int camera_zoom_out = 0x7f070055;
        public static int catalog_search = 0x7f070056;
        public static int censor_beep = 0x7f070057;
        public static int censor_replace = 0x7f070058;
        public static int censor_skip = 0x7f070059;
        public static int censorship_enabled = 0x7f07005a;
        public static int change_game = 0x7f07005c;
        public static int character_aliases = 0x7f07005d;
        public static int character_grid = 0x7f07005e;
        public static int character_name = 0x7f07005f;
        public static int character_photo = 0x7f070060;
        public static int character_play = 0x7f070061;
        public static int character_previews = 0x7f070062;
        public static int character_sample = 0x7f070063;
        public static int character_search = 0x7f070064;
        public static int character_voice = 0x7f070065;
        public static int close_camera_options = 0x7f070069;
        public static int community_account = 0x7f07006b;
        public static int community_game = 0x7f07006c;
        public static int community_install = 0x7f07006d;
        public static int community_installed = 0x7f07006e;
        public static int community_login = 0x7f07006f;
        public static int community_publish = 0x7f070070;
        public static int community_search = 0x7f070071;
        public static int copy_camera_diagnostics = 0x7f070075;
        public static int create_custom_character = 0x7f070076;
        public static int current_game_card = 0x7f070077;
        public static int delete_game = 0x7f07007c;
        public static int female_voice = 0x7f070084;
        public static int fold_camera_diagnostics = 0x7f07008b;
        public static int game_cover = 0x7f07008d;
        public static int game_description = 0x7f07008e;
        public static int game_grid = 0x7f07008f;
        public static int game_search = 0x7f070090;
        public static int game_title = 0x7f070091;
        public static int home_account = 0x7f070096;
        public static int home_account_status = 0x7f070097;
        public static int home_subscription_status = 0x7f070098;
        public static int ignore_pink_objectives = 0x7f07009c;
        public static int launch_camera = 0x7f0700a0;
        public static int live_queue = 0x7f0700a5;
        public static int live_queue_rows = 0x7f0700a6;
        public static int male_voice = 0x7f0700a7;
        public static int neural_metrics = 0x7f0700ab;
        public static int neutral_voice = 0x7f0700ac;
        public static int ocr_profile = 0x7f0700b3;
        public static int ogg_from_phone = 0x7f0700b5;
        public static int ogg_from_server = 0x7f0700b6;
        public static int open_characters = 0x7f0700b8;
        public static int open_community = 0x7f0700b9;
        public static int open_games = 0x7f0700ba;
        public static int open_update = 0x7f0700bb;
        public static int open_voices = 0x7f0700bc;
        public static int parallel_generators = 0x7f0700bd;
        public static int play_test_voice = 0x7f0700c0;
        public static int prefer_ready_ogg = 0x7f0700c1;
        public static int preview_female_voice = 0x7f0700c2;
        public static int preview_male_voice = 0x7f0700c3;
        public static int preview_neutral_voice = 0x7f0700c4;
        public static int professional_voice_pack = 0x7f0700c5;
        public static int recognized_dialogue = 0x7f0700c9;
        public static int remove_auto_characters = 0x7f0700ca;
        public static int repeat_duration = 0x7f0700cb;
        public static int repeat_guard = 0x7f0700cc;
        public static int return_gta = 0x7f0700ce;
        public static int ruvoice_settings = 0x7f0700d1;
        public static int save_character = 0x7f0700d2;
        public static int save_game = 0x7f0700d3;
        public static int selected_game = 0x7f0700e3;
        public static int settings = 0x7f0700e4;
        public static int skip_speaker = 0x7f0700e9;
        public static int speech_mode = 0x7f0700eb;
        public static int speech_mode_online = 0x7f0700ec;
        public static int speech_mode_ordinary = 0x7f0700ed;
        public static int speech_mode_professional = 0x7f0700ee;
        public static int speech_rate = 0x7f0700ef;
        public static int start_reading = 0x7f0700f4;
        public static int stop_reading = 0x7f0700f5;
        public static int subscription_card = 0x7f0700f8;
        public static int subscription_expiry = 0x7f0700f9;
        public static int subscription_remaining = 0x7f0700fa;
        public static int subscription_title = 0x7f0700fb;
        public static int test_voice_text = 0x7f07010a;
        public static int toggle_camera_diagnostics = 0x7f070113;
        public static int toggle_camera_zoom = 0x7f070114;
        public static int update_action = 0x7f07011a;
        public static int variant_base = 0x7f07011c;
        public static int variant_delete = 0x7f07011d;
        public static int variant_name = 0x7f07011e;
        public static int variant_pitch = 0x7f07011f;
        public static int variant_preview = 0x7f070120;
        public static int variant_save = 0x7f070121;
        public static int variant_speed = 0x7f070122;
        public static int variant_volume = 0x7f070123;
        public static int voice_filter_all = 0x7f070128;
        public static int voice_filter_assigned = 0x7f070129;
        public static int voice_filter_hidden = 0x7f07012a;
        public static int voice_filter_liked = 0x7f07012b;
        public static int voice_picker_auto = 0x7f07012c;
        public static int voice_picker_count = 0x7f07012d;
        public static int voice_picker_done = 0x7f07012e;
        public static int voice_picker_list = 0x7f07012f;
        public static int voice_picker_search = 0x7f070130;
        public static int voice_quality = 0x7f070131;
        public static int voice_variant_create = 0x7f070132;
        public static int workspace_classic = 0x7f070134;
        public static int workspace_modern = 0x7f070135;
        public static int workspace_version = 0x7f070136;
    }

    public static final class mipmap {
        private mipmap() {
        }
        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class raw {
        private raw() {
        }
        public static int censor_soft = 0x7f0c0000;
    }

    public static final class style {
        private style() {
        }
        public static int AppTheme = 0x7f0e0005;
    }

    public static final class xml {
        private xml() {
        }
        public static int update_paths = 0x7f100000;
    }

}
