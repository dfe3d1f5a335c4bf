package com.artifex.mupdfdemo;

/**
 * Wrapper class for the resources.
 */
public final class R
{

	public static final class string
	{
		public static final int picker_title_App_Ver_Dir = 2131165245;
		
		public static final int cancel = 2131165212;
		public static final int no = 2131165235;
		public static final int okay = 2131165242;
		public static final int yes = 2131165260;
		public static final int version = 2131165297;
		public static final int Page = 2131165276;
		public static final int Results_for = 2131165277;
		public static final int Results_in = 2131165278;
		public static final int Searching = 2131165282;
		public static final int choose_value = 2131165217;
		public static final int app_name = 2131165211;
		
		public static final int parent_directory = 2131165244;
		public static final int nothing_to_save = 2131165241;
		public static final int cannot_open_document_Reason = 2131165215;
		public static final int page = 2131165288;
		public static final int dismiss = 2131165223;
		public static final int searching_ = 2131165253;
		public static final int no_further_occurrences_found = 2131165236;
		public static final int text_not_found = 2131165257;
		public static final int cannot_open_buffer = 2131165213;
		public static final int cannot_open_document = 2131165214;
		public static final int cannot_open_file_Path = 2131165216;
		public static final int print = 2131165246;
		public static final int print_failed = 2131165247;
		public static final int save = 2131165248;
		
		public static final int format_currently_not_supported = 2131165230;
		
		public static final int fill_out_text_field = 2131165229;
		public static final int enter_password = 2131165227;
		public static final int document_has_changes_save_them_ = 2131165224;
		
		public static final int leaving_reflow_mode = 2131165233;
		public static final int entering_reflow_mode = 2131165228;
		
		
		public static final int Bookmarks = 2131165264;
		public static final int LOADING_DATA = 2131165270;
		public static final int LOADING = 2131165269;
		public static final int PLEASE_WAIT = 2131165275;
		
		
		
		public static final int search = 2131165249;
		public static final int search_document = 2131165251;
		public static final int outline_title = 2131165243;
		public static final int more = 2131165234;
		public static final int toggle_links = 2131165258;
		public static final int select = 2131165254;
		public static final int draw_annotation = 2131165225;
		public static final int highlight = 2131165231;
		public static final int select_text = 2131165255;
		public static final int underline = 2131165259;
		public static final int strike_out = 2131165256;
		public static final int copy_text = 2131165220;
		public static final int ink = 2131165232;

		public static final int copy = 2131165219;
		public static final int delete = 2131165222;
		public static final int copy_text_to_the_clipboard = 2131165221;
		public static final int copied_to_clipboard = 2131165218;
		public static final int edit_annotations = 2131165226;
		public static final int no_media_warning = 2131165238;
		public static final int no_media_hint = 2131165237;
		public static final int not_supported = 2131165240;
		public static final int no_text_selected = 2131165239;
		public static final int toggle_reflow_mode = 2131165337;
		
		public static final int agfapdfactivity_action_searchable_label = 2131165328;
		public static final int agfapdfactivity_action_searchable_hint = 2131165327;
		
		
		
		public static final int BOOKMARKS = 2131165262;
		public static final int DOWNLOAD_EPAPER = 2131165266;
		public static final int BROWSER_LOADING = 2131165263;
		public static final int SEARCH = 2131165279;
		public static final int PAGE_FAILED_LOAD = 2131165273;
		public static final int SECTION = 2131165280;
		public static final int article = 2131165284;
		public static final int PG = 2131165274;
		public static final int SECTIONS = 2131165281;
		public static final int PAGE = 2131165272;
		public static final int accept = 2131165184;
		public static final int CALLS_UNAVAILABLE = 2131165265;
		public static final int EMAILS_UNAVAILABLE = 2131165267;
		public static final int ERR_DOWNLOAD_EPAPER_ = 2131165268;
		public static final int error = 2131165287;
		public static final int No_results_found = 2131165271;
		
		
		
		
		
		public static final int Article 			= 2131165261; 
		public static final int results_for 		= 2131165290;
		public static final int results_in 			= 2131165291;
		public static final int search_backwards 	= 2131165250;
		public static final int search_forwards 	= 2131165252;
		public static final int iconFont			= 2131165332;
		public static final int plainFont			= 2131165334;
		public static final int boldFont			= 2131165329;
	}
	

