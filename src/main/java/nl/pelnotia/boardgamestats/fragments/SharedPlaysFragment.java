/*
 * Lists the play-sharing QR codes whose manage codes are kept as a comma-separated preference and
 * shows each one's server-side details in a swipeable RecyclerView. The adapter holds the codes in
 * reverse of their stored order and a map from code to its details JSON, which also records each
 * row's loading state. On construction it asks QRHelper for the first fifteen codes in one
 * request, and rows beyond that (or dropped from the reply) are fetched one at a time as they are
 * bound. Every QRHelper callback posts its work to the UI thread before touching the map or
 * notifying the adapter. Swiping a live row left asks for confirmation, deletes the code remotely
 * and forces that row to reload.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Arrays;
import java.util.stream.Collectors;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.QRActivity;
import nl.pelnotia.boardgamestats.main.QRHelper;

import org.json.JSONObject;

/**
 * Hides the activity's floating action button and builds or refreshes the list on each resume, so
 * returning from the QR screen re-queries rows whose details were dropped on click.
 */
public class SharedPlaysFragment extends NavFragment {

    /**
     * Created on the first display call and kept for the fragment's lifetime, so the preference is
     * read and the batch request is sent once, not on every resume.
     */
    private InnerAdapter mAdapter;

    public SharedPlaysFragment() {}

