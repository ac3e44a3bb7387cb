/*
 * Edits an advanced game filter. A FilterDefinition arrives as JSON in the fragment arguments, is
 * parsed in onCreate, is edited through a recycler adapter, and goes back to the hosting activity
 * as JSON in a result Intent. Results from selection screens come back through onActivityResult
 * and are passed to the adapter according to their request code. On leaving, the current JSON is
 * compared with the JSON captured at load to decide whether to offer a save. The adapter and the
 * swipe-to-delete handler are created on the first onResume.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyFilterAdvancedRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.BggFilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;

import org.json.JSONObject;

public class FilterAdvancedFragment extends NavFragment
{

	/**
	 * The fragment argument holding the filter definition as JSON.
	 */
	public static final String ARG_FILTER_DEFINITION = "filterDefinition";
	/**
	 * Set in onCreate and never null afterwards; the adapter edits this same object.
	 */
	private FilterDefinition filter;
	private MyFilterAdvancedRecyclerViewAdapter myFilterAdvancedRecyclerViewAdapter;
	/**
	 * JSON of the loaded filter after empty filters were removed, or null when no filter was
	 * passed in.
	 */
	private String originalFilterJson;

	/**
	 * Adds the JSON to the caller's bundle, or to a new one if that is null; a null definition
	 * leaves the key absent, so onCreate builds an empty filter.
	 */
	public static FilterAdvancedFragment newInstance(FilterDefinition filterDefinition, Bundle args)
	{
		FilterAdvancedFragment fragment = new FilterAdvancedFragment();

		if (args == null)
		{
			args = new Bundle();
		}

		if (filterDefinition != null)
		{
			args.putString(ARG_FILTER_DEFINITION, filterDefinition.jsonValue());
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only sets the activity result; the caller decides how to leave afterwards.
	 */
	private void saveFilter()
	{
		// Call setResult() from your Activity (the one hosting this fragment) and pass it an Intent, specifying the result data

		Intent returnIntent = new Intent();
		returnIntent.putExtra(ARG_FILTER_DEFINITION, filter.jsonValue());

		getActivity().setResult(Activity.RESULT_OK, returnIntent);
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FilterAdvancedFragment()
	{
	}

	public FilterDefinition getFilter()
	{
		return filter;
	}

	/**
	 * Delegates to the adapter, which exists only after the first onResume.
	 */
	public void handleAddRule(MenuItem item)
	{
		myFilterAdvancedRecyclerViewAdapter.handleAddRule(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// select filter items
		if (requestCode == MainActivity.ACTIVITY_RESULT_FILTER_ANYTHING)
		{
			if (intent != null)
			{
				ArrayList<String> result = intent.getStringArrayListExtra("selectedItems");
				if (result != null)
				{
					String filterTitle = intent.getStringExtra("filterTitle");

					if (myFilterAdvancedRecyclerViewAdapter != null)
					{
						// user has selected item for filter
						myFilterAdvancedRecyclerViewAdapter.handleFilterUpdate(filterTitle, result, null);
					}
				}
			}
		}
		// select multiple tags
		else if (requestCode == MainActivity.ACTIVITY_RESULT_TAG_SELECTOR)
		{
			if (intent != null)
			{
				List selectedTags = (List) intent.getSerializableExtra("selectedTags");
				boolean filterAnd = intent.getBooleanExtra("filterAnd", false);
				boolean filterIsNegative = intent.getBooleanExtra("isNegative", false);

				if (myFilterAdvancedRecyclerViewAdapter != null)
				{
					myFilterAdvancedRecyclerViewAdapter.handleTagSelection(selectedTags, filterIsNegative);
				}
			}
		}
		// filter settings
		else if (requestCode == MainActivity.ACTIVITY_RESULT_FILTER)
		{
			if (intent != null)
			{
				FilterSettings settings = (FilterSettings) intent.getSerializableExtra("filterSettings");

				myFilterAdvancedRecyclerViewAdapter.handleFilterUpdate(null, null, settings);
			}
		}
		// BGG values
		else if (requestCode == MainActivity.ACTIVITY_RESULT_BGG_FILTER)
		{
			if (intent != null)
			{
				String filterJson = intent.getStringExtra(BggFilterRule.ARG_FILTER_RULE);

				// The filter type travels as an ordinal into FilterType.values(); for example an
				// extra of 2 gives values()[2], and a missing extra gives the first constant.
				FilterRule.FilterType filterType = FilterRule.FilterType.values()[intent.getIntExtra(BggFilterRule.ARG_FILTER_TYPE, 0)];

				if (filterJson != null)
				{
					// If the string is not valid JSON, the update is dropped and the filter stays
					// as it was.
					try
					{
						JSONObject filterObject = new JSONObject(filterJson);

						myFilterAdvancedRecyclerViewAdapter.handleBggFilterUpdate(filterType, filterObject);
					}
					catch (Exception e)
					{
						;
					}
				}
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			String filterJson = getArguments().getString(ARG_FILTER_DEFINITION);

			if (filterJson != null)
			{
				filter = new FilterDefinition(getActivity(), filterJson);
				// Empty filters are removed before the original JSON is captured, so an unchanged
				// filter matches it later instead of differing only by those empty entries.
				filter.cleanupEmptyFilters();
				originalFilterJson = filter.jsonValue();
			}
		}

		// A missing argument or missing JSON gives a new, empty filter.
		if (filter == null)
		{
			filter = new FilterDefinition();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_filter, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_filter_list, container, false);
		// The floating button belongs to the host activity and is hidden while this screen shows.
		FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		fab.hide();
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// leave without asking when nothing has changed
			if (originalFilterJson == null ? filter.isEmpty() : filter.jsonValue().equals(originalFilterJson))
			{
				getActivity().onBackPressed();
				return true;
			}

			// Discard leaves without setting a result, Save sets the result and then goes back,
			// and Cancel has no listener, so it only closes the dialog.
			AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.alert_save_changes_title)).setMessage(R.string.alert_save_changed_filter_text)
					.setNegativeButton(AppUtils.warningText(getString(R.string.alert_discard_button)), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							getActivity().onBackPressed();
						}
					}).setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							saveFilter();
							getActivity().onBackPressed();
						}
					}).setNeutralButton(getString(R.string.alert_cancel_button), null).create();

			alert.show();

			return true;
		}
		else if (id == R.id.action_filter)
		{
			// The filter action saves and finishes the whole activity instead of stepping back.
			saveFilter();
			getActivity().finish();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getActivity().setTitle(R.string.advanced_filter_title);

		getView().setBackgroundResource(R.color.filterBackground);

		RecyclerView recyclerView = getView().findViewById(R.id.item_list);

		// Captured before the adapter is created, so the swipe handler below is attached only
		// once; later resumes just refresh the existing adapter with the filter.
		boolean firstResume = myFilterAdvancedRecyclerViewAdapter == null;
		if (myFilterAdvancedRecyclerViewAdapter == null)
		{
			Context context = recyclerView.getContext();
			recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
			myFilterAdvancedRecyclerViewAdapter = new MyFilterAdvancedRecyclerViewAdapter(getActivity(), filter, this, recyclerView);
			recyclerView.setAdapter(myFilterAdvancedRecyclerViewAdapter);
		}
		else
		{
			myFilterAdvancedRecyclerViewAdapter.update(filter);
		}

		// add swipe listener

		AppUtils.SwipeActionListener swipeActionListener = new AppUtils.SwipeActionListener()
		{

			@Override
			public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder)
			{
				// The adapter decides per row whether swipe-to-delete is allowed for that
				// position.
				return myFilterAdvancedRecyclerViewAdapter.canRowBeDeleted(viewHolder.getAdapterPosition());
			}

			@Override
			public void swipedLeft(int position)
			{
				myFilterAdvancedRecyclerViewAdapter.deleteRow(position);
			}

			// Swiping right does nothing here.
			@Override
			public void swipedRight(int position)
			{

			}
		};

		if (firstResume)
		{
			AppUtils.addSwipeListenerToRecyclerView(getActivity(), recyclerView, 0.0f, R.color.swipe_delete_background, 0, 0, 0, swipeActionListener, null);
		}
	}
}
