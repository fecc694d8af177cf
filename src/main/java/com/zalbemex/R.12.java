package com.zalbemex;

public final class R {
    public static final class string {

        public static int service_aprs_monitor_on = 2131693593;

        public static int service_aprs_out_of_band = 2131693594;

        public static int service_autostart_off = 2131693595;

        public static int service_autostart_off_text = 2131693596;

        public static int service_autostart_title = 2131693597;

        public static int service_bridge_lost = 2131693598;

        public static int service_bridge_no_answer_handback = 2131693599;

        public static int service_bridge_no_usb = 2131693600;

        public static int service_caller_id = 2131693601;

        public static int service_caption_cloud_failed = 2131693602;

        public static int service_caption_speaker = 2131693603;

        public static int service_caption_transcribing = 2131693604;

        public static int service_car_connected_controls = 2131693605;

        public static int service_car_connected_media = 2131693606;

        public static int service_car_disconnected = 2131693607;

        public static int service_car_dropped_tx = 2131693608;

        public static int service_car_hung_up = 2131693609;

        public static int service_car_next_command = 2131693610;

        public static int service_car_no_mic = 2131693611;

        public static int service_car_not_loaded = 2131693612;

        public static int service_car_sound_taken = 2131693613;

        public static int service_car_unknown_sources = 2131693614;

        public static int service_channel_alerts = 2131693615;

        public static int service_channel_app_update = 2131693616;

        public static int service_channel_busy = 2131693617;

        public static int service_channel_firmware = 2131693618;

        public static int service_channel_nets = 2131693619;

        public static int service_channel_outside = 2131693620;

        public static int service_channel_outside_still = 2131693621;

        public static int service_channel_packet = 2131693622;

        public static int service_channel_radio = 2131693623;

        public static int service_channel_refused = 2131693624;

        public static int service_channel_refused_call = 2131693625;

        public static int service_channel_refused_call_still = 2131693626;

        public static int service_channel_refused_still = 2131693627;

        public static int service_channel_untunable = 2131693628;

        public static int service_channels_none_deleted = 2131693629;

        public static int service_channels_none_selected = 2131693630;

        public static int service_charge_blocked_history = 2131693631;

        public static int service_charge_blocked_text = 2131693632;

        public static int service_charge_blocked_title = 2131693633;

        public static int service_charge_low_history = 2131693634;

        public static int service_charge_low_text = 2131693635;

        public static int service_charge_low_title = 2131693636;

        public static int service_cov_car_on = 2131693637;

        public static int service_dmr_all_call = 2131693638;

        public static int service_dmr_private = 2131693639;

        public static int service_dmr_private_call = 2131693640;

        public static int service_dmr_private_call_to = 2131693641;

        public static int service_dmr_private_to = 2131693642;

        public static int service_dmr_voice_rx = 2131693643;

        public static int service_dmr_who = 2131693644;

        public static int service_form_from = 2131693645;

        public static int service_form_from_subject = 2131693646;

        public static int service_form_need_address = 2131693647;

        public static int service_form_need_callsign = 2131693648;

        public static int service_form_need_contact = 2131693649;

        public static int service_form_needs_dmr = 2131693650;

        public static int service_form_notify_title = 2131693651;

        public static int service_form_number = 2131693652;

        public static int service_form_open = 2131693653;

        public static int service_fox_needs_fm = 2131693654;

        public static int service_fox_off = 2131693655;

        public static int service_fox_off_history = 2131693656;

        public static int service_fox_on = 2131693657;

        public static int service_fox_on_history = 2131693658;

        public static int service_fox_stopped_channel = 2131693659;

        public static int service_freq_outside = 2131693660;

        public static int service_fw_busy = 2131693661;

        public static int service_fw_load_running = 2131693662;

        public static int service_fw_no_loader = 2131693663;

        public static int service_fw_update_text = 2131693664;

        public static int service_fw_update_title = 2131693665;

        public static int service_heat_cap = 2131693666;

        public static int service_heat_stop = 2131693667;

        public static int service_id_due_history = 2131693668;

        public static int service_id_due_toast = 2131693669;

        public static int service_import_declined = 2131693670;

        public static int service_import_failed = 2131693671;

        public static int service_iss_beacon_failed = 2131693672;

        public static int service_iss_beacon_not_tuned = 2131693673;

        public static int service_iss_beaconing = 2131693674;

        public static int service_iss_beaconing_at = 2131693675;

