package com.velvatro.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int anim_fade_in = 0x7f01000c;

    public static int anim_fade_out = 0x7f01000d;
  }

  public static final class array {
    private array() {}

    public static int array_joystick_type = 0x7f030000;

    public static int array_joystick_type_values = 0x7f030001;

    public static int array_map_type = 0x7f030002;

    public static int array_map_type_values = 0x7f030003;

    public static int array_mock_mode = 0x7f030004;

    public static int array_mock_mode_values = 0x7f030005;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f060021;

    public static int colorAccent = 0x7f060030;

    public static int colorPrimary = 0x7f060031;

    public static int gray = 0x7f060060;

    public static int grey = 0x7f060061;

    public static int lightgrey = 0x7f060064;

    public static int md_theme_dark_background = 0x7f0602bc;

    public static int md_theme_dark_error = 0x7f0602bd;

    public static int md_theme_dark_errorContainer = 0x7f0602be;

    public static int md_theme_dark_inverseOnSurface = 0x7f0602bf;

    public static int md_theme_dark_inversePrimary = 0x7f0602c0;

    public static int md_theme_dark_inverseSurface = 0x7f0602c1;

    public static int md_theme_dark_onBackground = 0x7f0602c2;

    public static int md_theme_dark_onError = 0x7f0602c3;

    public static int md_theme_dark_onErrorContainer = 0x7f0602c4;

    public static int md_theme_dark_onPrimary = 0x7f0602c5;

    public static int md_theme_dark_onPrimaryContainer = 0x7f0602c6;

    public static int md_theme_dark_onSecondary = 0x7f0602c7;

    public static int md_theme_dark_onSecondaryContainer = 0x7f0602c8;

    public static int md_theme_dark_onSurface = 0x7f0602c9;

    public static int md_theme_dark_onSurfaceVariant = 0x7f0602ca;

    public static int md_theme_dark_onTertiary = 0x7f0602cb;

    public static int md_theme_dark_onTertiaryContainer = 0x7f0602cc;

    public static int md_theme_dark_outline = 0x7f0602cd;

    public static int md_theme_dark_outlineVariant = 0x7f0602ce;

    public static int md_theme_dark_primary = 0x7f0602cf;

    public static int md_theme_dark_primaryContainer = 0x7f0602d0;

    public static int md_theme_dark_scrim = 0x7f0602d1;

    public static int md_theme_dark_secondary = 0x7f0602d2;

    public static int md_theme_dark_secondaryContainer = 0x7f0602d3;

    public static int md_theme_dark_shadow = 0x7f0602d4;

    public static int md_theme_dark_surface = 0x7f0602d5;

    public static int md_theme_dark_surfaceTint = 0x7f0602d6;

    public static int md_theme_dark_surfaceVariant = 0x7f0602d7;

    public static int md_theme_dark_tertiary = 0x7f0602d8;

    public static int md_theme_dark_tertiaryContainer = 0x7f0602d9;

    public static int md_theme_light_background = 0x7f0602da;

    public static int md_theme_light_error = 0x7f0602db;

    public static int md_theme_light_errorContainer = 0x7f0602dc;

    public static int md_theme_light_inverseOnSurface = 0x7f0602dd;

    public static int md_theme_light_inversePrimary = 0x7f0602de;

    public static int md_theme_light_inverseSurface = 0x7f0602df;

    public static int md_theme_light_onBackground = 0x7f0602e0;

    public static int md_theme_light_onError = 0x7f0602e1;

    public static int md_theme_light_onErrorContainer = 0x7f0602e2;

    public static int md_theme_light_onPrimary = 0x7f0602e3;

    public static int md_theme_light_onPrimaryContainer = 0x7f0602e4;

    public static int md_theme_light_onSecondary = 0x7f0602e5;

    public static int md_theme_light_onSecondaryContainer = 0x7f0602e6;

    public static int md_theme_light_onSurface = 0x7f0602e7;

    public static int md_theme_light_onSurfaceVariant = 0x7f0602e8;

    public static int md_theme_light_onTertiary = 0x7f0602e9;

    public static int md_theme_light_onTertiaryContainer = 0x7f0602ea;

    public static int md_theme_light_outline = 0x7f0602eb;

    public static int md_theme_light_outlineVariant = 0x7f0602ec;

    public static int md_theme_light_primary = 0x7f0602ed;

    public static int md_theme_light_primaryContainer = 0x7f0602ee;

    public static int md_theme_light_scrim = 0x7f0602ef;

    public static int md_theme_light_secondary = 0x7f0602f0;

    public static int md_theme_light_secondaryContainer = 0x7f0602f1;

    public static int md_theme_light_shadow = 0x7f0602f2;

    public static int md_theme_light_surface = 0x7f0602f3;

    public static int md_theme_light_surfaceTint = 0x7f0602f4;

    public static int md_theme_light_surfaceVariant = 0x7f0602f5;

    public static int md_theme_light_tertiary = 0x7f0602f6;

    public static int md_theme_light_tertiaryContainer = 0x7f0602f7;

    public static int snackbar_bg = 0x7f060340;

    public static int snackbar_text = 0x7f060341;

    public static int widget_accent = 0x7f06034c;

    public static int widget_card = 0x7f06034d;

    public static int widget_highlight = 0x7f06034e;

    public static int widget_ink = 0x7f06034f;

    public static int widget_line = 0x7f060350;

    public static int widget_muted = 0x7f060351;

    public static int widget_ripple = 0x7f060352;

    public static int widget_surface = 0x7f060353;

    public static int widget_top = 0x7f060354;
  }

  public static final class dimen {
    private dimen() {}

    public static int activity_horizontal_margin = 0x7f070051;

    public static int activity_vertical_margin = 0x7f070052;

    public static int joystick_btn_height = 0x7f07009f;

    public static int joystick_btn_width = 0x7f0700a0;

    public static int joystick_ctrl_btn_height = 0x7f0700a1;

    public static int joystick_ctrl_btn_width = 0x7f0700a2;

    public static int joystick_rockerview_height = 0x7f0700a3;

    public static int joystick_rockerview_width = 0x7f0700a4;

    public static int nav_header_height = 0x7f070314;

    public static int nav_header_vertical_spacing = 0x7f070315;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_button_rounded = 0x7f080079;

    public static int bg_button_white = 0x7f08007a;

    public static int bg_welcome_gradient = 0x7f08007b;

    public static int border_gray = 0x7f08007d;

    public static int border_window = 0x7f08007e;

    public static int circle_shape_bg = 0x7f080089;

    public static int circle_shape_normal = 0x7f08008a;

    public static int circle_shape_pressed = 0x7f08008b;

    public static int ic_bike = 0x7f080095;

    public static int ic_close = 0x7f08009e;

    public static int ic_copy = 0x7f08009f;

    public static int ic_course_reminder = 0x7f0800a0;

    public static int ic_date = 0x7f0800a1;

    public static int ic_delete = 0x7f0800a2;

    public static int ic_down = 0x7f0800a3;

    public static int ic_fly = 0x7f0800a4;

    public static int ic_history = 0x7f0800a5;

    public static int ic_home_position = 0x7f0800a6;

    public static int ic_input = 0x7f0800a7;

    public static int ic_key = 0x7f0800a8;

    public static int ic_launcher_background = 0x7f0800aa;

    public static int ic_launcher_foreground = 0x7f0800ab;

    public static int ic_launcher_foreground_bitmap = 0x7f0800ac;

    public static int ic_launcher_monochrome = 0x7f0800ad;

    public static int ic_leading_in = 0x7f0800ae;

    public static int ic_leading_out = 0x7f0800af;

    public static int ic_left = 0x7f0800b0;

    public static int ic_left_down = 0x7f0800b1;

    public static int ic_left_up = 0x7f0800b2;

    public static int ic_lock_close = 0x7f0800b3;

    public static int ic_lock_open = 0x7f0800b4;

    public static int ic_map = 0x7f0800b8;

    public static int ic_marker_pin = 0x7f0800b9;

    public static int ic_menu_history = 0x7f0800bb;

    public static int ic_menu_settings = 0x7f0800bf;

    public static int ic_move = 0x7f0800c0;

    public static int ic_msg = 0x7f0800c1;

    public static int ic_mylocation_dot = 0x7f0800c6;

    public static int ic_night = 0x7f0800c7;

    public static int ic_position = 0x7f0800c8;

    public static int ic_pwd = 0x7f0800c9;

    public static int ic_right = 0x7f0800ca;

    public static int ic_right_down = 0x7f0800cb;

    public static int ic_right_up = 0x7f0800cc;

    public static int ic_run = 0x7f0800cd;

    public static int ic_save = 0x7f0800ce;

    public static int ic_search = 0x7f0800cf;

    public static int ic_share = 0x7f0800d1;

    public static int ic_sunny = 0x7f0800d2;

    public static int ic_up = 0x7f0800d3;

    public static int ic_user = 0x7f0800d4;

    public static int ic_walk = 0x7f0800d5;

    public static int ic_zoom_in = 0x7f0800d6;

    public static int ic_zoom_out = 0x7f0800d7;

    public static int icon_gcoding = 0x7f0800d9;

    public static int knowledge_widget_button = 0x7f0800db;

    public static int launcher_icon_white = 0x7f0800dc;

    public static int side_nav_bar = 0x7f080135;

    public static int welcome = 0x7f08013a;

    public static int widget_bg = 0x7f08013b;

    public static int widget_button = 0x7f08013c;

    public static int widget_capsule = 0x7f08013d;

    public static int widget_course_bg = 0x7f08013e;

    public static int widget_glass = 0x7f08013f;

    public static int widget_surface = 0x7f080140;

    public static int widget_week_button = 0x7f080141;

    public static int widget_week_card = 0x7f080142;

    public static int widget_week_today = 0x7f080143;

    public static int ic_tool_attach = 0x7f080144;

    public static int ic_nav_send = 0x7f080145;
  }

  public static final class id {
    private id() {}

    public static int BDLatLngText = 0x7f090001;

    public static int LocationID = 0x7f090006;

    public static int LocationText = 0x7f090007;

    public static int TimeText = 0x7f090011;

    public static int WGSLatLngText = 0x7f090012;

    public static int action_delete = 0x7f090041;

    public static int action_search = 0x7f090049;

    public static int agreement_tips = 0x7f09004e;

    public static int app_title = 0x7f09005a;

    public static int btn_get_ip_location = 0x7f09006e;

    public static int input_ip_address = 0x7f0900ff;

    public static int input_position_cancel = 0x7f090100;

    public static int input_position_ok = 0x7f090101;

    public static int joystick_latitude = 0x7f090108;

    public static int joystick_longitude = 0x7f090109;

    public static int knowledgeWidgetBody = 0x7f09010c;

    public static int knowledgeWidgetFlip = 0x7f09010d;

    public static int knowledgeWidgetName = 0x7f09010e;

    public static int knowledgeWidgetNext = 0x7f09010f;

    public static int knowledgeWidgetQuest = 0x7f090110;

    public static int knowledgeWidgetRefresh = 0x7f090111;

    public static int knowledgeWidgetRoot = 0x7f090112;

    public static int knowledgeWidgetStatus = 0x7f090113;

    public static int logo = 0x7f09011f;

    public static int poi_address = 0x7f090194;

    public static int poi_copy = 0x7f090195;

    public static int poi_fly = 0x7f090196;

    public static int poi_latitude = 0x7f090197;

    public static int poi_longitude = 0x7f090198;

    public static int poi_name = 0x7f090199;

    public static int poi_save = 0x7f09019a;

    public static int poi_share = 0x7f09019b;

    public static int record_list_view = 0x7f0901a7;

    public static int record_no_textview = 0x7f0901a8;

    public static int searchView = 0x7f0901c0;

    public static int search_description = 0x7f0901c5;

    public static int search_isLoc = 0x7f0901c8;

    public static int search_key = 0x7f0901c9;

    public static int search_latitude = 0x7f0901ca;

    public static int search_linear = 0x7f0901cb;

    public static int search_longitude = 0x7f0901cc;

    public static int search_timestamp = 0x7f0901d0;

    public static int settings = 0x7f0901d7;

    public static int startButton = 0x7f0901f7;

    public static int theme_switch = 0x7f090221;

    public static int tv_agree = 0x7f090235;

    public static int tv_cancel = 0x7f090236;

    public static int tv_content = 0x7f090237;

    public static int vocabularyWidgetAdd = 0x7f090246;

    public static int vocabularyWidgetCount = 0x7f090247;

    public static int vocabularyWidgetExample = 0x7f090248;

    public static int vocabularyWidgetExampleZh = 0x7f090249;

    public static int vocabularyWidgetHint = 0x7f09024a;

    public static int vocabularyWidgetMeaning = 0x7f09024b;

    public static int vocabularyWidgetMemory = 0x7f09024c;

    public static int vocabularyWidgetNext = 0x7f09024d;

    public static int vocabularyWidgetPartOfSpeech = 0x7f09024e;

    public static int vocabularyWidgetPhonetic = 0x7f09024f;

    public static int vocabularyWidgetPrevious = 0x7f090250;

    public static int vocabularyWidgetRoot = 0x7f090251;

    public static int vocabularyWidgetSpeak = 0x7f090252;

    public static int vocabularyWidgetWord = 0x7f090253;

    public static int widgetCourseBar = 0x7f090255;

    public static int widgetCourseEnd = 0x7f090256;

    public static int widgetCourseList = 0x7f090257;

    public static int widgetCourseMeta = 0x7f090258;

    public static int widgetCourseName = 0x7f090259;

    public static int widgetCourseStart = 0x7f09025a;

    public static int widgetDayCourses = 0x7f09025b;

    public static int widgetDayMore = 0x7f09025c;

    public static int widgetDayName = 0x7f09025d;

    public static int widgetEmpty = 0x7f09025e;

    public static int widgetMore = 0x7f09025f;

    public static int widgetNextWeek = 0x7f090260;

    public static int widgetPrevWeek = 0x7f090261;

    public static int widgetSubtitle = 0x7f090262;

    public static int widgetTitle = 0x7f090263;

    public static int widgetTodayRoot = 0x7f090264;

    public static int widgetTwoDate = 0x7f090265;

    public static int widgetTwoRoot = 0x7f090266;

    public static int widgetTwoToday = 0x7f090267;

    public static int widgetTwoTomorrow = 0x7f090268;

    public static int widgetWeekCourseBar = 0x7f090269;

    public static int widgetWeekCourseName = 0x7f09026a;

    public static int widgetWeekCoursePeriod = 0x7f09026b;

    public static int widgetWeekCourseRoot = 0x7f09026c;

    public static int widgetWeekGrid = 0x7f09026d;

    public static int widgetWeekRoot = 0x7f09026e;

    public static int widgetWeekSummary = 0x7f09026f;
  }

  public static final class layout {
    private layout() {}

    public static int activity_history = 0x7f0c001c;

    public static int activity_settings = 0x7f0c001d;

    public static int activity_welcome = 0x7f0c001e;

    public static int history_item = 0x7f0c0031;

    public static int location_input = 0x7f0c0035;

    public static int location_poi_info = 0x7f0c0036;

    public static int nav_switch_item = 0x7f0c006a;

    public static int search_item = 0x7f0c0081;

    public static int search_poi_item = 0x7f0c0082;

    public static int user_agreement = 0x7f0c0088;

    public static int user_privacy = 0x7f0c0089;

    public static int widget_course_item = 0x7f0c008a;

    public static int widget_knowledge = 0x7f0c008b;

    public static int widget_today = 0x7f0c008c;

    public static int widget_two_day = 0x7f0c008d;

    public static int widget_vocabulary = 0x7f0c008e;

    public static int widget_week = 0x7f0c008f;

    public static int widget_week_course = 0x7f0c0090;

    public static int widget_week_day = 0x7f0c0091;

    public static int widget_week_empty = 0x7f0c0092;
  }

  public static final class menu {
    private menu() {}

    public static int menu_history = 0x7f0e0000;

    public static int menu_main = 0x7f0e0001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;
  }

  public static final class raw {
    private raw() {}

    public static int classnote_server_cert = 0x7f110000;
  }

  public static final class string {
    private string() {}

    public static int app_agreement = 0x7f12001e;

    public static int app_agreement_content = 0x7f12001f;

    public static int app_agreement_privacy = 0x7f120020;

    public static int app_amap_key_hint = 0x7f120021;

    public static int app_author = 0x7f120022;

    public static int app_btn_agree = 0x7f120023;

    public static int app_btn_disagree = 0x7f120024;

    public static int app_email = 0x7f120025;

    public static int app_error_code = 0x7f120026;

    public static int app_error_gps = 0x7f120027;

    public static int app_error_input = 0x7f120028;

    public static int app_error_input_null = 0x7f120029;

    public static int app_error_latitude = 0x7f12002a;

    public static int app_error_location = 0x7f12002b;

    public static int app_error_longitude = 0x7f12002c;

    public static int app_error_network = 0x7f12002d;

    public static int app_error_param = 0x7f12002e;

    public static int app_error_permission = 0x7f12002f;

    public static int app_error_protocol = 0x7f120030;

    public static int app_error_search = 0x7f120031;

    public static int app_error_username = 0x7f120032;

    public static int app_history = 0x7f120033;

    public static int app_license_content = 0x7f120034;

    public static int app_license_name = 0x7f120035;

    public static int app_location_copy = 0x7f120036;

    public static int app_location_ok = 0x7f120037;

    public static int app_location_save = 0x7f120038;

    public static int app_name = 0x7f120039;

    public static int app_privacy = 0x7f12003a;

    public static int app_privacy_content = 0x7f12003b;

    public static int app_search_null = 0x7f12003c;

    public static int app_search_tips = 0x7f12003d;

    public static int app_service_tips = 0x7f12003e;

    public static int app_settings = 0x7f12003f;

    public static int app_statement = 0x7f120040;

    public static int btn_get_ip_location = 0x7f12004b;

    public static int cur_position = 0x7f120065;

    public static int history_delete_error = 0x7f12007f;

    public static int history_delete_ok = 0x7f120080;

    public static int history_error_location = 0x7f120081;

    public static int history_error_search = 0x7f120082;

    public static int history_expiration = 0x7f120083;

    public static int history_idle = 0x7f120084;

    public static int history_location_default_name = 0x7f120085;

    public static int input_button = 0x7f120089;

    public static int input_ip_hint = 0x7f12008a;

    public static int input_position_cancel = 0x7f12008b;

    public static int input_position_ok = 0x7f12008c;

    public static int ip_location_error = 0x7f12008d;

    public static int ip_location_success = 0x7f12008e;

    public static int joystick_bike = 0x7f120090;

    public static int joystick_history = 0x7f120091;

    public static int joystick_history_tips = 0x7f120092;

    public static int joystick_map = 0x7f120093;

    public static int joystick_map_tips = 0x7f120094;

    public static int joystick_move = 0x7f120095;

    public static int joystick_run = 0x7f120096;

    public static int joystick_walk = 0x7f120097;

    public static int label_latitude = 0x7f120098;

    public static int label_longitude = 0x7f120099;

    public static int menu_location_input = 0x7f1200fd;

    public static int nav_drawer_close = 0x7f12013d;

    public static int nav_drawer_open = 0x7f12013e;

    public static int nav_menu_history = 0x7f12013f;

    public static int nav_menu_settings = 0x7f120140;

    public static int nav_menu_theme = 0x7f120141;

    public static int note_hide = 0x7f120145;

    public static int note_show = 0x7f120146;

    public static int setting_altitude = 0x7f12015e;

    public static int setting_altitude_default = 0x7f12015f;

    public static int setting_amap_key = 0x7f120160;

    public static int setting_amap_key_summary = 0x7f120161;

    public static int setting_author = 0x7f120162;

    public static int setting_bike = 0x7f120163;

    public static int setting_bike_default = 0x7f120164;

    public static int setting_group_about = 0x7f120165;

    public static int setting_group_amap = 0x7f120166;

    public static int setting_group_location_offset = 0x7f120167;

    public static int setting_group_log = 0x7f120168;

    public static int setting_group_mock = 0x7f120169;

    public static int setting_group_move = 0x7f12016a;

    public static int setting_history_expiration = 0x7f12016b;

    public static int setting_joystick_state = 0x7f12016c;

    public static int setting_joystick_type = 0x7f12016d;

    public static int setting_lat_max_offset = 0x7f12016e;

    public static int setting_license = 0x7f12016f;

    public static int setting_log_off = 0x7f120170;

    public static int setting_lon_max_offset = 0x7f120171;

    public static int setting_mock_summary = 0x7f120172;

    public static int setting_mock_title = 0x7f120173;

    public static int setting_random_offset = 0x7f120174;

    public static int setting_random_offset_default = 0x7f120175;

    public static int setting_random_offset_summary = 0x7f120176;

    public static int setting_run = 0x7f120177;

    public static int setting_run_default = 0x7f120178;

    public static int setting_version = 0x7f120179;

    public static int setting_walk = 0x7f12017a;

    public static int setting_walk_default = 0x7f12017b;

    public static int welcome_btn_txt = 0x7f12018b;

    public static int widget_empty = 0x7f12018c;

    public static int widget_knowledge_desc = 0x7f12018d;

    public static int widget_knowledge_label = 0x7f12018e;

    public static int widget_next_desc = 0x7f12018f;

    public static int widget_next_label = 0x7f120190;

    public static int widget_today_desc = 0x7f120191;

    public static int widget_today_label = 0x7f120192;

    public static int widget_today_title = 0x7f120193;

    public static int widget_two_day_desc = 0x7f120194;

    public static int widget_two_day_label = 0x7f120195;

    public static int widget_vocabulary_desc = 0x7f120196;

    public static int widget_vocabulary_label = 0x7f120197;

    public static int widget_week_desc = 0x7f120198;

    public static int widget_week_label = 0x7f120199;

    public static int zoom_in = 0x7f12019a;

    public static int zoom_out = 0x7f12019b;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000b;

    public static int AppTheme_AppBarOverlay = 0x7f13000c;

    public static int AppTheme_Button = 0x7f13000d;

    public static int AppTheme_NoActionBar = 0x7f13000e;

    public static int AppTheme_PopupOverlay = 0x7f13000f;

    public static int DialogAnimFadeInFadeOut = 0x7f13012f;

    public static int RippleWhite = 0x7f130174;

    public static int Theme_ClassNote = 0x7f130252;

    public static int ToolbarTheme = 0x7f13031b;

    public static int Widget_App_Snackbar = 0x7f13031c;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f150000;

    public static int provider_paths = 0x7f150001;

    public static int widget_knowledge_info = 0x7f150002;

    public static int widget_next_info = 0x7f150003;

    public static int widget_today_info = 0x7f150004;

    public static int widget_two_day_info = 0x7f150005;

    public static int widget_vocabulary_info = 0x7f150006;

    public static int widget_week_info = 0x7f150007;
  }
}