	public static final class style
	{
		public static final int AgfaActionBarTheme = 2131361793;
		
		
		public static final int AgfaActionBarThemeActionBar = 2131361794;
		public static final int EinbeckerActionBarTheme = 2131361795;
		public static final int EinbeckerActionBarThemeActionBar = 2131361796;
		

		public static final int Animations 						= 2131361798;
		public static final int Animations_PopDownMenu		 	= 2131361799;
		public static final int Animations_PopUpMenu 			= 2131361804;
		public static final int Animations_PopDownMenu_Center 	= 2131361800;
		public static final int Animations_PopDownMenu_Left 	= 2131361801;
		public static final int Animations_PopDownMenu_Reflect 	= 2131361802;
		public static final int Animations_PopDownMenu_Right 	= 2131361803;
		public static final int Animations_PopUpMenu_Center 	= 2131361805;
		public static final int Animations_PopUpMenu_Left 		= 2131361806;
		public static final int Animations_PopUpMenu_Reflect 	= 2131361807;
		public static final int Animations_PopUpMenu_Right 		= 2131361808;
		
		public static final int AppBaseTheme = 2131361809;
		}

	public static final class bool
	{
		public static final int large_screen = 2131296256;
		public static final int swiss = 2131296258;

	}
	public static final class array
	{
		public static final int settings_array = 2131427329;
		
	}

	public static final class animator
	{
		public static final int info = 2131034112;	

	}
	
	
	public static final class drawable
	{
		public static final int search = 2130837650;
		
		
		public static final int contents = 2130837569;
		public static final int link = 2130837631;
		public static final int link_large = 2130837632;
		public static final int seek_thumb = 2130837652;
		public static final int seek_progress = 2130837651;
		public static final int thumbnail = 2130837655;
		public static final int thumbnail_large = 2130837656;
		public static final int tiled_background = 2130837657;
		public static final int video_large = 2130837659;
		public static final int drop_shadow = 2130837574;
		public static final int arrow_left = 2130837504;
		public static final int arrow_right = 2130837505;
		public static final int icon_list = 2130837619;
		public static final int icon_thumbnail = 2130837629;
		public static final int icon_search = 2130837623;
		public static final int icon_settings = 2130837625;
		public static final int busy = 2130837511;
		public static final int icon_home =2130837617;
		
		public static final int ic_annot = 2130837582; 
		public static final int ic_arrow_left = 2130837584;
		public static final int ic_arrow_right = 2130837585;
		public static final int icon_back = 2130837606;
		
		public static final int ic_arrow_up = 2130837586;
		public static final int ic_updir = 2130837604;
		
		public static final int ic_list=2130837594;
		public static final int ic_dir=2130837590;
		
		public static final int ic_doc = 2130837591;
		
		public static final int contents_large         = 2130837570;
		public static final int icon_bookmark_selected = 2130837613;
		public static final int home_large      = 2130837578;
		public static final int page_num		= 2130837633;
		public static final int button = 2130837513;
		
		public static final int home = 2130837577;
		public static final int icon_back2x = 2130837607;
		public static final int icon_home_2x = 2130837618;
		public static final int icon_list_2x = 2130837620;
		public static final int icon_search_2x = 2130837624;
		
		public static final int icon_settings_2x = 2130837626;
		public static final int icon_sharing = 2130837627;
		public static final int icon_thumbnail_2x = 2130837630;
		public static final int icon_back_2x = 2130837608;
		public static final int icon_bookmark_blk = 2130837609;
		public static final int icon_bookmark_blk2x =2130837610;
		public static final int icon_bookmark_blue = 2130837611;
		public static final int icon_bookmark_blue2x = 2130837612;
		public static final int full_screen = 2130837576;
		public static final int icon_bookmark_selected2x = 2130837614;
		public static final int icon_bookmark_wht = 2130837615; 
		
		public static final int icon_bookmark_wht2x = 2130837616;
		public static final int icon_menu = 2130837621;
		public static final int icon_menu2x = 2130837622;
		public static final int icon_sharing2x = 2130837628;
		public static final int blank = 2130837509;
		public static final int partial_screen = 2130837634;
		public static final int but_refresh = 2130837512;
		public static final int stop = 2130837654;
		
		
		public static final int close = 2130837515;
		public static final int quick_action_action_item_btn =  2130837635;
		public static final int quick_action_action_item_selected =  2130837636;
		
