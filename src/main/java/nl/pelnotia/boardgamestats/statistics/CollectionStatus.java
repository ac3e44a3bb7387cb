package nl.pelnotia.boardgamestats.statistics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;

/**
 * Holds eight independent collection flags plus a wishlist level. bitmap() and
 * bitmapWithWishlist() pack it into one int, and instanceFromBitmapWithWishlist() rebuilds it.
 */
public class CollectionStatus implements Serializable {
  public enum CollectionStatusType {
    statusOwned, statusWishlist, statusWantToPlay, statusWantToBuy, statusPreordered,
    statusWantInTrade, statusForTrade, statusPreviouslyOwned, statusUnknown}

  public enum CollectionWishlistStatus {
    wishlistUndefined, wishlistMustHave, wishlistLoveToHave, wishlistLikeToHave,
    wishlistThinkingAboutIt, wishlistDontBuyThis, wishlistMixed }

  //wishlistStatus: 0: undefined, 1: must have, 2: love to have, 3: like to have,
  //                4: thinking about it, 5: don't buy this, -1: mixed

  private Boolean statusOwned = Boolean.valueOf(false);
  private Boolean statusWishlist = Boolean.valueOf(false);
  private Boolean statusWantToPlay = Boolean.valueOf(false);
  private Boolean statusWantToBuy = Boolean.valueOf(false);
  private Boolean statusPreordered = Boolean.valueOf(false);
  private Boolean statusWantInTrade = Boolean.valueOf(false);
  private Boolean statusForTrade = Boolean.valueOf(false);
  private Boolean statusPreviouslyOwned = Boolean.valueOf(false);

  /**
   * Codes as listed above. Null means no wishlist level is stored and is kept apart from 0 when
   * encoded.
   */
  private Integer wishlistStatus;

  /**
   * Icon size and left margin are multiplied by densityMultiplier, and the right margin is passed
   * as given. The return value is always 0, so the caller passes 0 as the left margin of every
   * icon after the first.
   */
  private static int addImageViewForStatusType(CollectionStatus.CollectionStatusType paramCollectionStatusType, CollectionStatus.CollectionWishlistStatus paramCollectionWishlistStatus, BGSCollectionStatusView paramBGSCollectionStatusView, int leftMargin, int iconSize, int rightMargin, boolean withShadow) {
    Context localContext = paramBGSCollectionStatusView.getContext();
    ImageView localImageView = new ImageView(localContext);
    localImageView.setImageResource(imageIdForStatus(localContext, paramCollectionStatusType, paramCollectionWishlistStatus, true, withShadow));
    LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams((int)(iconSize * paramBGSCollectionStatusView.densityMultiplier), (int)(iconSize * paramBGSCollectionStatusView.densityMultiplier));
    localLayoutParams.setMargins((int)(leftMargin * paramBGSCollectionStatusView.densityMultiplier), 0, rightMargin, 0);
    localLayoutParams.weight = 0.0F;
    localImageView.setElevation(10.0F);
    paramBGSCollectionStatusView.addView(localImageView, localLayoutParams);
    return 0;
  }

  private void addStatusToStringBuilder(Context paramContext, StringBuilder paramStringBuilder, CollectionStatus.CollectionStatusType paramCollectionStatusType)
  {
    // Adds the separator only before the second and later entries, so the string never starts with
    // ", ".
    if (!hasStatus(paramCollectionStatusType))
      return;
    if (paramStringBuilder.length() > 0)
      paramStringBuilder.append(", ");
    paramStringBuilder.append(stringForStatus(paramContext, paramCollectionStatusType));
  }