    /**
     * A null view (fragment without a layout) is ignored, and the adapter constructor relies on
     * getView() being non-null, which holds because this is reached from onResume after the view
     * exists.
     */
    private void display(View view) {
        if (view == null) return;

        RecyclerView recyclerView = view.findViewById(R.id.item_list);
        if (mAdapter == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
            mAdapter = new InnerAdapter();
            recyclerView.setAdapter(mAdapter);
        } else {
            // Later calls reuse the existing adapter and only reattach the layout manager or
            // adapter if the RecyclerView has lost them.
            if (recyclerView.getLayoutManager() == null)
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(mAdapter);
            // Rebinds every row, so entries removed from the map are requested again.
            mAdapter.notifyDataSetChanged();
        }

        // Only left swipes act: they open the delete confirmation, while right swipes do nothing.
        AppUtils.addSwipeListenerToRecyclerView(getActivity(), recyclerView, 0f, R.color.swipe_delete_background, R.drawable.ic_delete_white, 0, 0, new AppUtils.SwipeActionListener() {
            @Override
            public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                // Rows that are deleted, expired or not yet in the map cannot be swiped.
                return mAdapter.canBeDeleted(viewHolder.getAbsoluteAdapterPosition());
            }

            @Override
            public void swipedLeft(int position) {
                mAdapter.deleteCodeAtPosition(position);
            }

            @Override
            public void swipedRight(int position) {

            }
        }, null);
    }

    public static SharedPlaysFragment newInstance() {
        return new SharedPlaysFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getActivity() may be null before attachment, in which case the button is left alone.
        FloatingActionButton fab = getActivity() != null ? getActivity().findViewById(R.id.fab) : null;
        if (fab != null)
            fab.hide();
        return inflater.inflate(R.layout.fragment_shared_plays, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        // Builds the adapter on first resume and refreshes it afterwards.
        display(view);
        if (getActivity() != null)
            getActivity().setTitle(getText(R.string.title_shared_plays));
    }

    /**
     * detailsPerCode encodes a row's state: no entry means not yet requested, an object without
     * "status" means a request is pending, an object with "status" but no "qrCode" is an error to
     * show, and one with "qrCode" is a fully loaded code.
     */
    class InnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The only view type, so onCreateViewHolder rejects any other value.
         */
        private static final int TYPE_SHARED_QR_ITEM = 1;

        /**
         * Screen density used to turn the QR size from dp to pixels.
         */
        private final float density;
        private final DateFormat dateFormatter;
        /**
         * Parses server timestamps in the form "yyyy-MM-dd HH:mm:ss" with US locale rules so
         * digits are read the same on any device locale.
         */
        private final SimpleDateFormat jsonDateFormat;
        /**
         * Adapter positions index this list directly, so clearing it empties the list.
         */
        private final List<String> manageCodes;
        /**
         * Keyed by manage code; a null value, as stored after a delete, reads the same as a
         * missing entry and triggers a reload on the next bind.
         */
        private final Map<String, JSONObject> detailsPerCode = new HashMap<>();

        public InnerAdapter() {
            this.density = Resources.getSystem().getDisplayMetrics().density;
            this.dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            this.jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // An empty preference gives an empty list rather than one blank code, which split
            // would otherwise produce.
            String manageCodesString = AppUtils.getSharedPreferenceString(SharedPlaysFragment.this.getActivity(), "createdQRManageCodes", "");
            if (!manageCodesString.isEmpty()) {
                String[] manageCodesArray = manageCodesString.split(",");
                this.manageCodes = new ArrayList<>(Arrays.stream(manageCodesArray).collect(Collectors.toList()));
            } else
                this.manageCodes = new ArrayList<>();
            // Reverses the stored order, so a code saved last appears at the top.
            Collections.reverse(this.manageCodes);

            ArrayList<String> firstManageCodes = new ArrayList<>();
            // At most fifteen codes are batched; each gets an empty object so binding shows a
            // spinner without issuing its own request. With 20 codes, positions 0 to 14 are
            // batched and 15 to 19 load singly when bound.
            for (int i = 0, s = Math.min(15, manageCodes.size()); i < s; i++) {
                String manageCode = manageCodes.get(i);
                detailsPerCode.put(manageCode, new JSONObject());
                firstManageCodes.add(manageCode);
            }
            // Captured once so the callback can show a request error in the fragment's label; it
            // is hidden first to clear any earlier message.
            TextView errorLabel = getView().findViewById(R.id.errorLabel);
            if (errorLabel != null)
                errorLabel.setVisibility(View.GONE);
            QRHelper.QRInfosCallback requestCallback = new QRHelper.QRInfosCallback() {
                @Override
                public void completed(boolean requestSuccess, String error, JSONObject details) {
                    // Falls back to the main activity when the fragment is detached; with neither,
                    // the reply is dropped.
                    Activity activity = getActivity() != null ? getActivity() : AppUtils.getMainActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            // A failed batch empties the whole list and shows the error text, but
                            // only when the label exists.
                            if (!requestSuccess || details == null) {
                                if (errorLabel != null) {
                                    manageCodes.clear();
                                    errorLabel.setText(error == null ? "Unknown error" : error);
                                    errorLabel.setVisibility(View.VISIBLE);
                                    notifyDataSetChanged();
                                }
                            } else {
                                // Codes missing from the reply are removed from the map, which
                                // makes their rows fetch themselves individually on the next bind.
                                for (String manageCode : firstManageCodes) {
                                    JSONObject codeDetails = details.optJSONObject(manageCode);
                                    if (codeDetails != null)
                                        detailsPerCode.put(manageCode, codeDetails);
                                    else
                                        detailsPerCode.remove(manageCode);
                                }
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            };
            // Runs once per adapter, at construction.
            QRHelper.getQRInfos(firstManageCodes, requestCallback);
        }

        /**
         * Whole hours from now until the date, truncated toward zero; a date 50 h 30 min ahead
         * gives 50, a past date gives a negative count, and null gives 0.
         */
        private int expiryHours(Date date) {
            if (date == null) return 0;
            return (int) ((date.getTime() - new Date().getTime()) / 1000 / 3600);
        }

        /**
         * Returns null when the key is absent (optString yields "", which fails to parse) or the
         * text does not match the pattern.
         */
        private Date getDate(JSONObject details, String dateKey) {
            try {
                String dateString = details.optString(dateKey);
                return jsonDateFormat.parse(dateString);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Fetches one code's details and redraws the row at the position it had when requested.
         */
        private void loadDetailsForCode(String manageCode, int itemAdapterPosition) {
            QRHelper.QRInfosCallback requestCallback = new QRHelper.QRInfosCallback() {
                @Override
                public void completed(boolean requestSuccess, String requestMessage, JSONObject details) {
                    Activity activity = getActivity() != null ? getActivity() : AppUtils.getMainActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        // A missing or empty reply is turned into an object carrying a "status"
                        // message, so the row leaves its spinner and shows that message as an
                        // error.
                        JSONObject codeInfo = details == null ? null : details.optJSONObject(manageCode);
                        if (codeInfo == null) {
                            try {
                                codeInfo = new JSONObject();
                                // Uses the server's message if given, otherwise the invalid link
                                // or QR code text.
                                try { codeInfo.put("status", requestMessage == null ? getString(R.string.invalid_link_or_qr_code) : requestMessage); } catch (Exception e) {}
                            } catch (Exception e) {
                                detailsPerCode.put(manageCode, codeInfo);
                                notifyItemChanged(itemAdapterPosition);
                                return;
                            }
                        }
                        detailsPerCode.put(manageCode, codeInfo);
                        notifyItemChanged(itemAdapterPosition);
                    });
                }
            };
            QRHelper.getQRInfos(Collections.singletonList(manageCode), requestCallback);
        }

        /**
         * Positions past the end of the list return false instead of throwing.
         */
        public boolean canBeDeleted(int adapterPosition) {
            if (adapterPosition >= manageCodes.size()) return false;
            String manageCode = manageCodes.get(adapterPosition);
            JSONObject details = detailsPerCode.get(manageCode);
            // Codes not in the map cannot be deleted.
            if (details == null) return false;
            // Absent flags read as 0, so only a value of exactly 1 marks a code deleted or
            // expired.
            boolean isDeleted = details.optInt("deleted") == 1;
            boolean isExpired = details.optInt("expired") == 1;
            return !isDeleted && !isExpired;
        }

        /**
         * Shows a confirmation dialog; the code is deleted only if the positive button is pressed.
         */
        public void deleteCodeAtPosition(int adapterPosition) {
            if (adapterPosition >= manageCodes.size()) return;
            final String manageCode = manageCodes.get(adapterPosition);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getString(R.string.delete_menu_item));
            alertDialog.setMessage(getString(R.string.play_sharing_delete_qr_confirmation));
            alertDialog.setPositiveButton(AppUtils.warningText(getString(R.string.alert_delete_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Rebinds the swiped row straight away, before the delete request completes.
                    notifyItemChanged(adapterPosition);
                    QRHelper.DeleteQRCallback callback = (deleted, message) -> {
                        Activity activity = getActivity() != null ? getActivity() : AppUtils.getMainActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(() -> {
                            // Storing null, whatever the delete outcome, makes the next bind
                            // request fresh details and so show the server's current state.
                            detailsPerCode.put(manageCode, null);
                            notifyItemChanged(adapterPosition);
                        });
                    };
                    QRHelper.deleteQR(getActivity(), manageCode, callback);
                }
            });
            // Cancelling only rebinds the swiped row; the code and its details are unchanged.
            alertDialog.setNegativeButton(R.string.alert_cancel_button, (dialogInterface, i) -> notifyItemChanged(adapterPosition));
            alertDialog.create().show();
        }

        @Override
        public int getItemCount() {
            return manageCodes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_SHARED_QR_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SharedPlayItemViewHolder) {
                SharedPlayItemViewHolder t = (SharedPlayItemViewHolder) holder;
                // Chooses one of three layouts based on the row's state in detailsPerCode.
                String manageCode = manageCodes.get(position);
                JSONObject details = detailsPerCode.get(manageCode);
                // Pending or unrequested rows show the progress bar and hide labels, error text
                // and QR image.
                if (details == null || !details.has("status")) {
                    t.mSharedPlayLoadProgress.setVisibility(View.VISIBLE);
                    t.mDetailLabels.setVisibility(View.INVISIBLE);
                    t.mErrorMessage.setVisibility(View.GONE);
                    t.mQrImageView.setVisibility(View.INVISIBLE);
                    // Only an unrequested row starts a request; the empty object stored next marks
                    // it pending, so rebinding before the reply does not request it again.
                    if (details == null)
                        loadDetailsForCode(manageCode, position);
                    detailsPerCode.put(manageCode, new JSONObject());
                } else {
                    t.mSharedPlayLoadProgress.setVisibility(View.GONE);
                    if (!details.has("qrCode")) {
                        // The numeric "code" field takes precedence: 404 always shows the invalid
                        // link or QR code text, otherwise "status" is shown, or "Unknown error"
                        // when blank.
                        int status = details.optInt("code");
                        String statusDescription = details.optString("status");
                        if (status == 404)
                            statusDescription = getString(R.string.invalid_link_or_qr_code);
                        t.mErrorMessage.setText(statusDescription.isEmpty() ? "Unknown error" : statusDescription);
                        t.mErrorMessage.setVisibility(View.VISIBLE);
                        t.mDetailLabels.setVisibility(View.INVISIBLE);
                        t.mQrImageView.setVisibility(View.INVISIBLE);
                    } else {
                        t.mDetailLabels.setVisibility(View.VISIBLE);
                        String qrCode = details.optString("qrCode");
                        String location = details.optString("location");
                        int playCount = details.optInt("playCount");
                        int accessCount = details.optInt("accessCount");
                        int deleted = details.optInt("deleted");
                        boolean isDeleted = deleted == 1;
                        int expired = details.optInt("expired");
                        boolean isExpired = expired == 1;

                        Date uploadTimestamp = getDate(details, "uploadTimestamp");
                        Date expirationTimestamp = getDate(details, "expirationTimestamp");
                        getDate(details, "lastAccessTimestamp");

                        t.mDateLabel.setText(uploadTimestamp == null ? "-" : dateFormatter.format(uploadTimestamp));
                        // Uses the singular string only for exactly one play; an empty location
                        // shows the multiple-locations text instead.
                        String playCountLabel = String.format(getString(playCount == 1 ? R.string.label_count_play_singular : R.string.label_count_play_plural), playCount) + ", ";
                        playCountLabel += location.isEmpty() ? getString(R.string.multiple_locations_lc) : location;
                        t.mPlayCountLocationLabel.setText(playCountLabel);

                        String accessExpiryLabel = getString(R.string.label_qr_code_access_count) + " " + accessCount + "x, ";
                        // Under 73 hours the remaining time shows in hours; from 73 up it shows
                        // whole days plus one. For example 48 hours shows as 48 hours, 100 hours
                        // as 100/24 + 1 = 5 days and 73 hours as 4 days.
                        int expHours = expiryHours(expirationTimestamp);
                        accessExpiryLabel += isDeleted ? getString(R.string.qr_code_status_deleted) : isExpired ? getString(R.string.qr_code_status_expired) : String.format(getString(expHours < 73 ? R.string.qr_code_expires_in_x_hours : R.string.qr_code_expires_in_x_days), expHours < 73 ? expHours : (expHours / 24 + 1));
                        t.mAccessExpiryLabel.setText(accessExpiryLabel);

                        if (!isDeleted && !isExpired) {
                            t.mQrImageView.setVisibility(View.VISIBLE);
                            // A 48 dp QR preview, e.g. 96 px at density 2.0.
                            AppUtils.displayQR(t.mQrImageView, qrCode, (int) (48 * density));
                        } else
                            t.mQrImageView.setVisibility(View.INVISIBLE);
                        t.mDetailLabels.setAlpha(!isDeleted && !isExpired ? 1f : 0.5f);
                        // Deleted or expired codes are dimmed, show no QR image and get no click
                        // handler.
                        t.mListItem.setOnClickListener(!isDeleted && !isExpired? view -> {
                            Intent intent = new Intent(SharedPlaysFragment.this.getActivity(), QRActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("playCount", playCount);
                            // A missing expiration date falls back to the current time so the
                            // string is never built from null.
                            bundle.putString("expiration", dateFormatter.format(expirationTimestamp == null ? new Date() : expirationTimestamp) + " UTC");
                            bundle.putString("qrCode", qrCode);
                            bundle.putString("manageCode", manageCode);
                            intent.putExtras(bundle);
                            SharedPlaysFragment.this.getActivity().startActivity(intent);
                            // Dropping the details makes the row reload when the list is refreshed
                            // on return to this fragment.
                            detailsPerCode.remove(manageCode);
                        } : null);
                        t.mListItem.setClickable(!isDeleted && !isExpired);
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row uses the shared-play item layout.
            if (viewType == TYPE_SHARED_QR_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_list_item_shared_play, parent, false);
                return new SharedPlayItemViewHolder(view);
            }
            // Any view type other than the single one defined here is rejected with an exception.
            throw new RuntimeException("there is no type that matches the type " + viewType);
        }

        /**
         * Holds the row's views, looked up once when the holder is created so binding does not
         * search the layout again.
         */
        public static class SharedPlayItemViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final View mListItem;
            public final View mDetailLabels;
            public final TextView mErrorMessage;
            public final TextView mDateLabel;
            public final TextView mPlayCountLocationLabel;
            public final TextView mAccessExpiryLabel;
            public final ImageView mQrImageView;
            public final ProgressBar mSharedPlayLoadProgress;

            public SharedPlayItemViewHolder(View view) {
                super(view);
                mView = view;
                mListItem = mView.findViewById(R.id.listItem);
                mDetailLabels = mView.findViewById(R.id.detailLabels);
                mErrorMessage = mView.findViewById(R.id.errorMessage);
                mDateLabel = mView.findViewById(R.id.dateLabel);
                mPlayCountLocationLabel = mView.findViewById(R.id.playCountLocationLabel);
                mAccessExpiryLabel = mView.findViewById(R.id.accessExpiryLabel);
                mQrImageView = mView.findViewById(R.id.qrImageView);
                mSharedPlayLoadProgress = mView.findViewById(R.id.sharedPlayLoadProgress);
            }
        }
    }
}