		public static final int quick_action_menu_down_arrow =  2130837640;
		
		
		public static final int quick_action_menu_up_arrow =  2130837645;
		public static final int darkdenim3 =  2130837571;
		public static final int quick_action_popup =  2130837646;
		
		
		public static final int quick_action_menu_eraser =  2130837641;
		public static final int quick_action_arrow_up =  2130837638;
		
		public static final int quick_action_menu_cancel =  2130837639;
		public static final int ic_underline =  2130837603;
		public static final int quick_action_menu_info =  2130837642;
		
		
		public static final int quick_action_menu_ok=  2130837643;
		public static final int ic_strike =  2130837601;
		public static final int quick_action_arrow_down =  2130837637;
		
		public static final int quick_action_menu_search=  2130837644;
		
		public static final int audio = 2130837506;
		
		
		
		public static final int audio_large			= 2130837507;
		public static final int bookmark_selected 	= 2130837510;
		public static final int video			= 2130837658;
		

		public static final int ic_reflow 			= 2130837599;
		
		public static final int ic_highlight 		= 2130837592;
		public static final int ic_pen 				= 2130837597;
		
		public static final int ic_link 			= 2130837593;
		public static final int ic_magnifying_glass = 2130837595;
		public static final int ic_annotation 		= 2130837583;
		public static final int ic_cancel 			= 2130837587;
		public static final int ic_more 			= 2130837596;
		public static final int ic_trash 			= 2130837602,
								ic_check 			= 2130837588,
								ic_print 			= 2130837598,
								ic_select 			= 2130837600,
								ic_clipboard 		= 2130837589
								;
	}
	
	

	public static final class id
	{
		public  static final int pageSlider 				  	= 2131558508;
		public  static final int pageNumber                     = 2131558509;

		public static final int topBar0Main              = 2131558476;
		public static final int topBar1Search            = 2131558483;
		public static final int topBar2Annot             = 2131558488;
		public static final int fragment_layout 		 = 2131558439;
		
		public static final int tv_title 		 = 2131558581;
		public static final int iv_icon 		 = 2131558580;
		public static final int webview = 2131558579;
		public static final int tracks = 2131558586;
		public static final int scroller 		 = 2131558585;
		
		public static final int topBar3Delete            = 2131558494;
		public static final int topBar4More              = 2131558498;
		public static final int topBar5Accept            = 2131558503;
		public static final int docNameText              = 2131558477;
		
		public static final int editAnnotButton	= 2131558502;
		public static final int moreButton 		= 2131558482;
		public static final int printButton 	= 2131558500;
		public static final int deleteLabel 	= 2131558496;
		
		public static final int dropShadow	= 2131558552;
		public static final int info 		= 2131558510;
		public static final int lowerButtons 	= 2131558507;
		public static final int agfapdfactivity_root	= 2131558426;
		public static final int cancelDeleteButton 	= 2131558495;
		public static final int deleteButton 		= 2131558497;
		public static final int cancelMoreButton 	= 2131558499;
		public static final int search_fragment_footer	= 2131558589;
		
		public static final int cancelAnnotButton 	= 2131558489;
		public static final int inkButton 			= 2131558493;
		public static final int highlightButton 	= 2131558490;
		public static final int strikeOutButton 	= 2131558492;
		
		public static final int blankout 					= 2131558428;
		
		public static final int blankfillin 				= 2131558590;
		public static final int underlineButton 			= 2131558491;
		public static final int acceptButton	= 2131558506;
		public static final int cancelAcceptButton 	= 2131558504;
		public static final int copyTextButton 		= 2131558501;
	
		public static final int linkButton		= 2131558478;
		
		public static final int btn1 			= 2131558582;
		public static final int btn2 			= 2131558583;
		public static final int btn3 			= 2131558584;
		
		public static final int cancelSearch			= 2131558484;
		public static final int searchText 				= 2131558485;
		public static final int searchForward 			= 2131558487;
		public static final int searchBack 				= 2131558486;
		
