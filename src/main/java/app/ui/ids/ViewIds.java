/*
 * Maps view names to fixed int ids, one public static final int field per name, with no methods or
 * instance state. Most fields are compile-time constants set where they are declared. The rest are
 * blank finals, declared without a value and set once in the static initializer at the end of the
 * class. Fields are declared in code-point order of their names, with capitals before lowercase.
 * Their values rise by exactly one per field in that order, from 2131361792 to 2131362583, and the
 * values set in the static block fill the gaps left among the declared ones.
 */
package app.ui.ids;

/** R values of the view IDs, for findViewById and layout binding. */
public final class ViewIds {
	/**
	 * The capitalised names come first because uppercase letters have lower code points than
	 * lowercase ones. ALT takes the smallest value in the class, 2131361792, and the fourteen
	 * capitalised fields run consecutively up to TOP_START at 2131361805.
	 */
	public static final int ALT = 2131361792;
	public static final int BOTTOM_END = 2131361793;
	public static final int BOTTOM_START = 2131361794;
	public static final int CTRL = 2131361795;
	public static final int FUNCTION = 2131361796;
	public static final int META = 2131361797;
	public static final int NO_DEBUG = 2131361798;
	public static final int SHIFT = 2131361799;
	public static final int SHOW_ALL = 2131361800;
	public static final int SHOW_PATH = 2131361801;
	public static final int SHOW_PROGRESS = 2131361802;
	public static final int SYM = 2131361803;
	public static final int TOP_END = 2131361804;
	public static final int TOP_START = 2131361805;
	/**
	 * accelerate is 2131361806 and accessibility_action_clickable_span is 2131361808. The value
	 * between them, 2131361807, belongs to acceptButton, which gets it in the static block rather
	 * than here.
	 */
	public static final int accelerate = 2131361806;
	/**
	 * A blank final, so it is not a constant variable under Java rules. It cannot be a case label
	 * in a switch or an annotation value. Each read from another class loads it at run time and
	 * triggers initialization of this class, whereas initialized fields such as accelerate are
	 * copied into the calling class when that class is compiled. Changing a value set in the
	 * static block therefore takes effect without recompiling callers. Changing an initialized
	 * value does not reach callers until they are recompiled.
	 */
	public static final int acceptButton;
	/**
	 * The thirty-two custom action ids run from suffix 0 to 31, but they are declared in string
	 * order: 0, 1, 10 to 19, 2, 20 to 29, 3, 30, 31, then 4 to 9. Values follow that same order,
	 * so a suffix cannot be added to the suffix-0 value to find an id. For example, 2131361809
	 * plus 2 gives 2131361811, which is accessibility_custom_action_10, while
	 * accessibility_custom_action_2 is 2131361821.
	 */
	public static final int accessibility_action_clickable_span = 2131361808;
	public static final int accessibility_custom_action_0 = 2131361809;
	public static final int accessibility_custom_action_1 = 2131361810;
	public static final int accessibility_custom_action_10 = 2131361811;
	public static final int accessibility_custom_action_11 = 2131361812;
	public static final int accessibility_custom_action_12 = 2131361813;
	public static final int accessibility_custom_action_13 = 2131361814;
	public static final int accessibility_custom_action_14 = 2131361815;
	public static final int accessibility_custom_action_15 = 2131361816;
	public static final int accessibility_custom_action_16 = 2131361817;
	public static final int accessibility_custom_action_17 = 2131361818;
	public static final int accessibility_custom_action_18 = 2131361819;
	public static final int accessibility_custom_action_19 = 2131361820;
	public static final int accessibility_custom_action_2 = 2131361821;
	public static final int accessibility_custom_action_20 = 2131361822;
	public static final int accessibility_custom_action_21 = 2131361823;
	public static final int accessibility_custom_action_22 = 2131361824;
	public static final int accessibility_custom_action_23 = 2131361825;
	public static final int accessibility_custom_action_24 = 2131361826;
	public static final int accessibility_custom_action_25 = 2131361827;
	public static final int accessibility_custom_action_26 = 2131361828;
	public static final int accessibility_custom_action_27 = 2131361829;
	public static final int accessibility_custom_action_28 = 2131361830;
	public static final int accessibility_custom_action_29 = 2131361831;
	public static final int accessibility_custom_action_3 = 2131361832;
	public static final int accessibility_custom_action_30 = 2131361833;
	public static final int accessibility_custom_action_31 = 2131361834;
	public static final int accessibility_custom_action_4 = 2131361835;
	public static final int accessibility_custom_action_5 = 2131361836;
	public static final int accessibility_custom_action_6 = 2131361837;
	public static final int accessibility_custom_action_7 = 2131361838;
	public static final int accessibility_custom_action_8 = 2131361839;
	public static final int accessibility_custom_action_9 = 2131361840;
	/**
	 * action0, actionButton and action_bar sort in that order because the character '0' (48) comes
	 * before 'B' (66), which comes before '_' (95). The same rule places each camelCase name ahead
	 * of the underscore name that shares its prefix.
	 */
	public static final int action0 = 2131361841;
	/**
	 * actionButton (2131361842, set in the static block) and action_button (2131361850) are
	 * separate ids with different values. A view tagged with one is not found by looking up the
	 * other.
	 */
	public static final int actionButton;
	public static final int action_bar = 2131361843;
	public static final int action_bar_activity_content = 2131361844;
	public static final int action_bar_container = 2131361845;
	public static final int action_bar_root = 2131361846;
	public static final int action_bar_spinner = 2131361847;
	public static final int action_bar_subtitle = 2131361848;
	public static final int action_bar_title = 2131361849;
	public static final int action_button = 2131361850;
	public static final int action_container = 2131361851;
	public static final int action_context_bar = 2131361852;
	public static final int action_divider = 2131361853;
	public static final int action_image = 2131361854;
	public static final int action_menu_divider = 2131361855;
	public static final int action_menu_presenter = 2131361856;
	public static final int action_mode_bar = 2131361857;
	public static final int action_mode_bar_stub = 2131361858;
	public static final int action_mode_close_button = 2131361859;
	public static final int action_text = 2131361860;
	/**
	 * actions is 2131361861, and the three fields after activity_chooser_view_content and add are
	 * all blank finals.
	 */
	public static final int actions = 2131361861;
	public static final int activity_chooser_view_content = 2131361862;
	public static final int add = 2131361863;
	/**
	 * addConnectionButton, adjustmentsButton and adjustmentsContainer are blank finals that take
	 * the consecutive values 2131361864, 2131361865 and 2131361866 in the static block. None of
	 * them can appear in a switch case.
	 */
	public static final int addConnectionButton;
	public static final int adjustmentsButton;
	public static final int adjustmentsContainer;
	public static final int alertTitle = 2131361867;
	public static final int aligned = 2131361868;
	public static final int all = 2131361869;
	public static final int always = 2131361870;
	public static final int animateToEnd = 2131361871;
	public static final int animateToStart = 2131361872;
	public static final int app_bar_layout = 2131361873;
	public static final int asConfigured = 2131361874;
	public static final int async = 2131361875;
	public static final int attribute_input = 2131361876;
	public static final int attribute_name = 2131361877;
	public static final int attribute_submit = 2131361878;
	public static final int attribute_verified_tick = 2131361879;
	public static final int attribution = 2131361880;
	public static final int author = 2131361881;
	public static final int auto = 2131361882;
	public static final int autoComplete = 2131361883;
	public static final int autoCompleteToEnd = 2131361884;
	public static final int autoCompleteToStart = 2131361885;
	/**
	 * avatar, avatarView, avatar_layout and avatar_view are four distinct consecutive ids,
	 * 2131361886 to 2131361889. Names that differ only in camelCase versus underscore spelling
	 * still refer to different values.
	 */
	public static final int avatar = 2131361886;
	public static final int avatarView = 2131361887;
	public static final int avatar_layout = 2131361888;
	public static final int avatar_view = 2131361889;
	/**
	 * backButton gets 2131361890 in the static block, between avatar_view at 2131361889 and
	 * background at 2131361891.
	 */
	public static final int backButton;
	public static final int background = 2131361891;
	public static final int barrier = 2131361892;
	public static final int baseline = 2131361893;
	/**
	 * baselineCheckBox is set in the static block to 2131361894, one above baseline.
	 */
	public static final int baselineCheckBox;
	public static final int beginOnFirstDraw = 2131361895;
	public static final int beginning = 2131361896;
	/**
	 * The four bitrate fields are all blank finals. In the static block they take 2131361897 to
	 * 2131361900 in the same order they are declared here.
	 */
	public static final int bitrateEditText;
	public static final int bitrateProgressTextView;
	public static final int bitrateSeekBar;
	public static final int bitrateTextView;
	public static final int blocking = 2131361901;
	public static final int bottom = 2131361902;
	/**
	 * bottomLayout (2131361903, static block) sits between bottom and bottom_padding because 'L'
	 * sorts before '_'.
	 */
	public static final int bottomLayout;
	public static final int bottom_padding = 2131361904;
	public static final int bottom_to_top = 2131361905;
	public static final int bounce = 2131361906;
	/**
	 * brightnessButton and brightnessSeekBar are both set in the static block, to 2131361907 and
	 * 2131361908.
	 */
	public static final int brightnessButton;
	public static final int brightnessSeekBar;
	public static final int buttonPanel = 2131361909;
	public static final int cache_measures = 2131361910;
	/**
	 * cameraButton and cameraSettingsLayout take 2131361911 and 2131361912 from the static block.
	 * cancel_action, which follows them, is initialized here.
	 */
	public static final int cameraButton;
	public static final int cameraSettingsLayout;
	public static final int cancel_action = 2131361913;
	public static final int cancel_button = 2131361914;
	public static final int card_links = 2131361915;
	public static final int card_list = 2131361916;
	public static final int cellLayout = 2131361917;
	public static final int cell_content = 2131361918;
	public static final int center = 2131361919;
	public static final int centerGuideline = 2131361920;
	public static final int center_horizontal = 2131361921;
	public static final int center_vertical = 2131361922;
	public static final int chain = 2131361923;
	public static final int chains = 2131361924;
	/**
	 * The chat_ names come before the chathead_ names because '_' (95) sorts before 'h' (104) at
	 * the fifth character.
	 */
	public static final int chat_avatar_container = 2131361925;
	public static final int chat_full_body = 2131361926;
	public static final int chat_overlay_overflow_fade = 2131361927;
	public static final int chathead_avatar = 2131361928;
	public static final int chathead_root = 2131361929;
	public static final int chathead_text_body = 2131361930;
	public static final int chathead_text_container = 2131361931;
	public static final int chathead_text_header = 2131361932;
	/**
	 * checkBox and checkbox differ only in the case of one letter. Java identifiers are
	 * case-sensitive, so these are two fields with values 2131361933 and 2131361934. checkBox is a
	 * blank final and checkbox is a constant.
	 */
	public static final int checkBox;
	public static final int checkbox = 2131361934;
	public static final int checked = 2131361935;
	public static final int chip = 2131361936;
	public static final int chip1 = 2131361937;
	public static final int chip2 = 2131361938;
	public static final int chip3 = 2131361939;
	public static final int chip_group = 2131361940;
	public static final int chronometer = 2131361941;
	public static final int clear_search = 2131361942;
	public static final int clear_text = 2131361943;
	public static final int clip_horizontal = 2131361944;
	public static final int clip_vertical = 2131361945;
	public static final int close_button = 2131361946;
	/**
	 * codecInfoTextView is set to 2131361947 in the static block, between close_button and
	 * coil_request_manager.
	 */
	public static final int codecInfoTextView;
	public static final int coil_request_manager = 2131361948;
	public static final int collapseActionView = 2131361949;
	public static final int column = 2131361950;
	public static final int column_reverse = 2131361951;
	public static final int compose_action_button = 2131361952;
	public static final int composer_container = 2131361953;
	public static final int composer_edit_text_layout = 2131361954;
	public static final int composer_holder = 2131361955;
	public static final int composer_holder_divider = 2131361956;
	public static final int composer_input_icons_recycler_view = 2131361957;
	public static final int composer_input_view = 2131361958;
	public static final int composer_lower_border = 2131361959;
	public static final int composer_upper_border = 2131361960;
	public static final int composer_view_pager = 2131361961;
	public static final int confirm_button = 2131361962;
	/**
	 * connectButton is a constant initialized here. The connection fields around it are mostly
	 * blank finals, so in a switch over ids only connectButton and connectionContainer could be
	 * case labels from this group.
	 */
	public static final int connectButton = 2131361963;
	/**
	 * connectionAutomatic, connectionLinearLayout, connectionManual, connectionManualDetails,
	 * connectionRequestTextView and connectionsAvailablePopup are all assigned in the static
	 * block. Their values are 2131361964 and then 2131361966 to 2131361970.
	 */
	public static final int connectionAutomatic;
	/**
	 * connectionContainer at 2131361965 is the one constant inside a run of blank finals. It takes
	 * the value between connectionAutomatic and connectionLinearLayout.
	 */
	public static final int connectionContainer = 2131361965;
	public static final int connectionLinearLayout;
	public static final int connectionManual;
	public static final int connectionManualDetails;
	public static final int connectionRequestTextView;
	public static final int connectionsAvailablePopup;
	public static final int constraint_layout = 2131361971;
	public static final int container = 2131361972;
	/**
	 * containerLayout is set to 2131361973 in the static block. It sorts after container because
	 * the shorter string is a prefix of the longer one.
	 */
	public static final int containerLayout;
	public static final int content = 2131361974;
	public static final int contentPanel = 2131361975;
	public static final int conversation_coordinator = 2131361976;
	public static final int conversation_coordinator_layout = 2131361977;
	public static final int conversation_ended_label = 2131361978;
	public static final int conversation_fragment_root = 2131361979;
	public static final int conversation_list = 2131361980;
	public static final int conversations_list_root = 2131361981;
	public static final int coordinator = 2131361982;
	public static final int cos = 2131361983;
	public static final int custom = 2131361984;
	public static final int customPanel = 2131361985;
	public static final int cut = 2131361986;
	public static final int dataBinding = 2131361987;
	public static final int date_picker_actions = 2131361988;
	public static final int debugPreferencesFragment = 2131361989;
	public static final int decelerate = 2131361990;
	public static final int decelerateAndComplete = 2131361991;
	public static final int decor_content_parent = 2131361992;
	public static final int default_activity_button = 2131361993;
	public static final int deleteButton = 2131361994;
	public static final int deltaRelative = 2131361995;
	/**
	 * denyButton is a blank final at 2131361996. deleteButton, two fields earlier, is a constant
	 * at 2131361994.
	 */
	public static final int denyButton;
	public static final int dependency_ordering = 2131361997;
	public static final int description = 2131361998;
	public static final int design_bottom_sheet = 2131361999;
	public static final int design_menu_item_action_area = 2131362000;
	public static final int design_menu_item_action_area_stub = 2131362001;
	public static final int design_menu_item_text = 2131362002;
	public static final int design_navigation_view = 2131362003;
	/**
	 * devicesRecyclerView takes 2131362004 in the static block. It sorts between
	 * design_navigation_view and dialog_button because 'v' comes after 's' and before 'i' only at
	 * the third character: "dev" sits between "des" and "dia".
	 */
	public static final int devicesRecyclerView;
	public static final int dialog_button = 2131362005;
	public static final int dimensions = 2131362006;
	public static final int direct = 2131362007;
	public static final int disableHome = 2131362008;
	public static final int disablePostScroll = 2131362009;
	public static final int disableScroll = 2131362010;
	public static final int disabled_view = 2131362011;
	public static final int dismiss = 2131362012;
	public static final int divider = 2131362013;
	public static final int dot1 = 2131362014;
	public static final int dot2 = 2131362015;
	public static final int dot3 = 2131362016;
	public static final int dragDown = 2131362017;
	public static final int dragEnd = 2131362018;
	public static final int dragLeft = 2131362019;
	public static final int dragRight = 2131362020;
	public static final int dragStart = 2131362021;
	public static final int dragUp = 2131362022;
	public static final int dropdown_menu = 2131362023;
	public static final int easeIn = 2131362024;
	public static final int easeInOut = 2131362025;
	public static final int easeOut = 2131362026;
	public static final int edit_query = 2131362027;
	public static final int empty_action_button = 2131362028;
	public static final int empty_text_subtitle = 2131362029;
	public static final int empty_text_title = 2131362030;
	public static final int empty_view_layout = 2131362031;
	/**
	 * Of the eight encoder and encoding fields, encoderContainer at 2131362034 is the only
	 * constant. The other seven are set in the static block to 2131362032, 2131362033 and
	 * 2131362035 to 2131362040.
	 */
	public static final int encoderAutomatic;
	public static final int encoderButton;
	public static final int encoderContainer = 2131362034;
	public static final int encoderManual;
	public static final int encoderManualDetails;
	public static final int encoderNameTextView;
	public static final int encodersLinearLayout;
	/**
	 * encodingDelaytextView has a lowercase t in the middle and is used exactly as spelled. It
	 * sorts after encodersLinearLayout because "encodi" follows "encode".
	 */
	public static final int encodingDelaytextView;
	public static final int encodingSettingsLayout;
	public static final int end = 2131362041;
	public static final int end_padder = 2131362042;
	public static final int enterAlways = 2131362043;
	public static final int enterAlwaysCollapsed = 2131362044;
	public static final int error_card_layout = 2131362045;
	public static final int error_layout_article = 2131362046;
	public static final int error_layout_conversation = 2131362047;
	public static final int error_layout_empty_screen = 2131362048;
	public static final int error_layout_home_screen = 2131362049;
	public static final int error_layout_inbox = 2131362050;
	public static final int error_layout_sheet = 2131362051;
	public static final int error_text = 2131362052;
	public static final int event_name = 2131362053;
	public static final int exitUntilCollapsed = 2131362054;
	public static final int expand_activities_button = 2131362055;
	public static final int expand_arrow = 2131362056;
	public static final int expanded_fragment = 2131362057;
	public static final int expanded_menu = 2131362058;
	/**
	 * exposureProgressTextView and exposureSeekBar are constants. The other ProgressTextView and
	 * SeekBar pairs in this class (bitrate, frameRefresh, framerate, keyframe, latency), along
	 * with brightnessSeekBar and whiteBalanceSeekBar, are blank finals.
	 */
	public static final int exposureProgressTextView = 2131362059;
	public static final int exposureSeekBar = 2131362060;
	public static final int fade = 2131362061;
	public static final int feedbackButton;
	public static final int fill = 2131362063;
	public static final int fill_horizontal = 2131362064;
	public static final int fill_vertical = 2131362065;
	public static final int filled = 2131362066;
	public static final int fitToContents = 2131362067;
	public static final int fixed = 2131362068;
	public static final int flag_view = 2131362069;
	/**
	 * flashButton at 2131362070 is a blank final. It falls between flag_view and flex_end because
	 * "flas" follows "flag" and precedes "fle".
	 */
	public static final int flashButton;
	public static final int flex_end = 2131362071;
	public static final int flex_start = 2131362072;
	public static final int flip = 2131362073;
	public static final int floating = 2131362074;
	/**
	 * forceIFrameCheckBox (2131362075) and fpsTextView (2131362077) are set in the static block.
	 * forever between them is a constant at 2131362076.
	 */
	public static final int forceIFrameCheckBox;
	public static final int forever = 2131362076;
	public static final int fpsTextView;
	public static final int fragment = 2131362078;
	/**
	 * fragmentContainer (2131362079, static block) and fragment_container (2131362080, constant)
	 * are adjacent but different ids. A lookup with the wrong spelling of this name finds a
	 * different view, or none.
	 */
	public static final int fragmentContainer;
	public static final int fragment_container = 2131362080;
	public static final int fragment_container_view_tag = 2131362081;
	/**
	 * The four frame fields take 2131362082 to 2131362085 in the static block. The frameRefresh
	 * pair comes first because 'R' (82) sorts before 'r' (114).
	 */
	public static final int frameRefreshProgressTextView;
	public static final int frameRefreshSeekBar;
	public static final int framerateProgressTextView;
	public static final int framerateSeekBar;
	public static final int full_image = 2131362086;
	public static final int fullscreen_video_layout = 2131362087;
	public static final int gallery_content_layout = 2131362088;
	public static final int gallery_empty_view = 2131362089;
	public static final int gallery_expand_button = 2131362090;
	public static final int gallery_recycler_view = 2131362091;
	public static final int gallery_root_view = 2131362092;
	public static final int ghost_view = 2131362093;
	public static final int ghost_view_holder = 2131362094;
	/**
	 * glCheckBox at 2131362095 is the only blank final among the g names.
	 */
	public static final int glCheckBox;
	public static final int gone = 2131362096;
	public static final int graph = 2131362097;
	public static final int graph_wrap = 2131362098;
	public static final int group_divider = 2131362099;
	public static final int grouping = 2131362100;
	public static final int groups = 2131362101;
	public static final int guideline = 2131362102;
	public static final int guideline2 = 2131362103;
	public static final int guideline3 = 2131362104;
	/**
	 * guideline, guideline2, guideline3 and guideline8 are consecutive at 2131362102 to
	 * 2131362105. There are no fields with suffixes 4 to 7, so the gap in suffixes leaves no gap
	 * in values.
	 */
	public static final int guideline8 = 2131362105;
	public static final int height = 2131362106;
	public static final int hideable = 2131362107;
	public static final int home = 2131362108;
	public static final int homeAsUp = 2131362109;
	public static final int home_coordinator_layout = 2131362110;
	public static final int honorRequest = 2131362111;
	public static final int horizontalGuideline = 2131362112;
	public static final int icon = 2131362113;
	public static final int icon_frame = 2131362114;
	public static final int icon_group = 2131362115;
	public static final int ifRoom = 2131362116;
	public static final int ignore = 2131362117;
	public static final int ignoreRequest = 2131362118;
	public static final int image = 2131362119;
	public static final int image_holder = 2131362120;
	public static final int inbox_fragment = 2131362121;
	public static final int inbox_layout = 2131362122;
	public static final int inbox_recycler_view = 2131362123;
	public static final int info = 2131362124;
	public static final int input = 2131362125;
	public static final int input_icon_image_view = 2131362126;
	public static final int input_text = 2131362127;
	/**
	 * The run of ids sharing this prefix covers 2131362128 to 2131362219, which is 92 consecutive
	 * values, all constants. Every name starting with this prefix falls inside that range.
	 */
	public static final int intercom_article_close = 2131362128;
	public static final int intercom_article_close_background = 2131362129;
	public static final int intercom_article_error = 2131362130;
	public static final int intercom_article_retry = 2131362131;
	public static final int intercom_article_webview_root = 2131362132;
	public static final int intercom_author_avatar = 2131362133;
	public static final int intercom_avatar_spacer = 2131362134;
	public static final int intercom_bio_icon = 2131362135;
	public static final int intercom_bottom_spacer = 2131362136;
	public static final int intercom_bubble = 2131362137;
	public static final int intercom_carousel_action_layout = 2131362138;
	public static final int intercom_carousel_close_container = 2131362139;
	public static final int intercom_carousel_content_container = 2131362140;
	public static final int intercom_carousel_fragment_root = 2131362141;
	public static final int intercom_carousel_gradient = 2131362142;
	public static final int intercom_carousel_root = 2131362143;
	public static final int intercom_carousel_scroll_view = 2131362144;
	public static final int intercom_close = 2131362145;
	public static final int intercom_close_background = 2131362146;
	public static final int intercom_collapsing_bio = 2131362147;
	public static final int intercom_collapsing_bio_layout = 2131362148;
	public static final int intercom_collapsing_location = 2131362149;
	public static final int intercom_collapsing_location_layout = 2131362150;
	public static final int intercom_collapsing_office_hours = 2131362151;
	public static final int intercom_collapsing_role = 2131362152;
	public static final int intercom_collapsing_role_layout = 2131362153;
	public static final int intercom_collapsing_subtitle = 2131362154;
	/**
	 * Avatar suffixes 1 to 3 are single digits, so string order matches numeric order here, unlike
	 * the accessibility custom actions. A fourth field with suffix 10 would sort between 1 and 2.
	 */
	public static final int intercom_collapsing_team_avatar1 = 2131362155;
	public static final int intercom_collapsing_team_avatar2 = 2131362156;
	public static final int intercom_collapsing_team_avatar3 = 2131362157;
	public static final int intercom_collapsing_team_bio = 2131362158;
	/**
	 * The three team name ids are 2131362159, 2131362160 and 2131362161 in suffix order.
	 */
	public static final int intercom_collapsing_team_name_1 = 2131362159;
	public static final int intercom_collapsing_team_name_2 = 2131362160;
	public static final int intercom_collapsing_team_name_3 = 2131362161;
	public static final int intercom_collapsing_teammate_active_state = 2131362162;
	public static final int intercom_collapsing_teammate_avatar1 = 2131362163;
	public static final int intercom_collapsing_teammate_avatar2 = 2131362164;
	public static final int intercom_collapsing_teammate_avatar3 = 2131362165;
	public static final int intercom_collapsing_title = 2131362166;
	public static final int intercom_collapsing_title_name_only = 2131362167;
	public static final int intercom_container_card_title = 2131362168;
	public static final int intercom_container_fade_view = 2131362169;
	public static final int intercom_conversation_card_title = 2131362170;
	public static final int intercom_group_avatar_holder = 2131362171;
	public static final int intercom_group_conversations_banner = 2131362172;
	public static final int intercom_group_conversations_banner_title = 2131362173;
	public static final int intercom_help_center_webview = 2131362174;
	public static final int intercom_home_close_container = 2131362175;
	public static final int intercom_home_link_container = 2131362176;
	public static final int intercom_home_link_shadow = 2131362177;
	public static final int intercom_inbox_content = 2131362178;
	public static final int intercom_inbox_row_layout = 2131362179;
	public static final int intercom_left_item_layout = 2131362180;
	public static final int intercom_link = 2131362181;
	public static final int intercom_location_icon = 2131362182;
	public static final int intercom_message_summary = 2131362183;
	public static final int intercom_messenger_card_webview = 2131362184;
	public static final int intercom_overlay_root = 2131362185;
	public static final int intercom_page_navigation_layout = 2131362186;
	public static final int intercom_rating_options_layout = 2131362187;
	public static final int intercom_rating_tell_us_more_button = 2131362188;
	public static final int intercom_reply_options = 2131362189;
	public static final int intercom_role_icon = 2131362190;
	public static final int intercom_sheet_webview = 2131362191;
	public static final int intercom_state_container = 2131362192;
	public static final int intercom_team_profile = 2131362193;
	public static final int intercom_team_profiles_layout = 2131362194;
	public static final int intercom_teammate_group_separator = 2131362195;
	public static final int intercom_teammate_profile_container_view = 2131362196;
	public static final int intercom_temporary_message = 2131362197;
	public static final int intercom_temporary_message_image = 2131362198;
	public static final int intercom_time_stamp = 2131362199;
	public static final int intercom_toolbar = 2131362200;
	public static final int intercom_toolbar_avatar = 2131362201;
	public static final int intercom_toolbar_avatar_active_state = 2131362202;
	public static final int intercom_toolbar_close = 2131362203;
	public static final int intercom_toolbar_divider = 2131362204;
	public static final int intercom_toolbar_greeting = 2131362205;
	public static final int intercom_toolbar_inbox = 2131362206;
	public static final int intercom_toolbar_intro = 2131362207;
	public static final int intercom_toolbar_logo = 2131362208;
	public static final int intercom_toolbar_subtitle = 2131362209;
	public static final int intercom_toolbar_title = 2131362210;
	public static final int intercom_toolbar_title_container = 2131362211;
	public static final int intercom_unread_dot = 2131362212;
	public static final int intercom_user_name = 2131362213;
	public static final int intercom_video_thumbnail = 2131362214;
	public static final int intercom_video_thumbnail_play_button = 2131362215;
	public static final int intercom_view_pager = 2131362216;
	public static final int intercom_webview_article = 2131362217;
	public static final int intercom_you_rated_image_view = 2131362218;
	public static final int intercom_you_rated_layout = 2131362219;
	public static final int invisible = 2131362220;
	/**
	 * ipTextView is a blank final at 2131362221, between invisible and italic.
	 */
	public static final int ipTextView;
	public static final int italic = 2131362222;
	/**
	 * itemAccesory and itemText are set to 2131362223 and 2131362224 in the static block. The name
	 * itemAccesory is spelled as shown, and any reference must match it exactly.
	 */
	public static final int itemAccesory;
	public static final int itemText;
	public static final int item_segment_tv = 2131362225;
	public static final int item_touch_helper_previous_elevation = 2131362226;
	public static final int jumpToEnd = 2131362227;
	public static final int jumpToStart = 2131362228;
	/**
	 * keyframeProgressTextView and keyframeSeekBar take 2131362229 and 2131362230 in the static
	 * block.
	 */
	public static final int keyframeProgressTextView;
	public static final int keyframeSeekBar;
	public static final int labeled = 2131362231;
	public static final int largeLabel = 2131362232;
	/**
	 * latencyProgressTextView and latencySeekBar take 2131362233 and 2131362234 in the static
	 * block.
	 */
	public static final int latencyProgressTextView;
	public static final int latencySeekBar;
	public static final int launcher_badge_count = 2131362235;
	public static final int launcher_icon = 2131362236;
	public static final int launcher_root = 2131362237;
	public static final int layout = 2131362238;
	public static final int left = 2131362239;
	public static final int left_to_right = 2131362240;
	public static final int lightbox_button_layout = 2131362241;
	public static final int lightbox_close_button = 2131362242;
	public static final int lightbox_image = 2131362243;
	public static final int lightbox_send_button = 2131362244;
	/**
	 * line1 and line3 are adjacent at 2131362245 and 2131362246, because no line2 field exists.
	 */
	public static final int line1 = 2131362245;
	public static final int line3 = 2131362246;
	public static final int linear = 2131362247;
	public static final int link_composer_container = 2131362248;
	public static final int link_container = 2131362249;
	public static final int link_root = 2131362250;
	public static final int link_title_bar = 2131362251;
	public static final int link_view = 2131362252;
	/**
	 * linkedin_button follows link_view because '_' (95) sorts before 'e' (101) at the fifth
	 * character.
	 */
	public static final int linkedin_button = 2131362253;
	public static final int listMode = 2131362254;
	public static final int list_item = 2131362255;
	/**
	 * liveImageView and liveTextView are blank finals at 2131362256 and 2131362257.
	 */
	public static final int liveImageView;
	public static final int liveTextView;
	public static final int loading_layout = 2131362258;
	public static final int loading_view = 2131362259;
	/**
	 * mainLayout takes 2131362260 in the static block.
	 */
	public static final int mainLayout;
	public static final int masked = 2131362261;
	public static final int media_actions = 2131362262;
	public static final int message = 2131362263;
	public static final int messenger_card_layout = 2131362264;
	public static final int messenger_container = 2131362265;
	public static final int metadata = 2131362266;
	public static final int middle = 2131362267;
	public static final int mini = 2131362268;
	/**
	 * mirrorSwitch is a blank final at 2131362269, between mini and month_grid.
	 */
	public static final int mirrorSwitch;
	public static final int month_grid = 2131362270;
	public static final int month_navigation_bar = 2131362271;
	public static final int month_navigation_fragment_toggle = 2131362272;
	public static final int month_navigation_next = 2131362273;
	public static final int month_navigation_previous = 2131362274;
	public static final int month_title = 2131362275;
	public static final int motion_base = 2131362276;
	/**
	 * The mtrl_ ids occupy 2131362277 to 2131362297 consecutively, all constants.
	 */
	public static final int mtrl_calendar_day_selector_frame = 2131362277;
	public static final int mtrl_calendar_days_of_week = 2131362278;
	public static final int mtrl_calendar_frame = 2131362279;
	public static final int mtrl_calendar_main_pane = 2131362280;
	public static final int mtrl_calendar_months = 2131362281;
	public static final int mtrl_calendar_selection_frame = 2131362282;
	public static final int mtrl_calendar_text_input_frame = 2131362283;
	public static final int mtrl_calendar_year_selector_frame = 2131362284;
	public static final int mtrl_card_checked_layer_id = 2131362285;
	public static final int mtrl_child_content_container = 2131362286;
	public static final int mtrl_internal_children_alpha_tag = 2131362287;
	public static final int mtrl_motion_snapshot_view = 2131362288;
	public static final int mtrl_picker_fullscreen = 2131362289;
	public static final int mtrl_picker_header = 2131362290;
	public static final int mtrl_picker_header_selection_text = 2131362291;
	public static final int mtrl_picker_header_title_and_selection = 2131362292;
	public static final int mtrl_picker_header_toggle = 2131362293;
	public static final int mtrl_picker_text_input_date = 2131362294;
	public static final int mtrl_picker_text_input_range_end = 2131362295;
	public static final int mtrl_picker_text_input_range_start = 2131362296;
	public static final int mtrl_picker_title_text = 2131362297;
	public static final int multi_attribute_label = 2131362298;
	public static final int multiply = 2131362299;
	public static final int navigation_header_container = 2131362300;
	/**
	 * networkAutomatic, networkManual and networkManualDetails are set in the static block to
	 * 2131362301, 2131362303 and 2131362304. networkContainer, between them, is the constant
	 * 2131362302, the same pattern seen with the connection and encoder groups.
	 */
	public static final int networkAutomatic;
	public static final int networkContainer = 2131362302;
	public static final int networkManual;
	public static final int networkManualDetails;
	public static final int never = 2131362305;
	public static final int new_conversation_button = 2131362306;
	public static final int new_conversation_card_layout = 2131362307;
	public static final int new_conversation_container = 2131362308;
	public static final int no = 2131362309;
	public static final int noScroll = 2131362310;
	public static final int none = 2131362311;
	public static final int normal = 2131362312;
	public static final int note_composer_container = 2131362313;
	public static final int note_layout = 2131362314;
	public static final int note_touch_target = 2131362315;
	public static final int note_view = 2131362316;
	public static final int notification_background = 2131362317;
	public static final int notification_main_column = 2131362318;
	public static final int notification_main_column_container = 2131362319;
	public static final int notification_pill = 2131362320;
	public static final int notification_root = 2131362321;
	public static final int nowrap = 2131362322;
	public static final int off = 2131362323;
	public static final int office_hours = 2131362324;
	public static final int on = 2131362325;
	public static final int onAttachStateChangeListener = 2131362326;
	public static final int onDateChanged = 2131362327;
	/**
	 * The five display option fields are blank finals. In string order Black, Bright, Dim,
	 * FullBright, Normal they take 2131362328 to 2131362332, so value order follows spelling, not
	 * any brightness scale.
	 */
	public static final int optionDisplayBlack;
	public static final int optionDisplayBright;
	public static final int optionDisplayDim;
	public static final int optionDisplayFullBright;
	public static final int optionDisplayNormal;
	public static final int outline = 2131362333;
	/**
	 * overlayContainer is set to 2131362334 in the static block.
	 */
	public static final int overlayContainer;
	public static final int packed = 2131362335;
	public static final int parallax = 2131362336;
	public static final int parent = 2131362337;
	public static final int parentPanel = 2131362338;
	public static final int parentRelative = 2131362339;
	public static final int parent_matrix = 2131362340;
	public static final int password_toggle = 2131362341;
	public static final int path = 2131362342;
	public static final int pathRelative = 2131362343;
	public static final int peekHeight = 2131362344;
	public static final int percent = 2131362345;
	public static final int pin = 2131362346;
	/**
	 * popup is a blank final at 2131362347. popup2Guideline and popupGuideline follow it as
	 * constants because '2' sorts before 'G'.
	 */
	public static final int popup;
	public static final int popup2Guideline = 2131362348;
	public static final int popupGuideline = 2131362349;
	public static final int position = 2131362350;
	public static final int postLayout = 2131362351;
	public static final int post_container = 2131362352;
	public static final int post_touch_target = 2131362353;
	public static final int post_view = 2131362354;
	public static final int preview_avatar = 2131362355;
	public static final int preview_name = 2131362356;
	public static final int preview_summary = 2131362357;
	public static final int profile_toolbar = 2131362358;
	public static final int profile_toolbar_coordinator = 2131362359;
	/**
	 * progressBar and progress_bar are separate constants, 2131362360 and 2131362361.
	 */
	public static final int progressBar = 2131362360;
	public static final int progress_bar = 2131362361;
	public static final int progress_circular = 2131362362;
	public static final int progress_horizontal = 2131362363;
	public static final int prompt_text = 2131362364;
	/**
	 * qcomCheckBox takes 2131362365 in the static block.
	 */
	public static final int qcomCheckBox;
	public static final int quick_reply_layout = 2131362366;
	public static final int radial = 2131362367;
	public static final int radio = 2131362368;
	public static final int rate_your_conversation_text_view = 2131362369;
	public static final int ratio = 2131362370;
	public static final int reaction_input_view = 2131362371;
	public static final int reaction_text = 2131362372;
	public static final int recent_conversation_card_layout = 2131362373;
	public static final int recent_conversation_header = 2131362374;
	public static final int rectangles = 2131362375;
	public static final int recycler_view = 2131362376;
	public static final int reload_button = 2131362377;
	public static final int reply_options = 2131362378;
	/**
	 * resolution_segmented_control is the only underscore-separated name among the fields assigned
	 * in the static block. It takes 2131362379 there.
	 */
	public static final int resolution_segmented_control;
	public static final int restart = 2131362380;
	public static final int reverse = 2131362381;
	public static final int reverseSawtooth = 2131362382;
	public static final int right = 2131362383;
	public static final int right_icon = 2131362384;
	public static final int right_side = 2131362385;
	public static final int right_to_left = 2131362386;
	/**
	 * rootView (2131362387, static block) and root_view (2131362388, constant) are distinct ids.
	 */
	public static final int rootView;
	public static final int root_view = 2131362388;
	public static final int rounded = 2131362389;
	public static final int row = 2131362390;
	public static final int row_index_key = 2131362391;
	public static final int row_reverse = 2131362392;
	public static final int safeGuidelineTop = 2131362393;
	public static final int save_non_transition_alpha = 2131362394;
	public static final int save_overlay_view = 2131362395;
	public static final int sawtooth = 2131362396;
	public static final int scale = 2131362397;
	public static final int screen = 2131362398;
	public static final int scroll = 2131362399;
	public static final int scrollIndicatorDown = 2131362400;
	public static final int scrollIndicatorUp = 2131362401;
	/**
	 * scrollView and scroll_view are separate constants at 2131362402 and 2131362403. scrollable
	 * follows them because 'a' (97) sorts after '_' (95).
	 */
	public static final int scrollView = 2131362402;
	public static final int scroll_view = 2131362403;
	public static final int scrollable = 2131362404;
	public static final int search_badge = 2131362405;
	public static final int search_bar = 2131362406;
	public static final int search_button = 2131362407;
	public static final int search_close_btn = 2131362408;
	public static final int search_edit_frame = 2131362409;
	public static final int search_go_btn = 2131362410;
	public static final int search_mag_icon = 2131362411;
	public static final int search_plate = 2131362412;
	public static final int search_src_text = 2131362413;
	public static final int search_voice_btn = 2131362414;
	public static final int see_previous = 2131362415;
	public static final int seekbar = 2131362416;
	public static final int seekbar_value = 2131362417;
	public static final int select_dialog_listview = 2131362418;
	public static final int selected = 2131362419;
	public static final int send_button = 2131362420;
	public static final int send_button_fading_background = 2131362421;
	public static final int separator = 2131362422;
	/**
	 * settingsButton is a blank final at 2131362423. settingsLayout, right after it, is the
	 * constant 2131362424.
	 */
	public static final int settingsButton;
	public static final int settingsLayout = 2131362424;
	public static final int sheet_root = 2131362425;
	public static final int sheet_view = 2131362426;
	public static final int shortcut = 2131362427;
	public static final int showCustom = 2131362428;
	public static final int showHome = 2131362429;
	public static final int showTitle = 2131362430;
	public static final int sin = 2131362431;
	public static final int skipCollapsed = 2131362432;
	public static final int slide = 2131362433;
	public static final int smallLabel = 2131362434;
	public static final int snackbar_action = 2131362435;
	public static final int snackbar_text = 2131362436;
	public static final int snap = 2131362437;
	public static final int snapMargins = 2131362438;
	public static final int social_button_layout = 2131362439;
	public static final int space_around = 2131362440;
	public static final int space_between = 2131362441;
	public static final int space_evenly = 2131362442;
	public static final int spacer = 2131362443;
	public static final int spinner = 2131362444;
	public static final int spline = 2131362445;
	public static final int split_action_bar = 2131362446;
	public static final int spread = 2131362447;
	public static final int spread_inside = 2131362448;
	public static final int square = 2131362449;
	public static final int src_atop = 2131362450;
	public static final int src_in = 2131362451;
	public static final int src_over = 2131362452;
	public static final int standard = 2131362453;
	public static final int start = 2131362454;
	/**
	 * startButton takes 2131362455 in the static block. start, startHorizontal and startVertical
	 * around it are constants.
	 */
	public static final int startButton;
	public static final int startHorizontal = 2131362456;
	public static final int startVertical = 2131362457;
	public static final int staticLayout = 2131362458;
	public static final int staticPostLayout = 2131362459;
	/**
	 * statusImageView is a constant at 2131362460, while statusTextView right after it is a blank
	 * final at 2131362461. Only the first of the two can be a switch case label.
	 */
	public static final int statusImageView = 2131362460;
	public static final int statusTextView;
	public static final int status_bar_latest_event_content = 2131362462;
	public static final int stop = 2131362463;
	public static final int streamContainer = 2131362464;
	public static final int stretch = 2131362465;
	public static final int submenuarrow = 2131362466;
	public static final int submit_area = 2131362467;
	public static final int surfaceContainer = 2131362468;
	/**
	 * surfaceView and switchCameraButton are set to 2131362469 and 2131362470 in the static block.
	 * surfaceContainer and switchWidget on either side are constants.
	 */
	public static final int surfaceView;
	public static final int switchCameraButton;
	public static final int switchWidget = 2131362471;
	public static final int tabMode = 2131362472;
	public static final int tag_accessibility_actions = 2131362473;
	public static final int tag_accessibility_clickable_spans = 2131362474;
	public static final int tag_accessibility_heading = 2131362475;
	public static final int tag_accessibility_pane_title = 2131362476;
	public static final int tag_screen_reader_focusable = 2131362477;
	public static final int tag_transition_group = 2131362478;
	public static final int tag_unhandled_key_event_manager = 2131362479;
	public static final int tag_unhandled_key_listeners = 2131362480;
	public static final int team_wallpaper_image = 2131362481;
	public static final int teammate_wallpaper_image = 2131362482;
	public static final int test_checkbox_android_button_tint = 2131362483;
	public static final int test_checkbox_app_button_tint = 2131362484;
	public static final int test_radiobutton_android_button_tint = 2131362485;
	public static final int test_radiobutton_app_button_tint = 2131362486;
	public static final int text = 2131362487;
	public static final int text2 = 2131362488;
	public static final int textEnd = 2131362489;
	public static final int textSpacerNoButtons = 2131362490;
	public static final int textSpacerNoTitle = 2131362491;
	public static final int textStart = 2131362492;
	/**
	 * textView is a blank final at 2131362493. The numbered textView fields are constants declared
	 * in string order: 10 to 16 come before 2 to 9. So textView2 is 2131362501, higher than
	 * textView16 at 2131362500.
	 */
	public static final int textView;
	public static final int textView10 = 2131362494;
	public static final int textView11 = 2131362495;
	public static final int textView12 = 2131362496;
	public static final int textView13 = 2131362497;
	public static final int textView14 = 2131362498;
	public static final int textView15 = 2131362499;
	public static final int textView16 = 2131362500;
	public static final int textView2 = 2131362501;
	public static final int textView3 = 2131362502;
	public static final int textView4 = 2131362503;
	public static final int textView5 = 2131362504;
	public static final int textView6 = 2131362505;
	public static final int textView7 = 2131362506;
	public static final int textView8 = 2131362507;
	public static final int textView9 = 2131362508;
	/**
	 * textWatcher sorts after textView9 because 'W' follows 'V', and before the text_input names
	 * because 'W' (87) sorts before '_' (95).
	 */
	public static final int textWatcher = 2131362509;
	public static final int text_input_end_icon = 2131362510;
	public static final int text_input_start_icon = 2131362511;
	public static final int textinput_counter = 2131362512;
	public static final int textinput_error = 2131362513;
	public static final int textinput_helper_text = 2131362514;
	public static final int textinput_placeholder = 2131362515;
	public static final int textinput_prefix_text = 2131362516;
	public static final int textinput_suffix_text = 2131362517;
	public static final int thumbnail = 2131362518;
	public static final int time = 2131362519;
	/**
	 * tipsContainer and tipsTextView take 2131362520 and 2131362521 in the static block.
	 */
	public static final int tipsContainer;
	public static final int tipsTextView;
	public static final int title = 2131362522;
	public static final int titleDividerNoCustom = 2131362523;
	public static final int titleLinearLayout = 2131362524;
	public static final int titleTextView = 2131362525;
	public static final int title_bar_text = 2131362526;
	public static final int title_template = 2131362527;
	public static final int toggle = 2131362528;
	public static final int toolbar = 2131362529;
	public static final int toolbar_content_container = 2131362530;
	public static final int toolbar_progress_bar = 2131362531;
	public static final int toolbar_shadow = 2131362532;
	public static final int toolbar_title = 2131362533;
	public static final int top = 2131362534;
	/**
	 * topLayout is a blank final at 2131362535, between top and topPanel.
	 */
	public static final int topLayout;
	public static final int topPanel = 2131362536;
	public static final int top_border = 2131362537;
	public static final int top_padding = 2131362538;
	public static final int top_to_bottom = 2131362539;
	public static final int touch_outside = 2131362540;
	public static final int transitionToEnd = 2131362541;
	public static final int transitionToStart = 2131362542;
	public static final int transition_current_scene = 2131362543;
	public static final int transition_layout_save = 2131362544;
	public static final int transition_position = 2131362545;
	public static final int transition_scene_layoutid_cache = 2131362546;
	public static final int transition_transform = 2131362547;
	public static final int triangle = 2131362548;
	public static final int twitter_button = 2131362549;
	public static final int unchecked = 2131362550;
	public static final int uniform = 2131362551;
	public static final int unlabeled = 2131362552;
	public static final int up = 2131362553;
	public static final int updated = 2131362554;
	public static final int useLogo = 2131362555;
	/**
	 * versionTextView is set to 2131362556 in the static block.
	 */
	public static final int versionTextView;
	public static final int video_view = 2131362557;
	public static final int video_view_overlay = 2131362558;
	/**
	 * view is a blank final at 2131362559. The numbered views that follow are constants with
	 * suffixes 2, 3, 6, 7 and 8 only, at 2131362560 to 2131362564.
	 */
	public static final int view;
	public static final int view2 = 2131362560;
	public static final int view3 = 2131362561;
	public static final int view6 = 2131362562;
	public static final int view7 = 2131362563;
	public static final int view8 = 2131362564;
	public static final int view_offset_helper = 2131362565;
	public static final int view_tree_lifecycle_owner = 2131362566;
	public static final int visible = 2131362567;
	public static final int visible_removing_fragment_view_tag = 2131362568;
	public static final int wallpaper_image = 2131362569;
	/**
	 * whiteBalance2Container sorts before whiteBalanceButton because '2' (50) comes before 'B'
	 * (66). whiteBalanceButton2 is a constant at 2131362572, while whiteBalanceButton is a blank
	 * final at 2131362571, so the pair differs in whether it can be a case label.
	 */
	public static final int whiteBalance2Container;
	public static final int whiteBalanceButton;
	public static final int whiteBalanceButton2 = 2131362572;
	public static final int whiteBalanceContainer;
	public static final int whiteBalanceRecyclerView;
	public static final int whiteBalanceSeekBar;
	public static final int width = 2131362576;
	public static final int withText = 2131362577;
	public static final int withinBounds = 2131362578;
	public static final int wrap = 2131362579;
	public static final int wrap_content = 2131362580;
	public static final int wrap_reverse = 2131362581;
	public static final int yes = 2131362582;
	/**
	 * zero_corner_chip holds the largest value, 2131362583. From 2131361792 to here there are 792
	 * values for 792 fields, so with the one-per-field step no two fields share a value.
	 */
	public static final int zero_corner_chip = 2131362583;

