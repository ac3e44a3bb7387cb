/*
 * Draws a player's avatar into a FrameLayout. It shows either the player's photo in a RoundImage,
 * or an avatar image on a shaped, colored background with an optional outer ring. Avatar images
 * are webp assets under "avatars/", named by the fixed lists here. getImage decodes and scales
 * them, and falls back to a placeholder when an asset fails. drawAvatar finds its layer views by
 * tag and reuses them, so repeated calls restyle the same views instead of adding more, and
 * clearAvatar resets and hides those same layers. ImageCache memoizes decoded images by name and
 * player photos by player id, getAvatarImage loads one image off the UI thread, and randomAvatar
 * combines a random image, shape and color.
 */
package nl.pelnotia.boardgamestats.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import kotlin.Triple;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.AvatarSelectorBackgroundFragment;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import nl.pelnotia.boardgamestats.statistics.AvatarShape;

/**
 * Every member is static apart from the nested ImageCache and the callback interface. The layer
 * views are told apart by tag: "avatarBorder" for the border ring, "border" for the outer
 * background ring, and no matching tag for the image view.
 */
public class AvatarHelper {

    /**
     * Read once from the system display metrics when the class loads; getImage multiplies its
     * maxSize by this value before scaling.
     */
    private final static float density = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Scales a corner percentage below 0.9 into a radius as a fraction of the view's side. For
     * example, 0.5 times 0.4 gives 0.2, which is a 20px radius on a 100px view. Because the field
     * is public and mutable, changing it affects every later drawAvatarShape call.
     */
    public static float shapeCornerFactor = 0.4f;

    /**
     * randomAvatar picks from this concatenation of twelve lists, 56 names in all, and no others.
     * A name listed twice here would be picked twice as often.
     */
    private static List<String> allImageNames() {
        List<String> images = new ArrayList<>();
        images.addAll(avatarImageNamesLukas());
        images.addAll(avatarImageNamesRory1());
        images.addAll(avatarImageNamesRory2());
        images.addAll(avatarImageNamesAnnika1());
        images.addAll(avatarImageNamesAnnika2());
        images.addAll(avatarImageNamesAnnika3());
        images.addAll(avatarImageNamesAnnika4());
        images.addAll(avatarImageNamesRachel1());
        images.addAll(avatarImageNamesRachel2());
        images.addAll(avatarImageNamesRachel3());
        images.addAll(avatarImageNamesLili1());
        images.addAll(avatarImageNamesLili2());
        return images;
    }

    /**
     * Each list comes from Arrays.asList and has a fixed size, so callers can replace entries with
     * set, but add or remove throws UnsupportedOperationException.
     */
    public static List<String> avatarImageNamesAnnika1() {
        return Arrays.asList("MaraVoss_Bat.webp", "MaraVoss_Capybara.webp", "MaraVoss_Dinosaur.webp", "MaraVoss_Unicorn.webp", "MaraVoss_Honeybee.webp");
    }

    public static List<String> avatarImageNamesAnnika2() {
        return Arrays.asList("MaraVoss_Dice.webp", "MaraVoss_Ghost.webp", "MaraVoss_Monster.webp", "MaraVoss_Mushroom.webp", "MaraVoss_Chameleon.webp");
    }

    public static List<String> avatarImageNamesAnnika3() {
        return Arrays.asList("MaraVoss_Poebbelpurple.webp", "MaraVoss_Poebbelyellow.webp", "MaraVoss_Poebbleblue.webp", "MaraVoss_Poebblegreen.webp", "MaraVoss_Poebblered.webp");
    }

    public static List<String> avatarImageNamesAnnika4() {
        return Arrays.asList("MaraVoss_Poebbleturqoise.webp", "MaraVoss_Poebblewhite.webp", "MaraVoss_Poebbledarkgrey.webp", "MaraVoss_Poebblepink.webp", "MaraVoss_Poebbleorange.webp");
    }

    public static List<String> avatarImageNamesRachel1() {
        return Arrays.asList("TessaLind_cat001.webp", "TessaLind_cat002.webp", "TessaLind_cat003.webp", "TessaLind_cat004.webp", "TessaLind_cat005.webp");
    }

    public static List<String> avatarImageNamesRachel2() {
        return Arrays.asList("TessaLind_cat006.webp", "TessaLind_cat007.webp", "TessaLind_cat008.webp", "TessaLind_cat009.webp", "TessaLind_cat010.webp");
    }

