/*
 * Groups the app's Android resource identifiers as int fields in nested holder classes, one class
 * per resource type: drawable, id, layout, mipmap, string, style and xml. Code passes these ints
 * to Android resource APIs, which resolve them to the matching image, view, layout, text, theme or
 * XML file. The outer class and every nested class have private constructors and hold only static
 * fields, so callers read values directly, as in AppResources.string.appName. No field is final,
 * so Java does not inline the values into callers as compile-time constants, and a value can be
 * reassigned at runtime.
 */
package com.fendefen.unzip;

/**
 * Android resource identifiers of the app.
 */
public final class AppResources {

    /**
     * Private so the outer class cannot be instantiated; it serves only as a namespace for the
     * nested holders.
     */
    private AppResources() {
    }

    /**
     * Ids of drawable resources. As in every nested class here, the values rise in declaration
     * order.
     */
    public static final class drawable {

        /**
         * Private so the holder cannot be instantiated; each nested class repeats this pattern.
         */
        private drawable() {
        }

        public static int ic_notification = 2131165313;
        public static int ic_splash_vector_full = 2131165314;
        /**
         * The splash pair are two separate ids, so code that chooses between them must select one
         * explicitly.
         */
        public static int splash = 2131165331;
        public static int splash_dark = 2131165332;

    }

    /**
     * Ids of views. All five share the list_tile_native_ad name part with the single id in the
     * layout class.
     */
    public static final class id {
        private id() {
        }


        /**
         * Attribution has large and small variants with distinct ids, so code that sets one does
         * not affect the other.
         */
        public static int iv_list_tile_native_ad_icon = 2131230928;
        public static int tv_list_tile_native_ad_attribution_large = 2131231088;
        public static int tv_list_tile_native_ad_attribution_small = 2131231089;
        public static int tv_list_tile_native_ad_body = 2131231090;
        public static int tv_list_tile_native_ad_headline = 2131231091;

    }

    /**
     * Holds a single layout id.
     */
    public static final class layout {
        private layout() {
        }


        public static int list_tile_native_ad = 2131427367;


    }

    /**
     * Ids of mipmap resources, four variants sharing the ic_launcher name part.
     */
    public static final class mipmap {
        private mipmap() {
        }


        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

    }

    /**
     * The largest holder, with ids of string resources. A lookup through these ids returns text
     * for the device's current configuration, so the same field can yield different text in
     * different languages.
     */
    public static final class string {
        private string() {
        }

