/*
 * Static helpers for the notes screens: rendering note text and search snippets, remembering the
 * last category and displayed note in default shared preferences, picking a readable label for a
 * note date, and steering the single-pane or multi-pane activities when a note or category is
 * deleted or the detail background must change. The delete helpers read the stored displayed-note
 * id to decide whether the open detail pane must be closed, so setCurrentlyDisplayedNoteId has to
 * be kept in step with what the detail pane shows. Deletion itself is not performed here; it is
 * handed to a modal alert activity through intent extras.
 */
package com.lorririo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.BaseActivity;
import com.lorririo.fliqnotes.ui.CloudLoginActivity;
import com.lorririo.fliqnotes.ui.FortumoIAPActivity;
import com.lorririo.fliqnotes.ui.ModalAlertActivity;
import com.lorririo.fliqnotes.ui.tablet.CategoriesDropdownFragment;
import com.lorririo.fliqnotes.ui.tablet.NotesMultiPaneActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class UIUtils {

    private static String TAG = "UIUtils";
    /**
     * Inclusive upper bound on the 0-255 weighted brightness at which isColorDark still reports a
     * color as dark.
     */
    private static final int BRIGHTNESS_THRESHOLD = 130;

    public static final TimeZone CONFERENCE_TIME_ZONE = TimeZone.getTimeZone("America/Los_Angeles");
    public static final Uri CONFERENCE_URL = Uri.parse("http://www.google.com/events/io/2011/");

    private static StringBuilder sBuilder = new StringBuilder(50);
    private static Formatter sFormatter = new Formatter(sBuilder, Locale.getDefault());

    /**
     * A null or empty string clears the view. Text counts as HTML whenever it holds both a '<' and
     * a '>' anywhere, so "a < b" stays plain while "x > y < z" is parsed as markup; HTML text also
     * gets LinkMovementMethod so its anchors respond to taps.
     */
    public static void setTextMaybeHtml(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setText("");
            return;
        }
        if (text.contains("<") && text.contains(">")) {
            view.setText(Html.fromHtml(text));
            view.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            view.setText(text);
        }
        // Bare web addresses and e-mail addresses in either kind of text are turned into links
        // after the text is set.
        Linkify.addLinks(view,  Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        // Linkify removes the URL spans already in the text, so the HTML anchors are laid back over it.
        if (text.contains("<") && text.contains(">") && view.getText() instanceof Spannable) {
            Spanned html = Html.fromHtml(text);
            TextUtils.copySpansFrom(html, 0, html.length(), URLSpan.class, (Spannable) view.getText(), 0);
        }
    }

    /**
     * Given a snippet string with matching segments surrounded by curly
     * braces, turn those areas into bold spans, removing the curly braces.
     */
    public static Spannable buildStyledSnippet(String snippet) {
        // Worked example for "a{b}c{d}": the first pass finds braces at 1 and 3, deletes them to
        // give "abc{d}" and bolds [1,2); offset becomes 2, so the second pair at original
        // positions 5 and 7 is removed at builder positions 3 and 4 and "d" is bolded at [3,4),
        // giving "abcd".
        final SpannableStringBuilder builder = new SpannableStringBuilder(snippet);

        // start and end index the original snippet, while the builder shrinks by two characters
        // per pair; offset tracks that shrinkage so original positions can be mapped into the
        // builder.
        int start = -1;
        int end = -1;
        int offset = 0;

        while (true) {
            // Remove any curly braces and set style for bold segment
            start = snippet.indexOf('{', end);
            if (start == -1) break;

            end = snippet.indexOf('}', start);
            builder.delete(start - offset, start - offset + 1);
            // The closing brace sits at end - offset - 1 in the builder because the opening brace
            // was just deleted, shifting it one more place left.
            builder.delete(end - offset - 1, end - offset);

            builder.setSpan(new StyleSpan(Typeface.BOLD), start - offset, end - offset - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Each processed pair removed two characters from the builder.
            offset += 2;
        }

        return builder;
    }

    /**
     * Returns "all" when no category id has been stored.
     */
    public static String getLastUsedCategoryID(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("last_category_id", "all");
    }

    /**
     * commit() writes synchronously and its success result is ignored.
     */
    public static void setLastUsedCategoryID(Context context, String lastCategoryID) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("last_category_id", lastCategoryID).commit();
    }

    /**
     * Returns "all" when no note id is stored, including after setCurrentlyDisplayedNoteId has
     * cleared it.
     */
    public static String getCurrentlyDisplayedNoteId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("current_note_id", "all");
    }

    /**
     * The placeholder ids "all", "starred" and "0" are turned into null; putting a null string
     * through a SharedPreferences editor removes the key, so a later read yields the "all"
     * default. Any other id is stored unchanged.
     */
    public static void setCurrentlyDisplayedNoteId(Context context, String currentNoteId) {
        if (currentNoteId != null && (currentNoteId.equals("all") ||
                                      currentNoteId.equals("starred") ||
                                      currentNoteId.equals("0"))) {
            currentNoteId = null;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("current_note_id", currentNoteId).commit();
    }

    /**
     * Weighted brightness with 30/59/11 percent weights for red, green and blue, using integer
     * division. Pure red gives 30*255/100 = 76, dark; white gives 255, light; a gray of 130 in
     * every channel gives exactly 130 and still counts as dark, while 131 does not.
     */
    public static boolean isColorDark(int color) {
        return (((30 * Color.red(color) +
                  59 * Color.green(color) +
                  11 * Color.blue(color)) / 100)
                <= BRIGHTNESS_THRESHOLD);
    }

    public static boolean isHoneycomb() {
        // Can use static final constants like HONEYCOMB, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * A null context yields false. Otherwise both the API level check and the extra-large screen
     * size bucket must hold; a large but not extra-large screen returns false.
     */
    public static boolean isHoneycombTablet(Context context) {
        if (context != null) {
            final Configuration config = context.getResources().getConfiguration();
            return isHoneycomb() && ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        }
        return false;
    }

    /**
     * Decided only from the build's device name; the context argument is not read.
     */
    public static boolean isNookColor(Context context) {
        return (Build.DEVICE.equals("zoom2"));
    }
    
    /**
     * Only the multi-pane activity is handled; in other activities, or when some other fragment
     * occupies the left head container, nothing happens.
     */
    public static void updateCategoryNumber(BaseActivity activity) {
        if (activity instanceof NotesMultiPaneActivity) {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment leftHeadFragment = fm.findFragmentById(R.id.fragment_container_left_head);
            if (leftHeadFragment instanceof CategoriesDropdownFragment) {
                CategoriesDropdownFragment categoriesDropdownFragment
                = (CategoriesDropdownFragment) leftHeadFragment;
                categoriesDropdownFragment.updateCategoryCount();
            }
        }
    }
    
    /**
     * Only acts in the multi-pane activity. The note id parsed from the URI is compared with the
     * stored displayed-note id; on a match the detail fragment is closed and its container falls
     * back to the theme's empty-notes background, or the light drawable when the theme sets none,
     * and the TypedArray is recycled right after use.
     */
    public static void clearNoteDetailsUI(BaseActivity activity, Uri deletedNoteUri) {
        if (activity instanceof NotesMultiPaneActivity) {
            String noteId = NotesContract.Notes.getNoteId(deletedNoteUri);
            if (noteId.equals(getCurrentlyDisplayedNoteId(activity))) {
                Intent i = new Intent(Intent.ACTION_VIEW, deletedNoteUri);
                activity.closeActivityOrFragment(i);
                TypedArray a = activity.obtainStyledAttributes(R.styleable.AppTheme);
                View fragmentContainerNoteDetails = activity.findViewById(R.id.fragment_container_note_detail);
                // Index 17 of the AppTheme styleable holds the empty notes background
                fragmentContainerNoteDetails.setBackgroundResource(a.getResourceId(R.styleable.AppTheme_emptyNotesBackground, R.drawable.empty_notes_background_light));
                a.recycle();
            }
            // Runs whether or not the deleted note was on screen, so the left head is refreshed
            // after every multi-pane deletion.
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment leftHeadFragment = fm.findFragmentById(R.id.fragment_container_left_head);
            if (leftHeadFragment instanceof CategoriesDropdownFragment) {
                // swap the left head fragment to update item count
                Intent intent = new Intent();
                // The replacement fragment gets its arguments from an intent whose data is the
                // categories content URI, converted by intentToFragmentArguments.
                intent.setData(NotesContract.Categories.CONTENT_URI);
                Intent categoryIndicatorIntent = new Intent(activity, CategoriesDropdownFragment.class);
                categoryIndicatorIntent.putExtras(BaseActivity.intentToFragmentArguments(intent));
                activity.swapFragment(categoryIndicatorIntent);
            }
        }
    }

    /**
     * In the multi-pane activity the detail pane is closed first if it shows the note being
     * deleted. Then ModalAlertActivity is started with the action, a message and the URI string as
     * extras; this method does not delete anything itself.
     */
    public static void deleteNote(final BaseActivity activity, Uri deletedNoteUri, String deletedNoteTitle, boolean finishActivityOnComplete) {
        if (Config.V) Log.v(TAG, ".deleteNote " + deletedNoteUri);

        if (activity instanceof NotesMultiPaneActivity) {
            String noteId = NotesContract.Notes.getNoteId(deletedNoteUri);
            if (noteId.equals(getCurrentlyDisplayedNoteId(activity))) {
                Intent i = new Intent(Intent.ACTION_VIEW, deletedNoteUri);
                activity.closeActivityOrFragment(i);
            }
        }
        Intent intent = new Intent(activity, ModalAlertActivity.class);
        // For a title Groceries the message is 'Groceries' in single quotes, a space, then the
        // dialog_delete string.
        String message = '\'' + deletedNoteTitle + "' " +
                    activity.getResources().getString(R.string.dialog_delete);
        intent.putExtra("alertAction", "deleteNote");
        intent.putExtra("message", message);
        intent.putExtra("uri", deletedNoteUri.toString());
        activity.startActivity(intent);
        // The multi-pane activity is never finished here, even when the flag is set.
        if (finishActivityOnComplete && !(activity instanceof NotesMultiPaneActivity)) {
            activity.finish();
        }
    }

    /**
     * Shows a cancelable dialog with two choices; the dialog is shown immediately and no reference
     * to it is kept.
     */
    public static void displayCloudSyncInitScreen(final BaseActivity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.description_cloud_services)
        .setMessage(R.string.fliqCloud_ad_2).setCancelable(true)
        .setNegativeButton(R.string.signin, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               // The sign-in choice opens CloudLoginActivity in login mode through the
               // passwordAction extra; CLEAR_TOP closes activities above an existing instance and
               // NEW_TASK lets it start in its own task.
               activity.startActivity(new Intent(activity,
                        CloudLoginActivity.class)
                        .putExtra("passwordAction", "loginAccount")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        })
        .setPositiveButton(R.string.signup, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The sign-up choice starts its activity with no extras or flags.
                    activity.startActivity(new Intent(activity,
                            FortumoIAPActivity.class));
                    
                }
            })
    .show();
    }

    /**
     * Same steps as deleteNote with action "deleteCategory": the displayed-note check runs on the
     * id parsed from the category URI, and the calling activity is never finished here.
     */
    public static void deleteCategory(BaseActivity activity, Uri deletedCategoryUri, String deletedCategoryTitle, boolean finishActivityOnComplete) {
        if (Config.V) Log.v(TAG, ".deleteCategory " + deletedCategoryUri);

        if (activity instanceof NotesMultiPaneActivity) {
            String noteId = NotesContract.Notes.getNoteId(deletedCategoryUri);
            if (noteId.equals(getCurrentlyDisplayedNoteId(activity))) {
                Intent i = new Intent(Intent.ACTION_VIEW, deletedCategoryUri);
                activity.closeActivityOrFragment(i);
            }
        }
        Intent intent = new Intent(activity, ModalAlertActivity.class);
        String message = '\'' + deletedCategoryTitle + "' " +
                    activity.getResources().getString(R.string.dialog_delete);
        intent.putExtra("alertAction", "deleteCategory");
        intent.putExtra("message", message);
        intent.putExtra("uri", deletedCategoryUri.toString());
        activity.startActivity(intent);
    }

    /**
     * Given a note date string, build a {@link String} that shows the time for
     * today, "yesterday", the weekday within the last week, or the date otherwise.
     */
    
    public static String noteDateToString(Context context, String noteDate){
        // Any failure while parsing or formatting is swallowed and leaves this empty string as the
        // result.
        String noteDateString = "";

        try {
            //noteDate string to date
            long l_noteDate = NotesContract.convertProtocolStringToTimeMilliseconds(noteDate);
            Date snoteDate = new Date(l_noteDate);
            //build stripped time object 
            Calendar noteDateObj = Calendar.getInstance();
            noteDateObj.setTimeInMillis(l_noteDate);
            // Both calendars are cut back to local midnight so comparisons work in whole days; the
            // note's own time of day stays in snoteDate for the today label.
            noteDateObj.set(Calendar.HOUR_OF_DAY,0);
            noteDateObj.set(Calendar.MINUTE, 0);
            noteDateObj.set(Calendar.SECOND, 0);
            noteDateObj.set(Calendar.MILLISECOND, 0);
            //current time 
            Calendar currentTimeObj = Calendar.getInstance();
            currentTimeObj.set(Calendar.HOUR_OF_DAY,0);
            currentTimeObj.set(Calendar.MINUTE, 0);
            currentTimeObj.set(Calendar.SECOND, 0);
            currentTimeObj.set(Calendar.MILLISECOND, 0);
            //midnight values of both days
            long currDate = currentTimeObj.getTimeInMillis();
            long notesDate = noteDateObj.getTimeInMillis();
            
            // Checks run from narrowest window to widest, and the order matters because the
            // last-week window also covers today and yesterday. Example on a Wednesday: a note
            // from this morning shows its time, one from Tuesday shows the yesterday string, one
            // from Monday back to last Thursday shows its full weekday name, and one from last
            // Wednesday falls through to the short date format.
            if(isDateToday(currDate, notesDate)){
                noteDateString = DateFormat.getTimeFormat(context).format(snoteDate);
            }else if(isDateYesterday(currDate, notesDate)){
                noteDateString = context.getResources().getString(R.string.yesterday);
            }else if(isDateLastWeek(currDate, notesDate)){
                noteDateString = DateFormat.format("EEEE", snoteDate).toString();
            }else{
                noteDateString = DateFormat.getDateFormat(context).format(snoteDate);
            }
        } catch (Exception e) {
        }
        return noteDateString;
    }
    
    /**
     * The TypedArray is obtained before the container lookup and recycled at the end on every
     * path, including when the activity has no detail container and nothing changes. With
     * defaultFirstOpen the themed empty-notes background is set, otherwise the container is made
     * transparent.
     */
    public static void setNoteDetailBackground(Activity activity, boolean defaultFirstOpen) {
        TypedArray a = activity.obtainStyledAttributes(R.styleable.AppTheme);
        View fragmentContainerNoteDetails = activity.findViewById(R.id.fragment_container_note_detail);
        if (fragmentContainerNoteDetails != null) {
            if (defaultFirstOpen) {
                // Index 17 of the AppTheme styleable holds the empty notes background
                fragmentContainerNoteDetails.setBackgroundResource(a.getResourceId(R.styleable.AppTheme_emptyNotesBackground, R.drawable.empty_notes_background_light));
            } else {
                fragmentContainerNoteDetails.setBackgroundColor(Color.parseColor("#00000000"));
            }
        }
        a.recycle();
    }

    /**
     * Both arguments are midnights, so equality means the same calendar day.
     */
    private static boolean isDateToday(long currDate, long notesDate){
        if(notesDate == currDate){
            return true;
        }
        return false;

    }
    /**
     * True for the half-open range [currDate - 86,400,000 ms, currDate); the added term is zero,
     * so the upper bound is today's midnight itself.
     */
    private static boolean isDateYesterday(long currDate, long notesDate){
        if(notesDate >= currDate - (24 * 60 * 60 * 1000) 
            && notesDate < currDate + 0*(24 * 60 * 60 * 1000)){
            return true;
        }
        return false;
    }  

    /**
     * The cutoff is six days before today's midnight; any date at or after it passes with no upper
     * bound, so callers must test today and yesterday first.
     */
    private static boolean isDateLastWeek(long currDate, long notesDate){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currDate);
        c.add(Calendar.DAY_OF_WEEK, -6);
        if(notesDate >= c.getTimeInMillis()){
            return true;
        }
        return false;
    }    
    
    /**
     * Relaunches the activity with the intent it was started with, so the new instance receives
     * the same data and extras; NO_ANIMATION and the zero transitions around both finish and
     * startActivity keep the restart from showing window animations.
     */
    public static void restartActivity(Activity activity) {
        Intent intent = activity.getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.overridePendingTransition(0, 0);
        activity.finish();
        
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
