package nl.pelnotia.boardgamestats.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Drives the in-app score keyboard. Key presses are sent as key events to whatever score field the
 * handler reports as focused. The math-button row visibility is stored per game, and the preview
 * pane visibility is stored once for all games.
 */
public class PlayEditScoreHelper {

    /**
     * The fragment or activity which should handle callbacks from the score edit helper.
     */
    public interface ScoreEditHandler {
        /**
         * Get the focused score field. May return null if there is no score field to type in.
         */
        EditText getFocusedScoreField();

        /**
         * Switch to the next edit field.
         * @param currentView The clicked view.
         */
        void goToNextField(View currentView);

        /**
         * Switch to the previous edit field.
         * @param currentView The clicked view.
         */
        void goToPrevField(View currentView);

        /**
         * The done button was pressed.
         */
        void doneButton();

        /**
         * The context that the score edit helper uses to read and write the keyboard's shared
         * preferences.
         */
        Context getKeyboardContext();
    }

    // The handler for this helper.
    private ScoreEditHandler handler;

    // The gameUuid of the currently edited play. Used for storing the math button preference for
    // the current game.
    private String gameUuid;

    // Store whether we are using a decimal period or decimal comma. This is used to set the
    // period button text and to decide which key is typed when that button is pressed.
    private boolean decimalCharacterIsComma;

    // UI components
    private ImageView mathButton;
    private ImageView previewButton;
    private ImageView backwardButton;
    private ImageView forwardButton;
    private LinearLayout mathPreviewWrapper;
    private LinearLayout mathButtonsWrapper;
    private LinearLayout mathButtons;
    private TextView mathPreviewInput;
    private TextView mathPreviewOutput;

    // The flag to indicate whether or not the math buttons should be shown.
    private boolean mathButtonsVisible;

    // The flag to indicate whether the preview pane should be visible, if it is at all visible.
    private boolean previewVisible;

    // The flag to indicate whether the preview button may be shown (set by showPreviewButton).
    private boolean previewButtonVisible;

    // The onClick listener for all number keys of the keyboard.
    private View.OnClickListener scoreKeysListener;

