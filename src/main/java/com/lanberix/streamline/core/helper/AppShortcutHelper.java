package com.lanberix.streamline.core.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;
import com.lanberix.streamline.ui.utils.fontawesome.FontAwesome;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds {@link ShortcutInfoCompat} entries for the launcher long-press shortcuts menu.
 *
 * <p>Each shortcut's icon is created by drawing a coloured circle on a transparent
 * Bitmap, then overlaying white text — either the FontAwesome character that
 * matches the object's {@link MainMenuListItem#iconFaName}, or the object's
 * initials as a fallback.
 */
public final class AppShortcutHelper {

    private AppShortcutHelper() {
    }

    /**
     * Rebuilds the app's dynamic shortcuts from the given list of favorite/recent
     * objects. If the list is empty, all currently registered dynamic shortcuts
     * are removed.
     *
     * @param context   application context
     * @param favorites list of objects to expose as shortcuts (index 0 = highest rank)
     */
    public static void updateShortcuts(Context context, List<MainMenuListItem> favorites) {
        // An empty list removes every dynamic shortcut this app registered and returns early.
        if (favorites.isEmpty()) {
            ShortcutManagerCompat.removeAllDynamicShortcuts(context);
            return;
        }
        // The launcher caps shortcuts per activity. Only the first max entries of favorites are
        // published and the rest are dropped.
        int max = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context);
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        for (int i = 0; i < Math.min(favorites.size(), max); i++) {
            // The list index becomes the rank, so the order of favorites decides the order in the
            // menu.
            shortcuts.add(buildShortcut(context, favorites.get(i), i));
        }
        // Replaces the whole set of dynamic shortcuts, so any earlier shortcut missing from this
        // list disappears.
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts);
    }

    private static ShortcutInfoCompat buildShortcut(Context context, MainMenuListItem item, int rank) {
        // Shortcut intents must carry an action or the platform rejects them. NEW_TASK is needed
        // because the launcher starts the activity outside this app's tasks. CLEAR_TOP reuses an
        // existing MainActivity instead of stacking another. The two extras identify the object to
        // open.
        Intent intent = new Intent("com.lanberix.streamline.ACTION_OPEN_FAVORITE")
                .setClass(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("extra_shortcut_server", item.server)
                .putExtra("extra_shortcut_co_id", item.id);

        // The short label keeps at most the first 10 characters of the title, e.g. "Maintenance
        // plan" becomes "Maintenanc". A null title gives an empty label.
        String label = (item.title != null && item.title.length() > 10)
                ? item.title.substring(0, 10)
                : (item.title != null ? item.title : "");

        Bitmap iconBitmap = makeShortcutBitmap(context, item, 192);

        // The id is built from server and object id, so the same object keeps the same shortcut id
        // across updates. The long label is the full title, falling back to the short label.
        return new ShortcutInfoCompat.Builder(context, "fav_" + item.server + "_" + item.id)
                .setShortLabel(label)
                .setLongLabel(item.title != null ? item.title : label)
                .setIcon(IconCompat.createWithBitmap(iconBitmap))
                .setIntent(intent)
                .setRank(rank)
                .build();
    }

    /**
     * Draws a filled circle with white content on a transparent Bitmap.
     *
     * <p>Two content modes:
     * <ol>
     *   <li>If {@link MainMenuListItem#iconFaName} is set and FontAwesome resolves
     *       the name, the corresponding FA glyph is drawn in white (centered).</li>
     *   <li>Otherwise the object's initials are drawn in bold white (up to 2 characters).</li>
     * </ol>
     */
    private static Bitmap makeShortcutBitmap(Context context, MainMenuListItem item, int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A colour of 0 counts as unset and falls back to the fixed default, so fully transparent
        // black can never be chosen.
        circlePaint.setColor(item.iconBgColor != 0 ? item.iconBgColor : 0xFFE17076);
        // The radius is half the side, so the circle touches all four edges and the corners stay
        // transparent.
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, circlePaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFFFFFFF);

        // The glyph is drawn only when the name is non-empty, the FontAwesome typeface loads and
        // the name resolves to a glyph. Failing any of these falls through to initials.
        if (item.iconFaName != null && !item.iconFaName.isEmpty()) {
            Typeface fa = FontAwesome.INSTANCE.getTypeface(context, true, false);
            if (fa != null) {
                String glyph = FontAwesome.INSTANCE.getFaIconString(item.iconFaName);
                if (glyph != null) {
                    textPaint.setTypeface(fa);
                    textPaint.setTextSize(sizePx * 0.42f);
                    Paint.FontMetrics fm = textPaint.getFontMetrics();
                    // Centres the text vertically. Ascent is negative, so subtracting the mean of
                    // ascent and descent moves the baseline below the middle. At 192 px the glyph
                    // size is about 80.6 px.
                    float y = sizePx / 2f - (fm.ascent + fm.descent) / 2f;
                    canvas.drawText(glyph, sizePx / 2f, y, textPaint);
                    return bitmap;
                }
            }
        }

        // Fallback: show up to 2 initials
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Initials are 0.38 of the side, about 73 px at 192 px, against 0.42 for glyphs.
        textPaint.setTextSize(sizePx * 0.38f);
        String initials = extractInitials(item.title);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float y = sizePx / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(initials, sizePx / 2f, y, textPaint);

        return bitmap;
    }

    /**
     * Returns the initials of the given title: first char of the first word and
     * first char of the last word (if both initials are equal → only first char).
     * Falls back to "?" if the title is null or blank.
     */
    private static String extractInitials(String title) {
        if (title == null || title.trim().isEmpty()) return "?";
        // Trimming first keeps split from producing an empty leading word, so words[0].charAt(0)
        // has a character to read.
        String[] words = title.trim().split("\\s+");
        char first = Character.toUpperCase(words[0].charAt(0));
        if (words.length > 1 && !words[words.length - 1].isEmpty()) {
            char last = Character.toUpperCase(words[words.length - 1].charAt(0));
            // For example, "field service" gives "FS", "Alpha Area" gives "A", and a single word
            // gives one letter. The comparison is made after upper-casing, so "alpha Area" also
            // gives "A".
            if (last != first) {
                return "" + first + last;
            }
        }
        return String.valueOf(first);
    }
}