		public static final int annotType 					= 2131558505;
		public static final int reflowButton				= 2131558479;
		public static final int outlineButton 				= 2131558480;
		public static final int searchButton	= 2131558481;
		
		public static final int sampleViewId					= 2131558431;
		
		public static final int arrow_up	= 2131558587;
		public static final int arrow_down 	= 2131558588;

		public static final int agfapdf_view_imageview 					= 2131558420;
		public static final int agfapdf_view_landscape_imageview_left 	= 2131558422;
		public static final int agfapdf_view_landscape_imageview_right 	= 2131558423;
		
		public static final int agfapdfactivity_agfaEdgeEffectOverlay 	= 2131558440;
		public static final int agfapdfactivity_toc_list_landscape_container 	= 2131558430;
		public static final int agfapdfactivity_agfapdfpagepickertweaked 	= 2131558429;
		public static final int agfapdfactivity_agfapdfpageviewer 			= 2131558635;
		public static final int agfapdf_view_landscape_progressbar 		= 2131558424;
		public static final int agfapdfactivity_root_root 				= 2131558425;
		public static final int bookmarkwebview 						= 2131558427;
		public static final int agfapdf_view_progressbar 				= 2131558421;
		public static final int agfapdfactivity_searchdialog_listview 	= 2131558447;
		public static final int agfapdfactivity_toc_list_landscape_container1 	= 2131558441;
		public static final int agfapdfactivity_toc_portrait_list 		= 2131558442;
		public static final int agfapdfactivity_fineprintdialog_textview_header 	= 2131558443;
		public static final int agfapdfactivity_fineprintdialog_textview_main 		= 2131558444;
		public static final int agfapdfactivity_fineprintdialog_footer 				= 2131558445;
		public static final int agfapdfactivity_fineprintdialog_footer_close_button = 2131558446;
		public static final int agfapdfactivity_searchdialog_listview_cell_writing 		= 2131558449;
		public static final int agfapdfactivity_searchdialog_listview_cell_category 	= 2131558448;
		
		public static final int searchdialog_listview_header_article 	= 2131558453;
		public static final int searchdialog_listview_header_page 		= 2131558454;
		public static final int agfapdfactivity_searchdialog_listview_header_clear_result 	= 2131558451;
		public static final int agfapdfactivity_searchdialog_listview_cell_page_number 		= 2131558450;
		public static final int agfapdfactivity_searchdialog_listview_header_textview 		= 2131558452;
		public static final int agfapdfpagepicker_thumbnail_imageview 					= 2131558459;
		public static final int agfapdfpagepicker_thumbnail_strip_color 				= 2131558457;
		public static final int agfapdfpagepicker_thumbnail_section_color 				= 2131558455;
		public static final int agfapdfpagepicker_thumbnail_page_num_color 				= 2131558456;
		public static final int agfapdfpagepicker_thumbnail_section_text 				= 2131558458;
		public static final int agfapdfpagepicker_thumbnail_page_text 					= 2131558460;
		public static final int agfapdfpagepicker_thumbnail_progressbar 				= 2131558461;
		
		public static final int childbrowser_forward_textview 		= 2131558551;
		public static final int childbrowser_stop_textview 			= 2131558545;
		public static final int childbrowser_close_textview 		= 2131558548;
		public static final int childbrowser_refresh_textview 		= 2131558550;
		public static final int childbrowser_customview 			= 2131558546;
		public static final int childbrowser_textview 				= 2131558514;
		public static final int childbrowser_webview 				= 2131558517;
		public static final int toc_edc_footer_section_label 		= 2131558616;
		public static final int toc_edc_footer_section_blank 		= 2131558614;
		public static final int childbrowser_bar 					= 2131558518;
		public static final int webView = 2131558553;
		public static final int agfapdfactivity_button_picker = 2131558436;
		public static final int agfapdfactivity_button_PickerTextView 	= 2131558437;
		public static final int agfapdfactivity_centered_dummy_view 	= 2131558438;
		public static final int childbrowser_close = 2131558516;
		public static final int childbrowser_back_textview 			= 2131558549;
		public static final int agfapdfactivity_toc_list 							= 2131558432;
		public static final int childbrowser_but_refresh 			= 2131558513;
		public static final int toc_edc_header_text_1 				= 2131558619;
		