        /**
         * Names in this class are declared in alphabetical order, and their values rise in that
         * same order.
         */
        public static int allFileTypes = 2131623964;
        public static int appName = 2131623966;
        public static int archiveChannelDescription = 2131623967;
        public static int archiveChannelTitle = 2131623968;
        public static int archiveFiles = 2131623969;
        /**
         * Entries with the archiveService prefix are separate ids from the archiveChannel pair
         * above them, even though the names overlap.
         */
        public static int archiveServiceCancel = 2131623970;
        public static int archiveServiceDoesNotExist = 2131623971;
        public static int archiveServiceInitializing = 2131623972;
        public static int archiveServiceJobName = 2131623973;
        public static int archiveServiceMessageCancelled = 2131623974;
        public static int archiveServiceMessageFailed = 2131623975;
        public static int archiveServiceNoFiles = 2131623976;
        public static int archiveServiceNotificationBusy = 2131623977;
        public static int archiveServiceNotificationError = 2131623978;
        public static int archiveServiceNotificationSuccess = 2131623979;
        public static int audioFiles = 2131623980;
        public static int browseFolderTitle = 2131623981;
        public static int browseServiceJobName = 2131623982;
        public static int browseServiceMessageCancelled = 2131623983;
        public static int browseServiceMissingVolume = 2131623984;
        public static int browseServiceNotificationCancel = 2131623985;
        public static int browseServiceNotificationTitle = 2131623986;
        public static int browseServiceOpeningArchive = 2131623987;
        public static int browseServiceUnableToReadFile = 2131623988;
        public static int browseServiceUnsupportedFileType = 2131623989;
        /**
         * The browser-prefixed group runs down to browserSelectedCancel, and each entry is its own
         * id with no shared numbering.
         */
        public static int browserAddStorage = 2131623990;
        public static int browserArchiveBrowseError = 2131623991;
        public static int browserCopyHere = 2131623992;
        public static int browserDeleteNo = 2131623993;
        public static int browserDeleteSubtitleMultiple = 2131623994;
        public static int browserDeleteSubtitleSingle = 2131623995;
        public static int browserDeleteTitle = 2131623996;
        public static int browserDeleteYes = 2131623997;
        public static int browserEmpty = 2131623998;
        public static int browserExplicitPermissionAction = 2131623999;
        public static int browserExplicitPermissionSubtitle = 2131624000;
        public static int browserExplicitPermissionTitle = 2131624001;
        public static int browserExtractHere = 2131624002;
        public static int browserFABNewArchive = 2131624003;
        public static int browserFABNewFolder = 2131624004;
        public static int browserFolderChildrenMultiple = 2131624005;
        public static int browserFolderChildrenSingle = 2131624006;
        public static int browserMoveHere = 2131624007;
        public static int browserMultipleItemsSelected = 2131624008;
        public static int browserNewFolderError = 2131624009;
        public static int browserNewFolderNo = 2131624010;
        public static int browserNewFolderTitle = 2131624011;
        public static int browserNewFolderYes = 2131624012;
        public static int browserOptionsArchive = 2131624013;
        public static int browserOptionsAttemptExtractSubtitle = 2131624014;
        public static int browserOptionsAttemptExtractTitle = 2131624015;
        public static int browserOptionsBrowse = 2131624016;
        public static int browserOptionsBrowseMessage = 2131624017;
        public static int browserOptionsCopy = 2131624018;
        public static int browserOptionsDelete = 2131624019;
        public static int browserOptionsExtract = 2131624020;
        public static int browserOptionsMove = 2131624021;
        public static int browserOptionsPreview = 2131624022;
        public static int browserProcessStarted = 2131624023;
        public static int browserProgressDescription = 2131624024;
        public static int browserProgressTitle = 2131624025;
        public static int browserSelectedCancel = 2131624026;
        public static int chooseFileTitle = 2131624034;
        /**
         * This entry and several below, such as default_web_client_id, google_api_key and
         * project_id, use snake_case names unlike the camelCase around them, yet they are read
         * like any other string id.
         */
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131624036;
        public static int contactDescription = 2131624061;
        public static int contactGuides = 2131624062;
        public static int contactTitle = 2131624063;
        public static int contactYes = 2131624064;
        public static int convertExtractFailed = 2131624065;
        public static int createAdd = 2131624068;
        public static int createAddFilesAndFolders = 2131624069;
        public static int createChoose = 2131624070;
        public static int createDefaultName = 2131624071;
        public static int createDestinationCantBeInside = 2131624072;
        public static int createDestinationLabel = 2131624073;
        public static int createFilesAndFolders = 2131624074;
        public static int createFormatLabel = 2131624075;
        public static int createMultipleFilesSubtitle = 2131624076;
        public static int createMultipleFilesTitle = 2131624077;
        public static int createNameLabel = 2131624078;
        public static int createNoFilesAdded = 2131624079;
        public static int createOutputFileExists = 2131624080;
        public static int createOverwrite = 2131624081;
        public static int createPasswordLabel = 2131624082;
        public static int createSingleFileSubtitle = 2131624083;
        public static int createSingleFileTitle = 2131624084;
        public static int createSingleFileUnavailable = 2131624085;
        public static int createStart = 2131624086;
        public static int createTitle = 2131624087;
        public static int createUseSuggestedName = 2131624088;
        public static int dataPrivacyAdsSubtitle = 2131624089;
        public static int dataPrivacyAdsTitle = 2131624090;
        public static int dataPrivacyDataSubtitle = 2131624091;
        public static int dataPrivacyDataTitle = 2131624092;
        public static int dataPrivacyPolicySubtitle = 2131624093;
        public static int dataPrivacyPolicyTitle = 2131624094;
        public static int dataPrivacyRemovalSubtitle = 2131624095;
        public static int dataPrivacyRemovalTitle = 2131624096;
        public static int dataPrivacyTitle = 2131624097;
        public static int default_web_client_id = 2131624098;
        public static int displayTrackerColorApply = 2131624100;
        public static int drawerHistory = 2131624101;
        public static int drawerPremium = 2131624102;
        public static int drawerPremiumSubtitle = 2131624103;
        public static int drawerRate = 2131624104;
        public static int drawerSettings = 2131624105;
        public static int drawerSupport = 2131624106;
        public static int dropdownMenuNotSet = 2131624107;
        public static int emptyDestinationError = 2131624108;
        public static int externalStorageLabel = 2131624110;
        /**
         * Names starting with extractService and extractServices differ by one letter. They are
         * distinct ids, so a typo in the prefix still compiles but picks a different resource.
         */
        public static int extractServiceCancel = 2131624111;
        public static int extractServiceFailedToCreateDir = 2131624112;
        public static int extractServiceInitializing = 2131624113;
        public static int extractServiceJobName = 2131624114;
        public static int extractServiceMessageCancelled = 2131624115;
        public static int extractServiceNotificationBusyTitle = 2131624116;
        public static int extractServiceNotificationErrorTitle = 2131624117;
        public static int extractServiceNotificationSuccessTitle = 2131624118;
        public static int extractServiceUnableToReadFile = 2131624119;
        public static int extractServiceUnableToWriteFile = 2131624120;
        public static int extractServicesChannelDescription = 2131624121;
        public static int extractServicesChannelTitle = 2131624122;

