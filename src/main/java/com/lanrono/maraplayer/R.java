package com.lanrono.maraplayer;

public final class R {
    private R(){}

    public static final class array {
        public static int aspect_names = 0x7f010000, aspect_short = 0x7f010001, aspect_values = 0x7f010002;
        public static int buffer_names = 0x7f010003, buffer_values = 0x7f010004, engine_names = 0x7f010005, engine_values = 0x7f010006;
        public static int epg_source_names = 0x7f010007, epg_source_values = 0x7f010008, format_names = 0x7f010009, format_values = 0x7f01000a;
        public static int lang_names = 0x7f01000b, lang_values = 0x7f01000c, offset_names = 0x7f01000d, offset_values = 0x7f01000e;
        public static int rec_storage_names = 0x7f01000f, rec_storage_values = 0x7f010010, sleep_names = 0x7f010011, sort_names = 0x7f010012;
        public static int ua_names = 0x7f010013, ua_values = 0x7f010014;
        private array(){}
    }
    public static final class color {
        public static int bg = 0x7f030005, panel = 0x7f03000b, panel2 = 0x7f03000c;
        public static int accent = 0x7f030000, accent_dim = 0x7f030001;
        public static int text = 0x7f030012, text2 = 0x7f030013, ok = 0x7f030008, bad = 0x7f030004;
        public static int overlay = 0x7f030009;
        public static int overlay_light = 0x7f03000a;

