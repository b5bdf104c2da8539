/*
 * Groups resource ids from this package's generated R class into nested holders for strings,
 * styles, layouts and view ids, so code can reach them through one place. Each constant takes the
 * id of the R entry with exactly the same name, so renaming or deleting a resource needs the same
 * change here or the class no longer compiles. The values are build-generated integers that can
 * differ between builds, so they belong in runtime lookups and not in stored data.
 */
package com.lorrafen.web;

public final class AppResources {

  /**
   * String resource ids for Context.getString and similar lookups. Every constant here reads
   * R.string, so each name must exist as a string resource in the build. Most carry the common_
   * prefix; status_bar_notification_info_overflow and device_type are the two that do not.
   */
  public static final class StringRes {
    public static final int common_google_play_services_enable_button = R.string.common_google_play_services_enable_button;
    public static final int common_google_play_services_enable_text = R.string.common_google_play_services_enable_text;
    public static final int common_google_play_services_enable_title = R.string.common_google_play_services_enable_title;
    public static final int common_google_play_services_install_button = R.string.common_google_play_services_install_button;
    public static final int common_google_play_services_install_text = R.string.common_google_play_services_install_text;
    public static final int common_google_play_services_install_title = R.string.common_google_play_services_install_title;
    public static final int common_google_play_services_notification_channel_name = R.string.common_google_play_services_notification_channel_name;
    public static final int common_google_play_services_notification_ticker = R.string.common_google_play_services_notification_ticker;
    public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
    public static final int common_google_play_services_unsupported_text = R.string.common_google_play_services_unsupported_text;
    public static final int common_google_play_services_update_button = R.string.common_google_play_services_update_button;
    public static final int common_google_play_services_update_text = R.string.common_google_play_services_update_text;
    public static final int common_google_play_services_update_title = R.string.common_google_play_services_update_title;
    public static final int common_google_play_services_updating_text = R.string.common_google_play_services_updating_text;
    public static final int common_google_play_services_wear_update_text = R.string.common_google_play_services_wear_update_text;
    public static final int common_open_on_phone = R.string.common_open_on_phone;
    public static final int common_signin_button_text = R.string.common_signin_button_text;
    public static final int common_signin_button_text_long = R.string.common_signin_button_text_long;
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
    /**
     * The only entry in this holder whose name carries neither the common_ nor the status_bar_
     * prefix.
     */
    public static final int device_type = R.string.device_type;
  }

  /**
   * Style resource ids read from R.style. The Java names use underscores where the XML style names
   * use dots, because R turns each dot into an underscore, so TextAppearance_Compat_Notification
   * refers to the style TextAppearance.Compat.Notification.
   */
  public static final class Style {
    public static final int TextAppearance_Compat_Notification = R.style.TextAppearance_Compat_Notification;
    public static final int TextAppearance_Compat_Notification_Info = R.style.TextAppearance_Compat_Notification_Info;
    public static final int TextAppearance_Compat_Notification_Info_Media = R.style.TextAppearance_Compat_Notification_Info_Media;
    public static final int TextAppearance_Compat_Notification_Line2 = R.style.TextAppearance_Compat_Notification_Line2;
    public static final int TextAppearance_Compat_Notification_Line2_Media = R.style.TextAppearance_Compat_Notification_Line2_Media;
    public static final int TextAppearance_Compat_Notification_Media = R.style.TextAppearance_Compat_Notification_Media;
    public static final int TextAppearance_Compat_Notification_Time = R.style.TextAppearance_Compat_Notification_Time;
    public static final int TextAppearance_Compat_Notification_Time_Media = R.style.TextAppearance_Compat_Notification_Time_Media;
    public static final int TextAppearance_Compat_Notification_Title = R.style.TextAppearance_Compat_Notification_Title;
    public static final int TextAppearance_Compat_Notification_Title_Media = R.style.TextAppearance_Compat_Notification_Title_Media;
    public static final int Widget_Compat_NotificationActionContainer = R.style.Widget_Compat_NotificationActionContainer;
    public static final int Widget_Compat_NotificationActionText = R.style.Widget_Compat_NotificationActionText;
    public static final int Widget_Support_CoordinatorLayout = R.style.Widget_Support_CoordinatorLayout;
    /**
     * The only style here outside the TextAppearance_ and Widget_ families; its id is a plain int
     * and can be passed, for example, as the theme argument of a Dialog constructor.
     */
    public static final int WebViewDialogStyle = R.style.WebViewDialogStyle;
  }

