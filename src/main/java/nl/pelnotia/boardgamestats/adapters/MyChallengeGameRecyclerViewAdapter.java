/*
 * Shows a list of Game objects in a RecyclerView, one row per game with its name and an image.
 * onCreateViewHolder inflates the single row layout, and onBindViewHolder looks up the game at the
 * position and fills that row. The list is kept by reference and replaced wholesale through
 * setGames, which rebinds every row. Only one view type exists, so any other type code makes
 * onCreateViewHolder throw.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;

public class MyChallengeGameRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_GAME_ITEM = 0;

    private final Context context;
    /**
     * Held by reference, not copied. getItemCount dereferences it without a null check, so a null
     * list passed to the constructor or setGames throws as soon as the list is measured.
     */
    private ArrayList<Game> mGames;

    public MyChallengeGameRecyclerViewAdapter(Context context, ArrayList<Game> games) {
        this.context = context;
        mGames = games;
    }

    @Override
    public int getItemCount() {
        return mGames.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the one row type, which is the only case onCreateViewHolder accepts.
        return TYPE_GAME_ITEM;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GameItemViewHolder) {
            GameItemViewHolder gameItemViewHolder = (GameItemViewHolder) holder;

            Game data = getGame(position);
            gameItemViewHolder.mGameName.setText(data.getName());
            data.displayImage(this.context, gameItemViewHolder.mGameImage, 40);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GAME_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_challenge_edit_game, parent, false);
            return new GameItemViewHolder(view);
        }

        // Reached only for a type code other than TYPE_GAME_ITEM, which getItemViewType never
        // returns.
        throw new RuntimeException("there is not type that matches the type " + viewType);
    }

    public void setGames(ArrayList<Game> games) {
        mGames = games;
        // No per-item differences are computed, so every visible row is rebound against the new
        // list.
        notifyDataSetChanged();
    }

    private Game getGame(int position) {
        // Throws IndexOutOfBoundsException when position lies outside the list currently held.
        return mGames.get(position);
    }

    public class GameItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mGameName;
        public final ImageView mGameImage;

        public GameItemViewHolder(View view) {
            super(view);
            mView = view;
            mGameName = view.findViewById(R.id.gameName);
            mGameImage = view.findViewById(R.id.gameImage);
        }

        @Override
        public String toString() {
            return super.toString() + " 'GameItemViewHolder'";
        }
    }
}