    /**
     * Create a new object to help with handling editing of scores.
     * @param handler A handler that will receive edit callbacks from this object. This handler
     *                should most commonly be the fragment with the score sheet inside.
     */
    public PlayEditScoreHelper(ScoreEditHandler handler) {
        this.handler = handler;

        // One listener serves every typing key and switches on the view id. Ids that are not
        // listed are ignored, so a new key needs both a case here and a registration in
        // setOnClickMethodsForScoreKeyboard.
        scoreKeysListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.button_del:
                        typeInScoreField(KeyEvent.KEYCODE_DEL);
                        break;
                    case R.id.button_0:
                        typeInScoreField(KeyEvent.KEYCODE_0);
                        break;
                    case R.id.button_1:
                        typeInScoreField(KeyEvent.KEYCODE_1);
                        break;
                    case R.id.button_2:
                        typeInScoreField(KeyEvent.KEYCODE_2);
                        break;
                    case R.id.button_3:
                        typeInScoreField(KeyEvent.KEYCODE_3);
                        break;
                    case R.id.button_4:
                        typeInScoreField(KeyEvent.KEYCODE_4);
                        break;
                    case R.id.button_5:
                        typeInScoreField(KeyEvent.KEYCODE_5);
                        break;
                    case R.id.button_6:
                        typeInScoreField(KeyEvent.KEYCODE_6);
                        break;
                    case R.id.button_7:
                        typeInScoreField(KeyEvent.KEYCODE_7);
                        break;
                    case R.id.button_8:
                        typeInScoreField(KeyEvent.KEYCODE_8);
                        break;
                    case R.id.button_9:
                        typeInScoreField(KeyEvent.KEYCODE_9);
                        break;
                    case R.id.button_period:
                        // decimalCharacterIsComma is only set in showScoreKeyboard. Until then it
                        // is false and a period is typed.
                        typeInScoreField(decimalCharacterIsComma ? KeyEvent.KEYCODE_COMMA : KeyEvent.KEYCODE_PERIOD);
                        break;
                    case R.id.button_plus:
                        typeInScoreField(KeyEvent.KEYCODE_PLUS);
                        break;
                    case R.id.button_min:
                        typeInScoreField(KeyEvent.KEYCODE_MINUS);
                        break;
                    case R.id.button_parenthesis_open:
                        typeInScoreField(KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN);
                        break;
                    case R.id.button_parenthesis_close:
                        typeInScoreField(KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN);
                        break;
                    case R.id.button_divide:
                        // There is no key code for these symbols, so they go through the String
                        // overload as typed characters.
                        typeInScoreField("÷");
                        break;
                    case R.id.button_multiply:
                        typeInScoreField("×");
                        break;
                    case R.id.backwardButton:
                        // DPAD left and right move the cursor inside the field instead of
                        // inserting text.
                        typeInScoreField(KeyEvent.KEYCODE_DPAD_LEFT);
                        break;
                    case R.id.forwardButton:
                        typeInScoreField(KeyEvent.KEYCODE_DPAD_RIGHT);
                        break;
                }
            }
        };
    }

    /**
     * Called from showScoreKeyboard only when the keyboard was not already visible.
     */
    private void setOnClickMethodsForScoreKeyboard(View keyboardView){
        keyboardView.findViewById(R.id.button_1).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_2).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_3).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_4).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_5).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_6).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_7).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_8).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_9).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_0).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_period).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_plus).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_min).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_del).setOnClickListener(scoreKeysListener);

        // Previous and next do not type anything. They are forwarded to the handler, which owns
        // field navigation.
        keyboardView.findViewById(R.id.button_prev).setOnClickListener(v -> handler.goToPrevField(v));
        keyboardView.findViewById(R.id.button_next).setOnClickListener(v -> handler.goToNextField(v));

        keyboardView.findViewById(R.id.button_parenthesis_open).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_parenthesis_close).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_divide).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.button_multiply).setOnClickListener(scoreKeysListener);

        keyboardView.findViewById(R.id.doneButton).setOnClickListener(v -> {
            handler.doneButton();
        });
        keyboardView.findViewById(R.id.mathButton).setOnClickListener(v -> toggleMath());
        keyboardView.findViewById(R.id.previewButton).setOnClickListener(v -> togglePreview());
        keyboardView.findViewById(R.id.backwardButton).setOnClickListener(scoreKeysListener);
        keyboardView.findViewById(R.id.forwardButton).setOnClickListener(scoreKeysListener);

    }

    /**
     * Enable or disable the math buttons.
     */
    private void toggleMath(){
        mathButtonsVisible = !mathButtonsVisible;
        // Without a game uuid the new state is kept only in memory and is lost on the next
        // showScoreKeyboard with a uuid.
        if (gameUuid != null){
            AppUtils.setSharedPreferenceBool(handler.getKeyboardContext(),
                    "mathButtonsVisible-" + gameUuid, mathButtonsVisible);
        }
        // updatePreview returns early unless both flags are true. Refreshing here means switching
        // math on shows current text rather than stale text.
        if (previewVisible) updatePreview();
        AppUtils.animateVisibility(mathButtonsWrapper, mathButtonsVisible, previewVisible ? 95 : 60);

        mathButton.setImageResource(mathButtonsVisible
                ? R.drawable.keyboard_math_on : R.drawable.keyboard_math_off);
        backwardButton.setVisibility(mathButtonsVisible ? View.VISIBLE : View.GONE);
        forwardButton.setVisibility(mathButtonsVisible ? View.VISIBLE : View.GONE);
        // The preview button needs both the math row to be visible and showPreviewButton to have
        // been called.
        previewButton.setVisibility(mathButtonsVisible && previewButtonVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Enable or disable the preview of the math buttons.
     */
    private void togglePreview(){
        previewVisible = !previewVisible;
        if (previewVisible) updatePreview();
        // Not keyed by game, so the preview choice applies to every game.
        AppUtils.setSharedPreferenceBool(handler.getKeyboardContext(), "mathPreviewVisible",
                previewVisible);
        AppUtils.animateVisibility(mathPreviewWrapper, previewVisible, 35);

        previewButton.setImageResource(previewVisible
                ? R.drawable.keyboard_preview_on : R.drawable.keyboard_preview_off);
    }

    /**
     * Type in a <code>KeyEvent</code>. This dispatches the event straight to the score field but
     * also makes sure the view has focus.
     * @param keyCode The keyCode to dispatch to the score field (see <code>KeyEvent</code> class)
     */
    private void typeInScoreField(int keyCode){
        EditText scoreField = handler.getFocusedScoreField();
        // With no focused score field the key press is silently dropped.
        if (scoreField == null) return;
        if (!scoreField.hasFocus()) scoreField.requestFocus();
        // A down event followed by an up event mimics a full key press. Time and repeat values are
        // 0.
        scoreField.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0));
        scoreField.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0));
    }

    /**
     * Type in a character manually. This dispatches the event straight to the score field but also
     * makes sure the view has focus.
     * @param character The character to simulate typing.
     */
    private void typeInScoreField(String character){
        EditText scoreField = handler.getFocusedScoreField();
        if (scoreField == null) return;
        if (!scoreField.hasFocus()) scoreField.requestFocus();
        // This constructor builds a single ACTION_MULTIPLE event that carries the whole string, so
        // there is no down/up pair here.
        scoreField.dispatchKeyEvent(new KeyEvent(0, character, 0, 0));
    }

    /**
     * Get the listener that handles the score keys of the keyboard.
     */
    public View.OnClickListener getKeyboardClickListener() {
        return scoreKeysListener;
    }

    /**
     * Hide the score keyboard.
     */
    public void hideScoreKeyboard(Activity callingActivity, View keyboard){
        // Slides the keyboard down by its own height while fading it out. It is only set to GONE
        // when the animation ends, so it stays laid out while moving.
        keyboard.animate().translationY(keyboard.getHeight()).alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                keyboard.setVisibility(View.GONE);
            }
        });
        // Clearing focus stops the score field from still acting as the target after the keyboard
        // is gone.
        View focusedView = callingActivity.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
    }

    /**
     * Show the preview button. This adds a button to the keyboard that lets the user enable or
     * disable the preview pane. The button is hidden by default, so this must be called if the
     * preview button should be visible.
     */
    public void showPreviewButton(View keyboardView){
        // May be called before or after showScoreKeyboard. The null checks cover the case where
        // the views are not looked up yet.
        previewButtonVisible = true;

        // Same rule as toggleMath: the button only appears while the math row is shown.
        if (previewButton != null && mathButtonsVisible) previewButton.setVisibility(View.VISIBLE);
        if (mathPreviewWrapper!= null) mathPreviewWrapper.setVisibility(previewVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Show the score keyboard. If the keyboard view is not visible yet, it is animated into view.
     * @param keyboardView         The <code>View</code> that contains all score keys.
     * @param gameUuid             Current game UUID, which is used to store the <code>mathButtonsVisible</code>
     *                             preference for the current game. May be null, in which case the
     *                             per-game preference is not read.
     */
    public void showScoreKeyboard(View keyboardView, String gameUuid) {
        // When gameUuid is null, mathButtonsVisible keeps its value from the previous call or
        // toggle.
        keyboardView.findViewById(R.id.scoreSheetButtons).setVisibility(View.VISIBLE);
        Context context = handler.getKeyboardContext();
        this.gameUuid = gameUuid;
        if (gameUuid != null) mathButtonsVisible =
                AppUtils.getSharedPreferenceBool(context, "mathButtonsVisible-" + gameUuid, false);
        previewVisible = AppUtils.getSharedPreferenceBool(context, "mathPreviewVisible", false);
        mathButtons = keyboardView.findViewById(R.id.mathButtons);
        mathButtonsWrapper = keyboardView.findViewById(R.id.mathButtonsWrapper);
        // The initial state is set without animation. Only toggles animate.
        mathButtonsWrapper.setVisibility(mathButtonsVisible ? View.VISIBLE : View.GONE);
        mathPreviewWrapper = keyboardView.findViewById(R.id.mathPreviewWrapper);
        mathPreviewWrapper.setVisibility(previewButtonVisible && previewVisible ? View.VISIBLE : View.GONE);
        mathPreviewInput = keyboardView.findViewById(R.id.mathPreviewInput);
        mathPreviewOutput = keyboardView.findViewById(R.id.mathPreviewOutput);
        mathButton = keyboardView.findViewById(R.id.mathButton);
        previewButton = keyboardView.findViewById(R.id.previewButton);
        backwardButton = keyboardView.findViewById(R.id.backwardButton);
        forwardButton = keyboardView.findViewById(R.id.forwardButton);
        mathButton.setImageResource(mathButtonsVisible ? R.drawable.keyboard_math_on : R.drawable.keyboard_math_off);
        previewButton.setVisibility(mathButtonsVisible && previewButtonVisible ? View.VISIBLE : View.GONE);
        previewButton.setImageResource(previewVisible ? R.drawable.keyboard_preview_on : R.drawable.keyboard_preview_off);
        backwardButton.setVisibility(mathButtonsVisible ? View.VISIBLE : View.GONE);
        forwardButton.setVisibility(mathButtonsVisible ? View.VISIBLE : View.GONE);

        // Formats 5.3 with the default locale to detect the decimal separator. "5,3" gives a comma
        // and "5.3" a period. A number this small never gets a grouping separator, so any comma
        // must be the decimal one.
        decimalCharacterIsComma = new DecimalFormat().format(5.3).contains(",");
        Button periodButton = keyboardView.findViewById(R.id.button_period);
        periodButton.setText(decimalCharacterIsComma ? "," : ".");

        // Must run after the preview views above are assigned, because updatePreview writes to
        // them.
        updatePreview();

        // Animate.
        if (keyboardView.getVisibility() != View.VISIBLE) {
            // The translation is applied while the view is invisible, so it is never drawn at its
            // resting position before sliding in.
            keyboardView.setVisibility(View.INVISIBLE);
            // A view that has not been laid out yet has height 0, so a fixed offset is used
            // instead.
            keyboardView.setTranslationY(keyboardView.getHeight() == 0 ? 484 : keyboardView.getHeight());
            keyboardView.setVisibility(View.VISIBLE);

            // This empty listener replaces the one set by hideScoreKeyboard on the same view's
            // animator. Without it, the end of this show animation would set the keyboard back to
            // GONE.
            Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            };

            // Alpha back to 1 undoes the fade-out from hideScoreKeyboard.
            keyboardView.animate().translationY(0).alpha(1.0f)
                    .setDuration(300).setListener(listener);

            // Skipped when the keyboard is already visible, so listeners are wired once per
            // appearance.
            setOnClickMethodsForScoreKeyboard(keyboardView);
        }
    }

    /**
     * Update the math preview.
     */
    public void updatePreview(){
        // Public and callable at any time. Both flags start false, so this returns before touching
        // views that showScoreKeyboard has not looked up yet.
        if (!previewVisible || !mathButtonsVisible) return;
        EditText scoreField = handler.getFocusedScoreField();
        String text = scoreField == null ? "": scoreField.getText().toString();
        mathPreviewInput.setText(text);
        // Empty or whitespace-only input clears the result instead of trying to evaluate it.
        if (text.isBlank()) {
            mathPreviewOutput.setText("");
        } else {
            BigDecimal result = Play.calculateScore(text);
            if (result == null) mathPreviewOutput.setText("…"); // When no score could be calculated.
            else mathPreviewOutput.setText("= " + AppUtils.getDecimalFormatter().format(result));
        }
    }
}
