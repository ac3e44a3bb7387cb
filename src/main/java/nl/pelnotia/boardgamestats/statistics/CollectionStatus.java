/*
 * Keeps eight yes/no collection flags and a numeric wishlist level for one item, and converts that
 * state several ways. It packs the state into an int (bits 1 to 128 for the flags, thousands for
 * the level) and unpacks it again. It also produces localized labels, drawable ids looked up by
 * name, and a sort rank. displayCollectionStatus reads the flags, calls imageIdForStatus for each
 * set one, and appends icons, a label, a copy badge and a detail icon to a BGSCollectionStatusView
 * in that order. The static list builders return parallel id and name lists whose index 0 is a
 * catch-all entry, and several instance methods unbox the Boolean flags, so those flags must be
 * non-null there.
 */
package nl.pelnotia.boardgamestats.statistics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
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
 * Serializable value holder; every flag starts false and the wishlist level starts null, so a new
 * instance has no status and statusCount() is 0.
 */
public class CollectionStatus implements Serializable {
  /**
   * Names one flag; statusUnknown has no field of its own and is what bestStatus returns when no
   * flag is set.
   */
  public enum CollectionStatusType {
    statusOwned, statusWishlist, statusWantToPlay, statusWantToBuy, statusPreordered,
    statusWantInTrade, statusForTrade, statusPreviouslyOwned, statusUnknown}

  /**
   * Named form of the numeric wishlist level: wishlistStatusIdentifier maps 1 to 5 to the five
   * named levels, -1 to wishlistMixed, and null or any other code to wishlistUndefined.
   */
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
   * Raw wishlist code as listed in the comment above, null meaning none; it is independent of
   * statusWishlist, so it can be set while that flag is false, and equality compares it only when
   * the wishlist flag is set.
   */
  private Integer wishlistStatus;