        /**
         * The firebase, gcm and google entries sit together only because of alphabetical order;
         * they are plain string ids like the rest.
         */
        public static int firebase_database_url = 2131624126;
        public static int gcm_defaultSenderId = 2131624127;
        public static int google_api_key = 2131624128;
        public static int google_app_id = 2131624129;
        public static int google_crash_reporting_api_key = 2131624130;
        public static int google_storage_bucket = 2131624131;

        public static int historyEmpty = 2131624132;
        public static int historyTitle = 2131624133;

        public static int imageFiles = 2131624134;
        public static int internalStorageLabel = 2131624135;


        /**
         * Each jobDetail entry is a separate id; nothing in this class groups them beyond the
         * shared prefix.
         */
        public static int jobDetailDuration = 2131624136;
        public static int jobDetailEndTime = 2131624137;
        public static int jobDetailError = 2131624138;
        public static int jobDetailID = 2131624139;
        public static int jobDetailInProgress = 2131624140;
        public static int jobDetailInput = 2131624141;
        public static int jobDetailMessage = 2131624142;
        public static int jobDetailOutput = 2131624143;
        public static int jobDetailStartTime = 2131624144;
        public static int jobDetailStatus = 2131624145;
        public static int jobDetailSuccess = 2131624146;
        public static int jobDetailTitle = 2131624147;

        /**
         * The jobTile entries include single and multiple file variants as two ids, so the caller
         * chooses which one to look up.
         */
        public static int jobTileFailedTitle = 2131624148;
        public static int jobTileInProgressTitle = 2131624149;
        public static int jobTileMultipleFiles = 2131624150;
        public static int jobTileSingleFile = 2131624151;
        public static int jobTileSuccessTitle = 2131624152;


        public static int notificationPermissionDescription = 2131624163;
        public static int notificationPermissionTitle = 2131624164;
        public static int notificationShowInFolder = 2131624165;


        public static int openFileFab = 2131624166;
        public static int openServicesChannelDescription = 2131624167;
        public static int openServicesChannelTitle = 2131624168;


        /**
         * Password dialog text has separate ids for title, message, label, error and both buttons.
         */
        public static int passwordDialogError = 2131624169;
        public static int passwordDialogLabel = 2131624170;
        public static int passwordDialogMessage = 2131624171;
        public static int passwordDialogNo = 2131624172;
        public static int passwordDialogTitle = 2131624173;
        public static int passwordDialogYes = 2131624174;
        public static int permissionRequest = 2131624175;
        public static int permissionRequestGrant = 2131624176;
        public static int permissionRequestSubtitle = 2131624177;


        public static int premiumActiveSubtitle = 2131624179;
        public static int premiumActiveTitle = 2131624180;
        /**
         * These premium entries, along with premiumPatternColor and premiumTintColor, live in the
         * string class. They resolve to text, not to colour or drawable resources, so the caller
         * must convert any colour or image value.
         */
        public static int premiumBackgroundColor = 2131624181;
        public static int premiumBackgroundImage = 2131624182;
        public static int premiumBackgroundPattern = 2131624183;
        public static int premiumBuyDisclaimer = 2131624184;
        public static int premiumErrorTitle = 2131624185;
        public static int premiumErrorUnableToProcess = 2131624186;
        public static int premiumErrorUnableToReachStore = 2131624187;
        public static int premiumMessageOK = 2131624188;
        public static int premiumOneDescription = 2131624189;
        public static int premiumOneTitle = 2131624190;
        public static int premiumPageTitle = 2131624191;
        public static int premiumPatternColor = 2131624192;
        public static int premiumPromptDesc = 2131624193;
        public static int premiumRemoveAdsSubtitle = 2131624194;
        public static int premiumRemoveAdsTitle = 2131624195;
        public static int premiumRequired = 2131624196;
        public static int premiumRestore = 2131624197;
        public static int premiumRestoreFailedOK = 2131624198;
        public static int premiumRestoreFailedSubtitle = 2131624199;
        public static int premiumRestoreFailedTitle = 2131624200;
        public static int premiumRestoreNo = 2131624201;
        public static int premiumRestoreSubtitle = 2131624202;
        public static int premiumRestoreTitle = 2131624203;
        public static int premiumRestoreYes = 2131624204;
        public static int premiumSuccessSubtitle = 2131624205;
        public static int premiumSuccessTitle = 2131624206;
        public static int premiumThemesDescription = 2131624207;
        public static int premiumThemesTitle = 2131624208;
        public static int premiumTintColor = 2131624209;
        public static int premiumTitle = 2131624210;
        public static int project_id = 2131624211;
        public static int promptEnjoyingNo = 2131624212;
        public static int promptEnjoyingTitle = 2131624213;
        public static int promptEnjoyingYes = 2131624214;
        public static int promptFeedbackBody = 2131624215;

