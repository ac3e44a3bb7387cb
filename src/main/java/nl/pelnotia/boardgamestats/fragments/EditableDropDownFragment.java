/*
 * A fragment that lets the user pick one or several strings from a list, or type a new one into a
 * text field. newInstance packs the arguments and onCreate unpacks them into option and selection
 * lists, which the fragment shares with its RecyclerView adapter and edits in place. Each onResume
 * builds a new adapter, text watcher and editor-action listener, and onPause removes the watcher
 * again. Selection changes go to the host activity through OnEditableDropDownInteractionListener
 * along with the caller's reference number. In single mode the field's text is the selection; in
 * multiple mode typed text becomes a new selected option and list taps toggle entries.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyEditableDropDownRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Activities containing this fragment MUST implement {@link OnEditableDropDownInteractionListener}
 * interface.
 */
public class EditableDropDownFragment extends NavFragment {
	
	/**
	 * Bundle keys for newInstance arguments; ARG_MULTIPLE_SELECT is also written in
	 * onSaveInstanceState, so a switch to multiple mode made with the button survives recreation.
	 */
	private static final String ARG_EDIT_IMMEDIATE = "editImmediate";
	private static final String ARG_MULTIPLE_SELECT = "multipleSelect";
    private static final String ARG_OPTIONS = "options";
    private static final String ARG_SELECTED_OPTIONS = "selectedOptions";
    private static final String ARG_PROMPT = "prompt";
    private static final String ARG_PLACEHOLDER = "placeholder";
    private static final String ARG_PROMPT_PLURAL = "promptPlural";
    private static final String ARG_REFERENCE = "reference";
    private boolean editImmediate;
    private boolean multipleSelect;
    /**
     * The same list objects are passed to the adapter, so in-place edits here are what it sees
     * after setOptions or setSelectedOptions.
     */
    private ArrayList<String> options;
    private ArrayList<String> selectedOptions;
    private String prompt;
    private String promptPlural;
    private String placeholder;
    /**
     * Returned unchanged with every listener call so the host can tell which field the result
     * belongs to.
     */
    private Integer reference;
    private EditText roleEditText;
    private Button selectMultipleButton;
    private TextView selectedCountLabel;

    protected OnEditableDropDownInteractionListener mListener;
    private MyEditableDropDownRecyclerViewAdapter myEditableDropDownRecyclerViewAdapter;
    private TextWatcher textWatcher;


    /**
     * Matches case-insensitively, so with options ["Red"] the input "red" selects the existing
     * "Red" instead of adding a duplicate; an empty string is ignored.
     */
    private void addOption(String option) {
		if (option.length() == 0) { return; }
		for (String existingOption : options) {
			if (existingOption.toLowerCase().equals(option.toLowerCase())) {
				//set the existing equivalent as selected
				if (!selectedOptions.contains(existingOption)) {
					selectedOptions.add(existingOption);
				}
				return;
			}
		}
		selectedOptions.add(option);
		options.add(option);
	}