    public static List<String> avatarImageNamesRachel3() {
        return Arrays.asList("TessaLind_cat011.webp", "TessaLind_cat012.webp");
    }

    public static List<String> avatarImageNamesRory1() {
        return Arrays.asList("FinnHarte_01.webp", "FinnHarte_02.webp", "FinnHarte_03.webp", "FinnHarte_04.webp", "FinnHarte_05.webp");
    }

    public static List<String> avatarImageNamesRory2() {
        return Arrays.asList("FinnHarte_06.webp", "FinnHarte_07.webp", "FinnHarte_08.webp", "FinnHarte_09.webp");
    }

    public static List<String> avatarImageNamesLili1() {
        return Arrays.asList("NoraWei_CoinMouse.webp", "NoraWei_DiceDog.webp", "NoraWei_CubeBird.webp", "NoraWei_KnightBunny.webp", "NoraWei_CardsDog.webp");
    }

    public static List<String> avatarImageNamesLili2() {
        return Arrays.asList("NoraWei_RulebookOwl.webp", "NoraWei_MeepleCorgi.webp", "NoraWei_VikingCat.webp", "NoraWei_RoyalDog.webp", "NoraWei_SpaceCat.webp");
    }

    public static List<String> avatarImageNamesMinerva() {
        return Arrays.asList("minerva_crumbs_01.webp", "minerva_crumbs_02.webp", "minerva_crumbs_03.webp", "minerva_crumbs_04.webp", "minerva_crumbs_05.webp", "minerva_crumbs_06.webp", "minerva_crumbs_07.webp", "minerva_crumbs_08.webp", "minerva_crumbs_09.webp", "minerva_crumbs_10.webp", "minerva_crumbs_11.webp", "minerva_crumbs_12.webp", "minerva_crumbs_13.webp", "minerva_crumbs_14.webp", "minerva_crumbs_15.webp", "minerva_crumbs_16.webp", "minerva_crumbs_17.webp", "minerva_crumbs_18.webp");
    }

    public static List<String> avatarImageNamesPostmark52_1() {
        return Arrays.asList("postmark_52_17.webp", "postmark_52_18.webp", "postmark_52_19.webp", "postmark_52_20.webp", "postmark_52_21.webp", "postmark_52_22.webp");
    }

    public static List<String> avatarImageNamesPostmark52_2() {
        return Arrays.asList("postmark_52_23.webp", "postmark_52_24.webp");
    }

    public static List<String> avatarImageNamesPostmarkWaypoints() {
        return Arrays.asList("postmark_waypoints_01.webp", "postmark_waypoints_02.webp", "postmark_waypoints_03.webp", "postmark_waypoints_04.webp", "postmark_waypoints_05.webp", "postmark_waypoints_06.webp");
    }

    public static List<String> avatarImageNamesPostmarkAquamarine() {
        return Arrays.asList("postmark_aquamarine_07.webp", "postmark_aquamarine_08.webp", "postmark_aquamarine_09.webp", "postmark_aquamarine_10.webp", "postmark_aquamarine_11.webp", "postmark_aquamarine_12.webp", "postmark_aquamarine_13.webp", "postmark_aquamarine_14.webp", "postmark_aquamarine_15.webp", "postmark_aquamarine_16.webp");
    }

    public static List<String> avatarImageNamesSteinbockBobbidi1() {
        return Arrays.asList("steinbock_bobbidi_witch_1.webp", "steinbock_bobbidi_witch_2.webp", "steinbock_bobbidi_witch_3.webp", "steinbock_bobbidi_witch_4.webp", "steinbock_bobbidi_witch_5.webp");
    }

    public static List<String> avatarImageNamesSteinbockBobbidi2() {
        return Arrays.asList("steinbock_bobbidi_fly_agaric.webp", "steinbock_bobbidi_feather.webp", "steinbock_bobbidi_mandrake.webp", "steinbock_bobbidi_eyeball.webp", "steinbock_bobbidi_bone.webp");
    }

