/*
 * Shows a ranking of the games played most in one year, by play count or by estimated play time,
 * and lets the user share it as an image or copy it as text. onCreateView works out the date
 * ranges for the chosen year and the year before. It asks DataLoader for play counts per game in
 * both ranges and queues the game ids. onViewCreated then starts handleQueue, which loads one
 * BGSGameStats per id into two lists. When the queue is empty, updateStatsDisplays sorts both
 * lists by the chosen measure, and processYearStats builds the rows, using the previous year's
 * list to show each game's change in rank. Removing a game, switching the measure, asking for more
 * rows or a configuration change all run updateStatsDisplays again.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;

public class YearStatsOverviewFragment extends NavFragment {
	/**
	 * Bundle key read in onCreate; newInstance is the way to set it.
	 */
	public final static String ARG_YEAR_STATS_YEAR = "yearStatsYear";
	private BGSImagesHandler imagesHandler;
	/**
	 * Ids still waiting to be loaded. A positive id is a game from the shown year and a negated id
	 * is a game from the year before, so one queue serves both lists.
	 */
	private ArrayList<Long> gameLoadQueue = new ArrayList<>();
	/**
	 * Stats for the shown year. After updateStatsDisplays has run, the list index is the rank:
	 * index 0 fills the large main row, and the rows and the clipboard text follow this order.
	 */
	private ArrayList<BGSGameStats> allGameStats = new ArrayList<>();
	/**
	 * Stats for the year before, sorted by the same measure as allGameStats, so that an index here
	 * is last year's rank under the same measure.
	 */
	private ArrayList<BGSGameStats> oldGameStats = new ArrayList<>();
	/**
	 * fromDate and toDate are passed to BGSGameStats; the inclusive end dates are passed to
	 * DataLoader. All are set in onCreateView.
	 */
	private Date fromDate;
	private Date toDate;
	private Date oldFromDate;
	private Date oldToDate;
	private Date oldEndDateInclusive;
	private Date endDateInclusive;

	/**
	 * Chooses the sort order, the value shown in each row and the label of the main row.
	 */
	private int dataChoice = 0; /* 0 = plays, 1 = time */
	/**
	 * True when the previous year has any plays; it decides whether the rank-change arrows are
	 * shown and how the title columns are weighted.
	 */
	private boolean hasPreviousPositions;
	/**
	 * Number of ranked rows shown. It starts at 5, grows by 10 per "show more" click, never goes
	 * past 100 or the number of games, and goes back to 5 when the measure changes.
	 */
	private int listCount = 5; /* show only the top 5, more on request */
	/**
	 * Also selects the colour scheme and the two halves of the year label in processYearStats.
	 */
	private int yearStatsYear = 2022;
	private ActivityResultLauncher<String> permissionRequester;

	/**
	 * Second step of sharing, run after doShareImage has hidden the extra rows. It draws the stats
	 * view into an ARGB bitmap the size of the view, stores it as a PNG through MediaStore and
	 * opens a share chooser for the new content URI.
	 */
	private void continueShareImage() {
		View yearStatsView = getView().findViewById(R.id.portraitYearStats);
		Bitmap bitmap = Bitmap.createBitmap(yearStatsView.getWidth(), yearStatsView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		yearStatsView.draw(canvas);

		// The bitmap is drawn before this check, so leaving here skips only the storing and
		// sharing.
		if (getActivity() == null) {
			return;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        ContentValues contentValues = new android.content.ContentValues();
        contentValues.put(android.provider.MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        // Inserting a row with only a MIME type gives a content URI to write into; it is null when
        // the insert fails, and then nothing is shared.
        Uri imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (imageUri != null) {
            try {
                OutputStream outStream = getActivity().getContentResolver().openOutputStream(imageUri);
                // PNG is lossless, so the quality value 90 is ignored by compress.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                if (outStream != null) {
					outStream.close();
				}
				bitmap.recycle();
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                startActivity(Intent.createChooser(shareIntent, ""));
            } catch (Exception e) {
                System.err.println(e.toString());
                // Removes the MediaStore row made above, so that a failed write does not leave an
                // empty image behind.
                getActivity().getContentResolver().delete(imageUri, null, null);
            }

			/* reset to initial state */
			View listView = getView().findViewById(R.id.statRowsExtraList);
			View moreButton = getView().findViewById(R.id.showMoreButton);

			listView.setVisibility(allGameStats.size() > 5 && listCount > 5 ? View.VISIBLE : View.GONE);
			moreButton.setVisibility(listCount < allGameStats.size() && listCount < 100 ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * First step of sharing: it hides the extra rows and the "show more" button so the captured
	 * image holds only the main row and the top list.
	 */
	private void doShareImage() {
		View listView = getView().findViewById(R.id.statRowsExtraList);
		View moreButton = getView().findViewById(R.id.showMoreButton);

		/* hide the extra rows and the "show more" button for the shared image */
		listView.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);

		// The 100 ms delay lets the layout pass apply the hidden views before continueShareImage
		// reads the view's size and draws it. The Handler posts to the looper of the calling
		// thread.
		new Handler().postDelayed(new Runnable () {
			public void run () {
				continueShareImage();
			}
		}, 100);
	}

	/**
	 * Takes one id off the front of the queue, loads its stats and calls itself again from the
	 * stats callback, so games load one after another. When the queue is empty, it shows the
	 * result and the controls that were hidden while loading.
	 */
	private void handleQueue() {
		if (gameLoadQueue.size() == 0) {
			/* end of queue, display stats result */
			View mainView = getView();
			// The view can be gone if the fragment was left while loading; then there is nothing
			// to draw into.
			if (mainView == null) {
				return;
			}

			View progressBar = mainView.findViewById(R.id.progressBar);
			View dataChoiceGroup = mainView.findViewById(R.id.dataChoiceGroup);
			View shareButton = mainView.findViewById(R.id.shareButton);
			View copyLayout = mainView.findViewById(R.id.copyTextLayout);

			// Sorts and renders before the progress bar is hidden, so the controls appear together
			// with filled rows.
			updateStatsDisplays();

			progressBar.setVisibility(View.GONE);
			dataChoiceGroup.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);
			copyLayout.setVisibility(View.VISIBLE);

			return;
		}

		/* negative ids mark games of the previous year */
		long gameId = gameLoadQueue.remove(0);
		boolean isOldStats = false;
		// Undoes the sign mark from onCreateView. For example, -42 becomes game 42, counted
		// against the previous year's dates.
		if (gameId < 0) {
			isOldStats = true;
			gameId = -1 * gameId;
		}

		Game game = Game.getInstance(getActivity(), gameId);
		// A game that cannot be loaded is skipped by going straight to the next id, so one missing
		// game does not stop the queue.
		if (game == null) {
			/* not found */
			handleQueue();
			return;
		}

		Date fromDate = isOldStats ? this.oldFromDate : this.fromDate;
		Date toDate = isOldStats ? this.oldToDate : this.toDate;
		// The callback below needs a final copy of the flag.
		final boolean finalIsOldStats = isOldStats;
		new BGSGameStats(game, fromDate, toDate, null, null, null, null, new BGSGameStats.GameStatsCallback() {
			@Override
			public void gameStatsLoaded(BGSGameStats stats) {
				if (finalIsOldStats) {
					oldGameStats.add(stats);
				} else {
					allGameStats.add(stats);
				}
				// Keeps the chain going: each finished load starts the next one.
				handleQueue();
			}
		});
	}

	public static YearStatsOverviewFragment newInstance(int year) {
		YearStatsOverviewFragment fragment = new YearStatsOverviewFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_YEAR_STATS_YEAR, year);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fills the shareable stats view. Index 0 of allGameStats goes into the large main row,
	 * indexes 1 to 4 go into the fixed list, and indexes 5 to listCount-1 go into the extra list.
	 * Text sizes and margins scale with the width of the main row.
	 */
	private void processYearStats(View yearStatsView) {
		View mainRow = yearStatsView.findViewById(R.id.mainRow);
		int yearStatsWidth = yearStatsView.getWidth();
		int mainRowWidth = mainRow.getWidth();
		// Text sizes are multiplied by this factor, which is the main row width divided by 254 dp
		// in pixels. For example, a 508 px row at density 2 gives 508 / 508 = 1.0, so the title is
		// 13 units; a 762 px row gives 1.5 and a title of 19.5.
		float scaleFactor = (float)mainRowWidth / (254 * getContext().getResources().getDisplayMetrics().density);
		// With no games at all, mainStats is null and the main row shows the placeholder "Game",
		// empty text and no image for a game.
		BGSGameStats mainStats = allGameStats.size() > 0 ? allGameStats.get(0) : null;

		/* load the image */
		ImageView mainImageView = yearStatsView.findViewById(R.id.mainImageView);
		View layoutGradientLeft = yearStatsView.findViewById(R.id.gradientLeft);
		View layoutGradientRight = yearStatsView.findViewById(R.id.gradientRight);

		imagesHandler.displayImageForGame(mainStats == null ? null : mainStats.getGame(getActivity()), mainImageView, null, yearStatsWidth, new BGSImagesHandler.ImagesHandlerCallbackHandler() {
			@Override
			public void callback(boolean success, boolean isCached) {
				if (success) {
					// On success the image view holds the loaded bitmap, and its average colours
					// tint the areas around the image.
					Bitmap mBitmap = ((BitmapDrawable)mainImageView.getDrawable()).getBitmap();
					int defaultColor;
					// The callback can run after the fragment has been detached, so Gray stands in
					// for the themed colour.
					if (getActivity() == null) {
						defaultColor = Color.GRAY;
					} else {
						defaultColor = ContextCompat.getColor(getActivity(), R.color.gameGroupBackgroundColor);
					}

					// Layouts that have gradient side views get a vertical gradient from the
					// average colour of the top-left part of the image to that of the bottom-left
					// part. Layouts without them get one average colour of the whole image behind
					// it.
					if (layoutGradientLeft != null) {
						int avgColorTopLeft = AppUtils.getAverageColor(mBitmap, defaultColor, AppUtils.AverageColorPart.topLeft, 255);
						AppUtils.getAverageColor(mBitmap, defaultColor, AppUtils.AverageColorPart.topRight, 255);
						int avgColorBottomLeft = AppUtils.getAverageColor(mBitmap, defaultColor, AppUtils.AverageColorPart.bottomLeft, 255);
						AppUtils.getAverageColor(mBitmap, defaultColor, AppUtils.AverageColorPart.bottomRight, 255);

						mainImageView.setBackground(null);
						GradientDrawable gradientLeft = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{avgColorTopLeft, avgColorBottomLeft});
						GradientDrawable gradientRight = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{avgColorTopLeft, avgColorBottomLeft});

						layoutGradientLeft.setBackground(gradientLeft);
						layoutGradientRight.setBackground(gradientRight);
					} else {
						mainImageView.setBackgroundColor(AppUtils.getAverageColor(mBitmap, defaultColor, AppUtils.AverageColorPart.all, 255));
					}
				}
			}
		}, true, R.drawable.gamebox_loading);

		TextView titleView = mainRow.findViewById(R.id.titleView);
		TextView subTitleView = mainRow.findViewById(R.id.subTitleView);
		TextView playCountView = mainRow.findViewById(R.id.playCountView);
		TextView playCountViewDescription = mainRow.findViewById(R.id.playCountLabel);
		TextView yearViewTopLeft = mainRow.findViewById(R.id.yearViewTopLeft);
		TextView yearViewBottomRight = mainRow.findViewById(R.id.yearViewBottomRight);
		View positionChangeView = mainRow.findViewById(R.id.positionChangeView);
		ImageView positionChangeUpImage = positionChangeView.findViewById(R.id.positionChangeUpImage);
		ImageView positionChangeDownImage = positionChangeView.findViewById(R.id.positionChangeDownImage);
		TextView positionChangeTextView = positionChangeView.findViewById(R.id.positionChangeText);
		View titlesView = mainRow.findViewById(R.id.titlesView);
		View spacerView = mainRow.findViewById(R.id.spacerView);
		View listItem = mainRow.findViewById(R.id.listItem);

		// The main row offers removal only while more than one game is listed, so the ranking can
		// never be emptied from here.
		listItem.setOnClickListener(v -> {
			if (allGameStats.size() > 1) {
				showRemovePopup(v, 0);
			}
		});

		titleView.setText(mainStats == null ? "Game" : mainStats.getGame(getActivity()).getName());
		subTitleView.setText(mainStats == null ? "" : mainStats.getGame(getActivity()).getDesigners());
		playCountView.setText(yearStatFor(mainStats));
		playCountViewDescription.setText(getString(dataChoice == 0 ? R.string.year_stats_plays_short : R.string.year_stats_played_short));

		titleView.setTextSize(13 * scaleFactor);
		subTitleView.setTextSize(7 * scaleFactor);
		playCountView.setTextSize(14 * scaleFactor);
		playCountViewDescription.setTextSize(8 * scaleFactor);
		yearViewTopLeft.setTextSize(16 * scaleFactor);
		yearViewBottomRight.setTextSize(16 * scaleFactor);

		// Splits the year over two labels. For example, 2023 shows "20" top left and "23" bottom
		// right.
		yearViewTopLeft.setText("" + (yearStatsYear / 100));
		yearViewBottomRight.setText("" + (yearStatsYear - 2000));

		mainRow.setBackgroundColor(ContextCompat.getColor(getActivity(), yearStatsYear == 2022 ? R.color.yearStatsDarkestGreen : R.color.yearStatsDarkestPurple));

		yearViewTopLeft.setTextColor(ContextCompat.getColor(getActivity(), yearStatsYear == 2022 ? R.color.yearStatsDarkGreen : R.color.yearStatsDarkPurple));
		yearViewBottomRight.setTextColor(ContextCompat.getColor(getActivity(), yearStatsYear == 2022 ? R.color.yearStatsLightGreen : R.color.yearStatsLightPurple));

		// With last-year data, a narrower spacer and title column (weights 0.1 and 7.1, against
		// 0.3 and 8 otherwise) leave room for the rank-change view.
		if (hasPreviousPositions) {
			positionChangeView.setVisibility(View.VISIBLE);
			spacerView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.1));

			LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float)7.1);
			titleViewParams.gravity = Gravity.CENTER_VERTICAL;
			titlesView.setLayoutParams(titleViewParams);

			// Finds the main game's rank last year by matching game ids. It stays null when the
			// game was not played last year.
			Integer oldGamePosition = null;
			if (mainStats != null) {
				for (int i = 0; i < oldGameStats.size(); i++) {
					if (oldGameStats.get(i).getGame(getActivity()).getId().equals(mainStats.getGame(getActivity()).getId())) {
						oldGamePosition = i;
						break;
					}
				}
			}

			positionChangeTextView.setTextSize(7 * scaleFactor);
			positionChangeTextView.setVisibility(View.VISIBLE);

			// The main row is rank 0, so any earlier rank above 0 means the game moved up by that
			// many places. For example, a game that was 3rd last year (index 2) shows an up arrow
			// and "+2". A game that is new this year shows "--".
			if (oldGamePosition == null || oldGamePosition > 0) {
				positionChangeUpImage.setVisibility(View.VISIBLE);
				positionChangeDownImage.setVisibility(View.GONE);

				if (oldGamePosition == null) {
					positionChangeTextView.setText("--");
				} else {
					positionChangeTextView.setText("+" + oldGamePosition);
				}
			} else if (oldGamePosition < 0) {
				positionChangeUpImage.setVisibility(View.GONE);
				positionChangeDownImage.setVisibility(View.VISIBLE);

				positionChangeTextView.setText("-" + (0 - oldGamePosition));
			} else {
				/* it didn't change */
				positionChangeUpImage.setVisibility(View.VISIBLE);
				positionChangeDownImage.setVisibility(View.VISIBLE);
				positionChangeTextView.setVisibility(View.GONE);
				positionChangeUpImage.setColorFilter(Color.argb(255, 0, 183, 255));
				positionChangeDownImage.setColorFilter(Color.argb(255, 0, 183, 255));
			}
		} else {
			positionChangeView.setVisibility(View.GONE);
			spacerView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.3));

			LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float)8);
			titleViewParams.gravity = Gravity.CENTER_VERTICAL;
			titlesView.setLayoutParams(titleViewParams);
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout listLayout = (LinearLayout)yearStatsView.findViewById(R.id.statRowsList);
		View listView = null;
		// Rows are inflated again on each call, so the old ones are cleared first.
		listLayout.removeAllViews();

		// Starts at 1 because index 0 is the main row. This list holds at most 4 rows (indexes 1
		// to 4).
		for (int i = 1; i < Math.min(allGameStats.size(), 5); i++) {
			inflater.inflate(R.layout.fragment_year_stats_portrait_row, listLayout);
			listView = listLayout.getChildAt(listLayout.getChildCount() - 1);

			processYearStatsRow(listView, allGameStats.get(i), scaleFactor, i, yearStatsWidth);
		}

		// Hides the shadow under the last row of the fixed list.
		if (listView != null) {
			listView.findViewById(R.id.shadowView).setVisibility(View.GONE);
		}

		/* "powered by" label always hidden by default */
		View poweredByView = yearStatsView.findViewById(R.id.poweredByLabel);
		poweredByView.setVisibility(View.GONE);

		/* show some more rows maybe */
		LinearLayout listExtraLayout = (LinearLayout)yearStatsView.findViewById(R.id.statRowsExtraList);
		// Extra rows show only after "show more" has been clicked and there are more than 5 games.
		// The "powered by" label shows with them.
		if (allGameStats.size() > 5 && listCount > 5) {
			poweredByView.setVisibility(View.VISIBLE);

			int gameItemBackgroundColor = ContextCompat.getColor(getActivity(), R.color.yearStatsLightGray);
			listExtraLayout.setVisibility(View.VISIBLE);
			listExtraLayout.removeAllViews();

			// For example, with listCount 15 and 23 games, indexes 5 to 14 are added here.
			for (int i = 5; i < Math.min(allGameStats.size(), listCount); i++) {
				inflater.inflate(R.layout.fragment_year_stats_portrait_row, listExtraLayout);
				listView = listExtraLayout.getChildAt(listExtraLayout.getChildCount() - 1);

				View itemContent = listView.findViewById(R.id.rowContent);
				itemContent.setBackgroundColor(gameItemBackgroundColor);

				processYearStatsRow(listView, allGameStats.get(i), scaleFactor, i, yearStatsWidth);
			}
		} else {
			listExtraLayout.setVisibility(View.GONE);
		}

		// When extra rows were added, listView now points at the last extra row, whose shadow is
		// hidden. Otherwise this repeats the step above on the same row.
		if (listView != null) {
			listView.findViewById(R.id.shadowView).setVisibility(View.GONE);
		}

		/* show more button */
		View showMoreButton = yearStatsView.findViewById(R.id.showMoreButton);
		if (listCount < allGameStats.size() && listCount < 100) {
			showMoreButton.setVisibility(View.VISIBLE);
			// Each click adds 10 rows, capped at 100 and at the number of games. For example, with
			// 23 games: 5 becomes 15, then 25 is cut to 23, and the button then hides because 23
			// is not below 23.
			showMoreButton.setOnClickListener(v -> {
				listCount += 10;
				if (listCount > 100) {
					listCount = 100;
				}

				if (listCount > allGameStats.size()) {
					listCount = allGameStats.size();
				}

				updateStatsDisplays();
			});
		} else {
			showMoreButton.setVisibility(View.GONE);
		}

		/* size the background and the shadows relative to the main row */
		ImageView backgroundView = yearStatsView.findViewById(R.id.yearStatsBackground);
		if (backgroundView != null) {
			RelativeLayout.LayoutParams backgroundViewParams = (RelativeLayout.LayoutParams)backgroundView.getLayoutParams();
			backgroundViewParams.topMargin = mainRowWidth / -20;
			backgroundViewParams.bottomMargin = mainRowWidth / -20;
			backgroundViewParams.leftMargin = mainRowWidth / -20;
			backgroundViewParams.rightMargin = mainRowWidth / -20;

			View videoContentView = yearStatsView.findViewById(R.id.innerView);

			RelativeLayout.LayoutParams videoContentParams = (RelativeLayout.LayoutParams)videoContentView.getLayoutParams();
			videoContentParams.topMargin = mainRowWidth / 20;
			videoContentParams.bottomMargin = mainRowWidth / 20;
			videoContentParams.leftMargin = mainRowWidth / 20;
			videoContentParams.rightMargin = mainRowWidth / 20;

			int totalMargin = mainRowWidth / 20;

			View topShadow = yearStatsView.findViewById(R.id.topShadow);
			topShadow.getLayoutParams().height = totalMargin;

			View bottomShadow = yearStatsView.findViewById(R.id.bottomShadow);
			bottomShadow.getLayoutParams().height = totalMargin;

			View leftShadow = yearStatsView.findViewById(R.id.leftShadow);
			leftShadow.getLayoutParams().width = totalMargin;

			View rightShadow = yearStatsView.findViewById(R.id.rightShadow);
			rightShadow.getLayoutParams().width = totalMargin;

			View topLeftShadow = yearStatsView.findViewById(R.id.topLeftShadow);
			topLeftShadow.getLayoutParams().width = totalMargin;
			topLeftShadow.getLayoutParams().height = totalMargin;

			View bottomRightShadow = yearStatsView.findViewById(R.id.bottomRightShadow);
			bottomRightShadow.getLayoutParams().width = totalMargin;
			bottomRightShadow.getLayoutParams().height = totalMargin;

			View bottomLeftShadow = yearStatsView.findViewById(R.id.bottomLeftShadow);
			bottomLeftShadow.getLayoutParams().width = totalMargin;
			bottomLeftShadow.getLayoutParams().height = totalMargin;

			View topRightShadow = yearStatsView.findViewById(R.id.topRightShadow);
			topRightShadow.getLayoutParams().width = totalMargin;
			topRightShadow.getLayoutParams().height = totalMargin;
		}
	}

	/**
	 * Fills one ranked row at index position in allGameStats. Even indexes get the light grey
	 * background and odd ones the lightest grey, so the list alternates. The row's image is
	 * requested at one eighth of the parent width.
	 */
	private void processYearStatsRow(View mainRow, BGSGameStats stats, float scaleFactor, int position, int parentWidth) {
		boolean isEvenRow = position % 2 == 0;

		// A null entry hides the row instead of filling it.
		if (stats == null) {
			mainRow.setVisibility(View.GONE);
			return;
		}

		/* load the image */
		ImageView imageView = mainRow.findViewById(R.id.imageView);

		imagesHandler.displayImageForGame(stats.getGame(getActivity()), imageView, null, parentWidth / 8, new BGSImagesHandler.ImagesHandlerCallbackHandler() {
			@Override
			public void callback(boolean success, boolean isCached) {

			}
		}, true, R.drawable.gamebox_loading);

		mainRow.setBackgroundColor(ContextCompat.getColor(getActivity(), isEvenRow ? R.color.yearStatsLightGray : R.color.yearStatsLightestGray));

		TextView titleView = mainRow.findViewById(R.id.titleView);
		TextView subTitleView = mainRow.findViewById(R.id.subTitleView);
		TextView playCountView = mainRow.findViewById(R.id.playCountView);
		View positionChangeView = mainRow.findViewById(R.id.positionChangeView);
		ImageView positionChangeUpImage = positionChangeView.findViewById(R.id.positionChangeUpImage);
		ImageView positionChangeDownImage = positionChangeView.findViewById(R.id.positionChangeDownImage);
		TextView positionChangeTextView = positionChangeView.findViewById(R.id.positionChangeText);
		View titlesView = mainRow.findViewById(R.id.titlesView);
		View spacerView = mainRow.findViewById(R.id.spacerView);

		View listItem = mainRow.findViewById(R.id.listItem);
		// position is captured when the row is built. It stays valid because removing a game calls
		// updateStatsDisplays, which builds all rows again.
		listItem.setOnClickListener(v -> {
			if (allGameStats.size() > 1) {
				showRemovePopup(v, position);
			}
		});

		titleView.setText(stats.getGame(getActivity()).getName());
		subTitleView.setText(stats.getGame(getActivity()).getDesigners());
		playCountView.setText(yearStatFor(stats));

		titleView.setTextSize(12 * scaleFactor);
		subTitleView.setTextSize(7 * scaleFactor);
		playCountView.setTextSize(14 * scaleFactor);

		if (hasPreviousPositions) {
			positionChangeView.setVisibility(View.VISIBLE);
			spacerView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.1));

			LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float)7.1);
			titleViewParams.gravity = Gravity.CENTER_VERTICAL;
			titlesView.setLayoutParams(titleViewParams);

			Integer oldGamePosition = null;

			for (int i = 0; i < oldGameStats.size(); i++) {
	            if (oldGameStats.get(i).getGame(getActivity()).getId().equals(stats.getGame(getActivity()).getId())) {
	                oldGamePosition = i;
	                break;
	            }
	        }

	        positionChangeTextView.setVisibility(View.VISIBLE);
	        positionChangeTextView.setTextSize(7 * scaleFactor);

	        // The change is the old index minus the current one. For example, a game last year at
	        // index 7 and now at index 3 shows an up arrow and "+4"; at index 2 now after index 0
	        // last year, it shows a down arrow and "-2". A game that is new, or whose old index is
	        // above 100, shows "- -".
	        if (oldGamePosition == null || oldGamePosition > position) {
	            positionChangeUpImage.setVisibility(View.VISIBLE);
	            positionChangeDownImage.setVisibility(View.GONE);

	            if (oldGamePosition != null && oldGamePosition <= 100) {
	            	positionChangeTextView.setText("+" + (oldGamePosition - position));
				} else {
					positionChangeTextView.setText("- -");
				}
	        } else if (oldGamePosition < position) {
	            positionChangeUpImage.setVisibility(View.GONE);
	            positionChangeDownImage.setVisibility(View.VISIBLE);

	            positionChangeTextView.setText("-" + (position - oldGamePosition));
	        } else {
	            /* it didn't change */
	            positionChangeUpImage.setVisibility(View.VISIBLE);
	            positionChangeDownImage.setVisibility(View.VISIBLE);
	            positionChangeTextView.setVisibility(View.GONE);
	            positionChangeUpImage.setColorFilter(Color.argb(255, 0, 183, 255));
	            positionChangeDownImage.setColorFilter(Color.argb(255, 0, 183, 255));
	        }
		} else {
			positionChangeView.setVisibility(View.GONE);
			spacerView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.3));

			LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float)8);
			titleViewParams.gravity = Gravity.CENTER_VERTICAL;
			titlesView.setLayoutParams(titleViewParams);
		}
	}

	/**
	 * Offers one "remove" item for the row at position. Choosing it drops the game from this
	 * year's list and its match from last year's list, then ranks again. The remaining games close
	 * up in both lists, which changes their rank-change numbers.
	 */
	private void showRemovePopup(View view, int position) {
		PopupMenu popup = new PopupMenu(getActivity(), view);

		popup.getMenu().add(0, 0, 0, getString(R.string.alert_remove_button));
		popup.setOnMenuItemClickListener(item -> {
			// The single item was added with id 0. Any other id is also reported as handled.
			if (item.getItemId() == 0) {
				Long gameId = allGameStats.get(position).getGame(getActivity()).getId();

				for (BGSGameStats stat : oldGameStats) {
					if (stat.getGame(getActivity()).getId().equals(gameId)) {
						oldGameStats.remove(stat);
						break;
					}
				}

				allGameStats.remove(position);
				updateStatsDisplays();
				return true;
			}

			return true;
		});

		popup.show();
	}

	/**
	 * Asks for the storage permission only when sharing needs it: media images from API 33 on, and
	 * write access to external storage below that. From API 34 on, access to images the user
	 * selected also counts as enough.
	 */
	private void startShareImage() {
		String ppPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(getActivity(), ppPermission) == PackageManager.PERMISSION_GRANTED) {
			doShareImage();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
			/* limited user selected permission is enough to share */
			doShareImage();
		} else {
			// If the request is granted, onActivityResult calls startShareImage again, and the
			// check above then passes.
			permissionRequester.launch(ppPermission);
		}
	}

	/**
	 * Sorts both lists in place by the current dataChoice, then renders. The measure is the play
	 * count in descending order, with ties broken by estimated total minutes, or only the minutes
	 * in descending order. Last year's list uses the same order, so rank changes compare the same
	 * measure. It assumes the fragment has a view.
	 */
	private void updateStatsDisplays() {
		Collections.sort(allGameStats, new Comparator<BGSGameStats>() {
			@Override
			public int compare(BGSGameStats o1, BGSGameStats o2) {
				if (dataChoice == 0) {
					int comparison = Integer.compare(o2.getPlayCount(), o1.getPlayCount());
					if (comparison == 0) {
						return Integer.compare(o2.getEstimatedTotalDurationMin(), o1.getEstimatedTotalDurationMin());
					}

					return comparison;
				}

				return Integer.compare(o2.getEstimatedTotalDurationMin(), o1.getEstimatedTotalDurationMin());
			}
		});

		Collections.sort(oldGameStats, new Comparator<BGSGameStats>() {
			@Override
			public int compare(BGSGameStats o1, BGSGameStats o2) {
				if (dataChoice == 0) {
					int comparison = Integer.compare(o2.getPlayCount(), o1.getPlayCount());
					if (comparison == 0) {
						return Integer.compare(o2.getEstimatedTotalDurationMin(), o1.getEstimatedTotalDurationMin());
					}

					return comparison;
				}

				return Integer.compare(o2.getEstimatedTotalDurationMin(), o1.getEstimatedTotalDurationMin());
			}
		});

		// The stats view stays INVISIBLE from onCreateView until the first render here.
		View yearStatsView = getView().findViewById(R.id.portraitYearStats);
		processYearStats(yearStatsView);
		yearStatsView.setVisibility(View.VISIBLE);
	}

	/**
	 * Gives the value shown for a game: its play count, or its estimated minutes shown as hours
	 * with one decimal. For example, 150 minutes becomes "2.5" plus the hours character. A null
	 * stats object gives an empty string.
	 */
	private String yearStatFor(BGSGameStats stats) {
		if (stats == null) {
			return "";
		}

		if (dataChoice == 0) {
			return "" + stats.getPlayCount();
		} else {
			float hours = (float)stats.getEstimatedTotalDurationMin();
			// The threshold compares the raw minute count. Because the minimum fraction digits are
			// set to 1 next, one decimal is shown with either pattern.
			DecimalFormat decimalFormat = new DecimalFormat(hours >= 100 ? "#" : "#.#");
			decimalFormat.setMaximumFractionDigits(1);
			decimalFormat.setMinimumFractionDigits(1);

			return decimalFormat.format(hours / 60) + getString(R.string.time_hours_char);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Widths change with the configuration, so rendering waits 100 ms for the new layout
		// before the scale factor and margins are worked out again.
		if (getView() != null) {
			getView().postDelayed(() -> updateStatsDisplays(), 100);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			yearStatsYear = getArguments().getInt(ARG_YEAR_STATS_YEAR);
		}

		// The permission launcher must be registered here, before the fragment is started;
		// startShareImage only launches it.
		permissionRequester = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			new ActivityResultCallback<Boolean>() {
				@Override
				public void onActivityResult(Boolean result) {
					if (result) {
						startShareImage();
					} else {
						if (getActivity() != null) {
							new AlertDialog.Builder(getActivity())
							.setTitle(getActivity().getString(R.string.alert_title_not_enough_permissions))
							.setMessage(getActivity().getString(R.string.alert_text_not_enough_permissions_add_image))
							.setPositiveButton(R.string.alert_cancel_button, null)
							.create()
							.show();
						}
					}
				}
			}
		);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_share_nine, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Hides the controls until the queue has loaded, wires the measure, share and copy actions,
	 * then works out the date ranges and fills the load queue. handleQueue is started later, from
	 * onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_year_stats_overview, container, false);
		FloatingActionButton fab = getActivity().findViewById(R.id.fab);
		fab.hide();

		imagesHandler = AppUtils.getBgsImagesHandler(getActivity());

		View progressBar = mainView.findViewById(R.id.progressBar);
		View yearStatsView = mainView.findViewById(R.id.portraitYearStats);
		View dataChoiceGroup = mainView.findViewById(R.id.dataChoiceGroup);
		Button shareButton = mainView.findViewById(R.id.shareButton);
		View copyLayout = mainView.findViewById(R.id.copyTextLayout);
		Button copyButton = mainView.findViewById(R.id.copyDescriptionButton);
		RadioButton pointsView = mainView.findViewById(R.id.dataChoicePlays);
		RadioButton roundsView = mainView.findViewById(R.id.dataChoiceTime);

		progressBar.setVisibility(View.VISIBLE);
		yearStatsView.setVisibility(View.INVISIBLE);
		dataChoiceGroup.setVisibility(View.INVISIBLE);
		shareButton.setVisibility(View.INVISIBLE);
		copyLayout.setVisibility(View.INVISIBLE);

		// Switching the measure goes back to the top 5 before ranking again, so an expanded list
		// does not carry over.
		pointsView.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				dataChoice = 0;
				listCount = 5;
				updateStatsDisplays();
			}
		});

		roundsView.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				dataChoice = 1;
				listCount = 5;
				updateStatsDisplays();
			}
		});

		shareButton.setOnClickListener(v -> {
			if (getView() == null || getActivity() == null) {
				return;
			}

			startShareImage();
		});

		// Copies the title and the top 5 games as one line each, in the form "Name, Designers:
		// value;". Emojis are removed from the name only.
		copyButton.setOnClickListener(v -> {
			ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(getContext().CLIPBOARD_SERVICE);

			if (clipboard != null) {
				StringBuilder sb = new StringBuilder("BG Stats ");
				sb.append(String.format(getString(R.string.title_n_year_stats), yearStatsYear));
				sb.append(".\n");

				for (int i = 0; i < Math.min(allGameStats.size(), 5); i++) {
					BGSGameStats stats = allGameStats.get(i);

					sb.append(AppUtils.removeEmojisFromString(stats.getGame(getActivity()).getName()));
					sb.append(", ");
					sb.append(stats.getGame(getActivity()).getDesigners());
					sb.append(": ");
					sb.append(yearStatFor(stats));
					sb.append(";\n");
				}

				ClipData clip = ClipData.newPlainText(String.format(getString(R.string.title_n_year_stats), yearStatsYear), sb.toString());
				clipboard.setPrimaryClip(clip);

				Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
			}
		});

		DataLoader db = AppUtils.getDataLoader(getActivity());
		int year = yearStatsYear;
		// The time is fixed at 01:00. Every boundary comes from the same calendar, so each is also
		// at 01:00.
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		// For 2023: fromDate and oldToDate are 1 Jan 2023, oldEndDateInclusive is 31 Dec 2022,
		// oldFromDate is 1 Jan 2022, toDate is 1 Jan 2024 and endDateInclusive is 31 Dec 2023.
		this.fromDate = cal.getTime();
		this.oldToDate = cal.getTime();

		cal.add(Calendar.DAY_OF_MONTH, -1);
		this.oldEndDateInclusive = cal.getTime();

		cal.add(Calendar.DAY_OF_MONTH, 1);
		// Goes back to 1 Jan of the year, then one year earlier.
		cal.add(Calendar.YEAR, -1);

		this.oldFromDate = cal.getTime();

		/* one year after fromDate */
		cal.add(Calendar.YEAR, 2);
		this.toDate = cal.getTime();

		cal.add(Calendar.DAY_OF_MONTH, -1);
		this.endDateInclusive = cal.getTime();

		ArrayList<PlayCounts> allPlays = db.getPlayCountsPerGame(fromDate, endDateInclusive, AppUtils.SortOption.MOST_PLAYS, null, null);
		ArrayList<PlayCounts> oldPlays = db.getPlayCountsPerGame(oldFromDate, oldEndDateInclusive, AppUtils.SortOption.MOST_PLAYS, null, null);

		// The rank-change arrows show only when last year has at least one played game.
		hasPreviousPositions = oldPlays.size() > 0;

		/* gather all the game information from database and cache */
		gameLoadQueue.clear();
		allGameStats.clear();
		oldGameStats.clear();

		for (PlayCounts p : allPlays) {
			gameLoadQueue.add(p.objectId);
		}

		for (PlayCounts p : oldPlays) {
			// Negating the id marks the game for last year's list. handleQueue turns the sign
			// back.
			gameLoadQueue.add(p.objectId * -1);
		}

		getActivity().setTitle(String.format(getString(R.string.title_n_year_stats), yearStatsYear));

		return mainView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_share) {
			if (getActivity() == null) {
				return true;
			}

			startShareImage();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Loading starts only now because handleQueue and the rendering it ends in need getView to
		// be set.
		handleQueue();
	}
}
