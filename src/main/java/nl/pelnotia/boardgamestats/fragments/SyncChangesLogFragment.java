/*
 * Shows the stored collection sync log entries in a list, lets the user clear them after a
 * confirmation, and exports them as JSON for sharing. On the share menu item, startExportLogFile
 * asks the system for a document to create. onActivityResult passes the returned URI to the URI
 * overload of exportLogToJsonFile, which opens an output stream and hands it to writeJson.
 * writeJson writes logEntries on a background AsyncTask and reports back through two layers of
 * ExportCallback: an inner wrapper closes the stream, then an outer callback dismisses the modal
 * "exporting" dialog and either opens a send chooser or shows an alert. logEntries, alertDialog
 * and modalAlertCancelPressed are shared between the list, the dialogs and these callbacks.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.JsonWriter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MySyncChangesLogAdapter;
import nl.pelnotia.boardgamestats.database.CollectionSyncLogEntry;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.ImportExportHelper;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class SyncChangesLogFragment extends NavFragment
{
	/**
	 * Loaded once in onCreate and reloaded after clearing; the adapter shows this list and
	 * writeJson iterates it on its worker thread.
	 */
	private List<CollectionSyncLogEntry> logEntries;
	private RecyclerView recyclerView;

	private MySyncChangesLogAdapter mAdapter;
	/**
	 * Reset to false each time displayModalAlert shows a dialog and set to true by that dialog's
	 * cancel button; progressUpdateCheckCancel returns it so a progress report can cancel the
	 * running export.
	 */
	private boolean modalAlertCancelPressed;
	/**
	 * The modal "exporting" dialog; export callbacks dismiss it or replace its message, and check
	 * it for null first.
	 */
	private AlertDialog alertDialog;
	/**
	 * Set by startSendLogFile to the file it writes; its completed callback reads it back to build
	 * the file URI it shares.
	 */
	private File exportFile = null;

	/**
	 * Formats with a 24-hour clock and zero-padded fields in the default time zone, so 9:05:03 pm
	 * gives the time part "21:05:03"; Locale.US keeps the digits ASCII whatever the device locale.
	 */
	private DateFormat jsonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Flag passed to putNameValue: OPT drops a null field from the JSON entirely, while REQ writes
	 * it as an explicit null.
	 */
	private final boolean OPT = true;
	private final boolean REQ = false;
	/**
	 * Matched in onActivityResult to recognise the result of the create-document request.
	 */
	private static int ACTIVITY_REQUEST_CODE_CREATE_FILE = 10;

	public SyncChangesLogFragment()
	{
	}

	@Override
	public void onAttach( Context context )
	{
		super.onAttach( context );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Loaded here so the list already exists when onResume builds the adapter.
		logEntries = AppUtils.getDataLoader( getActivity() ).getCollectionSyncLogEntries();

		// Without this the fragment's onCreateOptionsMenu would not be called.
		setHasOptionsMenu( true );
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		inflater.inflate( R.menu.menu_sync_changes_log, menu );
		AppUtils.makeMenuIconsWhite( getActivity(), menu );
		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState )
	{
		// The button belongs to the hosting activity and is hidden while this fragment is shown;
		// the null check covers hosts that have none.
		FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById( R.id.fab );
		if( fab != null ) { fab.hide(); }

		return inflater.inflate( R.layout.fragment_sync_changes_log, container, false );
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if( id == R.id.action_clear )
		{
			// The positive button only dismisses the dialog because its listener is null; the
			// negative button performs the clear.
			new AlertDialog.Builder( getActivity() )
					.setTitle( R.string.alert_clear_sync_log_title )
					.setMessage( R.string.alert_clear_sync_log_text )
					.setPositiveButton( R.string.alert_cancel_button, null )
					.setNegativeButton( R.string.alert_clear_log_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialogInterface, int i )
						{
							// Deletes in the database first, then reloads, so the list and adapter
							// show whatever the database still holds.
							DataLoader dl = AppUtils.getDataLoader( getActivity() );
							dl.deleteAllCollectionSyncLogEntries( getActivity() );
							logEntries = dl.getCollectionSyncLogEntries();
							// The adapter is still null if the menu is used before onResume has
							// built it.
							if( mAdapter != null )
							{
								mAdapter.setData( logEntries );
							}
						}
					} )
					.create()
					.show();
			// Clearing consumes the event; the share action falls through to the superclass call
			// below.
			return true;
		}
		else if( id == R.id.action_share )
		{
			startExportLogFile();
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Looked up on every resume because the view can be recreated while this fragment
		// instance, and so mAdapter, survive.
		recyclerView = (RecyclerView) getView().findViewById( R.id.list );

		if( mAdapter == null )
		{
			LinearLayoutManager llm = new LinearLayoutManager( recyclerView.getContext(), RecyclerView.VERTICAL, false );
			recyclerView.setLayoutManager( llm );
			mAdapter = new MySyncChangesLogAdapter( getActivity(), logEntries );
			recyclerView.setAdapter( mAdapter );
		}
		else
		{
			// A recreated RecyclerView has no adapter or layout manager, so the existing adapter
			// is reattached to it.
			if( recyclerView.getAdapter() == null )
			{
				recyclerView.setLayoutManager( new LinearLayoutManager( recyclerView.getContext(), RecyclerView.VERTICAL, false ) );
				recyclerView.setAdapter( mAdapter );
			}

			// Refreshes the adapter with the current list in case it was replaced while the
			// fragment was away.
			mAdapter.setData( logEntries );
		}

		getActivity().setTitle( getString( R.string.title_collection_sync_log ) );
	}

	private AlertDialog displayAlert( String title, String message )
	{
		// Shows a plain alert with a single OK button and no listener.
		return AppUtils.displayAlert( getActivity(), title, message, getString( R.string.alert_OK ), null );
	}

	private AlertDialog displayModalAlert( String title, String message, int cancelButtonStringRes )
	{
		// Cleared first so a cancel pressed on an earlier export dialog does not stop the new one.
		modalAlertCancelPressed = false;

		AlertDialog dialog = new AlertDialog.Builder( getActivity() )
				.setTitle( title )
				.setMessage( message )
				.setNegativeButton( cancelButtonStringRes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialogInterface, int i )
					{
						modalAlertCancelPressed = true;
					}
				} )
				.create();

		// Back presses and outside taps are ignored, so the cancel button is the only way the user
		// can stop the export from this dialog.
		dialog.setCancelable( false );
		dialog.setCanceledOnTouchOutside( false );

		dialog.show();

		return dialog;
	}

	// writes export file direct, doesnt use sharing
	private File exportLogToJsonFile( final Context context, ArrayList<Play> plays, String filename, final ImportExportHelper.ExportCallback callback )
	{
		// Builds the file in the external storage root, opens it and starts writeJson, returning
		// the file at once while writing goes on; it returns null when creating the path or
		// opening the stream throws.
		File returnFile = null;

		try
		{
			returnFile = new File( Environment.getExternalStorageDirectory().getAbsolutePath(), filename );

			final File finalReturnFile = returnFile;
			// FileOutputStream creates or truncates the file and throws if it cannot be opened,
			// which lands in the catch and yields null.
			final OutputStream out = new FileOutputStream( returnFile );
			writeJson( context, plays, out, new ImportExportHelper.ExportCallback()
			{
				@Override
				public boolean progressUpdateCheckCancel( String message )
				{
					return callback.progressUpdateCheckCancel( message );
				}

				@Override
				public void cancelled()
				{
					try
					{
						// The stream is closed before the partial file is deleted; exceptions are
						// swallowed so the outer callback is still told.
						out.close();
						if( finalReturnFile.exists() )
						{
							finalReturnFile.delete();
						}
					}
					catch( Exception e )
					{
					}
					callback.cancelled();
				}

				@Override
				public void completed()
				{
					Log.d( getClass().getName(), "Wrote to file: " + finalReturnFile.getAbsolutePath() + ", exists: " + finalReturnFile.exists() );

					callback.completed();
				}

				@Override
				public void failed( String errorMessage )
				{
					try
					{
						out.close();
						if( finalReturnFile.exists() )
						{
							finalReturnFile.delete();
						}
					}
					catch( Exception e )
					{
					}
					callback.failed( errorMessage );
				}
			} );

			// Logged after the background task was started, so "exists" reports the file just
			// created by the stream.
			Log.d( getClass().getName(), "Writing to file: " + returnFile.getAbsolutePath() + ", exists: " + returnFile.exists() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			returnFile = null;
		}

		return returnFile;
	}

	/**
	 * A null value with optional true writes nothing, a null with optional false writes "name":
	 * null, and any other value is written as is; the overloads below follow the same rule per
	 * type.
	 */
	private void putNameValue( JsonWriter writer, boolean optional, String name, Boolean value ) throws IOException
	{
		if( value == null )
		{
			if( !optional )
			{
				writer.name( name ).nullValue();
			}
		}
		else
		{
			writer.name( name ).value( value );
		}
	}

	private void putNameValue( JsonWriter writer, boolean optional, String name, Integer value ) throws IOException
	{
		if( value == null )
		{
			if( !optional )
			{
				writer.name( name ).nullValue();
			}
		}
		else
		{
			writer.name( name ).value( value );
		}
	}

	private void putNameValue( JsonWriter writer, boolean optional, String name, Long value ) throws IOException
	{
		if( value == null )
		{
			if( !optional )
			{
				writer.name( name ).nullValue();
			}
		}
		else
		{
			writer.name( name ).value( value );
		}
	}

	private void putNameValue( JsonWriter writer, boolean optional, String name, String value ) throws IOException
	{
		if( value == null )
		{
			if( !optional )
			{
				writer.name( name ).nullValue();
			}
		}
		else
		{
			writer.name( name ).value( value );
		}
	}

	private void putNameValue( JsonWriter writer, boolean optional, String name, Date value ) throws IOException
	{
		if( value == null )
		{
			if( !optional )
			{
				writer.name( name ).nullValue();
			}
		}
		else
		{
			// Dates are written as strings in jsonDateTimeFormat, not as numbers.
			writer.name( name ).value( jsonDateTimeFormat.format( value ) );
		}
	}

	private void startExportLogFile()
	{
		// Lets the user pick where the JSON document is created; EXTRA_TITLE suggests its file
		// name and the chosen URI comes back in onActivityResult.
		Intent intent = new Intent( Intent.ACTION_CREATE_DOCUMENT );
		intent.setType( "application/json" );
		intent.addCategory( Intent.CATEGORY_OPENABLE );
		String title = getString( R.string.export_temp_file_save_header );
		intent.putExtra( Intent.EXTRA_TITLE, "BGStatsSyncLog.json" );

		startActivityForResult( Intent.createChooser( intent, title ), ACTIVITY_REQUEST_CODE_CREATE_FILE );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent resultData )
	{
		// Results for any other request code go to the superclass.
		if( requestCode == ACTIVITY_REQUEST_CODE_CREATE_FILE )
		{
			if( resultCode == Activity.RESULT_OK )
			{
				// The URI of the document the user created; the export writes to it and then
				// shares that same URI.
				final Uri uri = resultData.getData();

				final Context context = getActivity();
				// The AsyncTask delivers these callbacks on the main thread; completed opens a
				// send chooser with the written document as its stream.
				boolean success = exportLogToJsonFile( context, null, uri, new ImportExportHelper.ExportCallback()
				{
					@Override
					public void cancelled()
					{
						if( alertDialog != null )
						{
							alertDialog.dismiss();
						}
						displayAlert( getString( R.string.exporting_dialog_title ), getString( R.string.export_cancelled_dialog_text ) );
					}

					@Override
					public void completed()
					{
						if( alertDialog != null )
						{
							alertDialog.dismiss();
						}

						Intent sendIntent = new Intent( Intent.ACTION_SEND );
						sendIntent.setType( "*/*" );
						sendIntent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.sync_log_file_name ) );
						sendIntent.putExtra( Intent.EXTRA_STREAM, uri );
						startActivity( Intent.createChooser( sendIntent, getString( R.string.export_file_header ) ) );
					}

					@Override
					public void failed( String errorMessage )
					{
						if( alertDialog != null )
						{
							alertDialog.dismiss();
						}
						displayAlert( getString( R.string.exporting_dialog_title ), getString( R.string.export_failed_dialog_text ) + "\n\n" + errorMessage );
					}

					@Override
					public boolean progressUpdateCheckCancel( String progressMessage )
					{
						if( alertDialog != null )
						{
							alertDialog.setMessage( progressMessage );
						}
						return modalAlertCancelPressed;
					}
				} );
				// The modal dialog is created after the task has started, but the callbacks also
				// run on the main thread, which is still inside this method, so alertDialog is
				// assigned before any of them can use it.
				if( success )
				{
					alertDialog = displayModalAlert( getString( R.string.exporting_dialog_title ), getString( R.string.exporting_dialog_text ), R.string.alert_cancel_button );
				}
				else
				{
					displayAlert( getString( R.string.exporting_dialog_title ), getString( R.string.export_file_creation_error ) );
				}
			}
		}
		else
		{
			super.onActivityResult( requestCode, resultCode, resultData );
		}

	}

	/**
	 * Writes to a fixed file name in the external storage root instead of a chosen document, and
	 * shares it as a file URI on completion.
	 */
	private void startSendLogFile()
	{
		final Context context = getActivity();
		exportFile = exportLogToJsonFile( context, null, "BGStatsSyncLog.json", new ImportExportHelper.ExportCallback()
		{
			@Override
			public void cancelled()
			{
				if( alertDialog != null )
				{
					alertDialog.dismiss();
				}
				displayAlert( getString( R.string.exporting_dialog_title ), getString( R.string.export_cancelled_dialog_text ) );
			}

			@Override
			public void completed()
			{
				if( alertDialog != null )
				{
					alertDialog.dismiss();
				}

				Intent sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "*/*" );
				sendIntent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.sync_log_file_name ) );
				// exportFile was assigned on the main thread before this callback can run there,
				// so it points to the file just written.
				sendIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( exportFile ) );
				startActivity( Intent.createChooser( sendIntent, getString( R.string.export_file_header ) ) );
			}

			@Override
			public void failed( String errorMessage )
			{
				if( alertDialog != null )
				{
					alertDialog.dismiss();
				}
				displayAlert( getString( R.string.exporting_dialog_title ), getString( R.string.export_failed_dialog_text ) + "\n\n" + errorMessage );
			}

			@Override
			public boolean progressUpdateCheckCancel( String progressMessage )
			{
				if( alertDialog != null )
				{
					alertDialog.setMessage( progressMessage );
				}
				return modalAlertCancelPressed;
			}
		} );
		// A null file means the file could not be opened, so no export is running and only an
		// error alert is shown.
		if( exportFile != null )
		{
			alertDialog = displayModalAlert( getString( R.string.exporting_dialog_title ), getString( R.string.exporting_dialog_text ), R.string.alert_cancel_button );
		}
		else
		{
			displayAlert( getString( R.string.exporting_dialog_title ), getString( R.string.export_file_storage_error ) );
		}
	}

	public static String updateTextForEntry( Context context, CollectionSyncLogEntry entry )
	{
		// Starts from the "no change" text, which is kept when none of the flags below is set.
		String text = context.getString( R.string.no_change );
		// Outgoing changes check newItem, then update, then delete; for example, an outgoing entry
		// with both newItem and update set gives the "item added" text.
		if( entry.getOutgoingChange() )
		{
			if( entry.getNewItem() )
				text = context.getString( R.string.bgg_item_added );
			else if( entry.getUpdate() )
				text = context.getString( R.string.bgg_item_updated );
			else if( entry.getDelete() )
				text = context.getString( R.string.bgg_status_deleted );
		}
		else
		{
			// Incoming changes check newGame before newItem, so a new local game hides the "copy
			// added" text.
			if( entry.getNewGame() )
				text = context.getString( R.string.local_game_added );
			else if( entry.getNewItem() )
				text = context.getString( R.string.local_copy_added );
			else if( entry.getUpdate() )
				text = context.getString( R.string.local_copy_updated );
			else if( entry.getDelete() )
				text = context.getString( R.string.local_copy_deleted );
		}
		return text;
	}

	private void writeJson( final Context context, final ArrayList<Play> plays, final OutputStream out, final ImportExportHelper.ExportCallback callback )
	{
		// Runs on THREAD_POOL_EXECUTOR rather than the default serial executor; doInBackground
		// returns null on success or the exception message, which onPostExecute turns into
		// completed or failed.
		new AsyncTask<String, String, String>()
		{
			@Override
			protected void onCancelled()
			{
				callback.cancelled();
			}

			@Override
			protected String doInBackground( String... strings )
			{
				String errorText = null;
				try
				{
					// Writes UTF-8 JSON shaped as {"exportDate": ..., "logs": [ ... ]}, one object
					// per log entry.
					JsonWriter writer = new JsonWriter( new OutputStreamWriter( out, "UTF-8" ) );
					writer.beginObject();
					{
						putNameValue( writer, REQ, "exportDate", new Date() );
						writer.name( "logs" );
						{
							writer.beginArray();

							for( CollectionSyncLogEntry entry : logEntries )
							{
								// Checked once per entry; returning here leaves the stream open
								// for the cancelled wrapper to close.
								if( isCancelled() ) { return null; }

								writer.beginObject();

								putNameValue( writer, REQ, "gameName", entry.getGameName() );
								putNameValue( writer, REQ, "bggId", entry.getBggGameId() );
								putNameValue( writer, REQ, "collectionId", entry.getBggCollectionId() );
								// The "changed" field holds the same label that updateTextForEntry
								// builds for display.
								putNameValue( writer, REQ, "changed", updateTextForEntry( getActivity(), entry ) );
								putNameValue( writer, REQ, "syncDate", entry.getSyncDate() );

								// The old and new status objects use OPT, so fields with null
								// values are left out, giving {} when all of them are null.
								writer.name( "oldStatus" );
								writer.beginObject();
								putNameValue( writer, OPT, "modificationDate", entry.getOldLastModificationDate() );
								putNameValue( writer, OPT, "collectionStatusBitmap", entry.getOldStatus() );
								putNameValue( writer, OPT, "wishlistStatus", entry.getOldWishlistStatus() );
								putNameValue( writer, OPT, "versionName", entry.getOldVersionName() );
								putNameValue( writer, OPT, "versionId", entry.getOldVersionId() );
								putNameValue( writer, OPT, "oldCollectionData", entry.getOldCollectionData() );
								putNameValue( writer, OPT, "oldMetaData", entry.getOldMetaData() );
								writer.endObject();

								writer.name( "newStatus" );
								writer.beginObject();
								// The new status uses the sync date as its modification date.
								putNameValue( writer, OPT, "modificationDate", entry.getSyncDate() );
								putNameValue( writer, OPT, "collectionStatusBitmap", entry.getNewStatus() );
								putNameValue( writer, OPT, "wishlistStatus", entry.getNewWishlistStatus() );
								putNameValue( writer, OPT, "versionName", entry.getNewVersionName() );
								putNameValue( writer, OPT, "versionId", entry.getNewVersionId() );
								putNameValue( writer, OPT, "newCollectionData", entry.getNewCollectionData() );
								putNameValue( writer, OPT, "newMetaData", entry.getNewMetaData() );
								writer.endObject();

								writer.endObject();
							}

							writer.endArray();
						}

					}
					writer.endObject();
					// Closing the JsonWriter closes the OutputStreamWriter and with it the stream
					// underneath.
					writer.close();
				}
				catch( Exception e )
				{
					e.printStackTrace();
					// Any exception during writing becomes the message passed to the failed
					// callback.
					errorText = e.getMessage();
				}
				return errorText;
			}


			@Override
			protected void onPostExecute( String errorText )
			{
				if( errorText == null )
				{
					callback.completed();
				}
				else
				{
					callback.failed( errorText );
				}
			}

			@Override
			protected void onProgressUpdate( String... strings )
			{
				// A true answer from the callback cancels the task with interruption.
				if( callback.progressUpdateCheckCancel( strings[0] ) )
				{
					cancel( true );
				}
			}
		}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	// writes the log as JSON to the document behind the given uri
	public boolean exportLogToJsonFile( final Context context, ArrayList<Play> plays, final Uri uri, final ImportExportHelper.ExportCallback callback )
	{
		// Returns false only when opening the stream or starting writeJson throws; the outcome of
		// the write itself arrives later through the callback.
		boolean success = true;

		try
		{
			final OutputStream out = context.getContentResolver().openOutputStream( uri );

			writeJson( context, plays, out, new ImportExportHelper.ExportCallback()
			{
				@Override
				public boolean progressUpdateCheckCancel( String message )
				{
					return callback.progressUpdateCheckCancel( message );
				}

				@Override
				public void cancelled()
				{
					try
					{
						// openOutputStream can return null, so the stream is checked first; after
						// closing it, the document is reopened for writing and closed again
						// straight away.
						if( out != null )
						{
							out.close();
							context.getContentResolver().openOutputStream( uri ).close();
						}
					}
					catch( Exception e ) {}
					callback.cancelled();
				}

				@Override
				public void completed()
				{
					Log.d( getClass().getName(), "wrote to: " + String.valueOf( uri ) );

					// The stream is closed before the outer callback starts sharing the URI.
					try
					{
						if( out != null )
						{
							out.close();
						}
					}
					catch( Exception e ) {}
					callback.completed();
				}

				@Override
				public void failed( String errorMessage )
				{
					try
					{
						if( out != null )
						{
							out.close();
							context.getContentResolver().openOutputStream( uri ).close();
						}
					}
					catch( Exception e ) {}
					callback.failed( errorMessage );
				}
			} );

			// Logged as soon as the background write has been started, not when it finishes.
			Log.d( getClass().getName(), "Writing to: " + uri );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			success = false;
		}

		return success;
	}
}