    public static List<String> avatarImageNamesSteinbockKoenig() {
        return Arrays.asList("steinbock_koenig_king.webp", "steinbock_koenig_assassin.webp", "steinbock_koenig_guard.webp", "steinbock_koenig_merchant.webp", "steinbock_koenig_knight.webp", "steinbock_koenig_squire.webp", "steinbock_koenig_scholar.webp", "steinbock_koenig_priest.webp", "steinbock_koenig_treasurer.webp", "steinbock_koenig_jester.webp", "steinbock_koenig_general.webp", "steinbock_koenig_princess.webp");
    }

    public static List<String> avatarImageNamesDPGBeerAndBread() {
        return Arrays.asList("dpg_beerandbread_beer_01.webp", "dpg_beerandbread_beer_02.webp", "dpg_beerandbread_beer_03.webp", "dpg_beerandbread_bread_01.webp", "dpg_beerandbread_bread_02.webp", "dpg_beerandbread_bread_03.webp");
    }

    public static List<String> avatarImageNamesDPGDeckers() {
        return Arrays.asList("dpg_deckers_01_oshinoro.webp", "dpg_deckers_02_montyquantum.webp", "dpg_deckers_03_tildasweet.webp", "dpg_deckers_04_hettiemagnetic.webp", "dpg_deckers_05_leikomori.webp", "dpg_deckers_06_angelnitrate.webp", "dpg_deckers_07_kellynexus.webp", "dpg_deckers_08_thetechnotwins.webp", "dpg_deckers_09_tokyoblack.webp", "dpg_deckers_10_rupertstanz.webp");
    }

    public static List<String> avatarImageNamesDPGDeckers2() {
        return Arrays.asList("dpg_deckers_smc_01.webp", "dpg_deckers_smc_02.webp", "dpg_deckers_smc_03.webp", "dpg_deckers_smc_04.webp", "dpg_deckers_smc_05.webp", "dpg_deckers_smc_06.webp", "dpg_deckers_smc_07.webp");
    }

    public static List<String> avatarImageNamesDPGGWitness() {
        return Arrays.asList("dpg_witness_iq.webp", "dpg_witness_01_annabella.webp", "dpg_witness_02_hari.webp", "dpg_witness_03_norio.webp", "dpg_witness_04_erin.webp");
    }

    public static List<String> avatarImageNamesDPGJuicyFruits() {
        return Arrays.asList("dpg_juicyfruits_banana.webp", "dpg_juicyfruits_lime.webp", "dpg_juicyfruits_mangosteen.webp", "dpg_juicyfruits_orange.webp", "dpg_juicyfruits_pomegranate.webp");
    }

    /**
     * The Moorland set has no images in this app; its row in the selector stays empty.
     */
    public static List<String> avatarImageNamesDPGMoorland() {
        return Collections.emptyList();
    }

    public static List<String> avatarImageNamesDPGGhostbumpers() {
        return Arrays.asList("dpg_ghostbumpers_character_01.webp", "dpg_ghostbumpers_character_02.webp", "dpg_ghostbumpers_character_03.webp", "dpg_ghostbumpers_character_04.webp", "dpg_ghostbumpers_character_05.webp", "dpg_ghostbumpers_character_06.webp");
    }

    public static List<String> avatarImageNamesCGESeti() {
        return Arrays.asList("cge_seti_05.webp", "cge_seti_02.webp", "cge_seti_03.webp", "cge_seti_04.webp", "cge_seti_06.webp");
    }

    public static List<String> avatarImageNamesCGECodeNames() {
        return Arrays.asList("cge_codenames_01.webp", "cge_codenames_02.webp", "cge_codenames_03.webp", "cge_codenames_04.webp", "cge_codenames_05.webp", "cge_codenames_06.webp");
    }

    public static List<String> avatarImageNamesCGEWispWood() {
        return Arrays.asList("cge_wispwood_01.webp", "cge_wispwood_02.webp", "cge_wispwood_03.webp", "cge_wispwood_04.webp", "cge_wispwood_05.webp", "cge_wispwood_06.webp", "cge_wispwood_07.webp");
    }

    public static List<String> avatarImageNamesCGEArnak() {
        return Arrays.asList("cge_arnak_01_CAPTAIN.webp", "cge_arnak_02_MYSTIC.webp", "cge_arnak_03_BARONESS.webp", "cge_arnak_04_EXPLORER.webp", "cge_arnak_05_PROFFESSOR.webp", "cge_arnak_06_FALCONER.webp", "cge_arnak_07_JOURNALIST.webp", "cge_arnak_08_MECHANIC.webp", "cge_arnak_09_MONKEY.webp");
    }