        public static int service_iss_below_horizon = 2131693676;

        public static int service_iss_link_out_of_band = 2131693677;

        public static int service_iss_need_callsign = 2131693678;

        public static int service_iss_no_orbit = 2131693679;

        public static int service_iss_no_pass = 2131693680;

        public static int service_iss_not_in_view = 2131693681;

        public static int service_iss_not_in_view_next = 2131693682;

        public static int service_iss_out_of_band = 2131693683;

        public static int service_iss_pass_when = 2131693684;

        public static int service_iss_resume_failed = 2131693685;

        public static int service_iss_resumed = 2131693686;

        public static int service_keyer_needs_fm = 2131693687;

        public static int service_keyer_nothing_recorded = 2131693688;

        public static int service_keyer_sent = 2131693689;

        public static int service_keyer_sent_id = 2131693690;

        public static int service_keyup_dmr = 2131693691;

        public static int service_keyup_needs_callsign = 2131693692;

        public static int service_keyup_needs_coverage = 2131693693;

        public static int service_keyup_needs_repeater = 2131693694;

        public static int service_keyword_heard = 2131693695;

        public static int service_keyword_notify_title = 2131693696;

        public static int service_keyword_notify_title_radio = 2131693697;

        public static int service_kv4p_audio_drops = 2131693698;

        public static int service_kv4p_audio_drops_bt = 2131693699;

        public static int service_kv4p_audio_drops_title = 2131693700;

        public static int service_kv4p_audio_ok = 2131693701;

        public static int service_kv4p_b_bt_rx_only = 2131693702;

        public static int service_kv4p_b_not_up = 2131693703;

        public static int service_kv4p_b_other_keyed = 2131693704;

        public static int service_kv4p_bt_lost = 2131693705;

        public static int service_kv4p_bt_lost_tx = 2131693706;

        public static int service_kv4p_bt_promoted = 2131693707;

        public static int service_kv4p_lost = 2131693708;

        public static int service_kv4p_lost_tx = 2131693709;

        public static int service_kv4p_newer_protocol = 2131693710;

        public static int service_kv4p_old_firmware = 2131693711;

        public static int service_kv4p_other_band = 2131693712;

        public static int service_kv4p_permission = 2131693713;

        public static int service_kv4p_promoted = 2131693714;

        public static int service_kv4p_radio_ended_tx = 2131693715;

        public static int service_kv4p_second_bt_lost = 2131693716;

        public static int service_kv4p_second_lost = 2131693717;

        public static int service_kv4p_second_up = 2131693718;

        public static int service_kv4p_side_audio_drops = 2131693719;

        public static int service_kv4p_side_audio_drops_bt = 2131693720;

        public static int service_kv4p_side_audio_ok = 2131693721;

        public static int service_kv4p_starter = 2131693722;

        public static int service_kv4p_starter_name = 2131693723;

        public static int service_kv4p_switch_busy = 2131693724;

        public static int service_kv4p_switch_locked = 2131693725;

        public static int service_link_dropped_failed = 2131693726;

        public static int service_link_dropped_ok = 2131693727;

        public static int service_link_lost_action = 2131693728;

        public static int service_link_lost_text = 2131693729;

        public static int service_link_lost_text_restart = 2131693730;

        public static int service_link_lost_title = 2131693731;

        public static int service_link_reconnecting = 2131693732;

        public static int service_link_refused_lost = 2131693733;

        public static int service_link_refused_reconnecting = 2131693734;

        public static int service_m17_busy = 2131693735;

        public static int service_m17_heard_line = 2131693736;

        public static int service_m17_idle_line = 2131693737;

        public static int service_m17_idle_line_rx = 2131693738;

        public static int service_m17_needs_analog = 2131693739;

        public static int service_m17_needs_analog_history = 2131693740;

        public static int service_m17_needs_fm = 2131693741;

        public static int service_m17_needs_fw = 2131693742;

        public static int service_m17_needs_fw_history = 2131693743;

        public static int service_m17_receive_only = 2131693744;

        public static int service_m17_reset_refused = 2131693745;

        public static int service_m17_sign_no_callsign = 2131693746;

        public static int service_m17_sign_no_key = 2131693747;

        public static int service_m17_text_failed = 2131693748;

        public static int service_m17_text_sent = 2131693749;

        public static int service_m17_unsigned_end = 2131693750;

        public static int service_m17cal_fit_waiting = 2131693751;

        public static int service_m17cal_fitted = 2131693752;