  // Fills the view with status icons, an optional status text, an optional copy count and an optional detail icon
  public static void displayCollectionStatus(CollectionStatus paramCollectionStatus, BGSCollectionStatusView paramBGSCollectionStatusView, boolean showText, boolean showFullText, String defaultText, int copyCount, int startX, int iconSize, int rightMargin, boolean showDetailIcon, boolean withShadow)
  {
    if(paramBGSCollectionStatusView == null) return;
    // A null status is drawn as "no status", so the default text is shown in grey.
    if(paramCollectionStatus == null) paramCollectionStatus = new CollectionStatus();

    int currentLocationX;

    int statusCount = paramCollectionStatus.statusCount();
    // Clears earlier children so the same view can be filled again.
    paramBGSCollectionStatusView.removeAllViews();
    paramBGSCollectionStatusView.setAlpha(1.0F);
    currentLocationX = startX;
    if (paramCollectionStatus.statusOwned){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusOwned, paramCollectionStatus.wishlistStatusIdentifier(), paramBGSCollectionStatusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(paramCollectionStatus.statusWishlist){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusWishlist, paramCollectionStatus.wishlistStatusIdentifier(), paramBGSCollectionStatusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(paramCollectionStatus.statusWantToPlay){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusWantToPlay, paramCollectionStatus.wishlistStatusIdentifier(), paramBGSCollectionStatusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(paramCollectionStatus.statusWantToBuy){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusWantToBuy,paramCollectionStatus.wishlistStatusIdentifier(), paramBGSCollectionStatusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(paramCollectionStatus.statusPreordered){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusPreordered,paramCollectionStatus.wishlistStatusIdentifier(), paramBGSCollectionStatusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(paramCollectionStatus.statusWantInTrade){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusWantInTrade,paramCollectionStatus.wishlistStatusIdentifier(), paramBGSCollectionStatusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(paramCollectionStatus.statusForTrade){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusForTrade,paramCollectionStatus.wishlistStatusIdentifier(), paramBGSCollectionStatusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(paramCollectionStatus.statusPreviouslyOwned){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusPreviouslyOwned, paramCollectionStatus.wishlistStatusIdentifier(), paramBGSCollectionStatusView, currentLocationX,  iconSize, rightMargin, withShadow);
    }

    Context context = paramBGSCollectionStatusView.getContext();

    // bestStatusString names only one status. Without full text, the label is shown only when at
    // most one flag is set, so it never hides other statuses.
    if(showText && (showFullText || statusCount <= 1)){
      String statusText;
      if(showFullText)
        statusText = paramCollectionStatus.fullStatusString(context);
      else
        statusText = paramCollectionStatus.bestStatusString(context);
      // With no flag set, both status strings come out empty or null, so defaultText is shown in
      // their place.
      if(TextUtils.isEmpty((CharSequence)statusText)) statusText = defaultText;
      // Adds a gap of 4 units between the last icon and the text, only when an icon was drawn.
      if(statusCount > 0) currentLocationX += 4;
      TextView textView = new TextView(context);
      textView.setText((CharSequence)statusText);
      textView.setTextSize(12F);
      textView.setMaxLines(1);
      // Same as TruncateAt.END. A status string that is too long ends in an ellipsis on a single
      // line.
      textView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
      // Grey marks the default text for a game with no status.
      if(statusCount == 0)
        textView.setTextColor(context.getResources().getColor(R.color.colorGrey));
      else
        textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        textParams.setMargins((int) (currentLocationX * paramBGSCollectionStatusView.densityMultiplier), (int) (1.0F * paramBGSCollectionStatusView.densityMultiplier), rightMargin, 0);
        textParams.weight = 1.0F;
        paramBGSCollectionStatusView.addView(textView, textParams);
        // After the text, later margins start from rightMargin and not from the icon position.
        currentLocationX = rightMargin;
      };
      // The copy badge and the detail icon are added whether or not the text is shown. Their
      // margins build on currentLocationX and rightMargin as left by the steps above.
      if(copyCount > 1){
        TextView countView = new TextView(context);
        countView.setText(copyCount + "");
        countView.setTextSize(1, 12F);
        countView.setGravity(1);
        countView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        countView.setBackground(ContextCompat.getDrawable(context, R.drawable.copy_count_background));
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams((int)(17.0F * paramBGSCollectionStatusView.densityMultiplier), (int)(paramBGSCollectionStatusView.densityMultiplier * 17.0F));
        // Example: when text was shown, the badge's left margin is rightMargin + 3 units.
        currentLocationX += 3;
        countParams.setMargins((int)(currentLocationX * paramBGSCollectionStatusView.densityMultiplier), (int)(2.0F * paramBGSCollectionStatusView.densityMultiplier), rightMargin, 0);
        countParams.weight = 0.0F;
        paramBGSCollectionStatusView.addView(countView, countParams);
      }else{
        // Without a badge, the detail icon's margin derives from the current x position.
        rightMargin = currentLocationX;
      };
      if(showDetailIcon){
        ImageView detailView = new ImageView(context);
        detailView.setImageResource(R.drawable.icon_show_detail);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams((int)(23.0F * paramBGSCollectionStatusView.densityMultiplier), (int)(paramBGSCollectionStatusView.densityMultiplier * 23.0F));
        // The detail icon sits 3 units further left than the value computed so far. The negative
        // top margin lifts it 2 units.
        rightMargin -= 3;
        detailParams.setMargins((int)(rightMargin * paramBGSCollectionStatusView.densityMultiplier), (int)(-2.0F * paramBGSCollectionStatusView.densityMultiplier), 0, 0);
        detailParams.weight = 0.0F;
        paramBGSCollectionStatusView.addView(detailView, detailParams);
      }
    }

  public static ArrayList<Integer> getCollectionImageIds(Activity paramActivity){
    ArrayList localArrayList = new ArrayList();
    List localList = Arrays.asList(new CollectionStatusType[]{CollectionStatusType.statusOwned, CollectionStatusType.statusWishlist, CollectionStatusType.statusWantToPlay, CollectionStatusType.statusWantToBuy, CollectionStatusType.statusPreordered, CollectionStatusType.statusWantInTrade, CollectionStatusType.statusForTrade, CollectionStatusType.statusPreviouslyOwned});
    // Index 0 has no icon and pairs with the "without status" entry of getCollectionStatusNames.
    // Both lists must keep the same order.
    localArrayList.add(Integer.valueOf(0));
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext()) {
      CollectionStatus.CollectionStatusType localCollectionStatusType = (CollectionStatus.CollectionStatusType)localIterator.next();
      localArrayList.add(Integer.valueOf(imageIdForStatus(paramActivity, localCollectionStatusType, CollectionWishlistStatus.wishlistMixed, true, false)));
    }
    return localArrayList;
  }

  public static ArrayList<String> getCollectionStatusNames(Activity paramActivity) {
    ArrayList localArrayList = new ArrayList();
    List localList = Arrays.asList(new CollectionStatusType[] { CollectionStatusType.statusOwned, CollectionStatusType.statusWishlist, CollectionStatusType.statusWantToPlay, CollectionStatusType.statusWantToBuy, CollectionStatusType.statusPreordered, CollectionStatusType.statusWantInTrade, CollectionStatusType.statusForTrade, CollectionStatusType.statusPreviouslyOwned });
    // Index 0 stands for "no status". The remaining entries follow the same order as
    // getCollectionImageIds.
    localArrayList.add(paramActivity.getString(R.string.without_status));
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext()) {
      CollectionStatus.CollectionStatusType localCollectionStatusType = (CollectionStatus.CollectionStatusType)localIterator.next();
      localArrayList.add(stringForStatus(paramActivity, localCollectionStatusType));
    }
    return localArrayList;
  }

  public static ArrayList<Integer> getWishlistImageIds(Activity paramActivity)
  {
    ArrayList localArrayList = new ArrayList();
    List localList = Arrays.asList(new CollectionWishlistStatus[] { CollectionWishlistStatus.wishlistMustHave, CollectionWishlistStatus.wishlistLoveToHave, CollectionWishlistStatus.wishlistLikeToHave, CollectionWishlistStatus.wishlistThinkingAboutIt, CollectionWishlistStatus.wishlistDontBuyThis });
    // Index 0 uses the mixed wishlist icon and pairs with the "any wishlist status" entry of
    // getWishlistStatusNames. The levels follow in the same order.
    localArrayList.add(Integer.valueOf(imageIdForStatus(paramActivity, CollectionStatusType.statusWishlist, CollectionWishlistStatus.wishlistMixed, true, false)));
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext()) {
      CollectionStatus.CollectionWishlistStatus localCollectionWishlistStatus = (CollectionStatus.CollectionWishlistStatus)localIterator.next();
      localArrayList.add(Integer.valueOf(imageIdForStatus(paramActivity, CollectionStatusType.statusWishlist, localCollectionWishlistStatus, true, false)));
    }
    return localArrayList;
  }

  public static ArrayList<String> getWishlistStatusNames(Activity paramActivity) {
    ArrayList localArrayList = new ArrayList();
    List localList = Arrays.asList(new CollectionWishlistStatus[] { CollectionWishlistStatus.wishlistMustHave, CollectionWishlistStatus.wishlistLoveToHave, CollectionWishlistStatus.wishlistLikeToHave, CollectionWishlistStatus.wishlistThinkingAboutIt, CollectionWishlistStatus.wishlistDontBuyThis });
    localArrayList.add(paramActivity.getString(R.string.any_wishlist_status));
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext()) {
      CollectionStatus.CollectionWishlistStatus localCollectionWishlistStatus = (CollectionStatus.CollectionWishlistStatus)localIterator.next();
      String str = stringForWishlistStatus(paramActivity, localCollectionWishlistStatus);
      localArrayList.add(str);
    }
    return localArrayList;
  }

  /**
   * Builds a drawable name and looks it up by name. Example: wishlist, love to have, on and
   * withShadow give "icon_collection_wishlistlove_on_shadow". Android's getIdentifier returns 0
   * when no drawable has that name.
   */
  public static int imageIdForStatus(Context paramContext, CollectionStatus.CollectionStatusType paramCollectionStatusType, CollectionStatus.CollectionWishlistStatus paramCollectionWishlistStatus, boolean on, boolean withShadow) {
    String str = "icon_collection_";
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusOwned) {
      str = str + "own";
    } else if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantToPlay) {
      str = str + "wanttoplay";
    } else if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantToBuy) {
      str = str + "wanttobuy";
    } else if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusPreordered) {
      str = str + "preordered";
    } else if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantInTrade) {
      str = str + "wantintrade";
    } else if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusForTrade) {
      str = str + "fortrade";
    } else if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusPreviouslyOwned) {
      str = str + "previouslyowned";
    } else if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWishlist) {
      // Wishlist levels have their own icons only in the on state. Off, and for undefined or mixed
      // levels, the plain wishlist icon is used.
      if (on) {
        if (paramCollectionWishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistMustHave)
          str = str + "wishlistmust";
        else if (paramCollectionWishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistLoveToHave)
          str = str + "wishlistlove";
        else if (paramCollectionWishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave)
          str = str + "wishlistlike";
        else if (paramCollectionWishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistThinkingAboutIt)
          str = str + "wishlistthinking";
        else if (paramCollectionWishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistDontBuyThis)
          str = str + "wishlistdontbuy";
        else
          str = str + "wishlist";
      }
      else {
        str = str + "wishlist";
      }
    }
    if (on)
      str = str + "_on";
    else
      str = str + "_off";
    // The shadow variant exists only for the on state. withShadow is ignored when on is false.
    if ((on) && (withShadow)) {
      str = str + "_shadow";
    }
    return paramContext.getResources().getIdentifier(str, "drawable", paramContext.getPackageName());
  }

  public static CollectionStatus instanceFromBitmapAndWishlist(int bitmap, Integer wishlistStatus)
  {
    CollectionStatus localCollectionStatus = new CollectionStatus();
    localCollectionStatus.wishlistStatus = wishlistStatus;
    // These bit positions must match bitmap() exactly, or stored values decode to the wrong flags.
    localCollectionStatus.statusOwned = ((bitmap & 0x1) > 0);
    localCollectionStatus.statusWishlist = ((bitmap & 0x2) > 0);
    localCollectionStatus.statusWantToPlay = ((bitmap & 0x4) > 0);
    localCollectionStatus.statusWantToBuy = ((bitmap & 0x8) > 0);
    localCollectionStatus.statusPreordered = ((bitmap & 0x10) > 0);
    localCollectionStatus.statusWantInTrade = ((bitmap & 0x20) > 0);
    localCollectionStatus.statusForTrade = ((bitmap & 0x40) > 0);
    localCollectionStatus.statusPreviouslyOwned = ((bitmap & 0x80) > 0);
    return localCollectionStatus;
  }

  // The last three digits hold the status bitmap, the thousands the wishlist status
  public static CollectionStatus instanceFromBitmapWithWishlist(int value)
  {
    // The status flags use only the bits in 0..255, so they always fit in the last three decimal
    // digits. Example: 3005 splits into bitmap 5 (owned and want to play) and wishlist status 3.
    int i = ((value % 1000) + 1000) % 1000;
    Integer localInteger;
    // Values from 0 to 999 decode with a null wishlist status, not 0. Negative values carry a
    // negative wishlist status such as -1 (mixed).
    if (value >= 0 && value < 1000)
      localInteger = null;
    else
      localInteger = Integer.valueOf((value - i) / 1000);
    return instanceFromBitmapAndWishlist(i, localInteger);
  }

  /**
   * A lower number ranks first. Owned ranks first unless preferWishlist is set and the wishlist
   * flag is also set. Wishlist levels take 10 to 14 by level and 19 when undefined or mixed. No
   * flag at all gives 100. The order of checks matches bestStatus().
   */
  private int intForStatus(boolean preferWishlist) {
    if ((hasStatusOwned()) && ((!preferWishlist) || (!hasStatusWishlist())))
    {
      return 0;
    }
    if (hasStatusWishlist()) {
      CollectionWishlistStatus localCollectionWishlistStatus = wishlistStatusIdentifier();
      if (localCollectionWishlistStatus == CollectionWishlistStatus.wishlistMustHave)
        return 10;
      if (localCollectionWishlistStatus == CollectionWishlistStatus.wishlistLoveToHave)
        return 11;
      if (localCollectionWishlistStatus == CollectionWishlistStatus.wishlistLikeToHave)
        return 12;
      if (localCollectionWishlistStatus == CollectionWishlistStatus.wishlistThinkingAboutIt)
        return 13;
      if (localCollectionWishlistStatus == CollectionWishlistStatus.wishlistDontBuyThis)
        return 14;
      return 19;
    }if (hasStatusPreordered())
      return 20;
    if (hasStatusWantToBuy())
      return 30;
    if (hasStatusWantToPlay())
      return 40;
    if (hasStatusWantInTrade())
      return 50;
    if (hasStatusForTrade())
      return 60;
    if (hasStatusPreviouslyOwned())
      return 70;
    return 100;
  }

  /**
   * A null context and statusUnknown both return null. Callers must handle a null label.
   */
  public static String stringForStatus(Context paramContext, CollectionStatus.CollectionStatusType paramCollectionStatusType) {
    if (paramContext == null)
      return null;
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusOwned)
      return paramContext.getString(R.string.status_name_owned);
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWishlist)
      return paramContext.getString(R.string.status_name_wishlist);
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantToPlay)
      return paramContext.getString(R.string.status_name_wanttoplay);
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantToBuy)
      return paramContext.getString(R.string.status_name_wanttobuy);
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusPreordered)
      return paramContext.getString(R.string.status_name_preordered);
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantInTrade)
      return paramContext.getString(R.string.status_name_wantintrade);
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusForTrade)
      return paramContext.getString(R.string.status_name_fortrade);
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusPreviouslyOwned)
      return paramContext.getString(R.string.status_name_previouslyowned);
    return null;
  }

  /**
   * Unlike stringForStatus, there is no null-context check here. Undefined and mixed levels return
   * null.
   */
  public static String stringForWishlistStatus(Context paramContext, CollectionStatus.CollectionWishlistStatus paramCollectionWishlistStatus)
  {
    if (paramCollectionWishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistMustHave)
      return paramContext.getString(R.string.wishlist_name_musthave);
    if (paramCollectionWishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistLoveToHave)
      return paramContext.getString(R.string.wishlist_name_lovetohave);
    if (paramCollectionWishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave)
      return paramContext.getString(R.string.wishlist_name_liketohave);
    if (paramCollectionWishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistThinkingAboutIt)
      return paramContext.getString(R.string.wishlist_name_thinkingaboutit);
    if (paramCollectionWishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistDontBuyThis)
      return paramContext.getString(R.string.wishlist_name_dontbuythis);
    return null;
  }

  /**
   * Unboxes its argument, so a null Integer throws. Unlike wishlistStatusIdentifier(), -1 maps to
   * undefined here, not to mixed.
   */
  public static CollectionWishlistStatus wishlistIdentifierForStatus(Integer wishlistStatus) {
    if (wishlistStatus.intValue() == 1)
      return CollectionWishlistStatus.wishlistMustHave;
    if (wishlistStatus.intValue() == 2)
      return CollectionWishlistStatus.wishlistLoveToHave;
    if (wishlistStatus.intValue() == 3)
      return CollectionWishlistStatus.wishlistLikeToHave;
    if (wishlistStatus.intValue() == 4)
      return CollectionWishlistStatus.wishlistThinkingAboutIt;
    if (wishlistStatus.intValue() == 5) {
      return CollectionWishlistStatus.wishlistDontBuyThis;
    }
    return CollectionWishlistStatus.wishlistUndefined;
  }

  /**
   * Undefined and mixed both map to 0, so neither round-trips through wishlistIdentifierForStatus.
   */
  public static Integer wishlistStatusForIdentifier(CollectionWishlistStatus paramCollectionWishlistStatus) {
    if (paramCollectionWishlistStatus == CollectionWishlistStatus.wishlistMustHave)
      return Integer.valueOf(1);
    if (paramCollectionWishlistStatus == CollectionWishlistStatus.wishlistLoveToHave)
      return Integer.valueOf(2);
    if (paramCollectionWishlistStatus == CollectionWishlistStatus.wishlistLikeToHave)
      return Integer.valueOf(3);
    if (paramCollectionWishlistStatus == CollectionWishlistStatus.wishlistThinkingAboutIt)
      return Integer.valueOf(4);
    if (paramCollectionWishlistStatus == CollectionWishlistStatus.wishlistDontBuyThis) {
      return Integer.valueOf(5);
    }
    return Integer.valueOf(0);
  }

  /**
   * Picks the first set flag in priority order: owned, wishlist, preordered, want to buy, want to
   * play, want in trade, for trade, previously owned. With none set, the result is statusUnknown.
   */
  public CollectionStatusType bestStatus() {
    CollectionStatus.CollectionStatusType localCollectionStatusType = CollectionStatus.CollectionStatusType.statusUnknown;
    if (statusOwned.booleanValue())
      localCollectionStatusType = CollectionStatus.CollectionStatusType.statusOwned;
    else if (statusWishlist.booleanValue())
      localCollectionStatusType = CollectionStatus.CollectionStatusType.statusWishlist;
    else if (statusPreordered.booleanValue())
      localCollectionStatusType = CollectionStatus.CollectionStatusType.statusPreordered;
    else if (statusWantToBuy.booleanValue())
      localCollectionStatusType = CollectionStatus.CollectionStatusType.statusWantToBuy;
    else if (statusWantToPlay.booleanValue())
      localCollectionStatusType = CollectionStatus.CollectionStatusType.statusWantToPlay;
    else if (statusWantInTrade.booleanValue())
      localCollectionStatusType = CollectionStatus.CollectionStatusType.statusWantInTrade;
    else if (statusForTrade.booleanValue())
      localCollectionStatusType = CollectionStatus.CollectionStatusType.statusForTrade;
    else if (statusPreviouslyOwned.booleanValue())
      localCollectionStatusType = CollectionStatus.CollectionStatusType.statusPreviouslyOwned;
    return localCollectionStatusType;
  }

  public String bestStatusString(Context paramContext) {
    return stringForStatus(paramContext, bestStatus());
  }

  /**
   * Bit layout: owned 1, wishlist 2, want to play 4, want to buy 8, preordered 16, want in trade
   * 32, for trade 64, previously owned 128. All flags set gives 255.
   */
  public int bitmap() {
    int i = 0;
    if (statusOwned.booleanValue())
      i |= 1;
    if (statusWishlist.booleanValue())
      i = i | 0x2;
    if (statusWantToPlay.booleanValue())
      i |= 4;
    if (statusWantToBuy.booleanValue())
      i |= 8;
    if (statusPreordered.booleanValue())
      i |= 16;
    if (statusWantInTrade.booleanValue())
      i |= 32;
    if (statusForTrade.booleanValue())
      i |= 64;
    if (statusPreviouslyOwned.booleanValue()) {
      i |= 128;
    }
    return i;
  }

  public int bitmapWithWishlist() {
    int i = bitmap();
    // Example: owned and wishlist (bitmap 3) with wishlist status 2 gives 2003. A null wishlist
    // status adds nothing, so the result equals bitmap().
    if (this.wishlistStatus != null)
      i += this.wishlistStatus.intValue() * 1000;
    return i;
  }

  /**
   * Returns -1 when this status ranks before the other by intForStatus, 1 when after, and 0 when
   * both get the same rank. The argument must not be null.
   */
  public int compare(CollectionStatus paramCollectionStatus, boolean preferWishlist) {
    int i = intForStatus(preferWishlist);
    int j = paramCollectionStatus.intForStatus(preferWishlist);
    if (i == j)
      return 0;
    if (i < j) {
      return -1;
    }
    return 1;
  }

  public boolean equals(Object other) {
    if (other == this)
      return true;
    if (!(other instanceof CollectionStatus))
      return false;
    return equalsCollectionStatus((CollectionStatus)other);
  }

  /**
   * The wishlist level counts only when the wishlist flag is set. Two statuses without that flag
   * are equal whatever their wishlistStatus values are.
   */
  public boolean equalsCollectionStatus(CollectionStatus paramCollectionStatus) {
    if (this == paramCollectionStatus)
      return true;
    if (hasStatusOwned() != paramCollectionStatus.hasStatusOwned())
      return false;
    if (hasStatusWishlist() != paramCollectionStatus.hasStatusWishlist())
      return false;
    if (hasStatusWantToPlay() != paramCollectionStatus.hasStatusWantToPlay())
      return false;
    if (hasStatusWantToBuy() != paramCollectionStatus.hasStatusWantToBuy())
      return false;
    if (hasStatusPreordered() != paramCollectionStatus.hasStatusPreordered())
      return false;
    if (hasStatusWantInTrade() != paramCollectionStatus.hasStatusWantInTrade())
      return false;
    if (hasStatusForTrade() != paramCollectionStatus.hasStatusForTrade())
      return false;
    if (hasStatusPreviouslyOwned() != paramCollectionStatus.hasStatusPreviouslyOwned())
      return false;
    if (hasStatusWishlist()) {
      if ((getWishlistStatus() == null) && (paramCollectionStatus.getWishlistStatus() != null))
        return false;
      if ((getWishlistStatus() != null) && (!getWishlistStatus().equals(paramCollectionStatus.getWishlistStatus())))
        return false;
    }
    return true;
  }

  /**
   * Lists the set statuses in a fixed order, joined by ", ". The wishlist level follows in
   * parentheses only when stringForWishlistStatus returns a name. An undefined or mixed level
   * therefore adds nothing.
   */
  public String fullStatusString(Context paramContext) {
    StringBuilder localStringBuilder = new StringBuilder();
    addStatusToStringBuilder(paramContext, localStringBuilder, CollectionStatus.CollectionStatusType.statusOwned);
    addStatusToStringBuilder(paramContext, localStringBuilder, CollectionStatus.CollectionStatusType.statusWishlist);
    if (hasStatus(CollectionStatus.CollectionStatusType.statusWishlist)) {
      String str = wishlistString(paramContext);

      if (str != null) {
        localStringBuilder.append(" (");
        localStringBuilder.append(str);
        localStringBuilder.append(")");
      }
    }
    addStatusToStringBuilder(paramContext, localStringBuilder, CollectionStatus.CollectionStatusType.statusWantToPlay);
    addStatusToStringBuilder(paramContext, localStringBuilder, CollectionStatus.CollectionStatusType.statusWantToBuy);
    addStatusToStringBuilder(paramContext, localStringBuilder, CollectionStatus.CollectionStatusType.statusPreordered);
    addStatusToStringBuilder(paramContext, localStringBuilder, CollectionStatus.CollectionStatusType.statusWantInTrade);
    addStatusToStringBuilder(paramContext, localStringBuilder, CollectionStatus.CollectionStatusType.statusForTrade);
    addStatusToStringBuilder(paramContext, localStringBuilder, CollectionStatus.CollectionStatusType.statusPreviouslyOwned);
    return localStringBuilder.toString();
  }

  public Integer getWishlistStatus() {
    return this.wishlistStatus;
  }

  /**
   * A null flag counts as set here. The getters return the raw Boolean, and statusCount() unboxes
   * it instead.
   */
  public boolean hasStatus(CollectionStatus.CollectionStatusType paramCollectionStatusType) {
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusOwned){
      if((statusOwned == null) || (statusOwned.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWishlist){
      if((statusWishlist == null) || (statusWishlist.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantToPlay){
      if((statusWantToPlay == null) || (statusWantToPlay.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantToBuy){
      if((statusWantToBuy == null) || (statusWantToBuy.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusPreordered){
      if((statusPreordered == null) || (statusPreordered.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantInTrade){
      if((statusWantInTrade == null) || (statusWantInTrade.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusForTrade){
      if((statusForTrade == null) || (statusForTrade.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (paramCollectionStatusType == CollectionStatus.CollectionStatusType.statusPreviouslyOwned){
      if((statusPreviouslyOwned == null) || (statusPreviouslyOwned.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    return false;
  }

  public Boolean hasStatusForTrade() {
    return this.statusForTrade;
  }

  public Boolean hasStatusOwned() {
    return this.statusOwned;
  }

  public Boolean hasStatusPreordered() {
    return this.statusPreordered;
  }

  public Boolean hasStatusPreviouslyOwned() {
    return this.statusPreviouslyOwned;
  }

  public Boolean hasStatusWantInTrade() {
    return this.statusWantInTrade;
  }

  public Boolean hasStatusWantToBuy() {
    return this.statusWantToBuy;
  }

  public Boolean hasStatusWantToPlay() {
    return this.statusWantToPlay;
  }

  public Boolean hasStatusWishlist() {
    return this.statusWishlist;
  }

  public int imageIdForStatus(Context paramContext, CollectionStatus.CollectionStatusType paramCollectionStatusType) {
    // The on or off icon follows hasStatus(), so an unset flag shows its off drawable without a
    // shadow.
    return imageIdForStatus(paramContext, paramCollectionStatusType, wishlistStatusIdentifier(), hasStatus(paramCollectionStatusType), false);
  }

  public void setStatusForTrade(Boolean statusForTrade) {
    this.statusForTrade = statusForTrade;
  }

  public void setStatusOwned(Boolean statusOwned) {
    this.statusOwned = statusOwned;
  }

  public void setStatusPreordered(Boolean statusPreordered) {
    this.statusPreordered = statusPreordered;
  }

  public void setStatusPreviouslyOwned(Boolean statusPreviouslyOwned) {
    this.statusPreviouslyOwned = statusPreviouslyOwned;
  }

  public void setStatusWantInTrade(Boolean statusWantInTrade) {
    this.statusWantInTrade = statusWantInTrade;
  }

  public void setStatusWantToBuy(Boolean statusWantToBuy) {
    this.statusWantToBuy = statusWantToBuy;
  }

  public void setStatusWantToPlay(Boolean statusWantToPlay) {
    this.statusWantToPlay = statusWantToPlay;
  }

  public void setStatusWishlist(Boolean statusWishlist) {
    this.statusWishlist = statusWishlist;
  }

  public void setWishlistStatus(Integer wishlistStatus) {
    this.wishlistStatus = wishlistStatus;
  }

  /**
   * Unboxes every flag, so each flag must be non-null when this is called.
   */
  public int statusCount() {
    int i = statusOwned.booleanValue() ? 1 : 0;
    if (statusWishlist.booleanValue())
    {
      i++;
    }
    if (statusWantToPlay.booleanValue())
    {
      i++;
    }
    if (statusWantToBuy.booleanValue())
    {
      i++;
    }
    if (statusPreordered.booleanValue())
    {
      i++;
    }
    if (statusWantInTrade.booleanValue())
    {
      i++;
    }
    if (statusForTrade.booleanValue())
    {
      i++;
    }
    if (statusPreviouslyOwned.booleanValue())
    {
      i++;
    }
    return i;
  }

  /**
   * The chaining setters return this so a status can be built in one expression. A null value here
   * also reads as set in hasStatus().
   */
  public CollectionStatus statusForTrade(Boolean value) {
    setStatusForTrade(value);
    return this;
  }

  public CollectionStatus statusOwned(Boolean value) {
    setStatusOwned(value);
    return this;
  }

  public CollectionStatus statusPreordered(Boolean value) {
    setStatusPreordered(value);
    return this;
  }

  public CollectionStatus statusPreviouslyOwned(Boolean value) {
    setStatusPreviouslyOwned(value);
    return this;
  }

  public CollectionStatus statusWantInTrade(Boolean value) {
    setStatusWantInTrade(value);
    return this;
  }

  public CollectionStatus statusWantToBuy(Boolean value) {
    setStatusWantToBuy(value);
    return this;
  }

  public CollectionStatus statusWantToPlay(Boolean value) {
    setStatusWantToPlay(value);
    return this;
  }

  public CollectionStatus statusWishlist(Boolean value) {
    setStatusWishlist(value);
    return this;
  }

  public CollectionStatus wishlistStatus(Integer value) {
    setWishlistStatus(value);
    return this;
  }

  /**
   * A null value and any code not listed, such as 0 or 6, give undefined. Only -1 gives mixed.
   */
  public CollectionStatus.CollectionWishlistStatus wishlistStatusIdentifier() {
    if (this.wishlistStatus == null)
      return CollectionWishlistStatus.wishlistUndefined;
    if (this.wishlistStatus.intValue() == 1)
      return CollectionWishlistStatus.wishlistMustHave;
    if (this.wishlistStatus.intValue() == 2)
      return CollectionWishlistStatus.wishlistLoveToHave;
    if (this.wishlistStatus.intValue() == 3)
      return CollectionWishlistStatus.wishlistLikeToHave;
    if (this.wishlistStatus.intValue() == 4)
      return CollectionWishlistStatus.wishlistThinkingAboutIt;
    if (this.wishlistStatus.intValue() == 5)
      return CollectionWishlistStatus.wishlistDontBuyThis;
    if (this.wishlistStatus.intValue() == -1) {
      return CollectionWishlistStatus.wishlistMixed;
    }
    return CollectionWishlistStatus.wishlistUndefined;
  }

  public String wishlistString(Context paramContext)
  {
    return stringForWishlistStatus(paramContext, wishlistStatusIdentifier());
  }
}