		public static final int agfapdfactivity_button_contents 		= 2131558434;
		public static final int agfapdfactivity_button_contentsTextView = 2131558435;
		public static final int icon = 2131558565;
		public static final int name = 2131558566;
		public static final int toc_header_text_2_right 			= 2131558622;
		
		public static final int toc_edc_header_top_footer 			= 2131558618;
		public static final int childbrowser_layout_navbar 			= 2131558543;
		public static final int childbrowser_stop 					= 2131558515;
		public static final int childbrowser_arrow_left 				= 2131558511;
		public static final int childbrowser_arrow_right 			= 2131558512;
		public static final int toc_header_text_2_left 				= 2131558621;
		public static final int tocadapter_listview_cell_page_num 	= 2131558623;
		public static final int tocadapter_listview_cell_section 	= 2131558624;
		public static final int toc_edc_header_section_label 		= 2131558620;
		public static final int agfapdfpagepicker_thumbnail_page_num_color_right 		= 2131558465;
		public static final int agfapdfpagepicker_thumbnail_page_num_color_left 		= 2131558464;
		public static final int agfapdfpagepicker_thumbnail_section_color_left 			= 2131558462;
		public static final int agfapdfpagepicker_thumbnail_strip_color_right 			= 2131558467;
		public static final int agfapdfpagepicker_thumbnail_strip_color_left 			= 2131558466;
		public static final int agfapdfpagepicker_thumbnail_imageview_right 				= 2131558471;
		public static final int agfapdfpagepicker_thumbnail_imageview_left 				= 2131558470;
		public static final int agfapdfpagepicker_thumbnail_page_text_left 				= 2131558472;
		public static final int agfapdfpagepicker_thumbnail_page_text_right 			= 2131558473;
		public static final int agfapdfpagepicker_thumbnail_landscape_progressbar 		= 2131558474;
		public static final int agfapdfpagepicker_thumbnail_section_color_right 		= 2131558463;
		public static final int agfapdfpagepicker_thumbnail_section_text_right 			= 2131558469;
		public static final int agfapdfpagepicker_thumbnail_section_text_left 			= 2131558468;
		public static final int toc_footer_bookmark 				= 2131558617;
		
		public static final int btn_home_back 			= 2131558540;
		public static final int homeBtnTextView 		= 2131558541;
		public static final int agfapdfactivity_ll_pickers 				= 2131558433;
		public static final int custom_webview 			= 2131558542;
		
		
		public static final int toc_footer_bookmark_icon_textview = 2131558615;
		
		
		//---------------|Media Player|---------------------------//
		public static final int mediaplayer_2_playBtn 				= 2131558557;
		public static final int media_player_2_fullscreen 			= 2131558559;
		public static final int media_player_2_seekBar 				= 2131558558;
		public static final int mediaplayer_2_playback_controls 	= 2131558556;
		public static final int surface = 2131558555;
		public static final int media_player_2_root 				= 2131558554;
		public static final int title = 2131558560;
		public static final int page = 2131558561;
		
		
		//---------------|Media Player|---------------------------//
		
		public static final int video 						= 2131558627;
		public static final int video_player_controls 		= 2131558628;
		public static final int video_player_playBtn 		= 2131558629;
		public static final int video_player_seekBar 		= 2131558630;
		public static final int video_player_fullscreen 	= 2131558631;
		public static final int youtubevideo_layout_player 	= 2131558634;
		
		//---------------|WebView|---------------------------//
		public static final int wb_conwebview = 2131558632;
		public static final int wb_webview = 2131558633;
		
		
		//---------------|WebView|---------------------------//
		
		
		public static final int switcher 		= 2131558475;
	
	}

	public static final class xml
	{
		public static final int agfapdfactivity_actionbar_searchable 	= 0x7f060000;
	}

	public static final class anim 
	{
		public static final int slide_up_in 			= 2130968595;
		public static final int slide_up_out 			= 2130968596;
		
		public static final int fragment_slide_up_in 	= 2130968576;
		public static final int fragment_slide_up_out 	= 2130968577;
		
