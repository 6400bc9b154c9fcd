/*
 * Base activity that routes IsoDep tags to itself by foreground dispatch. onCreate runs the
 * subclass layout and init hooks, then processNfc builds a single-top PendingIntent to the page
 * class, a tech-discovered filter and an IsoDep tech list. onResume and onPause enable and disable
 * dispatch with these. Each tag intent, and also the launch intent, reaches subclasses through
 * onCardTouch. Devices without an NFC adapter skip all of this.
 */
package cn.com.lanlenor.nfclib.ui.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

import cn.com.lanlenor.nfclib.callback.BmacBaseListener;

public abstract class NfcBaseActivity extends FragmentActivity implements BmacBaseListener {

	public abstract void setLayout();

	public abstract void initView();

	protected Context context;
	protected LayoutInflater layoutInflater;
	protected InputMethodManager inputMethodManager;
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilters;
	protected NfcAdapter nfcAdapter;
	private String[][] techLists;
	private Class<?> pageClass;

	protected void initPage(Bundle savedInstanceState) {

	}

	protected void onCardTouch(Intent intent) {

	}

	/**
	 * Activity class that the tag PendingIntent targets; defaults to the running subclass.
	 */
	protected Class setIntentPage() {
		return this.getClass();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		layoutInflater = LayoutInflater.from(this);
		setLayout();
		initPage( savedInstanceState );
		initView();
		// pageClass must be set before processNfc, which builds the PendingIntent from it.
		pageClass = setIntentPage();
		processNfc( savedInstanceState );
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onCardTouch(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Null when the device has no adapter, since processNfc then returns before any dispatch
		// state is built.
		if ( null == nfcAdapter) {
			return;
		}
		nfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null == nfcAdapter) {
			return;
		}
		nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
	}

	protected void processNfc( Bundle savedInstanceState ) {
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null)
			return;
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				pageClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT);
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		try {
			filter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		intentFilters = new IntentFilter[]{filter};
		techLists = new String[][]{{IsoDep.class.getName()}};
		// Replays the launch intent so that a tag which started the activity also reaches
		// onCardTouch; this happens only when an adapter exists.
		onNewIntent(getIntent());
	}
}