        public static int settings_accent = 0x7f03000d, settings_bg = 0x7f03000e;
        public static int settings_card = 0x7f03000f, settings_text = 0x7f030010, settings_text2 = 0x7f030011;
        private color(){}
    }
    public static final class drawable {
        public static int tile_bg=0x7f050028,btn_bg=0x7f050003,input_bg=0x7f05000c,row_bg=0x7f050024,list_selector=0x7f05000d,panel_bg=0x7f05001f;
        public static int badge_bg = 0x7f050000;
        public static int chip_bg = 0x7f050004;
        public static int epg_block_bg = 0x7f050005;
        public static int overlay_bg = 0x7f05001e;
        // لوگو
        public static int ic_launcher=0x7f050008,logo_mark=0x7f05000e,logo_word=0x7f050011,logo_plate=0x7f05000f,logo_text=0x7f050010;
        public static int ic_lock = 0x7f050009, ic_star = 0x7f05000b, ic_archive = 0x7f050007;
        public static int splash_art = 0x7f050025, splash_bg = 0x7f050026, splash_scrim = 0x7f050027, banner = 0x7f050001, ic_notif = 0x7f05000a;
        public static int bg_art = 0x7f050002, hero_banner = 0x7f050006;
        public static int ph_channel = 0x7f050020, ph_poster = 0x7f050021, ph_team = 0x7f050022, progress_bar = 0x7f050023;
        private drawable(){}
    }
    public static final class style { public static int AppTheme=0x7f0a0000, Tile=0x7f0a000c, TvButton=0x7f0a000d, Header=0x7f0a0003, TvList=0x7f0a000e,
            EpgDay=0x7f0a0002, EpgBlock=0x7f0a0001, ReminderTheme=0x7f0a0005, SettingsTheme=0x7f0a0006, PlayerTheme=0x7f0a0004; private style(){} }
    public static final class layout { public static int activity_profiles=0x7f080007,activity_home=0x7f080002,activity_live=0x7f080004,activity_list=0x7f080003,
            activity_detail=0x7f080000,activity_player=0x7f080005,activity_profile_edit=0x7f080006,item_poster=0x7f080010,row_channel=0x7f080018,activity_splash=0x7f080008,activity_epg_grid=0x7f080001,item_epg_grid=0x7f08000f,
            row_category=0x7f080017,row_simple=0x7f08001c,activity_vod=0x7f08000a,activity_sports=0x7f080009,row_day=0x7f080019,row_match=0x7f08001a,chip_league=0x7f08000b,
            chip_team=0x7f08000c,row_new=0x7f08001b,dialog_match_title=0x7f08000e; private layout(){} }
    public static final class xml { public static int settings=0x7f0c0000; private xml(){} }
    public static final class string {
        public static int account_status_x=0x7f090000,all=0x7f090001,all_channels=0x7f090002,app_name=0x7f090003,backup_done_x=0x7f090004,backup_failed_x=0x7f090005,
            backup_none=0x7f090006,backup_restore_confirm_x=0x7f090007,backup_restored_x=0x7f090008,cache_cleared=0x7f090009,cancel=0x7f09000a,cast=0x7f09000b;
        public static int categories_failed=0x7f09000c,category_empty=0x7f09000d,category_locked=0x7f09000e,category_locked_msg=0x7f09000f,channels_failed=0x7f090010,
            close=0x7f090011,connect=0x7f090012,connect_profile_first=0x7f090013,connecting_x=0x7f090014,connection_failed=0x7f090015,connections=0x7f090016;
        public static int continue_watching=0x7f090017,continue_x=0x7f090018,current_pin=0x7f090019,days_x=0x7f09001a,delete=0x7f09001b,details_failed=0x7f09001c,
            director=0x7f09001d,edit=0x7f09001e,enter_pin=0x7f09001f,epg=0x7f090020,epg_and_catchup=0x7f090021,epg_downloading=0x7f090022,epg_failed_x=0x7f090023;
        public static int epg_grid=0x7f090024,epg_grid_hint=0x7f090025,epg_grid_title=0x7f090026,epg_loading=0x7f090027,epg_saved_count_x=0x7f090028,epg_saved_x=0x7f090029,
            epg_update_running=0x7f09002a,episode_x=0x7f09002b,episodes_count_x=0x7f09002c;
        public static int err_404=0x7f09002d,err_connect=0x7f09002e,err_denied_x=0x7f09002f,err_http_x=0x7f090030,err_ssl=0x7f090031,err_timeout=0x7f090032,err_unknown_host=0x7f090033;
        public static int expires=0x7f09003d,fav_add=0x7f09003e,fav_added=0x7f09003f,fav_remove=0x7f090040,fav_removed=0x7f090041,fav_toggle=0x7f090042,favorites=0x7f090043;
        public static int kids_no_content=0x7f090044,kids_off=0x7f090045,kids_on=0x7f090046,lang_system=0x7f090047,last_used=0x7f090048,list_failed=0x7f090049,
            lock_category=0x7f09004a,locked_category_pin=0x7f09004b,locks_reset=0x7f09004c;
        public static int m_continue_sub=0x7f09004d,m_fav_sub=0x7f09004e,m_live_badge=0x7f09004f,m_live_cta=0x7f090050,m_live_sub=0x7f090051,m_movies_sub=0x7f090052,
            m_profiles_sub=0x7f090053,m_rec_sub=0x7f090054,m_refresh_sub=0x7f090055,m_search_sub=0x7f090056,m_series_sub=0x7f090057,m_settings_sub=0x7f090058;
        public static int match_note_live=0x7f090059,match_note_time=0x7f09005a,match_note_x=0x7f09005b,match_reminder_channel=0x7f09005c,match_reminder_channel_desc=0x7f09005d,
            match_reminder_now=0x7f09005e,match_reminder_open=0x7f09005f,match_reminder_soon=0x7f090060,match_reminder_title=0x7f090061,match_reminder_watch=0x7f090062;
        public static int menu_sort_x=0x7f090063,new_added=0x7f090064,new_empty=0x7f090065,new_hint=0x7f090066,new_pin=0x7f090067,new_pin_again=0x7f090068,
            new_tab_all=0x7f090069,next_x=0x7f09006a,no=0x7f09006b,no_archive=0x7f09006c,no_channels_in_cat=0x7f09006d,no_epg=0x7f09006e,no_episodes=0x7f09006f;
        public static int no_fav_channels=0x7f090070,no_fav_posters=0x7f090071,no_trailer_app=0x7f090072,no_xmltv_url=0x7f090073,now=0x7f090074,ok=0x7f090075,
            open=0x7f090076,parental_pin=0x7f090077,pick_channel_count=0x7f090078,pick_channel_none=0x7f090079,pick_channel_search=0x7f09007a,pick_channel_title=0x7f09007b;
        public static int pin_changed=0x7f09007c,pin_min4=0x7f09007d,pin_mismatch=0x7f09007e,play=0x7f09007f,play_from_start=0x7f090080,play_x=0x7f090081;
        public static int pref_about=0x7f090082,pref_adult=0x7f090083,pref_adult_sum=0x7f090084,pref_aspect=0x7f090085,pref_auto_login=0x7f090086,pref_auto_login_sum=0x7f090087,
            pref_auto_next=0x7f090088,pref_auto_next_sum=0x7f090089,pref_backup_last_x=0x7f09008a,pref_backup_now=0x7f09008b,pref_backup_now_sum=0x7f09008c;
        public static int pref_backup_restore=0x7f09008d,pref_backup_restore_sum=0x7f09008e,pref_backup_web=0x7f09008f,pref_backup_web_hint=0x7f090090,pref_backup_web_sum=0x7f090091,
            pref_buffer=0x7f090092,pref_cat_backup=0x7f090093,pref_cat_connection=0x7f090094,pref_cat_epg=0x7f090095,pref_cat_general=0x7f090096,pref_cat_other=0x7f090097;
        public static int pref_cat_parental=0x7f090098,pref_cat_player=0x7f090099,pref_cat_rec_web=0x7f09009a,pref_cat_update=0x7f09009b,pref_cat_web=0x7f09009c,
            pref_clear_cache=0x7f09009d,pref_clear_cache_sum=0x7f09009e,pref_clear_locks=0x7f09009f,pref_clear_locks_sum=0x7f0900a0,pref_engine=0x7f0900a1;
        public static int pref_epg_offset=0x7f0900a2,pref_epg_source=0x7f0900a3,pref_kids=0x7f0900a4,pref_kids_sum=0x7f0900a5,pref_language=0x7f0900a6,pref_live_format=0x7f0900a7,
            pref_parental=0x7f0900a8,pref_parental_sum=0x7f0900a9,pref_pin_change=0x7f0900aa,pref_pin_change_sum=0x7f0900ab,pref_pip=0x7f0900ac,pref_pip_sum=0x7f0900ad;
        public static int pref_preview=0x7f0900ae,pref_preview_sum=0x7f0900af,pref_rec_storage=0x7f0900b0,pref_trust_all=0x7f0900b1,pref_trust_all_sum=0x7f0900b2,
            pref_update_check=0x7f0900b3,pref_update_check_sum=0x7f0900b4,pref_user_agent=0x7f0900b5,pref_user_agent_sum=0x7f0900b6,pref_web_open_x=0x7f0900b7;
        public static int pref_web_panel=0x7f0900b8,pref_web_panel_sum=0x7f0900b9,pref_xmltv_auto=0x7f0900ba,pref_xmltv_auto_sum=0x7f0900bb,pref_xmltv_now=0x7f0900bc,pref_xmltv_now_sum=0x7f0900bd;
        public static int preview_disable=0x7f0900be,preview_disabled=0x7f0900bf,preview_enable=0x7f0900c0,preview_enabled=0x7f0900c1,preview_hint=0x7f0900c2,preview_off_hint=0x7f0900c3;
        public static int profile_delete_msg=0x7f0900c4,profile_delete_q=0x7f0900c5,profiles=0x7f0900c6,recently_watched=0x7f0900c7,record=0x7f0900c8,recordings=0x7f0900c9,
            refresh=0x7f0900ca,refresh_failed_x=0x7f0900cb,refreshing=0x7f0900cc,resume_x=0x7f0900cd,schedule_rec=0x7f0900ce,se_short=0x7f0900cf;
        public static int search=0x7f0900d0,search_dots=0x7f0900d1,season_x=0x7f0900d2,seasons_count_x=0x7f0900d3,series_failed_x=0x7f0900d4,settings=0x7f0900d5,
            sort=0x7f0900d6,splash_tagline=0x7f0900d7;
        public static int sports_all_leagues=0x7f0900d8,sports_auto_remind=0x7f0900d9,sports_auto_remind_off=0x7f0900da,sports_auto_remind_on=0x7f0900db,sports_count_x=0x7f0900dc,
            sports_day_count=0x7f0900dd,sports_empty=0x7f0900de,sports_failed_x=0x7f0900df,sports_follow_hint=0x7f0900e0,sports_follow_x=0x7f0900e1,sports_followed_x=0x7f0900e2;
        public static int sports_guide=0x7f0900e3,sports_hint=0x7f0900e4,sports_link_channel=0x7f0900e5,sports_link_choose_bc=0x7f0900e6,sports_link_done_x=0x7f0900e7,
            sports_link_remove_x=0x7f0900e8,sports_link_removed=0x7f0900e9,sports_live=0x7f0900ea,sports_mine_empty=0x7f0900eb,sports_mine_hint_auto=0x7f0900ec,sports_no_match=0x7f0900ed;
        public static int sports_off=0x7f0900ee,sports_on=0x7f0900ef,sports_remind_10=0x7f0900f0,sports_remind_cancel=0x7f0900f1,sports_remind_off=0x7f0900f2,sports_remind_on_10=0x7f0900f3,
            sports_remind_on_start=0x7f0900f4,sports_remind_start=0x7f0900f5,sports_tab_all=0x7f0900f6,sports_tab_mine=0x7f0900f7,sports_teams_empty=0x7f0900f8,sports_teams_hint=0x7f0900f9;
        public static int sports_timer_cancel=0x7f0900fa,sports_timer_off=0x7f0900fb,sports_timer_set_x=0x7f0900fc,sports_timer_started_x=0x7f0900fd,sports_timer_x=0x7f0900fe,
            sports_today=0x7f0900ff,sports_tomorrow=0x7f090100,sports_tv_broadcasters=0x7f090101,sports_tv_iptv=0x7f090102,sports_tv_not_iptv=0x7f090103,sports_tv_open_x=0x7f090104;
        public static int sports_tv_searching=0x7f090105,sports_tv_unknown=0x7f090106,sports_tv_x=0x7f090107,sports_unfollow_x=0x7f090108,sports_unfollowed_x=0x7f090109;
        public static int status=0x7f09010a,stream_failed=0x7f09010c,switching_to_x=0x7f09010d,tile_live=0x7f09010e,tile_movies=0x7f09010f,tile_series=0x7f090110,trial=0x7f090111,
            type_channel=0x7f090112,type_movie=0x7f090113,type_series=0x7f090114,unlimited=0x7f090115,unlock_category=0x7f090116;
        public static int update_checking=0x7f090117,update_current_x=0x7f090118,update_download=0x7f090119,update_downloading_x=0x7f09011a,update_failed_x=0x7f09011b,
            update_latest_x=0x7f09011c,update_new_title=0x7f09011d,update_no_apk=0x7f09011e,update_no_release=0x7f09011f,update_none=0x7f090120,update_notes_empty=0x7f090121;
        public static int update_size_x=0x7f090122,update_start_failed_x=0x7f090123,updated_at_x=0x7f090124,version_x=0x7f090125,watch_fullscreen=0x7f090126,watched=0x7f090127,
            web_account_added=0x7f090128,web_panel_hint=0x7f090129,web_panel_x=0x7f09012a,wrong_pin=0x7f09012b,yes=0x7f09012c;
        private string(){}
    }
    public static final class id {
        public static int root=0x7f0600a2,logo=0x7f06007b,account=0x7f060021,list=0x7f060078,grid=0x7f060062,meta=0x7f06007d,status=0x7f0600ae,
            name=0x7f06007f,profile=0x7f06009a,btnAdd=0x7f06002f,
            title=0x7f0600d7,cats=0x7f06003c,chList=0x7f06003d,osd=0x7f06008a,url=0x7f0600da,user=0x7f0600dc,pass=0x7f060092,epgUrl=0x7f06005d,
            poster=0x7f060095,plot=0x7f060094,
            thumb=0x7f0600d5,num=0x7f060088,badge=0x7f06002c,ctlTitle=0x7f06004f,ctlSub=0x7f06004e,ctlPos=0x7f06004b,ctlDur=0x7f06004a,ctlState=0x7f06004d,ctlProgress=0x7f06004c,
            d0=0x7f060050,d1=0x7f060051,d2=0x7f060052,d3=0x7f060053,d4=0x7f060054,d5=0x7f060055,d6=0x7f060056,nowTitle=0x7f060087,nowDesc=0x7f060085,nowProgress=0x7f060086,
            p0=0x7f06008b,p1=0x7f06008c,p2=0x7f06008d,p3=0x7f06008e,p4=0x7f06008f,
            p5=0x7f060090,p6=0x7f060091,dlgTitle=0x7f06005b,numEntry=0x7f060089,dlgSub=0x7f06005a,detail=0x7f060058,progress=0x7f06009b,
            buttons=0x7f06003a,hint=0x7f060063,surface=0x7f0600b1,buffering=0x7f060039,loading=0x7f060079,sub=0x7f0600af,fav=0x7f06005f,archive=0x7f060027,subs=0x7f0600b0,
            chName=0x7f06003e,resumeBadge=0x7f06009e,chipLogo=0x7f060042,chipName=0x7f060043,chipSub=0x7f060044;
        public static int homeName = 0x7f060065, catTitle = 0x7f06003b, clock = 0x7f060046, infoBar = 0x7f06006a, infoNow = 0x7f06006f,
            infoNext = 0x7f06006e, infoClock = 0x7f06006b, infoLogo = 0x7f06006c, infoName = 0x7f06006d, infoProgress = 0x7f060070, chPanel = 0x7f06003f,
            chPanelTitle = 0x7f060040, preview = 0x7f060096, previewBox = 0x7f060097, previewLoading = 0x7f060099, previewHint = 0x7f060098,
            videoBox = 0x7f0600de, refreshInfo = 0x7f06009d, webInfo = 0x7f0600e0, dayTitle = 0x7f060057, homeLogo = 0x7f060064,
            msg = 0x7f06007e, btnVoice = 0x7f060038, btnPlay = 0x7f060032, btnTrailer = 0x7f060037,
            btnFav = 0x7f060031, btnRestart = 0x7f060033, btnSave = 0x7f060034, btnCancel = 0x7f060030, btnSettings = 0x7f060035, btnTest = 0x7f060036,
            leagueScroll = 0x7f060075, leagueRow = 0x7f060074, teamScroll = 0x7f0600d2, teamRow = 0x7f0600d1,
            leagueLogo = 0x7f060073, matchNote = 0x7f06007c, sortInfo = 0x7f0600a8, tabs = 0x7f0600c3, tabAuto = 0x7f0600c2,
            tab0 = 0x7f0600be, tab1 = 0x7f0600bf, tab2 = 0x7f0600c0, tab3 = 0x7f0600c1, score = 0x7f0600a3,
            hour = 0x7f060066, awayLogo = 0x7f060029, awayName = 0x7f06002a;
        public static int seriesBox = 0x7f0600a7, credBox = 0x7f060049,
            league = 0x7f060072, time = 0x7f0600d6;
        public static int channels = 0x7f060041, count = 0x7f060048, nextList = 0x7f060080,
            typeXtream = 0x7f0600d9, typeM3u = 0x7f0600d8,
            seasons = 0x7f0600a6, episodes = 0x7f06005e,
            lock = 0x7f06007a, urlLabel = 0x7f0600db,
            broadcast = 0x7f06002e, searchRow = 0x7f0600a5, search = 0x7f0600a4;
        public static int version = 0x7f0600dd, backdrop = 0x7f06002b, controls = 0x7f060047, empty = 0x7f06005c,
            followHint = 0x7f060060, icon = 0x7f060067, rating = 0x7f06009c, right = 0x7f06009f;
        public static int people = 0x7f060093,
            splashCenter = 0x7f0600a9, splashMark = 0x7f0600aa, splashRoot = 0x7f0600ab, splashVersion = 0x7f0600ac, splashWord = 0x7f0600ad;
        public static int tContinue = 0x7f0600b2, tFav = 0x7f0600b3, tLive = 0x7f0600b4, tMovies = 0x7f0600b5, tNew = 0x7f0600b6, tProfiles = 0x7f0600b7,
            tRec = 0x7f0600b8, tRefresh = 0x7f0600b9, tSearch = 0x7f0600ba, tSeries = 0x7f0600bb, tSettings = 0x7f0600bc, tSports = 0x7f0600bd;
        private id(){}
    }
}