  /**
   * Layout resource ids from R.layout, suitable for LayoutInflater.inflate or setContentView;
   * every name starts with notification_ except basic_webview_dialog.
   */
  public static final class LayoutRes {
    public static final int basic_webview_dialog = R.layout.basic_webview_dialog;
    public static final int notification_action = R.layout.notification_action;
    public static final int notification_action_tombstone = R.layout.notification_action_tombstone;
    public static final int notification_media_action = R.layout.notification_media_action;
    public static final int notification_media_cancel_action = R.layout.notification_media_cancel_action;
    public static final int notification_template_big_media = R.layout.notification_template_big_media;
    public static final int notification_template_big_media_custom = R.layout.notification_template_big_media_custom;
    public static final int notification_template_big_media_narrow = R.layout.notification_template_big_media_narrow;
    public static final int notification_template_big_media_narrow_custom = R.layout.notification_template_big_media_narrow_custom;
    public static final int notification_template_custom_big = R.layout.notification_template_custom_big;
    public static final int notification_template_icon_group = R.layout.notification_template_icon_group;
    public static final int notification_template_lines_media = R.layout.notification_template_lines_media;
    public static final int notification_template_media = R.layout.notification_template_media;
    public static final int notification_template_media_custom = R.layout.notification_template_media_custom;
    public static final int notification_template_part_chronometer = R.layout.notification_template_part_chronometer;
    public static final int notification_template_part_time = R.layout.notification_template_part_time;
  }

  /**
   * View ids from R.id, usable with findViewById. R.id collects every android:id in the build, so
   * a short generic name such as start, end, top, left or text is one shared id, and one constant
   * can match views in several layouts.
   */
  public static final class IdRes {
    /**
     * Like every entry below, this is only an int; findViewById returns null when the current view
     * tree has no view carrying it.
     */
    public static final int webview = R.id.webview;
    public static final int end = R.id.end;
    public static final int start = R.id.start;
    /**
     * Written in camelCase, unlike the other ids here; the Java name has to match the resource
     * name exactly, casing included.
     */
    public static final int btnCloseCross = R.id.btnCloseCross;
    public static final int action_container = R.id.action_container;
    public static final int cancel_action = R.id.cancel_action;
    public static final int action_divider = R.id.action_divider;
    public static final int action_image = R.id.action_image;
    public static final int action_text = R.id.action_text;
    public static final int end_padder = R.id.end_padder;
    public static final int right_side = R.id.right_side;
    public static final int top = R.id.top;
    public static final int bottom = R.id.bottom;
    public static final int text2 = R.id.text2;
    public static final int text = R.id.text;
    public static final int info = R.id.info;
    public static final int action0 = R.id.action0;
    public static final int actions = R.id.actions;
    public static final int notification_background = R.id.notification_background;
    public static final int icon = R.id.icon;
    public static final int time = R.id.time;
    public static final int title = R.id.title;
    public static final int notification_main_column = R.id.notification_main_column;
    public static final int line1 = R.id.line1;
    public static final int media_actions = R.id.media_actions;
    public static final int line3 = R.id.line3;
    public static final int chronometer = R.id.chronometer;
    public static final int right_icon = R.id.right_icon;
    public static final int icon_group = R.id.icon_group;
    public static final int notification_main_column_container = R.id.notification_main_column_container;
    public static final int status_bar_latest_event_content = R.id.status_bar_latest_event_content;
    /**
     * From here to the end the names are plain words, yet each is still just the R.id integer of
     * the same name and carries no meaning of its own in Java code.
     */
    public static final int none = R.id.none;
    public static final int adjust_height = R.id.adjust_height;
    public static final int adjust_width = R.id.adjust_width;
    public static final int auto = R.id.auto;
    public static final int wrap = R.id.wrap;
    public static final int async = R.id.async;
    public static final int blocking = R.id.blocking;
    public static final int parent = R.id.parent;
    public static final int left = R.id.left;
    public static final int right = R.id.right;
    public static final int dark = R.id.dark;
    public static final int light = R.id.light;
    public static final int italic = R.id.italic;
    public static final int icon_only = R.id.icon_only;
    public static final int standard = R.id.standard;
    /**
     * The three tag_ ids are ordinary R.id values too. An id of this kind can serve as the key of
     * View.setTag(int, Object), which accepts only keys declared as resources.
     */
    public static final int tag_transition_group = R.id.tag_transition_group;
    public static final int tag_unhandled_key_event_manager = R.id.tag_unhandled_key_event_manager;
    public static final int tag_unhandled_key_listeners = R.id.tag_unhandled_key_listeners;
    public static final int spread_inside = R.id.spread_inside;
    public static final int wide = R.id.wide;
    public static final int percent = R.id.percent;
    public static final int packed = R.id.packed;
    public static final int spread = R.id.spread;
    public static final int gone = R.id.gone;
    public static final int invisible = R.id.invisible;
    public static final int normal = R.id.normal;
    public static final int forever = R.id.forever;
  }
}