    public static List<String> avatarImageNamesCGEGalaxyTrucker() {
        return Arrays.asList("cge_galaxytrucker_01.webp", "cge_galaxytrucker_02.webp", "cge_galaxytrucker_03.webp", "cge_galaxytrucker_04.webp");
    }

    public static List<String> avatarImageNamesLukas() {
        return Arrays.asList("JonasBrill_Mouse.webp", "JonasBrill_Owl.webp", "JonasBrill_Rabbit.webp", "JonasBrill_Robin.webp", "JonasBrill_Tortoise.webp");
    }

    public static List<String> avatarImageNamesTheGameBuildersApplejack() {
        return Arrays.asList("thegamebuilders_applejack_07.webp", "thegamebuilders_applejack_06.webp", "thegamebuilders_applejack_05.webp", "thegamebuilders_applejack_04.webp", "thegamebuilders_applejack_03.webp", "thegamebuilders_applejack_02.webp", "thegamebuilders_applejack_01.webp");
    }

    public static List<String> avatarImageNamesTheGameBuildersPlantaNubo() {
        return Arrays.asList("thegamebuilders_plantanubo_character1.webp", "thegamebuilders_plantanubo_character2.webp", "thegamebuilders_plantanubo_character3.webp", "thegamebuilders_plantanubo_character4.webp", "thegamebuilders_plantanubo_character5.webp", "thegamebuilders_plantanubo_character6.webp", "thegamebuilders_plantanubo_character7.webp", "thegamebuilders_plantanubo_character8.webp", "thegamebuilders_plantanubo_character9.webp", "thegamebuilders_plantanubo_character10.webp", "thegamebuilders_plantanubo_character11.webp", "thegamebuilders_plantanubo_character12.webp");
    }

    public static List<String> avatarImageNamesFeuerlandAgeOfInnovation() {
        return Arrays.asList("feuerland_ageofinnovation_01_echsar.webp", "feuerland_ageofinnovation_02_goblins.webp", "feuerland_ageofinnovation_03_omar.webp", "feuerland_ageofinnovation_04_monks.webp", "feuerland_ageofinnovation_05_gesegete.webp", "feuerland_ageofinnovation_06_moles.webp", "feuerland_ageofinnovation_07_kath.webp", "feuerland_ageofinnovation_08_navigators.webp", "feuerland_ageofinnovation_09_illusionisten.webp", "feuerland_ageofinnovation_10_sherinnen.webp", "feuerland_ageofinnovation_11_gelehrte.webp", "feuerland_ageofinnovation_12_erfinder.webp");
    }

    public static List<String> avatarImageNamesFeuerlandNewYorkZoo() {
        return Arrays.asList("feuerland_newyorkzoo_flamingo.webp", "feuerland_newyorkzoo_penguin.webp", "feuerland_newyorkzoo_meerkat.webp", "feuerland_newyorkzoo_polarbear.webp", "feuerland_newyorkzoo_treekangaroo.webp");
    }

    public static List<String> avatarImageNamesFeuerlandArkNova() {
        return Arrays.asList("feuerland_arknova_reptile.webp", "feuerland_arknova_bird.webp", "feuerland_arknova_primate.webp", "feuerland_arknova_herbivore.webp", "feuerland_arknova_predator.webp", "feuerland_arknova_petting.webp", "feuerland_arknova_bear.webp", "feuerland_arknova_americas.webp", "feuerland_arknova_europe.webp", "feuerland_arknova_africa.webp", "feuerland_arknova_asia.webp", "feuerland_arknova_australia.webp");
    }

    public static List<String> avatarImagesNamesBGStats() {
        // The first entry is blank. getImage turns a blank name into the no_avatar.webp asset
        // instead of opening the bare folder.
        return Arrays.asList("", "robo_avatar.webp", "ano_avatar.webp", "empty.webp");
    }

