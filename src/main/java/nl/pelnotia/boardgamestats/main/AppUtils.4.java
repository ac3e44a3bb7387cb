package nl.pelnotia.boardgamestats.main;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;
import javax.net.ssl.HttpsURLConnection;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyInsightsRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGAuthorizer;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncer;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder for lazily created helpers and shared formatters. Every field is static, so
 * state lives as long as the process and is shared by all activities.
 */
public final class AppUtils {

  private static MainActivity mainActivity;
  private static BaseActivity topActivity;
  private static BGSImagesHandler bgsImagesHandler;
  private static MyInsightsRecyclerViewAdapter insightsRecyclerViewAdapter;
  private static BGGAuthorizer bggAuthorizer;
  private static BGGCollectionSyncer bggCollectionSyncer;
  private static BGStatsAppComSyncer cloudSyncer;
  private static BGGXmlQueuer bggXmlQueuer;

  private static ImageLoader imageLoader;
  private static DataLoader dataLoader;
  private static DatabaseHelper dbHelper;

  private static String userAgent = System.getProperty("http.agent");

  private static HashMap<Long, Challenge.ChallengeCalculations> challengeCalculationsCache = new HashMap<>();

  /**
   * The mid parts cover the second or seventh eighth of each axis; the plain corners cover a half
   * of each axis; all covers the whole bitmap.
   */
  public enum AverageColorPart {
    topLeft, topRight, bottomLeft, bottomRight, midTopLeft, midTopRight, midBottomLeft, midBottomRight, all
  }

  private static NumberFormat thousandsFormatter = new DecimalFormat();
  private static NumberFormat decimalFormatter = new DecimalFormat();

  private static String otherString = "Other";

  /**
   * The returned color always takes the given alpha; the bitmap's own alpha channel is never read.
   * A null bitmap yields defaultColor.
   */
  public static int getAverageColor(Bitmap bmp, int defaultColor, AverageColorPart colorPart, int alpha) {

    // Scale the bitmap so the color does not depend on the image size
    if(bmp != null) {
      bmp = scaleToMax(bmp, 40);
    }

    if(bmp == null) {
      return defaultColor;
    } else {

      int bmp_w = bmp.getWidth();
      int bmp_h = bmp.getHeight();

      boolean isMid = false;
      boolean isLeft = false;
      boolean isTop = false;

      if(colorPart == AverageColorPart.midTopLeft || colorPart == AverageColorPart.midBottomLeft || colorPart == AverageColorPart.midTopRight || colorPart == AverageColorPart.midBottomRight) {
        isMid = true;
      }
      if(colorPart == AverageColorPart.topLeft || colorPart == AverageColorPart.bottomLeft || colorPart == AverageColorPart.midTopLeft || colorPart == AverageColorPart.midBottomLeft) {
        isLeft = true;
      }
      if(colorPart == AverageColorPart.topLeft || colorPart == AverageColorPart.topRight || colorPart == AverageColorPart.midTopLeft || colorPart == AverageColorPart.midTopRight) {
        isTop = true;
      }

      int startX;
      int endX;
      int startY;
      int endY;
      // x coords
      if(colorPart == AverageColorPart.all || isLeft) {
        // Worked example for a 40 pixel wide bitmap: midTopLeft spans x 5..9, midTopRight spans x
        // 30..34, topLeft spans x 0..19, topRight spans x 20..39. The division happens before the
        // multiplication, so a width of 37 gives 4 * 6 = 24 rather than 27.
        startX = isMid ? bmp_w / 8 : 0;
      } else {
        startX = isMid ? bmp_w / 8 * 6 : bmp_w / 2;
      }
      if(isLeft) {
        endX = isMid ? bmp_w / 8 * 2 : bmp_w / 2;
      } else {
        endX = isMid ? bmp_w / 8 * 7 : bmp_w;
      }
      // y coords
      if(colorPart == AverageColorPart.all || isTop) {
        startY = isMid ? bmp_h / 8 : 0;
      } else {
        startY = isMid ? bmp_h / 8 * 6 : bmp_h / 2;
      }
      if(isTop) {
        endY = isMid ? bmp_h / 8 * 2 : bmp_h / 2;
      } else {
        endY = isMid ? bmp_h / 8 * 7 : bmp_h;
      }

      long redBucket = 0;
      long greenBucket = 0;
      long blueBucket = 0;
      long pixelCount = 0;

      for(int y = startY; y < endY; ++y)
      {
        for(int x = startX; x < endX; ++x)
        {
          int c = bmp.getPixel(x, y);

          pixelCount++;
          redBucket += Color.red(c);
          greenBucket += Color.green(c);
          blueBucket += Color.blue(c);
        }
      }

      // Integer division truncates each channel, so averages never round up.
      int averageColor = Color.argb(alpha, (int) (redBucket / pixelCount), (int) (greenBucket / pixelCount), (int) (blueBucket / pixelCount));

      return averageColor;

    }
  }

