package com.viewpagerindicator;

public final class R {
    public static final class anim {
        public static int fade_in_anim_list=0x7f040000;
        public static int flip_in_anim=0x7f040001;
        public static int flip_in_right=0x7f040002;
        public static int flip_out_anim=0x7f040003;
        public static int flip_out_right=0x7f040004;
        public static int pop_down_anim=0x7f040005;
        public static int pop_up_anim=0x7f040006;
        public static int send_dialog_anim=0x7f040007;
        public static int slide_in_from_bottom=0x7f040008;
        public static int slide_in_from_top=0x7f040009;
        public static int slide_in_left_anim=0x7f04000a;
        public static int slide_in_right_anim=0x7f04000b;
        public static int slide_out_left_anim=0x7f04000c;
        public static int slide_out_right_anim=0x7f04000d;
        public static int slide_out_to_bottom=0x7f04000e;
        public static int slide_out_to_top=0x7f04000f;
        public static int spinner_progress=0x7f040010;
        public static int spring_down_anim=0x7f040011;
        public static int spring_up_anim=0x7f040012;
        public static int world_spinner_progress=0x7f040013;
    }
    public static final class attr {
        public static int accountType=0x7f010029;
        public static int centered=0x7f01000d;
        public static int checked=0x7f010026;
        public static int clipPadding=0x7f010018;
        public static int fadeDelay=0x7f010024;
        public static int fadeLength=0x7f010025;
        public static int fades=0x7f010023;
        public static int fillColor=0x7f010011;
        public static int footerColor=0x7f010019;
        public static int footerIndicatorHeight=0x7f01001c;
        public static int footerIndicatorStyle=0x7f01001b;
        public static int footerIndicatorUnderlinePadding=0x7f01001d;
        public static int footerLineHeight=0x7f01001a;
        public static int footerPadding=0x7f01001e;
        public static int gapWidth=0x7f010017;
        public static int linePosition=0x7f01001f;
        public static int lineWidth=0x7f010016;
        public static int onboarding=0x7f01002a;
        public static int pageColor=0x7f010012;
        public static int ptrAdapterViewBackground=0x7f010000;
        public static int ptrDrawable=0x7f010006;
        public static int ptrHeaderBackground=0x7f010001;
        public static int ptrHeaderSubTextColor=0x7f010003;
        public static int ptrHeaderTextColor=0x7f010002;
        public static int ptrMode=0x7f010004;
        public static int ptrShowIndicator=0x7f010005;
        public static int radius=0x7f010013;
        public static int selectedBold=0x7f010020;
        public static int selectedColor=0x7f01000e;
        public static int snap=0x7f010014;
        public static int strokeColor=0x7f010015;
        public static int strokeWidth=0x7f01000f;
        public static int textActive=0x7f010027;
        public static int textInactive=0x7f010028;
        public static int titlePadding=0x7f010021;
        public static int topPadding=0x7f010022;
        public static int unselectedColor=0x7f010010;
        public static int vpiCirclePageIndicatorStyle=0x7f010007;
        public static int vpiIconPageIndicatorStyle=0x7f010008;
        public static int vpiLinePageIndicatorStyle=0x7f010009;
        public static int vpiTabPageIndicatorStyle=0x7f01000b;
        public static int vpiTitlePageIndicatorStyle=0x7f01000a;
        public static int vpiUnderlinePageIndicatorStyle=0x7f01000c;
    }
    public static final class bool {
        public static int default_circle_indicator_centered=0x7f0b0000;
        public static int default_circle_indicator_snap=0x7f0b0001;
        public static int default_line_indicator_centered=0x7f0b0002;
        public static int default_title_indicator_selected_bold=0x7f0b0003;
        public static int default_underline_indicator_fades=0x7f0b0004;
    }
    public static final class color {
        public static int default_circle_indicator_fill_color=0x7f0a0008;
        public static int default_circle_indicator_page_color=0x7f0a0009;
        public static int default_circle_indicator_stroke_color=0x7f0a000a;
        public static int default_line_indicator_selected_color=0x7f0a000b;
        public static int default_line_indicator_unselected_color=0x7f0a000c;
        public static int default_title_indicator_footer_color=0x7f0a000d;
        public static int default_title_indicator_selected_color=0x7f0a000e;
        public static int default_title_indicator_text_color=0x7f0a000f;
        public static int default_underline_indicator_selected_color=0x7f0a0010;
        public static int hallo_blue=0x7f0a0037;
        public static int tapvox_black=0x7f0a001d;
        public static int tapvox_blue=0x7f0a0013;
        public static int tapvox_blue2=0x7f0a0014;
        public static int tapvox_blue3=0x7f0a0015;
        public static int tapvox_blue4=0x7f0a0016;
        public static int tapvox_blue5=0x7f0a0017;
        public static int tapvox_blue6=0x7f0a0018;
        public static int tapvox_darkblue=0x7f0a001c;
        public static int tapvox_darkgray=0x7f0a002e;
        public static int tapvox_darkgray2=0x7f0a002f;
        public static int tapvox_darkgray3=0x7f0a0030;
        public static int tapvox_darkgray4=0x7f0a0031;
        public static int tapvox_darkgray5=0x7f0a0032;
        public static int tapvox_darkgray6=0x7f0a0033;
        public static int tapvox_darkgray7=0x7f0a0034;
        public static int tapvox_fbblue=0x7f0a0019;
        public static int tapvox_gray=0x7f0a002a;
        public static int tapvox_gray2=0x7f0a002b;
        public static int tapvox_gray3=0x7f0a002c;
        public static int tapvox_gray4=0x7f0a002d;
        public static int tapvox_lightblue=0x7f0a001a;
        public static int tapvox_lightblue2=0x7f0a001b;
        public static int tapvox_lightgray=0x7f0a001f;
        public static int tapvox_lightgray10=0x7f0a0029;
        public static int tapvox_lightgray2=0x7f0a0020;
        public static int tapvox_lightgray3=0x7f0a0021;
        public static int tapvox_lightgray4=0x7f0a0022;
        public static int tapvox_lightgray4trans=0x7f0a0023;
        public static int tapvox_lightgray5=0x7f0a0024;
        public static int tapvox_lightgray6=0x7f0a0025;
        public static int tapvox_lightgray7=0x7f0a0026;
        public static int tapvox_lightgray8=0x7f0a0027;
        public static int tapvox_lightgray9=0x7f0a0028;
        public static int tapvox_orange=0x7f0a0012;
        public static int tapvox_white=0x7f0a0011;
        public static int tapvox_transblack=0x7f0a001e;
        public static int tapvox_semitransparent=0x7f0a0035;
        public static int tapvox_semitransparent_light=0x7f0a0036;
        public static int vpi__background_holo_dark=0x7f0a0000;
        public static int vpi__background_holo_light=0x7f0a0001;
        public static int vpi__bright_foreground_disabled_holo_dark=0x7f0a0004;
        public static int vpi__bright_foreground_disabled_holo_light=0x7f0a0005;
        public static int vpi__bright_foreground_holo_dark=0x7f0a0002;
        public static int vpi__bright_foreground_holo_light=0x7f0a0003;
        public static int vpi__bright_foreground_inverse_holo_dark=0x7f0a0006;
        public static int vpi__bright_foreground_inverse_holo_light=0x7f0a0007;
        public static int vpi__dark_theme=0x7f0a0038;
        public static int vpi__light_theme=0x7f0a0039;
    }
    public static final class dimen {
        public static int default_circle_indicator_radius=0x7f080003;
        public static int default_circle_indicator_stroke_width=0x7f080004;
        public static int default_line_indicator_gap_width=0x7f080006;
        public static int default_line_indicator_line_width=0x7f080005;
        public static int default_line_indicator_stroke_width=0x7f080007;
        public static int default_title_indicator_clip_padding=0x7f080008;
        public static int default_title_indicator_footer_indicator_height=0x7f08000a;
        public static int default_title_indicator_footer_indicator_underline_padding=0x7f08000b;
        public static int default_title_indicator_footer_line_height=0x7f080009;
        public static int default_title_indicator_footer_padding=0x7f08000c;
        public static int default_title_indicator_text_size=0x7f08000d;
        public static int default_title_indicator_title_padding=0x7f08000e;
        public static int default_title_indicator_top_padding=0x7f08000f;
        public static int indicator_corner_radius=0x7f080001;
        public static int indicator_internal_padding=0x7f080002;
        public static int indicator_right_padding=0x7f080000;
        public static int picker_image_size=0x7f080017;
        public static int contact_image_size=0x7f080018;
        public static int conv_group_member_icons_margin=0x7f080019;
        public static int conv_image_to_parent_margin=0x7f080010;
        public static int conv_list_row_height=0x7f08001c;
        public static int conv_max_image_size=0x7f080012;
        public static int conv_message_name_padding=0x7f080015;
        public static int conv_message_padding=0x7f080014;
        public static int conv_playback_to_image_margin=0x7f080011;
        public static int conv_row_margin=0x7f080013;
        public static int conv_timestamp_padding=0x7f080016;
        public static int group_closed_button=0x7f08001d;
        public static int user_image_size=0x7f08001a;
        public static int user_image_corner_radius=0x7f08001b;
    }
    public static final class drawable {
        public static int abouthalloicon=0x7f020000;
        public static int action_bar_background=0x7f020001;
        public static int actionbar_gradient=0x7f020002;
        public static int actionbargradient=0x7f020003;
        public static int actionsearchicon=0x7f020004;
        public static int addcontacticon=0x7f020005;
        public static int addmore=0x7f020006;
        public static int addphoto=0x7f020007;
        public static int addphoto_button=0x7f020008;
        public static int addphototext=0x7f020009;
        public static int arrow=0x7f02000a;
        public static int arrow_down=0x7f02000b;
        public static int arrow_up=0x7f02000c;
        public static int badge=0x7f02000d;
        public static int badgeicon=0x7f02000e;
        public static int basic_button_background=0x7f02000f;
        public static int basic_button_gray_background=0x7f020010;
        public static int basic_button_green_background=0x7f020011;
        public static int bluedialog=0x7f020012;
        public static int bluedot=0x7f020013;
        public static int blueload=0x7f020014;
        public static int blueloader=0x7f020015;
        public static int borderline=0x7f020016;
        public static int bottom_gradient=0x7f020017;
        public static int bottombar=0x7f020018;
        public static int bottombar_background=0x7f020019;
        public static int bottomshadow=0x7f02001a;
        public static int button_fbpreview=0x7f02001b;
        public static int button_fbpreview_pressed=0x7f02001c;
        public static int buttoninvite=0x7f02001d;
        public static int buttoninvitepressed=0x7f02001e;
        public static int buttonrequest=0x7f02001f;
        public static int buttonrequestpressed=0x7f020020;
        public static int buttonusehallo=0x7f020021;
        public static int buttonusehallo_pressed=0x7f020022;
        public static int checkbox_background=0x7f020023;
        public static int checkboxbutton=0x7f020024;
        public static int checkboxbutton_pressed=0x7f020025;
        public static int checkedbox=0x7f020026;
        public static int checkicon_active=0x7f020027;
        public static int checkicon_inactive=0x7f020028;
        public static int close=0x7f020029;
        public static int closebutton=0x7f02002a;
        public static int closebutton_pressed=0x7f02002b;
        public static int closegroup=0x7f02002c;
        public static int closegroup_button=0x7f02002d;
        public static int closegrouppressed=0x7f02002e;
        public static int closegrouptext=0x7f02002f;
        public static int closeleavegroupbutton=0x7f020030;
        public static int closeleavegroupbutton_pressed=0x7f020031;
        public static int commenticon=0x7f020032;
        public static int commenticondark=0x7f020033;
        public static int confirmbutton=0x7f020034;
        public static int confirmbuttonpressed=0x7f020035;
        public static int connect_request_check_background=0x7f020036;
        public static int connect_request_check_icon=0x7f020037;
        public static int connect_request_close_button=0x7f020038;
        public static int connect_request_field_background=0x7f020039;
        public static int connectsettingsicon=0x7f02003a;
        public static int connectsocialtext=0x7f02003b;
        public static int contact_filter_widget_background=0x7f02003c;
        public static int contactline=0x7f02003d;
        public static int contactsfb=0x7f02003e;
        public static int contactstab_active=0x7f02003f;
        public static int contactstab_inactive=0x7f020040;
        public static int contactstw=0x7f020041;
        public static int contactsupporticon=0x7f020042;
        public static int conv_playback_bar=0x7f020043;
        public static int conv_playback_button_background=0x7f020044;
        public static int conv_playback_text_background=0x7f020045;
        public static int conv_row_press_transition=0x7f020046;
        public static int createworldmessagebox=0x7f020047;
        public static int darkdiagonalnoise=0x7f020048;
        public static int dashboard_background=0x7f020049;
        public static int dashed_ring=0x7f02004a;
        public static int default_ptr_drawable=0x7f02004b;
        public static int diagonal_noise_background=0x7f02004c;
        public static int diagonalnoise=0x7f02004d;
        public static int disconnectbutton=0x7f02004e;
        public static int doneicon_active=0x7f02004f;
        public static int doneicon_inactive=0x7f020050;
        public static int doneiconpressed_active=0x7f020051;
        public static int dotted=0x7f020052;
        public static int editprofileicon=0x7f020053;
        public static int emptyconvo=0x7f020054;
        public static int emptyfeed=0x7f020055;
        public static int emptygroup=0x7f020056;
        public static int emptyhome=0x7f020057;
        public static int emptyinvite=0x7f020058;
        public static int emptylikes=0x7f020059;
        public static int emptyotherprofile=0x7f02005a;
        public static int emptyprofile=0x7f02005b;
        public static int emptyrequests=0x7f02005c;
        public static int emptysearch=0x7f02005d;
        public static int emptysetsuggestions=0x7f02005e;
        public static int emptysubscribed1=0x7f02005f;
        public static int emptysubscribed2=0x7f020060;
        public static int emptysubscribers=0x7f020061;
        public static int explore_inactive=0x7f020062;
        public static int facebook_button_background=0x7f020063;
        public static int facebook_button_divider=0x7f020064;
        public static int facebook_icon=0x7f020065;
        public static int facebook_logo=0x7f020066;
        public static int facebook_preview_button_bg=0x7f020067;
        public static int facebook_share_bg=0x7f020068;
        public static int facebookbutton=0x7f020069;
        public static int facebookbutton_pressed=0x7f02006a;
        public static int facebooklogo=0x7f02006b;
        public static int facebooklogo_active=0x7f02006c;
        public static int facebooklogo_inactive=0x7f02006d;
        public static int facebookshareicon=0x7f02006e;
        public static int facebooktext=0x7f02006f;
        public static int feedlikeicon_active=0x7f020070;
        public static int feedlikeicon_inactive=0x7f020071;
        public static int global_tab_background=0x7f020072;
        public static int global_tab_contacts=0x7f020073;
        public static int global_tab_divider=0x7f020074;
        public static int global_tab_home=0x7f020075;
        public static int global_tab_profile=0x7f020076;
        public static int global_tab_world=0x7f020077;
        public static int gray_box_icon=0x7f020078;
        public static int group=0x7f020079;
        public static int group_creation_bubble_background=0x7f02007a;
        public static int group_creation_check_background=0x7f02007b;
        public static int group_icon=0x7f02007c;
        public static int group_popup=0x7f02007d;
        public static int group_popuppressed=0x7f02007e;
        public static int group_reply_line=0x7f02007f;
        public static int group_settings_button=0x7f020080;
        public static int group_settings_separator=0x7f020081;
        public static int group_settings_table_9patch=0x7f020082;
        public static int groupconvotabgradient=0x7f020083;
        public static int groupicon=0x7f020084;
        public static int groupline=0x7f020085;
        public static int groupmsgpopupbutton=0x7f020086;
        public static int groupmsgpopupbutton_pressed=0x7f020087;
        public static int groupopupbutton=0x7f020088;
        public static int groupsettingstable=0x7f020089;
        public static int home_divider=0x7f02008a;
        public static int hometab_active=0x7f02008b;
        public static int hometab_inactive=0x7f02008c;
        public static int ic_launcher=0x7f02008d;
        public static int icon_creategroup=0x7f02008e;
        public static int icon_hallologocontacts=0x7f02008f;
        public static int icon_info=0x7f020090;
        public static int icon_launch=0x7f020091;
        public static int icon_plus_grey=0x7f020092;
        public static int icon_star=0x7f020093;
        public static int icon_statusbar_blue=0x7f020094;
        public static int icon_statusbar_grey=0x7f020095;
        public static int icon_statusbar_old=0x7f020096;
        public static int icon_tryagain=0x7f020097;
        public static int icontexttoggle=0x7f020098;
        public static int iconvoicetoggle=0x7f020099;
        public static int iconworld=0x7f02009a;
        public static int indicator_bg_bottom=0x7f02009b;
        public static int indicator_bg_top=0x7f02009c;
        public static int invite=0x7f02009d;
        public static int invite_friends_button_background=0x7f02009e;
        public static int invite_phone_check_icon=0x7f02009f;
        public static int invite_suggested_row_button=0x7f0200a0;
        public static int landing_button_background=0x7f0200a1;
        public static int landing_divider=0x7f0200a2;
        public static int landing_lines_background=0x7f0200a3;
        public static int landingart=0x7f0200a4;
        public static int launch_logo=0x7f0200a5;
        public static int leave_tutorial_button_bg=0x7f0200a6;
        public static int leavegroup=0x7f0200a7;
        public static int leavegroup_button=0x7f0200a8;
        public static int leavegrouppressed=0x7f0200a9;
        public static int leavegrouptext=0x7f0200aa;
        public static int leftbubble=0x7f0200ab;
        public static int likeicon=0x7f0200ac;
        public static int linenpattern=0x7f0200ad;
        public static int lines_texture_background=0x7f0200ae;
        public static int load_earlier_message_bg=0x7f0200af;
        public static int logo=0x7f0200b0;
        public static int logowithpadding=0x7f0200b1;
        public static int messages_tab_background=0x7f0200b2;
        public static int newlikesicon=0x7f0200b3;
        public static int newmentionsicon=0x7f0200b4;
        public static int newmessageicon=0x7f0200b5;
        public static int newpause_button=0x7f0200b6;
        public static int newpause_button_pressed=0x7f0200b7;
        public static int newplay_button=0x7f0200b8;
        public static int newplay_button_pressed=0x7f0200b9;
        public static int newplayerbackground=0x7f0200ba;
        public static int newplayerblueloadbar=0x7f0200bb;
        public static int newplayergreybar=0x7f0200bc;
        public static int newplayerleft=0x7f0200bd;
        public static int newplayerright=0x7f0200be;
        public static int newreplyicon=0x7f0200bf;
        public static int newrequestsicon=0x7f0200c0;
        public static int newsubscribersicon=0x7f0200c1;
        public static int nextarrow=0x7f0200c2;
        public static int nextbutton=0x7f0200c3;
        public static int notificationbadge=0x7f0200c4;
        public static int notificationicon=0x7f0200c5;
        public static int notificationsactive=0x7f0200c6;
        public static int notificationsettingsicon=0x7f0200c7;
        public static int onboard_twitter_bg=0x7f0200c8;
        public static int one=0x7f0200c9;
        public static int otheremptysubscribed=0x7f0200ca;
        public static int otheremptysubscribers=0x7f0200cb;
        public static int otheremtylikes=0x7f0200cc;
        public static int p_0=0x7f0200cd;
        public static int p_1=0x7f0200ce;
        public static int p_10=0x7f0200cf;
        public static int p_11=0x7f0200d0;
        public static int p_12=0x7f0200d1;
        public static int p_13=0x7f0200d2;
        public static int p_14=0x7f0200d3;
        public static int p_15=0x7f0200d4;
        public static int p_16=0x7f0200d5;
        public static int p_17=0x7f0200d6;
        public static int p_18=0x7f0200d7;
        public static int p_19=0x7f0200d8;
        public static int p_2=0x7f0200d9;
        public static int p_3=0x7f0200da;
        public static int p_4=0x7f0200db;
        public static int p_5=0x7f0200dc;
        public static int p_6=0x7f0200dd;
        public static int p_7=0x7f0200de;
        public static int p_8=0x7f0200df;
        public static int p_9=0x7f0200e0;
        public static int panel_background=0x7f0200e1;
        public static int pause_button=0x7f0200e2;
        public static int pause_button_pressed=0x7f0200e3;
        public static int personal_popup=0x7f0200e4;
        public static int personal_popuppressed=0x7f0200e5;
        public static int personalpopupbutton=0x7f0200e6;
        public static int personalpopupbutton_pressed=0x7f0200e7;
        public static int placeholderpicture=0x7f0200e8;
        public static int play_button=0x7f0200e9;
        public static int play_button_pressed=0x7f0200ea;
        public static int playerbackground=0x7f0200eb;
        public static int playergraybar=0x7f0200ec;
        public static int playerleft=0x7f0200ed;
        public static int playerright=0x7f0200ee;
        public static int popup_box_white=0x7f0200ef;
        public static int popup_box_white_test=0x7f0200f0;
        public static int posttofacebookbutton=0x7f0200f1;
        public static int posttotwitterbutton=0x7f0200f2;
        public static int posttoworldtext=0x7f0200f3;
        public static int preview_button_shape=0x7f0200f4;
        public static int preview_dialog_bg=0x7f0200f5;
        public static int previewmessagebutton=0x7f0200f6;
        public static int priv_record_button=0x7f0200f7;
        public static int priv_send_button=0x7f0200f8;
        public static int profile_bottom_background=0x7f0200f9;
        public static int profile_button_background=0x7f0200fa;
        public static int profile_icon=0x7f0200fb;
        public static int profile_texture_background=0x7f0200fc;
        public static int profilebottomgradient=0x7f0200fd;
        public static int profilebottomgradientpressed=0x7f0200fe;
        public static int profilebutton=0x7f0200ff;
        public static int profilebuttonpressed=0x7f020100;
        public static int profiletab_active=0x7f020101;
        public static int profiletab_inactive=0x7f020102;
        public static int profiletexture=0x7f020103;
        public static int questionmark=0x7f020104;
        public static int recent_icon=0x7f020105;
        public static int record_button=0x7f020106;
        public static int record_button_background=0x7f020107;
        public static int record_button_disabled=0x7f020108;
        public static int record_buttonpressed=0x7f020109;
        public static int record_dialog_bg=0x7f02010a;
        public static int recordbutton=0x7f02010b;
        public static int recordbutton_2=0x7f02010c;
        public static int recordbutton_2_pressed=0x7f02010d;
        public static int recordbutton_pressed=0x7f02010e;
        public static int recordbuttonpressed=0x7f02010f;
        public static int recordbuttontext=0x7f020110;
        public static int replied_to_line=0x7f020111;
        public static int reply_feeddeleteicon=0x7f020112;
        public static int reply_feedlikeicon_active=0x7f020113;
        public static int reply_feedlikeicon_inactive=0x7f020114;
        public static int reply_feedreporticon=0x7f020115;
        public static int reply_feedshareicon=0x7f020116;
        public static int reply_replyicon=0x7f020117;
        public static int replyicon=0x7f020118;
        public static int replylike=0x7f020119;
        public static int replyliked=0x7f02011a;
        public static int request_x_bg=0x7f02011b;
        public static int retrymessagebutton=0x7f02011c;
        public static int rightbubble=0x7f02011d;
        public static int rounded_bg_center=0x7f02011e;
        public static int rounded_corner_bg_left=0x7f02011f;
        public static int rounded_inset_bottom=0x7f020120;
        public static int rounded_inset_top=0x7f020121;
        public static int sayhallo=0x7f020122;
        public static int search_button=0x7f020123;
        public static int search_button_background=0x7f020124;
        public static int search_buttonpressed=0x7f020125;
        public static int searchicon=0x7f020126;
        public static int searchiconselector=0x7f020127;
        public static int send_group_button=0x7f020128;
        public static int send_icon=0x7f020129;
        public static int send_personal_button=0x7f02012a;
        public static int send_world_button=0x7f02012b;
        public static int sendbutton=0x7f02012c;
        public static int sendbuttonpressed=0x7f02012d;
        public static int settingsbutpressed=0x7f02012e;
        public static int settingsbutton=0x7f02012f;
        public static int settingsicon=0x7f020130;
        public static int settingstable=0x7f020131;
        public static int shadow=0x7f020132;
        public static int share_checkedbox=0x7f020133;
        public static int share_uncheckedbox=0x7f020134;
        public static int shared_checkbox_background=0x7f020135;
        public static int sharepostbox=0x7f020136;
        public static int shareposttextfield=0x7f020137;
        public static int sharesettingsicon=0x7f020138;
        public static int signinbutton=0x7f020139;
        public static int signinbutton_pressed=0x7f02013a;
        public static int signintext=0x7f02013b;
        public static int signup_button=0x7f02013c;
        public static int signup_button_background=0x7f02013d;
        public static int signup_button_pressed=0x7f02013e;
        public static int signup_photo_background=0x7f02013f;
        public static int signup_photo_empty=0x7f020140;
        public static int signupimage=0x7f020141;
        public static int signuplogo=0x7f020142;
        public static int signuptext=0x7f020143;
        public static int sortarrow=0x7f020144;
        public static int speaker_button_background=0x7f020145;
        public static int speaker_off_button=0x7f020146;
        public static int speaker_off_buttonpressed=0x7f020147;
        public static int speaker_on_button=0x7f020148;
        public static int speaker_on_buttonpressed=0x7f020149;
        public static int splash=0x7f02014a;
        public static int splash_background=0x7f02014b;
        public static int splashlogo=0x7f02014c;
        public static int stoppreviewbutton=0x7f02014d;
        public static int stripes_tile=0x7f02014e;
        public static int sub_tab_left=0x7f02014f;
        public static int sub_tab_middle=0x7f020150;
        public static int sub_tab_right=0x7f020151;
        public static int subscribe_button_background=0x7f020152;
        public static int subscribebutton=0x7f020153;
        public static int subscribebuttonpressed=0x7f020154;
        public static int subscribed_button_background=0x7f020155;
        public static int subscribedbutton=0x7f020156;
        public static int subscribedbuttonpressed=0x7f020157;
        public static int suggestedusertext=0x7f020158;
        public static int switch_button=0x7f020159;
        public static int switch_off=0x7f02015a;
        public static int switch_on=0x7f02015b;
        public static int switchbackground=0x7f02015c;
        public static int tab_background=0x7f02015d;
        public static int tab_divider=0x7f02015e;
        public static int tab_gradient=0x7f02015f;
        public static int taptorecordtext=0x7f020160;
        public static int test_rounded_bg_center=0x7f020161;
        public static int test_rounded_bg_right=0x7f020162;
        public static int test_rounded_corner_bg=0x7f020163;
        public static int text_facebookpreview=0x7f020164;
        public static int textboxfield=0x7f020165;
        public static int textfield=0x7f020166;
        public static int textfield_pressed=0x7f020167;
        public static int textfield_underline=0x7f020168;
        public static int textrecordbutton=0x7f020169;
        public static int textsendbutton=0x7f02016a;
        public static int title_divider=0x7f02016b;
        public static int title_selector=0x7f02016c;
        public static int toggle_button_wmc=0x7f02016d;
        public static int toggle_switch_background=0x7f02016e;
        public static int topshadow=0x7f02016f;
        public static int topshadow2=0x7f020170;
        public static int tumblr_logo=0x7f020171;
        public static int tumblrlogo_active=0x7f020172;
        public static int tumblrlogo_iinactive=0x7f020173;
        public static int tumblrlogo_inactive=0x7f020174;
        public static int twitter_button_background=0x7f020175;
        public static int twitter_button_divider=0x7f020176;
        public static int twitter_logo=0x7f020177;
        public static int twitterbutton=0x7f020178;
        public static int twitterbutton_pressed=0x7f020179;
        public static int twittericon_active=0x7f02017a;
        public static int twittericon_inactive=0x7f02017b;
        public static int twitterlogo=0x7f02017c;
        public static int twittershareicon=0x7f02017d;
        public static int twittertext=0x7f02017e;
        public static int uncheckedbox=0x7f02017f;
        public static int unfriend_button_shape=0x7f020180;
        public static int unfriendbutton=0x7f020181;
        public static int unlike=0x7f020182;
        public static int vpi__tab_indicator=0x7f020183;
        public static int vpi__tab_selected_focused_holo=0x7f020184;
        public static int vpi__tab_selected_holo=0x7f020185;
        public static int vpi__tab_selected_pressed_holo=0x7f020186;
        public static int vpi__tab_unselected_focused_holo=0x7f020187;
        public static int vpi__tab_unselected_holo=0x7f020188;
        public static int vpi__tab_unselected_pressed_holo=0x7f020189;
        public static int welcome=0x7f02018a;
        public static int white=0x7f02018b;
        public static int world=0x7f02018c;
        public static int world_icon=0x7f02018d;
        public static int world_message_bar_texture=0x7f02018e;
        public static int world_message_bottom_shadow=0x7f02018f;
        public static int world_message_reply_texture=0x7f020190;
        public static int world_message_top_shadow=0x7f020191;
        public static int world_parent_bottom_border=0x7f020192;
        public static int world_parent_middle_border=0x7f020193;
        public static int world_parent_top_border=0x7f020194;
        public static int world_popup=0x7f020195;
        public static int world_popuppressed=0x7f020196;
        public static int world_post_border=0x7f020197;
        public static int world_record_button_background=0x7f020198;
        public static int world_record_button_background_2=0x7f020199;
        public static int world_reply_border=0x7f02019a;
        public static int worldpopupbutton=0x7f02019b;
        public static int worldpopupbutton_pressed=0x7f02019c;
        public static int worldtab_active=0x7f02019d;
        public static int worldtab_inactive=0x7f02019e;
        public static int worldtabdivider=0x7f02019f;
        public static int worldtabgradient=0x7f0201a0;
        public static int x_button=0x7f0201a1;
        public static int xbutton=0x7f0201a2;
        public static int xbutton_bg=0x7f0201a3;
        public static int xbutton_pressed=0x7f0201a4;
        public static int xbuttonpressed=0x7f0201a5;
    }
    public static final class id {
        public static int LinearLayout1=0x7f070102;
        public static int about_hallo_button=0x7f07006c;
        public static int about_hallo_privacy=0x7f070020;
        public static int about_hallo_terms=0x7f07001f;
        public static int about_version_number=0x7f07001e;
        public static int account_row_active_button=0x7f070024;
        public static int account_row_icon=0x7f070021;
        public static int account_row_inactive_button=0x7f070025;
        public static int account_row_name=0x7f070022;
        public static int account_row_username=0x7f070023;
        public static int activity_message=0x7f070047;
        public static int addressList=0x7f070039;
        public static int bio_text_size=0x7f0700d0;
        public static int boarding_facebook_invite_button=0x7f07002b;
        public static int boarding_facebook_invite_select_button=0x7f070028;
        public static int boarding_facebook_preview_button=0x7f07002a;
        public static int both=0x7f070003;
        public static int bottom=0x7f07000a;
        public static int checked_onboard_box=0x7f07002c;
        public static int connect_dialog_button=0x7f07002e;
        public static int connect_dialog_check_button=0x7f070031;
        public static int connect_dialog_close_button=0x7f07002f;
        public static int connect_dialog_editor=0x7f070030;
        public static int connect_dialog_text=0x7f07002d;
        public static int contact_address_row=0x7f07001a;
        public static int contact_image=0x7f070032;
        public static int contact_name=0x7f07001c;
        public static int contact_photo=0x7f07001b;
        public static int contact_picker_filter_widget=0x7f070033;
        public static int contact_picker_image=0x7f070036;
        public static int contact_picker_name=0x7f070037;
        public static int contact_picker_search=0x7f070034;
        public static int contact_support_button=0x7f07006d;
        public static int contact_timestamp=0x7f070042;
        public static int contacts_group_member_icons=0x7f07003b;
        public static int contacts_group_name=0x7f07003a;
        public static int contacts_hallo_layout=0x7f07003c;
        public static int contacts_header_text=0x7f070043;
        public static int conv_bottom_bar=0x7f07004c;
        public static int conv_bottom_bar2=0x7f0700b0;
        public static int conv_empty_feeds=0x7f070065;
        public static int conv_empty_layout=0x7f07004b;
        public static int conv_empty_message=0x7f070035;
        public static int conv_flip_button=0x7f0700ae;
        public static int conv_list_layout=0x7f070038;
        public static int conv_new_icon=0x7f070041;
        public static int conv_record_button=0x7f07004d;
        public static int conv_record_button2=0x7f0700b1;
        public static int conv_stub=0x7f070049;
        public static int conv_timestamp=0x7f07004a;
        public static int conversation_cell_imageview=0x7f07004e;
        public static int conversation_cell_name_textview=0x7f07004f;
        public static int conversation_cell_timestamp_label=0x7f070050;
        public static int dialog_box=0x7f0700d8;
        public static int disabled=0x7f070000;
        public static int disconnect_layout=0x7f0700ba;
        public static int edit_notifications_button=0x7f07006a;
        public static int edit_privacy_button=0x7f07006b;
        public static int edit_settings_button=0x7f070068;
        public static int edit_share_button=0x7f070069;
        public static int empty_frame_layout=0x7f07005f;
        public static int empty_list_text=0x7f0700fc;
        public static int error_message_icon=0x7f070057;
        public static int facebook=0x7f070017;
        public static int facebook_boarding_list=0x7f070029;
        public static int facebook_preview_dialog_title=0x7f070060;
        public static int facebook_preview_line=0x7f070064;
        public static int facebook_preview_name=0x7f070062;
        public static int facebook_preview_pic=0x7f070061;
        public static int facebook_preview_timer=0x7f070063;
        public static int feed_refresh=0x7f070066;
        public static int fragment1=0x7f0700a4;
        public static int fragment_container=0x7f0700c4;
        public static int gridview=0x7f070004;
        public static int group_creation_contacts_list=0x7f07006f;
        public static int group_creation_member_filter=0x7f070070;
        public static int group_creation_name=0x7f07006e;
        public static int group_edit_dialog=0x7f070075;
        public static int group_member_add_button=0x7f070071;
        public static int group_member_icons=0x7f07007e;
        public static int group_member_row_image=0x7f070072;
        public static int group_member_row_invite=0x7f070074;
        public static int group_member_row_name=0x7f070073;
        public static int group_name=0x7f07007d;
        public static int group_notification_settings=0x7f07007a;
        public static int group_row_date=0x7f070082;
        public static int group_row_icon=0x7f07007f;
        public static int group_row_icons_layout=0x7f070081;
        public static int group_row_name=0x7f070080;
        public static int group_settings_button=0x7f07007b;
        public static int group_settings_group_switch=0x7f07007c;
        public static int group_settings_name=0x7f070077;
        public static int group_settings_name_button=0x7f070076;
        public static int group_settings_status_text=0x7f070079;
        public static int group_status_title=0x7f070078;
        public static int hallo_badge=0x7f07001d;
        public static int hallo_contact_image=0x7f07003d;
        public static int hallo_contact_name=0x7f07003e;
        public static int hallo_joined_img=0x7f070040;
        public static int hallo_joined_msg=0x7f07003f;
        public static int imageView1=0x7f070026;
        public static int in_reply_to_line=0x7f07012d;
        public static int in_reply_to_text=0x7f07012c;
        public static int invite_dialog_check_button=0x7f07008b;
        public static int invite_dialog_close_button=0x7f070088;
        public static int invite_dialog_text=0x7f070089;
        public static int invite_dialog_textbox=0x7f07008a;
        public static int invite_friends_button=0x7f070085;
        public static int invite_header_text=0x7f070086;
        public static int invite_header_title=0x7f070087;
        public static int invite_label=0x7f070083;
        public static int invite_sublabel=0x7f070084;
        public static int invite_suggested_add_button=0x7f07008f;
        public static int invite_suggested_header_line=0x7f070046;
        public static int invite_suggested_header_text=0x7f070045;
        public static int invite_suggested_pending_button=0x7f07008e;
        public static int invite_user_image=0x7f07008c;
        public static int invite_user_name=0x7f07008d;
        public static int landing_signup_fragment=0x7f070090;
        public static int liked_by_line=0x7f07012e;
        public static int liked_by_text=0x7f07012f;
        public static int linearLayout1=0x7f070143;
        public static int listView=0x7f070051;
        public static int load_all_replies=0x7f07013c;
        public static int load_earlier_messages_plane=0x7f070067;
        public static int load_earlier_messages_text_view=0x7f070052;
        public static int message_clickable_background=0x7f070048;
        public static int message_new_icon=0x7f070055;
        public static int message_playback_button=0x7f070093;
        public static int message_playback_countdown=0x7f070095;
        public static int message_playback_progress=0x7f070094;
        public static int message_timestamp=0x7f070053;
        public static int message_userImage=0x7f070056;
        public static int message_userName=0x7f070054;
        public static int none=0x7f070007;
        public static int notifcations_newmessage=0x7f070097;
        public static int notifications_connection=0x7f070099;
        public static int notifications_connection_bar=0x7f070098;
        public static int notifications_likes=0x7f07009d;
        public static int notifications_likes_bar=0x7f07009c;
        public static int notifications_mentions=0x7f0700a1;
        public static int notifications_mentions_bar=0x7f0700a0;
        public static int notifications_newmessage_bar=0x7f070096;
        public static int notifications_replies=0x7f07009f;
        public static int notifications_replies_bar=0x7f07009e;
        public static int notifications_subscriber=0x7f07009b;
        public static int notifications_subscriber_bar=0x7f07009a;
        public static int notifications_world=0x7f0700a3;
        public static int notifications_world_bar=0x7f0700a2;
        public static int priv_conv_bottom=0x7f0700ad;
        public static int priv_conv_flipper=0x7f0700af;
        public static int priv_load_spinner=0x7f0700ac;
        public static int priv_message_background=0x7f0700a5;
        public static int priv_message_error_icon=0x7f0700ab;
        public static int priv_message_new_icon=0x7f0700a8;
        public static int priv_message_play_button=0x7f0700b3;
        public static int priv_message_progess=0x7f0700b4;
        public static int priv_message_timer=0x7f0700b5;
        public static int priv_message_timestamp=0x7f0700a6;
        public static int priv_message_userimage=0x7f0700a9;
        public static int priv_message_username=0x7f0700a7;
        public static int priv_text_msg=0x7f0700b7;
        public static int priv_view_stub=0x7f0700aa;
        public static int privacy_settings_switch=0x7f0700b9;
        public static int private_settings_title=0x7f0700b8;
        public static int profile_badge_pic=0x7f0700bd;
        public static int profile_bio=0x7f0700c2;
        public static int profile_bio_text=0x7f0700c3;
        public static int profile_button_container=0x7f0700c5;
        public static int profile_disconnect_button=0x7f0700bc;
        public static int profile_edit_bio=0x7f0700cd;
        public static int profile_edit_email=0x7f0700cb;
        public static int profile_edit_name=0x7f0700c9;
        public static int profile_edit_phone=0x7f0700cc;
        public static int profile_edit_photo=0x7f0700cf;
        public static int profile_edit_photo_button=0x7f0700ce;
        public static int profile_edit_username=0x7f0700ca;
        public static int profile_likes=0x7f0700bf;
        public static int profile_message_textview=0x7f0700c8;
        public static int profile_picture=0x7f0700bb;
        public static int profile_subscribe=0x7f0700c6;
        public static int profile_subscribed=0x7f0700c0;
        public static int profile_subscribers=0x7f0700c1;
        public static int profile_unsubscribe=0x7f0700c7;
        public static int profile_voice_posts=0x7f0700be;
        public static int pullDownFromTop=0x7f070001;
        public static int pullUpFromBottom=0x7f070002;
        public static int pull_to_refresh_image=0x7f0700d5;
        public static int pull_to_refresh_sub_text=0x7f0700d4;
        public static int pull_to_refresh_text=0x7f0700d3;
        public static int realtabcontent=0x01010000;
        public static int recent_activity_actor_image=0x7f0700d6;
        public static int recent_activity_message_view=0x7f0700d7;
        public static int recording_count=0x7f0700da;
        public static int recording_progress=0x7f0700d9;
        public static int replied_to_line=0x7f070116;
        public static int replied_to_text=0x7f070117;
        public static int reply_border_layout=0x7f070115;
        public static int reply_list_view=0x7f070139;
        public static int request_confirm_button=0x7f0700df;
        public static int request_deny_button=0x7f0700de;
        public static int request_image=0x7f0700dc;
        public static int request_name=0x7f0700dd;
        public static int robo_facebook_button_view=0x7f070091;
        public static int robo_twitter_button_view=0x7f070092;
        public static int scrollview=0x7f070006;
        public static int send_dialog_group_button=0x7f0700e3;
        public static int send_dialog_layout=0x7f0700e0;
        public static int send_dialog_personal_button=0x7f0700e2;
        public static int send_dialog_view1=0x7f0700e1;
        public static int send_dialog_view2=0x7f0700e5;
        public static int send_dialog_world_button=0x7f0700e4;
        public static int send_text_button=0x7f0700b2;
        public static int share_divider_line=0x7f070010;
        public static int share_fb_button=0x7f07000f;
        public static int share_fb_likes=0x7f070015;
        public static int share_fb_logo=0x7f07000c;
        public static int share_fb_name=0x7f07000e;
        public static int share_fb_plays=0x7f070016;
        public static int share_fb_title=0x7f07000d;
        public static int share_settings_facebook_image=0x7f0700e9;
        public static int share_settings_facebook_row=0x7f0700e8;
        public static int share_settings_facebook_title=0x7f0700ea;
        public static int share_settings_facebook_username=0x7f0700eb;
        public static int share_settings_fb_button=0x7f0700ec;
        public static int share_settings_fbout_button=0x7f0700ed;
        public static int share_settings_twit_button=0x7f0700f2;
        public static int share_settings_twitout_button=0x7f0700f3;
        public static int share_settings_twitter_image=0x7f0700ef;
        public static int share_settings_twitter_row=0x7f0700ee;
        public static int share_settings_twitter_title=0x7f0700f0;
        public static int share_settings_twitter_username=0x7f0700f1;
        public static int share_twitter_button=0x7f070014;
        public static int share_twitter_logo=0x7f070011;
        public static int share_twitter_name=0x7f070013;
        public static int share_twitter_title=0x7f070012;
        public static int share_world_edit_text=0x7f0700e6;
        public static int share_world_post=0x7f0700e7;
        public static int sign_in_password=0x7f0700f5;
        public static int sign_in_username=0x7f0700f4;
        public static int sign_up_dialog_text=0x7f0700f6;
        public static int signup_button_signup=0x7f07005e;
        public static int signup_email=0x7f070059;
        public static int signup_name=0x7f070058;
        public static int signup_phone=0x7f07005c;
        public static int signup_photo=0x7f07005a;
        public static int signup_termsAgreement=0x7f07005d;
        public static int signup_username=0x7f07005b;
        public static int sms_invite_button=0x7f0700fa;
        public static int sms_invited_button=0x7f0700f9;
        public static int sms_name=0x7f0700f7;
        public static int sms_number=0x7f0700f8;
        public static int subs_container=0x7f0700fb;
        public static int tap_to_stop=0x7f0700db;
        public static int textView1=0x7f070027;
        public static int text_container_layout=0x7f0700b6;
        public static int title_badge=0x7f07010b;
        public static int title_bar_results=0x7f07010c;
        public static int title_component_container=0x7f0700fd;
        public static int title_contact_image=0x7f070105;
        public static int title_contact_name=0x7f070104;
        public static int title_done_button=0x7f070108;
        public static int title_hallo_button=0x7f070101;
        public static int title_image=0x7f07010d;
        public static int title_logo=0x7f070107;
        public static int title_logout_button=0x7f07010f;
        public static int title_name=0x7f0700d1;
        public static int title_next_button=0x7f07010a;
        public static int title_notifications_button=0x7f070100;
        public static int title_post_button=0x7f070122;
        public static int title_save_button=0x7f070106;
        public static int title_search_button=0x7f0700ff;
        public static int title_search_button_line=0x7f0700fe;
        public static int title_search_text=0x7f07010e;
        public static int title_speaker_button=0x7f070103;
        public static int title_text=0x7f070109;
        public static int title_username=0x7f0700d2;
        public static int top=0x7f07000b;
        public static int triangle=0x7f070008;
        public static int tumblr=0x7f070019;
        public static int tutorial_indicator=0x7f070111;
        public static int tutorial_pager=0x7f070110;
        public static int twitter=0x7f070018;
        public static int twitterPostMessage=0x7f070112;
        public static int twitterPostMessageButton=0x7f070113;
        public static int underline=0x7f070009;
        public static int view1=0x7f070044;
        public static int webview=0x7f070005;
        public static int world_explore_search=0x7f070114;
        public static int world_in_reply_to=0x7f07012b;
        public static int world_message_creation_caption=0x7f070119;
        public static int world_message_creation_facebook_image=0x7f07011b;
        public static int world_message_creation_facebook_row=0x7f07011a;
        public static int world_message_creation_facebook_switch=0x7f07011d;
        public static int world_message_creation_facebook_username=0x7f07011c;
        public static int world_message_creation_playback_button=0x7f070118;
        public static int world_message_creation_twitter_image=0x7f07011f;
        public static int world_message_creation_twitter_row=0x7f07011e;
        public static int world_message_creation_twitter_switch=0x7f070121;
        public static int world_message_creation_twitter_username=0x7f070120;
        public static int world_message_layout=0x7f070123;
        public static int world_message_likes=0x7f070129;
        public static int world_message_name=0x7f070126;
        public static int world_message_playback_bar=0x7f070125;
        public static int world_message_replies=0x7f07012a;
        public static int world_message_snippet=0x7f070128;
        public static int world_message_timestamp=0x7f070127;
        public static int world_post_message_like_button=0x7f070132;
        public static int world_post_message_reply_bar=0x7f070130;
        public static int world_post_message_reply_button=0x7f070131;
        public static int world_post_message_report_or_delete_button=0x7f070134;
        public static int world_post_message_share_button=0x7f070133;
        public static int world_replies_arrow=0x7f070137;
        public static int world_replies_replies=0x7f070136;
        public static int world_replies_view=0x7f070135;
        public static int world_reply_listView=0x7f07013b;
        public static int world_reply_list_view=0x7f07013d;
        public static int world_reply_list_window=0x7f070138;
        public static int world_reply_parent_message=0x7f07013a;
        public static int world_subscription_image=0x7f07013e;
        public static int world_subscription_subscribe_button=0x7f070142;
        public static int world_subscription_subscribed_button=0x7f070141;
        public static int world_subscription_user=0x7f07013f;
        public static int world_subscription_username=0x7f070140;
        public static int wolrd_message_image=0x7f070124;
    }
    public static final class integer {
        public static int default_circle_indicator_orientation=0x7f0c0000;
        public static int default_title_indicator_footer_indicator_style=0x7f0c0001;
        public static int default_title_indicator_line_position=0x7f0c0002;
        public static int default_underline_indicator_fade_delay=0x7f0c0003;
        public static int default_underline_indicator_fade_length=0x7f0c0004;
        public static int max_caption_length=0x7f0c0007;
        public static int max_displayed_members=0x7f0c0006;
        public static int splash_delay=0x7f0c0005;
    }
    public static final class layout {
        public static int ab_address_row=0x7f030000;
        public static int about_hallo_layout=0x7f030001;
        public static int account_row_fragment=0x7f030002;
        public static int action_bar=0x7f030003;
        public static int boarding_facebook_invite=0x7f030004;
        public static int boarding_facebook_invite_row=0x7f030005;
        public static int boarding_suggested_users=0x7f030006;
        public static int connect_pending_dialog=0x7f030007;
        public static int connect_request_dialog=0x7f030008;
        public static int contact_base_row=0x7f030009;
        public static int contact_picker_activity=0x7f03000a;
        public static int contact_picker_row=0x7f03000b;
        public static int contacts_address_row=0x7f03000c;
        public static int contacts_addressbook_activity=0x7f03000d;
        public static int contacts_group_activity=0x7f03000e;
        public static int contacts_group_row=0x7f03000f;
        public static int contacts_hallo_activity=0x7f030010;
        public static int contacts_hallo_row=0x7f030011;
        public static int contacts_row=0x7f030012;
        public static int contacts_row_header=0x7f030013;
        public static int contacts_social_connection=0x7f030014;
        public static int conv_act_message=0x7f030015;
        public static int conv_row=0x7f030016;
        public static int conversation_activity=0x7f030017;
        public static int conversation_cell=0x7f030018;
        public static int conversation_list_activity=0x7f030019;
        public static int conversation_list_empty=0x7f03001a;
        public static int conversation_load_more=0x7f03001b;
        public static int conversation_row=0x7f03001c;
        public static int conversation_row2=0x7f03001d;
        public static int create_account_activity=0x7f03001e;
        public static int empty_footer_view=0x7f03001f;
        public static int empty_frame_layout=0x7f030020;
        public static int empty_list_holder=0x7f030021;
        public static int facebook_invite_row=0x7f030022;
        public static int facebook_preview_dialog=0x7f030023;
        public static int feed_empty_layout=0x7f030024;
        public static int feed_list_fragment=0x7f030025;
        public static int feedfeed_list=0x7f030026;
        public static int global_settings_layout=0x7f030027;
        public static int group_creation_activity=0x7f030028;
        public static int group_member_list_activity=0x7f030029;
        public static int group_member_row=0x7f03002a;
        public static int group_name_dialog=0x7f03002b;
        public static int group_settings_nonowner=0x7f03002c;
        public static int group_settings_owner=0x7f03002d;
        public static int group_tabbed_activity=0x7f03002e;
        public static int groups_base_row=0x7f03002f;
        public static int groups_row=0x7f030030;
        public static int hallo_autocomplete_listitem=0x7f030031;
        public static int invite_friends_footer=0x7f030032;
        public static int invite_number_header=0x7f030033;
        public static int invite_phone_dialog=0x7f030034;
        public static int invite_suggested_row=0x7f030035;
        public static int landing_activity=0x7f030036;
        public static int list_activity=0x7f030037;
        public static int load_earlier_messages_button=0x7f030038;
        public static int login_screen_layout=0x7f030039;
        public static int main=0x7f03003a;
        public static int message_playback_bar=0x7f03003b;
        public static int messages_activity=0x7f03003c;
        public static int nav_signal_home_page=0x7f03003d;
        public static int notification_settings_layout=0x7f03003e;
        public static int notifications_list_view=0x7f03003f;
        public static int notifications_tabs=0x7f030040;
        public static int onboard_load_more=0x7f030041;
        public static int onboarding_suggested_layout=0x7f030042;
        public static int playback_dialog=0x7f030043;
        public static int priv_base_row_left=0x7f030044;
        public static int priv_base_row_right=0x7f030045;
        public static int priv_conversation_activity=0x7f030046;
        public static int priv_message_bar_right=0x7f030047;
        public static int priv_text_layout=0x7f030048;
        public static int privacy_settings_layout=0x7f030049;
        public static int profile_activity=0x7f03004a;
        public static int profile_edit_activity=0x7f03004b;
        public static int profile_edit_test=0x7f03004c;
        public static int profile_empty_view=0x7f03004d;
        public static int profile_title_component=0x7f03004e;
        public static int pull_to_refresh_header=0x7f03004f;
        public static int pull_to_refresh_standalone=0x7f030050;
        public static int recent_activity_row=0x7f030051;
        public static int recording_dialog=0x7f030052;
        public static int recording_world_dialog=0x7f030053;
        public static int request_row=0x7f030054;
        public static int search_result_list=0x7f030055;
        public static int send_dialog=0x7f030056;
        public static int share_on_facebook=0x7f030057;
        public static int share_on_twitter=0x7f030058;
        public static int share_settings_layout=0x7f030059;
        public static int sign_in_activity=0x7f03005a;
        public static int sign_up_dialog=0x7f03005b;
        public static int sms_invite_row=0x7f03005c;
        public static int splash_activity=0x7f03005d;
        public static int subs_like_layout=0x7f03005e;
        public static int subs_like_list=0x7f03005f;
        public static int suggested_users_header=0x7f030060;
        public static int tab_activity=0x7f030061;
        public static int title_action_bar=0x7f030062;
        public static int title_action_bar_search=0x7f030063;
        public static int title_actions=0x7f030064;
        public static int title_bar_boarding=0x7f030065;
        public static int title_bar_conv=0x7f030066;
        public static int title_bar_edit_profile=0x7f030067;
        public static int title_bar_global=0x7f030068;
        public static int title_bar_group_conv=0x7f030069;
        public static int title_bar_group_creation=0x7f03006a;
        public static int title_bar_logo_only=0x7f03006b;
        public static int title_bar_notifications=0x7f03006c;
        public static int title_bar_notifications_settings=0x7f03006d;
        public static int title_bar_onboarding=0x7f03006e;
        public static int title_bar_privacy_settings=0x7f03006f;
        public static int title_bar_profile=0x7f030070;
        public static int title_bar_profile_new=0x7f030071;
        public static int title_bar_results=0x7f030072;
        public static int title_bar_search=0x7f030073;
        public static int title_bar_search_bar=0x7f030074;
        public static int title_bar_settings=0x7f030075;
        public static int title_bar_share_settings=0x7f030076;
        public static int title_default=0x7f030077;
        public static int title_default_nobuttons=0x7f030078;
        public static int tutorial_layout=0x7f030079;
        public static int twitter_onboarding_layout=0x7f03007a;
        public static int world_explore_activity=0x7f03007b;
        public static int world_feed_activity=0x7f03007c;
        public static int world_group_parent_message_row=0x7f03007d;
        public static int world_group_reply_message_row=0x7f03007e;
        public static int world_message_creation_activity=0x7f03007f;
        public static int world_message_creation_tagging_textview=0x7f030080;
        public static int world_message_creation_title=0x7f030081;
        public static int world_message_loading_row=0x7f030082;
        public static int world_message_row=0x7f030083;
        public static int world_post_message_row=0x7f030084;
        public static int world_recording_dialog=0x7f030085;
        public static int world_replies_list=0x7f030086;
        public static int world_reply_list_layout=0x7f030087;
        public static int world_reply_message_row=0x7f030088;
        public static int world_search_user_row=0x7f030089;
        public static int world_subscription_row=0x7f03008a;
        public static int world_tabs=0x7f03008b;
    }
    public static final class raw {
        public static int note=0x7f060000;
    }
    public static final class string {
        public static int about_hallo_text=0x7f090095;
        public static int add_a_caption=0x7f090081;
        public static int add_friend_text=0x7f09009d;
        public static int also_share_to=0x7f090082;
        public static int app_name=0x7f090007;
        public static int audio_posts_text=0x7f090084;
        public static int bio_text=0x7f090093;
        public static int biography_text=0x7f090094;
        public static int by_singing_up_text=0x7f09008d;
        public static int change_picture_text=0x7f090098;
        public static int checkout_people=0x7f090021;
        public static int confirm_text=0x7f090064;
        public static int connect_request=0x7f09002c;
        public static int connect_settings=0x7f09002f;
        public static int connect_text=0x7f09006f;
        public static int connected_text=0x7f09006e;
        public static int connected_via_text=0x7f09005e;
        public static int connection_requests_text=0x7f090088;
        public static int contact_header_text=0x7f090013;
        public static int contact_support_text=0x7f090096;
        public static int context_empty_list=0x7f09001b;
        public static int context_error_icon=0x7f090018;
        public static int context_new_message_icon=0x7f090017;
        public static int context_play_button=0x7f090019;
        public static int context_receiver_pic=0x7f090015;
        public static int context_record_button=0x7f09001a;
        public static int context_send_text=0x7f09001e;
        public static int context_sender_pic=0x7f090016;
        public static int context_switch_text=0x7f09001c;
        public static int context_switch_voice=0x7f09001d;
        public static int context_user_image=0x7f09001f;
        public static int create_account_text=0x7f090067;
        public static int create_private_group=0x7f090045;
        public static int dialog_title_dialog_error=0x7f090009;
        public static int dialog_title_facebook_error=0x7f090008;
        public static int done_text=0x7f09005d;
        public static int downloading_conv_problem=0x7f090047;
        public static int downloading_conversations=0x7f090046;
        public static int edit_profile=0x7f090032;
        public static int email_address_text_lowercase=0x7f09006b;
        public static int email_text_caps=0x7f090089;
        public static int facebook_friends=0x7f090027;
        public static int facebook_text=0x7f090062;
        public static int find_users_hallo=0x7f090040;
        public static int follow_text=0x7f09007b;
        public static int followers_text=0x7f09007d;
        public static int following_text=0x7f09007c;
        public static int get_started_text=0x7f090066;
        public static int group_name_text=0x7f09003f;
        public static int group_name_text_plain=0x7f090057;
        public static int group_status_text=0x7f090058;
        public static int hello=0x7f090006;
        public static int in_reply_to_text=0x7f09008e;
        public static int invitations_text=0x7f090085;
        public static int invite_facebook_friends=0x7f090028;
        public static int invite_friends=0x7f09002b;
        public static int invite_friends_text=0x7f09003d;
        public static int invite_friends_via_text=0x7f090052;
        public static int invite_text=0x7f090053;
        public static int invite_via_phone=0x7f09003e;
        public static int invited_text=0x7f090072;
        public static int likes_text=0x7f09008a;
        public static int likes_text_caps=0x7f090091;
        public static int load_all_replies_text=0x7f090070;
        public static int load_earlier_messages=0x7f090037;
        public static int load_more_friends=0x7f090043;
        public static int loading_contacts=0x7f090050;
        public static int loading_contacts_text=0x7f090086;
        public static int loading_feed_text=0x7f09004b;
        public static int loading_followers_text=0x7f09004c;
        public static int loading_groups_text=0x7f09004f;
        public static int loading_messages_text=0x7f09004a;
        public static int loading_text=0x7f090049;
        public static int loading_your_address_text=0x7f09004d;
        public static int loading_your_social_text=0x7f09004e;
        public static int logout_text=0x7f090031;
        public static int members_text=0x7f090077;
        public static int mentions_text=0x7f090099;
        public static int message_text=0x7f09009a;
        public static int new_followers_text=0x7f09008b;
        public static int new_message_text=0x7f09005b;
        public static int next_text=0x7f090059;
        public static int notification_settings=0x7f090035;
        public static int notifications_text=0x7f090036;
        public static int of_150_text=0x7f090097;
        public static int ok_button=0x7f09002e;
        public static int only_you_new_members=0x7f09007f;
        public static int optional_text=0x7f090090;
        public static int or_signup_text=0x7f09007a;
        public static int password_text=0x7f090061;
        public static int pending_text=0x7f09009e;
        public static int phone_number_text=0x7f09008c;
        public static int phone_text=0x7f09008f;
        public static int please_enter_phone_text=0x7f090065;
        public static int post_text=0x7f09005c;
        public static int post_to_facebook=0x7f090026;
        public static int post_to_twitter=0x7f090025;
        public static int preview_text=0x7f09002a;
        public static int privacy_policy_text=0x7f090074;
        public static int private_settings_string=0x7f090014;
        public static int private_text=0x7f090056;
        public static int pull_to_refresh_from_bottom_pull_label=0x7f090003;
        public static int pull_to_refresh_from_bottom_refreshing_label=0x7f090005;
        public static int pull_to_refresh_from_bottom_release_label=0x7f090004;
        public static int pull_to_refresh_pull_label=0x7f090000;
        public static int pull_to_refresh_refreshing_label=0x7f090002;
        public static int pull_to_refresh_release_label=0x7f090001;
        public static int real_connect_text=0x7f09006d;
        public static int real_connected_text=0x7f09006c;
        public static int receive_new_group_notes=0x7f090080;
        public static int replies_text=0x7f09003b;
        public static int report_message_confirmation_dialog_message=0x7f09000c;
        public static int report_message_confirmation_dialog_negative_text=0x7f09000e;
        public static int report_message_confirmation_dialog_positive_text=0x7f09000d;
        public static int report_message_confirmation_dialog_title=0x7f09000b;
        public static int report_message_success_dialog_message=0x7f090010;
        public static int report_message_success_dialog_neutral_text=0x7f090011;
        public static int report_message_success_dialog_title=0x7f09000f;
        public static int request_sent=0x7f09002d;
        public static int save_text=0x7f090033;
        public static int say_hallo_text=0x7f09005f;
        public static int search_contacts=0x7f090051;
        public static int search_text=0x7f090012;
        public static int select_all=0x7f090029;
        public static int settings_text=0x7f090030;
        public static int share_likes_fb=0x7f09009f;
        public static int share_on_facebook=0x7f090039;
        public static int share_on_twitter=0x7f09003a;
        public static int share_plays_fb=0x7f0900a0;
        public static int share_settings=0x7f090034;
        public static int sign_in_facebook=0x7f090076;
        public static int sign_in_text=0x7f090068;
        public static int sign_in_twitter=0x7f090075;
        public static int sign_up_facebook=0x7f090078;
        public static int sign_up_social=0x7f090044;
        public static int sign_up_text=0x7f090092;
        public static int sign_up_twitter=0x7f090079;
        public static int start_type_name_text=0x7f09005a;
        public static int suggested_users=0x7f090020;
        public static int suggestions_text=0x7f09009c;
        public static int tap_anywhere_to=0x7f090087;
        public static int tap_anywhere_to_send=0x7f090071;
        public static int tap_anywhere_to_stop=0x7f090060;
        public static int tap_here_record=0x7f090083;
        public static int tell_twitter=0x7f090023;
        public static int termsAgreement=0x7f09000a;
        public static int terms_of_serivce=0x7f090073;
        public static int to_text=0x7f090048;
        public static int twitter_friends=0x7f090022;
        public static int twitter_onboarding_tweet=0x7f090024;
        public static int twitter_text=0x7f090063;
        public static int username_caps_text=0x7f09007e;
        public static int username_text=0x7f090038;
        public static int version_number_text=0x7f090042;
        public static int version_text=0x7f090041;
        public static int world_notifications_text=0x7f09009b;
        public static int your_almost_done=0x7f090055;
        public static int your_facebook_post=0x7f09003c;
        public static int your_hallo_account_text=0x7f090069;
        public static int your_name_text=0x7f090054;
        public static int your_name_text_lowercase=0x7f09006a;
    }
    public static final class style {
        public static int Animation_Tapvox_Dialog=0x7f0d003f;
        public static int TapVoxListViewStyle=0x7f0d003c;
        public static int TapVoxTextAppearanceBoldWhite=0x7f0d0005;
        public static int TapVoxTextAppearanceContactAddressRowName=0x7f0d0027;
        public static int TapVoxTextAppearanceContactPickerSearchBox=0x7f0d002d;
        public static int TapVoxTextAppearanceContactPickerToLabel=0x7f0d002b;
        public static int TapVoxTextAppearanceContactRowName=0x7f0d0024;
        public static int TapVoxTextAppearanceContactRowTimestamp=0x7f0d002a;
        public static int TapVoxTextAppearanceContactSeparatorHeader=0x7f0d002c;
        public static int TapVoxTextAppearanceConvMessageTime=0x7f0d002e;
        public static int TapVoxTextAppearanceConvRowName=0x7f0d0025;
        public static int TapVoxTextAppearanceCreateAccountField=0x7f0d0030;
        public static int TapVoxTextAppearanceCreateAccountTermsText=0x7f0d0032;
        public static int TapVoxTextAppearanceGroupClosed=0x7f0d0031;
        public static int TapVoxTextAppearanceInsetText=0x7f0d0034;
        public static int TapVoxTextAppearanceInviteLabel=0x7f0d0018;
        public static int TapVoxTextAppearanceInviteSublabel=0x7f0d001a;
        public static int TapVoxTextAppearanceLargeDarkGray=0x7f0d0006;
        public static int TapVoxTextAppearanceLessLargeDarkGray=0x7f0d0007;
        public static int TapVoxTextAppearanceLikeInsetText=0x7f0d0033;
        public static int TapVoxTextAppearanceMediumBlue=0x7f0d000a;
        public static int TapVoxTextAppearanceMediumBoldBlue=0x7f0d0009;
        public static int TapVoxTextAppearanceMediumDarkGray=0x7f0d000e;
        public static int TapVoxTextAppearanceMediumDarkGray2=0x7f0d0010;
        public static int TapVoxTextAppearanceMediumDarkGrayNormal=0x7f0d0011;
        public static int TapVoxTextAppearanceMediumGray=0x7f0d000b;
        public static int TapVoxTextAppearanceMediumLightGray=0x7f0d000c;
        public static int TapVoxTextAppearanceMediumLightGray2=0x7f0d000d;
        public static int TapVoxTextAppearanceNotificationMessage=0x7f0d0020;
        public static int TapVoxTextAppearanceNotificationSettings=0x7f0d001c;
        public static int TapVoxTextAppearancePostToWorld=0x7f0d0026;
        public static int TapVoxTextAppearancePrivacySettings=0x7f0d0022;
        public static int TapVoxTextAppearanceProfileEdit=0x7f0d0028;
        public static int TapVoxTextAppearanceProfileEditTitles=0x7f0d0029;
        public static int TapVoxTextAppearanceRequestDarkGray=0x7f0d000f;
        public static int TapVoxTextAppearanceSignInButtons=0x7f0d002f;
        public static int TapVoxTextAppearanceSmallDarkGray=0x7f0d0015;
        public static int TapVoxTextAppearanceSmallGray=0x7f0d0012;
        public static int TapVoxTextAppearanceSmallLightGray=0x7f0d0008;
        public static int TapVoxTextAppearanceSmallTextCounterGray=0x7f0d0014;
        public static int TapVoxTextAppearanceSmallerDarkGray=0x7f0d0016;
        public static int TapVoxTextAppearanceSmallerGray=0x7f0d0013;
        public static int TapVoxTextAppearanceSubscriptionName=0x7f0d0017;
        public static int TapVoxTextAppearanceSubscriptionUsername=0x7f0d0019;
        public static int TapVoxTextAppearanceWorldMessageReplyto=0x7f0d0021;
        public static int TapVoxTextAppearanceWorldMessageSender=0x7f0d001b;
        public static int TapVoxTextAppearanceWorldMessageSnippet=0x7f0d001d;
        public static int TapVoxTextAppearanceWorldMessageSnippetDark=0x7f0d001e;
        public static int TapVoxTextAppearanceWorldMessageTimestamp=0x7f0d001f;
        public static int TapVoxTextAppearanceWorldMessageTimestampDark=0x7f0d0023;
        public static int TextAppearance_TabPageIndicator=0x7f0d0003;
        public static int TextAppearance_WindowTitle=0x7f0d0037;
        public static int TextAppearance_WindowTitleNotifications=0x7f0d0038;
        public static int Theme_FacebookPreview=0x7f0d0039;
        public static int Theme_PageIndicatorDefaults=0x7f0d0000;
        public static int Theme_Blue_Dialog=0x7f0d0041;
        public static int Theme_Preview_Dialog=0x7f0d0042;
        public static int Theme_Send_Dialog=0x7f0d0040;
        public static int Theme_Tapvox=0x7f0d003b;
        public static int Theme_Tapvox_Dialog=0x7f0d003d;
        public static int Theme_Tapvox_Dialog_Group_Dialog=0x7f0d003e;
        public static int Theme_Tapvox_No_Title=0x7f0d003a;
        public static int Widget=0x7f0d0001;
        public static int Widget_IconPageIndicator=0x7f0d0004;
        public static int Widget_TabPageIndicator=0x7f0d0002;
        public static int WindowTitle=0x7f0d0036;
        public static int WindowTitleBackground=0x7f0d0035;
    }
    public static final class styleable {
        public static final int[] AccountRowFragment={
            0x7f010027, 0x7f010028, 0x7f010029
        };
        public static int AccountRowFragment_accountType=2;
        public static int AccountRowFragment_textActive=0;
        public static int AccountRowFragment_textInactive=1;
        /**  Attributes that can be used with a CirclePageIndicator.
         */
        public static final int[] CirclePageIndicator={
            0x010100c4, 0x010100d4, 0x7f01000d, 0x7f01000f,
            0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014,
            0x7f010015
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#background}
attribute's value can be found in the {@link #CirclePageIndicator} array.
        */
        public static int CirclePageIndicator_android_background=1;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#orientation}
attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static int CirclePageIndicator_android_orientation=0;
        /**
          <p>This symbol is the offset where the {@link R.attr#centered}
attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static int CirclePageIndicator_centered=2;
        /**
          <p>This symbol is the offset where the {@link R.attr#fillColor}
attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static int CirclePageIndicator_fillColor=4;
        /**
          <p>This symbol is the offset where the {@link R.attr#pageColor}
attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static int CirclePageIndicator_pageColor=5;
        /**
          <p>This symbol is the offset where the {@link R.attr#radius}
attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static int CirclePageIndicator_radius=6;
        /**
          <p>This symbol is the offset where the {@link R.attr#snap}
attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static int CirclePageIndicator_snap=7;
        /**
          <p>This symbol is the offset where the {@link R.attr#strokeColor}
attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static int CirclePageIndicator_strokeColor=8;
        /**
          <p>This symbol is the offset where the {@link R.attr#strokeWidth}
attribute's value can be found in the {@link #CirclePageIndicator} array.
         */
        public static int CirclePageIndicator_strokeWidth=3;
        /**  Attributes that can be used with a LinePageIndicator.
         */
        public static final int[] LinePageIndicator={
            0x010100d4, 0x7f01000d, 0x7f01000e, 0x7f01000f,
            0x7f010010, 0x7f010016, 0x7f010017
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#background}
attribute's value can be found in the {@link #LinePageIndicator} array.
        */
        public static int LinePageIndicator_android_background=0;
        /**
          <p>This symbol is the offset where the {@link R.attr#centered}
attribute's value can be found in the {@link #LinePageIndicator} array.
         */
        public static int LinePageIndicator_centered=1;
        public static int LinePageIndicator_gapWidth=6;
        /**
          <p>This symbol is the offset where the {@link R.attr#selectedColor}
attribute's value can be found in the {@link #LinePageIndicator} array.
         */
        public static int LinePageIndicator_selectedColor=2;
        /**
          <p>This symbol is the offset where the {@link R.attr#strokeWidth}
attribute's value can be found in the {@link #LinePageIndicator} array.
         */
        public static int LinePageIndicator_strokeWidth=3;
        /**
          <p>This symbol is the offset where the {@link R.attr#unselectedColor}
attribute's value can be found in the {@link #LinePageIndicator} array.
         */
        public static int LinePageIndicator_unselectedColor=4;
        public static int LinePageIndicator_lineWidth=5;
        public static final int[] PullToRefresh={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        public static int PullToRefresh_ptrAdapterViewBackground=0;
        public static int PullToRefresh_ptrDrawable=6;
        public static int PullToRefresh_ptrHeaderBackground=1;
        public static int PullToRefresh_ptrHeaderSubTextColor=3;
        public static int PullToRefresh_ptrHeaderTextColor=2;
        public static int PullToRefresh_ptrMode=4;
        public static int PullToRefresh_ptrShowIndicator=5;
        public static final int[] Switch={
            0x7f010026
        };
        public static int Switch_checked=0;
        public static final int[] SuggestedFragment={
            0x7f01002a
        };
        public static int SuggestedFragment_onboarding=0;
        public static final int[] TitlePageIndicator={
            0x01010095, 0x01010098, 0x010100d4, 0x7f01000e,
            0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b,
            0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f,
            0x7f010020, 0x7f010021, 0x7f010022
        };
        public static int TitlePageIndicator_android_background=2;
        public static int TitlePageIndicator_android_textColor=1;
        public static int TitlePageIndicator_android_textSize=0;
        public static int TitlePageIndicator_clipPadding=4;
        public static int TitlePageIndicator_footerColor=5;
        public static int TitlePageIndicator_footerIndicatorHeight=8;
        public static int TitlePageIndicator_footerIndicatorStyle=7;
        public static int TitlePageIndicator_footerIndicatorUnderlinePadding=9;
        public static int TitlePageIndicator_footerLineHeight=6;
        public static int TitlePageIndicator_footerPadding=10;
        public static int TitlePageIndicator_linePosition=11;
        public static int TitlePageIndicator_selectedBold=12;
        public static int TitlePageIndicator_selectedColor=3;
        public static int TitlePageIndicator_titlePadding=13;
        public static int TitlePageIndicator_topPadding=14;
        /**  Attributes that can be used with a UnderlinePageIndicator.
         */
        public static final int[] UnderlinePageIndicator={
            0x010100d4, 0x7f01000e, 0x7f010023, 0x7f010024,
            0x7f010025
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#background}
attribute's value can be found in the {@link #UnderlinePageIndicator} array.
        */
        public static int UnderlinePageIndicator_android_background=0;
        /**
          <p>This symbol is the offset where the {@link R.attr#fadeDelay}
attribute's value can be found in the {@link #UnderlinePageIndicator} array.
         */
        public static int UnderlinePageIndicator_fadeDelay=3;
        /**
          <p>This symbol is the offset where the {@link R.attr#fadeLength}
attribute's value can be found in the {@link #UnderlinePageIndicator} array.
         */
        public static int UnderlinePageIndicator_fadeLength=4;
        /**
          <p>This symbol is the offset where the {@link R.attr#fades}
attribute's value can be found in the {@link #UnderlinePageIndicator} array.
         */
        public static int UnderlinePageIndicator_fades=2;
        /**
          <p>This symbol is the offset where the {@link R.attr#selectedColor}
attribute's value can be found in the {@link #UnderlinePageIndicator} array.
         */
        public static int UnderlinePageIndicator_selectedColor=1;
        public static final int[] ViewPagerIndicator={
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
            0x7f01000b, 0x7f01000c
        };
        /**
          <p>This symbol is the offset where the {@link R.attr#vpiCirclePageIndicatorStyle}
attribute's value can be found in the {@link #ViewPagerIndicator} array.
         */
        public static int ViewPagerIndicator_vpiCirclePageIndicatorStyle=0;
        /**
          <p>This symbol is the offset where the {@link R.attr#vpiIconPageIndicatorStyle}
attribute's value can be found in the {@link #ViewPagerIndicator} array.
         */
        public static int ViewPagerIndicator_vpiIconPageIndicatorStyle=1;
        /**
          <p>This symbol is the offset where the {@link R.attr#vpiLinePageIndicatorStyle}
attribute's value can be found in the {@link #ViewPagerIndicator} array.
         */
        public static int ViewPagerIndicator_vpiLinePageIndicatorStyle=2;
        /**
          <p>This symbol is the offset where the {@link R.attr#vpiTabPageIndicatorStyle}
attribute's value can be found in the {@link #ViewPagerIndicator} array.
         */
        public static int ViewPagerIndicator_vpiTabPageIndicatorStyle=4;
        /**
          <p>This symbol is the offset where the {@link R.attr#vpiTitlePageIndicatorStyle}
attribute's value can be found in the {@link #ViewPagerIndicator} array.
         */
        public static int ViewPagerIndicator_vpiTitlePageIndicatorStyle=3;
        /**
          <p>This symbol is the offset where the {@link R.attr#vpiUnderlinePageIndicatorStyle}
attribute's value can be found in the {@link #ViewPagerIndicator} array.
         */
        public static int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle=5;
    };
    public static final class xml {
        public static int contact_searchable=0x7f050000;
        public static int conversation_searchable=0x7f050001;
        public static int group_searchable=0x7f050002;
        public static int world_searchable=0x7f050003;
    };
}