    /**
     * Uses the same tag scan as drawAvatar and resets only what that method styled. If several
     * untagged ShapeableImageViews exist, the last one found is treated as the image.
     */
    public static void clearAvatar(FrameLayout avatarLayout) {
        ShapeableImageView avatarImageView = null;
        ShapeableImageView avatarBorder = null;
        ShapeableImageView avatarColorView = null;
        for (int index = 0; index < avatarLayout.getChildCount(); index++) {
            View v = avatarLayout.getChildAt(index);
            if (v instanceof ShapeableImageView) {
                ShapeableImageView imageView = (ShapeableImageView) v;
                Object tag = v.getTag();
                if ("avatarBorder".equals(tag)) {
                    avatarBorder = imageView;
                } else if ("border".equals(tag)) {
                    avatarColorView = imageView;
                } else {
                    avatarImageView = imageView;
                }
            }
        }

        // Clears the bitmap and background color and sets every corner radius to 0, so a photo
        // drawn into this view afterwards is not clipped by the previous avatar shape.
        if (avatarImageView != null) {
            avatarImageView.setImageBitmap(null);
            avatarImageView.setBackground(null);
            avatarImageView.setShapeAppearanceModel(avatarImageView.getShapeAppearanceModel().toBuilder().setAllCornerSizes(0).build());
        }
        // The ring views are hidden rather than removed, so the next drawAvatar call finds them by
        // tag and reuses them.
        if (avatarBorder != null) avatarBorder.setVisibility(View.GONE);
        if (avatarColorView != null) avatarColorView.setVisibility(View.GONE);
    }

    /**
     * Single-view variant for callers that have no layered FrameLayout. It does the same reset as
     * the first branch of the FrameLayout overload, with no border views to hide.
     */
    public static void clearAvatar(ShapeableImageView avatarImageView) {
        avatarImageView.setImageBitmap(null);
        avatarImageView.setBackground(null);
        avatarImageView.setShapeAppearanceModel(avatarImageView.getShapeAppearanceModel().toBuilder().setAllCornerSizes(0).build());
    }

