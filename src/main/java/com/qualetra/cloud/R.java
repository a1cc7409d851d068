package com.qualetra.cloud;

public final class R {
    private R() {}

    public static final class color {
        public static final int accent = 0x7f060019;
        public static final int border = 0x7f060022;
        public static final int bottom_nav_color = 0x7f060023;
        public static final int bottom_nav_inactive = 0x7f060024;
        public static final int category_album = 0x7f060031;
        public static final int category_audio = 0x7f060032;
        public static final int category_document = 0x7f060033;
        public static final int category_other = 0x7f060034;
        public static final int category_video = 0x7f060035;
        public static final int cloud_bg = 0x7f060036;
        public static final int cloud_text = 0x7f060037;
        public static final int divider = 0x7f060062;
        public static final int icon_tint = 0x7f060071;
        public static final int page_bg = 0x7f0602e4;
        public static final int panel_bg = 0x7f0602e5;
        public static final int primary = 0x7f0602e6;
        public static final int primary_dark = 0x7f0602e7;
        public static final int primary_light = 0x7f0602ea;
        public static final int shared_bg = 0x7f0602f7;
        public static final int shared_text = 0x7f0602f8;
        public static final int surface = 0x7f0602f9;
        public static final int surface_variant = 0x7f0602fa;
        public static final int synced_bg = 0x7f060301;
        public static final int synced_text = 0x7f060302;
        public static final int text_hint = 0x7f060303;
        public static final int text_primary = 0x7f060304;
        public static final int text_secondary = 0x7f060305;
        public static final int unsynced_bg = 0x7f060308;
        public static final int unsynced_text = 0x7f060309;

        private color() {}
    }

    public static final class dimen {
        public static final int card_stroke = 0x7f070052;
        public static final int icon_lg = 0x7f0700be;
        public static final int icon_md = 0x7f0700bf;
        public static final int icon_sm = 0x7f0700c0;
        public static final int icon_xl = 0x7f0700c1;
        public static final int radius_lg = 0x7f070327;
        public static final int radius_md = 0x7f070328;
        public static final int radius_sm = 0x7f070329;
        public static final int spacing_lg = 0x7f07032a;
        public static final int spacing_md = 0x7f07032b;
        public static final int spacing_sm = 0x7f07032c;
        public static final int spacing_xl = 0x7f07032d;
        public static final int spacing_xs = 0x7f07032e;

        private dimen() {}
    }

    public static final class drawable {
        public static final int bg_avatar_circle = 0x7f080079;
        public static final int bg_bottom_nav = 0x7f08007a;
        public static final int bg_category_album = 0x7f08007b;
        public static final int bg_category_audio = 0x7f08007c;
        public static final int bg_category_document = 0x7f08007d;
        public static final int bg_category_other = 0x7f08007e;
        public static final int bg_category_video = 0x7f08007f;
        public static final int bg_flat_card = 0x7f080080;
        public static final int bg_status_cloud = 0x7f080081;
        public static final int bg_status_shared = 0x7f080082;
        public static final int bg_status_synced = 0x7f080083;
        public static final int bg_status_unsynced = 0x7f080084;
        public static final int bg_thumb_placeholder = 0x7f080085;
        public static final int ic_audio = 0x7f0800e3;
        public static final int ic_back = 0x7f0800e4;
        public static final int ic_check = 0x7f0800e5;
        public static final int ic_close = 0x7f0800e8;
        public static final int ic_cloud = 0x7f0800e9;
        public static final int ic_delete = 0x7f0800ea;
        public static final int ic_document = 0x7f0800eb;
        public static final int ic_excel = 0x7f0800ec;
        public static final int ic_file = 0x7f0800ed;
        public static final int ic_folder = 0x7f0800ee;
        public static final int ic_home = 0x7f0800ef;
        public static final int ic_launcher = 0x7f0800f1;
        public static final int ic_login = 0x7f0800f2;
        public static final int ic_logout = 0x7f0800f3;
        public static final int ic_pdf = 0x7f0800fb;
        public static final int ic_person = 0x7f0800fc;
        public static final int ic_photo = 0x7f0800fd;
        public static final int ic_ppt = 0x7f0800fe;
        public static final int ic_save = 0x7f0800ff;
        public static final int ic_server = 0x7f080101;
        public static final int ic_settings = 0x7f080102;
        public static final int ic_share = 0x7f080103;
        public static final int ic_sync = 0x7f080104;
        public static final int ic_txt = 0x7f080105;
        public static final int ic_upload = 0x7f080106;
        public static final int ic_video = 0x7f080107;
        public static final int ic_wifi = 0x7f080108;
        public static final int ic_word = 0x7f080109;

