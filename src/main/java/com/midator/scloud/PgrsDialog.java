/*
 * Shows a modal progress dialog with a bar, an "n/max" count and a bold percentage, and keeps it
 * updated. show() first dismisses any earlier dialog, then inflates the layout and resets progress
 * to 0. setProgress either adds to the progress or replaces it, then refreshes the bar and both
 * texts. dismiss() clears the view references, so setProgress does nothing until the next show().
 */
package com.midator.scloud;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class PgrsDialog {
	private Handler mHandler;
	private AlertDialog mDialog;
	private TextView mTitle;
	private TextView mPercent;
	private TextView mNumber;
	private ProgressBar mPgrsBar;
	private int mMaxVal=0;
	private int mProgress=0;
	private NumberFormat mPercentFormat;
	
	public PgrsDialog(){
		mPercentFormat = NumberFormat.getPercentInstance();
		mPercentFormat.setMaximumFractionDigits(0);
	}
	
	public void setHandler(Handler handler){
		mHandler=handler;
	}
	
	public void dismiss(){
		if(mDialog!=null){
			mDialog.dismiss();
			mDialog=null;			
		}
		mTitle=null;
		mPercent=null;
		mNumber=null;
		mPgrsBar=null;
	}
	
	public void show(Context ctx,String title,int maxVal,boolean canCancel){
		dismiss();
		View view=LayoutInflater.from(ctx).inflate(R.layout.dialog_progress, null);
		mTitle=view.findViewById(R.id.pgrs_title);
		mPercent=view.findViewById(R.id.pgrs_percent);
		mNumber=view.findViewById(R.id.pgrs_number);
		mPgrsBar=view.findViewById(R.id.pgrs_bar);
		
		mTitle.setText(title);
		mMaxVal=maxVal;
		mProgress=0;
		mPgrsBar.setMax(maxVal);
		mPgrsBar.setProgress(mProgress);
		UpdateProgress();
		AlertDialog.Builder builder=new AlertDialog.Builder(ctx).setView(view);
		// The back key and touches outside cannot close the dialog, so the optional button is the
		// only way to cancel.
		builder.setCancelable(false);
		if(canCancel) builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mHandler!=null){
					Message msg=mHandler.obtainMessage();
					msg.what=0;
					msg.arg1=0;
					// Cancelling sends what=0 and arg2=-1, which has the same form as the
					// download-failure message from AutoUpdate.
					msg.arg2=-1;
					mHandler.sendMessage(msg);
				}
				dialog.dismiss();				
			}
		});
		mDialog=builder.create();
		mDialog.show();
	}
	
	private void UpdateProgress(){
		mNumber.setText(String.format("%d/%d", mProgress,mMaxVal));
		// Uses float division, so 512 of 2048 shows 25%, and a max of 0 does not throw.
		SpannableString ss=new SpannableString(mPercentFormat.format(mProgress*1.0f/mMaxVal));
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mPercent.setText(ss);
	}
	
	/***
	 * 设置进度
	 * @param val 进度值
	 * @param inc 为 true 时在当前进度上累加
	 */
	public void setProgress(int val,boolean inc){
		if(mPgrsBar!=null){
			if(inc){
				// With inc set, the value is added to the current progress, which suits per-chunk
				// byte counts; otherwise it becomes the absolute progress.
				mProgress+=val;
			}else{
				mProgress=val;
			}
			mPgrsBar.setProgress(mProgress);
			UpdateProgress();
		}
	}

}