    /**
     * Stacks three square, centered views. The outer ring is realDP wide and uses the app
     * background color. The border is borderSize wide and uses the avatar's border color. The
     * image is imageSize wide and has the avatar's color behind it. Each slightly smaller layer
     * leaves a rim of the one below visible.
     */
    public static void drawAvatar(final Context context, ImageCache imageCache, final Avatar avatar, final int dp, final FrameLayout avatarLayout, boolean px, boolean border, String color) {
        final float density = Resources.getSystem().getDisplayMetrics().density;
        float realDP = dp;
        // When px is false, dp is converted to pixels. When px is true, the value is already in
        // pixels and is used unchanged.
        if (!px) realDP = dp * density;
        // Ring thickness grows only for avatars larger than 70dp. Example at density 2 with dp
        // 140: realDP is 280, dpScale is 280/140 = 2, so the border shrinks by 12px and the image
        // by 24px. At dp 70, dpScale stays 1.
        float dpScale = Math.max(1, realDP / (70 * density));
        float borderSize = realDP;
        if (border) borderSize -= 3 * density * dpScale; // borderSize
        float imageSize = realDP;
        // With border on, and density 2 at dp 70: realDP is 140, borderSize is 134 and imageSize
        // is 128. With border off, borderSize stays 140 and imageSize is 134.
        imageSize -= (border ? 6 : 3) * density * dpScale; // padding

        ShapeableImageView imageView = null;
        ShapeableImageView borderView = null;
        ShapeableImageView avatarColorView = null;

        // Finds existing layers from an earlier call. Children that are not ShapeableImageViews
        // are ignored.
        for (int index = 0; index < avatarLayout.getChildCount(); index++) {
            View v = avatarLayout.getChildAt(index);
            if (v instanceof ShapeableImageView) {
                ShapeableImageView imageView1 = (ShapeableImageView) v;
                Object tag = v.getTag();
                if ("avatarBorder".equals(tag)) {
                    borderView = imageView1;
                } else if ("border".equals(tag)) {
                    avatarColorView = imageView1;
                } else {
                    imageView = imageView1;
                }
            }
        }

        // Both ring views are inserted at index 0. The color ring is added after the border, so it
        // lands underneath it, and the image is appended last and sits on top. This order keeps
        // the smaller layers visible above the larger ones.
        if (borderView == null) {
            borderView = new MyShapeableImageView(avatarLayout.getContext());
            borderView.setTag("avatarBorder");
            avatarLayout.addView(borderView, 0);
        }

        if (avatarColorView == null) {
            avatarColorView = new MyShapeableImageView(avatarLayout.getContext());
            avatarColorView.setTag("border");
            avatarLayout.addView(avatarColorView, 0);
        }

        if (imageView == null) {
            imageView = new MyShapeableImageView(avatarLayout.getContext());
            // Only the image view is added with an explicit size; the ring views get the
            // FrameLayout's default params. Either way, all three params are overwritten just
            // below.
            avatarLayout.addView(imageView, (int) imageSize, (int) imageSize);
        }

        // The cast holds because children of a FrameLayout carry FrameLayout.LayoutParams. Every
        // call resets the sizes, so a view reused at a new dp is resized.
        FrameLayout.LayoutParams avatarLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        avatarLayoutParams.width = (int) imageSize;
        avatarLayoutParams.height = (int) imageSize;
        avatarLayoutParams.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams borderLayoutParams = (FrameLayout.LayoutParams) borderView.getLayoutParams();
        borderLayoutParams.width = (int) borderSize;
        borderLayoutParams.height = (int) borderSize;
        borderLayoutParams.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams colorLayoutParams = (FrameLayout.LayoutParams) avatarColorView.getLayoutParams();
        colorLayoutParams.width = (int) realDP;
        colorLayoutParams.height = (int) realDP;
        colorLayoutParams.gravity = Gravity.CENTER;

        // A null avatar or image name becomes a blank name, which loads the no-avatar asset. With
        // an ImageCache, the bitmap is shared across calls.
        imageView.setImageBitmap(imageCache == null ? getImage(context, avatar == null || avatar.imageName == null ? "" : avatar.imageName, (int) imageSize) : imageCache.getImage(context, avatar == null || avatar.imageName == null ? "" : avatar.imageName, (int) imageSize));
        // Visibility is restored here because clearAvatar may have hidden these views earlier. The
        // color ring's visibility depends on the border flag below.
        imageView.setVisibility(View.VISIBLE);
        borderView.setVisibility(View.VISIBLE);

        // The default shape has every corner at 1.0, which is above 0.9, so each corner gets a
        // radius of 0.48 of the side. This gives an almost circular avatar.
        AvatarShape shape = (avatar == null || avatar.shape == null) ? new AvatarShape(1.0, 1.0, 1.0, 1.0) : avatar.shape;

        // Without an Avatar, the color comes from Avatar.defaultColor using the passed color
        // string, and the border color is derived from that result. With an Avatar, both colors
        // come from the Avatar itself.
        int defaultColor = avatar == null ? Avatar.defaultColor(context, color) : avatar.getColor();
        drawAvatarShape(imageView, shape, imageSize, defaultColor);
        drawAvatarShape(borderView, shape, borderSize, avatar == null ? Avatar.borderColorForColor(defaultColor) : avatar.getBorderColor());
        // With border off, the outer ring stays hidden, and the border view is then as large as
        // the whole avatar.
        if (border) {
            avatarColorView.setVisibility(View.VISIBLE);
            drawAvatarShape(avatarColorView, shape, realDP, ContextCompat.getColor(context, R.color.background));
        } else {
            avatarColorView.setVisibility(View.GONE);
        }
    }

    /**
     * Computes each corner radius as a fraction of size. A percentage above 0.9 is forced to 0.48,
     * which keeps the radius just under half the side. Anything else is scaled by
     * shapeCornerFactor, so 1.0 and 0.95 both give 0.48, while 0.9 gives 0.36.
     */
    private static void drawAvatarShape(ShapeableImageView shapeableImageView, AvatarShape shape, float size, int backgroundColor) {
        float tl = shape.topLeftRadiusPercentage > 0.9f ? 0.48f : shapeCornerFactor * (float) shape.topLeftRadiusPercentage;
        float tr = shape.topRightRadiusPercentage > 0.9f ? 0.48f : shapeCornerFactor * (float) shape.topRightRadiusPercentage;
        float bl = shape.bottomLeftRadiusPercentage > 0.9f ? 0.48f : shapeCornerFactor * (float) shape.bottomLeftRadiusPercentage;
        float br = shape.bottomRightRadiusPercentage > 0.9f ? 0.48f : shapeCornerFactor * (float) shape.bottomRightRadiusPercentage;
        ShapeAppearanceModel appearanceModel = shapeableImageView.getShapeAppearanceModel().toBuilder().
                setTopLeftCorner(CornerFamily.ROUNDED, tl * size).
                setTopRightCorner(CornerFamily.ROUNDED, tr * size).
                setBottomLeftCorner(CornerFamily.ROUNDED, bl * size).
                setBottomRightCorner(CornerFamily.ROUNDED, br * size).
                build();
        // Sets the new shape model and a solid background. The shape clips that background, so the
        // color only fills the rounded outline.
        shapeableImageView.setShapeAppearanceModel(appearanceModel);
        shapeableImageView.setBackgroundColor(backgroundColor);
    }

