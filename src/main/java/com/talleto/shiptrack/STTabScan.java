/*
 * Runs the scan tab, where a reference number arrives by typing plus Enter or the action bar Go
 * button, from the camera scanner screen, from a polled Bluetooth SPP buffer, from the Sonim KDC
 * SDK or from a "Check Barcode" broadcast. Each input is normalised by BarcodeProcessor into the
 * text field, then checkAssignedToMe validates it and, when dispatch is on, asks the server about
 * the job. checkBarcodeStatus then asks for the item status, and falls back to local dispatch jobs
 * or processBarcodeOffline when the call fails. The volatile isProcessing flag lets one scan
 * through at a time. Every dead end clears it, re-arms the scanner listeners and resets
 * STDevicesManager, and every successful path leaves for the batch scan or update shipment screen
 * through GoingToBatchscan.
 */
package com.talleto.shiptrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.barcode_decoders.BarcodeProcessor;
import com.talleto.shiptrack.managers.IBarcodeProcessor;
import com.talleto.shiptrack.managers.STBarcodeManager;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STDispatchManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSonimKDCManager;
import com.talleto.shiptrack.managers.SoundManager;
import com.talleto.shiptrack.object_daos.DispatchJobItemDAO;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.DispatchJobItem;
import com.talleto.shiptrack.object_models.ServerResponse;
import com.talleto.shiptrack.object_models.enums.ScanType;
import com.talleto.shiptrack.services.web.DispatchClient;
import com.talleto.shiptrack.services.web.ShiptrackClient;
import com.talleto.shiptrack.services.web.listeners.WebServiceCallback;
import com.talleto.shiptrack.utilities.STConstants;
import com.talleto.shiptrack.utilities.TabInterface;
import com.talleto.shiptrack.utilities.btDevice.SPPScanner;
import com.talleto.shiptrack.views.CustomActionBar;
import com.talleto.shiptrack.views.FragmentWithBadge;
import com.talleto.shiptrack.views.ICustomActionBarFragment;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import pelvatia.kdc.sdk.KDCBarcodeDataReceivedListener;
import pelvatia.kdc.sdk.KDCConnectionListenerEx;
import pelvatia.kdc.sdk.KDCData;

/**
 * The interfaces let STBarcodeManager call back into barcodeProcessed and getProcessorContext, and
 * let the KDC SDK hand scans and connection changes to BarcodeDataReceived and ConnectionChanged.
 */
