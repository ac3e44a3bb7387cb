/*
 * Shows an about page for one avatar artist or publisher, chosen by a name passed in the fragment
 * arguments. newInstance stores the name, onCreate reads it back into artistName, and onCreateView
 * inflates the layout, hides the activity's floating action button and passes the name to
 * displayBio. displayBio looks the name up in four switch-based tables: bio paragraphs, an image
 * file, links, and a publisher's games with their artists. It fills a fixed set of view slots from
 * those results and hides every slot without an entry. Tapping a link opens its address through a
 * view intent, and a snackbar appears if no app can take it.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;
import kotlin.Triple;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AvatarHelper;

public class AvatarArtistAboutFragment extends NavFragment {
    /**
     * Argument key shared by newInstance, which writes it, and onCreate, which reads it; the two
     * must use the same key or the name is lost.
     */
    public static final String ARG_ARTIST_NAME = "artistName";
    /**
     * Read once, when the class loads, from the system display metrics, so it does not depend on
     * any fragment or activity; it converts the 150 dp avatar size to pixels in displayBio.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Starts as "-" so displayBio always receives a non-null name, even when no arguments were
     * set. "-" matches no case in the lookup tables, so it falls through to every default.
     */
    private String artistName = "-";

    /**
     * Returns the bio as a list of paragraphs, one per text slot. displayBio shows at most four of
     * them, so any paragraph past the fourth would never appear. Paragraphs in one entry are
     * joined with "\n" line breaks so they stay inside a single slot.
     */
    private List<String> bioForIllustrator(@NonNull String illistratorName) {
        // String switches compare with equals, so a name must match a case exactly, including case
        // and accents. A null name throws a NullPointerException here, but onCreate never leaves
        // artistName null.
        switch (illistratorName) {
            case "Lukas Siegmon":
                return Arrays.asList(
                        "Lukas Siegmon lives in Kiel and has been a freelance game illustrator since 2017.\n" +
                        "\n" +
                        "The first game he illustrated was Reykholt. This was followed by titles such as Nova Luna, Planta Nubo and Everdell Silverfrost.",
                        "When illustrating the game, he places particular emphasis on creating an atmospheric and immersive gaming experience."
                );
            case "Rory Muldoon":
                return Arrays.asList(
                        "Rory is a graphic designer and games designer from the UK. He originally studied games art and design at university, but took a break after graduating to build a career in graphic design. He returned to games in 2020 with his first published game, Skora, and hasn't looked back since.",
                        "In 2021 he founded Postmark Games with designer Matthew Dunstan. Together they have designed, illustrated and published a number of print at home games including Voyages, Waypoints and 52 Realms: Adventures."
                );
            case "Rachel Kremer":
                return Arrays.asList(
                        "The artist behind the Semi Co-op webcomic!\n" +
                        "\n" +
                        "After several years working as a visual artist in the games industry, Rachel transitioned to freelance design back in 2014.",
                        "She enjoys the challenge of adapting to the unique visual style each project demands, and working digitally allows her to produce versatile artwork that can be easily resized, customized, and optimized for different uses.",
                        "In addition to her freelance work, she's also been running the board game webcomic called Semi Co-op for more than ten years."
                );
            case "Lili Chin":
                return Arrays.asList(
                        "Lili Chin is a Los Angeles-based author-illustrator from Malaysia and Australia, who loves the challenge of making complex and important information easier to understand through cute and fun visuals.",
                        "Since 2008, Lili's Doggie Drawings business has been creating animal illustrations for behavior consultants, educators, and pet-related organizations that advocate for more compassionate and ethical approaches to training and care.",
                        "In her spare time, Lili enjoys frozen desserts, whodunits, swimming, podcasts, looking at cat trees online, and playing board games."
                );
            case "Czech Games Edition":
                return Arrays.asList(
                        "“We are a group of people who love board games and enjoy creating entertainment for players like we are. Back in 2006, we worked together on the first edition of Through the Ages, and we decided that this is the work we wanted to do for a living.”"
                );
            case "Postmark Games":
                return Arrays.asList(
                        "Postmark Games make print at home games that are easy to download and start playing, whilst still being interesting and fun enough to compete with the bigger boxed games in your collection. The company was started in 2021 by designers Matthew Dunstan and Rory Muldoon."
                );
            case "Feuerland Spiele":
                return Arrays.asList(
                        "Feuerland (Tierra del Fuego) was founded by Frank Heeren and Uwe Rosenberg in 2012.",
                        "Class-mates since geography 101, they have been staying friends through their common passion - board games. While Uwe soon started to design games for a living and has had great success with his games Bohnanza and Agricola, Frank became a programmer and was 'just a gamer' for a long time.",
                        "At the end of 2011, however, Terra Mystica allowed Frank to go one step further: he founded Feuerland together with Uwe."
                );
            case "Deep Print Games":
                return Arrays.asList(
                        "Deep Print Games is a German board game publisher founded in 2020 by six well-known faces (Peter Eggert, Philipp El Alaoui, Matthias Nagy, Viktor Kobilke, Karsten Esser and Andreas Finkernagel) from the board game industry.",
                        "“We combine our many years of experience with fresh innovative ideas. It is our inspiration to develop unique gaming experiences that leave a lasting impression.”"
                );
            case "The Game Builders":
                return Arrays.asList(
                        "The Game Builders are an open development studio for creating board games.",
                        "As partners of game publishing companies and distributors it is our goal to help realize challenging and exciting board games. For this we combine our passion in gaming and professionality in design and development."
                );
            case "Minerva Tabletop Games":
                return Arrays.asList(
                        "Minerva Tabletop Games is an independent board game publisher based in Croydon, London, and run by Scott Lowe-James.",
                        "“I make simple to understand games with surprising depth and unique themes, and have fun doing it! I have a background in art and design and bring this to the games I design and publish, creating games with highly stylised and integrated aesthetic and gameplay.”"
                );
            case "Steinbock Brettspiele":
                return Arrays.asList(
                        "Steinbock Brettspiele is a young German board game publisher founded in 2025 by Joachim and Lisa. Both have been working in the industry for some time before they founded their own company.",
                        "They strive to emphasize on “feel good board games”: Games with easily memorizable rules, pleasant depth and high replayability. Games are meant to be played and not to be stored in a shelf."
                );
            case "Annika Heller":
                return Arrays.asList(
                        "Annika Heller was born in 1992 in Fulda, Germany. She studied Communication Arts and Interactive Illustration and found her way into the board game industry by working in a board game café.",
                        "She lives and works in Northern Germany now, and whenever she is not drawing or playing games, you’ll likely find her outside hiking, enjoying nature, or starting the next crafting project!",
                        "Since 2022, she has been an integral part of the Deep Print Games team."
                );
            // An unknown name gets a one-item list holding "-". This list is not empty, so the
            // first bio slot is shown with "-" rather than hidden.
            default:
                return Arrays.asList("-");
        }
    }

    /**
     * Fills the inflated layout for one name. It runs each lookup in turn: header, image, bio
     * paragraphs, links, then the games section. Each repeated slot group is shown or hidden
     * according to the size of its list. The view ids below must all exist in
     * fragment_avatar_artist_about, because every lookup result is used without a null check.
     */
    private void displayBio(@NonNull View root, @NonNull String illistratorName) {
        TextView artistNameView = root.findViewById(R.id.artistNameView);
        TextView bioView1 = root.findViewById(R.id.bioPart1);
        TextView bioView2 = root.findViewById(R.id.bioPart2);
        TextView bioView3 = root.findViewById(R.id.bioPart3);
        TextView bioView4 = root.findViewById(R.id.bioPart4);
        ImageView imageView = root.findViewById(R.id.bioImageView);

        // Each link row is a clickable container plus two text views: a label and the address text
        // shown to the user.
        View link1 = root.findViewById(R.id.link1);
        TextView link1label = root.findViewById(R.id.link1label);
        TextView link1url = root.findViewById(R.id.link1url);
        View link2 = root.findViewById(R.id.link2);
        TextView link2label = root.findViewById(R.id.link2label);
        TextView link2url = root.findViewById(R.id.link2url);
        View link3 = root.findViewById(R.id.link3);
        TextView link3label = root.findViewById(R.id.link3label);
        TextView link3url = root.findViewById(R.id.link3url);

        // The games section has an outer container, which is hidden entirely for names without a
        // games table, and five rows, each holding a game title and its artist list.
        View gameAndArtistInfo = root.findViewById(R.id.gameAndArtistInfo);
        View game1 = root.findViewById(R.id.game1);
        TextView game1label = root.findViewById(R.id.game1label);
        TextView game1artists = root.findViewById(R.id.game1artists);
        View game2 = root.findViewById(R.id.game2);
        TextView game2label = root.findViewById(R.id.game2label);
        TextView game2artists = root.findViewById(R.id.game2artists);
        View game3 = root.findViewById(R.id.game3);
        TextView game3label = root.findViewById(R.id.game3label);
        TextView game3artists = root.findViewById(R.id.game3artists);
        View game4 = root.findViewById(R.id.game4);
        TextView game4label = root.findViewById(R.id.game4label);
        TextView game4artists = root.findViewById(R.id.game4artists);
        View game5 = root.findViewById(R.id.game5);
        TextView game5label = root.findViewById(R.id.game5label);
        TextView game5artists = root.findViewById(R.id.game5artists);

        // The raw lookup key doubles as the displayed heading, so the switch case strings are also
        // what the user sees.
        artistNameView.setText(illistratorName);

        // Names without an image case get null, and the image is cleared so the view does not show
        // a previous bitmap.
        String imageFile = imageForIllustrator(illistratorName);
        if (imageFile == null) {
            imageView.setImageDrawable(null);
        } else {
            // Converts 150 dp to pixels using the system density; at density 2.0 this gives (int)
            // 300.0 = 300 px, and at 2.625 it gives 393.75, truncated to 393.
            int imageSize = (int) (150 * density);
            // The bitmap is delivered through a callback to imageView::setImageBitmap, so the
            // image may appear after this method has returned and the rest of the page is already
            // filled.
            AvatarHelper.getAvatarImage(getActivity(), imageFile, imageSize, imageView::setImageBitmap);
        }

        // Each of the four bio slots below is tested against the list size on its own and sets
        // both its text and its visibility. For example, a three-paragraph bio shows slots 1 to 3
        // and hides slot 4.
        List<String> bioParts = bioForIllustrator(illistratorName);
        // Only an empty list hides the first slot; otherwise it always shows paragraph 0.
        if (bioParts.isEmpty()) {
            bioView1.setVisibility(View.GONE);
        } else {
            bioView1.setText(bioParts.get(0));
            bioView1.setVisibility(View.VISIBLE);
        }
        if (bioParts.size() > 1) {
            bioView2.setText(bioParts.get(1));
            bioView2.setVisibility(View.VISIBLE);
        } else {
            bioView2.setVisibility(View.GONE);
        }
        if (bioParts.size() > 2) {
            bioView3.setText(bioParts.get(2));
            bioView3.setVisibility(View.VISIBLE);
        } else {
            bioView3.setVisibility(View.GONE);
        }
        if (bioParts.size() > 3) {
            bioView4.setText(bioParts.get(3));
            bioView4.setVisibility(View.VISIBLE);
        } else {
            bioView4.setVisibility(View.GONE);
        }

        // Each Triple holds the label (component1), the address text shown (component2) and the
        // URI opened on tap (component3). Up to three rows are filled; a two-entry list shows rows
        // 1 and 2 and hides row 3.
        List<Triple<String, String, String>> links = linksForIllustrator(illistratorName);
        if (links.isEmpty()) {
            link1.setVisibility(View.GONE);
        } else {
            link1.setVisibility(View.VISIBLE);
            // Each block declares its own local link so the click lambda captures that block's
            // entry, which is effectively final, and not a variable shared by all three rows.
            Triple<String, String, String> link = links.get(0);
            link1label.setText(link.component1());
            link1url.setText(link.component2());
            // The view passed to the listener is the tapped row; openLink uses it as the anchor
            // for its error snackbar.
            link1.setOnClickListener(view -> openLink(view, link.component3()));
        }

        if (links.size() > 1) {
            link2.setVisibility(View.VISIBLE);
            Triple<String, String, String> link = links.get(1);
            link2label.setText(link.component1());
            link2url.setText(link.component2());
            link2.setOnClickListener(view -> openLink(view, link.component3()));
        } else {
            link2.setVisibility(View.GONE);
        }

        if (links.size() > 2) {
            link3.setVisibility(View.VISIBLE);
            Triple<String, String, String> link = links.get(2);
            link3label.setText(link.component1());
            link3url.setText(link.component2());
            link3.setOnClickListener(view -> openLink(view, link.component3()));
        } else {
            link3.setVisibility(View.GONE);
        }

        // A null result means the name has no games table and the whole section is hidden. A
        // non-null list, even an empty one, keeps the section visible and fills rows by size.
        List<Pair<String, List<String>>> gamesAndArtists = gamesAndArtistsForPublisher(illistratorName);
        if (gamesAndArtists == null) {
            gameAndArtistInfo.setVisibility(View.GONE);
            // Returns early because every remaining step writes game rows that sit inside the
            // hidden container.
            return;
        }
        gameAndArtistInfo.setVisibility(View.VISIBLE);
        // Rows are filled by index in the same way as the bio and link slots. A three-game list
        // shows rows 1 to 3 and hides rows 4 and 5; entries past the fifth are never shown.
        if (gamesAndArtists.size() > 0) {
            game1.setVisibility(View.VISIBLE);
            game1label.setText(gamesAndArtists.get(0).getFirst());
            // Several artists for one game are joined with ", ", so a two-name list appears as
            // "first, second" on a single line.
            game1artists.setText(TextUtils.join(", ", gamesAndArtists.get(0).getSecond()));
        } else {
            game1.setVisibility(View.GONE);
        }
        if (gamesAndArtists.size() > 1) {
            game2.setVisibility(View.VISIBLE);
            game2label.setText(gamesAndArtists.get(1).getFirst());
            game2artists.setText(TextUtils.join(", ", gamesAndArtists.get(1).getSecond()));
        } else {
            game2.setVisibility(View.GONE);
        }
        if (gamesAndArtists.size() > 2) {
            game3.setVisibility(View.VISIBLE);
            game3label.setText(gamesAndArtists.get(2).getFirst());
            game3artists.setText(TextUtils.join(", ", gamesAndArtists.get(2).getSecond()));
        } else {
            game3.setVisibility(View.GONE);
        }
        if (gamesAndArtists.size() > 3) {
            game4.setVisibility(View.VISIBLE);
            game4label.setText(gamesAndArtists.get(3).getFirst());
            game4artists.setText(TextUtils.join(", ", gamesAndArtists.get(3).getSecond()));
        } else {
            game4.setVisibility(View.GONE);
        }
        // Fifth and last row; a list with exactly five entries fills every row.
        if (gamesAndArtists.size() > 4) {
            game5.setVisibility(View.VISIBLE);
            game5label.setText(gamesAndArtists.get(4).getFirst());
            game5artists.setText(TextUtils.join(", ", gamesAndArtists.get(4).getSecond()));
        } else {
            game5.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null, rather than an empty list, for names that are not in this table; displayBio
     * uses that null to hide the games section. Each Pair is a game title and that game's artist
     * names.
     */
    @Nullable
    private List<Pair<String, List<String>>> gamesAndArtistsForPublisher(@NonNull String illistratorName) {
        switch (illistratorName) {
            case "Czech Games Edition":
                return Arrays.asList(
                        new Pair<>("Lost Ruins of Arnak", Collections.singletonList(("Ondřej Hrdina"))),
                        new Pair<>("SETI: Search for Extraterrestrial Intelligence", Collections.singletonList(("Jakub Politzer"))),
                        new Pair<>("Codenames", Arrays.asList("František Sedláček", "Tomáš Kučerovský")),
                        new Pair<>("Galaxy Trucker", Collections.singletonList(("Tomáš Kučerovský"))),
                        new Pair<>("Wispwood", Collections.singletonList(("Štěpán Drašťák")))
                );
            case "Postmark Games":
                return Arrays.asList(
                        new Pair<>("Aquamarine", Collections.singletonList(("Rory Muldoon"))),
                        new Pair<>("Waypoints", Collections.singletonList(("Rory Muldoon"))),
                        new Pair<>("52 Realms / 52 Duels", Collections.singletonList(("Rory Muldoon")))
                );
            case "Feuerland Spiele":
                return Arrays.asList(
                        new Pair<>("New York Zoo", Collections.singletonList(("Felix Wermke"))),
                        new Pair<>("Ark Nova / Sanctuary", Collections.singletonList(("Christof Tisch"))),
                        new Pair<>("Age of Innovation", Collections.singletonList(("Álvaro Calvo Escudero")))
                );
            case "Deep Print Games":
                return Arrays.asList(
                        new Pair<>("Deckers", Collections.singletonList(("Lukas Siegmon"))),
                        new Pair<>("Ghostbumpers, Juicy Fruits, Moorland", Collections.singletonList(("Annika Heller"))),
                        new Pair<>("Witness", Collections.singletonList(("Jochen Ewert"))),
                        new Pair<>("Beer & Bread", Collections.singletonList(("Michael Menzel")))
                );
            case "The Game Builders":
                return Arrays.asList(
                        new Pair<>("Planta Nubo / Suna Valo", Collections.singletonList(("Lukas Siegmon"))),
                        new Pair<>("Applejack", Collections.singletonList(("Lukas Siegmon")))
                );
            case "Minerva Tabletop Games":
                return Arrays.asList(
                        new Pair<>("Crumbs! The Sandwich Filler Game", Collections.singletonList(("Rory Muldoon")))
                );
            case "Steinbock Brettspiele":
                return Arrays.asList(
                        new Pair<>("Der König des Waldes (King of the Woods)", Collections.singletonList(("Roland Deaconu"))),
                        new Pair<>("Bobbidi Boom", Collections.singletonList(("Lorenzo Fornaciari")))
                );
            // Any name without a case here, including every individual artist, gets null and
            // therefore no games section.
            default:
                return null;
        }
    }

    /**
     * Maps a name to an image file name handed to AvatarHelper.getAvatarImage; it returns null
     * when there is no image, and displayBio then clears the image view.
     */
    @Nullable
    private String imageForIllustrator(@NonNull String illistratorName) {
        switch (illistratorName) {
            case "Lukas Siegmon":
                return "LukasSiegmon_bio.webp";
            case "Rory Muldoon":
                return "RoryMuldoon_bio.webp";
            case "Rachel Kremer":
                return "RachelKremer_bio.webp";
            case "Lili Chin":
                return "LiliChin_bio.webp";
            case "Czech Games Edition":
                return "CzechGamesEdition_bio.webp";
            case "Postmark Games":
                return "PostmarkGames_bio.webp";
            case "Feuerland Spiele":
                return "Feuerland_bio.webp";
            case "Deep Print Games":
                return "DeepPrintGames_bio.webp";
            case "The Game Builders":
                return "TheGameBuilders_bio.webp";
            case "Minerva Tabletop Games":
                return "MinervaTabletopGames_bio.webp";
            case "Steinbock Brettspiele":
                return "SteinbockBrettspiele_bio.webp";
            case "Annika Heller":
                return "AnnikaHeller_bio.webp";
            // Unknown names, including the "-" default, get no image.
            default:
                return null;
        }
    }

    /**
     * Never returns null; unknown names get an empty list, so displayBio hides all three link rows
     * without needing a null check.
     */
    @NonNull
    private List<Triple<String, String, String>> linksForIllustrator(@NonNull String illistratorName) {
        // The address text shown (second value) and the URI opened (third value) are separate, so
        // the shown text can drop the scheme or a path while the tap still opens the full address.
        switch (illistratorName) {
            case "Lukas Siegmon":
                return Collections.singletonList(
                        new Triple<>("Lukas Art Portfolio", "lukas.siegmon.net", "https://lukas.siegmon.net/")
                );
            case "Rory Muldoon":
                return Arrays.asList(
                        new Triple<>("Website", "rorymuldoon.com", "https://rorymuldoon.com"),
                        new Triple<>("Postmark Games", "postmarkgames.com", "https://postmarkgames.com")
                );
            case "Rachel Kremer":
                return Arrays.asList(
                        new Triple<>("Website", "RachelKremer.nl", "https://rachelkremer.nl/"),
                        new Triple<>("Semi Co-op", "www.semicoop.com", "https://www.semicoop.com")
                );
            case "Lili Chin":
                return Collections.singletonList(
                        new Triple<>("Website & Shop", "doggiedrawings.net", "https://doggiedrawings.net")
                );
            case "Czech Games Edition":
                return Collections.singletonList(
                        new Triple<>("Website", "www.czechgames.com", "https://www.czechgames.com")
                );
            case "Postmark Games":
                return Collections.singletonList(
                        new Triple<>("Website", "postmarkgames.com", "https://postmarkgames.com/")
                );
            case "Feuerland Spiele":
                return Collections.singletonList(
                        new Triple<>("Website", "feuerland-spiele.de", "https://feuerland-spiele.de/en/")
                );
            case "Deep Print Games":
                return Collections.singletonList(
                        new Triple<>("Website", "www.deep-print-games.com", "https://www.deep-print-games.com/en/")
                );
            case "The Game Builders":
                return Collections.singletonList(
                        new Triple<>("Website", "gamebuilders.de", "https://gamebuilders.de/")
                );
            case "Minerva Tabletop Games":
                return Collections.singletonList(
                        new Triple<>("Website", "www.minervatabletop.co.uk", "https://www.minervatabletop.co.uk")
                );
            case "Steinbock Brettspiele":
                return Collections.singletonList(
                        new Triple<>("Website", "www.steinbock-brettspiele.de", "https://www.steinbock-brettspiele.de")
                );
            case "Annika Heller":
                return Arrays.asList(
                        new Triple<>("Instagram", "@annikaheller_illustration", "https://www.instagram.com/annikaheller_illustration/"),
                        new Triple<>("Deep Print Games", "www.deep-print-games.com", "https://www.deep-print-games.com")
                );
            // This list is immutable, which is fine here because displayBio only reads its size
            // and entries.
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Factory that puts the name into the fragment's argument bundle. Android keeps the arguments
     * when it recreates the fragment, so onCreate can recover the name after a configuration
     * change.
     */
    public static AvatarArtistAboutFragment newInstance(String artistName) {
        AvatarArtistAboutFragment fragment = new AvatarArtistAboutFragment();
        Bundle args = new Bundle();
        // A null name is stored as null; onCreate's getString default then turns it back into "-".
        args.putString(ARG_ARTIST_NAME, artistName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the address in whichever app handles a view intent for that URI, usually a browser.
     */
    private void openLink(@NonNull View view, @NonNull String link) {
        try {
            // startActivity throws ActivityNotFoundException when no installed app can handle the
            // intent. Catching it here keeps a tap from crashing the fragment.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            // Reports the failure in a long snackbar anchored to the tapped row instead of failing
            // silently.
            Snackbar.make(view, "No application can handle this request.\nPlease install a web browser.",  Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Runs before onCreateView in the fragment lifecycle, so artistName is set by the time
     * displayBio uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, artistName keeps its "-" initial value.
        if (getArguments() != null) {
            // getString with a default returns "-" both when the key is missing and when it maps
            // to null, so artistName is never null after this line.
            artistName = getArguments().getString(ARG_ARTIST_NAME, "-");
        }
    }

    /**
     * Builds the page each time the view is created; all content comes from the switch tables, so
     * no saved view state is needed to rebuild it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false because the fragment framework attaches the returned
        // view to the container itself.
        View view = inflater.inflate(R.layout.fragment_avatar_artist_about, container, false);
        // The floating action button belongs to the host activity, not to this layout. It may be
        // missing, so it is only hidden when found.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) fab.hide();
        // Fills the page before returning the view, so it is complete when shown, apart from the
        // avatar image, which arrives through its callback.
        displayBio(view, artistName);

        return view;
    }
}
