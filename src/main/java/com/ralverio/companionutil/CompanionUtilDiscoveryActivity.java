/*
 * Android list screen that binds to CompanionUtilSessionService, starts discovery through it and
 * lists the hosts it reports. It finishes with the chosen host stored as "ServerData" in the
 * result intent. onResultReady only posts messages to a handler created in onCreate, so adapter
 * changes run on the main thread. Discovery stops on pause unless a host was picked, restarts on
 * resume, and the activity unregisters and unbinds when it finishes or is destroyed. A newly
 * reported host whose guid equals the stored connected device is selected without user input.
 */
package com.ralverio.companionutil;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Sample Server search screen
 *
 */
public class CompanionUtilDiscoveryActivity extends ListActivity implements ICompanionUtilSessionServiceCallback {
	private static final String TAG = "CompanionUtilDiscoveryActivity";

	private static final int MSG_ADD_SERVER = 0;
	private static final int MSG_DELETE_SERVER = 1;
	private static final int MSG_CHANGE_SERVER = 2;

	private ICompanionUtilSessionService mSessionServiceIf = null;

	private Button mButtonCancel;
	private ArrayList<CompanionUtilServerData> mList = null;
	private CompanionUtilDiscoveryHandler handler;
	private CompanionUtilServerListAdapter mAdapter = null;
	private boolean mIsClickListener = false;

	/**
	 * Static, with a weak reference, so queued messages do not keep a finished activity alive;
	 * messages that arrive after the activity is collected are dropped.
	 */
	private static class CompanionUtilDiscoveryHandler extends Handler {
		private final WeakReference<CompanionUtilDiscoveryActivity> mActivity;
		public CompanionUtilDiscoveryHandler(CompanionUtilDiscoveryActivity activity) {
			mActivity = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionUtilDiscoveryActivity activity =  mActivity.get();
			if (activity != null) {
				switch(msg.what){
				case MSG_ADD_SERVER:
					CompanionUtilLogUtil.d(TAG+":addServer",((CompanionUtilServerData)msg.obj).toString());
					activity.mAdapter.add((CompanionUtilServerData)msg.obj);

					// Auto-selection: the host matching the stored connected device is returned as
					// a successful result, discovery is stopped and the screen closes.
					if (CompanionUtilConnectedDevice.get(activity).equals(((CompanionUtilServerData)msg.obj).getGuid()) ) {
						CompanionUtilServerData data = (CompanionUtilServerData)msg.obj;
						Intent data_intent = new Intent();
						data.setError(CompanionUtilResult.RESULT_OK);
						data.setDetailError(0);
						data_intent.putExtra("ServerData",data);
						activity.setResult(RESULT_OK, data_intent);
						if (null != activity.mSessionServiceIf) {
							activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
						}
						activity.finish();
					}
					break;

				case MSG_DELETE_SERVER:
					activity.mAdapter.remove((CompanionUtilServerData)msg.obj);
					break;

				case MSG_CHANGE_SERVER:
					activity.mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		/*
		 *	サービスとの接続が確立したことによって呼び出されるメソッド
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The network is checked before the service is used; without Wi-Fi, or outside an
			// emulator, only the error dialog is shown.
			if (true == isNetworkConnected(CompanionUtilDiscoveryActivity.this) ) {
				
				CompanionUtilLogUtil.d(TAG, "onServiceConnected");
				
	            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
				mSessionServiceIf.registerCallback(CompanionUtilDiscoveryActivity.this);					
				
				String[] arg_array = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
				 
				// A first result element equal to "false" means discovery could not start, so the
				// callback is removed before the error dialog is shown.
				if(null != arg_array && arg_array[0].equals("false"))
				{
					mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
					
					showNetworkErrorDialog();
				}
			}
			else
			{
				showNetworkErrorDialog();
			}
		}

		/*
		 *	サービスとの接続が切れたことによって呼び出されるメソッド
		 */
		public void onServiceDisconnected(ComponentName className) {

			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			
			if(null != mSessionServiceIf)
				mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
			mSessionServiceIf = null;
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent serviceIntent = new Intent(CompanionUtilDiscoveryActivity.this, com.ralverio.companionutil.CompanionUtilSessionService.class);
		// Binding completes asynchronously, so mSessionServiceIf is still null during the first
		// onResume, and discovery first starts in onServiceConnected.
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

		handler = new CompanionUtilDiscoveryHandler(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.com_ralverio_companionutil_layout_activity_discovery);

		mList = new ArrayList<CompanionUtilServerData>();
		mAdapter = new CompanionUtilServerListAdapter(this,R.layout.com_ralverio_companionutil_layout_column, mList);
		this.setListAdapter(mAdapter);

		mButtonCancel =(Button)findViewById(R.id.com_ralverio_companionutil_id_discovery_cancel_button);
		mButtonCancel.setOnClickListener(new onButtonCancelClick());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// mIsClickListener is set by an item click, in which case discovery is not stopped here.
		if (mIsClickListener == false) {
			if (null != mSessionServiceIf) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			}
		}
		// Unbinding is done only when finishing, so a paused screen keeps its service connection
		// for onResume.
		if (isFinishing() == true) {
			if(null != mSessionServiceIf) {
				mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
				unbindService(mConnection);
				mSessionServiceIf = null;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null != mSessionServiceIf) {
			// The list is cleared because restarting discovery empties the host tables, so every
			// host is reported again as an add.
			mAdapter.clear();
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		CompanionUtilLogUtil.d(TAG,"onDestroy");

		if (null != mSessionServiceIf) {
			mSessionServiceIf.unregisterCallback(this);
			unbindService(mConnection);
			mSessionServiceIf = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);

		// The selected host is returned with RESULT_OK and no error set.
		CompanionUtilServerData data = (CompanionUtilServerData) listView.getItemAtPosition(position);
		data.setError(CompanionUtilResult.RESULT_OK);
		data.setDetailError(0);

		CompanionUtilLogUtil.i(TAG, String.format("onListItemClick: %s", data.getName()));

		Intent data_intent = new Intent();
		data_intent.putExtra("ServerData", data);
		setResult(RESULT_OK, data_intent);
		mIsClickListener = true;
		finish();
	}

	class onButtonCancelClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Cancel also returns RESULT_OK as the activity result; the caller must read
			// RESULT_CANCELED from the error field of the empty ServerData.
			CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0);
			data.setError(CompanionUtilResult.RESULT_CANCELED);
			data.setDetailError(0);

			CompanionUtilLogUtil.d(TAG, String.format("onButtonCancelClick: %s", data.getName()));

			Intent data_intent = new Intent();
			data_intent.putExtra("ServerData", data);
			setResult(RESULT_OK, data_intent);
			
			if (null != mSessionServiceIf) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			}

			finish();
		}
	}
	