    public static Avatar drawPlayerImageOrAvatar(
            Context context,
            @Nullable ImageCache imageCache,
            Player player,
            FrameLayout avatarLayout,
            int dp,
            boolean px,
            boolean border
    ) {
        // Resolves the target ImageView by the R.id.avatarView id inside the layout and delegates
        // to the overload below.
        return drawPlayerImageOrAvatar(context, imageCache, player, avatarLayout, avatarLayout.findViewById(R.id.avatarView), dp, px, border);
    }

    public static Avatar drawPlayerImageOrAvatar(
            Context context,
            @Nullable ImageCache imageCache,
            Player player,
            FrameLayout avatarLayout,
            ImageView imageView,
            int dp,
            boolean px,
            boolean border
    ) {
        // A player counts as an NPC only when the "isNpc" metadata value is an Integer equal to 1.
        // Any other type or value, including a missing key, means not an NPC.
        Object value = AppUtils.valueForKeyInMetaData("isNpc", player.getMetaData());
        boolean isNpc = value instanceof Integer && (Integer) value == 1;
        Bitmap image;
        // When the player has an avatar, the photo is not loaded at all, so the avatar branch
        // below is taken even if a photo exists.
        if (Avatar.hasAvatar(player)) {
            // an avatar takes precedence over the player image
            image = null;
        } else {
            image = imageCache == null ? player.getPlayerImage(context) : imageCache.getPlayerImage(context, player);
        }
        // Clears the avatar layers first, then draws the photo with a 1-wide colorPrimary border
        // into imageView. The method returns null in this case, so callers can tell a photo from
        // an avatar.
        if (image != null) {
            // draw player image
            clearAvatar(avatarLayout);
            RoundImage roundImage = new RoundImage(image);
            roundImage.setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary));
            roundImage.setBorderWidth(1);
            imageView.setImageDrawable(roundImage);
        } else {
            // Builds the avatar from the player, their anonymous flag and the NPC flag. It is
            // drawn without a border, and the player's uuid serves as the color seed. This avatar
            // is also the return value.
            Avatar avatar = Avatar.forPlayer(player, player.getAnonymous(), isNpc);
            drawAvatar(context, imageCache, avatar, dp, avatarLayout, false, false, player.getUuid());
            return avatar;
        }
        return null;

    }

    public static void getAvatarImage(
            Activity context,
            String avatarImage,
            int maxSize,
            AvatarImageCallback callback
    ) {
        // A null name calls back synchronously on the caller's thread, with no background work.
        if (avatarImage == null) {
            callback.imageLoaded(null);
            return;
        }
        Log.d("AvatarHelper", "Loading Avatar bitmap size " + maxSize);

        // Decoding runs on AsyncTask's shared executor, and the result is posted to the UI thread.
        // If the activity is finishing by then, the callback is never invoked.
        AsyncTask.execute(() -> {
            Bitmap bitmap = getImage(context, avatarImage, maxSize);
            if (!context.isFinishing()) {
                context.runOnUiThread(() -> callback.imageLoaded(bitmap));
            }
        });
    }

    /**
     * Returns a bitmap scaled by AppUtils.scaleToMax to at most maxSize times density. It returns
     * null only if both the requested asset and the fallback fail.
     */
    private static Bitmap getImage(Context context, @NonNull String avatarImage, int maxSize) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open("avatars/" + (avatarImage.isEmpty() ? "no_avatar.webp" : avatarImage));
            return AppUtils.scaleToMax(BitmapFactory.decodeStream(is), (int) (maxSize * density));
        } catch (Exception x) {
            // Any exception lands here, whether from opening the asset, decoding it or scaling it.
            // The fallback is tried at most once, because a failing fallback name does not recurse
            // again.
            Log.d("AvatarHelper", "Image " + avatarImage + " not found.");
            // fall back to the placeholder image, unless that one is missing too
            if (!avatarImage.equals("avatar_not_found.webp"))
                return getImage(context, "avatar_not_found.webp", maxSize);
        } finally {
            // This runs after any fallback call returns, so the first stream stays open during the
            // fallback. Errors while closing are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception x) {
                }
            }
        }
        return null;
    }

    /**
     * Each of the 56 names in allImageNames is equally likely, and shape and color are chosen
     * independently. If Avatar.avatarShapes or allColors were empty, nextInt(0) would throw
     * IllegalArgumentException.
     */
    public static Avatar randomAvatar() {
        List<String> imageNames = allImageNames();
        String imageName = imageNames.get(new Random().nextInt(imageNames.size()));
        AvatarShape avatarShape = Avatar.avatarShapes[new Random().nextInt(Avatar.avatarShapes.length)];
        List<Pair<Integer, Triple<Double, Double, Double>>> colors = AvatarSelectorBackgroundFragment.allColors();
        Pair<Integer, Triple<Double, Double, Double>> color = colors.get(new Random().nextInt(colors.size()));
        int colorId = color.first;
        // The color's three doubles go straight into the Avatar constructor, in Triple order.
        return new Avatar(imageName, avatarShape, color.second.component1(), color.second.component2(), color.second.component3());
    }

    /**
     * Each instance owns its bitmaps. The three maps are plain HashMaps shared by every call on
     * the same instance.
     */
    public static class ImageCache {

        /**
         * Keys are player ids, and each value is the modification time seen when the photo was
         * last loaded. A missing key means the photo has never been loaded.
         */
        HashMap<Long, Date> playerIdCheckTimeMap = new HashMap<>();
        HashMap<Long, Bitmap> playerIdBitmapMap = new HashMap<>();
        /**
         * Keyed by image name only, so a later call with a different maxSize gets the bitmap at
         * the size first decoded.
         */
        HashMap<String, Bitmap> imageNameBitmapMap = new HashMap<>();

        /**
         * Recycles every cached bitmap, so any view still drawing one of them must stop doing so
         * first. Afterwards every image and photo is loaded again on demand.
         */
        public void clearCache() {
            playerIdCheckTimeMap.clear();
            playerIdBitmapMap.values().stream().forEach(Bitmap::recycle);
            imageNameBitmapMap.values().stream().forEach(Bitmap::recycle);
            playerIdBitmapMap.clear();
            imageNameBitmapMap.clear();
        }

        /**
         * On a miss, loads through the static getImage. Nothing is cached for a null result, so a
         * failing name is retried on each call.
         */
        Bitmap getImage(Context context, String imageName, int maxSize) {
            Bitmap bitmap = imageNameBitmapMap.get(imageName);
            if (bitmap == null) {
                bitmap = AvatarHelper.getImage(context, imageName, maxSize);
                if (bitmap != null) imageNameBitmapMap.put(imageName, bitmap);
            }
            return bitmap;
        }

        /**
         * Reloads the photo only when no check time is stored or the player was modified later.
         * For example, a first call at time T1 loads the photo, a second call with T1 returns the
         * cached entry, and an edit at T2 after T1 reloads it.
         */
        public Bitmap getPlayerImage(Context context, Player player) {
            if (player == null) return null;
            Date lastDate = playerIdCheckTimeMap.get(player.getId());
            if (lastDate == null || lastDate.before(player.getModificationDateTime())) {
                // The new time is stored before loading, so a photo that is missing is not looked
                // up again until the player changes.
                playerIdCheckTimeMap.put(player.getId(), player.getModificationDateTime());
                Bitmap bitmap = player.getPlayerImage(context);
                if (bitmap != null) playerIdBitmapMap.put(player.getId(), bitmap);
                else {
                    // If the photo disappeared after an earlier load, the stale bitmap is dropped,
                    // so later cached reads return null.
                    if (lastDate != null) playerIdBitmapMap.remove(player.getId());
                }
                return bitmap;
            } else {
                // May return null when the last load found no photo.
                return playerIdBitmapMap.get(player.getId());
            }
        }
    }

    /**
     * Called on the UI thread with the scaled bitmap. It receives null when the name was null or
     * when both the asset and the fallback failed.
     */
    public interface AvatarImageCallback {
        void imageLoaded(Bitmap bitmap);
    }
}
