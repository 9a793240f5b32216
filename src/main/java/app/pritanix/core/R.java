package app.pritanix.core;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_nibi = 2131230880;

    public static int nibi_mark = 2131230881;

    public static int nibi_mascot_hey = 2131230882;

    public static int nibi_mascot_love = 2131230883;

    public static int nibi_mascot_question = 2131230884;

    public static int nibi_mascot_surprised = 2131230885;

    public static int nibi_mascot_wink = 2131230886;

    public static int nibi_mascot_writing = 2131230887;

    public static int nibi_wordmark = 2131230888;
  }

  public static final class font {
    private font() {}

    public static int nunito = 2131296256;
  }

  public static final class plurals {
    private plurals() {}

    public static int canvas_more_waiting = 2131689472;

    public static int canvas_waiting_to_send = 2131689473;

    public static int conversation_error_delete = 2131689474;

    public static int conversation_members = 2131689475;

    public static int conversation_selected = 2131689476;

    public static int delete_notes_body = 2131689477;

    public static int delete_notes_title = 2131689478;

    public static int group_link_joined = 2131689479;

    public static int join_members = 2131689480;

    public static int link_works_for_days = 2131689481;

    public static int link_works_for_hours = 2131689482;

    public static int links_joined = 2131689483;

    public static int new_group_members = 2131689484;

    public static int new_group_name_too_long = 2131689485;

    public static int onboarding_error_password = 2131689486;

    public static int remove_notes_title = 2131689487;
  }

  public static final class string {
    private string() {}

    public static int account_error_check_details = 2131820571;

    public static int account_error_email_in_use = 2131820572;

    public static int account_error_generic = 2131820573;

    public static int account_error_google_failed = 2131820574;

    public static int account_error_google_no_account = 2131820575;

    public static int account_error_google_password = 2131820576;

    public static int account_error_offline = 2131820577;

    public static int account_error_server = 2131820578;

    public static int account_error_storage = 2131820579;

    public static int account_error_too_many = 2131820580;

    public static int account_error_wrong_login = 2131820581;

    public static int age_days = 2131820582;

    public static int age_hours = 2131820583;

    public static int age_minutes = 2131820584;

    public static int age_months = 2131820585;

    public static int age_now = 2131820586;

    public static int age_weeks = 2131820587;

    public static int age_years = 2131820588;

    public static int app_info_licences = 2131820594;

    public static int app_info_server = 2131820595;

    public static int app_info_title = 2131820596;

    public static int app_info_version = 2131820597;

    public static int app_name = 2131820598;

    public static int camera_access_needed = 2131820606;

    public static int camera_adding_photo = 2131820607;

    public static int camera_allow = 2131820608;

    public static int camera_flash_auto = 2131820609;

    public static int camera_flash_auto_mark = 2131820610;

    public static int camera_flash_off = 2131820611;

    public static int camera_flash_on = 2131820612;

    public static int camera_open_settings = 2131820613;

    public static int camera_photo_you_took = 2131820614;

    public static int camera_retake = 2131820615;

    public static int camera_switch = 2131820616;

    public static int camera_take_failed = 2131820617;

    public static int camera_take_photo = 2131820618;

    public static int camera_unavailable = 2131820619;

    public static int camera_use_failed = 2131820620;

    public static int camera_use_gallery = 2131820621;

    public static int camera_use_photo = 2131820622;

    public static int camera_zoom = 2131820623;

    public static int canvas_adding_photo = 2131820624;

    public static int canvas_applied_other_changes = 2131820625;

    public static int canvas_apply = 2131820626;

    public static int canvas_background_fixed = 2131820627;

    public static int canvas_choose_another_photo = 2131820628;

    public static int canvas_clear_before_photo = 2131820629;

    public static int canvas_conversation_gone = 2131820630;

    public static int canvas_delete_failed = 2131820631;

    public static int canvas_discard = 2131820632;

    public static int canvas_dismiss = 2131820633;

    public static int canvas_fill_failed = 2131820634;

    public static int canvas_image_failed = 2131820635;

    public static int canvas_new_version_from = 2131820636;

    public static int canvas_note_create_failed = 2131820637;

    public static int canvas_open_failed = 2131820638;

    public static int canvas_open_preview_only = 2131820639;

    public static int canvas_paper_stays = 2131820640;

    public static int canvas_photo_cut_failed = 2131820641;

    public static int canvas_photo_open_failed = 2131820642;

    public static int canvas_photo_send_failed = 2131820643;

    public static int canvas_post = 2131820644;

    public static int canvas_posted_note_toast = 2131820645;

    public static int canvas_posted_your_drawing = 2131820646;

    public static int canvas_posting = 2131820647;

    public static int canvas_queue_failed = 2131820648;

    public static int canvas_redo = 2131820649;

    public static int canvas_retake_photo = 2131820650;

    public static int canvas_save = 2131820651;

    public static int canvas_save_draft_question = 2131820652;

    public static int canvas_save_draft_title = 2131820653;

    public static int canvas_tap_to_add_picture = 2131820654;

    public static int canvas_tap_to_write = 2131820655;

    public static int canvas_tap_where_picture_goes = 2131820656;

    public static int canvas_tools_close = 2131820657;

    public static int canvas_tools_open = 2131820658;

    public static int canvas_undo_apply = 2131820659;

    public static int canvas_undo_hold_clear = 2131820660;

    public static int celebration_continue = 2131820661;

    public static int celebration_open_failed = 2131820662;

    public static int celebration_opening = 2131820663;

    public static int celebration_partners = 2131820664;

    public static int celebration_subtitle = 2131820665;

    public static int celebration_title = 2131820666;

    public static int celebration_your_partner = 2131820667;

    public static int colour_black = 2131820670;

    public static int colour_blue = 2131820671;

    public static int colour_brown = 2131820672;

    public static int colour_custom = 2131820673;

    public static int colour_done = 2131820674;

    public static int colour_green = 2131820675;

    public static int colour_grey = 2131820676;

    public static int colour_orange = 2131820677;

    public static int colour_pick_from_drawing_hint = 2131820678;

    public static int colour_picker_add = 2131820679;

    public static int colour_picker_add_here = 2131820680;

    public static int colour_picker_add_tile = 2131820681;

    public static int colour_picker_added = 2131820682;

    public static int colour_picker_delete_palette = 2131820683;

    public static int colour_picker_done = 2131820684;

    public static int colour_picker_done_editing = 2131820685;

    public static int colour_picker_edit_palettes = 2131820686;

    public static int colour_picker_empty_slot = 2131820687;

    public static int colour_picker_hue = 2131820688;

    public static int colour_picker_in_palette = 2131820689;

    public static int colour_picker_move_palette = 2131820690;

    public static int colour_picker_new_palette = 2131820691;

    public static int colour_picker_palette_colour = 2131820692;

    public static int colour_picker_palette_name = 2131820693;

    public static int colour_picker_pick_from_drawing = 2131820694;

    public static int colour_picker_recent = 2131820695;

    public static int colour_picker_recent_colour = 2131820696;

    public static int colour_picker_remove = 2131820697;

    public static int colour_picker_tab_palettes = 2131820698;

    public static int colour_picker_tab_picker = 2131820699;

    public static int colour_picker_tone = 2131820700;

    public static int colour_pink = 2131820701;

    public static int colour_purple = 2131820702;

    public static int colour_red = 2131820703;

    public static int colour_use = 2131820704;

    public static int colour_white = 2131820705;

    public static int colour_yellow = 2131820706;

    public static int common_back = 2131820707;

    public static int common_cancel = 2131820708;

    public static int common_close = 2131820709;

    public static int common_copied = 2131820710;

    public static int common_delete = 2131820711;

    public static int common_fab_add = 2131820712;

    public static int common_fab_close_menu = 2131820713;

    public static int common_hide_password = 2131820729;

    public static int common_menu = 2131820730;

    public static int common_more_options = 2131820731;

    public static int common_nibi_wordmark = 2131820732;

    public static int common_not_now = 2131820733;

    public static int common_not_selected = 2131820734;

    public static int common_off = 2131820735;

    public static int common_on = 2131820736;

    public static int common_qr_description = 2131820738;

    public static int common_save = 2131820739;

    public static int common_selected = 2131820740;

    public static int common_share = 2131820741;

    public static int common_show_password = 2131820742;

    public static int common_someone = 2131820745;

    public static int common_try_again = 2131820746;

    public static int common_undo = 2131820747;

    public static int common_working = 2131820748;

    public static int common_you = 2131820749;

    public static int contacts_accept = 2131820751;

    public static int contacts_add = 2131820752;

    public static int contacts_ask_partner_question = 2131820753;

    public static int contacts_ask_partners = 2131820754;

    public static int contacts_be_partners = 2131820755;

    public static int contacts_decline = 2131820756;

    public static int contacts_delete_body = 2131820757;

    public static int contacts_delete_question = 2131820758;

    public static int contacts_draw_something = 2131820759;

    public static int contacts_empty_helper = 2131820760;

    public static int contacts_empty_title = 2131820761;

    public static int contacts_now_friends = 2131820762;

    public static int contacts_proposal_body = 2131820763;

    public static int contacts_proposal_sent = 2131820764;

    public static int contacts_requests = 2131820765;

    public static int contacts_send_proposal = 2131820766;

    public static int contacts_sent = 2131820767;

    public static int contacts_someone_lower = 2131820768;

    public static int contacts_title = 2131820769;

    public static int contacts_waiting_for = 2131820770;

    public static int contacts_waiting_for_proposal = 2131820771;

    public static int contacts_wants_friend = 2131820772;

    public static int contacts_wants_partner = 2131820773;

    public static int conversation_delete_selected = 2131820774;

    public static int conversation_drawing_now = 2131820775;

    public static int conversation_empty_body = 2131820776;

    public static int conversation_empty_title = 2131820777;

    public static int conversation_error_create = 2131820778;

    public static int conversation_error_delete_drawing = 2131820779;

    public static int conversation_error_load = 2131820780;

    public static int conversation_fallback_title = 2131820781;

    public static int conversation_in_progress = 2131820782;

    public static int conversation_join = 2131820783;

    public static int conversation_live_now = 2131820784;

    public static int conversation_menu = 2131820785;

    public static int conversation_menu_error_changed = 2131820786;

    public static int conversation_menu_error_generic = 2131820787;

    public static int conversation_menu_error_offline = 2131820788;

    public static int conversation_menu_leave_group = 2131820789;

    public static int conversation_menu_mute = 2131820790;

    public static int conversation_menu_proposal_sent = 2131820791;

    public static int conversation_menu_propose = 2131820792;

    public static int conversation_menu_remove_friend = 2131820793;

    public static int conversation_menu_remove_partner = 2131820794;

    public static int conversation_menu_title = 2131820795;

    public static int conversation_menu_view_members = 2131820796;

    public static int conversation_new_note = 2131820797;

    public static int conversation_only_here = 2131820798;

    public static int conversation_partner = 2131820799;

    public static int conversation_post_failed = 2131820800;

    public static int conversation_posting = 2131820801;

    public static int conversation_proposal_sent = 2131820802;

    public static int conversation_remove_friend_body = 2131820803;

    public static int conversation_remove_friend_title = 2131820804;

    public static int conversation_remove_partner_body = 2131820805;

    public static int conversation_sending = 2131820806;

    public static int conversation_stop_choosing = 2131820807;

    public static int conversation_unavailable = 2131820808;

    public static int conversation_unnamed = 2131820809;

    public static int crop_description = 2131820811;

    public static int delete_mixed_body = 2131820816;

    public static int delete_mixed_title = 2131820817;

    public static int fan_border_width = 2131820822;

    public static int fan_box_opacity = 2131820823;

    public static int fan_corner_radius = 2131820824;

    public static int fan_empty_slot = 2131820825;

    public static int fan_font = 2131820826;

    public static int fan_font_sample = 2131820827;

    public static int fan_more_colours = 2131820828;

    public static int fan_no_background = 2131820829;

    public static int fan_no_border = 2131820830;

    public static int fan_opacity = 2131820831;

    public static int fan_size = 2131820832;

    public static int font_block = 2131820841;

    public static int font_classic = 2131820842;

    public static int font_groovy = 2131820843;

    public static int font_handwritten = 2131820844;

    public static int font_modern = 2131820845;

    public static int font_neat = 2131820846;

    public static int font_pixel = 2131820847;

    public static int font_retro = 2131820848;

    public static int font_rounded = 2131820849;

    public static int font_script = 2131820850;

    public static int font_serif = 2131820851;

    public static int font_sketch = 2131820852;

    public static int font_strong = 2131820853;

    public static int font_tall = 2131820854;

    public static int font_typewriter = 2131820855;

    public static int group_add = 2131820867;

    public static int group_add_failed = 2131820868;

    public static int group_add_friend = 2131820869;

    public static int group_add_full = 2131820870;

    public static int group_add_members = 2131820871;

    public static int group_add_offline = 2131820872;

    public static int group_add_removed = 2131820873;

    public static int group_added = 2131820874;

    public static int group_allow_rejoin = 2131820875;

    public static int group_can_rejoin = 2131820876;

    public static int group_create_link = 2131820877;

    public static int group_error_generic = 2131820878;

    public static int group_error_left = 2131820879;

    public static int group_error_load = 2131820880;

    public static int group_error_transfer_first = 2131820881;

    public static int group_everyone_here = 2131820882;

    public static int group_friend_request_sent = 2131820883;

    public static int group_invite_link = 2131820884;

    public static int group_invite_link_helper = 2131820885;

    public static int group_leave = 2131820886;

    public static int group_leave_body = 2131820887;

    public static int group_leave_title = 2131820888;

    public static int group_link_clip = 2131820889;

    public static int group_link_copy = 2131820890;

    public static int group_link_done = 2131820891;

    public static int group_link_nobody = 2131820892;

    public static int group_link_revoke = 2131820893;

    public static int group_link_row = 2131820894;

    public static int group_link_share_title = 2131820895;

    public static int group_load_failed = 2131820896;

    public static int group_loading = 2131820897;

    public static int group_make_admin = 2131820898;

    public static int group_make_member = 2131820899;

    public static int group_member_options = 2131820900;

    public static int group_members_title = 2131820901;

    public static int group_name = 2131820902;

    public static int group_no_match = 2131820903;

    public static int group_options = 2131820904;

    public static int group_remove_body = 2131820905;

    public static int group_remove_member = 2131820906;

    public static int group_remove_title = 2131820907;

    public static int group_removed = 2131820908;

    public static int group_rename = 2131820909;

    public static int group_role_admin = 2131820910;

    public static int group_role_owner = 2131820911;

    public static int group_search_friends = 2131820912;

    public static int group_transfer_body = 2131820913;

    public static int group_transfer_confirm = 2131820914;

    public static int group_transfer_ownership = 2131820915;

    public static int group_transfer_title = 2131820916;

    public static int history_by = 2131820917;

    public static int history_by_you = 2131820918;

    public static int history_drawn_by = 2131820919;

    public static int history_drawn_together = 2131820920;

    public static int history_edit = 2131820921;

    public static int history_empty = 2131820922;

    public static int history_load_failed = 2131820923;

    public static int history_newer = 2131820924;

    public static int history_not_downloaded = 2131820925;

    public static int history_older = 2131820926;

    public static int history_remove = 2131820927;

    public static int history_remove_body = 2131820928;

    public static int history_remove_confirm = 2131820929;

    public static int history_remove_drawing_body = 2131820930;

    public static int history_remove_drawing_title = 2131820931;

    public static int history_remove_failed = 2131820932;

    public static int history_remove_title = 2131820933;

    public static int history_revision_from = 2131820934;

    public static int history_revision_from_by = 2131820935;

    public static int history_swipe_to_edit = 2131820936;

    public static int history_title = 2131820937;

    public static int home_add_people = 2131820938;

    public static int home_continue_action = 2131820939;

    public static int home_delete_body = 2131820940;

    public static int home_delete_chat = 2131820941;

    public static int home_delete_title = 2131820942;

    public static int home_drawing_now = 2131820943;

    public static int home_empty_body = 2131820944;

    public static int home_empty_title = 2131820945;

    public static int home_error_offline = 2131820946;

    public static int home_error_remove = 2131820947;

    public static int home_friend_request_dot = 2131820948;

    public static int home_leave_body = 2131820949;

    public static int home_leave_confirm = 2131820950;

    public static int home_leave_group = 2131820951;

    public static int home_leave_title = 2131820952;

    public static int home_menu_add_friend = 2131820953;

    public static int home_menu_add_friend_helper = 2131820954;

    public static int home_menu_add_friend_partner = 2131820955;

    public static int home_menu_add_friend_partner_helper = 2131820956;

    public static int home_menu_contacts = 2131820957;

    public static int home_menu_contacts_helper = 2131820958;

    public static int home_menu_create_group = 2131820959;

    public static int home_menu_create_group_helper = 2131820960;

    public static int home_menu_scan = 2131820961;

    public static int home_menu_scan_helper = 2131820962;

    public static int home_new_note_action = 2131820963;

    public static int home_no_longer_available = 2131820964;

    public static int home_no_notes = 2131820965;

    public static int home_partner_badge = 2131820966;

    public static int home_partner_request_dot = 2131820967;

    public static int home_pinned = 2131820968;

    public static int home_remove_body = 2131820969;

    public static int home_remove_confirm = 2131820970;

    public static int home_remove_from_home = 2131820971;

    public static int home_remove_title = 2131820972;

    public static int home_resize = 2131820973;

    public static int home_settings = 2131820974;

    public static int home_swipe_continue = 2131820975;

    public static int home_swipe_new_note = 2131820976;

    public static int home_unpin = 2131820977;

    public static int invitation_error_expired = 2131820980;

    public static int invitation_error_generic = 2131820981;

    public static int invitation_error_invalid = 2131820982;

    public static int invitation_error_malformed = 2131820983;

    public static int invitation_error_offline = 2131820984;

    public static int invitation_error_setup = 2131820985;

    public static int invitation_error_storage = 2131820986;

    public static int invitation_error_unknown = 2131820987;

    public static int invite_choice_friend = 2131820988;

    public static int invite_choice_friend_helper = 2131820989;

    public static int invite_choice_helper = 2131820990;

    public static int invite_choice_partner = 2131820991;

    public static int invite_choice_partner_helper = 2131820992;

    public static int invite_choice_title = 2131820993;

    public static int invite_copy_code = 2131820994;

    public static int invite_create_failed = 2131820995;

    public static int invite_helper_friend = 2131820996;

    public static int invite_helper_partner = 2131820997;

    public static int invite_share_title = 2131820998;

    public static int invite_title_friend = 2131820999;

    public static int invite_title_partner = 2131821000;

    public static int join_already_member = 2131821001;

    public static int join_check_failed_title = 2131821002;

    public static int join_check_offline_body = 2131821003;

    public static int join_check_unknown_body = 2131821004;

    public static int join_default_group_picture = 2131821005;

    public static int join_expired_title = 2131821006;

    public static int join_failed = 2131821007;

    public static int join_full = 2131821008;

    public static int join_full_body = 2131821009;

    public static int join_full_title = 2131821010;

    public static int join_group_picture = 2131821011;

    public static int join_invalid_body = 2131821012;

    public static int join_invalid_title = 2131821013;

    public static int join_join_group = 2131821014;

    public static int join_joining = 2131821015;

    public static int join_new_link_body = 2131821016;

    public static int join_not_now = 2131821017;

    public static int join_offline = 2131821018;

    public static int join_open_group = 2131821019;

    public static int join_prompt = 2131821020;

    public static int join_removed = 2131821021;

    public static int join_removed_body = 2131821022;

    public static int join_removed_title = 2131821023;

    public static int join_revoked_title = 2131821024;

    public static int join_title = 2131821025;

    public static int licences_intro = 2131821026;

    public static int licences_section_assets = 2131821027;

    public static int licences_section_libraries = 2131821028;

    public static int licences_text_online = 2131821029;

    public static int licences_title = 2131821030;

    public static int link_expired = 2131821031;

    public static int links_copy = 2131821032;

    public static int links_friend_invitation = 2131821033;

    public static int links_hide_qr = 2131821034;

    public static int links_loading = 2131821035;

    public static int links_none = 2131821036;

    public static int links_not_used = 2131821037;

    public static int links_partner_invitation = 2131821038;

    public static int links_revoke = 2131821039;

    public static int links_revoke_body = 2131821040;

    public static int links_revoke_title = 2131821041;

    public static int links_show_qr = 2131821042;

    public static int links_status = 2131821043;

    public static int live_join_ended = 2131821044;

    public static int live_join_failed = 2131821045;

    public static int live_joining = 2131821046;

    public static int new_group_add_failed = 2131821114;

    public static int new_group_choose_photo = 2131821115;

    public static int new_group_choose_picture = 2131821116;

    public static int new_group_clip = 2131821117;

    public static int new_group_continue = 2131821118;

    public static int new_group_create = 2131821119;

    public static int new_group_create_failed = 2131821120;

    public static int new_group_creating = 2131821121;

    public static int new_group_done = 2131821122;

    public static int new_group_done_helper = 2131821123;

    public static int new_group_done_title = 2131821124;

    public static int new_group_draw_it = 2131821125;

    public static int new_group_error_offline = 2131821126;

    public static int new_group_error_try_again = 2131821127;

    public static int new_group_helper = 2131821128;

    public static int new_group_invite_link = 2131821129;

    public static int new_group_link_failed = 2131821130;

    public static int new_group_link_qr = 2131821131;

    public static int new_group_loading_contacts = 2131821132;

    public static int new_group_making_link = 2131821133;

    public static int new_group_members_helper = 2131821134;

    public static int new_group_members_title = 2131821135;

    public static int new_group_no_contacts = 2131821136;

    public static int new_group_no_match = 2131821137;

    public static int new_group_partner = 2131821138;

    public static int new_group_picture_action = 2131821568;

    public static int new_group_picture_draw = 2131821569;

    public static int new_group_picture_failed = 2131821139;

    public static int new_group_picture_helper = 2131821140;

    public static int new_group_picture_skip = 2131821570;

    public static int new_group_picture_title = 2131821141;

    public static int new_group_picture_upload = 2131821571;

    public static int new_group_search = 2131821142;

    public static int new_group_step_current = 2131821143;

    public static int new_group_step_done = 2131821144;

    public static int new_group_step_members = 2131821145;

    public static int new_group_step_name = 2131821146;

    public static int new_group_step_not_yet = 2131821147;

    public static int new_group_step_picture = 2131821148;

    public static int new_group_title = 2131821149;

    public static int new_note_blank = 2131821150;

    public static int new_note_blank_helper = 2131821151;

    public static int new_note_choose_photo = 2131821152;

    public static int new_note_choose_photo_helper = 2131821153;

    public static int new_note_close = 2131821154;

    public static int new_note_failure_create = 2131821155;

    public static int new_note_failure_photo = 2131821156;

    public static int new_note_failure_queue = 2131821157;

    public static int new_note_opening_photo = 2131821158;

    public static int new_note_take_photo = 2131821159;

    public static int new_note_take_photo_helper = 2131821160;

    public static int new_note_title = 2131821161;

    public static int nibi_draw_own = 2131821572;

    public static int nibi_photo_library = 2131821573;

    public static int note_action_choose = 2131821163;

    public static int note_action_choose_to_delete = 2131821164;

    public static int note_action_open = 2131821165;

    public static int note_description = 2131821166;

    public static int note_description_by = 2131821167;

    public static int note_description_failed = 2131821168;

    public static int note_description_in_progress = 2131821169;

    public static int note_description_new = 2131821170;

    public static int note_description_posting = 2131821171;

    public static int note_no_history = 2131821172;

    public static int note_view_history = 2131821173;

    public static int notif_channel_doodles = 2131821174;

    public static int notif_channel_doodles_description = 2131821175;

    public static int notif_channel_groups = 2131821176;

    public static int notif_channel_groups_description = 2131821177;

    public static int notif_channel_invitations = 2131821178;

    public static int notif_channel_invitations_description = 2131821179;

    public static int notif_channel_live = 2131821180;

    public static int notif_channel_live_description = 2131821181;

    public static int notif_channel_partners = 2131821182;

    public static int notif_channel_partners_description = 2131821183;

    public static int notif_group_changed = 2131821184;

    public static int notif_group_joined = 2131821185;

    public static int notif_group_left = 2131821186;

    public static int notif_group_owner = 2131821187;

    public static int notif_group_removed = 2131821188;

    public static int notif_group_renamed = 2131821189;

    public static int notif_group_revoked = 2131821190;

    public static int notif_group_role = 2131821191;

    public static int notif_group_the_group = 2131821192;

    public static int notif_group_title = 2131821193;

    public static int notif_invite_friend = 2131821194;

    public static int notif_invite_partner = 2131821195;

    public static int notif_live_invite_body = 2131821196;

    public static int notif_live_invite_title = 2131821197;

    public static int notif_note_deleted = 2131821198;

    public static int notif_note_modified = 2131821199;

    public static int notif_note_new = 2131821200;

    public static int notif_partner_accepted = 2131821201;

    public static int notif_partner_proposed = 2131821202;

    public static int onboarding_continue_google = 2131821203;

    public static int onboarding_create_account = 2131821204;

    public static int onboarding_create_an_account = 2131821205;

    public static int onboarding_display_name = 2131821206;

    public static int onboarding_email = 2131821207;

    public static int onboarding_error_email = 2131821208;

    public static int onboarding_error_name = 2131821209;

    public static int onboarding_have_account = 2131821210;

    public static int onboarding_new_to_nibi = 2131821211;

    public static int onboarding_or = 2131821212;

    public static int onboarding_password = 2131821213;

    public static int onboarding_password_helper = 2131821214;

    public static int onboarding_please_wait = 2131821215;

    public static int onboarding_sign_in = 2131821216;

    public static int onboarding_subtitle_login = 2131821217;

    public static int onboarding_subtitle_reauthenticate = 2131821218;

    public static int onboarding_subtitle_signup = 2131821219;

    public static int onboarding_title_login = 2131821220;

    public static int onboarding_title_signup = 2131821221;

    public static int paper_blue = 2131821222;

    public static int paper_custom = 2131821223;

    public static int paper_custom_colour = 2131821224;

    public static int paper_dark = 2131821225;

    public static int paper_green = 2131821226;

    public static int paper_pink = 2131821227;

    public static int paper_white = 2131821228;

    public static int paper_yellow = 2131821229;

    public static int pending_not_sent = 2131821230;

    public static int pending_refused = 2131821231;

    public static int pending_unreadable = 2131821232;

    public static int picture_cancel = 2131821233;

    public static int picture_clear = 2131821234;

    public static int picture_ink = 2131821235;

    public static int picture_medium = 2131821236;

    public static int picture_paper = 2131821237;

    public static int picture_thick = 2131821238;

    public static int picture_thin = 2131821239;

    public static int picture_title = 2131821240;

    public static int picture_use = 2131821241;

    public static int preview_accept_proposal = 2131821242;

    public static int preview_add_friend = 2131821243;

    public static int preview_add_person = 2131821244;

    public static int preview_adding = 2131821245;

    public static int preview_already_connected = 2131821246;

    public static int preview_already_partnered = 2131821247;

    public static int preview_become_partners = 2131821248;

    public static int preview_checking = 2131821249;

    public static int preview_connected = 2131821250;

    public static int preview_friend_body = 2131821251;

    public static int preview_not_partners = 2131821252;

    public static int preview_not_partners_reason = 2131821253;

    public static int preview_now_your_friend = 2131821254;

    public static int preview_now_your_partner = 2131821255;

    public static int preview_only_friends_body = 2131821256;

    public static int preview_open_failed = 2131821257;

    public static int preview_own_invitation = 2131821258;

    public static int preview_own_invitation_body = 2131821259;

    public static int preview_partner_body = 2131821260;

    public static int preview_problem_expired = 2131821261;

    public static int preview_problem_gone = 2131821262;

    public static int preview_problem_offline = 2131821263;

    public static int preview_problem_unknown = 2131821264;

    public static int preview_upgrade_note = 2131821265;

    public static int remove_notes_body = 2131821269;

    public static int remove_notes_confirm = 2131821270;

    public static int scanner_allow_camera = 2131821271;

    public static int scanner_hint = 2131821272;

    public static int scanner_not_invitation = 2131821273;

    public static int scanner_open_settings = 2131821274;

    public static int scanner_permission = 2131821275;

    public static int scanner_torch_off = 2131821276;

    public static int scanner_torch_on = 2131821277;

    public static int scanner_unavailable = 2131821278;

    public static int scanner_viewfinder = 2131821279;

    public static int settings_active_invitations = 2131821282;

    public static int settings_add_picture = 2131821283;

    public static int settings_android_phone = 2131821284;

    public static int settings_app_info = 2131821285;

    public static int settings_change_picture = 2131821286;

    public static int settings_choose_new_picture = 2131821287;

    public static int settings_devices = 2131821288;

    public static int settings_devices_failed = 2131821289;

    public static int settings_devices_supporting = 2131821290;

    public static int settings_display_name = 2131821291;

    public static int settings_edit_name = 2131821292;

    public static int settings_error_offline = 2131821293;

    public static int settings_error_storage = 2131821294;

    public static int settings_error_unknown = 2131821295;

    public static int settings_language = 2131821296;

    public static int settings_language_english = 2131821297;

    public static int settings_language_english_alternative = 2131821298;

    public static int settings_language_label = 2131821299;

    public static int settings_language_system = 2131821300;

    public static int settings_profile = 2131821301;

    public static int settings_profile_failed = 2131821302;

    public static int settings_profile_picture = 2131821303;

    public static int settings_remove_picture = 2131821304;

    public static int settings_sign_out = 2131821305;

    public static int settings_sign_out_body = 2131821306;

    public static int settings_sign_out_title = 2131821307;

    public static int settings_sign_out_unsent_body = 2131821308;

    public static int settings_this_phone = 2131821309;

    public static int settings_title = 2131821310;

    public static int spen_channel = 2131821312;

    public static int spen_channel_description = 2131821313;

    public static int spen_draw_for = 2131821314;

    public static int spen_draw_with_nibi = 2131821315;

    public static int spen_tap_to_start = 2131821316;

    public static int spen_tile_blank = 2131821317;

    public static int spen_tile_camera = 2131821318;

    public static int spen_tile_gallery = 2131821319;

    public static int sticker_remove = 2131821324;

    public static int sticker_turn_resize = 2131821325;

    public static int stylus_air_command_hint = 2131821326;

    public static int stylus_button_shortcuts = 2131821327;

    public static int stylus_eject_label = 2131821328;

    public static int stylus_eject_needs_overlay = 2131821329;

    public static int stylus_eject_none = 2131821330;

    public static int stylus_eject_notify = 2131821331;

    public static int stylus_eject_open = 2131821332;

    public static int stylus_header = 2131821333;

    public static int stylus_hover_preview = 2131821334;

    public static int stylus_new_note_for = 2131821335;

    public static int stylus_no_chat = 2131821336;

    public static int stylus_only_unlocked = 2131821337;

    public static int tool_airbrush = 2131821341;

    public static int tool_brush = 2131821342;

    public static int tool_calligraphy = 2131821343;

    public static int tool_eraser = 2131821344;

    public static int tool_fill = 2131821345;

    public static int tool_highlighter = 2131821346;

    public static int tool_image = 2131821347;

    public static int tool_marker = 2131821348;

    public static int tool_pen = 2131821349;

    public static int tool_pencil = 2131821350;

    public static int tool_write = 2131821351;

    public static int update_body = 2131821354;

    public static int update_confirm = 2131821355;

    public static int update_later = 2131821356;

    public static int update_title = 2131821357;

    public static int verify_body = 2131821358;

    public static int verify_done = 2131821359;

    public static int verify_not_yet = 2131821360;

    public static int verify_other_email = 2131821361;

    public static int verify_resend = 2131821362;

    public static int verify_resent = 2131821363;

    public static int verify_title = 2131821364;

    public static int widget_config_cached = 2131821365;

    public static int widget_config_checking = 2131821366;

    public static int widget_config_empty_body = 2131821367;

    public static int widget_config_empty_title = 2131821368;

    public static int widget_config_load_failed = 2131821369;

    public static int widget_config_save_failed = 2131821370;

    public static int widget_config_setting_up = 2131821371;

    public static int widget_config_subtitle = 2131821372;

    public static int widget_config_title = 2131821373;

    public static int widget_config_use = 2131821374;

    public static int widget_configure = 2131821375;

    public static int widget_description = 2131821376;

    public static int widget_entry_drawing = 2131821377;

    public static int widget_entry_edit = 2131821378;

    public static int widget_entry_gone = 2131821379;

    public static int widget_entry_new = 2131821380;

    public static int widget_entry_note_gone = 2131821381;

    public static int widget_gone = 2131821382;

    public static int widget_kind_friend = 2131821383;

    public static int widget_kind_group = 2131821384;

    public static int widget_kind_partner = 2131821385;

    public static int widget_latest_drawing = 2131821386;

    public static int widget_no_notes = 2131821387;

    public static int widget_offline = 2131821388;

    public static int widget_setting_up = 2131821389;

    public static int widget_unavailable = 2131821390;
  }
}