        private drawable() {}
    }

    public static final class id {
        public static final int action_clean_backed_up = 0x7f0a003b;
        public static final int action_delete_selected = 0x7f0a003e;
        public static final int action_download = 0x7f0a0040;
        public static final int action_download_selected = 0x7f0a0041;
        public static final int action_share_all = 0x7f0a0048;
        public static final int action_toggle_view = 0x7f0a004a;
        public static final int action_unshare_all = 0x7f0a004b;
        public static final int bottomNav = 0x7f0a0066;
        public static final int browseContainer = 0x7f0a006b;
        public static final int btnBackToBrowse = 0x7f0a006c;
        public static final int btnCancelBackup = 0x7f0a006d;
        public static final int btnLogin = 0x7f0a006e;
        public static final int btnLogout = 0x7f0a006f;
        public static final int btnOpenTrash = 0x7f0a0070;
        public static final int btnPhoneBackup = 0x7f0a0071;
        public static final int btnRediscover = 0x7f0a0072;
        public static final int btnSave = 0x7f0a0073;
        public static final int btnSelectAll = 0x7f0a0074;
        public static final int btnSelectionDelete = 0x7f0a0075;
        public static final int btnSelectionDownload = 0x7f0a0076;
        public static final int btnSelectionShare = 0x7f0a0077;
        public static final int btnSelectionUnshare = 0x7f0a0078;
        public static final int btnSettings = 0x7f0a0079;
        public static final int btnStartBackup = 0x7f0a007a;
        public static final int btnSync = 0x7f0a007b;
        public static final int btnSyncOne = 0x7f0a007c;
        public static final int btnTrash = 0x7f0a007d;
        public static final int cbSelect = 0x7f0a0084;
        public static final int downloadFileName = 0x7f0a00bb;
        public static final int downloadOverlayRoot = 0x7f0a00bc;
        public static final int downloadProgress = 0x7f0a00bd;
        public static final int downloadProgressText = 0x7f0a00be;
        public static final int etPassword = 0x7f0a00d5;
        public static final int etServerHost = 0x7f0a00d6;
        public static final int etServerPort = 0x7f0a00d7;
        public static final int etUsername = 0x7f0a00d8;
        public static final int fragmentContainer = 0x7f0a011e;
        public static final int gridCategories = 0x7f0a0128;
        public static final int ivCategoryIcon = 0x7f0a0141;
        public static final int ivIcon = 0x7f0a0142;
        public static final int ivPreview = 0x7f0a0143;
        public static final int ivThumb = 0x7f0a0144;
        public static final int ivTypeIcon = 0x7f0a0145;
        public static final int ivVideoBadge = 0x7f0a0146;
        public static final int loginCard = 0x7f0a0153;
        public static final int loginLoadingOverlay = 0x7f0a0154;
        public static final int nav_cloud = 0x7f0a0193;
        public static final int nav_home = 0x7f0a0194;
        public static final int playerView = 0x7f0a01ba;
        public static final int progress = 0x7f0a01bf;
        public static final int progressBar = 0x7f0a01c0;
        public static final int progressContainer = 0x7f0a01c1;
        public static final int progressLoading = 0x7f0a01c2;
        public static final int progressSync = 0x7f0a01c3;
        public static final int resultContainer = 0x7f0a01ca;
        public static final int rvCloudFiles = 0x7f0a01d2;
        public static final int rvFiles = 0x7f0a01d3;
        public static final int rvMedia = 0x7f0a01d4;
        public static final int rvTrash = 0x7f0a01d5;
        public static final int selectBar = 0x7f0a01f8;
        public static final int selectionBottomBar = 0x7f0a01fb;
        public static final int swipeRefresh = 0x7f0a0226;
        public static final int switchAutoDiscover = 0x7f0a0227;
        public static final int switchAutoSync = 0x7f0a0228;
        public static final int switchShowAlbum = 0x7f0a0229;
        public static final int switchShowAudio = 0x7f0a022a;
        public static final int switchShowDocument = 0x7f0a022b;
        public static final int switchShowVideo = 0x7f0a022c;
        public static final int switchWifiOnly = 0x7f0a022d;
        public static final int syncOverlay = 0x7f0a022e;
        public static final int syncProgressBar = 0x7f0a022f;
        public static final int syncProgressContainer = 0x7f0a0230;
        public static final int tabLayout = 0x7f0a0231;
        public static final int tileAlbum = 0x7f0a0251;
        public static final int tileAudio = 0x7f0a0252;
        public static final int tileDocument = 0x7f0a0253;
        public static final int tileVideo = 0x7f0a0254;
        public static final int toolbar = 0x7f0a025a;
        public static final int tvBackupStatus = 0x7f0a0266;
        public static final int tvBreadcrumb = 0x7f0a0267;
        public static final int tvCategoryName = 0x7f0a0268;
        public static final int tvCloudEmpty = 0x7f0a0269;
        public static final int tvDeletedAt = 0x7f0a026a;
        public static final int tvDiscoverStatus = 0x7f0a026b;
        public static final int tvEmpty = 0x7f0a026c;
        public static final int tvFileName = 0x7f0a026d;
        public static final int tvIndicator = 0x7f0a026e;
        public static final int tvLoginLoading = 0x7f0a026f;
        public static final int tvMeta = 0x7f0a0270;
        public static final int tvName = 0x7f0a0271;
        public static final int tvProgressDetail = 0x7f0a0272;
        public static final int tvProgressText = 0x7f0a0273;
        public static final int tvResultDetail = 0x7f0a0274;
        public static final int tvResultTitle = 0x7f0a0275;
        public static final int tvSelectedCount = 0x7f0a0276;
        public static final int tvServer = 0x7f0a0277;
        public static final int tvStatus = 0x7f0a0278;
        public static final int tvSubtitle = 0x7f0a0279;
        public static final int tvSyncProgress = 0x7f0a027a;
        public static final int tvSyncProgressDetail = 0x7f0a027b;
        public static final int tvSyncStatus = 0x7f0a027c;
        public static final int tvTrashEmpty = 0x7f0a027d;
        public static final int tvTrashHint = 0x7f0a027e;
        public static final int tvUnsyncedAudio = 0x7f0a027f;
        public static final int tvUnsyncedPhotos = 0x7f0a0280;
        public static final int tvUnsyncedVideos = 0x7f0a0281;
        public static final int tvUsername = 0x7f0a0282;
        public static final int tvVersion = 0x7f0a0283;
        public static final int viewPager = 0x7f0a028b;