  public static BGGAuthorizer getBggAuthorizer() {
    if (AppUtils.bggAuthorizer == null) {
      AppUtils.bggAuthorizer = new BGGAuthorizer();
    }
    return AppUtils.bggAuthorizer;
  }

  public static BGGCollectionSyncer getBggCollectionSyncer() {
    if (bggCollectionSyncer == null) {
      // Binds whatever getMainActivity returns on the first call, even null, and keeps it for
      // later calls.
      bggCollectionSyncer = new BGGCollectionSyncer(getMainActivity());
    }
    return bggCollectionSyncer;
  }

  public static BGGPlaySyncer getBggPlaySyncer() {
    return getBggAuthorizer().getBggPlaySyncer();
  }

  public static BGGXmlQueuer getBggXmlQueuer() {
    if (bggXmlQueuer == null) {
      if (AppUtils.getMainActivity() == null) {
        // Without an activity a fresh, uncached queuer is returned, so a later call made after the
        // activity is set still creates and caches a bound one.
        return new BGGXmlQueuer(null);
      }
      bggXmlQueuer = new BGGXmlQueuer(AppUtils.getMainActivity());
    }
    return bggXmlQueuer;
  }

  public static BGSImagesHandler getBgsImagesHandler(Context context) {
    if (bgsImagesHandler == null) {
      bgsImagesHandler = new BGSImagesHandler(context);
    }
    return bgsImagesHandler;
  }