        public static int service_m17cal_not_kept_locked = 2131693753;

        public static int service_m17cal_not_kept_nolock = 2131693754;

        public static int service_m17cal_shipped = 2131693755;

        public static int service_m17cal_shipped_frames = 2131693756;

        public static int service_m17eq_fitted = 2131693757;

        public static int service_m17eq_not_kept_fewer = 2131693758;

        public static int service_m17eq_not_kept_nolink = 2131693759;

        public static int service_m17eq_not_kept_same = 2131693760;

        public static int service_m17eq_unchanged = 2131693761;

        public static int service_m17eq_waiting = 2131693762;

        public static int service_media_paused = 2131693763;

        public static int service_media_playing = 2131693764;

        public static int service_module_debug_image = 2131693765;

        public static int service_module_debug_image_title = 2131693766;

        public static int service_module_guard_off = 2131693767;

        public static int service_module_guard_on = 2131693768;

        public static int service_module_no_commands = 2131693769;

        public static int service_module_restart_failed = 2131693770;

        public static int service_module_restart_ok = 2131693771;

        public static int service_module_restarted_startup = 2131693772;

        public static int service_module_restarting = 2131693773;

        public static int service_module_tag_changed = 2131693774;

        public static int service_module_tag_changed_title = 2131693775;

        public static int service_mon_digital_none = 2131693776;

        public static int service_mon_dmr_needs_fw = 2131693777;

        public static int service_mon_flag_refused = 2131693778;

        public static int service_mon_no_answer = 2131693779;

        public static int service_mon_refused = 2131693780;

        public static int service_morse_id = 2131693781;

        public static int service_needs_analog = 2131693782;

        public static int service_net_channel = 2131693783;

        public static int service_net_channel_number = 2131693784;

        public static int service_net_daily_on = 2131693785;

        public static int service_net_history = 2131693786;

        public static int service_net_in_h_min = 2131693787;

        public static int service_net_in_min = 2131693788;

        public static int service_net_live_text = 2131693789;

        public static int service_net_live_text_ncs = 2131693790;

        public static int service_net_live_title = 2131693791;

        public static int service_net_on_now = 2131693792;

        public static int service_net_reminder_text = 2131693793;

        public static int service_net_reminder_title = 2131693794;

        public static int service_net_repeater = 2131693795;

        public static int service_net_repeater_unnamed = 2131693796;

        public static int service_net_source_added_netlogger = 2131693797;

        public static int service_net_source_and_heard = 2131693798;

        public static int service_net_source_heard = 2131693799;

        public static int service_net_tomorrow = 2131693800;

        public static int service_net_weekly_on = 2131693801;

        public static int service_next_talk_double = 2131693802;

        public static int service_next_talk_hold = 2131693803;

        public static int service_no_channel_number = 2131693804;

        public static int service_no_fix_location = 2131693805;

        public static int service_no_fix_yet = 2131693806;

        public static int service_no_tunable_channel = 2131693807;

        public static int service_not_while_tx = 2131693808;

        public static int service_nothing_to_send = 2131693809;

        public static int service_notif_exit = 2131693810;

        public static int service_notif_idle = 2131693811;

        public static int service_notif_next = 2131693812;

        public static int service_notif_prev = 2131693813;

        public static int service_notif_scan = 2131693814;

        public static int service_notif_stop_scan = 2131693815;

        public static int service_notif_title = 2131693816;

        public static int service_packet_not_ready = 2131693817;

        public static int service_packet_not_running = 2131693818;

        public static int service_page_atom_needs_fw = 2131693819;

        public static int service_page_failed = 2131693820;

        public static int service_page_for_you = 2131693821;

        public static int service_page_incomplete = 2131693822;

        public static int service_page_line = 2131693823;

        public static int service_page_line_m17 = 2131693824;

        public static int service_page_need_ric = 2131693825;

        public static int service_page_needs_fw = 2131693826;

        public static int service_page_out_of_band = 2131693827;

        public static int service_page_over_limit = 2131693828;

        public static int service_page_too_long = 2131693829;

        public static int service_page_waveform_refused = 2131693830;

        public static int service_pages_atom_not_yet = 2131693831;

        public static int service_pages_need_analog = 2131693832;

        public static int service_pages_need_fw = 2131693833;

        public static int service_pages_no_fw_phone = 2131693834;

        public static int service_parrot_needs_fm = 2131693835;

        public static int service_parrot_needs_squelch = 2131693836;