		public static final int quick_action_disappear 					= 2130968579;
		public static final int quick_action_grow_from_bottom 			= 2130968580;
		public static final int quick_action_grow_from_bottomleft_to_topright = 2130968581;
		public static final int quick_action_grow_from_bottomright_to_topleft = 2130968582;
		public static final int quick_action_grow_from_top 				= 2130968583;
		public static final int quick_action_grow_from_topleft_to_bottomright = 2130968584;
		public static final int quick_action_grow_from_topright_to_bottomleft = 2130968585;
		public static final int quick_action_pump_bottom 				= 2130968586;
		public static final int quick_action_pump_top 					= 2130968587;
		public static final int quick_action_rail 						= 2130968588;
		public static final int quick_action_shrink_from_bottom 		= 2130968589;
		public static final int quick_action_shrink_from_bottomleft_to_topright = 2130968590;
		public static final int quick_action_shrink_from_bottomright_to_topleft = 2130968591;
		public static final int quick_action_shrink_from_top 			= 2130968592;
		public static final int quick_action_shrink_from_topleft_to_bottomright = 2130968593;
		public static final int quick_action_shrink_from_topright_to_bottomleft = 2130968594;
		
	}


	
	public static final class color 
	{
		

		public static final int page_indicator 		= 0x7f0c001c;
		public static final int button_normal 		= 0x7f0c0006;
		public static final int text_pressed 		= 0x7f0c0023;
		
		public static final int busy_indicator 		= 0x7f0c0005;
		public static final int canvas 				= 0x7f0c0008;
		public static final int button_pressed 		= 0x7f0c0007;
		public static final int seek_progress 		= 0x7f0c001d;
		public static final int seek_thumb 			= 0x7f0c001e;
		public static final int text_border_focused = 0x7f0c001f;
		public static final int text_border_normal 	= 0x7f0c0020;
		public static final int text_border_pressed = 0x7f0c0021;
		public static final int text_normal 		= 0x7f0c0022;
		public static final int toolbar 			= 0x7f0c0025;
	}
	
	public static final class layout 
	{
		public static final int quick_action_main = 2130903089; 
		
		public static final int outline_entry 			= 2130903075;
		public static final int picker_entry 			= 2130903080;
		public static final int agfapdf_view_landscape 	= 2130903041;
		public static final int agfapdf_view 			= 2130903040;
		public static final int textentry 	= 2130903095;
		
		
		
		public static final int agfapdfactivity_searchdialog_fragment = 2130903046;
		public static final int toc_blankview 				= 2130903096;
		public static final int main = 2130903073;
		public static final int print_dialog = 2130903085;
		public static final int quick_action_horiz_separator = 2130903088;
		public static final int search_fragment_footer = 2130903093;
		public static final int quick_action_action_item_horizontal = 2130903086;
		public static final int quick_action_action_item_vertical = 2130903087;
		public static final int agfapdfactivity_actionbar =2130903043;
		public static final int agfapdfactivity = 2130903042;
		public static final int custom_actionbar = 2130903070;
		public static final int custom_impressum_dialog = 2130903071;
		public static final int quick_action_popup_horizontal = 2130903090;
		public static final int quick_action_popup_vertical = 2130903091;
		public static final int agfapdfactivity_searchdialog_listview_header = 2130903049;
		public static final int agfapdfactivity_fineprintdialog = 2130903044;
		public static final int agfapdfactivity_searchdialog_listview_cell = 2130903048;
		public static final int agfapdfactivity_searchdialog_fragment_special = 2130903047;
		public static final int agfapdfactivity_searchdialog = 2130903045;
		public static final int toc_edc_header = 2130903098;
		public static final int toc_edc_bookmark_footer = 2130903097;
		public static final int tocadapter_listview_cell = 2130903099;
		public static final int agfapdfpagepicker_thumbnail = 2130903050;
		public static final int agfapdfpagepicker_thumbnail_landscape = 2130903051;
		public static final int buttons = 2130903052;
		public static final int childbrowser = 2130903053;
		public static final int childbrowser_edc_plus_plus = 2130903055;
		public static final int childbrowser_edc = 2130903054;
		public static final int webviewconfirmationdialog	= 2130903102;
		
		public static final int internal_browser = 2130903072;
		public static final int video_player = 2130903100;
		public static final int mediaplayer_2 = 2130903074;
		public static final int video_player_pdf = 2130903101;
		public static final int youtubevideo_layout = 2130903104;
		public static final int webviewdialog = 2130903103;
		
	}
}