	static {
		// Runs once, when the class is first initialized, after all the constant fields already
		// have their values. Java requires each blank final above to be assigned exactly once
		// here, so the compiler rejects the class if a new blank field gets no line here or a line
		// appears twice. Assignments are listed in the same order as the declarations.
		acceptButton = 2131361807;
		actionButton = 2131361842;
		addConnectionButton = 2131361864;
		adjustmentsButton = 2131361865;
		adjustmentsContainer = 2131361866;
		backButton = 2131361890;
		baselineCheckBox = 2131361894;
		bitrateEditText = 2131361897;
		bitrateProgressTextView = 2131361898;
		bitrateSeekBar = 2131361899;
		bitrateTextView = 2131361900;
		bottomLayout = 2131361903;
		brightnessButton = 2131361907;
		brightnessSeekBar = 2131361908;
		cameraButton = 2131361911;
		cameraSettingsLayout = 2131361912;
		// checkBox gets 2131361933 here, one below the constant checkbox at 2131361934.
		checkBox = 2131361933;
		codecInfoTextView = 2131361947;
		connectionAutomatic = 2131361964;
		connectionLinearLayout = 2131361966;
		connectionManual = 2131361967;
		connectionManualDetails = 2131361968;
		connectionRequestTextView = 2131361969;
		connectionsAvailablePopup = 2131361970;
		containerLayout = 2131361973;
		denyButton = 2131361996;
		devicesRecyclerView = 2131362004;
		// encoderContainer is missing from this list because it is initialized at its declaration.
		// That is why encoderButton at 2131362033 jumps to encoderManual at 2131362035 here.
		encoderAutomatic = 2131362032;
		encoderButton = 2131362033;
		encoderManual = 2131362035;
		encoderManualDetails = 2131362036;
		encoderNameTextView = 2131362037;
		encodersLinearLayout = 2131362038;
		encodingDelaytextView = 2131362039;
		encodingSettingsLayout = 2131362040;
		feedbackButton = 2131362062;
		flashButton = 2131362070;
		forceIFrameCheckBox = 2131362075;
		fpsTextView = 2131362077;
		fragmentContainer = 2131362079;
		frameRefreshProgressTextView = 2131362082;
		frameRefreshSeekBar = 2131362083;
		framerateProgressTextView = 2131362084;
		framerateSeekBar = 2131362085;
		glCheckBox = 2131362095;
		ipTextView = 2131362221;
		itemAccesory = 2131362223;
		itemText = 2131362224;
		keyframeProgressTextView = 2131362229;
		keyframeSeekBar = 2131362230;
		latencyProgressTextView = 2131362233;
		latencySeekBar = 2131362234;
		liveImageView = 2131362256;
		liveTextView = 2131362257;
		mainLayout = 2131362260;
		mirrorSwitch = 2131362269;
		networkAutomatic = 2131362301;
		networkManual = 2131362303;
		networkManualDetails = 2131362304;
		optionDisplayBlack = 2131362328;
		optionDisplayBright = 2131362329;
		optionDisplayDim = 2131362330;
		optionDisplayFullBright = 2131362331;
		optionDisplayNormal = 2131362332;
		overlayContainer = 2131362334;
		// popup's value 2131362347 lies just below popup2Guideline at 2131362348 and
		// popupGuideline at 2131362349.
		popup = 2131362347;
		qcomCheckBox = 2131362365;
		resolution_segmented_control = 2131362379;
		rootView = 2131362387;
		settingsButton = 2131362423;
		startButton = 2131362455;
		statusTextView = 2131362461;
		surfaceView = 2131362469;
		switchCameraButton = 2131362470;
		// textView gets 2131362493, one below textView10 at 2131362494, which is the first
		// numbered textView field in string order.
		textView = 2131362493;
		tipsContainer = 2131362520;
		tipsTextView = 2131362521;
		topLayout = 2131362535;
		versionTextView = 2131362556;
		// view gets 2131362559, one below view2 at 2131362560.
		view = 2131362559;
		whiteBalance2Container = 2131362570;
		whiteBalanceButton = 2131362571;
		whiteBalanceContainer = 2131362573;
		whiteBalanceRecyclerView = 2131362574;
		// whiteBalanceSeekBar gets 2131362575, the last value assigned in this block. Only the
		// constants width through zero_corner_chip lie above it.
		whiteBalanceSeekBar = 2131362575;
	}
}
