package app.game.rentaapps;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int mor_audio_menu_slide_in_bottom = 2130771968;

        public static final int mor_audio_menu_slide_in_top = 2130771969;

        public static final int mor_audio_menu_slide_out_bottom = 2130771970;

        public static final int mor_audio_menu_slide_out_top = 2130771971;

        public static final int mor_fade_in = 2130771972;

        public static final int mor_fade_out = 2130771973;

        public static final int mor_menu_slide_in_bottom = 2130771974;

        public static final int mor_menu_slide_in_top = 2130771975;

        public static final int mor_menu_slide_out_bottom = 2130771976;

        public static final int mor_menu_slide_out_top = 2130771977;

        public static final int mor_popup_enter = 2130771978;

        public static final int mor_popup_exit = 2130771979;

        public static final int mor_show_splash_m = 2130771980;

        public static final int mor_show_splash_p = 2130771981;

        public static final int mor_slide_in_bottom = 2130771982;

        public static final int mor_slide_in_from_left_to_right = 2130771983;

        public static final int mor_slide_in_from_right_to_left = 2130771984;

        public static final int mor_slide_in_left = 2130771985;

        public static final int mor_slide_in_right = 2130771986;

        public static final int mor_slide_in_top = 2130771987;

        public static final int mor_slide_out_bottom = 2130771988;

        public static final int mor_slide_out_from_left_to_right = 2130771989;

        public static final int mor_slide_out_from_right_to_left = 2130771990;

        public static final int mor_slide_out_left = 2130771991;

        public static final int mor_slide_out_right = 2130771992;

        public static final int mor_slide_out_top = 2130771993;

        public static final int mor_zoom_image_enter = 2130771994;

        public static final int mor_zoom_image_exit = 2130771995;

        public static final int top_to_bottom = 2130771996;

        public static final int webview_bottom_layout = 2130771997;
    }

    public static final class attr {
        private attr() {
        }

        public static final int mcbookAccentColor = 2130837504;

        public static final int mcbookAudioBookIcon = 2130837505;

        public static final int mcbookAudioCollapseIcon = 2130837506;

        public static final int mcbookAudioExpandIcon = 2130837507;

        public static final int mcbookAudioIcon = 2130837508;

        public static final int mcbookAudioTabBackground = 2130837509;

        public static final int mcbookBackIcon = 2130837510;

        public static final int mcbookBookmarkIcon = 2130837511;

        public static final int mcbookCloseIcon = 2130837512;

        public static final int mcbookConfigBarBackground = 2130837513;

        public static final int mcbookConfigBarTop = 2130837514;

        public static final int mcbookDeleteIcon = 2130837515;

        public static final int mcbookDisabledColor = 2130837516;

        public static final int mcbookEditIcon = 2130837517;

        public static final int mcbookExpandLessIcon = 2130837518;

        public static final int mcbookExpandMoreIcon = 2130837519;

        public static final int mcbookFileDownloadIcon = 2130837520;

        public static final int mcbookFullscreenExitIcon = 2130837521;

        public static final int mcbookFullscreenIcon = 2130837522;

        public static final int mcbookIndexIcon = 2130837523;

        public static final int mcbookLeftDrawerBackground = 2130837524;

        public static final int mcbookLeftDrawerDialogStyle = 2130837525;

        public static final int mcbookMenuBackground = 2130837526;

        public static final int mcbookMenuBackgroundTransparent = 2130837527;

        public static final int mcbookMenuIcon = 2130837528;

        public static final int mcbookNavigateNextIcon = 2130837529;

        public static final int mcbookNavigatePreviousIcon = 2130837530;

        public static final int mcbookPageSelectorStyle = 2130837531;

        public static final int mcbookPauseIcon = 2130837532;

        public static final int mcbookPlayIcon = 2130837533;

        public static final int mcbookPopupBackground = 2130837534;

        public static final int mcbookReplay3Icon = 2130837535;

        public static final int mcbookRightDrawerBackground = 2130837536;

        public static final int mcbookRightDrawerDialogStyle = 2130837537;

        public static final int mcbookSearchReturnIcon = 2130837538;

        public static final int mcbookSelectMenuAudioBookIcon = 2130837539;

        public static final int mcbookSelectMenuBookmarkIcon = 2130837540;

        public static final int mcbookSelectMenuMarkerIcon = 2130837541;

        public static final int mcbookSelectMenuMemoIcon = 2130837542;

        public static final int mcbookSelectMenuSearchTextIcon = 2130837543;

        public static final int mcbookSelectMenuSearchWebIcon = 2130837544;

        public static final int mcbookSelectMenuShareIcon = 2130837545;

        public static final int mcbookSelectableItemBackground = 2130837546;

        public static final int mcbookSelectableItemBackgroundBorderless = 2130837547;

        public static final int mcbookSliderFunctionTextColor = 2130837548;

        public static final int mcbookStopIcon = 2130837549;

        public static final int mcbookTextAppearanceExtraSmall = 2130837550;
    }

    public static final class color {
        private color() {
        }

        public static final int mor_accent = 2130903040;

        public static final int mor_config_bar_background = 2130903041;

        public static final int mor_config_bar_background_light = 2130903042;

        public static final int mor_config_bar_top = 2130903043;

        public static final int mor_config_bar_top_light = 2130903044;

        public static final int mor_disabled = 2130903045;

        public static final int mor_disabled_light = 2130903046;

        public static final int mor_divider = 2130903047;

        public static final int mor_menu_background = 2130903048;

        public static final int mor_menu_background_light = 2130903049;

        public static final int mor_menu_background_transparent = 2130903050;

        public static final int mor_menu_background_transparent_light = 2130903051;

        public static final int mor_pressed_background = 2130903052;

        public static final int mor_status_bar = 2130903053;

        public static final int mor_status_bar_light = 2130903054;

        public static final int mor_taparea_background = 2130903055;

        public static final int orange = 2130903056;

        public static final int renta_green = 2130903057;

        public static final int renta_green2 = 2130903058;

        public static final int renta_light_green = 2130903059;

        public static final int renta_menue_dark_01 = 2130903060;

        public static final int renta_menue_dark_02 = 2130903061;

        public static final int renta_menue_dark_03 = 2130903062;

        public static final int renta_tab_blue = 2130903063;

        public static final int renta_tab_green = 2130903064;

        public static final int viewer_touka = 2130903065;

        public static final int white = 2130903066;
    }

    public static final class dimen {
        private dimen() {
        }

        /**
         * Default screen margins.
         */
        public static final int activity_horizontal_margin = 2130968576;

        public static final int activity_vertical_margin = 2130968577;

        public static final int mor_audio_menu_toggle_layout_height = 2130968578;

        public static final int mor_color_icon_padding = 2130968579;

        public static final int mor_color_icon_size = 2130968580;

        public static final int mor_common_image_button_height = 2130968581;

        public static final int mor_common_image_button_width = 2130968582;

        public static final int mor_common_shadow_length = 2130968583;

        public static final int mor_common_toolbar_height = 2130968584;

        public static final int mor_config_bar_height = 2130968585;

        public static final int mor_config_bottom_margin = 2130968586;

        public static final int mor_config_item_paddingBottom = 2130968587;

        public static final int mor_config_item_paddingLeft = 2130968588;

        public static final int mor_config_item_paddingRight = 2130968589;

        public static final int mor_config_item_paddingTop = 2130968590;

        public static final int mor_config_width = 2130968591;

        public static final int mor_dialog_padding_horizontal = 2130968592;

        public static final int mor_dialog_padding_vertical = 2130968593;

        public static final int mor_divider_length = 2130968594;

        public static final int mor_fastforward_bar_height = 2130968595;

        public static final int mor_fastforward_indicator_arrow_margin = 2130968596;

        public static final int mor_fastforward_indicator_arrow_size = 2130968597;

        public static final int mor_fastforward_indicator_height = 2130968598;

        public static final int mor_fastforward_indicator_layout_height = 2130968599;

        public static final int mor_fastforward_indicator_layout_width = 2130968600;

        public static final int mor_fastforward_indicator_width = 2130968601;

        public static final int mor_fastforward_stroke_width = 2130968602;

        public static final int mor_fastforward_text_divider_margin = 2130968603;

        public static final int mor_fastforward_text_divider_width = 2130968604;

        public static final int mor_fastforward_text_left_layout_width = 2130968605;

        public static final int mor_gesture_guide_height = 2130968606;

        public static final int mor_gesture_guide_width = 2130968607;

        public static final int mor_index_list_width = 2130968608;

        public static final int mor_index_tab_height = 2130968609;

        public static final int mor_list_item_height = 2130968610;

        public static final int mor_menu_history_button_padding = 2130968611;

        public static final int mor_menu_label_padding = 2130968612;

        public static final int mor_menu_list_width = 2130968613;

        public static final int mor_menu_position_popup_layout_size = 2130968614;

        public static final int mor_menu_position_popup_offset = 2130968615;

        public static final int mor_menu_position_popup_padding = 2130968616;

        public static final int mor_menu_quick_access_layout_padding = 2130968617;

        public static final int mor_menu_slider_function_button_height = 2130968618;

        public static final int mor_menu_slider_usage_height = 2130968619;

        public static final int mor_menu_slider_usage_image_margin = 2130968620;

        public static final int mor_menu_slider_usage_margin = 2130968621;

        public static final int mor_menu_slider_usage_text_margin = 2130968622;

        public static final int mor_menu_top_message_height = 2130968623;

        public static final int mor_navigation_bar_height = 2130968624;

        public static final int mor_navigation_bar_height_negative = 2130968625;

        public static final int mor_pinchfontsize_layout_height = 2130968626;

        public static final int mor_pinchfontsize_layout_width = 2130968627;

        public static final int mor_search_clear_button_height = 2130968628;

        public static final int mor_search_clear_button_layout_width = 2130968629;

        public static final int mor_search_clear_button_margin = 2130968630;

        public static final int mor_search_clear_button_width = 2130968631;

        public static final int mor_search_edittext_margin = 2130968632;

        public static final int mor_search_edittext_textsize = 2130968633;

        public static final int mor_search_list_toggle_button_width = 2130968634;

        public static final int mor_search_list_width = 2130968635;

        public static final int mor_seekbar_paddingLeft = 2130968636;

        public static final int mor_seekbar_paddingRight = 2130968637;

        public static final int mor_selectable_roundrect_radius = 2130968638;

        public static final int mor_selectmenu_button_height = 2130968639;

        public static final int mor_selectmenu_button_textSize = 2130968640;

        public static final int mor_selectmenu_button_width = 2130968641;

        public static final int mor_selectmenu_colorpicker_width = 2130968642;

        public static final int mor_selectmenu_layout_margin = 2130968643;

        public static final int mor_selectmenu_layout_width = 2130968644;

        public static final int mor_sheet_nodo_width = 2130968645;

        public static final int mor_sheet_selection_mark_size = 2130968646;

        public static final int mor_sheet_status_bar_margin = 2130968647;

        public static final int mor_sheet_status_bar_margin_material = 2130968648;

        public static final int mor_status_bar_height = 2130968649;

        public static final int mor_status_bar_height_negative = 2130968650;

        public static final int mor_taparea_button_area_image_size = 2130968651;

        public static final int mor_taparea_button_margin = 2130968652;

        public static final int mor_taparea_control_layout_height = 2130968653;

        public static final int mor_taparea_control_layout_width = 2130968654;

        public static final int mor_taparea_control_textsize = 2130968655;

        public static final int mor_taparea_image_margin = 2130968656;

        public static final int mor_taparea_layout_margin = 2130968657;

        public static final int mor_userdata_bookmark_icon_right_margin = 2130968658;

        public static final int mor_userdata_bookmark_icon_size = 2130968659;

        public static final int mor_userdata_bookmark_icon_top_margin = 2130968660;

        public static final int mor_userdata_margin_between_position_and_preview = 2130968661;

        public static final int mor_userdata_marker_round = 2130968662;

        public static final int mor_userdata_memo_background_round = 2130968663;

        public static final int mor_userdata_memo_icon_padding = 2130968664;

        public static final int mor_userdata_memo_label_background_round = 2130968665;

        public static final int mor_userdata_memo_label_padding = 2130968666;

        public static final int mor_userdata_memo_margin = 2130968667;

        public static final int mor_userdata_memo_shadow_offset_x = 2130968668;

        public static final int mor_userdata_memo_shadow_offset_y = 2130968669;

        public static final int mor_userdata_memo_shadow_radius = 2130968670;

        public static final int mor_window_padding_side = 2130968671;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int bar_icon_book = 2131034112;

        public static final int bar_icon_devchng = 2131034113;

        public static final int bar_icon_fin = 2131034114;

        public static final int bar_icon_help = 2131034115;

        public static final int bar_icon_kisyuhen = 2131034116;

        public static final int bar_icon_left_arrow = 2131034117;

        public static final int bar_icon_login = 2131034118;

        public static final int bar_icon_mail = 2131034119;

        public static final int bar_icon_right_arrow = 2131034120;

        public static final int bar_icon_setting = 2131034121;

        public static final int btn_background = 2131034122;

        public static final int btn_del_off = 2131034123;

        public static final int btn_shelf_menue_off = 2131034124;

        public static final int btn_view_a_off = 2131034125;

        public static final int btn_view_a_on = 2131034126;

        public static final int btn_view_ab_off = 2131034127;

        public static final int btn_view_ab_on = 2131034128;

        public static final int dl_card = 2131034129;

        public static final int footer_main_tab = 2131034130;

        public static final int header_dl_tab = 2131034131;

        public static final int ic_btn_round_more_normal = 2131034132;

        public static final int ic_checkmark_holo_light = 2131034133;

        public static final int ic_launcher = 2131034134;

        public static final int ic_menu_more = 2131034135;

        public static final int ic_menu_moreoverflow = 2131034136;

        public static final int ic_stat_android_3 = 2131034137;

        public static final int icon_background = 2131034138;

        public static final int icon_foreground = 2131034139;

        public static final int icon_papy = 2131034140;

        public static final int mark_insert_here = 2131034141;

        public static final int mor_audio_menu = 2131034142;

        public static final int mor_audio_menu_light = 2131034143;

        public static final int mor_audio_menu_tab_background = 2131034144;

        public static final int mor_audio_menu_tab_background_clickable = 2131034145;

        public static final int mor_audio_menu_tab_background_clickable_light = 2131034146;

        public static final int mor_audio_menu_tab_background_light = 2131034147;

        public static final int mor_audio_menu_tab_background_pressed = 2131034148;

        public static final int mor_audiobook_menu = 2131034149;

        public static final int mor_audiobook_menu_light = 2131034150;

        public static final int mor_background_audio_menu_tab_collapse = 2131034151;

        public static final int mor_background_slider_function = 2131034152;

        public static final int mor_btn_audio_interdict = 2131034153;

        public static final int mor_btn_audio_play = 2131034154;

        public static final int mor_btn_audio_stop = 2131034155;

        public static final int mor_btn_roundrect = 2131034156;

        public static final int mor_btn_roundrect_default = 2131034157;

        public static final int mor_btn_roundrect_pressed = 2131034158;

        public static final int mor_btn_video_interdict = 2131034159;

        public static final int mor_btn_video_play = 2131034160;

        public static final int mor_font_bold = 2131034161;

        public static final int mor_font_normal = 2131034162;

        public static final int mor_ic_about = 2131034163;

        public static final int mor_ic_arrow_back = 2131034164;

        public static final int mor_ic_arrow_back_light = 2131034165;

        public static final int mor_ic_audio_menu_collapse_light = 2131034166;

        public static final int mor_ic_audio_menu_expand_light = 2131034167;

        public static final int mor_ic_bookmark = 2131034168;

        public static final int mor_ic_bookmark_fill = 2131034169;

        public static final int mor_ic_bookmark_light = 2131034170;

        public static final int mor_ic_camera = 2131034171;

        public static final int mor_ic_close = 2131034172;

        public static final int mor_ic_close_light = 2131034173;

        public static final int mor_ic_delete = 2131034174;

        public static final int mor_ic_delete_light = 2131034175;

        public static final int mor_ic_edit = 2131034176;

        public static final int mor_ic_edit_light = 2131034177;

        public static final int mor_ic_expand_less = 2131034178;

        public static final int mor_ic_expand_less_light = 2131034179;

        public static final int mor_ic_expand_more = 2131034180;

        public static final int mor_ic_expand_more_light = 2131034181;

        public static final int mor_ic_file_download = 2131034182;

        public static final int mor_ic_file_download_light = 2131034183;

        public static final int mor_ic_fullscreen = 2131034184;

        public static final int mor_ic_fullscreen_exit = 2131034185;

        public static final int mor_ic_help = 2131034186;

        public static final int mor_ic_invert = 2131034187;

        public static final int mor_ic_list = 2131034188;

        public static final int mor_ic_list_light = 2131034189;

        public static final int mor_ic_menu = 2131034190;

        public static final int mor_ic_menu_light = 2131034191;

        public static final int mor_ic_navigate_next = 2131034192;

        public static final int mor_ic_navigate_next_light = 2131034193;

        public static final int mor_ic_navigate_previous = 2131034194;

        public static final int mor_ic_navigate_previous_light = 2131034195;

        public static final int mor_ic_pause = 2131034196;

        public static final int mor_ic_pause_light = 2131034197;

        public static final int mor_ic_play_arrow = 2131034198;

        public static final int mor_ic_play_arrow_light = 2131034199;

        public static final int mor_ic_replay_3_light = 2131034200;

        public static final int mor_ic_screen_rotation = 2131034201;

        public static final int mor_ic_search = 2131034202;

        public static final int mor_ic_search_return = 2131034203;

        public static final int mor_ic_search_return_light = 2131034204;

        public static final int mor_ic_select_audiobook = 2131034205;

        public static final int mor_ic_select_audiobook_light = 2131034206;

        public static final int mor_ic_select_bookmark = 2131034207;

        public static final int mor_ic_select_bookmark_light = 2131034208;

        public static final int mor_ic_select_marker = 2131034209;

        public static final int mor_ic_select_marker_light = 2131034210;

        public static final int mor_ic_select_memo = 2131034211;

        public static final int mor_ic_select_memo_light = 2131034212;

        public static final int mor_ic_select_search = 2131034213;

        public static final int mor_ic_select_search_light = 2131034214;

        public static final int mor_ic_select_search_web = 2131034215;

        public static final int mor_ic_select_search_web_light = 2131034216;

        public static final int mor_ic_select_share = 2131034217;

        public static final int mor_ic_select_share_light = 2131034218;

        public static final int mor_ic_stop_light = 2131034219;

        public static final int mor_ic_text = 2131034220;

        public static final int mor_icon = 2131034221;

        public static final int mor_image_caption_indicator = 2131034222;

        public static final int mor_img_link_b = 2131034223;

        public static final int mor_img_link_w = 2131034224;

        public static final int mor_left_drawer_background = 2131034225;

        public static final int mor_left_drawer_background_light = 2131034226;

        public static final int mor_mcbvbg1 = 2131034227;

        public static final int mor_mcbvbg2 = 2131034228;

        public static final int mor_mcbvbg3 = 2131034229;

        public static final int mor_mcbvimgmark = 2131034230;

        public static final int mor_mcbvimgmark2 = 2131034231;

        public static final int mor_memo_indicator = 2131034232;

        public static final int mor_ng = 2131034233;

        public static final int mor_oval_red = 2131034234;

        public static final int mor_pageselector = 2131034235;

        public static final int mor_pageselector_left2right = 2131034236;

        public static final int mor_pageselector_right2left = 2131034237;

        public static final int mor_right_drawer_background = 2131034238;

        public static final int mor_right_drawer_background_light = 2131034239;

        public static final int mor_roundrect_accent_color = 2131034240;

        public static final int mor_roundrect_black = 2131034241;

        public static final int mor_roundrect_popup = 2131034242;

        public static final int mor_roundrect_popup_light = 2131034243;

        public static final int mor_roundrect_white = 2131034244;

        public static final int mor_search_hint = 2131034245;

        public static final int mor_shadow = 2131034246;

        public static final int mor_shadow_bottom = 2131034247;

        public static final int mor_shadow_bottom_inverse = 2131034248;

        public static final int mor_shadow_top = 2131034249;

        public static final int mor_shadow_white = 2131034250;

        public static final int mor_slider_usage_arrow = 2131034251;

        public static final int mor_splash_m = 2131034252;

        public static final int mor_splash_mb = 2131034253;

        public static final int mor_splash_mw = 2131034254;

        public static final int mor_splash_p = 2131034255;

        public static final int mor_tap_area_arrow_left_black = 2131034256;

        public static final int mor_tap_area_arrow_left_white = 2131034257;

        public static final int mor_tap_area_arrow_right_black = 2131034258;

        public static final int mor_tap_area_arrow_right_white = 2131034259;

        public static final int mor_tap_area_help_image = 2131034260;

        public static final int mor_tap_area_next = 2131034261;

        public static final int mor_tap_area_none = 2131034262;

        public static final int mor_tap_area_previous = 2131034263;

        public static final int mor_text_color_btn_roundrect = 2131034264;

        public static final int mor_text_color_search_result_list_index = 2131034265;

        public static final int mor_text_color_slider_function = 2131034266;

        public static final int mor_text_color_slider_function_light = 2131034267;

        public static final int mor_text_color_white_clickable = 2131034268;

        public static final int papy_back_dark_gray = 2131034269;

        public static final int papy_bck_bottom_menu = 2131034270;

        public static final int papy_box_chk_off = 2131034271;

        public static final int papy_box_chk_on = 2131034272;

        public static final int papy_btn_bck_disable = 2131034273;

        public static final int papy_btn_bck_normal = 2131034274;

        public static final int papy_btn_bck_pressed = 2131034275;

        public static final int papy_btn_bck_selected = 2131034276;

        public static final int papy_btn_bck_shelf_normal = 2131034277;

        public static final int papy_btn_bck_shelf_pressed = 2131034278;

        public static final int papy_btn_bck_shelf_selected = 2131034279;

        public static final int papy_btn_cloud = 2131034280;

        public static final int papy_btn_cloud_on = 2131034281;

        public static final int papy_btn_free = 2131034282;

        public static final int papy_btn_free_on = 2131034283;

        public static final int papy_btn_help = 2131034284;

        public static final int papy_btn_set = 2131034285;

        public static final int papy_btn_set_on = 2131034286;

        public static final int papy_btn_shelf = 2131034287;

        public static final int papy_btn_shelf_on = 2131034288;

        public static final int papy_btn_shop = 2131034289;

        public static final int papy_btn_shop_on = 2131034290;

        public static final int papy_btn_tatecomi_off = 2131034291;

        public static final int papy_btn_tatecomi_on = 2131034292;

        public static final int papy_button_left_off = 2131034293;

        public static final int papy_button_left_on = 2131034294;

        public static final int papy_button_right_off = 2131034295;

        public static final int papy_button_right_on = 2131034296;

        public static final int papy_ic_btn_back = 2131034297;

        public static final int papy_ic_btn_big = 2131034298;

        public static final int papy_ic_btn_fix_off = 2131034299;

        public static final int papy_ic_btn_fix_on = 2131034300;

        public static final int papy_ic_btn_help = 2131034301;

        public static final int papy_ic_btn_search = 2131034302;

        public static final int papy_ic_btn_setting = 2131034303;

        public static final int papy_ic_btn_small = 2131034304;

        public static final int papy_ic_mark_new = 2131034305;

        public static final int papy_ic_menu_back = 2131034306;

        public static final int papy_ic_menu_back_off = 2131034307;

        public static final int papy_ic_menu_back_on = 2131034308;

        public static final int papy_ic_menu_close_clear = 2131034309;

        public static final int papy_ic_menu_forward = 2131034310;

        public static final int papy_ic_menu_forward_off = 2131034311;

        public static final int papy_ic_menu_forward_on = 2131034312;

        public static final int papy_ic_menu_help = 2131034313;

        public static final int papy_ic_menu_refresh = 2131034314;

        public static final int papy_image_noimage = 2131034315;

        public static final int papy_layout_button = 2131034316;

        public static final int papy_layout_button_back = 2131034317;

        public static final int papy_layout_button_forward = 2131034318;

        public static final int papy_layout_button_spread_off = 2131034319;

        public static final int papy_layout_button_spread_on = 2131034320;

        public static final int papy_layout_imageviewer_thumb = 2131034321;

        public static final int papy_layout_menu_cloud = 2131034322;

        public static final int papy_layout_menu_free = 2131034323;

        public static final int papy_layout_menu_set = 2131034324;

        public static final int papy_layout_menu_shelf = 2131034325;

        public static final int papy_layout_menu_store = 2131034326;

        public static final int papy_layout_menu_tatecomi = 2131034327;

        public static final int papy_layout_selected = 2131034328;

        public static final int papy_layout_selected_dark = 2131034329;

        public static final int papy_layout_shelf_button = 2131034330;

        public static final int papy_layout_sq_button = 2131034331;

        public static final int papy_layout_text_view = 2131034332;

        public static final int papy_layout_text_view_dark = 2131034333;

        public static final int papy_layout_unselected_dark = 2131034334;

        public static final int papy_layout_viewer_seekbar_left = 2131034335;

        public static final int papy_layout_viewer_seekbar_right = 2131034336;

        public static final int papy_seek_thumb_normal = 2131034337;

        public static final int papy_splash = 2131034338;

        public static final int papy_sq_btn_bck_disable = 2131034339;

        public static final int papy_sq_btn_bck_normal = 2131034340;

        public static final int papy_sq_btn_bck_pressed = 2131034341;

        public static final int papy_sq_btn_bck_selected = 2131034342;

        public static final int papy_view_spreadoff_off = 2131034343;

        public static final int papy_view_spreadoff_on = 2131034344;

        public static final int papy_view_spreadon_off = 2131034345;

        public static final int papy_view_spreadon_on = 2131034346;

        public static final int rack_dl_length_tab = 2131034347;

        public static final int seek_bar_thumb = 2131034348;

        public static final int tate_off = 2131034349;

        public static final int tate_on = 2131034350;

        public static final int yoko_off = 2131034351;

        public static final int yoko_on = 2131034352;
    }

    public static final class id {
        private id() {
        }

        public static final int AboutApp_Button_ok = 2131099648;

        public static final int AboutApp_Text_app_name = 2131099649;

        public static final int AboutApp_Text_company = 2131099650;

        public static final int AboutApp_Text_version = 2131099651;

        public static final int BillingView_Text = 2131099652;

        public static final int BookList_Button_back = 2131099653;

        public static final int BookList_Button_edit = 2131099654;

        public static final int BookList_Layout_bottom_left = 2131099655;

        public static final int BookList_LinearLayout_bottom = 2131099656;

        public static final int BookList_LinearLayout_bottom_right = 2131099657;

        public static final int BookList_LinearLayout_top = 2131099658;

        public static final int BookList_LinearLayout_top2 = 2131099659;

        public static final int BookList_Linear_top = 2131099660;

        public static final int BookList_ListView_main = 2131099661;

        public static final int BookList_Text_title = 2131099662;

        public static final int BookShelf_Button_bottom_finish_edit = 2131099663;

        public static final int BookShelf_Button_edit_back = 2131099664;

        public static final int BookShelf_Button_edit_delete = 2131099665;

        public static final int BookShelf_Button_edit_move = 2131099666;

        public static final int BookShelf_Layout_bottom_edit = 2131099667;

        public static final int BookShelf_LinearLayout_edit_top = 2131099668;

        public static final int BookShelf_LinearLayout_progress_bar = 2131099669;

        public static final int BookShelf_LinearLayout_top = 2131099670;

        public static final int BookShelf_ProgressBar_download = 2131099671;

        public static final int BookShelf_SortableListView_edit = 2131099672;

        public static final int BookShelf_TextView_download = 2131099673;

        public static final int BookShelf_Text_edit_title = 2131099674;

        public static final int BookShelf_ViewPager_main = 2131099675;

        public static final int BookShelf_left_menu_list = 2131099676;

        public static final int CCache_Button_clear_cache = 2131099677;

        public static final int CCache_LinearLayoutTop = 2131099678;

        public static final int CCache_TextVew = 2131099679;

        public static final int CCache_TextVew_Settings = 2131099680;

        public static final int CCache_back_button = 2131099681;

        public static final int DialogShelfAddShelf_Button_cancel = 2131099682;

        public static final int DialogShelfAddShelf_Button_ok = 2131099683;

        public static final int EditShelf_Button_add_shelf = 2131099684;

        public static final int EditShelf_Button_back = 2131099685;

        public static final int EditShelf_Button_edit = 2131099686;

        public static final int EditShelf_Layout_bottom_left = 2131099687;

        public static final int EditShelf_Layout_top_left = 2131099688;

        public static final int EditShelf_LinearLayout_bottom = 2131099689;

        public static final int EditShelf_LinearLayout_bottom_right = 2131099690;

        public static final int EditShelf_LinearLayout_top = 2131099691;

        public static final int EditShelf_LinearLayout_top2 = 2131099692;

        public static final int EditShelf_Linear_top = 2131099693;

        public static final int EditShelf_ListView_main = 2131099694;

        public static final int EditShelf_Text_hint = 2131099695;

        public static final int EditShelf_Text_title = 2131099696;

        public static final int GridViewItem_ImageView_book = 2131099697;

        public static final int GridViewItem_ImageView_checkbox = 2131099698;

        public static final int GridViewItem_ImageView_new_mark = 2131099699;

        public static final int GridViewItem_RelativeLayout_main = 2131099700;

        public static final int GridViewItem_TextView_book_limit = 2131099701;

        public static final int HelpDialog_LinearLayout_main = 2131099702;

        public static final int HelpDialog_webview_main = 2131099703;

        public static final int HelpHTMLMainLayout = 2131099704;

        public static final int HelpHTML_LinearLayout_main = 2131099705;

        public static final int HelpHTML_Menu_TextVew_toiawase = 2131099706;

        public static final int HelpHTML_Menu_TextVew_web_help = 2131099707;

        public static final int HelpHTML_TextVew_Settings = 2131099708;

        public static final int HelpHTML_TextView_clear_dl_cash = 2131099709;

        public static final int HelpHTML_TextView_local_help = 2131099710;

        public static final int HelpHTML_TextView_model_change = 2131099711;

        public static final int HelpHTML_TextView_not_add_point = 2131099712;

        public static final int HelpHTML_TextView_toiawase = 2131099713;

        public static final int HelpHTML_TextView_web_help = 2131099714;

        public static final int HelpHTML_TextView_web_qanda = 2131099715;

        public static final int HelpHtml_Button_back = 2131099716;

        public static final int HelpHtml_LinearLayoutTop = 2131099717;

        public static final int HelpHtml_LinearLayout_Bottom = 2131099718;

        public static final int HelpImageVew = 2131099719;

        public static final int HelpLinearLayout0 = 2131099720;

        public static final int HelpLinearLayout1 = 2131099721;

        public static final int HelpLinearLayout2 = 2131099722;

        public static final int HelpLinearLayout3 = 2131099723;

        public static final int HelpLinearLayoutTop = 2131099724;

        public static final int ListViewColBook_Button_del = 2131099725;

        public static final int ListViewColBook_Linear = 2131099726;

        public static final int ListViewColBook_TextView_book_name = 2131099727;

        public static final int ListViewColBook_TextView_shelf_name = 2131099728;

        public static final int ListViewColLeftMenue_Linear = 2131099729;

        public static final int ListViewColLeftmenue_ImageView_menue_img = 2131099730;

        public static final int ListViewColLeftmenue_ImageView_right_arrow = 2131099731;

        public static final int ListViewColLeftmenue_LinearLayout_menue_name = 2131099732;

        public static final int ListViewColLeftmenue_TextView_menue_name = 2131099733;

        public static final int ListViewColShelf_Button_change_name = 2131099734;

        public static final int ListViewColShelf_Button_del = 2131099735;

        public static final int ListViewColShelf_Button_dummy = 2131099736;

        public static final int ListViewColShelf_Button_order_down = 2131099737;

        public static final int ListViewColShelf_Button_order_up = 2131099738;

        public static final int ListViewColShelf_Image_check = 2131099739;

        public static final int ListViewColShelf_Text_title = 2131099740;

        public static final int ListViewColShelf_linearLayout_first = 2131099741;

        public static final int ListViewColShelf_linearLayout_second = 2131099742;

        public static final int ListViewColShelf_linearLayout_second_1 = 2131099743;

        public static final int ListViewColShelf_linearLayout_second_2 = 2131099744;

        public static final int ListViewCol_Linear = 2131099745;

        public static final int MainLayout = 2131099746;

        public static final int SeekBarLeft = 2131099747;

        public static final int SeekBarRight = 2131099748;

        public static final int SettingLinearLayoutBottom = 2131099749;

        public static final int SettingLinearLayoutTop = 2131099750;

        public static final int SettingLinearLayout_main = 2131099751;

        public static final int SettingLoginButton_back = 2131099752;

        public static final int SettingLoginButton_login = 2131099753;

        public static final int SettingLoginCheckBox_mail = 2131099754;

        public static final int SettingLoginCheckBox_pass = 2131099755;

        public static final int SettingLoginEdtiView_mail = 2131099756;

        public static final int SettingLoginEdtiView_pass = 2131099757;

        public static final int SettingLoginLinearLayoutTop = 2131099758;

        public static final int SettingLoginTextVew_Join = 2131099759;

        public static final int SettingLoginTextVew_Login = 2131099760;

        public static final int SettingLoginTextVew_mail = 2131099761;

        public static final int SettingLoginTextVew_pass = 2131099762;

        public static final int SettingLoginTextVew_unknown_pass = 2131099763;

        public static final int SettingLoginTextView_join = 2131099764;

        public static final int SettingLoginTextView_unknown_pass = 2131099765;

        public static final int SettingLogin_LinearLayout_Bottom = 2131099766;

        public static final int SettingLogin_LinearLayout_main = 2131099767;

        public static final int SettingMainButton_back = 2131099768;

        public static final int SettingMainLayout = 2131099769;

        public static final int SettingMainLinearLayoutTop = 2131099770;

        public static final int SettingMainTextVew_Main = 2131099771;

        public static final int SettingMainTextVew_Top = 2131099772;

        public static final int SettingScrollLayout_main = 2131099773;

        public static final int SettingTextVew_App = 2131099774;

        public static final int SettingTextVew_Login = 2131099775;

        public static final int SettingTextVew_Settings = 2131099776;

        public static final int SettingTextVew_help = 2131099777;

        public static final int SettingTextView_about_app = 2131099778;

        public static final int SettingTextView_about_clear_cache = 2131099779;

        public static final int SettingTextView_about_model_change = 2131099780;

        public static final int SettingTextView_about_point_help = 2131099781;

        public static final int SettingTextView_end_app = 2131099782;

        public static final int SettingTextView_login_join = 2131099783;

        public static final int SettingTextView_main_settings = 2131099784;

        public static final int SettingTextView_viewer = 2131099785;

        public static final int Setting_Text_set_top_page = 2131099786;

        public static final int ShelfButton_booklist = 2131099787;

        public static final int ShelfButton_dlcancel = 2131099788;

        public static final int ShelfButton_edit = 2131099789;

        public static final int ShelfButton_help = 2131099790;

        public static final int ShelfButton_lmenue = 2131099791;

        public static final int ShelfButton_title = 2131099792;

        public static final int ShelfLinearLayout_top_left = 2131099793;

        public static final int ShelfLinearLayout_top_right = 2131099794;

        public static final int Splash_Image_main = 2131099795;

        public static final int ViewerImageSettings_Button_back = 2131099796;

        public static final int ViewerImageSettings_CheckBox_image_q_auto = 2131099797;

        public static final int ViewerImageSettings_Image_spread_off = 2131099798;

        public static final int ViewerImageSettings_Image_spread_on = 2131099799;

        public static final int ViewerImageSettings_LinearLayout_bottom = 2131099800;

        public static final int ViewerImageSettings_LinearLayout_main = 2131099801;

        public static final int ViewerImageSettings_LinearLayout_top = 2131099802;

        public static final int ViewerImageSettings_RadioButton_fit_off = 2131099803;

        public static final int ViewerImageSettings_RadioButton_fit_on = 2131099804;

        public static final int ViewerImageSettings_RadioButton_single_radiobutton_height = 2131099805;

        public static final int ViewerImageSettings_RadioButton_single_radiobutton_normal = 2131099806;

        public static final int ViewerImageSettings_RadioButton_spread_auto = 2131099807;

        public static final int ViewerImageSettings_RadioButton_spread_off = 2131099808;

        public static final int ViewerImageSettings_RadioButton_spread_on = 2131099809;

        public static final int ViewerImageSettings_RadioButton_spread_radiobutton_height = 2131099810;

        public static final int ViewerImageSettings_RadioButton_spread_radiobutton_normal = 2131099811;

        public static final int ViewerImageSettings_RadioButton_top_off = 2131099812;

        public static final int ViewerImageSettings_RadioButton_top_on = 2131099813;

        public static final int ViewerImageSettings_RadioButton_top_tap = 2131099814;

        public static final int ViewerImageSettings_RadioGroup_fit = 2131099815;

        public static final int ViewerImageSettings_RadioGroup_image_qua_single = 2131099816;

        public static final int ViewerImageSettings_RadioGroup_image_qua_spread = 2131099817;

        public static final int ViewerImageSettings_RadioGroup_spread = 2131099818;

        public static final int ViewerImageSettings_RadioGroup_top = 2131099819;

        public static final int ViewerImageSettings_ScrollLayout_main = 2131099820;

        public static final int ViewerImageSettings_Text_single_qua = 2131099821;

        public static final int ViewerImageSettings_Text_spread_qua = 2131099822;

        public static final int ViewerImageSettings_ToggleButton_imageq = 2131099823;

        public static final int ViewerImageSettings_ToggleButton_limit = 2131099824;

        public static final int ViewerImage_Button_help = 2131099825;

        public static final int ViewerImage_Button_home = 2131099826;

        public static final int ViewerImage_Button_left = 2131099827;

        public static final int ViewerImage_Button_right = 2131099828;

        public static final int ViewerImage_Button_scale = 2131099829;

        public static final int ViewerImage_Button_setting = 2131099830;

        public static final int WebView_Progress_reload = 2131099831;

        public static final int WebviewButton_lmenue = 2131099832;

        public static final int Webview_PapyWebView_main = 2131099833;

        public static final int Webview_PapyWebView_main_not_found = 2131099834;

        public static final int Webview_RelativeLayout_main_layout = 2131099835;

        public static final int action_settings = 2131099836;

        public static final int back_button = 2131099837;

        public static final int billing_screen_main = 2131099838;

        public static final int daialog_rating_RatingBar = 2131099839;

        public static final int daialog_rating_TextMessage = 2131099840;

        public static final int daialog_rating_TextTitle = 2131099841;

        public static final int daialog_rating_feedback_EditText = 2131099842;

        public static final int drawer_button = 2131099843;

        public static final int drawer_layout = 2131099844;

        public static final int forward_button = 2131099845;

        public static final int gridlayout = 2131099846;

        public static final int gridview = 2131099847;

        public static final int help_back_button = 2131099848;

        public static final int istViewColLeftmenue_TextView_menu_bar = 2131099849;

        public static final int istViewColLeftmenue_TextView_menu_text = 2131099850;

        public static final int istViewColLeftmenue_View_bar = 2131099851;

        public static final int left_button = 2131099852;

        public static final int left_draw = 2131099853;

        public static final int left_drawer = 2131099854;

        public static final int left_menu_list = 2131099855;

        public static final int linearLayoutBottomCenter = 2131099856;

        public static final int linearLayoutBottomLeft = 2131099857;

        public static final int linearLayoutBottomRight = 2131099858;

        public static final int linearLayoutDummyLayout = 2131099859;

        public static final int linearLayoutTop = 2131099860;

        public static final int list = 2131099861;

        public static final int menu_settings = 2131099862;

        public static final int menue_bottom_linearLayout = 2131099863;

        public static final int menue_bottom_linearLayout_pull = 2131099864;

        public static final int menue_cloud_button = 2131099865;

        public static final int menue_free_button = 2131099866;

        public static final int menue_library_button = 2131099867;

        public static final int menue_pull_menue_button = 2131099868;

        public static final int menue_shop_button = 2131099869;

        public static final int menue_tatecomi_button = 2131099870;

        public static final int mor_audio_menu_layout = 2131099871;

        public static final int mor_bookmark_dialog_delete = 2131099872;

        public static final int mor_bookmark_dialog_label = 2131099873;

        public static final int mor_bookmark_item_position = 2131099874;

        public static final int mor_bookmark_item_text = 2131099875;

        public static final int mor_bookmark_item_title = 2131099876;

        public static final int mor_bottom_search_panel = 2131099877;

        public static final int mor_btn_audio_menu_pause = 2131099878;

        public static final int mor_btn_audio_menu_stop = 2131099879;

        public static final int mor_btn_audio_menu_three_rewind = 2131099880;

        public static final int mor_btn_audiobook_menu_pause = 2131099881;

        public static final int mor_btn_audiobook_menu_stop = 2131099882;

        public static final int mor_btn_transition_left = 2131099883;

        public static final int mor_btn_transition_right = 2131099884;

        public static final int mor_checkbox_dialog_check = 2131099885;

        public static final int mor_checkbox_dialog_text = 2131099886;

        public static final int mor_color_picker = 2131099887;

        public static final int mor_config_bar_back = 2131099888;

        public static final int mor_config_bar_icon = 2131099889;

        public static final int mor_config_bar_layout = 2131099890;

        public static final int mor_config_bar_text = 2131099891;

        public static final int mor_config_content_body = 2131099892;

        public static final int mor_config_content_footer = 2131099893;

        public static final int mor_config_content_layout = 2131099894;

        public static final int mor_config_default = 2131099895;

        public static final int mor_config_font_download_layout = 2131099896;

        public static final int mor_config_item_checkbox = 2131099897;

        public static final int mor_config_item_imageview = 2131099898;

        public static final int mor_config_item_navigation_next = 2131099899;

        public static final int mor_config_item_radiobutton1 = 2131099900;

        public static final int mor_config_item_radiobutton2 = 2131099901;

        public static final int mor_config_item_radiogroup = 2131099902;

        public static final int mor_config_item_seekbar = 2131099903;

        public static final int mor_config_item_textview = 2131099904;

        public static final int mor_config_item_textview1 = 2131099905;

        public static final int mor_config_item_textview2 = 2131099906;

        public static final int mor_config_item_textview_max = 2131099907;

        public static final int mor_config_item_textview_min = 2131099908;

        public static final int mor_config_item_textview_value = 2131099909;

        public static final int mor_content_cover = 2131099910;

        public static final int mor_content_item_cover = 2131099911;

        public static final int mor_content_item_description = 2131099912;

        public static final int mor_content_item_name = 2131099913;

        public static final int mor_content_item_size = 2131099914;

        public static final int mor_content_list = 2131099915;

        public static final int mor_content_name = 2131099916;

        public static final int mor_contents_item_label = 2131099917;

        public static final int mor_contents_item_now = 2131099918;

        public static final int mor_contents_item_position = 2131099919;

        public static final int mor_fast_forward_bar = 2131099920;

        public static final int mor_fast_forward_headline = 2131099921;

        public static final int mor_fast_forward_indicator = 2131099922;

        public static final int mor_fast_forward_indicator_layout = 2131099923;

        public static final int mor_fast_forward_indicator_text = 2131099924;

        public static final int mor_fast_forward_layout = 2131099925;

        public static final int mor_fast_forward_page = 2131099926;

        public static final int mor_fast_forward_percent = 2131099927;

        public static final int mor_fast_forward_text_layout = 2131099928;

        public static final int mor_fastforward_text_divider = 2131099929;

        public static final int mor_fastforward_text_left_layout = 2131099930;

        public static final int mor_float_video_layout = 2131099931;

        public static final int mor_floatwindow_close = 2131099932;

        public static final int mor_floatwindow_content = 2131099933;

        public static final int mor_floatwindow_layout = 2131099934;

        public static final int mor_floatwindow_title = 2131099935;

        public static final int mor_floatwindow_title_layout = 2131099936;

        public static final int mor_font_item_button_layout = 2131099937;

        public static final int mor_font_item_cancel = 2131099938;

        public static final int mor_font_item_delete = 2131099939;

        public static final int mor_font_item_delete_cancel = 2131099940;

        public static final int mor_font_item_download = 2131099941;

        public static final int mor_font_item_icon = 2131099942;

        public static final int mor_font_item_name = 2131099943;

        public static final int mor_font_item_name_layout = 2131099944;

        public static final int mor_font_item_progress = 2131099945;

        public static final int mor_font_item_size = 2131099946;

        public static final int mor_font_item_status = 2131099947;

        public static final int mor_help_webview = 2131099948;

        public static final int mor_image_caption = 2131099949;

        public static final int mor_image_caption_image = 2131099950;

        public static final int mor_image_caption_indicator = 2131099951;

        public static final int mor_image_caption_label = 2131099952;

        public static final int mor_image_caption_scroll = 2131099953;

        public static final int mor_image_index = 2131099954;

        public static final int mor_info_about_viewer = 2131099955;

        public static final int mor_info_author = 2131099956;

        public static final int mor_info_author_label = 2131099957;

        public static final int mor_info_colophon = 2131099958;

        public static final int mor_info_copyright = 2131099959;

        public static final int mor_info_cover = 2131099960;

        public static final int mor_info_license = 2131099961;

        public static final int mor_info_publisher = 2131099962;

        public static final int mor_info_publisher_label = 2131099963;

        public static final int mor_info_root = 2131099964;

        public static final int mor_info_system_version = 2131099965;

        public static final int mor_info_title = 2131099966;

        public static final int mor_info_title_label = 2131099967;

        public static final int mor_info_user_id = 2131099968;

        public static final int mor_info_viewer_version = 2131099969;

        public static final int mor_layout_audio_menu_collapse = 2131099970;

        public static final int mor_layout_audio_menu_expand = 2131099971;

        public static final int mor_layout_audio_menu_expand_toggle = 2131099972;

        public static final int mor_layout_audio_menu_position = 2131099973;

        public static final int mor_layout_audio_menu_rate = 2131099974;

        public static final int mor_layout_audiobook_menu_collapse = 2131099975;

        public static final int mor_layout_audiobook_menu_expand = 2131099976;

        public static final int mor_layout_audiobook_menu_expand_toggle = 2131099977;

        public static final int mor_layout_audiobook_menu_rate = 2131099978;

        public static final int mor_license_freetype = 2131099979;

        public static final int mor_license_hts = 2131099980;

        public static final int mor_license_rootview = 2131099981;

        public static final int mor_main_float_window_layer = 2131099982;

        public static final int mor_marker_item_color = 2131099983;

        public static final int mor_marker_item_position = 2131099984;

        public static final int mor_marker_item_text = 2131099985;

        public static final int mor_marker_menu_delete = 2131099986;

        public static final int mor_marker_menu_title = 2131099987;

        public static final int mor_memo_dialog_comment = 2131099988;

        public static final int mor_memo_dialog_label = 2131099989;

        public static final int mor_memo_dialog_percentage = 2131099990;

        public static final int mor_memo_dialog_text = 2131099991;

        public static final int mor_memo_dialog_title_delete = 2131099992;

        public static final int mor_memo_dialog_title_edit = 2131099993;

        public static final int mor_memo_item_content = 2131099994;

        public static final int mor_memo_item_position = 2131099995;

        public static final int mor_memo_item_text = 2131099996;

        public static final int mor_memo_item_title = 2131099997;

        public static final int mor_menu = 2131099998;

        public static final int mor_menu_add_bookmark_btn = 2131099999;

        public static final int mor_menu_bottom_layout = 2131100000;

        public static final int mor_menu_download_font_layout = 2131100001;

        public static final int mor_menu_download_font_text = 2131100002;

        public static final int mor_menu_history_back_btn = 2131100003;

        public static final int mor_menu_history_forward_btn = 2131100004;

        public static final int mor_menu_home_btn = 2131100005;

        public static final int mor_menu_layout = 2131100006;

        public static final int mor_menu_list = 2131100007;

        public static final int mor_menu_page_selector = 2131100008;

        public static final int mor_menu_position_mark = 2131100009;

        public static final int mor_menu_position_text = 2131100010;

        public static final int mor_menu_show_index_btn = 2131100011;

        public static final int mor_menu_slider_bookmark = 2131100012;

        public static final int mor_menu_slider_cancel = 2131100013;

        public static final int mor_menu_slider_function_layout = 2131100014;

        public static final int mor_menu_slider_marker = 2131100015;

        public static final int mor_menu_slider_memo = 2131100016;

        public static final int mor_menu_slider_quick_access_label_text = 2131100017;

        public static final int mor_menu_slider_quick_access_layout = 2131100018;

        public static final int mor_menu_slider_quick_access_position_label = 2131100019;

        public static final int mor_menu_slider_quick_access_position_line = 2131100020;

        public static final int mor_menu_slider_quick_access_position_mark = 2131100021;

        public static final int mor_menu_slider_quick_access_position_text = 2131100022;

        public static final int mor_menu_slider_quick_access_preview_text = 2131100023;

        public static final int mor_menu_slider_quick_access_title_text = 2131100024;

        public static final int mor_menu_slider_toc = 2131100025;

        public static final int mor_menu_slider_usage = 2131100026;

        public static final int mor_menu_slider_usage_text = 2131100027;

        public static final int mor_menu_top_layout = 2131100028;

        public static final int mor_popup_layout = 2131100029;

        public static final int mor_powered_by = 2131100030;

        public static final int mor_processing_progress = 2131100031;

        public static final int mor_root_layout = 2131100032;

        public static final int mor_search = 2131100033;

        public static final int mor_search_clear = 2131100034;

        public static final int mor_search_current_position = 2131100035;

        public static final int mor_search_distribution = 2131100036;

        public static final int mor_search_headline = 2131100037;

        public static final int mor_search_hit_count = 2131100038;

        public static final int mor_search_left = 2131100039;

        public static final int mor_search_position_line = 2131100040;

        public static final int mor_search_preview = 2131100041;

        public static final int mor_search_progress_layout = 2131100042;

        public static final int mor_search_result_list = 2131100043;

        public static final int mor_search_result_list_hide_layout = 2131100044;

        public static final int mor_search_result_list_item_dot = 2131100045;

        public static final int mor_search_result_list_item_headline = 2131100046;

        public static final int mor_search_result_list_item_index = 2131100047;

        public static final int mor_search_result_list_item_left_layout = 2131100048;

        public static final int mor_search_result_list_item_position = 2131100049;

        public static final int mor_search_result_list_item_preview = 2131100050;

        public static final int mor_search_result_list_item_separator = 2131100051;

        public static final int mor_search_result_list_item_separator_selected = 2131100052;

        public static final int mor_search_result_list_layout = 2131100053;

        public static final int mor_search_result_list_show = 2131100054;

        public static final int mor_search_result_list_show_layout = 2131100055;

        public static final int mor_search_return = 2131100056;

        public static final int mor_search_right = 2131100057;

        public static final int mor_search_word = 2131100058;

        public static final int mor_seekbar_audio_menu_position = 2131100059;

        public static final int mor_seekbar_audio_menu_rate = 2131100060;

        public static final int mor_seekbar_audiobook_menu_rate = 2131100061;

        public static final int mor_select_menu_audiobook = 2131100062;

        public static final int mor_select_menu_audiobook_here = 2131100063;

        public static final int mor_select_menu_audiobook_here_layout = 2131100064;

        public static final int mor_select_menu_audiobook_layout = 2131100065;

        public static final int mor_select_menu_bookmark = 2131100066;

        public static final int mor_select_menu_bookmark_layout = 2131100067;

        public static final int mor_select_menu_honbun = 2131100068;

        public static final int mor_select_menu_honbun_layout = 2131100069;

        public static final int mor_select_menu_marker = 2131100070;

        public static final int mor_select_menu_marker_layout = 2131100071;

        public static final int mor_select_menu_marker_wrapper = 2131100072;

        public static final int mor_select_menu_memo = 2131100073;

        public static final int mor_select_menu_memo_layout = 2131100074;

        public static final int mor_select_menu_share = 2131100075;

        public static final int mor_select_menu_share_layout = 2131100076;

        public static final int mor_select_menu_web = 2131100077;

        public static final int mor_select_menu_web_layout = 2131100078;

        public static final int mor_sheet_layout = 2131100079;

        public static final int mor_tap_area_01_image = 2131100080;

        public static final int mor_tap_area_01_layout = 2131100081;

        public static final int mor_tap_area_02_image = 2131100082;

        public static final int mor_tap_area_02_layout = 2131100083;

        public static final int mor_tap_area_03_image = 2131100084;

        public static final int mor_tap_area_03_layout = 2131100085;

        public static final int mor_tap_area_05_image = 2131100086;

        public static final int mor_tap_area_05_layout = 2131100087;

        public static final int mor_tap_area_06_image = 2131100088;

        public static final int mor_tap_area_06_layout = 2131100089;

        public static final int mor_tap_area_07_image = 2131100090;

        public static final int mor_tap_area_07_layout = 2131100091;

        public static final int mor_tap_area_08_image = 2131100092;

        public static final int mor_tap_area_08_layout = 2131100093;

        public static final int mor_tap_area_09_image = 2131100094;

        public static final int mor_tap_area_09_layout = 2131100095;

        public static final int mor_tap_area_10_image = 2131100096;

        public static final int mor_tap_area_10_layout = 2131100097;

        public static final int mor_tap_area_11_image = 2131100098;

        public static final int mor_tap_area_11_layout = 2131100099;

        public static final int mor_tap_area_12_image = 2131100100;

        public static final int mor_tap_area_12_layout = 2131100101;

        public static final int mor_tap_area_back = 2131100102;

        public static final int mor_tap_area_help = 2131100103;

        public static final int mor_tap_area_help_image = 2131100104;

        public static final int mor_tap_area_horizontal = 2131100105;

        public static final int mor_tap_area_initialize = 2131100106;

        public static final int mor_tap_area_vertical = 2131100107;

        public static final int mor_text_audio_menu_label = 2131100108;

        public static final int mor_text_audio_menu_position = 2131100109;

        public static final int mor_text_audio_menu_rate = 2131100110;

        public static final int mor_text_audio_menu_rate_max = 2131100111;

        public static final int mor_text_audio_menu_rate_min = 2131100112;

        public static final int mor_text_audiobook_menu_label = 2131100113;

        public static final int mor_text_audiobook_menu_rate = 2131100114;

        public static final int mor_text_audiobook_menu_rate_max = 2131100115;

        public static final int mor_text_audiobook_menu_rate_min = 2131100116;

        public static final int mor_top_search_panel = 2131100117;

        public static final int mor_video_controller_composite_position = 2131100118;

        public static final int mor_video_controller_current_position = 2131100119;

        public static final int mor_video_controller_fullscreen = 2131100120;

        public static final int mor_video_controller_play = 2131100121;

        public static final int mor_video_controller_seekbar = 2131100122;

        public static final int mor_video_controller_switch_layout = 2131100123;

        public static final int mor_video_controller_switch_layout_long = 2131100124;

        public static final int mor_video_controller_switch_layout_short = 2131100125;

        public static final int mor_video_controller_total_position = 2131100126;

        public static final int mor_video_layout = 2131100127;

        public static final int mor_view_audio_menu_center = 2131100128;

        public static final int mor_web_layout = 2131100129;

        public static final int mor_web_layout_left = 2131100130;

        public static final int mor_web_layout_right = 2131100131;

        public static final int mor_zoom_close = 2131100132;

        public static final int mor_zoom_panel = 2131100133;

        public static final int mor_zoom_panel_bottom_layout = 2131100134;

        public static final int mor_zoom_panel_position_layout = 2131100135;

        public static final int mor_zoom_panel_title = 2131100136;

        public static final int mor_zoom_panel_top_content = 2131100137;

        public static final int mor_zoom_panel_top_layout = 2131100138;

        public static final int mor_zoom_panel_top_shadow = 2131100139;

        public static final int reload_button = 2131100140;

        public static final int right_button = 2131100141;

        public static final int seek_no_text = 2131100142;

        public static final int setting_back_button = 2131100143;

        public static final int single_page = 2131100144;

        public static final int text = 2131100145;

        public static final int textView1 = 2131100146;

        public static final int textView2 = 2131100147;

        public static final int vertical_list = 2131100148;

        public static final int view_lateral_Button = 2131100149;

        public static final int view_pager = 2131100150;

        public static final int view_vertical_Button = 2131100151;

        public static final int webview_top_left = 2131100152;

        public static final int webview_top_left2 = 2131100153;
    }

    public static final class integer {
        private integer() {
        }

        public static final int google_play_services_version = 2131165184;

        public static final int mor_menu_list_dialog_animation_duration = 2131165185;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_about_app = 2131230720;

        public static final int activity_billing = 2131230721;

        public static final int activity_book_list = 2131230722;

        public static final int activity_bookshelf = 2131230723;

        public static final int activity_bookshelf_list = 2131230724;

        public static final int activity_clear_cache = 2131230725;

        public static final int activity_help = 2131230726;

        public static final int activity_help_html = 2131230727;

        public static final int activity_main = 2131230728;

        public static final int activity_setting = 2131230729;

        public static final int activity_setting_login = 2131230730;

        public static final int activity_setting_main = 2131230731;

        public static final int activity_settings_viewer_image = 2131230732;

        public static final int activity_splash = 2131230733;

        public static final int activity_start_download = 2131230734;

        public static final int activity_viewer_image = 2131230735;

        public static final int activity_viewer_image_settings = 2131230736;

        public static final int activity_webview = 2131230737;

        public static final int dialog_help_editshelf = 2131230738;

        public static final int dialog_help_html = 2131230739;

        public static final int dialog_help_shelf = 2131230740;

        public static final int dialog_rating = 2131230741;

        public static final int dialog_rating_backup = 2131230742;

        public static final int dialog_rating_feedback = 2131230743;

        public static final int dialog_rating_google_play = 2131230744;

        public static final int dialog_shelf_add_shelf = 2131230745;

        public static final int drawer_layout = 2131230746;

        public static final int gridview_item = 2131230747;

        public static final int listview_col_book = 2131230748;

        public static final int listview_col_bookshelf = 2131230749;

        public static final int listview_col_leftmenue = 2131230750;

        public static final int listview_vertical_image = 2131230751;

        public static final int main = 2131230752;

        public static final int mor_audio_menu = 2131230753;

        public static final int mor_audiobook_menu = 2131230754;

        public static final int mor_book_info = 2131230755;

        public static final int mor_bookmark_dialog = 2131230756;

        public static final int mor_checkbox_dialog = 2131230757;

        public static final int mor_config = 2131230758;

        public static final int mor_config_display_font_download = 2131230759;

        public static final int mor_config_display_font_download_item = 2131230760;

        public static final int mor_config_divider = 2131230761;

        public static final int mor_config_item_checkbox = 2131230762;

        public static final int mor_config_item_radiobutton = 2131230763;

        public static final int mor_config_item_seekbar = 2131230764;

        public static final int mor_config_item_separator = 2131230765;

        public static final int mor_config_item_textview = 2131230766;

        public static final int mor_content_list = 2131230767;

        public static final int mor_content_list_item = 2131230768;

        public static final int mor_fast_forward = 2131230769;

        public static final int mor_floatwindow = 2131230770;

        public static final int mor_help = 2131230771;

        public static final int mor_image_caption = 2131230772;

        public static final int mor_index_list = 2131230773;

        public static final int mor_index_list_item_bookmark = 2131230774;

        public static final int mor_index_list_item_marker = 2131230775;

        public static final int mor_index_list_item_memo = 2131230776;

        public static final int mor_index_list_item_toc = 2131230777;

        public static final int mor_index_list_tab = 2131230778;

        public static final int mor_license = 2131230779;

        public static final int mor_main = 2131230780;

        public static final int mor_marker_menu = 2131230781;

        public static final int mor_memo_dialog = 2131230782;

        public static final int mor_memo_dialog_title = 2131230783;

        public static final int mor_memo_edit_dialog = 2131230784;

        public static final int mor_menu = 2131230785;

        public static final int mor_menu_position_popup = 2131230786;

        public static final int mor_menu_slider_function = 2131230787;

        public static final int mor_pinch_font_size = 2131230788;

        public static final int mor_progress = 2131230789;

        public static final int mor_search = 2131230790;

        public static final int mor_search_result_list_item = 2131230791;

        public static final int mor_select_menu = 2131230792;

        public static final int mor_tap_area = 2131230793;

        public static final int mor_video_controller = 2131230794;

        public static final int mor_viewer_info = 2131230795;

        public static final int mor_web_layout = 2131230796;

        public static final int mor_zoom_panel = 2131230797;
    }

    public static final class menu {
        private menu() {
        }

        public static final int activity_main = 2131296256;

        public static final int main = 2131296257;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 2131361792;
    }

    public static final class raw {
        private raw() {
        }

        public static final int mor_001_000_dat = 2131427328;

        public static final int mor_001_000_dat__ = 2131427329;

        public static final int mor_001_001_dat = 2131427330;

        public static final int mor_001_001_dat__ = 2131427331;

        public static final int mor_001_002_dat = 2131427332;

        public static final int mor_001_002_dat__ = 2131427333;

        public static final int mor_001_003_dat = 2131427334;

        public static final int mor_001_003_dat__ = 2131427335;

        public static final int mor_001_004_dat = 2131427336;

        public static final int mor_001_004_dat__ = 2131427337;

        public static final int mor_001_005_dat = 2131427338;

        public static final int mor_001_005_dat__ = 2131427339;

        public static final int mor_001_006_dat = 2131427340;

        public static final int mor_001_006_dat__ = 2131427341;

        public static final int mor_001_007_dat = 2131427342;

        public static final int mor_001_007_dat__ = 2131427343;

        public static final int mor_001_008_dat = 2131427344;

        public static final int mor_001_008_dat__ = 2131427345;

        public static final int mor_001_009_dat = 2131427346;

        public static final int mor_001_009_dat__ = 2131427347;

        public static final int mor_001_010_dat = 2131427348;

        public static final int mor_001_010_dat__ = 2131427349;

        public static final int mor_001_011_dat = 2131427350;

        public static final int mor_001_011_dat__ = 2131427351;

        public static final int mor_001_012_dat = 2131427352;

        public static final int mor_001_012_dat__ = 2131427353;

        public static final int mor_001_013_dat = 2131427354;

        public static final int mor_001_013_dat__ = 2131427355;

        public static final int mor_001_014_dat = 2131427356;

        public static final int mor_001_014_dat__ = 2131427357;

        public static final int mor_001_015_dat = 2131427358;

        public static final int mor_001_015_dat__ = 2131427359;

        public static final int mor_001_016_dat = 2131427360;

        public static final int mor_001_016_dat__ = 2131427361;

        public static final int mor_001_017_dat = 2131427362;

        public static final int mor_001_017_dat__ = 2131427363;

        public static final int mor_001_018_dat = 2131427364;

        public static final int mor_001_018_dat__ = 2131427365;

        public static final int mor_001_019_dat = 2131427366;

        public static final int mor_001_019_dat__ = 2131427367;

        public static final int mor_001_020_dat = 2131427368;

        public static final int mor_001_020_dat__ = 2131427369;

        public static final int mor_001_021_dat = 2131427370;

        public static final int mor_001_021_dat__ = 2131427371;

        public static final int mor_001_022_dat = 2131427372;

        public static final int mor_001_022_dat__ = 2131427373;

        public static final int mor_001_023_dat = 2131427374;

        public static final int mor_001_023_dat__ = 2131427375;

        public static final int mor_001_024_dat = 2131427376;

        public static final int mor_001_024_dat__ = 2131427377;

        public static final int mor_001_025_dat = 2131427378;

        public static final int mor_001_025_dat__ = 2131427379;

        public static final int mor_001_026_dat = 2131427380;

        public static final int mor_001_026_dat__ = 2131427381;

        public static final int mor_001_027_dat = 2131427382;

        public static final int mor_001_027_dat__ = 2131427383;

        public static final int mor_001_028_dat = 2131427384;

        public static final int mor_001_028_dat__ = 2131427385;

        public static final int mor_001_029_dat = 2131427386;

        public static final int mor_001_029_dat__ = 2131427387;

        public static final int mor_001_030_dat = 2131427388;

        public static final int mor_001_030_dat__ = 2131427389;

        public static final int mor_001_031_dat = 2131427390;

        public static final int mor_001_031_dat__ = 2131427391;

        public static final int mor_001_032_dat = 2131427392;

        public static final int mor_001_032_dat__ = 2131427393;

        public static final int mor_001_033_dat = 2131427394;

        public static final int mor_001_033_dat__ = 2131427395;

        public static final int mor_001_034_dat = 2131427396;

        public static final int mor_001_034_dat__ = 2131427397;

        public static final int mor_001_035_dat = 2131427398;

        public static final int mor_001_035_dat__ = 2131427399;

        public static final int mor_001_036_dat = 2131427400;

        public static final int mor_001_036_dat__ = 2131427401;

        public static final int mor_001_037_dat = 2131427402;

        public static final int mor_001_037_dat__ = 2131427403;

        public static final int mor_001_038_dat = 2131427404;

        public static final int mor_001_038_dat__ = 2131427405;

        public static final int mor_001_039_dat = 2131427406;

        public static final int mor_001_039_dat__ = 2131427407;

        public static final int mor_001_040_dat = 2131427408;

        public static final int mor_001_040_dat__ = 2131427409;

        public static final int mor_001_041_dat = 2131427410;

        public static final int mor_001_041_dat__ = 2131427411;

        public static final int mor_001_042_dat = 2131427412;

        public static final int mor_001_042_dat__ = 2131427413;

        public static final int mor_001_043_dat = 2131427414;

        public static final int mor_001_043_dat__ = 2131427415;

        public static final int mor_001_044_dat = 2131427416;

        public static final int mor_001_044_dat__ = 2131427417;

        public static final int mor_001_045_dat = 2131427418;

        public static final int mor_001_045_dat__ = 2131427419;

        public static final int mor_001_046_dat = 2131427420;

        public static final int mor_001_046_dat__ = 2131427421;

        public static final int mor_001_047_dat = 2131427422;

        public static final int mor_001_047_dat__ = 2131427423;

        public static final int mor_001_048_dat = 2131427424;

        public static final int mor_001_048_dat__ = 2131427425;

        public static final int mor_001_049_dat = 2131427426;

        public static final int mor_001_049_dat__ = 2131427427;

        public static final int mor_001_050_dat = 2131427428;

        public static final int mor_001_050_dat__ = 2131427429;

        public static final int mor_001_051_dat = 2131427430;

        public static final int mor_001_051_dat__ = 2131427431;

        public static final int mor_001_052_dat = 2131427432;

        public static final int mor_001_052_dat__ = 2131427433;

        public static final int mor_001_053_dat = 2131427434;

        public static final int mor_001_053_dat__ = 2131427435;

        public static final int mor_001_054_dat = 2131427436;

        public static final int mor_001_054_dat__ = 2131427437;

        public static final int mor_001_055_dat = 2131427438;

        public static final int mor_001_055_dat__ = 2131427439;

        public static final int mor_001_056_dat = 2131427440;

        public static final int mor_001_056_dat__ = 2131427441;

        public static final int mor_001_057_dat = 2131427442;

        public static final int mor_001_057_dat__ = 2131427443;

        public static final int mor_001_058_dat = 2131427444;

        public static final int mor_001_058_dat__ = 2131427445;

        public static final int mor_001_059_dat = 2131427446;

        public static final int mor_001_059_dat__ = 2131427447;

        public static final int mor_001_060_dat = 2131427448;

        public static final int mor_001_060_dat__ = 2131427449;

        public static final int mor_001_061_dat = 2131427450;

        public static final int mor_001_061_dat__ = 2131427451;

        public static final int mor_001_062_dat = 2131427452;

        public static final int mor_001_062_dat__ = 2131427453;

        public static final int mor_001_063_dat = 2131427454;

        public static final int mor_001_063_dat__ = 2131427455;

        public static final int mor_001_064_dat = 2131427456;

        public static final int mor_001_064_dat__ = 2131427457;

        public static final int mor_001_065_dat = 2131427458;

        public static final int mor_001_065_dat__ = 2131427459;

        public static final int mor_001_066_dat = 2131427460;

        public static final int mor_001_066_dat__ = 2131427461;

        public static final int mor_001_067_dat = 2131427462;

        public static final int mor_001_067_dat__ = 2131427463;

        public static final int mor_001_068_dat = 2131427464;

        public static final int mor_001_068_dat__ = 2131427465;

        public static final int mor_001_069_dat = 2131427466;

        public static final int mor_001_069_dat__ = 2131427467;

        public static final int mor_001_070_dat = 2131427468;

        public static final int mor_001_070_dat__ = 2131427469;

        public static final int mor_001_071_dat = 2131427470;

        public static final int mor_001_071_dat__ = 2131427471;

        public static final int mor_001_072_dat = 2131427472;

        public static final int mor_001_072_dat__ = 2131427473;

        public static final int mor_001_073_dat = 2131427474;

        public static final int mor_001_073_dat__ = 2131427475;

        public static final int mor_001_074_dat = 2131427476;

        public static final int mor_001_074_dat__ = 2131427477;

        public static final int mor_001_075_dat = 2131427478;

        public static final int mor_001_075_dat__ = 2131427479;

        public static final int mor_001_076_dat = 2131427480;

        public static final int mor_001_076_dat__ = 2131427481;

        public static final int mor_001_077_dat = 2131427482;

        public static final int mor_001_077_dat__ = 2131427483;

        public static final int mor_001_078_dat = 2131427484;

        public static final int mor_001_078_dat__ = 2131427485;

        public static final int mor_001_079_dat = 2131427486;

        public static final int mor_001_079_dat__ = 2131427487;

        public static final int mor_001_080_dat = 2131427488;

        public static final int mor_001_080_dat__ = 2131427489;

        public static final int mor_001_081_dat = 2131427490;

        public static final int mor_001_081_dat__ = 2131427491;

        public static final int mor_001_082_dat = 2131427492;

        public static final int mor_001_082_dat__ = 2131427493;

        public static final int mor_001_083_dat = 2131427494;

        public static final int mor_001_083_dat__ = 2131427495;

        public static final int mor_001_084_dat = 2131427496;

        public static final int mor_001_084_dat__ = 2131427497;

        public static final int mor_001_085_dat = 2131427498;

        public static final int mor_001_085_dat__ = 2131427499;

        public static final int mor_001_086_dat = 2131427500;

        public static final int mor_001_086_dat__ = 2131427501;

        public static final int mor_001_087_dat = 2131427502;

        public static final int mor_001_087_dat__ = 2131427503;

        public static final int mor_001_088_dat = 2131427504;

        public static final int mor_001_088_dat__ = 2131427505;

        public static final int mor_001_089_dat = 2131427506;

        public static final int mor_001_089_dat__ = 2131427507;

        public static final int mor_001_090_dat = 2131427508;

        public static final int mor_001_090_dat__ = 2131427509;

        public static final int mor_001_091_dat = 2131427510;

        public static final int mor_001_091_dat__ = 2131427511;

        public static final int mor_001_092_dat = 2131427512;

        public static final int mor_001_092_dat__ = 2131427513;

        public static final int mor_001_093_dat = 2131427514;

        public static final int mor_001_093_dat__ = 2131427515;

        public static final int mor_001_094_dat = 2131427516;

        public static final int mor_001_094_dat__ = 2131427517;

        public static final int mor_001_095_dat = 2131427518;

        public static final int mor_001_095_dat__ = 2131427519;

        public static final int mor_001_096_dat = 2131427520;

        public static final int mor_001_096_dat__ = 2131427521;

        public static final int mor_001_097_dat = 2131427522;

        public static final int mor_001_097_dat__ = 2131427523;

        public static final int mor_001_098_dat = 2131427524;

        public static final int mor_001_098_dat__ = 2131427525;

        public static final int mor_001_099_dat = 2131427526;

        public static final int mor_001_099_dat__ = 2131427527;

        public static final int mor_001_100_dat = 2131427528;

        public static final int mor_001_100_dat__ = 2131427529;

        public static final int mor_001_101_dat = 2131427530;

        public static final int mor_001_101_dat__ = 2131427531;

        public static final int mor_001_102_dat = 2131427532;

        public static final int mor_001_102_dat__ = 2131427533;

        public static final int mor_001_103_dat = 2131427534;

        public static final int mor_001_103_dat__ = 2131427535;

        public static final int mor_001_104_dat = 2131427536;

        public static final int mor_001_104_dat__ = 2131427537;

        public static final int mor_001_105_dat = 2131427538;

        public static final int mor_001_105_dat__ = 2131427539;

        public static final int mor_001_106_dat = 2131427540;

        public static final int mor_001_106_dat__ = 2131427541;

        public static final int mor_001_107_dat = 2131427542;

        public static final int mor_001_107_dat__ = 2131427543;

        public static final int mor_001_108_dat = 2131427544;

        public static final int mor_001_108_dat__ = 2131427545;

        public static final int mor_001_109_dat = 2131427546;

        public static final int mor_001_109_dat__ = 2131427547;

        public static final int mor_001_110_dat = 2131427548;

        public static final int mor_001_110_dat__ = 2131427549;

        public static final int mor_001_111_dat = 2131427550;

        public static final int mor_001_111_dat__ = 2131427551;

        public static final int mor_001_112_dat = 2131427552;

        public static final int mor_001_112_dat__ = 2131427553;

        public static final int mor_001_113_dat = 2131427554;

        public static final int mor_001_113_dat__ = 2131427555;

        public static final int mor_001_114_dat = 2131427556;

        public static final int mor_001_114_dat__ = 2131427557;

        public static final int mor_001_115_dat = 2131427558;

        public static final int mor_001_115_dat__ = 2131427559;

        public static final int mor_001_116_dat = 2131427560;

        public static final int mor_001_116_dat__ = 2131427561;

        public static final int mor_001_117_dat = 2131427562;

        public static final int mor_001_117_dat__ = 2131427563;

        public static final int mor_001_118_dat = 2131427564;

        public static final int mor_001_118_dat__ = 2131427565;

        public static final int mor_001_119_dat = 2131427566;

        public static final int mor_001_119_dat__ = 2131427567;

        public static final int mor_001_120_dat = 2131427568;

        public static final int mor_001_120_dat__ = 2131427569;

        public static final int mor_001_121_dat = 2131427570;

        public static final int mor_001_121_dat__ = 2131427571;

        public static final int mor_001_122_dat = 2131427572;

        public static final int mor_001_122_dat__ = 2131427573;

        public static final int mor_001_123_dat = 2131427574;

        public static final int mor_001_123_dat__ = 2131427575;

        public static final int mor_001_124_dat = 2131427576;

        public static final int mor_001_124_dat__ = 2131427577;

        public static final int mor_001_125_dat = 2131427578;

        public static final int mor_001_125_dat__ = 2131427579;

        public static final int mor_001_126_dat = 2131427580;

        public static final int mor_001_126_dat__ = 2131427581;

        public static final int mor_001_127_dat = 2131427582;

        public static final int mor_001_127_dat__ = 2131427583;

        public static final int mor_001_128_dat = 2131427584;

        public static final int mor_001_128_dat__ = 2131427585;

        public static final int mor_001_129_dat = 2131427586;

        public static final int mor_001_129_dat__ = 2131427587;

        public static final int mor_001_130_dat = 2131427588;

        public static final int mor_001_130_dat__ = 2131427589;

        public static final int mor_001_131_dat = 2131427590;

        public static final int mor_001_131_dat__ = 2131427591;

        public static final int mor_001_132_dat = 2131427592;

        public static final int mor_001_132_dat__ = 2131427593;

        public static final int mor_001_133_dat = 2131427594;

        public static final int mor_001_133_dat__ = 2131427595;

        public static final int mor_001_134_dat = 2131427596;

        public static final int mor_001_134_dat__ = 2131427597;

        public static final int mor_001_135_dat = 2131427598;

        public static final int mor_001_135_dat__ = 2131427599;

        public static final int mor_001_136_dat = 2131427600;

        public static final int mor_001_136_dat__ = 2131427601;

        public static final int mor_001_137_dat = 2131427602;

        public static final int mor_001_137_dat__ = 2131427603;

        public static final int mor_001_138_dat = 2131427604;

        public static final int mor_001_138_dat__ = 2131427605;

        public static final int mor_001_139_dat = 2131427606;

        public static final int mor_001_139_dat__ = 2131427607;

        public static final int mor_001_140_dat = 2131427608;

        public static final int mor_001_140_dat__ = 2131427609;

        public static final int mor_001_141_dat = 2131427610;

        public static final int mor_001_141_dat__ = 2131427611;

        public static final int mor_001_142_dat = 2131427612;

        public static final int mor_001_142_dat__ = 2131427613;

        public static final int mor_001_143_dat = 2131427614;

        public static final int mor_001_143_dat__ = 2131427615;

        public static final int mor_001_144_dat = 2131427616;

        public static final int mor_001_144_dat__ = 2131427617;

        public static final int mor_001_145_dat = 2131427618;

        public static final int mor_001_145_dat__ = 2131427619;

        public static final int mor_001_146_dat = 2131427620;

        public static final int mor_001_146_dat__ = 2131427621;

        public static final int mor_001_147_dat = 2131427622;

        public static final int mor_001_147_dat__ = 2131427623;

        public static final int mor_001_148_dat = 2131427624;

        public static final int mor_001_148_dat__ = 2131427625;

        public static final int mor_001_149_dat = 2131427626;

        public static final int mor_001_149_dat__ = 2131427627;

        public static final int mor_001_150_dat = 2131427628;

        public static final int mor_001_150_dat__ = 2131427629;

        public static final int mor_001_151_dat = 2131427630;

        public static final int mor_001_151_dat__ = 2131427631;

        public static final int mor_001_152_dat = 2131427632;

        public static final int mor_001_152_dat__ = 2131427633;

        public static final int mor_001_153_dat = 2131427634;

        public static final int mor_001_153_dat__ = 2131427635;

        public static final int mor_001_154_dat = 2131427636;

        public static final int mor_001_154_dat__ = 2131427637;

        public static final int mor_001_155_dat = 2131427638;

        public static final int mor_001_155_dat__ = 2131427639;

        public static final int mor_001_156_dat = 2131427640;

        public static final int mor_001_156_dat__ = 2131427641;

        public static final int mor_001_157_dat = 2131427642;

        public static final int mor_001_157_dat__ = 2131427643;

        public static final int mor_001_158_dat = 2131427644;

        public static final int mor_001_158_dat__ = 2131427645;

        public static final int mor_001_159_dat = 2131427646;

        public static final int mor_001_159_dat__ = 2131427647;

        public static final int mor_001_160_dat = 2131427648;

        public static final int mor_001_160_dat__ = 2131427649;

        public static final int mor_001_161_dat = 2131427650;

        public static final int mor_001_161_dat__ = 2131427651;

        public static final int mor_001_162_dat = 2131427652;

        public static final int mor_001_162_dat__ = 2131427653;

        public static final int mor_001_163_dat = 2131427654;

        public static final int mor_001_163_dat__ = 2131427655;

        public static final int mor_001_164_dat = 2131427656;

        public static final int mor_001_164_dat__ = 2131427657;

        public static final int mor_001_165_dat = 2131427658;

        public static final int mor_001_165_dat__ = 2131427659;

        public static final int mor_001_166_dat = 2131427660;

        public static final int mor_001_166_dat__ = 2131427661;

        public static final int mor_001_167_dat = 2131427662;

        public static final int mor_001_167_dat__ = 2131427663;

        public static final int mor_001_168_dat = 2131427664;

        public static final int mor_001_168_dat__ = 2131427665;

        public static final int mor_001_169_dat = 2131427666;

        public static final int mor_001_169_dat__ = 2131427667;

        public static final int mor_001_170_dat = 2131427668;

        public static final int mor_001_170_dat__ = 2131427669;

        public static final int mor_001_171_dat = 2131427670;

        public static final int mor_001_171_dat__ = 2131427671;

        public static final int mor_001_172_dat = 2131427672;

        public static final int mor_001_172_dat__ = 2131427673;

        public static final int mor_001_173_dat = 2131427674;

        public static final int mor_001_173_dat__ = 2131427675;

        public static final int mor_001_174_dat = 2131427676;

        public static final int mor_001_174_dat__ = 2131427677;

        public static final int mor_001_175_dat = 2131427678;

        public static final int mor_001_175_dat__ = 2131427679;

        public static final int mor_001_176_dat = 2131427680;

        public static final int mor_001_176_dat__ = 2131427681;

        public static final int mor_001_177_dat = 2131427682;

        public static final int mor_001_177_dat__ = 2131427683;

        public static final int mor_001_178_dat = 2131427684;

        public static final int mor_001_178_dat__ = 2131427685;

        public static final int mor_001_179_dat = 2131427686;

        public static final int mor_001_179_dat__ = 2131427687;

        public static final int mor_001_180_dat = 2131427688;

        public static final int mor_001_180_dat__ = 2131427689;

        public static final int mor_001_181_dat = 2131427690;

        public static final int mor_001_181_dat__ = 2131427691;

        public static final int mor_001_182_dat = 2131427692;

        public static final int mor_001_182_dat__ = 2131427693;

        public static final int mor_001_183_dat = 2131427694;

        public static final int mor_001_183_dat__ = 2131427695;

        public static final int mor_001_184_dat = 2131427696;

        public static final int mor_001_184_dat__ = 2131427697;

        public static final int mor_001_185_dat = 2131427698;

        public static final int mor_001_185_dat__ = 2131427699;

        public static final int mor_001_186_dat = 2131427700;

        public static final int mor_001_186_dat__ = 2131427701;

        public static final int mor_001_187_dat = 2131427702;

        public static final int mor_001_187_dat__ = 2131427703;

        public static final int mor_001_188_dat = 2131427704;

        public static final int mor_001_188_dat__ = 2131427705;

        public static final int mor_001_189_dat = 2131427706;

        public static final int mor_001_189_dat__ = 2131427707;

        public static final int mor_001_190_dat = 2131427708;

        public static final int mor_001_190_dat__ = 2131427709;

        public static final int mor_001_191_dat = 2131427710;

        public static final int mor_001_191_dat__ = 2131427711;

        public static final int mor_001_192_dat = 2131427712;

        public static final int mor_001_192_dat__ = 2131427713;

        public static final int mor_001_193_dat = 2131427714;

        public static final int mor_001_193_dat__ = 2131427715;

        public static final int mor_001_194_dat = 2131427716;

        public static final int mor_001_194_dat__ = 2131427717;

        public static final int mor_001_195_dat = 2131427718;

        public static final int mor_001_195_dat__ = 2131427719;

        public static final int mor_001_196_dat = 2131427720;

        public static final int mor_001_196_dat__ = 2131427721;

        public static final int mor_001_197_dat = 2131427722;

        public static final int mor_001_197_dat__ = 2131427723;

        public static final int mor_001_198_dat = 2131427724;

        public static final int mor_001_198_dat__ = 2131427725;

        public static final int mor_001_199_dat = 2131427726;

        public static final int mor_001_199_dat__ = 2131427727;

        public static final int mor_001_200_dat = 2131427728;

        public static final int mor_001_200_dat__ = 2131427729;

        public static final int mor_001_201_dat = 2131427730;

        public static final int mor_001_201_dat__ = 2131427731;

        public static final int mor_001_202_dat = 2131427732;

        public static final int mor_001_202_dat__ = 2131427733;

        public static final int mor_001_203_dat = 2131427734;

        public static final int mor_001_203_dat__ = 2131427735;

        public static final int mor_001_204_dat = 2131427736;

        public static final int mor_001_204_dat__ = 2131427737;

        public static final int mor_001_205_dat = 2131427738;

        public static final int mor_001_205_dat__ = 2131427739;

        public static final int mor_001_206_dat = 2131427740;

        public static final int mor_001_206_dat__ = 2131427741;

        public static final int mor_001_207_dat = 2131427742;

        public static final int mor_001_207_dat__ = 2131427743;

        public static final int mor_001_208_dat = 2131427744;

        public static final int mor_001_208_dat__ = 2131427745;

        public static final int mor_001_209_dat = 2131427746;

        public static final int mor_001_209_dat__ = 2131427747;

        public static final int mor_001_210_dat = 2131427748;

        public static final int mor_001_210_dat__ = 2131427749;

        public static final int mor_001_211_dat = 2131427750;

        public static final int mor_001_211_dat__ = 2131427751;

        public static final int mor_001_212_dat = 2131427752;

        public static final int mor_001_212_dat__ = 2131427753;

        public static final int mor_001_213_dat = 2131427754;

        public static final int mor_001_213_dat__ = 2131427755;

        public static final int mor_001_214_dat = 2131427756;

        public static final int mor_001_214_dat__ = 2131427757;

        public static final int mor_001_215_dat = 2131427758;

        public static final int mor_001_215_dat__ = 2131427759;

        public static final int mor_001_216_dat = 2131427760;

        public static final int mor_001_216_dat__ = 2131427761;

        public static final int mor_001_217_dat = 2131427762;

        public static final int mor_001_217_dat__ = 2131427763;

        public static final int mor_001_218_dat = 2131427764;

        public static final int mor_001_218_dat__ = 2131427765;

        public static final int mor_001_219_dat = 2131427766;

        public static final int mor_001_219_dat__ = 2131427767;

        public static final int mor_001_220_dat = 2131427768;

        public static final int mor_001_220_dat__ = 2131427769;

        public static final int mor_001_221_dat = 2131427770;

        public static final int mor_001_221_dat__ = 2131427771;

        public static final int mor_001_222_dat = 2131427772;

        public static final int mor_001_222_dat__ = 2131427773;

        public static final int mor_001_223_dat = 2131427774;

        public static final int mor_001_223_dat__ = 2131427775;

        public static final int mor_001_224_dat = 2131427776;

        public static final int mor_001_224_dat__ = 2131427777;

        public static final int mor_001_225_dat = 2131427778;

        public static final int mor_001_225_dat__ = 2131427779;

        public static final int mor_001_226_dat = 2131427780;

        public static final int mor_001_226_dat__ = 2131427781;

        public static final int mor_001_227_dat = 2131427782;

        public static final int mor_001_227_dat__ = 2131427783;

        public static final int mor_001_228_dat = 2131427784;

        public static final int mor_001_228_dat__ = 2131427785;

        public static final int mor_001_229_dat = 2131427786;

        public static final int mor_001_229_dat__ = 2131427787;

        public static final int mor_001_230_dat = 2131427788;

        public static final int mor_001_230_dat__ = 2131427789;

        public static final int mor_001_pit = 2131427790;

        public static final int mor_001_tmh = 2131427791;

        public static final int mor_001_tmv = 2131427792;

        public static final int mor_006_pit = 2131427793;

        public static final int mor_006_tmh = 2131427794;

        public static final int mor_006_tmv = 2131427795;

        public static final int mor_007_pit = 2131427796;

        public static final int mor_007_tmh = 2131427797;

        public static final int mor_007_tmv = 2131427798;

        public static final int mor_051_pit = 2131427799;

        public static final int mor_051_tmh = 2131427800;

        public static final int mor_051_tmv = 2131427801;

        public static final int mor_config = 2131427802;

        public static final int mor_data = 2131427803;

        public static final int mor_ftl_license = 2131427804;

        public static final int mor_help = 2131427805;

        public static final int mor_hts_engine_api_copyright = 2131427806;

        public static final int mor_key = 2131427807;

        public static final int mor_play_video = 2131427808;

        public static final int mor_vt = 2131427809;

        public static final int mor_vt1 = 2131427810;

        public static final int mor_vt2 = 2131427811;
    }

    public static final class string {
        private string() {
        }

        public static final int about_app = 2131492864;

        public static final int action_settings = 2131492865;

        public static final int add_shelf_dlg_OK = 2131492866;

        public static final int add_shelf_dlg_cancel = 2131492867;

        public static final int add_shelf_dlg_input_shelf_name = 2131492868;

        public static final int app_full_names = 2131492869;

        public static final int app_name = 2131492870;

        public static final int book_list = 2131492871;

        public static final int booklist_belong_shelf_name = 2131492872;

        public static final int booklist_book_name = 2131492873;

        public static final int booklist_delete = 2131492874;

        public static final int booklist_edit = 2131492875;

        public static final int booklist_head = 2131492876;

        public static final int bookshelf_list_ch_mv_shelf = 2131492877;

        public static final int bookshelf_list_delete = 2131492878;

        public static final int bookshelf_list_down = 2131492879;

        public static final int bookshelf_list_move_book_body = 2131492880;

        public static final int bookshelf_list_move_book_title = 2131492881;

        public static final int bookshelf_list_shelf_name = 2131492882;

        public static final int bookshelf_list_up = 2131492883;

        public static final int bookshelf_move_to_shelf = 2131492884;

        public static final int bookshelf_rename_shelf_title = 2131492885;

        public static final int com_app_ver_unknown = 2131492886;

        public static final int com_back = 2131492887;

        public static final int com_help_mchange_url = 2131492888;

        public static final int com_help_url = 2131492889;

        public static final int com_limit = 2131492890;

        public static final int com_limit_unknown = 2131492891;

        public static final int com_main_shelfname = 2131492892;

        public static final int com_new_shelf = 2131492893;

        public static final int com_not_found_url = 2131492894;

        public static final int com_tutorial_url = 2131492895;

        public static final int com_unlimited = 2131492896;

        public static final int common_google_play_services_unknown_issue = 2131492897;

        public static final int default_web_client_id = 2131492898;

        public static final int err_msg_cannot_get_shelf_info = 2131492899;

        public static final int err_msg_edit_shelf_name_title = 2131492900;

        public static final int err_msg_no_bookshelf_info = 2131492901;

        public static final int fcm_fallback_notification_channel_label = 2131492902;

        public static final int firebase_database_url = 2131492903;

        public static final int gcm_defaultSenderId = 2131492904;

        public static final int google_api_key = 2131492905;

        public static final int google_app_id = 2131492906;

        public static final int google_crash_reporting_api_key = 2131492907;

        public static final int google_storage_bucket = 2131492908;

        public static final int hello_world = 2131492909;

        public static final int help_back = 2131492910;

        public static final int help_dlg_head = 2131492911;

        public static final int help_help_in_app_button = 2131492912;

        public static final int help_help_in_app_label = 2131492913;

        public static final int help_inquiries_button = 2131492914;

        public static final int help_inquiries_label = 2131492915;

        public static final int help_web_help_button = 2131492916;

        public static final int help_web_help_label = 2131492917;

        public static final int login_forget_button = 2131492918;

        public static final int login_forget_label = 2131492919;

        public static final int login_head = 2131492920;

        public static final int login_id_check = 2131492921;

        public static final int login_id_hint = 2131492922;

        public static final int login_id_label = 2131492923;

        public static final int login_join_button = 2131492924;

        public static final int login_join_label = 2131492925;

        public static final int login_login_button = 2131492926;

        public static final int login_pass_check = 2131492927;

        public static final int login_pass_hint = 2131492928;

        public static final int login_pass_label = 2131492929;

        public static final int menu_app_shelf = 2131492930;

        public static final int menu_cloud_shelf = 2131492931;

        public static final int menu_help = 2131492932;

        public static final int menu_setting = 2131492933;

        public static final int menu_settings = 2131492934;

        public static final int menu_shop = 2131492935;

        public static final int mor_alert_audio_failed = 2131492936;

        public static final int mor_alert_confirm_remove_memo = 2131492937;

        public static final int mor_alert_connect_to_site = 2131492938;

        public static final int mor_alert_create_new_mail = 2131492939;

        public static final int mor_alert_dial_the_number = 2131492940;

        public static final int mor_alert_download_font_start_confirm_bold_font_format = 2131492941;

        public static final int mor_alert_download_font_start_confirm_no_pair_bold_font_format = 2131492942;

        public static final int mor_alert_download_font_start_confirm_no_pair_non_bold_font_format = 2131492943;

        public static final int mor_alert_duplicate_memo_position = 2131492944;

        public static final int mor_alert_error_invalid_network = 2131492945;

        public static final int mor_alert_error_md5 = 2131492946;

        public static final int mor_alert_error_unknown_format = 2131492947;

        public static final int mor_alert_font_is_downloadable_format = 2131492948;

        public static final int mor_alert_font_is_downloadable_offline_format = 2131492949;

        public static final int mor_alert_invalid_content = 2131492950;

        public static final int mor_alert_invalid_param = 2131492951;

        public static final int mor_alert_message_licensing_error = 2131492952;

        public static final int mor_alert_message_licensing_error_check_in_progress = 2131492953;

        public static final int mor_alert_message_licensing_error_invalid_package_name = 2131492954;

        public static final int mor_alert_message_licensing_error_invalid_public_key = 2131492955;

        public static final int mor_alert_message_licensing_error_missing_permission = 2131492956;

        public static final int mor_alert_message_licensing_error_non_matching_uid = 2131492957;

        public static final int mor_alert_message_licensing_error_not_market_managed = 2131492958;

        public static final int mor_alert_message_unlicensed = 2131492959;

        public static final int mor_alert_message_unlicensed_retry = 2131492960;

        public static final int mor_alert_no_storage = 2131492961;

        public static final int mor_alert_storage_permission_denied = 2131492962;

        public static final int mor_alert_title_additional_font = 2131492963;

        public static final int mor_alert_video_failed = 2131492964;

        public static final int mor_application_name_format = 2131492965;

        public static final int mor_audio_position_format = 2131492966;

        public static final int mor_bookmark_change = 2131492967;

        public static final int mor_bookmark_context_title = 2131492968;

        public static final int mor_bookmark_date_format = 2131492969;

        public static final int mor_bookmark_empty_title = 2131492970;

        public static final int mor_bookmark_isnot_exist = 2131492971;

        public static final int mor_bookmark_resist_completed = 2131492972;

        public static final int mor_bookmark_resist_duplicate = 2131492973;

        public static final int mor_button_cancel = 2131492974;

        public static final int mor_button_close = 2131492975;

        public static final int mor_button_continue = 2131492976;

        public static final int mor_button_delete = 2131492977;

        public static final int mor_button_delete_cancel = 2131492978;

        public static final int mor_button_download = 2131492979;

        public static final int mor_button_go_to_store = 2131492980;

        public static final int mor_button_no = 2131492981;

        public static final int mor_button_ok = 2131492982;

        public static final int mor_button_quit = 2131492983;

        public static final int mor_button_retry = 2131492984;

        public static final int mor_button_save = 2131492985;

        public static final int mor_button_yes = 2131492986;

        public static final int mor_change_marker_color = 2131492987;

        public static final int mor_change_memo = 2131492988;

        public static final int mor_checkbox_dont_show_again = 2131492989;

        public static final int mor_common_audiosync_prefix = 2131492990;

        public static final int mor_common_position_label = 2131492991;

        public static final int mor_common_position_value_format = 2131492992;

        public static final int mor_common_preview_format = 2131492993;

        public static final int mor_config = 2131492994;

        public static final int mor_config_autocolumn = 2131492995;

        public static final int mor_config_background = 2131492996;

        public static final int mor_config_background_format = 2131492997;

        public static final int mor_config_background_nega = 2131492998;

        public static final int mor_config_background_none = 2131492999;

        public static final int mor_config_char_char_spacing = 2131493000;

        public static final int mor_config_char_char_spacing_max = 2131493001;

        public static final int mor_config_char_char_spacing_min = 2131493002;

        public static final int mor_config_char_line_spacing = 2131493003;

        public static final int mor_config_char_line_spacing_max = 2131493004;

        public static final int mor_config_char_line_spacing_min = 2131493005;

        public static final int mor_config_char_size = 2131493006;

        public static final int mor_config_char_spacing = 2131493007;

        public static final int mor_config_char_spacing_format = 2131493008;

        public static final int mor_config_default = 2131493009;

        public static final int mor_config_default_message = 2131493010;

        public static final int mor_config_detail = 2131493011;

        public static final int mor_config_detail_hide = 2131493012;

        public static final int mor_config_detail_show = 2131493013;

        public static final int mor_config_direction_horizontal = 2131493014;

        public static final int mor_config_direction_vertical = 2131493015;

        public static final int mor_config_disable_mihiraki = 2131493016;

        public static final int mor_config_font = 2131493017;

        public static final int mor_config_font_additional_download = 2131493018;

        public static final int mor_config_font_download_deletion_scheduled = 2131493019;

        public static final int mor_config_font_download_description = 2131493020;

        public static final int mor_config_font_download_description_label = 2131493021;

        public static final int mor_config_font_download_done = 2131493022;

        public static final int mor_config_font_download_download_percentage_format = 2131493023;

        public static final int mor_config_font_download_during = 2131493024;

        public static final int mor_config_font_download_noitem = 2131493025;

        public static final int mor_config_font_download_not = 2131493026;

        public static final int mor_config_font_download_size_unzip_format = 2131493027;

        public static final int mor_config_font_download_size_zip_format = 2131493028;

        public static final int mor_config_font_download_unzip_percentage_format = 2131493029;

        public static final int mor_config_font_kana = 2131493030;

        public static final int mor_config_font_kana_same = 2131493031;

        public static final int mor_config_font_kanji = 2131493032;

        public static final int mor_config_noitem_message = 2131493033;

        public static final int mor_config_pageeffect = 2131493034;

        public static final int mor_config_pageeffect_curl = 2131493035;

        public static final int mor_config_pageeffect_fade = 2131493036;

        public static final int mor_config_pageeffect_none = 2131493037;

        public static final int mor_config_pageeffect_slide = 2131493038;

        public static final int mor_config_ruby = 2131493039;

        public static final int mor_config_search = 2131493040;

        public static final int mor_config_search_google = 2131493041;

        public static final int mor_config_search_yahoo = 2131493042;

        public static final int mor_config_speaker = 2131493043;

        public static final int mor_config_speaker_confirm_playing = 2131493044;

        public static final int mor_config_taparea = 2131493045;

        public static final int mor_content_description_add_bookmark = 2131493046;

        public static final int mor_content_description_bookshelf = 2131493047;

        public static final int mor_content_description_index = 2131493048;

        public static final int mor_content_description_menu = 2131493049;

        public static final int mor_content_description_search_close = 2131493050;

        public static final int mor_content_description_search_next = 2131493051;

        public static final int mor_content_description_search_previous = 2131493052;

        public static final int mor_content_description_search_result_list_hide = 2131493053;

        public static final int mor_content_description_search_result_list_show = 2131493054;

        public static final int mor_content_description_search_return = 2131493055;

        public static final int mor_content_list_unread = 2131493056;

        public static final int mor_copy_right = 2131493057;

        public static final int mor_error_not_searchable = 2131493058;

        public static final int mor_error_not_supported = 2131493059;

        public static final int mor_error_share_length = 2131493060;

        public static final int mor_error_web_search_length = 2131493061;

        public static final int mor_fast_forward = 2131493062;

        public static final int mor_fast_paused = 2131493063;

        public static final int mor_fast_position_page_format = 2131493064;

        public static final int mor_fast_position_percent_format = 2131493065;

        public static final int mor_fast_position_percent_max = 2131493066;

        public static final int mor_fast_rewind = 2131493067;

        public static final int mor_gesture_guide_fast_forward_pause = 2131493068;

        public static final int mor_gesture_guide_fast_forward_resume = 2131493069;

        public static final int mor_gesture_guide_long_press = 2131493070;

        public static final int mor_gesture_guide_long_press_select = 2131493071;

        public static final int mor_gesture_guide_next_page = 2131493072;

        public static final int mor_gesture_guide_slider_function = 2131493073;

        public static final int mor_help_index_filename = 2131493074;

        public static final int mor_help_message = 2131493075;

        public static final int mor_help_title = 2131493076;

        public static final int mor_index_tab_bookmark = 2131493077;

        public static final int mor_index_tab_marker = 2131493078;

        public static final int mor_index_tab_memo = 2131493079;

        public static final int mor_index_tab_toc = 2131493080;

        public static final int mor_info_about_viewer = 2131493081;

        public static final int mor_info_author = 2131493082;

        public static final int mor_info_license = 2131493083;

        public static final int mor_info_publisher = 2131493084;

        public static final int mor_info_title = 2131493085;

        public static final int mor_input_userdata_memo_label = 2131493086;

        public static final int mor_input_userdata_title_label = 2131493087;

        public static final int mor_license_ftl_header = 2131493088;

        public static final int mor_marker_context_title = 2131493089;

        public static final int mor_marker_isnot_exist = 2131493090;

        public static final int mor_marker_menu_delete = 2131493091;

        public static final int mor_marker_menu_title = 2131493092;

        public static final int mor_memo_contents_is_empty = 2131493093;

        public static final int mor_memo_context_title = 2131493094;

        public static final int mor_memo_edit_title = 2131493095;

        public static final int mor_memo_isnot_exist = 2131493096;

        public static final int mor_memo_regist_title = 2131493097;

        public static final int mor_memo_view_title = 2131493098;

        public static final int mor_menu_audio_label = 2131493099;

        public static final int mor_menu_audio_label_paused = 2131493100;

        public static final int mor_menu_audio_speed_value_format = 2131493101;

        public static final int mor_menu_audiobook_label = 2131493102;

        public static final int mor_menu_audiobook_label_paused = 2131493103;

        public static final int mor_menu_config = 2131493104;

        public static final int mor_menu_download_font_format = 2131493105;

        public static final int mor_menu_help = 2131493106;

        public static final int mor_menu_history_back = 2131493107;

        public static final int mor_menu_history_forward = 2131493108;

        public static final int mor_menu_info = 2131493109;

        public static final int mor_menu_invert = 2131493110;

        public static final int mor_menu_orientation = 2131493111;

        public static final int mor_menu_quick_access_position_note_format = 2131493112;

        public static final int mor_menu_search = 2131493113;

        public static final int mor_menu_search_hint = 2131493114;

        public static final int mor_menu_search_hit_count_format = 2131493115;

        public static final int mor_menu_search_hit_count_selected_format = 2131493116;

        public static final int mor_menu_slider_bookmark = 2131493117;

        public static final int mor_menu_slider_cancel = 2131493118;

        public static final int mor_menu_slider_marker = 2131493119;

        public static final int mor_menu_slider_memo = 2131493120;

        public static final int mor_menu_slider_toc = 2131493121;

        public static final int mor_menu_slider_usage = 2131493122;

        public static final int mor_menu_snapshot_all = 2131493123;

        public static final int mor_menu_snapshot_one = 2131493124;

        public static final int mor_note_title = 2131493125;

        public static final int mor_powered_by = 2131493126;

        public static final int mor_read_aloud_dialog_title = 2131493127;

        public static final int mor_read_aloud_out_of_area_dialog_text = 2131493128;

        public static final int mor_read_aloud_selected_area_dialog_text = 2131493129;

        public static final int mor_regist_marker_completed = 2131493130;

        public static final int mor_regist_memo_completed = 2131493131;

        public static final int mor_remove_bookmark_completed = 2131493132;

        public static final int mor_remove_marker_completed = 2131493133;

        public static final int mor_remove_memo_completed = 2131493134;

        public static final int mor_select_menu_audiobook = 2131493135;

        public static final int mor_select_menu_audiobook_here = 2131493136;

        public static final int mor_select_menu_bookmark = 2131493137;

        public static final int mor_select_menu_honbun = 2131493138;

        public static final int mor_select_menu_marker = 2131493139;

        public static final int mor_select_menu_memo = 2131493140;

        public static final int mor_select_menu_share = 2131493141;

        public static final int mor_select_menu_web = 2131493142;

        public static final int mor_share_quote_format = 2131493143;

        public static final int mor_system_version = 2131493144;

        public static final int mor_system_version_format = 2131493145;

        public static final int mor_table_title = 2131493146;

        public static final int mor_tap_area_back = 2131493147;

        public static final int mor_tap_area_help = 2131493148;

        public static final int mor_tap_area_horizontal = 2131493149;

        public static final int mor_tap_area_initialize = 2131493150;

        public static final int mor_tap_area_vertical = 2131493151;

        public static final int mor_title_is_empty = 2131493152;

        public static final int mor_toast_audio_stop = 2131493153;

        public static final int mor_toast_audiobook_stop = 2131493154;

        public static final int mor_toast_download_font_done_format = 2131493155;

        public static final int mor_toast_download_font_on_delete = 2131493156;

        public static final int mor_toast_download_font_start_format = 2131493157;

        public static final int mor_toc_current_position_format = 2131493158;

        public static final int mor_user_id = 2131493159;

        public static final int mor_userdata_action_open = 2131493160;

        public static final int mor_userdata_action_remove = 2131493161;

        public static final int mor_userdata_overwrite_alert_and = 2131493162;

        public static final int mor_userdata_overwrite_alert_body = 2131493163;

        public static final int mor_userdata_overwrite_alert_bookmark = 2131493164;

        public static final int mor_userdata_overwrite_alert_comma = 2131493165;

        public static final int mor_userdata_overwrite_alert_marker = 2131493166;

        public static final int mor_userdata_overwrite_alert_memo = 2131493167;

        public static final int mor_userdata_overwrite_alert_title = 2131493168;

        public static final int mor_userdata_position_note_format = 2131493169;

        public static final int mor_viewer_version = 2131493170;

        public static final int mor_viewer_version_format = 2131493171;

        public static final int mor_zoom_mode_end_pop = 2131493172;

        public static final int mor_zoom_title = 2131493173;

        public static final int notification_channels = 2131493174;

        public static final int notification_desc_renta_info = 2131493175;

        public static final int notification_desc_renta_zokkan = 2131493176;

        public static final int notification_id_renta_info = 2131493177;

        public static final int notification_id_renta_zokkan = 2131493178;

        public static final int notification_name_renta_info = 2131493179;

        public static final int notification_name_renta_zokkan = 2131493180;

        public static final int operating_company = 2131493181;

        public static final int papy_server = 2131493182;

        public static final int path_48rental = 2131493183;

        public static final int path_help = 2131493184;

        public static final int path_help_point = 2131493185;

        public static final int path_inquiry = 2131493186;

        public static final int path_jump_item = 2131493187;

        public static final int path_list = 2131493188;

        public static final int path_qanda = 2131493189;

        public static final int path_rent = 2131493190;

        public static final int path_tatecomi = 2131493191;

        public static final int path_top = 2131493192;

        public static final int path_top_browser = 2131493193;

        public static final int path_push = 2131493367;

        public static final int pg_booklist_edit_mode = 2131493194;

        public static final int pg_booklist_exit_edit_mode = 2131493195;

        public static final int pg_booklist_unknown_book_name = 2131493196;

        public static final int pg_bookshelf_chk_delete_msg = 2131493197;

        public static final int pg_bookshelf_def_shelf_name = 2131493198;

        public static final int pg_bookshelf_download_cancel_chk = 2131493199;

        public static final int pg_bookshelf_download_cancel_chk_msg = 2131493200;

        public static final int pg_bookshelf_download_err = 2131493201;

        public static final int pg_bookshelf_download_err_msg = 2131493202;

        public static final int pg_bookshelf_download_err_msg2 = 2131493203;

        public static final int pg_bookshelf_end_download = 2131493204;

        public static final int pg_bookshelf_end_download_msg = 2131493205;

        public static final int pg_bookshelf_now_download = 2131493206;

        public static final int pg_dialog_cancel = 2131493207;

        public static final int pg_dialog_confirm = 2131493208;

        public static final int pg_dialog_delete_hist = 2131493209;

        public static final int pg_dialog_deletebook = 2131493210;

        public static final int pg_dialog_deleteshelf = 2131493211;

        public static final int pg_dialog_dl_limit_over = 2131493212;

        public static final int pg_dialog_dl_limit_over_del_msg = 2131493213;

        public static final int pg_dialog_error = 2131493214;

        public static final int pg_dialog_finish_app = 2131493215;

        public static final int pg_dialog_limit_over = 2131493216;

        public static final int pg_dialog_limit_over2 = 2131493217;

        public static final int pg_dialog_limit_over3 = 2131493218;

        public static final int pg_dialog_no = 2131493219;

        public static final int pg_dialog_readbook = 2131493220;

        public static final int pg_dialog_shelf_limit_over = 2131493221;

        public static final int pg_dialog_yes = 2131493222;

        public static final int pg_dlstart_chk_dl_start = 2131493223;

        public static final int pg_dlstart_dl_canceled = 2131493224;

        public static final int pg_dlstart_dl_pre = 2131493225;

        public static final int pg_dlstart_dl_pre_end = 2131493226;

        public static final int pg_dlstart_dl_pre_err = 2131493227;

        public static final int pg_dlstart_dl_pre_err_devmemory1 = 2131493228;

        public static final int pg_dlstart_dl_pre_err_devmemory2 = 2131493229;

        public static final int pg_dlstart_dl_pre_err_msg1 = 2131493230;

        public static final int pg_dlstart_dl_pre_err_msg2 = 2131493231;

        public static final int pg_dlstart_dl_pre_err_msg3 = 2131493232;

        public static final int pg_dlstart_dl_pre_err_msg4 = 2131493233;

        public static final int pg_dlstart_dl_pre_err_nowdl = 2131493234;

        public static final int pg_dlstart_dl_pre_getbiblio = 2131493235;

        public static final int pg_dlstart_dl_pre_getimg = 2131493236;

        public static final int pg_dlstart_dl_pre_getpage = 2131493237;

        public static final int pg_dlstart_dl_pre_overwrite_msg = 2131493238;

        public static final int pg_dlstart_dl_pre_url = 2131493239;

        public static final int pg_dlstart_none_url = 2131493240;

        public static final int pg_dlstart_wrong_url = 2131493241;

        public static final int pg_img_viewer_err_dlg_title = 2131493242;

        public static final int pg_img_viewer_err_no_contents = 2131493243;

        public static final int pg_img_viewer_limit = 2131493244;

        public static final int pg_img_viewer_quo_high = 2131493245;

        public static final int pg_img_viewer_quo_low = 2131493246;

        public static final int pg_img_viewer_quo_mid = 2131493247;

        public static final int pg_img_viewer_quo_set_msg = 2131493248;

        public static final int pg_img_viewer_safty_mode_msg = 2131493249;

        public static final int pg_img_viewer_sett_imgquo = 2131493250;

        public static final int pg_img_viewer_sett_imgquo_cancel = 2131493251;

        public static final int pg_img_viewer_sett_imgquo_ok = 2131493252;

        public static final int pg_img_viewer_sett_spread = 2131493253;

        public static final int pg_login_err_def = 2131493254;

        public static final int pg_login_err_dlg_title = 2131493255;

        public static final int pg_login_err_input_id = 2131493256;

        public static final int pg_login_err_input_pass = 2131493257;

        public static final int pg_login_err_network1 = 2131493258;

        public static final int pg_login_err_network2 = 2131493259;

        public static final int pg_mcc_viewer_err_get_viewer_sett = 2131493260;

        public static final int pg_mcc_viewer_invalid_para = 2131493261;

        public static final int pg_mcc_viewer_mcbookerr = 2131493262;

        public static final int pg_mcc_viewer_no_contents = 2131493263;

        public static final int pg_mcc_viewer_no_contents2 = 2131493264;

        public static final int pg_now_logging = 2131493265;

        public static final int pg_slistview_back_old_pos = 2131493266;

        public static final int pg_slistview_err_msg_booksize0_1 = 2131493267;

        public static final int pg_slistview_err_msg_booksize0_2 = 2131493268;

        public static final int pg_slistview_err_msg_booksize1 = 2131493269;

        public static final int pg_slistview_err_msg_booksize2 = 2131493270;

        public static final int pg_slistview_err_msg_booksize3 = 2131493271;

        public static final int pg_slistview_err_msg_booksize4 = 2131493272;

        public static final int pg_slistview_unknown_limit = 2131493273;

        public static final int pg_viewer_manager_now_dl = 2131493274;

        public static final int pg_webview_cancel_browser_button = 2131493275;

        public static final int pg_webview_intent = 2131493276;

        public static final int pg_webview_market = 2131493277;

        public static final int pg_webview_open_browser_button = 2131493278;

        public static final int pg_webview_service = 2131493279;

        public static final int pg_webview_sound_contents = 2131493280;

        public static final int pg_webview_start_blowser = 2131493281;

        public static final int pg_webview_stblow_back = 2131493282;

        public static final int pg_webview_tatekomimove_contents = 2131493283;

        public static final int pg_webview_webmoney = 2131493284;

        public static final int project_id = 2131493285;

        public static final int setting_about = 2131493286;

        public static final int setting_help = 2131493287;

        public static final int setting_image_viewer = 2131493288;

        public static final int setting_login = 2131493289;

        public static final int setting_stpage_auto = 2131493290;

        public static final int setting_stpage_free = 2131493291;

        public static final int setting_stpage_shelf = 2131493292;

        public static final int setting_stpage_shop = 2131493293;

        public static final int setting_stpage_tatecomi = 2131493294;

        public static final int setting_stpage_title = 2131493295;

        public static final int shelf_book_delete = 2131493296;

        public static final int shelf_book_move = 2131493297;

        public static final int shelf_def_name = 2131493298;

        public static final int shelf_dl_cancel = 2131493299;

        public static final int shelf_edit_mode = 2131493300;

        public static final int shelf_end_edit_mode = 2131493301;

        public static final int shelf_end_edit_mode_bottom = 2131493302;

        public static final int shelf_now_dl = 2131493303;

        public static final int shelflist_add_shelf = 2131493304;

        public static final int shelflist_edit = 2131493305;

        public static final int shelflist_head = 2131493306;

        public static final int shelflist_hint = 2131493307;

        public static final int sidem_about_app = 2131493308;

        public static final int sidem_account = 2131493309;

        public static final int sidem_bshelf_booklist = 2131493310;

        public static final int sidem_bshelf_edit_bookshelf = 2131493311;

        public static final int sidem_bshelf_move_book = 2131493312;

        public static final int sidem_delete_hist = 2131493313;

        public static final int sidem_desc_hist = 2131493314;

        public static final int sidem_finish = 2131493315;

        public static final int sidem_help = 2131493316;

        public static final int sidem_help_mchange = 2131493317;

        public static final int sidem_help_point_help = 2131493318;

        public static final int sidem_info = 2131493319;

        public static final int sidem_join = 2131493320;

        public static final int sidem_latest_hist = 2131493321;

        public static final int sidem_m_free = 2131493322;

        public static final int sidem_m_rent = 2131493323;

        public static final int sidem_m_settings = 2131493324;

        public static final int sidem_m_shelf = 2131493325;

        public static final int sidem_m_shop = 2131493326;

        public static final int sidem_menue = 2131493327;

        public static final int sidem_other = 2131493328;

        public static final int sidem_set_app_top = 2131493329;

        public static final int sidem_sign_in = 2131493330;

        public static final int sidem_support = 2131493331;

        public static final int sidem_webhelp = 2131493332;

        public static final int url_forget = 2131493333;

        public static final int url_join_ent = 2131493334;

        public static final int url_login = 2131493335;

        public static final int url_login_ret_read = 2131493336;

        public static final int url_login_ret_readset = 2131493337;

        public static final int url_login_ret_rent = 2131493338;

        public static final int versionup_title = 2131493339;

        public static final int viewer_img_msg_set_low_auto = 2131493340;

        public static final int viewer_img_set_art_imgquality = 2131493341;

        public static final int viewer_img_set_art_limit = 2131493342;

        public static final int viewer_img_set_imgquo = 2131493343;

        public static final int viewer_img_set_imgquo_auto = 2131493344;

        public static final int viewer_img_set_imgquo_auto_desc = 2131493345;

        public static final int viewer_img_set_imgquo_high = 2131493346;

        public static final int viewer_img_set_imgquo_normal = 2131493347;

        public static final int viewer_img_set_imgquo_nospread = 2131493348;

        public static final int viewer_img_set_imgquo_spread = 2131493349;

        public static final int viewer_img_set_main_set = 2131493350;

        public static final int viewer_img_set_show_stsbar = 2131493351;

        public static final int viewer_img_set_show_stsbar_always = 2131493352;

        public static final int viewer_img_set_show_stsbar_none = 2131493353;

        public static final int viewer_img_set_show_stsbar_onlymenu = 2131493354;

        public static final int viewer_img_set_spread = 2131493355;

        public static final int viewer_img_set_spread_auto = 2131493356;

        public static final int viewer_img_set_spread_auto_desc = 2131493357;

        public static final int viewer_img_set_spread_imgquo = 2131493358;

        public static final int viewer_img_set_spread_imgquo_desc = 2131493359;

        public static final int viewer_img_set_spread_imgquo_large = 2131493360;

        public static final int viewer_img_set_spread_imgquo_large_desc = 2131493361;

        public static final int viewer_img_set_spread_imgquo_small = 2131493362;

        public static final int viewer_img_set_spread_imgquo_small_desc = 2131493363;

        public static final int viewer_img_set_spread_none = 2131493364;

        public static final int viewer_img_set_spread_spread = 2131493365;

        public static final int webview_search_hint = 2131493366;
    }

    public static final class style {
        private style() {
        }

        /**
         * Application theme.
         */
        public static final int AppBaseTheme = 2131558400;

        /**
         * Application theme.
         */
        public static final int AppTheme = 2131558401;

        public static final int MenuGrayLine = 2131558402;

        public static final int MenuTextView = 2131558403;

        public static final int MenuTextViewDark01 = 2131558404;

        public static final int MenuTextViewDark02 = 2131558405;

        public static final int MenuTextViewDark03 = 2131558406;

        public static final int MenuTextViewHeader = 2131558407;

        public static final int MenuTextViewTopHeader = 2131558408;

        public static final int Dalvozo = 2131558409;

        public static final int Dalvozo_Animation = 2131558410;

        public static final int Dalvozo_Animation_Activity = 2131558411;

        public static final int Dalvozo_Animation_Dialog = 2131558412;

        public static final int Dalvozo_Animation_Dialog_Fade = 2131558413;

        public static final int Dalvozo_Animation_DrawerDialog = 2131558414;

        public static final int Dalvozo_Animation_DrawerDialog_Left = 2131558415;

        public static final int Dalvozo_Animation_DrawerDialog_Right = 2131558416;

        public static final int Dalvozo_Common = 2131558417;

        public static final int Dalvozo_Common_ImageButton = 2131558418;

        public static final int Dalvozo_Config = 2131558419;

        public static final int Dalvozo_Config_Divider = 2131558420;

        public static final int Dalvozo_Config_DownloadFont = 2131558421;

        public static final int Dalvozo_Config_DownloadFont_Button = 2131558422;

        public static final int Dalvozo_Config_DownloadFont_Icon = 2131558423;

        public static final int Dalvozo_Config_DownloadFont_Name = 2131558424;

        public static final int Dalvozo_Config_DownloadFont_Size = 2131558425;

        public static final int Dalvozo_Config_Item = 2131558426;

        public static final int Dalvozo_Index = 2131558427;

        public static final int Dalvozo_Index_Item = 2131558428;

        public static final int Dalvozo_Menu = 2131558429;

        public static final int Dalvozo_Menu_PageSelector = 2131558430;

        public static final int Dalvozo_Menu_QuickAccessLabel = 2131558431;

        public static final int Dalvozo_Menu_SliderButton = 2131558432;

        public static final int Dalvozo_SelectMenu = 2131558433;

        public static final int Dalvozo_SelectMenu_Button = 2131558434;

        public static final int Dalvozo_SelectMenu_ColorPicker = 2131558435;

        public static final int Dalvozo_SelectMenu_Layout = 2131558436;

        public static final int Dalvozo_SelectMenu_Text = 2131558437;

        public static final int Dalvozo_TapArea = 2131558438;

        public static final int Dalvozo_TapArea_AreaImage = 2131558439;

        public static final int Dalvozo_TapArea_AreaLayout = 2131558440;

        public static final int Dalvozo_TapArea_Button = 2131558441;

        public static final int Dalvozo_TapArea_ControlLayout = 2131558442;

        public static final int Dalvozo_TextAppearance_ExtraSmall = 2131558443;

        public static final int Dalvozo_Theme = 2131558444;

        public static final int Dalvozo_Theme_Base = 2131558445;

        public static final int Dalvozo_Theme_Base_Light = 2131558446;

        public static final int Dalvozo_Theme_Dialog = 2131558447;

        public static final int Dalvozo_Theme_DrawerDialog = 2131558448;

        public static final int Dalvozo_Theme_DrawerDialog_Left = 2131558449;

        public static final int Dalvozo_Theme_DrawerDialog_Right = 2131558450;

        public static final int Dalvozo_Theme_Light = 2131558451;

        public static final int Dalvozo_Theme_Light_Dialog = 2131558452;

        public static final int Dalvozo_Theme_Light_DrawerDialog = 2131558453;

        public static final int Dalvozo_Theme_Light_DrawerDialog_Left = 2131558454;

        public static final int Dalvozo_Theme_Light_DrawerDialog_Right = 2131558455;

        public static final int ViewerSeekBarRight = 2131558456;
    }

    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 2131623936;
    }
}