	/**
	 * True for an active, connected Wi-Fi network, or always when running on an emulator.
	 */
	public static boolean isNetworkConnected(Context context) {
		
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        if (activeNetwork != null                                               && 
        	activeNetwork.getType() == ConnectivityManager.TYPE_WIFI 			&&
            activeNetwork.isConnected()											) {
        	
            return true;
        }
        
        if( CompanionUtilDummyActivity.isEmulator() == true)
        {
        	return true;
        }
        
        return false;
    }
	
	/**
	 * Both the OK button and cancelling the dialog finish with ERROR_SESSION_FAILED as the result
	 * code and a ServerData carrying ERROR_DETAIL_NO_NETWORK.
	 */
	private void showNetworkErrorDialog()
	{
		String dialog_massage = this.getResources().getString(R.string.com_ralverio_companionutil_msg_error_network_connection);
		
	    CompanionUtilAlertDialog dialog = new CompanionUtilAlertDialog(this);
	    dialog.setMessage(dialog_massage);
	    dialog.setPositiveButton(this.getResources().getString(R.string.com_ralverio_companionutil_msg_ok),         
				new View.OnClickListener(){
					public void onClick(View v) {
						
						CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0);
						data.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
						data.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
					    
						Intent data_intent = new Intent();
						data_intent.putExtra("ServerData", data);
						setResult(CompanionUtilResult.ERROR_SESSION_FAILED, data_intent);
						finish();
					}
				});
	    
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {                    
	    	public void onCancel(DialogInterface dialog){ 

	    		CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0);
				data.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
				data.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);

				Intent data_intent = new Intent();
				data_intent.putExtra("ServerData", data);
				setResult(CompanionUtilResult.ERROR_SESSION_FAILED, data_intent);
				finish();
			}
		});
	    
	    dialog.show();
	}

	@Override
	public void onResultReady(int notifyCode, Object result)
	{
		CompanionUtilLogUtil.i(TAG, "onResultReady recv["+notifyCode+"]");
		// Only add, delete and change notifications are forwarded; other codes are ignored.
		switch (notifyCode) {
			case CompanionUtilSessionService.CALLBACK_RESULT_ADD_SERVER:
				handler.sendMessage(Message.obtain(handler, MSG_ADD_SERVER,result));
				break;

			case CompanionUtilSessionService.CALLBACK_RESULT_DELETE_SERVER:
				handler.sendMessage(Message.obtain(handler, MSG_DELETE_SERVER,result));
				break;

			case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:
				handler.sendMessage(Message.obtain(handler, MSG_CHANGE_SERVER,result));
				break;
		}
	}
}
