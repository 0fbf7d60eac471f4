/*
 * Connects an in-app billing observer to a native payment model and a product store screen. The
 * constructor builds a catalog from the product IDs the timing object supplies, adds four test
 * SKUs when debugging is on, and wraps the catalog in a spinner adapter. When billing is
 * supported, onBillingSupported initialises the native model and, if no earlier restore has
 * succeeded, clears native purchases and asks for a restore. Purchase state callbacks keep the
 * owned set, the native model and the adapter in step. openProductStorePage binds the store
 * layout, and onItemSelected records the SKU that the buy button later requests.
 */
package com.lanredex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanredex.common.billing.BillingConsts;
import com.lanredex.common.billing.BillingService;
import com.lanredex.common.billing.PurchaseObserver;
import com.lanredex.motogp2011.basic.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class timingPurchaseObserver extends PurchaseObserver implements AdapterView.OnItemSelectedListener {
	/**
	 * Product IDs the user currently owns. The adapter keeps this same set by reference, set
	 * through setOwnedItems, and it is changed by purchase callbacks and by the runnable posted in
	 * doInitialiseOwnedItems.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	/**
	 * Index order matches spinner positions, because the adapter adds one label per entry in the
	 * same order. onItemSelected depends on this when it indexes by position.
	 */
	private CatalogEntry mCatalog[];
	/**
	 * Set by onItemSelected and read by the buy button. It stays null until a selection succeeds.
	 */
	private String mSku;
	private String mItemName;
	private String mItemDesc;
	private Spinner mSelectItemSpinner;
	private CatalogAdapter mCatalogAdapter;
	private static final String PURCHASES_INITIALISED = "purchases_inited";
	private boolean billingSupported = false;
	private String mPayloadContents = null;
	
	public timingPurchaseObserver(Handler handler) {
		super(timing.getTimingObject(), handler);
		
		timing t = timing.getTimingObject();
		
		// If building the catalog throws, the exception is only logged and mCatalog and
		// mCatalogAdapter stay null.
		try {
			mCatalog = getCatalogEntries();
			mCatalogAdapter = new CatalogAdapter(t, mCatalog);
		} catch (Exception e) {
			timing.myDebug(timing.TAG, "Failed to create catalog adaptor: " + e.getMessage());
		}
	}
	
	/**
	* Calculates and returns the catalog entries
	* @return	List of calculated catalog entries
* */
	
	private static CatalogEntry[] getCatalogEntries() {
		
		timing t = timing.getTimingObject();

		String[] sProds = t.getCProductIDs();
		int iNumProds = sProds.length;
		
		ArrayList<String> prodArray = new ArrayList<String>();
		
		for(int i=0; i<iNumProds;i++){
			// SKUs are lowercased so that each one can also be looked up as an Android string
			// resource name.
			prodArray.add(sProds[i].toLowerCase());
		}

		// If debugging then add the android test purchased responses to count
		if(timing.myDebugOn){
			prodArray.add("android.test.purchased");
			prodArray.add("android.test.canceled");
			prodArray.add("android.test.refunded");
			prodArray.add("android.test.item_unavailable");
			// Keeps the count in step with the four test SKUs appended above. For example, 3
			// product IDs with debugging on give an array of 7 entries.
			iNumProds +=4;
		}
		
		// Create an array of Catalog Entries
		CatalogEntry[] CatalogEntries = new CatalogEntry[iNumProds];
		
		for(int j=0;j<iNumProds;j++){
			String strSku = prodArray.get(j);
			String strResName = strSku;
			// getIdentifier returns 0 when no string resource has this name, and the adapter then
			// shows "NOT FOUND" for the entry.
			int iItemResID = t.getResources().getIdentifier(strResName, "string", t.getPackageName());
			
			// Every entry is marked MANAGED, so the adapter disables any entry that is already
			// owned.
			CatalogEntries[j] = new CatalogEntry(strSku, iItemResID, Managed.MANAGED);
		}
		
		return CatalogEntries;
	}

	/**
	 * If billing is supported, initialises the payment model and restores purchases if needed;
	 * otherwise tells the user why billing is unavailable
	 */
	
	@Override
	public void onBillingSupported(BillingConsts.BillingResponseCode eResponseCode) {
		String sTitle = "";
		String sMsg = "";
		boolean bThrowDialog = true;		

		// Only RESULT_OK counts as supported. The flag is kept so that openProductStorePage can
		// enable or disable the buy button.
		billingSupported = eResponseCode==BillingConsts.BillingResponseCode.RESULT_OK;
		timing.myDebug(timing.TAG, "supported: " + billingSupported);

		timing t = timing.getTimingObject();

		// For consol/UI aspects built the messages to be used within a dialog
		// to user to explain what happened
		
		if (billingSupported) {
			// The native model is initialised first. The restore check may then clear native
			// purchases and trigger a restore whose results arrive through onPurchaseStateChange.
			initCPaymentModel();
			checkIfPurchasesNeedsRestore();
		}else{
			switch (eResponseCode){
				// Title and message stay empty here, but bThrowDialog remains true, so the dialog
				// below is still shown with empty text.
				case RESULT_USER_CANCELED:			// The user has canceled the load of products from the store
					break;
				case RESULT_SERVICE_UNAVAILABLE:	// Unable to connect to the product store
					sTitle = t.getCTranslation("Network not reachable");
					sMsg = t.getCTranslation("Unable to establish a connection with the Android Market.");
					break;
				case RESULT_BILLING_UNAVAILABLE:	// Payment not supported
					sTitle = t.getCTranslation("In-app billing is not available");
					sMsg = t.getCTranslation("Please check your country and user account are eligible for in-app purchases.");
				break;
				case RESULT_ITEM_UNAVAILABLE:		// Product requested not available, may be incorrect information
					sTitle = t.getCTranslation("Item unavailable");
					sMsg = t.getCTranslation("Please check you are running the latest version of the App or contact %s for support.");
					// The placeholder is replaced after translation, so the translated text must
					// still contain %s.
					sMsg = sMsg.replace("%s", t.getCSupportEmail());
					break;
				case RESULT_DEVELOPER_ERROR:
				case RESULT_ERROR:
					sTitle = t.getCTranslation("In-app billing not supported");
					sMsg = t.getCTranslation("Please check you are running the latest version of the App or contact %s for support.");
					sMsg = sMsg.replace("%s", t.getCSupportEmail());
				break;
				default:
					// Codes not listed above show no dialog.
					bThrowDialog = false;
					break;
			}

			if(bThrowDialog)
			{
				dialogHandler.showNewDialog(sTitle,sMsg,dialogHandler.eDialogType.eDIALOG_BILLING_NOT_SUPPORTED);
			}
		}
	}

	@Override
	public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String orderId,
			String productId, int quantity, long purchaseTime,
			String signedData, String signature, String developerPayload) {
		timing.myDebug(timing.TAG, "onPurchaseStateChange() productId: " + productId + " " + purchaseState);

		// Handle the purchase transaction state change here
		
		switch (purchaseState){
			case PURCHASED:
			{
				// The set ignores duplicates, so a repeated PURCHASED callback for the same
				// product adds nothing.
				mOwnedItems.add(productId);
				// Receipt format, for example "signed_data=X" followed by a tab and then
				// "signature=Y".
				String sReceiptData = "signed_data=" + signedData + "\tsignature=" + signature;
				processPurchasedCPaymentTransaction(orderId, productId, sReceiptData, purchaseTime);
				break;
			}
			case CANCELED:
			case REFUNDED:
			{
				mOwnedItems.remove(productId);
				processRefundedCPaymentTransaction(productId);
				break;
			}
			default:
				break;
		}
		// Refreshes the adapter after every callback, so greyed-out rows follow the owned set.
		mCatalogAdapter.setOwnedItems(mOwnedItems);
	}
	
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingConsts.BillingResponseCode responseCode) {
		timing.myDebug(timing.TAG, request.mProductId + ": " + responseCode);
		if (responseCode == BillingConsts.BillingResponseCode.RESULT_OK) {
			timing.myDebug(timing.TAG, "purchase was successfully sent to server");
		} else if (responseCode == BillingConsts.BillingResponseCode.RESULT_USER_CANCELED) {
			timing.myDebug(timing.TAG, "user canceled purchase");
		} else {
			timing.myDebug(timing.TAG, "purchase failed");
		}
	}
	
	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingConsts.BillingResponseCode responseCode) {
		timing t = timing.getTimingObject();
		
		if (responseCode == BillingConsts.BillingResponseCode.RESULT_OK) {
			timing.myDebug(timing.TAG, "completed RestoreTransactions request");
			
			// Update the shared preferences so that we don't perform a RestoreTransactions again.
			SharedPreferences prefs = t.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			// The flag is written only on success, so a failed restore is tried again the next
			// time billing is reported as supported.
			edit.putBoolean(PURCHASES_INITIALISED, true);
			edit.commit();
		} else {
			String sMsg = t.getCTranslation("Failed to restore transactions, error: " + responseCode.name());
			Toast.makeText(t, sMsg, Toast.LENGTH_LONG).show();
			timing.myDebug(timing.TAG, "RestoreTransactions error: " + responseCode);
		}
	}
	
	/**
	* Checks to see if the purchases history needs to get restored
	* If shared preferences set dont need to check
* */

	private void checkIfPurchasesNeedsRestore() {
		timing t = timing.getTimingObject();

		SharedPreferences prefs = t.getPreferences(Context.MODE_PRIVATE);
		boolean initialised = prefs.getBoolean(PURCHASES_INITIALISED, false);
		// On first run, or while no restore has succeeded, native purchases are cleared and then
		// rebuilt from the restored transactions that arrive through onPurchaseStateChange.
		if (!initialised) {
			clearAllCPurchasedProducts();
			t.mBillingService.restoreTransactions();

			String sMsg = t.getCTranslation("Restoring transactions...");
			Toast.makeText(t, sMsg, Toast.LENGTH_LONG).show();
		}
	}
	
	// Perform work on another thread and then update the UI on the UI thread

	public void initialiseOwnedItems(){
		
		// Create a new thread to call doInitialiseOwnedItems within

	    new Thread(new Runnable() {
	        public void run() {
	            doInitialiseOwnedItems();
	        }
	    }).start();
	}
	
	private void doInitialiseOwnedItems(){
		timing t = timing.getTimingObject();
		
		// Get a list of all the purchased products
		
		String[] sPurchasedProdIDs=getCPurchasedProdIDs();
		 
		// Update the owned items and the adapter on the UI thread
		t.mHandler.post(new Runnable() {
	        public void run() {
				for(int i=0;i<sPurchasedProdIDs.length;i++)
				{
					// Empty IDs returned by the native list are skipped.
					if(sPurchasedProdIDs[i].length()!=0)
					{
						mOwnedItems.add(sPurchasedProdIDs[i]);
					}
				}

				if (mCatalogAdapter != null) {
					mCatalogAdapter.setOwnedItems(mOwnedItems);
				}
			}
	    });
	}

	/**
	 * Shows the product store page
	 */
	
	public void openProductStorePage()  {
		timing t = timing.getTimingObject();
		t.setContentView(R.layout.product_store);

		TextView tv = (TextView) t.findViewById(R.id.TitleText);
		tv.setText(t.getCTranslation("Event Store"));
	
		// Setup the done button
		
		Button button = (Button) t.findViewById(R.id.doneButton);
		button.setText(t.getCTranslation("Done"));
		button.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				timing t = timing.getTimingObject();
				
				// Return to the main RaceScreen
				
				t.changeToScreen(timing.eScreenID.eRaceScreen);
			}
		});
		
		button = (Button) t.findViewById(R.id.buy_button);
		// Reflects billingSupported at the moment the page opens. The button is not updated if
		// billing support changes later.
		button.setEnabled(billingSupported);
		button.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				timing.myDebug(timing.TAG, "buying: " + mItemName + " sku: " + mSku);
				timing t = timing.getTimingObject();
	
				// A false return means the request could not be sent, so a dialog is shown. The
				// outcome of a sent request arrives later through onRequestPurchaseResponse.
				if (!t.mBillingService.requestPurchase(mSku, mPayloadContents)) {

					String sTitle = t.getCTranslation("Can't make purchases");
					String sMsg = t.getCTranslation("The Market billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.");
					
					dialogHandler.showNewDialog(sTitle,sMsg,dialogHandler.eDialogType.eDIALOG_BILLING_NOT_SUPPORTED);
				}
			}
		});

		tv = (TextView) t.findViewById(R.id.prodForSaleText);
		tv.setText(t.getCTranslation("Products for sale"));
		mSelectItemSpinner = (Spinner) t.findViewById(R.id.item_choices);
		mSelectItemSpinner.setAdapter(mCatalogAdapter);
		mSelectItemSpinner.setOnItemSelectedListener(this);
		
		tv = (TextView) t.findViewById(R.id.prodDescTitle);
		tv.setText(t.getCTranslation("Description:"));
		tv = (TextView) t.findViewById(R.id.prodDesc);
		// Shows the description from the last successful selection, which is null before any
		// selection.
		tv.setText(mItemDesc);
		
		tv = (TextView) t.findViewById(R.id.ownedProdsNoteTitle);
		tv.setText(t.getCTranslation("Note:"));
		tv = (TextView) t.findViewById(R.id.ownedProdsNote);
		tv.setText(t.getCTranslation("Greyed out products have already been purchased."));
	}
	
    /** Selects the associated product description.*/
	
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		timing t = timing.getTimingObject();

		try{

			// Get resources in the app's package
			mItemName = t.getString(mCatalog[position].nameResId);
			
			// The description resource name is the SKU plus "_desc", so SKU "abc" looks up
			// "abc_desc". A missing resource gives 0 and an empty description.
			int iDescRes = t.getResources().getIdentifier(mCatalog[position].sku + "_desc", "string", t.getPackageName());
			mItemDesc = iDescRes!=0 ? t.getCTranslation(t.getString(iDescRes)) : "";
			
			TextView tv = (TextView) t.findViewById(R.id.prodDesc);
			tv.setText(mItemDesc);
			
			mSku = mCatalog[position].sku;
		} catch(Exception e) {
			timing.myDebug(timing.TAG, "Failed to select item: " + e.getMessage());
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Implemented in native code; the Java side forwards billing events to these methods.
	 */
	public native void initCPaymentModel();
	
	public native void processPurchasedCPaymentTransaction(String orderId, String productId, String receiptData, long purchaseTime);
	
    public native void processRefundedCPaymentTransaction(String productId);
	
	public native String[] getCPurchasedProdIDs();
	
	public native void clearAllCPurchasedProducts();


    /** An adapter that knows which catalog items are managed and can determine which
     *  items are already owned and therefore can't be purchased again.
     */
	
    private static class CatalogAdapter extends ArrayAdapter<String> {
        private CatalogEntry[] mCatalog;
        private Set<String> mOwnedItems = new HashSet<String>();

        public CatalogAdapter(Context context, CatalogEntry[] catalog) {
            super(context, android.R.layout.simple_spinner_item);
            mCatalog = catalog;
            for (CatalogEntry element : catalog) {
                add(element.nameResId != 0 ? context.getString(element.nameResId) : "NOT FOUND");
            }
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        
        public void setOwnedItems(Set<String> ownedItems) {
            // Stores the reference, not a copy, so later changes to the observer's set appear at
            // the next redraw.
            mOwnedItems = ownedItems;
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
        	// Returning false tells the list that some rows may be disabled, so it asks isEnabled
        	// for each row.
        	return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            CatalogEntry entry = mCatalog[position];
            // Only managed entries that are already owned are disabled. Unmanaged entries stay
            // selectable even when owned.
            if (entry.managed == Managed.MANAGED && mOwnedItems.contains(entry.sku)) {
                return false;
            }
            return true;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            // Greys out the drop-down row for a disabled position, for example an owned managed
            // SKU.
            view.setEnabled(isEnabled(position));
            return view;
        }
    }

    /** An object array used to represent the entire catalog along with several additional attributes.*/
    
    private static class CatalogEntry {
        public String sku;
        public int nameResId;
        public Managed managed;

        public CatalogEntry(String sku, int nameResId, Managed managed) {
            this.sku = sku;
            this.nameResId = nameResId;
            this.managed = managed;
        }
    }

    /** Managed means applications are restricted to purchasing a single instance of the catalog item */
    
    private enum Managed { MANAGED, UNMANAGED }

}