  /**
   * Looks in the in-memory cache first, then in the shared preference "ChallengeCalcs-<id>". A
   * parse failure is logged and returns null. A null result is not cached, so the next call tries
   * again.
   */
  public static Challenge.ChallengeCalculations getChallengeCalculations(Long challengeId) {
    Challenge.ChallengeCalculations calculations = challengeCalculationsCache.get(challengeId);
    if (calculations == null) {
      MainActivity mainActivity = getMainActivity();
      if (mainActivity != null) {
        String jsonString = AppUtils.getSharedPreferenceString(mainActivity, "ChallengeCalcs-" + challengeId, null);
        if (jsonString != null) {
          try {
            JSONObject json = new JSONObject(jsonString);
            calculations = Challenge.ChallengeCalculations.fromJson(AppUtils.getMainActivity(), json);

            if (calculations != null) {
              challengeCalculationsCache.put(challengeId, calculations);
              Log.d(AppUtils.class.getSimpleName(), "Loaded ChallengeCalculations " + challengeId + " from json cache");
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    return calculations;
  }

  public static BGStatsAppComSyncer getCloudSyncer(Context context) {
    if (AppUtils.cloudSyncer == null) {
      AppUtils.cloudSyncer = new BGStatsAppComSyncer(context);
    } else {
      // The single syncer is rebound to the latest caller's context on every call.
      AppUtils.cloudSyncer.setContext(context);
    }
    return AppUtils.cloudSyncer;
  }

  /**
   * Returns the last path segment when the query yields no cursor, and null when there is no
   * display name column.
   */
  public static String getContentName(ContentResolver resolver, Uri uri) {
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      if (cursor == null) {
        return uri.getLastPathSegment();
      } else {
        cursor.moveToFirst();
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0) {
          String name = cursor.getString(nameIndex);
          cursor.close();
          return name;
        }
        cursor.close();
      }
    }
    return null;
  }

  public static Drawable getCreateOrRestorePlayIcon(Activity activity) {

    Drawable drawable;

    try {

      boolean hasMinimizedPlay = getSharedPreferenceBool(activity, "HasMinimizedPlay", false);

      if (hasMinimizedPlay) {
        drawable = ContextCompat.getDrawable(activity, R.drawable.fab_restore_play);
      } else {
        drawable = ContextCompat.getDrawable(activity, R.drawable.fab_add_play);
      }

    } catch (Throwable t) {
      try {
        drawable = ContextCompat.getDrawable(activity, R.drawable.fab_add_play);
      } catch (Throwable t2) {
        drawable = null;
      }
    }
    return drawable;
  }

  public static DataLoader getDataLoader() {
    return dataLoader == null ? getDataLoader(getMainActivity()) : dataLoader;
  }

  public static DataLoader getDataLoader(Context context) {
    if (dataLoader == null) {
      // A null context falls back to the main activity. Once created, the loader ignores the
      // context passed later.
      dataLoader = new DataLoader(context == null ? getMainActivity() : context);
    }
    return dataLoader;
  }

  public static DatabaseHelper getDatabaseHelper(Context context) {
    if (dbHelper == null) {
      // The helper is cached with the first context passed; later contexts are ignored.
      dbHelper = DatabaseHelper.getInstance(context);
    }
    return dbHelper;
  }

  public static NumberFormat getDecimalFormatter() {
    // The same instance goes to every caller, so the digit limit is reapplied on each call.
    decimalFormatter.setMaximumFractionDigits(2);
    return decimalFormatter;
  }

  public static int getDetailScreenWidth(Activity a, boolean asPixels) {
    Display display = a.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    float density  = displayMetrics.density;
    // When the drawer is locked its margin is taken off the width. Example: 1080 px at density
    // 2.625 gives 411 dp with no margin.
    float width = size.x - (AppUtils.isDrawerIsLocked() ? a.getResources().getDimension(R.dimen.drawerMargin) : 0);
    if (asPixels) {
      return (int) (width);
    }
    return (int) (width / density);
  }

  private static String getFreshDeskCredentials() {
    return Base64.encodeToString("FRESHDESK_API_KEY:X".getBytes(), Base64.NO_PADDING);
  }

  public static ImageLoader getImageLoader(Context context) {
    if (imageLoader == null) {
      imageLoader = new ImageLoader(context);
    }
    return imageLoader;
  }

  public static MyInsightsRecyclerViewAdapter getInsightsRecyclerViewAdapter() {
    return insightsRecyclerViewAdapter;
  }

  public static DecimalFormat getLocaleFormatter(Context context) {
    if (context == null) {
      context = getMainActivity();
    }
    if (context == null) {
      return new DecimalFormat();
    }
    Locale locale;
    if (Build.VERSION.SDK_INT >= 24) {
      locale = context.getResources().getConfiguration().getLocales().get(0);
    } else {
      //noinspection deprecation
      locale = context.getResources().getConfiguration().locale;
    }
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
    // Gives up to eight fraction digits, no grouping, and the locale's decimal separator, so 1.5
    // becomes "1,5" in a locale that uses a comma.
    return new DecimalFormat("##.########", symbols);
  }

  public static MainActivity getMainActivity() {
    return mainActivity;
  }

  public static String getNoneString() {
    // Empty until the data loader has been created.
    return dataLoader != null ? dataLoader.getNoneString() : "";
  }

  /**
   * Returns the HTTP status code, or 0 when an exception is thrown before a response arrives.
   * Response lines are joined without line breaks, because readLine drops them.
   */
  private static int getOrPostJsonUrl(String iiPath, String iiCookie, String iiPostData, StringBuilder oOutput, JsonHttpMethod iiHttpMethod, List<String> oReceiveCookies, boolean includeAuth) {
    int result = 0;
    HttpsURLConnection urlConnection = null;

    try {

      URL url = new URL(iiPath);
      urlConnection = (HttpsURLConnection) url.openConnection();

      // Application timeouts
      urlConnection.setConnectTimeout(10000);
      urlConnection.setReadTimeout(10000);

      urlConnection.setRequestMethod(iiHttpMethod.name());
      urlConnection.setRequestProperty("User-agent", AppUtils.getUserAgent());
      if(includeAuth) {
        // The auth header is added only when a token exists; without one the request goes out
        // unauthenticated.
        String authToken = AppUtils.getBggAuthorizer().getAuthToken();
        if(authToken != null) {
          // Add a pre-authenticated authorization header in the request
          urlConnection.setRequestProperty("authorization", "GeekAuth " + authToken);
        }
      }

      // Set the headers for the kind of request
      switch (iiHttpMethod) {
        case POST:
        case PUT:
          // POST/PUTs send gzipped Json
          urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          urlConnection.setRequestProperty("Content-Encoding", "gzip");
          break;
        default:
          urlConnection.setRequestProperty("Accept", "application/json");
      }

      urlConnection.setRequestProperty("Accept-encoding", "gzip");
      if (iiCookie != null && iiCookie.length() > 0) {
        urlConnection.setRequestProperty("Cookie", iiCookie);
      }

      // Send the data if necessary
      if (iiPostData != null && (iiHttpMethod == JsonHttpMethod.POST || iiHttpMethod == JsonHttpMethod.PUT)) {
        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        out.write(iiPostData.getBytes());
        out.close();
      }

      // Get the response
      result = urlConnection.getResponseCode();

      // Check for received cookie(s)
      if (oReceiveCookies != null) {
        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        List<String> setCookies = headerFields.get("Set-Cookie");
        if (setCookies != null) {
          // Every Set-Cookie value is appended to the caller's list; existing entries are kept.
          oReceiveCookies.addAll(setCookies);
        }
      }

      // Get the data if contained
      InputStream in;
      // For 4xx and 5xx responses getInputStream throws, so the body is read from the error
      // stream, which may be null.
      if (result >= 400 && result <= 599) {
        in = urlConnection.getErrorStream();
      } else {
        in = urlConnection.getInputStream();
      }

      // Check if this is a gzip input stream.
      if (in != null) {
        String contentEncoding = urlConnection.getHeaderField("Content-Encoding");

        try {
          if (contentEncoding != null && contentEncoding.contains("gzip")) {
            in = new GZIPInputStream(in);
          }
        } catch (ZipException ignored) {
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        String line;
        while ((line = reader.readLine()) != null) {
          if (oOutput != null) {
            oOutput.append(line);
          }
        }
        reader.close();
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return result;
  }

  public static String getOtherString() {
    return otherString;
  }

  public static String getPlayerLabel(Context context, ArrayList<Player> players) {
    if (players == null) {
      return "";
    }

    // A null list gives an empty label. Any size other than one, including zero, uses the plural
    // count format.
    if (players.size() == 1) {
      return "(" + players.get(0).getName() + ")";
    } else {
      return String.format("(" + context.getString(R.string.label_count_player_plural) + ")", players.size());
    }
  }

  public static SQLiteDatabase getReadDatabase(Context context) {
    return getDatabaseHelper(context).getReadableDatabase();
  }

  public static String getScoringStringForGame(Context context, BGSGameStats gameStats) {

    Game game = gameStats.getGame(context);
    if (game == null) {
      return "";
    }

    StringBuilder freeTextBuilder = new StringBuilder();

    if (game.getNoPoints()) {
      freeTextBuilder.append(context.getString(R.string.no_points_awarded));
    } else if (game.getMinPointsToWin() != null && game.getMinPointsToWin() == -1) {
      freeTextBuilder.append(context.getString(R.string.no_winners_slash_losers));
      freeTextBuilder.append(". ");
      // Use the winning function of the game
      if (game.getHighestScoreWins()) {
        freeTextBuilder.append(context.getString(R.string.score_text_higher_scores_better));
      } else {
        freeTextBuilder.append(context.getString(R.string.score_text_lower_scores_better));
      }
      // Adds a suffix such as "(8/10)" when only 8 of 10 scored plays share the current score
      // setting.
      if (gameStats.getPlaysWithScoresCount() != gameStats.getPlaysWithSameScoreSettingCount()) {
        freeTextBuilder.append(" (");
        freeTextBuilder.append(gameStats.getPlaysWithSameScoreSettingCount());
        freeTextBuilder.append("/");
        freeTextBuilder.append(gameStats.getPlaysWithScoresCount());
        freeTextBuilder.append(")");
      }
    } else {
      if (game.getHighestScoreWins()) {
        freeTextBuilder.append(context.getString(R.string.highest_score_wins));
      } else {
        freeTextBuilder.append(context.getString(R.string.lowest_score_wins));
      }
      if (gameStats.getPlaysWithScoresCount() != gameStats.getPlaysWithSameScoreSettingCount()) {
        freeTextBuilder.append(" (");
        freeTextBuilder.append(gameStats.getPlaysWithSameScoreSettingCount());
        freeTextBuilder.append("/");
        freeTextBuilder.append(gameStats.getPlaysWithScoresCount());
        freeTextBuilder.append(")");
      }
      // The cooperative note is only added in the winner/loser branch.
      if (game.getCooperative()) {
        freeTextBuilder.append(". ");
        freeTextBuilder.append(context.getString(R.string.cooperative));
      }
    }

    // The teams note is added for every scoring mode, including no points.
    if (game.getUsesTeams()) {
      freeTextBuilder.append(". ");
      freeTextBuilder.append(context.getString(R.string.played_in_teams));
    }

    return freeTextBuilder.toString();

  }

  /**
   * All preference reads use the private "BGStatsApp" file and return the default when the context
   * is null.
   */
  public static boolean getSharedPreferenceBool(Context context, String key, boolean defaultValue) {
    SharedPreferences prefs = AppUtils.getSharedPreferences(context);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getBoolean(key, defaultValue);
  }

  public static int getSharedPreferenceInt(Context context, String key, int defaultValue) {
    SharedPreferences prefs = AppUtils.getSharedPreferences(context);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getInt(key, defaultValue);
  }

  public static long getSharedPreferenceLong(Context context, String key, long defaultValue) {
    SharedPreferences prefs = AppUtils.getSharedPreferences(context);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getLong(key, defaultValue);
  }

  public static String getSharedPreferenceString(Context context, String key, String defaultValue) {
    SharedPreferences prefs = AppUtils.getSharedPreferences(context);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getString(key, defaultValue);
  }

  /**
   * A missing key returns the default without calling toon; a stored value is always passed
   * through toon.
   */
  public static String getSharedPreferenceStringSecure(Context context, String key, String defaultValue) {
    String encryptedValue = getSharedPreferenceString(context, key, null);
    if (encryptedValue == null) {
      return defaultValue;
    }
    return toon(context, encryptedValue);
  }

  public static Set<String> getSharedPreferenceStringSet(Context context, String key, Set<String> defaultValue) {
    SharedPreferences prefs = AppUtils.getSharedPreferences(context);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getStringSet(key, defaultValue);
  }

  public static SharedPreferences getSharedPreferences(Context context) {
    if (context == null) {
      return null;
    }
    return context.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE);
  }

  public static NumberFormat getThousandsFormatter() {
    thousandsFormatter.setMaximumFractionDigits(2);
    // Grouping is on with at most two fraction digits; with a US-style default locale, 12345.678
    // becomes "12,345.68".
    thousandsFormatter.setGroupingUsed(true);
    return thousandsFormatter;
  }

  public static BaseActivity getTopActivity() {
    return topActivity;
  }

  public static String getUserAgent() {
    return userAgent;
  }

  public static boolean hasDeepStats(Context context) {
    // Deep stats depend on Power
    return AppUtils.hasPower(context);
  }

  public static boolean hasPower(Context context) {
    // ManualPower "on" or "off" overrides the purchase flags. Any other value, including the
    // default "", grants Power when any of the three flags is set.
    boolean iapDeepStatsActive = getSharedPreferenceBool(context, "iapDeepStatsActive", false);
    boolean taggingActive = AppUtils.getSharedPreferenceBool(context, "taggingActive", false);
    boolean powerActive = AppUtils.getSharedPreferenceBool(context, "powerActive", false);
    String manualPower = AppUtils.getSharedPreferenceString(context, "ManualPower", "");
    boolean hasPower = true;
    if (manualPower != null && manualPower.equals("on")) {
      hasPower = true;
    } else if (manualPower != null && manualPower.equals("off")) {
      hasPower = false;
    } else {
      hasPower = powerActive || taggingActive || iapDeepStatsActive;
    }
    return hasPower;
  }

  // Check the server for a score sheet with this BGG ID
  public static void hasScoreSheet(Context context, int bggId, HasScoreSheetResult hasScoreSheetResult) {

    // Make a call
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // The handler is created here, on the calling thread, bound to the main looper, and handed to
    // the background task.
    final Handler handler = new Handler(Looper.getMainLooper());
    String url = "https://scoresheets.example/API/scoresheet.php?cmd=hasScoreSheet";
    JSONObject postData = new JSONObject();
    try {
      postData.put("bggId", bggId);
      postData.put("allowDevelop", false);
    } catch (JSONException e) {
      // If the request body cannot be built, the method returns without ever calling the callback.
      return;
    }
    executor.execute(new Runnable() {
      @Override
      public void run() {
        AppUtils.postBGStatsApplicationApiAction(null, url, postData, handler, hasScoreSheetResult);
      }
    });
  }

  public static boolean hasTagging(Context context) {
    // Tagging depends on Power
    return AppUtils.hasPower(context);
  }

  /**
   * The input must not be null. Example: "Rock & Roll: Part-2" becomes "RockAndRollPart2".
   */
  public static String hashTagCompatibleName(String string) {
    String strippedString = string.replace(" ", "")
        .replace(":", "")
        .replace("&", "And")
        .replace(",", "")
        .replace("[", "")
        .replace("]", "")
        .replace(".", "")
        .replace("'", "")
            .replace("-", "");
    return strippedString;
  }

  public static int hexResForRating(BigDecimal rating, boolean ignoreNumAuthorized, Integer numRated) {
    float avgRating = rating.floatValue();
    // A zero rating, or fewer than 30 ratings when the count is not ignored, gets the empty hex. A
    // null rating throws.
    if (avgRating == 0 || !ignoreNumAuthorized && numRated != null && numRated < 30) {
      return R.drawable.rating_hex_0;
    } else if (avgRating < 1.99) {
      return R.drawable.rating_hex_1;
    } else if (avgRating < 2.99) {
      return R.drawable.rating_hex_2;
    } else if (avgRating < 3.99) {
      return R.drawable.rating_hex_3;
    } else if (avgRating < 4.99) {
      return R.drawable.rating_hex_4;
    } else if (avgRating < 5.99) {
      return R.drawable.rating_hex_5;
    } else if (avgRating < 6.99) {
      return R.drawable.rating_hex_6;
    } else if (avgRating < 7.99) {
      return R.drawable.rating_hex_7;
    } else if (avgRating < 8.99) {
      return R.drawable.rating_hex_8;
    } else if (avgRating < 9.99) {
      return R.drawable.rating_hex_9;
    } else {
      return R.drawable.rating_hex_10;
    }
  }

  public interface HasScoreSheetResult {
    void hasScoreSheet(boolean hasScoreSheet);
  }

  private enum JsonHttpMethod {
    GET, POST, PUT, DELETE
  }

}
