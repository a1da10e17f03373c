/*
 * Checks for a newer build at startup, downloads it on request and opens it for installation.
 * AutoUpdate and PgrsDialog both report through one Handler, which tells messages apart by arg1
 * and arg2 and drives the whole flow on the main thread: offer dialog, then progress, then
 * install, an error toast or a disconnect.
 */
package com.midator.scloud;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends Activity {
	private AutoUpdate mUpdate;
	private PgrsDialog mPgrsDialog;
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// An arg1 above zero marks an offer: obj is the text shown and arg2 the size, which
			// becomes the progress dialog's maximum.
			if(msg.arg1>0){
				final int size=msg.arg2;
				new AlertDialog.Builder(MainActivity.this).setTitle("发现新版本").setMessage((String) msg.obj)
					.setPositiveButton("更新", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mPgrsDialog.show(MainActivity.this, "下载更新", size, true);
							mUpdate.Update();
						}
					}).setNegativeButton("取消", null).show();
			}else if(msg.arg2>0){
				// Passing true adds arg2 to the current progress instead of setting it, so each
				// message carries only the newly read byte count.
				mPgrsDialog.setProgress(msg.arg2, true);
			}else{
				mPgrsDialog.dismiss();
				// An arg2 of zero carries the downloaded File; otherwise a String in obj, such as
				// a failing URL, is shown as a toast.
				if(msg.arg2==0){
					Intent intent=new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile((File) msg.obj), "application/vnd.android.package-archive");
					startActivity(intent);
				}else if(msg.obj!=null){
					Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				}else{
					mUpdate.mHttpconnection.disconnect();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays empty if the package lookup fails, and is still passed to AutoUpdate.
		String verName="";
		try {
			verName=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {}
		mPgrsDialog=new PgrsDialog();
		mPgrsDialog.setHandler(mHandler);
		mUpdate=new AutoUpdate(mHandler, verName, getString(R.string.update_url));
		mUpdate.setDir(getExternalFilesDir(null).getPath());
		mUpdate.start();
	}

}