    /**
     * Lists are copied into ArrayLists because the Bundle only stores string lists as ArrayList.
     */
    public static EditableDropDownFragment newInstance(List<String> options, List<String> selectedOptions, boolean editImmediate, boolean multipleSelect, String prompt, String promptPlural, String placeholder, int reference) {
        EditableDropDownFragment fragment = new EditableDropDownFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_EDIT_IMMEDIATE, editImmediate);
        args.putBoolean(ARG_MULTIPLE_SELECT, multipleSelect);
        args.putStringArrayList(ARG_OPTIONS, new ArrayList<String>(options));
        args.putStringArrayList(ARG_SELECTED_OPTIONS, new ArrayList<String>(selectedOptions));
        args.putString(ARG_PROMPT, prompt);
        args.putString(ARG_PROMPT_PLURAL, promptPlural);
        args.putString(ARG_PLACEHOLDER, placeholder);
        args.putInt(ARG_REFERENCE, reference);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Mandatory empty public constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public EditableDropDownFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Host activities without the listener interface fail fast here rather than at the first
        // callback.
        if (context instanceof OnEditableDropDownInteractionListener) {
            mListener = (OnEditableDropDownInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnEditableDropDownInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	editImmediate = getArguments().getBoolean(ARG_EDIT_IMMEDIATE);
        	multipleSelect = getArguments().getBoolean(ARG_MULTIPLE_SELECT);
            options = getArguments().getStringArrayList(ARG_OPTIONS);
            selectedOptions = getArguments().getStringArrayList(ARG_SELECTED_OPTIONS);
            if (selectedOptions == null) { selectedOptions = new ArrayList<>(); }
            if (options == null) { options = new ArrayList<>(); }
            // Makes every preselected value appear in the list: options ["A"] with selected ["B"]
            // becomes options ["A","B"].
            for (String selectedOption : selectedOptions) {
            	if (!options.contains(selectedOption)) {
            		options.add(selectedOption);
            	}
            }
            prompt = getArguments().getString(ARG_PROMPT);
            promptPlural = getArguments().getString(ARG_PROMPT_PLURAL);
            placeholder = getArguments().getString(ARG_PLACEHOLDER);
            reference = getArguments().getInt(ARG_REFERENCE);
            // The saved flag wins over the argument, because the user may have switched modes with
            // the button before recreation.
            if (savedInstanceState != null) { multipleSelect = savedInstanceState.getBoolean(ARG_MULTIPLE_SELECT, multipleSelect); }
            // Two or more preselected values cannot be shown in the single text field, so multiple
            // mode is forced, and multiple mode never opens the keyboard on start.
            if (selectedOptions.size() > 1) { multipleSelect = true; }
            if (multipleSelect) { editImmediate = false; }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View view = inflater.inflate(R.layout.fragment_editable_drop_down, container, false);
        roleEditText = (EditText)view.findViewById(R.id.roleEditText);
        selectMultipleButton = (Button)view.findViewById(R.id.selectMultipleButton);
        selectedCountLabel = (TextView)view.findViewById(R.id.selectedCountLabel);
    	
        if (multipleSelect) {
	    	//hide multiple select button
	    	selectMultipleButton.setVisibility(View.GONE);
	    	
	    	//show selected count
	    	selectedCountLabel.setVisibility(View.VISIBLE);
	    	selectedCountLabel.setText(String.format(getString(R.string.n_selected), selectedOptions.size()));
    	} else {
    		
    		//show multiple select button
    		selectMultipleButton.setVisibility(View.VISIBLE);
	    	
	    	//hide selected count
	    	selectedCountLabel.setVisibility(View.GONE);
    		
    		// Switching to multiple mode starts the selection from whatever is typed: field "Blue"
    		// with options ["Red"] gives options ["Red","Blue"] and selected ["Blue"].
    		selectMultipleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					multipleSelect = true;
					
					selectedOptions.clear();
					
					//add current input as option
					addOption(roleEditText.getText().toString());
					
					//clean up input
					if (roleEditText != null) { roleEditText.setText(""); }
					
					getActivity().setTitle(multipleSelect ? promptPlural : prompt);
					
					selectMultipleButton.setVisibility(View.GONE);
					selectedCountLabel.setVisibility(View.VISIBLE);
					selectedCountLabel.setText(String.format(getString(R.string.n_selected), selectedOptions.size()));
					
					// The adapter is created in onResume, so this refresh depends on onResume
					// having run before the button can be tapped.
					myEditableDropDownRecyclerViewAdapter.setOptions(options, selectedOptions);
					mListener.onEditableDropDownInteraction(selectedOptions, AppUtils.NavigationAction.SELECTION_CHANGED, reference);
					
					//hide soft keyboard
	                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	                
	                if (roleEditText != null) {
	                	roleEditText.clearFocus();
	                }
				}
			});
    	}

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached activity is not kept; callbacks after this point would have no
        // listener.
        mListener = null;
    }

    @Override
    public void onPause() {
    	
    	//hide soft keyboard
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    	
        // onResume adds a fresh watcher each time, so removing it here keeps a single watcher
        // attached.
        roleEditText.removeTextChangedListener(textWatcher);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(multipleSelect ? promptPlural : prompt);

        // The adapter is rebuilt on every resume around the current shared lists and the listener.
        RecyclerView recyclerView = (RecyclerView)getView().findViewById(R.id.roleSelectorList);
    
        // Set the adapter
        myEditableDropDownRecyclerViewAdapter = new MyEditableDropDownRecyclerViewAdapter(getActivity(), mListener, options, selectedOptions, this); 
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(myEditableDropDownRecyclerViewAdapter);

        // This runs before the watcher is attached, so setting the text does not count as a user
        // edit.
        if (!multipleSelect) {
        	//reset text field content
            roleEditText.setText(selectedOptions.size() > 0 ? selectedOptions.get(0) : "");
        }
        roleEditText.setHint(placeholder);
        
        // Recreated each resume so it closes over the new layoutManager used for scrolling.
        textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// In single mode every keystroke replaces the selection with the full text,
				// including an empty string when the field is cleared.
				if (!multipleSelect) {
					selectedOptions.clear();
					selectedOptions.add(s.toString());
					myEditableDropDownRecyclerViewAdapter.setSelectedOptions(selectedOptions);
					mListener.onEditableDropDownInteraction(selectedOptions, AppUtils.NavigationAction.SELECTION_CHANGED, reference);
				}
				
				//scroll to corresponding index
				int indexOfRole = myEditableDropDownRecyclerViewAdapter.positionOfBestMatchingRole(s.toString());
				// -1 means no match, so the list stays where it is; otherwise the match is placed
				// 70 pixels below the top.
				if (indexOfRole != -1) {
					layoutManager.scrollToPositionWithOffset(indexOfRole, 70);
				}
			}
		};
        
        roleEditText.addTextChangedListener(textWatcher);
        
        roleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Handles both the IME Done action and a hardware Enter key, reacting only to the
				// key-down half of Enter.
				if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
					if (!multipleSelect) {

						String input = (((EditText)textView).getText().toString());
						// selectOption sets the text, which fires the watcher before SELECTED is
						// reported.
						selectOption(input);
					} else {
						EditText editText = (EditText)textView;
						String input = editText.getText().toString();
						addOption(input);
						
						//clean up
						editText.setText("");
						
						myEditableDropDownRecyclerViewAdapter.setOptions(options, selectedOptions);
						
						mListener.onEditableDropDownInteraction(selectedOptions, AppUtils.NavigationAction.SELECTION_CHANGED, reference);
						
						//hide soft keyboard
		                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					}
				}
				// Returning false leaves the default editor-action handling in place.
				return false;
			}
		});

		// start editing right away when asked to, or when there is nothing to pick from
		if (!editImmediate && options.size() != 0) { return; }
		roleEditText.setSelection(roleEditText.getText().length());
		roleEditText.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(roleEditText, InputMethodManager.SHOW_IMPLICIT);
		// Cleared so later resumes, such as returning from another screen, do not reopen the
		// keyboard.
		editImmediate = false;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ARG_MULTIPLE_SELECT, multipleSelect);
	}


    /**
     * Host callback, fed by selectOption, the watcher, the button and the editor action; actions
     * are SELECTION_CHANGED for edits and SELECTED for a confirmed single choice.
     */
    public interface OnEditableDropDownInteractionListener {
        void onEditableDropDownInteraction(List<String> selectedOptions, AppUtils.NavigationAction action, int reference);
    }


	/**
	 * Toggles the option in the selected items when selecting multiple, otherwise puts it in the text field
	 */
	public void selectOption(String option) {

		// Called for list taps in multiple mode: a second tap on the same value removes it; the
		// count label follows the new size.
		if (multipleSelect) {
			if (selectedOptions.contains(option)) {
				selectedOptions.remove(option);
			} else {
				selectedOptions.add(option);
			}
			mListener.onEditableDropDownInteraction(selectedOptions, AppUtils.NavigationAction.SELECTION_CHANGED, reference);
			myEditableDropDownRecyclerViewAdapter.setSelectedOptions(selectedOptions);
			selectedCountLabel.setText(String.format(getString(R.string.n_selected), selectedOptions.size()));
		} else {

			// Setting the text fires the watcher, which replaces selectedOptions with this option
			// and reports SELECTION_CHANGED, so the SELECTED call below carries the updated list.
			if (roleEditText != null) { roleEditText.setText(option); }
			if (roleEditText != null) { roleEditText.setSelection(option.length()); }

			mListener.onEditableDropDownInteraction(selectedOptions, AppUtils.NavigationAction.SELECTED, reference);
		}
	}


}
