package com.google.android.gms.appindexing;

public final class R {
  public static final class attr {
    /** <p>Corresponds to the {@code adSize} attribute specified on the Ad View
<p>May have one of the following constant values:
<table><colgroup align="left" /><colgroup align="left" /><tr>
<th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>BANNER</code></td>
<td><code>0x00000000</code></td><td>320x50</td></tr>
<tr><td><code>LARGE_BANNER</code></td>
<td><code>0x00000001</code></td><td>320x100</td></tr>
<tr><td><code>FULL_BANNER</code></td>
<td><code>0x00000002</code></td><td>468x60</td></tr>
<tr><td><code>LEADERBOARD</code></td>
<td><code>0x00000003</code></td><td>728x90</td></tr>
<tr><td><code>MEDIUM_RECTANGLE</code></td>
<td><code>0x00000004</code></td><td>300x250</td></tr>
<tr><td><code>WIDE_SKYSCRAPER</code></td>
<td><code>0x00000005</code></td><td>160x600</td></tr>
<tr><td><code>SMART_BANNER</code></td>
<td><code>0xffffffff</code></td><td>Smart Banner</td></tr>
<tr><td><code>SEARCH</code></td>
<td><code>0xffffffff</code></td><td>Search Tab</td></tr>
<tr><td><code>ICON</code></td>
<td><code>0xfffffffe</code></td><td>Icon Tab</td></tr>
<tr><td><code>WEATHER</code></td>
<td><code>0xfffffffd</code></td><td>Weather Tab</td></tr>
<tr><td><code>CAROUSEL</code></td>
<td><code>0xfffffffc</code></td><td>Carousel</td></tr>
<tr><td><code>CUSTOM</code></td>
<td><code>0xfffffffb</code></td><td>Custom Size</td></tr>
</table>

     */
    public static final int adSize=0x7f010004;
    /** <p>Corresponds to the {@code adSizes} attribute specified on the Ad View
<p>Overrides the {@code adSize} attribute specified on the Ad View if present.
<p>Tells for which ad sizes is the provided adUnitId valid (comma separated). Each specified ad size
must match a constant specified in attrs and not a custom size.

     */
    public static final int adSizes=0x7f010005;
    /** <p>Corresponds to the {@code adUnitId} attribute specified on the Ad View
     */
    public static final int adUnitId=0x7f010006;
    /** <p>Whether to apply a circle transformation to the {@link com.google.android.gms.appindexing.UrlImageView}
     */
    public static final int circleCrop=0x7f010010;
    /** <p>The optional width/height aspect ratio with which to measure the {@link com.google.android.gms.appindexing.UrlImageView}.
     */
    public static final int imageAspectRatio=0x7f01000f;
    /** <p>Whether to adjust the {@link com.google.android.gms.appindexing.UrlImageView} dimensions to fit the aspect ratio
<p>May have one of the following constant values:
<table><colgroup align="left" /><colgroup align="left" /><tr>
<th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>none</code></td>
<td><code>0x00000000</code></td><td>Don't change the width or the height.</td></tr>
<tr><td><code>adjust_width</code></td>
<td><code>0x00000001</code></td><td>Adjust the width to the height.</td></tr>
<tr><td><code>adjust_height</code></td>
<td><code>0x00000002</code></td><td>Adjust the height to the width.</td></tr>
</table>

     */
    public static final int imageAspectRatioAdjust=0x7f01000e;
  };
  public static final class drawable {
    public static final int common_full_open_on_phone=0x7f020086;
    public static final int common_ic_googleplayservices=0x7f020087;
  };
  public static final class id {
    /** <p>Adjust the height to the width.
     */
    public static final int adjust_height=0x7f0d0000;
    /** <p>Adjust the width to the height.
     */
    public static final int adjust_width=0x7f0d0001;
    /** <p>Don't change the width or the height.
     */
    public static final int none=0x7f0d0002;
  };
  public static final class integer {
    public static final int google_play_services_version=0x7f0c0005;
  };
  public static final class color {
    public static final int common_action_bar_splitter=0x7f0b0001;
    public static final int common_signin_btn_dark_text_default=0x7f0b0002;
    public static final int common_signin_btn_dark_text_disabled=0x7f0b0003;
    public static final int common_signin_btn_dark_text_focused=0x7f0b0004;
    public static final int common_signin_btn_dark_text_pressed=0x7f0b0005;
    public static final int common_signin_btn_default_background=0x7f0b0006;
    public static final int common_signin_btn_light_text_default=0x7f0b0007;
    public static final int common_signin_btn_light_text_disabled=0x7f0b0008;
    public static final int common_signin_btn_light_text_focused=0x7f0b0009;
    public static final int common_signin_btn_light_text_pressed=0x7f0b000a;
    public static final int common_signin_btn_text_dark=0x7f0b0024;
    public static final int common_signin_btn_text_light=0x7f0b0025;
  };
  public static final class string {
    public static final int accept=0x7f07001f;
    /** <p>Third party service used to authenticate user.
     */
    public static final int auth_google_play_services_client_facebook_display_name=0x7f070027;
    /** <p>Third party service used to authenticate user.
     */
    public static final int auth_google_play_services_client_google_display_name=0x7f070028;
    public static final int common_android_wear_notification_needs_update_text=0x7f070001;
    public static final int common_android_wear_update_text=0x7f070002;
    public static final int common_android_wear_update_title=0x7f070003;
    public static final int common_google_play_services_api_unavailable_text=0x7f070004;
    public static final int common_google_play_services_enable_button=0x7f070005;
    public static final int common_google_play_services_enable_text=0x7f070006;
    public static final int common_google_play_services_enable_title=0x7f070007;
    public static final int common_google_play_services_error_notification_requested_by_msg=0x7f070008;
    public static final int common_google_play_services_install_button=0x7f070009;
    public static final int common_google_play_services_install_text_phone=0x7f07000a;
    public static final int common_google_play_services_install_text_tablet=0x7f07000b;
    public static final int common_google_play_services_install_title=0x7f07000c;
    public static final int common_google_play_services_invalid_account_text=0x7f07000d;
    public static final int common_google_play_services_invalid_account_title=0x7f07000e;
    public static final int common_google_play_services_needs_enabling_title=0x7f07000f;
    public static final int common_google_play_services_network_error_text=0x7f070010;
    public static final int common_google_play_services_network_error_title=0x7f070011;
    public static final int common_google_play_services_notification_needs_update_title=0x7f070012;
    public static final int common_google_play_services_notification_ticker=0x7f070013;
    public static final int common_google_play_services_sign_in_failed_text=0x7f070014;
    public static final int common_google_play_services_sign_in_failed_title=0x7f070015;
    public static final int common_google_play_services_unknown_issue=0x7f070016;
    public static final int common_google_play_services_unsupported_text=0x7f070017;
    public static final int common_google_play_services_unsupported_title=0x7f070018;
    public static final int common_google_play_services_update_button=0x7f070019;
    public static final int common_google_play_services_update_text=0x7f07001a;
    public static final int common_google_play_services_update_title=0x7f07001b;
    public static final int common_google_play_services_updating_text=0x7f07001c;
    public static final int common_google_play_services_updating_title=0x7f07001d;
    public static final int common_open_on_phone=0x7f07001e;
    public static final int create_calendar_message=0x7f070029;
    public static final int create_calendar_title=0x7f07002a;
    public static final int decline=0x7f07002b;
    public static final int store_picture_message=0x7f07004e;
    public static final int store_picture_title=0x7f07004f;
  };
  public static final class raw {
    public static final int gtm_analytics=0x7f060000;
  };
  public static final class style {
    /** <p>Theme used for the IAP popup to not have the translucent action bar issue.
     */
    public static final int Theme_IAPTheme=0x7f090005;
  };
  public static final class styleable {
    /** Attributes that can be used with a AdsAttrs.
       <p>Includes the following attributes:</p>
       <table><colgroup align="left" /><colgroup align="left" /><tr><th>Attribute</th><th>Description</th></tr>
       <tr><td>{@link #AdsAttrs_adSize com.evrator.medreader:adSize}</td><td>Corresponds to the {@code adSize} attribute specified on the Ad View</td></tr>
       <tr><td>{@link #AdsAttrs_adSizes com.evrator.medreader:adSizes}</td><td>Corresponds to the {@code adSizes} attribute specified on the Ad View</td></tr>
       <tr><td>{@link #AdsAttrs_adUnitId com.evrator.medreader:adUnitId}</td><td>Corresponds to the {@code adUnitId} attribute specified on the Ad View</td></tr>
       </table>
       @see #AdsAttrs_adSize
       @see #AdsAttrs_adSizes
       @see #AdsAttrs_adUnitId
     */
    public static final int[] AdsAttrs={
      0x7f010004, 0x7f010005, 0x7f010006
    };
    /**
      <p>This symbol is the offset where the {@link com.evrator.medreader.R.attr#adSize}
      attribute's value can be found in the {@link #AdsAttrs} array.


      <p>May have one of the following constant values:
<table><colgroup align="left" /><colgroup align="left" /><tr>
<th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>BANNER</code></td>
<td><code>0x00000000</code></td><td>320x50</td></tr>
<tr><td><code>LARGE_BANNER</code></td>
<td><code>0x00000001</code></td><td>320x100</td></tr>
<tr><td><code>FULL_BANNER</code></td>
<td><code>0x00000002</code></td><td>468x60</td></tr>
<tr><td><code>LEADERBOARD</code></td>
<td><code>0x00000003</code></td><td>728x90</td></tr>
<tr><td><code>MEDIUM_RECTANGLE</code></td>
<td><code>0x00000004</code></td><td>300x250</td></tr>
<tr><td><code>WIDE_SKYSCRAPER</code></td>
<td><code>0x00000005</code></td><td>160x600</td></tr>
<tr><td><code>SMART_BANNER</code></td>
<td><code>0xffffffff</code></td><td>Smart Banner</td></tr>
<tr><td><code>SEARCH</code></td>
<td><code>0xffffffff</code></td><td>Search Tab</td></tr>
<tr><td><code>ICON</code></td>
<td><code>0xfffffffe</code></td><td>Icon Tab</td></tr>
<tr><td><code>WEATHER</code></td>
<td><code>0xfffffffd</code></td><td>Weather Tab</td></tr>
<tr><td><code>CAROUSEL</code></td>
<td><code>0xfffffffc</code></td><td>Carousel</td></tr>
<tr><td><code>CUSTOM</code></td>
<td><code>0xfffffffb</code></td><td>Custom Size</td></tr>
</table>

      @attr name com.evrator.medreader:adSize
    */
    public static final int AdsAttrs_adSize = 0;
    /**
      <p>This symbol is the offset where the {@link com.evrator.medreader.R.attr#adSizes}
      attribute's value can be found in the {@link #AdsAttrs} array.


      <p>Overrides the {@code adSize} attribute specified on the Ad View if present.
<p>Tells for which ad sizes is the provided adUnitId valid (comma separated). Each specified ad size
must match a constant specified in attrs and not a custom size.

      @attr name com.evrator.medreader:adSizes
    */
    public static final int AdsAttrs_adSizes = 1;
    /**
      <p>This symbol is the offset where the {@link com.evrator.medreader.R.attr#adUnitId}
      attribute's value can be found in the {@link #AdsAttrs} array.


      @attr name com.evrator.medreader:adUnitId
    */
    public static final int AdsAttrs_adUnitId = 2;
    /** Attributes that can be used with a LoadingImageView.
       <p>Includes the following attributes:</p>
       <table><colgroup align="left" /><colgroup align="left" /><tr><th>Attribute</th><th>Description</th></tr>
       <tr><td>{@link #LoadingImageView_circleCrop com.evrator.medreader:circleCrop}</td><td>Whether to apply a circle transformation to the {@link com.google.android.gms.appindexing.UrlImageView}</td></tr>
       <tr><td>{@link #LoadingImageView_imageAspectRatio com.evrator.medreader:imageAspectRatio}</td><td>The optional width/height aspect ratio with which to measure the {@link com.google.android.gms.appindexing.UrlImageView}.</td></tr>
       <tr><td>{@link #LoadingImageView_imageAspectRatioAdjust com.evrator.medreader:imageAspectRatioAdjust}</td><td>Whether to adjust the {@link com.google.android.gms.appindexing.UrlImageView} dimensions to fit the aspect ratio</td></tr>
       </table>
       @see #LoadingImageView_circleCrop
       @see #LoadingImageView_imageAspectRatio
       @see #LoadingImageView_imageAspectRatioAdjust
     */
    public static final int[] LoadingImageView={
      0x7f01000e, 0x7f01000f, 0x7f010010
    };
    /**
      <p>This symbol is the offset where the {@link com.evrator.medreader.R.attr#circleCrop}
      attribute's value can be found in the {@link #LoadingImageView} array.


      <p>May be an integer value, such as "<code>100</code>".

      @attr name com.evrator.medreader:circleCrop
    */
    public static final int LoadingImageView_circleCrop = 2;
    /**
      <p>This symbol is the offset where the {@link com.evrator.medreader.R.attr#imageAspectRatio}
      attribute's value can be found in the {@link #LoadingImageView} array.


      <p>May be a floating point value, such as "<code>1.2</code>".

      @attr name com.evrator.medreader:imageAspectRatio
    */
    public static final int LoadingImageView_imageAspectRatio = 1;
    /**
      <p>This symbol is the offset where the {@link com.evrator.medreader.R.attr#imageAspectRatioAdjust}
      attribute's value can be found in the {@link #LoadingImageView} array.


      <p>May be an integer value, such as "<code>100</code>".

      @attr name com.evrator.medreader:imageAspectRatioAdjust
    */
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
  };
}