public class STTabScan extends FragmentWithBadge implements
		IBarcodeProcessor, KDCBarcodeDataReceivedListener, KDCConnectionListenerEx,TabInterface,ICustomActionBarFragment
{
	private EditText txtCarrierRef;
	private Button btnScan;
	private ImageButton btnInfo;
	private ImageButton btnAddressBook;
	private ImageView imgCompanyLogo;
	private ProgressBar progressBar;
	private STBarcodeManager barcodeManager;
	private SoundManager soundManager;
	private DispatchJobItemDAO dispatchJobItemDAO;
	private ImageButton btnBulkScan;
	/**
	 * checkAssignedToMe upper-cases the field first and compares it to this ignoring case, so
	 * typing or scanning "bulkscanmodeon" opens bulk scan, but only when bulkScanEnabled is true.
	 */
	private final String BULK_SCAN_MODE_ON = "BULKSCANMODEON";
	/**
	 * Holds the result of the last STSonimKDCManager start call; it is only read back through
	 * isSonimKDCScannerStarted.
	 */
	private boolean sonimKDCScannerStarted;

	// Bluetooth scanning
	// We use a single instance of SPPScanner
	SPPScanner bt = SPPScanner.getInstance();
	/**
	 * True while the progress bar is shown; the action bar Go button does nothing while it is set.
	 */
	private Boolean disableTouch = false;
	/**
	 * Set in onStart and onTabSelected and cleared in onStop and onPause; the Bluetooth polling
	 * thread returns as soon as it finds this false.
	 */
	private volatile Boolean listenForScans = false;
	/**
	 * Loop condition of every Bluetooth polling thread; set in onResume and cleared in onPause, so
	 * all running threads end within one 500 ms poll after a pause.
	 */
	private volatile boolean scanThreadRunning = false;
	/**
	 * Gate so that only one scan is handled at a time. It is set when a scan is accepted or the
	 * progress bar is shown, and cleared on each error path, on Cancel, in barcodeProcessed with
	 * an empty batch and in GoingToBatchscan.
	 */
	private volatile Boolean isProcessing = false;
	/**
	 * Set and cleared inside the same click handler; startActivityForResult returns at once, so
	 * this only guards the span of that one call.
	 */
	private boolean isPhoneScannerOn = false;
	private Boolean goingToBatchScan = false;
	/**
	 * Synchronized because the Bluetooth polling thread reads the flag while the UI thread sets
	 * it.
	 */
	public synchronized Boolean isGoingToBatchScan() {
		return goingToBatchScan;
	}
	public synchronized void setGoingToBatchScan(Boolean goingToBatchScan) {
		this.goingToBatchScan = goingToBatchScan;
	}

	/**
	 * The "ShipTrack" preferences, opened in onCreateView; every BarcodeProcessor built in this
	 * class reads from it.
	 */
	private SharedPreferences pref;
	// Required Shared Preferences properties.
	private Boolean carrierRefRequired = false;
	/**
	 * Inflated once in onCreateView and returned to the framework as the fragment's view.
	 */
	private View rootView;
	/**
	 * Read from UseLocalAddressBook in onCreateView; it decides whether the address book button is
	 * shown and enabled.
	 */
	private Boolean addressBookEnabled = false;
	/**
	 * Read from EnableBulkConsolidationScanningOption; it decides whether the bulk scan button is
	 * wired up and whether the bulk keyword is honoured.
	 */
	private Boolean bulkScanEnabled = false;

	// Broadcast receiver for the "Process Batch Shipment Items" broadcast.
	private BroadcastReceiver processBatchShipmentItems = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Delivered on the main thread by LocalBroadcastManager; startIntentWithBatchItems
			// returns without acting when the batch is empty or the batch screen is already open.
			startIntentWithBatchItems();
		}
	};

	/**
	 * Broadcast receiver for the "Check Barcode" broadcast that sets the given
	 * reference number and checks it.
	 */
	private BroadcastReceiver checkBarcodeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Unlike the other inputs, this text is not passed through BarcodeProcessor before the
			// check, and it is tagged ScanType.ASSUMED.
			txtCarrierRef.setText(intent.getStringExtra("carrierRef"));
			checkAssignedToMe(ScanType.ASSUMED);
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();
		// Must be true before ListenForBarcode, or a polling thread would return on its first
		// pass.
		listenForScans = true;

		// On the first start scanThreadRunning is still false, so a thread started here ends at
		// once; onResume sets the flag and starts another through onTabSelected.
		ListenForBarcode();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Stops the polling threads from reading the buffer while the fragment is not visible.
		listenForScans = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Has to be set before onTabSelected calls ListenForBarcode, otherwise the new polling
		// thread's loop would not run.
		scanThreadRunning = true;
		onTabSelected();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The sound manager plays the positive, negative and item-assigned tones used by the paths
		// below.
		soundManager = SoundManager.getSingleInstance();
		pref = getActivity().getSharedPreferences("ShipTrack", Context.MODE_PRIVATE);

		// NewShipmentsRequireRefNo picks which branch startIntentWithBatchItems takes and whether
		// processBarcodeOffline enforces the reference number regex.
		carrierRefRequired = pref.getBoolean("NewShipmentsRequireRefNo", false);
		addressBookEnabled = pref.getBoolean("UseLocalAddressBook", false);
		bulkScanEnabled = pref.getBoolean("EnableBulkConsolidationScanningOption", false);

		// Create the root view.
		rootView = inflater.inflate(R.layout.fragment_sttabscan, container,
				false);
		// Used by the offline fallback to look up dispatch job items stored on the device.
		dispatchJobItemDAO = new DispatchJobItemDAO(getActivity());

		// Create the progress bar.
		progressBar = rootView
				.findViewById(R.id.scan_progress_bar);
		// Starts INVISIBLE because turnProgressBarOn only shows the bar when it is INVISIBLE or
		// GONE.
		progressBar.setVisibility(View.INVISIBLE);

		// Create the company logo image and set it to the current company's
		// logo.
		imgCompanyLogo = rootView
				.findViewById(R.id.scan_img_companyLogo);
		// A stored logo is Base64 text. When it holds no comma, lastIndexOf returns -1 and the
		// substring starts at index 0, so the whole string is decoded.
		if (pref.getString("carrierLogo", "").length() > 0)
		{
			// Skip any data URI prefix up to and including the last comma.
			byte[] decodedString = Base64.decode(pref.getString("carrierLogo", "").substring(
					pref.getString("carrierLogo", "").lastIndexOf(",") + 1),
					Base64.DEFAULT);
			Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(decodedString, 0, decodedString.length);
			// Shows the logo decoded from the stored text in place of the placeholder.
			imgCompanyLogo.setImageBitmap(bitmap);
		}
		else
		{
			// We set the company logo here for systems that don't have the
			// carrierLogo property saved
			imgCompanyLogo.setImageDrawable(getResources().getDrawable(
					getResources().getIdentifier(
							"@drawable/im_scan_placeholder", null,
							getActivity().getPackageName())));
		}

		// Create the reference number text field.
		txtCarrierRef = rootView
				.findViewById(R.id.scan_txt_carrierRef);
		// Only the key-up of Enter triggers a check, so one press is handled once. Returning true
		// consumes it, and every other key returns false so normal typing still reaches the field.
		txtCarrierRef.setOnKeyListener(new View.OnKeyListener() 
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				if (event != null && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) 
				{
					// The field's text is normalised in place before the check, so what
					// checkAssignedToMe reads is the processed barcode, tagged MANUAL.
					BarcodeProcessor processor = new BarcodeProcessor(pref);
					txtCarrierRef.setText(processor.processBarcode(txtCarrierRef.getText().toString(), true));
					checkAssignedToMe(ScanType.MANUAL);
					return true;
				}
				return false;
			}
		});
		// Focus lets a keyboard-wedge scanner or the soft keyboard type straight into the
		// reference field.
		txtCarrierRef.requestFocus();

		// Create the custom scanner button.
		btnScan = rootView.findViewById(R.id.scan_btn_scan);
		btnScan.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// The flag is set and cleared around startActivityForResult. The scanner screen's
				// barcode comes back through onActivityResult with request code 0.
				if (!isPhoneScannerOn)
				{
					isPhoneScannerOn = true;
					startActivityForResult(new Intent(getActivity(), STScanner.class), 0);
					// The push-up animation replaces the default activity transition for the
					// scanner screen.
					getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
					isPhoneScannerOn = false;
				}
			}
		});
		
		// Create the info button
		btnInfo = rootView
				.findViewById(R.id.scan_btn_info);
		// Shows a static information dialog with a single OK button and no follow-up action.
		btnInfo.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(getResources()
						.getString(R.string.alert_msg_title_info));
				builder.setMessage(getResources().getString(
						R.string.alert_msg_message_info));
				builder.setPositiveButton(
						getResources().getString(
								R.string.alert_msg_option_ok), null);
				builder.show();
			}
		});

		// Setup address book
		btnAddressBook = rootView.findViewById(R.id.imgbtn_Address_Book);
		btnAddressBook.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// Tells the address book screen it was opened from this tab.
				STDevicesManager.getInstance().setIsOpenedFromTabScan(true);
				
				Intent intent = new Intent(getActivity(),STAddressBook.class);
				// Uses request code 0 like the scanner button. onActivityResult does not check the
				// code, so any RESULT_OK carrying a "barcode" extra is handled the same way.
				startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}

		});
		
		// Hidden with GONE rather than INVISIBLE, so the disabled button takes no space in the
		// layout.
		if (addressBookEnabled) 
		{
			btnAddressBook.setVisibility(View.VISIBLE);
			btnAddressBook.setEnabled(true);
		} 
		else
		{
			btnAddressBook.setVisibility(View.GONE);
			btnAddressBook.setEnabled(false);
		}

		// Bulk Scan Setup
		if(bulkScanEnabled)
		{
			// The button is only looked up and given a listener here, so btnBulkScan stays null
			// whenever bulk scan is off.
			btnBulkScan = rootView.findViewById(R.id.imgbtn_bulk_scan);
			btnBulkScan.setVisibility(View.VISIBLE);
			btnBulkScan.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					activateBulkScan();
				}
			});
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registers the fragment for options menu callbacks.
		setHasOptionsMenu(true);

		// Registered in onCreate and unregistered in onDestroy, so both receivers stay live for
		// the fragment's whole life, including while another screen is on top.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(checkBarcodeReceiver,
				new IntentFilter("Check Barcode"));
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(processBatchShipmentItems,
				new IntentFilter("Process Batch Shipment Items"));

		// The shared barcode manager validates codes and interprets the item status responses.
		barcodeManager = STBarcodeManager.getInstance();
	}

	//==================================================================================================================
	//-------------- Utility Methods --------------------------------------------------------
	//==================================================================================================================

	/**
	 * Hide progress bar.
	 */
	private void turnProgressBarOff()
	{
		// Callers include web service callback threads, so the UI work is posted to the main
		// thread; when getActivity is null the request is dropped.
		if(getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
				    // Acts only when the bar is visible. It re-enables the controls and touch but
				    // leaves isProcessing alone, since each path clears that itself.
				    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) 
				    {
						progressBar.setVisibility(View.GONE);
						txtCarrierRef.setEnabled(true);
						btnScan.setEnabled(true);
						btnInfo.setEnabled(true);
						disableTouch = false;
				    }
				}
			});
		}
	}

	/** Turn progress bar on
	 */
	private void turnProgressBarOn()
	{
		// runOnUiThread runs the block at once when already on the main thread and queues it
		// otherwise.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Acts only when the bar is hidden. Setting isProcessing here makes the
					// Bluetooth thread and the KDC handler drop scans until some path clears it.
					if (progressBar != null) {
						if (progressBar.getVisibility() == View.INVISIBLE
								|| progressBar.getVisibility() == View.GONE) {
							progressBar.setVisibility(View.VISIBLE);
							txtCarrierRef.setEnabled(false);
							btnScan.setEnabled(false);
							btnInfo.setEnabled(false);

							isProcessing = true;
							disableTouch = true;
						}
					}
				}
			});
		}
	}

	/// <summary>
	/// Start listening for barcode triggers from the bluetooth scanner
	/// </summary>
	private void ListenForBarcode()
	{
		// Does nothing unless the Bluetooth scanner is enabled in STDevicesManager.
		if (STDevicesManager.getInstance().getUseBTScanner())
		{
			//Check if this is called in the past
			//Clear it first
			if (bt != null)
			{
				String data = "";
				// Drains the buffer until getScanData returns an empty string, so scans made
				// before listening starts are thrown away instead of being processed late.
				do
				{
					data = bt.getScanData();
					if (data.length() == 0 || data.equals("") || data.isEmpty())
						break;
				}
				while (true);
			}

			//Start the background task to listen for barcode scans from bluetooth scanner
			final Handler scanHandler = new Handler();
			// The handler above is bound to the caller's thread, so the text field is touched only
			// inside its posted runnable. Each call starts another thread, and every such thread
			// loops while scanThreadRunning stays true.
			Thread scanThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while (scanThreadRunning)
					{
						try
						{
							// A sleep interrupted early only prints the trace; the loop then reads
							// the buffer right away.
							Thread.sleep(500); //This is the rate at which the scan buffer is read
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						try
						{
							// While a scan is processing, or once the activity is finishing, the
							// else branch breaks out and this thread ends.
							if (!isProcessing && !getActivity().isFinishing())
							{
								if (!listenForScans)
									return;
								// The thread also ends unless the action bar title equals
								// title_section3, so scans are only read while this tab's title is
								// showing.
								if (!getActivity().getActionBar().getTitle().toString().equals(getResources().getString(R.string.title_section3)))
									return;

								// GoingToBatchscan and activateBulkScan set this flag, so a thread
								// started while leaving for the batch screen ends on its next
								// pass.
								if (isGoingToBatchScan()) return;

								// Read data from the buffer if there is a scan
								final String scannedData = bt.getScanData();
								// Because isProcessing was just checked false, this condition
								// holds on every pass, and a runnable is posted even for an empty
								// read; the runnable then ignores empty data.
								if (!isProcessing || scannedData.length() <= 0)
								{
									scanHandler.post(new Runnable()
									{
										public void run()
										{
											// The check is repeated on the main thread because
											// another scan may have set isProcessing between the
											// read and this runnable running.
											if (scannedData.length() > 0 && !isProcessing)
											{
												isProcessing = true;
												if (scannedData.length() > 0 && !isGoingToBatchScan())
												{
													//Process the scanned barcode
													BarcodeProcessor processor = new BarcodeProcessor(pref);
													// Set scanned barcode to text box
													txtCarrierRef.setText(processor.processBarcode(scannedData, true));
													// Bluetooth scans go through the same normalisation
													// and check as the other inputs, tagged SCANNER.
													checkAssignedToMe(ScanType.SCANNER);
												}
											}
										}
									});
								}
							}
							else break;
						}
						catch(Exception ex)
						{
							//Warning, leave this here to avoid crashing.
						}
					}
				}
			});
			// The whole loop body is wrapped in a catch-all, so any exception while polling skips
			// that pass and the thread keeps going.
			scanThread.start();
		}
	}

	/**
	 * Listen for barcodes using the Sonim KDC scanner.
	 */
	private void ListenForBarcodeKDC()
	{
		// Passes this fragment as both the data and connection listener, so KDC scans arrive in
		// BarcodeDataReceived.
		sonimKDCScannerStarted = STSonimKDCManager.getInstance().start(this, this);
	}

	//==================================================================================================================
	//-------------- Shiptrack Methods --------------------------------------------------------
	//==================================================================================================================

	/**
	 * Checks if the given reference number is assigned to the current
	 * user.
	 * @param scanType 
	 */
	private void checkAssignedToMe(final ScanType scanType)
	{
		// A broadcast can arrive before onCreateView has created the field; in that case the check
		// is logged and skipped.
		if (txtCarrierRef == null)
		{
			Log.wtf("checkAssignedToMe", "txtCarrierRef should not be null");
			return;
		}
		// Showing the bar sets isProcessing, so no further scan starts while this one is checked.
		turnProgressBarOn();
		// Upper-casing first means the comparisons below, and the value sent to the server, are
		// upper case; "ab12" becomes "AB12".
		txtCarrierRef.setText(txtCarrierRef.getText().toString().toUpperCase());
		//If bulk-scan on, don't check assignment
		if(bulkScanEnabled && BULK_SCAN_MODE_ON.equalsIgnoreCase(txtCarrierRef.getText().toString()))
		{
			activateBulkScan();
		}
		else if(!txtCarrierRef.getText().toString().isEmpty() && !txtCarrierRef.getText().toString().equals(getResources().getString(R.string.title_speedscanmondeon)))
		{
			// Any ordinary reference number turns speed mode off; only the speed scan keyword
			// below turns it on.
			STDevicesManager.getInstance().setIsSpeedModeOn(false);

			// An invalid code gets a dialog and a negative tone. The gate is released and the
			// listeners re-armed so the next scan is accepted, and the field and device state are
			// cleared.
			if(!barcodeManager.isValidBarcode(txtCarrierRef.getText().toString())) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getResources().getString(R.string.alert_msg_title_invalidbc));
				builder.setMessage(getResources().getString(R.string.alert_msg_message_invalidbc));
				builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), null);

				builder.show();
				soundManager.playNegativeFeedbackTone();
				isProcessing = false;

				if(STDevicesManager.getInstance().getConnectSonimKDC())
				{
					ListenForBarcodeKDC();
				}
				if(STDevicesManager.getInstance().getUseBTScanner())
				{
					ListenForBarcode();
				}

				txtCarrierRef.setText("");
				STDevicesManager.getInstance().reset();
				turnProgressBarOff();
			}
			else
			{
				// With dispatch on, the server is asked first whether the job is assigned to the
				// user before the item status is checked.
				if (STDispatchManager.getInstance().dispatchEnabled())
				{
					DispatchClient.getBetaInstance().isJobAssignedToMe(
							txtCarrierRef.getText().toString(),
							new WebServiceCallback("JobIsAssignedToMe")
							{
								@Override
								public void onFailure(Request request)
								{
									// A failed request does not block the scan: it goes on to the
									// status check on the main thread.
									if (getActivity() != null)
									{
										getActivity().runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												checkBarcodeStatus(scanType);
											}
										});
									}
								}

								@Override
								public void onSuccess(Response response) throws IOException
								{
									try
									{
										// onSuccess runs off the UI thread, hence runOnUiThread
										// below. A failure reading the body logs, hides the
										// progress bar and listens again, and the status check
										// does not run.
										String serverResponse = response.body().string();
										// The raw body is logged both as a web service call and to
										// the console before it is compared.
										STLogger.getInstance().logWebServiceCall("JobIsAssignedToMe", serverResponse);
										STLogger.getInstance().logToConsole("checkAssignedToMe", "Server Response: " + serverResponse);
										final String finalServerResponse = serverResponse;

										getActivity().runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												// Only the exact body "2" stops for the confirmation
												// dialog, which shows the reference number; any
												// other body goes straight on to the status check.
												if (finalServerResponse.equals("2"))
												{
													turnProgressBarOff();

													soundManager.playItemAssignedFeedbackTone();

													AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
													builder.setTitle(getResources().getString(
															R.string.alert_msg_title_itemassigned));
													builder.setMessage(getString(
															R.string.alert_msg_message_itemassigned,
															txtCarrierRef.getText().toString()));

													builder.setPositiveButton(
															getResources().getString(R.string.alert_msg_option_ok),
															new DialogInterface.OnClickListener()
															{
																public void onClick(DialogInterface dialog, int which)
																{
																	// OK continues with the status check, which needs
																	// the reference number still in the field.
																	checkBarcodeStatus(scanType);
																}
															});

													builder.setNegativeButton("Cancel",
															new DialogInterface.OnClickListener()
															{
																@Override
																public void onClick(DialogInterface dialog, int which)
																{
																	// Cancel abandons the scan and resets it the same
																	// way as the error paths; the progress bar was
																	// already hidden before the dialog.
																	isProcessing = false;
																	if (STDevicesManager.getInstance().getConnectSonimKDC())
																	{
																		ListenForBarcodeKDC(); //Enable the listener
																	}
																	if (STDevicesManager.getInstance().getUseBTScanner())
																	{
																		ListenForBarcode(); //Enable the listener
																	}
																	txtCarrierRef.setText("");
																	STDevicesManager.getInstance().reset();
																}
															});

													builder.show();
												}
												else
												{
													checkBarcodeStatus(scanType);
												}
											}
										});
									}
									catch (Exception ex)
									{
										// Hiding the bar is posted to the main thread by
										// turnProgressBarOff itself, while the listeners are
										// re-armed in a runnable of their own.
										turnProgressBarOff();
										isProcessing = false;
										if (getActivity() != null)
										{
											getActivity().runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													if (STDevicesManager.getInstance().getConnectSonimKDC())
													{
														ListenForBarcodeKDC();
													}
													if (STDevicesManager.getInstance().getUseBTScanner())
													{
														ListenForBarcode();
													}
												}
											});
										}
										STLogger.getInstance().logWebServiceCall("JobIsAssignedToMe", ex.toString());
										STLogger.getInstance().logToConsole("checkAssignedToMe", "Server Response Parse Error " + ex.toString());
									}
								}
							});
				}
				else //Dispatch is not enabled- check the barcode status instead.
				{
					// With dispatch off, the assignment question is skipped and the status check
					// starts at once.
					checkBarcodeStatus(scanType);
				}

			}
		} 
		else
		{
			// This branch is reached for an empty field or the speed scan keyword. The keyword
			// opens the batch scan screen with speed mode on instead of checking anything.
			if(txtCarrierRef.getText().toString().equals(getResources().getString(R.string.title_speedscanmondeon)))
			{
				// Load batch scan screen
				Intent intent = new Intent(getActivity(), STBatchScan.class);
				STDevicesManager.getInstance().setIsSpeedModeOn(true);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				txtCarrierRef.setText("");
				turnProgressBarOff();

				// Marks the tab as leaving and releases the gate, so the Bluetooth thread stops
				// while the batch screen is open.
				GoingToBatchscan();
			}
			else
			{
				// An empty field gets a "no reference number" dialog and a negative tone, and the
				// scan is reset.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getResources().getString(R.string.alert_msg_title_refnumber));
				builder.setMessage(getResources().getString(R.string.alert_msg_message_refnumber_norefnumber));
				builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), null);

				soundManager.playNegativeFeedbackTone();

				isProcessing = false;

				if (STDevicesManager.getInstance().getConnectSonimKDC()) { ListenForBarcodeKDC(); }
				if (STDevicesManager.getInstance().getUseBTScanner()) { ListenForBarcode(); }

				txtCarrierRef.setText("");
				STDevicesManager.getInstance().reset();

				builder.show();

				turnProgressBarOff();
			}
		}
	}

	/**
	 * Checks the status of the barcode given by the user.
	 * @param scanType 
	 */
	private void checkBarcodeStatus(final ScanType scanType)
	{
		// Called again from the dispatch callbacks; the bar may already be showing, and in that
		// case this does nothing.
		turnProgressBarOn();

		// A copy of the ASR items is taken before the reset and written back after it, so this
		// method leaves that list as it was whatever the reset does.
		ArrayList<String> allASRItems = new ArrayList<>(STBatchShipmentManager.getInstance().getASRItems());

		STDevicesManager.getInstance().reset();
		STBatchShipmentManager.getInstance().setASRItems(allASRItems);

		// Make a call to the web service to check if the barcode is currently in use.
		if(!txtCarrierRef.getText().toString().isEmpty())
		{
			// The field is upper-cased again because this can be reached from the assignment
			// dialog. The request itself sends the trimmed text, so "AB12 " is sent as "AB12".
			txtCarrierRef.setText(txtCarrierRef.getText().toString().toUpperCase());
			ShiptrackClient.getBetaInstance().checkBarcodeStatus(txtCarrierRef.getText().toString().trim(), new WebServiceCallback("GetItemStatus")
			{
				@Override
				public void onFailure(Request request)
				{
					// If there is an error with the web service, we process the barcode offline.
					if(getActivity() != null)
					{
						// When the status service is unreachable, dispatch items saved on the
						// device for this reference are used if there are any; otherwise the
						// barcode is handled fully offline.
						getActivity().runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								if(dispatchJobItemDAO.hasDispatchJobItems(txtCarrierRef.getText().toString()))
								{									
									STLogger.getInstance().logToConsole("checkBarcodeStatus", "Loading dispatch Job from DB.");
									
									loadDispatchJob(scanType);
								}
								else
								{
									// If there is an error with the web service, we process the barcode offline.
									STLogger.getInstance().logToConsole("checkBarcodeStatus", "Processing barcode offline.");
									
									processBarcodeOffline(scanType);
								}
							}
						});
					}

					// Posted to the main thread after the runnable above, so it runs once the
					// fallback has run.
					turnProgressBarOff();
				}

				@Override
				public void onSuccess(Response response) throws IOException 
				{
					try {
						Gson gson = new GsonBuilder().create();
						// The body is parsed as JSON into a ServerResponse. A body that is not
						// valid JSON throws, and the catch below takes the same offline fallback
						// as a failed request.
						final ServerResponse serverResponse = gson.fromJson(response.body().string(), ServerResponse.class);

						STLogger.getInstance().logWebServiceCall("GetItemStatus", serverResponse.getBody());
						STLogger.getInstance().logToConsole("checkBarcodeStatus", "Server Response: " + serverResponse.getBody());

						getActivity().runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								// A body of exactly "Exception" runs the offline processing first,
								// while the field still holds the reference. The response is still
								// handed to the barcode manager afterwards.
								if("Exception".equals(serverResponse.getBody()))
								{
									processBarcodeOffline(scanType);
								}
									
								// The field is cleared before the response is handed on; the
								// barcode manager then reports back through barcodeProcessed.
								txtCarrierRef.setText("");

								// STBatchScan is passed as the screen to go to, and this fragment
								// as the IBarcodeProcessor that receives the callback.
								STBarcodeManager.getInstance().processBarcodeStatusResponse(serverResponse, STBatchScan.class, STTabScan.this, null, scanType);
							}
						});
					}
					catch (Exception ex)
					{
						STLogger.getInstance().logWebServiceCall("GetItemStatus", ex.toString());
						STLogger.getInstance().logToConsole("checkBarcodeStatus", "Server Response Parse Error " + ex.toString());
						
						// Same fallback as onFailure: saved dispatch items if present, else
						// offline processing.
						getActivity().runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								if(dispatchJobItemDAO.hasDispatchJobItems(txtCarrierRef.getText().toString()))
								{	
									STLogger.getInstance().logToConsole("checkBarcodeStatus", "Loading dispatch Job from DB.");
									
									loadDispatchJob(scanType);
								}
								else
								{
									// If there is an error with the web service, we process the barcode offline.
									STLogger.getInstance().logToConsole("checkBarcodeStatus", "Processing barcode offline.");
									
									processBarcodeOffline(scanType);
								}
							}
						});
					}

					turnProgressBarOff();
				}
			});
		}
		else
		{
			// An empty field at this point gets the same "no reference number" dialog and reset as
			// in checkAssignedToMe.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.alert_msg_title_refnumber));
			builder.setMessage(getResources().getString(R.string.alert_msg_message_refnumber_norefnumber));
			builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), null);

			soundManager.playNegativeFeedbackTone();

			isProcessing = false;

			if(STDevicesManager.getInstance().getConnectSonimKDC())
			{
				ListenForBarcodeKDC();	
			}
			if(STDevicesManager.getInstance().getUseBTScanner())
			{
				ListenForBarcode(); 	
			}
			
			txtCarrierRef.setText("");
			STDevicesManager.getInstance().reset();

			builder.show();

			turnProgressBarOff();
		}
	}

	/**
	 * Called by the barcode manager when a barcode is finished being processed.
	 * @param cls The class of the new activity that the barcode manager wants to switch to.
	 */
	@Override
	public void barcodeProcessed(Class<?> cls)
	{
		// A non-empty batch means the status check produced items, so the fragment moves on to the
		// batch or update screen.
		if(STBatchShipmentManager.getInstance().getBatchShipmentItems().size() > 0) 
		{
			startIntentWithBatchItems();
			turnProgressBarOff();
		}
		else
		{
			// With nothing in the batch, the scan ends here: the gate is released, the listeners
			// re-armed and the field cleared for the next scan.
			isProcessing = false;

			if(STDevicesManager.getInstance().getConnectSonimKDC()) { ListenForBarcodeKDC(); 	}
			if(STDevicesManager.getInstance().getUseBTScanner()) 	{ ListenForBarcode();   }

			txtCarrierRef.setText("");
			STDevicesManager.getInstance().reset();
		}
	}

	//==================================================================================================================
	//-------------- Implemented Methods --------------------------------------------------------
	//==================================================================================================================

	/**
	 * Fulfillment of the IBarcodeProcessor interface.
	 */
	@Override
	public Context getProcessorContext()
	{
		// Returns null when the fragment is not attached to an activity.
		return getActivity();
	}

	//==================================================================================================================
	//-------------- Private Functions --------------------------------------------------------
	//==================================================================================================================

	/**
	 * Starts the activity with batch items.
	 */
	private void startIntentWithBatchItems()
	{
		// Two flows, chosen by NewShipmentsRequireRefNo. Without a required reference, the batch
		// opens as it is. With one, the first item's reference is checked against the regex
		// preference before anything opens.
		if(!carrierRefRequired)
		{
			// Setting the open flag before startActivity keeps a second broadcast or callback from
			// opening the batch screen twice.
			if(!STDevicesManager.getInstance().isBatchScanScreenOpen() && STBatchShipmentManager.getInstance().getBatchShipmentItems().size() > 0)
			{
				STDevicesManager.getInstance().setBatchScanScreenOpen(true);

				// In single-only mode, a batch of exactly one item whose carrier ref equals its
				// item number (for example both "AB12") goes straight to the update screen, marked
				// as scanned.
				if(pref.getString("JobScanningModeID", "").equals(STConstants.SINGLE_ONLY))
				{
					ArrayList<BatchShipmentItem> batchItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();
					if(batchItems.size() == 1 && batchItems.get(0).getCarrierRef().equals(batchItems.get(0).getItemNo()))
					{
						BatchShipmentItem selectedShipment = STBatchShipmentManager.getInstance().getBatchShipmentItems().get(0);

						selectedShipment.setItemScanned(true);

						Intent intent = new Intent(getActivity(),STUpdateShipment.class);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

						GoingToBatchscan();
					}
					else
					{
						// Change to batch scan screen
						Intent intent = new Intent(getActivity(),STBatchScan.class);
						// The batch screen is told not to reconnect.
						intent.putExtra("reconnect", false);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						GoingToBatchscan();
					}
				}
				else
				{
					// Change to batch scan screen
					Intent intent = new Intent(getActivity(),STBatchScan.class);
					intent.putExtra("reconnect", false);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

					GoingToBatchscan();
				}
			}
		}
		else
		{
			// The list is read once here, and its size is what decides the single-only routing
			// below.
			ArrayList<BatchShipmentItem> batchItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();

			if(batchItems.isEmpty())
			{
				// Nothing is done for an empty batch or when the batch screen is already open; in
				// this case the gate is left as it is.
				return;
			}
			else if(STDevicesManager.getInstance().isBatchScanScreenOpen())
			{
				return;
			}

			BatchShipmentItem selectedShipment = batchItems.get(0);

			String carrierRef = selectedShipment.getCarrierRef();

			// An item with an empty carrier ref uses its item number as the reference to check.
			carrierRef = carrierRef.isEmpty() ? selectedShipment.getItemNo() : carrierRef;

			// When validItemWaybill returns true for this reference and the
			// ValidCarrierRefBarcodeRegex preference, an error dialog is shown, the scan is reset
			// and no screen opens.
			if(barcodeManager.validItemWaybill(carrierRef, pref.getString("ValidCarrierRefBarcodeRegex", "")))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getResources().getString(R.string.alert_msg_title_item_regex_error));
				builder.setMessage(getResources().getString(R.string.alert_msg_item_regex_error));
				builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), null);
				soundManager.playNegativeFeedbackTone();
				builder.show();

				isProcessing = false;

				if(STDevicesManager.getInstance().getConnectSonimKDC())
				{
					ListenForBarcodeKDC();
				}
				if(STDevicesManager.getInstance().getUseBTScanner())
				{
					ListenForBarcode();
				}

				txtCarrierRef.setText("");
				STDevicesManager.getInstance().reset();

				return;
			}

			// Set only after the regex check passes, so a rejected reference does not leave the
			// batch screen marked as open.
			STDevicesManager.getInstance().setBatchScanScreenOpen(true);

			// Remove the item from the batch if no shipment item should be created for its barcode.
			if(!STBatchShipmentManager.shouldCreateShipmentItemForBarcode(getActivity(), selectedShipment.getItemNo()))
			{
				STBatchShipmentManager.getInstance().getBatchShipmentItems().remove(selectedShipment);
			}

			if(pref.getString("JobScanningModeID", "").equals(STConstants.SINGLE_ONLY) ) 
			{
				// Same single-only rule as above: one item whose carrier ref equals its item
				// number opens the update screen directly.
				if(batchItems.size() == 1 && selectedShipment.getCarrierRef().equals(selectedShipment.getItemNo()))
				{
					// Go to updateShipment screen
					Intent intent = new Intent(getActivity(),STUpdateShipment.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					GoingToBatchscan();
				}
				else
				{
					// Change to batch scan screen
					Intent intent = new Intent(getActivity(),STBatchScan.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

					GoingToBatchscan();
				}
			}
			else
			{
				// Change to batch scan screen
				Intent intent = new Intent(getActivity(),STBatchScan.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				
				GoingToBatchscan();
			}
		}
	}

	/**
	 * Called on every path that opens another screen. Setting the flag first means any polling
	 * thread started by ListenForBarcode here returns on its next pass, so scanning stays off
	 * until onTabSelected clears the flag.
	 */
	public void GoingToBatchscan()
	{
		setGoingToBatchScan(true);

		if(STDevicesManager.getInstance().getConnectSonimKDC()) 	{ ListenForBarcodeKDC(); 	}
		if(STDevicesManager.getInstance().getUseBTScanner()) 		{ ListenForBarcode();   	}

		isProcessing = false;
	}

	/**
	 * Loads the dispatch job and all of its items into the batch shipment items.
	 * @param scanType 
	 */
	private void loadDispatchJob(ScanType scanType) {
		// Looks the text up by carrier ref first, and only when that finds nothing, by item
		// barcode.
		turnProgressBarOn();
		ArrayList<DispatchJobItem> dispatchJobItems = dispatchJobItemDAO.getDispatchJobItemsByCarrierRef(txtCarrierRef.getText().toString());

		if(dispatchJobItems.size() == 0) {
			dispatchJobItems = dispatchJobItemDAO.getDispatchJobItemsByBarcode(txtCarrierRef.getText().toString());
		}
		
		if(dispatchJobItems.size() > 0) {
			// Add all of the items to the batch shipment items.
			ArrayList<BatchShipmentItem> batchShipmentItems = new ArrayList<>();
			
			// Each job item becomes a batch item with status 0. It is marked scanned when its
			// barcode equals the typed text, or when its barcode equals its own carrier ref.
			for(DispatchJobItem item: dispatchJobItems) {
				BatchShipmentItem batchItem = new BatchShipmentItem();
				batchItem.setItemNo(item.getBarcode());
				batchItem.setCarrierRef(item.getCarrierRef());
				batchItem.setScanType(scanType);
				batchItem.setItemStatus(0);
				batchItem.setItemScanned(batchItem.getItemNo().equals(txtCarrierRef.getText().toString()));
				
				if(batchItem.getItemNo().equals(batchItem.getCarrierRef())) {
					batchItem.setItemScanned(true);
				}
					
				// Inserting at index 0 reverses the order: job items A, B and C end up in the
				// batch as C, B, A.
				batchShipmentItems.add(0, batchItem);
			}

			// The field is cleared only after the loop, because each pass compares against its
			// text.
			txtCarrierRef.setText("");

			STBatchShipmentManager.getInstance().setBatchShipmentItems(batchShipmentItems);

			// Start the batch scan screen.
			Intent intent = new Intent(getActivity(), STBatchScan.class);
			// The dispatch manager is cleared before the batch screen opens with the items loaded
			// from the device.
			STDispatchManager.getInstance().clear();
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			GoingToBatchscan();
		} else {
			// If neither lookup finds items, the code falls back to plain offline processing.
			processBarcodeOffline(scanType);
		}

		turnProgressBarOff();
	}

	/**
	 * Sets up shipment items for barcodes in a batch without confirming the barcodes being on Shiptrack.
	 * @param scanType 
	 */
	private void processBarcodeOffline(ScanType scanType) {
		turnProgressBarOn();
		// Checked against the ValidCarrierRefBarcodeRegex preference; the result matters only when
		// a reference number is required.
		boolean carrierRefBarcodeValid = STBarcodeManager.isValidBarcode(txtCarrierRef.getText().toString(), pref.getString("ValidCarrierRefBarcodeRegex", ""));
		
		// When a required reference fails the regex, an error dialog is shown, the gate is
		// released and the listeners re-armed; no item is added.
		if(carrierRefRequired && !carrierRefBarcodeValid) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.alert_msg_title_item_regex_error));
			builder.setMessage(getResources().getString(R.string.alert_msg_item_regex_error));
			builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), null);

			soundManager.playNegativeFeedbackTone();

			builder.show();
			isProcessing = false;

			if(STDevicesManager.getInstance().getConnectSonimKDC())
			{
				ListenForBarcodeKDC();
			}
			if(STDevicesManager.getInstance().getUseBTScanner())
			{
				ListenForBarcode();
			}
		}
		// In new shipment mode "D" a reference number that is not known cannot be used.
		else if(ShiptrackApp.getSharedPreferences().getString("NewShipmentModeID", "").equals("D")) {
			// In mode "D" an unknown reference gets a "reference does not exist" dialog and the
			// scan is reset without adding anything.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.alert_msg_title_refnumber));
			builder.setMessage(getResources().getString(R.string.alert_msg_message_refnumber_notexists));
			builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), null);

			soundManager.playNegativeFeedbackTone();

			builder.show();
			isProcessing = false;

			if(STDevicesManager.getInstance().getConnectSonimKDC())
			{
				ListenForBarcodeKDC();
			}
			if(STDevicesManager.getInstance().getUseBTScanner())
			{
				ListenForBarcode();
			}
		} else if(!STDevicesManager.getInstance().isBatchScanScreenOpen()) { 
			// Reached only when the batch screen is not already open. The reference is added as
			// both item number and carrier ref, with status 0, and the screen is marked open
			// before leaving.
			soundManager.playPositiveFeedbackTone();

			STDevicesManager.getInstance().setBatchScanScreenOpen(true);

			// Add the shipment item to the batch.
			BatchShipmentItem batchShipmentItem = STBatchShipmentManager.getInstance().addItem(txtCarrierRef.getText().toString(), txtCarrierRef.getText().toString(), 0, true, getActivity(), null, null, null, scanType);

			// A required reference that passed the regex becomes the barcode manager's current
			// carrier ref number.
			if(carrierRefRequired && carrierRefBarcodeValid) {
				barcodeManager.currentCarrierRefNumber = batchShipmentItem.getItemNo();
			}

			// Same single-only routing as elsewhere, with networkOffline set so the next screen
			// knows the status check did not succeed.
			if(pref.getString("JobScanningModeID", "").equals(STConstants.SINGLE_ONLY) ) {
				// Go to updateShipment screen
				if( STBatchShipmentManager.getInstance().getBatchShipmentItems().size() == 1 && batchShipmentItem.getCarrierRef().equals(batchShipmentItem.getItemNo()))
				{
					Intent intent = new Intent(getActivity(),STUpdateShipment.class);
					intent.putExtra("networkOffline", true);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

					GoingToBatchscan();
				}
				else
				{
					// Change to batch scan screen
					Intent intent = new Intent(getActivity(),STBatchScan.class);
					intent.putExtra("networkOffline", true);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

					GoingToBatchscan();
				}
			}
			else
			{
				// Change to batch scan screen
				Intent intent = new Intent(getActivity(),STBatchScan.class);
				intent.putExtra("networkOffline", true);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				GoingToBatchscan();
			}

			// Remove the shipment item from the batch if it is not needed.
			if(!STBatchShipmentManager.shouldCreateShipmentItemForBarcode(getActivity(), batchShipmentItem.getItemNo())) 
			{
				// The item is removed after startActivity, which only queues the launch, so the
				// removal happens before the next screen is created.
				STBatchShipmentManager.getInstance().getBatchShipmentItems().remove(batchShipmentItem);
			}

			txtCarrierRef.setText("");
				
		}
		// Runs on every branch, including the error dialogs, so the field is always empty when
		// offline processing ends.
		txtCarrierRef.setText("");
		turnProgressBarOff();
	}

	//==================================================================================================================
	//-------------- Overridden Methods --------------------------------------------------------
	//==================================================================================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only RESULT_OK is handled, for either screen that used request code 0; the "barcode"
		// extra is normalised and checked as a CAMERA scan.
		if(resultCode == Activity.RESULT_OK) 
		{
			BarcodeProcessor processor = new BarcodeProcessor(pref);
			txtCarrierRef.setText(processor.processBarcode(data.getStringExtra("barcode"), true));
			checkAssignedToMe( ScanType.CAMERA );
		}
	}

	/**
	 * Override the onPause method.
	 */
	@Override
	public void onPause()
	{
		// Clearing both flags stops all polling threads within one 500 ms cycle.
		listenForScans = false;
		super.onPause();
		scanThreadRunning = false;
	}

	/**
	 * Override the onDestroy method.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		// Pairs with the registrations in onCreate.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(checkBarcodeReceiver);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(processBatchShipmentItems);
	}

	/**
	 * Bulk scan method
	 */
	private void activateBulkScan()
	{
		// Load batch scan screen
		setGoingToBatchScan(true);

		// Bulk scan mode is flagged in STDevicesManager before the batch scan screen opens, and
		// the field is cleared so the keyword is not checked again.
		Intent intent = new Intent(getActivity(), STBatchScan.class);
		STDevicesManager.getInstance().setBulkScanModeOn(true);
		txtCarrierRef.setText("");
		getActivity().startActivity(intent);
		// Re-arms the listeners and releases the gate; the flag set above keeps the Bluetooth
		// thread from reading while the batch screen is open.
		GoingToBatchscan();

		turnProgressBarOff();
	}

	/**
	 * Connection state changes from the KDC SDK are ignored.
	 */
	@Override
	public void ConnectionChanged(int state)
	{
	}

	/**
	 * Method is called when a barcode is scanned.
	 */
	public void BarcodeDataReceived(KDCData barcodeData)
	{
		String inputData = barcodeData.GetData();
		String updatedBarcode = "";

		// Empty data and scans arriving while another is being processed are dropped. The gate is
		// set right away on the SDK's calling thread, so a second scan is rejected even before the
		// UI runnable runs.
		if (inputData.length() > 0 && !isProcessing)
		{
			isProcessing = true;

			BarcodeProcessor processor = new BarcodeProcessor(pref);
			// Set scanned barcode to text box
			updatedBarcode = processor.processBarcode(inputData, true);
			// The field update and the check need the main thread, so the processed barcode is
			// posted there.
			final String processedBarcode = updatedBarcode;

			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable() 
				{
					@Override
					public void run()
					{
						if(txtCarrierRef != null)
						{
							txtCarrierRef.setText(processedBarcode);
						}
						checkAssignedToMe(ScanType.SCANNER);
					}
				});
			}
		}
	}

	/**
	 * @return the sonimKDCScannerStarted
	 */
	public boolean isSonimKDCScannerStarted() 
	{
		return sonimKDCScannerStarted;
	}


	private String getScanEditTextHint()
	{
		// Any locale string containing "fr", such as "fr_CA" or "FR", uses the French watermark
		// preference; all others use the default key. Either falls back to the scan_txt_carrierRef
		// string.
		if(ShiptrackApp.getDeviceLocale().toLowerCase().contains("fr"))
		{
			return pref.getString("ReferenceNumberWatermark_fr",getResources().getString(R.string.scan_txt_carrierRef));
		}
		else
		{
			return pref.getString("ReferenceNumberWatermark",getResources().getString(R.string.scan_txt_carrierRef));
		}
	}

	@Override
	public void onTabSelected()
	{
		// Re-enables listening and clears the batch flag, so scanning resumes when the user comes
		// back from the batch or update screens.
		listenForScans = true;
		setGoingToBatchScan(false);

		if(txtCarrierRef != null)
		{
			txtCarrierRef.requestFocus();
			String watermark = getScanEditTextHint();
			// An empty watermark leaves the field's current hint in place.
			if(!watermark.isEmpty())
			{
				txtCarrierRef.setHint(watermark);
			}
		}

		if(STDevicesManager.getInstance().getConnectSonimKDC()) { ListenForBarcodeKDC(); }
		// Called whether or not Bluetooth is on; ListenForBarcode checks the setting itself.
		ListenForBarcode();
	}

	@Override
	public void onCreateActionBar(Context context, CustomActionBar actionBar)
	{
		// The Go button runs the same path as pressing Enter in the field, and is ignored while
		// disableTouch is set during processing.
		actionBar.showRightButton(context.getResources().getString(R.string.scan_menu_go), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!disableTouch)
				{
					BarcodeProcessor processor = new BarcodeProcessor(pref);
					txtCarrierRef.setText(processor.processBarcode(txtCarrierRef.getText().toString(), true));
					checkAssignedToMe(ScanType.MANUAL);
				}
			}
		});
	}
}
