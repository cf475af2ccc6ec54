package com.br.tallania.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageLoadMore;
import com.br.tallania.entity.MessageSeparator;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers: the app's Gson, strings, dates, images and device facts.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    private static final long DAY = 24L * 60L * 60L * 1000L;

    /**
     * Uris travel as their string form (the pending profile images keep their local file so).
     */
    private static final TypeAdapter<Uri> URI_ADAPTER = new TypeAdapter<Uri>() {
        @Override
        public void write(JsonWriter out, Uri uri) throws IOException {
            out.value(uri.toString());
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            return Uri.parse(in.nextString());
        }
    }.nullSafe();

    /**
     * Dates as UTC strings, fields marked @Exclude left out, Uris as strings; field names as
     * declared unless @SerializedName says otherwise.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
            .registerTypeHierarchyAdapter(Uri.class, URI_ADAPTER)
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    return field.getAnnotation(Exclude.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    return false;
                }
            })
            .create();

    public static Gson gson() {
        return GSON;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    @SuppressWarnings("deprecation")
    public static String md5(String value) {
        return Hashing.md5().hashString(value, StandardCharsets.UTF_8).toString();
    }

    /**
     * Whether an activity of the app is in the foreground.
     */
    public static boolean userOnline() {
        return MyApplication.inForeground();
    }

    /**
     * The device's ANDROID_ID; where it has none, a random id made once and kept in the app's
     * preferences (which survive a logout).
     */
    public static String getDeviceId() {
        Context context = MyApplication.getAppContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (isEmpty(id)) {
            SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            id = preferences.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("id", id).apply();
            }
        }
        return id;
    }

    /**
     * Removes the file and its MediaStore entry.
     */
    public static void deleteFileFromMediaStore(ContentResolver resolver, File file) {
        resolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getAbsolutePath()});
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "Falha ao apagar " + file);
        }
    }

    /**
     * Decodes the image with a power-of-two sampling that keeps its longer side at maxPx or more;
     * null when it cannot be read.
     */
    public static Bitmap decodeFile(Uri uri, int maxPx) {
        try {
            ContentResolver resolver = MyApplication.getAppContext().getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxPx) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Writes the image, its longer side cut to maxPx, as a JPEG of that quality named outName in
     * the app's cache folder. A uri with no scheme is a file path.
     */
    public static File resizeImg(Uri src, String outName, int maxPx, int quality) throws IOException {
        Bitmap bitmap = decodeFile(src.getScheme() == null ? Uri.fromFile(new File(src.getPath())) : src, maxPx);
        if (bitmap == null) {
            throw new IOException("Imagem ilegivel: " + src);
        }
        float scale = Math.min(1f, maxPx / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File file = new File(MyApplication.getAppContext().getCacheDir(), outName);
        try (OutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file;
    }

    public static byte[] readBytes(Uri uri) throws IOException {
        try (InputStream in = MyApplication.getAppContext().getContentResolver().openInputStream(uri)) {
            return ByteStreams.toByteArray(in);
        }
    }

    /**
     * A duration in milliseconds as "mm:ss", e.g. 75000 gives "01:15".
     */
    public static String getDateFromSeconds(int millis) {
        return String.format(Locale.US, "%02d:%02d", millis / 60000, millis / 1000 % 60);
    }

    /**
     * A new list of the messages with a MessageSeparator before the first message of each day,
     * under a MessageLoadMore row when loadMore is set. Rows of that kind already in the input
     * are dropped first; a message without a date counts as today's.
     */
    public static List<MessageChat> divideMessageByDate(List<MessageChat> messages, boolean loadMore) {
        List<MessageChat> list = new ArrayList<>();
        if (loadMore) {
            list.add(new MessageLoadMore());
        }
        Date day = null;
        for (MessageChat message : messages) {
            if (message instanceof MessageSeparator || message instanceof MessageLoadMore) {
                continue;
            }
            Date date = message.getDateSent() != null ? message.getDateSent() : new Date();
            if (day == null || diffDays(date, day) != 0) {
                day = date;
                list.add(new MessageSeparator(date));
            }
            list.add(message);
        }
        return list;
    }

    /**
     * Calendar days from last to now in the device's time zone: 0 on the same day, 1 for
     * yesterday.
     */
    public static int diffDays(Date now, Date last) {
        return (int) Math.round((startOfDay(now) - startOfDay(last)) / (double) DAY);
    }

    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String capitalize(String value) {
        if (isEmpty(value)) {
            return value;
        }
        return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