        public static int service_parrot_off = 2131693837;

        public static int service_parrot_off_history = 2131693838;

        public static int service_parrot_on = 2131693839;

        public static int service_parrot_on_history = 2131693840;

        public static int service_parrot_stopped_channel = 2131693841;

        public static int service_radio_link = 2131693842;

        public static int service_radio_not_on = 2131693843;

        public static int service_radio_not_ready = 2131693844;

        public static int service_radio_not_ready_long = 2131693845;

        public static int service_receive_only_channel = 2131693846;

        public static int service_recorded = 2131693847;

        public static int service_remote_beacon_failed = 2131693848;

        public static int service_remote_morse_failed_history = 2131693849;

        public static int service_remote_parrot_history = 2131693850;

        public static int service_remote_reply_sent = 2131693851;

        public static int service_restart_notify_text = 2131693852;

        public static int service_restart_notify_title = 2131693853;

        public static int service_restart_open_app = 2131693854;

        public static int service_restart_reattached = 2131693855;

        public static int service_resume_after_boot = 2131693856;

        public static int service_resume_after_replug = 2131693857;

        public static int service_resume_after_restart = 2131693858;

        public static int service_resume_after_update = 2131693859;

        public static int service_resume_failed = 2131693860;

        public static int service_resume_mode_aprs = 2131693861;

        public static int service_resume_mode_pager = 2131693862;

        public static int service_resume_mode_pager_monitor = 2131693863;

        public static int service_resume_mode_sstv = 2131693864;

        public static int service_ric_number = 2131693865;

        public static int service_ric_unreadable = 2131693866;

        public static int service_roam_history = 2131693867;

        public static int service_roam_nearest = 2131693868;

        public static int service_roam_no_fix = 2131693869;

        public static int service_roam_no_location = 2131693870;

        public static int service_roam_not_dmr = 2131693871;

        public static int service_roam_switched = 2131693872;

        public static int service_roger_beep = 2131693873;

        public static int service_roger_morse_k = 2131693874;

        public static int service_roger_two_tone = 2131693875;

        public static int service_rx_line_dead = 2131693876;

        public static int service_rx_line_stuck = 2131693877;

        public static int service_rx_received = 2131693878;

        public static int service_sat_out_of_band = 2131693879;

        public static int service_sat_pass_over = 2131693880;

        public static int service_sat_pass_recorded = 2131693881;

        public static int service_sat_recording = 2131693882;

        public static int service_sat_repeat_failed_history = 2131693883;

        public static int service_sat_tracking = 2131693884;

        public static int service_scan_already = 2131693885;

        public static int service_scan_not_scanning = 2131693886;

        public static int service_scan_skip_how = 2131693887;

        public static int service_scan_skip_last = 2131693888;

        public static int service_scan_skip_priority = 2131693889;

        public static int service_scan_skipping = 2131693890;

        public static int service_scan_stopped = 2131693891;

        public static int service_scan_too_few = 2131693892;

        public static int service_scan_vfo_on = 2131693893;

        public static int service_scanning_zone = 2131693894;

        public static int service_sched_aprs = 2131693895;

        public static int service_sched_aprs_freq = 2131693896;

        public static int service_sched_beacon = 2131693897;

        public static int service_sched_channel_outside = 2131693898;

        public static int service_sched_day_sep = 2131693899;

        public static int service_sched_ended = 2131693900;

        public static int service_sched_ended_back = 2131693901;

        public static int service_sched_every_day = 2131693902;

        public static int service_sched_finder = 2131693903;

        public static int service_sched_fri = 2131693904;

        public static int service_sched_listen = 2131693905;

        public static int service_sched_mon = 2131693906;

        public static int service_sched_no_aprs = 2131693907;

        public static int service_sched_once = 2131693908;

        public static int service_sched_operation = 2131693909;

        public static int service_sched_r_calling = 2131693910;

        public static int service_sched_r_calling_on = 2131693911;

        public static int service_sched_r_channel = 2131693912;

        public static int service_sched_r_channel_rec = 2131693913;

        public static int service_sched_r_cms = 2131693914;

        public static int service_sched_r_listening = 2131693915;

        public static int service_sched_r_missing = 2131693916;

        public static int service_sched_r_monitoring = 2131693917;

        public static int service_sched_r_no_gateway = 2131693918;

        public static int service_sched_r_no_packet = 2131693919;

        public static int service_sched_r_on_channel = 2131693920;

        public static int service_sched_r_receiving = 2131693921;

