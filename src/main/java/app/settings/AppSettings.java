package app.settings;

/**
 * Process-wide settings, read from the preferences by MainApplication and MainActivity and read
 * by the screens.
 */
public class AppSettings {
    /** 0 light, 1 dark, anything else follows the system (preference impostazioni_tema). */
    public static int themeMode = 0;
    /**
     * Together with isLandscape this describes when dualViewAvailable holds; the default stays
     * until settings are read.
     */
    public static boolean isTablet = false;
    public static boolean isLandscape = false;
    /** Two panes can show: a tablet in landscape. */
    public static boolean dualViewAvailable = false;
    /** The user wants two panes where they can show (impostazioni_doppiavista). */
    public static boolean dualPane = true;
    /** In two panes, the first headline is opened once the first list is loaded. */
    public static boolean autoSelectFirst = true;
    /**
     * The default is kept until the preferences are read at startup.
     */
    public static boolean showImages = true;
    /** Articles open in the browser on old Android versions (impostazioni_testo_mostra_browser). */
    public static boolean showTextInBrowser = false;
    /** The feed's HTML is not shown, the page is loaded online (impostazioni_testo_mostra_online). */
    public static boolean nativeViewerDisabled = false;
    /** The feed's HTML is shown in place of the page (PREF_APP_USATESTRSS). */
    public static boolean useRssText = false;
    /** No statistics are sent (impostazioni_nostat). */
    public static boolean noStats = false;
    /** Reading goes on in the background (impostazioni_continua_lettura). */
    public static boolean backgroundReading = false;
    /** The article's text zoom in percent (impostazioni_zoom). */
    public static int zoomLevel = 100;
    /**
     * ARGB: alpha 0xFF is opaque, so 0xFFFFFFFF is white.
     */
    public static int cardBackgroundColor = 0xFFFFFFFF;
    /**
     * Opaque light grey, 0xEE in each colour channel.
     */
    public static int selectedCardColor = 0xFFEEEEEE;
    /** The text that follows every share (custom_testo_condivisione). */
    public static String shareText = "";
    /** The app's name, also the subject of every share (custom_nome_app). */
    public static String appName = "";
}