        public static int promptFeedbackNo = 2131624216;
        public static int promptFeedbackTitle = 2131624217;
        public static int promptFeedbackYes = 2131624218;

        public static int promptPremiumBody = 2131624219;
        public static int promptPremiumGet = 2131624220;
        public static int promptPremiumTitle = 2131624221;

        /**
         * The promptReview entries and the reviewDialog entries further down are independent sets
         * of ids.
         */
        public static int promptReviewAndroidTitle = 2131624222;
        public static int promptReviewNo = 2131624223;
        public static int promptReviewPlacedSubtitle = 2131624224;
        public static int promptReviewPlacedTitle = 2131624225;
        public static int promptReviewYes = 2131624226;

        public static int recentDescription = 2131624227;
        public static int recentTitle = 2131624228;
        public static int relevantAdsDescription = 2131624229;
        public static int relevantAdsTitle = 2131624230;
        public static int reviewDialogAskNo = 2131624231;
        public static int reviewDialogAskTitle = 2131624232;
        public static int reviewDialogAskYes = 2131624233;
        public static int reviewDialogNo = 2131624234;
        public static int reviewDialogTitle = 2131624235;
        public static int reviewDialogYes = 2131624236;
        public static int searchCancel = 2131624237;
        public static int searchEmpty = 2131624238;
        public static int searchEverywhere = 2131624239;
        public static int searchFolderName = 2131624240;
        public static int searchLabel = 2131624241;
        public static int searchResultSingle = 2131624242;
        public static int searchResults = 2131624243;

        public static int settingsDarkModeSubtitle = 2131624245;
        public static int settingsDarkModeTitle = 2131624246;
        public static int settingsDataPrivacy = 2131624247;
        public static int settingsTitle = 2131624248;
        /**
         * The sub-directory limit options (Disabled, Hundred, None, Thousand) are four separate
         * ids, not an array resource.
         */
        public static int settingsViewSubDirLimitDisabled = 2131624249;
        public static int settingsViewSubDirLimitHundred = 2131624250;
        /**
         * Description1 and Description2 are two ids that must be looked up separately.
         */
        public static int settingsViewSubDirLimitInfoDescription1 = 2131624251;
        public static int settingsViewSubDirLimitInfoDescription2 = 2131624252;
        public static int settingsViewSubDirLimitInfoTitle = 2131624253;
        public static int settingsViewSubDirLimitNone = 2131624254;
        public static int settingsViewSubDirLimitThousand = 2131624255;
        public static int settingsViewSubDirLimitTitle = 2131624256;
        public static int settingsViewTitle = 2131624257;
        public static int sortDate = 2131624258;
        public static int sortDialogTitle = 2131624259;
        public static int sortFoldersFirst = 2131624260;
        public static int sortName = 2131624261;
        public static int sortSize = 2131624262;
        public static int sortType = 2131624263;
        /**
         * Storage help items 1 and 3 have only a title id, while items 2, 4 and 5 also have a
         * subtitle id. Code that walks these by number has to allow for the missing subtitles.
         */
        public static int storageHelp1Title = 2131624265;
        public static int storageHelp2Subtitle = 2131624266;
        public static int storageHelp2Title = 2131624267;
        public static int storageHelp3Title = 2131624268;
        public static int storageHelp4Subtitle = 2131624269;
        public static int storageHelp4Title = 2131624270;
        public static int storageHelp5Subtitle = 2131624271;
        public static int storageHelp5Title = 2131624272;
        public static int storageHelpDescription = 2131624273;
        public static int storageHelpTitle = 2131624274;

        /**
         * The testService entries form their own busy, error and success set, apart from the
         * extract and archive sets.
         */
        public static int testServiceNotificationBusyTitle = 2131624276;
        public static int testServiceNotificationErrorTitle = 2131624277;
        public static int testServiceNotificationSuccessTitle = 2131624278;

        public static int themeCustom = 2131624280;
        public static int themeSystem = 2131624281;
        public static int themeTitle = 2131624282;

        /**
         * Last string id in the class, and the highest value in it.
         */
        public static int videoFiles = 2131624285;


    }

    /**
     * Ids of two theme styles.
     */
    public static final class style {
        private style() {
        }


        public static int LaunchTheme = 2131689641;
        public static int NormalTheme = 2131689642;


    }

    /**
     * Ids of XML resources. These two values are not adjacent numbers.
     */
    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131820545;


        public static int network_security_config = 2131820547;


    }
}