  /**
   * Appends one icon of iconSize dp, scaling its size and left margin by densityMultiplier and
   * passing rightMargin through as given; the icon is always the on variant. The 0 it returns
   * becomes the caller's next left margin, so only the first icon is offset by startX, e.g. startX
   * 8 with two flags gives left margins of 8 and 0 dp.
   */
  private static int addImageViewForStatusType(CollectionStatus.CollectionStatusType statusType, CollectionStatus.CollectionWishlistStatus wishlistIdentifier, BGSCollectionStatusView statusView, int leftMargin, int iconSize, int rightMargin, boolean withShadow) {
    Context context = statusView.getContext();
    ImageView imageView = new ImageView(context);
    imageView.setImageResource(imageIdForStatus(context, statusType, wishlistIdentifier, true, withShadow));
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(iconSize * statusView.densityMultiplier), (int)(iconSize * statusView.densityMultiplier));
    layoutParams.setMargins((int)(leftMargin * statusView.densityMultiplier), 0, rightMargin, 0);
    // Zero weight keeps each icon at its fixed size; the status text, added later with weight 1,
    // takes the leftover width.
    layoutParams.weight = 0.0F;
    imageView.setElevation(10.0F);
    statusView.addView(imageView, layoutParams);
    return 0;
  }

  /**
   * Adds one label only when hasStatus is true, prefixing ", " unless the builder is still empty;
   * because hasStatus counts a null flag as set, a null flag also adds its label.
   */
  private void addStatusToStringBuilder(Context context, StringBuilder stringBuilder, CollectionStatus.CollectionStatusType statusType)
  {
    if (!hasStatus(statusType))
      return;
    if (stringBuilder.length() > 0)
      stringBuilder.append(", ");
    stringBuilder.append(stringForStatus(context, statusType));
  }

  // Fills the view with status icons, an optional status text, an optional copy count and an optional detail icon
  public static void displayCollectionStatus(CollectionStatus collectionStatus, BGSCollectionStatusView statusView, boolean showText, boolean showFullText, String defaultText, int copyCount, int startX, int iconSize, int rightMargin, boolean showDetailIcon, boolean withShadow)
  {
    // No view means nothing to draw into; a null status is treated as an empty one, so it shows no
    // icons and, if text is requested, the default text in grey.
    if(statusView == null) return;
    if(collectionStatus == null) collectionStatus = new CollectionStatus();

    int currentLocationX;

    // The count decides whether a short label is shown, whether the text is grey, and whether a 4
    // dp gap precedes the text.
    int statusCount = collectionStatus.statusCount();
    // Clearing old children first lets the same view be refilled when it is reused; alpha is reset
    // to fully opaque.
    statusView.removeAllViews();
    statusView.setAlpha(1.0F);
    currentLocationX = startX;
    // Icons follow enum order (owned, wishlist, want to play, want to buy, preordered, want in
    // trade, for trade, previously owned), not the priority order of bestStatus; every call passes
    // the item's wishlist level, but only the wishlist icon uses it.
    if (collectionStatus.statusOwned){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusOwned, collectionStatus.wishlistStatusIdentifier(), statusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(collectionStatus.statusWishlist){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusWishlist, collectionStatus.wishlistStatusIdentifier(), statusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(collectionStatus.statusWantToPlay){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusWantToPlay, collectionStatus.wishlistStatusIdentifier(), statusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(collectionStatus.statusWantToBuy){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusWantToBuy,collectionStatus.wishlistStatusIdentifier(), statusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(collectionStatus.statusPreordered){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusPreordered,collectionStatus.wishlistStatusIdentifier(), statusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(collectionStatus.statusWantInTrade){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusWantInTrade,collectionStatus.wishlistStatusIdentifier(), statusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(collectionStatus.statusForTrade){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusForTrade,collectionStatus.wishlistStatusIdentifier(), statusView, currentLocationX, iconSize, rightMargin, withShadow);
    }
    if(collectionStatus.statusPreviouslyOwned){
      currentLocationX = addImageViewForStatusType(CollectionStatusType.statusPreviouslyOwned, collectionStatus.wishlistStatusIdentifier(), statusView, currentLocationX,  iconSize, rightMargin, withShadow);
    }

    Context context = statusView.getContext();

    // Text is added only when requested and, in short mode, only for zero or one status, so two or
    // more statuses with showFullText false show icons alone; full mode joins all labels, short
    // mode shows the single best one.
    if(showText && (showFullText || statusCount <= 1)){
      String statusText;
      if(showFullText)
        statusText = collectionStatus.fullStatusString(context);
      else
        statusText = collectionStatus.bestStatusString(context);
      // With no status the label is empty in full mode or null in short mode (statusUnknown has no
      // label), so defaultText is shown instead.
      if(TextUtils.isEmpty(statusText)) statusText = defaultText;
      // After any icon the running position is 0, so with one owned icon the text's left margin
      // becomes 4 dp; with no icons it stays at startX.
      if(statusCount > 0) currentLocationX += 4;
      TextView textView = new TextView(context);
      textView.setText(statusText);
      textView.setTextSize(12F);
      textView.setMaxLines(1);
      // Equivalent to TruncateAt.END: a single line, cut with an ellipsis when longer than the
      // width left to it.
      textView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
      // Grey marks the fallback text of an item with no status; any set flag gives the primary
      // color.
      if(statusCount == 0)
        textView.setTextColor(context.getResources().getColor(R.color.colorGrey));
      else
        textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Left and top margins are dp values scaled by densityMultiplier; the right margin is
        // passed as given.
        textParams.setMargins((int) (currentLocationX * statusView.densityMultiplier), (int) (1.0F * statusView.densityMultiplier), rightMargin, 0);
        textParams.weight = 1.0F;
        statusView.addView(textView, textParams);
        // After the text the running position restarts from rightMargin, so a following badge is
        // placed relative to rightMargin rather than to the text.
        currentLocationX = rightMargin;
      };
      // The badge, a 17 dp square, is added only for two or more copies, so a count of 0 or 1
      // shows nothing; the badge and the detail icon are added whether or not text was shown.
      if(copyCount > 1){
        TextView countView = new TextView(context);
        countView.setText(copyCount + "");
        countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);
        countView.setGravity(Gravity.CENTER_HORIZONTAL);
        countView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        countView.setBackground(ContextCompat.getDrawable(context, R.drawable.copy_count_background));
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams((int)(17.0F * statusView.densityMultiplier), (int)(statusView.densityMultiplier * 17.0F));
        // E.g. text shown with rightMargin 6: the running position is 6, and the badge's left
        // margin becomes 6 + 3 = 9 dp.
        currentLocationX += 3;
        countParams.setMargins((int)(currentLocationX * statusView.densityMultiplier), (int)(2.0F * statusView.densityMultiplier), rightMargin, 0);
        countParams.weight = 0.0F;
        statusView.addView(countView, countParams);
      }else{
        // Without a badge the detail icon's offset comes from the running position; e.g. one icon
        // and no text leave it at 0, so the detail icon's left margin becomes 0 - 3 = -3 dp.
        rightMargin = currentLocationX;
      };
      if(showDetailIcon){
        ImageView detailView = new ImageView(context);
        detailView.setImageResource(R.drawable.icon_show_detail);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams((int)(23.0F * statusView.densityMultiplier), (int)(statusView.densityMultiplier * 23.0F));
        // The detail icon is shifted 3 dp left and 2 dp up; with a badge present the offset comes
        // from the caller's rightMargin, e.g. 6 gives 3 dp.
        rightMargin -= 3;
        detailParams.setMargins((int)(rightMargin * statusView.densityMultiplier), (int)(-2.0F * statusView.densityMultiplier), 0, 0);
        detailParams.weight = 0.0F;
        statusView.addView(detailView, detailParams);
      }
    }

  /**
   * Returns nine ids: 0 first, matching the catch-all at index 0 of getCollectionStatusNames, then
   * the on icon of the eight statuses in that list's order, so both can fill one picker by index.
   * For the wishlist entry, wishlistMixed falls to the plain wishlist icon.
   */
  public static ArrayList<Integer> getCollectionImageIds(Activity activity){
    ArrayList imageIds = new ArrayList();
    List statusTypes = Arrays.asList(new CollectionStatusType[]{CollectionStatusType.statusOwned, CollectionStatusType.statusWishlist, CollectionStatusType.statusWantToPlay, CollectionStatusType.statusWantToBuy, CollectionStatusType.statusPreordered, CollectionStatusType.statusWantInTrade, CollectionStatusType.statusForTrade, CollectionStatusType.statusPreviouslyOwned});
    // Resource ids are never 0, so the first slot carries no image.
    imageIds.add(Integer.valueOf(0));
    Iterator iterator = statusTypes.iterator();
    while (iterator.hasNext()) {
      CollectionStatus.CollectionStatusType statusType = (CollectionStatus.CollectionStatusType)iterator.next();
      imageIds.add(Integer.valueOf(imageIdForStatus(activity, statusType, CollectionWishlistStatus.wishlistMixed, true, false)));
    }
    return imageIds;
  }

  /**
   * A without-status label first, then the same eight types in the same order as
   * getCollectionImageIds, so index i names the icon at index i.
   */
  public static ArrayList<String> getCollectionStatusNames(Activity activity) {
    ArrayList names = new ArrayList();
    List statusTypes = Arrays.asList(new CollectionStatusType[] { CollectionStatusType.statusOwned, CollectionStatusType.statusWishlist, CollectionStatusType.statusWantToPlay, CollectionStatusType.statusWantToBuy, CollectionStatusType.statusPreordered, CollectionStatusType.statusWantInTrade, CollectionStatusType.statusForTrade, CollectionStatusType.statusPreviouslyOwned });
    names.add(activity.getString(R.string.without_status));
    Iterator iterator = statusTypes.iterator();
    while (iterator.hasNext()) {
      CollectionStatus.CollectionStatusType statusType = (CollectionStatus.CollectionStatusType)iterator.next();
      names.add(stringForStatus(activity, statusType));
    }
    return names;
  }

  /**
   * Six ids: the plain wishlist icon first (mixed maps to it), paired with the any-status label of
   * getWishlistStatusNames, then one per named level from must have to don't buy this; undefined
   * has no entry.
   */
  public static ArrayList<Integer> getWishlistImageIds(Activity activity)
  {
    ArrayList imageIds = new ArrayList();
    List wishlistIdentifiers = Arrays.asList(new CollectionWishlistStatus[] { CollectionWishlistStatus.wishlistMustHave, CollectionWishlistStatus.wishlistLoveToHave, CollectionWishlistStatus.wishlistLikeToHave, CollectionWishlistStatus.wishlistThinkingAboutIt, CollectionWishlistStatus.wishlistDontBuyThis });
    imageIds.add(Integer.valueOf(imageIdForStatus(activity, CollectionStatusType.statusWishlist, CollectionWishlistStatus.wishlistMixed, true, false)));
    Iterator iterator = wishlistIdentifiers.iterator();
    while (iterator.hasNext()) {
      CollectionStatus.CollectionWishlistStatus wishlistIdentifier = (CollectionStatus.CollectionWishlistStatus)iterator.next();
      imageIds.add(Integer.valueOf(imageIdForStatus(activity, CollectionStatusType.statusWishlist, wishlistIdentifier, true, false)));
    }
    return imageIds;
  }

  /**
   * Index 0 is the any-status label; indexes 1 to 5 follow the level order of getWishlistImageIds
   * and equal the codes wishlistStatusForIdentifier gives those levels, e.g. must have at index 1
   * and code 1.
   */
  public static ArrayList<String> getWishlistStatusNames(Activity activity) {
    ArrayList names = new ArrayList();
    List wishlistIdentifiers = Arrays.asList(new CollectionWishlistStatus[] { CollectionWishlistStatus.wishlistMustHave, CollectionWishlistStatus.wishlistLoveToHave, CollectionWishlistStatus.wishlistLikeToHave, CollectionWishlistStatus.wishlistThinkingAboutIt, CollectionWishlistStatus.wishlistDontBuyThis });
    names.add(activity.getString(R.string.any_wishlist_status));
    Iterator iterator = wishlistIdentifiers.iterator();
    while (iterator.hasNext()) {
      CollectionStatus.CollectionWishlistStatus wishlistIdentifier = (CollectionStatus.CollectionWishlistStatus)iterator.next();
      names.add(stringForWishlistStatus(activity, wishlistIdentifier));
    }
    return names;
  }

  /**
   * Builds a drawable name from a fixed prefix, a per-status part, _on or _off, and _shadow for
   * shadowed on icons, then resolves it by name at runtime. E.g. statusWishlist with
   * wishlistLoveToHave, on and shadow gives icon_collection_wishlistlove_on_shadow, and
   * statusOwned off gives icon_collection_own_off. getIdentifier returns 0 when no drawable has
   * that name.
   */
  public static int imageIdForStatus(Context context, CollectionStatus.CollectionStatusType statusType, CollectionStatus.CollectionWishlistStatus wishlistIdentifier, boolean on, boolean withShadow) {
    String imageName = "icon_collection_";
    // statusUnknown matches no branch and keeps the bare prefix, giving icon_collection__on or
    // icon_collection__off.
    if (statusType == CollectionStatus.CollectionStatusType.statusOwned) {
      imageName = imageName + "own";
    } else if (statusType == CollectionStatus.CollectionStatusType.statusWantToPlay) {
      imageName = imageName + "wanttoplay";
    } else if (statusType == CollectionStatus.CollectionStatusType.statusWantToBuy) {
      imageName = imageName + "wanttobuy";
    } else if (statusType == CollectionStatus.CollectionStatusType.statusPreordered) {
      imageName = imageName + "preordered";
    } else if (statusType == CollectionStatus.CollectionStatusType.statusWantInTrade) {
      imageName = imageName + "wantintrade";
    } else if (statusType == CollectionStatus.CollectionStatusType.statusForTrade) {
      imageName = imageName + "fortrade";
    } else if (statusType == CollectionStatus.CollectionStatusType.statusPreviouslyOwned) {
      imageName = imageName + "previouslyowned";
    } else if (statusType == CollectionStatus.CollectionStatusType.statusWishlist) {
      // Only the on icon varies by wishlist level; mixed, undefined and every off state use the
      // plain wishlist name.
      if (on) {
        if (wishlistIdentifier == CollectionStatus.CollectionWishlistStatus.wishlistMustHave)
          imageName = imageName + "wishlistmust";
        else if (wishlistIdentifier == CollectionStatus.CollectionWishlistStatus.wishlistLoveToHave)
          imageName = imageName + "wishlistlove";
        else if (wishlistIdentifier == CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave)
          imageName = imageName + "wishlistlike";
        else if (wishlistIdentifier == CollectionStatus.CollectionWishlistStatus.wishlistThinkingAboutIt)
          imageName = imageName + "wishlistthinking";
        else if (wishlistIdentifier == CollectionStatus.CollectionWishlistStatus.wishlistDontBuyThis)
          imageName = imageName + "wishlistdontbuy";
        else
          imageName = imageName + "wishlist";
      }
      else {
        imageName = imageName + "wishlist";
      }
    }
    if (on)
      imageName = imageName + "_on";
    else
      imageName = imageName + "_off";
    // _shadow is appended only to on names, so withShadow has no effect on off icons.
    if ((on) && (withShadow)) {
      imageName = imageName + "_shadow";
    }
    return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
  }

  /**
   * Sets one flag per bit, from 0x1 for owned to 0x80 for previously owned, and stores the level
   * as given; higher bits are not read. E.g. bitmap 18 (0x12) sets wishlist and preordered.
   */
  public static CollectionStatus instanceFromBitmapAndWishlist(int bitmap, Integer wishlistStatus)
  {
    CollectionStatus collectionStatus = new CollectionStatus();
    collectionStatus.wishlistStatus = wishlistStatus;
    collectionStatus.statusOwned = ((bitmap & 0x1) > 0);
    collectionStatus.statusWishlist = ((bitmap & 0x2) > 0);
    collectionStatus.statusWantToPlay = ((bitmap & 0x4) > 0);
    collectionStatus.statusWantToBuy = ((bitmap & 0x8) > 0);
    collectionStatus.statusPreordered = ((bitmap & 0x10) > 0);
    collectionStatus.statusWantInTrade = ((bitmap & 0x20) > 0);
    collectionStatus.statusForTrade = ((bitmap & 0x40) > 0);
    collectionStatus.statusPreviouslyOwned = ((bitmap & 0x80) > 0);
    return collectionStatus;
  }

  // The last three digits hold the status bitmap, the thousands the wishlist status
  public static CollectionStatus instanceFromBitmapWithWishlist(int value)
  {
    // Adding 1000 before the second modulo keeps the bitmap in 0 to 999 for negative input: -997 %
    // 1000 is -997, then +1000 gives 3, and (-997 - 3) / 1000 gives level -1. For 2003 the bitmap
    // is 3 and the level (2003 - 3) / 1000 = 2.
    int bitmap = ((value % 1000) + 1000) % 1000;
    Integer wishlistStatus;
    // Values from 0 to 999 decode with a null wishlist status, not 0. Negative values carry a
    // negative wishlist status such as -1 (mixed).
    if (value >= 0 && value < 1000)
      wishlistStatus = null;
    else
      wishlistStatus = Integer.valueOf((value - bitmap) / 1000);
    return instanceFromBitmapAndWishlist(bitmap, wishlistStatus);
  }

  /**
   * Sort rank where lower means stronger: owned 0, wishlist 10 to 14 by named level or 19
   * otherwise, preordered 20, want to buy 30, want to play 40, want in trade 50, for trade 60,
   * previously owned 70, none 100. Only the highest-priority set flag counts.
   */
  private int intForStatus(boolean preferWishlist) {
    // With preferWishlist, an item both owned and wishlisted ranks by its wishlist level instead
    // of 0, e.g. must have gives 10; without it, owned always gives 0.
    if ((hasStatusOwned()) && ((!preferWishlist) || (!hasStatusWishlist())))
    {
      return 0;
    }
    if (hasStatusWishlist()) {
      CollectionWishlistStatus wishlistIdentifier = wishlistStatusIdentifier();
      if (wishlistIdentifier == CollectionWishlistStatus.wishlistMustHave)
        return 10;
      if (wishlistIdentifier == CollectionWishlistStatus.wishlistLoveToHave)
        return 11;
      if (wishlistIdentifier == CollectionWishlistStatus.wishlistLikeToHave)
        return 12;
      if (wishlistIdentifier == CollectionWishlistStatus.wishlistThinkingAboutIt)
        return 13;
      if (wishlistIdentifier == CollectionWishlistStatus.wishlistDontBuyThis)
        return 14;
      // Undefined, mixed and any unmapped level rank 19, after every named level but before
      // preordered.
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
   * Returns null for a null context and for statusUnknown, which has no label, so bestStatusString
   * returns null when no flag is set.
   */
  public static String stringForStatus(Context context, CollectionStatus.CollectionStatusType statusType) {
    if (context == null)
      return null;
    if (statusType == CollectionStatus.CollectionStatusType.statusOwned)
      return context.getString(R.string.status_name_owned);
    if (statusType == CollectionStatus.CollectionStatusType.statusWishlist)
      return context.getString(R.string.status_name_wishlist);
    if (statusType == CollectionStatus.CollectionStatusType.statusWantToPlay)
      return context.getString(R.string.status_name_wanttoplay);
    if (statusType == CollectionStatus.CollectionStatusType.statusWantToBuy)
      return context.getString(R.string.status_name_wanttobuy);
    if (statusType == CollectionStatus.CollectionStatusType.statusPreordered)
      return context.getString(R.string.status_name_preordered);
    if (statusType == CollectionStatus.CollectionStatusType.statusWantInTrade)
      return context.getString(R.string.status_name_wantintrade);
    if (statusType == CollectionStatus.CollectionStatusType.statusForTrade)
      return context.getString(R.string.status_name_fortrade);
    if (statusType == CollectionStatus.CollectionStatusType.statusPreviouslyOwned)
      return context.getString(R.string.status_name_previouslyowned);
    return null;
  }

  /**
   * Only the five named levels have labels; undefined, mixed and null give null, which makes
   * fullStatusString add no parenthesized level.
   */
  public static String stringForWishlistStatus(Context context, CollectionStatus.CollectionWishlistStatus wishlistIdentifier)
  {
    if (wishlistIdentifier == CollectionStatus.CollectionWishlistStatus.wishlistMustHave)
      return context.getString(R.string.wishlist_name_musthave);
    if (wishlistIdentifier == CollectionStatus.CollectionWishlistStatus.wishlistLoveToHave)
      return context.getString(R.string.wishlist_name_lovetohave);
    if (wishlistIdentifier == CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave)
      return context.getString(R.string.wishlist_name_liketohave);
    if (wishlistIdentifier == CollectionStatus.CollectionWishlistStatus.wishlistThinkingAboutIt)
      return context.getString(R.string.wishlist_name_thinkingaboutit);
    if (wishlistIdentifier == CollectionStatus.CollectionWishlistStatus.wishlistDontBuyThis)
      return context.getString(R.string.wishlist_name_dontbuythis);
    return null;
  }

  /**
   * The argument is unboxed, so it must not be null; codes other than 1 to 5, including 0 and -1,
   * give wishlistUndefined here, whereas wishlistStatusIdentifier maps -1 to mixed.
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
   * Gives 1 to 5 for must have through don't buy this, and 0 for undefined, mixed or null.
   */
  public static Integer wishlistStatusForIdentifier(CollectionWishlistStatus wishlistIdentifier) {
    if (wishlistIdentifier == CollectionWishlistStatus.wishlistMustHave)
      return Integer.valueOf(1);
    if (wishlistIdentifier == CollectionWishlistStatus.wishlistLoveToHave)
      return Integer.valueOf(2);
    if (wishlistIdentifier == CollectionWishlistStatus.wishlistLikeToHave)
      return Integer.valueOf(3);
    if (wishlistIdentifier == CollectionWishlistStatus.wishlistThinkingAboutIt)
      return Integer.valueOf(4);
    if (wishlistIdentifier == CollectionWishlistStatus.wishlistDontBuyThis) {
      return Integer.valueOf(5);
    }
    return Integer.valueOf(0);
  }

  /**
   * First set flag in a fixed priority (owned, wishlist, preordered, want to buy, want to play,
   * want in trade, for trade, previously owned), the same order intForStatus ranks by; each flag
   * is unboxed, so none may be null.
   */
  public CollectionStatusType bestStatus() {
    CollectionStatus.CollectionStatusType status = CollectionStatus.CollectionStatusType.statusUnknown;
    if (statusOwned.booleanValue())
      status = CollectionStatus.CollectionStatusType.statusOwned;
    else if (statusWishlist.booleanValue())
      status = CollectionStatus.CollectionStatusType.statusWishlist;
    else if (statusPreordered.booleanValue())
      status = CollectionStatus.CollectionStatusType.statusPreordered;
    else if (statusWantToBuy.booleanValue())
      status = CollectionStatus.CollectionStatusType.statusWantToBuy;
    else if (statusWantToPlay.booleanValue())
      status = CollectionStatus.CollectionStatusType.statusWantToPlay;
    else if (statusWantInTrade.booleanValue())
      status = CollectionStatus.CollectionStatusType.statusWantInTrade;
    else if (statusForTrade.booleanValue())
      status = CollectionStatus.CollectionStatusType.statusForTrade;
    else if (statusPreviouslyOwned.booleanValue())
      status = CollectionStatus.CollectionStatusType.statusPreviouslyOwned;
    return status;
  }

  public String bestStatusString(Context context) {
    return stringForStatus(context, bestStatus());
  }

  /**
   * Packs the flags into the low eight bits with the masks instanceFromBitmapAndWishlist reads, so
   * the result is 0 to 255 and fits under the thousands used for the level; e.g. owned and for
   * trade give 1 | 64 = 65.
   */
  public int bitmap() {
    int bitmap = 0;
    if (statusOwned.booleanValue())
      bitmap |= 1;
    if (statusWishlist.booleanValue())
      bitmap = bitmap | 0x2;
    if (statusWantToPlay.booleanValue())
      bitmap |= 4;
    if (statusWantToBuy.booleanValue())
      bitmap |= 8;
    if (statusPreordered.booleanValue())
      bitmap |= 16;
    if (statusWantInTrade.booleanValue())
      bitmap |= 32;
    if (statusForTrade.booleanValue())
      bitmap |= 64;
    if (statusPreviouslyOwned.booleanValue()) {
      bitmap |= 128;
    }
    return bitmap;
  }

  /**
   * Adds the level in thousands: bitmap 3 with level 2 gives 2003, with level -1 gives -997, and
   * instanceFromBitmapWithWishlist decodes both back; a level of 0 adds nothing, so it decodes as
   * null.
   */
  public int bitmapWithWishlist() {
    int value = bitmap();
    if (this.wishlistStatus != null)
      value += this.wishlistStatus.intValue() * 1000;
    return value;
  }

  /**
   * Compares by intForStatus rank only, so items with different flags but the same top status give
   * 0; e.g. owned (0) against wishlist must have (10) gives -1, meaning this one sorts first.
   */
  public int compare(CollectionStatus other, boolean preferWishlist) {
    int rank = intForStatus(preferWishlist);
    int otherRank = other.intForStatus(preferWishlist);
    if (rank == otherRank)
      return 0;
    if (rank < otherRank) {
      return -1;
    }
    return 1;
  }

  /**
   * After the identity and type checks, delegates to the field comparison; null is not an
   * instance, so it gives false.
   */
  public boolean equals(Object other) {
    if (other == this)
      return true;
    if (!(other instanceof CollectionStatus))
      return false;
    return equalsCollectionStatus((CollectionStatus)other);
  }

  /**
   * All eight flags must match, and other must not be null; the wishlist level is compared only
   * when the wishlist flag is set, so two items off the wishlist are equal whatever levels they
   * store.
   */
  public boolean equalsCollectionStatus(CollectionStatus other) {
    if (this == other)
      return true;
    if (hasStatusOwned() != other.hasStatusOwned())
      return false;
    if (hasStatusWishlist() != other.hasStatusWishlist())
      return false;
    if (hasStatusWantToPlay() != other.hasStatusWantToPlay())
      return false;
    if (hasStatusWantToBuy() != other.hasStatusWantToBuy())
      return false;
    if (hasStatusPreordered() != other.hasStatusPreordered())
      return false;
    if (hasStatusWantInTrade() != other.hasStatusWantInTrade())
      return false;
    if (hasStatusForTrade() != other.hasStatusForTrade())
      return false;
    if (hasStatusPreviouslyOwned() != other.hasStatusPreviouslyOwned())
      return false;
    if (hasStatusWishlist()) {
      // A null level equals only another null level; Integer.equals gives false when the other
      // level is null.
      if ((getWishlistStatus() == null) && (other.getWishlistStatus() != null))
        return false;
      if ((getWishlistStatus() != null) && (!getWishlistStatus().equals(other.getWishlistStatus())))
        return false;
    }
    return true;
  }

  /**
   * Joins set labels in enum order with ", " and puts the level label in parentheses right after
   * the wishlist label, e.g. owned label, wishlist label (level label), for trade label; nothing
   * set gives an empty string.
   */
  public String fullStatusString(Context context) {
    StringBuilder stringBuilder = new StringBuilder();
    addStatusToStringBuilder(context, stringBuilder, CollectionStatus.CollectionStatusType.statusOwned);
    addStatusToStringBuilder(context, stringBuilder, CollectionStatus.CollectionStatusType.statusWishlist);
    // The level text follows only a shown wishlist label and only for a named level; undefined and
    // mixed add nothing.
    if (hasStatus(CollectionStatus.CollectionStatusType.statusWishlist)) {
      String wishlistText = wishlistString(context);

      if (wishlistText != null) {
        stringBuilder.append(" (");
        stringBuilder.append(wishlistText);
        stringBuilder.append(")");
      }
    }
    addStatusToStringBuilder(context, stringBuilder, CollectionStatus.CollectionStatusType.statusWantToPlay);
    addStatusToStringBuilder(context, stringBuilder, CollectionStatus.CollectionStatusType.statusWantToBuy);
    addStatusToStringBuilder(context, stringBuilder, CollectionStatus.CollectionStatusType.statusPreordered);
    addStatusToStringBuilder(context, stringBuilder, CollectionStatus.CollectionStatusType.statusWantInTrade);
    addStatusToStringBuilder(context, stringBuilder, CollectionStatus.CollectionStatusType.statusForTrade);
    addStatusToStringBuilder(context, stringBuilder, CollectionStatus.CollectionStatusType.statusPreviouslyOwned);
    return stringBuilder.toString();
  }

  public Integer getWishlistStatus() {
    return this.wishlistStatus;
  }

  /**
   * Maps the enum to its flag and treats a null flag as set; statusCount, bitmap and bestStatus
   * unbox flags instead and need them non-null. statusUnknown or a null statusType gives false.
   */
  public boolean hasStatus(CollectionStatus.CollectionStatusType statusType) {
    if (statusType == CollectionStatus.CollectionStatusType.statusOwned){
      if((statusOwned == null) || (statusOwned.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (statusType == CollectionStatus.CollectionStatusType.statusWishlist){
      if((statusWishlist == null) || (statusWishlist.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (statusType == CollectionStatus.CollectionStatusType.statusWantToPlay){
      if((statusWantToPlay == null) || (statusWantToPlay.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (statusType == CollectionStatus.CollectionStatusType.statusWantToBuy){
      if((statusWantToBuy == null) || (statusWantToBuy.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (statusType == CollectionStatus.CollectionStatusType.statusPreordered){
      if((statusPreordered == null) || (statusPreordered.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (statusType == CollectionStatus.CollectionStatusType.statusWantInTrade){
      if((statusWantInTrade == null) || (statusWantInTrade.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (statusType == CollectionStatus.CollectionStatusType.statusForTrade){
      if((statusForTrade == null) || (statusForTrade.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    if (statusType == CollectionStatus.CollectionStatusType.statusPreviouslyOwned){
      if((statusPreviouslyOwned == null) || (statusPreviouslyOwned.equals(Boolean.valueOf(true)))){
        return true;
      }
    }
    return false;
  }

  /**
   * Getters return the stored Boolean, which is null if a setter was given null.
   */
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

  /**
   * Icon for one status of this item: on or off by hasStatus, using this item's wishlist level,
   * never shadowed.
   */
  public int imageIdForStatus(Context context, CollectionStatus.CollectionStatusType statusType) {
    return imageIdForStatus(context, statusType, wishlistStatusIdentifier(), hasStatus(statusType), false);
  }

  /**
   * Setters store the value as given, including null, and leave other fields untouched.
   */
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

  /**
   * Does not change the wishlist flag; the level affects icons and text only while that flag is
   * set.
   */
  public void setWishlistStatus(Integer wishlistStatus) {
    this.wishlistStatus = wishlistStatus;
  }

  /**
   * Counts set flags, giving 0 to 8; each flag is unboxed, so none may be null.
   */
  public int statusCount() {
    int count = statusOwned.booleanValue() ? 1 : 0;
    if (statusWishlist.booleanValue())
    {
      count++;
    }
    if (statusWantToPlay.booleanValue())
    {
      count++;
    }
    if (statusWantToBuy.booleanValue())
    {
      count++;
    }
    if (statusPreordered.booleanValue())
    {
      count++;
    }
    if (statusWantInTrade.booleanValue())
    {
      count++;
    }
    if (statusForTrade.booleanValue())
    {
      count++;
    }
    if (statusPreviouslyOwned.booleanValue())
    {
      count++;
    }
    return count;
  }

  /**
   * Chaining forms of the setters, e.g. new
   * CollectionStatus().statusWishlist(true).wishlistStatus(2) sets the flag and the love-to-have
   * level in one expression.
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
   * Accepts a null level, giving undefined, and maps -1 to mixed; 0 and any other unmapped code
   * also give undefined.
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

  /**
   * Label of this item's named level, or null for undefined and mixed.
   */
  public String wishlistString(Context context)
  {
    return stringForWishlistStatus(context, wishlistStatusIdentifier());
  }
}