        private id() {}
    }

    public static final class layout {
        public static final int activity_image_preview = 0x7f0d001c;
        public static final int activity_login = 0x7f0d001d;
        public static final int activity_main = 0x7f0d001e;
        public static final int activity_media_list = 0x7f0d001f;
        public static final int activity_phone_backup = 0x7f0d0020;
        public static final int activity_settings = 0x7f0d0021;
        public static final int activity_trash = 0x7f0d0022;
        public static final int activity_video_preview = 0x7f0d0023;
        public static final int dialog_download_progress = 0x7f0d0034;
        public static final int fragment_cloud = 0x7f0d003f;
        public static final int fragment_home = 0x7f0d0040;
        public static final int fragment_media_tab = 0x7f0d0041;
        public static final int item_category_tile = 0x7f0d0042;
        public static final int item_cloud_file = 0x7f0d0043;
        public static final int item_loading_footer = 0x7f0d0044;
        public static final int item_media = 0x7f0d0045;
        public static final int item_phone_backup = 0x7f0d0046;
        public static final int item_preview_page = 0x7f0d0047;
        public static final int item_trash_media = 0x7f0d0048;
        public static final int overlay_download_progress = 0x7f0d008b;
        public static final int view_media_selection_bar = 0x7f0d0090;

        private layout() {}
    }

