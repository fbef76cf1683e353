package app.wm.chinatravel.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.wm.chinatravel.R;

/**
 * Shared helpers for views, images, dialogs and dates.
 *
 * Written in Java on purpose: callers use both the field form (AppUtils.serverUTCDateTimeFormat)
 * and the getter form (AppUtils.getServerUTCDateTimeFormat()), and a public static field plus a
 * static getter is the one shape where Kotlin accepts both.
 *
 * The date formats are shared instances and are not thread-safe; use them on the main thread.
 */
public class AppUtils {

    /** Server date-times without zone, e.g. "2020-05-01 14:30:00", always read and written as UTC. */
    public static final SimpleDateFormat serverUTCDateTimeFormat = utc("yyyy-MM-dd HH:mm:ss");
    /** Chat server (socket) date-times, e.g. "2020-05-01T14:30:00.000Z", in UTC. */
    public static final SimpleDateFormat serverChatUTCDateTimeFormat = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    // Display formats use the device's zone, so a UTC server value shows as local time.
    public static final SimpleDateFormat displayDateTimeformat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH);
    public static final SimpleDateFormat eventMonthDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    public static final SimpleDateFormat postDateTimeFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
    public static final SimpleDateFormat groupDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    /** The date picked in the events date filter. */
    public static final SimpleDateFormat targetDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static SimpleDateFormat getServerUTCDateTimeFormat() {
        return serverUTCDateTimeFormat;
    }

    public static SimpleDateFormat getEventMonthDateFormat() {
        return eventMonthDateFormat;
    }

    public static SimpleDateFormat getTargetDate() {
        return targetDate;
    }

    private static boolean isMissing(String text) {
        return text == null || text.equalsIgnoreCase("null");
    }

    /**
     * A null value or the text "null" shows "N/A" in a TextView and clears an EditText. There is
     * a single two-argument overload so that callers can pass findViewById(id) without a type.
     */
    public static void setText(TextView textView, String text) {
        if (!isMissing(text)) {
            textView.setText(text);
        } else if (textView instanceof EditText) {
            textView.setText("");
        } else {
            textView.setText("N/A");
        }
    }

    /** As setText, with defaultText shown when the value is missing. */
    public static void setText(TextView textView, String text, String defaultText) {
        textView.setText(isMissing(text) ? defaultText : text);
    }

    /** Shows prefix and text joined, e.g. "+" and "86" give "+86"; a missing text clears the view. */
    public static void setTexts(TextView textView, String prefix, String text) {
        if (isMissing(text)) {
            textView.setText("");
        } else {
            textView.setText((prefix == null ? "" : prefix) + text);
        }
    }

    /**
     * Full image URL for a file name stored under one of the media folders in Keys. A value that
     * is already a URL comes back unchanged; null or empty gives "".
     */
    public static String setImagePath(String fileName, String key) {
        if (fileName == null || fileName.trim().isEmpty() || fileName.equalsIgnoreCase("null")) {
            return "";
        }
        if (fileName.startsWith("http")) {
            return fileName;
        }
        String folder;
        switch (key == null ? "" : key) {
            case "Malls":
                folder = Keys.MALL;
                break;
            case "CitiesCategories":
                folder = Keys.CATEGORIES_IMG;
                break;
            case "Events":
                folder = Keys.EVENTS;
                break;
            case "News":
                folder = Keys.NEWS;
                break;
            case "NewsCategory":
                folder = Keys.NEWS_CATEGORY;
                break;
            case "Restaurants":
                folder = Keys.RESTAURANT;
                break;
            case "ThemeParkList":
                folder = Keys.THEME_PARK_IMG;
                break;
            case "ThemeParkThumbnails":
                folder = Keys.THEME_PARK_THUMBNAILS_IMG;
                break;
            case "Hotels":
                folder = Keys.HOTELS;
                break;
            case "Mosques":
                folder = Keys.MOSQUES;
                break;
            case "Amenities":
                folder = Keys.AMENITIES;
                break;
            case "Cities":
                folder = Keys.CITIES_IMG;
                break;
            case "CityAirports":
                folder = Keys.CITY_AIRPORT_IMG;
                break;
            case "CityBusTerminals":
                folder = Keys.CITY_BUS_TERMINAL_IMG;
                break;
            case "CityRailways":
                folder = Keys.CITY_RAILWAYS_IMG;
                break;
            case "Sponsors":
                folder = Keys.SPONSORS;
                break;
            case "addresImages":
                folder = Keys.ADS_IMG;
                break;
            // "UserProfileImg", "awsImage": files uploaded by the app land in uploads/images/
            default:
                folder = Keys.IMAGE_BASE_URL;
                break;
        }
        return folder + fileName;
    }

    /** Loads url cropped to fill targetWidth x targetHeight; an empty url shows the placeholder. */
    public static void loadImageCrop(String url, ImageView imageView, int placeholder, int targetHeight, int targetWidth) {
        if (url == null || url.trim().isEmpty()) {
            showPlaceholder(imageView, placeholder);
            return;
        }
        Picasso.get().load(url).resize(targetWidth, targetHeight).centerCrop()
                .placeholder(placeholder).error(placeholder).into(imageView);
    }

    /** Loads url scaled to fit inside targetWidth x targetHeight; an empty url shows the placeholder. */
    public static void loadImageInside(String url, ImageView imageView, int placeholder, int targetHeight, int targetWidth) {
        if (url == null || url.trim().isEmpty()) {
            showPlaceholder(imageView, placeholder);
            return;
        }
        Picasso.get().load(url).resize(targetWidth, targetHeight).centerInside()
                .placeholder(placeholder).error(placeholder).into(imageView);
    }

    // Picasso refuses an empty path. The cancel keeps a recycled row from getting an older image.
    private static void showPlaceholder(ImageView imageView, int placeholder) {
        Picasso.get().cancelRequest(imageView);
        imageView.setImageResource(placeholder);
    }

    /** isLong true shows the toast for Toast.LENGTH_LONG, false for LENGTH_SHORT. */
    public static void showToast(Activity activity, String message, boolean isLong) {
        Toast.makeText(activity, message == null ? "" : message,
                isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a small progress dialog that back presses and outside taps do not close; pass it to
     * hideProgress. The dialog is returned even when it could not be shown.
     */
    public static Dialog showProgress(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(new ProgressBar(activity));
        TextView message = new TextView(activity);
        message.setText(R.string.loading);
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);

        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        try {
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /** Safe with null or an already dismissed dialog. */
    public static void hideProgress(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Works with or without a focused view. */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Re-formats dateStr from one format to another; a value that does not parse comes back unchanged. */
    public static String convertDateFormat(String dateStr, SimpleDateFormat from, SimpleDateFormat to) {
        if (dateStr == null) {
            return null;
        }
        try {
            Date date = from.parse(dateStr);
            return to.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return dateStr;
        }
    }

    /**
     * "just now", "5 min ago", "3 hours ago", "yesterday", "4 days ago"; a week or older shows
     * the date in displayDateTimeformat.
     */
    public static String convertDateToHumanTime(Context context, Date date) {
        if (date == null) {
            return "";
        }
        long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
        if (seconds < 60) {
            // also covers small clock differences that put the date slightly in the future
            return "just now";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + " min ago";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        long days = hours / 24;
        if (days < 2) {
            return "yesterday";
        }
        if (days < 7) {
            return days + " days ago";
        }
        return displayDateTimeformat.format(date);
    }

    /** True when the whole of dateStr matches format (no trailing text, no lenient roll-over). */
    public static boolean isValidFormat(String dateStr, SimpleDateFormat format) {
        if (dateStr == null || dateStr.isEmpty()) {
            return false;
        }
        SimpleDateFormat strict = (SimpleDateFormat) format.clone();
        strict.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = strict.parse(dateStr, position);
        return date != null && position.getIndex() == dateStr.length();
    }

    public static String convertToString(int value) {
        return String.valueOf(value);
    }

    /** Maps null and the text "null" to "". */
    public static String convertNullToEmpty(String value) {
        return isMissing(value) ? "" : value;
    }
}