        public static int service_sched_r_scanning = 2131693922;

        public static int service_sched_r_sent = 2131693923;

        public static int service_sched_r_this = 2131693924;

        public static int service_sched_r_this_rec = 2131693925;

        public static int service_sched_r_winlink_busy = 2131693926;

        public static int service_sched_result = 2131693927;

        public static int service_sched_result_for = 2131693928;

        public static int service_sched_sat = 2131693929;

        public static int service_sched_scan = 2131693930;

        public static int service_sched_skip_band = 2131693931;

        public static int service_sched_skipped_band = 2131693932;

        public static int service_sched_skipped_missing = 2131693933;

        public static int service_sched_skipped_sat = 2131693934;

        public static int service_sched_skipped_tx = 2131693935;

        public static int service_sched_sstv = 2131693936;

        public static int service_sched_started_for = 2131693937;

        public static int service_sched_sun = 2131693938;

        public static int service_sched_thu = 2131693939;

        public static int service_sched_tue = 2131693940;

        public static int service_sched_wed = 2131693941;

        public static int service_sched_weekdays = 2131693942;

        public static int service_sched_weekends = 2131693943;

        public static int service_sched_what = 2131693944;

        public static int service_sched_what_label = 2131693945;

        public static int service_sched_when = 2131693946;

        public static int service_sched_when_for = 2131693947;

        public static int service_sched_winlink = 2131693948;

        public static int service_sched_winlink_back = 2131693949;

        public static int service_sched_winlink_net = 2131693950;

        public static int service_sched_winlink_not_moved = 2131693951;

        public static int service_sched_winlink_radio = 2131693952;

        public static int service_scope_sat_busy = 2131693953;

        public static int service_scope_stopped_pass = 2131693954;

        public static int service_scope_stopped_sched = 2131693955;

        public static int service_sms_from = 2131693956;

        public static int service_sms_from_on = 2131693957;

        public static int service_sms_protocol_set = 2131693958;

        public static int service_sms_tx_off = 2131693959;

        public static int service_sms_unreadable = 2131693960;

        public static int service_sos_aprs_position_sent = 2131693961;

        public static int service_sos_aprs_status_sent = 2131693962;

        public static int service_sos_choose_recipient = 2131693963;

        public static int service_sos_history = 2131693964;

        public static int service_sos_no_packet = 2131693965;

        public static int service_sos_not_sent = 2131693966;

        public static int service_sos_radio_off = 2131693967;

        public static int service_sos_receive_only = 2131693968;

        public static int service_sos_text_sent = 2131693969;

        public static int service_sos_text_sent_no_fix = 2131693970;

        public static int service_sstv_off = 2131693971;

        public static int service_sstv_on_channel = 2131693972;

        public static int service_sstv_on_park = 2131693973;

        public static int service_sstv_out_of_band = 2131693974;

        public static int service_stock_app_not_restored = 2131693975;

        public static int service_stock_firmware_files = 2131693976;

        public static int service_stt_api_error = 2131693977;

        public static int service_stt_api_error_status = 2131693978;

        public static int service_stt_api_off = 2131693979;

        public static int service_stt_bad_key = 2131693980;

        public static int service_stt_bad_request = 2131693981;

        public static int service_stt_billing = 2131693982;

        public static int service_stt_error = 2131693983;

        public static int service_stt_network = 2131693984;

        public static int service_stt_no_key = 2131693985;

        public static int service_stt_quota = 2131693986;

        public static int service_symbol_engine_busy = 2131693987;

        public static int service_tg_back = 2131693988;

        public static int service_tg_named = 2131693989;

        public static int service_tg_needs_dmr = 2131693990;

        public static int service_tg_number = 2131693991;

        public static int service_tg_override = 2131693992;

        public static int service_tone_applied = 2131693993;

        public static int service_tone_ctcss = 2131693994;

        public static int service_tone_ctcss_invalid = 2131693995;

        public static int service_tone_dcs = 2131693996;

        public static int service_tone_dcs_invalid = 2131693997;

        public static int service_tone_heard = 2131693998;

        public static int service_tone_none = 2131693999;

        public static int service_tone_note_all = 2131694000;

        public static int service_tone_note_all_kind = 2131694001;

        public static int service_tone_note_history = 2131694002;

        public static int service_tone_note_some = 2131694003;

        public static int service_tone_note_some_kind = 2131694004;

        public static int service_tone_nothing = 2131694005;
    }
}