    public static final class menu {
        public static final int bottom_nav = 0x7f0f0000;
        public static final int menu_image_preview_cloud = 0x7f0f0001;
        public static final int menu_media_cloud = 0x7f0f0002;
        public static final int menu_media_my_share = 0x7f0f0003;
        public static final int menu_media_phone = 0x7f0f0004;
        public static final int menu_video_preview = 0x7f0f0005;
        public static final int phone_backup_menu = 0x7f0f0006;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f100000;
        public static final int ic_launcher_round = 0x7f100001;

        private mipmap() {}
    }

    public static final class string {
        public static final int about = 0x7f12001b;
        public static final int action_delete_selected = 0x7f12001c;
        public static final int action_download_selected = 0x7f12001d;
        public static final int app_name = 0x7f12001f;
        public static final int auto_discover = 0x7f120021;
        public static final int auto_sync = 0x7f120022;
        public static final int category_album = 0x7f120029;
        public static final int category_audio = 0x7f12002a;
        public static final int category_document = 0x7f12002b;
        public static final int category_other = 0x7f12002c;
        public static final int category_video = 0x7f12002d;
        public static final int clean_backed_up = 0x7f120031;
        public static final int clean_backed_up_cancelled = 0x7f120032;
        public static final int clean_backed_up_confirm1 = 0x7f120033;
        public static final int clean_backed_up_confirm2 = 0x7f120034;
        public static final int clean_backed_up_delete_failed = 0x7f120035;
        public static final int clean_backed_up_delete_progress = 0x7f120036;
        public static final int clean_backed_up_delete_unsupported = 0x7f120037;
        public static final int clean_backed_up_done = 0x7f120038;
        public static final int clean_backed_up_none = 0x7f120039;
        public static final int clean_backed_up_verifying = 0x7f12003a;
        public static final int cloud_action_delete = 0x7f12003c;
        public static final int cloud_action_download = 0x7f12003d;
        public static final int cloud_action_permanent_delete = 0x7f12003e;
        public static final int cloud_action_restore = 0x7f12003f;
        public static final int cloud_delete_batch_confirm = 0x7f120040;
        public static final int cloud_delete_confirm = 0x7f120041;
        public static final int cloud_delete_failed = 0x7f120042;
        public static final int cloud_delete_ok = 0x7f120043;
        public static final int cloud_download_already_synced = 0x7f120044;
        public static final int cloud_download_failed = 0x7f120045;
        public static final int cloud_download_linked_existing = 0x7f120046;
        public static final int cloud_download_ok = 0x7f120047;
        public static final int cloud_download_ok_name = 0x7f120048;
        public static final int cloud_download_sync_ok = 0x7f120049;
        public static final int cloud_downloading = 0x7f12004a;
        public static final int cloud_empty = 0x7f12004b;
        public static final int cloud_file_missing = 0x7f12004c;
        public static final int cloud_info = 0x7f12004d;
        public static final int cloud_info_config = 0x7f12004e;
        public static final int cloud_info_config_hint = 0x7f12004f;
        public static final int cloud_load_failed = 0x7f120050;
        public static final int cloud_loading = 0x7f120051;
        public static final int cloud_nav_title = 0x7f120052;
        public static final int cloud_permanent_delete_confirm = 0x7f120053;
        public static final int cloud_permanent_delete_failed = 0x7f120054;
        public static final int cloud_permanent_delete_ok = 0x7f120055;
        public static final int cloud_preview_unsupported = 0x7f120056;
        public static final int cloud_restore_confirm = 0x7f120057;
        public static final int cloud_restore_failed = 0x7f120058;
        public static final int cloud_restore_ok = 0x7f120059;
        public static final int cloud_root = 0x7f12005a;
        public static final int cloud_trash = 0x7f12005b;
        public static final int cloud_trash_empty = 0x7f12005c;
        public static final int cloud_trash_hint_days = 0x7f12005d;
        public static final int confirm_share_all = 0x7f12005e;
        public static final int confirm_unshare_all = 0x7f12005f;
        public static final int delete = 0x7f120060;
        public static final int delete_none_cloud = 0x7f120061;
        public static final int discover_multi_go_settings = 0x7f120062;
        public static final int discover_none = 0x7f120063;
        public static final int discover_select_server = 0x7f120064;
        public static final int discover_switch_confirm = 0x7f120065;
        public static final int discover_switch_title = 0x7f120066;
        public static final int discovering_server = 0x7f120067;
        public static final int discovery_endpoint_save_failed = 0x7f120068;
        public static final int download = 0x7f120069;
        public static final int download_none_cloud = 0x7f12006a;
        public static final int env_switch_loading = 0x7f12006b;
        public static final int loading = 0x7f1200a9;
        public static final int login = 0x7f1200aa;
        public static final int login_entering = 0x7f1200ab;
        public static final int login_expired = 0x7f1200ac;
        public static final int login_logging_in = 0x7f1200ad;
        public static final int login_subtitle = 0x7f1200ae;
        public static final int logout = 0x7f1200af;
        public static final int media_multi_select = 0x7f1200d5;
        public static final int nav_cloud = 0x7f120114;
        public static final int nav_home = 0x7f120115;
        public static final int network_error = 0x7f120116;
        public static final int other_browse_files = 0x7f120117;
        public static final int password = 0x7f120118;
        public static final int phone_backup = 0x7f12011e;
        public static final int phone_backup_back_to_browse = 0x7f12011f;
        public static final int phone_backup_cancel = 0x7f120120;
        public static final int phone_backup_cancelled = 0x7f120121;
        public static final int phone_backup_cancelled_summary = 0x7f120122;
        public static final int phone_backup_channel = 0x7f120123;
        public static final int phone_backup_complete_summary = 0x7f120124;
        public static final int phone_backup_done = 0x7f120125;
        public static final int phone_backup_duplicate_hint = 0x7f120126;
        public static final int phone_backup_empty = 0x7f120127;
        public static final int phone_backup_failed_summary = 0x7f120128;
        public static final int phone_backup_flat_view = 0x7f120129;
        public static final int phone_backup_go_settings = 0x7f12012a;
        public static final int phone_backup_has_failures = 0x7f12012b;
        public static final int phone_backup_hierarchy_view = 0x7f12012c;
        public static final int phone_backup_no_files = 0x7f12012d;
        public static final int phone_backup_no_files_selected = 0x7f12012e;
        public static final int phone_backup_no_groups = 0x7f12012f;
        public static final int phone_backup_no_permission_msg = 0x7f120130;
        public static final int phone_backup_no_permission_title = 0x7f120131;
        public static final int phone_backup_result_detail = 0x7f120132;
        public static final int phone_backup_root = 0x7f120133;
        public static final int phone_backup_running = 0x7f120134;
        public static final int phone_backup_select_all = 0x7f120135;
        public static final int phone_backup_selected_count = 0x7f120136;
        public static final int phone_backup_start = 0x7f120137;
        public static final int phone_backup_status_backed_up = 0x7f120138;
        public static final int phone_delete_local_confirm = 0x7f120139;
        public static final int phone_delete_local_none = 0x7f12013a;
        public static final int phone_delete_local_ok = 0x7f12013b;
        public static final int preview_audio = 0x7f12013c;
        public static final int preview_image = 0x7f12013d;
        public static final int preview_video = 0x7f12013e;
        public static final int rediscover = 0x7f12013f;
        public static final int save = 0x7f120140;
        public static final int secure_storage_write_failed = 0x7f120145;
        public static final int select_items = 0x7f120146;
        public static final int server_host = 0x7f120147;
        public static final int server_label = 0x7f120148;
        public static final int server_port = 0x7f120149;
        public static final int server_port_hint = 0x7f12014a;
        public static final int server_unreachable_check_network = 0x7f12014b;
        public static final int server_url = 0x7f12014c;
        public static final int settings = 0x7f12014d;
        public static final int share = 0x7f12014e;
        public static final int share_all = 0x7f12014f;
        public static final int share_need_sync = 0x7f120150;
        public static final int share_none_updated = 0x7f120151;
        public static final int share_success = 0x7f120152;
        public static final int share_with_count = 0x7f120153;
        public static final int shared_badge = 0x7f120154;
        public static final int shared_by = 0x7f120155;
        public static final int status_downloaded = 0x7f120159;
        public static final int status_not_downloaded = 0x7f12015a;
        public static final int sync_cancelled_summary = 0x7f12015b;
        public static final int sync_channel = 0x7f12015c;
        public static final int sync_complete_summary = 0x7f12015d;
        public static final int sync_idle = 0x7f12015e;
        public static final int sync_match_hint = 0x7f12015f;
        public static final int sync_nothing_to_sync = 0x7f120160;
        public static final int sync_now = 0x7f120161;
        public static final int sync_progress_detail = 0x7f120162;
        public static final int sync_progress_format = 0x7f120163;
        public static final int sync_running = 0x7f120164;
        public static final int sync_single = 0x7f120165;
        public static final int sync_started_toast = 0x7f120166;
        public static final int sync_starting = 0x7f120167;
        public static final int sync_status = 0x7f120168;
        public static final int sync_stop = 0x7f120169;
        public static final int sync_stopping = 0x7f12016a;
        public static final int synced = 0x7f12016b;
        public static final int syncing_item = 0x7f12016c;
        public static final int tab_cloud = 0x7f12016d;
        public static final int tab_family = 0x7f12016e;
        public static final int tab_my_share = 0x7f12016f;
        public static final int tab_phone = 0x7f120170;
        public static final int unshare = 0x7f120171;
        public static final int unshare_all = 0x7f120172;
        public static final int unshare_success = 0x7f120173;
        public static final int unshare_with_count = 0x7f120174;
        public static final int unsynced = 0x7f120175;
        public static final int unsynced_audio = 0x7f120176;
        public static final int unsynced_photos = 0x7f120177;
        public static final int unsynced_videos = 0x7f120178;
        public static final int upload_progress = 0x7f120179;
        public static final int user_info = 0x7f12017a;
        public static final int username = 0x7f12017b;
        public static final int version_format = 0x7f12017c;
        public static final int video_format_unsupported = 0x7f12017d;
        public static final int video_play_failed = 0x7f12017e;
        public static final int wifi_only_sync = 0x7f12017f;

        private string() {}
    }

    public static final class style {
        public static final int Theme_YybaCloud = 0x7f13028d;
        public static final int Theme_YybaCloud_Dark = 0x7f13028e;
        public static final int Theme_YybaCloud_NoActionBar = 0x7f13028f;
        public static final int Widget_Yyba_Button = 0x7f130475;
        public static final int Widget_Yyba_Button_Outlined = 0x7f130476;
        public static final int Widget_Yyba_Button_Text = 0x7f130477;
        public static final int Widget_Yyba_Card = 0x7f130478;
        public static final int Widget_Yyba_Toolbar = 0x7f130479;
        public static final int Yyba_SectionTitle = 0x7f13047a;

        private style() {}
    }

}
